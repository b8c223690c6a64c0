/*
 * Resolves the logical view names returned by the application's controllers into page paths before
 * handing them to Spring's standard internal-resource resolution. A fixed table built in the
 * constructor maps each short name to a page under /admin, /analyst, /common or /rules.
 * resolveViewName consults that table on every call and passes unmapped names through unchanged,
 * so strings such as "forward:/index.jsp" or "/common/help.jsp" reach the superclass exactly as
 * given. After construction the table is only read.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

public class SpringViewResolver extends InternalResourceViewResolver
{
	/**
	 * Logger that resolveViewName uses to trace each lookup at debug level.
	 */
	private Logger log = LogManager.getLogger(WebFlowController.class);
	/**
	 * Maps a case-sensitive logical view name to a page path; it is filled only in the constructor
	 * and only read in resolveViewName.
	 */
	private HashMap<String, String> pageMap = new HashMap<String, String>();

	/**
	 * Registers every mapping up front. Keys must stay unique, because HashMap.put on a repeated
	 * key silently replaces the earlier page. Page paths are not checked here, so a wrong path
	 * only shows up when the view is rendered.
	 */
	public SpringViewResolver()
	{
		// Administration screens, every one mapped to a page under /admin.
		pageMap.put("fcmNotifications", "/admin/notificationsDetail.jsp");
		pageMap.put("fcmStrategyOverview", "/admin/strategyOverview.jsp");
		pageMap.put("fcmStrategyDefinition", "/admin/strategyDefinition.jsp");
		pageMap.put("fcmRankStrategies", "/admin/strategyPriorityList.jsp");
		pageMap.put("fcmQueueDefinition", "/admin/queueDefinition.jsp");
		pageMap.put("fcmQueuePriorities", "/admin/queuePriorityList.jsp");
		pageMap.put("fcmQueueContents", "/admin/alertsInQueue.jsp");
		pageMap.put("fcmTemplateOverview", "/admin/templateOverview.jsp");
		pageMap.put("fcmCallScriptDefinition", "/admin/callScriptDefinition.jsp");
		pageMap.put("fcmExtTemplateDefinition", "/admin/extTemplateDefinition.jsp");
		pageMap.put("fcmMemoDefinition", "/admin/memoDefinition.jsp");
		pageMap.put("fcmGroupOverview", "/admin/groupOverview.jsp");
		pageMap.put("fcmBusinessUnitDefinition", "/admin/businessUnitDefinition.jsp");
		pageMap.put("fcmGroupDefinition", "/admin/groupDefinition.jsp");
		pageMap.put("fcmTeamDefinition", "/admin/teamDefinition.jsp");
		pageMap.put("fcmUserOverview", "/admin/userOverview.jsp");
		pageMap.put("fcmUserDefinition", "/admin/userDefinition.jsp");
		pageMap.put("fcmRoleDefinition", "/admin/roleDefinition.jsp");
		pageMap.put("fcmModelOverview", "/admin/modelOverview.jsp");
		pageMap.put("fcmModelDefinition", "/admin/modelDefinition.jsp");
		pageMap.put("fcmPreferenceOverview", "/admin/preferenceOverview.jsp");
		pageMap.put("fcmViewGridTemplate", "/admin/gridTemplate.jsp");
		pageMap.put("fcmViewAccountType", "/admin/gridAccountType.jsp");
		pageMap.put("fcmViewActivityType", "/admin/gridActivityType.jsp");
		pageMap.put("fcmViewProperties", "/admin/systemPropertiesByType.jsp");
		pageMap.put("fcmViewCallResults", "/admin/callResultsConfig.jsp");
		pageMap.put("fcmViewCaseMgtEvents", "/admin/caseMgtEventConfig.jsp");
		pageMap.put("fcmViewTransactionDataMasking", "/admin/transactionDataMasking.jsp");
		pageMap.put("fcmRefreshGridCache", "/admin/refreshCache.jsp");
		pageMap.put("fcmTableOverview", "/admin/loaderOverview.jsp");
		pageMap.put("fcmTableContents", "/admin/contentLoader.jsp");

		// Analyst workstation screens under /analyst.
		pageMap.put("fcmAnalystMain", "/analyst/main.jsp");
		pageMap.put("fcmAnalystMainException", "/analyst/mainException.jsp");
		pageMap.put("fcmAnalystStrategyList", "/analyst/strategyList.jsp");
		pageMap.put("fcmAnalystWorkItemList", "/analyst/actionStatus.jsp");

		// Shared and analyst-side pages; fcmQueueCodeDescription points into /admin even though it
		// sits among analyst entries, and fcmCommonBlankPage is the only HTML target in the table.
		pageMap.put("fcmAdminDefault", "/common/default.jsp");
		pageMap.put("fcmCommonBlankPage", "/common/blank.html");
		pageMap.put("fcmEntity", "/analyst/entity.jsp");
		pageMap.put("fcmAlertPause", "/analyst/pause.jsp");
		pageMap.put("fcmCallScript", "/analyst/callScripts.jsp");
		pageMap.put("fcmMap", "/analyst/mapBase.jsp");
		pageMap.put("fcmAlertCreationStatus", "/analyst/trans/transAlertCreationStatus.jsp");
		pageMap.put("fcmAnalystMarkingStatus", "/analyst/trans/analystMarkingStatus.jsp");
		pageMap.put("fcmAnalystListUpdateStatus", "/analyst/trans/analystListUpdateStatus.jsp");
		pageMap.put("fcmMemoContents", "/analyst/memoContents.jsp");
		pageMap.put("fcmCodeDescription", "/analyst/trans/dataPop.jsp");
		pageMap.put("fcmQueueCodeDescription", "/admin/queueCodeLookup.jsp");
		pageMap.put("fcmRulesFired", "/analyst/rulesFired.jsp");
		pageMap.put("fcmTxnFraudAlerts", "/analyst/txnFraudAlerts.jsp");
		pageMap.put("fcmEntityTransactions", "/analyst/trans.jsp");
		pageMap.put("fcmEntityTransactionActivity", "/analyst/trans/transTable.jsp");

		// Rules-area pages, keyed without the fcm prefix and mostly ending in Layout;
		// lookupListDownloadError has neither.
		pageMap.put("printableRulesLayout", "/rules/rulesPrintableVersion.jsp");
		pageMap.put("consoleOverviewLayout", "/rules/consoleOverviewContent.jsp");
		pageMap.put("consoleDeploymentDetailLayout", "/rules/consoleDeploymentDetailContent.jsp");
		pageMap.put("consoleControlDetailLayout", "/rules/consoleControlDetailContent.jsp");
		pageMap.put("consoleConfigureDetailLayout", "/rules/consoleConfigureDetailContent.jsp");
		pageMap.put("consoleMessageFailuresLayout", "/rules/consoleMessageFailuresContent.jsp");
		pageMap.put("consoleMonitorDetailLayout", "/rules/consoleMonitorDetailContent.jsp");
		pageMap.put("consolePlaybackDetailLayout", "/rules/consolePlaybackDetailContent.jsp");
		pageMap.put("lookupListsOverviewLayout", "/rules/lookupListsOverviewContent.jsp");
		pageMap.put("lookupListsDetailLayout", "/rules/lookupListsDetailContent.jsp");
		pageMap.put("lookupListDetailLayout", "/rules/lookupListDetailContent.jsp");
		pageMap.put("lookupListContentsLayout", "/rules/lookupListContents.jsp");
		pageMap.put("lookupListDownloadError", "/rules/lookupListDownloadError.jsp");
		pageMap.put("lookupListCreateLayout", "/rules/lookupListCreateContent.jsp");
		pageMap.put("variablesOverviewLayout", "/rules/variablesOverviewContent.jsp");
		pageMap.put("variablesDetailLayout", "/rules/variablesDetailContent.jsp");
		pageMap.put("variableDetailLayout", "/rules/variableDetailContent.jsp");
		pageMap.put("variableUpdateLayout", "/rules/variableUpdateContent.jsp");
		pageMap.put("segmentsDetailLayout", "/rules/segmentsDetailContent.jsp");
		pageMap.put("segmentDetailLayout", "/rules/segmentDetailContent.jsp");
		pageMap.put("segmentUpdateLayout", "/rules/segmentUpdateContent.jsp");
		pageMap.put("transactionsOverviewLayout", "/rules/transactionsOverviewContent.jsp");
		pageMap.put("transactionDetailLayout", "/rules/transactionDetailContent.jsp");
		pageMap.put("transactionsDetailLayout", "/rules/transactionsDetailContent.jsp");
		pageMap.put("transactionFolderLayout", "/rules/blankCustomTxn.jsp");
		pageMap.put("actionsOverviewLayout", "/rules/actionsOverviewContent.jsp");
		pageMap.put("actionsDetailLayout", "/rules/actionsDetailContent.jsp");
	}

	/**
	 * Translates the name through pageMap, then delegates to InternalResourceViewResolver. For
	 * example, "fcmRulesFired" is resolved as "/analyst/rulesFired.jsp", while
	 * "redirect:/intro.jsp" has no entry and is handed over untouched, so the superclass applies
	 * its own redirect handling. Whatever the superclass returns, including null, is passed back.
	 */
	@Override
	@Nullable
	public View resolveViewName(String viewName, Locale locale) throws Exception
	{
		// A miss yields null rather than an exception, and that null is what selects the
		// pass-through below.
		String pageName = pageMap.get(viewName);
		log.debug("Find the page {} by view name {}.", pageName, viewName);
		// The superclass caches views by the name it receives, so a mapped name and its page path
		// resolve to the same cached view.
		return super.resolveViewName((pageName != null ? pageName : viewName), locale);
	}
}
