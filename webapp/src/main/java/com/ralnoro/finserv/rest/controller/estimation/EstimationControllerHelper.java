/*
 * Serves the estimation REST controller by wrapping three services that it looks up by bean name
 * from the application registry and caches in fields: rules, rule repository and configuration.
 * Cancel and delete each load an estimation by business unit and id and reject a missing one, and
 * both go through doCancelEstimation; delete then removes the estimation. Listing keeps only
 * current-version estimations and then applies a case-insensitive name filter taken from the
 * request's "filter" query. Other methods build and submit new estimations, read metrics, logs,
 * system properties and split-transaction options, and stream files to the HTTP response. Failures
 * from the services reach callers as ServiceException, and known failures carry a resource-bundle
 * key from ExceptionMessage.
 */
package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.filters.ParamValueExtractor;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo;
import com.ralnoro.finserv.creditfraud.rules.service.Estimator;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLogHtmlRenderer;
import com.ralnoro.finserv.creditfraud.rules.web.RuleControllerHelper;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EstimationControllerHelper extends RuleControllerHelper {
	
	/**
	 * The logger is named after the runtime class, so a subclass instance logs under the subclass
	 * name.
	 */
	private final Log log = LogFactory.getLog(getClass().getName());
	
    /**
     * This name and the subtype below select which system properties getEstimationSystemProperties
     * reads.
     */
    static final String ESTIMATION_PROPERTY_NAME="Estimation";
    static final String ESTIMATION_PROPERTY_SUBTYPE="DEFAULT";
	/**
	 * Name of the estimation system property whose integer value becomes the cap in
	 * getSystemEstimationFiredTransactionsLimit.
	 */
	static final String ESTIMATION_MAX_FIRED_TRANSACTIONS_PROPERTY="estimation_max_fired_transactions";

    /**
     * Starts null and is filled on first call to getConfigurationService; the other service fields
     * below follow the same pattern.
     */
    private ConfigurationService configurationService;

    private ResourceBundleUtil resourceBundleUtil = null;

	private RuleRepositoryService ruleRepositoryService = null;
	
    private RulesService ruleService=null;
    
    /**
     * DEFAULT seeds the default count of EstimationFiredTransactionsSettings, and LIMIT is the cap
     * used when no system property supplies one.
     */
    enum FiredTransactionsSettings{
		
    	DEFAULT(1000), LIMIT(60000);
    	
    	final int value;
    	
    	private FiredTransactionsSettings(int value) {
			this.value=value;
		}
    	
    }
    
	/**
	 * Pairs a fixed cap with a default count that starts at DEFAULT (1000).
	 */
	static class EstimationFiredTransactionsSettings{

		private int defaultCount=FiredTransactionsSettings.DEFAULT.value;
		
		private final int maxCount;
		
		EstimationFiredTransactionsSettings(int maxCount){
			this.maxCount=maxCount;
		}

		public int getDefaultCount() {
			return defaultCount;
		}

		public int getMaxCount() {
			return maxCount;
		}
		
		/**
		 * Clamps to the cap: with maxCount 500, setDefaultCount(1000) stores 500, while
		 * setDefaultCount(200) stores 200.
		 */
		void setDefaultCount(int defaultCount){
			this.defaultCount=Math.min(defaultCount,maxCount);
		}

	}

	/**
	 * Result of doCancelEstimation; message is filled only when the estimation was not cancelled.
	 */
	static class CancelEstimationResult{

		private final boolean cancelled;

		private String message=null;

		CancelEstimationResult(boolean cancelled) {
			this.cancelled=cancelled;
		}

		public String getMessage() {
			return message;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		void setMessage(String message) {
			this.message = message;
		}

	}

	/**
	 * Maps random-digit field names, as returned by getRandomDigitFields, to resource-bundle keys
	 * for their display labels.
	 */
	enum SplitTransactionMessageKey{

		ACCOUNT("aqo_sas_acct_rand_dig","fcm.multiorg.splitValue.account.txt"),

		CARD("hqo_sas_card_rand_dig","fcm.multiorg.splitValue.card.txt"),

		CUSTOM1("dee_sas_entity_1_rand_dig","fcm.multiorg.splitValue.custom1.txt"),

		CUSTOM2("dee_sas_entity_2_rand_dig","fcm.multiorg.splitValue.custom2.txt"),

		CUSTOM3("dee_sas_entity_3_rand_dig","fcm.multiorg.splitValue.custom3.txt"),

		CUSTOM4("dee_sas_entity_4_rand_dig","fcm.multiorg.splitValue.custom4.txt"),

		CUSTOM5("dee_sas_entity_5_rand_dig","fcm.multiorg.splitValue.custom5.txt"),

		CUSTOM6("dee_sas_entity_6_rand_dig","fcm.multiorg.splitValue.custom6.txt"),

		CUSTOMER("xqo_sas_cust_rand_dig","fcm.multiorg.splitValue.customer.txt"),

		DEVICE("hqo_sas_deviceid_rand_dig","fcm.multiorg.splitValue.device.txt"),

		MERCHANT("aqm_sas_mer_rand_dig","fcm.multiorg.splitValue.merchant.txt"),
		
		ONLINE_BANKING("hqo_sas_obuserid_rand_dig","fcm.multiorg.splitValue.onlineBanking.txt"),

		PHONE_BANKING("hqo_sas_pbuserid_rand_dig","fcm.multiorg.splitValue.phoneBanking.txt");

		final String name;

		final String value;

		private SplitTransactionMessageKey(String name,String value) {
			this.name=name;
			this.value=value;
		}

		/**
		 * Linear scan over all constants; returns null for an unknown name, and also for null
		 * because equals(null) is false.
		 */
		static SplitTransactionMessageKey byName(String name){
			for(SplitTransactionMessageKey each:values()){
				if(each.name.equals(name)){
					return each;
				}
			}
			return null;
		}
	}	
	
	/**
	 * One selectable option per random-digit field, built and sorted by label in
	 * getSplitTransactionsOptions.
	 */
	class SplitTransactionOption{

		public final int id;

		public final String name;

		public final String label;

		SplitTransactionOption(String name,int id,String label){
			this.id=id;
			this.label=label;
			this.name=name;
		}
	}	
	
	static final String EXCEL_MIME_TYPE="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	EstimationControllerHelper(){
	    super();
	}
	
	EstimationControllerHelper(Locale locale){
		super(locale);
	}
	
	/**
	 * Throws ESTIMATION_DOES_NOT_EXIST when no estimation matches the id in this business unit;
	 * otherwise returns the cancel outcome, including the warning message when it was not
	 * cancelled.
	 */
	CancelEstimationResult cancelEstimation(BusinessUnitItem businessUnit ,Integer estimationId) throws ServiceException{
		
		RuleEstimate estimation=doGetEstimation(businessUnit,estimationId);
		
		verifyEstimationNotNull(estimation,estimationId);

		return doCancelEstimation(estimation);

	}
	
    /**
     * Builds the estimator synchronously and only then submits it in the background, so an empty
     * plan is rejected before anything is queued. ServiceExceptions, including NO_TRANSACTIONS,
     * pass through unchanged; any other Throwable is logged and wrapped.
     */
    RuleEstimate createEstimation(BusinessUnitItem businessUnit,NewEstimationParameters inputParams) throws ServiceException{

    	try {

    		Estimator estimator=createEstimator(businessUnit,inputParams);

    		// A plan with zero transactions is reported to the caller through the NO_TRANSACTIONS
    		// message instead of being submitted.
    		if(estimator.executionPlan.transactionCount==0){
    			throw newServiceException(ExceptionMessage.NO_TRANSACTIONS);
    		}

    		return getRuleService().submitEstimationInBackground(estimator);

    	}catch (ServiceException e) {
    		throw e;
    	} catch (Throwable e) {
    		logError(String.format("Unable to cancel estimation \"%s\".",inputParams.getEstimationName()),e);
    		throw new ServiceException(e);
    	}

    }
    
    /**
     * The estimation is cancelled before it is deleted, and a failed cancel throws
     * CANCEL_ESTIMATION before deletion starts. A false cancel result is ignored here, so an
     * estimation that was not running is still deleted. Any exception from the delete call is
     * logged and rethrown with the DELETE_ESTIMATION key.
     */
    void deleteEstimation(BusinessUnitItem businessUnit,Integer estimationId) throws ServiceException{
		
		RuleEstimate estimation=doGetEstimation(businessUnit,estimationId);
		
		verifyEstimationNotNull(estimation,estimationId);
		
		doCancelEstimation(estimation);
		
		try {

			getRuleService().deleteEstimate(estimation,false);

		} catch (Exception e) {
			logError(String.format("Unable to delete estimation %d.",estimationId),e);
			throw newServiceException(ExceptionMessage.DELETE_ESTIMATION, e);
		}
		
	}
    
	/**
	 * Deletes in iteration order and stops at the first failure, so ids already processed stay
	 * deleted; an empty collection does nothing.
	 */
	void deleteEstimations(BusinessUnitItem businessUnit,Collection<Integer> estimationIds) throws ServiceException{

		for(Integer estimationId:estimationIds){
			deleteEstimation(businessUnit,estimationId);
		}

	}
	
	String createEstimationTransactionsExcel(String userName,Integer estimationId,Integer ruleId,String type) throws ServiceException{
		return getRuleService().createEstimationTransactionsExcel(userName,estimationId,ruleId,type);
	}
	
	void downloadExcelFile(HttpServletResponse response,String filePath) throws IOException{
		downloadFile(response, filePath, EXCEL_MIME_TYPE);
	}
	
	/**
	 * All headers are set before any body byte is written, because the servlet response can commit
	 * headers once output starts. File.length() returns 0 for a missing file, so in that case
	 * headers are set and then the FileInputStream constructor throws FileNotFoundException.
	 */
	void downloadFile(HttpServletResponse response,String filePath,String mimeType) throws IOException{

		File downloadFile=new File(filePath);

		response.setContentType(mimeType);
		response.setContentLength((int)downloadFile.length());
		response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"",downloadFile.getName()));
		response.addHeader("cache-control", "must-revalidate");

		// Try-with-resources closes both the file stream and the response output stream, even when
		// a write fails.
		try(FileInputStream inStream=new FileInputStream(downloadFile)){
			
			try(OutputStream outStream=response.getOutputStream()){
			
				int bytesRead=-1;
				
				byte[] buffer=new byte[4096];
				
				// Copies in 4096-byte chunks; read returns -1 at end of file, and a shorter last
				// chunk is written with its actual byte count.
				while(((bytesRead=inStream.read(buffer))!=-1)){
					outStream.write(buffer,0,bytesRead);
				}
			}
		}
	}
	
    /**
     * Lists the estimations of one business unit, narrowed to current versions and optionally by
     * name.
     */
    List<RuleEstimate> getEstimations(HttpServletRequest request,BusinessUnitItem businessUnit) throws ServiceException{

	    // Boolean.valueOf yields true only for "true" in any case; a missing or different value
	    // gives false, which restricts the list to the authenticated user's estimations.
	    Boolean showAll=Boolean.valueOf(request.getParameter("showAll"));

	    String userId=null;

	    if(!showAll){
	    	userId=getAuthorizedPrincipal(request).getUsername();
	    }

	    List<RuleEstimate> estimations=getRuleService().getEstimates(userId,businessUnit);
	    
	    // Removes entries in place, so the list returned by getEstimates must support removal.
	    filterEstimationsCurrentVersion(estimations);
	    
	    String filterQuery=request.getParameter("filter");
		
		// Copied into a new ArrayList because filterEstimations returns either its input or a new
		// collection from CollectionUtils.select.
		return new ArrayList<>(filterEstimations(estimations,filterQuery));
    }
    
	void filterEstimationsCurrentVersion(List<RuleEstimate> estimations){
	    CollectionUtils.filter(estimations,new Predicate<RuleEstimate>(){
	    
		    @Override
		    public boolean evaluate(RuleEstimate estimation) {
		        return estimation.isCurrentversion();
		    }
	    });
    }
    
    /**
     * The cap comes from the system property, or 60000 when none is set; the default count starts
     * at 1000 and is not clamped here.
     */
    EstimationFiredTransactionsSettings getEstimationFiredTransactionsSettings() throws ServiceException{
		return new EstimationFiredTransactionsSettings(getSystemEstimationFiredTransactionsLimit());
	}
    
    /**
     * Example: "3, 7" loads rules 3 and 7. A non-numeric id throws NumberFormatException from
     * getIdsFromString before the try block, so that error is not wrapped.
     */
    RuleTransactionInfo getRulesTransactionInfo(BusinessUnitItem businessUnit,String ruleIdsString) throws ServiceException{
    	
    	
    	List<Integer> ruleIds=getIdsFromString(ruleIdsString);
		
    	List<RuleItem> rules=getRuleRepositoryService().getRuleItems(ruleIds);

		RuleTransactionInfo answer=null;
		
		try {
			
			answer=getRuleService().getTransactionInfo(businessUnit,rules,false);
			
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	
		return answer;
    }
	
	/**
	 * Copies the user's request into the service's parameter object; thread count is always set to
	 * -1 here.
	 */
	EstimationParameters prepareEstimationParams(NewEstimationParameters inputParams){

		EstimationParameters estimationParameters=new EstimationParameters();
		
		estimationParameters.setForceUserVariableRecalculation(inputParams.isEnableUserVariablesCalculation());
		estimationParameters.setRuleIds(inputParams.getRuleIds());
		estimationParameters.setName(inputParams.getEstimationName());
		estimationParameters.setStartGmtDate(inputParams.getStartGmtDate());
		estimationParameters.setEndGmtDate(inputParams.getEndGmtDate());
		estimationParameters.setExcludeTestingRules(inputParams.isToExcludeTestingRules());
		estimationParameters.setDebug(inputParams.isVerboseLog());

		estimationParameters.setParallelizeBy(inputParams.getParallelizeBy());

		estimationParameters.setFiredTransactionsLimit(inputParams.getFiredTransactionsLimit());

		estimationParameters.setUserVariablePrimingValue(inputParams.getUserVariablesPrimingDuration(),inputParams.getUserVariablesPrimingUnit());

		estimationParameters.setThreadCount(-1);
		
		return estimationParameters;
	}
	
	Estimator createEstimator(BusinessUnitItem businessUnit,NewEstimationParameters inputParams) throws ServiceException{

		EstimationParameters estimationParameters=prepareEstimationParams(inputParams);
		
		return getRuleService().createEstimation(businessUnit.getBuId(),estimationParameters);
	}
	
	/**
	 * Null is rejected with NullPointerException, so callers check existence first with
	 * verifyEstimationNotNull. Only ServiceException from the cancel call is caught; it is logged
	 * and rethrown with the CANCEL_ESTIMATION key.
	 */
	CancelEstimationResult doCancelEstimation(RuleEstimate estimation) throws ServiceException{

		Objects.requireNonNull(estimation);
		
		boolean isCancelled=false;

		try {

			isCancelled=getRuleService().cancelEstimate(estimation);

		} catch (ServiceException e) {
			logError(String.format("Unable to cancel estimation %d.",estimation.getId()),e);
			throw newServiceException(ExceptionMessage.CANCEL_ESTIMATION, e);
		}

		CancelEstimationResult answer=new CancelEstimationResult(isCancelled);

		// A false cancel result is not an error: the caller gets a localized warning formatted
		// with the estimation's name and id.
		if(!answer.isCancelled()){
			String message=getResourceBundleUtil().getString("rules.esimtation.not.canceled.because.not.running.warning.fmt.msg", new String[]{estimation.getName(),String.valueOf(estimation.getId())},getLocale());
			answer.setMessage(message);
		}

		return answer;

	}
	
	/**
	 * A null result passes the cast unchanged; a non-null estimation of another implementation
	 * type would throw ClassCastException.
	 */
	RuleEstimateImpl doGetEstimation(BusinessUnitItem businessUnit,Integer estimationId) throws ServiceException{
		return (RuleEstimateImpl)getRuleService().getEstimation(businessUnit,estimationId);
	}
	
	Collection<RuleItem> doGetRules(Collection<Integer> ruleIds) throws ServiceException{
		return getRuleRepositoryService().getRuleItems(ruleIds);
	}
	
	ConfigurationService getConfigurationService(){
		if(configurationService==null){
			configurationService=(ConfigurationService)getService("configurationService");
		}
		return configurationService;
	}

	@SuppressWarnings("unchecked")
	List<SystemProperty> getEstimationSystemProperties() throws ServiceException{

		List<SystemProperty> answer=null;

		try {
			
			// Any exception from the configuration service, checked or unchecked, is wrapped in
			// ServiceException.
			answer=getConfigurationService().getSystemPropertiesBySubType(ESTIMATION_PROPERTY_NAME, ESTIMATION_PROPERTY_SUBTYPE);

		} catch (Exception e) {
			throw new ServiceException(e);
		}

		return answer;

	}

	/**
	 * Scans every estimation property; if the name occurs more than once the last match wins.
	 * Example: value "5000" gives 5000, no match gives 60000, and a non-numeric value throws
	 * NumberFormatException.
	 */
	Integer getSystemEstimationFiredTransactionsLimit() throws ServiceException, NumberFormatException{

		Integer answer=null;

		List<SystemProperty> systemProperties=getEstimationSystemProperties();
		
		for(SystemProperty each:systemProperties) {
			if(each.getName().equals(ESTIMATION_MAX_FIRED_TRANSACTIONS_PROPERTY)) {
				answer=Integer.valueOf(each.getValue());
			}
		}

		return answer!=null?answer.intValue():FiredTransactionsSettings.LIMIT.value;

	}

     /**
      * Example: "1, 2,3" gives [1, 2, 3]. An empty string splits to a single empty element, so
      * Integer.valueOf throws NumberFormatException; null throws NullPointerException.
      */
     List<Integer> getIdsFromString(String idsString){

		List<Integer> answer=new ArrayList<Integer>();

		for(String each:idsString.split(",")){
			answer.add(Integer.valueOf(each.trim()));
		}

		return answer;
	}  
     
     ResourceBundleUtil getResourceBundleUtil(){
 		if(resourceBundleUtil==null){
 			resourceBundleUtil=AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
 		}
 		return resourceBundleUtil;
 	}


     /**
      * Loads the requested rules by id, then fails unless each rule the user submitted still
      * exists with the same lock version.
      */
     Collection<RuleItem> getRules(NewEstimationParameters estimationParameters) throws ServiceException{
    	Collection<RuleItem> answer=doGetRules(estimationParameters.getRuleIds());
 		validateRules(answer, estimationParameters.getRules());
 		return answer;
 	}

 	
 	
 	RuleRepositoryService getRuleRepositoryService(){
 		if(ruleRepositoryService==null){
 			ruleRepositoryService=(RuleRepositoryService)getService("ruleRepositoryService");
 		}
 		return ruleRepositoryService;
 	}

     RulesService getRuleService(){

     	if(ruleService==null){
     		ruleService=(RulesService)getService("rulesService");
     	}

     	return ruleService;
     }
     
     /**
      * The cast is unchecked, so a bean of the wrong type only fails with ClassCastException where
      * the caller assigns the result.
      */
     @SuppressWarnings("unchecked")
 	<T> T getService(String serviceName){
 		return (T)AppRegistryFactory.getAppRegistry().getBean(serviceName);
 	}
     
     /**
      * Each constant holds a resource-bundle key that newServiceException wraps in a ResourceEntry
      * for localized display.
      */
     enum ExceptionMessage{

 		CANCEL_ESTIMATION("rules.rulesPage.estimations.cancel.estimation.error.txt"),

 		DELETE_ESTIMATION("rules.rulesPage.estimations.delete.estimation.error.txt"), 
 		
 		ESTIMATION_DOES_NOT_EXIST("rules.rulesPage.estimations.estimation.doesNotExist.error.txt"),
 		
 		ESTIMATION_DELETED_OR_MODIFIED("rules.ruleEstimatesAction.objectDeletedOrModied.txt"),

 		NO_TRANSACTIONS("rules.estimation.no.transactions.within.data.range.warning.msg");
 		
 		private final String messageKey;

 		ExceptionMessage(String messageKey){
 			this.messageKey=messageKey;
 		}

 		String getMessageKey(){
 			return messageKey;
 		}

 	}

     /**
      * With a null cause the exception carries only the message key; otherwise the cause is
      * chained for logging.
      */
     ServiceException newServiceException(ExceptionMessage message,Throwable e){

 		return e==null?new ServiceException(new ResourceEntry(message.getMessageKey())):new ServiceException(new ResourceEntry(message.getMessageKey()),e);
 	}

     ServiceException newServiceException(ExceptionMessage message){
 		return newServiceException(message,null);
 	}
     
     /**
      * The missing estimation is logged without a stack trace before the ESTIMATION_DOES_NOT_EXIST
      * exception is thrown.
      */
     void verifyEstimationNotNull(RuleEstimate estimation,Integer estimationId) throws ServiceException{
		if(estimation==null){
			logError(String.format("Esimtation no longer exists (id:%d).",estimationId),null);
			throw newServiceException(ExceptionMessage.ESTIMATION_DOES_NOT_EXIST);	
		}
	}
     
     /**
      * Indexes loaded rules by id, skipping null entries; if two share an id the later one wins.
      * Each submitted entry must find a rule with an equal lock version. Example: submitted id 5
      * with lock version 3 against loaded lock version 4 throws ESTIMATION_DELETED_OR_MODIFIED.
      * Loaded rules that were not submitted are ignored.
      */
     void validateRules(Collection<RuleItem> rules,Collection<RuleItemListEntryImpl> rulesParam) throws ServiceException{

 		Map<Integer,RuleItem> rulesMapping=new HashMap<Integer,RuleItem>();

 		for(RuleItem rule:rules){
 			if(rule!=null){
 				rulesMapping.put(rule.getId(),rule);
 			}
 		}

 		for(RuleItemListEntry ruleParam:rulesParam){

 			RuleItem rule=rulesMapping.get(ruleParam.getId());

 			if(rule==null || !rule.getLockVersion().equals(ruleParam.getLockVersion())){

 				ServiceException exception=newServiceException(ExceptionMessage.ESTIMATION_DELETED_OR_MODIFIED);

 				logError(String.format("Rule deleted or modified (id:%d, version:%d, lockVersion:%d)!",ruleParam.getId(),ruleParam.getLockVersion(),ruleParam.getLockVersion()),exception);

 				throw exception;
 			}
 		}

 	}

 	/**
 	 * Unlike cancel and delete, a missing estimation yields null here rather than an exception.
 	 */
 	EstimationSummary getEstimationSummary(BusinessUnitItem businessUnit, int estimationId) throws ServiceException {
 		RuleEstimateImpl estimation = doGetEstimation(businessUnit, estimationId);
 		if (estimation == null) {
 			return null;
 		}
 		List<RuleEstimateRuleItem> estimationRules = getEstimationRules(estimationId);
 		return new EstimationSummary.EstimationSummaryBuilder(estimation).withRules(estimationRules).build();
 	}

 	/**
 	 * The summary may be null when the estimation is missing, and it is handed to the builder as
 	 * is. ServiceExceptions pass through; other failures are logged and wrapped.
 	 */
 	EstimationTimingMetricsDto getEstimationTimingMetrics(BusinessUnitItem businessUnit, int estimationId) throws ServiceException {
 		try {
 			EstimationSummary estimationSummary = getEstimationSummary(businessUnit, estimationId);
 			EstimationTimeMetrics estimationTimeMetrics = getRuleService().getEstimateTimeMetrics(estimationId);
 			return new EstimationTimingMetricsDto.EstimationTimingMetricsDtoBuilder(estimationSummary, estimationTimeMetrics).build();
 		} catch (ServiceException e) {
 			throw e;
 		} catch (Exception e) {
 			logError(String.format("Error retrieving estimation (%d) timing metrics", estimationId), e);
 			throw new ServiceException(e);
 		}
 	}

 	/**
 	 * This and the three metric getters below pass the estimation as looked up, possibly null, to
 	 * the rules service; ServiceExceptions pass through, and anything else is logged with the
 	 * estimation id and wrapped.
 	 */
 	EstimationDecisionMetrics getEstimationDecisionMetrics(BusinessUnitItem businessUnit, int estimationId) throws ServiceException {
 		try {
 			return getRuleService().getEstimateDecisionMetrics(doGetEstimation(businessUnit, estimationId));
 		} catch (ServiceException e) {
 			throw e;
 		} catch (Exception e) {
 			logError(String.format("Error retrieving estimation (%d) decison metrics", estimationId), e);
 			throw new ServiceException(e);
 		}
 	}

 	EstimationQueueMetrics getEstimatePerQueueMetrics(BusinessUnitItem businessUnit, int estimationId) throws ServiceException {
 		try {
 			return getRuleService().getEstimatePerQueueMetrics(doGetEstimation(businessUnit, estimationId));
 		} catch (ServiceException e) {
 			throw e;
 		} catch (Exception e) {
 			logError(String.format("Error retrieving estimation (%d) queues metrics", estimationId), e);
 			throw new ServiceException(e);
 		}
 	}

 	EstimationRuleMetrics getEstimatePerRuleMetrics(BusinessUnitItem businessUnit, int estimationId) throws ServiceException {
 		try {
 			return getRuleService().getEstimatePerRuleMetrics(doGetEstimation(businessUnit, estimationId));
 		} catch (ServiceException e) {
 			throw e;
 		} catch (Exception e) {
 			logError(String.format("Error retrieving estimation (%d) rules metrics", estimationId), e);
 			throw new ServiceException(e);
 		}
 	}

 	EstimationRule getEstimateRule(BusinessUnitItem businessUnit, int estimationId, int ruleId) throws ServiceException {
 		try {
 			return getRuleService().getEstimateRule(doGetEstimation(businessUnit, estimationId), ruleId);
 		} catch (ServiceException e) {
 			throw e;
 		} catch (Exception e) {
 			logError(String.format("Error retrieving estimation (%d) rule (%d)", estimationId, ruleId), e);
 			throw new ServiceException(e);
 		}
 	}

 	/**
 	 * Looks rules up by estimation id alone, without the business-unit check that doGetEstimation
 	 * applies.
 	 */
 	List<RuleEstimateRuleItem> getEstimationRules(int estimationId) {
 		return getRuleService().getEstimateRules(estimationId);
 	}
     
 	/**
 	 * Avoids passing a null throwable to the logger by choosing the single-argument overload.
 	 */
 	void logError(String message,Throwable exception){
 		if(exception==null){
 			log.error(message);
 		}else{
 			log.error(message, exception);
 		}
 	}
     
    /**
     * Each field map must hold a non-null "name" and an Integer "id", or toString and the cast
     * throw. Known names get their "label" entry overwritten in the map itself with localized
     * text, while unknown names keep whatever label the service supplied. The sort compares labels
     * directly, so every label must be non-null.
     */
    List<SplitTransactionOption> getSplitTransactionsOptions() throws ServiceException{

        ResourceBundleUtil resourceBundle=getResourceBundleUtil();

        List<SplitTransactionOption> answer=new ArrayList<>();

        List<Map<String, Object>> randomDigitFields=new ArrayList<>();

        try {
            randomDigitFields=getRuleService().getRandomDigitFields();
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        for(Map<String, Object> randomDigitField:randomDigitFields){
            
            SplitTransactionMessageKey messageKey=SplitTransactionMessageKey.byName(randomDigitField.get("name").toString());
            
            if(messageKey!=null){
                randomDigitField.put("label",resourceBundle.getString(messageKey.value));
            }
            
            answer.add(new SplitTransactionOption((String)randomDigitField.get("name"), ((Integer)randomDigitField.get("id")).intValue(), (String)randomDigitField.get("label")));
        }

        Collections.sort(answer,new Comparator<SplitTransactionOption>(){

            @Override
            public int compare(SplitTransactionOption option1, SplitTransactionOption option2) {
                return option1.label.compareTo(option2.label);
            }});

        return answer;
    }
    
    /**
     * Reads the "name" parameter from the filter query and converts the raw value with
     * String.valueOf; get(0) takes the first element of the list returned by inList.
     */
    String getNameInQuery(@Nonnull String filteredQuery){
		
		Objects.requireNonNull(filteredQuery);
		
		return new ParamValueExtractor<String>(filteredQuery,"name"){
			
			@Override
			public String extract(Object value) {
				return String.valueOf(value);
			}
			
		}.inList(new String[]{null}).get(0);
	}
	
	/**
	 * Same pattern for "logNumber"; the value is parsed from its text, so "2" and 2 both give 2,
	 * while non-numeric text throws NumberFormatException.
	 */
	Integer getLogNumberInQuery(@Nonnull String filteredQuery){
		
		Objects.requireNonNull(filteredQuery);

		return new ParamValueExtractor<Integer>(filteredQuery,"logNumber"){
			
			@Override
			public Integer extract(Object value) {
				return Integer.valueOf(String.valueOf(value));
			}
			
		}.inList(new Integer[]{null}).get(0);
	}
	
	/**
	 * A null query or an absent name returns the input unchanged. Otherwise matching is a
	 * case-insensitive substring test, so "q1" matches "Q1 rerun"; an estimation with a null name
	 * throws NullPointerException.
	 */
	Collection<RuleEstimate> filterEstimations(Collection<RuleEstimate> estimations,String filteredQuery){
		
		String name=filteredQuery!=null?getNameInQuery(filteredQuery):null;
		
		return name==null?estimations:CollectionUtils.select(estimations, new Predicate<RuleEstimate>(){

			@Override
			public boolean evaluate(RuleEstimate estimation) {
				return estimation.getName().toLowerCase().contains(name.toLowerCase());
			}
			
		});
		
	}
	
	/**
	 * Log number defaults to 1 when there is no filter or it has no logNumber; the local variable
	 * log hides the logger field inside this method. The log is mapped to DTOs, and a validation
	 * failure is wrapped in ServiceException.
	 */
	LogEventDTOs getLogMessages(HttpServletRequest request,int estimationId) throws ServiceException{
		
    	String filteredQuery=request.getParameter("filter");
    	
    	Integer logNumber=filteredQuery!=null?getLogNumberInQuery(filteredQuery):null;
    	
    	SasLog log=getLog(estimationId,logNumber!=null?logNumber:1);
    	
    	try {
    		return new DataMapper().map(log, LogEventDTOs.class);
    	}catch (ValidatorException e) {
    		throw new ServiceException(e);
		}
		
	}
	
    /**
     * Uses the same default of log 1 as getLogMessages.
     */
    SasLog getLog(HttpServletRequest request,int estimationId) throws ServiceException{

    	String filteredQuery=request.getParameter("filter");
    	
    	Integer logNumber=filteredQuery!=null?getLogNumberInQuery(filteredQuery):null;
    	
    	return getLog(estimationId, logNumber!=null?logNumber:1);
	}
    
    /**
     * The log is read before the estimate status call, and that call's return value is discarded;
     * the HTML comes only from the log.
     */
    String getLogRendered(HttpServletRequest request,BusinessUnitItem businessUnit,int estimationId) throws ServiceException{
    	
    	SasLog log=getLog(request,estimationId);
		
		getRuleService().setEstimateStatusAndFetch(estimationId, null,businessUnit);
		
		return new SasLogHtmlRenderer(log).renderAsString();
	}
    
    /**
     * A fresh Estimator is created for each call; ServiceExceptions pass through, and any other
     * exception is wrapped.
     */
    SasLog getLog(Integer estimationId,int logNumber) throws ServiceException{
		
		try {
			
			return new Estimator().getLog(estimationId, logNumber);
			
		}catch (ServiceException e) {
			throw e;
		}catch(Exception e){
			throw new ServiceException(e);
		}
	}
}
