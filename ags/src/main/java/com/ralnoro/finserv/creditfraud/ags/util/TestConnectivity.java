/*
 * Runs a command-line connectivity check of the alert engine's OMR credentials, databases, MQ
 * queues, SAS session and XAMS processor, and reports the outcome through the process exit code.
 * launch turns the arguments into flags, runs OMR first, and then runs the database test whenever
 * any of DB, SAS, MQ or XAMS is selected. MQ, SAS and XAMS run only if everything before them
 * succeeded. They depend on the property helper and metadata service that the database test stores
 * in static fields. closeAndExit releases whatever resources were opened and ends the JVM with 0
 * or 1.
 */
package com.ralnoro.finserv.creditfraud.ags.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.AlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.SocketTransactionMessageProcessorImpl;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.AgsCommand;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.EnvironmentProperties;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSAlertProcessor;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.IOException;
import java.util.Map;

public class TestConnectivity implements Constants{

    public static final String TEST_TYPE_DB = "DB";
    public static final String TEST_TYPE_ALL = "ALL";

    /**
     * These static fields are the state shared between tests. testDb sets the data sources, the
     * property helper and the metadata service. The other tests set their own resource and read
     * the helper. closeAndExit closes any of them that are non-null.
     */
    private static PropertyHelper _propHelper;
    private static MetadataService _metadataService;
    private static BaseDataSource _sords;
    private static BaseDataSource _rhds;
    private static SocketTransactionMessageProcessorImpl _tranMsgProcessor;
    private static MessageService _messageService;
    private static AlertProcessor _alertProc;

    /**
     * Each flag starts false. It is turned on either by a matching argument or, when no arguments
     * are given, for every test at once.
     */
    private static boolean testDb=false;
    private static boolean testSAS=false;
    private static boolean testOmr=false;
    private static boolean testMQ=false;
    private static boolean testXAMS=false;

    public static void main(String[] args) throws Exception {
        launch(args);
    }

    /**
     * Matches are case-insensitive, so "MQ" and "mq" both select MQ. Unrecognised words are
     * silently ignored, and a repeated word just sets the same flag again.
     */
    private static void _parseArg(String arg) {
        if (arg.equalsIgnoreCase("db")) {
            testDb=true;
        } else if (arg.equalsIgnoreCase("sas")) {
            testSAS=true;
        } else if (arg.equalsIgnoreCase("omr")) {
            testOmr=true;
        } else if (arg.equalsIgnoreCase("mq")) {
            testMQ=true;
        } else if (arg.equalsIgnoreCase("xams")) {
            testXAMS=true;
        }
    }

    public static void launch(String[] args) throws Exception {

        // A null or empty argument array selects every test. For example, args {"mq"} sets only
        // testMQ, and the forcing step below then adds the database test, so the run order becomes
        // DB then MQ.
        if (args!= null && args.length>0) {
            //only do tests explicitly requested
            for (String arg:args) {
                System.out.println("Received arg "+arg);
                _parseArg(arg);
            }
        } else {
            //do everything
            testXAMS=true;
            testSAS=true;
            testOmr=true;
            testMQ=true;
            testDb=true;
        }

        // Starts at 0 and becomes 1 when any caught test throws. It never goes back to 0.
        int returncode=0;

		// OMR runs independently of the database. Its failure still sets returncode to 1, which
		// later skips MQ, SAS and XAMS even if the database test passes.
		if (testOmr) {
			try {
				testOmr();
				System.out.flush(); //force a flush of the buffered output

			} catch (Throwable t) {
				System.out.println("Error testing OMR connectivity "+t);
				t.printStackTrace();
				returncode=1;
            } 
        }

        //if any of the other tests were selected, force a db test
        testDb = (testDb || testSAS || testMQ || testXAMS);

        // Catching Throwable, including Errors, lets a failure be reported and the run still reach
        // closeAndExit.
        if (testDb) {
	        try {
	            testDb();
	            System.out.flush(); //force a flush of the buffered output
	        } catch (Throwable t) {
	            System.out.println("Error testing database connectivity "+t);
                t.printStackTrace();
	            returncode=1;
	        }
	    }

        // Every dependent test reads _propHelper, which stays null if testDb failed part-way. This
        // gate stops them from running against missing configuration.
        if (returncode==0) {
            if (testMQ) {
	            try {
	                testMQ();
	                System.out.flush(); //force a flush of the buffered output
	            } catch (Throwable t) {
	                System.out.println("Error testing MQ connectivity "+t);
                    t.printStackTrace();
	                returncode=1;
	            }
            }

            // testSAS catches failures inside its own init call, so a refused SAS session leaves
            // returncode at 0. Only failures in its property or metadata lookups before that call
            // reach this catch.
            if (testSAS) {
	            try {
                    testSAS();
                    System.out.flush(); //force a flush of the buffered output
	            } catch (Throwable t) {
                    System.out.println("Error testing SAS connectivity "+t);
                    t.printStackTrace();
                    returncode=1;
	            }
            }

	        // XAMS runs last. It needs _propHelper from the database test and the enable property
	        // to be true.
	        if (testXAMS) {
	            testXAMS();
            }
        }

        // Always the final step, so the exit code reflects every caught test failure.
        closeAndExit(returncode);
    }

    /**
     * loads the environment properties and the credentials from the OMR.
     */
    private static void testOmr() throws Exception {

        System.out.println("\nTesting Alert Engine OMR connectivity\n");

        // The properties from the environment file must be loaded first, because the same object
        // is passed in to receive the OMR credentials.
        EnvironmentProperties ep = EnvironmentProperties.loadConfigPropertiesFromEnvFile();
        EnvironmentProperties.loadCredentialsFromOmr(ep);

        System.out.println("\n Alert Engine OMR connectivity test successful");

    }

    private static void testXAMS() throws Exception {

        System.out.println("\nTesting Alert Engine XAMS connectivity\n");

        // When the enable flag is false, the test returns without creating a processor. Nothing is
        // left to close and the run does not count it as a failure.
        boolean xamsActive = _propHelper.getBooleanProperty("ags_enable_xams");

        if (!xamsActive) {
            System.out.println("XAMS is not enabled");
            return ;
        }

        // Constructing the processor is the whole check. It is kept in _alertProc so that
        // closeAndExit can close it.
        _alertProc = new XAMSAlertProcessor(null, "Test proc");

        System.out.println("\nAlert Engine XAMS connectivity successful\n");

    }

    /**
     * closes MQ, SAS, database and XAMS resources then exits with the specified return code
     * @param returncode - the code to use for System.exit
     */
    private static void closeAndExit(int returncode) {
        // Each resource is closed in its own try so that a failure closing one does not skip the
        // rest. Close errors are discarded, leaving the exit code unchanged. The order is MQ, SAS,
        // SOR database, RH database, then XAMS.
        try {
            if (_messageService!=null) {
                System.out.println("\nClosing MQ resources");
                _messageService.close();
            }
        } catch (Throwable t) {

        }

        try {
            if (_tranMsgProcessor!=null) {
                System.out.println("\nClosing SAS resources");
                _tranMsgProcessor.close();
            }
        } catch (Throwable t) {

        }

        try {
            if (_sords!=null) {
                System.out.println("\nClosing SOR DB resources");
                _sords.close();
            }
        } catch (Throwable t) {

        }

        try {
            if (_rhds!=null) {
                System.out.println("\nClosing RH DB resources");
                _rhds.close();
            }
        } catch (Throwable t) {

        }

        try {
            if (_alertProc!=null) {
                System.out.println("\nClosing XAMS resources");
                _alertProc.close();
            }
        } catch (Throwable t) {

        }

        System.out.println("Exiting test program");

        // Ends the JVM with 0 when all caught tests passed and 1 otherwise.
        System.exit(returncode);
    }

    /**
     * loads the configuration and tests the database connections.
     */
    private static void testDb() throws ServiceException, IOException {

        System.out.println("\nTesting Alert Engine Database connectivity\n");

        // Loads configuration for the TEST command before any ServiceFactory lookups in this
        // method.
        Controller.loadConfigProperties(AgsCommand.TEST.getCommand());

        ServiceFactory factory = ServiceFactory.getInstance();
        // "sor" and "rh" name the two data sources. They are kept in static fields so closeAndExit
        // can close them. If one lookup throws, the fields assigned after it stay null.
        _sords = factory.getDataSource("sor");
        _rhds = factory.getDataSource("rh");
        // The helper and metadata service stored here are what testSAS, testMQ and testXAMS read.
        // This is why launch forces this test whenever any of them is selected.
        _propHelper = factory.getPropertyHelper();
        _metadataService = ServiceFactory.getInstance().getMetadataService();

        System.out.println("\n Alert Engine Database connectivity test successful");

    }

    //expects testDb to be called first to initialize metadata services
    private static void testSAS() throws ServiceException, IOException{

        System.out.println("\nTesting Alert Engine SAS connectivity\n");

        _tranMsgProcessor = new SocketTransactionMessageProcessorImpl();

        // Supplies the IOM, SOR and RH user names, passwords, schemas and DSNs passed to init
        // below.
        EnvironmentProperties ep = Controller.getProperties();

        String iomHost =  _propHelper.getProperty("ags_iom_host");
        String iomPort =  _propHelper.getProperty("ags_iom_port");

        String resultsDir = _propHelper.getProperty("ags_results_dir_sasiom");
        String macroCatalogDir = _propHelper.getProperty("ags_macro_catalog_directory_path");

        String sas_command = _propHelper.getProperty("ags_start_sas_command");

        // Only the IOM password is masked, printed as "***". The other values are printed as read.
        System.out.println("Using IOM connection properties " +
                            "ags_iom_host"+"="+iomHost+
                            "ags_iom_port"+"="+iomPort+
                            "ags_iom_userName"+"="+ep.getIomUser()+
                            "ags_iom_password"+"="+"***");

        // Falls back to the general macro_catalog_directory_path property when the AGS-specific
        // one is empty or whitespace only.
        if (StringUtil.isEmptyIgnoreSpace(macroCatalogDir)) {
            macroCatalogDir = _propHelper.getProperty("macro_catalog_directory_path");
            System.out.println(": Using macro catalog "+macroCatalogDir+" from property "+"macro_catalog_directory_path"+" because property "+"ags_macro_catalog_directory_path"+" is empty");
        }
        String generatedCodeDir =  _propHelper.getProperty("ags_generated_rule_code_dir_sasiom");

        // A fixed code page is passed to init, not read from configuration.
        String mainFrameCodePage =  "EBCDIC1047";

        // A null latest build is passed to init as 0.
        Integer latestBuild = _metadataService.getLatestBuild();
        Map<String,Object> multiOrgRootMap = _metadataService.getRootMultiOrg();
        String multiOrgRootNodeKey = (String)multiOrgRootMap.get("MULTI_ORG_NODE_KEY");

        String timeZoneOffset=_metadataService.getDatabaseTimezoneHms();

        try {

	        // init takes a long positional list of mostly String arguments in a fixed order: IOM,
	        // SOR, RH, then directories and flags. Swapping two of them still compiles, so keep
	        // the order exact when editing.
	        _tranMsgProcessor.init(iomHost, iomPort, ep.getIomUser(), ep.getIomPasswd(),
	                                       ep.getSorUser(), ep.getSorAsisPasswd(), ep.getSorSchema(), ep.getSorDsn(),
	                                       ep.getRhUser(), ep.getRhPasswd(), ep.getRhSchema(), ep.getRhDsn(),
                                           resultsDir, macroCatalogDir, generatedCodeDir, mainFrameCodePage,
                                           true, "", sas_command,
                                           (latestBuild==null)?0:latestBuild.intValue(),
                                           true, "t0", multiOrgRootNodeKey, timeZoneOffset);

	        System.out.println(": Connection received from "+_tranMsgProcessor.getClientCredentials().trim());

            System.out.println("\n Alert Engine SAS connectivity test successful");

        } catch (Exception e) {
            //do not fail; only display the message and continue
            System.out.println("Unable to create SAS session: "+e.getMessage());
        }
    }

    private static void testMQ() throws Exception {

        System.out.println("\nTesting Alert Engine MQ connectivity\n");

        // The service is assigned before any queue manager or queue is opened, so closeAndExit
        // closes it even if a later step throws.
        _messageService = new MessageService();

        String mqHost = _propHelper.getProperty("ags_mq_host");
        // 1414 is the default passed to getNumericProperty.
        long port = _propHelper.getNumericProperty("ags_mq_port", 1414L);

        String mqChannel = _propHelper.getProperty("ags_mq_channel");
        String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");

        String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");

        // Bindings mode is on unless the property is exactly "false", ignoring case. For example,
        // an unset property or "no" gives true and connects by queue manager name only. "FALSE"
        // gives client mode using host, port and channel.
        boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);

        if(bindingsMode == true)
            {
                _messageService.initQueueManager(mqQueueMgr);
            }
        else
            {
                // The long port is narrowed to int with intValue, so a value outside the int range
                // would wrap.
                _messageService.initQueueManager(mqHost, new Long(port).intValue(), mqChannel, mqQueueMgr);
            }

        String requestQueue = _propHelper.getProperty("ags_mq_queue");

        // Each of the three queues is optional: a blank name only prints a notice. An open failure
        // throws out of testMQ, so later queues are not tried and launch records returncode 1.
        if (StringUtil.isEmptyIgnoreSpace(requestQueue)){
            System.out.println("USC queue property("+"ags_mq_queue"+") is not set");
        } else {
            System.out.println("Attempting connection to request(usc) queue "+requestQueue);
            _messageService.openForReadWrite(requestQueue);
            System.out.println("Successfully connected to request(usc) queue "+requestQueue);
        }

        String safQueue = _propHelper.getProperty("ags_mq_saf_queue");
        if (StringUtil.isEmptyIgnoreSpace(safQueue)){
            System.out.println("SAF queue property("+"ags_mq_saf_queue"+") is not set");
        } else {
            System.out.println("Attempting connection to saf queue "+safQueue);
            _messageService.openForReadWrite(safQueue);
            System.out.println("Successfully connected to saf queue "+safQueue);
        }

        String rejectQueue = _propHelper.getProperty("ags_mq_reject_queue");
        if (StringUtil.isEmptyIgnoreSpace(rejectQueue)){
            System.out.println("Reject queue property("+"ags_mq_reject_queue"+") is not set");
        } else {
            System.out.println("Attempting connection to reject queue "+rejectQueue);
            _messageService.openForReadWrite(rejectQueue);
            System.out.println("Successfully connected to reject queue "+rejectQueue);
        }

        System.out.println("\n Alert Engine MQ connectivity test successful");

    }

}
