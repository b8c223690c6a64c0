/*
 * Runs a command-line check that the alert engine can reach each external dependency, printing
 * progress and ending the JVM with status 0 or 1. launch turns its arguments into static flags and
 * runs the OMR check first, then the database check. It runs MQ, SAS and XAMS, in that order, only
 * when both earlier checks succeeded. The database check fills the shared static property helper,
 * metadata service and data sources, which the MQ, SAS and XAMS checks read. After the checks,
 * closeAndExit closes whatever resources were created and exits with the collected code.
 */
package com.ralnoro.finserv.creditfraud.ags.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.AlertProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.SocketTransactionMessageProcessorImpl;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionReader;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.EnvironmentProperties;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.xams.XAMSAlertProcessor;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connect to all external components to confirm connectivity.
 * Takes an optional parameter of specific resource to test. If no parameter passed in
 * will try to validate all endpoints.
 * 
 */
public class TestConnectivity implements Constants {

	public static final String TEST_TYPE_DB = "DB";
	public static final String TEST_TYPE_ALL = "ALL";
	/**
	 * Assigned only by testDb and read by testSAS, testMQ and testXAMS, so those checks need the
	 * database check to have run first.
	 */
	private static PropertyHelper _propHelper;
	private static MetadataService _metadataService;
	private static BaseDataSource _sords;
	private static BaseDataSource _rhds;
	/**
	 * Created in testSAS and closed in closeAndExit; its two socket streams are wrapped by the
	 * data streams below.
	 */
	private static SocketTransactionMessageProcessorImpl _tranMsgProcessor;
	private static DataOutputStream _tranMsgProcessorOut;
	private static DataInputStream _tranMsgProcessorIn;
	private static MessageService _messageService;
	private static AlertProcessor _alertProc;
	/**
	 * Selection flags, set one by one by _parseArg or all together by launch when no arguments are
	 * given.
	 */
	private static boolean testDb;
	private static boolean testSAS;
	private static boolean testOmr;
	private static boolean testMQ;
	private static boolean testXAMS;

	public static void main(String[] args) throws Exception {
		launch(args);
	}

	/**
	 * Matches one argument case-insensitively against db, sas, omr, mq or xams and sets that flag.
	 * Any other word is ignored, so args {"sasx"} selects nothing and the run exits with 0.
	 */
	private static void _parseArg(String arg) {
		if (arg.equalsIgnoreCase("db")) {
			testDb = true;
		}
		else if (arg.equalsIgnoreCase("sas")) {
			testSAS = true;
		}
		else if (arg.equalsIgnoreCase("omr")) {
			testOmr = true;
		}
		else if (arg.equalsIgnoreCase("mq")) {
			testMQ = true;
		}
		else if (arg.equalsIgnoreCase("xams")) {
			testXAMS = true;
		}
	}

	/**
	 * Launch method
	 * 
	 * @param args resources to test; all endpoints when none are given
	 * @throws Exception
	 */
	public static void launch(String[] args) throws Exception {
		// A null or empty array selects all five checks. Otherwise only the named checks run; for
		// example, args {"sas"} sets testSAS and, through the forcing line below, testDb.
		if (args != null && args.length > 0) {
			for (String arg : args) {
				System.out.println("Received arg " + arg);
				_parseArg(arg);
			}
		}
		else {
			// Test all endpoints
			testXAMS = true;
			testSAS = true;
			testOmr = true;
			testMQ = true;
			testDb = true;
		}
		
		// test one off the OMR connectivity
		int returncode = 0;
		// OMR is checked on its own first; if it fails, returncode becomes 1 and MQ, SAS and XAMS
		// are skipped.
		if (testOmr) {
			try {
				testOmr();
				System.out.flush();
			}
			catch (Throwable t) {
				System.out.println("Error testing OMR connectivity "+ t);
				t.printStackTrace();
				returncode = 1;
			}
		}

		// MQ, SAS and XAMS read _propHelper, and SAS also reads _metadataService, which only
		// testDb assigns, so selecting any of them forces the database check.
		testDb = testDb || testSAS || testMQ || testXAMS;

		// test one off DB
		if (testDb) {
			try {
				testDb();
				System.out.flush();
			}
			catch (Throwable t) {
				System.out.println("Error testing database connectivity "+ t);
				t.printStackTrace();
				returncode = 1;
			}
		}

		// test the remaining components assuming the db ones were successful
		if (returncode == 0) {
			// MQ
			if (testMQ) {
				// Within this block each selected check is tried even if an earlier one failed; a
				// failure only sets returncode to 1.
				try {
					testMQ();
					System.out.flush();
				}
				catch (Throwable t) {
					System.out.println("Error testing MQ connectivity "+ t);
					t.printStackTrace();
					returncode = 1;
				}
			}

			// SAS
			if (testSAS) {
				try {
					testSAS();
					System.out.flush();
				}
				catch (Throwable t) {
					System.out.println("Error testing SAS connectivity "+ t);
					t.printStackTrace();
					returncode = 1;
				}
			}

			// XAMS
			if (testXAMS) {
				// Exceptions from testXAMS are not caught here and propagate out of launch and
				// main.
				testXAMS();
			}
		}
		
		// Exit code is 0 unless a test threw.
		closeAndExit(returncode);
	}
	/**
	 * Test OMR connectivity
	 * 
	 * @throws Exception
	 **/
	private static void testOmr() throws Exception {
		System.out.println("\nTesting Alert Engine OMR connectivity\n");

		// Loads the environment file and passes the result to loadCredentialsFromOmr; reaching the
		// success message without an exception is the test.
		EnvironmentProperties ep = EnvironmentProperties.loadConfigPropertiesFromEnvFile();
		EnvironmentProperties.loadCredentialsFromOmr(ep);

		System.out.println("\n Alert Engine OMR connectivity test successful");
	}
	
	/**
	 * Test XAMS connectivity
	 * 
	 * @throws Exception
	 **/
	private static void testXAMS() throws Exception {
		System.out.println("\nTesting Alert Engine XAMS connectivity\n");

		// When ags_enable_xams is false the check returns early without error, so it does not
		// change the exit code.
		boolean xamsActive = _propHelper.getBooleanProperty("ags_enable_xams");
		if (!xamsActive) {
			System.out.println("XAMS is not enabled");
			return;
		}
		
		// Constructing the processor is the whole check; keeping it in _alertProc lets
		// closeAndExit close it.
		_alertProc =  new XAMSAlertProcessor(null, "Test proc");
		System.out.println("\nAlert Engine XAMS connectivity successful\n");
	}
	
	/**
	 * Utility method to close resources and exit with desired error code
	 * @param returncode
	 */
	private static void closeAndExit(int returncode) {
		// Each resource is closed in its own try block so one failing close does not stop the
		// others; null fields are skipped.
		try {
			if (_messageService!=null) {
				System.out.println("\nClosing MQ resources");
				_messageService.close();
			}
		}
		catch (Throwable t) {
			// Check connectivity so ignore, just cleaning up.
		}
		
		try {
			if (_tranMsgProcessor!=null) {
				System.out.println("\nClosing SAS resources");
				_tranMsgProcessor.close();
			}
		}
		catch (Throwable t) {
			// Check connectivity so ignore, just cleaning up.
		}

		try {
			if (_sords!=null) {
				System.out.println("\nClosing SOR DB resources");
				_sords.close();
			}
		}
		catch (Throwable t) {
			// Check connectivity so ignore, just cleaning up.
		}

		try {
			if (_rhds!=null) {
				System.out.println("\nClosing RH DB resources");
				_rhds.close();
			}
		}
		catch (Throwable t) {
			// Check connectivity so ignore, just cleaning up.
		}
		
		try {
			if (_alertProc!=null) {
				System.out.println("\nClosing XAMS resources");
				_alertProc.close();
			}
		}
		catch (Throwable t) {
			// Check connectivity so ignore, just cleaning up.
		}

		System.out.println("Exiting test program");
		// Ends the JVM with the code launch collected, 0 or 1.
		System.exit(returncode);
	}
	
	/**
	 * Test DB connectivity
	 * 
	 * @throws ServiceException
	 * @throws IOException
	 **/
	private static void testDb() throws ServiceException, IOException {
		System.out.println("\nTesting Alert Engine Database connectivity\n");

		// Configuration is loaded under the name "test" before the factory is asked for data
		// sources, the property helper and the metadata service.
		Controller.loadConfigProperties("test");
		ServiceFactory factory = ServiceFactory.getInstance();
		
		// Both data sources are kept in static fields only so closeAndExit can close them.
		_sords = factory.getDataSource("sor");
		_rhds = factory.getDataSource("rh");
		_propHelper = factory.getPropertyHelper();
		_metadataService = ServiceFactory.getInstance().getMetadataService();
		
		System.out.println("\n Alert Engine Database connectivity test successful");
	}


	/**
	 * Test SAS connectivity
	 * 
	 * @throws ServiceException
	 * @throws IOException 
	 **/
	private static void testSAS() throws ServiceException, IOException {
		System.out.println("\nTesting Alert Engine SAS connectivity\n");

		// Assigned before init, so closeAndExit closes the processor even when init or the
		// handshake below throws.
		_tranMsgProcessor = new SocketTransactionMessageProcessorImpl();
		
		// Credentials come from Controller's EnvironmentProperties, while host, port and directory
		// settings come from the property helper.
		EnvironmentProperties ep = Controller.getProperties();
		
		String iomHost       = _propHelper.getProperty("ags_iom_host");
		String iomPort       = _propHelper.getProperty("ags_iom_port");
		String resultsDir    = _propHelper.getProperty("ags_results_dir_sasiom");
		String macroCatalogDir = _propHelper.getProperty("ags_macro_catalog_directory_path");
		String sas_command    = _propHelper.getProperty("ags_start_sas_command");
		System.out.println(	"Using IOM connection properties "+
				"ags_iom_host" + "=" + iomHost +
				"ags_iom_port" + "=" + iomPort +
				"ags_iom_userName" + "=" + ep.getIomUser()+
				"ags_iom_password" + "=" + "***");

		// A blank or whitespace-only ags_macro_catalog_directory_path falls back to
		// macro_catalog_directory_path.
		if (StringUtil.isEmptyIgnoreSpace(macroCatalogDir)) {
			macroCatalogDir = _propHelper.getProperty("macro_catalog_directory_path");
			System.out.println(
					": Using macro catalog " + macroCatalogDir
					+ " from property " + "macro_catalog_directory_path"
					+ " because property " + "ags_macro_catalog_directory_path" + " is empty");
		}
		String generatedCodeDir = _propHelper.getProperty("ags_generated_rule_code_dir_sasiom");
		String mainFrameCodePage = "EBCDIC1047";
		// Get latest build
		Integer latestBuild = _metadataService.getLatestBuild();
		// A null latest build is passed as 0.
		_tranMsgProcessor.init(iomHost , iomPort,
				ep.getIomUser(), ep.getIomPasswd(),
				ep.getSorUser(), ep.getSorAsisPasswd(), ep.getSorSchema(), ep.getSorDsn(),
				ep.getRhUser(), ep.getRhPasswd(), ep.getRhSchema(), ep.getRhDsn(),
				resultsDir, macroCatalogDir, generatedCodeDir, mainFrameCodePage,
				true, "", sas_command, (latestBuild == null ? 0 : latestBuild.intValue()), true,"t0");
		
		// readUTF on these streams expects the two-byte-length modified UTF-8 format written by
		// DataOutputStream.writeUTF.
		_tranMsgProcessorOut = new DataOutputStream( new BufferedOutputStream(_tranMsgProcessor.getOutputStream()) );
		_tranMsgProcessorIn = new DataInputStream( new BufferedInputStream(_tranMsgProcessor.getInputStream()) );

		// Get initial credentials from connecting client
		String clientCredentials = _tranMsgProcessorIn.readUTF();
		// An "ERROR" reply (trimmed, any case) is followed by a second string holding the message;
		// this path prints it and throws.
		if( "ERROR".equalsIgnoreCase( clientCredentials.trim() ) )
		{
			// Something went wrong so error out
			String errmsg = _tranMsgProcessorIn.readUTF();
			System.out.println("Unable to create SAS session: "+errmsg);
			throw new IOException("Unable to create SAS session: "+errmsg);
		}
		else {
			// Any first string other than ERROR is taken as the connecting client's identity. The
			// check succeeds only if the transaction definitions can then be read from the same
			// stream.
			System.out.println(	": Connection received from "+clientCredentials.trim());

			// Load transaction definitions
			TransactionReader agsReader = new TransactionReader(false);
			agsReader.setMapCapacity(1024);
			agsReader.setTransactionDefinitions(_tranMsgProcessorIn);

			System.out.println("\n Alert Engine SAS connectivity test successful");
		}
	}

	/**
	 * Test MQ connectivity
	 * 
	 * @throws Exception
	 **/
	private static void testMQ() throws Exception {
		System.out.println("\nTesting Alert Engine MQ connectivity\n");

		// Assigned before the queue manager is initialised, so closeAndExit closes it even if
		// initialisation throws.
		_messageService = new MessageService();

		// initialize the MQ Manager
		String mqHost = _propHelper.getProperty("ags_mq_host");
		// The value 1414 is passed to getNumericProperty as the default port.
		long   port = _propHelper.getNumericProperty("ags_mq_port", 1414L);
		String mqChannel = _propHelper.getProperty("ags_mq_channel");
		String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");
		String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");
		// Bindings mode is the default, and only "false" in any case selects host, port and
		// channel. A missing property also keeps bindings mode, because
		// "false".equalsIgnoreCase(null) is false.
		boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);
		if (bindingsMode) {
			_messageService.initQueueManager(mqQueueMgr);
		} else {
			// The long port is narrowed to int for initQueueManager.
			_messageService.initQueueManager(mqHost, new Long(port).intValue(), mqChannel, mqQueueMgr);
		}
		
		// Each of the three queues is optional: a blank property only prints a note, while a set
		// one must open for read and write or the MQ check fails.
		String requestQueue = _propHelper.getProperty("ags_mq_queue");
		if (StringUtil.isEmptyIgnoreSpace(requestQueue)) {
			System.out.println("USC queue property(ags_mq_queue) is not set");
		}
		else {
			System.out.println("Attempting connection to request(usc) queue "+requestQueue);
			_messageService.openForReadWrite(requestQueue);
			System.out.println("Successfully connected to request(usc) queue "+requestQueue);			
		}

		String safQueue = _propHelper.getProperty("ags_mq_saf_queue");
		if (StringUtil.isEmptyIgnoreSpace(safQueue)) {
			System.out.println("SAF queue property(ags_mq_saf_queue) is not set");
		}
		else {
			System.out.println("Attempting connection to saf queue "+safQueue);
			_messageService.openForReadWrite(safQueue);
			System.out.println("Successfully connected to saf queue "+safQueue);			
		}

		String rejectQueue = _propHelper.getProperty("ags_mq_reject_queue");
		if (StringUtil.isEmptyIgnoreSpace(rejectQueue)) {
			System.out.println("Reject queue property(ags_mq_reject_queue) is not set");
		}
		else {
			System.out.println("Attempting connection to reject queue "+rejectQueue);
			_messageService.openForReadWrite(rejectQueue);
			System.out.println("Successfully connected to reject queue "+rejectQueue);			
		}

		System.out.println("\n Alert Engine MQ connectivity test successful");
	}
		
}
