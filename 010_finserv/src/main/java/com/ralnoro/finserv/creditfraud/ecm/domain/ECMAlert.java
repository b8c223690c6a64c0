package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMMungeAdapter;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * ECMAlert is an object that represents all the data in the
 * xml-interface for send alert to ECM.
 * 
 * This object may be annotated to generate marshalling code upon which it is dependent
 * in order to provide DOM document created from this object.
 * 
 * 
 *
 */
public class ECMAlert implements IMarshallable
{

    /**
     * Paired with leadFieldLabels by index, so both arrays must keep the same length and order.
     * Names are upper-case because result records are looked up by upper-case column name.
     */
    private static final String[] leadFieldNames = new String[] { "RQO_DATETIME",
        "TRANSACTION_NAME",
        "TRANSACTION_ID",
        "CREATE_ALERT_IND" };

    /**
     * Output label for the leadFieldNames entry at the same index, e.g. TRANSACTION_ID is written
     * as "id".
     */
    private static final String[] leadFieldLabels = new String[] { "timestamp",
        "type",
        "id",
        "createdAlert" };

    private Alert                 _alert;
    private List<ECMTransaction>  _transactions;
    private Long                  _gridTemplateID;
    /**
     * Starts at 0 rather than null.
     */
    private Long                  _alertActionID  = 0L;
    private String                _username;

    private String                _event;

    // site-specific identifier
    private String                _siteID;

    // indicates the maximum number of transactions to retrieve
    private Integer               _maxTransactions    = -1;

    // indicates the constraint criteria for the transactions to load
    private ECMTransactionConstraint _txnConstraint = ECMTransactionConstraint.FRAUD;

    /**
     * Enumeration of transaction constraints for loading transaction data.
     * FRAUD - perform XML send activity for ALL FRAUD TRANSACTIONS.
     * ALERTED - perform XML send activity for ONLY ALERTED TRANSACTIONS.
     */
    public enum ECMTransactionConstraint { FRAUD, ALERTED };



    private Action _alertAction;


    /**
     * Returns the Transaction Service from AppRegistry
     *
     * @return     TransactionService               TransactionService
     */
    private TransactionService getTransactionService()
    {
        return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
    }
    
    /**
     * Constructor.
     * @param alert
     */
    public ECMAlert(Alert alert)
    {
        _alert = alert;
    }

    /**
     * Sets the gridTemplateID.
     * @param gridTemplateID
     */
    public void setGridTemplateID(Long gridTemplateID)
    {
        _gridTemplateID = gridTemplateID;
    }

    /**
     * Answers the alert.
     * @return
     */
    public Alert getAlert()
    {
        return _alert;
    }

    /**
     * Answers the transactions.
     * @return
     */
    public List<ECMTransaction> getTransactions()
    {
        // Loads lazily on first access and keeps the result. Settings changed afterwards have no
        // effect unless setTransactions(null) is called. Marshalling calls this, so the
        // transaction service may be queried during marshalling.
        if ( _transactions == null )
        {
            loadTransactions();
        }
        return _transactions;
    }

    /**
     * Sets the transactions.
     * @param transactions
     */
    public void setTransactions(List<ECMTransaction> transactions)
    {
        _transactions = transactions;
    }

    /**
     * Loads the transactions for the associated alert.
     */
    private void loadTransactions()
    {
        // Builds the query from the alert and the current settings, so gridTemplateID, constraint
        // and maxTransactions must be set before this runs.
        TransactionParams txnParms = new TransactionParams();
        txnParms.setEntityID(_alert.getEntityID());
        txnParms.setEntityType(_alert.getAlertType());
        txnParms.setOrgNodeName(_alert.getOrgNodeName());
        txnParms.setGridTemplateID(_gridTemplateID);
        txnParms.setTransactionConstraint(_txnConstraint == ECMTransactionConstraint.FRAUD ? TransactionParams.TransactionConstraint.FRAUD : TransactionParams.TransactionConstraint.ALERTED);
        // ALERTED lists alerted rows first, newest first, and narrows the query to the alert's own
        // transaction and activity.
        if ( _txnConstraint == ECMTransactionConstraint.ALERTED )
        {
            txnParms.addSortColumn("create_alert_ind", TransactionParams.SortColumn.Order.DESC);
            txnParms.addSortColumn("rqo_tran_date_alt", TransactionParams.SortColumn.Order.DESC);
            txnParms.addSortColumn("rqo_tran_time_alt", TransactionParams.SortColumn.Order.DESC);
            txnParms.setAlertTransID(_alert.getAlertTransID());
            txnParms.setActivityAcronym(getActivityAcronym());
        }
        txnParms.setMaxRows(_maxTransactions);

        // If the service throws, the failure is thrown on and _transactions stays null. A null
        // result also leaves _transactions null, so the next getTransactions call queries again.
        List<TransactionData> transactionData  = Collections.emptyList();
        try
        {
            transactionData = getTransactionService().getTransactionData(txnParms);
        } catch (Exception e)
        {
            throw new IllegalStateException("Unable to load the alert's transactions", e);
        }

        if ( transactionData != null )
        {
            _transactions = new ArrayList<ECMTransaction>();

            for ( TransactionData data : transactionData )
            {
                List<FieldDefinition> fieldDefs = data.getFieldDefinitions();
                List<Map<String, Object>> values = data.getDataValues();
                for ( Map<String, Object> record : values )
                {
                    ECMTransaction t = new ECMTransaction();

                    // add the fixed lead transaction fields
                    for ( int i = 0 ; i < leadFieldNames.length ; i++ )
                    {
                        String fieldName = leadFieldNames[i];
                        String fieldLabel = leadFieldLabels[i];
                        t.addField(fieldLabel, record.get(fieldName));
                    }

                    // add the selected transaction fields
                    for ( FieldDefinition fieldDef : fieldDefs )
                    {
                        // The alternate date and time columns are never written, even though
                        // ALERTED sorts on them.
                        if ( ! (fieldDef.getName().equals("rqo_tran_date_alt") || fieldDef.getName().equals("rqo_tran_time_alt")))
                        {
                            t.addField(fieldDef.getLabel(), record.get(fieldDef.getName().toUpperCase()));
                        }
                    }

                    _transactions.add(t);

                }
            }

        }
    }

    /**
     * Answers the activity acronym from the current alert.
     * @return
     */
    private String getActivityAcronym()
    {
        // Concatenates account type and activity type, e.g. "A" and "B" give "AB". Returns "" if
        // either part is null.
        return (_alert.getAlertTransAccountType() != null && _alert.getAlertTransActivityType() != null)
                 ? _alert.getAlertTransAccountType() + _alert.getAlertTransActivityType()
                 : "";
    }

    /**
     * @return the alertActionID
     */
    public Long getAlertActionID()
    {
        return _alertActionID;
    }

    /**
     * @param alertActionID the alertActionID to set
     */
    public void setAlertActionID(Long alertActionID)
    {
        _alertActionID = alertActionID;
    }

    /**
     * Answers the username that is performing the current action.
     * @return
     */
    public String getUsername()
    {
        return _username;
    }

    /**
     * Sets the username that is performing the current action.
     * @param username
     */
    public void setUsername(String username)
    {
        this._username = username;
    }

    /**
     * Sets the maximum number of transactions to load for the associated Alert
     * @param maxTransactions the number of rows to load
     */
    public void setMaxTransactions(Integer maxTransactions)
    {
       _maxTransactions = maxTransactions;
    }

    /**
     * Sets the transaction constraint for the transactions to load.
     * @param txnConstraint the txnConstraint to set
     */
    public void setTxnConstraint(ECMTransactionConstraint txnConstraint)
    {
        _txnConstraint = txnConstraint;
    }

    /**
     * Assigns the (Alert) Action to the segment.
     * @param action
     */
    public void setAlertAction(Action action)
    {
        _alertAction = action;
    }

    /**
     * Returns the (Alert) Action associated to the segment
     * @return
     */
    public Action getAlertAction()
    {
        return _alertAction;
    }

    /**
     * @return the event
     */
    public String getEvent()
    {
        return _event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(String event)
    {
        _event = event;
    }

    /**
     * @return the siteID
     */
    public String getSiteID()
    {
        return _siteID;
    }

    /**
     * @param siteID the siteID to set
     */
    public void setSiteID(String siteID)
    {
        _siteID = siteID;
    }

    /**
     * Constant that declares the list of marshalling bindings supported by this class.
     */
    public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory|";

    public static void JiBX_sendAlertToECM_marshal_1_0(ECMAlert ecmAlert, MarshallingContext context) throws JiBXException
    {
        context.pushObject(ecmAlert);
        // Element order here is the order written to the document: username, siteID, event, then
        // alerts > alert.
        context.element(3,"username",ecmAlert._username).element(3,"siteID",ecmAlert._siteID).element(3,"event",ecmAlert._event);
        MarshallingContext element_1 = context.startTagNamespaces(3,"alerts",new int[]{3},new String[]{""}).closeStartContent();
        MarshallingContext element_2 = context.startTagNamespaces(3,"alert",new int[]{3},new String[]{""}).closeStartContent();
        Alert.JiBX_sendAlertToECM_marshal_2_0(ecmAlert._alert,context);
        // The action element is written only when an action has been assigned.
        if ( ecmAlert._alertAction != null )  ((IMarshallingContext)context).getMarshaller("com.ralnoro.finserv.creditfraud.fcm.domain.Action").marshal(ecmAlert._alertAction,context);
        MarshallingContext element_3 = context.startTagNamespaces(3,"transactions",new int[]{3},new String[]{""}).closeStartContent();
        JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_4(ecmAlert.getTransactions(),context);
        // End tags close in reverse order of their start tags.
        element_3.endTag(3,"transactions");
        element_2.endTag(3,"alert");
        element_1.endTag(3,"alerts");
        context.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        // Looks up the marshaller by this class name, which must match JiBX_getName and the name
        // accepted by isExtension.
        ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert").marshal(this, ctx);
    }
    public java.lang.String JiBX_getName()
    {
        return "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert";
    }


}
