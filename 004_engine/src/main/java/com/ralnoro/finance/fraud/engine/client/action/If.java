package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class If extends Predicate {
	
	private final Predicate predicate;
	/**
	 * The NO_OP defaults let start, execute and shutdown run without null checks. The setters
	 * reject null to keep that so.
	 */
	private Action thenAction = NO_OP_ACTION;
	private Action elseAction = NO_OP_ACTION;

	@ConstructorProperties({"predicate"})
	public If(Predicate predicate) {
		this.predicate = predicate;
	}
	
	public void setThen(Action action) {
		Configurations.ensureNotNull("then", action);
		thenAction = action;
	}
	
	public void setElse(Action action) {
		Configurations.ensureNotNull("else", action);
		elseAction = action;
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		Configurations.ensureNotNull("predicate", predicate);
		predicate.start(ctx);
		thenAction.start(ctx);
		elseAction.start(ctx);
	}
	
	@Override
	public void shutdown() {
		Services.shutdown(predicate);
		Services.shutdown(thenAction);
		Services.shutdown(elseAction);
	}

	@Override
	protected boolean evaluate0(Transaction txn) {
		// The predicate's result is returned even when false, so If works as a predicate as well
		// as a branch.
		boolean rv = predicate.evaluate(txn);
		(rv ? thenAction : elseAction).execute(txn);
		return rv;
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		predicate.accept(v);
		thenAction.accept(v);
		elseAction.accept(v);
	}
}
