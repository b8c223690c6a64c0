/*
 * A predicate that evaluates a wrapped predicate, runs the then action on true or the else action
 * on false, and returns the wrapped result. Both actions default to a no-op. Start, shutdown,
 * stats visits and action visits are passed on to all three children.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class If extends Predicate {

	private final Predicate predicate;
	private Action thenAction = NO_OP_ACTION;
	private Action elseAction = NO_OP_ACTION;

	@ConstructorProperties("predicate")
	public If(Predicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * A single action is stored directly; any other count, including zero, is wrapped in an
	 * ActionList.
	 */
	public void setThen(Action... action) {
		Configurations.ensureNotNull("then", action);
		if(action.length == 1) {
			this.thenAction = action[0];
		} else {
			this.thenAction = new ActionList(action);
		}
	}

	public void setElse(Action... action) {
		Configurations.ensureNotNull("else", action);
		if(action.length == 1) {
			this.elseAction = action[0];
		} else {
			this.elseAction = new ActionList(action);
		}
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		// The constructor accepts null, so a missing predicate is caught here before its children
		// start.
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
		// The predicate's result is returned whichever branch runs.
		final boolean rv = predicate.evaluate(txn);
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

	@Override
	public void accept(Action.Visitor v) {
		super.accept(v);
		v.visit(predicate);
		v.visit(thenAction);
		v.visit(elseAction);
	}

	@Override
	public void print(ActionPrinter p) {
		printName(p);
		p.printId(getBeanName());
		p.indent(1);
		p.newline();
		p.printPredicate(predicate);
		p.printObjectField("then", thenAction, this);
		p.printObjectField("else", elseAction, this);
		p.indent(-1);
	}
}
