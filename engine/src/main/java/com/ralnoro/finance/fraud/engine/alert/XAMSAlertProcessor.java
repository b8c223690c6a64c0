/*
 * Builds and sends one XML alert per alert type that fired for a transaction. start must run
 * first, because it resolves the transaction fields that processAlert reads. processAlert takes
 * shared values from the transaction once. For each fired alert type it fills an AlertDocument
 * with those values, the type's own fields, the fired rules and any configured custom fields. It
 * can validate the document, then serializes it and sends the text over JMS using a creator
 * borrowed from a pool. One StringBuilder from the transaction context is reset and reused for
 * every field decode.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SendToXams;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.TransactionDefinition;
import com.ralnoro.finance.fraud.engine.alert.meta.XamsCustomField;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.SendToJmsConfig;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.util.xams.AlertDataType;
import com.ralnoro.finance.fraud.engine.util.xams.AlertDocument;
import com.ralnoro.finance.fraud.engine.util.xams.Data;
import com.ralnoro.finance.fraud.engine.util.xams.DataItem;
import com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlValidationError;
import org.springframework.jms.JmsException;

public class XAMSAlertProcessor {
    private static final Logger logger = LogManager.getLogger(XAMSAlertProcessor.class);
    private boolean validateXML;
    /**
     * Resolved by start; these stay null until it has been called, so processAlert cannot run
     * before start.
     */
    private Field rrr_score_1, agsAccountNumber, rqo_proc_utc_datetime, smh_acct_type, smh_activity_type, cmx_client_amt;

    public XAMSAlertProcessor() {}

    public void setValidateXML(boolean validateXML) {
        this.validateXML = validateXML;
    }

    public void start(StartContext ctx) throws Exception {
        MessageAPI api = ctx.getMessageApiEncoding().api;
        rrr_score_1 = api.getField("rrr_score_1");
        agsAccountNumber = api.getField("aqo_acct_num");
        rqo_proc_utc_datetime = api.getField("rqo_proc_utc_datetime");
        smh_acct_type = api.getField("smh_acct_type");
        cmx_client_amt = api.getField("cmx_client_amt");
        smh_activity_type = api.getField("smh_activity_type");
    }

    /**
     * Clears the shared builder, decodes the trimmed field text into it and returns a fresh String
     * copy, so the builder can be reused by the next call. The assertion requires a missing field
     * to decode to an empty string.
     */
    private String getString(Field f, Transaction txn, StringBuilder sb) {
        sb.setLength(0);
        f.decodeTrim(txn, sb);
        assert !f.isMissing(txn) || sb.length() == 0;
        return sb.toString();
    }

    /**
     * Sends one message per entry of firedRules, in map iteration order. A JmsException on one
     * send is rethrown and stops the loop, so the alert types after it are not sent. An empty map
     * sends nothing.
     */
    public void processAlert(final ServerTransaction txn, HashMap<AlertType, ArrayList<RuleInfo>> firedRules, final Pool<SendToXams.JmsMessageCreator> messageCreatorPool, final SendToJmsConfig config) {
        final AlertService alertSvc = txn.alertService;
        final MessageAPIEncoding apie = txn.getMessageApiEncoding();
        final boolean trace = logger.isTraceEnabled();

        // A missing score is reported as 0 rather than failing the read.
        final long fraudScore = (rrr_score_1.isMissing(txn)) ? 0 : rrr_score_1.getLong(txn);
        // This builder is reset by every getString call, so each returned value must be taken
        // before the next decode.
        final StringBuilder sb = txn.context.getStringBuilder();
        final String acctNumber = getString(agsAccountNumber, txn, sb);
        final long tranID = apie.cmxTranId.getLong(txn);
        final String multiOrgName = getString(apie.smhMultiOrgName, txn, sb);
        // Both calendars use the default time zone; with assertions enabled this requires the JVM
        // to run in UTC.
        assert TimeZone.getDefault().getRawOffset() == 0;
        // Taken once, so every alert document built in this call carries the same creation time.
        final GregorianCalendar currentCal = new GregorianCalendar();
        // Built from fixed fields rather than the clock, then set to the transaction's processing
        // time in epoch milliseconds.
        final GregorianCalendar rqoCal = new GregorianCalendar(0, 0, 0);
        rqoCal.setTimeInMillis(rqo_proc_utc_datetime.decodeMilliTime(txn));

        final String txnNm = txn.getTransactionName();
        // Can be null when the transaction name has no definition; the table name is then left
        // unset.
        final TransactionDefinition txnDef = alertSvc.metadataView.transactionDefinitions.get(txnNm);

        for (Map.Entry<AlertType, ArrayList<RuleInfo>> e : firedRules.entrySet()) {
            AlertDocument alertDoc = AlertDocument.Factory.newInstance();
            AlertDataType adt = alertDoc.addNewAlert();
            AlertType at = e.getKey();
            adt.setEntityID(getString(at.field_name, txn, sb));
            adt.setAcctNumber(acctNumber);
            adt.setCustNumber(getString(at.contact_type_field_name, txn, sb));
            adt.setType(at.type.xamsValue);
            adt.setTransactionID(tranID);
            adt.setMultiOrg(multiOrgName);
            // The long score is narrowed to int for the document.
            adt.setFraudScore((int) fraudScore);
            adt.setCreateTimestamp(currentCal);
            adt.setAccountType(getString(smh_acct_type, txn, sb));
            adt.setActivityType(getString(smh_activity_type, txn, sb));
            adt.setTimestamp(rqoCal);

            if (txnDef != null)
                adt.setTableName(txnDef.tdr_table_name);
            // The amount element is only written when the field is present.
            if (! cmx_client_amt.isMissing(txn))
                adt.setAmount(cmx_client_amt.getDouble(txn));

            // The FiredRules element is created even when the rule list is empty, so it is always
            // present in the document.
            adt.addNewFiredRules();
            for (RuleInfo rule : e.getValue()) {
                FiredRulesType.Rule xamsRule = adt.getFiredRules().addNewRule();
                xamsRule.setId(rule.base_rule_id);
                xamsRule.setVersion(rule.rule_version_nbr);
                xamsRule.setName(rule.rule_name);
                xamsRule.setReason(rule.alert_reason);
            }

            fillCustomFields(txnNm, adt, txn);
            
            // Validation only logs errors; the document is still serialized and sent when it is
            // invalid.
            if (validateXML) {
                validate(alertDoc);
            }
            String alertText = getMessageText(alertDoc);
            if (trace) {
                logger.trace(alertText);
            }

            // A creator is recycled after a successful send and discarded after a JmsException,
            // which is then rethrown. Any other exception leaves ex null, so a creator that was
            // obtained is recycled before that exception propagates.
            SendToXams.JmsMessageCreator creator = null;
            JmsException ex = null;
            try {
                creator = messageCreatorPool.next();
                creator.setAlertText(alertText);
                config.jmsTemplate.send(config.destination, creator);
            } catch (JmsException jmse) {
                ex = jmse;
            } finally {
                if (creator != null) {
                    if (ex == null)
                        messageCreatorPool.recycle(creator);
                    else
                        messageCreatorPool.discard(creator);
                }
                if (ex != null)
                    throw ex;
            }
        }
    }

    /**
     * Serializes with the default-namespace option. The bytes are decoded as UTF-8, the encoding
     * used by save. An IOException from the in-memory stream is treated as an assertion
     * failure.
     */
    private String getMessageText(AlertDocument doc) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            doc.save(os, new XmlOptions().setUseDefaultNamespace());
        } catch (IOException e) {
            throw new OSEAssertionException(e);
        }
        String alertText = new String(os.toByteArray(), StandardCharsets.UTF_8);
        return alertText;
    }

    /**
     * Returns quietly when the document is valid. Otherwise it logs one line per collected error,
     * prefixed with the local name of the offending element when one is known, and throws nothing.
     */
    private void validate(AlertDocument doc) {
        ArrayList<XmlError> errors = new ArrayList<XmlError>();
        if (doc.validate(new XmlOptions().setErrorListener(errors))) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("XML validation failed: ");
        for (XmlError error : errors) {
            sb.append("\n");
            if (error instanceof XmlValidationError && ((XmlValidationError) error).getOffendingQName() != null)
                sb.append(((XmlValidationError) error).getOffendingQName().getLocalPart() + " : ");
            sb.append(error.getMessage());

        }
        logger.error(sb);
    }

    /**
     * Looks up custom fields by transaction name. If none are configured, no CustomData element is
     * added. Otherwise every configured field produces one DataItem, with an empty value when the
     * field is missing.
     */
    private void fillCustomFields(String transactionNm, AlertDataType adt, ServerTransaction stxn) {
        ArrayList<XamsCustomField> customFields = stxn.alertService.metadataView.xamsCustomFields.get(transactionNm);
        if (customFields == null || customFields.isEmpty())
            return;

        Data data = adt.addNewCustomData();
        // Reset before each decode, because this may be the same builder processAlert uses.
        StringBuilder sb = stxn.context.getStringBuilder();
        for (XamsCustomField customField : customFields) {
            String val = "";
            Field f = customField.field_name;
            if (! f.isMissing(stxn))
            {
                sb.setLength(0);
                f.decodeTrim(stxn, sb);
                val = sb.toString();
            }
            DataItem item = data.addNewDataItem();
            item.setName(customField.xml_field_name);
            item.setValue(val);
        }
    }
}
