/*
 * Renders the multi-org hierarchy as nested HTML lists of checkboxes named multiOrgSels, up to six
 * levels deep. The constructor looks up MultiOrgService from the app registry. getMultiOrgNodes
 * fetches every node, groups the nodes into levels by key length, then walks the levels with six
 * nested loops, placing each node under the enclosing node whose id equals its parent id.
 * getHtmlStr writes one list item and opens a new list for the first child under a parent, while
 * the loops emit the matching closing tags once a level has been scanned.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiOrgTree {
	private AppRegistry 		_appRegistry;
	private MultiOrgService		_multiOrgService;
	
	/**
	 * The service is resolved once here from the "multiorgService" bean, so the registry must be
	 * ready when this object is built.
	 */
	public MultiOrgTree() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_multiOrgService = (MultiOrgService)_appRegistry.getBean("multiorgService");
	}
	
	/**
	 * A count of 1 marks the first child found under the current parent and opens a new <ul> for
	 * that level. The <li> is left open for the caller to close after any children. The title
	 * holds the full escaped label, while the visible text keeps only the first 20 characters: a
	 * 25-character label shows as its first 20 plus "...".
	 */
	private String getHtmlStr(Integer mo_cnt, MultiOrgNode moLevel, Integer level)
	{
		StringBuffer sb = new StringBuffer();
		if (mo_cnt.intValue() == 1)
			sb.append("<ul><!--start level " + level + "-->");
		sb.append("<li class=\"orgLevel" + level
				+ "\" title=\"" + escapeHtml(moLevel.getLabel()) + "\">"
				+ "<input id=\"mo" + moLevel.getId() + "\" type=\"checkbox\" name=\"multiOrgSels\" value=\"" + moLevel.getId() + "\" />");
	
		if (moLevel.getLabel().length() <= 20)
			sb.append(escapeHtml(moLevel.getLabel()));
		else
			sb.append(escapeHtml(moLevel.getLabel().substring(0, 20)) + "...");
		
		return sb.toString();
	}

	// Escapes text for use in HTML content and attribute values
	private static String escapeHtml(String text)
	{
		// Null passes through as null; every other character is copied as is unless it is one of
		// the five replaced below.
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Treats a missing level as an empty one
	private static List<MultiOrgNode> safe( List<MultiOrgNode> other )
	{
	    // A level absent from the map becomes the shared empty list, so the loops over it run zero
	    // times; the cast from the raw constant is unchecked.
	    return (List<MultiOrgNode>)(other == null ? Collections.EMPTY_LIST : other);
	}	
	public String getMultiOrgNodes() throws ServiceException, IOException
	{
		StringBuffer htmlStr = new StringBuffer();
		// mo1_cnt starts at 1 and is post-incremented, so only the first top-level node opens the
		// outer <ul>; the deeper counters are reset for each new parent.
		int mo1_cnt = 1;
		int mo2_cnt = 0;
		int mo3_cnt = 0;
		int mo4_cnt = 0;
		int mo5_cnt = 0;
		int mo6_cnt = 0;
		int mo1_id;
		int mo2_id;
		int mo3_id;
		int mo4_id;
		int mo5_id;
		
		Map nodeLevels = new HashMap();
		List<MultiOrgNode> moList = _multiOrgService.getMultiOrgNodeList(-1);
		
		// Group the nodes into levels by key length, shortest key first
		int j = 1;
		// Each key length from the service's minimum to maximum, inclusive, becomes the next level
		// number, and its list is stored when the scan reaches the last node. Example: lengths 2
		// to 4 give nodeLevel_1 to nodeLevel_3, and a length with no nodes still takes a number
		// with an empty list. With no nodes at all, nothing is stored and every level comes back
		// empty from safe.
		for (int i = _multiOrgService.getMultiOrgMinKeyLength(); i <= _multiOrgService.getMultiOrgMaxKeyLength(); i++) {
			List multiOrgList = new ArrayList();
			for (int k = 0; k < moList.size(); k++) {
				MultiOrgNode mo = moList.get(k);
				String key = mo.getKey();
				int last = moList.size()-1;
				if (key.length() == i) 
					multiOrgList.add(mo);				
				if (k == last) {
					nodeLevels.put("nodeLevel_"+ j, multiOrgList);
					j++;
				}
			}		
		}
		List<MultiOrgNode> nodeLevel_1 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_1"));
		List<MultiOrgNode> nodeLevel_2 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_2"));
		List<MultiOrgNode> nodeLevel_3 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_3"));
		List<MultiOrgNode> nodeLevel_4 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_4"));
		List<MultiOrgNode> nodeLevel_5 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_5"));
		List<MultiOrgNode> nodeLevel_6 = safe((List<MultiOrgNode>)nodeLevels.get("nodeLevel_6"));
		
		
		for (int k1 = 0; k1 < nodeLevel_1.size(); k1++)
		{
			mo2_cnt = 0;
			MultiOrgNode moLevel_1 = nodeLevel_1.get(k1);					
			mo1_id = moLevel_1.getId().intValue();
			htmlStr.append(getHtmlStr(Integer.valueOf(mo1_cnt++),moLevel_1, Integer.valueOf(1)));
			
			for (int k2 = 0; k2 < nodeLevel_2.size(); k2++)
			{
				mo3_cnt = 0;
				MultiOrgNode moLevel_2 = nodeLevel_2.get(k2);
				mo2_id = moLevel_2.getId().intValue();					
				// A level-2 node belongs here when its parent id equals the current level-1 id.
				// The same test links each deeper level to the node above it, and each level is
				// scanned in full for every parent.
				if (moLevel_2.getParentId() == mo1_id) {
					mo2_cnt++;
					htmlStr.append(this.getHtmlStr(Integer.valueOf(mo2_cnt), moLevel_2, Integer.valueOf(2)));
						
					for (int k3 = 0; k3 < nodeLevel_3.size(); k3++)
					{
						mo4_cnt = 0;
						MultiOrgNode moLevel_3 = nodeLevel_3.get(k3);
						mo3_id = moLevel_3.getId().intValue();
						if (moLevel_3.getParentId() == mo2_id) {
							mo3_cnt++;
							htmlStr.append(getHtmlStr(Integer.valueOf(mo3_cnt), moLevel_3, Integer.valueOf(3)));
								
							for (int k4 = 0; k4 < nodeLevel_4.size(); k4++)
							{
								mo5_cnt = 0;
								MultiOrgNode moLevel_4 = nodeLevel_4.get(k4);
								mo4_id = moLevel_4.getId().intValue();									
								if (moLevel_4.getParentId() == mo3_id) {
									mo4_cnt++;
									htmlStr.append(getHtmlStr(Integer.valueOf(mo4_cnt), moLevel_4, Integer.valueOf(4)));
								
									for (int k5 = 0; k5 < nodeLevel_5.size(); k5++)
									{
										mo6_cnt = 0;
										MultiOrgNode moLevel_5 = nodeLevel_5.get(k5);
										mo5_id = moLevel_5.getId().intValue();									
										if (moLevel_5.getParentId() == mo4_id) {
											mo5_cnt++;
											htmlStr.append(getHtmlStr(Integer.valueOf(mo5_cnt), moLevel_5, Integer.valueOf(5)));
										
											for (int k6 = 0; k6 < nodeLevel_6.size(); k6++)
											{
												MultiOrgNode moLevel_6 = nodeLevel_6.get(k6);
												if (moLevel_6.getParentId() == mo5_id) {
													mo6_cnt++;
													htmlStr.append(getHtmlStr(Integer.valueOf(mo6_cnt), moLevel_6, Integer.valueOf(6)));
												}
												// The level's list is closed only after its last
												// node has been checked and only if at least one
												// child matched, pairing it with the <ul> opened
												// when the count reached 1.
												if ((k6 == nodeLevel_6.size()-1) && (mo6_cnt > 0))
													htmlStr.append("</ul> <!--end level 6-->");
											}
										}
										if ((k5 == nodeLevel_5.size()-1) && (mo5_cnt > 0))
											htmlStr.append("</ul> <!--end level 5-->");
									}												
									// The enclosing level-4 item is closed here only when it had
									// children; the same pattern follows for levels 3, 2 and 1.
									if (mo5_cnt > 0)
										htmlStr.append("</li><!--end mo5 list-->");
								}
								if ((k4 == nodeLevel_4.size()-1) && (mo4_cnt > 0))
									htmlStr.append("</ul><!--end level 4-->");
							}								
							if (mo4_cnt > 0)
								htmlStr.append("</li><!--end mo4 list-->");
						}
						if ((k3 == nodeLevel_3.size()-1) && (mo3_cnt > 0))
							htmlStr.append("</ul><!--end level 3-->");
					}						
					if (mo3_cnt > 0)
						htmlStr.append("</li><!--end mo3 list-->");
				}
				if ((k2 == nodeLevel_2.size()-1) && (mo2_cnt > 0))
					htmlStr.append("</ul><!--end level 2-->");
			}
			if (mo2_cnt > 0)
				htmlStr.append("</li><!--end mo2 list-->");
		}
		// Closes the last top-level item and the outer list; this is appended even when there are
		// no level-1 nodes.
		htmlStr.append("</li><!--end mo1 list--></ul><!--end level 1-->");
		return htmlStr.toString();

	}


	
}
