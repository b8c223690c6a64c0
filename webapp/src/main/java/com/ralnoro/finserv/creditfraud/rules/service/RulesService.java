package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableValueTooLongException;
import com.ralnoro.finserv.creditfraud.rules.VariableAlreadyDeployedException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.rules.service.criteria.IRuleCriteria;
import com.ralnoro.finserv.creditfraud.rules.util.ParameterMapWrapper;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.RulesServiceCommon;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public interface RulesService extends RulesServiceCommon {

    /**
      * Get the multi-org node that encompasses all of Rules.
      * 
      * @param nodeKey the natural key of the node to retrieve
      * @return
      */
    public MultiOrgNode getNode(String nodeKey) throws ServiceException;

    /**
      * Get the multi-org node that encompasses all of Rules.
      * 
      * @param nodeKey the natural key of the node to retrieve
      * @return
      */
    public MultiOrgNode getNodeByKey(String nodeKey) throws ServiceException;

    /**
      * Given a parent node, get a list of its children.
      * 
      * @param rulesNode
      * @return
      */
    public Collection getChildNodes(MultiOrgNode rulesNode) throws ServiceException;

    /**
      * Gets a Vector of Key=Value strings suitable for input into MacroPreprocessor.addMultipleKeysAndValues(<this vector>).
      * 
      * @return
      */
    public List<String> getBatchKeysWrapped() throws ServiceException;

    /**
      * Gets a List of Header and Trailer SAS Expressions suitable for input into MacroPreprocessor.addMultipleKeysAndValues(<this Set>).
      * 
      * @return
      */
    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

    /**
      * Return the user variables specific to a domain (segment).
      *
      * @return
      */
    public Collection getLocalVariables() throws ServiceException;

    /**
      * Return the allowed rule types.
      *
      * @return
      */
    public Collection<RuleType> getRuleTypes() throws ServiceException;

    /**
      * Get a transaction type for a given ID.
      * 
      * @param transactionTypeId  the id
      * @return
      */
    public TransactionDefinition getTransactionType(Integer transactionTypeId);

    /**
     * Interface fields are implicitly public, static and final, and this one is a compile-time
     * constant. Java copies its value into every class that reads it when that class is compiled,
     * so a change only reaches callers that are recompiled. getBucketUsage takes its bucket count
     * as a separate argument and does not read this constant through the signature.
     */
    public static final int BUCKET_SIZE = 8;

    /**
      * Returns a sorted list of the rules assigned to a queue.
      * 
      * @param queueId the queue id
      * @return a Collection of Rules
      */
    @Override
    public Collection getRulesForQueueId(Integer queueId) throws ServiceException;

    /**
      * Start estimation processing for a given rule.
      * 
      * @param ruleId  What rule to run.
      * @param selections  The boundaries, etc.
      * @return
      * @throws ServiceException
      */
    public Estimator createEstimation(Long ruleId, EstimationParameters selections) throws ServiceException;

    /**
      * Converts file content into a string and writes to a response stream.
      * 
      * @param directoryPath the directory containing the file
      * @param fileName the name of the input file
      * @param response the PrintWriter opened on a servlet response
      * @exception java.io.IOException
      */
    public void streamFile(String directoryPath, String fileName, PrintWriter response) throws IOException, ServiceException;

    /**
      * Converts XLS file content into a string and writes to a response stream.
      * 
      * @param directoryPath the directory containing the file
      * @param fileName the name of the input file
      * @param response the PrintWriter opened on a servlet response
      * @exception java.io.IOException
      */
    public void streamXlsFile(String directoryPath, String fileName, PrintWriter response) throws IOException, ServiceException;

    /**
      * Delete the estimate.
      * 
      * @param estimate the estimate object
      * @param reportsOnly when true, delete only the report; when false, delete the entire estimate
      */
    public void deleteEstimate(RuleEstimate estimate, boolean reportsOnly) throws ServiceException, DeleteEstimateResultsFailedException;

    /**
      * Cancel an estimation.
      * 
      * @param estimate
      * @return
      */
    public boolean cancelEstimate(RuleEstimate estimate) throws ServiceException;

    /**
      * Regenerates a report.
      * 
      * @param estimate
      * @param reportType
      * @param window
      * @param locale
      * @param parameterNames
      */
    public Collection<Map<String,Object>> getEstimateReport(RuleEstimate estimate, String reportType, String window,
        String locale, Enumeration parameterNames) throws ServiceException;

    /**
      * Get the rows from a table of rule results.
      * 
      * @param tableName the name of the table which must be a rule-result table
      * @param pageNumber the page number to return
      * @param pageSize number of rows on a page
      * @param whereClause the WHERE clause with no leading WHERE keyword
      * @param dimensions  the names of the dimensions to be returned
      * @param estimateId the estimate id
      * @param userName the user name
      * @return
      */
    public List<Map<String,Object>> getTableRows(String tableName, Integer pageNumber, Integer pageSize,
        CharSequence whereClause, String dimensions, Integer estimateId, String userName)
        throws ServiceException;

    /**
     * get estimation's web app folder name
     * 
     * @param estimateId
     * 
     */
    public String getWebappEstimationFolder(Integer estimateId) throws ServiceException;

    /**
      * Creates all Excel file for an estimation.
      */
    public String createEstimationTransactionsExcel(String folderName, Integer estimateId, Integer ruleId, String userName)
        throws ServiceException;
    
    /**
      * Creates an Excel file of rule development transactions.
      */
    public String createXlsFile(String workingFolder, CharSequence whereClause, Integer lastRow, String status,
                                                    String userName, String display)
        throws ServiceException;

    /**
     * Get the row count for a table, possibly with WHERE clause.
     * 
     * @param dimensions
     * @param whereClause
     * @param tableName
     * @param estimateId
     * @param userName
     * @return
     * @throws ServiceException
     */
    public int getTableRowCount(String dimensions, CharSequence whereClause, String tableName, Integer estimateId, String userName)
        throws ServiceException;

    /**
      *
      * @param segment
      * @param parameters
      * @return
      */
    public String getWhereExpressionForRedistribution(String segment, Map<String,String[]> parameters) throws ServiceException;

    /**
      * Get the where expression for alert drill-down.
      * 
      * @param dateRange
      * @param segment
      * @return
      */
    public String getWhereExpressionForAlertDetails(String dateRange, String segment) throws ServiceException;
    
    /**
      * Get the where expression from actions.
      * 
      */
    public String getWhereExpressionFromActions(String uri) throws ServiceException;

    /**
      * Returns the WHERE expression for use with grid queries.
      * 
      * @param dataset the type of data (P1/P2 or Holdout)
      * @param window number of days in window
      * @param actionAcronyms application alert-investigation actions (disposition codes)
      * @param scoreRanges set of score ranges B1C2 for instance (score ranges are 1, 2, 3, or 4)
      * @param decisionAcronym  the acronyms of the decision to whose detail we are drilling down
      * @param alphaAmount the alpha
      * @param betaAmount the beta
      * @param sourceAcronym
      * @return a string containing a valid SQL expression
      */
    public String getWhereExpressionForEstimationDrillToDetail(String dataset, String window, String actionAcronyms, 
                                                               String scoreRanges, Integer alphaAmount, String decisionAcronym, 
                                                               String betaAmount, String sourceAcronym) throws ServiceException;

    /**
     * The locale is passed as a String here, not as a java.util.Locale as addVariable and
     * saveVariable use. Callers must pass a string form the implementation accepts.
     * drillableDataValues is a String-to-String map supplied by the caller.
     */
    public List<String> getEstimationMetricNames(String metricNames, Map<String,String> drillableDataValues, String locale) throws ServiceException;

    /**
      * Get the SAS log file for an estimate, decorated with per procedure elapsed time information.
      * 
      * @param estimateId the number of the estimate to summarize
      * @param userName
      * @return a String that contains the decorated SAS log
      */
    public String getDecoratedEstimateSasLog(Integer estimateId, String userName) throws ServiceException;

    /**
      * Retrieve the SAS code for an estimate as a string.
      * 
      * @param estimateId
      * @param userName
      * @return a String that contains the SAS code
      */
    public String getEstimateSasCode(Integer estimateId, String userName) throws ServiceException;

    /**
      * Get the estimate details.
      * 
      * @param estimateId the estimate id number
      * @param pageNumber the page number to return
      * @param rowsPerPage number of rows on a page
      * @return
      */
    public List<Map<String,Object>> getEstimateResults(Integer estimateId, Integer pageNumber, Integer rowsPerPage, String sortBy, String userName)
        throws ServiceException;

    /**
      * Get the estimate details.
      * 
      * @param estimateId the estimate id number
      * @param pageNumber the page number to return
      * @param rowsPerPage number of rows on a page
      * @return
      */
    public List<Map<String,Object>> getEstimateResults(Integer estimateId, Integer pageNumber, Integer rowsPerPage, String sortBy, String userName, Collection tableColumns, String tableFieldsInString)
        throws ServiceException;

    /**
      * Deploy things listed in the uploaded build manifest.
      *
      * @param userName the user requesting the deployment
    */
    public Build deploy(String userName) throws ServiceException;

    /**
      * Set the status of the estimate.
      * @param id Estimate to fetch.
      * @param newStatus  Estimate Status ('C' is complete)
      * @return the fetched estimate.
      */
    public RuleEstimate setEstimateStatusAndFetch(Integer id, String newStatus, BusinessUnitItem workingBU) throws ServiceException;

    /**
      * Get the list of estimates for the given user and their working business unit.
      * @param userName  name of the user
      * @param businessUnit   selected business unit
      * @return list of matching estimates
      */
    public List<RuleEstimate> getEstimates(String userName, BusinessUnitItem businessUnit) throws ServiceException;

    /**
      * Get the list of estimates given their ID number.
      * @param estimateIds (idNumber1, idNumber2...)
      * @return list of matching estimates
      */
    public List<RuleEstimate> getEstimates(List<Integer> estimateIds, BusinessUnitItem businessUnit) throws ServiceException;

    /**
     * Get the Estimate counts for each user in the working business unit.
     *
     * @param businessUnit
     * @return a map of user to estimate count
     * @throws ServiceException
     */
    public Map<String,Integer> getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException;

    /**
      * Find the oldest and newest transaction in the history DB.
      * 
      * @param transactionDomain  a string defining which DB lib to use
      * @return
      */
    public Date[] getTransactionHistoryDateRange(String transactionDomain) throws ServiceException;

    /**
      * Notes the transaction date range buckets in the session.
      * <p>
      * <b>Session Variables:</b><br/>
      *   transactionDateBuckets<br/>
      *   transactionShortDateBuckets<br/>
      * Two lists to translate bucket numbers back to DATE and DATETIME representations.
      * @param session the HTTP session
      */
    public void noteTransactionDateRangeForSession(HttpSession session);

    /**
     * Gets the Rule Counts by users.
     *
     * @param workflows A list of a Workflow object with the names and users of the Workflow
     * @param businessUnit   the business unit that the Workflow being 
     * @return a map containing the users & rule number of rule
     * @throws ServiceException
     */
    public Map<String,Integer> getRuleCountsByUserForBU(Workflow[] workflows, BusinessUnitItem businessUnit)
        throws ServiceException;

    /**
      * Gets the current tenant node key.
      * 
      * @return
      */
    public String getTenantMultiOrgNodeKey() throws ServiceException;

    /**
      * Retrieves a named property as a boolean.
      * 
      * @param name  name of property to get
      * @return
      */
    public boolean getBooleanProperty(String name) throws ServiceException;

    /**
      * Gets a transaction definition for a transaction acronym.
      * 
      * @param acronym  the TD acronym
      * @return
      */
    public Map getTransactionDefinitionForAcronym(String acronym) throws ServiceException;

    /**
      * Retrieves a named property.
      * 
      * @param category  result category
      * @param type      property type
      * @param name      name of property to get
      * @return
      */
    public String getProperty(String category, String type, String name)
        throws ServiceException;

    /**
      * Retrieves a named property. 
      * Returns boolean (true/false) or number as a string.
      * 
      * @param category  result category
      * @param type      property type
      * @param name      name of property to get
      * @param defaultValue  value to return if property undefined
      * @return
      */
    public String getProperty(String category, String type, String name, String defaultValue)
        throws ServiceException;

    /**
      * Retrieves a named property. 
      * 
      * @param name  name of property to get
      * @return
      */
    public String getProperty(String name) throws ServiceException;

    /**
      * Retrieves a named property. 
      * 
      * @param category  result category
      * @param name  name of property to get
      * @return
      */
    public String getProperty(String category, String name) throws ServiceException;

    /**
      * Get the value of a property as a long.  See 
      * getProperty(String category,String type,String name,String defaultValue)
      * for more details.
      *
      * @param name the name of the property to be retrieved
      * @param defaultValue the value to return if the property is not set in the database
      * @return the value of the property requested
      * @throws ServiceException
      */
    public long getNumericProperty(String name, long defaultValue) throws ServiceException;

    /**
      * Get the ESB queue definition for an ESB queue name.
      * 
      * @param name the ESB queue name
      * @return
      */
    public Map getQueueByName(String name) throws ServiceException;

    /**
      * Set the I18N queue names.
      * 
      * @param queues
      */
    public void setI18nQueueName(List<Map<String,Object>> queues) throws ServiceException;

    /**
      * Returns a list of all queues.
      * 
      * @return
      */
    public List getQueues() throws ServiceException;

    /**
      * Delete the given filename in the directory.
      * 
      * @param outputDirectory : the output directory of the file to be deleted
      * @param fileName : File to be deleted
      * @param forceDelete : boolean, whether to force the deletion
      */
    public void deleteFile(String outputDirectory, String fileName, boolean forceDelete)
        throws ServiceException;

    /**
      * Get the list of actions for a given rule type.
      * 
      * @param ruleTypeId
      * @return
      */
    public Collection getActions(Integer ruleTypeId) throws ServiceException;

    /**
      * Get a list of all the attributes within the data-dictionary.
      * 
      * @param transactionTypeId transaction type id
      * @param businessUnits business unit nodes
      * @return
      */
    public Collection<Map<String,Object>> getDictionary(Long transactionTypeId, List<MultiOrgNode> businessUnits)
        throws ServiceException;

    /**
      * Creates a rule item from row values.
      * 
      * @param itemCategory category (literal, user variable, field, etc...)
      * @param dataTypeName name of data type
      * @param operatorName name of operator (=, IN, etc...)
      * @param translations operator value translations 
      * @param ruleItemId the id of the this rule
      * @return
      */
    public RuleItemImpl getRuleItemFromValues(String itemCategory, String dataTypeName, String operatorName, String value,
        String valueType, String operatorValue, String translations, String category, String definition,
        String table, String method, String defaultValue, String gatingType,
        int ruleItemId, int sequence)
        throws ServiceException;

    /**
      * Get the rule type for a rule type ID.
      * 
      * @param id the rule type ID
      * @return the rule type
      * @throws ServiceException
      */
    public RuleType getRuleTypeById(Integer id) throws ServiceException;

    /**
      * Get the id of the rule type for a rule type name.
      * 
      * @param ruleTypeName the rule type name
      * @return the rule type id
      */
    public Integer getRuleTypeId(String ruleTypeName);

    /**
      * Get the variables recognized for a transaction type and business units.
      * 
      * @param transactionDefinition the transaction type
      * @param businessUnits business unit nodes
      * @return
      */
    public List<Map<String,Object>> getRecognizedVariableList(TransactionDefinition transactionDefinition, List<MultiOrgNode> businessUnits)
        throws ServiceException;

    /**
      * Get the names of the transaction tables used by the given rules.
      * 
      * @param rules
      * @return
      */
    public List<String> getTransactionTableNamesForRules(Collection<RuleItem> rules) throws ServiceException;

    /**
     * Get the transaction components to compare for a rule.
     * 
     * @param ruleId
     * @param ruleName
     * @return
     * @throws ServiceException
     */
    public Integer getCompareRuleTransactionComponents(Integer ruleId, String ruleName)
        throws ServiceException;

    /**
     * Gets the recognized function list by rule type.
     * 
     * @param ruleTypeId  filter to only get a certain rule type
     * @return
     * @throws ServiceException
     */
    public List getRecognizedFunctionList(int ruleTypeId) throws ServiceException;

    /**
      * Get metadata for a hardware cluster build structure.
      * 
      * @param node MultiOrgNode
      * @param buildNames list of build names
      * @return validated build and source node sets
      * @throws ServiceException
      */
    public Map getMetadataForBuild(MultiOrgNode node, List buildNames)
        throws ServiceException;

    /**
      * Gets the consumer segment ids for the given nodes.
      * 
      * @param nodes MultiOrgNodes
      * @return segment ids
      */
    public Map getConsumerSegmentIds(List<MultiOrgNode> nodes);

    /**
      * Retrieves a list of transaction ids that need to be pushed out to a given segment.
      * 
      * @param segment segment
      * @return array of ids
      */
    public Collection getSegmentTransactions(String segment) throws ServiceException;

    /**
      * Gets the estimation product directory path.
      * 
      * @param product product number
      * @return the file path
      * @throws ServiceException
      */
    public String getResultDirectory(String product) throws ServiceException;

    /** 
      * Returns the alert type codes, with the highlightable ones first.
      */
    public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException;
    /**
     * Answers from a map of rule values rather than from a RuleItem. It declares no checked
     * exception, so a failure cannot surface as ServiceException.
     */
    public boolean getIsQueuedResponseMacroInOseRule(Map<String, Object> ruleValues);
    /**
     * An enum nested in an interface is implicitly public and static. Its constants' ordinal() and
     * compareTo() follow declaration order, so inserting or reordering constants changes both for
     * any caller that relies on them. The trailing comma after the last constant is legal Java.
     */
    public static enum MacroBehavior {
        GOOD_NON_QUEUING_MACRO,
        GOOD_HIGHLIGHTING_MACRO,
        GOOD_ALERTING_MACRO,
        DEPRECATED_AUTH_MACRO_IN_TENANT_ENV,
        BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV,
        BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE,
        BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS,
        UNRECOGNIZED,
    }
    /**
     * suppressExceptions is a boxed Boolean, so callers can pass null as well as true or false.
     * ServiceException is declared whatever flag is passed, so callers must still handle it. The
     * rule type is given by id, which matches what getRuleTypeId and getRuleTypeById convert
     * between.
     */
    public MacroBehavior getMacroBehavior(String macroName, Integer ruleTypeId, Boolean suppressExceptions) throws ServiceException;


    /**
      * Gets the current macro text for a function from the database.
      * 
      * @param id
      * @param secondaryId
      * @return
      */
    public List getMacroDefinitions(Long id, Long secondaryId) throws ServiceException;

    /**
      * List the macro definitions.
      *
      * @param id
      * @param secondaryId
      * @param includeAll
      * @param type
      * @return
      */
    public List getMacroDefinitions(Long id, Long secondaryId, boolean includeAll, Long type)
        throws ServiceException;

    /**
      * Gets a result directory path.
      * 
      * @param product product number
      * @param folder
      * @exception ServiceException
      */
    public String getResultDirectory(String product, String folder)
        throws ServiceException;

    /**
      * Adds a connection monitor row.
      * 
      * @param serverName server name
      * @param databaseName database name
      * @param userName user name
      * @param timestamp timestamp
      * @param message warning message or empty string
      */
    public void addConnectionMonitorRow(String serverName, String databaseName, String userName,
        Date timestamp, String message)
        throws ServiceException;

    /**
      * Get the credentials for a database.
      * 
      * @param transactionDomain database name ('history' or 'online')
      * @return
      * @throws ServiceException
      */
    public Map getDatabaseCredentials(RulesConstants.TransactionSource transactionDomain)
        throws ServiceException;

    /**
      * Get the access engine name (E_USRVar, H_USRVar) needed to access the user variables
      * host file.
      * 
      * @return
      */
    public String getSasAccessEngineName(RulesConstants.TransactionSource source) throws ServiceException;

    /**
      * Gets the randomdigit count from table.
      * 
      * @return Map of digit count
      * @throws ServiceException
      */
    public Map<String,String> getRandomDigitMap() throws ServiceException;

    /**
      * Get the config information for the random digits add-on.
      * 
      * @return
      */
    public List<Map<String,Object>> getRandomDigitFields();

    /**
      * Get a list of settings for each random digits field.
      * 
      * @return list of Random Digit Settings
      * @throws ServiceException
      */
    public List<Map<String,Object>> getRandomDigitList() throws ServiceException;

    /**
      * Retrieves segment use information for a business unit.
      * 
      * @param businessUnit business unit
      * @return list of segment info with transaction types
      */
    public Map getSegmentUseInfo(BusinessUnitItem businessUnit) throws ServiceException;

    /**
      * Get the rule variables.
      * 
      * @param ruleType ruleType
      * @param segment segment
      * @param category category (var, events, alert, etc)
      * @param segmentId segment id
      * @param source source
      * @param workingBusinessUnit workingBusinessUnit
      * @param ruleVariableFieldName the rule variable field name to return
      * @return result list with the field name specified
      */
    public List getVariables(String ruleType, String segment, String category, Integer segmentId, String source, 
                                     BusinessUnitItem workingBusinessUnit, String ruleVariableFieldName)
        throws ServiceException;

    /**
      * Gets the trantype demog mapping.
      * 
      * @param transactionTypeId
      * @param ruleType
      * @return
      * @throws ServiceException
      */
    public String getTrantypeDemogMapping(Object transactionTypeId, RuleType ruleType)
        throws ServiceException;

    /**
      * Get the key variables of a segment.
      * 
      * @param segmentId segment id
      * @return collection of segment key variables
      */
    public List<SystemVariable> getSegmentKeyVariables(Integer segmentId);

    /**
     * Overload chosen by the argument's static type. A single Integer selects the segment-id
     * version above. A List<Integer> selects this one, whose parameter holds business field ids,
     * not segment ids. Neither overload declares ServiceException.
     */
    public List<SystemVariable> getSegmentKeyVariables(List<Integer> businessFieldIds);

    /**
     * A fetch that can throw OptimisticLockException, as the getSegment variants also can, so read
     * callers must handle it too. isSystemVariable selects between the system and user kinds of
     * ListableVariable. The business unit is passed with every call rather than taken from session
     * state.
     */
    public ListableVariable getVariable(Integer variableId, String name, boolean isSystemVariable, BusinessUnitItem businessUnit)
        throws OptimisticLockException, ServiceException;

    /**
      * Return a map of all variable names.
      * 
      * @return
      */
    public Map getUserVariableNamesMap() throws ServiceException;

    /**
      * Returns a map of field values to use in pull-down lists.
      * The 'onMap' parameter lets you get the values for the specific map.
      * The 'filterFields' parameter lets you specifiy key=value filters from the on-map.
      * 
      * @param onMap  the field map number
      * @param filterFields  a list of key=values from the same map
      * @return
      */
    public Map<String,List<String>> getFieldValues(Long onMap, Map<String,List<String>> filterFields)
        throws ServiceException;

    /**
      * Returns a map of field value types.
      * 
      * @return
      */
    public Map<String,String> getFieldValueTypes() throws ServiceException;

    /**
      * Get a list of all variable names.
      * 
      * @param systemVariableMap the systemVariableMap names
      * @param userVariableMap the userVariableMap names
      * @param includeDeployed whether deployed should be included
      * @return
      */
    public List getUserVariableNamesList(boolean systemVariableMap, boolean userVariableMap, boolean includeDeployed)
        throws ServiceException;

    /**
      * Creates a mapping of old perishable values to new ones.
      * The mapping has the format {@code oldIndex->newIndex, oldIndex->newIndex, ... }
      * 
      * @param userVariableNames  mapping of {userVariableIndex->userVariableId, ...}
      * @param userName  the user name
      * @return
      */
    public String getUserVariableNamesMapping(LinkedHashMap userVariableNames, String userName)
        throws ServiceException;

    /**
      * Sort a map of variables into 3 lists.
      */
    public void getDeployableVariables(Map userVariablesList, boolean specialValueType, Integer category,
        LinkedHashMap<Integer,UserVariable> userVariables, LinkedHashMap<Integer,UserVariable> perishableVariables,
        LinkedHashMap<Integer,SystemVariable> systemVariables)
        throws ServiceException;

    /**
      * Gets the perishable variable array declarations.
      * 
      * @param userVariables the list of perishable variables
      * @param specialValueType controls if the variable gets declared or not
      * @param category
      * @param variablePrefix the prefix to use
      * @return the declaration string.
      */
    public String getPerishableVariableArrayDeclarations(LinkedHashMap userVariables, boolean specialValueType, Integer category,
        String variablePrefix)
        throws ServiceException;

    /**
      * Get the working root node key.
      * 
      * @return
      */
    public String getWorkingRootMultiOrgNodeKey();

    /**
      * Gets max segment label and id length for each segment.
      * 
      * @param segmentName Name of segment you are looking for
      * @return max segment counts
      * @throws ServiceException
      */
    public MaxSegmentCounts getMaxSegmentCounts(String segmentName)
        throws ServiceException;

    /**
      * Add a lock row with this instance.
      * 
      * @param semaphoreName semaphoreName
      * @param description  Description of the locked thing
      * @param ownerKey ownerKey
      * @param status status (LOCKED, UNLOCKED)
      * @throws ServiceException
      */
    public void insertSemaphore(String semaphoreName, String description, String ownerKey, String status)
        throws ServiceException;

    /**
      * Releases a prior acquired lock.
      * 
      * @param ownerKey ownerKey
      * @param semaphoreId semaphore id
      * @param buildNumber  the build number
      * @throws NoRecordsUpdatedException
      */
    /**
      * Reads the rule execution order semaphore of a business unit.
      */
    public Map<String,Object> getSemaphoreById(Integer id) throws ServiceException;

    /**
      * Saves a semaphore row read by getSemaphoreById.
      */
    public void updateSemaphore(Map<String,Object> semaphore) throws ServiceException;

    public void updateSemaphore(String ownerKey, String semaphoreId, String buildNumber)
        throws ServiceException, NoRecordsUpdatedException;

    /**
     * get semaphore information for given Id
     * 
     * @param semaphoreId the semaphore id
     * @return Map of semaphore info
     */
    public Map getSemaphore(String semaphoreId) throws ServiceException;

    /**
      * Get the node key of the appropriate system of record.
      */
    public String getSystemOfRecordID();

    /**
      * Gets the Tenant Node Key by tenant Id
      * 
      * @param tenantId id of the tenant
      * @return
      */
    public String getTenantMultiOrgNodeKey(Integer tenantId) throws ServiceException;

    /**
      * Get the message API version for communicating with ESB.
      * 
      * @return
      */
    public String getMessageApiVersion();

    /**
      * Get the message API version for communicating with ESB.
      * 
      * @return
      */
    public String getMessageApiVersion_v_r_m();

    /**
     * Returns a String indicator and declares no checked exception.
     */
    public String getMigrationRuleImportInd();

    /**
      * Gets the field definitions for the given field definition ids.
      * 
      * @param fieldDefinitionIds List of input field_definition_id values
      */
    public List getFieldDefinitionById(List fieldDefinitionIds);

    /**
      * Get a set of defined segments.
      * 
      * @param otherwiseDefinedSegments
      * @return
      */
    public List getDefinedSegments(String[] otherwiseDefinedSegments) throws ServiceException;

    /**
      * Given a list of field ids - returns a list of field definitions
      * that are either numeric or alphanumeric types based on the user request.
      * 
      * @param fieldIds list of field IDs
      * @param numeric numeric (true) or alphanumeric types (false)
      * @return List of field definitions
      * @throws ServiceException
      */
    public List getDefinedFields(List fieldIds, boolean numeric)
        throws ServiceException;

    /**
      * Return a list of fields from the transaction_definition table.
      * 
      * @param field_definition_names
      * @return
      */
    public List getDefinedFields(String[] field_definition_names) throws ServiceException;

    /**
      * Get a list of fields from the transaction_definition table.
      * 
      * @param fieldDefinitionIds a list of field definition IDs
      * @return
      */
    public List getDefinedFields(List fieldDefinitionIds) throws ServiceException;

    /**
      * Get a list of fields from the transaction_definition table.
      * 
      * @param fieldNames names of the fields
      * @return
      */
    public List<Map<String,Object>> getDefinedFields(Set<String> fieldNames) throws ServiceException;

    /**
      * Delete a list of variables.
      * 
      * @param idNumbers  list of variables to delete, or empty list
      * @param segmentIds  optional list of retained segment IDs for which error reporting is operative
      * @param segmentVariableNames  {segment,variableName} for which delete should be attempted
      * @param businessUnit  permission check on businessUnit
      * @throws ServiceException
      * @throws OptimisticLockException
      */
    public void deleteVariables(Integer[] idNumbers, Integer[] segmentIds, String[] segmentVariableNames, BusinessUnitItem businessUnit,
                                String userName)
        throws OptimisticLockException, VariableInUseException,
               UnlikelyUserVariableException, BadOperationException,
               SegmentNotAvailableException, ServiceException;

    /**
     * Parses XML from the caller's stream into a dom4j Document. Malformed content is reported as
     * SAXException and read failures as IOException, separately from ServiceException, so callers
     * can tell bad input apart from a service failure. The signature does not say who closes the
     * stream.
     */
    public Document parseExportedData(InputStream content) throws SAXException,
                                                                  ServiceException,
                                                                  IOException;

    /**
      * Export the given variables.
      * 
      * @param exceptionVariableNames identify variables in the set that must not be exported
      * @param businessUnit  filter using businessUnit access privileges
      * @return
      */
    public String exportVariables(String[] exceptionVariableNames, BusinessUnitItem businessUnit)
        throws ServiceException;

    /**
      * Export the given segment variables.
      * 
      * @param segmentNode  the segment node that will receive the variables
      * @param variables the variables to export
      */
    public void exportVariables(Element segmentNode, Set<RuleVariable> variables)
        throws ServiceException;

    /**
     * Returns the webapp Segment type, not the rules UserSegment that the save, get and delete
     * segment methods work with. It declares no checked exception.
     */
    public Segment getSegmentFromAcronym(String segmentAcronym);
    /**
     * Takes and returns raw Lists, so the element type of folderIds is not enforced at compile
     * time.
     */
    public List getUserSegments(List folderIds);

    /**
      * Returns the segment variables for a set of nodes (business units).
      *
      * @param multiOrgNodes a list of the business units nodes involved.
      * @param sourceType selects segments of some origin: (C)ontrol or (P)lay.
      * @return
      */
    public List getSegmentsForTenants(List<MultiOrgNode> multiOrgNodes, boolean isNewSegment, String sourceType)
        throws ServiceException;

    /**
     * Overload told apart only by arity. This form takes a single origin code. The three-argument
     * form takes an isNewSegment flag and a sourceType. Both origin arguments are plain Strings,
     * so the compiler does not check that a valid code is passed.
     */
    public List getSegmentsForTenants(List<MultiOrgNode> multiOrgNodes, String originCode)
        throws ServiceException;

    /**
     * Both saveSegment overloads can throw SegmentNotAvailableException. This one also takes a
     * clientWriteInd flag and returns a UserSegment, while the two-argument overload returns
     * nothing. A caller that needs the saved segment object afterwards has to use this form.
     */
    public UserSegment saveSegment(UserSegment segment, boolean clientWriteInd, String loggedInUserName) throws SegmentNotAvailableException, ServiceException;

    /**
     * Returns nothing, so a caller that needs the saved state must fetch the segment again, for
     * example through getSegment.
     */
    public void saveSegment(UserSegment segment, String loggedInUserName)
        throws SegmentNotAvailableException, ServiceException;

    /**
     * Takes the caller's copy of the segment version along with its id. The declared
     * OptimisticLockException goes with that version argument, and SegmentNotAvailableException is
     * declared separately, so callers can handle the two cases differently. The logged-in user
     * name is passed explicitly.
     */
    public void deleteSegment(Integer segmentId, Integer version, String loggedInUserName) throws SegmentNotAvailableException, OptimisticLockException, ServiceException;

    /**
      * Fetch a segment for editing or viewing.
      * 
      * @param segmentId  the ID of the segment to fetch
      * @return
      */
    public UserSegment getSegment(Integer segmentId, String userName) throws ServiceException, OptimisticLockException;

    /**
      * Fetch a segment for editing or viewing.
      * 
      * @param segmentKey
      * @param segmentId  the ID of the segment to fetch
      * @param userName
      * @return
      */
    public UserSegment getSegment(String segmentKey, Integer segmentId, String userName) throws ServiceException, OptimisticLockException, SegmentNotAvailableException;

    /**
      * Returns a collection of segment key fields.
      * 
      * @return
      */
    public List getKeyFields() throws ServiceException;

    /**
      * @param multiOrgNodes  selected business unit nodes
      * @return
      */
    public Collection<Long> getMatchingVarFieldIdsForTenants(List<MultiOrgNode> multiOrgNodes) throws ServiceException;

    /**
      * @param multiOrgNodes  selected business unit nodes
      * @return
      */
    public Collection<Long> getMatchingUserVarSegmentIdsForTenants(List<MultiOrgNode> multiOrgNodes, String documentType)
        throws ServiceException;

    /**
      * Ask the multi-org module for the node that a user can do work in.
      *
      * @return the most appropriate rules tenant multi-org node.
      */
    public MultiOrgNode getUsableTenantNode() throws ServiceException;

    /**
      * Ask the multi-org module for the node that a user can do work in.
      *
      * @param tenantKey a requested tenant segment node hierarchy.
      * @return the most appropriate rules tenant multi-org node.
      */
    public MultiOrgNode getUsableTenantNode(String tenantKey) throws ServiceException;

    /**
      * Ask the multi-org module for the node that a user can do work in.
      * Attempt to map a set of tenant keys to the set of available nodes.
      *
      * @param tenantKeys a set of requested tenant segment node hierarchies.
      * @return the most appropriate rules tenant multi-org node.
      */
    public MultiOrgNode getUsableTenantNode(Set<String> tenantKeys) throws ServiceException;

    /**
      * Returns nodes the current user can use.
      * 
      * @return
      */
    public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException;

    /**
      * Returns nodes the current user can use.
      * 
      * @param nodeKeys
      * @return
      */
    public List<MultiOrgNode> getUsableTenantNodes(String nodeKeys) throws ServiceException;

    /**
      * Returns nodes the current user can use.
      * 
      * @param node potential node
      * @return
      */
    public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode node) throws ServiceException;

    /**
      * Returns nodes the current user can use.
      * 
      * @param nodes potential nodes
      * @return
      */
    public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> nodes) throws ServiceException;

    /**
      * Returns nodes the current user can use.
      * 
      * @param nodeKeys
      * @return
      */
    public List<MultiOrgNode> getUsableTenantNodes(Set<String> nodeKeys) throws ServiceException;

    /**
      * Adds a new variable.
      * 
      * @param name variable name
      * @param documentType its distributable document type
      * @param description description of variable
      * @param sourceType
      * @param segmentId the segment id
      * @param searchString
      * @param locale the locale
      * @return
      * @throws ServiceException
      */
    public ListableVariable addVariable(String name, int documentType, String description, String sourceType, Integer segmentId, String searchString,
                                        Locale locale)
        throws VariableTypeNotAvailableException, UnlikelyUserVariableException,
               BadOperationException, SegmentNotAvailableException,
               ServiceException;

    /**
      * Adds a new variable.
      * 
      * @param name variable name
      * @param segmentId the segment id
      * @param searchString
      * @param locale the locale
      * @return
      * @throws ServiceException
      */    
    public ListableVariable addVariable(String name, Integer segmentId, String searchString, Locale locale)
        throws VariableTypeNotAvailableException, UnlikelyUserVariableException,
               BadOperationException, SegmentNotAvailableException,
               ServiceException;

    /**
      * Saves changes to a variable.  This may be a new variable or a revised one.
      * 
      * @param variable variable to save
      * @param segmentKey
      * @param formIndicator
      * @param locale the locale
      * @return
      */
    public int saveVariable(UserVariable variable, String segmentKey, String formIndicator, Locale locale)
        throws OptimisticLockException, VariableTypeNotAvailableException,
               DuplicateNameException, BadUserVariableNameException,
               VariableInUseException, UnlikelyUserVariableException,
               VariableAlreadyDeployedException,
               BadUserVariableNumericValueException,
               UserVariableValueTooLongException,
               UserVariableDescTooLongException,
               BadOperationException, SegmentNotAvailableException,
               ServiceException;

    /**
      * Returns a map of segment header sizes.
      * 
      * @return
      */
    public Map<String,Integer> getSegmentHeaderSizes();

    /**
      * Gets the max length of a segment.
      * 
      * @param segmentId the unique ID of the segment
      * @return
      */
    public int getMaxSegmentLength(String segmentId);

    /**
      * Determines the available drop down of characters to insert in segment count value.
      * 
      * @param numberOfSegments the number of segments that need to be accounted for
      * @param offset the current value in the text field
      * @return the available dropdown of available digits to insert in segment value
      */
    public List getAvailableSegmentPrefixChars(String numberOfSegments, Integer offset)
        throws ServiceException;

    /**
      * Starts a rule test.
      * 
      * @return
      */
    public RuleTestBuilder testRule(Long estimationId, EstimationParameters selections) throws ServiceException;

    /**
      * Gets the monitor recording size.
      * 
      * @return
      */
    public int getMonitorRecordingSize(String serverName, String databaseName) throws ServiceException;

    /**
      * Returns a String containing the name with only alphanumeric characters for directory naming.
      * 
      * @param name name of estimation
      * @return String containing the name with only alphanumeric characters
      */
    public String getSafeDirectoryName(String name);

    /**
      * Returns the CVS build version.
      * 
      * @return
      */
    public String getCvsBuildVersion();

    /**
      * Makes the string locale neutral.
      * 
      * @param ucdId
      * @param updatedName
      * @return
      */
    public String getI18nSafeString(String ucdId, String updatedName) throws ServiceException;

    /**
     * Get the contents of the monitor recordings.
     * @param serverName Server name
     * @param databaseName database name
     * @param recordingId id of recording we are viewing
     * @param userName user performing action
     * @param locale the locale to use for message retrieval.
     * @param filter
     * @param firstRow first row
     * @param rowCount number of rows to return
     * @param ascending
     * @return List of maps for monitor recordings result table
     * @throws ServiceException
     */
    public List getMonitorRecording(String serverName, String databaseName, String recordingId, String userName, String locale,
                                           String filter, int firstRow, int rowCount,
                                           boolean ascending)
        throws ServiceException;

    /**
      * Returns a String array of files found in a directory.
      * 
      * @param directoryStr
      * @param prefix filter for file(s) containing a certain prefix
      * @param suffix filter for file(s) containing a certain suffix
      * @return String array of files.  Can return a null string array
      */
    public String[] getDirList(String directoryStr, String prefix, String suffix);

    /**
      * Runs an operating system command.
      * 
      * @param command to run
      * @param waitSeconds timeout
      * @param logFile log file
      * @return
      * @throws ServiceException
      * @throws OperatingSystemCommandFailedException if failed to run command
      */
    public String runOperatingSystemCommand(String command, int waitSeconds, String logFile) throws ServiceException, OperatingSystemCommandFailedException;

    /**
      * Run a command within the operating system.
      * 
      * @param command to run
      * @param waitSeconds timeout
      * @return
      * @throws OperatingSystemCommandFailedException if failed to run command
      */
    public String runOperatingSystemCommand(String command, int waitSeconds) throws ServiceException, OperatingSystemCommandFailedException;

    /** 
      * Adds rows to a file.
      * 
      * @param file
      * @param columnHeaders
      * @param params
      * @param moreHeaders
      * @throws ServiceException
      */
    public FileWriter addToCsv(String file, String columnHeaders, Map params, String[] moreHeaders, boolean unused, FileWriter writer, boolean closeAndNullWriter)
        throws ServiceException;

    /**
      * Adds rows to a file.
      * 
      * @param file
      * @param columnHeaders
      * @param params
      * @param moreHeaders
      * @throws ServiceException
      */
    public FileWriter addToCsv(String file, String columnHeaders, Map params, String[] moreHeaders) throws ServiceException;

    /** 
      * Adds rows to a file.
      * 
      * @param file
      * @param columnHeaders
      * @param rowData
      * @param moreHeaders
      * @throws ServiceException
      */
    public FileWriter addToCsv(String file, String columnHeaders, List rowData, String[] moreHeaders) throws ServiceException;

    /**
      * Returns some of the metadata required by the web application to present transaction data to end-users.
      * 
      * @param fieldDefinitions list of fields table keyword
      */
    public Map<String,String> getWebAppFormats(Set fieldDefinitions) throws ServiceException;

    /**
      * Reads in the alert type characteristics and returns map of name-to-characteristic Maps.
      *
      * @param alertTypeCodes string, possibly with wildcards, to compare against name column
      * @param ruleTypeId param
      * @exception ServiceException
      */
    public Map<String,AlertType> getAlertTypeInfo(List<String> alertTypeCodes, Integer ruleTypeId) throws
                                                                                                      ServiceException;

    /**
     * Returns the alert type code configured to be highlighted in the rule alerts tab.
     *
     */
    public String getHighlightAlertTypeCode() throws ServiceException;
    
    /**
      * Gets a page of results from a table.
      * 
      * @param raptor the test rule raptor object.
      * @param parameters the form parameters.
      * @param tableName the table name to be queried.
      * @param pageNumber the page number (1-N).
      * @param sortField the fieldname to sort on.
      * @return the query result map.
      * @throws ApplicationException
      */
    public Map<String,Object> loadPageFromTable(RuleTestRaptorImpl raptor, ParameterMapWrapper parameters, String tableName, Integer pageNumber, String sortField) throws ApplicationException;

    /**
      * Loads test rule parameters.
      * 
      * @param ruleType rule type.
      * @param parameters test rules map.
      * @return
      * @throws ApplicationException
      */
    public RuleTestRaptorImpl loadParams(String ruleType, ParameterMapWrapper parameters) throws ApplicationException;

    /**
      * Get a set of column names for detail rows.
      * 
      * @param ruleId the rule ID
      * @param tableName the table whose columns will be specified
      * @param dimension the dimension for which the column subset will be returned
      * @param sasComponents the components to which the column names will be rendered
      * @param locale the locale
      * @return
      */
    public Map<String,Set<String>> getColumnNamesForDetailRows(String ruleId, String tableName, String dimension, Set<String> sasComponents, String locale)
        throws ServiceException;

    /**
      * Parse the content of <code>component</code> field/value pairs to construct
      * the components.
      * 
      * @param content field/value specifications
      * @return
      */
    public List<Component> getComponentsFromFieldValuePairs(String content);

    /**
      * Gets the max highlight link expression length.
      * 
      * @return the max length
      */
    public Integer getMaxHighlightLinkExpressionLength() throws ServiceException;

    /**
      * Gets the maximum data length for input Var Network Node.
      * 
      * @return
      */
    public Integer getVnnMaxDataLength() throws ServiceException;

    /**
     * Gets a list of maps of external calls results for current user
     * 
     * @return List of maps
     */
    public List<Map<String,Object>> getCallResults() throws ServiceException;

    /**
     * Get an int from <code>value</code>, or return <code>defaultValue</code>.
     * 
     * @param value some object containing ideally an int, or perhaps a long or a string with parsable digits
     * @param defaultValue default int
     * @return <code>value</code> as an int, or <code>defaultValue</code>
     */
    public int getIntegerSafely(Object value, int defaultValue);

    /**
      * Create a where expression that evaluates to TRUE or FALSE depending
      * on the alert type being edited and the verdict that is to be highlighted.
      * 
      * @param verdict the verdict color for which highlight is to be set (red, yellow, green)
      * @param filterAlertType the alert type
      * @return the WHERE expression
      */
    public String getHighlightWhereClauseVerdict(String verdict, String filterAlertType) throws ServiceException;

    /**
      * Gets the configurable data for testware.
      * 
      * @return
      */
    public List getTestwareData(String categoryName);

    /**
     * Reports a missing privilege by throwing AuthorizationException, with the user named
     * explicitly. hasPrivilege below answers with a boolean and takes no user argument, so the two
     * are not drop-in replacements for each other.
     */
    public void checkForPrivilege(String privilegeName, String userName) throws AuthorizationException;

    /**
     * Returns a boolean and declares no checked exception. The user it applies to is not an
     * argument.
     */
    public boolean hasPrivilege(String privilegeName);
    
    /**
     * Declared void and given the servlet request, so whatever it produces can only reach the
     * caller through the request (or its session) or other shared state, not through a return
     * value.
     */
    public void getValuesToPreventLandlordEstimation(HttpServletRequest request,BusinessUnitItem businessUnit)
        throws ServiceException;

    /**
      * Gets a list of deployment packages.
      * 
      * @return
      */
    public List<DeploymentPackage> getDeploymentList() throws ServiceException;

    /**
      * Fetches the deployment tree.
      * 
      * @param packageNode where to start
      * @param componentId the ID of the currently selected component within the tree
      * @return
      */
    public DeploymentPackage getDeploymentInfo(MultiOrgNode packageNode, Long componentId)
        throws ServiceException;

    /**
      * Fetches the deployment tree with the deployable rules split into production and testing rules.
      */
    public DeploymentPackage getDeploymentDetails(MultiOrgNode packageNode, Long componentId)
        throws ServiceException;

    /**
      * Creates a directory path using SAS, optionally creating missing directories
      * 
      * @param directory
      * @param createParents
    */
    public void createDirectoryViaSAS(String directory, boolean createParents)
        throws ServiceException;

    /**
      * Builds a list of deployment nodes with build information.
      * 
      * @return
      * @throws ServiceException
      */
    public List getDeploymentBuilds() throws ServiceException;

    /**
     * Finds the builds for a specified transaction period.
     * 
     * @param rules
     * @param startPeriod
     * @param endPeriod
     * @return
     */
    public List<Build> getBuildsForTransactionPeriod(List<RuleItem> rules, Integer startPeriod, Integer endPeriod) throws ServiceException;

    /**
      * Returns a list of user variables corresponding to <code>variableIds</code>.
      * 
      * @param variableIds list of variable IDs
      * @return
      */
    public List<UserVariable> getUserVariableInfo(List variableIds);

    /**
      * Get an expression action based upon its id.
      *
      * @param actionId
      * @return
      * @throws ServiceException
      */
    public ExpressionAction getExpressionAction(int actionId) throws ServiceException;

    /**
      * Retrieves expression actions based upon the transaction type and the operand data type id.
      * 
      * @param transactionTypeId type of transaction
      * @param dataTypeId operand data type id
      * @param modelType model type
      * @return
      * @throws ServiceException
      */
    public List<ExpressionAction> getExpressionActionsForTranType(int transactionTypeId, int dataTypeId, String modelType) throws ServiceException;

    /**
      * Get a list of the alert types.
      * 
      * @return a list of alert types
      * @throws ServiceException
      */
    @SuppressWarnings("unchecked")
    public List<AlertType> getAlertTypes() throws ServiceException;

    /**
      * Get whether or not the ISO characters have been configured to encode/decode.
      * 
      * @return
      * @throws ServiceException
      */
    public boolean getEncoding() throws ServiceException;

    /**
      * Gets all possible rule transaction types for the working business unit.
      * 
      * @return
      * @throws ServiceException
      */
    public List<Long> getTransactionTypesForWorkingBusinessUnit() throws ServiceException;

    /**
      * Gets the build with the given number.
      */
    public Build getBuild(Integer buildNumber) throws ServiceException;

    /**
      * Gets the enum segment variables.
      * 
      * @return Collection of enum segment variables
      * @throws ServiceException
      */
    public List getEnumSegmentVariables() throws ServiceException;

    /**
      * Update user variables build numbers.
      * 
      * @param variables  a map of user variables
      * @return
      */
    public int updateClientVarBuildNumbers(Map variables);

    /**
      * Return a map of field ids to names.
      * 
      * @return
      */
    public Map getFieldNameMap() throws ServiceException;

    /**
      * Persisting for immediate submission into queue.
      *
      * @param estimator
      * @return
      *
      * @throws ServiceException
      */
    public RuleEstimate submitEstimationInBackground(Estimator estimator)
        throws ServiceException;

    /**
      * Get some additional information about the build for a given transaction period.
      * 
      * @param rules the rules
      * @param startDate start of the transaction period
      * @param endDate end of the transaction period
      * @return
      * @throws ServiceException
      */
    public Map getBuildInfoTransactionPeriod(List<RuleItem> rules, Date startDate, Date endDate)
        throws ServiceException;

    /**
     * Get the database metadata URL for a transaction source.
     * 
     * @param transactionDomain database name ('history' or 'online')
     * @return
     * @throws ServiceException
     */
    public String getDatabaseMetadataURL(RulesConstants.TransactionSource transactionDomain)
        throws ServiceException;

    /**
     * Get all rules used/referenced by an rule estimate
     * @param id - primary key for the Rule estimates.
     * @return a list RuleEstimateRuleItem
     */
    public List<RuleEstimateRuleItem> getEstimateRules(Integer id);

    /**
     * Gets a page of test rule unscored transactions based on given criteria.
     * @param user user token
     * @param criteria representing query
     * @param bu business unit under consideration
     * @param from first row to be returned
     * @param max maximum number of row to be returned
     * @param columnNames to be included in result set
     * @return list of map representing transaction rows
     * @throws ServiceException
     */
    public List<Map<String,Object>> getTestRuleTransactions(String user, IRuleCriteria criteria, BusinessUnit bu, long from,
        int max, String... columnNames) throws ServiceException;

    /**
     * Gets a page of test rule unscored transaction alerts based on given criteria.
     * @param user user token
     * @param criteria representing query
     * @param bu business unit under consideration
     * @param from first row to be returned
     * @param max maximum number of row to be returned
     * @param columnNames to be included in result set
     * @return list of map representing alert rows
     * @throws ServiceException
     */
    public List<Map<String,Object>> getTestRuleAlerts(String user, IRuleCriteria criteria, BusinessUnit bu, long from,
        int max, String... columnNames) throws ServiceException;

    /**
     * Gets a page of rule estimation transactions table for specified estimate id based on given criteria.
     * @param user user token
     * @param estId estimation unique identifier
     * @param criteria representing query
     * @param bu business unit under consideration
     * @param from first row to be returned
     * @param max maximum number of row to be returned
     * @param columnNames to be included in result set
     * @return list of map with entries representing transactions in the requested page
     * @throws ServiceException
     */
    public List<Map<String,Object>> getRuleEstTransactions(String user, Integer estId, IRuleCriteria criteria, BusinessUnit bu,
        long from, int max, String... columnNames) throws ServiceException;

    /**
     * Gets a page of rule estimation alerts table for specified estimate id based on given criteria.
     * @param user user token
     * @param estId estimation unique identifier
     * @param criteria representing query
     * @param bu business unit under consideration
     * @param from first row to be returned
     * @param max maximum number of row to be returned
     * @param columnNames to be included in result set
     * @return list of map with entries representing alerts in the requested page
     * @throws ServiceException
     */
    public List<Map<String,Object>> getRuleEstAlerts(String user, Integer estId, IRuleCriteria criteria, BusinessUnit bu,
        long from, int max, String... columnNames) throws ServiceException;

    /**
     * Page-addressed: pageNumber and pageSize are ints. columns is varargs, so calling with no
     * column names passes an empty array, not null. The test-rule raptor object comes first, as it
     * does in loadPageFromTable.
     */
    public List<Map<String,Object>> getTable(RuleTestRaptorImpl raptor, String component,
        String dimension, int pageNumber, int pageSize, String... columns) throws ServiceException;

    /**
     * Offset-addressed with int from and max, while getTestRuleTransactions and the estimation
     * table methods take a long offset. nodes is varargs, so omitting it passes an empty array.
     * The boolean named type selects behaviour by position only, so check argument order carefully
     * at call sites.
     */
    public List<Map<String,Object>> getTransactions(RuleTestRaptorImpl raptor, String user,
        String component, int from, int max, boolean type, String... nodes) throws ServiceException;

    /**
     * Gets the transaction info associated with the list of rules in the given working BU.
     * 
     * @param businessUnit the working business unit
     * @param rules   a list of rules with node ids set.
     * @param fetchDetails
     * @return
     */
    public RuleTransactionInfo getTransactionInfo(BusinessUnitItem businessUnit, List<RuleItem> rules, boolean fetchDetails)
        throws ServiceException;

    /**
     * Checks a string of 0s, 1s and Xs.
     *  
     * @param mask the string of 0s, 1s and Xs
     * @param used the values already in use
     * @return true if the mask is valid
     */
    public boolean isValidFieldMask(String mask, Set<String> used);

    /**
     * Checks value in text field used for entering data pop.
     * 
     * @param dataPopString the string with the data pop value
     * @param used the values already in use
     */
    public boolean isValidFieldDataPop(String dataPopString, Set<String> used);

    /**
      * Returns which buckets are in use.
      *
      * @param localSegment the current segment
      * @param minValidationMethod
      * @param bucketCount
      * @param maxValidationMethod
      * @param bucketUser the user making the request
      * @param workBuckets buckets to fill up
      * @return the states of the buckets
      */
    public boolean[] getBucketUsage(UserSegment localSegment, Integer minValidationMethod, int bucketCount, int maxValidationMethod, String bucketUser, LinkedHashMap<Integer,Map<String,Object>> workBuckets);

    /**
     * Gets all perishable variables for a segment.
     *
     * @param segmentIdentity for which to get variables
     * @param userId text
     * @return the perishable variables
    */
    public List<UserVariable> getPerishableVariable(Integer segmentIdentity, String userId);

    /**
     * Returns rows as maps keyed by column name and declares no checked exception.
     */
    public List<Map<String,Object>> getMigratedTranId();

    /**
     * Same row-map shape as getMigratedTranId, and it also declares no checked exception.
     */
    public List<Map<String,Object>> getMigrationFieldNames();

    /** 
      * Add a new variable.  The returned variable can be used to call
      * saveVariable to make permanent changes to the variable definition.
      * 
      * @param segment a local segment
      * @param variable the variable to add
      * @param locale the locale
      * @exception ServiceException
      * @return the added UserVariable
    */
    public UserVariable addVariable(UserSegment segment, UserVariable variable, Locale locale)
    throws ServiceException,
           VariableTypeNotAvailableException,
           BadOperationException,
           UnlikelyUserVariableException;

    /** 
      * Fetch a segment with its local variables for editing.
      * 
      * @param segmentId  the ID number of the segment
      * @param searchString  search string used to filter variables on name
      * @param sourceType browse method
      * @return the segment
      */
    public UserSegment getSegment(Integer segmentId, String searchString, String sourceType)
        throws ServiceException, OptimisticLockException, SegmentNotAvailableException;

    /** 
      * Create a new variable in a segment.
      * 
      * @param segment
      * @param variable
      * @param locale the locale
      */
    public void createVariable(UserSegment segment, UserVariable variable, Locale locale)
        throws ServiceException, VariableTypeNotAvailableException,
               BadOperationException, UnlikelyUserVariableException;

    /**
     * segmentSizes has the same Map<String,Integer> type that getSegmentHeaderSizes returns. The
     * segment length is passed in separately, so this method is given the length as an argument
     * rather than working it out from the segment.
     */
    public boolean checkForMaxAllSegmentSizeExceeded(UserSegment segment, int segmentLength, Map<String,Integer> segmentSizes);

    /**
     * Takes a raw Collection and returns nothing. Any status it sets has to be visible through the
     * passed rule objects or through persisted state.
     */
    public void updateLiveRulesStatus(Collection rules) throws ServiceException;

    /**
      * Gets one rule.
      * 
      * @param businessUnit  the BUs to search for rules under.
      * @param criteria  the selection criteria.
      * @return the rule.
      * @throws ServiceException if any exceptions occur.
      */
    public RuleItemImpl getRule(BusinessUnit businessUnit, IRuleCriteria criteria) throws ServiceException;

    /**
      * Gets a list of rules.
      * 
      * @param businessUnit  the BUs to search for rules under.
      * @param criteria  the selection criteria.
      * @return the list of rules.
      * @throws ServiceException if any exceptions occur.
      */
    public List<RuleItemImpl> getRules(BusinessUnit businessUnit, IRuleCriteria criteria) throws ServiceException;

    /**
     * Given a rule, calculates the operational state of the rule.
     * 
     * @param  rule   The rule object that needs to be updated with operational status.
     * @return the updated RuleItem.
     */
    public RuleItem updateOperationalState(RuleItem rule);

    /**
      * Fetch the time metrics for the estimation.
      * 
      * @param analysisLabelsId
      * @return
      */
    public EstimationTimeMetrics getEstimateTimeMetrics(Integer analysisLabelsId) throws ServiceException;

    /**
      * Build a map from a list.
      * 
      * @param query
      * @param map
      * @param column
      * @return Map
      * @throws ServiceException
      */
    public Map getMapFromList(List query, String map, int column) throws ServiceException;

    /**
      * Returns the decision metrics for the estimation.
      * 
      * @param estimate
      * @return
      * @throws ServiceException
      */
    public EstimationDecisionMetrics getEstimateDecisionMetrics(RuleEstimate estimate)
        throws ServiceException;

    /**
      * Fetch an estimation with its details included.
      * 
      * @param businessUnit
      * @param estimateId
      * @return
      */
    public RuleEstimate getEstimation(BusinessUnitItem businessUnit, Integer estimateId) throws ServiceException;

    /**
      * Get the per queue metrics for the given estimation.
      * 
      * @param estimate
      * @return the per queue metrics.
      * @throws ServiceException if any exceptions occur.
      */
    public EstimationQueueMetrics getEstimatePerQueueMetrics(RuleEstimate estimate)
        throws ServiceException;

    /**
      * Get the per-rule metrics for the given estimation.
      * 
      * @param estimate
      * @return the per rule metrics
      */
    public EstimationRuleMetrics getEstimatePerRuleMetrics(RuleEstimate estimate)
        throws ServiceException;

    /**
      * Get the specs and stats for the given rule.
      * 
      * @param estimate
      * @param ruleId
      * @return the rule specs and stats
      * @throws ServiceException if any exceptions occur.
      */
    public EstimationRule getEstimateRule(RuleEstimate estimate, Integer ruleId)
        throws ServiceException;

    /*
     * Model assignment, multi-org transaction codes and lookup lists for the selector maps, as in
     * the rules service of the earlier release (the rule code templates and editor use them).
     */

    Model getModel( Integer modelId ) throws ServiceException;

    Model getModel( String modelName ) throws ServiceException;

    Model getModel( MultiOrgNode node, String modelName ) throws ServiceException;

    Collection getAllModels() throws ServiceException;

    public List getUsedModels( MultiOrgNode lexicalPath );

    void assignMultiOrgModels( MultiOrgNode parentNode ) throws ServiceException, OptimisticLockException;

    /** The root of the multi-org hierarchy with its children (the models screen lists them). */
    MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException;

    /** A multi-org node with its assigned models and challenger percentage. */
    MultiOrgNode getMultiOrgNode( Integer multiOrgId ) throws ServiceException;

    public Map getTranIdsForMorgKey( String lexicalPath, Map transaction ) throws ServiceException;

    List<Map<String, Object>> getMultiOrgTranTypes();

    /**
     * Saves multi-org transaction assignments: comma-separated "multiOrgId:transactionId:indicatorIndex:className"
     * entries, refused when another user saved one after maxMorgTranTimeStamp (MorgTransAction).
     */
    public void updateMorgTrans( String morgTranUpdates, String maxMorgTranTimeStamp ) throws ServiceException;

    /** The saved multi-org transaction indicators: MULTI_ORG_ID, TRANSACTION_ID, INDICATORS, LAST_UPDATE_TIMESTAMP. */
    List<Map<String, Object>> getMultiOrgTranIndicators();

    List<LookupList> getLookupLists( String status, String ListSearchText, LookupList.LookupListQueryType queryType, boolean adminQuery, Long modelId, Boolean canDelete ) throws ServiceException;

    /**
     * @return the id of the transaction type with this acronym, or null when there is none
     */
    Integer getTransactionTypeIdByAcronym(String transactionAcronym);
}
