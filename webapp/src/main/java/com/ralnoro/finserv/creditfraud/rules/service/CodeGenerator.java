/*
 * Writes code fragments for a build into a shared output writer. The fragments are SAS statements
 * and macros for rules, rule-fired slots, message-API segment maps, formats, lengths and
 * user-variable selects, plus COBOL copybook layouts and Python-style field rows. setBuilder and
 * setOutputStream must be called before any generate method. setClientVarMap must be called before
 * the segment, missing-field, length, copybook and Python generators, which read the builder's
 * metadata and the client-variable map directly. Services are looked up lazily from the
 * application registry and cached in fields. A static initializer can load a multi-org mapping
 * file, which switches on the extra estimation key that writeRuleStatements writes.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import java.util.Collection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * <p>
 * Core code generator for the components of the build templates.
 * Each generate method writes a SAS (or COBOL / Python) code
 * fragment to the current output stream.
 * </p>
 */
public class CodeGenerator {
    /**
     * Written by writeRuleStatements on its own line after every rule's code and before %End_Rule,
     * including rules that have no code.
     */
    public static final String SAS_CLOSER_STATEMENT = "*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */";
    public static final int LINELENGTH = 72 ;   // used for line wrapping
    public static final String INDENTATION = "        ";   // 8 spaces
    
    /**
     * Platform line separator, read from the line.separator system property; every statement this
     * class writes ends with it rather than a hard-coded newline.
     */
    private String lineEnd ;  // set in constructor
    /**
     * Null until setOutputStream is called, so any generate method run before that fails with a
     * NullPointerException on its first write.
     */
    private OutputStreamWriter out; /* set in setOutputStream */
    /**
     * Protected and filled lazily by getConfigurationService; when nothing set it beforehand, the
     * registry bean named configurationService is used.
     */
    protected ConfigurationService configurationService;
    private RulesService rulesService;
    private MultiOrgService multiOrgService;
    private QueueService queueService;
    private DataMaskingService dataMaskingService;
    /**
     * Source of the deployable rules, tenant node, field and segment metadata, dictionaries and
     * build identity that the generators write; set it through setBuilder first.
     */
    private Builder builder;
    /**
     * Only read through getDAO, by generateSegmentIDVersion.
     */
    private DAO dao;
	
    
    /**
     * Declared before the static initializer below, which logs through it; static initializers run
     * in textual order, so moving this field after that block would leave it null there.
     */
    protected static final Log log = LogFactory.getLog(CodeGenerator.class);


    /*
     * Matches %set(_name) user variable assignments; the name is
     * limited to 32 characters including the leading underscore.
     */
	private static final Pattern USER_VARIABLE_SET_PATTERN = 
		Pattern.compile("%set\\s*\\(\\s*\\b(_\\w{1,31})\\b\\s*\\)",Pattern.CASE_INSENSITIVE) ;

	/* Matches _x_name user variable references that are not preceded
	 * by "%set(" or by a "xxxx." format-like prefix. The code is padded
	 * with five spaces before matching so the lookbehind can also
	 * apply at the very start of the text.
	 */
	private static final Pattern USER_VARIABLE_G_PATTERN = 
		Pattern.compile("(?<!%set\\(|....\\.)\\b(_)(\\w)(_)(\\w{1,29})\\b",Pattern.CASE_INSENSITIVE) ;

	
	private static Pattern hashPattern;
	/**
	 * Maps a multi-org node key to a comma-joined list of double-quoted values. It is filled only
	 * by the static initializer from the optional mapping file, and writeRuleStatements reads it
	 * only when useTwoPass is set.
	 */
	private static Map<String,String> multiOrgMapping = new HashMap<String, String>();
	/**
	 * Turned on only after the whole mapping file has loaded without error; while it is false,
	 * writeRuleStatements writes no RPT_Multi_Org_Node_Key_EST statement.
	 */
	private static boolean useTwoPass=false;
	static {
		// The mapping file path comes from a JVM system property; when that property is absent
		// nothing is loaded and two-pass output stays off.
		String mapFileName = System.getProperty("SASFM.twoPass.multiOrgMapFile");
		if(mapFileName != null){
			log.info("Loading multiOrgMapFile:"+mapFileName);
			try{
				Properties props = new Properties();
				props.load(new BufferedInputStream(new FileInputStream(mapFileName)));
				Set<Map.Entry<Object,Object>> entries = props.entrySet();
				// Each property becomes one map entry; the key is trimmed but otherwise kept as
				// given.
				for(Map.Entry entry:entries){
					String key=entry.getKey().toString().trim();
					String[] vals = entry.getValue().toString().split(",");
					StringBuilder sb = new StringBuilder();
					// Each comma-separated value is trimmed and wrapped in double quotes, and the
					// trailing comma is cut off below; a value A, B is stored as "A","B".
					for(String val:vals){
						sb.append("\"");sb.append(val.trim());sb.append("\",");
					}
					// An empty value still yields one entry: splitting it gives a single empty
					// string, which becomes a bare pair of double quotes.
					multiOrgMapping.put(key,sb.substring(0,sb.length()-1));
				}
				// properties loaded...
				useTwoPass=true;
			}catch(Throwable t){
				// Any failure, such as a missing file, is only logged; useTwoPass stays false, so
				// writeRuleStatements never reads the mapping.
				log.error("Could not load multiOrgMapFile.",t);
			}
		}
	}
	
	/**
	 * Maps a client field name to its UserVariable, looked up by trimmed field name. Several
	 * generators read it without a null check, so setClientVarMap must run before them.
	 */
	private Map clientVarMap;
	MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    
    public CodeGenerator() {
    	lineEnd = System.getProperty("line.separator");
    }
    
    /**
     * DAO to use for gathering required data.
     * 
     * @param dao
     *            The DAO object to use.
     */
	public void setDAO(DAO dao) {
		this.dao=dao;
	}
	public DAO getDAO() {
		return dao;
	}

    /**
     * Output stream to write code to. This is required to 
     * allow for more than one code file to be generated from
     * the same XML Template file.
     * 
     * @param out
     *            The OutputStreamWriter to use for this iteration/object.
     */
    public void setOutputStream(OutputStreamWriter out) {
        this.out = out;
    }

    /**
     * Generates the name of one element in an array.
     * 
     * @param arrayName
     *            The alias for the array element
     * @param index
     *            The index value
     * @return
     *            String representing the name of the array
     */
    public String generateArrayElementName(String arrayName, int index) {
        // Joins name and index with an underscore, so array X and index 3 give X_3; the index is
        // not range checked.
        return arrayName + "_" + index;
    }

    public void setClientVarMap(Map map) {
    	this.clientVarMap = map;
    }
 

    private void writeCommentTrailer() throws IOException {
    	// A trailer is an ordinary boxed comment line holding a single blank.
    	writeCommentLine(" ");
    }
    
    /**
     * Cuts the text to the width of blankLine and pads it on the right with blanks to that width,
     * so every banner line has the same length between its markers. This method does not escape
     * comment closers; writeRuleStatements escapes the rule name before calling it.
     */
    private void writeCommentLine(String string) throws IOException {
    	String blankLine = "                                                                 " ;
    	int currentLength = string.length() ;
    	// Longer text is truncated rather than wrapped, so anything beyond the width is lost from
    	// the banner.
    	if (currentLength > blankLine.length()) {
        	currentLength = blankLine.length() ;
    	}
    	int rightLength = blankLine.length() - currentLength ;
   		
    	out.write( "/* " + string.substring(0,currentLength) + blankLine.substring(0,rightLength) + " */" ) ; out.write( lineEnd ) ;
    	
    }
    
    /**
     * Opens the rule banner; writeRuleStatements follows it with writeCommentLine entries and
     * closes it with writeCommentTrailer.
     */
    private void writeCommentHeader() throws IOException {
    	out.write( "/*-------------------------------------------------------------------*/" ) ; out.write( lineEnd ) ;
    }
    
    private void OBSOLETE_writeCode( Writer out, String string ) throws IOException {
    	out.write( string ) ; 
    }
    
	/**
  	 * Writes the build user name into the code, as is, as a safe
  	 * directory name or as an I18N safe string, with an optional
  	 * line continuation.
  	 * 
	 * @param continuedString 
     * @throws SAXException
	 */
    public void generateBuiltByName(String type, boolean continuedString) throws SAXException {
    	// Encodes the trimmed build creator according to type. ASIS writes it unchanged, DIR
    	// passes it through the rules service's safe directory name, and I18N through its
    	// I18N-safe string with "x" as the second argument. Any other type raises a
    	// ServiceException, which is wrapped in a SAXException below.
    	String createUser = builder.getCreateUser().trim();
    	try {
    		String encodedUserName = "";
    		if (type.equals("ASIS")) {
    			encodedUserName = createUser;
    		} else if (type.equals("DIR")) {
    			encodedUserName = getRulesService().getSafeDirectoryName(createUser);
    		} else if (type.equals("I18N")) {
    			encodedUserName = getRulesService().getI18nSafeString(createUser.trim(), "x");
    		} else {
    			throw new ServiceException("Unrecognized type for generateBuildByName(type): " + type);
    		}
    		if (continuedString) {
    			out.write(StringUtils.getContinuedString(encodedUserName));
    		} else {
    			out.write(encodedUserName);
    		}
    	} catch (IOException e) {
    		log.error("IOException while writing createUser for build: " + createUser + " " + type + " " + e.getMessage());
    		e.printStackTrace();
    		throw new SAXException(e);
    	} catch (ServiceException sx) {
    		log.error("ServiceException while writing createUser for build: " + createUser + " " + type + " " + sx.getMessage());
    		sx.printStackTrace();
    		throw new SAXException(sx);
    	}
    }
    
    
  	/**
  	 * Writes build time stamp into the code. 
  	 * 
     * @throws SAXException
	 */
    public void generateBuildDate() throws SAXException {
    	// Date.toString renders the timestamp in the JVM's default time zone; a null create
    	// timestamp fails with a NullPointerException before the try block.
    	Date builtDate = builder.getCreateTimestamp();
    	try {
        	out.write(builtDate.toString());
    	} catch (IOException e) {
			throw new SAXException(e);
    	}
    }

    /**
     * Writes the Web App SAS Macros version
     * @throws SAXException 
     */
    public void generateWebAppMacroVersion() throws SAXException{
    	try {
    		// The macro version is a fixed string held in this class, not read from configuration.
    		String pkgInfo = "4.4.20181016";
    		out.write(pkgInfo);

    	} catch (IOException e) {
    		throw new SAXException(e);
    	}
    }

    /**
     * Writes the CVS build version of the core code
     * @throws SAXException 
     */
    public void generateCvsBuildVersion() throws SAXException {
    	try {  //get CVS build version from core code
    		// Only an IOException is wrapped in a SAXException here; a runtime failure from the
    		// rules service propagates unchanged.
    		String pkgInfo = getRulesService().getCvsBuildVersion();
    		out.write(pkgInfo);

    	} catch (IOException e) {
    		throw new SAXException(e);
    	}
    }

    /**
     * Writes the build number
     * @throws SAXException 
     */
    public void generateBuildNumber() throws SAXException {
    	try {
    		Integer buildNumber = builder.getBuildNumber();
    		if(buildNumber != null){
    			out.write(buildNumber.toString());
    		}else{
    			out.write("Unknown");
    		}    

    	} catch (IOException e) {
    		throw new SAXException(e);
    	}
    }

    /**
     * Writes the maximum Vnn data length in the system
     */
     public void generateVnnMaxDataLength() throws SAXException {
         try {
             // Any exception, including a null length from the rules service, is logged, printed
             // and rethrown as a SAXException.
             out.write((getRulesService()).getVnnMaxDataLength().toString());
         } catch (Exception exception) {
             log.error("Exception attempting to write max Vnn data length to deployed rules file: " + exception.getMessage());
             exception.printStackTrace();
             throw new SAXException(exception);
         }        
     }

     /**
     * Writes alert type information based on the parameter value in the deployed rules XML
     * @throws SAXException 
     */
     public void generateAlertTypes(String qName) throws SAXException {
     	// The attribute name is the third underscore-separated token of the tag name, upper-cased,
     	// so a tag named rul_alert_codes gives CODES. A tag with fewer than three tokens throws
     	// ArrayIndexOutOfBoundsException here, outside the try block.
     	String alertTypeAttribName = qName.trim().toUpperCase().split("_")[2];
         try {
         	List<String> alertTypeAttribs = new ArrayList<String>();
        	// Fetches all alert types with both filter arguments null; the values are written in
        	// the iteration order of the returned map.
        	Map<String, AlertType> alertTypeInfo = (getRulesService()).getAlertTypeInfo(null, null);
        	Iterator<AlertType> it = alertTypeInfo.values().iterator();
        	// Each branch consumes exactly one alert type through it.next(), so one attribute is
        	// collected per alert type. An unrecognized tag throws only when at least one alert
        	// type exists; with an empty map, an empty list is written.
        	while (it.hasNext()) {
				if (alertTypeAttribName.equals("CODES")) {
					alertTypeAttribs.add((it.next()).getCode());
				} else if (alertTypeAttribName.equals("SNAMS")) {
					alertTypeAttribs.add((it.next()).getShortName());
				} else if (alertTypeAttribName.equals("LNAMS")) {
					alertTypeAttribs.add((it.next()).getLongName());
				} else if (alertTypeAttribName.equals("DESCS")) {
					// Every whitespace run becomes an exclamation mark, so a description such as
					// card not present is written as the single token card!not!present.
					alertTypeAttribs.add((it.next()).getDesc().replaceAll("\\s+", "!"));
				} else if (alertTypeAttribName.equals("MKEYS")) {
					alertTypeAttribs.add((it.next()).getMessageKey());
				} else if (alertTypeAttribName.equals("PVALS")) {
					alertTypeAttribs.add((it.next()).getParentValue());
				} else if (alertTypeAttribName.equals("PTYPS")) {
					alertTypeAttribs.add((it.next()).getParentType());
				} else if (alertTypeAttribName.equals("CVALS")) {
					alertTypeAttribs.add((it.next()).getContactValue());
				} else if (alertTypeAttribName.equals("CTYPS")) {
					alertTypeAttribs.add((it.next()).getContactType());
				} else {
					throw new IllegalArgumentException("Unrecognized tag name in deployed rules XML file: " + qName);
				}
			}
         	
        	out.write(StringUtils.getWrappedNames(INDENTATION, alertTypeAttribs, LINELENGTH));
         } catch (Exception exception) {
             log.error("Exception attempting to write alert attributes for " + qName + " to deployed rules file: " + exception.getMessage());
             exception.printStackTrace();
             throw new SAXException(exception);
         }
    }

    /**
     * Writes highlight alert type information based on the deployed rules XML
     * @throws SAXException 
     */
     public void generateHighlightAlertTypeCode() throws SAXException {
         try {
             // Uses the same logging and SAXException wrapping as generateVnnMaxDataLength.
             out.write((getRulesService()).getHighlightAlertTypeCode());
         } catch (Exception exception) {
             log.error("Exception attempting to write highlight alert type code to deployed rules file: " + exception.getMessage());
             exception.printStackTrace();
             throw new SAXException(exception);
         }
     }

     /**
     * Writes Segment ID Version from the acronym of the segment
     */
     public void generateSegmentIDVersion(String acronym) throws SAXException {
    	try {
			// Reads the version through the DAO query named getSegmentIDVersionFromAcronym. A
			// write failure is only printed, and the method then returns normally.
			String id_version = (getDAO()).get("getSegmentIDVersionFromAcronym", acronym, String.class);
			out.write(id_version);
    	} catch (IOException e) {
			e.printStackTrace();
    	}
     }
    
    /**
     * Writes the Job "Header" code supplied by the builder.
     */
    public void generateJobHeaderCode() {
    	try {
    		// A line separator comes first so the header code starts on a fresh line. IOException
    		// and ServiceException are both printed and swallowed, and whatever was already
    		// written stays in the output.
    		out.write( lineEnd ) ;
    		out.write( builder.getJobHeaderCode() ) ;   		
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (ServiceException e) {
    		e.printStackTrace();
    	} 	
    }
    
    /**
     * Writes the Job "Trailer" code supplied by the builder.
     */
    public void generateJobTrailerCode() {
    	try {
    		// Handled like generateJobHeaderCode, but with the builder's trailer code.
    		out.write( lineEnd ) ;
    		out.write( builder.getJobTrailerCode() ) ;   		
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (ServiceException e) {
    		e.printStackTrace();
    	} 	
    }
    
    /***
     * Writes the rule fired variable of a historical rule for
     * generateRuleFiredVarStmt.
     * 
     * @param rule RuleItem to get information from
     * @param buildId optional buildId (null for non-historical rules)
     * @param slot slot id to assign this rule fired variable to
     * @throws IOException  if there is an issue writing the generated string to the file
     * @throws ServiceException when an underlying object fails
     */
    private void writeRuleFiredVarStatement( RuleItem rule, Integer buildId, int slot ) throws IOException, ServiceException {
		String buildIdStr;
		if( buildId!=null ){	
			buildIdStr = buildId+"_";
		}else{
			buildIdStr = "null";
		}
		// The name joins the rules service's system-of-record id, the build id and the base rule
		// id. With id ABC, build 12 and rule 345 it is RPT_RuleFired_ABC_12_345, which is assigned
		// the given slot number.
		String SOR = getRulesService().getSystemOfRecordID();
		String varName = "RPT_RuleFired_"+SOR+"_"+buildIdStr+rule.getBaseRuleId();

		out.write("   Length "+varName+" 8;");out.write(lineEnd);
		out.write("   "+varName+" = "+slot+";");out.write(lineEnd);
		out.write(lineEnd);
	}
    
	/**
     * Writes the rule fired variables for missing rule dependencies,
     * historical rules and all deployable rules, followed by the
     * RUL_Rule_IDs_ lists of the rules per type and workflow state.
     * 
     * @throws ServiceException 
     */
    public void generateRuleFiredVarStmt( RuleType ruleType ) throws ServiceException  {
    	// Takes the deployable rules without a rule type argument, while the historical rules
    	// below are taken for the given ruleType.
    	List<RuleItemImpl> deployableRules = builder.getDeployableRulesInExecutionOrder();
    	String SOR = getRulesService().getSystemOfRecordID().trim();

    	try {
    		//Generate missing rule fired variables if any
    		Map<String, RuleItemImpl> requiredRules = new HashMap<String, RuleItemImpl>();
    		// A null list is iterated as an empty one, so no keys are added.
    		for(RuleItemImpl rule:(deployableRules != null ? deployableRules : new ArrayList<RuleItemImpl>())) {
    			// Each key joins the base rule id with the workflow state text, so rule 123 in
    			// Production gives 123Production; a later rule with the same id and state replaces
    			// the earlier entry.
    			String key = rule.getBaseRuleId().toString()+rule.getWorkflowState();
    			requiredRules.put(key, rule);
    		}

    		// Now check for missing rule dependency
    		for (RuleItemImpl rule : (deployableRules != null ? deployableRules : new ArrayList<RuleItemImpl>())) {
    			Set<RuleDependencyImpl> ruleDependencies=rule.getRuleDependencies();
    			// For each dependency, a missing Production copy gets a _0 variable set to
    			// missing, and a missing Testing copy gets a _1 variable. These suffixes match
    			// those that writeRuleFiredVarStatement gives to non-testing and testing rules. A
    			// dependency shared by several rules is written once per depending rule.
    			for(RuleDependency dependency : ruleDependencies) {
    				String varName = "RPT_RuleFired_"+SOR+"_"+dependency.getBaseRuleId();
    				// Find Prod rule
    				String key = dependency.getBaseRuleId().toString()+"Production";
    				RuleItemImpl foundProdRule = requiredRules.get(key);
    				if( foundProdRule == null ) {
    					out.write(lineEnd);
    					out.write("Length    "+varName+"_0"+" 8;");
    					out.write(lineEnd);
    					out.write("Call missing("+varName+"_0"+");");
    					out.write(lineEnd);
    				}

    				// Find Test rule
    				key = dependency.getBaseRuleId().toString()+"Testing";
    				RuleItemImpl foundOnTestRule = requiredRules.get(key);
    				if( foundOnTestRule == null ) {
    					out.write(lineEnd);
    					out.write("Length    "+varName+"_1"+" 8;");
    					out.write(lineEnd);
    					out.write("Call missing("+varName+"_1"+");");
    					out.write(lineEnd);
    				}
    			}
    		}
    		
    		// historical rule fired variables
    		List<BuildItem> buildItems = builder.getHistoricalRules(ruleType);
    		// Historical rules are written before the current ones, each with its own build id and
    		// recorded slot id in the name.
    		if( buildItems!=null ){
    			out.write(lineEnd);
    			for( BuildItem buildItem : buildItems ){
    				writeRuleFiredVarStatement(buildItem.getRule(), buildItem.getBuildId(), buildItem.getRuleSlotId());
    			}
    		}

    		// generate rule fired variable for all currently deployable rules
    		if( deployableRules!=null ){
    			Iterator it = deployableRules.iterator();
    			if( it.hasNext() ){ out.write( lineEnd ); }
    			while (it.hasNext()) {
    				RuleItemImpl rule = (RuleItemImpl)it.next();
    				writeRuleFiredVarStatement(rule);
    			}

    			/*
    			 * Produce rule id lists per rule type and workflow state
    			 * (production and testing only).
    			 */
    			HashMap<String,List<Integer>> categorizedRuleIds = new HashMap<String,List<Integer>>();
    			// Lists only Production and Testing rules and skips other states. Each rule is
    			// filed under its kind and state: a variable rule in Testing goes under Var_TEST,
    			// and a rule that is neither variable nor auth type counts as Queue.
    			for( RuleItemImpl rule : deployableRules ){
    				String state = rule.getWorkflowState();
    				if ("Production".equals(state)){
    					state = "PROD";
    				}else if ("Testing".equals(state)){
    					state = "TEST";
    				}else{
    					continue;
    				}
    			
    				String typeState = 
    						(rule.getRuleType().isVariableType() ? "Var" : (rule.getRuleType().isAuthType() ? "Auth" : "Queue" ))
    						+ "_" + state;

    				// A key's list is created on first use and then filled in deployable execution
    				// order.
    				List<Integer> ruleIds = categorizedRuleIds.get(typeState);
    				if( ruleIds==null ){ categorizedRuleIds.put(typeState, ruleIds=new ArrayList<Integer>());	}
    				categorizedRuleIds.get(typeState).add(rule.getBaseRuleId());
    			}

    			// The %let names end with the trimmed tenant multi-org key. With key ABC and an
    			// auth production rule, the statement is %let
    			// RUL_Rule_IDs_Auth_PROD_ABC=%cmpres(...). HashMap iteration leaves the order of
    			// these statements unspecified.
    			String morgRoot = getTenantMultiOrgNodeKey().trim();
    			// build %let variables to hold the dictionaries...
    			for( String typeState:categorizedRuleIds.keySet() ){
    				out.write(lineEnd);
    				out.write("%let RUL_Rule_IDs_" + typeState + "_" + morgRoot + "=%cmpres(");
    				out.write( StringUtils.getWrappedNames( INDENTATION, categorizedRuleIds.get(typeState), LINELENGTH ) + ");" ) ;
    			}
    		}
    	} catch (IOException e) {
    		// Write failures reach the caller as a plain ServiceException.
    		throw new ServiceException();
    	}
    }

    /**
     * private utility method for generateRuleFiredVarStmt to write out 
     * the rule fired variable of one deployable rule.
     *
     * @param rule RuleItem to generate rule fired variable for
     * @throws IOException for sas code file i/o exceptions
     * @throws ServiceException if any underlying objects go awry
     */
    private void writeRuleFiredVarStatement( RuleItem rule) throws IOException, ServiceException {
   		RuleFiredSlot ruleFiredSlot = null;
   		try {
   			// A failure to fetch the slot is logged and treated like a missing slot, so the else
   			// branch below writes a missing value and error lines instead of stopping the build.
   			ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
   		} catch (Exception e) {
   			log.error(e.getMessage() + " exception attempting to get slot for rule: " + rule);
   			e.printStackTrace();
   		}
   		// The name uses the tenant multi-org key and ends in _1 for a Testing rule and _0
   		// otherwise, so tenant ABC and rule 345 in Production give RPT_RuleFired_ABC_345_0.
   		String SOR = getTenantMultiOrgNodeKey().trim();
   		String varName = "   RPT_RuleFired_"+SOR+"_"+rule.getBaseRuleId() + "_" + ((rule.getWorkflow() == Workflow.TESTING) ? "1" : "0" );
   		out.write("   Length "+varName+" 8;");out.write(lineEnd);

   		// A slot number is assigned only when the slot and its id exist and the rule is in
   		// Production, Testing or Coding. In any other case the variable is set to missing and %put
   		// ERROR lines name the rule, slot, workflow and tenant node in the job log.
   		if( ruleFiredSlot!=null
   				&&
   				ruleFiredSlot.getId()!=null
   				&&
   				(rule.getWorkflow()==Workflow.PRODUCTION || rule.getWorkflow() == Workflow.TESTING || rule.getWorkflow() == Workflow.CODING) ){
   			out.write("   "+varName+" = "+ruleFiredSlot.getId()+";");
   		}else{
   			out.write("   "+varName+" = "+".;");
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
     * Writes the wrapped list of deployable rule ids.
     *
     * @param ruleType -- rule types, one of RuleType.VAR | AUTH | QUEUE to generate for or all.
     */
    public void generateRuleIdList(RuleType ruleType) {
    	List ruleIds = getRuleIdList(ruleType);
    	try {
			// More than one id is written with indentation; a single id, or none, is written
			// without it, so a lone id sits directly after the preceding template text.
			if(ruleIds.size()>1) {out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));}
			else              {out.write( StringUtils.getWrappedNames("", ruleIds, LINELENGTH));}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns base rule ids in the builder's execution order for ruleType. A ServiceException is
     * printed and the ids collected before it are returned, so the result is never null.
     */
    public List getRuleIdList(RuleType ruleType) {
		List ruleIds = new ArrayList();
		try {
			List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
			
			
			if( deployableRules!=null ){
				Iterator it = deployableRules.iterator();
				while (it.hasNext()) {
					RuleItemImpl rule = (RuleItemImpl)it.next();
					ruleIds.add( rule.getBaseRuleId() );
				}
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return ruleIds;
    }

    /**
	 * Generate RuleID list for Interesting rules or any other specified list.
	 * Supported types include "INTERESTING" for interesting rules
	 */
    public void generateRuleIdList(String ruleListType) {
		try {
			// Handles only the INTERESTING list type, compared without case, reading ids from the
			// builder parameter InterestingRules; any other value writes nothing.
			if (ruleListType.equalsIgnoreCase("INTERESTING")) {
				List ruleIds = builder.getParmValues("InterestingRules");
				if(ruleIds.size()>1) {out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds, LINELENGTH));}
				else              {out.write( StringUtils.getWrappedNames("", ruleIds, LINELENGTH));}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

    /**
     * Generates Rule Id Count for each rule
     * @param ruleType
     */
    public void generateRuleIdCount(RuleType ruleType) {
    	List ruleIds = getRuleIdList(ruleType);
    	try {
    		// The count comes from getRuleIdList(ruleType), but a null ruleType always writes 0
    		// whatever that list holds.
    		if (ruleType != null) {
    			out.write( Integer.toString(ruleIds.size()));
    		} else {
    			out.write(Integer.toString(0));
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * generateRuleInfoStmt write out XMS_DEFINE_RULE statements for 
     * each deployable rule. The action of these statements is based on different,
     * basically one-time-executed $ variables. In a production run, then,
     * most of this code is a No-Op. 
     */
    public void generateRuleInfoStmt( RuleType ruleType ) {
    	try {
    		// Rules are visited in the builder's execution order for ruleType; a null list writes
    		// nothing, and any failure is printed and swallowed.
    		List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
    		if( deployableRules!=null ){
    			Iterator it = deployableRules.iterator();
    			if( it.hasNext() ){ out.write( lineEnd ); }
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
     * private utility method for generateRuleInfoStmt to write out test definition
     * and slot number
     *
     * @param rule RuleItem to generate rule info variable for
     * @throws IOException for sas code file i/o exceptions
     * @throws ServiceException if any underlying objects fails
     */
    private void writeRuleInfoStatement(RuleItemImpl rule) throws IOException, ServiceException {
   		RuleFiredSlot ruleFiredSlot = null;
   		try {
   			// As in writeRuleFiredVarStatement, a failed slot lookup is logged and treated as no
   			// slot, which here means nothing is written for the rule.
   			ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
   		} catch (Exception e) {
   			log.error(e.getMessage() + " exception attempting to get rule slot for rule: " + rule);
   			e.printStackTrace();
   		}
   		
   		//Write rule metadata variables only for valid rule slots 
   		RuleType ruleType = rule.getRuleType();
  		// Only Production rules with a slot id get an %XMS_DEFINE_RULE call; Testing and Coding
  		// rules, and rules without a slot, produce no output here.
  		if( ruleFiredSlot!=null && ruleFiredSlot.getId()!=null && (rule.getWorkflow()==Workflow.PRODUCTION)){
	   		String SOR = getTenantMultiOrgNodeKey().trim();
	   		// The first line holds the quoted tenant key, base rule id, slot id and the quoted
	   		// rule kind (VAR, AUTH, QUEUE or a blank). The name and the two timestamps follow on
	   		// their own lines, and the call closes after the last timestamp.
	   		String varText = "   %XMS_DEFINE_RULE("+"\""+SOR+"\","+rule.getBaseRuleId()+","+ruleFiredSlot.getId();
	   		if (ruleType.isVariableType()) {
	   			varText += ",\"VAR\",";
	   		} else if (ruleType.isAuthType()) {
	   			varText += ",\"AUTH\",";
	   		} else if (ruleType.isQueueType()) {
	   			varText += ",\"QUEUE\",";
	   		} else {
	   			varText += ",\" \",";
	   		}
	   		out.write(varText);
	   		out.write(lineEnd);
	   		
	   		// write rule name
			varText = getRulesService().getI18nSafeString(rule.getName(), " ").trim() ;
			// Embedded single quotes are doubled for a quoted SAS string, so Bob's rule becomes
			// 'Bob''s rule',. If that form exceeds 80 characters, counting quotes and the trailing
			// comma, each quote is replaced by a question mark instead; the result is then exactly
			// the name length plus three.
			String escapedText = "'" + varText.replaceAll("'", "''") + "',";
			if (escapedText.length() <= 80) {
				varText = escapedText;
			} else {
				varText = "'" + varText.replaceAll("'", "?") + "',";
			}
			out.write (varText);
			out.write (lineEnd);
			
			// last write create and last update time
			SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmss");
			// Each timestamp becomes twelve digits with no separators: two each for month, day,
			// year, hour in 24-hour form, minute and second.
			varText = "'" + sdf.format(rule.getCreateTimestamp()) + "',";
			varText += "'" + sdf.format(rule.getLastUpdateTimestamp()) + "');";
			out.write (varText);
			out.write (lineEnd);
	   		
   		}
    }
    
    /**
     * Generates SAS code block for given parameter values
     * @param parmType String parameter type
     */
    public void generateParmValues(String parmType) {
    	try {
    		List parmWords = builder.getParmValues(parmType);
    		// Values for parmType come from the builder and follow the same indentation rule as
    		// generateRuleIdList: indentation is used only when there is more than one value.
    		if(parmWords.size()>1) {out.write(StringUtils.getWrappedNames(INDENTATION, parmWords, LINELENGTH));}
    		else              {out.write( StringUtils.getWrappedNames("", parmWords, LINELENGTH));}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (ServiceException e) {
    		e.printStackTrace();
    	}
    	
    }


    /**
     *  Outputs formatted dictionary entries for processing by the
     *  searching routines of the generated code.
     *
     *  Currently handled dictionary values:
     *    Models
     *    Multi-Org Nodes
     *    BatchKeys
     *    BatchHeaderTrailerExpressions
     *    Msg API (MessageApiPrimary, Model, MessageApiSegment, MessageApiField)
     * @throws IOException for sas code file i/o exceptions
     * @throws ServiceException if any underlying objects go awry
     */
     public void generateDictionary(String dictionaryType)
     throws ServiceException, IOException
     {
         List<String> dictionaryEntries = null;
         
         // get the dictionary entry you were asked for
         if (dictionaryType.compareToIgnoreCase("Models") == 0) {
             dictionaryEntries = builder.getModelsDictionary();
         } else if (dictionaryType.compareToIgnoreCase("MultiOrgNodes") == 0) {
             dictionaryEntries = builder.getMultiOrgDictionary();
         } else if (dictionaryType.compareToIgnoreCase("BatchKeys") == 0) {
             dictionaryEntries = getRulesService().getBatchKeysWrapped();
         } else if (dictionaryType.compareToIgnoreCase("BatchHeaderTrailerExpressions") == 0) {
             dictionaryEntries = getRulesService().getBatchHeaderTrailerExpressions();
         } else { // catch messageApi dictionary entries here
             dictionaryEntries = builder.getMessageApiDictionary(dictionaryType);
         }

         // write the dictionary entries out
         Iterator it = dictionaryEntries.iterator();
         while (it.hasNext()) {
             out.write((String) it.next());
         }
     }

     /**
      * generate data masking formats per element
      * @throws ServiceException
      * @throws IOException
      */
     public void generateDataMaskingFormatStmts() throws ServiceException, IOException{
    	 DataMasking dataMask = null;        
    	 List <DataMasking>datamaskingList = getDataMaskingService().getDataMaskingList();
    	 Iterator itr = datamaskingList.iterator();
    	 while(itr.hasNext()){
    		 dataMask = (DataMasking)itr.next();
    		 out.write(lineEnd);
    		 // Every masking type gets a %global declaration, even with option NONE, so the macro
    		 // variable exists but stays unset. Any other option yields %let
    		 // RPT_PII_<type>_FORMAT= $Data<option>;, so option X gives $DataX.
    		 out.write("%global RPT_PII_"+dataMask.getMaskingType()+"_FORMAT;"+lineEnd);
    		 if(dataMask.getMaskingOption().equals("NONE")){
    			continue; 
    		 }
    		 out.write("%let RPT_PII_"+dataMask.getMaskingType()+"_FORMAT= "+"$Data"+dataMask.getMaskingOption()+";"+lineEnd);

    	 }
     }
     /**
     * msg_api_version() outputs the Message API version for 
     * use in the report
     */
    public void msg_api_version() {
    	String root = getRulesService().getMessageApiVersion();
    	try {
    		// A write failure is only printed, and nothing more is written.
    		out.write(root);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    
    
    /**
     * Writes the SystemOfRecordID: the shorter of the multi-org hierarchy
     * root key and the tenant root multi-org key.
     * @throws ServiceException
     */
    public void generateSystemOfRecordID() throws ServiceException {
    	// Picks the shorter key. The trimmed hierarchy root key is replaced by the tenant key only
    	// when the tenant key is strictly shorter: root ROOT and tenant AB write AB, while keys of
    	// equal length keep the root.
    	String root = getMultiOrgService().getMultiOrgHierarchyRoot().getKey().trim();
    	if( getTenantMultiOrgNodeKey().length() < root.trim().length() ){ root = getTenantMultiOrgNodeKey(); }
    	
    	// we have the key, now output the SystemOfRecordID value
    	try {
			out.write(root);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    

    public void generateTenantRootMultiOrgNodeKey() throws ServiceException {
    	String root = builder.getTenantRootMultiOrgNode().getKey().trim();
    	
    	// we have the key, now output it
    	try {
			out.write(root);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void generateTenantRootMultiOrgId() throws ServiceException {
    	Object rootId = builder.getTenantRootMultiOrgNode().getId();

    	// we have the key, now output the value
    	try {
			// A null id writes nothing rather than the text null.
			out.write( (rootId==null? "" : rootId.toString()) );
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    

    /**
     * Generates Rule Execution code -- the body of one of the standard rule execution interfaces. 
     * @param ruleType optional -- rule running order to render code for, default is all  
     * @param convertUserVarsForProduction whether user variables are converted to macros
     */
	public void generateRuleExecutionCode( RuleType ruleType, boolean convertUserVarsForProduction) {
		FileOutputStream outfileStream = null;
		try {
			// Rules come in the builder's execution order for ruleType, and a null list writes
			// nothing.
			List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
			if( deployableRules!=null ){
				Iterator it = deployableRules.iterator();
				if( it.hasNext() ){ out.write( lineEnd ); }
				while (it.hasNext()) {
					RuleItem rule = (RuleItemImpl)it.next();
					writeRuleStatements(rule, convertUserVarsForProduction);
					// A rule is marked built only after its statements are written. An IOException
					// or ServiceException ends the loop, leaving later rules neither written nor
					// marked, and is rethrown wrapped in a RuntimeException.
					builder.hasBeenBuilt(rule);
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (ServiceException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			try{
				if( outfileStream!=null ) outfileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}
	
	public void generateRuleExecutionCode( RuleType ruleType ) {
		// By default, user variables are converted into macros.
		generateRuleExecutionCode(ruleType, true);
	}

	/* 
	 * Outputs SAS code that sets an error return code when the
	 * multi-org version of the transaction does not match the
	 * multi-org version of this environment.
	 */
	
	public void generateMultiOrgVersionCheck() {
		try {
			String propertyValue = getRulesService().getProperty("on_multiorg_version_mismatch");
			// Writes nothing for stub builds or when on_multiorg_version_mismatch is anything
			// other than ERROR in some case. Otherwise the environment's multiorg_version is
			// embedded as a literal for the comparison at run time.
			if (!builder.isStubFile() && propertyValue.compareToIgnoreCase("ERROR") == 0) {
				propertyValue = getRulesService().getProperty("multiorg_version");
				out.write("do;" + lineEnd);				
				out.write("   RPT_Multi_Org_Version=\"" + propertyValue + "\";" + lineEnd);				
				out.write("   if (SMH_Multi_Org_Version NE RPT_Multi_Org_Version) then " + lineEnd);	
				out.write("      RPT_RC = 1027;" + lineEnd);
				out.write("end;" + lineEnd);
			}
		} catch (ServiceException serviceException) {
			serviceException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}		
	}




    /**
     * Writes one rule's whole block. It starts with the separator macro and comment banner, then
     * %global and %let setup of rule id, version, time limit, multi-org key, dependencies,
     * components, slot index, template ids, test mode, type, alert reason and queue values. The
     * rule code follows between %Begin_Rule and %End_Rule. IOException and ServiceException
     * propagate to generateRuleExecutionCode.
     */
    private void writeRuleStatements( RuleItem rule, boolean convertUserVarsForProduction ) throws IOException, ServiceException {

    	// Properties
    	String ruleName = getRulesService().getI18nSafeString(rule.getName(), " ");

    	// The prefix is T for Testing and R otherwise, followed by the base rule id padded to
    	// seven digits. Rule 42 in Testing gives T0000042, and with tenant key ABC the rule prefix
    	// becomes T0000042ABC_. Ids with more than seven digits are written in full.
    	DecimalFormat myPrefixFormatter;
    	if ("Testing".equals(rule.getWorkflow().getState()) ){
    		myPrefixFormatter = new DecimalFormat("T0000000");
    	}else{
    		myPrefixFormatter = new DecimalFormat("R0000000");	
    	}
    	String prefix = myPrefixFormatter.format(rule.getBaseRuleId());
    	String morg = getTenantMultiOrgNodeKey().trim();
    	
    	String rulePrefix = prefix + morg + "_";

    	out.write("%RUL_RULE_SEPARATOR(" + rulePrefix + ");") ;
    	out.write( lineEnd );
    	
    	writeCommentHeader() ;
    	// Each comment closer in the rule name becomes *|, so the name cannot end the banner
    	// comment early.
    	writeCommentLine( "Rule:    " + ruleName.replaceAll("\\*/", "*|") ) ;
    	writeCommentLine( "Rule ID: " + rule.getBaseRuleId() + "." + rule.getVersion() );
    	writeCommentLine( "Type:    " + rule.getRuleType().toString() );
    	String alertTypeCode = rule.getAlertTypeCode() ;
		// A blank alert code adds no banner line, and an unknown code is described as unrecognized
		// rather than causing a failure.
		if (!StringUtil.isEmptyIgnoreSpace(alertTypeCode)) {
			AlertType alertTypeInfo = getRulesService().getAlertTypeInfo(null, null).get(alertTypeCode);
			String alertTypeDesc = (alertTypeInfo == null) ?
					"Unrecognized alert type " + alertTypeCode :
					alertTypeInfo.getDesc();
			writeCommentLine( "Alert " +alertTypeCode + ": " + getRulesService().getI18nSafeString(alertTypeDesc, " ") );
		}
    	// The execution order type is turned into its name through
    	// RuleItemImpl.RuleExecutionOrderType, and the priority is appended only when set, as in
    	// Order: <name>, Priority 5.
    	writeCommentLine( "Order:   " + RuleItemImpl.RuleExecutionOrderType.valueOf( rule.getExecutionOrderType().intValue() ).getName() + ((rule.getExecutionOrderPriority()!=null) ? ", Priority " + rule.getExecutionOrderPriority() : "" ));
    	
    	// Matches the rule's workflow to the known workflows by state text and writes a Mode line
    	// for each match.
    	Workflow[] workflows = Workflow.getAllWorkflows();
    	for ( int i=0; i < workflows.length; i++ ) {
    		if ( rule.getWorkflow().getState().equals( workflows[i].getState() ) ) {
	    		writeCommentLine( "Mode:    " + workflows[i].toString() );
    		}
    	}
    	writeCommentTrailer();

    	// now write out rule code blob with appropriate quotes and rule id stuff
    	out.write("%global RPT_Rule_ID RPT_Rule_Version RPT_Multi_Org_Node_Key RPT_Test_Mode ;");out.write(lineEnd);
    	out.write("%global RPT_Dependencies Rule RPT_Component_Fields RPT_Rule_Type;");out.write(lineEnd);

    	// The rule id and version are each written twice: as macro variables through %let and as
    	// data step assignments.
    	out.write("%let RPT_Rule_ID = " + rule.getBaseRuleId() + ";");out.write(lineEnd);
    	out.write("RPT_Rule_ID = " + rule.getBaseRuleId() + ";");out.write(lineEnd);		

    	out.write("%let RPT_Rule_Version = " + rule.getVersion() + ";");out.write(lineEnd);
    	out.write("RPT_Rule_Version = " + rule.getVersion() + ";");out.write(lineEnd);			

    	// Handle the RPT_Max_ElapTime_Rule variable.
    	Double timeLimit = null;
    	// NOTE:  The RPT_Max_ElapTime_Rule variable expects the time to be in seconds,
    	// while the configured limit is in microseconds, hence the division by 1E+6.
    	if( rule.getOperationalTimeLimit()!=null ){
    		// For example, a configured limit of 2500000 gives 2.5.
    		timeLimit = (double)(rule.getOperationalTimeLimit().intValue())/1e6;
    	}else{
    		// Without a rule-specific limit, the system property rule_time_limit is used; when
    		// neither is set, the %let below is written with an empty value.
    		Integer ruleTimeLimit = getConfigurationService().getSystemPropertyValueAsInteger("rule_time_limit"); 
    		if ( ruleTimeLimit != null) timeLimit = (double)(ruleTimeLimit.intValue())/1e6 ;
    	}
    	out.write("%global RPT_Max_ElapTime_Rule;");out.write(lineEnd);
    	String ruleTimeLimitStr="";
    	if( timeLimit!=null ){ ruleTimeLimitStr += timeLimit.toString() ; }
    	out.write("%let RPT_Max_ElapTime_Rule = " + ruleTimeLimitStr + ";" );out.write(lineEnd);

    	MultiOrgNode multiOrgNode = rule.getMultiOrgNode();
    	// Rules without a multi-org node get key A. With two-pass mode on, an _EST variable is
    	// also written, holding the mapped quoted list for the key, or the key itself in double
    	// quotes when it is unmapped; node ORG7 with no mapping gives "ORG7".
    	if( multiOrgNode==null ){
    		out.write("%let RPT_Multi_Org_Node_Key =A;");
			if(useTwoPass){
				out.write(lineEnd);
				out.write("%let RPT_Multi_Org_Node_Key_EST =\"A\";");
			}
    	}else{			
    		String mo = multiOrgNode.getKey().trim();
    		out.write("%let RPT_Multi_Org_Node_Key = " + mo + ";");
			if(useTwoPass){
				out.write(lineEnd);
				String mapping = multiOrgMapping.get(mo);
				mapping = mapping == null ? "\""+mo+"\"":mapping;
				out.write("%let RPT_Multi_Org_Node_Key_EST = "+mapping+";");
			}
    	}
    	out.write(lineEnd);

    	out.write("%let RPT_Dependencies = " + StringUtils.getWrappedNames(INDENTATION, rule.getRuleDependenciesAsIds(), LINELENGTH) + ";");out.write(lineEnd);
    	out.write("%let RULE = " + rulePrefix + ";");out.write(lineEnd);

     	// RPT_Component_Fields and RPT_Component_n
    	List ruleComponents=rule.getComponents();
    	// Groups components by trimmed field name, skipping names in
    	// Component.NON_FILTERWORTHY_COMPONENT_FIELDS. Values are trimmed, and duplicate values
    	// stay in the list.
    	Map<String,List<String>> componentFields = new HashMap<String,List<String>>();
    	for( Component component:(List<Component>)ruleComponents ){
    		if( Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(component.getComponentFieldName()) ){ continue; }
    		List<String> comps = componentFields.get(component.getComponentFieldName().trim());
    		if( comps==null ){
    			componentFields.put(component.getComponentFieldName().trim(),(comps=new ArrayList<String>()));
    		}
    		comps.add(component.getComponentValue().trim());
    	}

 		// write out RPT_Component_Fields w/ names of components for this rule
  		out.write("%let RPT_Component_Fields = " + StringUtils.getWrappedNames(INDENTATION, new ArrayList<String>(componentFields.keySet()), LINELENGTH) + ";");out.write(lineEnd);
  		// RPT_Component_1, _2 and so on follow the same keySet iteration that produced
  		// RPT_Component_Fields, so the n-th variable holds the values of the n-th field name. The
  		// map is not changed between the two loops, which keeps both orders equal.
  		int i=1;
  		for( String compType:componentFields.keySet() ){
	  		out.write("%global RPT_Component_"+(i)+";"+lineEnd);
	  		out.write("%let    RPT_Component_"+(i)+" = " + StringUtils.getWrappedNames(INDENTATION, componentFields.get(compType), LINELENGTH) + ";");out.write(lineEnd);
	  		i++;
 		}
  		
  		// Now handle the RPT_RRF_Index variable.
  		RuleFiredSlot ruleFiredSlot = rule.getRuleFiredSlot(builder.getTenantRootMultiOrgNode().getId());
   		if( ruleFiredSlot!=null
   				&&
   				ruleFiredSlot.getId()!=null
   				&&
   				(rule.getWorkflow()==Workflow.PRODUCTION || rule.getWorkflow() == Workflow.TESTING || rule.getWorkflow() == Workflow.CODING) ){
   		   		    		
    		out.write("%let RPT_RRF_Index = " + ruleFiredSlot.getId().intValue() + ";");    		
    	}else{
    		out.write("%let RPT_RRF_Index = .;");
    	}
    	out.write(lineEnd);

    	// RPT_Template_Index always starts at 0, and RPT_Template_IDs lists the expression
    	// template ids returned by getTemplateIds.
    	out.write("%global RPT_Template_Index;"+lineEnd);
    	out.write("%let    RPT_Template_Index = 0;"+lineEnd);
    	// Now handle the RPT_Template_IDs variable. 
    	out.write("%global RPT_Template_IDs;"+lineEnd);
    	out.write("%let    RPT_Template_IDs = " + StringUtils.getWrappedNames(INDENTATION, getTemplateIds((RuleItemImpl)rule), LINELENGTH) + ";");out.write(lineEnd);

    	// Tell the rule that it is running under test if it is marked to do so.
    	out.write("%let RPT_Test_Mode = ");
    	if (rule.getWorkflow() == Workflow.TESTING) {   		
    		out.write("1");
    	} else {
    		out.write("0");
    	}
    	out.write(";  %* This is ignored in estimation;");out.write(lineEnd);
		
		// write the rule type descriptor
		if (rule.getRuleType().isQueueType()) {
			out.write("%let RPT_Rule_Type = QUEUE;"+lineEnd);
		}
		else if (rule.getRuleType().isVariableType()) {
			out.write("%let RPT_Rule_Type = VAR;"+lineEnd);
		}
		else {
			out.write("%let RPT_Rule_Type = AUTH;"+lineEnd);
		}
		// A blank reason gives an empty quoted string. Otherwise the trimmed reason is cut into
		// 60-character pieces before whitespace is collapsed and quotes doubled. A 130-character
		// reason yields pieces of 60, 60 and 10 characters; the first is led by four blanks and
		// the rest by ||.
		String reason = rule.getAlertReason();
		if( StringUtil.isEmptyIgnoreSpace(reason) ){ reason=""; }
		else{ reason = reason.trim(); }
		
		if( reason.length()==0 ){
			out.write("%let RPT_Alert_Reason = '';" + lineEnd);
		}else{
			// the reason is written in quoted 60 character pieces
			String sep = "    ";
			out.write("%let RPT_Alert_Reason = %QCMPRES(" + lineEnd);
			for( int ii=0; ii<reason.length(); ii+=60 ){
				String rpart = reason.substring(ii, Math.min(reason.length(),ii+60) ).replaceAll("\\s+", " ").replaceAll("'","''");
				out.write("  "+sep+"'"+rpart+"'" + lineEnd );
				sep=" || ";
			}
			out.write( ");" + lineEnd );
		}
		// The alert type is looked up again for the queue block; an unknown or blank code writes a
		// single blank for both the code and the short name.
		AlertType alert = getRulesService().getAlertTypeInfo(null, null).get(rule.getAlertTypeCode());
		out.write("%let RPT_QID = " + rule.getQueueId() + ";" + lineEnd);
		// Queue status and priority are derived at macro time by applying the qStatus. and qPrty.
		// formats to the queue id.
		out.write("%let RPT_QStatus = %sysfunc(putc(%str(&RPT_QID ),qStatus.));" + lineEnd);
		out.write("%let RPT_QPriority = %sysfunc(putc(%str(&RPT_QID ),qPrty.));" + lineEnd);
		out.write("%let RPT_alert_type_code = " + ((alert==null) ? " " : alert.getCode()) + ";" + lineEnd);
		out.write("%let RPT_alert_type_snam = " + ((alert==null) ? " " : alert.getShortName()) + ";" + lineEnd);
	
		out.write(lineEnd);
    	//Generate the macrocall start and the macrocall end

		if( log.isDebugEnabled() ){ log.info("UsedVariableList: "+StringUtils.toString(((RuleItemImpl)rule).getUsedVariableList()) ); }
    	
		out.write("%Begin_Rule;"+lineEnd) ;
		String code = rule.getCode();
		if( code!=null ){
			if(convertUserVarsForProduction){
				// A line separator is prefixed before any conversion, so the rule code always
				// starts on the line after %Begin_Rule.
				out.write(transformUserVariablesToMacros(lineEnd + code));
			}else{
				out.write(lineEnd + code);
			}
		}else{
			out.write("/* rule has no code */"+lineEnd);
		}
		out.write(lineEnd) ;
		out.write(SAS_CLOSER_STATEMENT) ;
		out.write( lineEnd );
		out.write("%End_Rule;");
		out.write( lineEnd );
		out.write( lineEnd );
  }

	public final Builder getBuilder() {
		return builder;
	}

	public final void setBuilder(Builder builder) {
		this.builder = builder;
	}
	
    public String getTenantMultiOrgNodeKey() throws ServiceException {
    	// Asks the builder again on every call rather than caching the key; many variable names in
    	// the generated code end with this trimmed value.
    	return builder.getTenantRootMultiOrgNode().getKey().trim();
    }

    // converts b2b user variables into macros during the rules build
	public static String transformUserVariablesToMacros( String sasCode ) throws ServiceException{

		// First pass: %set( _name ) in any case, with optional blanks, becomes %SET(_name), so
		// %set( _c_total ) becomes %SET(_c_total). Names longer than 32 characters including the
		// underscore stay unchanged, because the closing word boundary cannot match inside a
		// longer word.
		sasCode = USER_VARIABLE_SET_PATTERN.matcher(sasCode).replaceAll("%SET($1)");
	
		// turn _x_name user variable references into %G(xname) macro calls
		sasCode = USER_VARIABLE_G_PATTERN.matcher("     "+sasCode).replaceAll("%G($2$4)");
		// _c_total becomes %G(ctotal). %SET(_c_total) from the first pass is left alone because
		// the lookbehind ignores case, and x._c_total is skipped. A reference glued to a preceding
		// word character is not converted, and substring(5) strips the padding again.
		return sasCode.substring(5);
	}
	
	/**
	 * Writes a system property. An empty value is replaced by a non-empty default, and a value
	 * longer than 24 characters is split on single blanks and wrapped. A null property name writes
	 * nothing.
	 */
	public void getPropertyValue(String propertyName,String propertyDefault) {
		try {
			if(propertyName != null){
				String propertyValue = getConfigurationService().getSystemPropertyValue(propertyName,propertyDefault);
				if(!StringUtils.isEmpty(propertyDefault)){
					if (propertyValue != null && propertyValue.length() == 0) {
						propertyValue = propertyDefault;
					}
				}
				// wrap long values so the statements fit in the 72 column file
				if(propertyValue!=null && propertyValue.length()>24) {
					propertyValue = StringUtils.getWrappedNames(INDENTATION, Arrays.asList(propertyValue.split(" ")), LINELENGTH);
				}
				out.write(propertyValue);
				if(log.isDebugEnabled()){
					log.info("property_name="+propertyName+" propertyValue="+propertyValue+" propertyDefault="+propertyDefault);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same default handling as getPropertyValue, but never splits the value; it goes
	 * through StringUtils.getContinuedString instead.
	 */
	public void getLongPropertyValue(String propertyName,String propertyDefault) {
		try {
			if(propertyName != null){
				String propertyValue = getConfigurationService().getSystemPropertyValue(propertyName,propertyDefault);
				if(!StringUtils.isEmpty(propertyDefault)){
					if (propertyValue != null && propertyValue.length() == 0) {
						propertyValue = propertyDefault;
					}
				}
				out.write(StringUtils.getContinuedString(propertyValue));
				if(log.isDebugEnabled()){
					log.info("property_name="+propertyName+" propertyValue="+propertyValue+" propertyDefault="+propertyDefault);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getBooleanPropertyValue(String propertyName) {
		try {
			if(propertyName != null){
				// Writes 1 or 0; if the rules service fails, the failure is printed and nothing is
				// written.
				boolean propertyValue = getRulesService().getBooleanProperty(propertyName);
				out.write(propertyValue?"1":"0");
			}
			
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// collects the expression template ids of the rule
	public List<Object> getTemplateIds( RuleItemImpl rule ){
		// Collects EXPRESSION_TEMPLATE_ID from each template row in row order. A row without that
		// key contributes null, and a rule without template rows yields an empty list.
		List<Object> templateIds = new ArrayList<Object>();
		
		if( rule.getTemplateRows()!=null ){
			for( Map<String,Object> row:rule.getTemplateRows() ){
				templateIds.add( row.get("EXPRESSION_TEMPLATE_ID") );
			}
		}
		return templateIds;
	}
	
    public void msg_api_version_short() {
    	// Writes the short v_r_m form of the message API version, the same value the segment
    	// macros carry in their names.
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
    	try {
    		out.write(msgapi);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
	public void generateSegmentVarFormat() throws ServiceException, IOException {
    	// Writes one %macro <SEG>_formats_<version> per segment, holding a single format statement
    	// for its fields. Fields are walked in fieldMetadata order, and a new macro starts
    	// whenever the upper-cased first three characters of the field name change. Fields of one
    	// segment must therefore arrive together; a segment seen again later would get a second
    	// macro with the same name. Segments whose acronym starts with V or L are skipped.
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
        Map segmentInfo = null;
        int segLength = 0;
        String nextSegment, lastSegment = null;
        boolean newSegment = true;

        Map fieldMetadata = builder.getFieldMetadata();
        Map segmentMetadata=builder.getSegmentMetadata();
        
        Iterator it = fieldMetadata.values().iterator();
        while (it.hasNext()) {
            Map fieldInfo = (Map) it.next();
            String fieldName = (String) fieldInfo.get("FIELD_NAME");
            String format, varType;
            
            fieldName = fieldName.trim();
            nextSegment = fieldName.substring(0, 3).toUpperCase();

			if(nextSegment.startsWith("V")||nextSegment.startsWith("L") ){
				// no format macros for V and L segments
                continue;
            }
            
            // The previous macro is closed, with the semicolon that ends its format statement,
            // only when the segment changes; the last macro is closed after the loop.
            if (lastSegment == null) {
                newSegment = true;
            } else if (!lastSegment.equals(nextSegment)) { 
                //Start a new segment
                out.write(";" + lineEnd);
                out.write("%mend " + lastSegment + "_formats_" + msgapi + ";" + lineEnd);
                out.write(lineEnd);
                newSegment = true;
            }
           
            if (newSegment) {
                //Start a new segment
                out.write("%macro " + nextSegment + "_formats_" + msgapi + ";" + lineEnd);
                out.write("format " + lineEnd);
                
                if (nextSegment.startsWith("I")||nextSegment.startsWith("O")) {
                	// Set up *_as_str variable.
                    segmentInfo=(Map)segmentMetadata.get(nextSegment);
                    segLength=((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
                	out.write("  "+String.format("%-31s",nextSegment+"_as_str")+" $"+segLength+"."+lineEnd);
                }
                
                lastSegment = nextSegment;
                newSegment = false;
            }
            format = (String) fieldInfo.get("SAS_FORMAT");
            varType  = (String) fieldInfo.get("VARIABLE_TYPE");
            
            format=format.trim();
            varType=varType.trim();
            // FIELD_LENGTH is parsed from its string form, so both numeric and text metadata
            // values work.
            Integer fieldLen=Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim());            

            // cqv_variable_data takes its size from max_alert_variable_data_size
            // and is suppressed when that size is zero
            if(fieldName.compareToIgnoreCase("cqv_variable_data")==0){ 
            	// A configured size of 12 turns the field's format into $char12.; the default of
            	// zero drops the field from the format statement.
            	fieldLen=(int)getRulesService().getNumericProperty("max_alert_variable_data_size",0L);
            	if( fieldLen.intValue()==0 ){
            		continue;
            	}
        		format = "$char"+fieldLen+".";
            }
            
            String lineComment = " ";
            // Lower-case i and o fields that are client variables are written under their business
            // name, with the internal name in a trailing comment. Their format follows the
            // variable's type, so CURRENCY gives dollar15.2; a type outside the switch keeps the
            // metadata format.
            if (fieldName.startsWith("i")||fieldName.startsWith("o")) {
            	if( clientVarMap.containsKey(fieldName.trim())) {
                	UserVariable var = (UserVariable)clientVarMap.get(fieldName);
                	lineComment = " /* "+String.format("%-18s",fieldName)+" */";
                	fieldName = var.getFieldBusinessName().trim();
                	varType=var.getVariableType().trim();
                	
                	switch(varType.toUpperCase()){
                	case "CHARACTER":
                		format = "$char"+fieldLen+".";
                		break;
                	case "NUMERIC":
                		format = "best.";
                		break;
                	case "CURRENCY":
                		format = "dollar15.2";
                		break;
                	case "DATETIME":
                		format = "datetime21.2";
                		break;
                	case "DATE":
                		format = "date9.";
                		break;
                	case "TIME":
                		format = "time.";
                		break;
                	}
            	} 
            } 
            // Names are padded to 31 columns and formats to 14 so the statement lines up; longer
            // values are not cut.
            fieldName = String.format("%-31s", fieldName);
            format    = String.format("%-14s", format);

            out.write("  " + fieldName + " " + format + lineComment + lineEnd); 
        }
        
        if (lastSegment != null) {
            out.write(";" + lineEnd);
            out.write("%mend " + lastSegment + "_formats_" + msgapi + ";" + lineEnd);
            out.write(lineEnd);
        }
    }
	
	public void generateSegmentMap(String type, String toFro) throws ServiceException, IOException {
    	// Writes, per segment, a %macro <SEG>_<toFro>_<type>_<version> that reads (from) or writes
    	// (to) the segment at the current column with +0 moves and a trailing @. type is
    	// lower-cased and used in the informat name, so ascii with length 8 gives $ascii8..
    	// Segments are grouped by adjacency as in generateSegmentVarFormat, and V and L segments
    	// are skipped.
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
        Map segmentInfo = null;
        int fieldLen, fieldStartPos, missingFieldLen ;
        int segLength = 0, expectedStartPos = 0, varLength = 0;
        int lastSegLength = 0 ;
        String fieldName = null, nextSegment, missingField;
        String inOut;
        String segVersion=null;

        String lastSegment = null;
        
        Integer unusedNum = 0;
        boolean newSegment = true;
        Number segBuildId = 0;
        
        Map fieldMetadata=builder.getFieldMetadata();
        Map segmentMetadata=builder.getSegmentMetadata();
        Map updatedSegs = builder.getUpdatedClientSegmentAcronyms();
        
        type=type.toLowerCase();  // ascii or ebcdic
        toFro=toFro.toLowerCase().trim();  // from or to
        
        inOut="input";
        if (toFro.equals("to")) {
            inOut="put";
        }

        Iterator it = fieldMetadata.values().iterator();
        while (it.hasNext()) {
            Map fieldInfo = (Map) it.next();
            fieldName = (String) fieldInfo.get("FIELD_NAME");
            
            fieldName=fieldName.trim();
            fieldLen=Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim()).intValue();
            fieldStartPos=Integer.valueOf((""+fieldInfo.get("FIELD_STARTING_POS")).trim()).intValue();
            nextSegment = fieldName.substring(0, 3).toUpperCase();
            
			if(nextSegment.startsWith("V")||nextSegment.startsWith("L")){
                continue;
            }
            
            if (lastSegment == null) {
                newSegment = true;
            } else if (!lastSegment.equals(nextSegment)) {   // starting a new segment   
            	
                // On a segment change, the unused tail of the finished segment is its length minus
                // the end of its last field: a 120-byte segment whose last field ended at 100
                // leaves 20 bytes. Reading fills the tail with a named unused field; writing puts
                // temp_char, holding the length digits, in a field of that width.
                missingFieldLen = lastSegLength - expectedStartPos ;

                if (fieldName.startsWith("i") || fieldName.startsWith("o")) {
                	if ( missingFieldLen > 0 ) {
                		// Must have explicit length on the input for extra spaces and not by rolling to next input
                		missingField=lastSegment+"_unused_"+String.format("%03d",unusedNum);
                		if (toFro.equals("from")) {
							out.write("    input  +0 "+missingField+" $"+type+missingFieldLen+". @;"+lineEnd);
						} else { 
							out.write("    temp_char='"+missingFieldLen+"';"+lineEnd);
							out.write("    put  +0 temp_char $"+type+missingFieldLen+". @; "+lineEnd);
						}
                	}
                }
                
                // Each segment macro ends by calling its own formats macro from
                // generateSegmentVarFormat. On from, a segment id version that differs from the
                // metadata value logs an error, unless _API_DEBUG is N or the segment is named in
                // _API_SEGID_NOCHECK. When no error is logged, offset advances by &<SEG>_length.
                out.write("    %" + lastSegment + "_formats_" + msgapi + ";" + lineEnd);
                
                if( toFro.equals("from")){
                	out.write("    if \"&_API_DEBUG\" ne \"N\" and "+lastSegment+"_seg_id_version ne \""+segVersion+"\" and");
                	out.write(" indexw(\"&_API_SEGID_NOCHECK\",\"" + lastSegment+"\") = 0 then"+lineEnd);
                	out.write("      putlog 'ERROR: Expecting "+lastSegment+"_seg_id_version \""+segVersion+"\", but found ");
                	out.write("\"' "+lastSegment+"_seg_id_version '\" ' offset= ;"+lineEnd);
                	out.write("    else "+lineEnd);
                	out.write("       offset = offset + &"+lastSegment+"_length;"+lineEnd);
                }
                out.write("  end;" + lineEnd);           
                out.write("%mend " + lastSegment + "_"+toFro+"_"+type+"_" + msgapi + ";" + lineEnd);
                out.write(lineEnd);
                newSegment = true;
            } 
  
            if (newSegment) { 
           		 // segVersion and segLength are taken from the new segment's metadata and reused
           		 // when this segment is closed, whether that happens in the loop or after it.
           		 segmentInfo=(Map)segmentMetadata.get(nextSegment);
           		 segLength=((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
                 segVersion=(String)segmentInfo.get("SEGMENT_ID_VERSION");	
            	// Start a new segment block 
                out.write("%macro " + nextSegment + "_"+toFro+"_"+type+"_" + msgapi + ";" + lineEnd);
               
                if( toFro.equals("to")){
                	out.write("  "+nextSegment + "_seg_id_version=\""+segVersion + "\" ;"+lineEnd);

                	if (nextSegment.startsWith("I") || nextSegment.startsWith("O")) {
                		// Update SEG Build ID for updated client segments
                		segBuildId = (Number)segmentInfo.get("BUILD_ID");
                		if( segBuildId==null ){ segBuildId = 0; }
                		if(updatedSegs != null && updatedSegs.containsKey(nextSegment)){
                			segBuildId = builder.getBuildNumber();
                		}                		               	                	

                		// Set up *_variable_data_length.
                		if ( segLength > 32 ) {
                			varLength = segLength - 32;
                		} else {
                			varLength = 0;
                		}
                		out.write("  "+nextSegment + "_variable_data_length="+varLength+"; "+lineEnd);
                    	out.write("  if missing("+nextSegment + "_build_num) then "+lineEnd);
    					out.write("     "+nextSegment + "_build_num = "+segBuildId+"; "+lineEnd);                   
                	}
                } 
                // Segments named in &_API_SEGS_AS_STR are moved as one string of SEGMENT_LENGTH
                // bytes. All others are moved field by field in the else block, which stays open
                // until the segment closes with end;.
                out.write("  if indexw(\"&_API_SEGS_AS_STR\",\"" + nextSegment + "\") >0 then do;" + lineEnd); 
                out.write("    "+inOut + lineEnd);
                out.write("      +0 "+nextSegment + "_as_str $"+type+segLength+". @;"+lineEnd);
                out.write("  end;"+lineEnd);
                out.write("  else do;"+lineEnd);
            	out.write("    length temp_char $32000;"+lineEnd);
                newSegment = false;
                
                lastSegment = nextSegment;
                lastSegLength = segLength ;
                expectedStartPos = 0;
                // Per-segment counters restart: field positions count from 0 and unused fillers
                // are numbered from 001.
                unusedNum = 1 ;
           }
           // Must have explicit length on the input for extra spaces and not by rolling to next input
           if( (fieldName.startsWith("i") || fieldName.startsWith("o")) && (expectedStartPos < fieldStartPos)  ) {
        	   missingFieldLen = fieldStartPos - expectedStartPos ;
        	   missingField=nextSegment+"_unused_"+String.format("%03d",unusedNum++);
        	   if (toFro.equals("from")) {
        		   out.write("    input  +0 "+missingField+" $"+type+missingFieldLen+". @;"+lineEnd);
        	   } else { 
        		   out.write("    temp_char='"+missingFieldLen+"';"+lineEnd);
        		   out.write("    put  +0 temp_char $"+type+missingFieldLen+". @; "+lineEnd);
        	   }
           }

           String sasFormat     = (String) fieldInfo.get("SAS_FORMAT");
           String sasInFormat = (String) fieldInfo.get("SAS_INFORMAT");
           String varType  = (String) fieldInfo.get("VARIABLE_TYPE");

           sasFormat=sasFormat.trim();
           sasInFormat=sasInFormat.trim();
           varType=varType.trim();
           
           // Use client variable name instead of internal name....
           if( ((fieldName.startsWith("i") || (fieldName.startsWith("o"))))) {
        	   // Client variables use their business name; non-character ones are moved in binary
        	   // as IEEE<length>., for example IEEE8..
        	   if(clientVarMap.containsKey(fieldName.trim())){
        		   UserVariable var = (UserVariable)clientVarMap.get(fieldName);
        		   fieldName = var.getFieldBusinessName().trim();
        		   varType=var.getVariableType().trim();
        		   if(!varType.equalsIgnoreCase("CHARACTER") ){
        			   sasFormat="IEEE"+fieldLen+".";
        		   }
        	   }
           } 
           
           // cqv_variable_data takes its size from max_alert_variable_data_size
           // and is suppressed when that size is zero
           if(fieldName.compareToIgnoreCase("cqv_variable_data")==0){ 
        	   fieldLen=(int)getRulesService().getNumericProperty("max_alert_variable_data_size",0L);
        	   if( fieldLen==0 ){
        		   continue;
        	   }
        	   
        	   sasFormat="$char"+fieldLen+".";
           }

           // Character fields move directly with $<type><length>.. Numeric fields whose format
           // starts with S370FIB, $utf8 or IEEE move with that format. Any other numeric goes
           // through temp_char, read with SAS_INFORMAT on from or formatted with SAS_FORMAT on to.
           if(varType.equalsIgnoreCase("CHARACTER") ){
               out.write("    "+inOut + "  +0 ");
               out.write(fieldName+" $"+type+fieldLen+". @;"+lineEnd );
           } else {
               if (sasFormat.startsWith("S370FIB")||sasFormat.startsWith("$utf8") || sasFormat.startsWith("IEEE")) {
                   out.write("    "+inOut + "  +0 "+fieldName +" "+sasFormat + " @;"+lineEnd);
               } else {
            	   if( toFro.equals("from") ){
            		   out.write("    input  +0 temp_char  $"+type+fieldLen+". @;"+lineEnd);
            		   out.write("    "+fieldName + " = input(temp_char,"+sasInFormat+");"+lineEnd);
            	   }else{
            		   out.write("    temp_char=put(" + fieldName + "," + sasFormat + ");" + lineEnd);
            		   out.write("    put  +0 temp_char $"+type+fieldLen+". @; "+lineEnd);
            	   }
               }
           }  
           // expectedStartPos marks where the next field should begin; gaps and the segment tail
           // are measured from it.
           expectedStartPos = fieldStartPos + fieldLen ;
        }

        missingFieldLen = lastSegLength - expectedStartPos ;

        // trailing unused space of the last segment
        if( (lastSegment.startsWith("I") || lastSegment.startsWith("O"))  && (missingFieldLen > 0) ) {
        	missingField=lastSegment+"_unused_"+String.format("%03d",unusedNum);
        	if (toFro.equals("from")) {
        		out.write("    input  +0 "+missingField+" $"+type+missingFieldLen+". @;"+lineEnd);
        	} else { 
        		out.write("    temp_char='"+missingFieldLen+"';"+lineEnd);
        		out.write("    put  +0 temp_char $"+type+missingFieldLen+". @; "+lineEnd);
        	}
        }

       
        out.write("    %" + lastSegment + "_formats_" + msgapi + ";" + lineEnd);
        if(toFro.equals("from")){
        	out.write("    if \"&_API_DEBUG\" ne \"N\" and "+lastSegment+"_seg_id_version ne \""+segVersion+"\" and");
        	out.write(" indexw(\"&_API_SEGID_NOCHECK\",\"" + lastSegment+"\") = 0 then"+lineEnd);
        	out.write("      putlog 'ERROR: Expecting "+lastSegment+"_seg_id_version \""+segVersion+"\", but found ");
        	out.write("\"' "+lastSegment+"_seg_id_version '\" ' offset= ;"+lineEnd);
        	out.write("    else "+lineEnd);
        	out.write("       offset = offset + &"+lastSegment+"_length;"+lineEnd);
        }
        out.write("  end;" + lineEnd);
        out.write("%mend " + lastSegment + "_"+toFro+"_"+type+"_" + msgapi + ";" + lineEnd);
        out.write(lineEnd);
    }

	// Generates the segment read/write macro calls of a transaction
	public void generateReqSegments(String toFro) throws IOException {
		// Writes the data step code that calls segment macros for one transaction in the direction
		// toFro, choosing segments from component metadata. Each key holds a component name with
		// its value after the last blank and maps to a list of segment acronyms; blank acronyms
		// are dropped. &ascebc. is left for SAS to resolve when the code runs.
		String typeName;
		boolean firstSeg;
		List<String> componentSegments ;
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
    	
    	Map componentMetadata = builder.getComponentMetadata();	
    	Map acctType = new HashMap();
    	Map activityDetail = new HashMap();
    	Map activityType = new HashMap();
    	Map authMethod = new HashMap();
    	Map chanType = new HashMap();
    	Map custType = new HashMap();
    	Map tranType = new HashMap();
    		
    	// Divide into component types
    	Iterator it = componentMetadata.keySet().iterator();
		while ( it.hasNext()) {
			String component = (String)it.next();
			// Keys for activity detail 2 and 3 are skipped; the remaining activity detail groups
			// collected below are reused for all three detail select blocks.
			if (component.startsWith("smh_activity_detail2")) continue ;
			if (component.startsWith("smh_activity_detail3")) continue ;
			String componentValue = component.substring( component.lastIndexOf(" ")+1 ); 
			componentSegments = new ArrayList<String>() ;
			for ( String ac : (List<String>)componentMetadata.get(component) ) {
				if (!StringUtil.isEmptyIgnoreSpace(ac)) componentSegments.add(ac) ;
			}
			// Keys matching none of the prefixes are ignored, and HashMap storage leaves the order
			// of the generated branches unspecified.
			if ( component.startsWith("smh_tran_type") ) { tranType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_cust_type") ) { custType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_acct_type") ) { acctType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_authenticate_mtd") ) { authMethod.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_channel_type") ) { chanType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_activity_type") ) { activityType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_activity_detail") ) { activityDetail.put(componentValue,componentSegments);
			} 
		}
		
		out.write(" "+lineEnd);
		// SMH is always handled; RRR and RQO follow only for TRX transactions.
		out.write("  %SMH_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);		
		out.write("    %RRR_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("    %RQO_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("  end;"+lineEnd);
		
		firstSeg=true;
		out.write(" "+lineEnd);
		// Each component becomes an if/else-if chain on its value, so at most one branch runs per
		// component.
		it = custType.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			if (firstSeg) {
				out.write("  if smh_cust_type eq \""+typeName+"\" then do;"+lineEnd);
				firstSeg=false;
			} else {
				out.write("  else if smh_cust_type eq \""+typeName+"\" then do;"+lineEnd);
			}
			componentSegments = (List<String>)custType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("    %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("  end;"+lineEnd);
		}
		
		firstSeg=true;
		out.write(" "+lineEnd);
		it = acctType.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			if (firstSeg) {
				out.write("  if smh_acct_type eq \""+typeName+"\" then do;"+lineEnd);
				firstSeg=false;
			} else {
				out.write("  else if smh_acct_type eq \""+typeName+"\" then do;"+lineEnd);
			}
			componentSegments = (List<String>)acctType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("    %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("  end;"+lineEnd);
		}
				
		firstSeg=true;
		out.write(" "+lineEnd);
		it = authMethod.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			if (firstSeg) {
				out.write("  if smh_authenticate_mtd eq \""+typeName+"\" then do;"+lineEnd);
				firstSeg=false;
			} else {
				out.write("  else if smh_authenticate_mtd eq \""+typeName+"\" then do;"+lineEnd);
			}
			componentSegments = (List<String>)authMethod.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("    %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("  end;"+lineEnd);
		}
		
		firstSeg=true;
		out.write(" "+lineEnd);
		it = chanType.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			if (firstSeg) {
				out.write("  if smh_channel_type eq \""+typeName+"\" then do;"+lineEnd);
				firstSeg=false;
			} else {
				out.write("  else if smh_channel_type eq \""+typeName+"\" then do;"+lineEnd);
			}
			componentSegments = (List<String>)chanType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("    %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("  end;"+lineEnd);
		}
		
		firstSeg=true;
		out.write(" "+lineEnd);
		it = activityType.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			if (firstSeg) {
				out.write("  if smh_activity_type eq \""+typeName+"\" then do;"+lineEnd);
				firstSeg=false;
			} else {
				out.write("  else if smh_activity_type eq \""+typeName+"\" then do;"+lineEnd);
			}
			componentSegments = (List<String>)activityType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("    %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("  end;"+lineEnd);
		}
		
		firstSeg=true;
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail1);"+lineEnd);

		it = activityDetail.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		firstSeg=true;
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail2);"+lineEnd);

		it = activityDetail.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);		

		firstSeg=true;
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail3);"+lineEnd);
		
		it = activityDetail.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      %"+segment+"_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);	

		//
		// Actually output these fixed field segments which are the same for all variations
		//
		
		out.write(lineEnd);
		out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);
		out.write("    %RUA_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("    %ROB_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("    %RDK_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("    %RUR_"+toFro+"_&ascebc._"+msgapi+";"+lineEnd);
		out.write("  end;"+lineEnd);
		
		//
		// Read the client (I) segments of a TRX input
		//
		
		if( toFro.equalsIgnoreCase("from") && !(clientVarMap.isEmpty()) ){

			out.write(lineEnd);
			out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);
			SortedSet<String>iSegments = new TreeSet<String>();  // force sort
			it = clientVarMap.values().iterator();
			while (it.hasNext()) {
				UserVariable var = (UserVariable)it.next();
				String segmentSegID = var.getSegmentAcronym().toUpperCase().trim()+var.getSegmentIdVersion();
				if (segmentSegID.startsWith("I")) {
					iSegments.add(segmentSegID);
				}							
			}
			for(String iSeg:iSegments ){
				String segment = iSeg.substring(0,3);
				out.write("    %"+segment+"_formats_"+msgapi+";"+lineEnd);
				out.write("    %"+segment+"_missing_"+msgapi+";"+lineEnd);
			}
			out.write(" "+lineEnd);
			// Peeks at the next 8 bytes and steps back, then compares them with each version in
			// turn. On a match it reads the following 8 bytes as a length. It then runs the
			// segment reader when &clientseg is Y or YES, or otherwise skips 32 bytes plus that
			// length.
			out.write("    input  +0 temp_char $&ascebc.8. +(-8) @;"+lineEnd);
			for(String iSeg:iSegments){
				String segment = iSeg.substring(0,3);
				out.write("    if temp_char eq \""+iSeg.substring(3)+"\" then do;"+lineEnd);
				out.write("       input  +8 temp_char $&ascebc.8. +(-16) @;"+lineEnd);
				out.write("       temp_num = input(temp_char,8.);"+lineEnd);
				out.write("       %if %upcase(&clientseg) EQ %str(Y) OR %upcase(&clientseg) EQ %str(YES) %then %do;"+lineEnd);
				out.write("           %"+segment+"_from_&ascebc._"+msgapi+";"+lineEnd);
				out.write("       %end;"+lineEnd);
				out.write("       %else %do;"+lineEnd);
				out.write("           input +0 temp_char $&ascebc.32. +temp_num; "+lineEnd);
				out.write("       %end;"+lineEnd);

				// peek at the next segment header unless this is the last segment
				String lastSeg = iSegments.last().substring(0,3);
				if( !segment.equals(lastSeg)){
					out.write("       input  +0 temp_char $&ascebc.8. +(-8) @;"+lineEnd);
				}
				out.write("    end;"+lineEnd);
			}
			
			out.write(" "+lineEnd+
					"  end;"+lineEnd);
		}

	}
	
	//Create generate API client segment requirement. Decision to include i segments
	//is driven by whether the segment envelope exists.  
	public void generateReqISegments() throws IOException {
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
		String nextSegment;
		String fieldName ;
		SortedSet<String>iSegments = new TreeSet<String>();  // force sort
		Iterator it = clientVarMap.keySet().iterator();
		while (it.hasNext()) {
			fieldName = (String) it.next();
			nextSegment = fieldName.substring(0, 3).toUpperCase();	
			if (nextSegment.startsWith("I")) { iSegments.add(nextSegment); }
		}
		
		out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);
		for(String iSeg:iSegments) {
			out.write("    if (not missing("+iSeg+"_seg_id_version)) then do;"+lineEnd);
			out.write("        %"+iSeg+"_to_&ascebc._"+msgapi+";"+lineEnd);
			out.write("    end;"+lineEnd);
		}
		out.write("  end;"+lineEnd);
	}
	
    
    // Creates missing statements for all segments based on inbound and output
    // client variables
    
    public void generateMissingFields() throws ServiceException, IOException {
    	String msgapi = getRulesService().getMessageApiVersion_v_r_m();
        Map segmentInfo = null;
        String fieldName, nextSegment, lastSegment = null;
        boolean newSegment = true;
       
        Map fieldMetadata = builder.getFieldMetadata();
        
        Iterator it = fieldMetadata.values().iterator();
        while (it.hasNext()) {
            Map fieldInfo = (Map) it.next();
            fieldName = (String) fieldInfo.get("FIELD_NAME");
            
            nextSegment = fieldName.substring(0, 3).toUpperCase();
            
            if (nextSegment.startsWith("I")||nextSegment.startsWith("O")) {
            	if (lastSegment == null) {
            		newSegment = true;
            	} else if (!lastSegment.equals(nextSegment)) { 
            		//Start a new segment
            		out.write(");" + lineEnd);
            		out.write("%mend " + lastSegment + "_missing_" + msgapi + ";" + lineEnd);
            		out.write(lineEnd);
            		newSegment = true;
            	}
            	
            	if (newSegment) {
            		//Start a new segment
            		out.write("%macro " + nextSegment + "_missing_" + msgapi + ";" + lineEnd);            
            		out.write("  call missing(" + lineEnd);
            		out.write("               " + nextSegment+"_as_str,"+lineEnd);            		                
            		lastSegment = nextSegment;
            		newSegment = false;
            	} else {
            		out.write("," + lineEnd);
            	}
            	if (clientVarMap.containsKey(fieldName.trim())) {
                	UserVariable var = (UserVariable)clientVarMap.get(fieldName.trim());
                	fieldName = var.getFieldBusinessName().trim();
            	}
            	out.write("               " + fieldName);
            }
        }
        
      if (lastSegment != null) {
        out.write("); " + lineEnd);
        out.write("%mend " + lastSegment + "_missing_" + msgapi + ";" + lineEnd);
        out.write(lineEnd);
    }
      
   }
    
    public void generateTrxLength() throws IOException {
    	String nextSegment, typeName;
   
    	Map componentMetadata = builder.getComponentMetadata();	
    	Map acctType = new HashMap();
    	Map activityDetail = new HashMap();
    	Map activityType = new HashMap();
    	Map authMethod = new HashMap();
    	Map chanType = new HashMap();
    	Map custType = new HashMap();
    	Map tranType = new HashMap();
    	SortedSet<String>iSegments = new TreeSet<String>();  // force sort
     		
    	// Divide into component types
    	Iterator it = componentMetadata.keySet().iterator();
		while ( it.hasNext()) {
			String component = (String)it.next();
			if (component.startsWith("smh_activity_detail2")) continue ;
			if (component.startsWith("smh_activity_detail3")) continue ;
			String componentValue = component.substring( component.lastIndexOf(" ")+1 ); 
			List<String> componentSegments = new ArrayList<String>() ;
			for ( String ac : (List<String>)componentMetadata.get(component) ) {
				if (!StringUtil.isEmptyIgnoreSpace(ac)) componentSegments.add(ac) ;
			}
			if ( component.startsWith("smh_tran_type") ) { tranType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_cust_type") ) { custType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_acct_type") ) { acctType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_authenticate_mtd") ) { authMethod.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_channel_type") ) { chanType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_activity_type") ) { activityType.put(componentValue,componentSegments);
			} else if ( component.startsWith("smh_activity_detail") ) { activityDetail.put(componentValue,componentSegments);
			} 
		}
		
		out.write("  length trxlen 8.;"+lineEnd);
		out.write("  trxlen = &SMH_length;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);
		out.write("    trxlen = trxlen + &RRR_length;"+lineEnd);
		out.write("    trxlen = trxlen + &RQO_length;"+lineEnd);
		out.write("  end;"+lineEnd);

		out.write(" "+lineEnd);
		// Each component is a select block with an empty otherwise, so a value with no listed
		// segments adds nothing.
		out.write("  select (smh_cust_type);"+lineEnd);
		it = custType.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)custType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_acct_type);"+lineEnd);
		it = acctType.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)acctType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_authenticate_mtd);"+lineEnd);
		it = authMethod.keySet().iterator();
		while ( it.hasNext()) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)authMethod.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_channel_type);"+lineEnd);
		
		it = chanType.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)chanType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_type);"+lineEnd);
		
		it = activityType.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)activityType.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail1);"+lineEnd);
		it = activityDetail.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail2);"+lineEnd);
		it = activityDetail.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		out.write(" "+lineEnd);
		out.write("  select (smh_activity_detail3);"+lineEnd);
		it = activityDetail.keySet().iterator();
		while ( it.hasNext() ) {
			typeName = (String)it.next();
			out.write("    when ('"+typeName+"') do;"+lineEnd);
			List<String> componentSegments = (List<String>)activityDetail.get(typeName);
			for ( String segment : componentSegments ) {
				out.write("      trxlen = trxlen + &"+segment+"_length;"+lineEnd);
			}
			out.write("    end;"+lineEnd);
		}
		out.write("    otherwise;"+lineEnd);
		out.write("  end;"+lineEnd);
		
		//
		// Actually output these fixed field segments which are the same for all variations
		//
		
		out.write(" "+lineEnd);
		out.write("  if smh_tran_type eq \"TRX\" then do;"+lineEnd);
		out.write("    trxlen = trxlen + &RUA_length;"+lineEnd);
		out.write("    trxlen = trxlen + &ROB_length;"+lineEnd);
		out.write("    trxlen = trxlen + &RDK_length;"+lineEnd);
		// The TRX block stays open so client segment lengths can be added inside it before the
		// closing end.
		out.write("    trxlen = trxlen + &RUR_length;"+lineEnd);
		
		// Add "trx" length for client segments
		
        it = clientVarMap.keySet().iterator();
		while ( it.hasNext()) {
			nextSegment = (String)it.next();
			nextSegment = nextSegment.substring(0,3).toUpperCase();	
			if (nextSegment.startsWith("I")) { iSegments.add(nextSegment); }
		}		
		for( String iSeg:iSegments ) {
			out.write("    if (not missing("+iSeg+"_seg_id_version)) then "+lineEnd);
			out.write("      trxlen = trxlen + &"+iSeg+"_length;"+lineEnd);
		}

		out.write("  end;"+lineEnd);
	}
   
	/**
	 * Writes %let <SEG>_length = <SEGMENT_LENGTH>; for every segment in the metadata, with the
	 * acronym upper-cased; these supply the &<SEG>_length references in other generated code.
	 */
	public void generateSegmentLengths() throws IOException {

		String nextSegment;
    	Map segmentInfo = null;

    	Map segmentMetadata=builder.getSegmentMetadata();

        out.write(" "+lineEnd);
        
        Iterator it = segmentMetadata.values().iterator();
        while (it.hasNext()) {
            segmentInfo = (Map)it.next(); 
    		nextSegment=(String)segmentInfo.get("SEGMENT_ACRONYM");
    		// SEGMENT_LENGTH must be an Integer; any other type fails the cast.
    		int segLength=((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
    		out.write("%let "+(nextSegment.toUpperCase())+"_length = "+segLength+"; "+lineEnd);
        }
    }

	public void generateCobolCopybook() throws ServiceException, IOException {
        Map segmentInfo = null;
        int fieldLen, fieldStartPos, missingFieldLen;
        int segLength = 0, expectedStartPos = 0, varLength = 0; 
        int lastSegLength = 0;
        String fieldName, nextSegment, missingField;
        String segVersion = null;
        String lastSegment = null;
        
        boolean newSegment = true;
        Integer unusedNum = 0;
        boolean first = true;
        Number segBuildId = 0;

        Map fieldMetadata = builder.getFieldMetadata();
        Map segmentMetadata=builder.getSegmentMetadata();
        Map updatedSegs = builder.getUpdatedClientSegmentAcronyms();
                
		Iterator it = fieldMetadata.values().iterator();
		while (it.hasNext()) {
			Map fieldInfo = (Map) it.next();
			fieldName = (String) fieldInfo.get("FIELD_NAME");

			fieldName = fieldName.trim();
			nextSegment = fieldName.substring(0, 3).toUpperCase();
  
			if (nextSegment.startsWith("I") || nextSegment.startsWith("O") ) {
                String varType = (String) fieldInfo.get("VARIABLE_TYPE");
                varType=varType.trim();
                fieldLen=Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim()).intValue();
                fieldStartPos=Integer.valueOf((""+fieldInfo.get("FIELD_STARTING_POS")).trim()).intValue();
                String sasFormat     = (String) fieldInfo.get("SAS_FORMAT");
                sasFormat=sasFormat.trim();
                
	            if (lastSegment == null) {
	                newSegment = true;
	            } else if (!lastSegment.equals(nextSegment)) { 
	                // Add unused segment fields
	            	missingFieldLen = lastSegLength - expectedStartPos ;
	            	if( missingFieldLen > 0 ) {
	            		missingField=lastSegment+"-UNUSED-"+String.format("%03d",unusedNum);
	        			out.write("               10  :TAG:"+String.format("%-30s",missingField));
	        			out.write(" PIC X("+missingFieldLen+"). "+lineEnd);
	            	}
	        		out.write(" "+lineEnd);
	            	newSegment = true;
	            } 
	           
	            if (newSegment) {
	                //Start a new segment
	            	segmentInfo=(Map)segmentMetadata.get(nextSegment);
	            	segLength=((Integer)segmentInfo.get("SEGMENT_LENGTH")).intValue();
	            	segVersion=(String)segmentInfo.get("SEGMENT_ID_VERSION");
	            	// The package number is BUILD_ID, 0 when absent, or the builder's build number
	            	// for updated client segments, as in generateSegmentMap.
	            	segBuildId = (Number)segmentInfo.get("BUILD_ID");
	    			if( segBuildId==null ){ segBuildId = 0; }
	    			if(updatedSegs != null && updatedSegs.containsKey(nextSegment)){
	    				segBuildId = builder.getBuildNumber();
	    			}                		               	                	
	
	            	out.write("       03  :TAG:"+nextSegment+"-SEGMENT. "+lineEnd);
	        		out.write("           05  :TAG:"+nextSegment+"-HEADER.    "+lineEnd);
	
	            	// The variable data length is the segment length minus 32, floored at 0, as in
	            	// generateSegmentMap.
	            	if (nextSegment.startsWith("I")||nextSegment.startsWith("O")) {
	             		// Set up *_variable_data_length.
	            		if ( segLength > 32 ) {
	            			varLength = segLength - 32;
	            		} else {
	            			varLength = 0;
	            		}
	            	}
	                lastSegment = nextSegment;
	                lastSegLength = segLength ;
	                expectedStartPos = 0;
	                unusedNum = 1 ;
	                first = true;
	                newSegment = false;
	            }
	            
	            // The first gap or first client field opens an 05 VARIABLE-DATA group once per
	            // segment, and later fields stay under it.
	            if (expectedStartPos < fieldStartPos) {
	            	// Add unused segment fields
	            	if (first) {
	            		out.write("           05  :TAG:"+nextSegment+"-VARIABLE-DATA.    "+lineEnd);
	        			first = false;
	            	}
	            	missingFieldLen = fieldStartPos - expectedStartPos ;
	            	missingField=nextSegment+"-UNUSED-"+String.format("%03d",unusedNum++);
        			out.write("               10  :TAG:"+String.format("%-30s",missingField));
        			out.write(" PIC X("+missingFieldLen+"). "+lineEnd);
	            }
               
	            
	            // Add field
	            if (clientVarMap.containsKey(fieldName)) {  // tag, class, value
	            	if (first) {
	            		out.write("           05  :TAG:"+nextSegment+"-VARIABLE-DATA.    "+lineEnd);
	        			first = false;
	            	}
	                UserVariable var = (UserVariable)clientVarMap.get(fieldName.trim());
	                fieldName = nextSegment + var.getFieldBusinessName().trim().replace('_','-').toUpperCase();
	                String fieldValue = (var.getInitialValue() == null) ? null : var.getInitialValue().trim() ;
	                if (fieldValue == null || fieldValue.isEmpty()) {
	                	fieldValue = "." ;
	                }
	              
	                if ((fieldName.length()) > 30) {
					     fieldName = fieldName.substring(0, 30);
					     out.write("               10  :TAG:"+fieldName);
				    } else {
					     out.write( "               10  :TAG:" + String.format("%-30s",fieldName) ) ;
				    }
                   
	                if(varType.equalsIgnoreCase("CHARACTER") ){
	                     out.write(" PIC X("+fieldLen+"). "+lineEnd);
	                } else {
	            		 out.write(" COMP-2."+lineEnd);
		             }

	            } else {  
	            	// std field -- add
	            	fieldName = fieldName.replace('_','-').toUpperCase();
	            	// Standard character fields are PIC X(length), and non-character ones are PIC
	            	// 9(8) whatever their length. 88-level names carry fixed values: the segment
	            	// version on SEG-ID-VERSION, the package number on BUILD-NUM and the variable
	            	// data length on VARIABLE-DATA-LENGTH.
	            	out.write( "               10  :TAG:" );
					out.write( String.format("%-30s",fieldName) ) ;
                  
	                if (varType.equalsIgnoreCase("CHARACTER")) {
	                    out.write (" PIC X("+fieldLen+"). "+lineEnd);
	                    if (fieldName.equalsIgnoreCase(nextSegment+"-SEG-ID-VERSION")) {
	                    	out.write( "                   88  :TAG:" );
	                    	out.write( String.format("%-26s",nextSegment+"-SEG-VERSION") ) ;
	                    	out.write( " VALUE '"+segVersion+"'." + lineEnd) ;
	                    }
	                } else {
	                	out.write (" PIC 9(8). "+lineEnd);
	                	if (fieldName.equalsIgnoreCase(nextSegment+"-BUILD-NUM")) {
	                    	out.write( "                   88  :TAG:" );
	                    	out.write( String.format("%-26s",nextSegment+"-PACKAGE-NUM") ) ;
	                    	out.write( " VALUE "+segBuildId+"." + lineEnd) ;
	                	} else if (fieldName.equalsIgnoreCase(nextSegment+"-VARIABLE-DATA-LENGTH")) {
	                    	out.write( "                   88  :TAG:" );
	                    	out.write( String.format("%-26s",nextSegment+"-CLIENT-FIELDS-LENGTH") ) ;
	                    	out.write( " VALUE "+varLength+"." + lineEnd) ;
	                	}
	                }                 
	            }
	            expectedStartPos = fieldStartPos + fieldLen ;
            }
		}        


        // Add unused segment fields
    	missingFieldLen = lastSegLength - expectedStartPos ;
    	if( missingFieldLen > 0 ) {
    		missingField=lastSegment+"-UNUSED-"+String.format("%03d",unusedNum);
			out.write("               10  :TAG:"+String.format("%-30s",missingField));
			out.write(" PIC X("+missingFieldLen+"). "+lineEnd);
    	}
           
      	out.write(lineEnd);

	}
	
   /**
    * Writes one list row per client field of a lower-case i or o segment, with rows separated by
    * commas. A row holds the segment, business name, a format code, start position, begin build id
    * and initial value. The output ends with a closing bracket on its own line.
    */
   public void generateUserAPIPython() throws ServiceException, IOException {
        Map segmentInfo = null;
        int fieldLen, fieldStartPos;
        int startPos = 0;
        Integer beginBuildId;
        String fieldInitialValue, fieldName, nextSegment, lastSegment = null;
        String varType, sasFormat;
        
        boolean newSegment = true;
        boolean first = true;
        
        Map fieldMetadata = builder.getFieldMetadata();
        Map segmentMetadata=builder.getSegmentMetadata();
        builder.getUpdatedClientSegmentAcronyms();
                
		Iterator it = fieldMetadata.values().iterator();
		while (it.hasNext()) {
			Map fieldInfo = (Map) it.next();
			fieldName = (String) fieldInfo.get("FIELD_NAME");

			fieldName = fieldName.trim();
			nextSegment = fieldName.substring(0, 3) ;
  
			if (nextSegment.startsWith("i") || nextSegment.startsWith("o") ) {
                varType = (String) fieldInfo.get("VARIABLE_TYPE");
                varType =varType.trim();
                sasFormat     = (String) fieldInfo.get("SAS_FORMAT");
                sasFormat=sasFormat.trim();
                fieldInitialValue = (String)fieldInfo.get("FIELD_INITIAL_VALUE");
                beginBuildId = (fieldInfo.get("BEGIN_BUILD_ID") == null) ? null : Integer.valueOf((""+fieldInfo.get("BEGIN_BUILD_ID")).trim()) ;
                
                fieldLen=Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim()).intValue();
                fieldStartPos=Integer.valueOf((""+fieldInfo.get("FIELD_STARTING_POS")).trim()).intValue();
                
	            if (lastSegment == null) {
	                newSegment = true;
	            } else if (!lastSegment.equals(nextSegment)) { 
	            	newSegment = true;
	            	out.write("," + lineEnd);	            	
	            } 
	           
	            if (newSegment) {
	            	segmentInfo=(Map)segmentMetadata.get(nextSegment.toUpperCase());	                
	            	lastSegment = nextSegment;	                
	                newSegment = false;
	                first = true;

	            }
	            
	            // Add field
	            if (clientVarMap.containsKey(fieldName)) {  
	            	if (first) {
	            		first = false;	            		
	            	} else {
	            		out.write("," + lineEnd);
	            	}
	                UserVariable var = (UserVariable)clientVarMap.get(fieldName.trim());
	                fieldName = var.getFieldBusinessName().trim() ;	            
                   
	                // For i segments the start position is the field position minus 32, so 40
	                // gives 8.
	                if ( nextSegment.startsWith("i") ) { startPos = fieldStartPos - 32; }
	                // Character fields, and numeric fields with a format other than RB8.0, get
	                // '<length>s', such as '8s'; RB8.0 numerics get '>d'.
	                if(varType.equalsIgnoreCase("CHARACTER") ){
	                	out.write("    ['"+nextSegment+"', '"+String.format("%-40s",fieldName+"',"));
	                	out.write(String.format("%-10s","'"+fieldLen+"s',")+String.format("%-7s",startPos+","));
	                	out.write(String.format("%-7s",beginBuildId+",")+"'"+fieldInitialValue+"'"+"]");	  
	                } else {
	                	if (sasFormat.equalsIgnoreCase("RB8.0")) {
		                	out.write("    ['"+nextSegment+"', '"+String.format("%-40s",fieldName+"',"));
		                	out.write(String.format("%-10s","'>d',")+String.format("%-7s",startPos+","));
		                	out.write(String.format("%-7s",beginBuildId+",")+"'"+fieldInitialValue+"'"+"]");	  	                		
	                	} else {
		                	out.write("    ['"+nextSegment+"', '"+String.format("%-40s",fieldName+"',"));
		                	out.write(String.format("%-10s","'"+fieldLen+"s',")+String.format("%-7s",startPos+","));
		                	out.write(String.format("%-7s",beginBuildId+",")+"'"+fieldInitialValue+"'"+"]");
	                	}
		             }
	            } 
           }
		}
		
		out.write(lineEnd);
		out.write("]"+lineEnd);

	}
   

	public void generateAPICobolCopybook() throws ServiceException, IOException {
        Map segmentInfo = null;
        String fieldName, nextSegment, lastSegment = null;
        String varType, sasFormat;
        String segVersion = null;
        
        boolean newSegment = true;
        
        Map fieldMetadata = builder.getFieldMetadata();
        Map segmentMetadata=builder.getSegmentMetadata();
        builder.getUpdatedClientSegmentAcronyms();
                
		Iterator it = fieldMetadata.values().iterator();
		while (it.hasNext()) {
			Map fieldInfo = (Map) it.next();
			fieldName = (String) fieldInfo.get("FIELD_NAME");

			fieldName = fieldName.trim();
			nextSegment = fieldName.substring(0, 3).toUpperCase();
  
			if (!(nextSegment.startsWith("I") || nextSegment.startsWith("O")) ) {
                varType = (String) fieldInfo.get("VARIABLE_TYPE");
                varType =varType.trim();
                Integer fieldLen=Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim());
                
                sasFormat     = (String) fieldInfo.get("SAS_FORMAT");
                sasFormat=sasFormat.trim();
                
	            if (lastSegment == null) {
	                newSegment = true;
	            } else if (!lastSegment.equals(nextSegment)) { 
	            	newSegment = true;
	            	out.write(" " + lineEnd);	            	
	            } 
	           
	            if (newSegment) {
	            	segmentInfo=(Map)segmentMetadata.get(nextSegment);
	            	segVersion=(String)segmentInfo.get("SEGMENT_ID_VERSION");
	            	out.write("       03  :TAG:"+nextSegment+"-SEGMENT. "+lineEnd);
	        		out.write("           05  :TAG:"+nextSegment+"-HEADER.    "+lineEnd);
	                lastSegment = nextSegment;	                
	                newSegment = false;
	            }
	            
	            // Add field
	    		fieldName = fieldName.replace('_','-').toUpperCase();
	    		out.write("               10  :TAG:");
				out.write( String.format("%-30s",fieldName) ) ;
              
	            if (varType.equalsIgnoreCase("CHARACTER")) {
	                out.write (" PIC X("+fieldLen+"). "+lineEnd);
                    if (fieldName.equalsIgnoreCase(nextSegment+"-SEG-ID-VERSION")) {
                    	out.write( "                   88  :TAG:" );
                    	out.write( String.format("%-26s",nextSegment+"-SEG-VERSION") ) ;
                    	out.write( " VALUE '"+segVersion+"'." + lineEnd) ;
                    }
	            } else { 
	            	// DATE and TIME become PIC X(length). DATETIME maps IEEE8.0 to COMP-2, Z13.2
	            	// to 9(10).99 and S370FIB8.0 to S9(18) COMP.
	            	if ((varType.equalsIgnoreCase("DATE")) || varType.equalsIgnoreCase("TIME")) {
		                out.write (" PIC X("+fieldLen+"). "+lineEnd);	                	
	            	} else {
	            		if (varType.equalsIgnoreCase("DATETIME")) {
	            			if (sasFormat.equalsIgnoreCase("IEEE8.0")) {
	            				out.write (" PIC COMP-2."+lineEnd);
	            			} else {
	            				if (sasFormat.equalsIgnoreCase("Z13.2")) {
	            					out.write (" PIC 9(10).99. "+lineEnd);
	            				} else {
	            					if (sasFormat.equalsIgnoreCase("S370FIB8.0")) {
	            						out.write (" PIC S9(18) COMP."+lineEnd);
	            					}
	            				}
	            			}
	            		} else {
	            			// CURRENCY and NUMERIC with E22. get an edited exponent picture, and
	            			// other currencies get COMP-2. NUMERIC maps E10., Z10.4 and IEEE8.0 to
	            			// their own pictures and any other format to PIC 9(length); types not
	            			// named here fall to COMP-2.
	            			if (varType.equalsIgnoreCase("CURRENCY")) {
	            				if (sasFormat.equalsIgnoreCase("E22.")) {
	            					out.write (" PIC +9.9(15)E+99. "+lineEnd);
	            				} else {
	            					out.write (" PIC COMP-2."+lineEnd);
	            				}
	            			} else {
	            				if (varType.equalsIgnoreCase("NUMERIC")) {
	            					if (sasFormat.equalsIgnoreCase("E22.")) {
	            						out.write (" PIC +9.9(15)E+99. "+lineEnd);
	            					} else {
	            						if (sasFormat.equalsIgnoreCase("E10.")) {
	            							out.write (" PIC +9.9(3)E+99. "+lineEnd);
	            						} else {
	            							if (sasFormat.equalsIgnoreCase("Z10.4")) {
	            								out.write (" PIC -9(4).9999. "+lineEnd);
	            							} else {
	            								if (sasFormat.equalsIgnoreCase("IEEE8.0")) {
	            									out.write (" PIC COMP-2."+lineEnd);
	            								} else {
	            									out.write (" PIC 9("+fieldLen+")."+lineEnd);
	            								}
	            							}
	            						}
	            					}
	            				} else {
	            					if (varType.equalsIgnoreCase("BYTEARRAY")) {
	            						out.write (" PIC X(??). "+lineEnd);
	            					} else {
		            					out.write (" COMP-2."+lineEnd);	            						
	            					}
	            				}
	            			}
	            		}
	            	}
	            }                 
           }
		}
		
		out.write(lineEnd);

	}

    /**
     * Returns configuration service
     * @return the configurationService
     */
    protected ConfigurationService getConfigurationService() {
        // Looked up from the application registry on first use and cached, so later calls reuse
        // the same instance; the other service getters below work the same way.
        if (configurationService == null ) {
        	configurationService = (ConfigurationService)(AppRegistryFactory.getAppRegistry())
				.getBean("configurationService");
        }
        return configurationService;
    }
    /**
     * @return the queueService
     */
    protected QueueService getQueueService() {
        if (queueService == null) {
        	queueService = (QueueService)(AppRegistryFactory.getAppRegistry()).getBean("queueService");
		}
        return queueService;
    } 
    
    /**
     * @return the rulesService
     */
    protected RulesService getRulesService() {
        if (rulesService == null) {
        	rulesService = (RulesService)(AppRegistryFactory.getAppRegistry())
			.getBean("rulesService");
		}
        return rulesService;
    } 
    
    /**
     * @return the multiOrgService
     */
    protected MultiOrgService getMultiOrgService() {
        if (multiOrgService == null) {
        	// The bean name here is multiorgService.
        	multiOrgService = (MultiOrgService)(AppRegistryFactory.getAppRegistry()).getBean("multiorgService");
		}
        return multiOrgService;
    }

    /**
     * @return the dataMaskingService
     */
    protected DataMaskingService getDataMaskingService(){
    	if(dataMaskingService==null){
    		dataMaskingService = (DataMaskingService) (AppRegistryFactory.getAppRegistry()).getBean("dataMaskingService");
    	}
    	return dataMaskingService;
    }
    
    
    /**
     * generates uvNames list for variable select statement
     * @throws ServiceException if a service call fails
     * @throws IOException java.io.IOException
     * @throws NumberFormatException NumberFormatException
     */
    public void uv_select_List() throws ServiceException, NumberFormatException, IOException{
    	// Writes %macro uv_select_List, a list of select items for built user variables. isOracle
    	// is true only when the engine name for the TDR transaction source is exactly Oracle.
    	boolean isOracle = getRulesService().getSasAccessEngineName(RulesConstants.TransactionSource.TDR).equals("Oracle");
		Set<String> segmentAcronyms = new HashSet<String>();
		LinkedHashMap variables = builder.getDeployableUserVariables();
		Iterator it = variables.values().iterator();
		
		while (it.hasNext()) {
			UserVariable variable=(UserVariable)it.next();
			// only variables that have been built, excluding MEH persisted
			// variables when MEH is simulated
			if( !variable.getHasBeenBuilt() || (variable.isMehPersistedVariable() && builder.useSimulatedMEH() ) ) { continue; }

			// Acronyms are gathered in a HashSet in this first pass, so the closing build_num
			// items come out in no fixed order.
			segmentAcronyms.add(variable.getSegmentAcronym());
		}
		
		out.write("%macro uv_select_List();"+lineEnd);
		boolean includedEncodingColumn = false;
		it = variables.values().iterator();
		while (it.hasNext()) {
			UserVariable variable=(UserVariable)it.next();
			// only variables that have been built, excluding MEH persisted
			// variables when MEH is simulated
			if( !variable.getHasBeenBuilt() || (variable.isMehPersistedVariable() && builder.useSimulatedMEH() )) { continue; }

			// Columns are qualified by an alias built from the acronym's first letter plus XX, so
			// VAB gives VXX. Only Oracle gets the dot, so for any other engine the alias text is
			// joined straight onto the column name, as in VXXsignatureAB.
			String prefix = variable.getSegmentAcronym().substring(0,1)+"XX";
			
			if(isOracle){
				prefix=prefix+".";
			}
			// encoding is added once, before the first variable's item, and only when at least one
			// variable qualifies.
			if(!includedEncodingColumn){
				out.write(", "+prefix+"encoding as encoding"+lineEnd);
				includedEncodingColumn = true;
			}
			String singatureDataColumn = prefix+"signature"+variable.getSegmentAcronym().substring(1,3);
			String trxBuildNumColumn = singatureDataColumn+"_build_num";
			// The start position is the number at characters 8 to 12 of the field name plus one,
			// so 00040 gives 41; a field name shorter than 13 characters, or one without digits
			// there, throws.
			int startingPosition = Integer.parseInt(variable.getFieldName().substring(8,13))+1;
			// A variable is read only when its build id is not greater than the transaction's
			// build number for its segment; otherwise the item is empty. Oracle's dbms_lob.substr
			// takes the length before the offset, the opposite of substr, hence the two argument
			// orders.
			out.write(", case when ("+variable.getBuildId()+" <= "+trxBuildNumColumn+")"+lineEnd);
			if(isOracle){
				out.write("       then dbms_lob.substr("+singatureDataColumn+","+variable.getFieldLength()+","+startingPosition+") "+lineEnd);
				out.write("       else utl_raw.cast_to_raw('') "+lineEnd);
			}else{
				out.write("       then substr("+singatureDataColumn+","+startingPosition+","+variable.getFieldLength()+") "+lineEnd);
				out.write("       else '' "+lineEnd);
			}
			out.write("  end as  "+variable.getFieldName()+lineEnd);
		}
		
		for(String segmentAcronym:segmentAcronyms){
			String prefix = segmentAcronym.substring(0,1)+"XX";
			if(isOracle){
				prefix=prefix+".";
			}
			String decodedSignatureCol = prefix+"signature"+segmentAcronym.substring(1,3);
			// Each acronym's build number is exposed as <acronym>_build_num.
			out.write(" ,"+decodedSignatureCol +"_build_num as "+segmentAcronym+"_build_num"+lineEnd); 
		}
		out.write("%mend;"+lineEnd+lineEnd);
    }
    
    /**
     * generates the user variable field list with lengths
     * @throws ServiceException if a service call fails
     * @throws IOException java.io.IOException
     */
    public void uv_select_by_fieldname() throws  ServiceException, IOException{
		LinkedHashMap variables = builder.getDeployableUserVariables();
		Iterator it = variables.values().iterator();
		List<String>VxxSegmentAcronyms = new ArrayList<String>();
		List<String>IxxSegmentAcronyms = new ArrayList<String>();
		List<String>lines = new ArrayList<String>();
		List<UserVariable>fields = new ArrayList<UserVariable>();
		while (it.hasNext()) {
				UserVariable variable=(UserVariable)it.next();
				// only variables that have been built, excluding MEH persisted
				// variables when MEH is simulated
				if( !variable.getHasBeenBuilt() || (variable.isMehPersistedVariable() && builder.useSimulatedMEH() )) { continue; }

				String segmentAcronym = variable.getSegmentAcronym();
				if(segmentAcronym.substring(0,1).compareToIgnoreCase("v") == 0 && !(VxxSegmentAcronyms.contains(segmentAcronym))){
						VxxSegmentAcronyms.add(segmentAcronym);
				}
				
				if(segmentAcronym.substring(0,1).compareToIgnoreCase("i") == 0 && !(IxxSegmentAcronyms.contains(segmentAcronym))){
					IxxSegmentAcronyms.add(segmentAcronym);
				}

				fields.add(variable);
		}
		
		for(UserVariable variable:fields){
			lines.add(","+variable.getFieldName().trim()+" length="+variable.getFieldLength());
		}
		
		if(!VxxSegmentAcronyms.isEmpty() || !IxxSegmentAcronyms.isEmpty()){
			lines.add(", encoding");
		}
		if(!VxxSegmentAcronyms.isEmpty()){
			out.write("%let RUL_Join_VXX_Table = 1;"+lineEnd);
			out.write("%let uv_segs_of_interest =");
			for(String segmentAcronym:VxxSegmentAcronyms){
				out.write(segmentAcronym.substring(1,3)+" ");
				lines.add(", "+segmentAcronym+"_build_num");
			}
			out.write(";"+lineEnd);
		}
		if(!IxxSegmentAcronyms.isEmpty()){
			out.write("%let RUL_Join_IXX_Table = 1;"+lineEnd);
			out.write("%let client_segs_of_interest =");
			for(String segmentAcronym:IxxSegmentAcronyms){
				out.write(segmentAcronym.substring(1,3)+" ");
				lines.add(", "+segmentAcronym+"_build_num");
			}
			out.write(";"+lineEnd);
		}
		
		out.write("%macro uv_select_by_fieldname();"+lineEnd);
		out.write(StringUtils.getWrappedNames("", lines, LINELENGTH)+lineEnd);
		out.write("%mend;"+lineEnd+lineEnd);
    
    }

    /**
     * generates the code that extracts user variables into their business names
     * @throws ServiceException if a service call fails
     * @throws IOException java.io.IOException
     */
    public void uv_extract_bizname() throws  ServiceException, IOException{
		// Writes %macro uv_extract_bizname, which copies each qualifying user variable into its
		// business name with its display format. Character values are converted with kcvt from
		// &RUL_MAINFRAME_ENCODING to the session encoding when encoding is F, and copied
		// otherwise. Numeric values are read with ieee8.0.
		out.write("%macro uv_extract_bizname();"+lineEnd);
		out.write("%do;"+lineEnd);
		
		Set<String> characterVariablesSegs = new HashSet<String>();
		Set<String> numericVariableSegs = new HashSet<String>();
		LinkedHashMap variables = builder.getDeployableUserVariables();
		List<UserVariable> fields = new ArrayList<UserVariable>();
		Iterator it = variables.values().iterator();
		while (it.hasNext()) {
			UserVariable variable=(UserVariable)it.next();
			if( !variable.getHasBeenBuilt() ||  ( variable.isMehPersistedVariable() && builder.useSimulatedMEH() )) { continue; }
			fields.add(variable);
		}
		for(UserVariable var:fields){
			String code = "format "+var.getFieldBusinessName()+" "+var.getSasDisplayFormat()+";"+lineEnd;
			out.write(code+lineEnd);
			
			if(var.isCharacter()){
				characterVariablesSegs.add(var.getSegmentAcronym());
				out.write("if not missing("+var.getFieldName()+") then do;"+lineEnd);
				out.write("   if encoding EQ 'F' then "+lineEnd);
				out.write("      "+var.getFieldBusinessName()+" = kcvt("+var.getFieldName()+", \"&RUL_MAINFRAME_ENCODING\", \"&sysencoding\"); "+lineEnd);
				out.write("   else "+lineEnd);
				out.write("      "+var.getFieldBusinessName()+"= "+var.getFieldName()+";"+lineEnd);
				out.write("end;"+lineEnd);
			}else{
				numericVariableSegs.add(var.getSegmentAcronym());
				out.write("if not missing("+var.getFieldName()+") then do;"+lineEnd);
				out.write("   "+var.getFieldBusinessName()+" = input("+var.getFieldName()+", ieee8.0);"+lineEnd);
				out.write("end;"+lineEnd);
			}
			out.write(lineEnd);
			
		}
		// The trailing colon makes each entry a name prefix, so the drop removes every variable
		// starting with <acronym>_str_ or <acronym>_num_ for the segments seen.
		if(!characterVariablesSegs.isEmpty() || !numericVariableSegs.isEmpty()){
			out.write("drop"+lineEnd);
			for(String segmentAcronym:characterVariablesSegs){
				out.write("   "+segmentAcronym+"_str_: "+lineEnd);
			}
			for(String segmentAcronym:numericVariableSegs){
				out.write("   "+segmentAcronym+"_num_: "+lineEnd);
			}
			out.write(";");
		}
		out.write("%end;"+lineEnd);
		out.write("%mend;"+lineEnd+lineEnd);
    }

   
   /**
    * Generate the list of models included in the rule set whose codes are being generated. 
    */
   public void generateModelList(MultiOrgNode root) {
      try {
         out.write(this.lineEnd);
         // Stub builds register only the model named by &OSE_ScoreMatch, and only when that value
         // is not blank.
         if(builder.isStubFile()) {
            out.write("   %if (%str(&OSE_ScoreMatch) NE %str()) %then" + this.lineEnd);
            out.write("      %OSE_Register_Model(&OSE_ScoreMatch, 1);" + this.lineEnd);
         }
         else {
            /*
             * Read the models used by this rule set into a map
             */
            Map usedModelMap = new HashMap();
            // Used models are keyed by logical content id. Every model from getAllModels is then
            // registered, in that order, with 1 when used and 0 otherwise.
            List usedModels = getRulesService().getUsedModels(root);
            Iterator iter = usedModels.iterator();
            while(iter.hasNext()) {
               Model model = (Model)iter.next();
               usedModelMap.put(model.getLogicalContentId(), model);
            }
            
            /*
             * Write the %OSE model registration statements 
             */
            Collection allModels = getRulesService().getAllModels();
            iter = allModels.iterator();
            while(iter.hasNext()) {
               Model model = (Model)iter.next();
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
         // Write failures are reported on standard error and rethrown unchecked; service failures
         // are rethrown the same way.
         System.err.println(ioe.getMessage());
         throw new RuntimeException(ioe);
      } catch (ServiceException e) {
         e.printStackTrace();
         throw new RuntimeException(e);
      }
   }

   /**
    * Generate only the the field_name of rule field definitions, i.e. the inputs variables that are
    * required to execute deployed rules of the given type.
    * @param ruleType CAN be null but then it will generate no statements
    */
   public void generateUsedVariableList(RuleType ruleType) {

      try {
         List deployableRules = builder.getDeployableRulesInExecutionOrder(ruleType);
         // Variable ids from all rules are deduplicated in a HashSet, and the field definitions
         // are then fetched in one call.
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
            usedFields = getRulesService().getFieldDefinitionById(Arrays.asList(usedVariableIds.toArray()));
            List names = new ArrayList();
            Iterator it2 = usedFields.iterator();
            while (it2.hasNext()) {
               names.add(((Map)it2.next()).get("fieldName"));
            }
            // A single name is written bare, several are wrapped with indentation, and none writes
            // nothing.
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
}
