/*
 * Carries one fetched message through the alert engine. MessageProcessor.run creates a fresh
 * instance for each message and stores the raw bytes; decoding, rule execution, alert processing
 * and transaction processing then read and fill its public fields in turn. On failure, error
 * details are recorded here before the instance goes to the error handler.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransactionProcData {
	public byte[] message;
	public String tranType;
	public Integer buildId;
	public Date buildCreateTimestamp;
	public Date queueUpdateTimestamp;
	/**
	 * Decoded values keyed by field name; run casts smh_build_num and cmx_tran_id to Double and
	 * adds cmx_client_amt and cmx_mod_amt after the fired rules are processed.
	 */
	public Map<String, Object> transaction;
	public String keyField; // the unique key for the transaction
	public List<RuleFiredData> allFiredRules;
	public Map<String, RuleFiredData> alertRfdMap;
	public List<Alert> alerts;
	public TransactionDao trandao;
	public TransactionDao trandao_vxx;
	public List<Map<String, Object>> rffData;
	public boolean rffKeyMissing;
	public Throwable error;
	/**
	 * When set after executeRules, run sends the instance to processDataErrors and skips alert and
	 * transaction processing.
	 */
	public boolean hasErrors;
	public String errorMessage;
    public Double cmx_tran_id;
    /**
     * Together with buildId, this selects the cached rule processor.
     */
    public Integer tenantRootMultiOrg;
    public Encoding encoding;
	public LinkedList<String> fieldsInOrder;

	@Override
	public String toString() {
		String TAB = "    ";
		String retValue = "";
		retValue = "TransactionProcData ( " + super.toString() + TAB + "message = " + this.message + TAB
		        + "tranType = " + this.tranType + TAB + "cmx_tran_id = " + this.cmx_tran_id + TAB + "buildId = "
		        + this.buildId + TAB + "buildCreateTimestamp = " + this.buildCreateTimestamp + TAB
		        + "queueUpdateTimestamp = " + this.queueUpdateTimestamp + TAB + "transaction = " + this.transaction
		        + TAB + "keyField = " + this.keyField + TAB + "allFiredRules = " + this.allFiredRules + TAB
		        + "alertRfdMap = " + this.alertRfdMap + TAB + "alerts = " + this.alerts + TAB + "trandao = "
		        + this.trandao + TAB + "trandao_vxx = " + this.trandao_vxx + TAB + "rffData = " + this.rffData + TAB
		        + "rffKeyMissing = " + this.rffKeyMissing + TAB + "error = " + this.error + TAB + "hasErrors = "
		        + this.hasErrors + TAB + "errorMessage = " + this.errorMessage + TAB + " )";

		return retValue;
	}
}
