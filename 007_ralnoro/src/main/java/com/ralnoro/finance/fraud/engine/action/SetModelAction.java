package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SetModelAction extends Action {

    private static final Logger logger = LogManager.getLogger(SetModelAction.class);
    
    private boolean throwOnFail = false;
    
    public void setThrowOnFail(boolean enabled) {
        throwOnFail = enabled;
    }
    
    /**
     * This impl chooses either the champion or challenger model.  The challenger model
     * is chosen when one exists and either no split field value is available or
     * the split field value divided by ten is less than the challengePercentage.
     * 
     * Override to customize model selection logic.
     * 
     * @return may be <code>null</code>, which will subsequently cause the transaction
     * to be rejected with reason code {@link SmhReasonCode#NO_MODEL} when throwOnFail is set.
     */
    protected Model chooseModel(ServerTransaction txn, MultiOrg org) {
        final Model model = org.challengerModel;
        if (model != null) {
            Field fld = org.splitField;
            if (fld == null || fld.isMissing(txn))
                return model;

            int fldVal = -1;
            // Always true here, because a missing field has already returned.
            if (!fld.isMissing(txn)) {
                try {
                    fldVal = fld.decodeInt(txn);
                }
                catch (NumberFormatException e) {
                    // fldVal stays -1, so the challenger is chosen below.
                    logger.warn("Could not parse '" + fld.name + "' into an integer from split field:" + fld.name + ".  Using challenger model.");
                }
            }
            if (fldVal < 0)
                return model;

            // the split field value is scaled down by ten before comparing to the percentage
            else if (fldVal / 10 < org.challengePercentage)
                return model;
        }

        // Also reached when there is no challenger. The champion may be null.
        return org.championModel;
    }

    @Override
    public void execute(Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction) txn;
        final MultiOrg org = stxn.getMultiOrg();
        // stxn.model is assigned even when the choice is null.
        final Model m = stxn.model = chooseModel(stxn, org);
        if (m == null) {
            if (throwOnFail)
                throw new InvalidTransactionException(SmhReasonCode.NO_MODEL);
        }
        else {
            // The ZMD segment has to exist before its package field can be encoded.
            if (!stxn.hasSegment(SegmentType.ZMD))
                stxn.addSegment(SegmentType.ZMD);
            stxn.getMessageApiEncoding().zmdSelectedPckg1.encodeText(txn, m.name);
        }
    }
}
