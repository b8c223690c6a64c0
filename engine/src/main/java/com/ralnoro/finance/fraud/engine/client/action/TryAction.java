/*
 * Runs three actions with try/catch/finally behaviour for each transaction. Catch and finally
 * default to a no-op action. start checks that none of the three is null, then starts the parent
 * and each child in order. shutdown and stat visiting also reach all three.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class TryAction extends Action {
	protected final Action tryAction;
	protected Action catchAction = Action.NO_OP_ACTION;
	protected Action finallyAction = Action.NO_OP_ACTION;

	@ConstructorProperties("try")
	public TryAction(Action action) {
		this.tryAction = action;
	}

	public void setCatch(Action action) {
		this.catchAction = action;
	}

	public void setFinally(Action action) {
		this.finallyAction = action;
	}

	/**
	 * Setters accept any value, so a null set through setCatch or setFinally is only detected
	 * here, when start runs.
	 */
	private void validate() {
		Configurations.ensureNotNull("try", this.tryAction);
		Configurations.ensureNotNull("catch", this.catchAction);
		Configurations.ensureNotNull("finally", this.finallyAction);
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		validate();
		super.start(ctx);
		this.tryAction.start(ctx);
		this.catchAction.start(ctx);
		this.finallyAction.start(ctx);
	}

	@Override
	public void shutdown() {
		Services.shutdown(this.tryAction);
		Services.shutdown(this.catchAction);
		Services.shutdown(this.finallyAction);
		// The children are shut down before the parent, which is the reverse of the order used in
		// start.
		super.shutdown();
	}

	@Override
	public void execute(Transaction txn) {
		try {
			this.tryAction.execute(txn);
		} catch (Throwable t) {
			this.catchAction.execute(txn);
		} finally {
			this.finallyAction.execute(txn);
		}
	}

	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		this.tryAction.accept(v);
		this.catchAction.accept(v);
		this.finallyAction.accept(v);
	}
}
