/*
 * Deletes, creates, exports and imports user-defined rule variables and reads their segments.
 * Export looks each variable up by segment field id and writes one Variable element with its
 * names, type, length and segment key names. Import parses that XML and checks each Variable
 * element against the current tenant's existing variables and segments. Only the variables that
 * pass are then created and saved. Import results are a map from a name/type key to the ordered,
 * de-duplicated messages gathered during both passes. All data access goes through `_dao` named
 * queries that take a parameter map, and access checks go through `_authorizationManager`; neither
 * is declared in this class.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Keeps no per-call state in fields; every method builds a fresh parameter map for each query, so
 * calls do not depend on one another's order.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	private final Log log = LogFactory.getLog(this.getClass().getName());

	/**
	 * Put into the businessUnitId and segmentMultiOrgId query parameters in place of a specific
	 * id.
	 */
	private static final Integer WILDCARD_VALUE = -9999999;

	/**********************************************************************/
	/* P U B L I C  M E T H O D S */
	/**********************************************************************/

	@Override
	public void deleteVariables(String[] segmentFieldIds, String[] variableNbrs,
			String[] variableNames, BusinessUnitItem businessUnit)
			throws OptimisticLockException, VariableInUseException,
			UnlikelyUserVariableException, BadOperationException,
			SegmentNotAvailableException, ServiceException {

		UserVariable variable;

		// The three input arrays are parallel: index i in each describes the same variable, so
		// variableNbrs and variableNames must be at least as long as segmentFieldIds. The loop
		// stops at the first variable that fails.
		for (int i = 0; i < segmentFieldIds.length; i++) {

			// Make sure this var is available for this user to use
			Map params = new HashMap();
			params.put("userName", getUser());
			params.put("lstUpdtUser", getUser());
			params.put("segmentFieldId", segmentFieldIds[i]);
			params.put("lstUpdtNbr", variableNbrs[i]);
			// Each pass gets a new map because the segment-length update below adds keys to it and
			// overwrites lstUpdtNbr.
			params.put("segmentMultiOrgId", WILDCARD_VALUE);

			// For deletion, only the business unit of the selected variable is
			// needed.
			if (!AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {

				params.put("businessUnitId", businessUnit.getBuId());

			} else {

				// Wild Select All Business Units.

				params.put("businessUnitId", WILDCARD_VALUE);
				// With the wild business unit selected, the query also receives every business
				// unit id the user is authorized for.
				params.put("businessUnitIds", _authorizationManager
						.getBusinessUnitIds());
			}

			try {

				variable = (UserVariable) _dao.retrieve("getPerishableVariable",
						params);
				if (log.isDebugEnabled()) {
					log.info(
							"Delete variable: params=" + params + " variable="
									+ variable);
				}
				// Optimistic lock check. The caller's lstUpdtNbr must still match the stored one,
				// so a row changed or removed since the caller read it is rejected before anything
				// is written.
				if ((variable == null)
						|| (variable.getLstUpdtNbr() != Integer
								.parseInt(variableNbrs[i]))) {
					throw new OptimisticLockException(variableNames[i]);
				}

				String segmentAcronym = variable.getSegmentAcronym();
				Integer segmentId = variable.getSegmentId();

				// Use counts from both test and production must be zero. For example, a test count
				// of 1 and a production count of 0 gives 1, so the variable is refused as in use.
				if ((variable.getTestUseCount() + variable.getProdUseCount()) != 0) {
					throw new VariableInUseException(variableNames[i]);
				}

				// Checked after the lock and use checks, so a RUA that is in use reports
				// VariableInUseException rather than this error.
				if (segmentAcronym.equals("RUA")) {
					// RUAs cannot be deleted through this method.
					throw new BadOperationException(new ResourceEntry(
							"rules.ruleAction.ruleService.ruaIsFixed.txt"));
				}

				// The segment is read before any change, so the length compared below is the
				// length before this deletion.
				UserSegment segment = getUserSegment(segmentId);

				// Delete any associations between this ruleVariables and any
				// Rule

				_dao.update("deactivateVariable", params);
				// The variable is deactivated first and its links to rules are removed second,
				// both with the same parameters.
				_dao.deleteMultiple("deleteVariableRuleAssociations", params);

				// The segment length is only ever reduced here: if the new high-water mark is 40
				// and the stored length is 48, the stored length becomes 40; if they are equal, no
				// update is made.
				int newSegmentLength = getSegmentSpaceHighWaterMark(
						segmentAcronym, segment.getSegmentMultiOrgId());
				if (newSegmentLength < segment.getSegmentLength()) {
					params.put("segmentLength", new Integer(newSegmentLength));
					params.put("segmentId", new Integer(segment.getSegmentId()));
					// Replaces the variable's lstUpdtNbr with the segment's, so the segment update
					// carries its own optimistic lock number.
					params.put("lstUpdtNbr", new Integer(segment.getLstUpdtNbr()));
					_dao.update("updateUserSegmentLength", params);
				}

			} catch (NoRecordsUpdatedException nux) {
				// The message arguments name the variable, its update number, its field id and the
				// underlying failure, so the log entry identifies exactly which row did not
				// update.
				UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(
						new ResourceEntry(
								"rules.ruleAction.ruleService.deleteVariableFailed.fmt.txt",
								new String[] { variableNames[i],
										variableNbrs[i], segmentFieldIds[i],
										nux.toString() }));
				log.error(uvx.getMessage() +
						StringUtils.getPartialStackTrace(nux, 999));
				throw uvx;
			}
		}
	}

	@Override
	public ListableVariable addVariable(String segmentAcronym,
			Integer segmentMultiOrgId) throws VariableTypeNotAvailableException,
			UnlikelyUserVariableException, BadOperationException,
			ServiceException {

		// Uses defaults for the new variable: length 8, type "Numeric" and an empty business name.
		return addVariable(segmentAcronym, 8, "Numeric", "", segmentMultiOrgId);
	}

	@Override
	public String exportVariables(String[] segmentFieldIds,
			BusinessUnitItem businessUnit) throws ServiceException {

		// Builds one XML document whose VariableList root holds one Variable element per requested
		// field id, then serializes it as UTF-8 text.
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");

		Element root = document.addElement("VariableList");

		// Tag the export with the application, catalog and message API
		// versions.

		root.addAttribute("applicationVersion", this.getClass().getPackage()
				.getImplementationVersion());

		root.addAttribute("rulesCatalogVersion", "4.3.20151030");

		root.addAttribute("messageAPIVersion", getMessageApiVersion());

		// Version of the export format.
		root.addAttribute("ruleExportVersion", "3.0");

		// The whole export fails on the first id that cannot be found, and the message from
		// exportVariable becomes the exception text.
		for (int i = 0; i < segmentFieldIds.length; i++) {
			// Also builds the XML doc
			String msg = exportVariable(root, segmentFieldIds[i]);
			if (msg != null) {
				throw new ServiceException(msg);
			}
		}

		try {
			// The OutputFormat encoding is set to match the UTF-8 declared on the document.
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter(stringWriter, format);
			writer.write(document);
			writer.close();

			return stringWriter.toString();
		} catch (IOException e) {
			throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.writingExportedVariablesFailed.txt"),
					e);
		}
	}

	@Override
	public void exportVariables(Element parent, Set<RuleVariable> variables)
			throws ServiceException {

		// Nests a VariableList under the caller's element, using each variable's id as the segment
		// field id.
		Element variableListElem = parent.addElement("VariableList");

		Iterator<RuleVariable> it = variables.iterator();

		while (it.hasNext()) {

			// The lookup message returned by exportVariable is not read here, so a variable that
			// cannot be found simply adds no element.
			RuleVariable var = it.next();
			// Also builds the XML doc
			exportVariable(variableListElem,
					Integer.toString(var.getVariableId().intValue()));

		}
	}

	/**
	 * Returns null on success and a message when the variable is not found. Both business unit and
	 * tenant are wildcarded, so the lookup is by field id alone, and needKeyField asks for
	 * key-field data to be included.
	 */
	private String exportVariable(Element parent, String fieldId)
			throws ServiceException {

		if (log.isDebugEnabled()) {
			log.info("Enter exportVariable: " + parent + " " + fieldId);
		}

		UserVariable variable = null;

		Map params = new HashMap();
		params.put("userName", getUser());
		params.put("lstUpdtUser", getUser());
		params.put("segmentFieldId", fieldId);
		params.put("needKeyField", "1");
		params.put("businessUnitId", WILDCARD_VALUE);
		params.put("segmentMultiOrgId", WILDCARD_VALUE);

		if (log.isDebugEnabled()) {
			log.info("Export variable: params=" + params);
		}

		variable = (UserVariable) _dao.retrieve("getPerishableVariable", params);

		if ((variable == null)) {
			String msg = "Unable to locate variable for export: " + variable;
			if (log.isDebugEnabled()) {
				log.info(msg);
			}
			// Returning a message instead of throwing lets each caller decide whether a missing
			// variable is fatal.
			return msg;
		}
		if (log.isDebugEnabled()) {
			log.info("Exported variable: " + variable);
		}
		Element variableElem = parent.addElement("Variable");

		// FieldBusinessName and FieldName are not unique identifiers, but
		// taken together they identify the variable on import.

		variableElem.addAttribute("FieldBusinessName", variable
				.getFieldBusinessName());

		variableElem.addAttribute("FieldName", variable.getFieldName());

		variableElem.addAttribute("InitialValue", variable.getInitialValue());

		variableElem.addAttribute("FieldDesc", variable.getDesc());

		variableElem.addAttribute("FieldLength", Integer.toString(variable
				.getFieldLength()));

		variableElem.addAttribute("VariableType", variable.getVariableType());

		// The same key names are read twice, once as field names and once as business names, each
		// joined with single spaces.
		String keyFieldNames = variable.getSegmentKeyFieldNames(" ", false);
		String keyFieldBusinessNames = variable.getSegmentKeyFieldNames(" ",
				true);

		variableElem.addAttribute("SegmentKeyFieldNames", keyFieldNames);

		variableElem.addAttribute("SegmentKeyFieldBusinessNames",
				keyFieldBusinessNames);

		// A business-name list starting with "_u_" and containing no space holds exactly one key.
		// For example, "_u_acct" is copied into the singular attributes, while "_u_acct _u_card"
		// writes the marker instead.
		if (keyFieldBusinessNames.startsWith("_u_") &&
				!keyFieldBusinessNames.contains(" ")) {

			// Single key field: the singular attributes repeat the key names.

			variableElem.addAttribute("SegmentKeyFieldName", keyFieldNames);

			variableElem.addAttribute("SegmentKeyFieldBusinessName",
					keyFieldBusinessNames);

		} else {

			// Multiple key fields are only described by the plural attributes.

			variableElem.addAttribute("SegmentKeyFieldName",
					"***MULTIPLE_KEYS***");

			variableElem.addAttribute("SegmentKeyFieldBusinessName",
					"***MULTIPLE_KEYS***");
		}

		// The flag is written as "1" or "0", and import reads only "1" as true.
		variableElem.addAttribute("ExposeForReporting", variable
				.isExposedForReporting() ? "1" : "0");

		return null;
	}

	/**
	 * Read user entered data and prepare a Document from it for importVariables
	 */
	@Override
	public Document parseExportedData(InputStream inStream)
			throws ServiceException, IOException {

		Document doc = null;
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");

		// Exported files carry no DTD; refuse DOCTYPEs and external entities
		try {
			// All three reader features are set inside one try; if any of them fails, the error is
			// only logged and parsing goes ahead.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error("Unable to configure XML reader: " + e.getMessage());
		}

		try {
			// Any parse failure becomes a ServiceException whose resource message carries the
			// parser's text.
			doc = reader.read(inStream);
		} catch (DocumentException e) {
			String msg = "Error reading exported variable file: "
					+ e.getMessage() + " " + e;
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.readingExportedVariablesFailed.fmt.txt",
					new String[] { e.getMessage() }), e);
		}

		return doc;
	}

	/**
	 * Map has messages for each variable in the document. External
	 * determination can be made of success by counting the messages for each
	 * variable.
	 */
	@Override
	public Map<String, Set<String>> importVariables(Document varDoc)
			throws ServiceException, IOException {

		if (log.isDebugEnabled()) {
			log.info("Enter importVariables: " + varDoc);
		}
		Map<String, Set<String>> messageMap = new HashMap<String, Set<String>>();

		// Variables are read from the root's own VariableList and then from the VariableList of
		// each Rule child element.
		Element rootListElem = varDoc.getRootElement();

		Map<String, UserVariable> variables = extractVariablesFromXml(
				rootListElem, messageMap);

		List ruleElemList = rootListElem.elements("Rule");

		Iterator<Element> it = ruleElemList.iterator();

		while (it.hasNext()) {
			Element ruleElem = it.next();
			// Results are keyed by business name, so a variable that appears again under a later
			// Rule replaces the one gathered earlier, although messages from both checks stay in
			// messageMap.
			variables.putAll(extractVariablesFromXml(ruleElem, messageMap));
		}

		// Validation and creation are separate passes; only the variables that survive extraction
		// reach this call.
		importVariables(variables, messageMap);

		if (log.isDebugEnabled()) {
			log.info("Exit importVariables: " + messageMap);
		}
		return messageMap;
	}

	/**
	 * Validates each Variable element under the parent's VariableList and returns the ones that
	 * pass, keyed by business name and bound to the current tenant's multi-org id. Each failure is
	 * recorded in messageMap and does not stop the loop.
	 */
	private Map<String, UserVariable> extractVariablesFromXml(Element parent,
			Map<String, Set<String>> messageMap) throws ServiceException {

		MessageResources msgs = MessageResources
				.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		Map<String, UserVariable> variables = new HashMap<String, UserVariable>();

		String businessName = "";
		String key = "";
		UserVariable variable = null;

		MultiOrgNode tenantNode = getUsableTenantNode();

		Integer segmentMultiOrgId = tenantNode.getId();

		Element variableElemList = parent.element("VariableList");

		if (variableElemList != null) {
			List<Element> variableElements = variableElemList
					.elements("Variable");

			Iterator<Element> iter = variableElements.iterator();
			while (iter.hasNext()) {

				try {
					Element variableElem = iter.next();

					businessName = variableElem
							.attributeValue("FieldBusinessName");
					key = businessName + "/"
							+ variableElem.attributeValue("VariableType");

					// Replaces the key built just above. Character types also carry their length,
					// so two Char variables that share a name but differ in length get separate
					// message entries.
					key = getKeyForImportedVariable(businessName,
							variableElem.attributeValue("VariableType"),
							variableElem.attributeValue("FieldLength"));

					boolean importFailed = false;

					Map params = new HashMap();
					params.put("fieldBusinessName", businessName);
					params.put("businessUnitId", WILDCARD_VALUE); // wild
					params.put("segmentMultiOrgId", segmentMultiOrgId);

					// Looks for an existing variable with the same business name in this tenant
					// across all business units; the first match decides which message is shown.
					List possibleDups = _dao.retrieveList("getPerishableVariable",
							params);
					boolean isDup = ((possibleDups != null) & (possibleDups
							.size() > 0));
					if (isDup) {
						UserVariable dupVar = (UserVariable) possibleDups
								.get(0);

						// The duplicate's business unit name is shown only when the user can
						// access that unit; otherwise a generic message hides it.
						if (_authorizationManager.getBusinessUnitIds()
								.contains(dupVar.getBusinessUnitId())) {

							addImportMessage(messageMap, key, msgs
									.getMessage(
											"variable.import.status.exists.fmt.txt",
											dupVar.getBusinessUnitName()));
						} else {
							addImportMessage(messageMap, key, msgs
									.getMessage(
											"variable.import.status.exists.inaccessible.bu.txt"));
						}
						importFailed = true;
					}

					boolean isRua = (businessName != null)
							&& businessName.startsWith("_u_");

					// Names starting with "_u_" cannot be created by import. Together with the
					// duplicate check, this means every such name fails one way or the other.
					if (isRua & !isDup) {

						addImportMessage(messageMap, key, msgs
								.getMessage("variable.import.status.new.rua.txt"));
						importFailed = true;
					}

					// Check against used segments and add tenant constraint
					params.clear();
					
					// The segment is chosen by the second character of the business name, for
					// example "xAbc" gives "A". A name shorter than two characters throws here,
					// and the catch below records it as a failed import.
					String prefixChar = businessName.substring(1,2);
					params.put("segmentPrefixChar", prefixChar);
					params.put("segmentMultiOrgId", segmentMultiOrgId);

					UserSegment segment = (UserSegment) _dao.retrieve(
							"getUserSegment", params);

					if (segment == null && !isRua) {
						addImportMessage(messageMap, key, msgs
								.getMessage("variable.import.status.no.segment.txt"));
						importFailed = true;
					} else

					if (!isRua) {

						/**
						 * Normal user accessible variables have segment records.
						 */

						String incomingSegmentKeyFieldBusinessNames = variableElem
								.attributeValue("SegmentKeyFieldBusinessNames");

						// The plural attribute is compared when it is present; only when it is
						// missing are both singular attributes checked instead.
						if (incomingSegmentKeyFieldBusinessNames != null) {

							String existingSegmentKeyFieldBusinessNames = segment
									.getSegmentKeyFieldNames(" ", true);

							if (!incomingSegmentKeyFieldBusinessNames.equals(
									existingSegmentKeyFieldBusinessNames)) {

								addImportMessage(messageMap, key, msgs
										.getMessage(
												"variable.import.status.mismatch.segment.key.name.fmt.txt",
												incomingSegmentKeyFieldBusinessNames,
												existingSegmentKeyFieldBusinessNames,
												prefixChar));
								importFailed = true;
							}

						} else {

							// Exports without the plural key attributes

							String existingSegmentKeyFieldName = segment
									.getSegmentKeyFieldNames(" ");

							String incomingSegmentKeyFieldName = variableElem
									.attributeValue("SegmentKeyFieldName");

							// A singular key name starting with "rua" is exempt from the match. A
							// value shorter than three characters throws and is recorded by the
							// catch.
							if (!incomingSegmentKeyFieldName
									.equals(existingSegmentKeyFieldName)
									&& !incomingSegmentKeyFieldName.substring(0,
											3).equals("rua")) {

								addImportMessage(
										messageMap,
										key,
										msgs.getMessage(
												"variable.import.status.mismatch.segment.key.name.fmt.txt",
												incomingSegmentKeyFieldName,
												existingSegmentKeyFieldName,
												prefixChar));
								importFailed = true;
							}

							String existingSegmentKeyFieldBusinessName = segment
									.getSegmentKeyFieldNames(" ", true);

							String incomingSegmentKeyFieldBusinessName = variableElem
									.attributeValue("SegmentKeyFieldBusinessName");

							if (!existingSegmentKeyFieldBusinessName
									.equals(incomingSegmentKeyFieldBusinessName) &&
									!incomingSegmentKeyFieldBusinessName.substring(
											0, 3).equals("rua")) {

								addImportMessage(
										messageMap,
										key,
										msgs.getMessage(
												"variable.import.status.mismatch.segment.key.business.name.fmt.txt",
												incomingSegmentKeyFieldBusinessName,
												existingSegmentKeyFieldBusinessName,
												prefixChar));
								importFailed = true;

							}

						}

					} // End normal user accessible variable

					// Skipping here keeps failed elements out of the result. Any element that
					// reaches the next line is neither a duplicate nor "_u_"-prefixed, and has a
					// segment, so segment is not null below.
					if (importFailed) {
						continue;
					}

					variable = new UserVariable();

					variable.setSegmentAcronym(segment
							.getSegmentAcronym());

					variable.setDesc(getSafeFieldDesc(msgs,
							variableElem.attributeValue("FieldDesc")));

					variable.setFieldBusinessName(businessName);

					// A FieldLength that is not numeric throws here; the catch records it, and the
					// element is left out.
					variable.setFieldLength(Integer
							.parseInt(variableElem
									.attributeValue("FieldLength")));

					variable.setFieldName(variableElem
							.attributeValue("FieldName"));

					variable.setInitialValue(variableElem
							.attributeValue("InitialValue"));

					variable.setVariableType(variableElem
							.attributeValue("VariableType"));

					variable.setExposedForReporting("1"
							.equals(variableElem
									.attributeValue("ExposeForReporting")));

					// new variables always created in this tenant's space

					variable.setSegmentMultiOrgId(segmentMultiOrgId);

					// Keyed by business name, unlike the message key.
					variables.put(businessName, variable);

				} catch (Throwable th) {
					String msg = "Error preparing " + businessName
							+ " for import: " + th.getMessage() + " " + th;
					addImportMessage(messageMap, key, msg);
					log.error(msg);
					th.printStackTrace();
				}
			}
		}

		return variables;
	}

	/**
	 * Falls back first to the localized "no description" text, then to "[None]" if that text is
	 * also blank, so the stored description is never empty or all spaces.
	 */
	private String getSafeFieldDesc(MessageResources msgs, String desc) {
		desc = StringUtil.isEmptyIgnoreSpace(desc) ? msgs
				.getMessage("variable.create.no.description.txt") : desc;

		desc = StringUtil.isEmptyIgnoreSpace(desc) ? "[None]" : desc;

		return desc;
	}

	// Companion method to exportVariables

	private void importVariables(Map<String, UserVariable> variables,
			Map<String, Set<String>> messageMap) {

		MessageResources msgs = MessageResources
				.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		UserVariable oldVariable;
		UserVariable newVariable;

		String businessName = "";
		String key = "";

		Iterator<UserVariable> it = variables.values().iterator();

		while (it.hasNext()) {

			newVariable = null;

			oldVariable = it.next();

			try {
				// Add with the appropriate type and length.

				businessName = oldVariable.getFieldBusinessName();

				key = getKeyForImportedVariable(businessName, oldVariable
						.getVariableType(), Integer.toString(oldVariable
								.getFieldLength()));

				if (log.isDebugEnabled()) {
					log.info("Attempt to add variable for import " + key + ": "
							+ oldVariable);
				}

				BusinessUnitItem businessUnit = _authorizationManager
						.getWorkingBusinessUnitItem();

				// Import needs one concrete working business unit; a missing or wild one fails
				// each variable with the same message.
				if ((businessUnit == null) ||
						AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {

					throw new ServiceException(new ResourceEntry(
							"rules.ruleAction.ruleService.noImportWithWildBU.txt"));
				}

				Integer businessUnitRootMultiOrgId = businessUnit
						.getRootMultiOrgId();

				AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();

				// The service is fetched from the application registry, and both the create and
				// the save below go through that bean.
				RulesService _rulesService = (RulesService) appRegistry
						.getBean("rulesService");

				// The variable is created under the business unit's root multi-org id, then its
				// attributes are overwritten with the imported values before saving.
				newVariable = (UserVariable) _rulesService.addVariable(oldVariable
						.getSegmentAcronym(), oldVariable.getFieldLength(), oldVariable
						.getVariableType(), businessName, businessUnitRootMultiOrgId);

				newVariable.setFieldBusinessName(businessName);

				newVariable.setFieldName(oldVariable.getFieldName());

				newVariable.setDesc(getSafeFieldDesc(msgs, oldVariable
						.getDesc()));

				newVariable.setInitialValue(oldVariable.getInitialValue());

				newVariable.setExposedForReporting(oldVariable
						.isExposedForReporting());

				newVariable.setSasFormat(oldVariable.getSasFormat());

				newVariable.setSasInformat(oldVariable.getSasInformat());

				newVariable.setVariableType(oldVariable.getVariableType());

				newVariable.setFieldLength(oldVariable.getFieldLength());

				// Puts back the tenant id chosen during extraction, replacing whatever the create
				// call assigned.
				newVariable.setSegmentMultiOrgId(oldVariable
						.getSegmentMultiOrgId());

				newVariable.setBusinessUnitId(businessUnit.getBuId());

				// The second argument is "1" for every imported variable.
				_rulesService.saveVariable(newVariable, "1");

				if (log.isDebugEnabled()) {
					log.info("Variable added for import " + key + ": "
							+ newVariable);
				}

				addImportMessage(messageMap, key, msgs
						.getMessage("variable.import.status.ok.txt"));

			} catch (Throwable th) {

				String msg = "Variable " + businessName + " not imported: "
						+ th.getClass().getSimpleName() + ":" + th.getMessage()
						+ " " + " newVariable=" + newVariable + " oldVariable="
						+ oldVariable;

				addImportMessage(messageMap, key, msg);

				log.error(msg);
				th.printStackTrace();

			}
		}
	}

	/**
	 * Builds the key under which import messages for a variable are
	 * collected; character variables include their length.
	 */

	private String getKeyForImportedVariable(String businessName,
			String variableType, String fieldLength) {

		// For example, ("amt", "Char", "20") gives "amt/Char20", while ("amt", "Numeric", "8")
		// gives "amt/Numeric". A null type throws, which the callers' catch blocks record.
		if (variableType.startsWith("Char")) {
			return businessName + "/" + variableType + fieldLength;
		}
		return (businessName + "/" + variableType);
	}

	private void addImportMessage(Map<String, Set<String>> messageMap,
			String key, String message) {

		// Creates the set for a key when that key is first seen. A LinkedHashSet keeps messages in
		// the order they were added and drops repeats of the same text.
		Set<String> messageSet = messageMap.get(key);
		if (messageSet == null) {
			messageSet = new LinkedHashSet<String>();
			messageMap.put(key, messageSet);
		}
		if (!messageSet.contains(message)) {
			messageSet.add(message);
		}

	}

	@Override
	public List getUserSegments(List segmentIds) {

		Map params = new HashMap();
		// With a null list, no segmentIds filter is sent to the query.
		if (segmentIds != null) {
			params.put("segmentIds", segmentIds);
		}
		return _dao.retrieveList("getUserSegment", params);
	}

	@Override
	public List getUserSegmentsForTenants(
			List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {

		return getUserSegmentsForTenants(tenantMultiOrgNodes, false);
	}

	@Override
	public List getUserSegmentsForTenants(
			List<MultiOrgNode> tenantMultiOrgNodes,
			boolean onlyOccupiedSegments) throws ServiceException {
		Map params = new HashMap();

		// With no matching segment ids, an empty list is returned without querying; the
		// onlyOccupiedSegments flag is passed only when it is true.
		List<Long> morgs = getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes);

		if (morgs.size() > 0) {

			params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(
					tenantMultiOrgNodes));

			if (onlyOccupiedSegments) {
				params.put("onlyOccupiedSegments", onlyOccupiedSegments);
			}

			return _dao.retrieveList("getUserSegment", params);
		}

		return new ArrayList();
	}

	@Override
	public UserSegment getUserSegment(Integer segmentId)
			throws ServiceException, OptimisticLockException {

		UserSegment segment = null;

		Map params = new HashMap();
		// Looks the segment up by id alone, with no tenant or business unit filter.
		params.put("segmentId", segmentId);

		segment = (UserSegment) _dao.retrieve("getUserSegment", params);

		return segment;
	}

}
