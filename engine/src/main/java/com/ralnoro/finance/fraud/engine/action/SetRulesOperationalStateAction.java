/*
 * Copies the current rule build's execution-disabled bits into the transaction's "rrf_rule_data"
 * segment, at the offset reserved for that fired-rule type.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetRulesOperationalStateAction extends FieldAction
{
    protected SetRulesOperationalStateAction()
    {
        super("rrf_rule_data");
    }

    @Override
    public void execute(Transaction txn)
    {
        // The transaction must be a ServerTransaction, or this cast throws ClassCastException.
        ServerTransaction serverTransaction = (ServerTransaction) txn;

        RuleBuild rb = serverTransaction.ose.metadataService
            .getView().getRuleBuild(serverTransaction);

        byte[] segmentBytes = txn.getSegment(targetField.segmentType);

        // The segment must hold at least offset plus bit-array length bytes, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(rb.executionDisabledBits, 0, segmentBytes,
            RuleBuild.RuleFired.Type.EXECUTION_DSIABLED.offset,
            rb.executionDisabledBits.length);
    }
}
