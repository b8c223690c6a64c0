package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.PythonAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;

public class NoPython extends Python {
	@Override
	public void start(ServerContext ctx) throws Exception {
		ctx.setMessageApiEncoding(MessageAPIEncoding.getDefault());
	}

	@Override
	public void submit(ServerTransaction trx, PythonAction.Type respRequired) {
	}
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void redeploy() {
	}

	@Override
	public String display() {
		return "Python is not active";
	}

	@Override
	public MultiOrg[] getMetadata() {
		// Callers get null rather than an empty array, so they must check before iterating.
		return null;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void accept(Stat.Visitor v) {
	}

}
