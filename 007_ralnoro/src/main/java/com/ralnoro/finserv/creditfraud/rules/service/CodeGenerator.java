package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * All state sits in instance fields, so the writer, builder, services, tenant key and client
 * variable map must be set before any generate method runs, and each call adds to whatever the
 * writer already holds.
 */
public class CodeGenerator {

   /**
    * Written after every rule's code and before %End_Rule in writeRuleStatements, so the same
    * fixed text always separates rule code from the end-of-rule macro.
    */
   public static final String SAS_CLOSER_STATEMENT = "*);*/;/*\'*/ /*\"*/; /* --- Rule code precedes this --- */";
   /**
    * Passed as the width argument to every StringUtils.getWrappedNames call in this class.
    */
   public static final int LINELENGTH = 72;
   /**
    * Passed as the indent argument to getWrappedNames when a list has more than one item; single
    * items are written with an empty indent so they sit next to the macro name.
    */
   public static final String INDENTATION = "        ";
   
   /**
    * Taken from the JVM line.separator property, so the generated file uses the line ending of the
    * platform that runs the build.
    */
   private String lineEnd;
   /**
    * Shared sink for every generator; nothing in this class opens or closes it, so the caller owns
    * its lifecycle.
    */
   private OutputStreamWriter out;
   private RulesService rulesService;
   private MultiOrgService multiOrgService;
   private QueueService queueService;
   private DataMaskingService datamaskingService;
   /**
    * Stays null until setTenantMultiOrgNodeKey is called; the rule writers and
    * generateSystemOfRecordID call trim() on it, so it must be set first.
    */
   private String tenantMultiOrgNodeKey = null;
   /**
    * Source of deployable rules, the tenant root node, build data, parameters and all field,
    * segment and component metadata used below.
    */
   private Builder builder;
   private DAO dao;
   
   protected final Log log = LogFactory.getLog(getClass().getName());
   /**
    * Matches a %set call around one underscore name of up to 32 characters, ignoring case and
    * inner blanks; for example "%set ( _abc )" becomes "%SET(_abc)".
    */
   private static final Pattern USER_VARIABLE_SET_PATTERN = Pattern.compile("%set\\s*\\(\\s*\\b(_\\w{1,31})\\b\\s*\\)", Pattern.CASE_INSENSITIVE);
   /**
    * Matches names of the form underscore, one character, underscore, then 1 to 29 characters; the
    * replacement drops both marker underscores, so "_u_total" becomes "%G(utotal)". The lookbehind
    * skips names right after "%set(" or after any four characters and a dot.
    */
   private static final Pattern USER_VARIABLE_G_PATTERN = Pattern.compile("(?<!%set\\(|....\\.)\\b(_)(\\w)(_)(\\w{1,29})\\b", Pattern.CASE_INSENSITIVE);
   private static Pattern hashPattern;
   private Map clientVarMap;
   MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

   /**
    * Constructor
    */
   public CodeGenerator() {
      // Captured once so every line written by this instance ends the same way.
      lineEnd = System.getProperty("line.separator");
   }

   //allows dao to be referenced in the same manner as other properties
   public void setDAO(DAO dao){
      this.dao = dao;
   }
   public DAO getDAO(){
      return this.dao;
   }
   
   /*  Set the output stream to use.  This method allows us
    *  to specifically set the stream to which content will be written.
    */
   
   public void setOutputStream (OutputStreamWriter out)  {
      this.out = out;
   }

   /**
    * Joins the array name and index with an underscore, e.g. ("orders", 3) gives "orders_3".
    */
   public String generateArrayElementName(String arrayName, int index) {
      return arrayName + "_" + index;
   }

   public void setClientVarMap(Map map) {
      this.clientVarMap = map;
   }
   
   /**
    * Generate the list of models included in the rule set whose codes are being generated. 
    */
   public void generateModelList(MultiOrgNode root) {
      // Writes a blank line, then either the stub registration or one registration line per known
      // model; a failure part way leaves the lines already written in the output.
      try {
         out.write(this.lineEnd);
         // A stub file registers only the model named by the OSE_ScoreMatch macro variable, and
         // only when that variable is non-blank at run time.
         if(builder.isStubFile()) {
            out.write("   %if (%str(&OSE_ScoreMatch) NE %str()) %then" + this.lineEnd);
            out.write("      %OSE_Register_Model(&OSE_ScoreMatch, 1);" + this.lineEnd);
         }
         else {
            /*
             * Read the models used by this rule set into a map
             */
            Map usedModelMap = new HashMap();
            // Used models are keyed by logical content id, so the match below is by id, not by
            // object identity.
            List usedModels = rulesService.getUsedModels(root);
            Iterator iter = usedModels.iterator();
            while(iter.hasNext()) {
               Model model = (Model)iter.next();
               usedModelMap.put(model.getLogicalContentId(), model);
            }
            
            /*
             * Write the %OSE model registration statements 
             */
            Collection allModels = rulesService.getAllModels();
            // Every model known to the service gets a line; the second argument is 1 when the rule
            // set under root uses it and 0 otherwise.
            iter = allModels.iterator();
            while(iter.hasNext()) {
               Model model = (Model)iter.next();
               // For example, if the used list holds ids 7 and 9 and all models are 7, 8, 9, the
               // output registers 7 with 1, 8 with 0 and 9 with 1.
               if(usedModelMap.containsKey(model.getLogicalContentId())) {
                  out.write(this.lineEnd);
                  out.write("   %OSE_Register_Model( " + model.getLogicalContentId() + ", 1);");
               }
               else {
                  out.write(this.lineEnd);
                  out.write("   %OSE_Register_Model( " + model.getLogicalContentId() + ", 0);");
               }
            }
         }
      }
      catch(IOException ioe) {
         // The error is only printed; the caller gets no exception and the output may end
         // mid-list.
         System.err.println(ioe.getMessage());
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Writes a blank comment line
    * @throws IOException
    */
   private void writeCommentTrailer() throws IOException {
      // A single space is padded to the full template width, giving an empty boxed line that
      // closes the comment block.
      writeCommentLine(" ");
   }

   /**
    * Writes a comment line
    * @param string   texts to write
    * @throws IOException
    */
   private void writeCommentLine(String string) throws IOException {
      // The template's length sets the fixed width of the text area, so all comment lines line up
      // with each other.
      final String blankLine = "                                                                 ";
      int length = string.length();
      // Text longer than the template is cut to the template width; nothing spills onto a second
      // line.
      if (length>blankLine.length()) {
         length = blankLine.length();
      }
      // Right padding is the template width minus the kept length; a 10-character string gets
      // template-width minus 10 spaces before the closing marker.
      int right = blankLine.length() -  length;
      out.write("/* " + string.substring(0, length) + blankLine.substring(0, right) + " */");
      out.write(this.lineEnd);
   }

   /**
    * Writes the header of a comment
    * @throws IOException
    */
   private void writeCommentHeader() throws IOException{
      // Opening rule of a rule's comment block, written before the Rule, Rule ID, Type and other
      // lines in writeRuleStatements.
      out.write("/*-------------------------------------------------------------------*/");
      out.write(this.lineEnd);
   }
   
   private void OBSOLETE_writeCode(Writer out, String string) throws IOException {
      out.write(string);
   }

   /**
    * Writes the build's creating user in one of three encodings chosen by type; any write or
    * encoding failure is logged and rethrown as SAXException.
    */
   public void generateBuiltByName(String type, boolean continuedString) throws SAXException {
      
      String encodedUserName = null;
      
      // The builder's create user must be non-null, because trim() is called on it before the try
      // block.
      String createUser = builder.getCreateUser().trim();
      
      try {
            // ASIS writes the trimmed name unchanged, DIR asks the rules service for a
            // directory-safe form, and I18N asks for an internationalized form with "x" passed as
            // the second argument.
            if (type.equals("ASIS")) {
               encodedUserName = createUser;
            }
            else if (type.equals("DIR")) {
               encodedUserName =  rulesService.getSafeDirectoryName(createUser);
            }
            else if (type.equals("I18N")) {
               encodedUserName =  rulesService.getI18nSafeString(createUser.trim(), "x");
            }
            else {
               // An unknown type is raised here as ServiceException so the catch below logs it and
               // converts it to SAXException like any service failure.
               throw new ServiceException("Unrecognized type for generateBuildByName(type): " + type);
            }
         // When continuedString is set the name goes through StringUtils.getContinuedString before
         // writing; otherwise it is written as is.
         if (continuedString) {
            out.write(StringUtils.getContinuedString(encodedUserName));
         }
         else {
            out.write(encodedUserName);
         }
      }
      catch (IOException e) {
         log.error("IOException while writing createUser for build: " + createUser + " " + type + " " + e.getMessage());
         e.printStackTrace();
         throw new SAXException(e);
      }
      catch (ServiceException sx) {
         log.error("ServiceException while writing createUser for build: " + createUser + " " + type + " " + sx.getMessage());
         sx.printStackTrace();
         throw new SAXException(sx);
      }
      
      return;
   }
   
   /**
    * Writes the build's creation timestamp using Date.toString, which formats in the JVM's default
    * time zone.
    */
   public void generateBuildDate() throws SAXException {

      // The builder must hold a non-null timestamp; toString on null would throw before the write.
      Date builtDate = builder.getCreateTimestamp();
      
      try {
         out.write(builtDate.toString());
      }
      catch (IOException e) {
         throw new SAXException(e);
      }
      return;
   }

   /**
    * 
    * @throws SAXException
    */
   public void generateWebAppMacroVersion() throws SAXException {
      // The written value is a fixed literal, not read from any service or property.
      String pkgInfo = "4.4.20160922";
      
      try {
         out.write(pkgInfo);
      }
      catch (IOException e) {
         throw new SAXException(e);
      }
      return;
   }
   
   public void generateCvsBuildVersion() throws SAXException {
      String pkgInfo;
      try {
         // The value comes from the rules service and is written unchanged; only IOException is
         // converted to SAXException here.
         pkgInfo = rulesService.getCvsBuildVersion();
         out.write(pkgInfo);
      }
      catch (IOException e) {
         throw new SAXException(e);
      }
      return;      
   }


   public void generateBuildNumber() throws SAXException {
      try {
         Integer buildNumber = builder.getBuildNumber();
         // A missing build number is written as the word "Unknown" so the output slot is never
         // empty.
         if (buildNumber != null) {
            out.write(buildNumber.toString());
         } else {
            out.write("Unknown");
         }
      }
      catch (IOException e) {
         throw new SAXException(e);
      }
      return;
   }
   /*
    *  Write the max Vnn data length to the output stream.
    */
   public void generateVnnMaxDataLength() throws SAXException {
      try {
         // Any exception, including a null length from the service, is logged and rethrown as
         // SAXException.
         out.write(rulesService.getVnnMaxDataLength().toString());
      }
      catch (Exception e) {
         log.error("Exception attempting to write max Vnn data length to deployed rules file: " + e.getMessage());
         e.printStackTrace();
         throw new SAXException(e);
      }
   }
   
   /**
    * Dynamically generate some attribute of one or more alert types in the
    * deployed rules file.
    * 
    * Tag name indicates the attribute to be generated.
    * 
    * @throws SAXException
    */
   public void generateAlertTypes(String qName) throws SAXException {
      // The attribute is the third underscore-separated part of the tag, uppercased; a tag such as
      // "gen_alert_codes" selects "CODES". A tag with fewer than three parts throws
      // ArrayIndexOutOfBoundsException here, before the try.
      final String alertTypeAttribName = qName.trim().toUpperCase().split("_")[2];
      try {
         List<String> alertTypeAttribs = new ArrayList<String>();  // accumulate some attribute of all alert types
         // Alert types are written in the iteration order of the map the service returns.
         Iterator<AlertType> it = rulesService.getAlertTypeInfo(null).values().iterator();
         while (it.hasNext()) {
            // The tag is checked inside the loop, so an unknown tag only fails when at least one
            // alert type exists; with none, an empty wrapped list is written.
            if (alertTypeAttribName.equals("CODES")) {
               alertTypeAttribs.add(it.next().getCode());
            }
            else if (alertTypeAttribName.equals("SNAMS")) {
               alertTypeAttribs.add(it.next().getShortName());
            }
            else if (alertTypeAttribName.equals("LNAMS")) {
               alertTypeAttribs.add(it.next().getLongName());
            }
            else if (alertTypeAttribName.equals("DESCS")) {
               // Descriptions become single tokens by turning each whitespace run into '!', e.g.
               // "Card not present" becomes "Card!not!present".
               alertTypeAttribs.add(it.next().getDesc().replaceAll("\\s+", "!")); // replace whitespace with '!'
            }
            else if (alertTypeAttribName.equals("MKEYS")) {
               alertTypeAttribs.add(it.next().getMessageKey());
            }
            else if (alertTypeAttribName.equals("PVALS")) {
               alertTypeAttribs.add(it.next().getParentValue());
            }
            else if (alertTypeAttribName.equals("PTYPS")) {
               alertTypeAttribs.add(it.next().getParentType());
            }
            else if (alertTypeAttribName.equals("CVALS")) {
               alertTypeAttribs.add(it.next().getContactValue());
            }
            else if (alertTypeAttribName.equals("CTYPS")) {
               alertTypeAttribs.add(it.next().getContactType());
            }
            else {
               throw new IllegalArgumentException("Unrecognized tag name in deployed rules XML file: " + qName);
            }
         }
         // All values are gathered first and written in one wrapped block, so nothing is written
         // if any getter fails.
         this.out.write(StringUtils.getWrappedNames(INDENTATION, alertTypeAttribs, LINELENGTH));
      }
      catch (Exception e) {
         log.error("Exception attempting to write alert attributes for " + qName + " to deployed rules file: " + e.getMessage());
         e.printStackTrace();
         throw new SAXException(e);
      }
   }
   
   public void generateHighlightAlertTypeCode() throws SAXException {
      try {
         // The code string is written as returned; any failure is logged and rethrown as
         // SAXException.
         out.write(this.rulesService.getHighlightAlertTypeCode());
      }
      catch (Exception e) {
         log.error("Exception attempting to write highlight alert type code to deployed rules file: " + e.getMessage());
         e.printStackTrace();
         throw new SAXException(e);
      }
      
   }
  
  /*
   * Obtain the segment's id and version and write it to the SAS program,
   * for example a codegen macro
   */
   public void generateSegmentIDVersion(String acronym) throws SAXException {
      
      String id_version;
      try {
         // Looks up the segment id and version through the DAO's named query
         // "getSegmentIDVersionFromAcronym", passing the acronym and expecting a String result.
         id_version = (String) dao.get("getSegmentIDVersionFromAcronym", acronym, String.class);
         out.write(id_version);
      } catch (IOException e) {
         // A write failure is printed but not rethrown, even though the method declares
         // SAXException.
         e.printStackTrace();
      }
     
   }
   
   public void generateJobHeaderCode() {
      
      try {
         out.write(this.lineEnd);
         // A line break is written first so the header code starts on its own line.
         out.write(this.builder.getJobHeaderCode());
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }
   
   public void generateJobTrailerCode() {
      
      try {
         out.write(this.lineEnd);
         // A line break is written first so the trailer code starts on its own line.
         out.write(this.builder.getJobTrailerCode());
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }
   
   
   /**
    * Generate the length statement for rule fired vars in the tenant root 
    * multi-org node (historical and current)
    * @param   rule     the rule
    * @param   buildId  id of the build the rule belongs to, may be null
    * @throws  IOException
    */
   private void writeRuleFiredVarStatement(RuleItem rule, Integer buildId)
         throws IOException, ServiceException {
      // The slot is always looked up under the tenant root node's id, not under the rule's own
      // node.
      Integer tenantMultiOrgId = this.builder.getTenantRootMultiOrgNode().getId();
      Integer slot = rule.getRuleFiredSlot(tenantMultiOrgId).getId();
      // With a build id the token is the id plus "_"; with null it is the bare word "null", which
      // is then joined directly to the base rule id.
      String buildIdStr;
      if (buildId != null) {
         buildIdStr = buildId+"_";
      }
      else {
         buildIdStr = "null";
      }
      String SOR = rulesService.getSystemOfRecordID();
      // For example, system-of-record id "01", build id 12 and base rule id 345 give
      // "RPT_RuleFired_01_12_345".
      String varName = "RPT_RuleFired_" + SOR + "_" + buildIdStr + rule.getBaseRuleId();
      // Declares the variable as 8 bytes before assigning it, so the variable is numeric and its
      // length is fixed in the generated step.
      out.write("   Length " + varName + " 8;");
      out.write(this.lineEnd);
      
      // Assigns the rule-fired slot id to the variable; a blank line follows so each rule's pair
      // stands apart.
      out.write("   " + varName + " = " + slot + ";");
      out.write(this.lineEnd);
      out.write(this.lineEnd);
   }
   
   /**
    * Generate Length and assignment statements, once for every historical rule (i.e. other version) and
    * once for every active or deployable rule of the specified type.
    * @param ruleType CAN be null but then it will generate no statements
    */
   public void generateRuleFiredVarStmt(RuleType ruleType) {
      
      Iterator it;
      try { // do the historical rules
         // Historical rule versions are written first, each tagged with the build it came from.
         List<BuildItem> buildItems = this.builder.getHistoricalRules(ruleType);
         if (buildItems != null) {
            out.write(this.lineEnd);
            for (BuildItem buildItem : buildItems) {
               // Uses the two-argument overload, which names variables by system-of-record id and
               // build id.
               writeRuleFiredVarStatement(buildItem.getRule(), buildItem.getBuildId());               
            }
         }
         // Active and deployable rules follow, using the one-argument overload, which names
         // variables by tenant key and workflow.
         List<RuleItemImpl> deployableRules = this.builder.getDeployableRulesInExecutionOrder(ruleType);
         if (deployableRules != null) {
            it = deployableRules.iterator();
            // A separating line break is written only when there is at least one deployable rule.
            if (it.hasNext()) {
               out.write(this.lineEnd);
            }
            while (it.hasNext()) {
               RuleItemImpl rule = (RuleItemImpl) it.next();
               writeRuleFiredVarStatement(rule);               
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }

      // write the list of rules by workflow & type
      try {
         String typeState;
         // Rules are fetched again because this block runs in its own try, so a failure above does
         // not stop the id lists from being written.
         List<RuleItemImpl> deployableRules = this.builder.getDeployableRulesInExecutionOrder(ruleType);
         if (deployableRules != null) {
            Map<String, List<Integer>> categorizedRuleIds = new HashMap<String, List<Integer>>();
            // get the ruleIds categorized by type/workflow
            // note some ruleIds will be ignored if their state is not "Testing" or "Production"
            for (RuleItemImpl rule : deployableRules) {
               // Only Production and Testing rules are listed; rules in any other workflow state
               // are skipped here.
               String state = rule.getWorkflowState();
               if ("Production".equals(state)) {
                  state = "PROD";
               } else if ("Testing".equals(state)) {
                  state = "TEST";
               } else {
                  continue;
               }
               // The key joins the type family and state, e.g. a variable rule in Production gives
               // "Var_PROD" and a queue rule in Testing gives "Queue_TEST"; any type that is
               // neither variable nor authorization counts as Queue.
               typeState = (rule.getRuleType().isVariableType() ? "Var" : 
                 (rule.getRuleType().isAuthType() ? "Auth" : "Queue")) + "_";
               typeState += state;
               List<Integer> ruleIds = categorizedRuleIds.get(typeState);
               // A list is created the first time a key is seen, so each key maps to the ids in
               // execution order.
               if(ruleIds==null) {
                  categorizedRuleIds.put(typeState, (ruleIds = new ArrayList<Integer>() ));
               }
               categorizedRuleIds.get(typeState).add(rule.getBaseRuleId());
            }
            // output each category of rulesIds
            String morgRoot = getTenantMultiOrgNodeKey().trim();  // trim in case there's a leading or trailing space
            // Categories come out in HashMap order, so their order in the output is not fixed;
            // only the ids within one category keep execution order.
            for (String ts: categorizedRuleIds.keySet()) {
               this.out.write(this.lineEnd);
               // For key "Var_PROD" and tenant key "A01" this writes "%let
               // RUL_Rule_IDs_Var_PROD_A01=%cmpres(" followed by the wrapped ids and ");".
               this.out.write("%let RUL_Rule_IDs_" + ts + "_" + morgRoot + "=%cmpres(");
               this.out.write(StringUtils.getWrappedNames(INDENTATION, categorizedRuleIds.get(ts), LINELENGTH) + ");"); 
            }            
         }         
      }
      catch (IOException e) {
         e.printStackTrace();
      }
      catch (ServiceException e) {
         e.printStackTrace();
      }
   }

   /**
    * Generate only the the field_name of rule field definitions, i.e. the inputs variables that are
    * required to execute deployed rules of the given type.
    * @param ruleType CAN be null but then it will generate no statements
    */
   public void generateUsedVariableList(RuleType ruleType) {

      try {
         // Collects the variables used by every deployable rule of the type and writes their field
         // names; a null rule list writes nothing.
         List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
         // A set removes duplicate variable ids, so a variable used by several rules is listed
         // once.
         Set usedVariableIds = new HashSet();
         if (deployableRules != null) {
            Iterator it1 = deployableRules.iterator();
            while (it1.hasNext()) {
               RuleItemImpl rule = (RuleItemImpl) it1.next();
               Iterator i2 = rule.getUsedVariables().iterator();
               while (i2.hasNext()) {
                  usedVariableIds.add(((RuleVariableImpl)i2.next()).getVariableId());
               }
               
            }
            List usedFields;
            // The service returns one map per field definition; each map's "fieldName" entry is
            // what gets written.
            usedFields = rulesService.getFieldDefinitionById(Arrays.asList(usedVariableIds.toArray()));
            List names = new ArrayList();
            Iterator it2 = usedFields.iterator();
            while (it2.hasNext()) {
               names.add(((Map)it2.next()).get("fieldName"));
            }
            // One name is written bare, several are wrapped and indented, and none writes nothing.
            if(names.size()==1) {
               this.out.write((String)names.get(0));
            }
            else if(names.size()>1) {
               this.out.write(StringUtils.getWrappedNames(INDENTATION, names, LINELENGTH));
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
      
   }


   /**
    * Generate the assignment statement for a rule fired var in the tenant root 
    * multi-org node for the specified rule version
    * @param   rule     the rule
    * @throws  IOException
    */
   private void writeRuleFiredVarStatement(RuleItem rule)
         throws IOException, ServiceException {
      // A failed slot lookup is logged and leaves the slot null, which sends the code below to the
      // error branch instead of stopping the build.
      RuleFiredSlot ruleFiredSlot = null;
      try {
         ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
      } catch (Exception e) {
         log.error(e.getMessage() + " exception attempting to get slot for rule: " + rule);
         e.printStackTrace();
      }
      
      // The rf var to be written is formed as follows:  
      //   "RPT_RuleFired_" || tenant multi-org node key || "_" || rule_id || "_" || "1" or "0" depending on rule's workflow 
      // This denotes the TESTING or PRODUCTION rule fired var for the given rule id and tenant organization.
      String SOR = getTenantMultiOrgNodeKey().trim();
      // The name carries a leading three-space indent; for tenant key "A01", base rule id 345 and
      // Testing workflow it reads "RPT_RuleFired_A01_345_1", and any other workflow gives suffix
      // "0".
      String varName = "   RPT_RuleFired_" + SOR + "_" + rule.getBaseRuleId() + "_" + ( (rule.getWorkflow() == Workflow.TESTING)? "1" : "0");
      out.write("   Length " + varName + " 8;");
      out.write(this.lineEnd);
      // The slot is assigned only when it has an id and the rule is in Production, Testing or
      // Coding workflow.
      if (ruleFiredSlot != null && ruleFiredSlot.getId() != null && 
            (rule.getWorkflow()==Workflow.PRODUCTION || rule.getWorkflow()==Workflow.TESTING || rule.getWorkflow()==Workflow.CODING)) {
         out.write("   " + varName + " = " + ruleFiredSlot.getId() + ";");
      }
      else {
         // ERROR
         out.write("   " + varName + " = " + "."  + ";");
         // Otherwise the variable is set to SAS missing and %put ERROR lines naming the variable,
         // rule, slot, workflow and tenant node id go into the output for diagnosis at run time.
         out.write("%put ERROR: No slot ID for " + varName + " in tenantMultiOrg " + getTenantMultiOrgNodeKey().trim() + ";");
         out.write("%put ERROR: rule=" + rule.getBaseRuleId() + "." + rule.getVersion() + ";");
         out.write("%put ERROR: ruleFiredSlot=" + ruleFiredSlot + ";");
         out.write("%put ERROR: ruleWorkflow=" + rule.getWorkflow() + ";");
         out.write("%put ERROR: builder.TenantMultiOrgId=" + builder.getTenantRootMultiOrgNode().getId() + ";");
      }
      out.write(this.lineEnd);
      out.write(this.lineEnd);
   }


   /**
    * Generates and inlines a space-delimited list of rules for the requested type
    * @param ruleType variable, authorization, or queue type 
    */
   public void generateRuleIdList(RuleType ruleType) {

      // Ids come from getRuleIdList, which returns an empty list rather than null, so size() is
      // always defined here.
      List ruleIds = this.getRuleIdList(ruleType);
      try {
         // An empty list also takes the else branch and is wrapped with no indent.
         if (ruleIds.size()>1) { // if only 1 rule, don't align it like others
            this.out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));
         }
         else {  // this aligns the single rule with the macro name
            this.out.write(StringUtils.getWrappedNames("", ruleIds, LINELENGTH));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Returns a list of rule ids for the given ruletype among active deployable rules 
    * @param ruleType variable, authorization, or queue type 
    */
   public List getRuleIdList(RuleType ruleType) {
      // Never returns null: a null rule list or a ServiceException leaves it empty; ids keep
      // execution order.
      ArrayList ruleIds = new ArrayList();
      try {
         List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
         if (deployableRules != null) {
            Iterator it = deployableRules.iterator();
            while (it.hasNext()) {
               RuleItemImpl rule = (RuleItemImpl) it.next();
               ruleIds.add(rule.getBaseRuleId());
            }
         }
      } catch (ServiceException e) {
         e.printStackTrace();
      }
      return ruleIds;
   }
   
   /**
    * Generates a space-delimited list of 'interesting' rules from the rule set properties
    * @param ruleListType
    */
   public void generateRuleIdList(String ruleListType) {
      
      try {
         // Only the type INTERESTING (any case) produces output; any other value writes nothing.
         if (ruleListType.equalsIgnoreCase("INTERESTING")) {
            // Ids come from the builder's "InterestingRules" parameter, and the single-versus-many
            // indenting rule matches generateRuleIdList.
            List ruleIds = this.builder.getParmValues("InterestingRules");
            if (ruleIds.size()>1) {
               this.out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));
            }
            else {
               this.out.write(StringUtils.getWrappedNames("", ruleIds, LINELENGTH));
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }
   
   
   /**
    * Write the count of active deployable rules for a given type.
    */
   public void generateRuleIdCount(RuleType ruleType) {

      List ruleIds = this.getRuleIdList(ruleType);
      try {
         // A null rule type writes 0 regardless of the list size.
         if (ruleType!=null) {
            this.out.write(Integer.toString(ruleIds.size()));
         }
         else {
            this.out.write(Integer.toString(0));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }


   /**
    * Output a line for each active deployable rule of the specified rule type.
    * @param ruleType CAN be null, but then no statements are generated
    */
   public void generateRuleInfoStmt(RuleType ruleType) {

      Iterator it;
      try {
         // Writes one rule-info block per deployable rule of the type; writeRuleInfoStatement
         // decides which rules actually produce text.
         List deployableRules = this.builder.getDeployableRulesInExecutionOrder(ruleType);
         if (deployableRules != null) {
            it = deployableRules.iterator();
            if (it.hasNext()) {
               out.write(this.lineEnd);
            }
            while (it.hasNext()) {
               RuleItemImpl rule = (RuleItemImpl) it.next();
               writeRuleInfoStatement(rule);               
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }


   /**
    * Generate a statement that supplies information about rule(s) for this business organization.  There is information that only the UI knows,
    * and we need to put it into the deployed rules file so it can be conveniently accessed through the message API.
    * @param   rule
    * @throws  IOException
    */
   private void writeRuleInfoStatement(RuleItemImpl rule)
         throws IOException, ServiceException {
      // Slot lookup failures are logged and leave the slot null, which skips the rule below.
      RuleFiredSlot ruleFiredSlot = null;
      try {
         ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
      } catch (Exception e) {
         log.error(e.getMessage() + " exception attempting to get rule slot for rule: " + rule);
         e.printStackTrace();
      }
      RuleType ruleType = rule.getRuleType();
      
      // Only Production rules with a slot id produce a block; others write nothing.
      if (ruleFiredSlot != null && ruleFiredSlot.getId() != null && 
            (rule.getWorkflow() == Workflow.PRODUCTION)) {
         String SOR = getTenantMultiOrgNodeKey().trim();
         // For tenant key "A01", base id 345 and slot 12 this starts %XMS_DEFINE_RULE("A01",345,12
         // and the type tag follows; a type that is not variable, authorization or queue gets a
         // blank tag.
         String varText = "   %XMS_DEFINE_RULE(\"" + SOR + "\"," + rule.getBaseRuleId() + "," + ruleFiredSlot.getId(); 
         if (ruleType.isVariableType()) {
            varText += ",\"VAR\",";
         }
         else if (ruleType.isAuthType()) {
            varText += ",\"AUTH\",";
         }
         else if (ruleType.isQueueType()) {
            varText += ",\"QUEUE\",";
         }
         else {
            varText += ",\" \",";
         }
         out.write(varText);
         out.write(this.lineEnd);

         //write the i18n safe rule name in a single quoted string. if the quoted name is too long, replace quotes with '?'
         String escapedText  = null;
         // The name is made internationalization-safe with blank as the second argument, then
         // trimmed.
         varText = rulesService.getI18nSafeString(rule.getName(), " ").trim();
         // Single quotes are doubled to stay inside a single-quoted literal, e.g. O'Neil becomes
         // 'O''Neil',.
         escapedText = "\'" + varText.replaceAll("\'", "\'\'") + "\',";
         // Up to 80 characters the doubled form is kept; a longer result instead replaces each
         // quote with '?', so quoting never lengthens the text.
         if (escapedText.length() <= 80) {
            varText = escapedText;
         }
         else {
            varText = "\'" + varText.replaceAll("\'", "?") + "\',";
         }
         out.write(varText);
         out.write(this.lineEnd);
         
         // Timestamps become twelve digits: month, day, two-digit year, hour (24-hour), minute,
         // second.
         SimpleDateFormat sdf = new SimpleDateFormat ("MMddyyHHmmss");
         //write the rule's create timestamp in a single quoted string
         varText = "\'" + sdf.format(rule.getCreateTimestamp()) + "\',";
         
         //write the rule's last update timestamp in a single quoted string
         varText += "\'" + sdf.format(rule.getLastUpdateTimestamp()) + "\');";
         out.write(varText);
         out.write(this.lineEnd);
      }
   }

   
   public void generateParmValues(String parmType) { 

      List parmWords;
      try {
         // Writes the builder's values for the given parameter type, indented only when there is
         // more than one value.
         parmWords = builder.getParmValues(parmType);
         if (parmWords.size()>1) {
            this.out.write(StringUtils.getWrappedNames(INDENTATION, parmWords, LINELENGTH));
         }
         else {
            this.out.write(StringUtils.getWrappedNames("", parmWords, LINELENGTH));
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ServiceException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Generate the requested all-records-to-one-column code dictionary variable
    * @param dictionaryType one of these predefined types
    * @throws ServiceException
    * @throws IOException
    */
   public void generateDictionary(String dictionaryType) throws ServiceException, IOException { 
      
      List dictionaryEntries = null;

      // Dictionary names are matched ignoring case; three names go to the builder or rules service
      // and every other name goes to the builder's message API dictionary.
      if (dictionaryType.compareToIgnoreCase("MultiOrgNodes")==0) {
         dictionaryEntries =  builder.getMultiOrgDictionary();
      }
      else if (dictionaryType.compareToIgnoreCase("BatchKeys")==0) {
          dictionaryEntries =  rulesService.getBatchKeysWrapped();
      }
      else if (dictionaryType.compareToIgnoreCase("BatchHeaderTrailerExpressions")==0) {
          dictionaryEntries =  rulesService.getBatchHeaderTrailerExpressions();
      }
      //for everything that is left, just call the builder
      else {
         dictionaryEntries =  builder.getMessageApiDictionary(dictionaryType);
      }
      
      // Entries are written back to back with no separator, so each entry must carry its own line
      // breaks or delimiters.
      Iterator it = dictionaryEntries.iterator();
      while (it.hasNext()) {
         this.out.write((String) it.next());
      }
      
   }
   /**
    * Generate the data masking format variables for Pii features 
    * @throws ServiceException
    * @throws IOException
    */
   public void generateDataMaskingFormatStmts() throws ServiceException, IOException { 
      
      // Every masking type gets a %global declaration so the macro variable exists even when no
      // format is set.
      List<DataMasking> datamaskingList = this.getDataMaskingService().getDataMaskingList(); 
      
      for(DataMasking dataMask: datamaskingList) {
         this.out.write(lineEnd);
         this.out.write("%global RPT_PII_" + dataMask.getMaskingType() + "_FORMAT;" + lineEnd);
         // Option "NONE" leaves the variable declared but unset; any other option, e.g. type "T"
         // with option "M", writes "%let RPT_PII_T_FORMAT= $DataM;".
         if (dataMask.getMaskingOption().equals("NONE")) {
             continue;
         }
         this.out.write("%let RPT_PII_" + dataMask.getMaskingType() + "_FORMAT= $Data" + dataMask.getMaskingOption() + ";" + lineEnd);
      }
   }

   /*
    * msg_api_version - Generate the messageApiVersion into generated code 
    *                   (rules, queues, etc.).  
    */
   public void msg_api_version() {

      // Reads the version before the try, so a service failure here propagates; only the write
      // failure is caught.
      String messageApiVersion = this.getRulesService().getMessageApiVersion();
      try {        
         out.write(messageApiVersion);  
      }
      catch (IOException e) {
         e.printStackTrace();    
      }
   } 
   
   
   /**
    * Generate the SYSTEM-OF-RECORD multi-org node id that represents the system of
    * record root multi-org Id. There may be several multi-org nodes below the SOR
    * root. The SOR root is the most general parent.
    * 
    * @throws ServiceException
    */
   public void generateSystemOfRecordID() throws ServiceException {
      // Use the root of the multi-org hierarchy, but if the tenant multi-org node key
      // is SHORTER than that of the root, use the tenant's.
      String root = multiOrgService.getMultiOrgHierarchyRoot().getKey().trim();
      // Lengths are compared after trimming; for example, root key "AB" and tenant key "A" write
      // "A", and equal lengths keep the root key.
      if (tenantMultiOrgNodeKey.trim().length() < root.trim().length()) {
         root = tenantMultiOrgNodeKey.trim();
      }
      try {
         this.out.write(root);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public void generateTenantRootMultiOrgNodeKey() throws ServiceException {
      
      // Writes the trimmed key of the builder's tenant root node.
      String root = builder.getTenantRootMultiOrgNode().getKey().trim();
      try {
         this.out.write(root);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   public void generateTenantRootMultiOrgId() throws ServiceException {
      
      Object root = builder.getTenantRootMultiOrgNode().getId();
      try {
         // A null id writes an empty string, so the output slot stays blank rather than holding
         // the word "null".
         this.out.write((root == null)? "" : root.toString());  // the id may be null
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   /**
    * Generate the requested set of rules. For each deployable rule of the type,
    * write its statements and mark it as built.
    * @param ruleType the rule type to generate
    * @param convertUserVarsForProduction whether user variables in the rule code are converted to macros
    */
   public void generateRuleExecutionCode(RuleType ruleType, boolean convertUserVarsForProduction) {

      FileOutputStream outfileStream = null;
      try {
         // Rules are written in the builder's execution order, one full block each.
         List deployableRules = this.builder.getDeployableRulesInExecutionOrder(ruleType);
         
         if (deployableRules != null) {
            Iterator it2 = deployableRules.iterator();
            if (it2.hasNext()) {
               out.write(this.lineEnd);
            }
            
            while (it2.hasNext()) {
               RuleItem rule = (RuleItemImpl) it2.next();
               writeRuleStatements(rule, convertUserVarsForProduction);
               // The builder is told the rule was built only after its whole block has been
               // written.
               this.builder.hasBeenBuilt(rule);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();  // what to write? this is not recoverable
         // Unlike most generators here, failures are rethrown unchecked, so the build stops
         // instead of leaving a partial rule block.
         throw new IllegalStateException(e);
      } catch (ServiceException e) {
         e.printStackTrace();  // what to write? this is not recoverable
         throw new IllegalStateException(e);
      }
      finally {
         try {
            if (outfileStream != null) {
               outfileStream.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
   
   public void generateRuleExecutionCode(RuleType ruleType) {
      // Defaults to converting user variables to macros, as for production output.
      generateRuleExecutionCode(ruleType, true);
   }

   /**
    * Generates a MultiOrg version check that sets an error return code when SMH_Multi_Org_Version does not
    * match the configured multiorg version.  The check is only generated when on_multiorg_version_mismatch
    * is set to ERROR and this is not a stub file.
    */
   public void generateMultiOrgVersionCheck() {
      try {
         String propertyValue = this.rulesService.getProperty("on_multiorg_version_mismatch");
         
         // The check is written only for non-stub files whose on_multiorg_version_mismatch
         // property equals ERROR, ignoring case.
         if (!builder.isStubFile() && propertyValue.compareToIgnoreCase("ERROR")==0) {
            propertyValue = this.rulesService.getProperty("multiorg_version");
            out.write("do;" + this.lineEnd);
            // Embeds the configured multiorg_version value as a quoted literal and sets return
            // code 1027 when the incoming SMH_Multi_Org_Version differs from it.
            out.write("   RPT_Multi_Org_Version=\"" + propertyValue + "\";" + this.lineEnd);
            out.write("   if (SMH_Multi_Org_Version NE RPT_Multi_Org_Version) then " + this.lineEnd);
            out.write("      RPT_RC = 1027;" + this.lineEnd);
            out.write("end;" + this.lineEnd);
         }
      } catch (ServiceException e) {
         e.printStackTrace();  // what to write? this is not recoverable
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Write the statements associated with the rule.
    * @param   rule the rule to write
    * @param   convertUserVarsForProduction whether user variables in the rule code are converted to macros
    * @throws  IOException 
    */
   private void writeRuleStatements(RuleItem rule, boolean convertUserVarsForProduction)
         throws IOException, ServiceException {
      
      // The safe name is used only in the comment block; the macro names below are built from ids.
      String ruleName = rulesService.getI18nSafeString(rule.getName(), " ");
      DecimalFormat myPrefixFormatter = null;
      String prefix = null;
      // Testing rules get prefix letter T and all other states R, followed by at least seven
      // digits.
      if ("Testing".equals(rule.getWorkflow().getState())) {
         myPrefixFormatter = new DecimalFormat("T0000000");
      }
      else {
         myPrefixFormatter = new DecimalFormat("R0000000");
      }

      // For example, base id 345 in Testing gives "T0000345"; ids wider than seven digits keep all
      // their digits.
      prefix = myPrefixFormatter.format(rule.getBaseRuleId());
      
      String morg = getTenantMultiOrgNodeKey().trim();
      String rulePrefix = prefix + morg + "_";   // '_' since ':' is not allowed in sas macro names when in that context
      // With tenant key "A01" the separator and %let RULE below both use "T0000345A01_".
      out.write("%RUL_RULE_SEPARATOR(" + rulePrefix + ");");
      out.write(this.lineEnd);  
      writeCommentHeader();
      writeCommentLine("Rule:    " + ruleName.replaceAll("\\*\\/", "*|")); // replace patterns like "xxx /*abc */ yyy" with "xxx /*abc *| yyy"
      writeCommentLine("Rule ID: " + rule.getBaseRuleId() + "." + rule.getVersion());
      writeCommentLine("Type:    " + rule.getRuleType().toString());
      
      String alertTypeCode = rule.getAlertTypeCode();
      if (!StringUtil.isEmptyIgnoreSpace(alertTypeCode)) {
         // An alert code the service does not know is reported in the comment as unrecognized
         // instead of failing.
         AlertType alertTypeInfo = (AlertType) rulesService.getAlertTypeInfo(null).get(alertTypeCode);                 
         String alertTypeDesc = (alertTypeInfo == null )? "Unrecognized alert type " + alertTypeCode : alertTypeInfo.getDesc();
         writeCommentLine("Alert " + alertTypeCode + ": " + rulesService.getI18nSafeString(alertTypeDesc, " "));
      }
      // The order type's integer code is mapped to its name; the priority is appended only when
      // one is set.
      writeCommentLine("Order:   " + RuleItemImpl.RuleExecutionOrderType.valueOf(rule.getExecutionOrderType().intValue()).getName() +
      (rule.getExecutionOrderPriority()!=null ? (", Priority " + rule.getExecutionOrderPriority()) : ""));
      Workflow[] workflows = Workflow.getAllWorkflows();
      // Writes a Mode line for each workflow whose state string equals the rule's.
      for (int i = 0; i < workflows.length; i++) {
         if (rule.getWorkflow().getState().equals(workflows[i].getState())) {
            writeCommentLine("Mode:    " + workflows[i].toString());
         }
      }
      writeCommentTrailer();
      // Declares the per-rule macro variables global so values set here stay visible to macros
      // called later in the rule.
      out.write("%global RPT_Rule_ID RPT_Rule_Version RPT_Multi_Org_Node_Key RPT_Test_Mode;");
      out.write(this.lineEnd);
      out.write("%global RPT_Dependencies Rule RPT_Component_Fields RPT_Rule_Type;");
      out.write(this.lineEnd);

      // Rule id and version are set both as macro variables and as data-step variables, so they
      // are available at macro time and at run time.
      out.write("%let RPT_Rule_ID = " + rule.getBaseRuleId() + ";");
      out.write(this.lineEnd);
      out.write("RPT_Rule_ID = " + rule.getBaseRuleId() + ";");
      out.write(this.lineEnd);
      out.write("%let RPT_Rule_Version = "  + rule.getVersion() + ";");
      out.write(this.lineEnd);
      out.write("RPT_Rule_Version = "  + rule.getVersion() + ";");
      out.write(this.lineEnd);
      
      MultiOrgNode multiOrgNode = rule.getMultiOrgNode();
      // A rule with no node gets key "A".
      if (multiOrgNode == null) {
         out.write("%let RPT_Multi_Org_Node_Key =A;");
      }
      else {
         out.write("%let RPT_Multi_Org_Node_Key = " + multiOrgNode.getKey().trim() + ";");
      }

      out.write(this.lineEnd);
      // Dependency ids are wrapped into one macro value.
      out.write("%let RPT_Dependencies = " + StringUtils.getWrappedNames(INDENTATION, rule.getRuleDependenciesAsIds(), LINELENGTH) + ";");
      out.write(this.lineEnd);
      out.write("%let RULE = " + rulePrefix + ";");
      out.write(this.lineEnd);
      List ruleComponents = rule.getComponents();
      
      // group the filterworthy component values by component field name
      Map componentFields = new HashMap();
      // Groups component values by trimmed field name so each field gets one list of its trimmed
      // values.
      Iterator it = ruleComponents.iterator();
      while(it.hasNext()) {
         Component component = (Component)it.next();
         // Fields listed as non-filterworthy are skipped entirely and appear in neither macro
         // list.
         if(Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(component.getComponentFieldName())) {
            continue;
         }
         List comps = (List)componentFields.get(component.getComponentFieldName().trim());
         if(comps==null) {
            componentFields.put(component.getComponentFieldName().trim(), (comps = new ArrayList<String>()));
         }
         comps.add(component.getComponentValue().trim());
      }
      // RPT_Component_Fields lists the field names in the map's key order.
      out.write("%let RPT_Component_Fields = " + StringUtils.getWrappedNames(INDENTATION, new ArrayList(componentFields.keySet()), LINELENGTH) + ";");
      out.write(this.lineEnd);
      int i = 1;
      // The same unchanged key set is iterated again, so RPT_Component_i holds the values of the
      // i-th name in RPT_Component_Fields; numbering starts at 1.
      Iterator it2 = componentFields.keySet().iterator();
      while (it2.hasNext()) {
         String compType = (String)it2.next();
         out.write("%global RPT_Component_" + i + ";");
         out.write(this.lineEnd);
         out.write("%let    RPT_Component_" + i + " = " + StringUtils.getWrappedNames(INDENTATION, (List)componentFields.get(compType), LINELENGTH) + ";");
         out.write(this.lineEnd);
         i++;
      }
      
      // This lookup is not wrapped in a try, so an exception here propagates to
      // generateRuleExecutionCode, unlike in the rule-fired and rule-info writers.
      RuleFiredSlot ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
      
      // When there is no slot ID, write a "." as the rpt_rrf_index
      if (ruleFiredSlot != null && ruleFiredSlot.getId() != null && 
            (rule.getWorkflow()==Workflow.PRODUCTION || rule.getWorkflow()==Workflow.TESTING || rule.getWorkflow()==Workflow.CODING)) {
         // The same slot-and-workflow rule as writeRuleFiredVarStatement decides between the slot
         // id and SAS missing.
         out.write("%let RPT_RRF_Index = " + ruleFiredSlot.getId().intValue() + ";");
      }
      else {
         out.write("%let RPT_RRF_Index = ."  + ";");
      }
      out.write(this.lineEnd);
      
      out.write("%global RPT_Template_Index;" + this.lineEnd);
      out.write("%let    RPT_Template_Index = 0;" + this.lineEnd);
      out.write("%global RPT_Template_IDs;" + this.lineEnd);
      // Template ids come from the rule's template rows; the index starts at 0 for each rule.
      out.write("%let    RPT_Template_IDs = " + StringUtils.getWrappedNames(INDENTATION, getTemplateIds((RuleItemImpl)rule), LINELENGTH) + ";");
      out.write(this.lineEnd);
      out.write("%let RPT_Test_Mode = ");
      // Compares against the Workflow.TESTING constant, while the prefix above compares state
      // strings.
      if (rule.getWorkflow() == Workflow.TESTING) {
         out.write("1");
      }
      else{
         out.write("0");
      }
      out.write(";  %* This is ignored in estimation;" + this.lineEnd);
     
      // Queue is checked before variable; any rule that is neither is written as AUTH.
      if (rule.getRuleType().isQueueType()) {
         out.write("%let RPT_Rule_Type = QUEUE;" + this.lineEnd);
      }
      else if (rule.getRuleType().isVariableType()) {
         out.write("%let RPT_Rule_Type = VAR;" + this.lineEnd);
      }
      else  {
         out.write("%let RPT_Rule_Type = AUTH;" + this.lineEnd);
      }

      String reason = rule.getAlertReason();
      String sep;
      // A null or blank reason becomes an empty quoted literal; otherwise it is trimmed before
      // chunking.
      if (StringUtil.isEmptyIgnoreSpace(reason)) {
         reason = "";
      }
      else {
         reason = reason.trim();
      }
      
      if (reason.length() == 0) {
         out.write("%let RPT_Alert_Reason = '';" + this.lineEnd);
      }
      else {
         sep = "    ";
         out.write("%let RPT_Alert_Reason = %QCMPRES(" + this.lineEnd);
         
            // The reason is cut into 60-character pieces of the raw text; a 130-character reason
            // gives pieces 0-59, 60-119 and 120-129, and a word can be split between pieces.
            for(int ii=0; ii< reason.length(); ii+=60 ) {
               String rpart = reason.substring(ii, Math.min(reason.length(), ii+60));
               // Each piece has whitespace runs collapsed to one blank and single quotes doubled,
               // e.g. "It's  late" becomes 'It''s late'.
               rpart = rpart.replaceAll("\\s+", " ").replaceAll("\'", "\'\'");
               out.write("  " + sep + "\'" + rpart + "'" + this.lineEnd);
               // The first piece is preceded by four blanks and every later one by " || ", so the
               // pieces are concatenated inside %QCMPRES.
               sep = " || ";
            }
            out.write(");" + this.lineEnd);
      } 

      // Queue SAS macro variables.  Actual setting of these variables is done in the common queueing sas module. 
      AlertType alert = (AlertType) rulesService.getAlertTypeInfo(null).get(rule.getAlertTypeCode());
      // The queue id is written as is; status and priority are looked up at run time through the
      // qStatus. and qPrty. formats.
      out.write("%let RPT_QID = "  + rule.getQueueId() + ";" + this.lineEnd);
      out.write("%let RPT_QStatus = %sysfunc(putc(%str(&RPT_QID ),qStatus.));" + this.lineEnd);
      out.write("%let RPT_QPriority = %sysfunc(putc(%str(&RPT_QID ),qPrty.));" + this.lineEnd);
      // Alert type SAS macro variables.  Actual setting of these variables is done in this module
      out.write("%let RPT_alert_type_code = " +  ( (alert == null) ? " " : alert.getCode()) + ";" + this.lineEnd);
      out.write("%let RPT_alert_type_snam = " +  ( (alert == null) ? " " : alert.getShortName()) + ";" + this.lineEnd);
      out.write(this.lineEnd);
      if(log.isDebugEnabled()) {
         log.info("UsedVariableList: " + StringUtils.toString(((RuleItemImpl)rule).getUsedVariableList()));
      }
      out.write("%Begin_Rule;" + this.lineEnd);
     
      // The rule's own code sits between %Begin_Rule and the closing text; a null code writes a
      // placeholder comment instead.
      String code = rule.getCode();
      if (code != null) {
         if (convertUserVarsForProduction) {
            // A line break is prepended before conversion, so the code always starts on a new line
            // in either branch.
            out.write(transformUserVariablesToMacros(this.lineEnd + code));
         }
         else {
            out.write(this.lineEnd + code);
         }
      }
      else {
         out.write("/* rule has no code */" + this.lineEnd);
      }
      out.write(this.lineEnd);
      // The closing text follows the code directly, before %End_Rule.
      out.write(SAS_CLOSER_STATEMENT);
      out.write(this.lineEnd);
      out.write("%End_Rule;");
      out.write(this.lineEnd);
      out.write(this.lineEnd);
   }


   /*
    * Access methods
    */
   public final Builder getBuilder() {
      // Returns the builder shared by all generators.
      return builder;
   }


   public final void setBuilder(Builder builder) {
      this.builder = builder;
   }
   
   /**
    * Returns the service used only by generateSystemOfRecordID.
    */
   public MultiOrgService getMultOrgService() { 
      return this.multiOrgService;
   }
   public void setMultiOrgService(MultiOrgService mos) {
      this.multiOrgService = mos;
   }
   public final RulesService getRulesService() {
      return rulesService;
   }


   public final void setRulesService(RulesService ruleService) {
      this.rulesService = ruleService;
   }

   
   public final QueueService getQueueService() {
      return queueService;
   }
   
   /**
    * @return the dataMaskingService
    */
   public DataMaskingService getDataMaskingService() {
      return datamaskingService;
   }
   /**
    * @param dataMaskingService the dataMaskingService to set
    */
   public void setDataMaskingService(DataMaskingService dataMaskingService) {
       this.datamaskingService = dataMaskingService;
   }
   public final void setQueueService(QueueService queueService) {
      this.queueService = queueService;
   }

   /**
    * Returns the raw key; callers trim it themselves.
    */
   public String getTenantMultiOrgNodeKey() throws ServiceException {
      return tenantMultiOrgNodeKey;
   }

   public void setTenantMultiOrgNodeKey(String tenantMultiOrgNodeKey) {
      this.tenantMultiOrgNodeKey = tenantMultiOrgNodeKey;
   }
   
   /**
    * Runs the SET replacement first so the second pattern's lookbehind sees "%SET(" (matched
    * ignoring case) and leaves names inside it alone.
    */
   public static String transformUserVariablesToMacros(String sasCode) throws ServiceException {
      // For example, "%set(_a_b) x = _u_total;" becomes "%SET(_a_b) x = %G(utotal);".
      sasCode = USER_VARIABLE_SET_PATTERN.matcher(sasCode).replaceAll("%SET($1)");
      // pad with 5 blanks so the lookbehind can be applied at the start, then drop the padding
      sasCode = USER_VARIABLE_G_PATTERN.matcher("     " + sasCode).replaceAll("%G($2$4)");
      // Removes the five padding blanks added above.
      return sasCode.substring(5);
   }

   /**
    * Generate SAS code to get a specific property value and default.  Supports rule.xml 
    * generation by the property manager.
    * @param property name
    * @param default value for property
    */
   public void getPropertyValue(String propertyName, String propertyDefault) {
      try {
         if (propertyName != null) {
            String propertyValue;
            // A blank value with a non-blank default falls back to the default.
            propertyValue = this.rulesService.getProperty(propertyName, propertyDefault);
            if (propertyDefault != null && propertyDefault.length() > 0 && propertyValue != null && propertyValue.length() == 0) {
               propertyValue = propertyDefault;
            }
            // Values over 24 characters are split on single spaces and wrapped; shorter values are
            // written on one line as they are.
            if (propertyValue != null && propertyValue.length() > 24) { // only wrap lines for "longer" values 
               propertyValue = StringUtils.getWrappedNames(INDENTATION, Arrays.asList(propertyValue.split(" ")), LINELENGTH);
            }
            out.write(propertyValue);
            if (log.isDebugEnabled()) {
               log.info("property_name=" + propertyName + " propertyValue=" + propertyValue + " propertyDefault=" + propertyDefault);
            }
         }
      } catch (ServiceException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   
   /**
    * Generate SAS code for a specified long value property and default.  
    * @param property name
    * @param default value for property
    */
   public void getLongPropertyValue(String propertyName, String propertyDefault) {
      try {
         if (propertyName != null) {
            String propertyValue;
            propertyValue = this.rulesService.getProperty(propertyName, propertyDefault);
            if (propertyDefault != null && propertyDefault.length() > 0 && propertyValue != null && propertyValue.length() == 0) {
               propertyValue = propertyDefault;
            }
            // The value is written in continued-string form with no wrapping check.
            out.write(StringUtils.getContinuedString(propertyValue));
            if (log.isDebugEnabled()) {
               log.info("property_name=" + propertyName + " propertyValue=" + propertyValue + " propertyDefault=" + propertyDefault);
            }
         }
      } catch (ServiceException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   

   /**
    * Generate SAS code for a specified boolean property in its numeric equivalent form, i.e. 
    * property value true/false is written as the string 1/0.
    * @param property name
    */
   public void getBooleanPropertyValue(String propertyName) {
      try {
         if (propertyName != null) {
            boolean propertyValue;
            propertyValue = this.rulesService.getBooleanProperty(propertyName);
            // Writes "1" for true and "0" for false.
            out.write(propertyValue?"1":"0");
         }
      } catch (ServiceException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Returns an empty list when the rule has no template rows; each row contributes its
    * EXPRESSION_TEMPLATE_ID, which may be null.
    */
   public List<Object> getTemplateIds(RuleItemImpl rule) {
      List<Object> templateIds = new ArrayList<Object>();
      if(rule.getTemplateRows()!=null) {
        for(Map<String, Object> row : rule.getTemplateRows()) {
           templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
        }
      }
      return templateIds;
   }
   

   /*
    * msg_api_version_short - Generate the short messageApiVersion (v_r_m) into generated code 
    *                   (rules, queues, etc.).  
    */
   public void msg_api_version_short() {

      // Writes the short form of the message API version, the same value used as a suffix in every
      // segment macro name below.
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();
      try {        
         out.write(msgapi);  
      }
      catch (IOException e) {
         e.printStackTrace();    
      }
   } 
   
   /**
    *  Generate formats for variables in a segment for use by other macros
    * @throws  IOException 
    */
   public void generateSegmentVarFormat ()
         throws IOException, ServiceException {
      
      // The short version is the suffix of each macro name, e.g. segment "ABC" becomes macro
      // ABC_formats_<version>.
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();
      Map fieldInfo;
      Map segmentInfo = null;
      String fieldName;
      String format;
      Integer fieldLen;
      int segLength = 0;
      String lastSegment = null;
      String nextSegment;
      String lineComment;
      boolean newSegment = true;
      String varType;
      UserVariable var;
      
      // Fields are processed in the metadata map's iteration order, and fields of one segment must
      // arrive together: a segment that reappears after another opens a second macro of the same
      // name.
      Map fieldMetadata = builder.getFieldMetadata();
      Map segmentMetadata = builder.getSegmentMetadata();
          // loop through field info 
      for (Iterator it = fieldMetadata.values().iterator(); it.hasNext();) {
         // Each value is a map of column names to field attributes.
         fieldInfo = (Map)it.next();
         fieldName = (String)fieldInfo.get("FIELD_NAME");
         fieldName = fieldName.trim();
         // The segment acronym is the first three characters of the field name, uppercased, so
         // every field name must be at least three characters long.
         nextSegment = fieldName.substring(0,3).toUpperCase();

         // Segments whose acronym starts with V or L get no format macro here.
         if (nextSegment.startsWith("V") || nextSegment.startsWith("L")) {
            continue; // ignore these segments in this part of the program
         }
         
         // A change of acronym closes the open macro with ";" and %mend before the next one opens.
         if (lastSegment == null) {
            // this must be the first segment 
            newSegment = true;  
         }
         else if (! lastSegment.equals(nextSegment)) {
            // write code to close off last segment   
            out.write(";" + this.lineEnd);
            out.write("%mend " + lastSegment + "_formats_" + msgapi + ";" + this.lineEnd);
            out.write(this.lineEnd);
            newSegment = true;
         }
         // Opening a segment writes the %macro line and the start of a FORMAT statement; field
         // formats follow until the segment changes.
         if (newSegment) { 
            // SEGMENT IS CHANGING
            // write code to open up new segment   
            out.write("%macro " + nextSegment + "_formats_" + msgapi + ";" + this.lineEnd);
            out.write("format " + this.lineEnd);
            
            if (nextSegment.startsWith("I") || nextSegment.startsWith("O")) {
               segmentInfo = (Map)segmentMetadata.get(nextSegment);
               segLength = ((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
               out.write("  " + String.format("%-31s", nextSegment + "_as_str") 
                     + " $" + segLength + "." + this.lineEnd);
            }
            lastSegment = nextSegment;
            newSegment = false;
         }  // end of code to handle segment change 

         format = (String)fieldInfo.get("SAS_FORMAT"); 
         varType = (String)fieldInfo.get("VARIABLE_TYPE");
         format = format.trim();
         varType = varType.trim();
         // The length is parsed from the value's trimmed string form, so it may be stored as a
         // number or as text.
         fieldLen = new Integer(("" + fieldInfo.get("FIELD_LENGTH")).trim());

         // This field's length comes from max_alert_variable_data_size; 0 drops the field,
         // otherwise its format becomes $char<length>.
         if (fieldName.compareToIgnoreCase("cqv_variable_data") == 0) {
            fieldLen = (int)rulesService.getNumericProperty("max_alert_variable_data_size", 0L);
            if (fieldLen.intValue() == 0) {
               // when the length is zero then this field must not exist, so we can ignore it
               continue;
            }
            format = "$char" + fieldLen + ".";
         }
         lineComment = " "; // initialize to blank

         // Client I/O fields in the variable map are renamed to their business name, and the
         // original field name is kept as a trailing comment.
         if (  (fieldName.startsWith("i") || fieldName.startsWith("o") ) && clientVarMap.containsKey(fieldName.trim())) {
            // change fieldName, format and comment to match client variable definition
            var = (UserVariable)clientVarMap.get(fieldName);

            lineComment = " /* " + String.format("%-18s", fieldName) 
                  + " */";
            fieldName = var.getFieldBusinessName().trim();
            varType = var.getVariableType().trim();
            // The format follows the client variable type; an unlisted type keeps the metadata
            // format.
            switch (varType.toUpperCase()) {
               case "CHARACTER" :
                 format = "$char" + fieldLen + "."  ;   break;
               case "NUMERIC" :
                 format = "best." ; break;
               case "CURRENCY" : 
                 format = "dollar15.2"; break;
               case "DATETIME" : 
                 format = "datetime21.2"; break;
               case "DATE" :
                 format = "date9."; break;
               case "TIME" : 
                 format = "time."; break;
               default :
                 break;
            }
         }
         // Name and format are padded to 31 and 14 characters so the columns line up.
         fieldName = String.format("%-31s", fieldName);
         format = String.format("%-14s", format);

         out.write("  " + fieldName + " " + format + lineComment + this.lineEnd);

      }  // end of loop through fields

      // The last open segment is closed after the loop; when no segment was opened nothing is
      // written.
      if (lastSegment != null) {
         // write code to close off last segment   
         out.write(";" + this.lineEnd);
         out.write("%mend " + lastSegment + "_formats_" + msgapi + ";" + this.lineEnd);
         out.write(this.lineEnd);
      }
   }
   

   /**
    *  Generate input or put statements to send segments to or from other macros 
    * @throws  IOException 
    */
   public void generateSegmentMap (String type, String toFro)
         throws ServiceException, IOException {
      
      // Writes one input or put macro per segment, named <acronym>_<toFro>_<type>_<version>.
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();
      
      Map fieldInfo;
      Map segmentInfo = null;
      String fieldName = null;
      String sasFormat;
      String sasInFormat;
      Integer fieldLen;
      int varLength = 0;
      int segLength = 0, lastSegLength = 0;
      int expectedStartPos = 0;
      String segVersion = null;
      Integer fieldStartPos;
      String nextSegment;
      String lastSegment = null;
      String missingField;
      String inOut;
      String varType;
      Integer unusedNum = 0 ;
      Map updatedSegs; //this is a map of the acronymns of segments that were updated by the current build. they will automatically get a package id the same as this build
      boolean newSegment = true;
      Number segBuildId = 0;
      Map fieldMetadata = builder.getFieldMetadata();
      Map segmentMetadata = builder.getSegmentMetadata();
      // Segments updated by this build get this build's number as their build number below.
      updatedSegs = builder.getUpdatedClientSegmentAcronyms();
      
      // The type is lowercased and used inside every informat or format name, e.g. "$" + type +
      // "20.".
      type = type.toLowerCase();
      toFro = toFro.toLowerCase().trim();      
      inOut = "input";
      // "to" writes PUT statements; any other value writes INPUT statements.
      if (toFro.equals("to")){
         inOut = "put";
      }

      for (Iterator it = fieldMetadata.values().iterator(); it.hasNext();) {
         fieldInfo = (Map)it.next();
         fieldName = (String)fieldInfo.get("FIELD_NAME");
         fieldName = fieldName.trim();
         fieldLen = new Integer(("" + fieldInfo.get("FIELD_LENGTH")).trim());
         fieldStartPos = new Integer(("" + fieldInfo.get("FIELD_STARTING_POS")).trim());
         // Same acronym and V/L skip as generateSegmentVarFormat; fields must arrive grouped by
         // segment.
         nextSegment = fieldName.substring(0,3).toUpperCase();

         if (nextSegment.startsWith("V") || nextSegment.startsWith("L") ) {
            continue; // ignore these segments in this part of the program
         }
         
         if (lastSegment == null) {
            // this must be the first segment 
            newSegment = true;  
         }
         else if (! lastSegment.equals(nextSegment)) {
            // Last segment is changing
            // write code to close off last segment   
            // if no fields in this segment, then expectedStartPos = 0, so this code will write a filler for the entire segment 
            int i = lastSegLength - expectedStartPos;
            // If the closed segment's fields ended before its length, a filler covers the rest;
            // with no fields at all the filler is the whole segment.
            if ( (fieldName.startsWith("i") || fieldName.startsWith("o") ) && i > 0) {
               missingField = lastSegment + "_unused_" + String.format("%03d", unusedNum) ;   
               // Reading skips the gap into a named unused variable; writing puts the gap length
               // digits into temp_char and writes them in a field of the gap width.
               if (toFro.equals("from")) {
                  out.write("    input  +0 " 
                     + missingField  
                     + " $" + type + i  
                     + ". @;"
                     + this.lineEnd);
               }
               else {
                  out.write("    temp_char='" + i + "';" + this.lineEnd);
                  out.write("    put  +0 temp_char $" + type + i 
                  + ". @; " + this.lineEnd);
               }
            }
            
            // Calls the segment's format macro from generateSegmentVarFormat so the fields read
            // above get their formats.
            out.write("    %" + lastSegment + "_formats_" + msgapi + ";" + this.lineEnd);
            // When reading, a segment id version different from the expected value logs an error
            // unless debug is N or the segment is in _API_SEGID_NOCHECK; otherwise offset advances
            // by &<acronym>_length.
            if(toFro.equals("from")) {
               out.write("    if \"&_API_DEBUG\" ne \"N\" and " + lastSegment + "_seg_id_version ne \"" + segVersion + "\" and");
               out.write(" indexw(\"&_API_SEGID_NOCHECK\",\"" + lastSegment +  "\") = 0 then" + this.lineEnd); 
               out.write("      putlog 'ERROR: Expecting " + lastSegment + "_seg_id_version \"" + segVersion + "\", but found ");
               out.write("\"' " + lastSegment + "_seg_id_version '\" ' offset= ;" + this.lineEnd);
               out.write("    else " + this.lineEnd);
               out.write("       offset = offset + &" + lastSegment + "_length;" + this.lineEnd);
            }
            out.write("  end;" + this.lineEnd);
            // Closes the do-block and the macro for the previous segment.
            out.write("%mend " + lastSegment + "_" + toFro + "_" + type + "_" + msgapi + ";" + this.lineEnd);
            out.write(this.lineEnd);
            newSegment = true;
         }  
         
         if (newSegment) { 
            // write code to open up new segment   
            segmentInfo = (Map)segmentMetadata.get(nextSegment);
            // The segment must have an entry in the segment metadata with a SEGMENT_LENGTH.
            segLength = ((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();  
            segVersion = (String)segmentInfo.get("SEGMENT_ID_VERSION");

            out.write("%macro " + nextSegment + "_" + toFro + "_" + type + "_" + msgapi + ";" + this.lineEnd);

            // When writing, the segment id version is set from metadata before any field is
            // written.
            if (toFro.equals("to")) {
               out.write("  " + nextSegment + "_seg_id_version=\"" + segVersion + "\" ;" + this.lineEnd);

               if (nextSegment.startsWith("I") || nextSegment.startsWith("O")) {
                  segBuildId = (Number)segmentInfo.get("BUILD_ID");

                  // A missing build id becomes 0, and a segment updated by this build takes the
                  // builder's build number instead.
                  if (segBuildId == null) {
                     segBuildId = 0;
                  }
                  //if this segment was updated by the current build, force the package id for the current build
                  if (updatedSegs != null && updatedSegs.containsKey(nextSegment)) {
                     segBuildId = this.builder.getBuildNumber();
                  }

                  // Variable data length is the segment length minus 32, or 0 when the segment is
                  // 32 or shorter; for example, 100 gives 68.
                  if (segLength > 32) {
                     varLength = segLength - 32; 
                  }
                  else {
                     varLength = 0;
                  }
                  out.write("  " + nextSegment + "_variable_data_length=" +  varLength + "; " + this.lineEnd);
                  out.write("  if missing(" + nextSegment + "_build_num) then " + this.lineEnd);
                  out.write("     " + nextSegment + "_build_num = " + segBuildId + "; " + this.lineEnd);
               }
            }
            // Segments listed in _API_SEGS_AS_STR are read or written whole as one string instead
            // of field by field.
            out.write("  if indexw(\"&_API_SEGS_AS_STR\",\"" + nextSegment + "\") >0 then do;" + this.lineEnd);
            out.write("    " + inOut + this.lineEnd);
            out.write("      +0 " + nextSegment + "_as_str $" + type + segLength + ". @;" + this.lineEnd);
            out.write("  end;" + this.lineEnd);
            
            out.write("  else do;" + this.lineEnd);
            // temp_char is sized for the numeric conversions and filler values below.
            out.write("    length temp_char $32000;" + this.lineEnd);

            // Starting a segment resets the expected position to 0 and unused-field numbering to
            // 1.
            lastSegment = nextSegment;  
            lastSegLength = segLength;
            expectedStartPos = 0;
            unusedNum = 1;
            newSegment = false;
         }
        
         // determine if segment contains a gap before the current field that requires a filler field
         if ( (fieldName.startsWith("i") || fieldName.startsWith("o") ) && expectedStartPos < fieldStartPos.intValue() ) {
            // A gap before the field gets a filler; for example, a field at 0 with length 8 sets
            // the expected position to 8, and a next field at 12 gives a 4-byte filler named
            // <acronym>_unused_001.
            Integer missingFieldLen = 
               new Integer(fieldStartPos.intValue() - expectedStartPos);
            missingField = nextSegment + "_unused_" + String.format("%03d", unusedNum) ;
            unusedNum++;
            if (toFro.equals("from")) {
               out.write("    input  +0 " 
                  + missingField  
                  + " $" + type + missingFieldLen  
                  + ". @;"
                  + this.lineEnd);
            }
            else {
               out.write("    temp_char='" + missingFieldLen + "';" + this.lineEnd);
               out.write("    put  +0 temp_char $" + type + missingFieldLen 
                  + ". @; " + this.lineEnd);
            }
         }
         
         // Format, informat and type come from the metadata and must be non-null, since each is
         // trimmed.
         sasFormat = (String)fieldInfo.get("SAS_FORMAT");
         sasInFormat = (String)fieldInfo.get("SAS_INFORMAT");
         varType = (String)fieldInfo.get("VARIABLE_TYPE");
         sasFormat = sasFormat.trim();
         sasInFormat = sasInFormat.trim();
         varType = varType.trim();
         //if this is a client i/o field, cross reference the fcm info to get the business name and other metadata
         if (  (fieldName.startsWith("i") || fieldName.startsWith("o") ) && clientVarMap.containsKey(fieldName.trim())) {
            // change fieldName and format to match client variable definition
            UserVariable var = (UserVariable)clientVarMap.get(fieldName);
            // Client fields use their business name; a non-character client field is handled as
            // IEEE<length>.
            fieldName = var.getFieldBusinessName().trim();
            varType = var.getVariableType().trim();
            // For example, a numeric client field of length 8 gets format IEEE8.
            if (!varType.equalsIgnoreCase("CHARACTER")) {
               sasFormat = "IEEE" + fieldLen + ".";
            }    
         }

         // Same rule as in generateSegmentVarFormat: the property sets the length, and 0 drops the
         // field.
         if (fieldName.compareToIgnoreCase("cqv_variable_data") == 0) {
            fieldLen = (int)rulesService.getNumericProperty("max_alert_variable_data_size", 0L);
            if (fieldLen.intValue() == 0) {
               // when the length is zero then this field must not exist, so we can ignore it
               continue;
            }
            sasFormat = "$char" + fieldLen + ".";
         }

         // write code for this field  
         if (varType.equalsIgnoreCase("CHARACTER")) {
//          Note: input and put may be omitted, but all statements should have the same structure
            out.write("    " + inOut + "  +0 " );
            // Character fields use $<type><length>.
            out.write(fieldName + " $" + type 
               + fieldLen + ". @;"
               + this.lineEnd);
         }
         else if (sasFormat.startsWith("S370FIB") || sasFormat.startsWith("$utf8") || sasFormat.startsWith("IEEE")) {
//          Note: input and put may be omitted, but all statements should have the same structure
            out.write("    " + inOut + "  +0 " );
            // Binary, UTF-8 and IEEE formats are read or written directly with their own format.
            out.write(fieldName + " " + sasFormat + " @;"
               + this.lineEnd);
         }
         else {
//          other numeric fields are converted through temp_char
            if (toFro.equals("from")) {
               // Other numerics are read as text into temp_char and converted with the informat.
               out.write("    input  +0 " 
                  + "temp_char  $" + type + fieldLen  
                  + ". @;"
                  + this.lineEnd);
               out.write("    " + fieldName + " = input(temp_char," + sasInFormat + ");" 
                  + this.lineEnd);
            }
            else {
               // Other numerics are formatted into temp_char and written as text of the field
               // length.
               out.write("    temp_char=put(" + fieldName + "," 
                  + sasFormat + ");" + this.lineEnd);
               out.write("    put  +0 temp_char $" + type + fieldLen 
                  + ". @; " + this.lineEnd);
            }
         }
         // The next field is expected right after this one; this drives the gap and trailing
         // filler checks.
         expectedStartPos = fieldStartPos.intValue() + fieldLen.intValue();
      }
      // write code to close off last segment   
      int i = lastSegLength - expectedStartPos;
      // Closes the last segment the same way as a segment change; this code expects at least one
      // segment to have been opened.
      if ( (fieldName.startsWith("i") || fieldName.startsWith("o") ) && i > 0) {
         missingField = lastSegment + "_unused_" + String.format("%03d", unusedNum) ;   
         if (toFro.equals("from")) {
            out.write("    input  +0 " 
               + missingField  
               + " $" + type + i  
               + ". @;"
               + this.lineEnd);
         }
         else {
            out.write("    temp_char='" + i + "';" + this.lineEnd);
            out.write("    put  +0 temp_char $" + type + i 
            + ". @; " + this.lineEnd);
         }
      }

      // The last segment also gets its format call and, when reading, the version check and offset
      // step.
      out.write("    %" + lastSegment + "_formats_" + msgapi + ";" + this.lineEnd);
      if(toFro.equals("from")) {
         out.write("    if \"&_API_DEBUG\" ne \"N\" and " + lastSegment + "_seg_id_version ne \"" + segVersion + "\" and");
         out.write(" indexw(\"&_API_SEGID_NOCHECK\",\"" + lastSegment +  "\") = 0 then" + this.lineEnd);
         out.write("      putlog 'ERROR: Expecting " + lastSegment + "_seg_id_version \"" + segVersion + "\", but found ");
         out.write("\"' " + lastSegment + "_seg_id_version '\" ' offset= ;" + this.lineEnd);
         out.write("    else " + this.lineEnd);
         out.write("       offset = offset + &" + lastSegment + "_length;" + this.lineEnd);
      }
      out.write("  end;" + this.lineEnd);
      out.write("%mend " + lastSegment + "_" + toFro + "_" + type + "_" + msgapi + ";" + this.lineEnd);
      out.write(this.lineEnd);
   }


   /**
    *  Generate requestSegments segments 
    * @throws  IOException 
    */
   public void generateReqSegments (String toFro)
         throws IOException {
      
      // Writes the body that calls each segment's input or put macro in the order the message is
      // laid out.
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();

      // Component metadata is keyed by component name and value separated by a space, with a list
      // of segment acronyms as the value.
      Map componentMetadata = builder.getComponentMetadata();
      Map acctType = new HashMap();
      Map activityDetail = new HashMap();
      Map activityType = new HashMap();
      Map authMethod = new HashMap();
      Map chanType = new HashMap();
      Map custType = new HashMap();
      Map tranType = new HashMap();
      String componentValue;
      List<String> componentSegments;
      String segment;
      boolean firstSeg;
      
      // sort the component segment list into maps by component

      for (Iterator it = componentMetadata.keySet().iterator(); it.hasNext();) {
         // Keys for detail2 and detail3 are skipped; the detail1 value lists are reused for all
         // three detail selects below.
         String component = (String)it.next();
         // skip activityDetail2 and 3
         if (component.startsWith("smh_activity_detail2") || component.startsWith("smh_activity_detail3")) {
            continue;
         }
         // The value is the text after the last space, e.g. "smh_cust_type C" gives "C".
         componentValue = component.substring(component.lastIndexOf(" ") + 1);
         componentSegments = new ArrayList<String>();
         // Blank segment entries are dropped so no empty macro call is written.
         for (String ac : (List<String>)componentMetadata.get(component)) {
            if (!StringUtil.isEmptyIgnoreSpace(ac)) {
               componentSegments.add(ac);
            }
         }
         if (component.startsWith("smh_tran_type")) {
            tranType.put(componentValue, componentSegments);
         }
         else if (component.startsWith("smh_cust_type")) {
            custType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_acct_type")) {
            acctType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_authenticate_mtd")) {
            authMethod.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_channel_type")) {
            chanType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_activity_type")) {
            activityType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_activity_detail")) {
            activityDetail.put(componentValue, componentSegments);    
         }
      }
      out.write(" " + this.lineEnd);
      // The header macro is always called first, then the two TRX segments when the transaction
      // type is TRX.
      out.write("  %SMH_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
      out.write("    %RRR_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("    %RQO_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      // The first value of each component opens an if and later ones use else if, so at most one
      // branch runs per component.
      firstSeg = true;
      out.write(" " + this.lineEnd);
      for (Iterator it = custType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         if (firstSeg) {
            out.write("  if smh_cust_type eq \"" + type + "\" then do;" + this.lineEnd);
            firstSeg = false;
         }
         else {
            out.write("  else if smh_cust_type eq \"" + type + "\" then do;" + this.lineEnd);
         }
         componentSegments = (List<String>) custType.get(type);
         for (String seg : componentSegments) {
            out.write("    %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("  end;" + this.lineEnd);
      }
      firstSeg = true;
      out.write(" " + this.lineEnd);
      for (Iterator it = acctType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         if (firstSeg) {
            out.write("  if smh_acct_type eq \"" + type + "\" then do;" + this.lineEnd);
            firstSeg = false;
         }
         else {
            out.write("  else if smh_acct_type eq \"" + type + "\" then do;" + this.lineEnd);
         }
         componentSegments = (List<String>) acctType.get(type);
         for (String seg : componentSegments) {
            out.write("    %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("  end;" + this.lineEnd);
      }
      firstSeg = true;
      out.write(" " + this.lineEnd);
      for (Iterator it = authMethod.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         if (firstSeg) {
            out.write("  if smh_authenticate_mtd eq \"" + type + "\" then do;" + this.lineEnd);
            firstSeg = false;
         }
         else {
            out.write("  else if smh_authenticate_mtd eq \"" + type + "\" then do;" + this.lineEnd);
         }
         componentSegments = (List<String>) authMethod.get(type);
         for (String seg : componentSegments) {
            out.write("    %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
          out.write("  end;" + this.lineEnd);
      }
      firstSeg = true;
      out.write(" " + this.lineEnd);
      for (Iterator it = chanType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         if (firstSeg) {
            out.write("  if smh_channel_type eq \"" + type + "\" then do;" + this.lineEnd);
            firstSeg = false;
         }
         else {
            out.write("  else if smh_channel_type eq \"" + type + "\" then do;" + this.lineEnd);
         }
         componentSegments = (List<String>) chanType.get(type);
         for (String seg : componentSegments) {
            out.write("    %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("  end;" + this.lineEnd);
      }
      firstSeg = true;
      out.write(" " + this.lineEnd);
      for (Iterator it = activityType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         if (firstSeg) {
            out.write("  if smh_activity_type eq \"" + type + "\" then do;" + this.lineEnd);
            firstSeg = false;
         }
         else {
            out.write("  else if smh_activity_type eq \"" + type + "\" then do;" + this.lineEnd);
         }
         componentSegments = (List<String>) activityType.get(type);
         for (String seg : componentSegments) {
            out.write("    %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("  end;" + this.lineEnd);
      }
      firstSeg = true;
      out.write(" " + this.lineEnd);
      // Detail values use SELECT with an empty OTHERWISE, so an unknown value calls no segment
      // macro.
      out.write("  select (smh_activity_detail1);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      // The detail1 map drives the detail2 and detail3 selects as well.
      out.write("  select (smh_activity_detail2);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_activity_detail3);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      %" + seg + "_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(this.lineEnd);
      out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
      out.write("    %RUA_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("    %ROB_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("    %RDK_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("    %RUR_" + toFro + "_&ascebc._" + msgapi + ";" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      if (toFro.equalsIgnoreCase("from") && ! this.clientVarMap.isEmpty()) {
         out.write(this.lineEnd);
         out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
         // figure out which seg/tags have data
         SortedSet<String> iSegments = new TreeSet<String>();
         for (Iterator it = this.clientVarMap.values().iterator(); it.hasNext();) { //this only gets the ones that have defined map fields 
            UserVariable var = (UserVariable)it.next();
            // Entries join the acronym and the segment id version, so the TreeSet sorts them by
            // acronym then version.
            String segmentSegID = (var.getSegmentAcronym().toUpperCase().trim() + var.getSegmentIdVersion());
            if( segmentSegID.startsWith("I")) {
               iSegments.add(segmentSegID); 
            }
         }
         // The key assumption here is that all the I&O and all other I field segments will appear after the segment  
         // w/ the lowest tag (which is used to read the values below)
         String lastSeg = iSegments.isEmpty() ? null : iSegments.last().substring(0,3);
         for (String iSeg : iSegments ) {
            segment = iSeg.substring(0,3);
            out.write("    %" + segment + "_formats_" + msgapi + ";" + this.lineEnd);
            out.write("    %" + segment + "_missing_" + msgapi + ";" + this.lineEnd);
         }

         out.write(" " + this.lineEnd);
         // Reads eight characters into temp_char and steps back eight columns, so the pointer
         // stays at the segment start.
         out.write("    input  +0 temp_char $&ascebc.8. +(-8) @;" +this.lineEnd);
         for (String iSeg : iSegments ) {
            segment = iSeg.substring(0,3);
            // The eight characters read are compared with the segment id version part of the
            // entry.
            out.write("    if temp_char eq \"" + iSeg.substring(3) + "\" then do;" +this.lineEnd); // get offset to next non-trx seg               
            // Skips the first eight columns, reads the next eight and steps back sixteen, leaving
            // the pointer at the segment start and the number in temp_num.
            out.write("       input  +8 temp_char $&ascebc.8. +(-16) @;" + this.lineEnd);   
            out.write("       temp_num = input(temp_char,8.);" + this.lineEnd); 
            // With clientseg Y or YES the segment is read through its own input macro; otherwise
            // 32 columns are read and temp_num columns skipped.
            out.write("       %if %upcase(&clientseg) EQ %str(Y) OR %upcase(&clientseg) EQ %str(YES) %then %do;" + this.lineEnd);
            out.write("           %" + segment + "_from_&ascebc._" + msgapi + ";" + this.lineEnd);
            out.write("       %end;" + this.lineEnd);
            out.write("       %else %do;" + this.lineEnd);
            out.write("           input +0 temp_char $&ascebc.32. +temp_num; " + this.lineEnd); 
            out.write("       %end;" + this.lineEnd);
            // Every segment except the last re-reads the next eight-character tag so the next test
            // can match.
            if (! segment.equals(lastSeg)) {  
               out.write("       input  +0 temp_char $&ascebc.8. +(-8) @;" + this.lineEnd);
            }
            out.write("    end;" + this.lineEnd);
         }
         out.write(" " + this.lineEnd);
         out.write("  end;" + this.lineEnd);
      }
   }
   
   
   public void generateReqISegments () throws IOException {
      
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();
      String segment;
      // figure out which segs/tags are defined
      SortedSet<String> iSegments = new TreeSet<String>();
      for (Iterator it = this.clientVarMap.keySet().iterator(); it.hasNext();) {
         segment = (String)it.next();
         segment = segment.substring(0,3).toUpperCase();
         if( segment.startsWith("I")) {
            iSegments.add(segment); 
         }
      }

      out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
      for (String iSeg : iSegments ) {
         // A segment is written only when its id version is not missing, i.e. it was present in
         // the incoming data.
         out.write("    if (not missing(" + iSeg + "_seg_id_version)) then do;" + this.lineEnd);
         out.write("        %" + iSeg + "_to_&ascebc._" + msgapi + ";" + this.lineEnd);
         out.write("    end;" + this.lineEnd);
      }
      out.write("  end;" + this.lineEnd);

   }
   
   /**
    *  Generate list of required but missing fields from a segment 
    * @throws  IOException 
    */
   public void generateMissingFields ()
         throws ServiceException, IOException {
      
      String msgapi = this.getRulesService().getMessageApiVersion_v_r_m();
      Map fieldInfo;
      Map segmentInfo = null;
      String fieldName;
      int segLength = 0;
      String lastSegment = null;
      String nextSegment;
      boolean newSegment = true;
      UserVariable var;
      
      Map fieldMetadata = builder.getFieldMetadata();
          // loop through field info 
      for (Iterator it = fieldMetadata.values().iterator(); it.hasNext();) {
         fieldInfo = (Map)it.next();
         fieldName = (String)fieldInfo.get("FIELD_NAME");
         nextSegment = fieldName.substring(0,3).toUpperCase();
         
         if (nextSegment.startsWith("I") || nextSegment.startsWith("O") ) {
         }
         else {
            continue; // ignore any other segment in this part of the program
         }
         
         if (lastSegment == null) {
            // this must be the first segment 
            newSegment = true;  
         }
         else if (! lastSegment.equals(nextSegment)) {
            // write code to close off last segment   
            out.write(");" + this.lineEnd);
            // A segment change closes the open CALL MISSING list and macro before the next one
            // opens.
            out.write("%mend " + lastSegment + "_missing_" + msgapi + ";" + this.lineEnd);
            out.write(this.lineEnd);
            newSegment = true;
         }
         // The first line after opening is the whole-segment string; each later field is preceded
         // by a comma, so the list stays comma-separated with no trailing comma.
         if (newSegment) { 
            // write code to open up new segment   
            out.write("%macro " + nextSegment + "_missing_" + msgapi + ";" + this.lineEnd);
            out.write("  call missing(" + this.lineEnd);
            out.write("               " + nextSegment + "_as_str," + this.lineEnd);
            lastSegment = nextSegment;  
            newSegment = false;
         }
         else {
            // it is not a new segment,
            // wrap up the previous field definition with a comma
            out.write("," + this.lineEnd);
         }   

         // Client variables appear under their business name, matching the names declared in the
         // format macros.
         if (clientVarMap.containsKey(fieldName.trim())) {
            //in this case, the field is set up with client variable definition
            var = (UserVariable)clientVarMap.get(fieldName.trim());
            fieldName = var.getFieldBusinessName().trim();
         }
         out.write("               " + fieldName);
      }  // end of loop through fields
      // The last segment is closed after the loop; no segments means nothing is written.
      if (lastSegment != null) {
         // write code to close off last segment   
         out.write("); " + this.lineEnd);
         out.write("%mend " + lastSegment + "_missing_" + msgapi + ";" + this.lineEnd);
         out.write(this.lineEnd);
      }
   }


   /**
    *  Generate TRX total length calculation 
    * @throws  IOException 
    */
   public void generateTrxLength ()
         throws IOException {
      
      // Builds the same component-to-segments maps as generateReqSegments so both produce matching
      // segment sets.
      Map componentMetadata = builder.getComponentMetadata();
      Map acctType = new HashMap();
      Map activityDetail = new HashMap();
      Map activityType = new HashMap();
      Map authMethod = new HashMap();
      Map chanType = new HashMap();
      Map custType = new HashMap();
      Map tranType = new HashMap();
      String componentValue;
      List<String> componentSegments;
      SortedSet<String> iSegments = new TreeSet<String>();
      String segment;
      // sort the component segment list into maps by component

      for (Iterator it = componentMetadata.keySet().iterator(); it.hasNext();) {
         String component = (String)it.next();
         // skip activityDetail2 and 3
         if (component.startsWith("smh_activity_detail2") || component.startsWith("smh_activity_detail3")) {
            continue;
         }
         // The value is the text after the last space in the key.
         componentValue = component.substring(component.lastIndexOf(" ") + 1);
         componentSegments = new ArrayList<String>();
         for (String ac : (List<String>)componentMetadata.get(component)) {
            if (!StringUtil.isEmptyIgnoreSpace(ac)) {
               componentSegments.add(ac);
            }
         }
         if (component.startsWith("smh_tran_type")) {
            tranType.put(componentValue, componentSegments);
         }
         else if (component.startsWith("smh_cust_type")) {
            custType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_acct_type")) {
            acctType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_authenticate_mtd")) {
            authMethod.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_channel_type")) {
            chanType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_activity_type")) {
            activityType.put(componentValue, componentSegments);    
         }
         else if (component.startsWith("smh_activity_detail")) {
            activityDetail.put(componentValue, componentSegments);    
         }
      }
      // trxlen starts at the header segment length, referenced as &SMH_length.
      out.write("  length trxlen 8.;" + this.lineEnd);
      out.write("  trxlen = &SMH_length;" + this.lineEnd);
      
      out.write(" " + this.lineEnd);
      out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
      // TRX transactions add the two leading TRX segments, mirroring the calls in
      // generateReqSegments.
      out.write("    trxlen = trxlen + &RRR_length;" + this.lineEnd);
      out.write("    trxlen = trxlen + &RQO_length;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      // Each component's SELECT adds the lengths of the segments listed for the matching value;
      // other values add nothing.
      out.write("  select (smh_cust_type);" + this.lineEnd);
      for (Iterator it = custType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) custType.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_acct_type);" + this.lineEnd);
      for (Iterator it = acctType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) acctType.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_authenticate_mtd);" + this.lineEnd);
      for (Iterator it = authMethod.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) authMethod.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_channel_type);" + this.lineEnd);
      for (Iterator it = chanType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) chanType.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_activity_type);" + this.lineEnd);
      for (Iterator it = activityType.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityType.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_activity_detail1);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      // Detail2 and detail3 reuse the detail1 value lists, as in generateReqSegments.
      out.write("  select (smh_activity_detail2);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  select (smh_activity_detail3);" + this.lineEnd);
      for (Iterator it = activityDetail.keySet().iterator(); it.hasNext();) {
         String type = (String)it.next();
         out.write("    when ('" + type + "') do;" + this.lineEnd);
         componentSegments = (List<String>) activityDetail.get(type);
         for (String seg : componentSegments) {
            out.write("      trxlen = trxlen + &" + seg + "_length;" + this.lineEnd);
         }
         out.write("    end;" + this.lineEnd);
      }
      out.write("    otherwise;" + this.lineEnd);
      out.write("  end;" + this.lineEnd);
      out.write(" " + this.lineEnd);
      out.write("  if smh_tran_type eq \"TRX\" then do;" + this.lineEnd);
      out.write("    trxlen = trxlen + &RUA_length;" + this.lineEnd);
      out.write("    trxlen = trxlen + &ROB_length;" + this.lineEnd);
      out.write("    trxlen = trxlen + &RDK_length;" + this.lineEnd);
      out.write("    trxlen = trxlen + &RUR_length;" + this.lineEnd);
      // figure out which segs/tags are defined
      for (Iterator it = this.clientVarMap.keySet().iterator(); it.hasNext();) {
         segment = (String)it.next();
         segment = segment.substring(0,3).toUpperCase();
         if( segment.startsWith("I")) {
            iSegments.add(segment); 
         }
      }
      for (String iSeg : iSegments ) {
         out.write("    if (not missing(" + iSeg + "_seg_id_version)) then " + this.lineEnd);
         out.write("      trxlen = trxlen + &" + iSeg + "_length;" + this.lineEnd);
      }
      out.write("  end;" + this.lineEnd);
   }
           
   /**
    * Generate segment length macro variables 
    * @throws  IOException 
    */
   public void generateSegmentLengths ()
         throws IOException {
      
      // Each segment's length becomes a macro variable named <ACRONYM>_length, the names
      // referenced by the offset and trxlen code above.
      Map segmentMetadata = builder.getSegmentMetadata();
      out.write(" " + this.lineEnd);

      for (Iterator it = segmentMetadata.values().iterator(); it.hasNext();) {
         Map segmentInfo = (Map)it.next();
         String segment = (String)segmentInfo.get("SEGMENT_ACRONYM");
         Integer segLength = (Integer)segmentInfo.get("SEGMENT_LENGTH");
         
         out.write("%let " + segment.toUpperCase() + "_length = " + segLength + "; " + this.lineEnd);
      }  
   }

  /**
    *  Generate COBOL Copybook
    * @throws  IOException 
    */
   public void generateCobolCopybook ()
         throws ServiceException, IOException {
      
      Map fieldInfo;
      Map segmentInfo = null;
      String fieldName;
      String sasFormat;
      Integer fieldLen;
      int segLength = 0;
      int lastSegLength = 0;
      int varLength = 0;
      String lastSegment = null;
      String nextSegment;
      boolean newSegment = true;
      String varType;
      String segVersion = null;
      String fieldValue;
      UserVariable var;
      int expectedStartPos = 0;
      Integer fieldStartPos;
      String missingField;
      Integer missingFieldLen;
      Integer unusedNum = 0;
      Map updatedSegs; //this is a map of the acronymns of segments that were updated by the current build. they will automatically get a package id the same as this build
      Number segBuildId = 0;
      boolean first = true;
      // Fields must arrive grouped by segment, as for the SAS segment generators.
      Map fieldMetadata = builder.getFieldMetadata();
      Map segmentMetadata = builder.getSegmentMetadata();
      updatedSegs = this.builder.getUpdatedClientSegmentAcronyms();

      // loop through field info 
      for (Iterator it = fieldMetadata.values().iterator(); it.hasNext();) {
         fieldInfo = (Map)it.next();
         fieldName = (String)fieldInfo.get("FIELD_NAME");
         fieldName = fieldName.trim();
         nextSegment = fieldName.substring(0,3).toUpperCase();

         if (nextSegment.startsWith("I") || nextSegment.startsWith("O")) {
         }
         else {
            continue; // ignore any other segment in this part of the program
         }
         
         varType = (String)fieldInfo.get("VARIABLE_TYPE");
         varType = varType.trim();
         // Length and start position are parsed from their trimmed string forms.
         fieldLen = new Integer(("" + fieldInfo.get("FIELD_LENGTH")).trim());
         fieldStartPos = new Integer(("" + fieldInfo.get("FIELD_STARTING_POS")).trim());
         sasFormat = (String)fieldInfo.get("SAS_FORMAT");
         sasFormat = sasFormat.trim();
         
         if (lastSegment == null) {
            // this must be the first segment 
            newSegment = true;  
         }
         else if (! lastSegment.equals(nextSegment)) {
            // write code to close off last segment   
            // if no fields in this segment, then expectedStartPos = 0, so this code will write a filler for the entire segment 
            int i = lastSegLength - expectedStartPos;
            // A closed segment whose fields end before its length gets a trailing filler, e.g.
            // length 100 and expected position 92 give PIC X(8).
            if (  i > 0) {
               // this segment contains an unused field at the end
               missingField = lastSegment + "-UNUSED-" + String.format("%03d", unusedNum) ;   
               out.write("               10  :TAG:" + String.format("%-30s",missingField));
               out.write(" PIC X(" + i + "). " + this.lineEnd);
            }
            
            out.write(" " + this.lineEnd);
            newSegment = true;
         }
         if (newSegment) { 
            // SEGMENT IS CHANGING
            // write code to open up new segment   
            segmentInfo = (Map)segmentMetadata.get(nextSegment);
            // The length, version and build id come from the segment metadata entry, which must
            // exist.
            segLength = ((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
            segVersion = (String)segmentInfo.get("SEGMENT_ID_VERSION");
            segBuildId = (Number)segmentInfo.get("BUILD_ID");

            if (segBuildId == null) {
               segBuildId = 0;
            }
            //if the segment was updated by the current build, force the package id to match the build id
            if (updatedSegs != null && updatedSegs.containsKey(nextSegment)) {
               // A segment updated by this build takes the builder's build number as its package
               // number.
               segBuildId = builder.getBuildNumber();
            }
            
            // Each segment opens a level-03 group with a level-05 header group; :TAG: is kept
            // literally in the output.
            out.write("       03  :TAG:" + nextSegment + "-SEGMENT. " + this.lineEnd);
            out.write("           05  :TAG:" + nextSegment + "-HEADER.    " + this.lineEnd);
            
            if (nextSegment.startsWith("I") || nextSegment.startsWith("O")) {
               // The client-fields length is the segment length minus 32, or 0 when the segment is
               // 32 or shorter.
               if (segLength > 32) {
                  varLength = segLength - 32; 
               }
               else {
                  varLength = 0;
               }
               
            }
            lastSegment = nextSegment;  
            lastSegLength = segLength;
            expectedStartPos = 0;
            unusedNum = 1;
            newSegment = false;
            first = true;   
         }

         // A gap before the field gets a numbered filler; the variable-data group is opened before
         // the first filler or client field of the segment, so earlier fields stay in the header
         // group.
         if (expectedStartPos < fieldStartPos.intValue() ) {
            // the next field doesn't start at the right place, so put in a filler 
            // All unused fields within a segment count up, starting with ABC-UNUSED-001

            if (first) {
               // emit the variable data group only once per segment
               out.write("           05  :TAG:" + nextSegment + "-VARIABLE-DATA.    " + this.lineEnd);
               first = false;
            }
            
            // For example, expected position 8 and start 12 give a 4-byte <acronym>-UNUSED-001.
            missingFieldLen = new Integer(fieldStartPos.intValue() - expectedStartPos);
            missingField = nextSegment + "-UNUSED-" + String.format("%03d", unusedNum) ;
            unusedNum++;
            out.write("               10  :TAG:" + String.format("%-30s",missingField));
            out.write(" PIC X(" + missingFieldLen + "). " + this.lineEnd);
         }

         // Client variables become <acronym> plus business name with underscores turned to hyphens
         // and uppercased, e.g. "IAB" and "card_type" give "IABCARD-TYPE".
         if (  clientVarMap.containsKey(fieldName) ) {
            //  variables defined with UI -
            
            if (first) {
               // emit the variable data group only once per segment
               out.write("           05  :TAG:" + nextSegment + "-VARIABLE-DATA.    " + this.lineEnd);
               first = false;
            }
            // output field definition starting with               10  :TAG:xxx
            var = (UserVariable)clientVarMap.get(fieldName.trim());
            // prepare rule variable name
            fieldName = nextSegment + var.getFieldBusinessName().trim().replace('_', '-').toUpperCase();
            fieldValue = (var.getInitialValue() == null) ? null : var.getInitialValue().trim();
            // If no field value, use missing numeric value
            if ( fieldValue == null || fieldValue.isEmpty()) {
               fieldValue = ".";
            }
            // check name length
            if ( fieldName.length() > 30) {
               // truncate because too long
               fieldName = fieldName.substring(0,30);
               // Names over 30 characters are cut to 30; shorter names are padded to 30 so the PIC
               // clauses line up.
               out.write("               10  :TAG:" + fieldName );
            }
            else {
               // pad trailing blanks
               out.write("               10  :TAG:" + String.format("%-30s",fieldName) );
            }
            // The metadata type decides: character fields get PIC X(length) and all others COMP-2.
            if (varType.equalsIgnoreCase("CHARACTER")) {         
               out.write(" PIC X(" + fieldLen + "). " + this.lineEnd);               
            }
            else {
               out.write(" COMP-2." + this.lineEnd);               
            }

         }
         else {
            // Code for Exprs or Fields not defined with UI
            fieldName = fieldName.replace('_', '-').toUpperCase();
            // Other fields use their own name with underscores turned to hyphens, uppercased and
            // padded to 30.
            out.write("               10  :TAG:");
            out.write(String.format("%-30s",fieldName));
            if (varType.equalsIgnoreCase("CHARACTER")) {         
               out.write(" PIC X(" + fieldLen + "). " + this.lineEnd);
               // The segment id version field gets a level-88 condition whose value is the
               // metadata version.
               if ( fieldName.equalsIgnoreCase(nextSegment + "-SEG-ID-VERSION") ) {
                  out.write("                   88  :TAG:");
                  out.write(String.format("%-26s",nextSegment + "-SEG-VERSION"));
                  out.write(" VALUE '" + segVersion +"'." + this.lineEnd);  
               }
            }
            else {
               // Non-character fields are written as PIC 9(8).
               out.write(" PIC 9(8). " + this.lineEnd);
               // The build-number field gets a level-88 value of the segment's build id, and the
               // variable-data-length field gets one of the computed client-fields length.
               if ( fieldName.equalsIgnoreCase(nextSegment + "-BUILD-NUM") ) {
                  out.write("                   88  :TAG:");
                  out.write(String.format("%-26s",nextSegment + "-PACKAGE-NUM"));
                  out.write(" VALUE " + segBuildId +"." + this.lineEnd);                  
               }
               else if ( fieldName.equalsIgnoreCase(nextSegment + "-VARIABLE-DATA-LENGTH") ) {
                  out.write("                   88  :TAG:");
                  out.write(String.format("%-26s",nextSegment + "-CLIENT-FIELDS-LENGTH"));
                  out.write(" VALUE " + varLength +"." + this.lineEnd);                     
               }
            }
         }

         // The next field is expected right after this one, which drives the gap and trailing
         // filler checks.
         expectedStartPos = fieldStartPos.intValue() + fieldLen.intValue();

      }  // end of loop through fields

      // if some fields (or part of fields) weren't used -- fill in the space with unused field

      int i = lastSegLength - expectedStartPos;
      // Pads the last segment up to its length; lastSegLength is 0 when no segment was opened, so
      // no filler is written then.
      if ( i > 0) {
         // this segment contains an unused field at the end
         missingField = lastSegment + "-UNUSED-" + String.format("%03d", unusedNum) ;   
         out.write("               10  :TAG:" + String.format("%-30s",missingField));
         out.write(" PIC X(" + i + "). " + this.lineEnd);
      }
      
      out.write(this.lineEnd);

   }

}
