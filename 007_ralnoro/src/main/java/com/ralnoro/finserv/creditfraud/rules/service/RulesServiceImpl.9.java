package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
	private final Log log = LogFactory.getLog(this.getClass().getName());
	private static final Integer WILDCARD_VALUE = new Integer("-9999999");

	@Override
	public ListableVariable addVariable(String segmentAcronym, Integer segmentMultiOrgId, String definer) throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, ServiceException
	{
		// The defaults are length 8, type "Numeric" and an empty business name.
		return addVariable(segmentAcronym, 8, "Numeric", "", segmentMultiOrgId, definer);
	}

	/**
	 * Export one or more user variables to the new format
	 * 
	 * @param segmentFieldIds Variable definition/segment field IDs
	 * @param businessUnit The business unit
	 * @return String containing the exported data
	 * @throws ServiceException
	 */
	@Override
	public String exportVariables(String [] segmentFieldIds, BusinessUnitItem businessUnit) throws ServiceException
	{		
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");

		Element root = document.addElement("VariableList");
		root.addAttribute("applicationVersion", this.getClass().getPackage().getImplementationVersion());
		root.addAttribute("rulesCatalogVersion", "4.4.20160922");
		root.addAttribute("messageAPIVersion", getMessageApiVersion());
		root.addAttribute("ruleExportVersion", "3.0");
		
		// The first variable that cannot be found aborts the whole export with a ServiceException,
		// and no XML is returned.
		for(int i = 0; i < segmentFieldIds.length; i++){
			String msg = exportVariable(root, segmentFieldIds[i]);
			if (msg != null){
				throw new ServiceException(msg);
			}
		}

		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");

			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter(stringWriter, format);

			writer.write(document);
			// Closing the writer flushes it before the buffer is read.
			writer.close();			

			return stringWriter.toString();
		} catch (IOException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.writingExportedVariablesFailed.txt"), e);
		}				
	}
	
	@Override
	public void exportVariables(Element parent, Set<RuleVariable> variables) throws ServiceException
	{
		Element variableListElem = parent.addElement("VariableList");
		for (Iterator<RuleVariable> it = variables.iterator(); it.hasNext();) {
			RuleVariable var = it.next();
			// Variables that cannot be found are skipped
			exportVariable(variableListElem, Integer.toString(var.getVariableId()));
		}
	}
	
	/**
	 * Export a single user variable to the current format
	 * 
	 * @param parent The XML element to which the new export should be added
	 * @param fieldId Variable definition/segment field ID
	 * @return null if the export succeeded; otherwise the error message
	 * @throws ServiceException
	 */
	private String exportVariable(Element parent, String fieldId) throws ServiceException
	{
		if(log.isDebugEnabled()) log.info("Enter exportVariable: " + parent + " " + fieldId);

		Map params = new HashMap();
		params.put("userName", getUser());
		params.put("lstUpdtUser", getUser());
		params.put("segmentFieldId",  fieldId);
		params.put("needKeyField", "1");
		
		//No business unit/tenancy criteria - we'll take anything
		params.put("businessUnitId", WILDCARD_VALUE);
		params.put("segmentMultiOrgId", WILDCARD_VALUE);
		
		if(log.isDebugEnabled()) log.info("Export variable: params=" + params);
		UserVariable variable = (UserVariable)_dao.get("getPerishableVariable", params, UserVariable.class);
		if (variable == null){
			String msg = "Unable to locate variable for export: " + variable;
			if(log.isDebugEnabled()) log.info(msg);
			return msg;
		}
		
		if(log.isDebugEnabled()){
			log.info("Exported variable: " + variable);
		}
		
		Element variableElem = parent.addElement("Variable");
		variableElem.addAttribute("FieldBusinessName", variable.getFieldBusinessName());
		variableElem.addAttribute("FieldName", variable.getFieldName());
		variableElem.addAttribute("InitialValue", variable.getInitialValue());
		variableElem.addAttribute("FieldDesc", variable.getDesc());
		variableElem.addAttribute("FieldLength", Integer.toString(variable.getFieldLength()));
		variableElem.addAttribute("VariableType", variable.getVariableType());		

		// Add names in both forms - both the fields format and the short format. We
		// put one or the other into the "short format" fields
		String keyFieldNames = variable.getSegmentKeyFieldNames(" ", false);
		String keyFieldBusinessNames = variable.getSegmentKeyFieldNames(" ", true);
		variableElem.addAttribute("SegmentKeyFieldNames", keyFieldNames);
		variableElem.addAttribute("SegmentKeyFieldBusinessNames", keyFieldBusinessNames);
		// Does the segment have only one simple key field that's an RUA?
		if ((keyFieldBusinessNames.startsWith("_u_")) && (!keyFieldBusinessNames.contains(" "))){
			// Yes- use it as is
			variableElem.addAttribute("SegmentKeyFieldName", keyFieldNames);
			variableElem.addAttribute("SegmentKeyFieldBusinessName", keyFieldBusinessNames);
		} else {
			// No - put out a dummy value
			variableElem.addAttribute("SegmentKeyFieldName", "***MULTIPLE_KEYS***");
			variableElem.addAttribute("SegmentKeyFieldBusinessName", "***MULTIPLE_KEYS***");			
		}
		
		// If it's an RUA, we don't output these
		if (!variable.getFieldBusinessName().startsWith("_u_")){
			variableElem.addAttribute("VariableDataPop", variable.getDataPopValue());
			variableElem.addAttribute("VariableDataMasking", variable.getMaskingType());
			
			// Offsets only matter for IBODs and VBODs
			if ((variable.getSegmentAcronym().startsWith("I"))
					|| (variable.getSegmentAcronym().startsWith("O"))){
				variableElem.addAttribute("FieldOffset", Integer.toString(variable.getFieldStartingPos()));
			}
		}

		return null;
	}

	@Override
	public Document parseExportedData(InputStream inStream) throws ServiceException, IOException 
	{
		Document doc = null;
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
		// Do not resolve external entities or DTDs from uploaded files
		try {
			// If a feature cannot be set, this is only logged and parsing continues.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.warn("Unable to disable external entities: " + e.getMessage());
		}
		try{
            doc = reader.read(inStream);
		} catch (DocumentException e){
			String msg = "Error reading exported variable file: " + e.getMessage() + " " + e;
			log.error(msg);
			e.printStackTrace();
			// The parser's message is passed as the format argument of the resource text.
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.readingExportedVariablesFailed.fmt.txt", new String[] {e.getMessage()}), e);
		}
		return doc;
	}
	
	/**
	 * Import a collection of variables from new-style XML
	 * 
	 * @param varDoc Document containing variables in new XML format
	 * @return MessageMap with the status of each uploaded variable
	 * @throws ServiceException
	 * @throws IOException
	 */
	@Override
	public Map<String,Set<String>> importVariables(Document varDoc) throws ServiceException, IOException
	{	
		if(log.isDebugEnabled()) log.info("Enter importVariables: " + varDoc);
		Map<String,Set<String>> messageMap = new HashMap<String, Set<String>>();
		
		// Extract variables from standalone variable list and any rules
		Element rootListElem = varDoc.getRootElement();
		// The root must be a VariableList or have a VariableList child. Otherwise no top-level
		// variables are extracted.
		Map<String,UserVariable> variables = extractVariablesFromXml(rootListElem, messageMap);
		
		List ruleElemList = rootListElem.elements("Rule");
		for(Iterator<Element> it = ruleElemList.iterator(); it.hasNext();){
			Element ruleElem = it.next();
			// Both maps are keyed by business name, so a variable repeated in a later rule
			// replaces the earlier definition.
			variables.putAll(extractVariablesFromXml(ruleElem, messageMap));
		}		
		
		// Import what we were able to extract from the file
		importVariables(variables, messageMap);

		if(log.isDebugEnabled()) log.info("Exit importVariables: " + messageMap);
		return messageMap;
	}

	/**
	 * Validate and extract variables to be imported from the variable definition part of the XML file
	 * 
	 * @param parent VariableList or Rule node with either a VariableList node or one or more Variable elements as a child
	 * @param messageMap Map to receive messages related to imported variables
	 * @return Map with UserVariable objects as values
	 * @throws ServiceException
	 */
	private Map<String,UserVariable> extractVariablesFromXml(Element parent, Map<String,Set<String>> messageMap) throws ServiceException
	{
		Set<String> dataPops = new HashSet<String>();
		Set<String> dataMasks = new HashSet<String>();
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		
		Map<String,UserVariable> variables = new HashMap<String,UserVariable>();
		String businessName = "";
		String key = "";
		UserVariable variable = null;
		
		// The tenant ID is read once and used for every lookup and every new variable in this
		// call.
		Integer segmentMultiOrgId = getUsableTenantNode().getId();
		
		// Could be that we are dealing with variables on a rule or variables at the top level
		Element variableElemList = null;
		Integer incomingOffset = null;
		
		if (parent.getName().equals("VariableList")){
			variableElemList = parent;
		} else {
			variableElemList = parent.element("VariableList");
		}
		
		if (variableElemList != null) {
			List<Element> variableElements = variableElemList.elements("Variable");
			for(Iterator<Element> iter = variableElements.iterator(); iter.hasNext();){
				try {
					Element variableElem = iter.next();
					incomingOffset = null;
					businessName = variableElem.attributeValue("FieldBusinessName");
					key =  businessName + "/" + variableElem.attributeValue("VariableType") ;
					key = getKeyForImportedVariable(businessName, variableElem.attributeValue("VariableType"), variableElem.attributeValue("FieldLength"));
					boolean importFailed = false;
					
					Map params = new HashMap();
					params.put("fieldBusinessName", businessName);
					// No business unit criteria - we need to catch attempts to duplicate anywhere
					params.put("businessUnitId", WILDCARD_VALUE);
					params.put("segmentMultiOrgId", segmentMultiOrgId);

					// Validate that the data masking is valid and send a declarative message 
					String fieldMask = variableElem.attributeValue("VariableDataMasking");
					// An unknown mask or data pop only adds a message and does not set
					// importFailed. The variable is still imported with that value.
					if(fieldMask != null && !isValidFieldMask(fieldMask, dataMasks)) {						
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.invalid.data.masking.fmt.txt", fieldMask));
					} 
					
					// Validate that the data pop is valid and send a declarative message 
					String fieldDataPop = variableElem.attributeValue("VariableDataPop");
					if(fieldDataPop != null && !isValidFieldDataPop(fieldDataPop, dataPops)) {						
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.invalid.data.pop.fmt.txt", fieldDataPop));
					}
					
					// Check for duplicate variable in any business unit. We can indicate in the message the
					// business unit the duplicate resides in.
					List<UserVariable> possibleDups = (List<UserVariable>) _dao.getAll("getPerishableVariable", params, UserVariable.class);
					// Duplicates are looked up by business name within this tenant across every
					// business unit. Only the first match decides which message is shown.
					boolean isDup = possibleDups != null & possibleDups.size() > 0;
					if(isDup){
						UserVariable dupVar = possibleDups.get(0);
						// Indicate issue and the business unit where the duplicate occurs if visible to the user
						Long dupVarBusinessUnitId = dupVar.getBusinessUnitId();
						// The business unit name appears only if the user can see that unit.
						// Otherwise, or when there is no unit, a message without it is used.
						if(dupVarBusinessUnitId == null) {
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.txt"));
						} else if(_authorizationManager.getBusinessUnitIds().contains(dupVarBusinessUnitId)) {  
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.fmt.txt", dupVar.getBusinessUnitName()));
						} else {
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.inaccessible.bu.txt"));
						}
						importFailed = true;
					}
					
					boolean isRua = (businessName != null) && businessName.startsWith("_u_");
					// A RUA name never gets through. If it is a duplicate, the duplicate check has
					// already failed it. Otherwise it is failed here.
					if(isRua & !isDup) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.new.rua.txt"));
						importFailed = true;
					}					
					
					// Check that the segment still exists.  If we don't find one, we send a "declarative" message
					// and fail the add for this variable.
					params.clear();
					// The segment is found by the second character of the business name. A name
					// shorter than two characters throws into the catch below.
					String prefixChar = businessName.substring(1, 2);
					params.put("segmentPrefixChar", prefixChar);
					params.put("segmentMultiOrgId", segmentMultiOrgId);
					params.put("definer", null);
					UserSegment segment = (UserSegment) _dao.get("getUserSegment", params, UserSegment.class);
					if(segment == null && !isRua) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.no.segment.txt"));
						importFailed = true;
					} else if(!isRua){
						// Validate that the key field name in the incoming file matches the key field
						// name in the existing segment
						String incomingSegmentKeyFieldBusinessNames = variableElem.attributeValue("SegmentKeyFieldBusinessNames");
						if (incomingSegmentKeyFieldBusinessNames != null){
							String existingSegmentKeyFieldBusinessNames = segment.getSegmentKeyFieldNames(" ", true);
							if(!incomingSegmentKeyFieldBusinessNames.equals(existingSegmentKeyFieldBusinessNames)) {						
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt", incomingSegmentKeyFieldBusinessNames, existingSegmentKeyFieldBusinessNames, prefixChar));
								importFailed = true;
							}
						} else {
							// This is a "legacy" spreadsheet. Look for  a segment key field name:
							String existingSegmentKeyFieldName = segment.getSegmentKeyFieldNames(" ");
							String incomingSegmentKeyFieldName = variableElem.attributeValue("SegmentKeyFieldName");
							// Legacy files carry a single key name. A name starting with "rua" is
							// accepted even when it differs. A missing or
							// shorter-than-three-character name throws into the catch below.
							if(!incomingSegmentKeyFieldName.equals(existingSegmentKeyFieldName) && !incomingSegmentKeyFieldName.substring(0,3).equals("rua")) {
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt", incomingSegmentKeyFieldName, existingSegmentKeyFieldName, prefixChar));
								importFailed = true;
							}
							
							// Still in the old version. Look for a segment key business name:
							String existingSegmentKeyFieldBusinessName = segment.getSegmentKeyFieldNames(" ", true);						
							String incomingSegmentKeyFieldBusinessName = variableElem.attributeValue("SegmentKeyFieldBusinessName");
							if(!existingSegmentKeyFieldBusinessName.equals(incomingSegmentKeyFieldBusinessName) && incomingSegmentKeyFieldBusinessName.substring(0,3).equals("rua")) {						
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.business.name.fmt.txt", incomingSegmentKeyFieldBusinessName, existingSegmentKeyFieldBusinessName, prefixChar));
								importFailed = true;
							}
						}
						
						// IBODs and VBODs are different - we need to deal with the offsets
						String definer = segment.getSegmentAcronym().substring(0, 1);
						// The offset collision check runs only for "I" and "O" segments and only
						// when no earlier check has failed.
						if (!importFailed && (definer.equals("I") || definer.equals("O"))){
							String incomingOffsetStr = variableElem.attributeValue("FieldOffset");
							if (incomingOffsetStr != null && incomingOffsetStr.length() > 0){
								// A non-numeric offset throws into the catch below.
								incomingOffset = Integer.parseInt(incomingOffsetStr);
								
								// We have an offset, so see if it collides with an existing
								LinkedHashMap<Integer, Map<String, Object>> variableMap = new LinkedHashMap<Integer, Map<String, Object>>(); 
								String templateAcronym = segment.getSegmentAcronym().toUpperCase().charAt(0) + "##";
								Map<String, Integer> m = getSegmentHeaderSizes();
								// The header size is looked up by the segment's upper-cased first
								// letter plus "##", e.g. "I##" for an acronym starting with "I". A
								// missing entry leaves null, and the unboxing below throws into
								// the catch.
								Integer staticHeaderSize = (Integer)m.get(templateAcronym);
								boolean [] buckets = getBucketUsage(segment, staticHeaderSize, 0, 0, definer, variableMap);
								
								// Bucket index counts 8-unit slots past the static header. For
								// example, a header size of 40 and an offset of 56 give bucket 2;
								// a length of 16 then covers buckets 2 and 3. Integer division
								// drops any remainder, so a length of 12 checks only one bucket.
								// An index outside the usage array throws, and the catch below
								// reports that as this variable's error.
								int incomingBucket = (incomingOffset - staticHeaderSize) / 8;
								
								String incomingLengtStr = variableElem.attributeValue("FieldLength");
								int incomingLength = Integer.parseInt(incomingLengtStr);
								int incomingBuckets = incomingLength / 8;
								Set<String> collidingFieldNames = new HashSet<String>();
								int i = incomingBucket;								
								// The scan stops at the first occupied bucket, and the names
								// collected for it go into the message.
								while (i < incomingBucket + incomingBuckets){
									if (buckets[i]){	
										// We're going to remember this fact for inclusion in the message returned to the user
										importFailed = true;
										
										// Collect the names of the existing variables that overlap the incoming field
										for (Integer existingFieldOffset : variableMap.keySet()){
											// Only existing fields whose offset falls in the
											// half-open range [incomingOffset, incomingOffset +
											// incomingLength) are named. With offset 56 and length
											// 16, offsets 56 to 71 are collected.
											if (existingFieldOffset >= incomingOffset && existingFieldOffset < (incomingOffset + incomingLength)){
												collidingFieldNames.add( (String)variableMap.get(existingFieldOffset).get("FIELD_BUSINESSNAME"));
											}
										}
										break;
									}
									i++;
								}
								// If we've found a collision, tell the user about it
								if (importFailed){
									// Send a message back to the user
									addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.position.fmt.txt", 
											org.apache.commons.lang.StringUtils.join(collidingFieldNames,',')));									
								}
							}	
						}
					}

					// If everything is OK, create a new user variable object off of current data and add it to the list
					// for import.
					if (importFailed){
						// A failed variable is left out of the result, but its messages stay in
						// messageMap.
						continue;
					}
					
					// Every path with a RUA name or a missing segment has set importFailed, so
					// here segment is non-null and the name is not a RUA.
					variable = new UserVariable();					
					variable.setSegmentAcronym(segment.getSegmentAcronym());
					variable.setDesc(getSafeFieldDesc(msgs, variableElem.attributeValue("FieldDesc")));
					variable.setFieldBusinessName(businessName);
					variable.setFieldLength(Integer.parseInt(variableElem.attributeValue("FieldLength")));
					if (incomingOffset != null){
						variable.setFieldStartingPos(incomingOffset.intValue());
					}
					variable.setFieldName(variableElem.attributeValue("FieldName"));
					variable.setInitialValue(variableElem.attributeValue("InitialValue"));					
					variable.setVariableType(variableElem.attributeValue("VariableType"));
					
					// All good ready to import
					variable.setSegmentMultiOrgId(segmentMultiOrgId);
					variable.setMaskingType(fieldMask);
					variable.setDataPopValue(fieldDataPop);
					variables.put(businessName, variable);
				} catch (Throwable th){
					String msg = "Error preparing " + businessName + " for import: " + th.getMessage() + " " + th;
					addImportMessage(messageMap, key, msg);
					log.error(msg);
					th.printStackTrace();
				}
			}				
		}
		return variables;
	}
	
	private boolean isValidFieldDataPop(String fieldDataPop, Set<String> dataPops)
	{
		// The cache lasts for one extraction call. Only values confirmed by the lookup are added
		// to it.
		if(dataPops.contains(fieldDataPop)) {
			return true;
		}
		
		String validPop = (String)_dao.get("getDataPopValue", fieldDataPop, String.class);
		if(validPop != null) {
			dataPops.add(validPop);
			return true;
		}
		return false;
	}

	private boolean isValidFieldMask(String fieldMask, Set<String> fieldMasks)
	{
		if(fieldMasks.contains(fieldMask)) {
			return true;
		}
		
		String validMask = (String)_dao.get("getDataMask", fieldMask, String.class);
		if(validMask != null) {
			fieldMasks.add(fieldMask);
			return true;
		}
		return false;
	}

	private String getSafeFieldDesc(MessageResources msgs, String desc)
	{
		// An empty or blank description falls back to the resource text, and then to "[None]" if
		// that is blank too.
		desc = StringUtil.isEmptyIgnoreSpace(desc) ? msgs.getMessage("variable.create.no.description.txt") : desc;
		desc = StringUtil.isEmptyIgnoreSpace(desc) ? "[None]" : desc;
		return desc;
	}

	/**
	 * Import the user variable definition parts of the XML file
	 *
	 * @param variables Map of the variables to be imported, keyed on business name
	 * @param messageMap HashMap
	 */
	private void importVariables(Map<String,UserVariable> variables, Map<String,Set<String>> messageMap)
	{
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		String businessName = "";
		String key = "";
		for (Iterator<UserVariable> it = variables.values().iterator(); it.hasNext();) {
			UserVariable oldVariable = it.next();
			UserVariable newVariable = null;
			try {
				businessName = oldVariable.getFieldBusinessName();
				key = getKeyForImportedVariable(businessName, oldVariable.getVariableType(), Integer.toString(oldVariable.getFieldLength()));

				if (log.isDebugEnabled())
					log.info("Attempt to add variable for import " + key + ": " + oldVariable);

				BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
				// A working business unit that is not the wildcard ID is required. Without one,
				// every variable gets the no-business-unit message instead of being added.
				if (businessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
					Integer businessUnitRootMultiOrgId = businessUnit.getRootMultiOrgId();
					AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
					RulesService _rulesService = (RulesService) appRegistry.getBean("rulesService");

					// The definer is "I" for segment acronyms starting with "I" and "V" for all
					// others.
					newVariable = (UserVariable) _rulesService.addVariable(oldVariable.getSegmentAcronym(),
																				  oldVariable.getFieldLength(),
																				  oldVariable.getVariableType(),
																				  businessName,
																				  businessUnitRootMultiOrgId,
																				  // Just pick a factor - why not?
																				  oldVariable.getSegmentAcronym().startsWith("I") ? "I" : "V");

					newVariable.setFieldBusinessName(businessName);
					newVariable.setFieldName(oldVariable.getFieldName());
					newVariable.setDesc(getSafeFieldDesc(msgs, oldVariable.getDesc()));
					newVariable.setInitialValue(oldVariable.getInitialValue());
					newVariable.setSasFormat(oldVariable.getSasFormat());
					newVariable.setSasInformat(oldVariable.getSasInformat());
					newVariable.setVariableType(oldVariable.getVariableType());
					newVariable.setFieldLength(oldVariable.getFieldLength());
					newVariable.setSegmentMultiOrgId(oldVariable.getSegmentMultiOrgId());
					// Imported variables belong to the working business unit, not to the unit
					// recorded in the file.
					newVariable.setBusinessUnitId(businessUnit.getBuId());
					newVariable.setMaskingType(oldVariable.getMaskingType());
					newVariable.setDataPopValue(oldVariable.getDataPopValue());
					
					// Save it with processed set to 1
					_rulesService.saveVariable(newVariable, "1", null);

					if (log.isDebugEnabled()) log.info("Variable added for import " + key + ": " + newVariable);

					addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.ok.txt"));
				} else {
					throw new ServiceException(new ResourceEntry("rules.ruleBuildAction.noBusinessUnit.txt"));
				}
			} catch (Throwable th) {
				String msg = "Variable " + businessName + " not imported: " + th.getClass().getSimpleName() + ":" + th.getMessage() + " " + " newVariable=" + newVariable + " oldVariable=" + oldVariable;
				addImportMessage(messageMap, key, msg);
				log.error(msg);
				th.printStackTrace();
			}
		}
	}

	private String getKeyForImportedVariable(String businessName, String variableType, String fieldLength)
	{
		// The length is part of the key only for types starting with "Char". Name "_ab", type
		// "Char", length "16" gives "_ab/Char16", while "Numeric" gives "_ab/Numeric". Extraction
		// and import must build the same key so that messages for one variable collect in one set.
		if (variableType.startsWith("Char"))
			return businessName + "/" + variableType + fieldLength;
		else
			return businessName + "/" + variableType;
	}

	private void addImportMessage(Map<String,Set<String>> messageMap, String key, String message)
	{
		Set<String> messageSet = (Set<String>) messageMap.get(key);
		if (messageSet == null){
			// LinkedHashSet keeps messages in the order they were added, and a repeated message is
			// stored once.
			messageMap.put(key, messageSet = new LinkedHashSet<String>());
		}
		if (!messageSet.contains(message)) {
			messageSet.add(message);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserSegment> getUserSegments(List segmentIds)
	{
		Map params = new HashMap();
		// Segment IDs are filtered only when given. The definer criterion is always passed as
		// null.
		if(segmentIds != null) {
			params.put("segmentIds", segmentIds);
		}
		params.put("definer", null);
		return (List<UserSegment>)_dao.getAll("getUserSegment", params, UserSegment.class);
	}
}
