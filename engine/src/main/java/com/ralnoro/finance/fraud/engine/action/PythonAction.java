/*
 * Rule action that submits the current transaction to its python component, either for resolving
 * or for scoring; a runtime exception from that submission marks the transaction failed and is
 * then rethrown.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;

import java.beans.ConstructorProperties;

public class PythonAction extends Action {
	public static enum Type {
		RESOLVE('2'),
		/**
		 * Each type carries the response-request code it is tied to, and scoring uses the timeout
		 * code.
		 */
		SCORE(SmhRespReq.TIMEOUT.charValue);
		
		public final char respReq;
		Type(char respReq) {
			this.respReq = respReq;
		}
	}
	
	private final Type type;

	@ConstructorProperties({"type"})
	public PythonAction(Type type) {
		this.type = type;
	}

	@Override
	public void execute(Transaction txn) {
		ServerTransaction t = (ServerTransaction)txn;
		RuntimeException throwable = null;
		try {
			t.python.submit(t, type);
		} catch(RuntimeException t2) {
			throwable = t2;
		} finally {
			if (throwable != null) {
				t.fail(throwable);
				throw throwable;
			}
		}
	}
}
