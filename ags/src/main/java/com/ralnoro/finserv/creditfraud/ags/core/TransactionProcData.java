/*
 * Public fields carry one transaction's state, from its raw message bytes through parsed fields,
 * fired rules and alerts to error details; nothing in this class checks or fills them. On an
 * unexpected failure, the saf loop builds one of these for each batched message. It sets only
 * message, error and errorMessage, then passes the list to the error handler.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransactionProcData
{
    
    // the message that was read
    public byte[] message;

    // this is the transaction type
    public String tranType;
    
    public Integer buildId;
    
    public Date buildCreateTimestamp;
    
    public Date queueUpdateTimestamp;

    // name value pairs of the transaction
    public Map<String, Object> transaction;

    // this is the key field for this transaction
    public String keyField;
    
    public List<RuleFiredData> allFiredRules;

    public Map<String, RuleFiredData> alertRfdMap;

    // all the alerts that are generated for this tran
    public List<Alert> alerts;

    public TransactionDao trandao;

    public TransactionDao trandao_vxx;

    public List<Map<String, Object>> rffData;
    
    public boolean rffKeyMissing;

    /**
     * The saf loop's failure path sets this together with errorMessage but leaves hasErrors at its
     * default of false.
     */
    public Throwable error;

    public boolean hasErrors;

    public String errorMessage;

    public Double cmx_tran_id;

    public Integer tenantRootMultiOrg;
    
    public Encoding encoding;
    
    public LinkedList<String> fieldsInOrder;
    

    public String cqf_sys_rtn_code;
    
    public String cqf_sys_err_code;
    
    public String cqf_sys_err_info1;
    
    public String cqf_sys_err_info2;

    /**
     * message prints as the array's type and identity hash, not its bytes. tenantRootMultiOrg,
     * encoding, fieldsInOrder and the four cqf_sys fields are left out.
     */
    @Override
	public String toString()
	{
		final String TAB = "    ";

		String retValue = "";

		retValue = "TransactionProcData ( " + super.toString() + TAB + "message = "
				+ this.message + TAB + "tranType = " + this.tranType + TAB + "cmx_tran_id = "
				+ this.cmx_tran_id + TAB + "buildId = " + this.buildId + TAB
				+ "buildCreateTimestamp = " + this.buildCreateTimestamp + TAB
				+ "queueUpdateTimestamp = " + this.queueUpdateTimestamp + TAB + "transaction = "
				+ this.transaction + TAB + "keyField = " + this.keyField + TAB + "allFiredRules = "
				+ this.allFiredRules + TAB + "alertRfdMap = " + this.alertRfdMap + TAB + "alerts = "
				+ this.alerts + TAB + "trandao = " + this.trandao + TAB + "trandao_vxx = "
				+ this.trandao_vxx + TAB + "rffData = " + this.rffData + TAB + "rffKeyMissing = "
				+ this.rffKeyMissing + TAB + "error = " + this.error + TAB + "hasErrors = "
				+ this.hasErrors + TAB + "errorMessage = " + this.errorMessage + TAB + " )";

		return retValue;
	}
    
}
