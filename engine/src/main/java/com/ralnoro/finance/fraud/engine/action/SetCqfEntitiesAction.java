/*
 * For each alert type in the alert service's metadata view whose source field is present in the
 * transaction, copies that field's value into the alert type's entity value field; alert types
 * whose field is missing are skipped.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetCqfEntitiesAction extends Action {

	@Override
	public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		
		for (AlertType at : stxn.alertService.metadataView.alertTypes) {
			if (!at.field_name.isMissing(txn)) {
				at.cqf_entity_value_$.encodeValue(at.field_name, txn);
			}
		}
	}

}
