/*
 * Command-line check that pings the input connection of one processor type and prints the reply.
 * main reads an optional task name, then ping looks up that type's input connection parameters,
 * adjusts them if they are MQ, builds a typed message service and returns the message its ping
 * call gives back.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageServiceFactory;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.io.IOException;
import java.net.UnknownHostException;

public class PingInput {
	
	public static void main(String[] args) {
		AbstractUtil.starting(PingInput.class);
		PingInput u = new PingInput();
		if (!u.handleArgs(args)) {
			u.usage();
			AbstractUtil.exiting(PingInput.class,"invalid args ");
		}
		OseMessage m = null;
		try {
			m = u.ping();
		} catch (Exception e) {
			e.printStackTrace();
			AbstractUtil.exiting(PingInput.class,"error ");		
		}
		// When ping returns null, nothing is printed, but exiting is still called.
		if (m != null ) {
			System.out.println(m.toString());
		}
		AbstractUtil.exiting(PingInput.class);	
	}
	
	/**
	 * Processor type used when no argument is given; a first argument replaces it with the id that
	 * ProcessorContext.getTaskId returns for that name.
	 */
	int procType = 200000000;
	
	public boolean handleArgs(String[] argv) {
		if (argv.length > 0) {
			// Only the first argument is read; any further arguments are ignored.
			procType = ProcessorContext.getTaskId(argv[0]);
		}
		return true;			
	}
	
	public OseMessage ping()throws OseCodedException,UnknownHostException, IOException, ServiceException, MQException {

		ConnectionParams cp = UtilHelper.getInputParams(procType);
		// Only MQ parameters are changed: client mode is set and fire-and-forget is unset before
		// the service is built from them.
		if (MqParams.isMQ(cp)) {
			((MqParams)cp).setClient();
			((MqParams)cp).unsetFireAndForget();
		}
		OseMessageService msvc = OseMessageServiceFactory.getTypedMessageSevice(new OseErrorContext(),cp);
		OseMessage pong = msvc.ping();
		return pong;
	}

	public void usage() {	
		AbstractUtil.usage(getClass().getCanonicalName(),"<Input|InputSaf|InputBatch");		
	}

}
