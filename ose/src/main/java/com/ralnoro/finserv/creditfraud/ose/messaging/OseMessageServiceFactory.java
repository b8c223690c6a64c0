/*
 * Opens the message transport that matches the runtime type of the given connection parameters and
 * returns it ready for use.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class OseMessageServiceFactory extends InitTracer {

    private static final Logger log = Logger.getLogger(OseMessageServiceFactory.class);

    /**
     * Branches are tried in order MQ, socket, memory queue, using the same class test as isMQ. The
     * MQ service is built first and then opened by init(params); socket and memory services come
     * from their static connect methods, the memory queue under the name default. Any other
     * parameter type returns null, so callers have to check the result.
     */
    public static OseMessageService getTypedMessageSevice(OseErrorContextInterface errorContext, ConnectionParams connParams) throws IOException, MQException, OseCodedException {
        if (connParams.getClass().isInstance(MqParams.objForComparison)) {
            log.debug("opening queue using" + connParams.toString());
            MqMessageService service = new MqMessageService(errorContext);
            MqParams params = (MqParams) connParams;
            service.init(params);
            return service;
        } else
        if (connParams.getClass().isInstance(SocketParams.objForComparison)) {
            log.debug("opening socket using" + connParams.toString());
            SocketParams params = (SocketParams) connParams;
            SocketMessageService service = SocketMessageService.connect(errorContext, params);
            return service;
        } else
        if (MemoryQueueConnectionParams.isMem(connParams)) {
            log.debug("opening memory queue using" + connParams.toString());
            MemoryQueueConnectionParams params = (MemoryQueueConnectionParams) connParams;
            MemoryQueue queue = MemoryQueue.connect("default", errorContext, params);
            return queue;
        }
        return null;
    }


}
