/*
 * Declares the service contract for a credit-fraud rules application: multi-org nodes and models,
 * rule estimates and their reports, lookup lists and their contents files, user variables and
 * segments, deployments, configuration properties, operating system commands and CSV output.
 * Callers pass plain values, domain objects, servlet requests or sessions, and get back domain
 * objects, strings or collections, many of them raw so that callers cast the elements themselves.
 * Most methods declare ServiceException, and several add domain exception types that a caller can
 * catch one by one. The type holds no instance state; its only fields are two file-extension
 * constants, and it nests the MacroBehavior enum that getMacroBehavior returns.
 */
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
import com.ralnoro.finserv.creditfraud.rules.domain.MaxUserSegmentCounts;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;

public interface RulesService extends RulesServiceCommon {

  /**
   * getNode and getNodeByKey take the same single String and return the same type; they are
   * separate methods, not overloads, so each call site names the one it wants.
   */
  public MultiOrgNode getNode(String nodeKey) throws ServiceException;

  public MultiOrgNode getNodeByKey(String nodeKey) throws ServiceException;

  /**
   * getModel has three overloads: by Integer id, by String name, and by node plus name. A bare
   * getModel(null) does not compile, because both the Integer and String forms match; cast the
   * null to choose one.
   */
  public Model getModel(Integer modelInfoId) throws ServiceException;

  /**
   * Declares no checked exception and returns a raw List, so assigning the result to a typed List
   * gives an unchecked-conversion warning.
   */
  public List getMultiOrgTranTypes();

  public Model getModel(String modelName) throws ServiceException;

  public Collection getChildNodes(MultiOrgNode node) throws ServiceException;

  public Model getModel(MultiOrgNode node, String modelName) throws ServiceException;

  /**
   * Returns nothing, so ServiceException is the only declared way for it to report a failure.
   */
  public void setModel(MultiOrgNode node, Model model, String modelPrefix) throws ServiceException;

  /**
   * @param inputFileName possibly path including file name
   */
  Model importModel(String inputFileName) throws ServiceException;

  public Collection getAllModels() throws ServiceException;

  /**
   * Unlike most list getters here, getBatchKeysWrapped and getBatchHeaderTrailerExpressions return
   * List<String>, so their elements need no cast.
   */
  public List<String> getBatchKeysWrapped() throws ServiceException;

  public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

  public Collection getActiveModels() throws ServiceException;

  public Collection getLocalVariables() throws ServiceException;

  public Collection getRuleTypes() throws ServiceException;

  /**
   * Declares no checked exception; the parameter is an Integer, so the signature also accepts
   * null.
   */
  public TransactionDefinition getTransactionType(Integer transactionTypeId);

  @Override
  public Collection getRulesForQueueId(Integer queueId) throws ServiceException;

  /**
   * Takes 18 parameters, nine of them booleans and five of those adjacent. The compiler cannot
   * catch two swapped booleans, so arguments must follow the declared order exactly.
   */
  public RuleEstimate estimate(String queueDisplayName, int type, boolean isOverlapOnPopulation,
          boolean isExclude, boolean isDateRange, boolean isCustomDates, boolean compareAlerts,
          String monitorKey, boolean spanBuild, boolean isPerferred, boolean isFullNtile,
          String description, List<RuleItem> ruleList, Date beforeDate, Date afterDate,
          boolean isActive, String user, Long id)
          throws ServiceException;

  /**
   * Same as the overload above, with a String runWorkflow inserted between user and id, giving 19
   * parameters. A call with 19 arguments binds here and a call with 18 binds above.
   */
  public RuleEstimate estimate(String queueDisplayName, int type, boolean isOverlapOnPopulation,
          boolean isExclude, boolean isDateRange, boolean isCustomDates, boolean compareAlerts,
          String monitorKey, boolean spanBuild, boolean isPerferred, boolean isFullNtile,
          String description, List<RuleItem> ruleList, Date beforeDate, Date afterDate,
          boolean isActive, String user, String runWorkflow, Long id)
          throws ServiceException;

  /**
   * streamFile and streamXlsFile write into a PrintWriter that the caller supplies. Both declare
   * IOException as well as ServiceException, so a write failure can be caught apart from a service
   * failure.
   */
  public void streamFile(String recordingKey, String logLevel, PrintWriter out)
          throws IOException, ServiceException;

  public void streamXlsFile(String recordingKey, String logLevel, PrintWriter out)
          throws IOException, ServiceException;

  /**
   * Declares DeleteEstimateResultsFailedException next to ServiceException, so a caller can handle
   * a failed deletion of results in its own catch block.
   */
  public void deleteEstimate(RuleEstimate estimateInfo, boolean mustDelete)
          throws ServiceException, DeleteEstimateResultsFailedException;

  /**
   * Returns a boolean rather than void, so the caller gets an outcome back from the return value
   * as well as through ServiceException.
   */
  public boolean cancelEstimate(RuleEstimate estimateInfo)
          throws ServiceException;

  public Collection getEstimateReport(RuleEstimate monitorInfo, String historicalDateField,
          String defaultValue, String metricType)
          throws ServiceException;

  /**
   * The result parameter is a CharSequence, so a String, StringBuilder or StringBuffer can be
   * passed without converting it first.
   */
  public List getTableRows(String dataSourceName, Integer tableIdentifier, Integer databaseType,
          CharSequence result, String resultTransactionList, Integer top, String sortingField)
          throws ServiceException;

  /**
   * Returns a String and takes the same recordingKey parameter as streamXlsFile, so both can be
   * driven by one key value.
   */
  public String createXlsFile(String recordingKey, CharSequence unusedParm, Integer deleteRecords,
          String randomPrefix, String filePath, String initialized)
          throws ServiceException;

  /**
   * Returns a primitive int, so it cannot signal absence with null; failures come through
   * ServiceException.
   */
  public int getTableRowCount(String dataSourceName, CharSequence tableIdentifier, String nullableChars, Integer sortingField, String outputFileName)
          throws ServiceException;

  /**
   * Takes parameters as Map<String, String[]>, the same shape as
   * HttpServletRequest.getParameterMap, so a request's parameter map can be passed to it directly.
   */
  public String getWhereExpressionForRedistribution(String whereClause, Map<String, String[]> parametersMap)
          throws ServiceException;

  public String getWhereExpressionForAlertDetails(String transactionId, String postedDate)
          throws ServiceException;

  public String getWhereExpressionFromActions(String recommencedCommand)
          throws ServiceException;

  /**
   * Takes eight parameters, seven of them Strings, so a positional mix-up among those seven still
   * compiles.
   */
  public String getWhereExpressionForEstimationDrillToDetail(String whereClause, String memoLine, String segmentName, String transactionSource, Integer databaseType,
          String recordingKey, String historicalDecile, String afterDateText)
          throws ServiceException;

  /**
   * Takes its parameters as Map<String, String>, one value per key, unlike the String[] values
   * taken by getWhereExpressionForRedistribution.
   */
  public List<String> getEstimationMetricNames(String recordingKey, Map<String, String> parametersMap, String metricType)
          throws ServiceException;

  public String getDecoratedEstimateSasLog(Integer estimateId, String requestedTabName)
          throws ServiceException;

  public String getEstimateSasCode(Integer unusedParm1, String unusedParm2)
          throws ServiceException;

  /**
   * getEstimateResults has two overloads, with five and seven parameters; only the seven-parameter
   * form takes a raw Collection. Both return a raw List.
   */
  public List getEstimateResults(Integer dbRecordId, Integer monitorThreshold, Integer parentRowCount, String history, String countDate)
          throws ServiceException;

  public List getEstimateResults(Integer top, Integer deleteRecords, Integer parentRowCount, String dateColumn, String defaultValue, Collection resultList, String sentOn)
          throws ServiceException;

  /**
   * Returns List<Build>, one of the few typed lists in this interface.
   */
  public List<Build> deploy(String userNamespace) throws ServiceException;

  public RuleEstimate setEstimateStatusAndFetch(Integer dbRecordId, String requestedDatabase, BusinessUnitItem requestedAttributesConfigKey) throws ServiceException;

  /**
   * The two getEstimates overloads differ only in their first parameter, a String or a raw List;
   * getEstimates(null, unit) is ambiguous and needs a cast.
   */
  public List getEstimates(String topN, BusinessUnitItem databaseType) throws ServiceException;

  public List getEstimates(List tableIdentifier, BusinessUnitItem databaseType) throws ServiceException;

  public Map getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException;

  /**
   * Returns a Date array whose length the signature does not fix, so a caller checks the length
   * before indexing it.
   */
  public Date[] getTransactionHistoryDateRange(String transactionStart) throws ServiceException;

  /**
   * Declares no checked exception, so any failure in it reaches callers only as an unchecked
   * exception.
   */
  public void noteTransactionDateRangeForSession(HttpSession session);

  public Map getRuleCountsByUserForBU(Workflow[] workflowList, BusinessUnitItem queueName) throws ServiceException;

  /**
   * Has a no-argument form here and an Integer form further down; they are chosen by argument
   * count.
   */
  public String getTenantMultiOrgNodeKey() throws ServiceException;

  /**
   * getBooleanProperty returns a primitive boolean, and getNumericProperty below returns a
   * primitive long and takes a second long argument.
   */
  public boolean getBooleanProperty(String deploy) throws ServiceException;

  public Map getTransactionDefinitionForAcronym(String systemNameAcronym) throws ServiceException;

  /**
   * getProperty has four overloads that take one, two, three or four Strings, each returning a
   * String. The overload is chosen by argument count alone, so adding or removing an argument
   * silently switches to a different lookup.
   */
  public String getProperty(String maxVarcharLength, String fieldsInputStreamByteBuffer, String buttonDisplayName) throws ServiceException;

  public String getProperty(String ruleName, String unusedParm1, String functionLibraryName, String expressionCode) throws ServiceException;

  public String getProperty(String templateCode) throws ServiceException;

  public String getProperty(String tableName, String siteBadgeCss) throws ServiceException;

  public List<String> getDistinctPropertySubTypes(String propertyType) throws ServiceException;

  public long getNumericProperty(String listType, long externalTimestampAllowance) throws ServiceException;

  public Map getQueueByName(String tableIdentifier) throws ServiceException;

  /**
   * Takes a raw List and returns nothing.
   */
  public void setI18nQueueName(List queueNames) throws ServiceException;

  public List getQueues() throws ServiceException;

  public void deleteFile(String referencePath, String cacheInfoKey, boolean deleteResults)
          throws ServiceException;

  public Collection getActions(Integer idParts) throws ServiceException;

  /**
   * Returns a typed Collection whose elements are raw Maps, so keys and values still need casts.
   */
  public Collection<Map> getDictionary(Long transactionTypeId, List<MultiOrgNode> multiOrgNodeList) throws ServiceException;

  public List getGridTabNames() throws ServiceException;

  /**
   * Takes thirteen Strings followed by two ints, 15 parameters in all, and returns the concrete
   * RuleItemImpl rather than RuleItem.
   */
  public RuleItemImpl getRuleItemFromValues(String ruleName, String transactionTypeCode, String segmentName, String valuesInputStream,
          String connectionOwner, String systemNameAcronym, String timestampFormat, String serverForm, String ruleExpressionHeading, String allowedCharacters,
          String notificationCode, String threadPool, String executionFlow, int form, int tableName)
          throws ServiceException;

  /**
   * Returns an Integer and declares no checked exception.
   */
  public Integer getRuleTypeId(String ruleTypeCode);

  public List getRecognizedLookupListList(String filePath) throws ServiceException;

  /**
   * Returns List<Map<String, Object>>, so each value needs a cast to its real type.
   */
  public List<Map<String, Object>> getRecognizedVariableList(List<Component> columnInfo, String parentId, List<MultiOrgNode> multiOrgNodeList) throws ServiceException;

  public List<String> getTransactionTableNamesForRules(Collection<RuleItem> ruleItems) throws ServiceException;

  public Integer getCompareRuleTransactionComponents(Integer monitorThreshold, String yearMonthStr) throws ServiceException;

  public Map getTranIdsForMorgKey(String ruleTypeCode, Map multiOrgNode) throws ServiceException;

  public void UNUSED_updateMorgTrans(String connectionPassword, String memoLine) throws ServiceException;

  public List getRecognizedFunctionList(int entityId) throws ServiceException;

  /**
   * Takes a node and a raw List of selected ids and returns a raw Map.
   */
  public Map getMetadataForBuild(MultiOrgNode connectionUserId, List selectedIds)
          throws ServiceException;

  /**
   * Declares no checked exception, unlike the neighbouring segment and result methods.
   */
  public Map getConsumerSegmentIds(List<MultiOrgNode> responseFiles);

  public Collection getSegmentTransactions(String dbParams) throws ServiceException;

  /**
   * getResultDirectory has a one-String form here and a two-String form below.
   */
  public String getResultDirectory(String whereClause) throws ServiceException;

  public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException;

  /**
   * getIsOseAlertOK declares ServiceException, while getIsQueuedResponseMacroInOseRule declares
   * none and takes a Map<String, Object>.
   */
  public boolean getIsOseAlertOK() throws ServiceException;

  public boolean getIsQueuedResponseMacroInOseRule(Map<String, Object> column);

  /**
   * Returns a MacroBehavior, the enum nested at the end of this interface. The Integer and Boolean
   * parameters are boxed types, so the signature accepts null for either.
   */
  public MacroBehavior getMacroBehavior(String parametersMap, Integer transactionType, Boolean transactionYearMonth) throws ServiceException;

  public List getMacroDefinitions() throws ServiceException;

  public String getResultDirectory(String tableIdentifier, String transactionInfo)
          throws ServiceException;

  public Set UNUSED_getMonetaryTransactionIds() throws ServiceException;

  /**
   * Takes a Date in fourth position among Strings; it returns nothing, so failures come only
   * through ServiceException.
   */
  public void addConnectionMonitorRow(String requestedValue, String dataSource, String displayValue, Date dataTypeCode, String enumDefinition)
          throws ServiceException;

  /**
   * getDatabaseCredentials and getSasAccessEngineName take the nested
   * RulesConstants.TransactionSource type, so only values of that type compile as their argument.
   */
  public Map getDatabaseCredentials(RulesConstants.TransactionSource multiOrgNode) throws ServiceException;

  public String getSasAccessEngineName(RulesConstants.TransactionSource dbStatus) throws ServiceException;

  /**
   * getRandomDigitMap returns a typed Map<String, String>, while getRandomDigitList returns a raw
   * List.
   */
  public Map<String, String> getRandomDigitMap() throws ServiceException;

  public List getRandomDigitList() throws ServiceException;

  public Map getSegmentUseInfo(BusinessUnitItem projectUrl) throws ServiceException;

  public List getVariables(String programId, String justificationCodes, String string2, Integer id, String recordingKey, BusinessUnitItem monitorThreshold)
          throws ServiceException;

  /**
   * Returns Collection<RuleItemListEntry> for one RuleItem.
   */
  public Collection<RuleItemListEntry> getWeakDependenciesForRule(RuleItem ruleItem) throws ServiceException;

  public String getTrantypeDemogMapping(Object jobResubmitRestart, RuleType parentId) throws ServiceException;

  /**
   * getSegmentKeyVariables has an Integer overload and a List<Integer> overload, neither declaring
   * a checked exception; a bare null argument is ambiguous between them.
   */
  public List<SystemVariable> getSegmentKeyVariables(Integer multiOrgNodeKey);

  public List<SystemVariable> getSegmentKeyVariables(List<Integer> templateCode);

  /**
   * Declares OptimisticLockException as well as ServiceException, so a caller of this read handles
   * both.
   */
  public ListableVariable getVariable(String url, String templateCategoryCode, BusinessUnitItem parentId)
          throws OptimisticLockException, ServiceException;

  public Map getUserVariableNamesMap() throws ServiceException;

  public Map<String, List<String>> getFieldValues(Long entityId) throws ServiceException;

  public Map<String, String> getFieldValueTypes() throws ServiceException;

  /**
   * Takes three booleans in a row; the compiler cannot catch a swap among them.
   */
  public List getUserVariableNamesList(boolean table, boolean workerHostName, boolean statusCode) throws ServiceException;

  public String getUserVariableNamesMapping(LinkedHashMap mergeSourcePath, String templateName) throws ServiceException;

  /**
   * Returns the concrete LinkedHashMap, which keeps insertion order, so iterating over the result
   * follows the order in which entries were put in. getPerishableVariableArrayDeclarations takes
   * the same type.
   */
  public LinkedHashMap getDeployableVariables(Map oseAlertDecisionList, boolean parentId, Integer typeNames)
          throws ServiceException;

  public String getPerishableVariableArrayDeclarations(LinkedHashMap filePath, boolean responseXml, Integer whereClause, String oseAlertDecisionList)
          throws ServiceException;

  public String getLookupListDefinitionDataLines(String appAuthToken, boolean orderBy, boolean returnedType, BusinessUnitItem userNamespace, Map recordingKey)
          throws ServiceException;

  public List getLookupListContentsFileList(String errorMsg) throws ServiceException;

  public List getLookupListContentsFilesInfo(String responseFilesWithErrors, Collection templateContentFileIds) throws ServiceException;

  public Map getRegisteredLookupListFileNameMap(String errorMsg) throws ServiceException;

  public Map getBadLookupListFileNameMap(String lookupListContentsList, List recordingKey)
          throws ServiceException;

  /**
   * Takes a boolean, a BusinessUnitItem and a raw Map after the String, the same trailing pattern
   * used by getLookupListDefinitionDataLines.
   */
  public List getLookupListDefinitions(String predicate, boolean returnedType, BusinessUnitItem userNamespace, Map errorDetail)
          throws ServiceException;

  /**
   * getLookupLists has a seven-parameter form and an eight-parameter form that adds a trailing
   * boolean; the argument count picks the overload.
   */
  public List getLookupLists(String ruleName, String functionLibraryName, String ruleExpression, boolean isPackageRefresh, boolean sourceUrl, BusinessUnitItem connectionPassword, Map userId)
          throws ServiceException;

  public List getLookupLists(String processId, String userId, String errorCode, boolean prettyPrint, boolean isDependent, BusinessUnitItem condition, Map orderBy, boolean textIndent)
          throws ServiceException;

  public String getWorkingRootMultiOrgNodeKey();

  /**
   * Declares OptimisticLockException alongside ServiceException.
   */
  public LookupList getLookupList(String programId, String sasOptions, String sourcePath, String statementBlockName)
          throws ServiceException, OptimisticLockException;

  public MaxUserSegmentCounts getMaxUserSegmentCounts() throws ServiceException;

  public LookupList getLookupListContentsFileInfo(String attrIDList, String nameSpace)
          throws ServiceException, OptimisticLockException;

  /**
   * Takes one String, four parallel String arrays and a boolean, and declares five exception
   * types, including LookupListInUseException and LookupListIndsDeployedException.
   */
  public void deleteLookupLists(String appAuthToken, String[] valuesArray, String[] connectionPassword, String[] errorCode, String[] authToken, boolean vendorResponseList)
          throws ServiceException, LookupListInUseException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException;

  /**
   * Declares ten exception types, among them duplicate-name, duplicate-input-dataset, bad-name and
   * too-long failures, so a caller can react to each in its own catch block.
   */
  public void createLookupListDefinition(LookupList main) throws ServiceException, DuplicateLookupListNameException, DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException, BadLookupListNameException, LookupListFieldListTooLongException, LookupListDescTooLongException, OptimisticLockException, LookupListDefinitionException;

  /**
   * Takes the LookupList followed by two ints; the compiler cannot catch the two ints being
   * swapped.
   */
  public List getLookupListContents(LookupList elementValue, int databaseType, int urlName) throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException;

  /**
   * Returns a primitive int, so there is no null result; a bad contents file name has its own
   * declared exception.
   */
  public int getLookupListContentsTotalRowCount(LookupList main) throws ServiceException, BadLookupListContentsFileNameException;

  public String getLookupListColumns(LookupList main) throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException;

  public List getLookupListRules(LookupList main) throws ServiceException;

  /**
   * Declares five exception types. Unlike createLookupListDefinition, it does not declare the
   * duplicate-name or bad-name exceptions.
   */
  public void updateLookupListDefinition(LookupList userId) throws ServiceException, LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException;

  /**
   * getLookupListLocationSas has a one-String form and a String-plus-boolean form; the Web and
   * Loader location methods each take a single String.
   */
  public String getLookupListLocationSas(String userId) throws ServiceException;

  public String getLookupListLocationSas(String lookupListContentsList, boolean searchIndicator) throws ServiceException;

  public String getLookupListLocationWeb(String lookupListName) throws ServiceException;

  public String getLookupListLocationLoader(String uploadDirectory) throws ServiceException;

  /**
   * loadLookupListContentsFile has an HttpServletRequest form and a String form with the same six
   * declared exceptions, both returning a String. A bare null first argument is ambiguous between
   * them.
   */
  public String loadLookupListContentsFile(HttpServletRequest lookupListName, String attachmentFileName, boolean list, boolean movePrimaryResponseFile) throws ServiceException, BadLookupListContentsFileNameException, LookupListContentsFileExistsException, LookupListFieldListTooLongException, LookupListNonMatchingKeysException, LookupListUploadFailedException;

  public String loadLookupListContentsFile(String lookupListName, String attachmentFileName, boolean oseRuleActionList, boolean replaceObject) throws ServiceException, BadLookupListContentsFileNameException, LookupListContentsFileExistsException, LookupListFieldListTooLongException, LookupListNonMatchingKeysException, LookupListUploadFailedException;

  /**
   * Declares four exception types: three of those declared by deleteLookupLists, plus
   * ServiceException, but not LookupListInUseException.
   */
  public void deleteLookupListContentsFile(String parameters, String directoryKeys, boolean topAuthCode) throws ServiceException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException;

  /**
   * getLookupListFormatStmt is overloaded with and without a trailing boolean.
   */
  public String getLookupListFormatStmt(LookupList processFlag) throws ServiceException;

  public String getLookupListFormatStmt(LookupList rootTransactionAdapter, boolean topActionCode) throws ServiceException;

  public void assignMultiOrgModels(MultiOrgNode dbMultiOrgNode) throws ServiceException, OptimisticLockException;

  /**
   * insertSemaphore declares only ServiceException; updateSemaphore below is the only method here
   * that also declares NoRecordsUpdatedException, and getSemaphore returns a raw Map.
   */
  public void insertSemaphore(String name, String tenantName, String templateCode, String originatingProcessId) throws ServiceException;

  public void updateSemaphore(String name, String tenantName, String errorDetail)
          throws ServiceException, NoRecordsUpdatedException;

  public Map getSemaphore(String name) throws ServiceException;

  /**
   * Here and in the next three String getters, no checked exception is declared.
   */
  public String getSystemOfRecordID();

  public String getTenantMultiOrgNodeKey(Integer monitorThreshold) throws ServiceException;

  public String getMessageApiVersion();

  public String getMigrationRuleImportInd();

  /**
   * getUsedModels and getFieldDefinitionById declare no checked exception and deal only in raw
   * Lists.
   */
  public List getUsedModels(MultiOrgNode errorMsg);

  public List getFieldDefinitionById(List timestamp);

  public List getDefinedSegments(String[] fieldsInputStreamByteBuffer) throws ServiceException;

  /**
   * getDefinedFields has five overloads: List plus boolean, String[], Integer, List, and
   * Set<String>. Only the Set form returns a typed List<Map<String, String>>. A bare
   * getDefinedFields(null) is ambiguous.
   */
  public List getDefinedFields(List eventKey, boolean variableIdList) throws ServiceException;

  public List getDefinedFields(String[] outputStreamKey) throws ServiceException;

  public List getDefinedFields(Integer batchNumber) throws ServiceException;

  public List getDefinedFields(List connectionPassword) throws ServiceException;

  public List<Map<String, String>> getDefinedFields(Set<String> requestedProductTypes) throws ServiceException;

  /**
   * Takes three parallel String arrays and a BusinessUnitItem, and declares six exception types,
   * including VariableInUseException and SegmentNotAvailableException.
   */
  public void deleteVariables(String[] valuesArray, String[] templateCategoryId, String[] sourcePath, BusinessUnitItem userId)
          throws OptimisticLockException, VariableInUseException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

  /**
   * parseExportedData turns an InputStream into a dom4j Document, which is the input type
   * importVariables takes, so an import reads the stream first and then passes the Document on.
   * Both declare IOException.
   */
  public Document parseExportedData(InputStream requestedProductType) throws ServiceException, IOException;

  public Map<String, Set<String>> importVariables(Document topRecordId) throws ServiceException, IOException;

  /**
   * exportVariables has a form that returns a String and a void form that writes into a dom4j
   * Element supplied by the caller.
   */
  public String exportVariables(String[] outputStreamKey, BusinessUnitItem appAuthToken) throws ServiceException;

  public void exportVariables(Element topRecordId, Set<RuleVariable> requestedProductType) throws ServiceException;

  /**
   * Declares no checked exception and returns a single Segment.
   */
  public Segment getSegmentFromAcronym(String connectionUserId);

  public List getUserSegments(List topRecordId);

  /**
   * getUserSegmentsForTenants is overloaded with and without a trailing boolean.
   */
  public List getUserSegmentsForTenants(List<MultiOrgNode> timestamp) throws ServiceException;

  public List getUserSegmentsForTenants(List<MultiOrgNode> timestamp, boolean eventKey) throws ServiceException;

  /**
   * saveSegment has a form that takes a boolean and returns a UserSegment, and a void form with
   * the UserSegment alone; both declare SegmentNotAvailableException.
   */
  public UserSegment saveSegment(UserSegment userId, boolean topRecordId) throws SegmentNotAvailableException, ServiceException;

  public void saveSegment(UserSegment timestamp) throws SegmentNotAvailableException, ServiceException;

  /**
   * Declares SegmentNotAvailableException and OptimisticLockException besides ServiceException.
   */
  public void deleteSegment(String eventKey, String outputStreamKey) throws SegmentNotAvailableException, OptimisticLockException, ServiceException;

  /**
   * getUserSegment has an Integer form and a String-plus-Integer form; only the second declares
   * SegmentNotAvailableException.
   */
  public UserSegment getUserSegment(Integer resultsTemplateCode) throws ServiceException, OptimisticLockException;

  public UserSegment getUserSegment(String phoneNumber, Integer dbRecordId) throws ServiceException, OptimisticLockException, SegmentNotAvailableException;

  public List getKeyFields() throws ServiceException;

  /**
   * Both tenant-matching methods return Collection<Long>.
   */
  public Collection<Long> getMatchingUserVarFieldIdsForTenants(List<MultiOrgNode> multiOrgNodeList) throws ServiceException;

  public Collection<Long> getMatchingUserVarSegmentIdsForTenants(List<MultiOrgNode> multiOrgNodeList) throws ServiceException;

  /**
   * getUsableTenantNode has no-argument, String and Set<String> forms; a bare null argument is
   * ambiguous between the last two.
   */
  public MultiOrgNode getUsableTenantNode() throws ServiceException;

  public MultiOrgNode getUsableTenantNode(String multiOrgNodeList) throws ServiceException;

  public MultiOrgNode getUsableTenantNode(Set<String> multiOrgNode) throws ServiceException;

  /**
   * getUsableTenantNodes has five overloads: no argument, String, MultiOrgNode, List<MultiOrgNode>
   * and Set<String>, each returning List<MultiOrgNode>.
   */
  public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException;

  public List<MultiOrgNode> getUsableTenantNodes(String batch) throws ServiceException;

  public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode tenantBatchSize) throws ServiceException;

  public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> tenantBatchSize) throws ServiceException;

  public List<MultiOrgNode> getUsableTenantNodes(Set<String> tenantBatchSize) throws ServiceException;

  /**
   * addVariable has a five-parameter form and a two-parameter form; both declare the same five
   * exception types and return a ListableVariable.
   */
  public ListableVariable addVariable(String name, int return_type, String description, String object, Integer tenantBatchSize)
          throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

  public ListableVariable addVariable(String name, Integer topRecordID)
          throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException;

  /**
   * Returns an int and declares fourteen exception types, covering optimistic locking, naming,
   * value and description length, deployment, segment and in-use failures.
   */
  public int saveVariable(UserVariable messagingClassName, String entityId)
          throws OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException,
          BadUserVariableNameException, VariableInUseException, UnlikelyUserVariableException,
          VariableAlreadyDeployedException, BadUserVariableNumericValueException,
          UserVariableValueTooLongException, UserVariableDescTooLongException, BadOperationException,
          SegmentNotAvailableException, ServiceException, ModelingVariableInUseException;

  /**
   * getUserSegmentHeaderSize and getMaxUserSegmentLength return primitive ints and declare no
   * checked exception.
   */
  public int getUserSegmentHeaderSize();

  public int getMaxUserSegmentLength();

  public List getAvailableSegmentPrefixChars(String recordingKey, Integer listName) throws ServiceException;

  /**
   * Takes eleven parameters, including two adjacent Dates and two adjacent booleans, and returns a
   * RuleTestBuilder.
   */
  public RuleTestBuilder testRule(RuleItemImpl topAuthCode, Date servicingTenantCode, Date businessUnitCode, String returnedType, String predicate, String connectionPassword, boolean pageSizeCode, boolean matchingRecordID, String eventKey, String messagingClassName, Long templateDescription)
          throws ServiceException;

  public int getMonitorRecordingSize(String bizSeg, String monitorRecordingInputDataset) throws ServiceException;

  public String getSafeDirectoryName(String format);

  public String getCvsBuildVersion();

  public String getI18nSafeString(String entityId, String processingStageCode) throws ServiceException;

  /**
   * Takes nine parameters, six Strings, two ints and a boolean, so the compiler cannot catch a
   * mix-up within any of those groups.
   */
  public List getMonitorRecording(String monitorThreshold, String errorMsg, String elementValue, String recommencedCommand, String sortingField, String vendorRefIdAuthCode, int listName, int acknowledgeData, boolean recommencedCommand2) throws ServiceException;

  /**
   * Returns a String array and declares no checked exception.
   */
  public String[] getDirList(String sourceGroupUrl, String idPartsLookupField, String urlName);

  /**
   * runOperatingSystemCommand has three-parameter and two-parameter forms; both return a String
   * and declare OperatingSystemCommandFailedException.
   */
  public String runOperatingSystemCommand(String urlName, int elementValue, String url)
          throws ServiceException, OperatingSystemCommandFailedException;

  public String runOperatingSystemCommand(String requestedError, int urlName) throws ServiceException, OperatingSystemCommandFailedException;

  /**
   * addToCsv has three overloads, each returning a FileWriter. Only this seven-parameter form also
   * takes a FileWriter; the other two differ in their third parameter, a Map or a List, so a bare
   * null there is ambiguous.
   */
  public FileWriter addToCsv(String ruleDefinitionsInputStream, String url, Map dbRecordId, String[] outputStreamBuffer, boolean isPackageRefresh, FileWriter ruleUserKey, boolean url2) throws ServiceException;

  public FileWriter addToCsv(String entityId, String conditionCode, Map productNameTable, String[] parametersMap) throws ServiceException;

  public FileWriter addToCsv(String entityId, String conditionCode, List userKey, String[] parametersMap) throws ServiceException;

  /**
   * Takes a raw Set and returns a typed Map<String, String>.
   */
  public Map<String, String> getWebAppFormats(Set eventKey) throws ServiceException;

  /**
   * Returns AlertType values keyed by String for a list of codes.
   */
  public Map<String, AlertType> getAlertTypeInfo(List<String> resultsTemplateCode) throws ServiceException;

  public String getHighlightAlertTypeCode() throws ServiceException;

  /**
   * loadPageFromTable and loadParms declare ApplicationException instead of ServiceException, and
   * both take an HttpServletRequest.
   */
  public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest pageNumber, String valuesArray, Integer outputStreamByteBuffer, String apiResponseCode) throws ApplicationException;

  public RuleTestRaptorImpl loadParms(HttpServletRequest jobResubmitRestart) throws ApplicationException;

  public String getUserSegmentZ2s(MultiOrgNode dbRecordId) throws ServiceException;

  /**
   * Returns nothing and takes the request plus a Set<String> among its Strings.
   */
  public void loadColumnNamesForDetailRows(HttpServletRequest recommencedCommand, String tableName, String urlFile, String errorMsg, Set<String> findingsTemplateCode, String recommencedCommand2) throws ServiceException;

  /**
   * Declares no checked exception and returns List<Component>, the element type that
   * getRecognizedVariableList takes.
   */
  public List<Component> getComponentsFromFieldValuePairs(String fieldValuePairs);

  /**
   * Returns an Integer, so a caller unboxing it to int must allow for null.
   */
  public Integer getMaxHighlightLinkExpressionLength() throws ServiceException;

  public Integer getVnnMaxDataLength() throws ServiceException;

  public List getCallResults() throws ServiceException;

  /**
   * Returns a primitive int and declares no checked exception, so it never returns null.
   */
  public int getIntegerSafely(Object orderBy, int defaultValue);

  public String getHighlightWhereClauseVerdict(String ruleExpression, String recommencedCommand) throws ServiceException;

  public List getTestwareData(String tableName);

  /**
   * checkForPrivilege reports a refusal by throwing AuthorizationException, while hasPrivilege
   * returns a boolean and declares nothing.
   */
  public void checkForPrivilege(String vendorResponseList, String eventKey) throws AuthorizationException;

  public boolean hasPrivilege(String orderBy);

  /**
   * Is void, so the caller gets nothing back from it; the request and a BusinessUnitItem are its
   * only inputs.
   */
  public void getValuesToPreventLandlordEstimation(HttpServletRequest entityId, BusinessUnitItem statementBlockType) throws ServiceException;

  public List<DeploymentPackage> getDeploymentList() throws ServiceException;

  /**
   * Takes a String and a Long and returns a single DeploymentPackage, while getDeploymentList
   * returns a typed list of them.
   */
  public DeploymentPackage getDeploymentInfo(String connectionPassword, Long emailTo) throws ServiceException;

  public void createDirectoryViaSAS(String transactionInfo, boolean url) throws ServiceException;

  /**
   * Returns a raw List, unlike deploy, which returns List<Build>.
   */
  public List getDeploymentBuilds() throws ServiceException;

  /**
   * Is void and takes the rule list, two Dates and a List<Build>.
   */
  public void getBuildsForTransactionPeriod(List<RuleItem> ruleVariables, Date topRecordId, Date recommencedCommand, List<Build> dbRecordId) throws ServiceException;

  /**
   * Declares no checked exception and returns List<UserVariable> for a raw List argument.
   */
  public List<UserVariable> getUserVariableInfo(List templateCode);

  /**
   * Returns a boolean for a list of rule items and declares ServiceException.
   */
  public boolean hasROBUsage(List<RuleItem> recommencedCommand) throws ServiceException;

    /* -------------------------- Expression Actions -------------------------- */

  /**
   * Returns an expression action.
   */
  public ExpressionAction getExpressionAction(int dbRecordId)
          throws ServiceException;

  /**
   * Returns a collection of expression actions.
   */
  public List<ExpressionAction> getExpressionActions()
          throws ServiceException;

  /**
   * A member enum of an interface is implicitly static, so it is referred to as
   * RulesService.MacroBehavior without an instance. values() lists the eight constants in
   * declaration order, so GOOD_NON_QUEUING_MACRO has ordinal 0 and UNRECOGNIZED has ordinal 7;
   * reordering them changes every ordinal.
   */
  public static enum MacroBehavior {
    /**
     * The three GOOD_ constants have ordinals 0 to 2.
     */
    GOOD_NON_QUEUING_MACRO, GOOD_HIGHLIGHTING_MACRO, GOOD_ALERTING_MACRO,
    /**
     * The DEPRECATED_ constant has ordinal 3, and the first BAD_ constant has ordinal 4.
     */
    DEPRECATED_AUTH_MACRO_IN_TENANT_ENV, BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV,
    BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE, BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS,
    /**
     * Declared last, so adding a constant after it would leave its ordinal at 7.
     */
    UNRECOGNIZED
  }

  /**
   * Interface fields are implicitly public static final, so this is a shared constant. It includes
   * the leading dot, so "list" + SAS_DATA_SET_FILE_EXTENSION gives "list.sas7bdat", the usual SAS
   * data set file name form.
   */
  public static final String SAS_DATA_SET_FILE_EXTENSION = ".sas7bdat";
  /**
   * Also includes the leading dot, so "list" + CSV_FILE_EXTENSION gives "list.csv" with no
   * separator to add.
   */
  public static final String CSV_FILE_EXTENSION = ".csv";

}
