/*
 * Builds SAS code text and lookup data for deploying fraud rules, working from rows read through
 * the inherited _dao and _authorizationManager. getDeployableVariables gathers the variables that
 * deployable rules use, plus variables named by rua alert types, into a map keyed by segment field
 * id. That map has the shape taken by getUserVariableNamesMapping, which writes quoted name pairs,
 * and by getPerishableVariableArrayDeclarations, which writes SAS array statements for the
 * variables, their initial values and their build numbers. The other methods are lookups: segments
 * per consumer column, free prefix characters, field and business name pairs, and where a user
 * segment's free space starts.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
  private final Log log = LogFactory.getLog(this.getClass().getName());

  /**
   * Used to double each apostrophe in character initial values, as a SAS quoted string needs.
   */
  private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");
  /**
   * Sent as businessUnitId when the variable query should not be limited to one business unit.
   */
  private static final Integer WILDCARD_VALUE = -9999999;


   /**
    * Walks the used variables in the order the query returns them, starting the mark at the header
    * size and moving it to the end of each variable that starts at or past it. Example: header 10,
    * variables at 10 length 4 and at 12 length 2 give 14, because the second starts below the
    * mark. The result depends on that row order, and a variable that starts beyond a gap still
    * moves the mark past the gap.
    */
   private int getSegmentSpaceHighWaterMark(String segmentAcronym, Integer segmentMultiOrgId) throws SegmentNotAvailableException, ServiceException
   {
      if (log.isDebugEnabled()) {
         log.info("Enter getBucketHighWaterMark: segmentAcronym="+segmentAcronym + " userSegmentHeaderSize=" + getUserSegmentHeaderSize());
      }

      Map params = new HashMap();
      params.put("segmentAcronym", segmentAcronym);
      params.put("segmentMultiOrgId", segmentMultiOrgId);
      List varList = _dao.retrieveList("getUsedUserVariables",params);
      int highWaterMark = getUserSegmentHeaderSize();
      for (int i = 0; i < varList.size(); i++) {
         Map var = (Map) varList.get(i);
         // Position and length come back as objects and are parsed through their string form, so a
         // non-numeric value throws NumberFormatException.
         int startPos = Integer.parseInt(var.get("FIELD_STARTING_POS").toString());
         if (startPos>=highWaterMark) {
            if (log.isDebugEnabled()) {log.info("Move highWaterMark  for "+var.get("FIELD_NAME")+" from "+highWaterMark+" to "+startPos+"+"+Integer.parseInt(var.get("FIELD_LENGTH").toString()));}
            // the mark moves to the end of any variable that starts at or beyond it
            highWaterMark = startPos + Integer.parseInt(var.get("FIELD_LENGTH").toString());
         }
         else {
            if (log.isDebugEnabled()) {log.info("Same highWaterMark  for "+var.get("FIELD_NAME")+" is   "+highWaterMark+" because it starts at "+startPos);}
         }
      }
      if (log.isDebugEnabled()) {
         log.info("Exit getBucketHighWaterMark: " + highWaterMark);
      }

      return highWaterMark;
   }

   @Override
   public Map getConsumerSegmentIds(List<MultiOrgNode> tenantMultiOrgNodes) {
      // Only the first tenant node is read, so the list must hold at least one node or get(0)
      // throws.
      MultiOrgNode firstTenant = tenantMultiOrgNodes.get(0);
      Map params = new HashMap();
      params.put("segmentMultiOrgId", firstTenant.getId());
      List segmentConsumerList = _dao.retrieveList("getSegmentConsumers", params);

      // consumer column name -> set of segment ids whose value in that column is not empty
      Map map = new HashMap();
      for (Iterator rowIter = segmentConsumerList.iterator(); rowIter.hasNext();) {
         Map row = (Map) rowIter.next();
         Object segId = row.get("SEGMENT_ID");
         for(Iterator colIter = row.keySet().iterator(); colIter.hasNext();) {
            String colName = (String) colIter.next();
            if (!colName.equals("SEGMENT_ID")) {
               // Keys are the trimmed column names, so two columns that differ only in padding
               // share one set.
               String consumer = colName.trim();
               Set segIds = (Set) map.get(consumer);
               // A set is made for every column before its value is checked, so a consumer that no
               // segment fills maps to an empty set instead of being absent.
               if (segIds==null) { map.put(consumer, segIds = new HashSet()); }
               // Column values are cast to String; a blank or whitespace-only value does not count
               // as a use.
               if (!StringUtil.isEmptyIgnoreSpace((String) row.get(colName))) {
                  segIds.add(segId);
               }
           }
         }
      }

      if (log.isDebugEnabled()) { log.info("consumerSegmentIds: " + map); }
      return map;
   }

   @Override
   public String getTrantypeDemogMapping(Object builder, RuleType ruleType) throws ServiceException {  return getTrantypeDemogMapping((Builder) builder, ruleType);}

   @Override
   public List getAvailableSegmentPrefixChars(String additionalChar, Integer segmentMultiOrgId) throws ServiceException {
      Map params = new HashMap();
      params.put("segmentMultiOrgId",segmentMultiOrgId);
      // The rows are put in a set so each used prefix is checked once per candidate.
      Set usedPrefixes = new HashSet(_dao.retrieveList("getSegmentPrefixes", params));
      // Dropping additionalChar from the used set means that character is offered even if a
      // segment already holds it.
      if (!StringUtil.isEmptyIgnoreSpace(additionalChar)) {usedPrefixes.remove(additionalChar);}
      List availablePrefixChars = new ArrayList();
      // Candidates are the lower-case letters without r and u, then the digits, and the result
      // keeps that order.
      for (int i = 0; i < "abcdefghijklmnopqstvwxyz0123456789".length(); i++) {
         String chr = "abcdefghijklmnopqstvwxyz0123456789".substring(i, i+1);
         if (!usedPrefixes.contains(chr)) {
            availablePrefixChars.add(chr);
         }
      }
      return availablePrefixChars;
   }

   /**
    Returns a map where each variable field name (upper case) is a key with its business name as the map value,
    along with the reverse mapping from each business name to its field name.
    @return Map map     field name to business name and business name to field name
   */
   @Override
   public Map getUserVariableNamesMap() throws ServiceException {
      // map contains the variable field name as key and the business name as value and also contains the business name as the key and the field name as the value
      Map map = new HashMap();
      // The still-empty result map also serves as the query parameter map before it is filled.
      List mappings = _dao.retrieveList("getUserVariableNamesMapping", map);
      for (Iterator it = mappings.iterator(); it.hasNext();) {
         Map row = (Map) it.next();
         // Both names are upper-cased, so callers must look up in upper case; where a name
         // repeats, as either kind, the last row's pairing wins.
         String uservarName = ((String) row.get("FIELD_BUSINESSNAME")).toUpperCase();
         String fieldName = ((String) row.get("FIELD_NAME")).toUpperCase();
         map.put(fieldName, uservarName);
         map.put(uservarName, fieldName);
      }
      return map;
   }
   /**
    Returns mapping lines that pair each user variable's and rua key field's business name with its field name,
    in both directions, with the names prefixed by the tenant key.
   */
   @Override
   public String getUserVariableNamesMapping(LinkedHashMap variables, String tenantMultiOrgNodeKey) throws ServiceException
   {
      if (log.isDebugEnabled()) {
         log.info("Enter getUserVariableNamesMapping: "+variables);
      }
      final SasBuffer sb = new SasBuffer();
      // keep track of names already mapped so that no name is mapped twice
      Set leftNames = new HashSet();

      // An empty line is written before the mapping lines.
      sb.appendLineEnd("");
      String  morgDot=tenantMultiOrgNodeKey +".";
      for (Iterator it = variables.values().iterator(); it.hasNext();) {
         SystemVariable var = (SystemVariable) it.next();
         String fieldName = var.getFieldName();
         // Only fields named v... or rua... are mapped; other entries are skipped, and a matching
         // entry must be a UserVariable or the cast fails.
         if (fieldName.startsWith("v") || fieldName.startsWith("rua")) {
            UserVariable userVar = (UserVariable) var;
            String uservarName = userVar.getFieldBusinessName();
            String leftName = morgDot+uservarName.trim();
            // Example with tenant key T, business name Amount and field v12: lines 'T.Amount' =
            // 'v12' and 'T.v12' = 'Amount' are written, and a later variable producing either left
            // name adds nothing.
            if (!leftNames.contains(leftName)) {
               sb.appendLineEnd("  '"+leftName+"' = '"+fieldName.trim()+"'");
               leftNames.add(leftName);
            }
            leftName = morgDot+fieldName.trim();
            if (!leftNames.contains(leftName)) {
               sb.appendLineEnd("  '"+leftName+"' = '"+uservarName.trim()+"'");
               leftNames.add(leftName);
            }
            List<String> keyFieldNames = userVar.getSegmentKeyFieldNames();
            // The business-name list is read at the same index as the field-name list, so the two
            // lists must line up.
            List<String> keyFieldBusinessNames = userVar.getSegmentKeyFieldNames(true);
            for (int ii = 0; ii < keyFieldNames.size(); ii++) {
               String keyFieldName = keyFieldNames.get(ii);
               // Only key fields named rua... get mapping lines; other key fields are passed over.
               if (keyFieldName.startsWith("rua")) {
                  String keyFieldBusinessName = keyFieldBusinessNames.get(ii);

                  leftName = morgDot+keyFieldBusinessName.trim();
                  if (!leftNames.contains(leftName)) {
                     sb.appendLineEnd("  '"+leftName+"' = '" + keyFieldName.trim()+"'");
                     leftNames.add(leftName);
                  }
                  leftName = morgDot+keyFieldName.trim();
                  if (!leftNames.contains(leftName)) {
                     sb.appendLineEnd("  '"+leftName+"' = '" + keyFieldBusinessName.trim()+"'");
                     leftNames.add(leftName);
                  }
               }
            }


         }
      }
      if (log.isDebugEnabled()) {
         log.info("Exit getUserVariableNamesMapping: "+sb);
      }
      return sb.toString();
   }

   /**
    Get an ordered map key'd by segment field ID containing the deployable perishable and system variables that are used in
    any rule in any rule type, plus the perishable variables named by rua alert type message keys.
   */
   @Override
   public LinkedHashMap getDeployableVariables(Map deployableRules, boolean addEverDeployedVariables, Integer segmentMultiOrgId) throws ServiceException {
      if (log.isDebugEnabled()) {
         log.info("AddEverDeployedVariables: "+ addEverDeployedVariables +" segmentMultiOrgId="+segmentMultiOrgId +" DeployableRules:\n" + StringUtils.join(deployableRules, "\r\n"));
      }
      BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();

      // A set, so a variable used by several rules or rule types is queried once.
      Set  variableIdSet=new HashSet();
      for (Iterator typeIter = deployableRules.values().iterator(); typeIter.hasNext();) {
         List ruleList = (List) typeIter.next();
         for (Iterator ruleIter = ruleList.iterator(); ruleIter.hasNext();) {
            RuleItemImpl rule = (RuleItemImpl) ruleIter.next();
            for (Iterator varIter = rule.getUsedVariables().iterator(); varIter.hasNext();) {
               RuleVariable ruleVar = (RuleVariable) varIter.next();
               variableIdSet.add(ruleVar.getVariableId());
               if (log.isDebugEnabled()) { log.info(" Var in rule "+rule.getBaseRuleId()+": "+ruleVar.getVariableId()); }
            }
         }
      }
      if (log.isDebugEnabled()) { log.info("Deployable variableIdSet: "+variableIdSet); }

      LinkedHashMap deployableVariables = new LinkedHashMap();
      // With no used variables the queries are skipped, but rua alert variables are still added
      // below.
      if (variableIdSet.size()>0) {
         Map params = new HashMap();

         params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
         params.put("sortByBuildId", "1");
         params.put("needKeyField", "1");


         // Ever-deployed mode always uses the wildcard business unit and also sets
         // includeEverDeployedVariables further down.
         if (addEverDeployedVariables) {
            params.put("businessUnitId", WILDCARD_VALUE);  // wildcard business unit for variables ever deployed
         } else {
            // If there is no working business unit, or it is the wildcard id, the query gets the
            // wildcard plus every business unit id the authorization manager reports.
            if (workingBusinessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnit.getBuId())) {
               params.put("businessUnitId", workingBusinessUnit.getBuId());
            } else {
               // no specific working business unit, so use the business unit ids from the authorization manager
               params.put("businessUnitId", WILDCARD_VALUE);
               params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
            }

         }


         params.put("segmentMultiOrgId",segmentMultiOrgId);
         if (addEverDeployedVariables) {
            params.put("includeEverDeployedVariables", "1");
         }

         // Perishable rows are inserted before system rows; a system row with the same field id
         // replaces the value but keeps the first row's place, as a LinkedHashMap keeps insertion
         // order.
         List variables = _dao.retrieveList("getPerishableVariable",params);
         variables.addAll(_dao.retrieveList("getSystemVariable",params));
         for (Iterator it = variables.iterator(); it.hasNext();) {
            SystemVariable var = (SystemVariable) it.next();
            deployableVariables.put(new Integer(var.getSegmentFieldId()), var);
         }
      }

      if (log.isDebugEnabled()) {
         log.info("deployableVariables: "+ StringUtils.toString(deployableVariables, "\n"));
      }

      Map alertTypes = getAlertTypeInfo(null);

      // Alert types whose message key does not start with rua are skipped; a null message key
      // would throw here.
      for (Iterator iterator = alertTypes.values().iterator(); iterator.hasNext();) {
         AlertType alertType = (AlertType) iterator.next();
         String messageKey = alertType.getMessageKey();
         if (!messageKey.startsWith("rua")) {
            continue;
         }

         Map parms = new HashMap();
         parms.put("fieldName",messageKey);
         // The message key is looked up as a perishable variable by field name and cast to
         // UserVariable.
         UserVariable var = (UserVariable) _dao.retrieve("getPerishableVariable",parms);
         int fieldId = var.getSegmentFieldId();
         // The int is boxed to Integer, matching the Integer keys above, so an already collected
         // variable keeps its entry and place while a new one goes at the end.
         if (!deployableVariables.containsKey(fieldId)) {
            deployableVariables.put(fieldId, var);
         }
         if (log.isDebugEnabled()) {
            log.info("add deployableAlertEntityKey: "+var);
         }
      }

      return deployableVariables;


   }

   @Override
   public List getUserVariableNamesList(boolean getOnlyUsedInTestProd, boolean getOnlyUsedOrDeployedVariables, boolean getOnlyUsedRuas) throws ServiceException {
      Map params = new HashMap();
      // Each true flag adds a marker parameter for the query; with all flags false the query gets
      // an empty map, and the rows are returned as read.
      if (getOnlyUsedOrDeployedVariables) {params.put("usedOrDeployedOnly","1");}
      if (getOnlyUsedInTestProd) {params.put("usedOnlyInTestProd", "1");}
      if (getOnlyUsedRuas) {params.put("onlyUsedRuas", "1");}

      List mappings = _dao.retrieveList("getUserVariableNamesMapping", params);
      return mappings;
   }

   /**
    Get a string with the SAS array declarations of the deployable perishable variables: one set of arrays for the variables,
    one for their initial values and one for their build numbers.
   */
   @Override
   public String getPerishableVariableArrayDeclarations(LinkedHashMap deployableVariables, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
     if (log.isDebugEnabled()) {
        log.info("Enter getPerishableVariableArrayDeclarations: deployableVariables="+ StringUtils.toString(deployableVariables)+" useBusinessName="+useBusinessName +" buildId="+buildId);
     }
     SasBuffer sb = new SasBuffer();
     // Three full passes over the same map, in the order variables, initial values, build numbers,
     // joined by CRLF; the last block has no trailing CRLF.
     sb.append(getPerishableArrayDeclaration(deployableVariables, 'V', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
     sb.append(getPerishableArrayDeclaration(deployableVariables, 'I', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
     sb.append(getPerishableArrayDeclaration(deployableVariables, 'B', useBusinessName, buildId, tenantMultiOrgNodeKey));
     return sb.toString();
   }

   /**
    * Consecutive variables sharing an array stem go into one array statement, so the map's order
    * decides how arrays are split. Each statement is built with ### and !!! placeholders that are
    * filled with the element count and the largest field length when the stem changes or the map
    * ends. The result is the stem list, then length statements, then all array statements.
    */
   private String getPerishableArrayDeclaration(LinkedHashMap deployableVariables, char arrayTypeCode, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
      if (log.isDebugEnabled()) {
         log.info("Enter getPerishableArrayDeclaration: deployableVariables="+ deployableVariables +" arrayTypeCode="+arrayTypeCode);
      }
      // The switch below resets opener and closer for each element; the header uses the current
      // element's opener, while the closer applied to a finished array is the one set by the
      // element that starts the next array.
      String elementListOpener="(";
      String elementListCloser=")";
      String prevArrayStem="";
      String morg=tenantMultiOrgNodeKey;

      String arrayType = arrayTypeCode=='I'?"Initials":arrayTypeCode=='V'?"Variables":"BuildNums";
      SasBuffer stringDeclares = new SasBuffer().appendLineEnd("");
      // Filled only for the 'V' pass, so the other two passes return it with only its first line.
      SasBuffer segmentList = new SasBuffer().appendLineEnd(" ");
      SasBuffer oneArray = new SasBuffer().appendLineEnd(" ");  // the array declaration is built over several passes through the loop
      StringBuffer allArrays = new StringBuffer();
      int arraySize=0;
      int lineWidth=0;
      int maxInitialValueLength = 1;
      for (Iterator iter = deployableVariables.keySet().iterator(); iter.hasNext();) {
         // consecutive variables with the same array stem go into one array statement
         SystemVariable var = (SystemVariable) deployableVariables.get(iter.next());
         // Only variables whose segment acronym starts with V are written; all of them are cast to
         // UserVariable.
         if (!var.getSegmentAcronym().startsWith("V")) {continue;}
         UserVariable userVar = (UserVariable) var;
         int uservarBuildNum = userVar.getBuildId();
         // A build id of Integer.MAX_VALUE is replaced by the buildId argument, which must then be
         // non-null to unbox.
         if (uservarBuildNum == Integer.MAX_VALUE) {
            uservarBuildNum = buildId;
         }
         boolean isNumeric = userVar.isNumeric();
         String sasVariableType = isNumeric?"N":"C";
            String uservarInitialValue = userVar.getInitialValue();

            // Example: acronym V1, numeric, tenant key T gives stem V1_N_T_, so the arrays are
            // V1_N_T_Variables, V1_N_T_Initials and V1_N_T_BuildNums.
            String arrayStem=userVar.getSegmentAcronym()+"_"+ sasVariableType+"_"+ morg +"_";


               String arrayElement;
               int arrayElementStringLength=0;
               switch(arrayTypeCode) {
                  case 'B':  // buildnums
                     arrayElement = Integer.toString(uservarBuildNum);
                     break;
                  case 'I': //initial values
                     if (!isNumeric) {
                        arrayElement = (uservarInitialValue==null)?"":uservarInitialValue.trim();
                        arrayElement = APOSTROPHE_PATTERN.matcher(arrayElement).replaceAll("''");
                        // 70 minus 3 for the indent minus 24 gives 43 characters per chunk.
                        int chunkSize=(70-   "   ".length() -24 );
                        if (log.isDebugEnabled()) { log.info("chunkSize="+chunkSize + " "+maxInitialValueLength +" "+ userVar); }

                        // A value of up to 42 characters after apostrophe doubling is written as a
                        // plain quoted literal, for example 'O''Neil'.
                        if (arrayElement.length()<chunkSize) {
                           arrayElement = "'" + arrayElement + "'";
                        }
                        else {
                         // long values are split into macro variables that are concatenated and quoted when the array is declared

                            arrayElement = arrayElement.replaceAll("%", "%%");
                            // Percent signs are doubled first so the percent signs added next are
                            // not doubled again; apostrophes, already doubled, and parentheses
                            // each get a leading percent so %nrstr reads them as text.
                            arrayElement = arrayElement.replaceAll("'", "%'");
                            arrayElement = arrayElement.replaceAll("\\)", "%)");
                            arrayElement = arrayElement.replaceAll("\\(", "%(");

                            StringBuffer assignMacroVars = new StringBuffer();
                            StringBuffer catValues = new StringBuffer();
                            int c=0;
                            // Example: 100 escaped characters give chunks starting at 0, 43 and
                            // 86, assigned to s0, s1 and s2 and then joined as &s0&s1&s2.
                            for (int ii=0; ii< arrayElement.length(); ii+=chunkSize) {
                               String chunk = arrayElement.substring(ii, Math.min(arrayElement.length(),ii+chunkSize));
                               // Cutting the chunk one short and stepping ii back one keeps an
                               // escaping percent sign together with the character it escapes.
                               if (chunk.endsWith("%")&&!chunk.endsWith("%%")) {
                                  chunk=chunk.substring(0, chunkSize-1);
                                  ii--;  // a lone percent sign at the end of a chunk starts the next chunk instead
                               }
                               assignMacroVars.append("%let s"+c+"=%nrstr("+chunk+");\n" +"   ");
                               catValues.append("&s"+c);
                               c++;
                            }
                            // The element is the %let statements followed by the joined macro
                            // variables wrapped in quote marks by %unquote.
                            arrayElement = assignMacroVars+"%unquote(%nrstr(%')" +catValues+"%nrstr(%'))";

                         }
                        // A character array gets $ with the !!! length placeholder before its
                        // value list.
                        elementListOpener = "$!!! (";

                     }
                     else {
                        // an empty numeric initial value becomes the SAS missing value

                        arrayElement = (uservarInitialValue==null || uservarInitialValue.trim().equals(""))?".": uservarInitialValue.trim();
                        elementListOpener="(";
                     }
                     break;
                  case 'V': // variables
                     arrayElement = useBusinessName?userVar.getFieldBusinessName():userVar.getFieldName();

                     // Only character variables get a length, which drives the length statements
                     // below.
                     arrayElementStringLength = isNumeric?0:userVar.getFieldLength();
                     elementListOpener = isNumeric?"":"$" ;
                     elementListCloser = "" ;
                     break;
                  default:
                        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedArrayType.fmt.txt", new String[] {""+arrayTypeCode}));
               }

               // A stem change closes the previous array (skipped for the first element) and opens
               // a new header.
               if (!arrayStem.equals(prevArrayStem))
               {
                  if (!prevArrayStem.equals("")) {
                     oneArray.appendSasStmt(elementListCloser);
                     // An array with no elements is dropped instead of written.
                     if (arraySize>0) {
                        allArrays.append(oneArray.toString().replaceFirst("###", Integer.toString(arraySize)).replaceFirst("!!!", Integer.toString(maxInitialValueLength)));
                     }
                  }
                  // Counters restart for every array, so sizes and lengths are per stem.
                  arraySize=0;
                  maxInitialValueLength = 1;
                  oneArray=new SasBuffer();
                  if (arrayTypeCode=='V') {
                     // Each new stem in the 'V' pass appends a %let adding the stem to
                     // OSE_PERISHABLE_VAR_ARRAY_STEMS.
                     segmentList.appendLineEnd("%let OSE_PERISHABLE_VAR_ARRAY_STEMS =")
                              .append("     &OSE_PERISHABLE_VAR_ARRAY_STEMS ").appendSasStmt(arrayStem);
                  }
                  // ### and !!! are replaced by the array size and maximum length once the array is complete
                  oneArray.appendLineEnd("array "+arrayStem + arrayType +"{###} "+elementListOpener);
                  oneArray.append("   ");
                  lineWidth = "   ".length();
               }
               // Length statements are written only for character variables named by business name
               // in the 'V' pass.
               if (arrayElementStringLength>0 && useBusinessName) {stringDeclares.appendSasStmt("length "+arrayElement +" $"+ arrayElementStringLength);}
               lineWidth += arrayElement.length() + 1;
               // Each element adds its length plus one space; once the width passes 70 the element
               // starts a new indented line. Example: at width 60, a 12-character element makes
               // 73, so it wraps and the width becomes 3 plus 13, which is 16.
               if (lineWidth>70){
                  oneArray.appendLineEnd("");  // start a new line so array elements dont all get jammed onto one line
                  oneArray.append("   ");
                  lineWidth="   ".length()+arrayElement.length() + 1;
               }
               oneArray.append(arrayElement+" ");
               // The field length is tracked in every pass, but only 'I' headers carry the !!!
               // placeholder it fills.
               maxInitialValueLength = Math.max(userVar.getFieldLength(), maxInitialValueLength);
               arraySize++;
               prevArrayStem = arrayStem;
      }
      // Closes the last array; with no V variables arraySize is 0 and no array text is added.
      oneArray.appendSasStmt(elementListCloser);
      if (arraySize>0) {allArrays.append(oneArray.toString().replaceFirst("###", Integer.toString(arraySize)).replaceFirst("!!!", Integer.toString(maxInitialValueLength)));}
      // Order of the output: stem list, then length statements, then the array statements.
      return segmentList.append(stringDeclares.append(allArrays.toString()).toString()).toString();
   }

}
