package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Implementation of {@link com.ralnoro.finance.fraud.engine.client.action.TryAction}. The TryAction extension has
 * enhancements beyond the base class.
 * 
 * <p>
 * The call to {@link ServerTransaction#fail(Throwable)} is made before or after execution of the catch action based on
 * the failPolicy.
 * </p>
 * <p>
 * Example,
 * <p>
 * 
 * <pre>
 * 	&lt;TryAction&gt;
 * 			&lt;try&gt;
 * 					&lt;OggInsertAction/&gt;
 * 			&lt;/try&gt;
 * 			
 * 			&lt;catch&gt;
 * 					&lt;SetTransactionError reason="Insert to OGG failed"/&gt;
 * 					&lt;OutputCsvAction/&gt;
 * 			&lt;/catch&gt;
 *  &lt;/TryAction&gt;
 * </pre>
 * 
 */
public class TryAction extends com.ralnoro.finance.fraud.engine.client.action.TryAction {
	/**
	 * Sets when fail(Throwable) is called relative to the catch action.
	 */
	public static enum FailPolicy {
		/** Fail the transaction before executing the catch action */
		BEFORE,

		/** Fail the transaction after executing the catch action */
		AFTER,

		/** Do not fail the transaction automatically */
		NONE;
	}

	/**
	 * Defaults to failing the transaction before the catch action runs.
	 */
	private FailPolicy failPolicy = FailPolicy.BEFORE;

	/**
	 * By default the transaction is failed before executing the catch action.
	 * 
	 * @see FailPolicy
	 */
	@ConstructorProperties({ "try" })
	public TryAction(final Action action) {
		super(action);
	}

	/**
	 * Whether to fail the transaction before or after executing the catch action. Or, do not fail the transaction at
	 * all.
	 * 
	 * @see FailPolicy
	 */
	public void setFailPolicy(final FailPolicy policy) {
		this.failPolicy = policy;
	}

	@Override
	public void execute(final Transaction txn) {
		try {
			tryAction.execute(txn);
		} catch (final Throwable t) {
			if (failPolicy == FailPolicy.BEFORE)
				((ServerTransaction) txn).fail(t);

			// If the catch action throws, the AFTER policy never fails the transaction, but the
			// finally action still runs.
			catchAction.execute(txn);
			if (failPolicy == FailPolicy.AFTER)
				((ServerTransaction) txn).fail(t);
		} finally {
			// Runs on both success and failure. An exception thrown here replaces one thrown by
			// the catch action.
			finallyAction.execute(txn);
		}
	}
}
