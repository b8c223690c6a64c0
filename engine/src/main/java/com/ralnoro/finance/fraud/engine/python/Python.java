/*
 * Defines the base for the Python scoring service. start(ServerContext) stores the context's OSE
 * and its message API encoding in static fields shared by all subclasses, and fills a table of
 * encoded response-required bytes. It then calls the subclass's no-argument start, so that hook
 * can rely on those fields being set. Each later call to start overwrites the shared statics.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.PythonAction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;

public abstract class Python implements Shutdownable, Stat.Visitable {
	protected static OSE ose;
	protected static MessageAPIEncoding apie;
	protected static byte[] encodedRespReq;

	public void start(ServerContext ctx) throws Exception {
		ose = ctx.ose;
		apie = ose.messageApiEncoding;

		// Indexed by enum ordinal, holding each SASAction.Type's respReq passed through encode1;
		// the length therefore always matches the number of enum values.
		encodedRespReq = new byte[SASAction.Type.values().length];
		for (SASAction.Type type : SASAction.Type.values())
			encodedRespReq[type.ordinal()] = apie.encoding.encode1(type.respReq);

		start();
	}

	public abstract void submit(ServerTransaction trx, PythonAction.Type respRequired);

	public abstract void start();

	public abstract void stop();

	public abstract void redeploy();

	public abstract String display();

	public abstract MultiOrg[] getMetadata();

	@Override
	public void accept(Stat.Visitor v) {
	}
}
