/*
 * Declares the transport-neutral contract for sending and receiving OseMessage objects as
 * requests, replies or pings; the factory returns MQ, socket or memory-queue implementations
 * behind it, and each operation can fail with I/O, service, MQ or coded errors.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface OseMessageService {
    void close();

    DataInputStream getInputStream();

    DataOutputStream getOutputStream();

    /**
     * isSocket and isMemQ let callers tell the transport apart without knowing the implementing
     * class.
     */
    boolean isSocket();

    boolean isMemQ();

    OseMessage receiveRequest() throws IOException, ServiceException, MQException, OseCodedException;

    OseMessage receiveReply(OseMessage request) throws IOException, ServiceException, MQException, OseCodedException;

    OseMessage sendMessage(OseMessage message) throws IOException, ServiceException, MQException, OseCodedException;

    OseMessage sendRequest(OseMessage request) throws IOException, ServiceException, MQException, OseCodedException;

    OseMessage sendReply(OseMessage request, OseMessage reply) throws IOException, ServiceException, MQException,
            OseCodedException;

    OseErrorContextInterface getErrorContext();

    /**
     * Sends a CMD ping (SCC code 0000) and returns the reply.
     */
    OseMessage ping() throws IOException, ServiceException, MQException, OseCodedException;


}
