package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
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
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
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
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;

public interface RulesService extends RulesServiceCommon {

    /**
     * Fields declared in an interface are implicitly public static final, so every implementation
     * and caller shares this value. It includes the leading dot, so it is appended straight to a
     * base name: "lookup" + SAS_DATA_SET_FILE_EXTENSION gives "lookup.sas7bdat".
     */
    String SAS_DATA_SET_FILE_EXTENSION = ".sas7bdat";
    /**
     * Same convention as the SAS extension, with the dot included: "lookup" + CSV_FILE_EXTENSION
     * gives "lookup.csv". String comparisons against it are case-sensitive unless the caller
     * lowers the case first.
     */
    String CSV_FILE_EXTENSION          = ".csv";


    /**
     * Returns the node with the specified key.
     *
     * @param treeKey the key (lexical path) of the node.
     * @return the node with the specified key.
     */
    MultiOrgNode getNode( String treeKey ) throws ServiceException;


    /**
     * Returns the node with the specified service_id.
     *
     * @param serviceId the service_id of the node.
     * @return the node with the specified service_id.
     */
    MultiOrgNode getNodeByKey( String serviceId ) throws ServiceException;


    /**
     * Get the model for the specified id.
     * @param modelId the model id.
     * @return the specified model, or <code>null</code> if not found.
     * @throws ServiceException if an error occurs.
     */
    Model getModel( Integer modelId ) throws ServiceException;


    /**
     * Gets a summary of the multi org transaction types.
     *
     * @return list of maps of summary information.
     */
    List<Map<String, Object>> getMultiOrgTranTypes();


    /**
     * Returns the 'current' model for the specified name.
     * @param modelName the name of the model.
     * @return the 'current' model for the specified name.
     * @throws com.ralnoro.finserv.common.service.ServiceException if an error occurs.
     */
    Model getModel( String modelName ) throws ServiceException;

    /**
     * Returns the child nodes of the specified node.
     */
    Collection getChildNodes(MultiOrgNode node)throws ServiceException;


    /**
     * Get the model for the specified load date node and name.
     * @return the 'current' Model.
     * @throws ServiceException for unexpected exceptions.
     */
    Model getModel( MultiOrgNode node, String modelName ) throws ServiceException;


    /**
     * Store the specified model where a unique key is a combination of load date node and model name.
     * @param node the load date node.
     * @param modelName the model name.
     * @throws ServiceException for unexpected exceptions.
     */
    void setModel( MultiOrgNode node, Model newModel, String modelName ) throws ServiceException;


    /**
     * Imports the file specified by <code>fileName</code> into the data base, creates a new <code>Model</code>
     * object, initializes it and persists it.
     * @returns the <code>Model</code>.
     * @throws ServiceException for unexpected exceptions.
     */
    Model importModel( String fileName ) throws ServiceException;


    /**
     * Get all models.
     * @return the list of all models.
     * @throws ServiceException if an error occurs.
     */
    Collection getAllModels() throws ServiceException;


    /**
     * Returns a list of unique batch keys by system of record.
     * @return the batch keys.
     * @throws ServiceException for unexpected results.
     */
    List<String> getBatchKeysWrapped() throws ServiceException;


    /**
     * Returns a list of unique batch header and trailer expressions.
     * @return the batch keys.
     * @throws ServiceException for unexpected results.
     */
    List<String> getBatchHeaderTrailerExpressions() throws ServiceException;


    /**
     * Returns a list of active models
     * @return the active models.
     */
    Collection getActiveModels() throws ServiceException;


    /**
     * Returns a list of local variables.
     */
    Collection getLocalVariables() throws ServiceException;

    /**
     * Returns a list of {@link RuleType}s.
     * @return the rule types.
     */
    Collection getRuleTypes() throws ServiceException;

    /**
     * Returns the {@link TransactionDefinition} for the specified <code>id</code>.
     * @param id the transaction definition technical id.
     * @return the transaction definition.
     */
    public TransactionDefinition getTransactionType( Integer id );


    /**
     * Returns a list of {@link RuleItem}s as a map keyed on id.
     * @param queueId The technical id of the queue.
     * @return list of rules.
     */
    @Override
    Collection getRulesForQueueId( Integer queueId ) throws ServiceException;


    /**
     * Estimate.
     * @param eventName the event name.
     * @param numberOfRows the number of rows to use.
     * @param includeDetails if <code>true</code>, include alert details.
     * @param includeCounts if <code>true</code>, include rule counts.
     * @param includeSummary if <code>true</code>, include estimate summary.
     * @param overwrite the overwrite flag.
     * @param recordDate if <code>true</code>, set estimate_dttm to current date.
     * @param selection the selection code.
     * @param runTheWeekend if <code>true</code>, run transactions on weekends.
     * @param transmit transmit.
     * @param active <code>true</code> if estimate is active.
     * @param user the user name.
     * @param ruleList list of rules or <code>null</code>.
     * @param startDate the start date.
     * @param endDate the end date.
     * @param saveResults the save results flag.
     * @param locale the locale code.
     * @param tenantId the tenant id.
     */
    RuleEstimate estimate( String eventName, int numberOfRows, boolean includeDetails, boolean includeCounts,
                           boolean includeSummary, boolean overwrite, boolean recordDate, String selection,
                           boolean runTheWeekend, boolean transmit, boolean active, String user,
                           List<RuleItem> ruleList, Date startDate, Date endDate, boolean saveResults, String locale, Long tenantId ) 
                           throws ServiceException;


    /**
     * This overload adds runMode between locale and tenantId. It has 19 parameters against 18 in
     * the form above, so the argument count alone selects the overload. The nine boolean flags are
     * positional and all the same type, so swapping two of them at a call site still compiles.
     * Keep calls in the order documented on the overload above.
     */
    RuleEstimate estimate( String eventName, int numberOfRows, boolean includeDetails, boolean includeCounts,
                           boolean includeSummary, boolean overwrite, boolean recordDate, String selection,
                           boolean runTheWeekend, boolean transmit, boolean active, String user,
                           List<RuleItem> ruleList, Date startDate, Date endDate, boolean saveResults, String locale, String runMode, Long tenantId) 
                           throws ServiceException;

    
    /**
     * Send the contents of the specified file to the specified printer and allow the browser to write it out.
     * @param directory the directory.
     * @param fileName the fileName.
     * @param out the writer to write to.
     * @throws IOException for any I/O related exceptions.
     */
    void streamFile( String directory, String fileName, PrintWriter out ) throws IOException, ServiceException;

    /*
     * Reports API support
     */
    
    /**
     * Handle requests which stream output written out as XML, but processed as XLS.
     * @param directory the directory.
     * @param fileName the fileName.
     * @param out the writer to write to.
     * @throws IOException for any I/O related exceptions.
     */
    void streamXlsFile( String directory, String fileName, PrintWriter out ) throws IOException, ServiceException;


    /**
     * Deletes an estimate.
     * NOTE: It is expected that deleteResults will always be true. The functionality to not delete the results will
     *       only be used in some unit testing.
     *
     * @param estimate the estimate to delete.
     * @param deleteResults if <code>true</code>, delete the estimation detail results, false otherwise.
     */
    void deleteEstimate( RuleEstimate estimate, boolean deleteResults ) throws ServiceException, DeleteEstimateResultsFailedException;


    /**
     * Attempts to cancel an in-progress estimate.
     * Should only be used if status == IN_PROGRESS.
     *
     * @param estimate the estimate to cancel
     * @return <code>true</code> if cancel worked, <code>false</code> otherwise.
     */
    boolean cancelEstimate( RuleEstimate estimate ) throws ServiceException;


    /**
     * Get a list of detail rows from an estimation. Used to drive online estimation results reporting.
     * @param ruleEstimate the rule estimate.
     * @return output stream of the report.
     * @throws ServiceException for errors.
     */
    Collection getEstimateReport( RuleEstimate ruleEstimate, String metricName, String selection, String startDate, Enumeration parameterNames )
    throws ServiceException;


    /**
     * Retrieves a list of rows from a specified table name.
     * @param tableName the table to retrieve the rows from.
     * @param startRow The row number to start returning.
     * @param rowCount The number of rows to return.
     * @param sortColumn The column to order results on.
     * @param sortOrder 'asc' for ascending sort, 'desc' for a descending sort.
     * @return the rows.
     */
    List getTableRows(String tableName, Integer startRow, Integer rowCount, CharSequence whereClause, String sortColumn, Integer actionIDFilter, String sortOrder) 
    throws ServiceException;

    /**
     * Exports a list of rows from a specified table name in jdbc to a XLS file using the POI library.
     * @param tableName the table to retrieve the rows from.
     * @param filename - file name for dimension file
     * @param rowCount The number of rows to return.
     * @param sortColumn The column to order results on.
     * @return the rows.
     */
    String createXlsFile(String tableName, CharSequence whereClause, Integer rowCount, String sortColumn, String filename, String sheetName) 
    throws ServiceException;
    /**
     * Returns the count of the number of rows in the specified table.
     * @param tableName the table to query.
     * @return the number as a string.
     */
    int getTableRowCount(String tableName, CharSequence whereClause, String keyColumn, Integer maxReportRows, String format) throws ServiceException;

    
    /**
     * Creates an SAS where expression from the segmentKey and passed variable values and saves the expression.
     *
     * @param segmentKey
     * @param parameters list of parameters to include in the identifier.
     * @return the identifier.
     * @throws ServiceException
     */
    String getWhereExpressionForRedistribution( String segmentKey, Map<String, String[]> parameters ) throws ServiceException;

    /**
     * Builds the where expression for the cases to retrieve for alert details.
     *
     * @param alertType the alert type.
     * @param alertCode the alert code.
     * @return the where expression.
     * @throws ServiceException for errors.
     */
    String getWhereExpressionForAlertDetails(String alertType, String alertCode) throws ServiceException;
    
    /**
     * Builds and saves Where Expression from UI Actions
     * @param actions
     * @return
     * @throws ServiceException
     */
    String getWhereExpressionFromActions( String actions ) throws ServiceException;

    
    /**
     * Creates generic where clause expression for use with drill to detail.
     * @param selection the case selection list.
     * @param metricName the metric name.
     * @param segment the segment.
     * @param tranTypeLn the transaction acronym.
     * @param ruleNumber the rule number.
     * return the where clause.
     */
    public String getWhereExpressionForEstimationDrillToDetail( String selection, String metricName, String segment, String tranTypeLn, Integer ruleNumber, String user, String userKey, String formID )
    throws ServiceException;

    /**
     * Retrieves metric names for the selected estimation target.
     * @param target the estimation target ("build", "consolidated").
     * return the metric names.
     * @throws ServiceException
     */
    List<String> getEstimationMetricNames( String target, Map<String, String> trendParameters, String locale ) 
    throws ServiceException;

    
    /**
     * Retrieves and decorates with log data from web_apps_logs where app_log_type = 'macrocBG'.
     * @param estimateId the estimate technical id.
     * return the decorated log string.
     * @throws ServiceException
     */
    String getDecoratedEstimateSasLog( Integer estimateId, String locale) 
    throws ServiceException;

    
    /**
     * Retrieves and returns web_app_logs where app_log_type = 'macroc'.
     * @param estimateId the estimate technical id.
     * @return the log string.
     * @throws ServiceException for data access errors.
     */
    String getEstimateSasCode( Integer estimateId, String locale ) 
    throws ServiceException;


    /**
     * Retrieves estimate results. Used to drive the UI.
     * @param estimateId the estimate technical id.
     * @param page the page.
     * @param pageSize the page size.
     * @param sortColumn the sort column.
     * @param orderBy the sort order.
     * return the results.
     * @throws ServiceException
     */
    List getEstimateResults( Integer estimateId, Integer page, Integer pageSize, String sortColumn, String orderBy )
    throws ServiceException;

    /**
     * This overload adds filters and user to the paged form above. filters is a raw Collection, so
     * nothing is checked about its element type at compile time. page and pageSize are boxed
     * Integers and may be passed as null.
     */
    List getEstimateResults( Integer estimateId, Integer page, Integer pageSize, String sortColumn, String orderBy, Collection filters, String user ) throws ServiceException;

    
    /**
     * Builds a deployment package for the specified date range.
     * @param userOption the user name specified when building the deployment package.
     * @return the deployment package (future)
     * @throws ServiceException
     */
    Build deploy( String userOption) throws ServiceException;


    /**
     * Sets the status of an estimate to {@link RuleEstimate#STATUS_ESTIMATION_NOT_VISIBLE}, so it isn't visible by the UI.
     * @param estimateId the technical id of the estimation.
     * @param user the user.
     * return the refreshed estimate.
     * @return an {@link RuleEstimate}.
     * @throws ServiceException for data access errors.
     */
    RuleEstimate setEstimateStatusAndFetch( Integer estimateId, String status, BusinessUnitItem businessUnitItem )
    throws ServiceException;

    
    /**
     * Get all estimates not yet set to hide from UI.
     *
     * @param sortColumn The column to order results on.
     * @param orderBy 'asc' for ascending sort, 'desc' for a descending sort.
     */
    List getEstimates( String orderBy, BusinessUnitItem businessUnitItem ) throws ServiceException;


    /**
     * List of estimates from a list of estimate ids. 
     */
    List<RuleEstimate> getEstimates( List estimateIds, BusinessUnitItem businessUnitItem ) throws ServiceException;


    /**
     * Get all estimates counted by user.
     */
    Map getEstimateCountsByUser( BusinessUnitItem businessUnitItem ) throws ServiceException;


    /**
     * Get the transaction timestamp range from the current session, if transactions have been selected.
     * @return the range of transaction timestamps.
     */
    public Date[] getTransactionHistoryDateRange( String session ) throws ServiceException;


    /**
     * Used to store a recently calculated transaction timestamp range on the session associated with the specified session id.
     * @param session the session.
     */
    public void noteTransactionDateRangeForSession( HttpSession session );


    /**
     * Get all rule counts counted by user.
     *
     * @param queueIds associate business unit queues list from getBusinessUnit method
     * @return list of maps containing the counts
     *
     */
    Map getRuleCountsByUserForBU( Workflow[] queueIds, BusinessUnitItem businessUnitItem ) throws ServiceException;


    /**
     * Retrieves the key for the root Multi Org Hierarchy Tenant Node.
     * @return the key.
     */
    String getTenantMultiOrgNodeKey() throws ServiceException;


    /**
     * Retrieves the property_value for the specified property_name.
     * NOTE for PROPERTIES with these values and values of "Y" NOTE
     *           and "true" NOTE will return "true"
     *           and all others will return "false"
     * so input value PROPERTIES MUST be "Y" for true or for false,
     *           a real false or any other value other than "Y"
     * @param propertyName the name of the property to locate the data by.
     * @return the boolean value.
     * @throws ServiceException for errors.
     */
    boolean getBooleanProperty( String propertyName ) throws ServiceException;

    /**
     * Retrieves the transaction definition for the specified transaction acronym.
     */
    public Map getTransactionDefinitionForAcronym( String tran_acr ) throws ServiceException;

    /**
     * Retrieves the property_value for the specified property_name.
     *
     * @param propertyName the name of the property to locate the data by.
     * @return the property value.
     */
    public String getProperty( String propertyName, String section, String defaultValue )
    throws ServiceException;

    /**
     * Retrieves the property_value for the specified property_name.
     *
     * @param propertyName the name of the property to locate the data by.
     * @return the property value.
     */
    public String getProperty( String tranType, String propertyName, String section, String defaultValue ) 
    throws ServiceException;

    /**
     * Retrieves the property_value for the specified property_name.
     *
     * @param propertyName the name of the property to locate the data by.
     * @return the property value.
     */
    public String getProperty( String propertyName ) throws ServiceException;


    /**
     * Retrieves the property_value for the specified property_name.
     * Supports a default value if the lookup fails.
     *
     * @param propertyName the name of the property to locate the data by.
     * @return the property value.
     */
    public String getProperty( String propertyName, String defaultValue )
    throws ServiceException;


    /**
     * Retrieves the property_value for the specified property_name.
     *
     * @param propertyName the name of the property to locate the data by.
     * @return the property value.
     */
    public long getNumericProperty( String propertyName, long defaultValue )
    throws ServiceException;


    /**
     * Retrieves the queue id for the specified queue name.
     *
     * @param queueName the name of the queue to match on.
     * @return the queue id.
     * @throws ServiceException if an error occurs.
     */
    Map getQueueByName( String queueName ) throws ServiceException;


    /**
     * Create internationalized names for each queue.
     * @param queues  the queues.
     */
    void setI18nQueueName( List<Map<String, Object>> queues ) throws ServiceException;


    /**
     * Retrieves a list of {@link Queue} objects, ordered by queue name.
     * Excludes queues of type PENDING, SELECTED and COMPLETED.
     *
     * @return the queues.
     */
    public List getQueues() throws ServiceException;


    /**
     * Deletes a file.
     *
     * @param dir the directory.
     * @param fileName the fileName.
     * @param isDirectory if <code>true</code>, the fileName is a dir.
     */
    void deleteFile( String dir, String fileName, boolean isDirectory ) throws ServiceException;


    /**
     * Get actions for rule.
     * @param ruleKey
     * @return
     * @throws ServiceException
     */
    Collection getActions( Integer ruleKey ) throws ServiceException;


    /**
     * Extract data dictionary for a single transaction algorithm.
     * @param modelId the model id.
     * @param nodes list of {@link MultiOrgNode}s.
     * @return the metadata.
     * @throws ServiceException
     */
    public Collection<Map<String, Object>> getDictionary( Long modelId, List<MultiOrgNode> nodes ) throws ServiceException;


    /**
     * Creates a {@link RuleItem} from data supplied from the client.
     * @param ruleName the rule name.
     * @param ruleNumber the rule number.
     * @param comment the rule comment.
     * @param modelId the model id.
     * @param tranType the transaction types.
     * @param segment the segment id.
     * @param workflow the workflow id.
     * @param priority the priority id.
     * @param actions list of actions.
     * @param lastUpdatedBy who last updated the ruleItem.
     * @param lastUpdatedDate when the ruleItem was last updated.
     * @return the ruleItem.
     */
    RuleItemImpl getRuleItemFromValues( String ruleName, String ruleTypeId, String segment, String tranType,
                                        String comment, String ruleNumber, String ruleTypeName,
                                        String priority, String actions, String modelId, String workflow,
                                        String lastUpdatedBy, String lastUpdatedDate, int sequenceIndex, int line )
    throws ServiceException;

    /**
     * Retrieves the id for the specified rule type name
     *
     * @param ruleTypeName the name of the rule type.
     * @return the id.
     */
    Integer getRuleTypeId( String ruleTypeName );


    /**
     * Get Recognized lookup lists.
     * @return the list.
     */
    List getRecognizedLookupListList() throws ServiceException;


    /**
     * Retrieves a list of user and system variables recognized by the specified transaction algorithm.
     * Returns a list of objects of type: {component_id, component_name, line_desc, isLocalVar}.
     *
     * @return the variables.
     */
    public List<Map<String, Object>> getRecognizedVariableList( List<Component> components, String transAlg, List<MultiOrgNode> nodes ) throws ServiceException;


    /**
     * Retrieves a list of transaction table names unique for a consolidated model. Includes fields common to all transactions.
     * Returns a list of objects of type: {component_id, component_name, line_desc, isLocalVar}.
     * @param rules list of rules.
     * @return the variables.
     */
    public List<String> getTransactionTableNamesForRules( Collection<RuleItem> rules ) throws ServiceException;


    /**
     * Retrieves the compare rule transaction components.
     * 
     * @param ruleId the rule id.
     * @param transAlg the transaction algorithm.
     * @return the components.
     */
    Integer getCompareRuleTransactionComponents( Integer ruleId, String transAlg ) throws ServiceException;


    /**
     * Retrieves all transaction ids for a transaction for all load date nodes in the specified tree.
     * @param lexicalPath the root of the tree.
     * @param transaction mapping.
     * @return the ids.
     */
    public Map getTranIdsForMorgKey( String lexicalPath, Map transaction ) throws ServiceException;


    /**
     * Retrieves the SAS macros for the specified macro type.
     *
     * @return the macros.
     */
    public List getRecognizedFunctionList( int modelId ) throws ServiceException;


    /**
     * Retrieves metadata for the specified segment(s).
     * For implicit segmentation, the metadata is the metadata for all transaction algs recognized by the current multi org node.
     * For explicit segmentation, it is pruned to only those transactions algs allowed in the segment(s).
     * @param rootNode the root node.
     * @param segmentIds list of segment ids.
     * @return the metadata.
     * @throws ServiceException
     */
    public Map getMetadataForBuild( MultiOrgNode rootNode, List segmentIds ) throws ServiceException;


    /**
     * Returns a map of consumer segment ids keyed by the root load date node.
     *
     * @param loadDateNodes list of {@link MultiOrgNode}s.
     * @return a map of consumer segment ids.
     */
    public Map getConsumerSegmentIds( List<MultiOrgNode> loadDateNodes );

    /**
     * Used primarily to determine if DTV prefixed or suffixed variables are associated with this segment.
     *
     * @param segmentKey the segment key.
     * @return the transactions algs.
     * @throws ServiceException
     */
    public Collection getSegmentTransactions( String segmentKey ) throws ServiceException;


    /**
     * Returns the result directory for an estimate. The format of the directory name is:
     * <estimate-temp-dir>/RULE<estimate_id>__<date_time_in_ms>
     */
    public String getResultDirectory( String locale ) throws ServiceException;


    /**
     * Returns a list of alert type codes referenced by alerts with one of the highlight action id types,
     * as a list with all non-auth alert type codes first, followed by all auth alert type codes last.
     *
     * @return the list of alert type codes.
     */
    List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException;


    /**
     * Returns false if one or more OSE alert type codes exist with an orig_alert_code not defined in the "match" portion of the OSE macro, true otherwise.
     * @return true or false.
     * @throws ServiceException for errors.
     */
    boolean getIsOseAlertOK() throws ServiceException;


    /**
     * Returns true if the <code>ose_alert_x</code> macro that supports the queued response is cited in the specified rule.
     * @param rule the rule.
     * @return true or false.
     */
    boolean getIsQueuedResponseMacroInOseRule( Map<String, Object> rule );


    /**
     * Result of getMacroBehavior. The constant names group into GOOD_ values, DEPRECATED_ and BAD_
     * values, and UNRECOGNIZED. Inserting or reordering constants changes ordinal() and the
     * natural order used by compareTo and EnumMap. Code that stores or compares ordinals would
     * shift with them.
     */
    public enum MacroBehavior  { 
        GOOD_NON_QUEUING_MACRO,
        GOOD_HIGHLIGHTING_MACRO,
        GOOD_ALERTING_MACRO,
        DEPRECATED_AUTH_MACRO_IN_TENANT_ENV,
        BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV,
        BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE, 
        BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS,
        /**
         * UNRECOGNIZED is declared last. New constants added above it change its ordinal, while
         * constants added after it leave every earlier ordinal unchanged.
         */
        UNRECOGNIZED
    }

    /**
     * Answers the questions of whether or not a macro can be used in the current environment or with a specific rule type.
     * @param macroName name of a macro that we want to know behavior or legitimacy.
     * @param ruleTypeId technical id of the rule type we want to check.
     * @param mustQueue 'true' if the macro must queue a case (eg ose_alert_8), 'false' otherwise.
     * @return the behavior of the macro.
     * @throws ServiceException for unanticipated errors.
     */
    public MacroBehavior getMacroBehavior( String macroName, Integer ruleTypeId, Boolean mustQueue ) throws ServiceException;


    /**
     * Both ids are Long, so swapping transactionTypeId and ruleTypeId at a call site compiles
     * without error. The result is a raw List.
     */
    List getMacroDefinitions( Long transactionTypeId, Long ruleTypeId ) throws ServiceException;

    /**
     * Same lookup as the form above, with includeDisabled given explicitly. It is a primitive
     * boolean, so it can never be null.
     */
    List getMacroDefinitions( Long transactionTypeId, Long ruleTypeId, boolean includeDisabled )  throws ServiceException;
    /**
     * Creates a directory.
     *
     * @param parentDir the directory to create the directory in.
     * @param childDir the dir.
     * @return the full directory path.
     */
    String getResultDirectory( String parentDir, String childDir ) throws ServiceException;


    /**
     * Add a connection monitor record.
     * @param monitorName the monitor name.
     * @param transactionSource the transaction source.
     * @param connectStatus the connect status.
     * @param hostName the host name.
     * @param lastStatusDttm last status date time.
     * @throws ServiceException if an error occurs.
     */
    void addConnectionMonitorRow( String monitorName, String transactionSource, String connectStatus, Date lastStatusDttm, String hostName ) throws ServiceException;


    /**
     * Get the database credentials for the specified transaction source.
     * @param transactionSource the transaction source.
     * @return the credentials.
     * @throws ServiceException if an error occurs.
     */
    Map getDatabaseCredentials( RulesConstants.TransactionSource transactionSource ) throws ServiceException;


    /**
     * Get the access engine name for the specified transaction source.
     * @param transactionSource the transaction source.
     * @return the name.
     * @throws ServiceException if an error occurs.
     */
    String getSasAccessEngineName( RulesConstants.TransactionSource transactionSource ) throws ServiceException;


    /**
     * Gets a map of random digits keyed by zero-indexed number.
     * @return the map of digits.
     */
    Map<String, String> getRandomDigitMap() throws ServiceException;


    /**
     * Gets a list of random digits.
     * @return the map of digits.
     */
    List getRandomDigitList() throws ServiceException;


    /**
     * Returns information on segment usage for a transaction algorithm in
     * all International Nodes.
     *
     * @param businessUnitItem the business unit item.
     * @return map of the segment usage info.
     */
    Map getSegmentUseInfo( BusinessUnitItem businessUnitItem ) throws ServiceException;


    /**
     * Retrieves a list of variables that match the veriables object variables
     * objects attributes.
     * Returns a list of objects of type: {componentName, componentType,
     * isLocalVar, isSystemVar}.
     *
     * @return the retrieved variables.
     */
    List getVariables( String componentName, String location, String deployedInd, Integer sort, String threat, BusinessUnitItem businessUnitItem, String locale ) throws ServiceException;


    /**
     * Method for the retrieval of weak dependencies based on rule input.
     *
     * @return the retrieved weak dependencies
     * @throws ServiceException if an error occurs.
     */
    Collection<RuleItemListEntry> getWeakDependenciesForRule( RuleItem rule ) throws ServiceException;


    /**
     * Get a transaction table demographic mapping value for the specified transaction type.
     * @param predicate the predicate.
     * @param segmentation the segmentation.
     * @return the mapping value, or <code>null</code> if not found.
     * @throws ServiceException for errors.
     */
    String getTrantypeDemogMapping( Object predicate, RuleType segmentation ) throws ServiceException;


    /**
     * Returns the segment key variables.
     * @return the segment key variables.
     */
    List<SystemVariable> getSegmentKeyVariables( Integer modelId  );


    /**
     * Returns the segment key variables for multiple models, used by a multi-org user.
     * @param segmentIds the segments.
     * @return the system key variables.
     */
    List<SystemVariable> getSegmentKeyVariables( List<Integer> segmentIds  );


    /**
     * Retrieves a variable by it's name and type.
     * @param name the variable name.
     * @param type the variable type.
     * @param businessUnitItem the {@link BusinessUnitItem}.
     * @return The variable object.
     */
    ListableVariable getVariable( String name, String type, BusinessUnitItem businessUnitItem ) throws OptimisticLockException, ServiceException;

    /**
     * Retrieves <code>UserVariable</code> names index mapped by unique ids.
     */
    Map getUserVariableNamesMap() throws ServiceException;

    /**
     * Returns a map from a String key to a list of String values for the given model. modelId is a
     * boxed Long, so a long argument is auto-boxed and a null argument compiles.
     */
    Map<String, List<String>> getFieldValues(Long modelId)
    throws ServiceException;

    /**
     * String-to-String map with no parameters. It declares ServiceException like getFieldValues,
     * so callers pairing the two need one handler.
     */
    Map<String, String> getFieldValueTypes() throws ServiceException;

    /**
     * Retrieves a list of <code>UserVariable</code> objects for the specified model_id.
     * Calls getModelUserVariableNamesMap(Integer modelId, boolean includeSystem, boolean showDetails).
     *
     * @param includeSystem if <code>true</code>, include system vars.
     * @param includeLocal if <code>true</code>, include local vars.
     * @param includeDeployed if <code>true</code>, include deployed vars.
     * @return the user variables. as a list  of objects  eg (nameone,"type",line_desc for tool tips on web)
     */
    List getUserVariableNamesList( boolean includeSystem, boolean includeLocal, boolean includeDeployed ) throws ServiceException;


    /**
     * Retrieves a delimited list of <code>UserVariable</code> names and values for use in a macro_c call.
     * Calls getModelUserVariableNamesMap(Integer modelId, boolean includeSystem, boolean showDetails).
     *
     * @param uvMap the {@link LinkedHashMap} containing the user variable ids, names, line descriptions, and data types.
     * @param separator the delimiter.
     */
    String getUserVariableNamesMapping( LinkedHashMap uvMap, String separator ) throws ServiceException;


    /**
     * Partitions variables into system, user, and user deployed vars for the purpose of generating a dictionary.
     *
     * @param variableIdNamesMap
     * @param showSystemVars true if system vars should be included.
     */
    public void getDeployableVariables( Map variableIdNamesMap, boolean showSystemVars, Integer modelId, LinkedHashMap<Integer, UserVariable> uvIdObjMap, LinkedHashMap<Integer, UserVariable> deployedIdObjMap, LinkedHashMap<Integer, SystemVariable> sysVarIdObjMap) throws ServiceException;


    /**
     * Returns a delimiter delimited list of array declaraions for the specified perishable variables.
     * @param uvIdObjMap the {@link LinkedHashMap} containing the variable information.
     * @param includeSystemVars true if system vars should be included.
     * @param modelId the model id.
     * @param arrayPrefix the array prefix.
     */
    String getPerishableVariableArrayDeclarations( LinkedHashMap uvIdObjMap, boolean includeSystemVars, Integer modelId, String arrayPrefix) throws ServiceException;


    /**
     * Get Info about a Lookup List 
     * @param headerLine include a header line when there is only one variable which is not in an array
     * @param footerLine include a footer line when if requested
     * @param businessUnitItem the business unit item.
     * @param luMap lookup map.
     * 
     * @return compiled data lines as string
     * @throws ServiceException
     */
    String getLookupListDefinitionDataLines(  boolean headerLine, boolean footerLine, BusinessUnitItem businessUnitItem, Map luMap ) 
    throws ServiceException;

    /**
     * Get list of current lookup list files in the lookup list directory
     * @return ArrayList of lookup list file names in this directory
     */
    List getLookupListContentsFileList()
    throws ServiceException;

    /**
     * Get list of active lookup list registered files for all business units
     * @return Map of list_name, object of lookup lst files that are currently in this directory
     * @throws ServiceException
     */
    Map getRegisteredLookupListFileNameMap()
    throws ServiceException;

    /**
     * Get Map of list_name, fileName for active lookup lists files that are in this directory and not correctly registered in the lookup_list table
     * @param fileNameList - ArrayList of file names in the lookup list directory
     * @return Map of list_name, object of lookup lst files that are not correctly registered in the lookup list table on the database
     * @throws ServiceException
     */
    Map getBadLookupListFileNameMap( List fileNameList )
    throws ServiceException;

    /**
     * Get a list of lookup list rules.
     * @return the rules.
     */
    List<LookupList> getLookupLists( String status, String ListSearchText, LookupList.LookupListQueryType queryType, boolean adminQuery, Long modelId, Boolean canDelete ) throws ServiceException;
    /**
     * Overload taking only a raw list of ids. A single List argument resolves here, not to the
     * six-parameter search above. Element types are not checked.
     */
    List<LookupList> getLookupLists( List lookupListIds ) throws ServiceException;


    /**
     * Retrieve the working root node.
     * @return the working root node key.
     */
    String getWorkingRootMultiOrgNodeKey();


    /**
     * Reloads a lookup list based on the passed lookup list.
     * @return a new {@link LookupList}.
     */
    LookupList getLookupList( Integer listId ) throws ServiceException;
    /**
     * Re-reads the list by id. Unlike getLookupList it declares OptimisticLockException, so
     * callers must catch or declare it. The contract of updateLookupListDefinition asks for this
     * call after an update.
     */
    LookupList reloadLookupList( Integer listId ) throws ServiceException, OptimisticLockException;


    /**
     * Gets {@link MaxSegmentCounts} v
     * @return the counts.
     * @throws ServiceException if an error occurs.
     */
    MaxSegmentCounts getMaxSegmentCounts( String actionName ) throws ServiceException;

    /**
     * Delete the specified lookup list.
     * @param lookupList the lookupList list.
     * @throws ServiceException if an error occurs.
     * @throws LookupListInUseException if the lookup list is in use.
     * @throws OptimisticLockException if there is a lock ownership conflict.
     */
    void deleteLookupList( LookupList lookupList )
    throws ServiceException, LookupListInUseException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException ;

    /**
     * Create a lookup list
     * @param llist - LookupList to add
     * @throws ServiceException
     * @throws DuplicateLookupListNameException - when a name is a duplicate lookup list name
     * @throws DuplicateLookupListInputDatasetException - when a input dataset is a duplicate
     * @throws BadLookupListContentsFieldNameException - when the contents are invalid
     * @throws BadLookupListContentsFileNameException
     */
    public void createLookupListDefinition( LookupList llist )
    throws ServiceException, DuplicateLookupListNameException, DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException,
    BadLookupListContentsFileNameException, BadLookupListNameException, LookupListFieldListTooLongException, LookupListDescTooLongException,
    OptimisticLockException, LookupListDefinitionException;

    /**
     * Get lookup list contents for the given data set and include rows startRow through startRow + req.getOffsetRequest().getRowCount()
     * @param llist - the dimension
     * @param startRow - the beginning row to return
     * @param rowCount - the number of rows to include
     * @return a list of maps for the rows in the contents and set offset to endRow if > than startRow
     * @throws ServiceException
     * @throws BadLookupListContentsFieldNameException if field names in the given list exceed the list length
     * @throws BadLookupListContentsFileNameException - when the contents are invalid
     */
    public List getLookupListContents( LookupList llist, int startRow, int rowCount )
    throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException;

    /**
     * Get the total count for a lookup list.  Based on getLookupListContents
     * @param llist
     * @return a long that is the count
     * @throws ServiceException
     * @throws BadLookupListContentsFileNameException - when the contents are invalid
     */
    public int getLookupListContentsTotalRowCount( LookupList llist )
    throws ServiceException, BadLookupListContentsFileNameException;

    /**
     * @param contentsFileName
     * @return dimension as passed with column defs
     * @throws ServiceException
     * @throws BadLookupListContentsFileNameException - when the contents are invalid
     * @throws LookupListUploadFailedException 
     */
    public List<LookupListColumn> getLookupListColumnsFromFile( String contentsFileName )
    throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException, LookupListUploadFailedException;

    /**
     * Add row to lookup list.
     * @param lookupList - the lookup list
     * @param params - map of descriptor columns and value for single line of contents
     * @throws ServiceException
     * @throws LookupListUpdateContentException
     */
    public void addLookupListContent( LookupList lookupList, Map params )
    throws LookupListUpdateContentException, ServiceException;


    /**
     * Check to see if the record exists in the contents
     * @param lookupListId
     * @param params
     * @return
     */
    @Override
    public List<String> existsInLookupListContent( Integer lookupListId, List<Map> params )
    throws ServiceException;


    /**
     * Add a record to a lookuplist based on a transaction table.
     */
    @Override
    public boolean addLookupListContentFromTrx( Integer lookupListId, String transactionType, String key )
    throws ServiceException , LookupListUpdateContentException ;

    
    public boolean addLookupListContentFromTrx( LookupList lookupList, String transactionType, String key  )
    throws ServiceException , LookupListUpdateContentException ;

    
    /**
     * Delete a record to a lookuplist based on a transaction table.
     */
    @Override
    public boolean deleteLookupListContentFromTrx( Integer lookupListId, String transactionType, String key )
    throws ServiceException , LookupListUpdateContentException;
 
    
    /**
     * Object-taking counterpart of the Integer-id delete above. Like the add overloads, only the
     * id form overrides the parent interface. Its throws clause lists the same two exceptions in a
     * different order, which has no effect in Java.
     */
    public boolean deleteLookupListContentFromTrx( LookupList lookupList, String transactionType, String key )
    throws ServiceException, LookupListUpdateContentException;

    /**
     * Delete row to lookup list.
     *
     * @param l - the lookup list
     * @param params - map of descriptor columns and value for single line of contents
     *
     * @throws ServiceException
     * @throws LookupListUpdateContentException
     */
    public void deleteLookupListContent( LookupList l, Map params )
    throws ServiceException , LookupListUpdateContentException ;


    /**
     * Activate the given Lookup List
     * @param lookupList
     * @throws OptimisticLockException
     */
    public void activateLookuplist( LookupList lookupList )
    throws OptimisticLockException;

    /** Return a list of rules using the lookup list
     * @param lookupList
     * @throws ServiceException
     */
    public List getLookupListRules( LookupList lookupList )
    throws ServiceException;
    /**
     * Companion to getLookupListRules for the same LookupList. It returns a raw List, and
     * ServiceException is its only checked exception.
     */
    public List getLookupListStrategies( LookupList lookupList )
    throws ServiceException;

    /**
     * Deactivate the given Lookup List
     * @param lookupList
     * @throws OptimisticLockException
     * @throws LookupListInUseException if the list is being used
     */
    public void deactivateLookuplist( LookupList lookupList )
    throws OptimisticLockException, LookupListInUseException;


    /**
     * Update lookuplist definition<br/>
     * After this a call to reloadLookUpList should be made
     * @param lookupList - the list to update
     * @throws ServiceException -- when service throws an exception
     * @throws LookupListDescTooLongException when the list description is too long
     * @throws OptimisticLockException when locking fails
     * @throws BadLookupListContentsFileNameException when the contents int he list is misssing
     * @throws DuplicateLookupListInputDatasetException when two lists with the same path and item are added
     */

    void updateLookupListDefinition( LookupList lookupList ) throws ServiceException, LookupListDescTooLongException, 
    OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException;
 

    /**
     * Get location to put sas_lookup_list.ss7dbat (will follow special symbols)
     * @return the directory for the rule_sas server
     */
    String getLookupListLocationSas(  ) throws ServiceException;

    /**
     * Get location to put sas_lookup_list.ss7dbat (will follow special symbols)
     * @param usePath  -- true - use a full path to point to the directory,  False, use only the libref (default)
     * @return the directory for the rule_sas server
     */
    String getLookupListLocationSas( boolean usePath ) throws ServiceException;

    /**
     * Get location to put csv files that are web readable
     * @return web location of lookup list directory
     */
    String getLookupListLocationWeb(  ) throws ServiceException;

    /**
     * Get location to put lookup list files for loader
     * @return location of this directory
     */
    String getLookupListLocationLoader() throws ServiceException;

    /**
     * Load Lookup List Content from Web
     * @param req
     * @return  message in domain sys_lookup_list_content to tell the user about the content
     * @throws ServiceException
     * @throws BadLookupListContentsFileNameException
     */
    String loadLookupListContents( HttpServletRequest req )
    throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException, LookupListUploadFailedException,
    DuplicateLookupListInputDatasetException;


    /**
     * Counterpart of loadLookupListContents for a list that already exists. It also declares
     * LookupListMismatchException, so callers switching from the other method must handle that
     * extra checked type.
     */
    String loadExistingLookupListContents( HttpServletRequest req, LookupList lookupList )
    throws ServiceException, BadLookupListContentsFileNameException,  LookupListFieldListTooLongException, LookupListMismatchException, 
    LookupListUploadFailedException, DuplicateLookupListInputDatasetException;


    /**
     * Download a dimension file
     * @param directory - file directory
     * @param fileName - fileName
     * @param response - response for header
     * @throws ServiceException
     */
    void downloadLookupListContent( String directory, String fileName, HttpServletResponse response )
    throws ServiceException, OptimisticLockException;

    /**
     * Get lookup list format statement or header row for dimension header line
     * @param fileName name of file
     * @param headerRow if true, get the format statement, if false get the header row define header row with labels <li> messageViaIntegration 4 = Label (var or key)
     * @return formatted message
     */
    String getLookupListFormatStmt( String fileName, boolean headerRow )
    throws ServiceException;

 
    /**
     * Takes the parent node only and returns nothing, so its effects surface through persisted
     * state or the node passed in. Declares OptimisticLockException as well as ServiceException.
     */
    void assignMultiOrgModels( MultiOrgNode parentNode )
    throws ServiceException, OptimisticLockException;

    /**
     * Insert semaphore
     * @param semaphoreName
     * @param predicate
     * @param value1
     * @param value2  <br/>example: createSemaphore( "MACROC", "estimateid", "value1", "10" );
     * @return
     */
    void insertSemaphore( String semaphoreName, String predicate, String value1, String value2 ) throws ServiceException;

    /**
   * update semaphore
   * @param semaphoreName
   * @param predicate
   * @param value
   * @return
   */
  void updateSemaphore( String semaphoreName, String predicate, String value )
  throws ServiceException, NoRecordsUpdatedException;

    /**
     * Get map for semaphore
     * @param semaphoreName unique name of lock semaphore
     * @return map of columns for this semaphore
     */
    Map getSemaphore( String semaphoreName ) throws ServiceException;

    /**
     * Returns the ID of the system of record for receipt of generic transactions.
     *
     * @return the ID of the system of record for receipt of generic transactions.
     */
    public String getSystemOfRecordID();


    /**
     * Retrieves the tenant multi org node key initialized on the server.
     * @param tranTypeId tran type ID.
     * @return the tenant multi org node key.
     */
    String getTenantMultiOrgNodeKey(Integer tranTypeId) throws ServiceException;

    /**
      * Returns the version of the message API supported by this version of ARMS.
      *
      * @return the version of the message API supported by this version of ARMS.
      */
     public String getMessageApiVersion();
     /**
     * Returns the version of the message API supported by this version of ARMS as version_release_maintenance.
     *
     * @return the version of the message API supported by this version of ARMS in V.R.M format.
     */
    public String getMessageApiVersion_v_r_m();
    /**
    * Returns 'Y' if the implementation supports applying legacy data management scripts.
    *
    * @return 'Y' or 'N'.
    */
   public String getMigrationRuleImportInd();


    /**
     * Retrieves all equals match fields for user segments associated to the specified latest published models and segmentation types.
     * @return the fields.
     */
    public List getUsedModels( MultiOrgNode lexicalPath );


    /**
     * Raw list in, raw list out. Unlike the getDefinedFields overloads below, it declares no
     * checked exception.
     */
    public List getFieldDefinitionById( List componentIds );


    /**
     * Returns the segments for the specified segment keys.
     * @param segmentKeys the segment keys
     * @return list of segments.
     */
    List getDefinedSegments( String[] segmentKeys ) throws ServiceException;


    /**
     * Four getDefinedFields overloads follow, and overload resolution depends on the static
     * argument type. This one is the only form with a second parameter, isDeployed, so a List plus
     * a boolean comes here.
     */
    List getDefinedFields( List segment_codes, boolean isDeployed ) throws ServiceException;

    /**
     * Array form. A String[] resolves here even though a List or Set built from it would select a
     * different overload.
     */
    List getDefinedFields( String[] fieldNames ) throws ServiceException;

    /**
     * Raw List form. A variable declared as List, including List<String>, resolves here. A
     * variable declared only as Collection matches none of these overloads and does not compile.
     */
    List getDefinedFields( List fieldNames ) throws ServiceException;
        
    /**
     * Set form. A HashSet or TreeSet argument resolves here rather than to the raw List form. Only
     * this overload returns a typed List<Map<String, Object>>. Because the input is a Set, each
     * field name can appear at most once.
     */
    List<Map<String, Object>> getDefinedFields( Set<String> fieldNames ) throws ServiceException;

    /**
     * Deletes the specified set of variables. 
     * @param fieldNames the names of the variables to delete.
     */
    void deleteVariables( String[] locations, String[] fieldNames, String[] keys, BusinessUnitItem businessUnitItem, String locale  )
    throws OptimisticLockException, VariableInUseException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;


    /**
     * Parses the stream into a dom4j Document, which is the type importVariables accepts. Declares
     * IOException in addition to ServiceException, so stream failures arrive separately from
     * service errors.
     */
    Document parseExportedData( InputStream stream ) throws ServiceException, IOException;

    /**
     * The values in the result are Sets, so repeated strings under one key collapse to a single
     * entry. Declares IOException as well as ServiceException.
     */
    Map<String, Set<String>> importVariables( Document document ) throws ServiceException, IOException;

    /**
     * Export keyed by the modeIds array and a BusinessUnitItem. The result is returned as a
     * String, unlike the overload below, which writes into a dom4j Element.
     */
    String exportVariables( String[] modeIds, BusinessUnitItem businessUnitData ) throws ServiceException;

    /**
     * Writes the given variables under parent and returns nothing. Since ruleVariables is a Set, a
     * variable that is equal to another under equals is exported once.
     */
    void exportVariables( Element parent, Set<RuleVariable> ruleVariables ) throws ServiceException;

    /**
     * Takes a String and declares no checked exception, so any failure reaches the caller
     * unchecked.
     */
    Segment getSegmentFromAcronym( String name );

    /**
     * Raw list of segment ids in and a raw List out, with no checked exception declared.
     */
    List getUserSegments( List segmentIds );

    /**
     * Retrieves the segments available to the specified tenant node for use by child nodes of the node.
     * @param treeKeys
     * @return list of segments.
     */
    List getSegmentsForTenants( List<MultiOrgNode> treeKeys, String includeInactive )throws ServiceException;

    /**
     * Same lookup as the two-argument form, plus the isFator flag. includeInactive is a String,
     * not a boolean, in both forms, so its accepted values are whatever the implementation
     * compares against.
     */
    List getSegmentsForTenants( List<MultiOrgNode> treeKeys, boolean isFator, String includeInactive )throws ServiceException;


    /**
     * Saves a segment.
     * @param segment
     * @param locale the locale.
     * @return the segment.
     * @throws ServiceException for errors.
     */
    UserSegment saveSegment( UserSegment segment, boolean checkForActivatePermission, final String locale ) throws SegmentNotAvailableException, ServiceException;


    /**
     * void overload of saveSegment without checkForActivatePermission. A caller that needs the
     * saved UserSegment back, or needs to choose the permission check, uses the three-argument
     * form.
     */
    void saveSegment( UserSegment segment, String locale ) throws SegmentNotAvailableException, ServiceException;


    /**
     * 
     * @param segmentKey
     * @param tenantKey
     * @throws SegmentNotAvailableException 
     * @throws OptimisticLockException 
     */
    void deleteSegment( String segmentKey, String tenantKey, String locale )
    throws SegmentNotAvailableException, OptimisticLockException, ServiceException;


    /**
     * Lookup by id alone. The tenant-keyed overload below additionally declares
     * SegmentNotAvailableException, so switching between them changes which checked exceptions
     * must be handled.
     */
    UserSegment getSegment( Integer id, String locale )throws ServiceException, OptimisticLockException;


	/**
	 * @see UserSegmentService#getSegment(String, Integer, String)
	 */
    UserSegment getSegment( String tenantKey, Integer id, String locale )
    throws ServiceException, OptimisticLockException, SegmentNotAvailableException;


    /**
     * Retrieves all segment fields.
     *
     * @return list of segment fields.
     */
    List getKeyFields()
    throws ServiceException;


    /**
     * @param loadDateNodes list of {@link MultiOrgNode}s.
     * @return the variable field ids.
     */
    Collection<Long> getMatchingVarFieldIdsForTenants( List<MultiOrgNode> loadDateNodes ) throws ServiceException;


    /**
     * Retrieves the segment ids of user variables that have a match field that is in the tenant lookup array.
     * Used to determine if we need a new load version.
     * @param loadDateNodes list of {@link MultiOrgNode}s.
     * @return list of segment ids.
     */
    Collection<Long> getMatchingUserVarSegmentIdsForTenants( List<MultiOrgNode> loadDateNodes, String lang ) throws ServiceException;


    /***
     * Get A String representing the key of the loadDateNode whose child is responsible for this working tenant node.
     */
    MultiOrgNode getUsableTenantNode() throws ServiceException ;


    /***
     * Get A String representing the key of the loadDateNode whose child is responsible for this working tenant node.
     */
    public MultiOrgNode getUsableTenantNode( String treeKey ) throws ServiceException ;


    /**
     * Get the Multi Org nodes that are usable by the user.
     * @param multiOrgKeys set of non-descendent nodes.
     * @return the usable tenant nodes.
     */
    public MultiOrgNode getUsableTenantNode( Set<String> multiOrgKeys ) throws ServiceException;


    /***
     *
     * @return
     * Get the Multi Org nodes that are usable by the user.
     * @see #getUsableTenantNode(MultiOrgNode)
     */
    List<MultiOrgNode> getUsableTenantNodes() throws ServiceException;


    /**
     * Returns a list of usable tenant nodes for the specified node.
     * @param workingRootBusinessUnitKey the working tenant key.
     * @return list of usable tenant nodes.
     * @throws ServiceException for errors.
     */
    List<MultiOrgNode> getUsableTenantNodes( String workingRootBusinessUnitKey ) throws ServiceException;


    /**
     * Returns a list of usable tenant nodes for the specified node.
     * @param workingNode the working tenant node.
     * @return list of usable tenant nodes.
     * @throws ServiceException for errors.
     */
    List<MultiOrgNode> getUsableTenantNodes( MultiOrgNode workingNode ) throws ServiceException;


    /**
     * Returns a list of usable tenant nodes for the specified node.
     * @param keyNodes the working tenant nodes.
     * @return list of usable tenant nodes.
     */
    List<MultiOrgNode> getUsableTenantNodes( List<MultiOrgNode> keyNodes )throws ServiceException;

    /**
     * Get the Multi Org nodes that are usable by the user.
     * @param multiOrgKeys set of non-descendent nodes.
     * @return the usable tenant nodes.
     */
    public List<MultiOrgNode> getUsableTenantNodes( Set<String> multiOrgKeys )
    throws ServiceException;


    /**
     * Add a variable.
     * @param variableName the name fo the variable to add.
     * @param variableType
     * @param ruleTypeName the rule type acronym.
     * @param effectivePeriod the effective period key code.
     * @param parentId the multi org node id.
     * @return the added variable.
     */
    public ListableVariable addVariable( String variableName, int variableType, String ruleTypeName,
                                         String effectivePeriod, Integer parentId, String lang )
    throws VariableTypeNotAvailableException, UnlikelyUserVariableException,
    BadOperationException, SegmentNotAvailableException, ServiceException;


    /**
     * Adds a variable.
     * @param variableName the name of the variable.
     * @param variableType the type of variable.
     * @param treeKey the nodes key.
     * @return the variable.
     */
    public ListableVariable addVariable( String variableName, Integer variableType, String treeKey )
    throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException,
    SegmentNotAvailableException, ServiceException;

    /**
     * Returns an int and declares fourteen checked exceptions. Each one must be caught or declared
     * at every call site, and adding one here breaks every caller that does not declare Exception.
     */
    int saveVariable( UserVariable userVariable, String locale, String tranAlg ) throws OptimisticLockException,
            VariableTypeNotAvailableException, DuplicateNameException, BadUserVariableNameException,
            VariableInUseException, UnlikelyUserVariableException, VariableAlreadyDeployedException,
            BadUserVariableNumericValueException, UserVariableValueTooLongException, UserVariableDescTooLongException,
            BadOperationException, SegmentNotAvailableException, ServiceException, ModelingVariableInUseException;

    
    /**
     * Returns the model segment header lengths referenced by this load date model, keyed by model name.
     * @return
     */
    public Map<String, Integer> getSegmentHeaderSizes();


    /**
     * Returns the maximum byte length for a segment key on disk.
     * Takes into account user segment prefix character settings.
     * NOTE: For the moment, the returned value is the max length of the header plus fields,
     * though it could be reduced by 1 for extraneous separator characters.
     * @return the maximum byte length.
     */
    int getMaxSegmentLength( String segment );


    /**
     * Returns the list of available segment prefix charactres for the specified segment key.
     * @param segmentKey the segment key.
     * @param segmentSize the segment length.
     * @return the list of available segment prefix characters.
     */
    List getAvailableSegmentPrefixChars( String segmentKey, Integer segmentSize ) throws ServiceException;


    /**
     * Test a rule within the application. NOTE: This is used for regular rules only.
     *
     * @param rule the rule to run.
     * @param start the start date of the test.
     * @param end the end date of the test.
     * @param transactionAcronym the tran type to test on.
     * @param segment the segment to test on.
     * @param saveResults if <code>true</code>, save the detailed results.
     * @param user the user name.
     * @param userKey the user key.
     * @param modelId 
     * @return the test results including test id, the rule and information table name.
     * @throws ServiceException if an error occurs.
     */
    public RuleTestBuilder testRule( RuleItemImpl rule, Date start, Date end, String transactionAcronym,
                            String segment, String locale, boolean saveResults, boolean includeSummary, 
                            String user, String userKey, Long modelId )
    throws ServiceException;


    /**
     * Returns a primitive int for a recording identified by name and type. It pairs with
     * getMonitorRecording below, whose paging takes pageNumber and pageSize.
     */
    public int getMonitorRecordingSize( String name, String type ) throws ServiceException;

    /******************************************************************************************************************
     * 
     * HOW TO CREATE A VALID DIRECTORY NAME?
     * 
     * <br/>1. Replace invalid chars like [\/:*?"<>|] with '_'.
     * <br/>2. Replace all . by _
     */
    String getSafeDirectoryName( String dirName );

    /** Returns the build version. */
    String getCvsBuildVersion();

    /** Returns an internationalization safe form of the specified string. */
    String getI18nSafeString( String item, String delim ) throws ServiceException;

    
    /** Get list of log items in the named monitor recording */
    List getMonitorRecording( String name, String recordingName, String application, String criteria, String from,
                              String until, int pageNumber, int pageSize, boolean invert ) 
    throws ServiceException;


    /**
     * Returns a list of files following the specified pattern in the directory requested.
     * @param dirName the directory.
     * @param date the date pattern.
     * @param type the type
     * @return the array of files.
     */
    String[] getDirList( String dirName, String date, String type );


    /**
     * Executes a shell/dos command and returns the result as a string.
     * @param commandString the command to execute.
     * @return the shell result.
     * @throws ServiceException for errors.
     */
    String runOperatingSystemCommand( String commandString, int waitMillis, String user ) 
    throws ServiceException, OperatingSystemCommandFailedException;


    /**
     * Executes a shell/dos command and returns the result as a string.
     * @param string the command to execute.
     * @return the shell result.
     * @throws ServiceException for errors.
     */
    String runOperatingSystemCommand( String string, int waitMillis ) 
    throws ServiceException, OperatingSystemCommandFailedException;


    /**
     * Adds a row to a csv file.
     *
     * @param writer the file writer.
     * @param columns the columns to write out.
     * @param row the row to write.
     * @return the passed or created writer.
     */
    FileWriter addToCsv( String fileName, String directory, Map row, String[] columns, boolean append, FileWriter writer, boolean escape)
    throws ServiceException;


    /**
     * Adds a row to a csv file and keeps the file open.
     *
     * @param columns the columns to write out.
     * @param row the row to write.
     * @return the passed or created writer.
     */
    FileWriter addToCsv( String fileName, String directory, Map row, String[] columns ) throws ServiceException;


     /**
     * Adds a row to a csv file and keeps the file open.
     *
     * @param columns the column names to write out.
     * @param row the row to write.
     * @return the passed or created writer.
     */
    FileWriter addToCsv( String fileName, String directory, List row, String[] columns ) throws ServiceException;


    /**
     * Retrieves a map of web_app_format codes from the passed format names.
     *
     * @param webAppFormatNames the name of the web_app_format to retrieve the id for.
     * @return the format codes.
     */
    Map<String, String> getWebAppFormats( Set webAppFormatNames ) throws ServiceException;


    /**
     * Retrieve alert types for the specified alert type codes.
     *
     * @param alertTypeCodes the codes.
     * @return the alert types.
     */
    Map<String, AlertType> getAlertTypeInfo( List<String> alertTypeCodes ) throws ServiceException;


    /**
     * Returns the code of the alert type on which link highlighting is to be based.
     * @return the alert type code or <code>null</code>.
     * @throws ServiceException for errors.
     */
    String getHighlightAlertTypeCode() throws ServiceException;


    /**
     * Boxed Integer return. Assigning it to an int unboxes it and throws NullPointerException if
     * the value is null.
     */
    Integer getMaxHighlightLinkExpressionLength() throws ServiceException;
    /**
     * Boxed Integer return, with the same unboxing rule as the method above.
     */
    Integer getVnnMaxDataLength() throws ServiceException;
    /**
     * Raw List with no parameters. The element type is left to the caller's cast.
     */
    List getCallResults() throws ServiceException;
    /*
     * Rules Testing Support
     */
    
    RuleTestRaptorImpl loadPageFromTable( HttpServletRequest req, String fileName, Integer rowCount
                                   ,String sortColumn ) throws ApplicationException;

    /**
     * Declares ApplicationException rather than ServiceException, like loadPageFromTable. Callers
     * in this group must catch that type.
     */
    public RuleTestRaptorImpl loadParms( HttpServletRequest req ) throws ApplicationException;

    /**
     * Returns nothing, so its outcome can only surface through req, alertColumnNames or other
     * state. A Set passed as alertColumnNames cannot hold the same column name twice.
     */
    public void loadColumnNamesForDetailRows( HttpServletRequest req, String transactionAcronym, String segmentName, String segmentCode, Set<String> alertColumnNames, String locale ) throws ServiceException;


    /**
     * Builds components from a single String and declares no checked exception, so parse failures,
     * if any, reach the caller unchecked.
     */
    List<Component> getComponentsFromFieldValuePairs( String fieldValuepairs );

    
    /**
     * Accepts any Object and a primitive fallback, and returns a primitive int, so there is never
     * a null result. A caller can tell a real value from the fallback only by choosing a toDefault
     * that cannot occur as a real value, for example -1 for a count.
     */
    int getIntegerSafely(Object obj, int toDefault);
    
    /**
     * Returns an SAS where expression that takes into account the highlighting field, value pair.
     * @param transactionAcronym the transaction acronym.
     * @param segment the segment.
     * @throws ServiceException
     */
    public String getHighlightWhereClauseVerdict( String transactionAcronym, String segment ) throws ServiceException;

    /**
     * Raw List keyed by transAlg, with no checked exception declared.
     */
    List getTestwareData(String transAlg);


    /**
     * Checks if the user invoking this method has the specified privilege.
     * @param user the user.
     * @param privilege the privilege to validate.
     * @throws AuthorizationException if the user is not authorized to be given this privilege.
     */
    public void checkForPrivilege( String user, String privilege ) throws AuthorizationException;

    /**
     * Checks if the user invoking this method has the specified privilege.
     * @param privilege the privilege to validate.
     * @return <code>true</code> if the user has the privilege, <code>false</code> otherwise.
     */
    public boolean hasPrivilege( String privilege );


    /**
     * Evaluates estimation parameters regarding their being set to prevent oversize estimate requests.
     *
     * Since the user can request a larger transaction history interval than they are entitled to or
     * request a longer estimation period than is prudent, we must evaluate the current values regarding
     * those request in regards to fitness.
     *
     * We evaluate the transaction history interval first by determining the application default for
     * the transaction type specified.  We then compare that to the current amount of transaction history
     * that exists for the same transaction type and use whichever is the smaller number of days.  We
     * then compare that against the transaction history interval requested by the user and use
     * whichever is smaller as the figure for evaluating the estimation period against.
     *
     * After the prospective transaction history interval is determined, we then compare the estimation
     * period to that.
     *
     * If the estimation period is larger than the allowed transaction history interval, the the estimation
     * period request is reduced to the amount allowed by the transaction history interval.
     *
     * Finally, the values that were actually applies are set into the bean for the request and then used
     * in reloading the input parameters.
     *
     * All of this adjustment takes place automatically unless a the request changes the transaction type
     * search.  In that case this evaluation is skipped on the presumption that a transaction type change
     * must always be accompanied by another question with the user to re-evaluate the current values set
     * in the request form.
     */
    public void getValuesToPreventLandlordEstimation( HttpServletRequest request, BusinessUnitItem businessUnitItem )
        throws com.ralnoro.finserv.common.service.ServiceException ;

    /**
     * Returns a list of all deployment in the risk analytics database.
     * @return the list of depolyments.
     * @throws ServiceException for unexpected exceptions.
     */
    List<DeploymentPackage> getDeploymentList() throws ServiceException;


    /**
     * Returns information for the specified Build.
     * @param name the build name.
     * @param id the build id.
     * @return The build.
     * @throws ServiceException for unexpected exceptions.
     */
    DeploymentPackage getDeploymentInfo( String name, Long id ) throws ServiceException;


    /**
     * Creates a directory by way of SAS.
     * @param attachDir the directory to create.
     * @param addSeperator the separator flag.
     * @throws ServiceException if an error occurs.
     */
    void createDirectoryViaSAS( String attachDir, boolean addSeperator ) throws ServiceException;
    /**
     * Raw List of builds with no parameters. The typed overload-free companion below works on a
     * date range instead.
     */
    List getDeploymentBuilds() throws ServiceException;
    /**
     * Returns nothing. Builds for the period come back through the List<Build> result argument, so
     * the caller must pass a mutable list, not one from List.of or Collections.emptyList.
     * activeRules, startDate and endDate are inputs only by their position before result.
     */
    void getBuildsForTransactionPeriod( List<RuleItem> activeRules, Date startDate, Date endDate, List<Build> result ) throws ServiceException;

    /**
     * Takes a raw list of names and returns typed UserVariable objects. It declares no checked
     * exception, unlike most lookups here.
     */
    List<UserVariable> getUserVariableInfo( List userVariableNames );


    /*
     * Outsourcing
     */
    boolean hasROBUsage( List<RuleItem> rules ) throws ServiceException;

    
    /**
     * Retrieves o single expression action.
     * @param actionId the action Id.
     * @return the expression action.
     * @throws ServiceException if an error occurs.
     */
    ExpressionAction getExpressionAction( int actionId ) throws ServiceException;


    /**
     * Retrieves appropriate expression actions for the specified transaction type and segment name.
     * @param transactionId the transaction id.
     * @param segmentTypeId the segment id.
     * @return the expression action list.
     * @throws ServiceException
     */
    List<ExpressionAction> getExpressionActionsForTranType( int transactionId, int segmentTypeId ) throws ServiceException;


    /**
     * Retrieve alert types.
     * @return the alert types.
     */
    List<AlertType> getAlertTypes() throws ServiceException;


    /**
     * Return I18N encoding requirement for user agent.
     * @return true if encoding
     */
    boolean getEncoding() throws ServiceException;


    /**
     * Copies the active lookup_list records from the server to the deployment slots 
     * applicable to latest parent load date nodes of the active business unit.
     * @param lookupLists the lookup_list records.
     */
    void deployLookupListContent( List<LookupList> lookupLists ) throws ServiceException;


    /**
     * Retrieves the transaction type ids of the working business unit.
     */
    List<Long> getTransactionTypesForWorkingBusinessUnit() throws ServiceException;


    /**
     * Single build by id. The parameter is a boxed Integer, so a null argument compiles.
     */
    Build getBuild( Integer activeBuildId ) throws ServiceException;

    
    /**
     * Gets {@link LookupList} records with an analyst_access_ind of 'Y' and other optional clauses.
     * @param status optional desired status.
     * @param listSearchText optional search text.
     * @return the list_ids.
     */
    List<LookupList> getAnalystAccessibleLists( String listSearchText, String status ) throws ServiceException ;

    /**
     * Gets {@link LookupList} records with an analyst_access_ind of 'Y'.
     * @return the list_ids.
     */
    List<LookupList> getAnalystAccessibleLists() throws ServiceException ;


    /**
     * Raw List with no parameters. The element type is left to the caller's cast.
     */
    List getEnumSegmentVariables() throws ServiceException;
    
    /**
     * Returns an int and takes a raw Map. It declares no checked exception, unlike most writers in
     * this interface, so failures arrive unchecked.
     */
    int updateClientVarBuildNumbers( Map uvIdMap );


    /**
     * Single-list counterpart of getAnalystAccessibleLists. It takes a boxed Integer id, so a null
     * argument compiles.
     */
    LookupList getAnalystAccessibleList( Integer listId ) throws ServiceException;
   
   
    
    /**
     * Raw Map with no parameters. Key and value types are left to the caller's casts.
     */
    Map getFieldNameMap() throws ServiceException;

  }
