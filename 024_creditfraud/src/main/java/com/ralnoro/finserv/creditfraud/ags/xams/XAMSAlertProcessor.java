/*
 * Turns the fired rules of a processed transaction into XAMS alert XML and sends each alert as a
 * JMS text message, or appends it to a list when one has been set. The connecting constructor
 * reads the connection properties and builds either an IBM MQ client connection factory or a JMS
 * ConnectionFactory looked up through JNDI. It then opens one connection, session and producer
 * that every later send reuses. processAlert groups production queue rules by alert type into one
 * AlertDataType each, adds rule details and custom data fields, marshals each to XML and hands it
 * to _sendAlert. close releases the session and connection before the superclass cleanup.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.core.AlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.core.RuleFiredData;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XAMSAlertProcessor extends AlertProcessor
{
    /**
     * When non-null, _sendAlert appends each alert XML here instead of sending it, so no JMS
     * objects are touched.
     */
    private List<String> generatedXml = null;

    private ObjectFactory objectFactory;
    /**
     * Supplies the database table name and the custom field definitions, both keyed by the
     * transaction acronym built in processAlert.
     */
    XAMSMetadataService metadataService;
    
    /**
     * Connection settings read from properties by _setupXAMSConnection; _host, _port and _channel
     * are filled only by _parseProviderUrl on the MQ path.
     */
    private String                _factoryClassName;
    private MQConnectionFactory   _mqConnFactory;
    private ConnectionFactory     _jmsConnFactory;
    private String                _queueManager;
    private String                _queue;
    private String                _host;
    private int                   _port;
    private String                _channel;
    private String                _providerUrl;
    private String                _trustStore;
    private String                _keyStore;
    private String                _keyStorePassword;
    private String                _cipherSuite;
    /**
     * Read as a nullable Boolean and defaulted to false when the property is absent.
     */
    private Boolean               _fipsRequired;
    /**
     * These four JMS objects are created once by _configDestination and shared by every _sendAlert
     * call; only the connecting constructor sets them.
     */
    private Connection            _jmsConnection;
    private Session               _jmsSession;
    private Queue                 _jmsQueue;
    private MessageProducer       _jmsProducer;
    /**
     * Expected provider URL shape, quoted in the _parseProviderUrl error messages.
     */
    public static final String    WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE = "host:port/channel";

    /**
     * The destination is set up first, so a configuration or connection failure throws
     * ServiceException and no processor is returned without a working producer.
     */
    public XAMSAlertProcessor(MessageStats mstats, String procName) throws ServiceException
    {
        super(mstats, procName);
        _setupXAMSConnection();             
        objectFactory = new ObjectFactory();
        metadataService = (XAMSMetadataService)ServiceFactory.getInstance().getMetadataService();
    }

    /**
     * Opens no JMS connection, so _jmsSession stays null; callers must set generatedXml before
     * processAlert, and main uses this form only to test URL parsing.
     */
    public XAMSAlertProcessor()
    {
        objectFactory = new ObjectFactory();
        metadataService = (XAMSMetadataService)ServiceFactory.getInstance().getMetadataService();
    }
    
    @Override
    public void processAlert(TransactionProcData tpd) throws ServiceException, DataAccessRuntimeException
    {
        try
        {
            // The code below reads inherited state such as _transaction, _custNum and _multiOrgId
            // after this call, so it must come first.
            processCommonVariables(tpd.transaction);
            Map<String, String> alertTypeValuesInTran = getAlertTypeValues(_transaction);
            if (log.isDebugEnabled())
            {
                log.info("\nAlertTypeValuesInTran[" + alertTypeValuesInTran.size() + "]: " + alertTypeValuesInTran
                        + "\nAllFiredRules[" + tpd.allFiredRules.size() + "]:\n" + StringUtils.join(tpd.allFiredRules, "\n"));
            }
            // With no fired rules there is nothing to group, so no alert is built or sent.
            if (tpd.allFiredRules == null || tpd.allFiredRules.size() == 0)
            {
                return;
            }
            // Keyed by alert type: all qualifying rules of one type become entries in a single
            // alert. HashMap iteration means the send order of alerts is not defined.
            Map<String, AlertDataType> alertDataMap = new HashMap<String, AlertDataType>();
            // The score is truncated to an int, e.g. 87.9 becomes 87; a missing score gives 0.
            Float temp = (Float) _transaction.get("rrr_score_1");
            Integer fraudScore = (temp != null ? new Integer(temp.intValue()).intValue() : 0);
            String acctNumber = (String) tpd.transaction.get("aqo_acct_num");
            acctNumber = (acctNumber != null ? acctNumber.trim() : "");
            // The transaction id is held as a Double and truncated to a long for the alert.
            Long tranID = ((Double) _transaction.get("cmx_tran_id")).longValue();
            MultiOrg mo = _alertService.getMultiOrg(_multiOrgId);
            String multiOrgName = (mo != null ? mo.getName() : "");
            // The current time is converted to UTC for the create timestamp. xc is built before
            // the same calendar is reset to the processing time for xcp, which keeps the UTC zone;
            // reversing the steps would give both the same value.
            GregorianCalendar c = new GregorianCalendar();
            Date date = new Date();
            c.setTime(date);
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            XMLGregorianCalendar xc = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
            c.setTime((Date) tpd.transaction.get("rqo_proc_utc_datetime"));
            XMLGregorianCalendar xcp = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
            // Only rules whose state is Production and whose type is Queue, both compared without
            // case, produce alert entries; a null rule type becomes "" and is skipped.
            for (RuleFiredData rfd : tpd.allFiredRules)
            {
                if (!("Production".equalsIgnoreCase(rfd._ruleState)))
                {
                    continue;
                }               
                String ruleType = rfd._ruleType;
                ruleType = (ruleType != null ? ruleType : "");
                if (!"Queue".equalsIgnoreCase(ruleType.trim()))
                {
                    continue;
                }
                // The entity id is this alert type's value taken from the transaction, trimmed, or
                // "" when the transaction has none.
                String alertValue = alertTypeValuesInTran.get(rfd._alertType);
                alertValue = (alertValue != null ? alertValue.trim() : "");
                AlertDataType adt = (AlertDataType) alertDataMap.get(rfd._alertType);
                // The acronym joins account type and activity type, e.g. "C" and "P" give "CP",
                // and keys both the table name lookup and the custom field lookup.
                String transactionAcronym = (String)tpd.transaction.get("smh_acct_type") +(String)tpd.transaction.get("smh_activity_type");
                // Only the first qualifying rule of an alert type builds the alert header; later
                // rules of the same type just add Rule entries to its FiredRules list.
                if (adt == null)
                {
                    adt = objectFactory.createAlertDataType();
                    adt.setAcctNumber(acctNumber);
                    adt.setCustNumber(_custNum == null ? "" : _custNum.trim());
                    adt.setEntityID(alertValue);
                    adt.setType(rfd._alertType);
                    adt.setTransactionID(tranID);
                    adt.setMultiOrg(multiOrgName == null ? "" : multiOrgName.trim());
                    adt.setFraudScore(fraudScore);
                    adt.setCreateTimestamp(xc);
                    adt.setAccountType((String)tpd.transaction.get("smh_acct_type"));                   
                    adt.setActivityType((String)tpd.transaction.get("smh_activity_type"));
                    adt.setTimestamp(xcp);
                    adt.setTableName(metadataService.getDbTable(transactionAcronym));
                    adt.setAmount(getIssuerAmount(tpd.transaction));
                    FiredRulesType frt = new FiredRulesType();
                    adt.setFiredRules(frt);
                    alertDataMap.put(rfd._alertType, adt);
                }
                // Empty or null value and id lists map to null, so their elements are left out of
                // the XML rather than written empty.
                FiredRulesType.Rule frtRule = new FiredRulesType.Rule();
                frtRule.setId(rfd._baseRuleId);
                frtRule.setVersion(rfd._ruleVersion);
                frtRule.setName(rfd._ruleName);
                frtRule.setReason(rfd._alertReason);
                frtRule.setValues(getFiredRuleValues(rfd._ruleValues));
                frtRule.setHighlights(getFiredRuleMarks(rfd._highlightIds));
                frtRule.setNotes(getFiredRuleMarks(rfd._noteIds));
                frtRule.setLinks(getFiredRuleMarks(rfd._linkIds));
                // Runs for every qualifying rule, so fillCustomFields rebuilds and replaces the
                // same alert's custom data each time with identical input.
                adt.getFiredRules().getRule().add(frtRule);
                //update data tag if there are any extra fields to be included in the XML.
                fillCustomFields(transactionAcronym, adt, tpd);
            }
            // Each alert type is marshalled once and sent with one retry allowed, so up to two
            // send attempts.
            if (alertDataMap != null && alertDataMap.size() > 0)
            {
                for (String alertType : alertDataMap.keySet())
                {
                    AlertDataType adt = alertDataMap.get(alertType);
                    String alertXml = XAMSGeneratedXMLHelper.toXML(adt);
                    _sendAlert(alertXml, 1);
                }
            }
        }
        catch (DatatypeConfigurationException e)
        {
            // Checked XML, marshalling and JMS failures are all wrapped in ServiceException with
            // the cause kept.
            throw new ServiceException("Unable to create XML date object: "+e.getMessage(), e);
        }
        catch (JAXBException e)
        {
            throw new ServiceException("Unable to process xams message "+e.getMessage(), e);
        }
        catch (JMSException e)
        {
            throw new ServiceException("Unable to process xams message "+e.getMessage(), e);
        }
    }


    /**
     * Copies the transaction fields named by the acronym's custom field definitions into a Data
     * element, in the set's sort order, formatting date and time types by their DBMS type and
     * everything else through formatObject. setCustomData replaces any earlier data. With no
     * definitions, the alert's custom data is left unchanged.
     */
    private void fillCustomFields(String transactionAcronym, AlertDataType adt, TransactionProcData tpd)
    {
        SortedSet<XAMSCustomFieldData> customFieldsData = metadataService.getCustomFields(transactionAcronym);
        if(customFieldsData != null && (! customFieldsData.isEmpty()))
        {
            Data data = new Data();
            String dataValue = null;
            for(XAMSCustomFieldData customFieldData: customFieldsData)
            {
                // Fields absent from the transaction are skipped; a key that is present with a
                // null value is still written.
                if(!(tpd.transaction.containsKey(customFieldData.getFieldName())))
                {
                    continue;
                }
                DataItem dataItem = new DataItem();
                dataItem.setName(customFieldData.getXmlFieldName());
                String dataType = customFieldData.getDbmsType();
                Object dataValueObject = tpd.transaction.get(customFieldData.getFieldName());
                // dbmsType is never null because XAMSCustomFieldData defaults it to "UNKNOWN",
                // which falls to the formatObject branch; the match is case-sensitive.
                if(dataType.equals("TIMESTAMP"))
                {
                    dataValue = DataTypeConverter.formatTimestamp((Date)dataValueObject);
                }else if (dataType.equals("DATE"))
                {
                    dataValue = DataTypeConverter.formatDate((Date)dataValueObject);
                }else if (dataType.equals("TIME"))
                {
                    dataValue = DataTypeConverter.formatTime((Date)dataValueObject);
                }else
                {
                    dataValue = DataTypeConverter.formatObject(dataValueObject);
                }
                dataItem.setValue(dataValue);
                data.getDataItem().add(dataItem);
            }
            adt.setCustomData(data);
        }
        return;
    }
    
    /**
     * Returning null for a null or empty list makes the Values element disappear from the rule.
     */
    private Values getFiredRuleValues(List<String> values)
    {
        if (values == null || values.size() == 0)
            return null;
        Values valuesTag = new Values();
        valuesTag.getValue().addAll(values);
        return valuesTag;
    }
    
    /**
     * The same rule applies to highlight, note and link ids: an empty list gives no element.
     */
    private TransactionIds getFiredRuleMarks(List<Long> tranIDs)
    {
        if (tranIDs == null || tranIDs.size() == 0)
            return null;
        TransactionIds tids = new TransactionIds();
        tids.getTransactionID().addAll(tranIDs);
        return tids;
}
    
		
    /**
     * Passing a list switches the processor to collecting mode; passing null makes later alerts go
     * to the JMS producer again.
     */
    public void setGeneratedXml(List<String> gx)
    {
        generatedXml = gx;
    }

    public List<String> getGeneratedXml()
    {
        return generatedXml;
    }

    /**
     * Sends the alert XML to the XAMS queue, or collects it in generatedXml when that
     * list has been set. A failed send is retried retryCount more times.
     */
    private void _sendAlert(String alertXml, int retryCount) throws JMSException
    {
        if (generatedXml != null)
        {
            generatedXml.add(alertXml);
        }
        else
        {
            try
            {
                TextMessage tm = _jmsSession.createTextMessage();
                tm.setText(alertXml);
                _jmsProducer.send(tm);
            }
            catch (JMSException e)
            {
                // Each failure is logged and retried through recursion on the same session and
                // producer. With retryCount 1, the first failure retries with 0 and the second
                // failure rethrows to processAlert.
                log.error("Error sending xams alert "+e.getMessage());
                if (retryCount <= 0)
                    throw e;
                // else retry the operation
                _sendAlert(alertXml, retryCount-1);
            }
        }
    }

    /**
     * Setup needed to send to a remote MQ queue or other JMS queue.
     * 
     * The factory named by ags_xams_jms_provider_factory must be either an MQConnectionFactory,
     * configured from ags_xams_jms_provider_url (host:port/channel) and ags_xams_mq_queue_manager,
     * or an InitialContextFactory used to look up a JMS ConnectionFactory.
     */
    private void _setupXAMSConnection() throws ServiceException
    {
        log.info("Setting up xams remote destination.");
        // The factory class, provider URL and queue properties are required; trust store, key
        // store, cipher suite and FIPS flag are optional. The key store password comes from the
        // Controller properties instead.
        PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
        _factoryClassName = propHelper.getProperty("ags_xams_jms_provider_factory");
        if (StringUtils.isEmpty(_factoryClassName))
        {
            throw new ServiceException("Property ags_xams_jms_provider_factory is not set.");
        }
        _providerUrl = propHelper.getProperty("ags_xams_jms_provider_url");
        if (StringUtils.isEmpty(_providerUrl))
        {
            throw new ServiceException("Property ags_xams_jms_provider_url is not set.");
        }
        _queueManager = propHelper.getProperty("ags_xams_mq_queue_manager");
        _queue = propHelper.getProperty("ags_xams_jms_queue");
        if (StringUtils.isEmpty(_queue))
        {
            throw new ServiceException("Property ags_xams_jms_queue is not set.");
        }
        _trustStore = propHelper.getProperty("ags_xams_ssl_trustStore");
        _keyStore = propHelper.getProperty("ags_xams_ssl_keyStore");
        _keyStorePassword = Controller.getProperties().getXamsKeystorePassword();
        _cipherSuite = propHelper.getProperty("ags_xams_ssl_cipher_suite");
        _fipsRequired = propHelper.getBooleanProperty("ags_xams_ssl_fips_required");
        _fipsRequired = (_fipsRequired == null ? false : _fipsRequired); 
        if (StringUtils.isEmpty(_queue))
        {
            throw new ServiceException("Property ags_xams_jms_queue is not set.");
        }

        try
        {
            // The class must have a public no-argument constructor; the type of the resulting
            // instance, not the class name, chooses the MQ or JNDI path.
            Class factoryClass = Class.forName(_factoryClassName);
            Constructor constructor = factoryClass.getConstructor();
            Object factory = constructor.newInstance();
            
            if (factory instanceof MQConnectionFactory)
            {
                _mqConnFactory = (MQConnectionFactory) factory;
                // This must run before the setters below, because it fills _host, _port and
                // _channel from the provider URL.
                _parseProviderUrl();
                if (!StringUtil.isEmptyIgnoreSpace(_trustStore))
                {
                    // These are JVM-wide system properties, so they affect every SSL connection in
                    // the process. The key store is set only when both the store and its password
                    // are given.
                    System.setProperty("javax.net.ssl.trustStore", _trustStore);
                }
                if (!StringUtil.isEmptyIgnoreSpace(_keyStore) && !StringUtil.isEmptyIgnoreSpace(_keyStorePassword))
                {
                    System.setProperty("javax.net.ssl.keyStore", _keyStore);
                    System.setProperty("javax.net.ssl.keyStorePassword", _keyStorePassword);
                }
                _mqConnFactory.setHostName(_host);
                _mqConnFactory.setQueueManager(_queueManager);
                _mqConnFactory.setChannel(_channel);
                _mqConnFactory.setPort(_port);
                // client mode over TCP/IP
                _mqConnFactory.setTransportType(1);
                // A cipher suite turns on SSL for the channel; the FIPS flag is applied only
                // together with it.
                if (!StringUtil.isEmptyIgnoreSpace(_cipherSuite))
                {
                    _mqConnFactory.setSSLCipherSuite(_cipherSuite);
                    _mqConnFactory.setSSLFipsRequired(_fipsRequired);
                }
                // The destination is given as an MQ queue URI; targetClient=1 asks MQ to deliver
                // plain MQ messages without the JMS header.
                String dest = "queue:///" + _queue + "?targetClient=1";
                _configDestination(_mqConnFactory, dest);
            }
            else if (factory instanceof InitialContextFactory)
            {
                if (!StringUtil.isEmptyIgnoreSpace(_trustStore))
                {
                    System.setProperty("javax.net.ssl.trustStore", _trustStore);
                }
                if (!StringUtil.isEmptyIgnoreSpace(_keyStore) && !StringUtil.isEmptyIgnoreSpace(_keyStorePassword))
                {
                    System.setProperty("javax.net.ssl.keyStore", _keyStore);
                    System.setProperty("javax.net.ssl.keyStorePassword", _keyStorePassword);
                }
                Properties env = new Properties();
                // On the JNDI path, the provider URL is passed unchanged, the factory is looked up
                // under the name "ConnectionFactory" and the queue name is used as given.
                env.put(Context.INITIAL_CONTEXT_FACTORY, _factoryClassName);
                env.put(Context.PROVIDER_URL, _providerUrl);
                Context context = new InitialContext(env);
                _jmsConnFactory = (ConnectionFactory) context.lookup("ConnectionFactory");
                _configDestination(_jmsConnFactory, _queue);
            }
            else
            {
                throw new ServiceException("Unsupported value "+_factoryClassName+" for property ags_xams_jms_provider_factory");
            }
        }
        catch (ServiceException e)
        {
            // ServiceExceptions from the checks above pass through unchanged; any other
            // reflection, JNDI or JMS failure is logged and wrapped.
            throw e;
        }
        catch (Exception e)
        {
            log.error("Error configuring xams ", e);
            throw new ServiceException("Error configuring xams messaging destination ", e);
        }
    }
    
    private void _configDestination(ConnectionFactory jmsFactory, String destination) throws JMSException
    {
        // The session is non-transacted with auto-acknowledge, so each send takes effect on its
        // own. The connection is never started, which sending does not need.
        _jmsConnection = jmsFactory.createConnection();
        _jmsSession = _jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        _jmsQueue = _jmsSession.createQueue(destination);
        _jmsProducer = _jmsSession.createProducer(_jmsQueue);
    }
    
    /**
     * Splits host:port/channel. For "testHost:2200/test2Channel", the part after ':' splits on '/'
     * into two tokens, giving port 2200 and channel test2Channel. "testHost:2200/" yields one
     * token, so the channel stays null and parsing throws. A URL with no ':' throws from the else
     * branch.
     */
    private void _parseProviderUrl() throws ServiceException
    {
        StringTokenizer strtok = new StringTokenizer(_providerUrl, ":");
        // 1414 is only a starting value: a successful parse always has two tokens and so always
        // overwrites it.
        _port = 1414;
        if (strtok.hasMoreElements())
        {
            _host = strtok.nextToken();
        }
        if (strtok.hasMoreTokens())
        {
            String portChannel = strtok.nextToken();
            StringTokenizer strtok2 = new StringTokenizer(portChannel, "/");
            int tokens = strtok2.countTokens();
            if (tokens==2)
            {
                if (strtok2.hasMoreTokens())
                {
                    String portStr = strtok2.nextToken();
                    try
                    {
                        _port = Integer.parseInt(portStr);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ServiceException("Invalid port value "+portStr+" in property "+"ags_xams_jms_provider_url"+" with value"+_providerUrl+" .Provider URL should be of the form "+ WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
                    }
                }
                if (strtok2.hasMoreTokens())
                {
                    _channel = strtok2.nextToken();
                }
            }
            if (StringUtil.isEmptyIgnoreSpace(_host) || StringUtil.isEmptyIgnoreSpace(_channel))
            {
                throw new ServiceException("Host, port or channel value unspecified/invalid in property "+"ags_xams_jms_provider_url"+" with value"+_providerUrl+" .Provider URL should be of the form "+WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
            }
        }
        else
        {
            throw new ServiceException("Host, port or channel value unspecified/invalid in property "+"ags_xams_jms_provider_url"+" with value"+_providerUrl+" .Provider URL should be of the form "+WEBSPHERE_MQ_PROVIDER_URL_TEMPLATE);
        }
    }
    
    @Override
    public void close()
    {
        // The session is closed before its connection. A failure is only logged, and super.close
        // still runs.
        try
        {
            if (_jmsSession != null)
            {
                _jmsSession.close();
            }
            if (_jmsConnection != null)
            {
                _jmsConnection.close();
            }
        }
        catch (Exception e)
        {
            log.warn("Error closing JMS connections "+e.getMessage());
        }
        super.close();
    }
    
    /**
     * Sets the alert service that processAlert uses for the multi-org lookup; the no-argument
     * constructor does not set it.
     */
    public void setAlertService(AlertService alertService)
    {
        _alertService = alertService;
    }

    /**
     * Exercises _parseProviderUrl on unconnected instances. The third URL has no channel, so it
     * throws and main stops before the fourth.
     */
    public static void main(String[] args) throws Exception
    {
        XAMSAlertProcessor alertProc = new XAMSAlertProcessor();
        String url1 = "testHost:1414/testChannel";
        alertProc._providerUrl = url1;
        alertProc._parseProviderUrl();
        System.out.println("URL=" + url1 + " Host=" + alertProc._host + " Port=" + alertProc._port + " Channel=" + alertProc._channel);
        
        url1 = "testHost:2200/test2Channel";
        alertProc = new XAMSAlertProcessor();
        alertProc._providerUrl = url1;
        alertProc._parseProviderUrl();
        System.out.println("URL=" + url1 + " Host=" + alertProc._host + " Port=" + alertProc._port + " Channel=" + alertProc._channel);

        url1 = "testHost:2200/";
        alertProc = new XAMSAlertProcessor();
        alertProc._providerUrl = url1;
        alertProc._parseProviderUrl();
        System.out.println("URL=" + url1 + " Host=" + alertProc._host + " Port=" + alertProc._port + " Channel=" + alertProc._channel);

        url1 = "testHostInvalid";
        alertProc = new XAMSAlertProcessor();
        alertProc._providerUrl = url1;
        alertProc._parseProviderUrl();
        System.out.println("URL=" + url1 + " Host=" + alertProc._host + " Port=" + alertProc._port + " Channel=" + alertProc._channel);
    }
}
