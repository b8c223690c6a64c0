/*
 * Checks the text of one fraud rule and collects its messages, then answers questions about what
 * the rule uses. A constructor stores the rule's attributes and, except for the package-private
 * one, fetches the services from the application registry. check() lower-cases the code outside
 * strings and comments and runs the lexer and parser, giving the parser the legal variables,
 * functions, macros, lookup lists and prerequisite rules. It then adds its own checks and keeps
 * the symbol table, signature table, templates and messages in fields. Every later accessor reads
 * those fields, so check() must run first. The function and macro lists are static and are filled
 * once for all instances.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SasFormat;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import com.ralnoro.finserv.creditfraud.rules.recognizer.RuleCodeLexer;
import com.ralnoro.finserv.creditfraud.rules.recognizer.RuleCodeParser;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.rules.web.action.ExecutionEntryBean;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleSyntaxChecker {    
	/**
	 * Rule attributes stored by initData; ruleId and baseRuleId become 0 when passed as null, so
	 * later code can call intValue and toString on them.
	 */
	Integer ruleId;
	String ruleTypeName;
	/**
	 * Set by initProdChecker or setRuleTypeId and otherwise left at 0; it is compared with each
	 * row's RULE_TYPE_ID, and getLegalPreReqRuleMap only queries prior rules when it is above 0.
	 */
	int ruleTypeId;
	Integer baseRuleId;
	int executionOrderType;
	int executionOrderPriority;
	/**
	 * 80 when the rule is checked as card image, otherwise 256; check() compares each code line
	 * with it, both as written and after user variables are turned into macros.
	 */
	int maxLineLength;
	int version;
	String code;
	TransactionDefinition transaction;
	String ruleState;
	Integer queueId;
	String alertTypeCode;
	MultiOrgNode multiOrgNode;
	/**
	 * Passed to the parser and to the probe rule in getLegalPreReqRuleMap; setWorkflow must be
	 * called before check() for a different value to take effect.
	 */
	String workflow = "Coding";
	/**
	 * Only used as the checkout user of the probe rule built in getLegalPreReqRuleMap.
	 */
	String checkoutUser;
	/**
	 * Passed to both lexer and parser in check().
	 */
	int testMsgLevel;
	/**
	 * Cache for getLogLines, which only builds lines while this is null; when initProdChecker
	 * cannot resolve the rule type it stores a single ERROR line here, and getLogLines then
	 * returns that line unchanged.
	 */
	String[] logLines = null;
	/**
	 * Filled from the parser at the end of parsing; the variable accessors sort its symbols by
	 * name prefix.
	 */
	Map symbolTable = null;
	/**
	 * Filled from the parser; keyed by function, macro and list names, and read by the
	 * used-function, macro and list accessors and by getMessages for the %SIC switch.
	 */
	Map signatureTable = null;
	/**
	 * Prerequisite keys of the form "#" plus a base rule id, as found by the parser.
	 */
	Set fireCheckRuleSet = null;
	/**
	 * Gains "#" plus a base rule id for each underscore variable that this rule reads and that
	 * another rule sets.
	 */
	Set userVarRuleSet = new HashSet();
	/**
	 * Each template starts with a 10-character line label followed by the WHERE clause text;
	 * check() and getTemplateTexts both cut at position 10.
	 */
	List<String> templates = new ArrayList<String>();
	List statements = null;
	/**
	 * Every message from the lexer, the parser and check() itself, in that order; null until
	 * check() finishes.
	 */
	String[] messages = null;
	RulesService _rulesService;
	RuleRepositoryService _ruleReposService;
	QueueService _queueService;
	AuthorizationManager _authorizationManager;
	MultiOrgService _multiOrgService;
    
	/**
	 * Keyed by "#" plus a base rule id; built once by getLegalPreReqRuleMap unless a caller
	 * supplies it through the setter.
	 */
	Map legalPreReqRuleMap;
	/**
	 * Rows as maps with keys such as FIELD_NAME and SEGMENT_ACRONYM; loaded once in
	 * getLegalVariableMap unless injected.
	 */
	List legalVariableList;
	/**
	 * Lookup-list columns turned into variable rows, built once per instance in
	 * getLegalVariableMap.
	 */
	List legalHashVariableList;
	/**
	 * When null, getMapFromLookupListList loads the lists from the rules service; otherwise the
	 * injected rows are used.
	 */
	List legalLookupListList;
	/**
	 * Static, so shared by every instance; filled from the functions CSV resource the first time
	 * it is found empty.
	 */
	static List totalFunctionList = new ArrayList();
	/**
	 * Static and shared like totalFunctionList, but filled from the rules service's macro
	 * definitions.
	 */
	static List totalMacroList = new ArrayList();
	
	/**
	 * Log object for this class.
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * Whether the logger is in Debug mode.
	 */
	private boolean _isDebug = log.isDebugEnabled();
	
	/**
	 * Lookup list ids for the list names the parser met that are also in the legal lookup map; set
	 * by check().
	 */
	private List<Integer> lookupListUsed;
	
	/**
	 * This line separator is used to separate messages when they need to be joined together.
	 */
	private static final String NEWLINE = "\n";
	
	private static final String NEWTAB = "\n\t";
	
	/**
	 * Carriage return, stripped from the rule code before it is split into lines.
	 */
	private static final String CR = "\r";

	private static final String ERROR_PREFIX = "ERROR";
	private static final String WARNING_PREFIX = "WARNING";
	private static final String NOTE_PREFIX = "NOTE";
	private static final Pattern WARNING_PATTERN = Pattern.compile("line \\d+:\\d+ " + WARNING_PREFIX + " ");
	private static final Pattern NOTE_PATTERN = Pattern.compile("line \\d+:\\d+ " + NOTE_PREFIX + " ");
	/**
	 * Spaces for padding line numbers in getLogLines; only the first few characters are ever
	 * taken.
	 */
	private static final String BLANK32 = "                                ";
	/**
	 * Both "###" marks are replaced in getDecoratedLog: the first with this message's anchor
	 * number and the second with the next one's, so each highlighted line links to the next.
	 */
	private static final String DECORATED_ERROR_PREFIX = "<a name='warner###'/><a style='text-decoration:none;' href='#warner###'><font color='red'><b>";
	private static final String DECORATED_ERROR_SUFFIX = "</b></font></a>" + NEWLINE;
	private static final String DECORATED_WARNING_PREFIX = "<a name='warner###'/><a style='text-decoration:none;' href='#warner###'><font color='green'><b>";
	private static final String DECORATED_WARNING_SUFFIX = "</b></font></a>" + NEWLINE;
	private static final String DECORATED_NOTE_PREFIX = "<font color='blue'><b>";
	private static final String DECORATED_NOTE_SUFFIX = "</b></font>" + NEWLINE;

    /**
     * Matches names that begin with a letter or underscore; names such as "&RULE..." do not match
     * and so are not treated as global variables.
     */
    private static final Pattern GLOBAL_VARIABLE_PATTERN = Pattern.compile("[a-zA-Z_].*");

    // classpath resource directory of the recognizer files
    private static final String RECOGNIZER_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/recognizer/";
    
	private static final String FUNCTIONS_FILE = RECOGNIZER_DIR + "functions.csv";
    private static final String FORMATS_FILE = RECOGNIZER_DIR + "formats.csv";
    private static final String FORMATS_FILE_HEADER = "NAME,TYPE,WMIN,WMAX,DMIN,DMAX,SPECIALOPTS";
    
    /**
     * When the parsed rule's signature table holds this name, getMessages reports every error as a
     * warning.
     */
    private static final String SIC = "%SIC";
    
	/**
	 * Takes the rule attributes from a RuleItem and uses test message level 0.
	 */
	public RuleSyntaxChecker(
		RuleItem ruleItem, 
		boolean cardImage
	) throws ServiceException {
		
		// Must come before initProdChecker, which reads the rule types through _rulesService.
		initServices();
		
		initProdChecker(
			ruleItem.getId(),
		    ruleItem.getBaseRuleId(),
		    ruleItem.getVersion(),
		    ruleItem.getRuleType().getId(),
			ruleItem.getTransactionType(),
		    ruleItem.getCode(),
		    ruleItem.getQueueId(),
		    ruleItem.getAlertTypeCode(),
		    ruleItem.getMultiOrgNode(),
		    ruleItem.getExecutionOrderType(),
		    ruleItem.getExecutionOrderPriority(),
		    cardImage,
		    0
		 );
	
	}

	/**
	 * Same as the two-argument form, but passes the given test message level on to the lexer and
	 * parser.
	 */
	public RuleSyntaxChecker(
		RuleItem ruleItem, 
		boolean cardImage,
		int testMsgLevel
	) throws ServiceException {
		
		initServices();
		
		initProdChecker(
			ruleItem.getId(),
		    ruleItem.getBaseRuleId(),
		    ruleItem.getVersion(),
		    ruleItem.getRuleType().getId(),
			ruleItem.getTransactionType(),
		    ruleItem.getCode(),
		    ruleItem.getQueueId(),
		    ruleItem.getAlertTypeCode(),
		    ruleItem.getMultiOrgNode(),
		    ruleItem.getExecutionOrderType(),
		    ruleItem.getExecutionOrderPriority(),
		    cardImage,
		    testMsgLevel
		 );
	
	}

	/**
	 * Takes the rule attributes as separate values and uses test message level 0.
	 */
	public RuleSyntaxChecker(
		Integer ruleId, 
		Integer baseRuleId, 
		int version, 
		Integer ruleTypeId, 
		TransactionDefinition transaction, 
		String code,
		Integer queueId,
		String alertTypeCode,
		MultiOrgNode multiOrgNode,
		int executionOrderType,
		int executionOrderPriority,
		boolean cardImage
	) throws ServiceException {
		
		initServices();
		
		initProdChecker(
			ruleId, 
			baseRuleId, 
			version, 
			ruleTypeId, 
			transaction, 
			code,
			queueId,
			alertTypeCode,
			multiOrgNode,
			executionOrderType,
			executionOrderPriority,
			cardImage,
			0
		 );
	
	}

	/**
	 * Fullest public form; all other public constructors pass their values through the same
	 * initServices and initProdChecker steps.
	 */
	public RuleSyntaxChecker(
			Integer ruleId, 
		    Integer baseRuleId, 
		    int version, 
		    Integer ruleTypeId, 
		    TransactionDefinition transaction, 
		    String code,
		    Integer queueId,
		    String alertTypeCode,
		    MultiOrgNode multiOrgNode,
		    int executionOrderType,
		    int executionOrderPriority,
		    boolean cardImage,
		    int testMsgLevel
		) throws ServiceException {
			
			initServices();
			
			initProdChecker(
				ruleId, 
				baseRuleId, 
				version, 
				ruleTypeId, 
				transaction, 
				code,
				queueId,
				alertTypeCode,
				multiOrgNode,
				executionOrderType,
				executionOrderPriority,
				cardImage,
				testMsgLevel
			 );
		
		}

	/**
	 * Finds the rule type's name from its id, then hands all values to initData.
	 */
	private void initProdChecker(
		Integer ruleId, 
		Integer baseRuleId, 
		int version, 
		Integer ruleTypeId, 
		TransactionDefinition transaction, 
		String code,
		Integer queueId,
		String alertTypeCode,
		MultiOrgNode multiOrgNode,
		int executionOrderType,
		int executionOrderPriority,
		boolean cardImage,
		int testMsgLevel
	) throws ServiceException {
		
		// The debug line calls transaction.getId(), so transaction must not be null while debug
		// logging is on.
		if (_isDebug)
			log.info("Enter initProdChecker:" 
					+ " ruleId="             + ruleId            
					+ " baseRuleId="         + baseRuleId        
					+ " version="            + version           
					+ " ruleTypeId="         + ruleTypeId        
					+ " transactionId="      + transaction.getId()       
					+ " code="               + code              
					+ " queueId="            + queueId           
					+ " alertTypeCode="      + alertTypeCode     
					+ " multiOrgNode="       + multiOrgNode      
					+ " executionOrderType=" + executionOrderType
					+ " executionOrderPriority=" + executionOrderPriority
					+ " cardImage=" + cardImage
					+ " testMsglevel=" + testMsgLevel
		);
		
		RuleType ruleType = null;
		// Any Throwable here, such as a failing service or a null ruleTypeId reaching intValue, is
		// caught and turned into a single ERROR log line instead of stopping construction.
		try {
			
		    Collection ruleTypes = _rulesService.getRuleTypes();
		    Iterator it = ruleTypes.iterator();
		    // The loop stops at the first rule type whose id equals ruleTypeId.
		    while (it.hasNext()) {
		        ruleType = (RuleType)it.next();
		        if (ruleType.getId().equals(ruleTypeId)) break;
		    }
		    
		    // Only reached when the lookup did not throw, so ruleTypeId keeps 0 after a failure.
		    this.ruleTypeId = ruleTypeId.intValue(); 
		    
		} catch (Throwable th) {
			logLines = new String[1];
			logLines[0] = "ERROR: No valid rule type selected: " + th;
		}
				
		// A null ruleType gives a null name, which initData turns into "".
		initData(
			ruleId, 
			baseRuleId, 
			version, 
			ruleType == null ? null : ruleType.getName(), 
			transaction, 
			code,
			queueId,
			alertTypeCode,
			multiOrgNode,
			executionOrderType,
			executionOrderPriority,
			cardImage,
			testMsgLevel
		);
	}

	/**
	 * Takes the rule type name directly instead of looking it up and does not call initServices,
	 * so the service fields stay null; ruleTypeId is not set here and stays 0 unless setRuleTypeId
	 * is called.
	 */
	RuleSyntaxChecker(
			int ruleId, 
			int baseRuleId, 
			int version, 
			String ruleTypeName, 
			TransactionDefinition transaction, 
			String code,
			int queueId,
			String alertTypeCode, 
			MultiOrgNode multiOrgNode,
			int executionOrderType,
			int executionOrderPriority,
			boolean cardImage,
			int testMsgLevel
		) throws ServiceException {
			
			initData(
				new Integer(ruleId), 
				new Integer(baseRuleId), 
				version, 
				ruleTypeName, 
				transaction, 
				code,
				new Integer(queueId), 
				alertTypeCode, 
				multiOrgNode,
				executionOrderType,
				executionOrderPriority,
				cardImage, 
				testMsgLevel);
			
		}

	/**
	 * Stores the values and sets the defaults that later code relies on: ruleId and baseRuleId
	 * become 0 and ruleTypeName and code become "" when null, while queueId, alertTypeCode and
	 * multiOrgNode may stay null.
	 */
	private void initData(
		Integer ruleId, 
		Integer baseRuleId, 
		int version, 
		String ruleTypeName, 
		TransactionDefinition transaction, 
		String code,
		Integer queueId,
		String alertTypeCode, 
		MultiOrgNode multiOrgNode,
		int executionOrderType,
		int executionOrderPriority,
		boolean cardImage,
		int testMsgLevel
	) throws ServiceException {
		
		if (_isDebug)
			log.info("Entering initData: ruleId=" + ruleId + "\n\t" 
					+ " baseRuleId="         + baseRuleId        + "\n\t" 
					+ " version="            + version           + "\n\t" 
					+ " ruleTypeName="       + ruleTypeName      + "\n\t" 
					+ " transactionId="      + transaction.getId()     + "\n\t" 
					+ " code="               + code              + "\n\t" 
					+ " queueId="            + queueId
					+ " alertTypeCode="      + alertTypeCode
					+ " multiOrgNode="       + multiOrgNode      
					+ " executionOrderType=" + executionOrderType
					+ " executionOrderPriority=" + executionOrderPriority
					+ " cardImage=" + cardImage
					+ " testMsgLevel=" + testMsgLevel
		);
		
		try {

			// These defaults matter later: check() calls baseRuleId.intValue(),
			// ruleTypeName.startsWith and code.replaceAll, and getLegalPreReqRuleMap calls
			// toString on both ids.
			this.ruleId = (ruleId == null ? new Integer(0) : ruleId);
			this.baseRuleId = (baseRuleId == null ? new Integer(0) : baseRuleId);
			this.version = version;
			this.ruleTypeName = (ruleTypeName == null ? "" : ruleTypeName);
			this.testMsgLevel = testMsgLevel;
	
			this.transaction = transaction;
			this.code = (code == null ? "" : code);
			this.queueId = queueId;
			this.alertTypeCode = alertTypeCode;
			
			this.multiOrgNode = multiOrgNode;
			
			this.executionOrderType = executionOrderType;
			this.executionOrderPriority = executionOrderPriority;

			// For example, an 81-character line fails a card-image rule but passes one that is not
			// card image.
			this.maxLineLength = (cardImage ? 80 : 256);
			
		} catch (Throwable th) {
			// The error text calls transaction.getId(), so it needs a non-null transaction to be
			// built.
			String msg = "Error accessing rule definition: " + th
					+ " ruleId="             + ruleId 
					+ " baseRuleId="         + baseRuleId 
					+ " version="            + version 
					+ " ruleTypeName="       + ruleTypeName 
					+ " transactionId="      + transaction.getId() 
					+ " code="               + code
					+ " queueId="            + queueId 
					+ " multiOrgNode="       + multiOrgNode 
					+ " executionOrderType=" + executionOrderType 
					+ " executionOrderPriority=" + executionOrderPriority 
			  ;
			log.error(msg + "\n" + StringUtils.getPartialStackTrace(th, 999));
		}
	}
	
	/**
	 * Fetches the five services by bean name each time it runs; the names must match the
	 * registry's definitions.
	 */
	private void initServices() {
		
		_rulesService           = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_ruleReposService       = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		_queueService           = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
		_authorizationManager   = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		_multiOrgService        = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
		
	}
	
	// lower-cases the code except inside quoted strings and /* */ comments
	private String toMostlyLowerCase(String code) {
		StringBuffer sb = new StringBuffer();
		boolean inComment = false;
		boolean inString = false;
		int cursor = 0;
		while (cursor < code.length()) {
			char ch = code.charAt(cursor++);
			// An apostrophe inside a comment does not toggle string mode, and a comment marker
			// inside a string is ignored.
			if (ch == '\'' && !inComment) {
				inString = !inString;
			} else if (ch == '/' && !inString) { 
				if (cursor < code.length() && code.charAt(cursor) == '*') inComment = true;
			} else if (ch == '*' && !inString) { 
				if (cursor < code.length() && code.charAt(cursor) == '/') inComment = false;
			} else if (!inComment && !inString) {
				ch = Character.toLowerCase(ch);
			}
			sb.append(ch);
		}
		if (_isDebug) log.info(sb);
		return sb.toString(); 
	}
	
	/**
	 * Runs the whole check and stores its results in fields. Order matters: formats, the legal
	 * maps and the parser settings must be in place before parser.ruleCode(), and the extra checks
	 * that depend on the parser's message count run last.
	 */
	public void check() throws ServiceException {
		
		_authorizationManager.getWorkingBusinessUnitItem();
		
		ANTLRInputStream input;
		// String.getBytes with no argument uses the platform's default character set to encode the
		// lower-cased code.
		ByteArrayInputStream codeStream = new ByteArrayInputStream(toMostlyLowerCase(code).getBytes());
		try {
			input = new ANTLRInputStream(codeStream);
		} catch (IOException iox) {
			String msg = "Exception accessing code input stream for parsing: ";
			log.error(msg + iox);
			throw new ServiceException(
				new ResourceEntry("rules.ruleAction.ruleSyntaxService.accessCodeInputFailed.fmt.txt", new String[]{iox.getMessage()}),
				iox
			);
		}
		
		RuleCodeLexer lexer = new RuleCodeLexer(input);
		lexer.setTestMsgLevel(testMsgLevel);
		CommonTokenStream tokens = new CommonTokenStream(lexer);

		// Highlights are only allowed when the webapp.enableXAMS property is on and the
		// transaction maps to exactly one table.
		List<String> tableNames = _ruleReposService.getTableNamesForTransactionDefinition(transaction);
		boolean xamsEnabled = _rulesService.getBooleanProperty("webapp.enableXAMS");
		boolean highlightsOK = xamsEnabled && (tableNames.size() == 1);
	    
		if (_isDebug) 
			log.info("HighlightsOK=" + highlightsOK 
					+ " xamsEnabled=" + xamsEnabled 
					+ " transactions=" + StringUtils.join(tableNames, NEWLINE)
		);
        
	    // Fills the static SasFormat tables on first use; it must run before parsing begins.
	    loadLegalFormats();
	    
		RuleCodeParser parser = new RuleCodeParser(tokens);
		parser.setWorkflow(workflow);
		// The parser receives only the keys ("#" plus a base rule id) of the legal prerequisite
		// rules.
		parser.setLegalFireCheckRuleSet(getLegalPreReqRuleMap().keySet());
		parser.setLegalVariableMap(getLegalVariableMap());
		// Functions come from the shared static list and are filtered by rule type only.
		parser.setLegalFunctionMap(getMapFromList(totalFunctionList, FUNCTIONS_FILE));
		// Macros are filtered by rule type and, where a row names one, by alert type.
		parser.setLegalMacroMap(getLegalMacros(totalMacroList, alertTypeCode));
		// Kept in a local variable because it is used again after parsing to turn list names into
		// list ids.
		Map legalLookupListMap = getMapFromLookupListList(legalLookupListList);
		parser.setLegalLookupListMap(legalLookupListMap);
		parser.setRuleType(ruleTypeName);
		parser.setAlertType(alertTypeCode);
		parser.setTestMsgLevel(testMsgLevel);
		parser.setHighlightsOK(highlightsOK);
		parser.setMaxHighlightExpressionLength(_rulesService.getMaxHighlightLinkExpressionLength());
		parser.setBaseRuleId(baseRuleId);
		// The engine name is the "engine" entry of the credentials for the TDR transaction source.
		parser.setDatabaseEngineName((String)_rulesService.getDatabaseCredentials(RulesConstants.TransactionSource.TDR).get("engine"));
		
		try {
			
			// Problems the parser reports are read from its messages afterwards; only a
			// RecognitionException escaping ruleCode stops the check with a ServiceException.
			parser.ruleCode();
			
		} catch (RecognitionException urx) {
			String msg = "Unexpected exception parsing rule code: ";
			log.error(msg + urx + " " + StringUtils.getPartialStackTrace(urx, 999));
			throw new ServiceException(
				new ResourceEntry("rules.ruleAction.ruleSyntaxService.parseRuleCodeFailed.fmt.txt", new String[]{urx.getMessage()}),
				urx
			);
		}
		
		statements = parser.getStatements();
		fireCheckRuleSet = parser.getFireCheckRuleSet();
		signatureTable = parser.getSignatureTable();
		symbolTable = parser.getSymbolTable();
		templates = parser.getTemplates();
		
		// Builds a local list and assigns the field at the end. Each list name is given
		// Signature.LIST_PREFIX_CHAR so it matches the keys of the legal lookup map, and names not
		// in that map are skipped.
		List<Integer> lookupListUsed = new ArrayList<Integer>();
		Set<String> lookupListsEncountered = parser.getLookupListsEncountered();
		for (String lookupList: lookupListsEncountered) {
			lookupList = Signature.LIST_PREFIX_CHAR.concat(lookupList);
			Signature listSig = (Signature)legalLookupListMap.get(lookupList);
			if (listSig == null) {
				continue;
			}
			lookupListUsed.add(listSig.getLookupListId());
		}
		this.lookupListUsed = lookupListUsed; 

		// The parser's messages are added to the lexer's own list, so lexer messages come first
		// and all later checks add to the same list.
		ArrayList messageList = lexer.getMessages();
		messageList.addAll(parser.getMessages());
		
		String transactionAcronym = null;
		// Needs at least one table name. The acronym is the text after the first underscore, so
		// "ABC_XYZ" gives "XYZ"; a name with no underscore is used whole, because indexOf returns
		// -1.
		String tableName = (String) tableNames.get(0);
		transactionAcronym = tableName.substring(tableName.indexOf("_") + 1);
	
		// The lines are joined with a two-character separator, so each line break counts as two
		// characters; three 10-character lines give 34.
		String allCode = StringUtils.toString(getCodeLines(), "\n\r");

		// The limit is read from the max_rule_code_size property and defaults to 30000.
		long maxCodeSize = _rulesService.getNumericProperty("max_rule_code_size", 30000L);
		
		if (allCode.length() > maxCodeSize)
			messageList.add("line 0:0 rule code (including line-end characters) is longer than " + maxCodeSize + " characters (" + allCode.length() + ")");
			
		// Each line gets at most one of these messages, tried in order: the raw length, then the
		// length after user variables are turned into macros (skipped for rule type names starting
		// with "Q"), then unsupported characters. Line numbers in the messages start at 1.
		List codeLines = new LinkedList(Arrays.asList(getCodeLines()));
		int pos = 0;
		String line;
		for (int i = 0; i < codeLines.size(); i++) {
			line = (String)codeLines.get(i);
			if (line.length() > maxLineLength) {
				messageList.add("line " + (i + 1) + ":0"
				+ " line is longer than " + maxLineLength + " characters (" 
				+ line.length() + ")");
			} else if (!ruleTypeName.startsWith("Q") && CodeGenerator.transformUserVariablesToMacros(line).length() > maxLineLength) {
				messageList.add("line " + (i + 1) + ":0"
						+ " though this line at " + line.length() + " characters is not longer than " + maxLineLength 
						+ " characters as it stands, after standard code transformations are applied, it will be too long (" 
						+ CodeGenerator.transformUserVariablesToMacros(line).length() + ")");
			} else if ((pos = getBadI18nPosition(line)) >= 0) {
				messageList.add("line " + (i + 1) 
						+ ":0 line contains a character at position " + pos + " that is not supported by the encoding used by the SAS System");

			}
		}
		// The rule's multi-org node must be one of the nodes the working business unit user can
		// see, compared by id; a null node always produces the message.
		List<MultiOrgNode> multiOrgNodeList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		if (log.isDebugEnabled()) log.info("Checking for multiOrgNode=" + multiOrgNode + " in " + StringUtils.join(multiOrgNodeList, ", "));
		boolean morgOk = false;
		if (multiOrgNode != null) {
			for (MultiOrgNode node: multiOrgNodeList) {
				if (morgOk = (multiOrgNode.getId().equals(node.getId()))) {
					break;
				}
			}
		}
		if (!morgOk) {
			messageList.add("line 0:0 invalid or missing multi-org specifed: " + (multiOrgNode == null ? null : multiOrgNode.getLabel()) + " is not in " + multiOrgNodeList);
		}

		// Because && binds tighter than ||, this runs for every Queue rule but for Authorization
		// rules only when an alert type is given.
		if ("Queue".equals(ruleTypeName) || "Authorization".equals(ruleTypeName) && !StringUtil.isEmptyIgnoreSpace(alertTypeCode)) {
			List<Queue> queues = _queueService.getQueueList();
			boolean qOk = false;
			// A null queueId, or one that matches no queue from the queue service, produces the
			// queue message.
			if (queueId != null) {
				for (Queue queue: queues) {
					if (qOk = (queueId.intValue() == queue.getId())) break;
				}
			}
			if (!qOk) {
				messageList.add("line 0:0 invalid or missing queue specifed");
			}
	
			// The alert type must appear in the information returned for the user's own alert
			// types.
			List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
		    if (!_rulesService.getAlertTypeInfo(userAlertTypeIds).containsKey(alertTypeCode)) {
				messageList.add("line 0:0 invalid or missing alert type specifed");
			}
		    
		    Segment segment;
		    // The alert type's required segment must belong to at least one of the transaction's
		    // components, found through compSegsMap, which is keyed by component id as text; an
		    // unknown segment acronym produces "not found" instead.
		    if ((segment = _rulesService.getSegmentFromAcronym(getSegmentForAlertType(alertTypeCode))) != null) {
		    	String segId = segment.getId().toString();
		    	Map selectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
		    	Map compSegsMap = (Map)selectorMaps.get("compSegsMap");
		    	boolean contains = false;
		    	for (Iterator<Component> compIter = transaction.getComponents().iterator(); compIter.hasNext(); ) {
		    		Component comp = compIter.next();
		    		Set<String> segSet = (Set<String>)compSegsMap.get(Long.toString(comp.getId()));
		    		// The loop stops at the first component whose segment set holds the segment
		    		// id.
		    		if (segSet != null && (contains = segSet.contains(segId))) break;
		    		if (_isDebug) log.info("Segment " + segId + " not part of component " + comp.getId() + ": segSet=" + segSet + " component=" + comp);
		    	}
		    	if (!contains) {
				    messageList.add("line 0:0 alert type \"" + alertTypeCode + "\" requires segment " + getSegmentForAlertType(alertTypeCode) + " which is not associated with any of the selected components");
			    }
		    } else {
		    	messageList.add("line 0:0 alert type \"" + alertTypeCode + "\" not found");
		    }
		    
		    // Runs only when every message collected so far is a parser warning; any error,
		    // including one added by check() itself, skips the WHERE clause checks.
		    if (messageList.size() - parser.getWarningCount() == 0) {
				for (int ii = 0; ii < templates.size(); ii++) {
					String template = (String)templates.get(ii);
					// validate the transformed WHERE clause of each highlight template
					String message = _rulesService.getHighlightWhereClauseVerdict(template.substring(10), transactionAcronym);
					if (!StringUtil.isEmptyIgnoreSpace(message)) {
						line = template.substring(0,10).trim();
						String templateText = template.substring(10);
						messageList.add("line " + line + ":0 invalid WHERE clause after transformation to database SQL syntax:"
								+ "\n\tTransformed WHERE clause: " + templateText + "\n\t" + message);
					}
				}
		    }

		}
			
		// Same gate as above, checked again here because more messages may have been added since.
		if (messageList.size() - parser.getWarningCount() == 0) {
			Map localVariables = getLocalVariables();
			for (Iterator it = localVariables.keySet().iterator(); it.hasNext(); ) {
				Symbol var = (Symbol)localVariables.get(it.next());
				if (var.getUpdateCount() == 0 && !var.isArray()) 
					messageList.add("line " + var.getLineNumber() + ":0 rule-local variable " + var.getName() + " was never initialized" + " [901]");
			}
		
			Map usedVariableMap = getUsedVariables();
			for (Iterator it = usedVariableMap.keySet().iterator(); it.hasNext(); ) {
				Symbol var = (Symbol)usedVariableMap.get(it.next());
				String name = var.getName();
				// Only variables whose names start with an underscore are checked for sharing with
				// other rules.
				if (!name.startsWith("_")) continue;
				long settingBaseRuleId = var.getSettingBaseRuleId();
				String settingRuleState = var.getSettingRuleState();
				// Produces a NOTE when another base rule also sets the variable; the rule's own
				// base id is ignored.
				if (var.getUpdateCount() > 0 && settingBaseRuleId > 0 && settingBaseRuleId != baseRuleId.intValue()) 
					messageList.add("line " + var.getLineNumber() + ":0 NOTE variable " + name + " is also given a value by " + settingRuleState + " rule #" + settingBaseRuleId + "[902]");
				// Reading a variable that another rule sets records that rule as a dependency.
				if (var.getReadCount() > 0 && settingBaseRuleId > 0) {
					userVarRuleSet.add("#" + settingBaseRuleId);
				}
			}
		}
		
		// Messages are stored only at the very end, so message accessors have nothing to read if
		// check() throws first.
		messages = (String[])messageList.toArray(new String[0]);
		
	}
	
	/**
	 * Asks the rules service about this one alert type and returns its required segment acronym;
	 * an unknown code is logged and the fixed acronym "SMH" is returned.
	 */
	private String getSegmentForAlertType(String alertTypeCode) throws ServiceException {
		List<String> alertTypes = new ArrayList<String>();
		alertTypes.add(alertTypeCode);
		Map<String,AlertType> alertTypeInfo = _rulesService.getAlertTypeInfo(alertTypes);
		AlertType alertType = (AlertType)alertTypeInfo.get(alertTypeCode);
		String segmentAcronym;
		if (alertType != null) {
			segmentAcronym = alertType.getRequiredSegmentAcronym();
		} else {
			log.error("Unrecognized alert type: " + alertTypeCode + " " + StringUtils.toString(alertTypes, "\n"));
			segmentAcronym = "SMH";
		}
		return segmentAcronym;
	}

	/**
	 * Returns index of offending character position in 0-based string, else -1 if line is OK. 
	 */
	private int getBadI18nPosition(String line) throws ServiceException {
		if (line.length() == 0) return -1;
		line = line.replaceAll("X", " ");
		String safe = _rulesService.getI18nSafeString(line, "X");
		if (line.equals(safe)) return -1;
		int i;
		for (i = 0; i < safe.length(); i++) {
			if (safe.charAt(i) == 'X') break;
		}
		return i;
	}

	
	/**
	 * Builds the parser's variable map from the recognized variables and from hash variables
	 * derived from lookup list columns. Both lists are built once per instance, but the usable
	 * tenant nodes are fetched on every call.
	 */
	private Map getLegalVariableMap() throws ServiceException {
		
		List<MultiOrgNode> usableMultiOrgs = _rulesService.getUsableTenantNodes(multiOrgNode);
		
		if (legalVariableList == null) {
			legalVariableList = _rulesService.getRecognizedVariableList(transaction.getComponents(), ruleTypeName, usableMultiOrgs);
			if (_isDebug) log.info("legalVariableList: " + StringUtils.toString(legalVariableList, "\n"));
		}
		
		String engine = "ose";
		
		if (legalHashVariableList == null) {
			boolean isDatabaseTransaction = false;
			// Lookup list definitions are requested for the "ose" engine, not as a database
			// transaction, for the working business unit.
			List listDefinitions = _rulesService.getLookupListDefinitions(engine, isDatabaseTransaction, _authorizationManager.getWorkingBusinessUnitItem(), null);
			List<Map<String,String>> hashVariables = new ArrayList<Map<String,String>>();
			for (Iterator<Map> it = listDefinitions.iterator(); it.hasNext(); ) {
				Map lookupListMap = (Map)it.next();
				String columns = (String)lookupListMap.get("COLS");
				// COLS holds space-separated column tokens; only tokens containing "@" become
				// variables, numeric with "#" and character with "$". For example, "@#AMOUNT"
				// becomes "&listvalue.AMOUNT" of type Numeric.
				String[] colAry = columns.split(" ");
				for (int ii = 0; ii < colAry.length; ii++) {
					String typedCol = colAry[ii];
					if (typedCol.contains("@")) {
						String dataType = typedCol.contains("#") ? "Numeric" : (typedCol.contains("$") ? "Character" : "Unknown");
						String nakedCol = typedCol.replaceAll("[@\\$#]", "");
						Map<String,String> hashVariable = new HashMap<String,String>();
						int len = Math.min(nakedCol.length(), 28);
						hashVariable.put("ASSOCIATED_LOOKUP_LIST", (String)lookupListMap.get("NAME"));
						hashVariable.put("FIELD_NAME", "&listvalue." + nakedCol.substring(0, len)); // column name cut to at most 28 chars
						// Using "&" as the segment acronym keeps these variables writable in the
						// loop below.
						hashVariable.put("SEGMENT_ACRONYM", "&");
						hashVariable.put("VARIABLE_TYPE", dataType);
						hashVariable.put("FIELD_ID", "0");
						hashVariables.add(hashVariable);
					}
				}
			}
			legalHashVariableList = hashVariables;
			if (_isDebug) log.info("legalHashVariableList: " + StringUtils.toString(legalHashVariableList, "\n"));
		}
		
		Map legalVariableMap = new HashMap();
		List combinedLegalList = new ArrayList(legalVariableList);
		combinedLegalList.addAll(legalHashVariableList);
		// When a name appears twice, the later row overwrites the earlier one, so a hash variable
		// replaces a recognized variable of the same name.
		for (Iterator it = combinedLegalList.iterator(); it.hasNext(); ) {
			Map var = (Map)it.next();
			String segmentAcronym = ((String)var.get("SEGMENT_ACRONYM")).trim();
			boolean readOnly = false;
			boolean neverWrite = false;
			// Queue rules may read variables but not write them.
			if ("Queue".equals(ruleTypeName)) {
				readOnly = true;
			}
			// Any segment acronym not starting with "V" or "&" makes the variable read-only and
			// never writable, whatever the rule type.
			if (!segmentAcronym.startsWith("V") && !segmentAcronym.startsWith("&")) {
				readOnly = true;
				neverWrite = true;
			}
			// user variables and RUA fields are known by their business name, all others by field name
			String fieldName = (String)var.get("FIELD_NAME");
			String fieldBusinessName = (String)var.get("FIELD_BUSINESSNAME");
			// Names are upper-cased so they match the parser's upper-case keys.
			String name = (fieldBusinessName != null && (segmentAcronym.startsWith("V") || segmentAcronym.equals("RUA"))) ? fieldBusinessName.toUpperCase() : fieldName.toUpperCase();
			// BASE_RULE_ID may come back as any type, so it is parsed from its text form.
			Long baseRuleId = var.get("BASE_RULE_ID") == null ? null : new Long(var.get("BASE_RULE_ID").toString());
			Symbol variable = new Symbol(
				name, 
				(String)var.get("VARIABLE_TYPE"),
				neverWrite,
				readOnly,
				segmentAcronym,
				Symbol.SYMTYPE_GLOBAL_VARIABLE,
				-1, 
				baseRuleId,
				(Integer)var.get("RULE_VERSION_NBR"),
				(String)var.get("RULE_STATE"),
				null
			);
			
			// FIELD_ID must be present in every row; the hash rows set it to "0".
			variable.setSegmentFieldId(new Integer(var.get("FIELD_ID").toString()));
			variable.setAssociatedLookupList((String)var.get("ASSOCIATED_LOOKUP_LIST"));
			variable.setFieldName(fieldName);
			
			legalVariableMap.put(variable.getName(), variable);
		}
		if (_isDebug) 
			log.info(legalVariableMap.size() + " variables of " 
					+ combinedLegalList.size() + " in list are legal for components " 
					+ StringUtils.toString(transaction.getComponents()) + " rule type " + ruleTypeName + "\n" 
					+ StringUtils.toString(legalVariableMap, "\n")
			);
		return legalVariableMap;
	}
	
	/**
	 * Keys each selection as "#" plus its base rule id; a later duplicate overwrites an earlier
	 * one.
	 */
	private Map getRuleItemMapFromRuleItemList(List ruleItems) {
		Map map = new HashMap();
		for (Iterator it = ruleItems.iterator(); it.hasNext(); ) {
			RuleItemSelection ruleItemSelection = (RuleItemSelection)it.next();
			map.put("#" + ruleItemSelection.getBaseRuleId(), ruleItemSelection);
		}
		return map;
	}
	
	/**
	 * Builds a probe rule from this rule's attributes and asks the repository which rules could
	 * run before it. Rule type id 0 or below gives an empty map, and the result is cached, so it
	 * is built at most once unless set from outside.
	 */
	private Map getLegalPreReqRuleMap() throws ServiceException {
		if (legalPreReqRuleMap == null) {
			if (_isDebug) 
				log.info("baseRuleId=" + baseRuleId + " ruleId=" + ruleId + " multiOrgNode=" + multiOrgNode + " ruleTypeId=" + ruleTypeId + " version=" + version);
			legalPreReqRuleMap = new HashMap();
			if (ruleTypeId > 0) {
				StringBuffer componentFieldValuePairs = new StringBuffer();
				for (Component comp: transaction.getComponents()) {
					componentFieldValuePairs.append(comp.getComponentFieldName() + ":" + comp.getComponentValue() + " ");
				}
				RuleItem rule = _rulesService.getRuleItemFromValues(
					"syntax check rule", // name 
					"syntax check rule", // description
					"", // category
					checkoutUser, // checkoutUser
					baseRuleId.toString(), 
					ruleId.toString(), 
					multiOrgNode == null ? null : multiOrgNode.getId().toString(),
					Integer.toString(ruleTypeId), 
					transaction.getId().toString(),
					null,
					"", // priorRuleIds
					workflow, 
					Integer.toString(version), 
					executionOrderType, 
					executionOrderPriority
				);
                // The probe gets the working business unit so the repository can judge priors
                // within it.
                rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
				rule.setBusinessUnitItem(_authorizationManager.getWorkingBusinessUnitItem());
				List closelyRelated = new ArrayList();
				List directlyRelated = new ArrayList();
				List unRelated = new ArrayList();
				List unResolved = new ArrayList();
				// The repository fills the four lists passed in.
				_ruleReposService.getPossibleRulePriors(rule, directlyRelated, closelyRelated, unRelated, unResolved);
				// Later putAll calls overwrite earlier ones, so for the same key unResolved wins,
				// then closelyRelated, then directlyRelated.
				legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(unRelated));
				legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(directlyRelated));
				legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(closelyRelated));
				legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(unResolved));
				if (_isDebug) 
					log.info("LegalPreReqRuleSet is " + StringUtils.join(legalPreReqRuleMap.keySet(), " ") 
						+ " for rule:\n" + rule
				);
			}
		}
		return legalPreReqRuleMap;
	}
	
	/**
	 * Reads the formats CSV resource once per class loader and stores formats and informats by key
	 * in sorted maps on SasFormat; later calls return at once. An empty file raises a
	 * ServiceException.
	 */
	private void loadLegalFormats() throws ServiceException {
		
		// format file has a list of SAS formats and informats and their types and label specifications
		// used in parsing and checking format and informat specifiers
		// check whether it's already been read
		if (SasFormat.getLegalFormats() == null) {
			List<Map<String,String>> formatsList = new ArrayList<Map<String,String>>();
			CsvReader reader = 
				new CsvReader(
					this.getClass().getResourceAsStream(FORMATS_FILE),
					FORMATS_FILE
				);
			formatsList.addAll(reader.readRows());
			
			if (formatsList == null || formatsList.size() < 1) {
				throw new ServiceException(
					new ResourceEntry("rules.ruleAction.ruleSyntaxService.emptyFormatFile.fmt.txt", new String[]{FORMATS_FILE})
				);
			}
			Map<String, SasFormat> legalFormats = new TreeMap<String, SasFormat>();
			Map<String, SasFormat> legalInformats = new TreeMap<String, SasFormat>();
			for (Iterator it = formatsList.iterator(); it.hasNext(); ) {
				Map<String,String> row = (Map<String,String>)it.next();
				if (_isDebug) log.info("fmt: " + row);
				SasFormat fmt = new SasFormat(
					row.get("NAME"),
					row.get("TYPE"),
					row.get("WMIN"),
					row.get("WMAX"),
					row.get("DMIN"),
					row.get("DMAX"),
					row.get("SPECIALOPTS")
				);
				// Rows whose TYPE is neither "Format" nor "Informat" are logged and skipped.
				if ("Format".equals(fmt.getType())) legalFormats.put(fmt.getKey(), fmt);
				else if ("Informat".equals(fmt.getType())) legalInformats.put(fmt.getKey(), fmt);
				else log.error("Ignoring improperly created format/informat: " + fmt);
			}
			if (_isDebug) {
				log.info("Legal formats:\n\t" + "Format: " + StringUtils.join(legalFormats, "\n\tFormat: "));
				log.info("Legal informats:\n\t" + "Informat: " + StringUtils.join(legalInformats, "\n\tInformat: "));
			}
			SasFormat.setLegalFormats(legalFormats);
			SasFormat.setLegalInformats(legalInformats);
		}
	
	}

	/**
	 * Fills the shared macro list from the rules service the first time it is found empty, then
	 * filters it for this rule type and alert type.
	 */
	private synchronized Map getLegalMacros(List totalList, String alertTypeCode) throws ServiceException {
	
		synchronized (this) {
			if (totalList.size() == 0) {
				totalList.addAll(_rulesService.getMacroDefinitions());
				if (_isDebug) log.info("Total list from FCM_MACRO_DEFINITION:\n " + StringUtils.toString(totalList, "\n"));
			}
		}
		String source = "table FCM_MACRO_DEFINITION";
		Map legalMap = getMapFromListForRuleType(totalList, source, alertTypeCode);
		return legalMap;
	}

	/**
	 * Passing a null alert type turns off alert type filtering.
	 */
	private synchronized Map getMapFromList(List totalList, String file) throws ServiceException {
		return getMapFromList(totalList, file, null);
	}

	/**
	 * Reads the CSV resource into the shared list only when the list is empty, so the file is read
	 * once per class loader, then filters by rule type and alert type.
	 */
	private synchronized Map getMapFromList(List totalList, String file, String alertTypeCode) throws ServiceException {
		
		synchronized (this) {
			if (totalList.size() == 0) {
				CsvReader reader = 
					new CsvReader(
						this.getClass().getResourceAsStream(file),
						file
					);
				totalList.addAll(reader.readRows());
				if (_isDebug) log.info("Total list " + file + ": " + StringUtils.toString(totalList));
			}
		}
		
		String source = "file " + file;
		return getMapFromListForRuleType(totalList, source, alertTypeCode);
		
	}
	
	/**
	 * @param lookupListList - List of rows, each row is a map; loaded from the database when null
	 * @return Map - map of signatures keyed by signature name 
	 */
	private synchronized Map getMapFromLookupListList(List<Map<String,String>> lookupListList) throws ServiceException {
		// Queue rules get the lookup lists recognized for Authorization rules. The source label
		// only appears in messages; injected rows are labelled testlists.csv.
		String source;
		if (lookupListList == null) {
			String workingRuleTypeName = "Queue".equals(ruleTypeName) ? "Authorization" : ruleTypeName;
			lookupListList = _rulesService.getRecognizedLookupListList(workingRuleTypeName);
			source = "FCM_LOOKUP_LIST_DEFINITION";
			if (_isDebug) log.info("Total lookup list list: " + lookupListList.size() + NEWLINE + StringUtils.toString(lookupListList, NEWLINE));
		} else {
			source = "testlists.csv";
		}
		Map legalMap = getMapFromListForRuleType(lookupListList, source);
		if (_isDebug) log.info("Legal lookup list map: " + legalMap.size() + NEWLINE + StringUtils.toString(legalMap, NEWLINE));
		return legalMap;
	}
		
	/**
	 * Filters without alert type.
	 */
	private Map getMapFromListForRuleType(List totalList, String sourceLabel) {
		return getMapFromListForRuleType(totalList, sourceLabel, null);
	}
	
	/**
	 * @param totalList - List of Maps containing macros or functions or lookup lists
	 * @param sourceLabel - internal or external name for source of totalList
	 * @param alertTypeCode - null if no alert type associated with this map, or alert type code if provided
	 * @return Map - map of signatures keyed by signature name for legal signatures for current rule type
	 */
	private Map getMapFromListForRuleType(List totalList, String sourceLabel, String alertTypeCode) {
		
		Map legalMap = new HashMap();
		for (int i = 0; i < totalList.size(); i++) {
			Map map = (Map)totalList.get(i);
			int type = Signature.getTypeNum((String)map.get("TYPE"));
			if (type < 0 || type > Signature.SIGTYPE_MAX) 
				throw new IllegalArgumentException("Invalid type " + type + " in " + sourceLabel + ": " + map);
				
			// a blank RULE_TYPE_ID means the entry applies to all rule types
			int mapRuleTypeId = -2;
			try {
				// A blank RULE_TYPE_ID gives 0; text that cannot be parsed gives -1, which the
				// range check below then rejects.
				mapRuleTypeId = StringUtil.isEmptyIgnoreSpace((String)map.get("RULE_TYPE_ID")) ? 0 : Integer.parseInt(((String)map.get("RULE_TYPE_ID")).trim());
			} catch (Throwable th) {
				log.error("Exception attempting to load " + sourceLabel + ": " + mapRuleTypeId + " " + map);
				th.printStackTrace();
				mapRuleTypeId = -1;
			}
			// Only 0 and 201 through 203 are accepted; for example, a row with 202 is kept when
			// ruleTypeId is 202 and skipped when it is 201.
			if (mapRuleTypeId > 203 || (mapRuleTypeId < 201 && mapRuleTypeId != 0)) 
				throw new IllegalArgumentException("Invalid rule type ID in " + sourceLabel + ": " + mapRuleTypeId + " " + map);
			
			String mapAlertTypeCode = (String) map.get("ALERT_TYPE");
				
			if (mapRuleTypeId != ruleTypeId && mapRuleTypeId != 0) {
				if (_isDebug) 
					log.info(legalMap.size() + " " + map.get("NAME") + " is illegal for rule type " + ruleTypeId + " (is not " + mapRuleTypeId + "): " + map);
			} else if (!StringUtil.isEmptyIgnoreSpace(mapAlertTypeCode) 
					&& !StringUtil.isEmptyIgnoreSpace(alertTypeCode)
					&& !mapAlertTypeCode.equals(alertTypeCode)) 
			{
				if (_isDebug) 
					log.info(legalMap.size() + " " + map.get("NAME") + " is illegal for alert type " + alertTypeCode + " (is not " + mapAlertTypeCode + "): " + map);
			} else {
				if (_isDebug) 
					log.info(legalMap.size() + " " + map.get("NAME") + " is legal for rule/alert type " + ruleTypeId + "/" + alertTypeCode + " (is " + mapRuleTypeId + "/" + mapAlertTypeCode + "): " + map);
			
				// name may have spaces and/or mixed case, so force uppercase and trim spaces
				String name = ((String)map.get("NAME")).toUpperCase().trim();
				Signature sig = new Signature(name, type);
				
				String argsStr = (String)map.get("ARGUMENTS");
				// ARGUMENTS holds space-separated tokens such as "reqnum optstr", giving a
				// required numeric argument followed by an optional string argument; blank tokens
				// from repeated spaces are skipped.
				String[] argsAry = argsStr == null ? new String[0] : argsStr.trim().split(" ");
				List args = new ArrayList();
				for (int ii = 0; ii < argsAry.length; ii++) {
					String argStr = argsAry[ii];
					if (StringUtil.isEmptyIgnoreSpace(argStr)) continue;
					// Only these six tokens are accepted.
					if (!argStr.matches("reqnum|optnum|reqstr|optstr|requnk|optunk"))
						throw new IllegalArgumentException("Invalid data type for ARGUMENTS[" + ii + "]=" + argStr + " in " + sourceLabel + ": " + map);
					int dataType = argStr.indexOf("num") > 0 ? Argument.ARGTYPE_NUMERIC 
							: argStr.indexOf("str") > 0 ? Argument.ARGTYPE_STRING 
							: argStr.indexOf("unk") > 0 ? Argument.ARGTYPE_UNKNOWN 
							: -1;
					if (dataType == -1)
						throw new IllegalArgumentException("Invalid data type for ARGUMENTS[" + ii + "]=" + argStr + " in " + sourceLabel + ": " + map);
					args.add(
						new Argument(
							dataType, 
						    argStr.indexOf("opt") == 0
						)
					);
				}
				sig.setArgs(args);
				
				// ** list metadata only - nullable
				String columns = (String)map.get("KEY_COLUMNS");
				if (columns != null) {
					sig.setColumnList(columns);
				}
				
				Number hotlistId = (Number)map.get("HOTLIST_ID");
				if (hotlistId != null) {
					sig.getLookupListId(Integer.valueOf(hotlistId.intValue()));
				}
				
				legalMap.put(name, sig);
			}
		}
		if (_isDebug) {
			log.info("Legal map for " + sourceLabel + ": " + legalMap.size() + " " + legalMap);
		}
		return legalMap;
	}
	
	/**
	 * These setters only take effect when called before check().
	 */
	public void setWorkflow(String workflow) { this.workflow = workflow; }
	/**
	 * Supplying the map here skips the repository lookup in getLegalPreReqRuleMap.
	 */
	public void setLegalPreReqRuleMap(Map legalFireCheckRuleMap) { this.legalPreReqRuleMap = legalFireCheckRuleMap; }
	public void setCheckoutUser(String checkoutUser) { this.checkoutUser = checkoutUser; }
	public void setLegalVariableList(List legalVariableList) { this.legalVariableList = legalVariableList; }
	public void setLegalLookupListList(List legalLookupListList) { this.legalLookupListList = legalLookupListList; }
	public void setRuleTypeId(int ruleTypeId) { this.ruleTypeId = ruleTypeId; }

	/**
	 * Needs check() to have finished, since messages is null before that.
	 */
	public Integer getMessageCount() { return new Integer(messages.length); }
	
	public String[] getMessages() {
		return messages;
	}
	
	/**
	 * Each count classifies all messages again through getMessages.
	 */
	public Integer getErrorCount() { return new Integer(getErrorMessages().length); }
	public Integer getWarningCount() { return new Integer(getWarningMessages().length); }
	
	/**
	 * Turns keys such as "#123" into Integer 123 by dropping the leading "#".
	 */
	public List getPreRequisiteIds() {
		Map preReqMap = getPreRequisiteMap();
		List ids = new ArrayList();
		for (Iterator it = preReqMap.keySet().iterator(); it.hasNext(); ) {
			ids.add(new Integer(((String)it.next()).substring(1)));
		}
		return ids;
	}
	
	/**
	 * Maps each prerequisite key the parser found to the legal selection for it; a key missing
	 * from the legal map maps to null.
	 */
	public Map getPreRequisiteMap() {
		Set preReqSet = fireCheckRuleSet;
		Map preReqMap = new HashMap();
		for (Iterator it = preReqSet.iterator(); it.hasNext(); ) {
			Object key = it.next();
			preReqMap.put(key, legalPreReqRuleMap.get(key));
		}
		return preReqMap;
	}
	
	/**
	 * Builds an ExecutionEntryBean for each prerequisite only to produce its display label.
	 */
	public Map getPreRequisiteLabelMap() {
		Map labelMap = new HashMap();
		Map preReqMap = getPreRequisiteMap();
		for (Iterator it = preReqMap.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			RuleItemSelection ruleItem = (RuleItemSelection)preReqMap.get(key);
			ExecutionEntryBean xeqBean = new ExecutionEntryBean();
			xeqBean.setBaseRuleId(ruleItem.getBaseRuleId().toString());
			xeqBean.setRuleTypeName(ruleItem.getRuleTypeName());
			xeqBean.setState(ruleItem.getWorkflowState());
			xeqBean.setName(ruleItem.getName());
			labelMap.put(key, xeqBean.getLabel());
		}
		return labelMap;
	}
	
  /**
   * Extracts messages of a desired prefix from main message collection.
   * 
   * Some special logic is supported:
   * <ul>
   * <li> If the main message collection starts with anything other than NOTE or WARNING, it will be treated as ERROR.
   * <li> If the command SIC appears in the rule, all errors are changed to warnings.
   * </ul>
   * 
   * @param desiredPrefix The categories of messages desired (NOTE, WARNING, or ERROR)
   * 
   * @return The array of desired messages.
   */
	private String[] getMessages(String desiredPrefix) {
		boolean treatErrorsAsWarnings = signatureTable.containsKey(SIC);
		List errorMessages = new ArrayList();
		List warningMessages = new ArrayList();
		List noteMessages = new ArrayList();

		for (int i = 0; i < messages.length; i++) {
			if (WARNING_PATTERN.matcher(messages[i]).lookingAt()) {
				warningMessages.add(messages[i].replaceFirst(WARNING_PREFIX + " ", ""));
			} else if (NOTE_PATTERN.matcher(messages[i]).lookingAt()) {
				noteMessages.add(messages[i].replaceFirst(NOTE_PREFIX + " ", ""));
			} else if (treatErrorsAsWarnings) {
				warningMessages.add(messages[i]);
			} else {
				errorMessages.add(messages[i]);
			}
		}

		return 
			desiredPrefix.equals(WARNING_PREFIX) 
				? (String[]) warningMessages.toArray(new String[0]) 
				: desiredPrefix.equals(NOTE_PREFIX)
					? (String[]) noteMessages.toArray(new String[0]) 
					: (String[]) errorMessages.toArray(new String[0]);
	}

  public String[] getNoteMessages() {
    return getMessages(NOTE_PREFIX);
  }
  
  public String[] getWarningMessages() {
    return getMessages(WARNING_PREFIX);
  }

  public String[] getErrorMessages() {
    return getMessages(ERROR_PREFIX);
  }

	/**
	 * Each exit test looks for one or more macro names in the used macros, rebuilt on every call.
	 */
	public boolean hasExitThisRule() {
		return getUsedMacros().containsKey("%ACTION_EXIT_THIS_RULE");
	}

	public boolean hasExitAuthRules() {
		return getUsedMacros().containsKey("%ACTION_EXIT_AUTH_RULES") 
			|| getUsedMacros().containsKey("%ACTION_EXIT_ALL_RULES");
	}

	public boolean hasExitQueueRules() {
		return getUsedMacros().containsKey("%ACTION_EXIT_QUEUE_RULES");
	}
	
	public boolean hasExitRemainingRules() {
		return getUsedMacros().containsKey("%ACTION_EXIT_AUTH_RULES") 
		    || getUsedMacros().containsKey("%ACTION_EXIT_ALL_RULES")
		    || getUsedMacros().containsKey("%ACTION_EXIT_QUEUE_RULES");
	}

	public String[] getLogMessages() {
		Map errorMap = getMessagesMappedByLineNumber(getErrorMessages(), ERROR_PREFIX); 
		Map warningMap = getMessagesMappedByLineNumber(getWarningMessages(), WARNING_PREFIX);
		int lineCount = getCodeLines().length;
		String[] lines = new String[lineCount + 1];
		for (int i = 0; i < lineCount; i++) {
			lines[i] = getMergedMessages(errorMap.get(Integer.toString(i + 1)), warningMap.get(Integer.toString(i + 1)));			
		}
		lines[0] = getMergedMessages(getMergedMessages(errorMap.get("0"), warningMap.get("0")), lines[0]);
		lines[lineCount] = getMergedMessages(errorMap.get(""), warningMap.get(""));		
		return lines;
	}	

	public List<Integer> getLookupListUsed() {
		return lookupListUsed;
	}
	
	// these messages may or may not contain the line-end char \n already...
	private String getMergedMessages(Object lineObj1, Object lineObj2) {
		String line1 = lineObj1 == null ? "" : ((String)lineObj1);
		String line2 = lineObj2 == null ? "" : ((String)lineObj2);
		String line;
		if (line1.equals("") && line2.equals("")) {
			line = "";
		} else if (!line1.equals("") && !line2.equals("")) {
			line = line1 + NEWLINE + line2;
		} else {
			line = line1 + line2;
		}
		return line.replaceAll("\"", "''");
	}
	
	/**
	 * Carriage returns are dropped before splitting on newlines. String.split drops trailing empty
	 * strings, so blank lines at the end are not counted, while empty code still gives one empty
	 * line.
	 */
	private String[] getCodeLines() {
		return code.replaceAll(CR, "").split(NEWLINE);
	}

	
	/**
	 * Returns the numbered code lines with the messages for each line placed before it;
	 * messages without a line number come last.
	 */
	public String[] getLogLines() {
	
		if (logLines == null) {
			Map errorMap = getMessagesMappedByLineNumber(getErrorMessages(), ERROR_PREFIX); 
			Map warningMap = getMessagesMappedByLineNumber(getWarningMessages(), WARNING_PREFIX);
			Map noteMap = getMessagesMappedByLineNumber(getNoteMessages(), NOTE_PREFIX);
			ArrayList logLineList = new ArrayList();
			String[] codeLines = getCodeLines();
			for (int i = 0; i <= codeLines.length; i++) {
				String lineNum = Integer.toString(i);
				if (errorMap.containsKey(lineNum)) {
					logLineList.add(errorMap.get(lineNum));
				}
				if (warningMap.containsKey(lineNum)) {
					logLineList.add(warningMap.get(lineNum));
				}
				if (noteMap.containsKey(lineNum)) {
					logLineList.add(noteMap.get(lineNum));
				}
				if (i < codeLines.length) {
					logLineList.add((i + 1) + BLANK32.substring(0, 5 - lineNum.length()) + codeLines[i]);
				}
			}
			// Messages without any line number go last, errors then warnings then notes.
			if (errorMap.containsKey("")) {
				logLineList.add(errorMap.get(""));
			}
			if (warningMap.containsKey("")) {
				logLineList.add(warningMap.get(""));
			}
			if (noteMap.containsKey("")) {
				logLineList.add(noteMap.get(""));
			}
			logLines = (String[])logLineList.toArray(new String[0]);
		}
		return logLines;
	
	}
	
	private Map getMessagesMappedByLineNumber(String[] messages, String prefix) {
		Map messageMap = new HashMap();
		for (int i = 0; i < messages.length; i++) {
			String msgLine = messages[i];
			if (StringUtil.isEmptyIgnoreSpace(msgLine)) continue;
			String messageCode = msgLine.replaceAll("^(.+)\\[(\\d+)\\]$", "$2");
			if (messageCode.length() < msgLine.length()) {
				messageCode = " 999-" + messageCode + ": ";
				msgLine = msgLine.replaceAll("^(.+)\\[(\\d+)\\]$", "$1");
			} else {			
				messageCode = ": ";
			}
			// Strips the "line N:M " head and capitalizes the rest; messages for the same line are
			// joined with newlines, and an exact repeat is not added again.
			if (msgLine.startsWith("line ")) {
				String[] msgToks = msgLine.split(" ");
				msgLine = StringUtils.capitalizeFirstChar(msgLine.substring(msgToks[0].length() + msgToks[1].length() + 2)); // what remains minus starting space
				msgToks = msgToks[1].split(":"); // line-num, offset
				String lineNum = msgToks[0]; 
				if (StringUtil.isEmptyIgnoreSpace((String)messageMap.get(lineNum))) { // first in line, to add this message
					messageMap.put(lineNum, prefix + messageCode + msgLine); 
				} else if (((String)messageMap.get(lineNum)).indexOf(msgLine = prefix + messageCode + msgLine) < 0) { // append unless found...
					messageMap.put(lineNum, messageMap.get(lineNum) + NEWLINE + msgLine);
				};
			} else if (messageMap.get("") == null) { // no line number in the message
				messageMap.put("", prefix + messageCode + msgLine); 
			} else if (((String)messageMap.get("")).indexOf(msgLine = prefix + messageCode + msgLine) < 0) { // append unless found...
				messageMap.put("", messageMap.get("") + NEWLINE + msgLine);
			};
		}
		return messageMap;
	}
	
	/**
	 * Builds an HTML version of getLogLines. An error header takes precedence over a warning
	 * header, and its link points to the first message anchor, 0. Error and warning lines are
	 * chained by number, notes are coloured without links, and all text is XML-encoded.
	 */
	public String getDecoratedLog() {
	
		int messageCounter = 0;
		StringBuffer decoratedLines = new StringBuffer();
		if (getErrorCount() > 0) {
			decoratedLines.append(
				DECORATED_ERROR_PREFIX.replaceFirst("###", "").replaceFirst("###", "0") 
				+ ERROR_PREFIX + ": Errors encountered.  See messages below." 
				+ DECORATED_ERROR_SUFFIX
		    );
		} else if (getWarningCount() > 0) {
			decoratedLines.append(
				DECORATED_WARNING_PREFIX.replaceFirst("###", "").replaceFirst("###", "0") 
				+ WARNING_PREFIX + ": Warnings encountered.  See messages below." 
				+ DECORATED_WARNING_SUFFIX
		    );
		}
		decoratedLines.append(NEWLINE); // always an extra newline in the log
		// Calling getLogLines in the loop condition fills the logLines field that the loop body
		// reads.
		for (int i = 0; i < getLogLines().length; i++) {
			if (logLines[i].startsWith(ERROR_PREFIX)) {
				decoratedLines.append(
					DECORATED_ERROR_PREFIX.replaceFirst("###", Integer.toString(messageCounter++))
					.replaceFirst("###", Integer.toString(messageCounter))
					+ StringUtils.getXmlEncode(logLines[i])
					+ DECORATED_ERROR_SUFFIX		
				);
			} else if (logLines[i].startsWith(WARNING_PREFIX)) {
				decoratedLines.append(
					DECORATED_WARNING_PREFIX.replaceFirst("###", Integer.toString(messageCounter++))
					.replaceFirst("###", Integer.toString(messageCounter))
					+ StringUtils.getXmlEncode(logLines[i])
					+ DECORATED_WARNING_SUFFIX
				);
			} else if (logLines[i].startsWith(NOTE_PREFIX)) {
				decoratedLines.append(
					DECORATED_NOTE_PREFIX
					+ StringUtils.getXmlEncode(logLines[i])
					+ DECORATED_NOTE_SUFFIX
				);
			} else {
				decoratedLines.append(StringUtils.getXmlEncode(logLines[i]) + NEWLINE);
			}
		}
		return decoratedLines.toString();
	}
	
	/**
	 * Returns symbols that are neither rule-local ("&RULE...") nor global by name pattern, meaning
	 * names that start with neither a letter nor an underscore.
	 */
	public Map getConstants() {
		Map constants = new HashMap();
		for (Iterator it = symbolTable.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)symbolTable.get(it.next());
			String varName = var.getName();
			if (!varName.startsWith("&RULE") && !GLOBAL_VARIABLE_PATTERN.matcher(varName).matches()) constants.put(varName, var);
		}
		return constants;
	}

	/**
	 * Global here means the name starts with a letter or underscore, whether it is read or
	 * written.
	 */
	public Map getUsedVariables() {
		Map usedVariables = new HashMap();
		for (Iterator it = symbolTable.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)symbolTable.get(it.next());
			String varName = var.getName();
			if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches()) usedVariables.put(varName, var);
		}
		return usedVariables;
	}

	public Map getLocalVariables() {
		Map localVariables = new HashMap();
		for (Iterator it = symbolTable.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)symbolTable.get(it.next());
			String varName = var.getName();
			if (varName.startsWith("&RULE")) localVariables.put(varName, var);
		}
		return localVariables;
	}

	/**
	 * Global variables the rule assigns at least once.
	 */
	public Map getChangedVariables() {
		Map changedVariables = new HashMap();
		for (Iterator it = symbolTable.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)symbolTable.get(it.next());
			String varName = var.getName();
			if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches() && var.getUpdateCount() > 0) {
				changedVariables.put(varName, var);
			}
		}
		return changedVariables;
	}
	
	/**
	 * Ids come from each symbol's segment field id; hash variables give 0.
	 */
	public List getChangedVariableIds() {
		return getVariableIds(getChangedVariables()); 
	}

	/**
	 * Global variables the rule reads at least once.
	 */
	public Map getReadVariables() {
		Map readVariables = new HashMap();
		for (Iterator it = symbolTable.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)symbolTable.get(it.next());
			String varName = var.getName();
			if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches() && var.getReadCount() > 0) readVariables.put(varName, var);
		}
		return readVariables;
	}
	
	public List getUsedVariableIds() {
		return getVariableIds(getUsedVariables());
	}
	
	/**
	 * Returns a List of the SQL WHERE clause templates for the parsed rule conditions,
	 * minus the initial 10-character line label.
	 */
	public List getTemplateTexts() {
		List<String> templateTexts = new ArrayList<String>();
		for (String template: templates) templateTexts.add(template.substring(10));
		return templateTexts;
	}

	private List getVariableIds(Map varMap) {
		List ids = new ArrayList();
		for (Iterator it = varMap.keySet().iterator(); it.hasNext(); ) {
			Symbol var = (Symbol)varMap.get(it.next());
			ids.add(new Integer(var.getSegmentFieldId()));
		}
		return ids;
	}
	
	/**
	 * These return the fields as they are, so they are null, or the initial values, before
	 * check().
	 */
	public Set getFireCheckRuleSet() {
		return fireCheckRuleSet;
	}

	public Set getUserVarRuleSet() {
		return userVarRuleSet;
	}

	public List getStatements() {
		return statements;
	}
	
	/**
	 * Functions are non-macro signatures of the three returning types.
	 */
	public Map getUsedFunctions() {
		Map usedFunctions = new HashMap();
		for (Iterator it = signatureTable.keySet().iterator(); it.hasNext(); ) {
			Signature sig = (Signature)signatureTable.get(it.next());
			String sigName = sig.getName();
			int type = sig.getType();
			if (!sigName.startsWith(Signature.MACRO_PREFIX_CHAR) 
					&& (type == Signature.SIGTYPE_RETURNS_NUM
					|| type == Signature.SIGTYPE_RETURNS_STR
					|| type == Signature.SIGTYPE_RETURNS_UNK)
			) {
				usedFunctions.put(sigName, sig);
			}
		}
		return usedFunctions;
	}
	
	/**
	 * Any signature whose name starts with "%" counts as a macro.
	 */
	public Map getUsedMacros() {
		Map usedMacros = new HashMap();
		for (Iterator it = signatureTable.keySet().iterator(); it.hasNext(); ) { 
			Signature sig = (Signature)signatureTable.get(it.next());
			String sigName = sig.getName();
			if (sigName.startsWith("%")) {
				usedMacros.put(sigName, sig);
			}
		}
		return usedMacros;
	}
	
	/**
	 * Signatures of the three lookup types.
	 */
	public Map getUsedLookupLists() {
		Map lists = new HashMap();
		for (Iterator it = signatureTable.keySet().iterator(); it.hasNext(); ) {
			Signature sig = (Signature)signatureTable.get(it.next());
			String sigName = sig.getName();
			if (sig.getType() == Signature.SIGTYPE_LOOKUP_STR
					|| sig.getType() == Signature.SIGTYPE_LOOKUP_NUM
					|| sig.getType() == Signature.SIGTYPE_LOOKUP_UNK
			) {
				lists.put(sigName, sig);
			}
		}
		return lists;
	}
	
	/**
	 * Signatures of the list-contains type only.
	 */
	public Map getUsedListContainLists() {
		Map lists = new HashMap();
		for (Iterator it = signatureTable.keySet().iterator(); it.hasNext(); ) {
			Signature sig = (Signature)signatureTable.get(it.next());
			String sigName = sig.getName();
			if (sig.getType() == Signature.SIGTYPE_LIST_CONTAINS) {
				lists.put(sigName, sig);
			}
		}
		return lists;
	}
	
	/**
	 * Dumps the fields one per line for logging; it calls transaction.getId(), so it needs a
	 * non-null transaction.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ruleId="             + ruleId              + NEWLINE);
		sb.append("ruleTypeName="       + ruleTypeName        + NEWLINE);
		sb.append("ruleTypeId="         + ruleTypeId          + NEWLINE);
		sb.append("baseRuleId="         + baseRuleId          + NEWLINE);
		sb.append("executionOrderType=" + executionOrderType  + NEWLINE);
		sb.append("executionOrderPriority=" + executionOrderPriority + NEWLINE);
		sb.append("maxLineLength="      + maxLineLength       + NEWLINE);
		sb.append("version="            + version             + NEWLINE);
		sb.append("code="               + code                + NEWLINE);
		sb.append("transactionId="      + transaction.getId()         + NEWLINE);
		sb.append("ruleState="          + ruleState           + NEWLINE);
		sb.append("queueId="            + queueId             + NEWLINE);
		sb.append("alertTypeCode="      + alertTypeCode       + NEWLINE);
		sb.append("multiOrgNode="       + multiOrgNode        + NEWLINE);
		sb.append("testMsgLevel ="      + testMsgLevel        + NEWLINE);
		sb.append("logLines="             + logLines             + NEWLINE);
		sb.append("symbolTable="          + symbolTable          + NEWLINE);
		sb.append("signatureTable="       + signatureTable       + NEWLINE);
		sb.append("fireCheckRuleSet="     + fireCheckRuleSet     + NEWLINE);
		sb.append("userVarRuleSet="       + userVarRuleSet       + NEWLINE);
		sb.append("statements ="          + statements           + NEWLINE);
		sb.append("messages ="            + messages             + NEWLINE);
		sb.append("legalPreReqRuleMap="   + legalPreReqRuleMap   + NEWLINE);
		sb.append("legalVariableList="    + legalVariableList    + NEWLINE);
		sb.append("legalLookupListList=" + legalLookupListList + NEWLINE);
		sb.append("totalFunctionList="    + totalFunctionList    + NEWLINE);
		sb.append("totalMacroList ="      + totalMacroList         );
		sb.append("templates="            + StringUtils.toString(templates));
		
		return sb.toString();
	}
	
}
