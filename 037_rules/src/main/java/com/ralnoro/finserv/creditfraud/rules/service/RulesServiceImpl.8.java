/*
 * Manages user-defined rule variables and their segments through the DAO. It looks up segments,
 * deletes variables that are not in use and shrinks their segment, and moves variables in and out
 * as XML. Export builds a dom4j document with one Variable element per field id and writes the key
 * field names in both the multi-key and the legacy single-key attributes. Import parses a stream
 * with external entities turned off, then pulls variables from the root VariableList and from the
 * VariableList inside each Rule. It checks them against the working tenant node and creates the
 * ones that pass through the registry's rulesService bean. Problems are gathered per variable into
 * a message map, not thrown, so one bad entry does not stop the rest.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class RulesServiceImpl extends RulesBaseServiceImpl implements
        RulesService {
	/**
	 * Logger is keyed by the runtime class name, so a subclass logs under its own name.
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Matches any business unit or multi-org node in variable and segment lookups
	 */
	private static final Integer WILDCARD_VALUE = -9999999;

/*********************************************************************************
  Variables
*********************************************************************************/
	public synchronized String getSasAccessEngineName(DAO dao) throws ServiceException {
		// Chooses by which DAO is passed: anything equal to this service's own _dao maps to "SOR",
		// and every other DAO maps to "RHW". The method is synchronized on this service instance.
		return dao.equals(_dao)? getSasAccessEngineName("SOR"): getSasAccessEngineName("RHW");
	}

/**
	 * Gets a map of all of the random digit fields
	 */
	public Map<String, String> getRandomDigitMap() throws ServiceException {
		// Each row is a map with "name" and "label" columns; the empty parameter map applies no
		// filter.
		List<Map<String, String>> randDigFields = (List<Map<String, String>>) _dao.retrieveList("getRandomDigitFields", new HashMap());
		Map<String,String> randDigMap = new TreeMap<String,String>(); // sorted in ascending alphabetical order
		for (Map<String, String> row: randDigFields) {
			// The name is the key, so a later row with the same name replaces the earlier label.
			// The TreeMap sorts by name, so rows (b,"B"),(a,"A") come out as a→A, b→B.
			randDigMap.put(row.get("name"), row.get("label"));
		}
		if (log.isDebugEnabled()) {
			log.info("RandomDigitMap: " + StringUtils.toString(randDigMap));
		}
		return randDigMap;
	}

	/**
	 * Deletes the variables which are not in use.
	 *
	 * @param segmentFieldIds Field ids of variables attempt to delete
	 * @param variableNbrs Variable numbers (lst_updt_nbr) of variables
	 * @param variableNames Display names of variables
	 * @throws OptimisticLockException if the variable has been updated
	 * @throws VariableInUseException if the variable is in use
	 * @throws UnlikelyUserVariableException for internal consistency failures
	 * @throws BadOperationException if attempted to remove a RUA variable
	 * @throws SegmentNotAvailableException if the segment space cannot be determined
	 * @throws ServiceException 
	 */
	public void deleteVariables(String[] segmentFieldIds, String variableNbrs[],
			String variableNames[], BusinessUnitItem businessUnit)
        throws OptimisticLockException, VariableInUseException,
               UnlikelyUserVariableException, BadOperationException,
               SegmentNotAvailableException, ServiceException {
		// The three arrays are parallel, so index i of each describes the same variable;
		// variableNbrs and variableNames must be at least as long as segmentFieldIds. When an
		// exception stops the loop, variables handled at earlier indexes have already been
		// updated, and nothing here undoes them.
		for (int i = 0; i < segmentFieldIds.length; i++) {
			Map params = new HashMap();
			params.put("userName", this.getUser());
			params.put("lstUpdtUser", this.getUser());
			params.put("segmentFieldId", segmentFieldIds[i]);
			params.put("lstUpdtNbr", variableNbrs[i]);
			params.put("segmentMultiOrgId", this.WILDCARD_VALUE); // any Variable - our check here is for an ID in the right lineage
			params.put("businessUnitId", businessUnit.getBuId());
			try {
				UserVariable variable = (UserVariable) _dao.retrieve("getPerishableVariable", params);
				if (log.isDebugEnabled()) log.info("Delete variable: params=" + params + " variable=" + variable);
				// Optimistic check: a missing row, or an update number different from the
				// caller's, means the variable changed or vanished since it was read. For example,
				// the caller holds 4 and the row has 5, so OptimisticLockException is thrown with
				// the variable's name. Integer.parseInt throws NumberFormatException for
				// non-numeric text, and this method does not catch it.
				if (variable == null || variable.getLstUpdtNbr() != Integer.parseInt(variableNbrs[i])) {
					throw new OptimisticLockException(variableNames[i]);
				}
				String segmentAcronym = variable.getSegmentAcronym();
				Integer segmentId = variable.getSegmentId();
				// Test and production use counts are summed; any nonzero total blocks the deletion
				// before anything is written.
				if ((variable.getTestUseCount() + variable.getProdUseCount()) != 0) {
					throw new VariableInUseException(variableNames[i]);
				} else if (segmentAcronym.equals("RUA")) {
						throw new BadOperationException("RUA variables can be neither created nor destroyed");
				} else {
					// The segment is read before the variable is deactivated, so its current
					// length and update number are at hand for the shrink check below.
					UserSegment segment = getUserSegment(segmentId);
					// Deactivation and removal of rule associations both use the same params,
					// which still carry the variable's field id and update number.
					_dao.update("deactivateVariable", params);
					_dao.deleteMultiple("deleteVariableRuleAssociations", params);
					// Once the variable is gone, the high-water mark of the segment's used space
					// is recomputed. The segment is only ever shortened, never lengthened. For
					// example, with a stored length of 40 and the last remaining variable ending
					// at 24, the segment length is updated to 24.
					int newSegmentLength = getSegmentSpaceHighWaterMark(segmentAcronym, segment.getSegmentMultiOrgId());
					if (newSegmentLength < segment.getSegmentLength()) {
						// The same params map is reused, and lstUpdtNbr is overwritten with the
						// segment's own number. The length update is therefore version-checked
						// against the segment, not against the variable.
						params.put("segmentLength", new Integer(newSegmentLength));
						params.put("segmentId", new Integer(segment.getSegmentId()));
						params.put("lstUpdtNbr", new Integer(segment.getLstUpdtNbr()));
						_dao.update("updateUserSegmentLength", params);
					}
				}
			} catch (NoRecordsUpdatedException nux) {
				// Any DAO update reporting zero rows becomes UnlikelyUserVariableException,
				// carrying the name, number and field id. It is logged together with a partial
				// stack trace before being thrown.
				UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(
					"Delete failed of " + variableNames[i] + " " + variableNbrs[i] +
					" " + segmentFieldIds[i] + ": " + nux);
				log.error(uvx + StringUtils.getPartialStackTrace(nux, 999));
				throw uvx;
			}
		}
	}

	/**
	 * Wrapper creating a numeric variable of length 8.
	 * @param segmentAcronym segment acronym
	 * @param segmentMultiOrgId node where the variable will belong
	 * @throws VariableTypeNotAvailableException For unauthorized segment
	 * @throws UnlikelyUserVariableException On serious internal API contract failure
	 * @throws BadOperationException for an attempt to create or destroy a RUA variables
	 * @throws ServiceException
	 */
	public ListableVariable addVariable(String segmentAcronym, Integer segmentMultiOrgId)
	throws VariableTypeNotAvailableException, UnlikelyUserVariableException,
			BadOperationException, ServiceException {
		// An empty string is passed where the fuller overload takes a business name.
		return addVariable(segmentAcronym, 8, "Numeric", "", segmentMultiOrgId);
	}


	/**
	 * Builds one VariableList document for the given field ids. The root attributes record the
	 * application, rules catalog and message API versions, plus the version of the export data
	 * format itself.
	 */
	public String exportVariables(String[] segmentFieldIds, BusinessUnitItem businessUnit)
	throws ServiceException {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element root = document.addElement("VariableList");
		root.addAttribute("applicationVersion", this.getClass().getPackage().getImplementationVersion());
		root.addAttribute("rulesCatalogVersion", "3.3.20131111");
		root.addAttribute("messageAPIVersion", getMessageApiVersion());
		root.addAttribute("ruleExportVersion", "3.0"); // This is THE version of the dataformat (RULES EXPORT DATAFORMAT, not CFI app version)
		// The first variable that cannot be found aborts the whole export with a ServiceException;
		// no partial XML is returned.
		for (int i = 0; i < segmentFieldIds.length; i++) {
			String msg = exportVariable(root, segmentFieldIds[i]);
			if (msg != null) {
				//throw out the whole batch on the first error
				throw new ServiceException(msg);
			}
		}
		try {
			// Uses a default OutputFormat, so the output is not indented. It is encoded as UTF-8
			// to match the encoding declared on the document.
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter( stringWriter, format);
			writer.write( document );
			writer.close();
			return stringWriter.toString();
		} catch (IOException e) {
			// Any IOException raised while writing or closing the XMLWriter is wrapped in a
			// ServiceException.
			throw new ServiceException("Error writing exported variables to a file", e);
		}
	}

	/**
	 * Adds a nested VariableList under the given parent and exports each rule variable, using its
	 * variable id as the field id.
	 */
	public void exportVariables(Element parent, Set<RuleVariable> variables)
	    throws ServiceException {
		Element variableListElem = parent.addElement("VariableList");
		Iterator<RuleVariable> it = variables.iterator();
		RuleVariable var;
		while (it.hasNext()) {
			var = it.next();
			this.exportVariable(variableListElem, Integer.toString(var.getVariableId().intValue()));
		}
	}

	/**
	 * Appends one Variable element under parent. It returns null on success, or an error message
	 * when no variable matches, and callers decide whether that message is fatal.
	 */
	private String exportVariable(Element parent, String fieldId) throws ServiceException {
		if (log.isDebugEnabled()) log.info("Enter exportVariable: " + parent + " " + fieldId);

		Map params = new HashMap();
		params.put("userName", this.getUser());
		params.put("lstUpdtUser", this.getUser());
		params.put("segmentFieldId", fieldId);
		params.put("needKeyField", "1");
		params.put("businessUnitId", this.WILDCARD_VALUE); // any business Unit - import will put it in the working one
		params.put("segmentMultiOrgId", this.WILDCARD_VALUE); // any Variable - our check here is for an ID in the right lineage
		if (log.isDebugEnabled()) log.info("Export variable: params=" + params);

		// The lookup uses the wildcard for both business unit and multi-org node, so any active
		// variable with this field id can be exported.
		UserVariable variable = (UserVariable) _dao.retrieve("getPerishableVariable", params);
		if (variable == null) {
			String msg = "Unable to locate variable for export: " + variable;
			if (log.isDebugEnabled()) log.info(msg);
			return msg;
		}
		if (log.isDebugEnabled()) log.info("Exported variable: " + variable);

		Element variableElem = parent.addElement("Variable");
		variableElem.addAttribute("FieldBusinessName", variable.getFieldBusinessName());
		variableElem.addAttribute("FieldName", variable.getFieldName());
		variableElem.addAttribute("InitialValue", variable.getInitialValue());
		variableElem.addAttribute("FieldDesc", variable.getDesc());
		// The length is written as decimal text; import reads it back with Integer.parseInt.
		variableElem.addAttribute("FieldLength", Integer.toString(variable.getFieldLength()));
		variableElem.addAttribute("VariableType", variable.getVariableType());
		// We always export the key fields names in both versions.
		// This forces an eventual legacy import failure.  The failure
		// is better than a false success where we use a random "_u_"
		// key having nothing to do whatever happens to be in the
		// exported value, or where we let a legitimate legacy import
		// through but it doesn't match anything and fails in a muddled
		// way later.
		String keyFieldNames = variable.getSegmentKeyFieldNames(" ", /* translateToBusinessName: */ false);
		// The same space-separated key list is built twice, once with internal names and once
		// translated to business names. Import compares the business form against the target
		// segment.
		String keyFieldBusinessNames = variable.getSegmentKeyFieldNames(" ", /* translateToBusinessName: */ true);
		variableElem.addAttribute("SegmentKeyFieldNames", keyFieldNames);
		variableElem.addAttribute("SegmentKeyFieldBusinessNames", keyFieldBusinessNames);
		// Real names go into the legacy single-key attributes only when the business list is a
		// single "_u_" name with no space. For example, "_u_acct" is copied, but "_u_acct
		// _u_card", or any key not starting with "_u_", becomes ***MULTIPLE_KEYS***.
		if (keyFieldBusinessNames.startsWith("_u_") && !keyFieldBusinessNames.contains(" ")) {
			variableElem.addAttribute("SegmentKeyFieldName", keyFieldNames);
			variableElem.addAttribute("SegmentKeyFieldBusinessName", keyFieldBusinessNames);
		} else {
			variableElem.addAttribute("SegmentKeyFieldName", "***MULTIPLE_KEYS***"); // legacy import will fail
			variableElem.addAttribute("SegmentKeyFieldBusinessName", "***MULTIPLE_KEYS***"); // legacy import will fail
		}
		// The flag is written as "1" or "0"; on import only the exact text "1" counts as true.
		variableElem.addAttribute("ExposeForReporting", variable.isExposedForReporting()? "1": "0");

		return null; // no error
	}

	/**
	 * Turns off external general and parameter entities and external DTD loading before reading,
	 * so the parse fetches no outside content. Failing to set any of these features is wrapped in
	 * a ServiceException.
	 */
	public Document parseExportedData(InputStream inStream)
	    throws ServiceException, IOException {
		Document doc = null;
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			String msg = "Error configuring reader for exported variable file: " + e.getMessage();
			log.error(msg);
			throw new ServiceException(msg, e);
		}
		try {
			// A DocumentException is logged, printed and wrapped in a ServiceException; an
			// IOException from the stream is passed on as declared.
			doc = reader.read(inStream);
		} catch (DocumentException e) {
			String msg = "Error reading exported variable file: " + e.getMessage() + " " + e;
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg, e);
		}
		return doc;
	}

	/**
	 * Gathers variables from the root's own VariableList and from the VariableList inside each
	 * Rule child, then imports them in one pass. It returns messages keyed by name and type. On a
	 * repeated business name, putAll lets the later source replace the earlier entry.
	 */
	public Map<String, Set<String>> importVariables(Document varDoc)
	    throws ServiceException, IOException {
		if (log.isDebugEnabled()) log.info("Enter importVariables: " + varDoc);

		Map<String, Set<String>> messageMap = new HashMap<String, Set<String>>();
		Element rootListElem = varDoc.getRootElement();
		Map <String, UserVariable> variables = extractVariablesFromXml(rootListElem, messageMap);

		/*
		 * Import both the <VariableList> elements and the <Rule> & <VariableList> combos
		 */
		List ruleElemList = rootListElem.elements("Rule");
		Iterator <Element> it = ruleElemList.iterator();
		while (it.hasNext()) {
			variables.putAll(extractVariablesFromXml(it.next(), messageMap));
		}
		// The map holds only the variables that passed validation; those that failed already have
		// messages recorded.
		importVariables(variables, messageMap);

		if (log.isDebugEnabled()) log.info("Exit importVariables: " + messageMap);

		return messageMap;
	}

	/**
	 * Checks each Variable element against the working tenant node and returns the ones that pass,
	 * keyed by business name; failures only add messages. Any Throwable from one element is
	 * recorded under that element's key, and the loop moves on to the next element.
	 */
	private Map <String, UserVariable> extractVariablesFromXml(Element parent, Map<String, Set<String>> messageMap)
			throws ServiceException {
	    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		Map <String, UserVariable> variables = new HashMap<String, UserVariable>();

		String businessName = "";
		String key = "";
		UserVariable variable = null;
		// The tenant node id is fetched once per call. It serves both as the search scope and as
		// the new variables' multi-org node.
		Integer segmentMultiOrgId = getUsableTenantNode().getId();

		Element variableElemList = parent.element("VariableList");
		if (variableElemList != null) {
			// With no VariableList child, nothing runs and an empty map is returned.
			List <Element> variableElements = variableElemList.elements("Variable");
			Iterator <Element> iter = variableElements.iterator();
			while (iter.hasNext()) {
				try {
					Element variableElem = iter.next();
					businessName = variableElem.attributeValue("FieldBusinessName");
					key = businessName + "/" + variableElem.attributeValue("VariableType");
					// The key separates Char variables by length, for example "x/Char12" versus
					// "x/Numeric".
					key = getKeyForImportedVariable(businessName, variableElem.attributeValue("VariableType"), variableElem.attributeValue("FieldLength"));
	
					boolean importFailed = false;
					Map params = new HashMap();

					// Is the name a dup?
					params.put("fieldBusinessName", businessName);
					params.put("businessUnitId", this.WILDCARD_VALUE); // any BU
					params.put("segmentMultiOrgId", segmentMultiOrgId); // Var search scope
					// A name counts as a duplicate if any variable with the same business name
					// exists in the tenant's search scope, under any business unit.
					List possibleDups = this._dao.retrieveList("getPerishableVariable", params);
					boolean isDup = possibleDups != null & possibleDups.size() > 0;
					if (isDup) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.txt"));
						importFailed = true;
					}

					// Is a RUA being imported?
					boolean isRua = businessName != null && businessName.startsWith("_u_");
					// A "_u_" name gets the new-RUA message only when it is not already a
					// duplicate; either way, import never creates it.
					if (isRua & !isDup) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.new.rua.txt"));
						importFailed = true;
					}

					// Check the keys
					params.clear();
					// The second character of the business name picks the segment by prefix; for
					// "zA_total" that is "A". A name shorter than two characters throws, and the
					// catch below records that.
					String prefixChar = businessName.substring(1, 2);
					params.put("segmentPrefixChar", prefixChar);
					params.put("segmentMultiOrgId", segmentMultiOrgId); // Segment search scope
					UserSegment segment = (UserSegment) _dao.retrieve("getUserSegment", params);
					// RUA names skip every key check; non-RUA names with no matching segment fail
					// here.
					if (segment == null && !isRua) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.no.segment.txt"));
						importFailed = true;
					} else if (!isRua) {
						/*
						 * Both the newer multi-key attribute and the legacy
						 * single-key attributes are supported here.
						 */
						String incomingSegmentKeyFieldBusinessNames = variableElem.attributeValue("SegmentKeyFieldBusinessNames");
						// newer format?
						if (incomingSegmentKeyFieldBusinessNames != null) {
							// Newer format: the incoming business names must match the segment's
							// space-separated business names exactly, so "_u_acct _u_card" against
							// "_u_acct" is a mismatch.
							String existingSegmentKeyFieldBusinessNames = segment.getSegmentKeyFieldNames(" ", /* translateToBusinessName */ true);
							if (!incomingSegmentKeyFieldBusinessNames.equals(existingSegmentKeyFieldBusinessNames)) {
								addImportMessage(messageMap, key,
										msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt",
											incomingSegmentKeyFieldBusinessNames,
											existingSegmentKeyFieldBusinessNames,
											prefixChar));
								importFailed = true;
							}
						// Assume any other format has the legacy tag.
						} else {
							// internal names
							String existingSegmentKeyFieldName = segment.getSegmentKeyFieldNames(" "); // NOT translated
							// Legacy format: internal names are compared, and a mismatch is
							// ignored when the incoming name starts with "rua". substring(0,3) on
							// a missing or shorter value throws, and the catch records it.
							String incomingSegmentKeyFieldName = variableElem.attributeValue("SegmentKeyFieldName"); // NOT translated

							// For segments with non RUA keys
							if (!incomingSegmentKeyFieldName.equals(existingSegmentKeyFieldName) && !incomingSegmentKeyFieldName.substring(0,3).equals("rua")) {
							    addImportMessage(messageMap, key,
							            msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt",
								                incomingSegmentKeyFieldName,
								                existingSegmentKeyFieldName,
								                prefixChar));
								importFailed = true;
							}

							// business  names
							String existingSegmentKeyFieldBusinessName = segment.getSegmentKeyFieldNames(" ", /* translateToBusinessName */ true);
							String incomingSegmentKeyFieldBusinessName = variableElem.attributeValue("SegmentKeyFieldBusinessName");

							// For segments with RUA keys
							if (!existingSegmentKeyFieldBusinessName.equals(incomingSegmentKeyFieldBusinessName) && incomingSegmentKeyFieldBusinessName.substring(0,3).equals("rua")) {
							    addImportMessage(messageMap, key,
								        msgs.getMessage("variable.import.status.mismatch.segment.key.business.name.fmt.txt",
									            incomingSegmentKeyFieldBusinessName,
									            existingSegmentKeyFieldBusinessName,
									            prefixChar));
								importFailed = true;
							}
						}
					}

					// We're good -- add it
					if (!importFailed) {
						// Reaching here means the name is not RUA and a segment was found, because
						// every RUA name and every missing segment set importFailed above.
						variable = new UserVariable();
						variable.setSegmentAcronym(segment.getSegmentAcronym());
						variable.setDesc(getSafeFieldDesc(msgs, variableElem.attributeValue("FieldDesc")));
						variable.setFieldBusinessName(businessName);
						// A non-numeric FieldLength throws NumberFormatException, which is
						// recorded as this element's error.
						variable.setFieldLength(Integer.parseInt(variableElem.attributeValue("FieldLength")));
						variable.setFieldName(variableElem.attributeValue("FieldName"));
						variable.setInitialValue(variableElem.attributeValue("InitialValue"));
						variable.setVariableType(variableElem.attributeValue("VariableType"));
						variable.setExposedForReporting("1".equals(variableElem.attributeValue("ExposeForReporting")));
						variable.setSegmentMultiOrgId(segmentMultiOrgId);
						// Keyed by business name alone, so a later element with the same name
						// replaces an earlier one in this map.
						variables.put(businessName, variable);
					}
				} catch (Throwable th) {
					String msg = "Error preparing " + businessName + " for import: " + th.getMessage() + " " + th;
					addImportMessage(messageMap, key, msg);
					log.error(msg);
					th.printStackTrace();
				}
			} // end while
		} // end if
		return variables;
	}

	/*
	 * Imported variable descriptions may be empty; substitute a default
	 * description.
	 */
	private String getSafeFieldDesc(MessageResources msgs, String desc) {
		// Two-stage fallback: a blank or whitespace-only description takes the resource text, and
		// if that is blank too, "[None]" is used.
		desc = StringUtil.isEmptyIgnoreSpace(desc)
			? msgs.getMessage("variable.create.no.description.txt")
			: desc;
		// Fallback when the resource message is empty too
		desc = StringUtil.isEmptyIgnoreSpace(desc)
			? "[None]"
			: desc;
		return desc;
	}

	/**
	 * Each variable is created in its own try block, so one failure is recorded under its key and
	 * the rest still import. Creation goes through the "rulesService" bean taken from AppRegistry,
	 * not through this object directly.
	 */
	private void importVariables(Map<String, UserVariable> variables, Map<String, Set<String>> messageMap){
	    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		String businessName = "";
		String key = "";
		Iterator <UserVariable> it = variables.values().iterator();
		while (it.hasNext()) {
			UserVariable oldVariable = it.next();
			UserVariable newVariable = null;
			try {
				businessName = oldVariable.getFieldBusinessName();
				key = getKeyForImportedVariable(businessName, oldVariable.getVariableType(), Integer.toString(oldVariable.getFieldLength()));
				if (log.isDebugEnabled()) log.info("Attempt to add variable for import " + key + ": " + oldVariable);
				
				// The working business unit is read for each variable; the new variable is added
				// at that unit's root multi-org node.
				BusinessUnitItem businessUnit = this._authorizationManager.getWorkingBusinessUnitItem();
				Integer businessUnitRootMultiOrgId = businessUnit.getRootMultiOrgId();
				AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
				RulesService _rulesService = (RulesService)appRegistry.getBean("rulesService");				
				// addVariable creates the variable at the business unit root. The returned object
				// then gets the imported attributes and is saved with "1".
				newVariable = (UserVariable) _rulesService.addVariable(oldVariable.getSegmentAcronym(),
				                                        oldVariable.getFieldLength(),
				                                        oldVariable.getVariableType(),
				                                        businessName,
				                                        businessUnitRootMultiOrgId);
				newVariable.setFieldBusinessName(businessName);
				newVariable.setFieldName(oldVariable.getFieldName());
				newVariable.setDesc(getSafeFieldDesc(msgs, oldVariable.getDesc()));
				newVariable.setInitialValue(oldVariable.getInitialValue());
				newVariable.setExposedForReporting(oldVariable.isExposedForReporting());
				newVariable.setSasFormat(oldVariable.getSasFormat());
				newVariable.setSasInformat(oldVariable.getSasInformat());
				newVariable.setVariableType(oldVariable.getVariableType());
				newVariable.setFieldLength(oldVariable.getFieldLength());
				// The multi-org id is reset to the tenant node recorded during extraction, which
				// can differ from the business unit root passed to addVariable.
				newVariable.setSegmentMultiOrgId(oldVariable.getSegmentMultiOrgId());
				newVariable.setBusinessUnitId(businessUnit.getBuId());
				
				_rulesService.saveVariable(newVariable, "1");
				if (log.isDebugEnabled()) log.info("Variable added for import " + key + ": " + newVariable);
				// The OK message is recorded only after saveVariable returns without throwing.
				addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.ok.txt"));
			} catch (Throwable th) {
				String msg = "Variable " + businessName + " not imported: " + th.getMessage() + " " + th + " newVariable=" + newVariable + " oldVariable=" + oldVariable;
				addImportMessage(messageMap, key, msg);
				log.error(msg);
				th.printStackTrace();
			}
		}
	}

	/**
	 * Char types have the length appended: ("cust","Char","10") gives "cust/Char10", while
	 * ("amt","Numeric","8") gives "amt/Numeric". A null type throws NullPointerException.
	 */
	private String getKeyForImportedVariable(String businessName, String variableType, String fieldLength) {
		if (variableType.startsWith("Char")) {
			return businessName + "/" + variableType + fieldLength;
		} else {
			return businessName + "/" + variableType;
		}
	}

	/**
	 * Creates a LinkedHashSet for a key the first time it is seen, keeping messages in insertion
	 * order and dropping repeated texts.
	 */
	private void addImportMessage(Map<String, Set<String>> messageMap, String key, String message) {
		Set <String> messageSet = messageMap.get(key);
		if (messageSet == null) {
			messageMap.put(key, messageSet = new LinkedHashSet<String>());
		}
		if (!messageSet.contains(message)) {
			messageSet.add(message);
		}
	}

	/**
	 * @param segmentIds segment ids or null
	 * @return List of UserSegment objects
	 */
	public List getUserSegments(List segmentIds) {
		// With null ids no filter is added, and the query returns every segment it matches.
		Map params = new HashMap();
		if (segmentIds != null) {
			params.put("segmentIds", segmentIds);
		}
		return _dao.retrieveList("getUserSegment", params);
	}
	/**
	 * Getter for the user segments matching the given tenant nodes
	 * @param tenantMultiOrgNodes
	 * @return List of UserSegment objects
	 * 
	 * @throws ServiceException
	 */
	public List getUserSegmentsForTenants(List<MultiOrgNode> tenantMultiOrgNodes)
	    throws ServiceException {
		Map params = new HashMap();
		// The segment ids come from the base class, matched against the given tenant nodes.
		params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes));
		return _dao.retrieveList("getUserSegment", params);
	}

	private List getUserSegmentTemplates() {
		Map params = new HashMap();
		// The onlyTemplates flag limits the query to template segments.
		params.put("onlyTemplates", "true");
		return _dao.retrieveList("getUserSegment", params);
	}

	/**
	 * Publisher- and user-level APIs
	 */
	public UserSegment getUserSegment(Integer segmentId)
	    throws ServiceException, OptimisticLockException {
		UserSegment segment = null;
		Map<String, Integer> params = new HashMap<String, Integer>();
		params.put("segmentId", segmentId);
		segment = (UserSegment)  _dao.retrieve("getUserSegment", params);
		return segment;
	}

	public UserSegment getUserSegment(String segmentAcronym, Integer segmentMultiOrgId)
	    throws ServiceException, OptimisticLockException {
		UserSegment segment = null;
		Map params = new HashMap();
		params.put("segmentAcronym", segmentAcronym);
		// RUA passes the wildcard under the key "segmentMultiOrgid"; every other acronym passes
		// the given node under "segmentMultiOrgId".
		if ("RUA".equals(segmentAcronym)) {
		    params.put("segmentMultiOrgid", this.WILDCARD_VALUE); // RUA is universal within the ancestry
		        
		} else {
            params.put("segmentMultiOrgId", segmentMultiOrgId); // else the given node
		}
		// The acronym "all" returns null without running a query.
		if (!"all".equals(segmentAcronym)) { // "all" names no single segment
			segment = (UserSegment) _dao.retrieve("getUserSegment", params);
		}
		return segment;
	}

	public UserSegment getUserSegmentTemplate(String segmentAcronym)
	    throws ServiceException, OptimisticLockException {
		UserSegment segment = null;
		Map params = new HashMap();
		params.put("segmentAcronym", segmentAcronym);
		// The same query restricted to templates, so no multi-org node is passed.
		params.put("onlyTemplates", "true");
		if (!"all".equals(segmentAcronym)) { // "all" names no single segment
			segment = (UserSegment) _dao.retrieve("getUserSegment", params);
		}
		return segment;
	}
}
