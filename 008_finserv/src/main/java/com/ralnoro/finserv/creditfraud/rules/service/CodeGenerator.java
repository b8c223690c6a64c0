/*
 * Writes the text of a deployed SAS rules file into a shared OutputStreamWriter, one fragment for
 * each public generate or get method. The Builder supplies the rules, parameters, build metadata
 * and tenant root node for the current build. RulesService, MultiOrgService, DataMaskingService
 * and the DAO supply reference data such as models, alert types, properties, field definitions and
 * masking options. The caller must set the writer, builder, services and tenant multi-org key
 * before any generator runs, because each method writes straight to the writer and several read
 * the tenant key. Each rule body is wrapped in %RUL_RULE_SEPARATOR, a boxed comment,
 * macro-variable setup and %Begin_Rule/%End_Rule, and user variables can be rewritten into %SET
 * and %G macro calls.
 */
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
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * Rule Generator.
 */
public class CodeGenerator {
	
	/**
	 * Written after every rule body and just before %End_Rule. Its closing parenthesis,
	 * semicolons, comment terminators and quote characters inside comments give a rule that leaves
	 * a statement or comment open a chance to still end before the macro call that follows.
	 */
	public  static final String SAS_CLOSER_STATEMENT = "*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */";
	
	// Line length used when wrapping generated lists.
	public static final int LINELENGTH = 72;
	
    // Indent all parameter lines with this string prefix:
	public static final String INDENTATION = "        ";// (use spaces, not tabs)
	
    /**
     * Set once in the constructor from the JVM line separator, so the generated file uses the host
     * platform's line endings.
     */
    private String lineEnd;
    
    /**
     * Sink for every generator. It stays null until setOutputStream is called, so any write before
     * then throws NullPointerException, which the IOException and ServiceException handlers do not
     * catch.
     */
    private OutputStreamWriter out;
    private RulesService rulesService;
    private MultiOrgService multiOrgService;
    private QueueService queueService;
    private DataMaskingService datamaskingService;
    
    /**
     * Null until setTenantMultiOrgNodeKey is called. generateRuleFiredVarStmt, the single-argument
     * writeRuleFiredVarStatement, writeRuleInfoStatement, writeRuleStatements and
     * generateSystemOfRecordID call trim() on it, so it must be set before they run.
     */
    private String tenantMultiOrgNodeKey = null;
    
    private Builder builder;
    private DAO dao;
    
    protected final Log log =LogFactory.getLog(getClass().getName());
    
    /**
     * Matches "%set(" followed by an underscore name of 2 to 32 characters, with optional
     * whitespace and in any letter case, and captures the name as group 1. For example, "%Set(
     * _count )" becomes "%SET(_count)".
     */
    private static final Pattern USER_VARIABLE_SET_PATTERN = Pattern.compile("%set\\s*\\(\\s*\\b(_\\w{1,31})\\b\\s*\\)", Pattern.CASE_INSENSITIVE);
    // Initial underscore (_) is mandatory in pattern associated with a TAG (macro name cannot start with a numeral).
    // TAG is matched case-insensitively.
    // The lookbehind skips names already inside %set( and names qualified with a dot.
    private static final Pattern USER_VARIABLE_G_PATTERN = Pattern.compile("(?<!%set\\(|....\\.)\\b(_)(\\w)(_)(\\w{1,29})\\b", Pattern.CASE_INSENSITIVE);
    
    private static Pattern hashPattern;
    
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    
    public CodeGenerator() {                
        lineEnd = System.getProperty("line.separator");
    }

	   /**
	    * The DAO is read only by generateSegmentIDVersion.
	    */
	   public void setDAO(DAO dao) {
	        this.dao = dao;
	    }
	   
	   public DAO getDAO() {
	        return dao;
	    }
    
    /**
     * Sets the Writer object for the creation pass
     */
    public void setOutputStream( OutputStreamWriter cwOut ) {
        out = cwOut;
    }
    
    /**
     * Joins the name and number with an underscore, so ("RULES", 12) gives "RULES_12".
     */
    public String generateArrayElementName( String arrayName, int ruleNo ) {
        return arrayName + "_" + ruleNo;
    }
    
    /**
     * Generate the list of registered models
     *
     */
    public void generateModelList(MultiOrgNode root) {
        try {
            // write the individual lines before this array definition
        	out.write(lineEnd);
        	
            // A stub file does not enumerate models. It emits a macro-time conditional that
            // registers whatever &OSE_ScoreMatch names, with flag 1.
            if (builder.isStubFile() ) {
                out.write("   %if (%str(&OSE_ScoreMatch) NE %str()) %then"+lineEnd);
                out.write("      %OSE_Register_Model(&OSE_ScoreMatch, 1);" +lineEnd);
            } else {
                
                // Indexes the models used under root by logical content id, so each entry of the
                // full list can be checked with one map lookup. Repeated ids collapse into one
                // key.
                Map usedModelsById  = new HashMap();
                List usedModels = rulesService.getUsedModels(root);
                Iterator iter = usedModels.iterator();
                while (iter.hasNext()) {
                    Model model = (Model)iter.next();
                    usedModelsById.put( model.getLogicalContentId(), model );                        
                }
                
                // Every model known to the service gets exactly one %OSE_Register_Model line, in
                // getAllModels order. The flag is 1 when some rule under root uses the model and 0
                // otherwise. Each line is preceded by lineEnd rather than followed by it, so the
                // block ends without a trailing separator.
                Collection allModels = rulesService.getAllModels();
                iter = allModels.iterator();
                while (iter.hasNext()) {
                    Model model = (Model)iter.next();
                    // Check if this model is actually used by a rule
                    if(usedModelsById.containsKey(model.getLogicalContentId())) {
                    	out.write(lineEnd);
                        out.write("   %OSE_Register_Model( "+model.getLogicalContentId()+", 1);");
                    }
                    else {
                    	out.write(lineEnd);
                        out.write("   %OSE_Register_Model( "+model.getLogicalContentId()+", 0);");                        
                    }                    
                }                                
            }
        } catch (IOException ioe) {
            // Write and lookup failures are printed and then rethrown unchecked, which stops the
            // surrounding generation.
            System.err.println(ioe.getMessage());
            throw new RuntimeException(ioe);
        } catch (ServiceException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
    }
    
    /**
     * Closes a boxed comment block with a padded line that holds only a space.
     */
    private void writeCommentTrailer() throws IOException {
        writeCommentLine(" ");
    }
    private void writeCommentLine(String string) throws IOException {
        String blankLine = "                                                                 ";
        int    length    = string.length();
        if ( length > blankLine.length() ) {
            length = blankLine.length();
        }
        int    right     = blankLine.length()-length;
        out.write("/* "+string.substring(0,length) + blankLine.substring(0, right)+" */");
        out.write(lineEnd);
    }
    private void writeCommentHeader() throws IOException {
        out.write("/*-------------------------------------------------------------------*/");
        out.write(lineEnd);
    }
    private void OBSOLETE_writeCode(Writer out, String string) throws IOException {
        out.write(string);
    }
    
    /**
     * type chooses how the builder's trimmed create user is encoded. "ASIS" writes it unchanged,
     * "DIR" uses getSafeDirectoryName, and "I18N" uses getI18nSafeString with "x". Any other type
     * raises a ServiceException, which the catch below rewraps as SAXException. When
     * continuedString is true, the result is passed through getContinuedString before it is
     * written.
     */
    public void generateBuiltByName(String type, boolean continuedString) throws SAXException {
        String createUser = builder.getCreateUser().trim();
        try {
            String encodedUserName;
            if(type.equals("ASIS")) {
                encodedUserName = createUser;
            } else if (type.equals("DIR")){
                encodedUserName = rulesService.getSafeDirectoryName(createUser);
            } else if (type.equals("I18N")){
                encodedUserName = rulesService.getI18nSafeString(createUser.trim(),"x");
            } else {
                throw new ServiceException("Unrecognized type for generateBuildByName(type): "+type);
            }
            if(continuedString) {
                out.write(StringUtils.getContinuedString(encodedUserName));
            } else {
                out.write(encodedUserName);
            }
        } catch (IOException e) {
            log.error("IOException while writing createUser for build: "+createUser+" "+type+" "+e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        } catch (ServiceException sx) {
            log.error("ServiceException while writing createUser for build: "+createUser+" "+type+" "+sx.getMessage());
            sx.printStackTrace();
            throw new SAXException(sx);
        }
    }
    
    /**
     * Uses Date.toString, so the text follows that fixed English pattern and not a locale format.
     */
    public void generateBuildDate() throws SAXException {
        Date builtDate = builder.getCreateTimestamp();
        try {
            out.write(builtDate.toString());
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Writes a fixed literal. Every generated file reports this same value until the literal is
     * edited.
     */
    public void generateWebAppMacroVersion() throws SAXException {
        try {
            out.write("4.3.20151030");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
    
    public void generateCvsBuildVersion() throws SAXException {
    	try {
		    String pkgInfo = rulesService.getCvsBuildVersion();
			out.write(pkgInfo);
		} catch (IOException e) {
            throw new SAXException(e);
		}
    }
    
    /**
     * A build without a number writes the word "Unknown" instead of a digit string.
     */
    public void generateBuildNumber() throws SAXException {
        try{
	        Integer buildNumber = builder.getBuildNumber();
	        
	        if (buildNumber!=null) {
		        out.write(buildNumber.toString());
	        }
	        else {
	            out.write("Unknown");
	        }
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Catching Exception also turns a failed lookup or a null return into a SAXException.
     */
    public void generateVnnMaxDataLength() throws SAXException {
        try {
            out.write(rulesService.getVnnMaxDataLength().toString());
        } catch (Exception e) {
            log.error("Exception attempting to write max Vnn data length to deployed rules file: "+e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }
    
    /**
     * The attribute is the third "_"-separated token of the trimmed, upper-cased tag name. For
     * example, "x_alert_codes" selects "CODES". A tag with fewer than three tokens throws
     * ArrayIndexOutOfBoundsException here, outside the try.
     */
    public void generateAlertTypes(String qName) throws SAXException {
        String alertTypeAttribName = qName.trim().toUpperCase().split("_")[2];
        try {
            List<String> alertTypeAttribs = new ArrayList<String>();
            Iterator<AlertType> it = rulesService.getAlertTypeInfo(null).values().iterator();
            // The tag is checked inside the loop, so an unknown tag only fails when there is at
            // least one alert type. With an empty map, an empty list is written. Each branch calls
            // it.next() exactly once per pass, and the order follows the map returned by
            // getAlertTypeInfo.
            while(it.hasNext()) {
                if (alertTypeAttribName.equals("CODES")) {
                    alertTypeAttribs.add(it.next().getCode());
                } else if (alertTypeAttribName.equals("SNAMS")) {
                    alertTypeAttribs.add(it.next().getShortName());
                } else if (alertTypeAttribName.equals("LNAMS")) {
                    alertTypeAttribs.add(it.next().getLongName());
                } else if (alertTypeAttribName.equals("DESCS")) {//embedded blanks replaced with '!'
                    // Runs of whitespace become '!' so each description stays a single word in the
                    // wrapped list. For example, "Large cash" becomes "Large!cash".
                    alertTypeAttribs.add(it.next().getDesc().replaceAll("\\s+","!"));
                } else if (alertTypeAttribName.equals("MKEYS")) {
                    alertTypeAttribs.add(it.next().getMessageKey());
                } else if (alertTypeAttribName.equals("PVALS")) {
                    alertTypeAttribs.add(it.next().getParentValue());
                } else if (alertTypeAttribName.equals("PTYPS")) {
                    alertTypeAttribs.add(it.next().getParentType());
                } else if (alertTypeAttribName.equals("CVALS")) {
                    alertTypeAttribs.add(it.next().getContactValue());
                } else if (alertTypeAttribName.equals("CTYPS")) {
                    alertTypeAttribs.add(it.next().getContactType());
                } else {
                    throw new IllegalArgumentException("Unrecognized tag name in deployed rules XML file: "+qName);
                }
            }
            out.write(StringUtils.getWrappedNames(INDENTATION, alertTypeAttribs, LINELENGTH));
        } catch (Exception e) {
            log.error("Exception attempting to write alert attributes for "+qName+" to deployed rules file: "+e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }
    
    public void generateHighlightAlertTypeCode() throws SAXException {
        try {
            out.write(rulesService.getHighlightAlertTypeCode());
        } catch (Exception e) {
            log.error("Exception attempting to write highlight alert type code to deployed rules file: "+e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }
    
    public void generateSegmentIDVersion(String acronym) throws SAXException {
        String idVersion;
        try {
            // Uses the DAO's "getSegmentIDVersionFromAcronym" statement with the acronym as
            // parameter, and writes the result as a String.
            idVersion = (String)dao.retrieve("getSegmentIDVersionFromAcronym", acronym);
            out.write(idVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }     
    
    /**
     * The header text is preceded by a line break. Failures are printed only, so generation goes
     * on without it; the trailer below follows the same pattern.
     */
    public void generateJobHeaderCode(){
        try {
            out.write(lineEnd);
            out.write(builder.getJobHeaderCode());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
		}
    }
    
    public void generateJobTrailerCode(){
        try {
            out.write(lineEnd);
            out.write(builder.getJobTrailerCode());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes a numeric length-8 variable for a rule from an earlier build and assigns it that
     * build's slot. With system of record "A", build 7 and rule 42, the name is
     * RPT_RuleFired_A_7_42. Unlike the single-argument overload, the prefix here comes from
     * getSystemOfRecordID and not from the tenant key.
     */
    private void writeRuleFiredVarStatement(RuleItem rule, Integer buildId, Integer slot) throws IOException, ServiceException {
        builder.getTenantRootMultiOrgNode().getId();
        String buildIdStr ;
        if (buildId != null ) {
            buildIdStr = buildId+"_";
        } else {
            buildIdStr = "null";
        }
        String SOR = getRulesService().getSystemOfRecordID();
        String varName = "RPT_RuleFired_"+SOR+"_"+buildIdStr+rule.getBaseRuleId();
        out.write("   Length "+varName+" 8;");
        out.write(lineEnd);
        out.write("   "+varName+" = "+slot+";");
        out.write(lineEnd);
        out.write(lineEnd);
    }

    /**
     * Runs in two independent try blocks, so a failure while writing the fired-slot variables does
     * not stop the %let rule-id lists from being written.
     */
    public void generateRuleFiredVarStmt(RuleType ruleType) {
        try {
            // Historical rules from earlier builds come first and carry their own build id and
            // slot. The current deployable rules follow, through the single-argument overload.
            List<BuildItem> buildItems = builder.getHistoricalRules(ruleType);
            if (buildItems != null) {
            	out.write(lineEnd);
                for (BuildItem buildItem : buildItems) {
                    writeRuleFiredVarStatement(buildItem.getRule(),buildItem.getBuildId(),buildItem.getRuleSlotId());
                }
            }
            List<RuleItemImpl> deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                Iterator it = deployableRules.iterator();
                if (it.hasNext()) {
                	out.write(lineEnd);
                } 
                while (it.hasNext()) {
                    RuleItemImpl rule = (RuleItemImpl)it.next();
                    writeRuleFiredVarStatement(rule);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        try {
        	List<RuleItemImpl> deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
        	if(deployableRules!= null) {
        		// Build list of deployable rules, by workflow status and rule type:
        		Map<String, List<Integer>> categorizedRuleIds = new HashMap<String, List<Integer>>();		
        		for (RuleItemImpl rule : deployableRules) {
        			String state = rule.getWorkflowState();
            		// Only Production and Testing rules are grouped; rules in any other state are
            		// skipped.
            		if ("Production".equals(state)) {		// Only production and testing rules are listed
            			state = "PROD";
            		} else if ("Testing".equals(state)) {
            			state = "TEST";
            		} else {
            			continue;
            		}
            		// Prefix for the run-wide let-variable holding this rule's string-list of rule_ids.
            		String typeState = (rule.getRuleType().isVariableType()? "Var": rule.getRuleType().isAuthType()? "Auth": "Queue") + "_" + state;
            		List<Integer> ruleIds = categorizedRuleIds.get(typeState);
            		if (ruleIds == null) {
            			categorizedRuleIds.put(typeState, ruleIds = new ArrayList<Integer>());
            		}		
            		categorizedRuleIds.get(typeState).add(rule.getBaseRuleId());
            	}
        		// Run through constructed lists of rule groups and generate a let-variable holding each rule-list:
            	String morgRoot = getTenantMultiOrgNodeKey().trim();
            	// One %let per group. For example, auth production rules 42 and 57 under root key
            	// "A" produce RUL_Rule_IDs_Auth_PROD_A holding 42 and 57, in execution order.
            	// Groups come out in HashMap order, which is unspecified.
            	for(String typeState : categorizedRuleIds.keySet()) {
            		out.write(lineEnd);
            		out.write("%let RUL_Rule_IDs_" + (typeState) + "_" + morgRoot + "=%cmpres(");
            		out.write(StringUtils.getWrappedNames(INDENTATION, categorizedRuleIds.get(typeState), LINELENGTH) + ");");
            	}
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (ServiceException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Collects the distinct variable ids used by the deployable rules, looks up their field
     * definitions, and writes the "fieldName" values in the order the lookup returns them.
     */
    public void generateUsedVariableList(RuleType ruleType){
        try {
            List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
            // The HashSet removes duplicates, so a variable shared by several rules appears once.
            Set usedVariableIds = new HashSet();
        	if(deployableRules != null) {
                Iterator it = deployableRules.iterator();
                while (it.hasNext()) {
                    RuleItemImpl rule = (RuleItemImpl)it.next();
                    Iterator it2 = rule.getUsedVariables().iterator();
                    while(it2.hasNext()) {
                        usedVariableIds.add(((RuleVariableImpl)it2.next()).getVariableId());
                    }
                }
                List usedFields = rulesService.getFieldDefinitionById(Arrays.asList(usedVariableIds.toArray()));
                List names = new ArrayList();
                Iterator it1 = usedFields.iterator();
                while(it1.hasNext()) {
                    names.add(((Map)it1.next()).get("fieldName"));
                }
                // A single name is written without indentation. Several names are wrapped with
                // INDENTATION. When there are none, nothing is written.
                if(names.size()==1) {
                    out.write((String)names.get(0));
                }
                else if(names.size()>1) {
                    out.write(StringUtils.getWrappedNames(INDENTATION, names, LINELENGTH));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Declares the fired-slot variable for a current deployable rule. The name ends in 1 for a
     * testing rule and 0 otherwise, so tenant "A", rule 42 in testing gives RPT_RuleFired_A_42_1.
     * The name value itself starts with three spaces.
     */
    private void writeRuleFiredVarStatement(RuleItem rule) throws IOException, ServiceException {
        RuleFiredSlot ruleFiredSlot = null;
        
        try {
            // A failed slot lookup is logged and treated like a missing slot, so the rule still
            // gets a variable.
            ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId()); 
        } catch (Exception e) {
            log.error(e.getMessage() +" exception attempting to get slot for rule: "+rule);
            e.printStackTrace();
        }
        
        String SOR = getTenantMultiOrgNodeKey().trim();
        String varName = "   RPT_RuleFired_"+SOR+"_"+rule.getBaseRuleId()+"_"+(rule.getWorkflow() == Workflow.TESTING? "1" :"0");
        out.write("   Length "+varName+" 8;");
        out.write(lineEnd);

        // A slot number is assigned only when a slot with an id exists and the workflow is
        // production, testing or coding. In every other case the variable gets the SAS missing
        // value and %put ERROR lines are emitted, so the problem shows in the SAS log when the
        // file runs.
        if((ruleFiredSlot!=null) && (ruleFiredSlot.getId()!=null) && (rule.getWorkflow() == Workflow.PRODUCTION || rule.getWorkflow() == Workflow.TESTING || rule.getWorkflow() == Workflow.CODING)) {
            out.write("   "+varName+" = "+ruleFiredSlot.getId()+";");
        } else {
            out.write("   "+varName+" = .;");
            out.write("%put ERROR: No slot ID for "+varName+" in tenantMultiOrg "+getTenantMultiOrgNodeKey().trim()+";");
            out.write("%put ERROR: rule="+rule.getBaseRuleId()+"."+rule.getVersion()+";");
            out.write("%put ERROR: ruleFiredSlot="+ruleFiredSlot+";");
            out.write("%put ERROR: ruleWorkflow="+rule.getWorkflow()+";");
            out.write("%put ERROR: builder.TenantMultiOrgId="+builder.getTenantRootMultiOrgNode().getId()+";");
        }
        out.write(lineEnd);
        out.write(lineEnd);
    }
    
    /**
     * Zero or one id is wrapped with an empty prefix, so a lone id is not indented.
     */
    public void generateRuleIdList(RuleType ruleType){
        List ruleIds = getRuleIdList(ruleType);
        try {
          // Only indent when more than one id is written.
          if(ruleIds.size() > 1){
          out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));
          }
          else {
              out.write(StringUtils.getWrappedNames("",ruleIds,LINELENGTH)); 
          }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the base rule ids in execution order. The list is empty when the builder has no
     * deployable rules or when fetching them throws ServiceException.
     */
    public List getRuleIdList(RuleType ruleType){
        ArrayList ruleIds = new ArrayList();
        try {
            List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
            if(deployableRules != null) {
                Iterator it = deployableRules.iterator();
                while (it.hasNext()) {
                    RuleItemImpl rule = (RuleItemImpl)it.next();
                    ruleIds.add(rule.getBaseRuleId());
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return ruleIds;
    }
    
    /**
     * Only the "INTERESTING" list type is handled, in any letter case, and it reads the builder
     * parameter "InterestingRules". Any other type writes nothing.
     */
    public void generateRuleIdList(String ruleListType){
    	try {
    		if(ruleListType.equalsIgnoreCase("INTERESTING")) {
    			List ruleIds = builder.getParmValues("InterestingRules");
    			if(ruleIds.size() > 1){
    				out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));
    			}
    			else {
    				out.write(StringUtils.getWrappedNames("",ruleIds,LINELENGTH)); 
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (ServiceException e) {
    		e.printStackTrace();
    	}
    }

    
    /**
     * A null rule type always writes 0, even though getRuleIdList is still called.
     */
    public void generateRuleIdCount(RuleType ruleType){
        List ruleIds = getRuleIdList(ruleType);
        try {
            if(ruleType != null) {
              out.write(Integer.toString(ruleIds.size()));
            }
            else {
              out.write(Integer.toString(0));
            }
          } catch (IOException e) {
              e.printStackTrace();
          }
      
    }
   
    /**
     * Writes one %XMS_DEFINE_RULE call per qualifying deployable rule, preceded by a single line
     * break when at least one rule exists.
     */
    public void generateRuleInfoStmt(RuleType ruleType) {
        try {
            List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                Iterator it = deployableRules.iterator();
                if (it.hasNext()) {
                	out.write(lineEnd);
                }
                while (it.hasNext()) {
                    RuleItemImpl rule = (RuleItemImpl)it.next();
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
     * Emits output only for production rules that have a fired slot with an id. Other rules,
     * including those whose slot lookup failed, are skipped silently. The call spans three lines:
     * key, id, slot and type; then the quoted name; then the two timestamps.
     */
    private void writeRuleInfoStatement(RuleItemImpl rule) throws IOException, ServiceException {
      
        RuleFiredSlot ruleFiredSlot = null;
        
        try {
            ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId()); 
        } catch (Exception e) {
            log.error(e.getMessage() +" exception attempting to get rule slot for rule: "+rule);
            e.printStackTrace();
        }
              
        RuleType ruleType = rule.getRuleType();

        if((ruleFiredSlot!=null) && (ruleFiredSlot.getId()!=null) && (rule.getWorkflow() == Workflow.PRODUCTION)){
            String SOR = getTenantMultiOrgNodeKey().trim();
            String varText = "   %XMS_DEFINE_RULE(\"" + SOR+"\","+rule.getBaseRuleId()+","+ruleFiredSlot.getId();
            // The type argument is VAR, AUTH or QUEUE, checked in that order, or a single blank
            // when none applies.
            if (ruleType.isVariableType()) { 
               varText = varText + ",\"VAR\",";
            } else if (ruleType.isAuthType()) {
               varText = varText + ",\"AUTH\",";
            } else if (ruleType.isQueueType()) {
               varText = varText + ",\"QUEUE\",";
            } else {
               varText = varText + ",\" \","; 
            }
            out.write(varText);
            out.write(lineEnd);
            varText  = rulesService.getI18nSafeString(rule.getName(), " ").trim();
            // Quotes inside the name are doubled, so O'Hara becomes 'O''Hara',.
            String escapedText  = "'" + varText.replaceAll("'", "''") + "',";
            // The 80-character limit counts the surrounding quotes and the trailing comma. Above
            // it, each quote becomes '?', which keeps the text at the raw length plus three.
            if (escapedText.length() <= 80) {
                varText = escapedText;
            } else {
                // For names longer than 80 chars, substitute ? for ' instead of doubling the quotes.
            	varText = "'" + varText.replaceAll("'", "?") + "',";
            }
            out.write(varText);
            out.write(lineEnd);
            // Timestamps use month, day, two-digit year, hour, minute and second with no
            // separators, in the JVM default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmss");
            varText = "'"+sdf.format(rule.getCreateTimestamp())+"',";
            varText = varText + "'"+sdf.format(rule.getLastUpdateTimestamp())+"');";
            out.write(varText);
            out.write(lineEnd); 
        }
    }
    
    /**
     * Same indentation rule as generateRuleIdList: a list of zero or one entry is not indented.
     */
    public void generateParmValues(String parmType){
        try {
            List parmWords = builder.getParmValues(parmType);
            if(parmWords.size() > 1){
            out.write(StringUtils.getWrappedNames(INDENTATION, parmWords, LINELENGTH));
            }
            else {
                out.write(StringUtils.getWrappedNames("",parmWords,LINELENGTH));    
            }            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        
    }
    
    public void generateDictionary(String dictionaryType){
        try {
            List dictionaryEntries = null;
            // The three named dictionaries are matched case-insensitively. Any other name is
            // passed to the builder as a message API dictionary name.
            if(dictionaryType.compareToIgnoreCase("MultiOrgNodes") == 0) {
                dictionaryEntries = builder.getMultiOrgDictionary();                
            } else if (dictionaryType.compareToIgnoreCase("BatchKeys") == 0) {
                dictionaryEntries = rulesService.getBatchKeysWrapped();
            } else if (dictionaryType.compareToIgnoreCase("BatchHeaderTrailerExpressions") == 0) {
            	dictionaryEntries = rulesService.getBatchHeaderTrailerExpressions();
            }
            else {
                dictionaryEntries = builder.getMessageApiDictionary(dictionaryType);
            }
            // Entries are written back to back with no separator between them.
            Iterator it = dictionaryEntries.iterator();
            while (it.hasNext()) {
                out.write((String)it.next());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

   
    public void generateDataMaskingFormatStmts() {
         try {
             List<DataMasking> datamaskingList = getDataMaskingService().getDataMaskingList();
             for(DataMasking dataMask: datamaskingList) {
                 out.write(lineEnd);
                 // Every masking type gets a %global declaration. The NONE option leaves the
                 // variable declared but unassigned. Any other option assigns the format $Data
                 // followed by the option, so option "4" for type "PAN" gives "%let
                 // RPT_PII_PAN_FORMAT= $Data4;".
                 out.write("%global RPT_PII_"+dataMask.getMaskingType()+"_FORMAT;" +lineEnd);
                 if ( dataMask.getMaskingOption().equals("NONE") ) {
                     continue;
                 }
                 out.write("%let RPT_PII_"+dataMask.getMaskingType()+"_FORMAT= $Data"+dataMask.getMaskingOption()+";" +lineEnd);
             }
         } catch (ServiceException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }
    }
    
    public void generateUserSegmentHeaderSize() {
        try {
            out.write(Integer.toString(rulesService.getUserSegmentHeaderSize()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void msg_api_version() {
        String version = getRulesService().getMessageApiVersion();
        try {
            out.write(version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Writes whichever of the hierarchy root key and the tenant key is shorter after trimming, and
     * keeps the hierarchy root on a tie. For example, root "AB" and tenant "A" write "A". The
     * tenant key must already be set.
     */
    public void generateSystemOfRecordID() throws ServiceException {
        String root = multiOrgService.getMultiOrgHierarchyRoot().getKey().trim();
        if (tenantMultiOrgNodeKey.trim().length() < root.trim().length()) {
            root = tenantMultiOrgNodeKey.trim();
        }
        try {
            out.write(root);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void generateTenantRootMultiOrgNodeKey() throws ServiceException {
        String root = builder.getTenantRootMultiOrgNode().getKey().trim();
        try {
            out.write(root);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void generateTenantRootMultiOrgId() throws ServiceException {
        Object rootId = builder.getTenantRootMultiOrgNode().getId();
        try {
            // A root node without an id writes an empty string.
            out.write((rootId == null)? "" : rootId.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
    
    // Generate code from all deployable rules of the given rule type.
    public void generateRuleExecutionCode(RuleType ruleType, boolean convertUserVarsForProduction){
        FileOutputStream outfileStream = null;
        try {
        	// Each rule is written in execution order and then reported to builder.hasBeenBuilt. A
        	// failure rethrows unchecked after the earlier rules have already been written and
        	// marked.
        	List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                Iterator it = deployableRules.iterator();
                if (it.hasNext()) {
                	out.write(lineEnd);
                }
                while (it.hasNext()) {
                    RuleItem rule = (RuleItemImpl)it.next();
                    writeRuleStatements(rule, convertUserVarsForProduction);
                    builder.hasBeenBuilt(rule);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (ServiceException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                if (outfileStream != null) {
                    outfileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The default converts user variables into %SET and %G macro calls.
     */
    public void generateRuleExecutionCode(RuleType ruleType){
    	generateRuleExecutionCode(ruleType, true);
    }
    
    public void generateMultiOrgVersionCheck() {
        try {
            String propertyValue  = rulesService.getProperty("on_multiorg_version_mismatch");
            // The version check is emitted only for a non-stub file whose
            // "on_multiorg_version_mismatch" property equals ERROR in any case. The do-block
            // compares the run-time SMH_Multi_Org_Version with the configured "multiorg_version"
            // and sets RPT_RC when they differ.
            if ((!builder.isStubFile()) && propertyValue.compareToIgnoreCase("ERROR")==0) {
                propertyValue = rulesService.getProperty("multiorg_version");
                out.write("do;"+lineEnd);
                out.write("   RPT_Multi_Org_Version=\""+propertyValue+"\";"+lineEnd);
                out.write("   if (SMH_Multi_Org_Version NE RPT_Multi_Org_Version) then "+lineEnd);
                out.write("      RPT_RC = 1027;"+lineEnd);
                out.write("end;"+lineEnd);
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeRuleStatements(RuleItem rule, boolean convertUserVarsForProduction) throws IOException, ServiceException {
        
        String ruleName = rulesService.getI18nSafeString(rule.getName()," ");

        DecimalFormat myPrefixFormatter ;
        if("Testing".equals(rule.getWorkflow().getState())) {
            // The letter is a literal pattern prefix followed by seven zero-padded digits. Testing
            // rule 42 gives "T0000042", and with tenant key "A" the rule prefix becomes
            // "T0000042A_". Ids of more than seven digits print in full.
            myPrefixFormatter = new DecimalFormat("T0000000");    
        } else {
            myPrefixFormatter = new DecimalFormat("R0000000");
        }
        String prefix = myPrefixFormatter.format(rule.getBaseRuleId());
        String morg = getTenantMultiOrgNodeKey().trim();
        String rulePrefix = prefix+morg+"_";
        out.write("%RUL_RULE_SEPARATOR("+rulePrefix+");");
        out.write(lineEnd);
        
        writeCommentHeader();
        writeCommentLine("Rule:    "+ruleName.replaceAll("\\*/","*|"));
        writeCommentLine("Rule ID: "+rule.getBaseRuleId()+"."+rule.getVersion());
        writeCommentLine("Type:    "+rule.getRuleType().toString());
        String alertTypeCode = rule.getAlertTypeCode();
        // The alert line appears only for a non-blank code. A code missing from the alert type map
        // is described as "Unrecognized alert type" followed by the code.
        if(!StringUtil.isEmptyIgnoreSpace(alertTypeCode)) {  
            AlertType alertTypeInfo = (AlertType)rulesService.getAlertTypeInfo(null).get(alertTypeCode);
            String alertTypeDesc = (alertTypeInfo == null)? "Unrecognized alert type "+alertTypeCode : alertTypeInfo.getDesc();
            writeCommentLine("Alert "+alertTypeCode+": "+rulesService.getI18nSafeString(alertTypeDesc, " "));
        }
        writeCommentLine("Order:   "+RuleItemImpl.ORDER_TYPES.get(rule.getExecutionOrderType())+
                                         (rule.getExecutionOrderPriority()!=null? ", Priority "+rule.getExecutionOrderPriority() : ""));
        // A Mode line is written for each workflow whose state string equals the rule's state.
        Workflow[] workflows = Workflow.getAllWorkflows();
        for (int i=0; i<workflows.length; i++) {
            if (rule.getWorkflow().getState().equals(workflows[i].getState())) {
                writeCommentLine("Mode:    "+workflows[i].toString());
            }
        }
        writeCommentTrailer();
        // The %global declarations come before the %let statements, so the values set below are
        // global macro variables.
        out.write("%global RPT_Rule_ID RPT_Rule_Version RPT_Multi_Org_Node_Key RPT_Test_Mode;");
        out.write(lineEnd);
        out.write("%global RPT_Dependencies Rule RPT_Component_Fields RPT_Rule_Type;");
        out.write(lineEnd);       
        // The id and version are set twice: once with %let as macro variables resolved when the
        // code is compiled, and once as data-step assignments evaluated at run time.
        out.write("%let RPT_Rule_ID = "+rule.getBaseRuleId()+";"); 
        out.write(lineEnd);
        out.write("RPT_Rule_ID = "+rule.getBaseRuleId()+";"); 
        out.write(lineEnd);
        out.write("%let RPT_Rule_Version = "+rule.getVersion()+";");
        out.write(lineEnd);
        out.write("RPT_Rule_Version = "+rule.getVersion()+";");
        out.write(lineEnd);
        MultiOrgNode multiOrgNode = rule.getMultiOrgNode();
        // A rule without a multi-org node gets the key "A".
        if (multiOrgNode == null) {
            out.write("%let RPT_Multi_Org_Node_Key =A;");
        } else {
            out.write("%let RPT_Multi_Org_Node_Key = "+multiOrgNode.getKey().trim()+";");
        }
        out.write(lineEnd);
        out.write("%let RPT_Dependencies = "+
                      StringUtils.getWrappedNames(INDENTATION, rule.getRuleDependenciesAsIds(), LINELENGTH)+";");
        out.write(lineEnd);
        out.write("%let RULE = "+rulePrefix+";");
        out.write(lineEnd);
        // Component values are grouped under their trimmed field name in component order, and
        // fields listed in NON_FILTERWORTHY_COMPONENT_FIELDS are left out.
        List ruleComponents = rule.getComponents();
        Map<String, List<String>> componentFields = new HashMap<String, List<String>>();
        Iterator<Component> it = ruleComponents.iterator();
        while (it.hasNext()) {
            Component component = it.next();
            if(Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(component.getComponentFieldName())) {
                continue;
            }
            List<String> comps = componentFields.get(component.getComponentFieldName().trim());
            if (comps == null) {
                componentFields.put(component.getComponentFieldName().trim(),comps = new ArrayList<String>());
            }
            comps.add(component.getComponentValue().trim());
        }
        // RPT_Component_Fields and the numbered RPT_Component_i variables walk the same unmodified
        // HashMap, so the i-th field in the list names the values held in RPT_Component_i.
        out.write("%let RPT_Component_Fields = "+
                      StringUtils.getWrappedNames(INDENTATION, new ArrayList<String>(componentFields.keySet()), LINELENGTH)
                      +";");     
        out.write(lineEnd);
        int i=1;
        Iterator<String> it1 = componentFields.keySet().iterator();
        while (it1.hasNext()) {
            String compType = it1.next();
            out.write("%global RPT_Component_"+i+";");
            out.write(lineEnd);
            out.write("%let    RPT_Component_"+i+" = "+
                          StringUtils.getWrappedNames(INDENTATION, componentFields.get(compType), LINELENGTH)+";");
            out.write(lineEnd);
            i=i+1;
        }
        // Unlike the info and fired-variable writers, a slot lookup failure here is not caught, so
        // it aborts generateRuleExecutionCode.
        RuleFiredSlot ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
        if((ruleFiredSlot!=null) && (ruleFiredSlot.getId()!=null) && (rule.getWorkflow() == Workflow.PRODUCTION || rule.getWorkflow() == Workflow.TESTING || rule.getWorkflow() == Workflow.CODING)) {
            out.write("%let RPT_RRF_Index = "+ruleFiredSlot.getId().intValue()+";");
        } else {
            out.write("%let RPT_RRF_Index = .;");       
        }
        out.write(lineEnd);
        out.write("%global RPT_Template_Index;"+lineEnd);
        out.write("%let    RPT_Template_Index = 0;"+lineEnd);
        out.write("%global RPT_Template_IDs;"+lineEnd);
        out.write("%let    RPT_Template_IDs = "+StringUtils.getWrappedNames(INDENTATION, getTemplateIds((RuleItemImpl)rule), LINELENGTH)+";");
        out.write(lineEnd);
        
        // Only testing rules get test mode 1; every other workflow gets 0.
        out.write("%let RPT_Test_Mode = ");
        if(rule.getWorkflow() == Workflow.TESTING ) {
            out.write("1");
        } else {
            out.write("0");
        }
        out.write(";  %* This is ignored in estimation;"+lineEnd);
        // The checks run queue first, then variable, and anything else is labelled AUTH.
        if(rule.getRuleType().isQueueType()) {
            out.write("%let RPT_Rule_Type = QUEUE;"+lineEnd);
        } else if (rule.getRuleType().isVariableType()) {
            out.write("%let RPT_Rule_Type = VAR;"+lineEnd);        
        } else {
            out.write("%let RPT_Rule_Type = AUTH;"+lineEnd);
        }

        String reason = rule.getAlertReason();
        if(StringUtil.isEmptyIgnoreSpace(reason)) {
            reason = "";
        } else {
           reason = reason.trim();
        }
        // A blank or missing reason becomes an empty quoted string. Otherwise the trimmed reason
        // is cut into 60-character pieces joined by "||" inside %QCMPRES, so a 130-character
        // reason gives three pieces covering characters 0-59, 60-119 and 120-129.
        if(reason.length()==0) {
            out.write("%let RPT_Alert_Reason = '';"+lineEnd);
        } else {
            // Split long reasons into quoted 60-character pieces joined with ||.
            String sep="    ";
            out.write("%let RPT_Alert_Reason = %QCMPRES(" + lineEnd);
            for(int ii=0; ii<reason.length(); ii+=60) {
                // Whitespace is collapsed and quotes are doubled inside each piece. Because the
                // cut happens first, a word may be split across two pieces.
                String rpart = reason.substring(ii, Math.min(reason.length(), ii+60)).replaceAll("\\s+", " ").replaceAll("'","''");
                out.write("  " + sep + "'" + rpart + "'" + lineEnd);
                // The first piece is preceded by four spaces instead of " || ", which keeps the
                // quoted pieces aligned.
                sep = " || ";
            }
            out.write(");" + lineEnd);
        }
        
        AlertType alert = (AlertType)rulesService.getAlertTypeInfo(null).get(rule.getAlertTypeCode());

        out.write("%let RPT_QID = " + rule.getQueueId() + ";" + lineEnd);
        // The qStatus. and qPrty. formats turn the queue id into a status and a priority when the
        // macro runs.
        out.write("%let RPT_QStatus = %sysfunc(putc(%str(&RPT_QID ),qStatus.));"   + lineEnd);
        out.write("%let RPT_QPriority = %sysfunc(putc(%str(&RPT_QID ),qPrty.));" + lineEnd);
        // A missing alert type writes a single blank for both the code and the short name.
        out.write("%let RPT_alert_type_code = "    + (alert==null? " ": alert.getCode()) + ";" + lineEnd);
        out.write("%let RPT_alert_type_snam = "    + (alert==null? " ": alert.getShortName()) + ";" + lineEnd);
        
        out.write(lineEnd);
        // The gate is the debug level, but the message is logged at info.
        if (log.isDebugEnabled()) {
            // Log the tokenized symbols used by this rule
            log.info("UsedVariableList: "+StringUtils.toString(((RuleItemImpl)rule).getUsedVariableList()));
        }

        out.write("%Begin_Rule;"+lineEnd);
        // Rule's actual code is inserted here
        String code = rule.getCode();

        // The code is prefixed with a line break before any transformation, so it starts below
        // %Begin_Rule. A rule without code gets a placeholder comment instead.
        if (code!=null) {
            if (convertUserVarsForProduction) {
                out.write(transformUserVariablesToMacros(lineEnd+code));
            } else {
                out.write(lineEnd+code);
            }
        } else {
            out.write("/* rule has no code */"+lineEnd);
        }
        out.write(lineEnd);
        out.write(SAS_CLOSER_STATEMENT);
        out.write(lineEnd);
        out.write("%End_Rule;");
        out.write(lineEnd);
        out.write(lineEnd);
    }

    public final Builder getBuilder() {
        return builder;
    }

    public final void setBuilder(Builder builder) {
        this.builder = builder;
    }
    
    public MultiOrgService getMultOrgService() {
        return multiOrgService;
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
    
    public DataMaskingService getDataMaskingService() {
        return datamaskingService;
    }
    
    public void setDataMaskingService(DataMaskingService dataMaskingService) {
        this.datamaskingService = dataMaskingService;
    }
    
    public final void setQueueService(QueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * Returns the key exactly as it was set, which is null before setTenantMultiOrgNodeKey runs.
     */
    public String getTenantMultiOrgNodeKey() throws ServiceException{
        return tenantMultiOrgNodeKey;
    }

    public void setTenantMultiOrgNodeKey(String tenantMultiOrgNodeKey) {
        this.tenantMultiOrgNodeKey = tenantMultiOrgNodeKey;
    }
 
    /**
     * Converts user variables in SAS code into macro calls: %set(_name) becomes %SET(_name),
     * and other _x_name tokens become %G(xname). Five spaces are prepended so the lookbehind
     * has room to match at the start, and removed afterwards.
     * @throws ServiceException
     */
    public static String transformUserVariablesToMacros(String sasCode) throws ServiceException {
    	// This pass also normalizes spacing, so the name sits directly after "%SET(", which is
    	// where the fixed-width lookbehind of the second pattern looks.
    	sasCode = USER_VARIABLE_SET_PATTERN.matcher(sasCode).replaceAll("%SET($1)");
    	// For example, "x = _a_amt + t._b_qty;" becomes "x = %G(aamt) + t._b_qty;". The second
    	// name is skipped because " + t." matches the dotted lookbehind. The padding spaces are
    	// not word characters, so the replacement never changes them and substring(5) removes
    	// exactly those spaces.
    	sasCode = USER_VARIABLE_G_PATTERN.matcher("     " + sasCode).replaceAll("%G($2$4)");	 
    	return sasCode.substring(5);
    }

    /**
     * Writes the property value to the output instead of returning it. A null property name writes
     * nothing.
     */
    public void getPropertyValue(String propertyName, String propertyDefault){
        try {
            if (propertyName !=null) {
              String propertyValue = rulesService.getProperty(propertyName,propertyDefault);
              // An empty stored value is replaced by the default, but only when the default is
              // non-empty.
              if(propertyDefault != null && propertyDefault.length() > 0) {
                  if (propertyValue!=null && propertyValue.length() == 0) {
                      propertyValue  = propertyDefault;
                  }
              }
              // word wrap values longer than 24 characters
              if(propertyValue!=null && propertyValue.length() > 24){
                  propertyValue  = StringUtils.getWrappedNames(INDENTATION, Arrays.asList(propertyValue.split(" ")),LINELENGTH);
              }
              out.write(propertyValue);
              if (log.isDebugEnabled()) {
            	  log.info("property_name="+propertyName+" propertyValue="+propertyValue+" propertyDefault="+propertyDefault);
              }

            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same lookup and default rule as getPropertyValue, but the value is always passed through
     * getContinuedString and never wrapped.
     */
    public void getLongPropertyValue(String propertyName, String propertyDefault){
        try {
            if (propertyName !=null) {
              String propertyValue = rulesService.getProperty(propertyName,propertyDefault);
              if(propertyDefault != null && propertyDefault.length() > 0) {
                  if (propertyValue!=null && propertyValue.length() == 0) {
                      propertyValue  = propertyDefault;
                  }
              }
              out.write(StringUtils.getContinuedString(propertyValue));
              if (log.isDebugEnabled()) {
            	  log.info("property_name="+propertyName+" propertyValue="+propertyValue+" propertyDefault="+propertyDefault);
              }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void getBooleanPropertyValue(String propertyName){
        try {
            if (propertyName !=null) {
              boolean propertyValue = rulesService.getBooleanProperty(propertyName);
              // The boolean is written as 1 or 0.
              out.write(propertyValue?"1":"0");
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns one EXPRESSION_TEMPLATE_ID per template row, in row order. A row without that key
     * adds null, and a rule with no rows gives an empty list.
     */
    public List<Object> getTemplateIds(RuleItemImpl rule) {
        List<Object> templateIds = new ArrayList<Object>();
        if(rule.getTemplateRows()!=null) {
            for (Map<String, Object> row : rule.getTemplateRows() )     {
              templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
            }
        }
        return templateIds;
    }

}
