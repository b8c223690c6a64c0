/*
 * Stand-in for IBM MQ's com.ibm.mq.constants.CMQC (no queue manager can be had here): the
 * constants that the project's MQ code and its configuration name.
 */
package com.ibm.mq.constants;

/**
 * Only a subset of IBM's CMQC constants. Code that names any other constant will not compile
 * against this stub.
 */
public interface CMQC {
    int MQCC_OK = 0;
    int MQCC_WARNING = 1;
    int MQCC_FAILED = 2;

    int MQRC_NONE = 0;
    int MQRC_CONNECTION_BROKEN = 2009;
    int MQRC_NO_MSG_AVAILABLE = 2033;
    int MQRC_NOT_OPEN_FOR_INPUT = 2037;
    int MQRC_NOT_OPEN_FOR_OUTPUT = 2039;
    int MQRC_Q_FULL = 2053;
    int MQRC_Q_MGR_NOT_CONNECTED = 2018;
    int MQRC_TRUNCATED_MSG_FAILED = 2080;
    int MQRC_UNKNOWN_OBJECT_NAME = 2085;
    int MQRC_EOF = 6107;

    int MQOO_INPUT_AS_Q_DEF = 1;
    int MQOO_INPUT_SHARED = 2;
    int MQOO_INPUT_EXCLUSIVE = 4;
    int MQOO_BROWSE = 8;
    int MQOO_OUTPUT = 16;
    int MQOO_INQUIRE = 32;
    int MQOO_FAIL_IF_QUIESCING = 8192;

    int MQGMO_NO_WAIT = 0;
    int MQGMO_WAIT = 1;
    int MQGMO_SYNCPOINT = 2;
    int MQGMO_NO_SYNCPOINT = 4;
    int MQGMO_BROWSE_FIRST = 16;
    int MQGMO_BROWSE_NEXT = 32;
    int MQGMO_ACCEPT_TRUNCATED_MSG = 64;
    int MQGMO_FAIL_IF_QUIESCING = 8192;
    int MQGMO_CONVERT = 16384;

    int MQPMO_SYNCPOINT = 2;
    int MQPMO_NO_SYNCPOINT = 4;
    int MQPMO_NEW_MSG_ID = 64;
    int MQPMO_NEW_CORREL_ID = 128;
    int MQPMO_FAIL_IF_QUIESCING = 8192;

    int MQMO_NONE = 0;
    int MQMO_MATCH_MSG_ID = 1;
    int MQMO_MATCH_CORREL_ID = 2;

    int MQWI_UNLIMITED = -1;
    int MQEI_UNLIMITED = -1;

    int MQMT_REQUEST = 1;
    int MQMT_REPLY = 2;
    int MQMT_REPORT = 4;
    int MQMT_DATAGRAM = 8;

    int MQPER_NOT_PERSISTENT = 0;
    int MQPER_PERSISTENT = 1;
    int MQPER_PERSISTENCE_AS_Q_DEF = 2;

    int MQPRI_PRIORITY_AS_Q_DEF = -1;

    int MQENC_NATIVE = 273;
    int MQCCSI_Q_MGR = 0;

    String MQFMT_NONE = "        ";
    String MQFMT_STRING = "MQSTR   ";

    byte[] MQMI_NONE = new byte[24];
    byte[] MQCI_NONE = new byte[24];
}
