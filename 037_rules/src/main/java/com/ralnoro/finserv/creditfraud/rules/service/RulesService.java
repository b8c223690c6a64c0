package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.domain.Segment;
import com.ralnoro.finserv.creditfraud.common.domain.TransactionType;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.RulesServiceCommon;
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
import com.ralnoro.finserv.creditfraud.rules.LookupListContentsFileExistsException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListNonMatchingKeysException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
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

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementations must satisfy both this contract and RulesServiceCommon. Most members declare the
 * checked ServiceException, so callers must catch or declare it.
 */
public interface RulesService
    extends RulesServiceCommon
{
    /**
     * Interface fields are implicitly public static final. The value carries its leading dot, so
     * it is appended straight to a base name: "trans" + SAS_DATA_SET_FILE_EXTENSION gives
     * "trans.sas7bdat".
     */
    public static final String SAS_DATA_SET_FILE_EXTENSION = ".sas7bdat";
    /**
     * This value also includes the dot, so "report" + CSV_FILE_EXTENSION gives "report.csv".
     * Adding another "." would double it.
     */
    public static final String CSV_FILE_EXTENSION = ".csv";

    
    /**
     * Get a multi-org node by name.  Prefer getNodeByKey(), getModel(), and getChildNodes().
     */
    public MultiOrgNode getNode( String multiOrgNodeName ) 
        throws ServiceException;

    /**
     * This is the key-based counterpart of getNode(String). Both overloads take a String, so they
     * differ by name, not by overload resolution.
     */
    public MultiOrgNode getNodeByKey( String multiOrgNodeKey) 
        throws ServiceException;
    
    /**
     * Get a model (actually, a Build record).
     *
     * @param modelId    a value of type 'Integer'
     * @return a value of type 'Model'
     */
    public Model getModel(Integer modelId)
        throws ServiceException;

    /**
     * Return all the transaction types for the multiorg nodes.
     */
    public List getMultiOrgTranTypes();

    /**
     * Get a model by name.
     *
     * @param modelName    a value of type 'String'
     * @return a value of type 'Model'
     */
    public Model getModel(String modelName)
        throws ServiceException;

    /**
     * @return the child MultiOrgNodes of a particular multiorg node.
     */
    public Collection getChildNodes( MultiOrgNode parentMultiOrgNode )
        throws ServiceException;

    /**
     * Get the model object for a given multi-org node.
     *
     * @param multiOrgNode    The MultiOrgNode for which to retrieve the current version of a model
     * @param modelType       A String describing the type of model
     * @return    The requested build object for this MultiOrgNode
     */
    public Model getModel( MultiOrgNode multiOrgNode, String modelType )
        throws ServiceException;
    
    /**
     * Set the model object for a given multi-org node.
     *
     * @param multiOrgNode    The MultiOrgNode for which to update the model
     * @param model           The new build in use by this MultiOrgNode for the current model type
     * @param modelType       A code from the build table indicating the type of model.
     */
    public void setModel( MultiOrgNode multiOrgNode, Model model, String modelType )
        throws ServiceException;
        
    /**
     * Import a model from the given file.
     */
    public Model importModel(String fullPathAndFileName)
        throws ServiceException;

    /**
     * Get a list of all models.
     */
    public Collection getAllModels()
        throws ServiceException;

    /**
     * Get a list of the batch keys to be used in batch mode.
     */
    public List<String> getBatchKeysWrapped()
        throws ServiceException;

    /**
     * Get a list of the Batch Header and Trailer expressions to be used in batch mode.
     */
    public List<String> getBatchHeaderTrailerExpressions()
        throws ServiceException;

    /**
     * Get all active models.
     */
    public Collection getActiveModels()
        throws ServiceException;

    /*
     * Get a list of the local variables.
     */
    public Collection getLocalVariables()
        throws ServiceException;

    /*
     * Get a list of the rule types.
     */
    public Collection getRuleTypes()
        throws ServiceException;

    /**
     * A bare null is ambiguous between this overload and getTransactionType(Integer) and must be
     * cast. Neither declares a checked exception.
     */
    public TransactionType getTransactionType(String acronym);

    /**
     * Lookup by Integer id. An int argument autoboxes to this overload, not the String one.
     */
    public TransactionType getTransactionType(Integer id);

    public Collection getRulesForQueueId(Integer queueId)
        throws ServiceException;

    /**
     * Create an estimation record and launch the estimation of the provided rules.
     *
     * @param estimateName    The name of the estimate to be performed
     * @param sampleSize      The number of records to use in the estimation
     * @param isExport        True, if the results should be exported to file, false otherwise
     * @param force           True, if files should be deleted and regenerated if they already exist
     * @param keep            True, if the temporary working dataset should be saved, false otherwise
     * @param useHistory      Whether to report by analyst or include queue/suspend info
     * @param burst           Calculate alternates or overlaps
     * @param estStatus       The status of the new estimate
     * @param detail          Include transaction detail in the estimate
     * @param intersection    Include intersection in the estimate
     * @param overlap         Include assessment of overlap in the estimate
     * @param comment         A comment for the estimate
     * @param selectedRuleIds The selected rules
     * @param start           The date on which the scored transactions should begin
     * @param end             The date on which the scored transactions should end
     * @param isSystemDate    Use system date to retrieve transaction date range
     * @param sasPath         The SAS path
     * @return The new estimate
     */
    public RuleEstimate estimate( String estimateName, int sampleSize, boolean isExport, boolean force, boolean keep, boolean useHistory,
                                               boolean burst, String estStatus, boolean detail, boolean intersection, boolean overlap,
                                               String comment, List<RuleItem> selectedRuleIds, Date start, Date end, boolean isSystemDate, String sasPath )
        throws ServiceException;

    /**
     * This overload takes the same seventeen arguments as the estimate method above, in the same
     * order, with newFileName appended last. sampleSize is a primitive int, so it can never be
     * null.
     */
    public RuleEstimate estimate( String estimateName, int sampleSize, boolean isExport, boolean force, boolean keep, boolean useHistory,
                                               boolean burst, String estStatus, boolean detail, boolean intersection, boolean overlap,
                                               String comment, List<RuleItem> selectedRuleIds, Date start, Date end, boolean isSystemDate, String sasPath, 
                                               String newFileName )
        throws ServiceException;

    /**
     * Stream the contents of the specified file to the specified output stream.
     *
     * @param fullPathName The location of the directory where the file resides (required)
     * @param reportFile   The name of the file to be streamed (required)
     * @param out          The output stream to which the file contents should be written (required)
     */
    public void streamFile( String fullPathName, String reportFile, PrintWriter out )
        throws IOException, ServiceException;
    
    /**
     * Stream the contents of the specified file to the specified output stream in spreadsheet format.
     *
     * @param fullPathName The location of the directory where the file resides (required)
     * @param reportFile   The name of the file to be streamed (required)
     * @param out          The output stream to which the file contents should be written (required)
     */
    public void streamXlsFile( String fullPathName, String reportFile, PrintWriter out )
        throws IOException, ServiceException;

    /**
     * Delete the results of the specified estimate.
     *
     * @param estimate               The estimate to delete the results for (required)
     * @param eraseWorkingDataset    True if the working directory for the estimate 
     *                               should also be cleared  (required)
     */
    public void deleteEstimate( RuleEstimate estimate, boolean eraseWorkingDataset )
        throws ServiceException, DeleteEstimateResultsFailedException;

    /**
     * Cancels the specified estimate if it is running or pending.
     *
     * @param estimate     The estimate to cancel (required)
     * 
     * @return true if the estimate was successfully canceled
     */
    public boolean cancelEstimate( RuleEstimate estimate )
        throws ServiceException;
    /**
     * Run the specified estimate report
     *
     * @param estimate        The estimate to get the report for (required)
     * @param reportId        The report to get (required)
     * @param sortBy          An optional sort string
     * @param filter          An optional snippet of SQL that will be added to the "where" portion of the main report query
     */
    public Collection getEstimateReport( RuleEstimate estimate, String reportId, String sortBy, String filter )
        throws ServiceException;

    /**
     * Get the (formatted) data for the specified query options
     *
     * @param tableName       The table for which the data is retrieved  (required)
     * @param firstRow        The row number of the table to start with (required)
     * @param lastRow         The row number of the table to end with (required)
     * @param whereClause     A snippet of SQL that will be added to the "where" portion of the main query
     * @param sortBy          An optional sort string
     * @param ensureEfficiency    The maximum number of rows
     * @param tableKey        The appropriate key for the desired table
     *
     * @return The data, formatted, taken from the required table, in the required row range
     */
    public List getTableRows( String tableName, Integer firstRow, Integer lastRow, CharSequence whereClause, String sortBy, Integer ensureEfficiency, String tableKey )
        throws ServiceException;

    /**
     * Create an excel file using the supplied input information.
     *
     * @param tenantKey       The multiorg node for the queries to operate under (required)  
     * @param filter          A snippet of SQL that will be added to the "where" portion of the main query
     * @param ensureEfficiency    The maximum number of rows to be output
     * @param tableName       The table for which the data is retrieved  (required)
     * @param destDir         The destination directory
     * @param separator       The separator
     * @return                The directory where the excel file was written.
     */
    public String createXlsFile( String tenantKey, CharSequence filter, Integer ensureEfficiency, 
                            String tableName, String destDir, String separator )
        throws ServiceException;

    /**
     * Get the number of rows in the specified table
     *
     * Use this method to get the total number of rows that would be in the result
     * set of the requested query.  This allows the calling code to properly
     * determine paging support during a subsequent call to getTableRows
     *
     * @param tableName       The table for which the data is retrieved  (required)
     * @param filter          A snippet of SQL that will be added
     *                        to the "where" portion of the main query
     * @param sortBy          An optional sort string
     * @param ensureEfficiency    The maximum number of rows
     * @param tableKey        The appropriate key for the desired table
     *
     * @return The row count for this combination of parameters
     */
    public int getTableRowCount( String tableName, CharSequence filter, String sortBy, Integer ensureEfficiency, String tableKey )
        throws ServiceException;

    /**
     * Get the where expression used for redistribution.
     */
    public String getWhereExpressionForRedistribution( String acronym, Map<String, String[]> parameterMap )
        throws ServiceException;

    public String getWhereExpressionForAlertDetails( String tranKeyAcronym, String comment )
        throws ServiceException;

    public String getWhereExpressionFromActions( String actions )
        throws ServiceException;

    /**
     * Get a where clause for drilling from an estimation to its detail rows.
     */
    public String getWhereExpressionForEstimationDrillToDetail( String estimation_type, String score_group,
                                                                String currentValue, String rowValue,
                                                                Integer colValue, String datasetName,
                                                                String observed, String action )
        throws ServiceException;

    /**
     * Get the list of metrics to be displayed for the estimation metric report.
     * 
     * @param estimationType
     * @return  A list of metrics for which a column exists in estimation summary reports
     */
    public List<String> getEstimationMetricNames( String estimationType, Map<String, String> filters, String elementString )
        throws ServiceException;

    /**
     * Get a decorated SAS Log file for a particular estimate
     *
     * @param estimateId    The estimate
     * @param directory     The directory path to the file
     *
     * @return A String that holds the entire LOG file
     */
    public String getDecoratedEstimateSasLog( Integer estimateId, String directory)
        throws ServiceException;

    /**
     * Get a SAS code file for a particular estimate
     *
     * @param estimateId    The estimate
     * @param directory     The directory path to the file
     *
     * @return A String that holds the SAS code
     */
    public String getEstimateSasCode( Integer estimateId, String directory)
        throws ServiceException;

    /**
     * Get a row range for the specified estimate
     *
     * @param estimateId     The estimate to get a range for (required)
     * @param firstRow        The row number of the table to start with (required)
     * @param lastRow         The row number of the table to end with (required)
     * @param sortBy          An optional sort string
     * @param filter          An optional remaining snippet of SQL that will be added
     *                        to the "where" portion of the main query
     */
    public List getEstimateResults( Integer estimateId, Integer firstRow, Integer lastRow, String sortBy, String filter )
        throws ServiceException;

    /**
     * Get a row range of selected columns and rows for the specified estimate
     *
     * @param estimateId     The estimate to get a range for (required)
     * @param firstRow        The row number of the table to start with (required)
     * @param lastRow         The row number of the table to end with (required)
     * @param sortBy          An optional sort string
     * @param filter          An optional remaining snippet of SQL that will be added
     *                        to the "where" portion of the main query
     * @param columnNames     required columns
     * @param rowFilter       filter for rows
     *
     * @return  selected columns in result set
     */
    public List getEstimateResults( Integer estimateId, Integer firstRow, Integer lastRow, String sortBy, String filter, Collection columnNames, String rowFilter)
        throws ServiceException;
    
    /**
     * Deploys a specified package if it can be found.
     *
     * @param packageName    The name of the package to be deployed
     *
     * @return A list of the packages that were deployed.
     */
    public List<Build> deploy(String packageName)
        throws ServiceException;

    /**
     * Set the status of a particular estimate and fetch it
     *
     * @param resultSetId      The resultSet id of the estimate that is to be set
     * @param estStatus        The new status for the requested estimate
     * @param activeBU         The active BU for the operation
     *
     * @return The estimate
     */
    public RuleEstimate setEstimateStatusAndFetch( Integer resultSetId, String estStatus, BusinessUnitItem activeBU )
        throws ServiceException;

    /**
     * Returns the appropriate estimates depending on the parameters.
     *
     * @param currUserName The currently logged in user
     * @param selectedBU   The business unit selected for the user's tenants
     *
     * @return all appropriate estimates depending on the parameters
     */
    public List getEstimates( String currUserName, BusinessUnitItem selectedBU )
        throws ServiceException;

    /**
     * Returns the appropriate estimates depending on the parameters.
     *
     * @param estIds        The id of the estimates that is to be retrieved (required)
     * @param selectedBU    The active BU for the operation
     *
     * @return all appropriate estimates depending on the parameters
     */
    public List getEstimates( List estIds, BusinessUnitItem selectedBU )
        throws ServiceException;

    /**
     * Returns the estimate counts for the specified bu.
     *
     * @param selectedBU   The business unit selected for the user's tenants
     *
     * @return A map of users and their respective estimate counts
     */
    public Map getEstimateCountsByUser( BusinessUnitItem selectedBU )
        throws ServiceException;

    /**
     * Returns the transaction history date range.
     */
    public Date[] getTransactionHistoryDateRange( boolean isSystemDate, String refreshValues )
        throws ServiceException;

    /**
     * Stores in the session an indication of whether or not a call to
     * getTransactionHistoryDateRange has already been made.
     */
    public void noteTransactionDateRangeForSession( HttpSession superSession );

    /**
     * Retrieve Rule Counts per BU for each given workflow.
     *
     * @param workflows    The workflows to be looked up (required)
     * @param selectedBU   The business unit selected for the user's tenants (required)
     */
    public Map getRuleCountsByUserForBU( Workflow[] workflows, BusinessUnitItem selectedBU )
        throws ServiceException;

	/**
	 * The no-argument form; getTenantMultiOrgNodeKey(Integer) takes a tenant id.
	 */
	public String getTenantMultiOrgNodeKey() throws ServiceException;

    public boolean getBooleanProperty( String name )
        throws ServiceException;
    
	public Map getTransactionDefinitionForAcronym( String acronym ) throws ServiceException;

    /**
     * Check for whether a property exists and fetch it.
     * 
     * @param type    The type of property to retrieve.
     * @param subType The property subtype.
     * @param name    property name
     * @param morgKey multiorgnode key  
     */
    public String getProperty( String type, String subType, String name, String morgKey ) 
        throws ServiceException;
    
    /**
     * Check for whether a property exists and fetch it.
     * 
     * @param type    The type of property to retrieve.
     * @param name    property name
     * @param morgKey multiorgnode key  
     */
    public String getProperty( String type, String name, String morgKey ) 
    	throws ServiceException;
    
    /**
     * Check for whether a property exists and fetch it.
     * 
     * @param name    property name
     */
    public String getProperty( String name ) 
		throws ServiceException;

    /**
     * Check for whether a property exists and fetch it.
     * 
     * @param type    The type of property to retrieve.
     * @param name    property name
     */
    public String getProperty( String type, String name ) 
		throws ServiceException;
    
    /**
     * Get the distinct subtypes of properties of the given type.
     * 
     * @param type    The type of property to retrieve.
     */
    public List<String> getDistinctPropertySubTypes( String type )
        throws ServiceException;

    /**
     * Check for whether a property exists and fetch it.
     * 
     * @param name         property name
     * @param defaultValue The default value, to supply when the property cannot be found.
     */
    public long getNumericProperty( String name, long defaultValue ) 
        throws ServiceException;
    
    /**
     * Get the queue identified by the given name
     *
     * @param name    The name of the queue to retrieve
     */
    public Map getQueueByName( String name)
        throws ServiceException;

    /**
     * This method declares AuthorizationException as well as ServiceException, so a caller must
     * handle both.
     */
    public boolean getListForeignBusinessUnits()
        throws AuthorizationException, ServiceException;

    public void setI18nQueueName( List queues )
        throws ServiceException;
    
    /**
     * Get all queues. 
     *
     * @return A list of all the queues 
     */
    public List getQueues()
        throws ServiceException;
    
    /**
     * Delete a file
     */
    public void deleteFile( String sourceDir, String targetDir,  boolean fileName )
        throws ServiceException;
    
    /**
     * Generate a list of Actions corresponding to the actions taken on transactions in the
     * given queue.
     *
     * @param queueId Id of the queue to get the actions for   (required)  
     */
    public Collection getActions(Integer queueId)
        throws ServiceException;
  
    
    /**
     * <P>Get a list of map-based objects.  These custom value objects are created
     * to hold a subset of information about fields in a model.</P>
     */
    public Collection<Map> getDictionary( Long modelId, List<MultiOrgNode> morgs )
    	throws ServiceException;
    
    /**
     * Get a listing of the names of the grid tabs imported to the database.
     */
    public List getGridTabNames()
    	throws ServiceException;

    /**
     * Create a rule item from the given values.
     */
    public RuleItemImpl getRuleItemFromValues( String alertTypeCode, String changedField, String action,
                                               String changedTo, String conditionFrom, String leftHandSide,
                                               String rightHandSide, String rightHandSideTo,
                                               String tranKeyName, String queueName, String effectiveDate,
                                                   String name, String comment,
                                                   int sortOrder, int ruleId )
        throws ServiceException;

    /**
     * Get a listing of the names of the lookup tables that are of the specified dataset type.
     */
    public List getRecognizedLookupListList( String datasetSubType )
        throws ServiceException;

    /**
     * Get a list of the available variables used in components such as node traits and filters.
     *  
     * @param components   List backing the definition.
     * @param variableType The type of variable to look up.
     * @param morgs        list of tenants for which the variables are desired.
     */
    public List<Map<String, Object>> getRecognizedVariableList( List<Component> components, String variableType, List<MultiOrgNode> morgs )
    	throws ServiceException;
    
    /**
     * Get the transaction table names for the rules of the given tenants.
     */
    public List<String> getTransactionTableNamesForRules( Collection<Integer> morgKeys, boolean workingEnv ) 
        throws ServiceException;

    public Map getTranIdsForMorgKey( String morgKey, Map options ) throws ServiceException;
    
    public void UNUSED_updateMorgTrans( String oldMorgKey, String newMorgKey ) throws ServiceException;

    /**
     * Get a list of the available SAS functions.
     *
     * @param category The type of function desired.
     */
    public List getRecognizedFunctionList( int category )
        throws ServiceException;


    public Map getMetadataForBuild( MultiOrgNode morg, List buildIds )
    	throws ServiceException;
    
    public Map getConsumerSegmentIds( List<MultiOrgNode> morgs );

    /**
     * @param segAcro
     * @return All the transactions that are a part of the given segment.
     */
    public Collection getSegmentTransactions( String segAcro )	
    	throws ServiceException;
    
    /**
     * The one-argument form of getResultDirectory. The two-argument form below adds directoryName.
     */
    public String getResultDirectory( String estimateName )
    	throws ServiceException;
    
    public List<String> getAlertTypeCodesWithHighlightableFirst( )
    	throws ServiceException;
 
    /**
     * Get the macro definitions.
     */
    public List getMacroDefinitions()
    	throws ServiceException;
    
    /**
     * @param testName
     * @param directoryName name of the directory within the testname directory.
     * @throws ServiceException
     */
    public String getResultDirectory( String testName, String directoryName )
		throws ServiceException;

    
    public Set UNUSED_getMonetaryTransactionIds( )
		throws ServiceException;
    
    public void addConnectionMonitorRow( String jdbcUrl, String dbUser, String dbAlias, Date lastChecked, String responseSample )
		throws ServiceException;
    
    /**
     * Get the credentials for the given database type.
     * 
     * @param dbType  the database type
     * @throws ServiceException
     */
	public Map getDatabaseCredentials( String dbType )
		throws ServiceException;

	public String getSasAccessEngineName( DAO dao )
		throws ServiceException;
	
	public Map<String, String> getRandomDigitMap( )
		throws ServiceException;
	
	/**
	 * Return information about the segment ids in use.
	 */
	public Map getSegmentUseInfo( BusinessUnitItem bu ) throws ServiceException;
	
	/**
	 * Search for variables
	 * @throws ServiceException
	 */
	public List getVariables( String name, String filteredIn, String filteredOut, Integer segId, String type, BusinessUnitItem bu )
		throws ServiceException;

	public Collection<RuleItemListEntry> getWeakDependenciesForRule( RuleItem item )
		throws ServiceException;

	public String getTrantypeDemogMapping( Object obj, RuleType type )
		throws ServiceException;
	
	/**
	 * Return a list of segment key variables
	 */
	public List<SystemVariable> getSegmentKeyVariables( List<Integer> segIds );

	/**
	 * This is the single-id counterpart of the List<Integer> overload above. A bare null is
	 * ambiguous between them and must be cast. Neither declares a checked exception.
	 */
	public List<SystemVariable> getSegmentKeyVariables( Integer segId );
	
	/**
	 * This read declares OptimisticLockException besides ServiceException.
	 */
	public ListableVariable getVariable( String name, String type, BusinessUnitItem bu )
		throws OptimisticLockException, ServiceException;
	
	public Map getUserVariableNamesMap(  )
		throws ServiceException;

	public Map<String, List<String>> getFieldValues( )
		throws ServiceException;

	public Map<String, String> getFieldValueTypes( )
		throws ServiceException;

	/**
	 * This method returns a list of user defined variable names.
	 * 
	 * @return List of String names of user defined variables
	 * @throws ServiceException 
	 */
	public List getUserVariableNamesList( boolean isLimited, boolean excludeTemp, boolean allSeg )
		throws ServiceException;
	
	/**
	 * This method returns a SAS format fragment for the user variable names.
	 * @throws ServiceException
	 */
	public String getUserVariableNamesMapping( LinkedHashMap usersVariableName, String convertedVariableName )
		throws ServiceException;
	
	/**
	 * A LinkedHashMap iterates in insertion order, and the return type commits every
	 * implementation to that order. getPerishableVariableArrayDeclarations takes the same concrete
	 * type for declaredNames, so this result can be passed to it directly.
	 */
	public LinkedHashMap getDeployableVariables( Map vars, boolean logResult, Integer testUserId )
		throws ServiceException;
	
	public String getPerishableVariableArrayDeclarations( LinkedHashMap declaredNames, boolean logResult, Integer testUserId, String arrayName )
		throws ServiceException;

	public String getLookupListDefinitionDataLines( String format, boolean toFile, boolean perishable, BusinessUnitItem bu, Map options )
		throws ServiceException;

	public List getLookupListContentsFileList( String lookupListName )
		throws ServiceException;
	
	/**
	 * Return a list of map entries representing information about lookup contents files
	 * 
	 * @throws ServiceException
	 */
	public List getLookupListContentsFilesInfo( String lookupListName, Collection lookupListContentsFiles )
		throws ServiceException;

	public Map getRegisteredLookupListFileNameMap( String lookupListName )
		throws ServiceException;

	/**
	 * A method for compiling the bad lookup list file names
	 * @throws ServiceException
	 */
	public Map getBadLookupListFileNameMap( String lookupListName, List filesToQc )
		throws ServiceException;

	/**
	 * Returns lookup list definitions.
	 * 
	 * @throws ServiceException
	 */
	public List getLookupListDefinitions( String requestedListName, boolean requestType, BusinessUnitItem bu, Map harvestModels )
		throws ServiceException;
	
	/**
	 * Return a list of lookup lists.
	 * @throws ServiceException
	 */
	public List getLookupLists( String requestedListName, String sortMode, String state, boolean associatedWithFlatFile, boolean loadByFile, BusinessUnitItem bu, Map harvestModels )
		throws ServiceException;
	
	/**
	 * The doTrim flag is what separates this overload from the seven-argument getLookupLists
	 * above.
	 */
	public List getLookupLists( String requestedListName, String sortMode, String state, boolean associatedWithFlatFile, boolean loadByFile, BusinessUnitItem bu, Map harvestModels, boolean doTrim )
		throws ServiceException;
	
	public String getWorkingRootMultiOrgNodeKey();
	
	/**
	 * Uses the specified parameters to look up a LookupList object.
	 * 
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public LookupList getLookupList( String lookupListName, String fileName, String morgKey, String mode )
		throws ServiceException, OptimisticLockException;

	/**
	 * This lookup declares OptimisticLockException besides ServiceException, like getLookupList
	 * above.
	 */
	public LookupList getLookupListContentsFileInfo( String lookupListName, String fileName )
		throws ServiceException, OptimisticLockException;

	/**
	 * lookupListNames is a single String while fileNames, focus, uniqueListNames and mappedBuKeys
	 * are arrays. Five checked exceptions must be handled.
	 */
	public void deleteLookupLists( String lookupListNames, String[] fileNames, String[] focus, String[] uniqueListNames, String[] mappedBuKeys, boolean removeFiles )
		throws ServiceException, LookupListInUseException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException;
	
	/**
	 * Create declares ten checked exceptions, including OptimisticLockException, even though it
	 * builds a new definition. Callers must handle or declare all of them.
	 */
	public void createLookupListDefinition( LookupList list )
		throws ServiceException, DuplicateLookupListNameException, DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException, BadLookupListNameException, LookupListFieldListTooLongException, LookupListDescTooLongException, OptimisticLockException, LookupListDefinitionException;

	/**
	 * startRow and numRows are primitive ints, so neither can be null. This method declares two
	 * lookup-list exceptions besides ServiceException.
	 */
	public List getLookupListContents( LookupList list, int startRow, int numRows )
		throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException;

	/**
	 * The return type is a primitive int, so there is no null result to guard against.
	 */
	public int getLookupListContentsTotalRowCount( LookupList list )
		throws ServiceException, BadLookupListContentsFileNameException;
	
	public String getLookupListColumns( LookupList inputBean )
		throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException;
	
	public List getLookupListRules( LookupList bean )
		throws ServiceException;

	/**
	 * Update declares fewer checked exceptions than createLookupListDefinition.
	 * DuplicateLookupListNameException, BadLookupListNameException and
	 * BadLookupListContentsFieldNameException are not among them.
	 */
	public void updateLookupListDefinition( LookupList list )
		throws ServiceException, LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException;
	
	public String getLookupListLocationSas( String s )
		throws ServiceException;
	
	/**
	 * The forTesting flag is what separates this overload from getLookupListLocationSas(String).
	 */
	public String getLookupListLocationSas( String s, boolean forTesting )
		throws ServiceException;

	public String getLookupListLocationWeb( String bn )
		throws ServiceException;

	public String getLookupListLocationLoader( String dsn )
		throws ServiceException;
	
	/**
	 * Load a lookup list contents file.
	 */
	public String loadLookupListContentsFile( HttpServletRequest request, String morgKey, boolean replaceExisting, boolean verifyKeys )
		throws ServiceException, BadLookupListContentsFileNameException, LookupListContentsFileExistsException, LookupListFieldListTooLongException, LookupListNonMatchingKeysException, LookupListUploadFailedException;

	/**
	 * This overload names the file directly instead of reading it from an HttpServletRequest. It
	 * declares the same checked exceptions as the request-based form.
	 */
	public String loadLookupListContentsFile( String morgKey, String fileName, boolean replace, boolean isKeyFile )
		throws ServiceException, BadLookupListContentsFileNameException, LookupListContentsFileExistsException, LookupListFieldListTooLongException, LookupListNonMatchingKeysException, LookupListUploadFailedException;
	
	/**
	 * dropData is a separate flag from the file name and path. Three checked exceptions besides
	 * ServiceException are declared.
	 */
	public void deleteLookupListContentsFile( String fileName, String filePath, boolean dropData )
		throws ServiceException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException;

	/**
	 * Assign models for the given tenant.
	 */
	public void assignMultiOrgModels( MultiOrgNode tenant )
		throws ServiceException, OptimisticLockException;

	/**
	 * Insert a new semaphore into the database
	 * @param name unique primary key
	 * @param key optional usage dependent object identification
	 * @param useType optional 
	 * @param detail optional 
	 */
	public void insertSemaphore( String name, String key, String useType, String detail )
		throws ServiceException;

	/**
	 * Update specified semaphore columns with the given values
	 * @param id the id of the semaphore being updated (required)
	 * @param state the new state (optional)
	 * @param owner the new owner (optional)
	 * @throws ServiceException
	 * @throws NoRecordsUpdatedException 
	 */
	public void updateSemaphore( String id, String state, String owner )
		throws ServiceException, NoRecordsUpdatedException;

	/**
	 * Retrieve a semaphore by id
	 * 
	 * @param id
	 * @throws ServiceException 
	 */
	public Map getSemaphore( String id )
		throws ServiceException;

	/**
	 * Get the system_of_record_id to be used for messages generated by this instance.
	 */
	public String getSystemOfRecordID(  );

	/**
	 * The Integer overload of the no-argument getTenantMultiOrgNodeKey. Both declare
	 * ServiceException.
	 */
	public String getTenantMultiOrgNodeKey( Integer tenantId )
		throws ServiceException;
	
	/**
	 * The API version this instance is running.
	 */
	public String getMessageApiVersion();
	
	public String getMigrationRuleImportInd();
	
	public List getUsedModels(  );
	
	/**
	 * Return a list of field definitions for the given field names or ids.
	 */
	public List getFieldDefinitionById( List fieldNameOrIds );
	
	/**
	 * Return the definitions of the given fields.
	 */
	public List getDefinedFields( List fieldNameOrIds, boolean activeOnly )
		throws ServiceException;

	/**
	 * Return the definitions of fields with the given name or id.
	 *
	 * @param fieldNameOrId name of field, e.g. 'tran_amt'
	 */
	public List getDefinedFields( String fieldNameOrId )
		throws ServiceException;

	/**
	 * Return the definitions of the field with the given id.
	 */
	public List getDefinedFields( Integer longId )
		throws ServiceException;

	/**
	 * This one-argument List overload sits beside getDefinedFields(List, boolean), (String),
	 * (Integer) and (Set<String>). Java picks the overload from the argument's static type: a
	 * Set-typed argument reaches the Set version, which returns List<Map<String, String>>, and a
	 * List-typed argument lands here. A bare null is ambiguous among these overloads and must be
	 * cast.
	 */
	public List getDefinedFields( List namesOrIds )
		throws ServiceException;
	
	/**
	 * Find the requested fields and return a list of map entries with all the values.
	 */
	public List<Map<String, String>> getDefinedFields( Set<String> fieldNameOrIds )
		throws ServiceException;
	
	public void deleteVariables( String[] names, String[] type, String[] morgKeys, BusinessUnitItem bu )
		throws OptimisticLockException, VariableInUseException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

	/**
	 * The dom4j Document returned here is the parameter type of importVariables, so the two calls
	 * chain directly. Both declare IOException as well as ServiceException.
	 */
	public Document parseExportedData( InputStream xmlDataStream )
        throws ServiceException, IOException;

	/**
	 * This method takes a Document such as the one produced by parseExportedData and declares
	 * IOException besides ServiceException.
	 */
	public Map<String, Set<String>> importVariables( Document doc )
        throws ServiceException, IOException;	
	
	/**
	 * This overload returns its output as a String. The overload below writes into a
	 * caller-supplied dom4j Element and returns nothing.
	 */
	public String exportVariables( String[] exportVarIds, BusinessUnitItem bu )
		throws ServiceException;

	/**
	 * Output goes into exportEl, which the caller owns. The Set parameter type means each
	 * RuleVariable is passed at most once by equals.
	 */
	public void exportVariables( Element exportEl, Set<RuleVariable> vars )
		throws ServiceException;
	
	public Segment getSegmentFromAcronym( String acro );
	
	public List getUserSegments( List ids );	
		
	/**
	 * Returns all UserSegments that have a tenant relationship with one of the passed in MultiOrgNodes
	 * @param rootNodes - root/primary tenants to be used for getting related tenant segments
	 */
	public List getUserSegmentsForTenants( List<MultiOrgNode> rootNodes ) throws ServiceException;
	
	/**
	 * The uniquifyMorgs flag is what separates this overload from saveSegment(UserSegment) below.
	 */
	public void saveSegment( UserSegment seg, boolean uniquifyMorgs )
		throws SegmentNotAvailableException, ServiceException;

	/**
	 * This overload declares the same checked exceptions as the two-argument saveSegment.
	 */
	public void saveSegment( UserSegment seg )
		throws SegmentNotAvailableException, ServiceException;

	/**
	 * The version arrives as a String here, while getUserSegment(String, Integer) takes it as an
	 * Integer. A caller moving a version between the two must convert it.
	 */
	public void deleteSegment( String id, String version )
		throws SegmentNotAvailableException, OptimisticLockException, ServiceException;

	/**
	 * Even this read declares OptimisticLockException, so a caller cannot treat fetching a segment
	 * as exception-free.
	 */
	public UserSegment getUserSegment( Integer id )
		throws ServiceException, OptimisticLockException;

	/**
	 * Lookup by a String id plus an Integer version. Passing null as version compiles because the
	 * parameter is boxed.
	 */
	public UserSegment getUserSegment( String id, Integer version )
		throws ServiceException, OptimisticLockException;

	public List getKeyFields( )
        throws ServiceException;

	public Collection<Long> getMatchingUserVarFieldIdsForTenants( List<MultiOrgNode> usableTenants  )
        throws ServiceException;
	
	public Collection<Long> getMatchingUserVarSegmentIdsForTenants( List<MultiOrgNode> usableTenants  )
        throws ServiceException;

	
	public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException;

	/**
	 * A bare null argument to getUsableTenantNodes does not compile. The String, MultiOrgNode,
	 * List and Set overloads all accept null and none is more specific than the others, so a
	 * caller passing null must cast it to the intended parameter type.
	 */
	public List<MultiOrgNode> getUsableTenantNodes(String tenantKey) throws ServiceException;
	
	public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode contextTenantKeys) throws ServiceException;

    public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> contextTenantKeys) throws ServiceException;

	public List<MultiOrgNode> getUsableTenantNodes(Set<String> contextTenantKey) throws ServiceException;

	public MultiOrgNode getUsableTenantNode() throws ServiceException;
	
	/**
	 * A bare null is ambiguous between this overload and the Set<String> one below, so a caller
	 * must cast it to String or Set<String>.
	 */
	public MultiOrgNode getUsableTenantNode(String contextTenantKeys) throws ServiceException;
	
	public MultiOrgNode getUsableTenantNode(Set<String> contextTenantKey) throws ServiceException;
	
	/**
	 * type is a primitive int while segId is a boxed Integer, so only segId can be passed as null.
	 */
	public ListableVariable addVariable( String word, int type, String sas, String note, Integer segId )
		throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

	/**
	 * The two-argument form declares the same checked exceptions as the five-argument addVariable.
	 */
	public ListableVariable addVariable( String note, Integer segId )
		throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

	/**
	 * This method declares fourteen checked exceptions, and a caller must catch or declare each
	 * one it does not already cover through a supertype. If any of them extends ServiceException,
	 * a catch of ServiceException must come after the catch for that subtype, or the later catch
	 * will not compile.
	 */
	public int saveVariable( UserVariable var, String name )
		throws OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException, BadUserVariableNameException, VariableInUseException, UnlikelyUserVariableException, VariableAlreadyDeployedException, BadUserVariableNumericValueException, UserVariableValueTooLongException, UserVariableDescTooLongException, BadOperationException, SegmentNotAvailableException, ServiceException, ModelingVariableInUseException;

	/**
	 * This method returns a primitive int and declares no checked exception.
	 */
	public int getUserSegmentHeaderSize( );
	
	/**
	 * This method returns a primitive int and declares no checked exception.
	 */
	public int getMaxUserSegmentLength( );
	
	public List getAvailableSegmentPrefixChars( String type, Integer id )
		throws ServiceException;
	
	/**
	 * Test the given rule.
	 */
	public RuleTestBuilder testRule( RuleItemImpl ruleText,
            Date rootTranDate,
            Date dueDate,
            String context,
            String workflowName,
            String whereExpression,
            boolean setUp,
            boolean tearDown,
            String enableTesting,
            String envid )
		throws ServiceException;
	
	/**
	 * Get the length of an existing monitor table 
	 * @param monitorKey
	 * @param zid
	 */
	public int getMonitorRecordingSize( String monitorKey, String zid )
		throws ServiceException;
	
	/**
	 * Get a directory name that is safe to use.
	 * @param str
	 */
	public String getSafeDirectoryName( String str );
	
	/**
	 * Get the build version string.
	 */
	public String getCvsBuildVersion(  );
	
	public String getI18nSafeString( String key, String locale )
		throws ServiceException;
	
	/**
	 * offset and numMax are primitive ints, and desc is a primitive boolean, so none of them can
	 * be null.
	 */
	public List getMonitorRecording( String table, String mode, String columns, String sortBy, String whereClause, String zid, int offset, int numMax, boolean desc )
		throws ServiceException;

	/**
	 * This method declares no checked exception. A String[] result can be iterated without a
	 * ServiceException handler.
	 */
	public String[] getDirList( String dirNameOrFullPath, String filter, String sortBy );

	/**
	 * This overload adds a working directory to the two-argument form below.
	 * OperatingSystemCommandFailedException is declared separately from ServiceException, so a
	 * caller must handle it too unless the types are related.
	 */
	public String runOperatingSystemCommand( String commandAndParameters, int timeout, String directory )
		throws ServiceException, OperatingSystemCommandFailedException;

	/**
	 * This overload declares the same two checked exceptions as the three-argument form. timeout
	 * is a primitive int, so it cannot be null.
	 */
	public String runOperatingSystemCommand( String commandAndParameters, int timeout )
		throws ServiceException, OperatingSystemCommandFailedException;
	
	/**
	 * Add a row built from the given entry to a CSV file.
	 */
	public FileWriter addToCsv( String fullFilePath, String elementKey, Map entryMap, String[] columnNames, boolean resetFile, FileWriter closethem, boolean hashForClosure )
		throws ServiceException;
	
	/**
	 * This overload is chosen over the List form below by the static type of the third argument.
	 * Raw Map and List types accept any element types at compile time.
	 */
	public FileWriter addToCsv( String fullFilePath, String elementKey, Map entryMap, String[] columnNames )
		throws ServiceException;

	/**
	 * The List form takes many entries where the Map form takes one entryMap. Both return a
	 * FileWriter.
	 */
	public FileWriter addToCsv( String fullFilePath, String elementKey, List entries, String[] columnNames )
		throws ServiceException;
	
	/**
	 * Get the format data for the given format names.
	 * 
	 * @return the format data
	 */
	public Map<String, String> getWebAppFormats( Set formatNames  )
		throws ServiceException;
	
	/**
	 * @param mappingDefinitions
	 * @throws ServiceException
	 */
	public Map<String, AlertType> getAlertTypeInfo( List<String> mappingDefinitions )
			throws ServiceException;

	public String getHighlightAlertTypeCode() throws ServiceException;

	/**
	 * Get the where clause piece for the given alert type and verdict.
	 * 
	 * @param alertTypeCode
	 * @param alertVerdict
	 * @throws ServiceException
	 */
	public String getHighlightWhereClauseVerdict( String alertTypeCode, String alertVerdict  )
			throws ServiceException;
	
	/**
	 * This method declares ApplicationException rather than ServiceException, so a caller's
	 * existing ServiceException handling does not satisfy it unless the types are related.
	 */
	public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest request, String totalColumnNames, Integer start,
			String sortBy) throws ApplicationException;

	/**
	 * This method declares ApplicationException like loadPageFromTable, not ServiceException.
	 */
	public RuleTestRaptorImpl loadParms(HttpServletRequest request) throws ApplicationException;
	
	public int getUserVariableSegmentCount() throws ServiceException;
	
	/**
	 * Results go into the caller-supplied detailRowColumnNames Set, which the caller owns. Set
	 * semantics keep each column name at most once.
	 */
	public void loadColumnNamesForDetailRows(HttpServletRequest request, String string,
			String string2, String segmentAcronym, Set<String> detailRowColumnNames, String effectiveUserName ) throws ServiceException;

	public List<Component> getComponentsFromFieldValuePairs( String watchVariables );

	/**
	 * The return type is a boxed Integer. Assigning the result to an int unboxes it, which throws
	 * NullPointerException if null comes back.
	 */
	public Integer getMaxHighlightLinkExpressionLength() throws ServiceException;
	
	/**
	 * The return type is a boxed Integer. Unboxing a null result into an int throws
	 * NullPointerException.
	 */
	public Integer getVnnMaxDataLength() throws ServiceException;

	public List getCallResults() throws ServiceException;

	/**
	 * This method has no public modifier, but interface methods are implicitly public, so it is
	 * callable like the rest. It declares no checked exception and returns a primitive int.
	 */
	int getIntegerSafely(Object id, int ifnull);
	
	public List getTestwareData( String source );
	
	/**
	 * Check that the current user has the given privilege.
	 * 
	 * @param privilege
	 * @param operation
	 */
	public void checkForPrivilege( String privilege, String operation ) throws AuthorizationException;
	
	/**
	 * This is the non-throwing counterpart to checkForPrivilege. It declares no checked exception,
	 * so a missing privilege shows up only as a false return and the caller decides whether to
	 * stop.
	 */
	public boolean hasPrivilege( String privilege );
	
	public void getValuesToPreventLandlordEstimation( HttpServletRequest request, BusinessUnitItem bu );

	public List<DeploymentPackage> getDeploymentList() throws ServiceException;

	/**
	 * buildId is a boxed Long, so null compiles.
	 */
	public DeploymentPackage getDeploymentInfo( String packageName, Long buildId ) throws ServiceException;
	
	/**
	 * isDirectory is a primitive boolean, so it cannot be null.
	 */
	public void createDirectoryViaSAS( String parm, boolean isDirectory ) throws ServiceException;
}
