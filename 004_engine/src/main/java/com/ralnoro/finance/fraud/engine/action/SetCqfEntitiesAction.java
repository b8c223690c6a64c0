/*
 * For each alert type in the transaction's alert-service metadata view, copies the value of its
 * field_name field into its cqf_entity_value_$ field.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetCqfEntitiesAction extends Action
{

	@Override
	public void execute(Transaction txn)
	{
		ServerTransaction stxn = (ServerTransaction) txn;

		for (AlertType at : stxn.alertService.metadataView.alertTypes )
		{
			// An alert type whose source field is missing is skipped, so its target keeps whatever
			// value it already had.
			if ( !at.field_name.isMissing(txn) )
			{
				at.cqf_entity_value_$.setValue(at.field_name, txn);
			}
		}
	}
}
