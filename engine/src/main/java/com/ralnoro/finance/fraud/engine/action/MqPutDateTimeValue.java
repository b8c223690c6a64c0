/*
 * Fills a transaction field with the put date and time of the IBM MQ message that carried the
 * transaction, converted to epoch milliseconds, and prints itself as MqPutDateTime.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ibm.mq.MQMessage;
import com.ralnoro.finance.fraud.engine.MQConnector;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.AssignableValue;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.GregorianCalendar;

public class MqPutDateTimeValue extends AssignableValue.Abstract {

	@Override
	public boolean assignValue(Transaction txn, Field field) {
		ServerTransaction stxn = (ServerTransaction)txn;
		// Transactions from any other kind of channel have no MQ message, so the field is left
		// unassigned and false is returned.
		if (stxn.clientChannel instanceof MQConnector.MQClientChannel) {
			MQMessage msg = ((MQConnector.MQClientChannel)stxn.clientChannel).mqMessage;
			GregorianCalendar cal = msg.putDateTime;
			if (cal != null) {
				long mt = cal.getTimeInMillis();
				field.encodeMilliTime(stxn, mt);
				return true;
			}
		}
		return false;
	}

	@Override
	public void print(ActionPrinter p) {
		p.print("MqPutDateTime");
	}
}
