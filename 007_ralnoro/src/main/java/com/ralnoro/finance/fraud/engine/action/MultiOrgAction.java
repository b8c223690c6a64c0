/*
 * Writes the transaction's multi-org id, node key and version into the SMH fields, then records
 * the org's split field name in the ZMD segment.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class MultiOrgAction extends Action {
    @Override
    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;
        MessageAPIEncoding apie = stxn.getMessageApiEncoding();
        MultiOrg org = stxn.getMultiOrg();
        apie.smhMultiOrgId.encodeLong(stxn, org.id);
        apie.smhMultiOrgNodeKey.encodeText(stxn, org.key);
        apie.smhMultiOrgVersion.encodeText(stxn, org.version);

        // The ZMD segment is added before the sector field is written; an org without a split
        // field writes an empty string.
        stxn.addSegmentIfMissing(SegmentType.ZMD);
        Field f = org.splitField;
        apie.zmdSector01.encodeText(stxn, (f == null ? "" : f.name));
    }
}
