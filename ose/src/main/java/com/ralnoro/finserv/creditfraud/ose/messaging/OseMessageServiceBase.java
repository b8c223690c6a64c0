/*
 * Gives message service implementations a shared error context, fixed-width trace labels and a
 * ping built on the abstract send and receive methods. The constructor passes the error context to
 * OseCodedClass. ping builds a command message, hands it to the subclass's sendRequest, then
 * passes that call's result to receiveReply. Every transport method comes from the subclass, so
 * ping works the same over MQ, sockets or the memory queue.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionConstants;

import java.io.IOException;

/**
 * Common base for message services: it passes the error context to OseCodedClass and defines trace
 * labels.
 */
public abstract class OseMessageServiceBase extends OseCodedClass implements OseMessageService {

    /**
     * Name used for the in-memory queue transport.
     */
    public final static String MSNAMEMEM = "memq";



    /**
     * Every label is exactly 13 characters, space-padded, so trace lines stay aligned. Keep that
     * width when adding labels.
     */
    public final static String OFFERREQUEST = "       offer ";
    public final static String OFFERREQUESTOK = "offer accept ";
    public final static String OFFERREQUESTNOTOK = "offer refuse ";
    public final static String SNDREQUESTMSG = "    send msg ";
    public final static String SNTREQUESTMSG = "    sent msg ";
    public final static String SNDREQUEST = "    send req ";
    public final static String SNTREQUEST = "    sent req ";
    public final static String SNDRESPONSE = "   send resp ";
    public final static String SNDRESPONSETO = "      to req ";
    public final static String SNTRESPONSE = "   sent resp ";
    /**
     * Same text as SNDRESPONSETO, so the line naming the request reads the same whether the
     * response was about to be sent or already sent.
     */
    public final static String SNTRESPONSETO = "      to req ";
    public final static String RCVRESPONSE = "   recv resp ";
    public final static String RCVRESPONSEFOR = "     for req ";
    public final static String RCVREQUEST = "    recv req ";
    public final static String MEMQACCEPT = "   memq accp ";
    public final static String MEMQACCEPTST = "memq accp st ";
    public final static String MEMQACCEPTFIN = "memq accp fi ";
    public final static String MEMQCONNECT = "   memq conn ";
    public final static String MEMQCONNECTST = "memq conn st ";
    public final static String MEMQCONNECTFIN = "memq conn fi ";


    /**
     * The context stored here is what getErrorContext returns later, and ping reads it to build
     * the command segments.
     */
    public OseMessageServiceBase(OseErrorContextInterface errorContext) {
        super(errorContext);
    }

    public OseMessage ping() throws IOException, ServiceException, MQException, OseCodedException {
        // The command bytes are encoded with ByteUtils.LATIN1_CHARSET before they are wrapped in a
        // message.
        byte[] msg = TransactionCommand.createCommandMessage(
                TransactionCommand.getStaticCommandSegments(getErrorContext()), TransactionConstants.CMDCODE_PING, ByteUtils.LATIN1_CHARSET);
        // receiveReply gets the object sendRequest returns, not the message built here.
        OseMessage request = sendRequest(new OseMessage(msg));
        return receiveReply(request);
    }
}
