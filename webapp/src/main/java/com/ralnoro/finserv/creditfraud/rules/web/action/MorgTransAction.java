package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasEditorServiceImpl;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Handles views and edits related to transaction visibility in multi-org environments
 */
public class MorgTransAction extends DispatchAction {

	private RulesService _rulesService = (RulesService) 
		AppRegistryFactory.getAppRegistry().getBean("rulesService");
	
	/**
	 * The debug check runs once at class load, and its output is written at warn level.
	 */
	private static boolean _isDebug = log.isDebugEnabled();

	// Explicitly enabled
	private static String ASSERTED_ENABLED = "assertedEnabled"; 
	// Inherited from a parent multi-org node
	private static String INHERITED_ENABLED = "inheritedEnabled"; 
	// Explicitly disabled
	private static String ASSERTED_DISABLED = "assertedDisabled"; 
	// Inherited from a parent multi-org node
	private static String INHERITED_DISABLED = "inheritedDisabled"; 
	// Neither enabled nor disabled
	private static String INHERITED_UNKNOWN = "inheritedUnknown"; 

	/**
	 * The format has no milliseconds, so the rendered maximum timestamp is truncated to whole
	 * seconds.
	 */
	private static final DateFormat ROUND_SECONDS_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	

	/**
	 * This method saves any given multiorg tran updates and retrieves all the relevant components
	 * of the multiorg tran matrix upon which the page is rendered.
	 * 
	 * <P>When complete, the Action forwards the request to the <b>morgTransDetail</b> destination.</P> 
	 */
	public ActionForward updateMorgTrans(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res)
		throws ApplicationException {

		if (_isDebug){
			log.warn("parms: "+StringUtils.join(req.getParameterMap(), ","));
		}
		//check the logged in user has the given privilege
		_rulesService.checkForPrivilege("UPDTMOD", "MorgTransAction.updateMorgTrans");
		
		//save the multiorg tran updates if given
		String morgTranUpdates = req.getParameter("morgTranUpdates");
		if (!StringUtil.isEmptyIgnoreSpace(morgTranUpdates)){
			// The timestamp passed here is the value rendered by this action on the previous
			// request.
			_rulesService.updateMorgTrans(morgTranUpdates, req.getParameter("maxMorgTranTimeStamp"));
		}
		Map selectorMaps = SasEditorServiceImpl.getSelectorMaps();
		req.setAttribute("selectorMaps", selectorMaps);
		
		//get the trans ids in the alpha order of their labels for the columns
		List tranIdsByName = new ArrayList();
		Map tranLabelMap = (Map)selectorMaps.get("tranLabelMap");
		// Labels must contain ':'. For label "X:Purchase" on id "7", the sort key is "Purchase:7",
		// and the loop below restores "7". Neither the text after the first colon nor the id may
		// contain another ':'.
		Iterator ktli = tranLabelMap.keySet().iterator();
		while (ktli.hasNext()){
			String tranId = (String)ktli.next();
			//prepare for sorting by name
			tranIdsByName.add(((String)tranLabelMap.get(tranId)).split(":")[1]+":"+tranId);
		}
		// The sort is case-sensitive String order, and equal label texts are ordered by tranId.
		Collections.sort(tranIdsByName);
		//revert to the tranId
		for (int i = 0;i<tranIdsByName.size();i++){
			tranIdsByName.set(i, ((String)tranIdsByName.get(i)).split(":")[1]);
		}
		req.setAttribute("tranIdsByName", tranIdsByName);
				
		//get the list of multi-org nodes
		MultiOrgNode multiOrgNode = _rulesService.getMultiOrgHierarchyRoot();
		List multiOrgNodes =  _getNodeList(multiOrgNode);
		
		//sort by key
		Collections.sort(multiOrgNodes,
			new Comparator(){
				// The key sort replaces the hierarchy order from _getNodeList. Keys are compared
				// case-sensitively and must not be null.
				public int compare(Object o1, Object o2){
					String key1 = ((MultiOrgNode)o1).getKey();
					String key2 = ((MultiOrgNode)o2).getKey();					
					return key1.compareTo(key2);
				}
			});
		
		req.setAttribute("multiOrgNodes",multiOrgNodes);
		

		//prepare the grid...
		//... loop thru the multi-org nodes and get the assertion grid for each row,
		//then loop through each of the transaction types and compare with assertions
		Map cascade = getMorgTranCascade(selectorMaps, tranIdsByName, multiOrgNodes);
		req.setAttribute("cascade", cascade);
		if (_isDebug) log.warn("cascade="+cascade);
		
		String maxMorgTranTimeStamp;
		synchronized (ROUND_SECONDS_FORMATTER) {
			maxMorgTranTimeStamp = ROUND_SECONDS_FORMATTER.format((Timestamp)selectorMaps.get("maxMorgTranTimeStamp"));
		}
		req.setAttribute("maxMorgTranTimeStamp", maxMorgTranTimeStamp);

		//copy the request parameters, except method, into request attributes
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});
		return mapping.findForward("morgTransDetail");

	};

	/**
	 * This builds a map from trimmed node key to a row that maps each tranId to five state names.
	 */
	private Map getMorgTranCascade(Map selectorMaps, List tranIdsByName, List multiOrgNodes)throws ServiceException{
		Map cascade = new HashMap();
		//for each node, compare the explicitly asserted tran profiles with the resulting ones
		Map multiOrgTranTypeMap = (Map) selectorMaps.get("multiOrgTranTypeMap");
		Iterator mit = multiOrgNodes.iterator();
		while (mit.hasNext()){
			MultiOrgNode node = (MultiOrgNode)mit.next();
			// Keys are trimmed for lookup, while the sort above used the untrimmed keys.
			String morgKey = node.getKey().trim();
			Map assertedTranIds = (Map)multiOrgTranTypeMap.get(morgKey);
			if (assertedTranIds == null) assertedTranIds = new HashMap();
			if (_isDebug) log.warn("assertedTranIds for "+morgKey+": "+assertedTranIds);

			Map resultTranIds = _rulesService.getTranIdsForMorgKey(morgKey, selectorMaps);
			if (_isDebug) log.warn("resultTranIds for "+morgKey+": "+resultTranIds);

			Map morgRow = new HashMap();
			for (int t = 0;t<tranIdsByName.size();t++){
				String tid = (String)tranIdsByName.get(t);
				//aggregated result state for this tranId based on asserted
				String resultProfile = (String)resultTranIds.get(tid); 
				// A tranId with no result profile gets no cell, not five unknown states.
				if (!StringUtil.isEmptyIgnoreSpace(resultProfile)){ //only do something here if resultProfile exists
					String assertedProfile = (String)assertedTranIds.get(tid);
					if (StringUtil.isEmptyIgnoreSpace(assertedProfile)){
						// Five dots mean nothing is asserted, so every position counts as
						// inherited.
						assertedProfile = ".....";
					}
					List profiles = new ArrayList();
					// Both profiles must have at least five characters. For result "10x01" with
					// asserted "1....", the states are asserted enabled, inherited disabled,
					// unknown, inherited disabled, inherited enabled.
					for (int i=0;i<5;i++){
						if (resultProfile.charAt(i) == '0') profiles.add((assertedProfile.charAt(i) == '.') ? INHERITED_DISABLED : ASSERTED_DISABLED);
						else if (resultProfile.charAt(i) == '1') profiles.add((assertedProfile.charAt(i) == '.') ? INHERITED_ENABLED : ASSERTED_ENABLED);
						else profiles.add(INHERITED_UNKNOWN); //unresolved
					}
					morgRow.put(tid, profiles);
				}
			}
			cascade.put(morgKey, morgRow);

		}
		return cascade;
	}

	/**
	 * Utility method used to recursively add all the child nodes to the 
	 * multi org list.
	 */
	private List _getNodeList(MultiOrgNode node) {
		// This is the same pre-order walk as in ModelsAction.
		List nodes = new ArrayList();
		//put the node in the list of all the multiOrgnodes
		nodes.add(node);
		//iterate over the children of the node
		Iterator iter = node.getChildren().iterator();
		//go through each child and add
		while (iter.hasNext()) {
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			//using recursion, add all the children to parent node till done
			nodes.addAll(_getNodeList(childNode));
		}
		return nodes;
	}
}
