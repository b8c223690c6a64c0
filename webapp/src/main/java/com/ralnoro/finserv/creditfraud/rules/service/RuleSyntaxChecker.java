package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.SegmentType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.rules.RuleCodeLexer;
import com.ralnoro.finserv.common.rules.RuleCodeParser;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.mapper.validators.SyntaxValidationError;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SasFormat;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks a given rule's code for syntax.
 */


public class RuleSyntaxChecker
{

   /**
    * APPLY_ONEDIT_RULES skips the multi-org, queue, alert type and required component checks;
    * APPLY_ALL_RULES runs them too.
    */
   public enum SyntaxCheckLevel
   { 
      APPLY_ONEDIT_RULES, 
      APPLY_ALL_RULES 
   }
   
   Integer ruleId;
   String ruleTypeName;
   int ruleTypeId;
   Integer baseRuleId;
   // Rule execution order repeated here from RuleVersion object because 
   // execution order can be specified in Rule Editor screen before it is
   // saved to database RuleVersion object 
   int executionOrderType;
   int executionOrderPriority;

   /**
    * Set from cardImage in initData; both the raw and the transformed line lengths are checked
    * against it.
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
    * Default until setWorkflow is called. Passed to the parser listener and to the prerequisite
    * rule item.
    */
   String workflow = "Coding";
   String checkoutUser;
   int testMsgLevel;

   /**
    * Filled once by getLogLines and then kept.
    */
   String[] logLines = null;

   // Symbol table is variable => symbol (variable,constant)
   Map symbolTable = null;

   // Signature table is function name... Signature object
   Map signatureTable = null;

   // Post-edit rule checks and updated variables
   Set fireCheckRuleSet = null; 
   /**
    * Accumulates "#" + base rule ID keys across check calls on this instance.
    */
   Set userVarRuleSet = new HashSet();

   // Statements collected by the parser listener
   List<String> statements = null;

   // Message is a raw string that might indicate a syntax warning or error
   String[] messages = null;

   // Services for use during rule editing
   private RulesService _rulesService;
   private LookupListService _lookupListService;
   private RuleRepositoryService _ruleReposService;
   private QueueService _queueService;
   private AuthorizationManager _authorizationManager; 
   private MultiOrgService _multiOrgService;

   // Map of possible rules that this rule can fire check.
   // This map is "#" + base rule ID => RuleItem objects containing information for the rule.
   Map legalPreReqRuleMap;

   // List of variables and their data types
   List legalVariableList;

   // List of hashtable variables and their data types
   List legalHashVariableList;  // java.util.Map objects

   // List of lookup lists and columns
   List legalLookupListList;

   // List of local functions available at time of rule editing
   static List totalFunctionList = new ArrayList();
   
   // Optimized legal Variables cached by rule type ID and Integer
   Map<Integer, List<Map<String,Object>>> legalVarByRuleType = null;
   
   // Logger declaration
   private final Log log = LogFactory.getLog(getClass().getName());

   // Debug indicator for occasional debug logs
   private boolean _isDebug = log.isDebugEnabled();

   /**
    * Null until a parse has run. Holds IDs of encountered lookup lists that are in the legal map.
    */
   private List<Integer> lookupListUsed;
   
   // Convenience constants
   private static final String NEWLINE = "\n";
   private static final String NEWTAB = "\n\t";
   private static final String CR = "\r";
   private static final String ERROR_PREFIX = "ERROR";
   private static final String WARNING_PREFIX = "WARNING";
   private static final String NOTE_PREFIX = "NOTE";
   /**
    * Used with lookingAt, so it must match at the very start of the "line row:col " text.
    */
   private static final Pattern WARNING_PATTERN = Pattern.compile("line \\d+:\\d+ WARNING ");
   private static final Pattern NOTE_PATTERN = Pattern.compile("line \\d+:\\d+ NOTE ");
   /**
    * Two of these give enough spaces to pad line labels in getLogLines.
    */
   private static final String BLANK32 = "                                ";
   /**
    * The first ### is replaced by the anchor name, the second by the link target; see
    * getDecoratedLog.
    */
   private static final String DECORATED_ERROR_PREFIX = "<a name='warner###'/><a style='text-decoration:none;' href='#warner###'><font color='red'><b>";
   private static final String DECORATED_ERROR_SUFFIX = "</b></font></a>\n";
   private static final String DECORATED_WARNING_PREFIX = "<a name='warner###'/><a style='text-decoration:none;' href='#warner###'><font color='green'><b>";
   private static final String DECORATED_WARNING_SUFFIX = "</b></font></a>\n";
   private static final String DECORATED_NOTE_PREFIX = "<font color='blue'><b>";
   private static final String DECORATED_NOTE_SUFFIX = "</b></font>\n";
   /**
    * Names starting with a letter or underscore count as global variables; &RULE locals and other
    * prefixed names do not match.
    */
   private static final Pattern GLOBAL_VARIABLE_PATTERN = Pattern.compile("[a-zA-Z_].*");

   // Data files for parser 
   private static final String RECOGNIZER_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/recognizer/";
   
   /**
    * Absolute classpath resources read by CsvReader.
    */
   private static final String FUNCTIONS_FILE = RECOGNIZER_DIR + "functions.csv";
   private static final String FORMATS_FILE = RECOGNIZER_DIR + "formats.csv";
   /**
    * When this signature appears in the code, errors are reported as warnings.
    */
   private static final String SIC = "%SIC";
   
   // Cached Multi-Org dictionary for rule validation
   private List<Integer> multiOrgNodeIdList;
   
   // Type Models for Segment/Component verification
   private TypeModel typeModel = ApplicationInitializer.instance().getTypeModel();

   /**
    * Creates an instance of RuleSyntaxChecker to test the syntax of a rule's code.
    * 
    * @param ruleItem the rule whose code and settings are checked
    * @param cardImage true to limit lines to 80 characters, otherwise 256
    */
   public RuleSyntaxChecker( /*@ non_null @*/RuleItem ruleItem, boolean cardImage ) throws ServiceException
   {
      // Get all the services that we will need to discern syntactical server validity
      _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
      _lookupListService = (LookupListService) AppRegistryFactory.getAppRegistry().getBean("lookupListService");
      _ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
      _queueService = (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
      _authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
      _multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");

      // Unpack the rule and do the actual work
      initData(ruleItem.getId(), ruleItem.getBaseRuleId(), ruleItem.getVersion(), ruleItem.getRuleType(),
            ruleItem.getTransactionType(), ruleItem.getCode(), ruleItem.getQueueId(), ruleItem.getAlertTypeCode(),
            ruleItem.getMultiOrgNode(), ruleItem.getExecutionOrderType(),
            ruleItem.getExecutionOrderPriority(), cardImage, 0 /* testMsgLevel */);
   }

   /**
    * Allows initialization of all of the RuleSyntaxChecker data in one step.
    * 
    * @param ruleId the rule's ID
    * @param baseRuleId the rule's base ID
    * @param version the revision number (version) of the rule to check
    * @param ruleType the rule type associated
    * @param transaction the transaction definition of the rule
    * @param code the rule code to check
    * @param queueId the associated Queue Id of the rule.
    * @param alertTypeCode the associated alertTypeCode for developing the list of valid Authorization rule components
    * @param multiOrgNode the associated MultiOrg Node of the rule
    * @param cardImage the card JCL format
    */
   private void initData( Integer ruleId, Integer baseRuleId, int version, RuleType ruleType,
         TransactionDefinition transaction, String code, Integer queueId, String alertTypeCode,
         MultiOrgNode multiOrgNode, int executionOrderType, int executionOrderPriority,
         boolean cardImage, int testMsgLevel ) throws ServiceException 
   {
      if (_isDebug)
         log.info("Entering initData: ruleId=" + ruleId + NEWTAB
               + " baseRuleId=" + baseRuleId + NEWTAB 
               + " version=" + version + NEWTAB
               + " ruleTypeName=" + ruleType.getName() + NEWTAB 
               + " transactionId=" + transaction.getId() + NEWTAB
               + " code=" + code + NEWTAB 
               + " queueId=" + queueId 
               + " alertTypeCode=" + alertTypeCode
               + " multiOrgNode=" + multiOrgNode
               + " executionOrderType=" + executionOrderType 
               + " executionOrderPriority=" + executionOrderPriority
               + " cardImage=" + cardImage
               + " testMsgLevel=" + testMsgLevel);
      try
      {
         // Null IDs become 0, so later toString calls and comparisons have a value. A null code
         // becomes empty.
         this.ruleId = (ruleId == null) ? new Integer(0) : ruleId;
         this.baseRuleId = (baseRuleId == null) ? new Integer(0) : baseRuleId;
         this.version = version;
         this.ruleTypeName = (ruleType.getName() == null) ? "" : ruleType.getName();
         this.ruleTypeId = ruleType.getId();
         this.testMsgLevel = testMsgLevel;
         this.transaction = transaction;
         this.code = (code == null) ? "" : code;
         this.queueId = queueId;
         this.alertTypeCode = alertTypeCode;
         this.multiOrgNode = multiOrgNode;
         this.executionOrderType = executionOrderType;
         this.executionOrderPriority = executionOrderPriority;
         // 80 columns for card images, 256 otherwise.
         this.maxLineLength = cardImage ? 80 : 256;
      }
      catch (Throwable th)
      {
         // Include everything in case developers need it later
         String msg = "Error accessing rule definition: " + th
            + " ruleId=" + ruleId 
            + " baseRuleId=" + baseRuleId 
            + " version=" + version 
            + " ruleTypeName=" + ruleTypeName 
            + " transactionId=" + transaction.getId() 
            + " code=" + code
            + " queueId=" + queueId
            + " multiOrgNode=" + multiOrgNode 
            + " executionOrderType=" + executionOrderType 
            + " executionOrderPriority=" + executionOrderPriority;
         // Failures are logged, not rethrown, so the checker continues with whatever fields were
         // already set.
         log.error(msg + NEWLINE
               + StringUtils.getPartialStackTrace(th, 999));
      }
   }

   /**
    * Lower-cases the code except inside comments and quoted strings.
    */
   private String toMostlyLowerCase(String code)
   {
      StringBuilder sb = new StringBuilder();
      boolean inComment = false;
      boolean inString = false;
      for (int cursor = 0; cursor < code.length();) 
      {
         char ch = code.charAt(cursor++);
         if (ch == '\'' && !inComment)
            inString = !inString;
         else if (ch == '/' && !inString)
         {
            // Start comment if /*
            if (cursor < code.length() && code.charAt(cursor) == '*')
               inComment = true;
         }
         else if (ch == '*' && !inString)
         {
            // End comment if */
            if (cursor < code.length() && code.charAt(cursor) == '/')
               inComment = false;
         }
         else if (!inComment && !inString)
            ch = Character.toLowerCase(ch);
         sb.append(ch);
      }
      if (_isDebug)
         log.info(sb);
      return sb.toString();
   }

   /**
    * Check the code in a rule, applying all checks.
    * 
    * @see #check(SyntaxCheckLevel)
    */
   public boolean check() throws ServiceException {
      // Runs the multi-org, queue, alert type and component checks as well.
      return check(SyntaxCheckLevel.APPLY_ALL_RULES); // time-consuming checks
   }

   /**
    * Checks a given rule's code by validating it against the rule grammar
    * and the rule's configuration.
    * 
    * @param level which set of checks to apply
    * @return a boolean value which indicates if this rule passed the syntax 
    *         check or not.
    * 
    * @throws ServiceException
    */
   public boolean check( SyntaxCheckLevel level )
         throws ServiceException 
   {
      // Get and cache lookup lists if not previously set via setter method
      if (legalLookupListList == null)
         legalLookupListList = _lookupListService.getRecognizedLookupListList();

      // Use the variable list cached for the rule type, loading it if missing
      if (this.legalVarByRuleType != null) 
      {
         // The cache key is the rule type ID alone, so a list loaded for one transaction and
         // multi-org node is reused by any checker sharing this map with the same rule type. This
         // overwrites any list given to setLegalVariableList.
         legalVariableList = legalVarByRuleType.get(ruleTypeId);
         
         if (legalVariableList == null) 
         {
            List<MultiOrgNode> usableMultiOrgs = _rulesService.getUsableTenantNodes(multiOrgNode);
            legalVariableList = _rulesService.getRecognizedVariableList(transaction, usableMultiOrgs);
            
            // Cache variable list by rule type ID
            legalVarByRuleType.put(ruleTypeId, legalVariableList);
         }
      }
      
      // Create a CodeStream from the code string, preparing to tokenize
      RuleCodeLexer lexer = new RuleCodeLexer(getAntlrInputStream());

      lexer.getErrorListeners();
      // Removing the default console listener keeps lexer errors off standard error; they reach
      // only errorListener.
      lexer.removeErrorListener(ConsoleErrorListener.INSTANCE);
      RuleCodeErrorListener errorListener = new RuleCodeErrorListener();
      lexer.addErrorListener(errorListener);

      // Get a list of tokens
      CommonTokenStream tokens = new CommonTokenStream(lexer);
      
      // Load local dictionaries of formats and informats for later use
      loadLegalFormats();

      // Begin as if no messages at all
      Collection<String> messageList = new ArrayList<String>();

      // Create a listener and parser to handle the parse events
      RuleCodeSyntaxStatementListener parserListener = new ErrorMonitorRuleCodeBaseListener();
      // Parsing and symbol collection happen only in this block. When it is skipped, statements,
      // fireCheckRuleSet, signatureTable and symbolTable keep their earlier values, which are null
      // on a fresh instance.
      if (errorListener.getMessages().isEmpty())
      {
         BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
         // A new empty list makes getLegalMacros fetch the macro definitions, system ones
         // included, on every check. bu must be non-null here, because its ID is read directly.
         Map legalMacros = getLegalMacros(
               new ArrayList<Map>(), alertTypeCode, bu.getBuId(), transaction.getId());
         // Get the list map
         Map legalLookupListMap = getMapFromLookupListList(legalLookupListList);
         parseRuleCode(errorListener, parserListener, tokens, legalMacros,
                 legalLookupListMap, messageList);
         // The public getters for statements, symbols, signatures and fire-check rules read these
         // results, so they are meaningful only after a check that reached this block.
         statements = parserListener.getStatements();
         fireCheckRuleSet = parserListener.getFireCheckRuleSet();
         signatureTable = parserListener.getSignatureTable();
         symbolTable = parserListener.getSymbolTable();

         // Must follow the parse because it reads the lookup lists the listener encountered during
         // the walk.
         setLookupListUsed(parserListener, legalLookupListMap);
      }
      
      // Check rule code length and I18N encoding of each line
      putMessageString(
            checkIfRuleCodeLimit(
                  _rulesService.getNumericProperty("max_rule_code_size", 30000L)), messageList);
      // Runs whether or not parsing ran, and measures the original code rather than the
      // lower-cased copy fed to the lexer.
      putMessageString(checkLineLengthAndI18NCharacters(), messageList);

      // Check multi-org, queue, alert, and transaction component definitions
      if (level != SyntaxCheckLevel.APPLY_ONEDIT_RULES) 
      {
          // Check if the entered MultiOrg node is invalid
          putMessageString(checkInvalidRuleMultiOrg(getMultiOrgNodeIdList()), messageList);
           
          // Queue rules always get the queue, alert type and component checks; Authorization rules
          // get them only with a non-blank alert type, and other rule types never do.
          if (   ("Queue".equals(ruleTypeName)) 
              || ("Authorization".equals(ruleTypeName)
                    && 
                  !StringUtil.isEmptyIgnoreSpace(alertTypeCode))) 
          {
              // Check if queue Id and alert type are valid values configured for tenant
              putMessageString(
                    checkInvalidQueue(
                          _queueService.getQueueList()), messageList);
              putMessageString(
                    checkInvalidAlertType(
                          _authorizationManager.getAlertTypes()), messageList);
              putMessageString(
                    checkIfQRuleHasRequiredComponents(alertTypeCode, transaction), messageList);
          }
      }

      // Examine used symbols from the parsing performed above, make more tests
      if (messageList.size() - parserListener.getWarningCount() == 0) 
      {
         // Throw error if there is a non-array variable that is used but never set
         putMessageString(checkUninitializedLocalVariable(), messageList);
         // Like the check above, this runs only when every message collected so far is a parser
         // warning: three messages that are all warnings still run both checks, while one
         // line-length error skips them.
         putMessageString(checkIfVariableUpdatedByMultipleRules(), messageList);
      }

      // Save the messages so that tests can query them later
      messages = messageList.toArray(new String[0]);

      // Messaging from ANTLR and additional syntax issues implies syntax failure
      return messageList.isEmpty();
   }

   /**
    * Gets a stream of data that can be read by the ANTLR RuleCodeLexer from the
    * rule's code.
    * 
    * @return An ANTLRInputStream for the rule's code 
    * @throws ServiceException
    */
   private ANTLRInputStream getAntlrInputStream() throws ServiceException
   {
      // Create a CodeStream from the code string
      ByteArrayInputStream codeStream = new ByteArrayInputStream(
            toMostlyLowerCase(code).getBytes());
      ANTLRInputStream input;
      try
      {
         // The lexer reads the lower-cased copy. getBytes and ANTLRInputStream both use the
         // platform default charset here.
         input = new ANTLRInputStream(codeStream);
      }
      catch (IOException ioException)
      {
         String msg = "Exception accessing code input stream for parsing: ";
         log.error(msg + ioException);
         throw new ServiceException(new ResourceEntry(
               "rules.ruleAction.ruleSyntaxService.accessCodeInputFailed.fmt.txt",
               new String[] { ioException.getMessage() }), ioException);
      }
      return input;
   }

   /**
    * Parse the rule's code.
    * 
    * @param errorListener a RuleCodeErrorListener containing all errors in the code
    * @param parserListener a listener to catch parse events
    * @param tokens a CommonTokenStream containing RuleCodeTokens
    * @param legalMacros a Map object containing all the legal macros
    * @param legalListMap a Map object containing all legal lookup lists
    * 
    * @throws ServiceException
    */
   private RuleCodeSyntaxStatementListener parseRuleCode (
         RuleCodeErrorListener errorListener, RuleCodeSyntaxStatementListener parserListener,
         CommonTokenStream tokens, Map legalMacros, Map legalListMap, 
         Collection<String> messageList)
         throws ServiceException 
   {
      // Create a parser that feeds off the codeStream.  
      RuleCodeParser parser = new RuleCodeParser(tokens);

      // Drops the default console listener. The errorListener added below is the same instance the
      // lexer uses, so lexer and parser errors land in one list.
      parser.removeErrorListeners();

      // How much processing should we do for the given workflow state?
      parserListener.setWorkflow(workflow);
      
      // Identify the domain of legal rules, variables, functions, macros and lists
      // for use detecting illegal instances in the listener.
      parserListener.setLegalFireCheckRuleSet(getLegalPreReqRuleMap().keySet());
      parserListener.setLegalVariableMap(getLegalVariableMap());
      // totalFunctionList is static, so the functions file is read and pruned once and then shared
      // by every later checker.
      parserListener.setLegalFunctionMap(getMapFromList(totalFunctionList, FUNCTIONS_FILE));
      parserListener.setLegalMacroMap(legalMacros);
      parserListener.setLegalLookupListMap(legalListMap);
      parserListener.setRuleType(ruleTypeName);
      parserListener.setAlertType(alertTypeCode);
      parserListener.setTestMsgLevel(testMsgLevel);
      parserListener.setBaseRuleId(baseRuleId);
      // Add error listeners to the parser
      parser.addErrorListener(errorListener);
      parser.getErrorHandler();
      // Set to use an error strategy that does not throw exceptions
      parser.setErrorHandler(new RuleCodeErrorStrategy());

      // Create a generic parse tree walker that can trigger callbacks
      try
      {
         // Need to add a rule entry on a parser to designates the root of the parse tree.   
         // Typically this is an entry point, such as for a program, block, statement, or body.
         RuleCodeParser.RuleCodeContext ctx = parser.ruleCode();
         ParseTreeWalker walker = new ParseTreeWalker();
         // The walk drives every listener callback, so all the setters above must be called before
         // it.
         walker.walk(parserListener, ctx);
      }
      catch (RecognitionException recognitionException)
      {
         String msg = "Unexpected exception parsing rule code: ";
         log.error(msg + recognitionException + " " + 
              StringUtils.getPartialStackTrace(recognitionException, 999));
         throw new ServiceException(new ResourceEntry(
               "rules.ruleAction.ruleSyntaxService.parseRuleCodeFailed.fmt.txt",
               new String[] { recognitionException.getMessage() }), recognitionException);
      }
      catch (Exception e)
      {
        // Wrap any other exception raised while parsing
        throw new ServiceException(new ResourceEntry(
              "rules.ruleAction.ruleSyntaxService.parseRuleCodeFailed.fmt.txt",
              new String[] { e.getMessage() }), e);
      }
      // Lexer and parser errors are listed before the listener's own messages, and that order
      // carries into the log.
      messageList.addAll(errorListener.getMessages());
      messageList.addAll(parserListener.getMessages());
      return parserListener;
   }

   /**
    * Pull the information from the symbol table and populate returned list.
    * 
    * @return List on possible syntax validation errors associated with the code
    */
   private Collection<SyntaxValidationError> checkIfVariableUpdatedByMultipleRules() 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      Symbol var;
      // getUsedVariables keeps names starting with a letter or underscore; of those, only "_"
      // names reach the tests below.
      Map usedVariableMap = getUsedVariables();

      Iterator it = usedVariableMap.keySet().iterator();
      while (it.hasNext())
      {
         var = (Symbol) usedVariableMap.get(it.next());
         String name = var.getName();

         // Only variables prefixed with "_" are checked
         if (!name.startsWith("_"))
            continue;

         // A setting base rule ID above 0 names the rule that sets the variable. At 0 or below the
         // variable is neither reported nor recorded.
         long settingBaseRuleId = var.getSettingBaseRuleId();
         String settingRuleState = var.getSettingRuleState();

         // Report a variable updated here that is also set by another rule
         if (var.getUpdateCount() > 0 && settingBaseRuleId > 0 
               && settingBaseRuleId  != baseRuleId)
         {
            SyntaxValidationError builder = new SyntaxValidationError(
                  var.getLineNumber(), 0, SyntaxValidationError.SyntaxCode.RULECODE_MULTIPLEUPDATES_VARIABLE,
                  var.getLineNumber(), name, settingRuleState, settingBaseRuleId);
            ret.add(builder);
         }

         // Remember the rules that set variables read here
         if (var.getReadCount() > 0 && settingBaseRuleId > 0)
         {
            // Keys use the same "#" + base rule ID form as legalPreReqRuleMap, e.g. "#42". The set
            // is never cleared, so entries from earlier checks on this instance remain.
            userVarRuleSet.add("#" + settingBaseRuleId);
         }
      }
      return ret;
   }

   /**
    * Pull the information from the symbol table and populate returned list.
    * 
    * @return List on possible syntax validation errors associated with the code
    */
   private Collection<SyntaxValidationError> checkUninitializedLocalVariable()
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      Symbol var;
      Map localVariables = getLocalVariables();
      
      Iterator it = localVariables.keySet().iterator();
      while (it.hasNext())
      {
         var = (Symbol) localVariables.get(it.next());
         // A local that is never assigned is reported even if it is read. Arrays are exempt
         // whatever their update count.
         if (var.getUpdateCount() == 0 && !var.isArray())
         {
            SyntaxValidationError builder = new SyntaxValidationError(
                  var.getLineNumber(), 0, SyntaxValidationError.SyntaxCode.RULECODE_NOTINIT_LOCALVARIABLE,
                  var.getLineNumber(), var.getName());
            ret.add(builder);
         }
      }
      return ret;
   }
   
   
   /**
    * Check for lines that are too long or I18N errors for lines.
    * 
    * @throws ServiceException if a database error occurs
    * 
    * @return List of syntax validation errors associated with the code
    */
   private Collection<SyntaxValidationError> checkLineLengthAndI18NCharacters()
      throws ServiceException 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();

      List codeLines = Arrays.asList(getCodeLines());   
      int pos = 0;
      for (int i = 0; i < codeLines.size(); i++) 
      {
         String line = (String)codeLines.get(i);
         // Stays 0 for rule types starting with "Q", because their transformed length is never
         // computed.
         int transformUVToMacrosLength = 0;
         
         // At most one error per line, tested in this order: raw length, transformed length, then
         // unsupported characters. A line that is too long is not also checked for characters.
         if ( line.length() > maxLineLength ) 
         {
            // With maxLineLength 80, a 95-character line is reported as 15 over. Rows are 1-based
            // (i + 1).
            ret.add(new SyntaxValidationError(
                  i + 1, 0, SyntaxValidationError.SyntaxCode.LENGTH_MAX_LINE_LENGTH, 
                  i + 1, maxLineLength, line.length() - maxLineLength));
         }
         // Calculate the line length that will be visible post-edit
         else if(!ruleTypeName.startsWith("Q") && 
                 (transformUVToMacrosLength =  CodeGenerator.transformUserVariablesToMacros(line).length()) > maxLineLength) 
         {
            ret.add(new SyntaxValidationError(
                  i + 1, 0, SyntaxValidationError.SyntaxCode.LENGTH_MAX_LINE_CODE_TRANSFORM_LENGTH, 
                  i + 1, maxLineLength, transformUVToMacrosLength - maxLineLength));

         }
         else if ((pos = getBadI18nPosition(line)) >= 0)
         {
            // pos is the 0-based offset of the first unsupported character, e.g. 3 when the fourth
            // character is the first one replaced.
            ret.add(new SyntaxValidationError(
                  i + 1, pos, SyntaxValidationError.SyntaxCode.CHARACTER_UNSUPPORTED_ENCODING, 
                  i + 1, pos));
         }
      } // end for
      
      
      return ret;
   }
   
   /**
    * Check whether the rule code exceeds the maximum code size.
    */
   private Collection<SyntaxValidationError> checkIfRuleCodeLimit(long maxCodeSize) {
       Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
       // Carriage returns are stripped by getCodeLines before the rejoin, so "\r\n" and "\n" line
       // endings give the same length.
       String allCode = StringUtils.toString(getCodeLines(), NEWLINE + CR);
       
       if (allCode.length() > maxCodeSize) {
           // For example, with the default limit of 30000 and 30450 characters, the excess
           // reported is 450. Row and column are 0.
           ret.add(new SyntaxValidationError(
                   0, 0, SyntaxValidationError.SyntaxCode.LENGTH_MAX_CODE_LENGTH,
                   maxCodeSize, allCode.length() - maxCodeSize));
        }
        return ret;
   }

   /**
    * Set lookuplistUsed list according to the lookup lists encountered by the parser.
    */
   private void setLookupListUsed( RuleCodeSyntaxStatementListener parserListener, Map legalLookupListMap ) 
   {
      // Rebuilt on every call, so it holds only lists from the latest parse. It stays null if no
      // parse has run.
      lookupListUsed = new ArrayList<Integer>();   
      Signature listSig;
      Set<String> lookupListsEncountered = parserListener.getLookupListsEncountered();
      for (String lookupList : lookupListsEncountered)
      {
         // Keys in the legal map carry Signature.LIST_PREFIX_CHAR, so the bare name from the
         // listener needs it before the lookup.
         lookupList = Signature.LIST_PREFIX_CHAR.concat(lookupList);
         // Keep in mind that an unauthorized list is *not* there.
         listSig = (Signature) legalLookupListMap.get(lookupList);
         if (listSig == null)
         {
             // Code generation will fail on undefined or unauthorized list
            continue;
         }
         lookupListUsed.add(listSig.getLookupListId());
      }
   }
   
   /**
    * Check if the current rule entered MultiOrg node is valid
    * 
    * @param listOfMultiOrgNodeIds list of valid usable node ids for tenant
    * @throws ServiceException if a database error occurs
    * @return List of syntax validation errors associated with code.
    */
   private Collection<SyntaxValidationError> checkInvalidRuleMultiOrg(List<Integer> listOfMultiOrgNodeIds)
         throws ServiceException 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      if (log.isDebugEnabled()) 
      {
         log.info("Checking for multiOrgNode=" + multiOrgNode
               + " in "
               + StringUtils.join(_multiOrgService.getMultiOrgNodeList(multiOrgNodeIdList), ", "));
      }
      // multiOrgNode must be non-null here. The list holds node IDs, from the cached dictionary or
      // from the live service.
      if (!listOfMultiOrgNodeIds.contains(multiOrgNode.getId())) 
      {
         ret.add(new SyntaxValidationError(0, 0, SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_MULTIORG,
               multiOrgNode.getLabel()));
      }
      return ret;
   }

   /**
    * Check if the specified queue ID is valid.
    * 
    * @param queues the list of configured queues for the tenant
    * @return List of syntax validation errors associated with code
    */
   private Collection<SyntaxValidationError> checkInvalidQueue(List<Queue> queues) 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      // Initially treated as a defective value 
      Queue found = null;
      // Find the configured queue...invalid values will not be found based on queue ID
      queueSearch:
      if (queueId != null) 
      {
          // Only entered when queueId is set. A null queueId leaves found null and is reported
          // with an empty ID.
          Iterator<Queue> queueIterator = queues.iterator();
          while (queueIterator.hasNext()) 
          {
             Queue queue = queueIterator.next();
             if (queueId.intValue() == queue.getId())
             {
                found = queue;
                // Leaves the labelled if block, so the search ends at the first queue with a
                // matching ID.
                break queueSearch;
             }
          }
      }
      if (found == null) 
      {
         String queueIdStr = queueId == null ? "" : String.valueOf(queueId);
         ret.add(new SyntaxValidationError(0, 0, SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_QUEUE,
               queueIdStr));
      }
      return ret;
   }

   /**
    * Check if the specified alert type is valid.
    * 
    * @param userAlertTypeIds the list of configured alert types for the tenant
    * @throws ServiceException if a database error occurs
    * @return List of syntax validation errors associated with code, could be empty list
    */
   private Collection<SyntaxValidationError> checkInvalidAlertType(List<String> userAlertTypeIds) 
         throws ServiceException 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      // The alert type is valid only when it is a key of the info returned for the tenant's alert
      // types.
      if (!_rulesService.getAlertTypeInfo(userAlertTypeIds, null).containsKey(alertTypeCode)) 
      {
         ret.add(new SyntaxValidationError(0, 0, SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_ALERTTYPE,
               alertTypeCode));
      }       
      return ret;
   }
   
   /**
    * Check for the presence of required Authorization ComponentTypes and associated Segments for 
    * the given Alert Type
    */
   public Collection<SyntaxValidationError> checkIfQRuleHasRequiredComponents(String alertTypeCode, 
         TransactionDefinition transaction)
      throws ServiceException 
   {
      Collection<SyntaxValidationError> ret = new ArrayList<SyntaxValidationError>();
      // An unrecognized alert type falls back to "SMH". The else branch below is reached only when
      // the acronym, fallback included, is not in the segment type model.
      String segmentAcronym = getSegmentForAlertType(alertTypeCode);

      // Guard against invalid alert type
      SegmentType segmentType = typeModel.getSegmentTypeModel().get(segmentAcronym);
      if (segmentType != null)
      {
         boolean contains = false;
         for (Component component : transaction.getComponents()) {
            // Every transaction component must resolve to a ComponentType in the type model. A
            // null segment list counts as not containing the segment.
            ComponentType compType = typeModel.getComponentTypeModel().getByID(component.getId());
            List<SegmentType> segments = compType.getSegments();
            if (segments != null) 
            {
               // contains is reassigned for each component, but the loop breaks on the first true,
               // so afterwards it is true only if some component includes the segment type.
               contains = segments.contains(segmentType);
               if (contains)
                  break;
            }
            
            // Filter log comments for difficult-to-solve problems
            if (_isDebug)
               log.info("Segment " + segmentAcronym + " not part of component "
                     + compType.getId() + ": segSet=" + segments + " component=" + compType);
         }
         // A transaction with no components also leaves contains false and reports the error.
         if (!contains) 
         {
            // Messages name the field alertTypeCode rather than the parameter. check passes the
            // field, so the two agree there.
            ret.add(
                  new SyntaxValidationError(0, 0,
                        SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_SEGMENT_COMPONENT,
                        this.alertTypeCode, segmentAcronym));
         }
      }
      else 
      {
         ret.add(
               new SyntaxValidationError(0, 0, 
                     SyntaxValidationError.SyntaxCode.RULECONFIG_INVALID_ALERTTYPE,
                     this.alertTypeCode));
      }
      return ret;
   }
   
   /*
    * Convert SyntaxValidationErrors to message string array entries
    * 
    * @param validationErrors used to populate messageStringArray
    * @param messageList a list of [localized] messages
    */
   private void putMessageString(Collection<SyntaxValidationError> validationErrors, 
         Collection<String> messageList)
   {
      for (SyntaxValidationError validationError : validationErrors) 
      {
          // Produces "line R:P text", e.g. "line 12:0 ...". The message getters and
          // getMessagesMappedByLineNumber depend on this prefix.
          messageList.add("line " + validationError.getRow() + ":" +
                  validationError.getPosition() + " " +
                  validationError.getLocalizedMessage());
      }
   }

   /**
    * Get the segment that is used in the currently configured alert type
    * for use in detecting misconfiguration of Authorization rules.
    * 
    * @param alertTypeCode suggesting the required Segment
    * 
    * @throws ServiceException if a database error occurs
    */
   private String getSegmentForAlertType( String alertTypeCode )
         throws ServiceException 
   {
      // Create temporary list holding the single alert type to look up
      String segmentAcronym;
      List<String> alertTypes = new ArrayList<String>();
      alertTypes.add(alertTypeCode);
      
      Map<String, AlertType> alertTypeInfo = _rulesService.getAlertTypeInfo(alertTypes, null);
      AlertType alertType = alertTypeInfo.get(alertTypeCode);
      if (alertType != null) 
         segmentAcronym = alertType.getRequiredSegmentAcronym();
      else
      {
         log.error("Unrecognized alert type: " + alertTypeCode + " " +
              StringUtils.toString(alertTypes, NEWLINE));
         // Assign minimal default value so code is executable.  However, 
         // it is likely that Authorization condition tests will fail at 
         // run-time when attempting to get segment SMH
         segmentAcronym = "SMH";
      }
      return segmentAcronym;
   }

   /**
    * Check a string for I18N compliance.
    * 
    * If bad value found, then return 0-based offset of offending value.
    * If good value found, then return -1.
    */
   private int getBadI18nPosition(String line) throws ServiceException
   {
      // Immediately cover trivial case
      if (line.length() == 0) return -1;
      
      // Remove existing X characters so that X only marks replaced characters
      line = line.replaceAll("X", " ");
      
      // X is the replacement marker here, which is why literal X characters were blanked first; a
      // lower-case x is left as is.
      String safe = _rulesService.getI18nSafeString(line, "X");
      // The comparison uses the blanked line, so a line whose only X characters were literal
      // passes.
      if (line.equals(safe)) return -1;
      
      // If we made it this far, then find the first offending character
      int i = 0;
      // For example, if the returned string is "caXe" the result is 2. If it differs but holds no
      // X, the result equals its length.
      for (; i < safe.length() && safe.charAt(i) != 'X'; i++) ;
      
      return i;
   }

   /**
    * Generate and return the map of legal variables and their names to
    * variable.
    */
   private Map getLegalVariableMap() throws ServiceException
   {
      List<MultiOrgNode> usableMultiOrgs = _rulesService.getUsableTenantNodes(multiOrgNode);
      // Retrieve variables based on transaction
      if (legalVariableList == null)
      {
         // Loaded here only when neither setLegalVariableList nor the rule-type cache in check
         // supplied a list.
         legalVariableList = _rulesService.getRecognizedVariableList(transaction, usableMultiOrgs);
         if (_isDebug) log.info("legalVariableList: "
               + StringUtils.toString(legalVariableList, NEWLINE));
      }

      // Load hashtable variables from the active lookup lists once
      if (legalHashVariableList == null)
      {          
         // Get active lookup lists to populate the hash table variable dictionary.
         BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem(); 
         // Built once per instance from active lists only. With no working business unit, the
         // business unit filter is null.
         List<LookupList> lookupLists = _lookupListService.getLookupLists(null, null, 
                                                   LookupList.LookupListQueryType.ACTIVE, false, 
                                                   businessUnit == null ? null : businessUnit.getBuId(), 
                                                   null);
          
         // One hash variable per data column of each list
         List<Map<String, String>> hashVariables = new ArrayList<Map<String, String>>();

         for (LookupList listInfo : lookupLists)
         {
            for (LookupListColumn column : listInfo.getColumns())
            {
               if (column.isData())
               {
                  String dataType;
                  if (column.isNumeric())
                  {
                     dataType = "Numeric";
                  }
                  else if (column.isString())
                  {
                     dataType = "Character";
                  }
                  else
                  {
                     dataType = "Unknown";
                  }

                  // Describe the column in the same form as the variable list entries
                  Map<String, String> hashVariable = new HashMap<String, String>();
                  // Only rule-only lists record an associated lookup list. For other lists the key
                  // is absent, and the symbol's associated list is set to null.
                  if (listInfo.getType() == LookupList.LookupListType.RULEONLY) 
                  {
                     hashVariable.put("ASSOCIATED_LOOKUP_LIST", listInfo.getName());
                  }

                  // For example a data column named Limit becomes "&listvalue.Limit", and after
                  // upper-casing below its symbol name is "&LISTVALUE.LIMIT".
                  hashVariable.put("FIELD_NAME", "&listvalue." + column.getName());
                  // The "&" acronym keeps these writable except in Queue rules. With no
                  // FIELD_BUSINESSNAME set, their names always come from FIELD_NAME.
                  hashVariable.put("SEGMENT_ACRONYM", "&");
                  hashVariable.put("VARIABLE_TYPE", dataType);
                  // Every entry needs FIELD_ID, because it is parsed with toString below; "0"
                  // gives these symbols segment field ID 0.
                  hashVariable.put("FIELD_ID", "0");
                  hashVariables.add(hashVariable);
               }
            } // end for
         } // end for
         legalHashVariableList = hashVariables;
         if (_isDebug)
            log.info("legalHashVariableList: "
                  + StringUtils.toString(legalHashVariableList, NEWLINE));
      } // end if legalHashVariableList is null

      // Create the unified and legal list of variables for this segment and rule type.
      Map legalVariableMap = new HashMap();
      List combinedLegalList = new ArrayList(legalVariableList);
      // Hash variables are added last. On a name clash they replace a recognized variable with the
      // same upper-cased name.
      combinedLegalList.addAll(legalHashVariableList);

      // Build up the map; later duplicates replace earlier ones
      Iterator it = combinedLegalList.iterator();
      while (it.hasNext())
      {
         Map var = (Map) it.next();
         // Every entry needs a SEGMENT_ACRONYM. Surrounding blanks are ignored for the prefix
         // tests below.
         String segmentAcronym = ((String) var.get("SEGMENT_ACRONYM")).trim();

         boolean readOnly = false;
         boolean neverWrite = false;

         // Queue rules may read but never assign any variable. neverWrite marks the segments that
         // no rule type may write.
         if ("Queue".equals(ruleTypeName))
            readOnly = true;
         // Only V, O and & segments may be written
         if (!(segmentAcronym.startsWith("V") || segmentAcronym.startsWith("O") || segmentAcronym
               .startsWith("&")))
         {
            readOnly = true;
            neverWrite = true;
         }

         String fieldName = (String)var.get("FIELD_NAME");
         String fieldBusinessName = (String)var.get("FIELD_BUSINESSNAME");
         // Business names are used for V*, RUA, I* and O* segments when one is present. Every
         // other segment, and any entry without a business name, uses FIELD_NAME; either way the
         // name is upper-cased.
         String name = fieldBusinessName != null ?
                       (segmentAcronym.startsWith("V") ||
                        segmentAcronym.equals("RUA") ||
                        segmentAcronym.startsWith("I") ||
                        segmentAcronym.startsWith("O") ? fieldBusinessName.toUpperCase() : fieldName.toUpperCase()) :
                       fieldName.toUpperCase();
         // BASE_RULE_ID may be any value whose text parses as a long; absent means null.
         Long baseRuleId = var.get("BASE_RULE_ID") == null ? null
               : new Long(var.get("BASE_RULE_ID").toString());
         Symbol variable = new Symbol(name, (String) var.get("VARIABLE_TYPE"), neverWrite, readOnly,
               segmentAcronym, Symbol.SYMTYPE_GLOBAL_VARIABLE, -1, baseRuleId,
               (Integer) var.get("RULE_VERSION_NBR"), (String) var.get("RULE_STATE"), null /* variableUsage */);
         variable.setSegmentFieldId(new Integer(var.get("FIELD_ID").toString()));
         variable.setAssociatedLookupList((String) var.get("ASSOCIATED_LOOKUP_LIST"));
         variable.setFieldName(fieldName);

         // Keyed by the upper-cased name, so the last entry with a given name wins.
         legalVariableMap.put(variable.getName(), variable);
      }

      if (_isDebug)
      {
         log.info(legalVariableMap.size() + " variables of " + combinedLegalList.size()
               + " in list are legal for components " + StringUtils.toString(transaction.getComponents()) 
               + " rule type " + this.ruleTypeName + NEWLINE
               + StringUtils.toString(legalVariableMap, NEWLINE));
      }

      return legalVariableMap;
   }

   /**
    * Convenience method to get a map of legal rule items
    */
   private Map getRuleItemMapFromRuleItemList(List ruleItems)
   {
      // Create equivalency map of ruleItems, using the "#ruleId" as the key to 
      // avoid mixing up variables, functions, etc.			
      Map map = new HashMap();			
      Iterator it = ruleItems.iterator();																		
      while (it.hasNext()) 
      {
         RuleItemImpl ruleItemSelection = (RuleItemImpl) it.next();			
         // Elements must be RuleItemImpl. Two items with the same base rule ID keep only the later
         // one.
         map.put("#" + ruleItemSelection.getBaseRuleId(), ruleItemSelection);	// NOTE: matching label is computed later
      }

      return map;
   }

   /**
    * Generate and return a map keyed on "#" + base rule ID 
    * containing all the pre-requisite rule instances.
    */
   /* @non_null */ private Map getLegalPreReqRuleMap() throws ServiceException
   {
      // Computed once per instance unless supplied through setLegalPreReqRuleMap. Later changes to
      // workflow or checkoutUser do not rebuild it.
      if (legalPreReqRuleMap == null)
      {			
         if (_isDebug)
            log.info("baseRuleId=" + baseRuleId + " ruleId=" + ruleId + " multiOrgNode=" + multiOrgNode
                  + " ruleTypeId=" + ruleTypeId + " version=" + version);

         legalPreReqRuleMap = new HashMap();
         
         // With no positive rule type ID the map stays empty, so no fire-check rule is legal.
         // baseRuleId and ruleId are non-null here because initData turns nulls into 0.
         if (ruleTypeId > 0)
         {
            // Build a rule item describing the rule being checked
            RuleItem rule = _rulesService.getRuleItemFromValues(
                  "syntax check rule", 
                  "syntax check rule", 
                  "",
                  checkoutUser, 
                  baseRuleId.toString(), 
                  ruleId.toString(),
                  multiOrgNode == null? null: multiOrgNode.getId().toString(),
                  Integer.toString(ruleTypeId),
                  transaction.getId().toString(), 
                  null,
                  "",
                  workflow,
                  Integer.toString(version),
                  executionOrderType,
                  executionOrderPriority);
            // Both calls read the working business unit, which must be set for the prerequisite
            // lookup.
            rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
            rule.setBusinessUnitItem(_authorizationManager.getWorkingBusinessUnitItem());

            // Collect the rules that may run before this one
            List closelyRelated = new ArrayList();
            List directlyRelated = new ArrayList();
            List unRelated = new ArrayList();
            List unResolved = new ArrayList();
            // The repository fills the four lists passed in. Only the putAll order below decides
            // which item a base rule keeps.
            _ruleReposService.getPossibleRulePriors(rule, directlyRelated, closelyRelated,
                  unRelated, unResolved);

            // Add all these lists of RuleItems to the local map
            legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(unRelated));
            // A base rule present in several lists keeps the item from the last list merged:
            // unRelated first, then directlyRelated, closelyRelated and unResolved.
            legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(directlyRelated));
            legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(closelyRelated));
            legalPreReqRuleMap.putAll(getRuleItemMapFromRuleItemList(unResolved));

            if (_isDebug)
               log.info("LegalPreReqRuleSet is " + StringUtils.join(legalPreReqRuleMap.keySet(), " ")
                     + " for rule:\n" + rule);
         }
      }
      return legalPreReqRuleMap;
   }

   /**
    * Read the legal formats and informats into local tables.
    */
   private void loadLegalFormats() throws ServiceException
   {
      // The tables are static on SasFormat, so the file is read once and shared by every checker.
      if (SasFormat.getLegalFormats() == null)
      {
         // Get properties from resource, which parses contents into a list of hashtables
         List<Map<String, String>> formatsList = new ArrayList<Map<String, String>>();
         // The resource path is absolute on the classpath, so it does not depend on this class's
         // package.
         CsvReader reader = new CsvReader(this.getClass().getResourceAsStream(FORMATS_FILE), FORMATS_FILE);
         formatsList.addAll(reader.readRows());

         // Ensure that the list is valid and notify developers if it is not
         if (formatsList.isEmpty())
            throw new ServiceException(new ResourceEntry(
                  "rules.ruleAction.ruleSyntaxService.emptyFormatFile.fmt.txt",
                  new String[] { FORMATS_FILE }));

         // TreeMaps keep each table sorted by format key; a repeated key keeps the last row.
         Map<String, SasFormat> legalFormats = new TreeMap<String, SasFormat>();
         Map<String, SasFormat> legalInformats = new TreeMap<String, SasFormat>();

         // Sort the rows into formats and informats keyed by format key
         for (Map<String, String> row : formatsList)
         {
            if (_isDebug)
               log.info("fmt: " + row);
            SasFormat fmt = new SasFormat(row.get("NAME"), row.get("TYPE"),
                  row.get("WMIN"), row.get("WMAX"), row.get("DMIN"), row.get("DMAX"),
                  row.get("SPECIALOPTS"));
            // TYPE must be exactly "Format" or "Informat"; other rows are logged and skipped
            // without failing the load.
            if ("Format".equals(fmt.getType()))
               legalFormats.put(fmt.getKey(), fmt);
            else if ("Informat".equals(fmt.getType()))
               legalInformats.put(fmt.getKey(), fmt);
            else
            {
               // If bad data then ignore it, report for developers, and do not crash!
               log.error("Ignoring improperly created format/informat: " + fmt);
            }
         }

         if (_isDebug)
         {
            log.info("Legal formats:" + NEWTAB + "Format: "
                  + StringUtils.join(legalFormats, NEWTAB + "Format: "));
            log.info("Legal informats:" + NEWTAB + "Informat: "
                  + StringUtils.join(legalInformats, NEWTAB + "Informat: "));
         }
         // Formats are published before informats, and both only after the whole file has been
         // read.
         SasFormat.setLegalFormats(legalFormats);
         SasFormat.setLegalInformats(legalInformats);
      }
   }

   /**
    * Convenience method to load macro definitions and get legal macros map.
    * @throws ServiceException
    */
   /*@ non_null @*/
   private synchronized Map getLegalMacros(List totalList, String alertTypeCode, 
         Long businessUnitId, Long transactionId) throws ServiceException  
   {
      // check always passes a new empty list, so this load runs on every call from check.
      if (totalList.size() == 0) 
      {
         // Load both system and custom macro definitions
         totalList.addAll(_rulesService.getMacroDefinitions(businessUnitId, transactionId, true /* include system */, null));
         if (_isDebug)
            log.info("Total list from FCM_ACTION:\n " + StringUtils.toString(totalList, NEWLINE));
      }

      // Create a source for error logging
      String source = "table FCM_ACTION";
      // Create a legal map on the list to drive parser behavior
      Map legalMap = getMapFromListForRuleType(totalList, source, alertTypeCode);

      return legalMap;
   }

   /**
    * Convenience method to read from resource && get legal functions map.
    * @throws ServiceException
    */
   /*@ non_null @*/
   private synchronized Map getMapFromList(List totalList, String file)
   throws ServiceException  
   {
      return getMapFromList(totalList, file, null);
   }
   
   /**
    * Get list from resource and return it as legal map.
    * @throws ServiceException
    */
   /*@ non_null @*/
   private synchronized Map getMapFromList(List totalList, String file, String alertTypeCode)
   throws ServiceException  
   {
      // Function list is based on file only
      if (totalList.isEmpty())
      {
         List<Map<String, String>> result;
         CsvReader reader;

          // Get properties from resource, which parses contents into a list of hashtables
         reader = new CsvReader(this.getClass().getResourceAsStream(file), file);
         // Runs only while the shared static list is empty. The encoding test below is therefore
         // decided once, and later property changes do not alter the functions already loaded.
         result = reader.readRows();

         totalList.addAll(result);
         
         String midTierEncoding = _rulesService.getProperty("midtier_encoding_charset_name_for_java", "");
         String mainframeEncoding = _rulesService.getProperty("mainframe_encoding_charset_name_for_java", "");
         // Missing properties default to "", which is not UTF-8, so the K functions are removed
         // unless at least one tier is configured as UTF-8 (compared ignoring case).
         if (!midTierEncoding.equalsIgnoreCase("UTF-8") && !mainframeEncoding.equalsIgnoreCase("UTF-8") ) 
         {
             // Prune the I18N functions (names starting with K) when neither tier uses UTF-8
             ListIterator<Map<String,String>> iterator = totalList.listIterator();         
             while(iterator.hasNext())
             {
                Map<String,String> function = iterator.next();
                // Every row needs a NAME. The "K" test is case-sensitive.
                if (function.get("NAME").startsWith("K"))
                {
                   iterator.remove();
                }
             }
         }
         
         if (_isDebug)
            log.info("Total list " + file + ": " + StringUtils.toString(totalList));
      }
      // Create a source for error logging
      String source = "file " + file;
      
      // Create a legal map on the list to drive parser behavior
      Map legalMap = getMapFromListForRuleType(totalList, source, alertTypeCode);
      
      return legalMap;
   }

   /**
    * Get the DB list for the tenant and return the legal map, or use test list.
    * @throws ServiceException
    */
   private synchronized Map getMapFromLookupListList( List<Map<String, String>> lookupListList )
         throws ServiceException 
   {
      String source;

      // check always passes legalLookupListList, so this branch runs only for callers that pass
      // null.
      if (lookupListList == null)
      {
         lookupListList = _lookupListService.getRecognizedLookupListList();
         source = "FCM_LOOKUP_LIST_DEFINITION";
         if (_isDebug)
            log.info("Total lookup list list: " + lookupListList.size() + NEWLINE
                  + StringUtils.toString(lookupListList, NEWLINE));
      }
      else
      {
         // The label only appears in logs and exception text. Any non-null list is labelled this
         // way, whatever its origin.
         source = "testlists.csv";
      }

      // Create a legal map on the list to drive parser behavior
      Map legalMap = getMapFromListForRuleType(lookupListList, source);

      if (_isDebug)
         log.info("Legal lookup list map: " + legalMap.size() + NEWLINE
               + StringUtils.toString(legalMap, NEWLINE));
      return legalMap;
   }

   /**
    * Convert a list of function (or lookup list) definitions into a map of 
    * the functions that are valid for the given rule type and alert type.  
    * 
    * It is valid for the rule type and alert type fields in the list to be blank.
    * @param sourceLabel a note indicating the source of the data for debugging
    */
   private Map getMapFromListForRuleType( List totalList, String sourceLabel )
   {
      return getMapFromListForRuleType(totalList, sourceLabel, null);
   }

   /**
    * Convert a list of functions into a map of functions, considering valid
    * rule and alert type associations
    * @param sourceLabel a note indicating the source of the data for debugging
    * @param alertTypeCode is the alert type being checked
    */
   private Map getMapFromListForRuleType( List totalList, String sourceLabel, String alertTypeCode )
   {
      // Create and populate the signature map 
      Map legalMap = new HashMap();

      int type;
      for (int i = 0; i < totalList.size(); i++)
      {
         Map map = (Map) totalList.get(i);

         String name;
         Signature sig;

         // TYPE must map to a number from 0 to SIGTYPE_MAX. Anything else aborts the whole build
         // with an unchecked IllegalArgumentException that propagates out of check.
         type = Signature.getTypeNum(((String) map.get("TYPE")));
         if (type < 0 || type > Signature.SIGTYPE_MAX)
            throw new IllegalArgumentException("Invalid type " + type + " in " + sourceLabel
                  + ": " + map);

         // The value -2 only appears in the error log, when parsing fails before any assignment.
         int mapRuleTypeId = -2;
         try
         {
            // A blank RULE_TYPE_ID means all rule types (0). Unparsable text becomes -1, which the
            // range test below then rejects with an exception.
            mapRuleTypeId = StringUtil.isEmptyIgnoreSpace((String) map.get("RULE_TYPE_ID")) ?
                  0 /* blank rule type implies it is legal in all rule types */
                  : // Convert string in data to integer for comparison test
                  Integer.parseInt(((String) map.get("RULE_TYPE_ID")).trim());
         }
         catch (Throwable th)
         {
            log.error("Exception attempting to load " + sourceLabel + ": " + mapRuleTypeId + " " + map);
            th.printStackTrace();
            // This will be tagged as an error or illegal
            mapRuleTypeId = -1;
         }

         // Accepted values are 0 and 201 through 203. For example "202" passes, while "200", "204"
         // or text that does not parse all throw.
         if (mapRuleTypeId > 203 || 
               (mapRuleTypeId < 201 && mapRuleTypeId != 0))
            throw new IllegalArgumentException("Invalid rule type ID in " + sourceLabel + ": " + mapRuleTypeId
                  + " " + map);

         String mapAlertTypeCode = (String) map.get("ALERT_TYPE");

         // Filter legal map for rule type ... is the function ruleTypeId legal?
         if (mapRuleTypeId == ruleTypeId || mapRuleTypeId == 0 /* means all */)
         {
            // Filter rule from list if blank alert type or configured, 
            // unless <code>alertTypeCode</code> to check is blank.
            if (   (StringUtil.isEmptyIgnoreSpace(mapAlertTypeCode) 
                  || StringUtil.isEmptyIgnoreSpace(alertTypeCode))    // Array ALERT_TYPE='' includes all behaviors unconditionally
                || mapAlertTypeCode.equals(alertTypeCode))            // Array ALERT_TYPE=LVW matches with DB ALERT_TYPE=LVW
            {
               if (_isDebug)
                  log.info(legalMap.size() + " " + map.get("NAME") + " is legal for rule/alert type " + ruleTypeId
                        + "/" + alertTypeCode + " (is " + mapRuleTypeId + "/" + mapAlertTypeCode + "): " + map);
               
               // Add the entry to the legal map under its trimmed upper-case name
               name = ((String) map.get("NAME")).toUpperCase().trim();
               // Keys are the trimmed upper-case NAME, so " Sum" and "SUM" collide and the later
               // row wins.
               sig = new Signature(name, type);

               String configurable = (String) map.get("CONFIGURABLE_IND");

               // Only the exact text "1" marks a signature configurable; a missing value or any
               // other text leaves it as it was.
               if ("1".equals(configurable)) sig.setConfigurable(true);

               // When the ACTION_ID key is present its value must be a Number. Rows without the
               // key get a null ID.
               Long id = map.containsKey("ACTION_ID") ? ((Number)map.get("ACTION_ID")).longValue() : null;

               sig.setId(id);
               
               // Assign arguments to function
               {
                  String argsStr = (String) map.get("ARGUMENTS");

                  // Format of triplet is
                  //
                  // NAME TYPE ARGUMENTS
                  // X 2000 requnk optunk
                  String[] argsAry = argsStr == null ? new String[0] : argsStr.trim().split(" ");

                  List args = new ArrayList();
                  // ARGUMENTS is split on single spaces, so doubled spaces produce empty tokens,
                  // which are skipped. For example "reqnum optstr" yields a required numeric
                  // argument and an optional string argument.
                  for (int argIndex = 0; argIndex < argsAry.length; argIndex++) 
                  {
                     String argStr = argsAry[argIndex];
                     if ( StringUtil.isEmptyIgnoreSpace(argStr)) continue;
                     else if ( !argStr.matches("reqnum|optnum|reqstr|optstr|requnk|optunk") )
                        throw new IllegalArgumentException(
                              "Invalid data type for ARGUMENTS[" + argIndex + "]=" + argStr + 
                              " in " + sourceLabel + ": " + map);

                     int dataType = -1;
                     dataType = argStr.indexOf("num")>0? Argument.ARGTYPE_NUMERIC: dataType;
                     dataType = argStr.indexOf("str")>0? Argument.ARGTYPE_STRING: dataType;
                     dataType = argStr.indexOf("unk")>0? Argument.ARGTYPE_UNKNOWN: dataType;
                     if (dataType == -1)
                        throw new IllegalArgumentException(
                              "Invalid data type for ARGUMENTS[" + argIndex + "]=" + argStr + 
                              " in " + sourceLabel + ": " + map);

                     // The regex above guarantees each token starts with "req" or "opt", and only
                     // "opt" makes the argument optional.
                     args.add(new Argument(dataType, argStr.indexOf("opt")==0));
                  }
                  sig.setArgs(args);
               }

               // Populate column list, and copy this list of columns into
               // the signature to enable column ordinal lookup feature.
               List<LookupListColumn> columns = (List<LookupListColumn>) map.get("COLUMNS");
               if (columns != null) 
                  sig.setColumnList(columns);

               // Set the key to this hotlist
               Number hotlistId = (Number)map.get("HOTLIST_ID");
               if (hotlistId != null) {
                  sig.getLookupListId(hotlistId.intValue());
               }

               // A later row with the same name replaces this signature.
               legalMap.put(name, sig);

            } // end if alert type matches
            else if (_isDebug)
            {
               log.info(legalMap.size() + " " + map.get("NAME")
                     + " is illegal for alert type " + alertTypeCode
                     + " (is not " + mapAlertTypeCode + "): " + map);
            }
         } // end if ruleTypeId matches
         else if (_isDebug)
            log.info(legalMap.size() + " " + map.get("NAME") + " is illegal for rule type " + ruleTypeId
                  + " (is not " + mapRuleTypeId + "): " + map);

      } // end for

      if (_isDebug)
         log.info("Legal map for " + sourceLabel + ": " + legalMap.size() + " " + legalMap);
      return legalMap;
   }

   public void setWorkflow( String workflow ) {
      // Passed to the parser listener on every check, and once into the rule item used for the
      // prerequisite lookup.
      this.workflow = workflow;
   }

   /**
    * Part of a performance enhancement to setup to include the legal pre-requisite
    * rule map so that it does not need to be recalculated.
    * 
    * @param legalFireCheckRuleMap the map keyed by "#ruleID" and 
    *        containing entries of RuleItemImpl objects.
    */
   public void setLegalPreReqRuleMap( Map legalFireCheckRuleMap ) {
      // Keys must be "#" + base rule ID and values RuleItemImpl. Any non-null map, even an empty
      // one, skips the repository lookup.
      this.legalPreReqRuleMap = legalFireCheckRuleMap;
   }

   /**
    * Sets the user used when building the rule item for the pre-requisite lookup.
    * 
    * @param checkoutUser 
    */
   public void setCheckoutUser(String checkoutUser) {
      // Only read when the prerequisite map is first built, so set it before check.
      this.checkoutUser = checkoutUser;
   }

   /**
    * Part of a performance enhancement to setup to include the legal variable
    * list so that it does not need to be recalculated.
    * 
    * @param legalVariableList contains list of legal variable maps
    */
   public void setLegalVariableList(List legalVariableList) {
      // Used as is, unless setLegalVarByRuleType was also given, in which case check replaces it
      // with the cached list.
      this.legalVariableList = legalVariableList;
   }

   /**
    * Part of a performance enhancement to setup to include the legal lookup list
    * list so that it does not need to be recalculated.
    * 
    * @param legalLookupListList contains list of legal lookup list maps
    */
   public void setLegalLookupListList( List legalLookupListList ) {
      // Elements are maps read by getMapFromListForRuleType and need TYPE and NAME. A non-null
      // list skips the service call in check.
      this.legalLookupListList = legalLookupListList;
   }

   /**
    * Part of a performance enhancement to setup to include the legal ruleTypeId
    * so that it does not need to be recalculated.
    * 
    * @param ruleTypeId is the current rule instance's type ID
    */
   public void setRuleTypeId( int ruleTypeId ) {
      // Overrides the ID taken from the rule type. It drives the rule-type filters and the
      // variable cache, so set it before check.
      this.ruleTypeId = ruleTypeId;
   }

   public Integer getMessageCount() {
      // messages is set only by check, so check must run before this and the other message
      // getters.
      return new Integer(this.messages.length);
   }

   /**
    * Get localized messages (raw, not severity).
    * This set can include both warnings and errors. 
    */
   public String[] getMessages() {
      return messages;
   }

   /**
    * Compute whether the rule is an error based on the messages list.
    * This is the inverse of the rule's passing or failing.
    * 
    * @return true if rule has ANTLR or non-ANTLR errors set
    */
   public boolean isError() {
      // Indicate ruleCode != 1 if there is any message
      boolean isFailure = getErrorMessages().length > 0;
      // Only error-class messages count here, whereas check returns false on any message, warnings
      // and notes included. With %SIC, errors are reclassified and this is false.
      return isFailure;
   }

   /**
    * Get the number of error messages.
    */
   public Integer getErrorCount() {
      return new Integer(getErrorMessages().length);
   }

   /**
    * Get the number of warning messages.
    */
   public Integer getWarningCount() {
      return new Integer(getWarningMessages().length);
   }

   /**
    * This is the set of checked rules providing success or fail tests.
    */
   public List getPreRequisiteIds() 
   {
      Map preReqMap = getPreRequisiteMap();
      List ids = new ArrayList();
      Iterator it = preReqMap.keySet().iterator();
      while (it.hasNext()) 
      {
         // substring(1) strips the "#" from keys in "#" + base rule ID form, e.g. "#57" becomes
         // 57. A key in any other form throws NumberFormatException.
         ids.add(new Integer(((String)it.next()).substring(1)));
      }
      return ids;
   }

   /**
    * This is the set of checked rules providing success or fail tests.
    */
   public Map getPreRequisiteMap() 
   {
      // Requires a completed parse. A fire-check key missing from legalPreReqRuleMap maps to null.
      Set preReqSet = fireCheckRuleSet;
      Map preReqMap = new HashMap();
      Iterator it = preReqSet.iterator();
      while (it.hasNext()) 
      {
         Object key = it.next();
         preReqMap.put(key, legalPreReqRuleMap.get(key));
      }
      return preReqMap;
   }

   public Map getPreRequisiteLabelMap() 
   {
      Map labelMap = new HashMap();

      Map preReqMap = getPreRequisiteMap();
      Iterator it = preReqMap.keySet().iterator();
      while (it.hasNext()) 
      {
         Object key = it.next();
         RuleItemImpl ruleItem = (RuleItemImpl)preReqMap.get(key);
         // Values must be RuleItemImpl, the type legalPreReqRuleMap holds.
         String type = ruleItem.getRuleType().getName() == null? "null": ruleItem.getRuleType().getName();
         String name = ruleItem.getName(); name = name == null? "null": name;
         // For an Authorization rule named Limit "A"\B this gives "#A: Limit ''A''/B - " followed
         // by its workflow state.
         String value = "#" + type.substring(0, 1) + ": " +
                   name.replaceAll("\"", "''").replaceAll("\\\\", "/") + " - " +
                   ruleItem.getWorkflowState();
         labelMap.put(key, value);
      }
      return labelMap;
   }

   /**
    * Return the messages of the given severity.  When %SIC is used,
    * errors are reported as warnings.
    */
   private String[] getMessages( String desiredPrefix ) 
   {
      // %SIC is looked up in the signature table from the last parse. When present, every message
      // not marked as a warning or note becomes a warning.
      boolean treatErrorsAsWarnings = signatureTable != null && signatureTable.containsKey(SIC);
      
      List errorMessages = new ArrayList();
      List warningMessages = new ArrayList();
      List noteMessages = new ArrayList();

      for (int i = 0; i < messages.length; i++)
      {
         // lookingAt anchors at the start only. "line 4:2 WARNING x" matches and is stored as
         // "line 4:2 x".
         if (WARNING_PATTERN.matcher(messages[i]).lookingAt())
            warningMessages.add(messages[i].replaceFirst("WARNING ", ""));
         else if (NOTE_PATTERN.matcher(messages[i]).lookingAt())
            noteMessages.add(messages[i].replaceFirst("NOTE ", ""));
         else if (treatErrorsAsWarnings)
            warningMessages.add(messages[i]);
         else
            errorMessages.add(messages[i]);
      }

      // Any prefix other than WARNING_PREFIX or NOTE_PREFIX selects the errors.
      List messages = desiredPrefix.equals(WARNING_PREFIX) ? warningMessages : 
                      desiredPrefix.equals(NOTE_PREFIX)? noteMessages: 
                      errorMessages;
      return (String[])messages.toArray(new String[0]);
   }

   /**
    * Return the note messages found during parsing.
    */
   public String[] getNoteMessages() 
   {
      return getMessages(NOTE_PREFIX);
   }

   /**
    * Return a set of non-fatal messages, which are either variable warnings
    * or SAS run-time warnings found during parsing.
    */
   public String[] getWarningMessages() 
   {
      return getMessages(WARNING_PREFIX);
   }

   /**
    * Return a set of fatal messages, which are either ANTLR errors, data
    * type mismatches, or other syntax defects within the rule code.
    */
   public String[] getErrorMessages() 
   {
      return getMessages(ERROR_PREFIX);
   }

   public boolean hasExitThisRule() 
   {
      return getUsedMacros().containsKey("%ACTION_EXIT_THIS_RULE");
   }

   public boolean hasExitAuthRules() 
   {
      // EXIT_ALL also counts as exiting the authorization rules.
      return getUsedMacros().containsKey("%ACTION_EXIT_AUTH_RULES") ||
             getUsedMacros().containsKey("%ACTION_EXIT_ALL_RULES");
   }

   public boolean hasExitQueueRules() 
   {
      return getUsedMacros().containsKey("%ACTION_EXIT_QUEUE_RULES");
   }

   public boolean hasExitRemainingRules() 
   {
      // True when any of the three macros that skip later rules is used.
      return getUsedMacros().containsKey("%ACTION_EXIT_AUTH_RULES") ||
             getUsedMacros().containsKey("%ACTION_EXIT_ALL_RULES") ||
             getUsedMacros().containsKey("%ACTION_EXIT_QUEUE_RULES");
   }

   /**
    * Get the log lines with errors and warnings associated with their lines.
    * This is intended for simple viewing, not real-time highlighting.
    */
   public String[] getLogMessages() 
   {
      int lineCount = getCodeLines().length;

      // Map errors and warnings by line number
      Map errorMap = getMessagesMappedByLineNumber(getErrorMessages(), "ERROR", lineCount);
      Map warningMap = getMessagesMappedByLineNumber(getWarningMessages(), "WARNING", lineCount);

      // One slot per code line plus a trailing slot for messages without a usable line number; 3
      // code lines give 4 entries.
      String[] lines = new String[lineCount + 1];

      // Initialize the lines array for use as a log
      int i = 0;
      for (; i < lineCount; i++) 
      {
         // Slot i holds the messages for line i + 1. Row 0 messages are merged into slot 0 below.
         lines[i] = getMergedMessages(errorMap.get(Integer.toString(i + 1)), warningMap.get(Integer.toString(i + 1)));
      }

      // Put messages for line 0 first, and messages without a line number last.
      lines[0] = getMergedMessages(getMergedMessages(errorMap.get("0"), warningMap.get("0")), lines[0]);
      lines[lineCount] = getMergedMessages(errorMap.get(""), warningMap.get(""));

      return lines;
   }

   /**
    * Get the IDs of the lookup lists used in the rule code.
    */
   public List<Integer> getLookupListUsed() {
       return lookupListUsed;
   }   
   
   /**
    * Convenience method to gather errors and warning on the same line
    * together into a single message string.
    */
   private String getMergedMessages(Object lineObj1, Object lineObj2) 
   {
      String line1 = lineObj1 == null? "": (String) lineObj1;
      String line2 = lineObj2 == null? "": (String) lineObj2;

      String line;
      // Double quotes in either part become two single quotes in the result.
      if (line1.equals("") && line2.equals(""))
         line = "";
      // Since one or the other is not empty, do not use a linefeed
      else if (line1.equals("") || line2.equals(""))
         line = line1 + line2;
      else
         line = line1 + NEWLINE + line2;

      // Return it
      return line.replaceAll("\"", "''");
   }

   /**
    * Get the code's lines, split on the newline.
    */
   /*@ non_null @*/
   private String[] getCodeLines() 
   {
      // Remove return characters before splitting
      return code.replaceAll(CR, "").split(NEWLINE);
   }

   /**
    * Get the log lines with errors and warnings associated with their lines.
    * This is intended for simple viewing, not real-time highlighting.
    */
   public String[] getLogLines() 
   {
      // Build the log once and cache it
      if (logLines == null)
      {
         // Cached after the first call and never reset, so a later check on the same instance does
         // not change the log.
         int numLines = getCodeLines().length;

         // Insert errors, notes, and warnings, line by line, into an array list
         Map errorMap = getMessagesMappedByLineNumber(getErrorMessages(), "ERROR", numLines);
         Map warningMap = getMessagesMappedByLineNumber(getWarningMessages(), "WARNING", numLines);
         Map noteMap = getMessagesMappedByLineNumber(getNoteMessages(), NOTE_PREFIX, numLines);

         ArrayList logLineList = new ArrayList();

         String[] codeLines = getCodeLines();

         // Interleave the messages for each line with the numbered code lines
         for (int i = 0; i <= codeLines.length; i++)
         {
            // Messages for line i are added before code line i + 1. Row 0 messages therefore lead
            // the log, and each line's messages follow its code.
            String lineNum = Integer.toString(i);
            // Message entries start with ERROR, WARNING or NOTE, while code lines start with their
            // number; getDecoratedLog tells them apart this way.
            if (errorMap.containsKey(lineNum))
               logLineList.add(errorMap.get(lineNum));
            if (warningMap.containsKey(lineNum))
               logLineList.add(warningMap.get(lineNum));
            if (noteMap.containsKey(lineNum))
               logLineList.add(noteMap.get(lineNum));
            // The label is i + 1 padded with 5 minus the length of i spaces: "1" gets 4 spaces,
            // and "10" also gets 4 because i is 9.
            if (i < codeLines.length)
               logLineList.add(
                     (i + 1) +                                                // line number (1-based)
                     (BLANK32 + BLANK32).substring(0, 5 - lineNum.length())+  // formatting
                     codeLines[i]);                                           // source code line
         }

         // Now put set all messages with no line number at the end
         if (errorMap.containsKey(""))
            logLineList.add(errorMap.get(""));
         if (warningMap.containsKey(""))
            logLineList.add(warningMap.get(""));
         if (noteMap.containsKey(""))
            logLineList.add(noteMap.get(""));

         logLines = (String[])logLineList.toArray(new String[0]);
      }

      return logLines;
   }

   /**
    * Get a map of messages keyed by line number.
    * 
    * A message ending in [number] gets a " 999-number" message code.
    */
   private Map getMessagesMappedByLineNumber( String[] messages, String prefix, int lineCount) 
   {
      Map messageMap = new HashMap();
     
      // Process array that starts with "line " followed by <number:number>
      for (int i = 0; i < messages.length; i++) {
          String msgLine = messages[i];
          
          // Skip missing data
          if (StringUtil.isEmptyIgnoreSpace(msgLine)) continue;
          
          String messageCode = msgLine.replaceAll("^(.+)\\[(\\d+)\\]$", "$2");
          // replaceAll returns the message unchanged when it does not end in "[digits]", so only a
          // shorter result means a code was split off. For example "line 3:4 Bad value [17]" gives
          // the code " 999-17: " and keeps "line 3:4 Bad value " as the text.
          if (messageCode.length() < msgLine.length()) 
          {
             messageCode = " 999-" + messageCode + ": ";
             // The first group keeps the space before "[", so the text ends with a blank, e.g.
             // "line 3:4 Bad value ".
             msgLine = msgLine.replaceAll("^(.+)\\[(\\d+)\\]$", "$1");
          } 
          else 
          {
             messageCode = ": ";
          }

          String[] msgToks;
          // Messages that do not start with "line " are collected under the empty key and end up
          // after all code lines.
          if (msgLine.startsWith("line ")) {
              // line 8:61 unable to deduce data type of LCO
              msgToks = msgLine.split(" "); // msgToks[0]=line, msgToks[1]=8:61, rest=unable ... LCO
              // Drops "line ", the "row:column" token and the two spaces after them, then
              // capitalizes the rest; "line 8:61 unable to deduce data type" becomes "Unable to
              // deduce data type".
              msgLine = StringUtils.capitalizeFirstChar(
                    msgLine.substring(
                          msgToks[0].length() + msgToks[1].length() + 2));

              msgToks = msgToks[1].split(":");
              // The row must be numeric or parseInt throws. Rows beyond lineCount are filed under
              // the empty key with messages that carry no line; row 0, used by configuration
              // errors, stays under "0".
              String lineNum = msgToks[0];
              // Guard against bad line numbers
              if (Integer.parseInt(lineNum) > lineCount)
                 lineNum = "";
              if (StringUtil.isEmptyIgnoreSpace((String)messageMap.get(lineNum))) 
              {
                 // Entries read prefix, code, text, e.g. "ERROR 999-17: Bad value " or "WARNING:
                 // Unable to deduce data type".
                 messageMap.put(lineNum, prefix + messageCode + msgLine);
              } 
              else 
              {
                 // Look for duplicate error before adding this message
                 if (((String)messageMap.get(lineNum)).indexOf(
                       msgLine = prefix + messageCode + msgLine) < 0)
                 {
                    // Skipped when the composed text already occurs anywhere in the line's entry,
                    // including as part of a longer message, so repeats on one line appear once.
                    messageMap.put(lineNum, messageMap.get(lineNum) + NEWLINE + msgLine);
                 }
              }
          } 
          else if (messageMap.get("") == null) 
          {
             messageMap.put("", prefix + messageCode + msgLine);
          } 
          else 
          {
             // Look for duplicate error before adding this message
             if (((String)messageMap.get("")).indexOf(
                   msgLine = prefix + messageCode + msgLine) < 0)
             {
                messageMap.put("", messageMap.get("") + NEWLINE + prefix + messageCode + msgLine);
             }
          }
      } // end for
      return messageMap;
   }

   /**
    * Returns an HTML-decorated log, intended for placement inside a <pre> block.
    */
   public String getDecoratedLog() 
   {
      int messageCounter = 0;

      // Append all the log line information...colors first
      StringBuilder decoratedLines = new StringBuilder();

      // Display disposition if there are errors
      if (getErrorCount().intValue() > 0)
      {
         // The header's anchor name becomes "warner" and its link "#warner0", so clicking the
         // summary jumps to the first message.
         decoratedLines.append((DECORATED_ERROR_PREFIX
               .replaceFirst("###", "")
               .replaceFirst("###", "0"))
               + ERROR_PREFIX + ": Errors encountered.  See messages below."
               + DECORATED_ERROR_SUFFIX);
      }
      else if (getWarningCount().intValue() > 0)
      {
         decoratedLines.append((DECORATED_WARNING_PREFIX
               .replaceFirst("###", "")
               .replaceFirst("###", "0"))
               + WARNING_PREFIX + ": Warnings encountered.  See messages below."
               + DECORATED_WARNING_SUFFIX);
      }
      decoratedLines.append(NEWLINE);

      // The loop condition calls getLogLines, which fills the logLines field the body reads; any
      // direct use of logLines must come after that call.
      for (int i = 0; i < getLogLines().length; i++)
      {
         if (logLines[i].startsWith(ERROR_PREFIX))
         {
            // messageCounter++ runs before the second replacement, so message n gets the anchor
            // name warnerN and links to warnerN+1; the first message is name warner0, href
            // #warner1, so each link jumps to the next message.
            decoratedLines
                  .append((DECORATED_ERROR_PREFIX
                        .replaceFirst("###", Integer.toString(messageCounter++)))
                        .replaceFirst("###", Integer.toString(messageCounter))
                        + StringUtils.getXmlEncode(logLines[i])
                        + DECORATED_ERROR_SUFFIX);
         }
         else if (logLines[i].startsWith(WARNING_PREFIX))
         {
            decoratedLines
                  .append((DECORATED_WARNING_PREFIX
                        .replaceFirst("###", Integer.toString(messageCounter++)))
                        .replaceFirst("###", Integer.toString(messageCounter))
                        + StringUtils.getXmlEncode(logLines[i])
                        + DECORATED_WARNING_SUFFIX);

         }
         else if (logLines[i].startsWith(NOTE_PREFIX))
         {
            // Notes get colour only, no anchor, and do not advance messageCounter, so they are
            // skipped by the next-message links.
            decoratedLines.append(DECORATED_NOTE_PREFIX
                  + StringUtils.getXmlEncode(logLines[i]) + DECORATED_NOTE_SUFFIX);
         }
         else
         {
            // Code lines are XML-encoded as well, since the whole result is HTML placed inside a
            // pre block.
            decoratedLines.append(StringUtils.getXmlEncode(logLines[i]) + NEWLINE);
         }
      }
      
      return decoratedLines.toString();
   }

   /**
    * Get the non-variable symbols: constants
    */
   /*@ non_null @*/
   public Map getConstants() {
      Map constants = new HashMap();
      Symbol var;
      // Requires a completed parse, since symbolTable is null before one; the same holds for the
      // other symbol getters.
      Iterator it = symbolTable.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) symbolTable.get(it.next());
         String varName = var.getName();
         // Get only symbols that are neither local nor global variables
         if (!varName.startsWith("&RULE") && !GLOBAL_VARIABLE_PATTERN.matcher(varName).matches())
         {
            // Constants are names that neither start with &RULE nor start with a letter or
            // underscore, e.g. a leading digit or another "&" prefix.
            constants.put(varName, var);
         }
      }
      return constants;
   }

   /**
    * Get the variable symbols that do not start with a prefix.
    */
   /*@ non_null @*/
   public Map getUsedVariables() {
      Map usedVariables = new HashMap();
      Symbol var;
      Iterator it = symbolTable.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) symbolTable.get(it.next());
         String varName = var.getName();
         // Get only global variables
         if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches())
         {
            // Names starting with a letter or underscore count as global; &RULE locals and other
            // prefixed names are excluded.
            usedVariables.put(varName, var);
         }
      }
      return usedVariables;
   }

   /**
    * Get the local variables of this rule.  Local variables use the &RULE prefix.
    */
   /*@ non_null @*/
   public Map getLocalVariables() {
      Map localVariables = new HashMap();
      Symbol var;
      Iterator it = symbolTable.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) symbolTable.get(it.next());
         String varName = var.getName();
         // Get only local variables
         if (varName.startsWith("&RULE"))
         {
            localVariables.put(varName, var);
         }
      }
      return localVariables;
   }

   /**
    * Get the variable symbols that were changed (updated) within this rule,
    * excluding its comments.  Global variables do not use prefix.
    */
   /*@ non_null @*/
   public Map getChangedVariables() {
      Map changedVariables = new HashMap();
      Symbol var;
      Iterator it = symbolTable.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) symbolTable.get(it.next());
         String varName = var.getName();
         // Get only global variables that were updated
         if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches() && var.getUpdateCount() > 0)
         {
            changedVariables.put(varName, var);
         }
      }
      return changedVariables;
   }
   public List getChangedVariableIds()
   {
      return getVariableIds(getChangedVariables());
   }

   /**
    * Get the variable symbols that were used (read) within this rule,
    * excluding its comments.  Global variables do not use prefix.
    */
   /*@ non_null @*/
   public Map getReadVariables() {
      Map readVariables = new HashMap();
      Symbol var;
      Iterator it = symbolTable.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) symbolTable.get(it.next());
         String varName = var.getName();
         // Get only global variables that were read
         if (GLOBAL_VARIABLE_PATTERN.matcher(varName).matches() && var.getReadCount() > 0)
         {
            readVariables.put(varName, var);
         }
      }
      return readVariables;
   }
   public List getUsedVariableIds()
   {
      return getVariableIds(getUsedVariables());
   }

   /**
    * Get segment field IDs for a given map of variables.
    */
   /*@ non_null @*/
   private List getVariableIds( Map varMap ) {
      List ids = new ArrayList();
      Symbol var;
      Iterator it = varMap.keySet().iterator();
      while (it.hasNext()) 
      {
         var = (Symbol) varMap.get(it.next());
         // Lookup list hash variables have segment field ID 0.
         ids.add(new Integer(var.getSegmentFieldId()));
      }
      return ids;
   }

   /**
    * Get the set of fire-check rules found in the code.
    */
   /*@ non_null @*/
   public Set getFireCheckRuleSet() {
      return this.fireCheckRuleSet;
   }

   /**
    * Get the set of rules that set the variables read by this rule.
    */
   public Set getUserVarRuleSet() {
      return this.userVarRuleSet;
   }

   /**
    * Get the list of statements as the parsing/collecting listener made them.
    */
   /*@ non_null @*/
   public List getStatements() {
      return this.statements;
   }

   /**
    * Get the map of function calls and their signatures.  The signature 
    * information is used for enforcing data type associations, argument list
    * data type mismatch, and co-dependent return value forms.
    *
    * Function signature names are always uppercase.
    */
   public Map getUsedFunctions() {
      Map usedFunctions = new HashMap();
      Iterator it = signatureTable.keySet().iterator();
      while (it.hasNext())
      {
         Signature sig = (Signature) signatureTable.get(it.next());
         String sigName = sig.getName();
         // Macros are excluded by prefix even when their type is one of the returning types.
         int type = sig.getType();
         // Copy only the functions to the local table
         if (!sigName.startsWith(Signature.MACRO_PREFIX_CHAR) &&
               (type == Signature.SIGTYPE_RETURNS_NUM || type == Signature.SIGTYPE_RETURNS_STR
                     || type == Signature.SIGTYPE_RETURNS_UNK))
         {
            usedFunctions.put(sigName, sig);
         }
      }
      return usedFunctions;
   }

   /**
    * Get the map of macro calls and their signatures.  The signature 
    * information is used for enforcing data type associations and usage
    * of named macros.
    *
    * Macro signature names are always uppercase.
    */
    public Map getUsedMacros() {
       Map usedMacros = new HashMap();
       Iterator it = signatureTable.keySet().iterator();
       while (it.hasNext())
       {
          Signature sig = (Signature) signatureTable.get(it.next());
          String sigName = sig.getName();
          if (sigName.startsWith("%"))  // Copy only macros to local table
          {
             usedMacros.put(sigName, sig);
          }
       }
       return usedMacros;
    }

    /**
     * Get the map of lists that are used in lookups,
     * with the list's associated lookup return value 
     * data type included in this signature.
     */
    /*@ non_null @*/
    public Map getUsedLookupLists()
    {
       Map lists = new HashMap();
       Iterator it = signatureTable.keySet().iterator();
       while (it.hasNext())
       {
          Signature sig = (Signature) signatureTable.get(it.next());
          String sigName = sig.getName();
          if (sig.getType() == Signature.SIGTYPE_LOOKUP_STR ||
              sig.getType() == Signature.SIGTYPE_LOOKUP_NUM ||
              sig.getType() == Signature.SIGTYPE_LOOKUP_UNK)
          {
             lists.put(sigName, sig);
          }
       }
       return lists;
    }

   /**
    * Get the map of lists that are used in list-contains functions.
    */
   /*@ non_null @*/
   public Map getUsedListContainLists()
   {
      Map lists = new HashMap();
      Iterator it = signatureTable.keySet().iterator();
      while (it.hasNext())
      {
         Signature sig = (Signature) signatureTable.get(it.next());
         String sigName = sig.getName();
         if (sig.getType() == Signature.SIGTYPE_LIST_CONTAINS)
         {
            lists.put(sigName, sig);
         }
      }
      return lists;
   }
   @Override
   public String toString() 
   {
      StringBuilder sb = new StringBuilder();
      sb.append("ruleId" + "=" + ruleId + NEWLINE);
      sb.append("ruleTypeName" + "=" + ruleTypeName + NEWLINE);
      sb.append("ruleTypeId" + "=" + ruleTypeId + NEWLINE);
      sb.append("baseRuleId" + "=" + baseRuleId + NEWLINE);
      sb.append("executionOrderType" + "=" +executionOrderType + NEWLINE);
      sb.append("executionOrderPriority" + "=" + executionOrderPriority + NEWLINE);
      sb.append("maxLineLength" + "=" +maxLineLength + NEWLINE);
      sb.append("version" + "=" + version + NEWLINE);
      sb.append("code" + "=" + code + NEWLINE);
      sb.append("transactionId" + "=" + transaction.getId() + NEWLINE);
      sb.append("ruleState" + "=" + ruleState + NEWLINE);
      sb.append("queueId" + "=" + queueId + NEWLINE);
      sb.append("alertTypeCode" +  "=" + alertTypeCode + NEWLINE);
      sb.append("multiOrgNode" + "=" +  multiOrgNode + NEWLINE);
      sb.append("testMsgLevel " +"=" + testMsgLevel + NEWLINE);
      sb.append("logLines" + "=" + Arrays.toString(logLines) + NEWLINE);
      sb.append("symbolTable" + "=" + symbolTable + NEWLINE); /* java.util.map */
      sb.append("signatureTable" + "=" + signatureTable + NEWLINE); /* java.util.map */
      sb.append("fireCheckRuleSet" + "=" + fireCheckRuleSet + NEWLINE); /* java.util.set */
      sb.append("userVarRuleSet" + "=" + userVarRuleSet + NEWLINE);	/* java.util.set */
      sb.append("statements " + "=" + statements + NEWLINE);	/* java.util.list */
      sb.append("messages " + "=" + Arrays.toString(messages) + NEWLINE);
      sb.append("legalPreReqRuleMap" + "=" +legalPreReqRuleMap + NEWLINE); /* java.util.map */
      sb.append("legalVariableList" + "=" + legalVariableList + NEWLINE); /* java.util.list */
      sb.append("legalLookupListList" + "=" + legalLookupListList + NEWLINE); /* java.util.list */
      sb.append("totalFunctionList" + "=" + totalFunctionList + NEWLINE); /* java.util.list */
      
      return sb.toString();
   }

   /**
    * Gets a set of the ids of all of the actions that were used in this rule.
    */
   public Set<Long> getActionsUsed() 
   {
      Set<Long> usedActionIds = new HashSet<Long>();
      Iterator it = signatureTable.keySet().iterator();
      while (it.hasNext())
      {
         Signature sig = (Signature) signatureTable.get(it.next());
         String sigName = sig.getName();
         if (sigName.startsWith("%"))  // Only macros have action ids
         {
            // Macros without an ACTION_ID have a null ID, which the set keeps as a single entry.
            usedActionIds.add(sig.getId());
         }
      }
      return usedActionIds;
   }

   /**
    * Caches Multi-Org dictionary to avoid re-querying the authorization manager
    */
   public void setMultiOrgDictionary( List<MultiOrgNode> multiOrgNodes ) 
   {
      // Only IDs are kept. An empty dictionary counts as absent in getMultiOrgNodeIdList.
      multiOrgNodeIdList = new ArrayList<Integer>();
      for (MultiOrgNode node : multiOrgNodes) multiOrgNodeIdList.add(node.getId());
   }

   /**
    * Setter to use cached legal variable lookup table, keyed on rule type ID.
    * 
    * @param legalVarMap
    */
   public void setLegalVarByRuleType(Map legalVarMap) {
      // The map is shared with the caller and filled by check, one entry per rule type ID, so
      // checkers given the same map reuse each other's lists.
      this.legalVarByRuleType = legalVarMap;
   }

   /**
    * An empty cache is treated like no cache, and the live service is queried.
    */
   public List<Integer> getMultiOrgNodeIdList() throws AuthorizationException 
   {
      // Return cached dictionary, or use live service as backup
      return multiOrgNodeIdList == null || multiOrgNodeIdList.isEmpty() ? 
            _authorizationManager.getMultiOrgs() : multiOrgNodeIdList;
   }

}
