/*
 * Stand-in for IBM MQ's com.ibm.mq.MQException: a failed call with its completion and reason code.
 */
package com.ibm.mq;

import java.io.OutputStreamWriter;

public class MQException extends Exception implements com.ibm.mq.constants.CMQC {
    private static final long serialVersionUID = 1L;

    /** Where the client library would log; the stand-in writes nothing there. */
    public static OutputStreamWriter log;

    public int completionCode;
    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode
                + (source == null ? "" : " (" + source + ")"));
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public int getCompletionCode() {
        return completionCode;
    }

    public int getReason() {
        return reasonCode;
    }
}
