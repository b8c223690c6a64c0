/*
 * Copies the transaction's multi-org id, node key and version into the message API header fields,
 * then records the name of the org's split field in the ZMD segment.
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
    public void execute(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;
        final MessageAPIEncoding apie = stxn.getMessageApiEncoding();
        final MultiOrg org = stxn.getMultiOrg();
        apie.smhMultiOrgId.setLong(stxn, org.id);
        apie.smhMultiOrgNodeKey.setString(stxn, org.key);
        apie.smhMultiOrgVersion.setString(stxn, org.version);
        // ZMD is added only if absent, so the sector write below has a segment to target.
        stxn.addSegmentIfMissing(SegmentType.ZMD);
        final Field f = org.splitField;
        // With no split field the sector is set to an empty string rather than left untouched.
        apie.zmdSector01.setString(stxn, f == null ? "" : f.name);
    }

}
