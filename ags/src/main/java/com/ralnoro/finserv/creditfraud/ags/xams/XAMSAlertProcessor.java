/*
 * Builds XML alert messages from the rules that fired for one transaction and sends them, along
 * with grouped note messages, through an XAMSMessageSender. processAlert drives the work: it reads
 * transaction fields, walks the fired rules, and builds one AlertDocument and one Alert per alert
 * type. It stores the Alert objects on the TransactionProcData and, unless disabled, lets
 * processHighlights write template-based highlights through highlightService. It then optionally
 * validates and serializes each document and sends it. Only the first constructor reads the three
 * boolean flags from properties; the other constructors leave them false, and close releases the
 * sender.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.Alert;
import com.ralnoro.finserv.creditfraud.ags.core.AlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.HighlightDetails;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.core.NoteDetails;
import com.ralnoro.finserv.creditfraud.ags.core.RuleFiredData;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionAlertDetail;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionArgs;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.HighlightService;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.metadata.AlertType;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xmlbeans.XmlValidationError;

public class XAMSAlertProcessor extends AlertProcessor
{
    /**
     * When true, each alert document goes through validateXmlDoc before serialization, and a
     * failed check aborts the whole transaction with a ServiceException.
     */
    private boolean validateXmlDoc = false;
    /**
     * When true, processHighlights is skipped, so template-based highlights are not written to the
     * database; template-free highlights still appear in the XML.
     */
    private boolean disableHighlightsToDb = false;
    /**
     * Affects only note documents built by getNoteDocument; alert XML is produced by
     * XAMSGeneratedXMLHelper regardless.
     */
    private boolean addXmlDeclaration = false;
    XAMSMetadataService metadataService;
    HighlightService highlightService;
    private XAMSMessageSender _messageSender;
    /**
     * Connection for the "rh" data source; it stays null when that data source is absent, and
     * processHighlights then skips the connection restore.
     */
    RecoverableDbConnection rhConn;

    /**
     * This is the only constructor that sets validateXmlDoc, addXmlDeclaration and
     * disableHighlightsToDb from properties.
     */
    public XAMSAlertProcessor(MessageStats messageStats, String procName)
    throws ServiceException
    {
        super(messageStats, procName);

        _messageSender = new XAMSMessageSender();

        metadataService = (XAMSMetadataService) ServiceFactory.getInstance().getMetadataService();
        highlightService = ServiceFactory.getInstance().getHighlightService();
        validateXmlDoc = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_validate_xml");
        addXmlDeclaration = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_add_notes_xml_declaration");
        disableHighlightsToDb = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_disable_highlights_to_db");

        BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
        if (rhds != null)
            rhConn = rhds.getRecoverableDbConnection();
    }

    /**
     * Sends through the caller's JMS session and producer; the flags keep their false defaults.
     */
    public XAMSAlertProcessor(MessageStats messageStats, String procName, Session jmsSession, MessageProducer jmsProducer)
    throws ServiceException
    {
        super(messageStats, procName);

        metadataService = (XAMSMetadataService) ServiceFactory.getInstance().getMetadataService();
        highlightService = ServiceFactory.getInstance().getHighlightService();

        _messageSender = new XAMSMessageSender(jmsSession, jmsProducer);

        BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
        if (rhds != null)
            rhConn = rhds.getRecoverableDbConnection();
    }

    /**
     * Sets only metadataService; the sender, highlightService and rhConn stay null, so the
     * sender-guarded methods below do nothing.
     */
    public XAMSAlertProcessor()
    {
        metadataService = (XAMSMetadataService) ServiceFactory.getInstance().getMetadataService();
    }
    
    // test
    public XAMSAlertProcessor(boolean init, MessageProducer producer, Session session) 
    throws ServiceException
    {
    	// With init false, nothing beyond the base class state is set up.
    	super(new MessageStats(false, "XAMSTEstAlertProcessor"), "XAMSTestAlertProcessor");
    	if (init) {
    		metadataService = (XAMSMetadataService) ServiceFactory.getInstance().getMetadataService();
        	// This local shadows the field for the rest of the block; both come from the same
        	// factory call, and the local is the one used to read alert types.
        	MetadataService metadataService = ServiceFactory.getInstance().getMetadataService();
	        highlightService = ServiceFactory.getInstance().getHighlightService();
	        
	        _alertTypes = metadataService.getAlertTypes();
	        // An empty or missing alert type list is rejected here, because processAlert looks up
	        // each fired rule's type in _alertTypeFieldMap.
	        if (_alertTypes == null || _alertTypes.size() ==0)
	            throw new ServiceException("Alerts cannot be processed because no alert types were found.");
	        
	        // Keyed by the type string, which matches RuleFiredData._alertType in processAlert; a
	        // later duplicate type string overwrites an earlier entry.
	        _alertTypeFieldMap = new HashMap<String, AlertType>();
	        for (AlertType type : _alertTypes) {
	            _alertTypeFieldMap.put(type.getType(), type);
	        }
	        
	        _alertService = ServiceFactory.getInstance().getAlertService();
	
	        _messageSender = new XAMSMessageSender(session, producer);
	        
	        BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
	        if (rhds != null)
	            rhConn = rhds.getRecoverableDbConnection();
    	}
    }

    /**
     * Produces one alert message per distinct alert type among the fired rules, then one note
     * message per note transaction id. Any failure, including validation, is rethrown as a
     * ServiceException, and in that case no performance completion mark is recorded.
     */
    @Override
    public void processAlert(TransactionProcData tpd) throws ServiceException, DataAccessRuntimeException
    {
        try
        {
        	// alerts and alertDataMap are always filled together under the same alert type key, so
        	// each type has exactly one Alert and one document.
        	Map<String, Alert> alerts = new HashMap<String, Alert>();
			Map<Long,List<String>> notes = new HashMap<Long,List<String>>();

            // This call comes before any read of _transaction, _contact or _multiOrgId below.
            processCommonVariables(tpd);

            Map<String, String> alertTypeValuesInTran = getAlertTypeValues(_transaction);
            if (log.isDebugEnabled())
                LogHelper.info(log, "\nAlertTypeValuesInTran[" + alertTypeValuesInTran.size() + "]: " + alertTypeValuesInTran
                    + "\nAllFiredRules[" + tpd.allFiredRules.size() + "]:\n" + StringUtils.join(tpd.allFiredRules, "\n"));

            // Returning here sends nothing and also skips setProcAlertDone at the end of the
            // method.
            if (tpd.allFiredRules == null || tpd.allFiredRules.size() == 0)
                return;

            Map<String,AlertDocument> alertDataMap = new HashMap<String,AlertDocument>();

            // fields that belong to the transaction
            Float temp = (Float) _transaction.get("rrr_score_1");
            // The score is truncated toward zero, e.g. 87.9 becomes 87; a missing score gives 0.
            Integer fraudScore = temp != null ? new Integer(temp.intValue()).intValue() : 0;
            String acctNumber = (String) tpd.transaction.get("aqo_acct_num");
            acctNumber = acctNumber != null ? acctNumber.trim() : "";
            // cmx_tran_id must be present as a Double; if it is missing, unboxing throws, and the
            // generic catch below turns that into a ServiceException.
            Long tranID = ((Double) _transaction.get("cmx_tran_id")).longValue();
            MultiOrg mo = _alertService.getMultiOrg(_multiOrgId);
            String multiOrgName = mo != null ? mo.getName() : "";

            GregorianCalendar currentCal = new GregorianCalendar();
            Date date = new Date();
            currentCal.setTime(date);
            // The calendar keeps the current instant and only its zone is switched to UTC for the
            // create timestamp.
            currentCal.setTimeZone(TimeZone.getTimeZone("UTC"));

            GregorianCalendar rqoCal = new GregorianCalendar();
            rqoCal.setTime(date);
            rqoCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The value set first is overwritten here by the transaction's processing time; a
            // missing rqo_proc_utc_datetime makes setTime throw.
            rqoCal.setTime((Date) tpd.transaction.get("rqo_proc_utc_datetime"));

            String transactionAcronym = tpd.tranType;
            _agsPerf.setCheckAlertDone(_transaction);

            // process xams
            AlertDataType adt = null;
            AlertDocument adtDoc = null;
            for (RuleFiredData rfd : tpd.allFiredRules)
            {
                // Only queued rules in the Production state (compared case-insensitively) count.
                // Notes are collected before the highlight-only check, so highlight-notes-only
                // rules still add notes without creating an alert.
                if (!"Production".equalsIgnoreCase(rfd._ruleState) || !rfd._queued)
                    continue;

                // get notes
                getNotes(notes, rfd._notes);

                // highlight rules don't generate alert
                if (rfd._isHighlightRuleNotesOnly )
                    continue;

                 // one AlertDataType object for each alert type, multiple Rule elements
                String alertValue = alertTypeValuesInTran.get(rfd._alertType);
                // An alert type with no value in the transaction gets an empty entity ID rather
                // than null.
                alertValue = alertValue == null ? "" : alertValue.trim();
                AlertDocument adtDocTest = alertDataMap.get(rfd._alertType);
                // The first rule of a type creates the document and its Alert; later rules of that
                // type reuse them and only append a Rule element. adt and adtDoc are reassigned on
                // both paths, so they always point at the current rule's type.
                if (adtDocTest == null) {
                    adtDoc = AlertDocument.Factory.newInstance();
                    adt = adtDoc.addNewAlert();
                    adt.setEntityID(alertValue);
                    adt.setAcctNumber(acctNumber);
                    adt.setCustNumber(_contact == null ? "" : _contact.trim());
                    adt.setType(rfd._alertType);
                    adt.setTransactionID(tranID);
                    adt.setMultiOrg(multiOrgName == null ? "" : multiOrgName.trim());
                    adt.setFraudScore(fraudScore);
                    adt.setCreateTimestamp(currentCal);
                    adt.setAccountType((String) tpd.transaction.get("smh_acct_type"));
                    adt.setActivityType((String) tpd.transaction.get("smh_activity_type"));
                    adt.setTimestamp(rqoCal);
                    // The table name comes from metadata keyed by the transaction acronym, so
                    // every alert of a transaction shares it.
                    adt.setTableName(metadataService.getDbTable(transactionAcronym));

                    // add the amount to the data
                    Double issuerAmount = (Double) tpd.transaction.get("cmx_client_amt");
                    // The Amount element is omitted when the transaction has no cmx_client_amt.
                    if (issuerAmount != null)
                        adt.setAmount(issuerAmount);

                    // initiate Rule child element
                    adt.addNewFiredRules();

                    Alert alert = new Alert();
                    // This is null for a type absent from _alertTypeFieldMap; the Alert is still
                    // created.
                    alert.alertType = _alertTypeFieldMap.get(rfd._alertType);
                    alert.alertValue = alertValue;
                    alert.rfdList = new LinkedList<RuleFiredData>();

                    alert.data = new HashMap<String, Object>();
                    alert.data.put("cmx_tran_id", tranID);
                    // -1 marks the alert id and version as not yet assigned.
                    alert.data.put("alert_id", new Long(-1L));
                    alert.data.put("alert_version_nbr", new Integer(-1));

                    alerts.put(rfd._alertType, alert);
                    alertDataMap.put(rfd._alertType, adtDoc);
                } else {
                	adtDoc = adtDocTest;
                	adt = adtDoc.getAlert();
                }

                // add the fired rule data to the alert
                FiredRulesType.Rule frtRule = adt.getFiredRules().addNewRule();
                frtRule.setId(rfd._baseRuleId);
                frtRule.setVersion(rfd._ruleVersion);
                frtRule.setName(rfd._ruleName);
                frtRule.setReason(rfd._alertReason);
                Values values = getFiredRuleValues(rfd._ruleValues);
                if (values != null)
                    frtRule.setValues(values);

                Highlights highlights = getHighlights(rfd._highlights);
                if (highlights != null)
                    frtRule.setHighlights(highlights);

                // Custom data is rebuilt and set again for every rule of the type, each time from
                // the same acronym and transaction.
                fillCustomFields(transactionAcronym, adt, tpd);

				Alert alert = alerts.get(rfd._alertType);
				if (alert != null)
					alert.rfdList.add(rfd);
				else
					LogHelper.warn(log, "Alert object missing from AlertMap for alert type " + rfd._alertType);

            } // loop through triggered rules

            // When no rule produced an alert, tpd.alerts keeps whatever it held before.
            if (!alerts.isEmpty())
                tpd.alerts = new ArrayList<Alert>(alerts.values());

			// This must follow the assignment above, because processHighlights reads tpd.alerts.
			if (!disableHighlightsToDb) processHighlights(tpd);

            if (alertDataMap != null && alertDataMap.size() > 0) {
            	// One message is sent per alert type, in HashMap key order, which is not defined.
            	for (String alertType : alertDataMap.keySet()) {
            		adtDoc = alertDataMap.get(alertType);

            		if (validateXmlDoc)
                    	validateXmlDoc(adtDoc);

                    String alertXml = getMessageText(adtDoc);

                    // send each message
                    _agsPerf.setXamsSendAlertPrepDone();
                    // Each send passes a retry count of 1 to the sender.
                    _sendAlert(alertXml, 1);
                    _agsPerf.setXamsSendAlertDone();
            	}
            }

            // Note messages go out only after every alert message; each note transaction id yields
            // one message holding all of its comments.
            for (Long tid : notes.keySet()) {
                _agsPerf.setXamsSendNotePrepDone();
                _sendAlert(getNoteDocument(tid, notes.get(tid)), 1);
                _agsPerf.setXamsSendNoteDone();
            }
        }
        catch (JMSException e)
        {
            // JMS failures are wrapped without logging; any other exception, including the
            // ServiceException from validation, is logged and wrapped again.
            throw new ServiceException("Unable to send xams message " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            LogHelper.warn(log, "Error processing xams message", e);
            throw new ServiceException("Unable to process xams message " + e.getMessage(), e);
        }

        // This is reached only when processing completes and at least one rule fired.
        _agsPerf.setProcAlertDone(_transaction);
    }

    /**
     * The serialized text comes from XAMSGeneratedXMLHelper; an IOException is logged and rethrown
     * as a ServiceException.
     */
    private String getMessageText(AlertDocument adtDoc) throws ServiceException
    {
        String xmlString = null;

        // convert xmlbeans objects to xml document
        try
        {
            xmlString = XAMSGeneratedXMLHelper.toXML(adtDoc);
        }
        catch (IOException e)
        {
            LogHelper.warn(log, "Failure converting XML Objects to XML Document", e);
            throw new ServiceException("Failure converting XML Objects to XML Document", e);
        }

        return xmlString;
    }

    private void validateXmlDoc(AlertDocument adtDoc) throws ServiceException
    {
        List<XmlValidationError> validationErrors = XAMSGeneratedXMLHelper.validate(adtDoc);
        StringBuilder sb = new StringBuilder();
        sb.append("Unable to validate message: ");
        // A null error list means success; any non-null list, even an empty one, is logged and
        // treated as a failure.
        if (validationErrors != null)
        {
            for (XmlValidationError err : validationErrors)
            {
                // Each error adds a line of the form "localName : message" to the logged text.
                sb.append(err.getOffendingQName().getLocalPart() + " : ");
                sb.append(err.getMessage());
                sb.append("\n");
            }

            LogHelper.warn(log, sb.toString());
            throw new ServiceException("Unable to process XAML message - unable to validate");
        }
    }

    /**
     * Builds a CustomData element from the custom-field metadata of the transaction acronym, one
     * DataItem per field whose name is a key in the transaction map.
     */
    private void fillCustomFields(String transactionAcronym, AlertDataType adt, TransactionProcData tpd)
    {
        SortedSet<XAMSCustomFieldData> customFieldsData = metadataService.getCustomFields(transactionAcronym);

        // With no custom fields defined, setCustomData is not called and the alert has no custom
        // data.
        if (customFieldsData != null && !customFieldsData.isEmpty())
        {
            Data data = Data.Factory.newInstance();

            for (XAMSCustomFieldData customFieldData : customFieldsData)
            {
                // This checks only that the key is present, so a key mapped to null still produces
                // a DataItem.
                if (!tpd.transaction.containsKey(customFieldData.getFieldName()))
                    continue;

                DataItem dataItem = data.addNewDataItem();
                dataItem.setName(customFieldData.getXmlFieldName());

                String dataType = customFieldData.getDbmsType();
                Object dataValueObject = tpd.transaction.get(customFieldData.getFieldName());
                String dataValue = null;

                // Date types use the converter's formats. Integer DBMS types holding a Double or
                // Float are truncated to whole numbers, e.g. 12.0 gives "12" and 3.7 gives "3";
                // everything else goes through formatObject.
                if (dataType.equals("TIMESTAMP"))
                    dataValue = DataTypeConverter.formatTimestamp((Date) dataValueObject);
                else if (dataType.equals("DATE"))
                    dataValue = DataTypeConverter.formatDate((Date) dataValueObject);
                else if (dataType.equals("TIME"))
                    dataValue = DataTypeConverter.formatTime((Date) dataValueObject);
                else if (dataValueObject instanceof Double && (dataType.equals("BIGINT") || dataType.equals("SMALLINT") || dataType.equals("INTEGER")))
                    dataValue = Long.toString(((Double) dataValueObject).longValue());
                else if (dataValueObject instanceof Float && (dataType.equals("BIGINT") || dataType.equals("SMALLINT") || dataType.equals("INTEGER")))
                    dataValue = Long.toString(((Float) dataValueObject).longValue());
                else
                    dataValue = DataTypeConverter.formatObject(dataValueObject);

                // Only trailing whitespace is removed, e.g. "AB C  " becomes "AB C".
                dataItem.setValue(dataValue.replaceAll("\\s+$", ""));
            }

            adt.setCustomData(data);
        }
    }

    private Values getFiredRuleValues(List<String> values)
    {
        // Returning null for an empty list keeps the Values element out of the Rule.
        if (values == null || values.size() == 0)
            return null;

        Values result = Values.Factory.newInstance();
        List<String> xmlValues = result.getValueList();
        // The values are copied in the rule's order into the element's live value list.
        xmlValues.addAll(values);

        return result;
    }
    
    /**
     * Only template-free highlights (highlightTemplateId 0) go into the XML; template-based ones
     * are handled by processHighlights instead.
     */
    private Highlights getHighlights( List< HighlightDetails > highlights )
    {
        if( highlights == null || highlights.isEmpty() ) return( null );

        Highlights xmlHighlights = Highlights.Factory.newInstance();
        List< Highlight > xmlHighlightList = xmlHighlights.getHighlightList();

        for( HighlightDetails highlight : highlights )
        {
            if( highlight.highlightTemplateId != 0 ) continue;

            Highlight xmlHighlight = Highlight.Factory.newInstance( );
            // Each XML highlight carries its own id, and a links entry only when linkId is
            // non-zero.
            xmlHighlight.addNewIds().addId( Long.toString( highlight.highlightId ) );

            if( highlight.highlightTemplateId == 0 && highlight.linkId != 0 )
            {
                Links links = xmlHighlight.addNewLinks();
                links.addNewId().setStringValue( Long.toString( highlight.linkId ) );
            }
            
            xmlHighlightList.add(xmlHighlight);
        }

        // When every highlight was template-based, the result is null, so the Rule gets no
        // Highlights element.
        if(!xmlHighlightList.isEmpty()) {
        	return xmlHighlights;
        }
        else {
    		return null;
    	}
    }

	/**
	 * Accumulates comments into the caller's map across calls, grouped by note transaction id in
	 * arrival order; the first comment for an id creates its list.
	 */
	protected void getNotes(Map<Long, List<String>> notes, List<NoteDetails> noteDetails) {

		if (noteDetails == null || noteDetails.isEmpty())
			return;

		for (NoteDetails noteDetail : noteDetails) {
			List<String> comments = notes.get(new Long(noteDetail.noteTransactionId));
			if (comments == null) {
				comments = new ArrayList<String>();
				notes.put(new Long(noteDetail.noteTransactionId), comments);
			}
			
			comments.add(noteDetail.comment);
		}
	}

    /**
     * Each comment is XML-escaped, and the id is a number, so it needs no escaping. Example: id 42
     * with comment "a<b" gives <note id="42"><t>a&lt;b</t></note>. The XML declaration is
     * prepended only when ags_add_notes_xml_declaration is set.
     */
    private String getNoteDocument(Long tid, List<String> comments) {
        StringBuilder bldr = new StringBuilder();
        if(addXmlDeclaration) {
        	bldr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        bldr.append(String.format("<note id=\"%s\">", tid.toString()));
        for(String cmt : comments) {
        	bldr.append(String.format("<t>%s</t>", StringEscapeUtils.escapeXml(cmt)));
        }
        
        bldr.append("</note>");
        
		return bldr.toString();
	}
	
	/**
	 * Returns true only when at least one highlight detail was built. It returns false without
	 * touching the database when no alerts exist or the rh engine is teradata
	 * (case-insensitively).
	 */
	private boolean processHighlights(TransactionProcData tpd) {
		if (tpd.alerts == null)
			return false;

		if ("teradata".equalsIgnoreCase(Controller.getProperties().getRhEngine())) {
			return false;
		}

		if (rhConn != null) {
			// When the check reports a restored connection, the new one is published as the
			// thread-local "rh" connection before highlightService is called.
			if (rhConn.checkAndRestoreConnection()) {
				// try to restore connection as soon as possible
				ServiceFactory.setThreadLocalConnection(rhConn.getConnection(), "rh");
			}
		}

		Double tranId = (Double) tpd.transaction.get("cmx_tran_id");

		List<ExpressionAlertDetail> alertList = new LinkedList<ExpressionAlertDetail>();
		ExpressionArgs highlightArgs = null;
		ExpressionArgs linkArgs = null;

		for (Alert alert : tpd.alerts) {
			if (alert.rfdList == null)
				continue;

			for (RuleFiredData rfd : alert.rfdList) {
				if (rfd._highlights == null)
					continue;

				for (HighlightDetails hl : rfd._highlights) {
					// if we have either an highlight or hyperlink we need to process one or both
					highlightArgs = null;
					// Both args are reset for each highlight, so values from a previous highlight
					// are never reused.
					linkArgs = null;
					if (hl.highlightTemplateId > 0) {
						_agsPerf.setXamsQueryInsertArgPrepDone();
						highlightArgs = highlightService.queryOrInsertExpressionArgs(hl.highlightTemplateId,hl.highlightArgs );
						_agsPerf.setXamsQueryInsertDone();
					}

					if (hl.linkTemplateId > 0) {
						_agsPerf.setXamsQueryInsertArgPrepDone();
						linkArgs=  highlightService.queryOrInsertExpressionArgs(hl.linkTemplateId,hl.linkArgs);
						_agsPerf.setXamsQueryInsertDone();
					}

					// A highlight with neither a highlight template nor a link template is
					// skipped; those are the template-free ones already placed in the XML.
					if (highlightArgs == null && linkArgs == null)
						continue;

					// The first argument is 0L, and the transaction id is cmx_tran_id truncated to
					// a long.
					ExpressionAlertDetail expAlert = new ExpressionAlertDetail(0L,tranId.longValue(),alert.alertValue,rfd._baseRuleId, rfd._ruleVersion,hl.highlightId, highlightArgs,hl.linkId, linkArgs);
					alertList.add(expAlert);
				}
			}
		}

		_agsPerf.setXamsBatchInsertAlertsPrepDone();
		// The batch insert is called even when the list is empty.
		highlightService.insertAlertBatch(alertList);
		_agsPerf.setXamsBatchInsertAlertsDone();

		// The result is computed before the list is cleared below, which would otherwise make it
		// always false.
		boolean highlightsProcessed = !alertList.isEmpty();
		
		alertList.clear();
		highlightArgs = null;
		linkArgs = null;
		
        return highlightsProcessed;
    }
    
    /**
     * This is passed to the sender and does nothing when no sender exists.
     */
    public void setGeneratedXml( List< String > gx )
    {
        if( _messageSender != null ) _messageSender.setGeneratedXml( gx );
    }
    /**
     * Returns null when no sender exists.
     */
    public List< String > getGeneratedXml( )
    {
        List< String > generatedXml = null;
        if( _messageSender != null )  generatedXml = _messageSender.getGeneratedXml( );
        return( generatedXml );
    }
    
    /**
     * Delegates with the given retry count; a JMSException propagates to processAlert's catch.
     */
    private void _sendAlert( String alertXml, int retryCount ) throws JMSException
    {
        _messageSender.sendAlert( alertXml, retryCount );
    }
    
    @Override
    public void close()
    {
        // The sender is closed before the base class resources.
        if( _messageSender != null ) _messageSender.close();
        super.close();
    }
    
    /**
     * Replaces the service that processAlert uses to look up the MultiOrg name.
     */
    public void setAlertService( AlertService alertService )
    {
        _alertService = alertService;
    }
}
