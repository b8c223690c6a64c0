package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.WorkspaceConnector;
import com.ralnoro.iom.WorkspaceFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**  
 * This class implements the TransactionMessageProcessor interface.
 * SAS is started either through a SAS/IOM server or by executing SAS
 * from the command line; the SAS client then connects back to a local
 * server socket.
 */
public class SocketTransactionMessageProcessorImpl extends Thread implements TransactionMessageProcessor, Constants {
	// The version of the AGS rules engine macro code. This is passed to %RUL_Version_Check
	// during startup to make sure that the java server's AGS version matches that of the rule engine macro code.
	public String agsVersion = "3.2.20111225";
	
	// Messages are exchanged in segment format
	private static final boolean MSG_FORMAT_SEGMENT = true;

	// Prefix of an error response string
	public static final String ERROR_RESPONSE_STRING = "ERROR ";
	
	// Fields for creating SAS/IOM connection	
	private String sasLogName;  // This is a file name where SAS will write its logs
	private String macroCatalogDirectory;
	private String generatedRuleCodeDirectory;
	/**
	 * Set by init from the OS-chosen port. It stays 0 until then.
	 */
	private int serverSocketLocalPortNum;
	private ServerSocket serverSocket;
	private Socket clientSocket = null;
	private Socket error_notification_socket = null;
	private ObjectOutputStream error_notification_dos = null;
		
	
	// IOM and system of record connection settings
	private String iomHost;
	private String iomPort;
	private String iomUser;
	private String iomPswd;
	private String sorUser;
	private String sorPswd;
	private String sorSchema;
	private String sorDatabase;

	private String resultsDirectory;
	private String extraSasStatements;
	private String sasCommand;
	/**
	 * 0 tells the macro to use its default build id.
	 */
	private int buildId = 0;   // 0 indicates use default build id
	private boolean showDebugMessages = false;	// Indicates whether or not to run SAS with extra debug info (mprint, source2, etc)
	
	// This is the encoding of mainframe data (i.e. - the encoding SAS is going to get AGE segment messages from)
    private String mainframeEncoding;
    
    /**
     * Filled only by the IOM run after Submit, with the password masked. It is null until then.
     */
    private String[] sasLog;
    
    private OutputStreamWriter saslog = null;
    
    String sasLogMsgProcPrefix;	// Standard string (mproc) to be included in log file names
 
    // Thread that runs the SAS session
    private Thread ageSpawnerThread = null;

    /*
     *  SAS Connection Method Constants 
     */
    private static final int CONNECTION_METHOD_IOM = 1;
    
    private static final int CONNECTION_METHOD_EXEC = 2;
    
    /**
     * IOM unless init sees an empty host.
     */
    private int connectionMethod = CONNECTION_METHOD_IOM;
    
    private static PropertyHelper propHelper = null; // for getting debug, log retention and lookup list settings
    
    private boolean showTraceMessages;
    
	private static final int BUFSIZE = 24 * 1024;
	
	/**
	 * SAS code lines end in CRLF. STMT_END also closes the statement with a semicolon.
	 */
	private static final String LINE_END = "\r\n";
	private static final String STMT_END = ";\r\n";

	private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    // Logging
    private static final Logger log = LogManager.getLogger( SocketTransactionMessageProcessorImpl.class, LogManager.LogComponent.MESSAGEPROC );

    private int errorCount = 0;
    
    /**
     * Captured once per instance, so later log level changes do not affect it.
     */
    private boolean _isDebugEnabled = log.isDebugEnabled();
    
    /**
     * Returns the internal array itself.
     */
    public String[] getSasLog() 
    {
    	return sasLog;
    }

    public String getSasLogName() {
		return sasLogName;
	}
    
    public boolean isShowTraceMessages() {
    	return showTraceMessages;
    }

	public void setShowTraceMessages(boolean showTraceMessages) {
		this.showTraceMessages = showTraceMessages;
	}

	public void setAgsVersion(String agsVersion) {
		this.agsVersion = agsVersion;
	}
	
	// Initialize Java-SAS connection and other resources.
	public void init(
			  String iomHost, String iomPort, String iomUser, String iomPswd
			, String sorUser, String sorPswd, String sorSchema, String sorDatabase
			, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase
			, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory
			, String mainframeEncoding
			, boolean showTraceMessages
			, String sasLogMsgProcPrefix
	) throws IOException {
		
		// Each shorter overload fills in one default ("" extra statements, null command, build id
		// 0, debug off) and delegates. The last overload stores all the values.
		this.init(  iomHost, iomPort, iomUser, iomPswd
				  , sorUser, sorPswd, sorSchema, sorDatabase
				  , rhwUser, rhwPswd, rhwSchema, rhwDatabase
				  , resultsDirectory, macroCatalogDirectory, generatedRuleCodeDirectory
				  , mainframeEncoding
				  , showTraceMessages
				  , ""   // There are no extra SAS statements passed in!
				  , sasLogMsgProcPrefix
				  );
	}
	
	// Initialize Java-SAS connection and other resources.
	public void init(
			  String iomHost, String iomPort, String iomUser, String iomPswd
			, String sorUser, String sorPswd, String sorSchema, String sorDatabase
			, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase
			, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory
			, String mainframeEncoding
			, boolean showTraceMessages
			, String extraSasStatements
			, String sasLogMsgProcPrefix
	) throws IOException {
		
		this.init(  iomHost, iomPort, iomUser, iomPswd
				  , sorUser, sorPswd, sorSchema, sorDatabase
				  , rhwUser, rhwPswd, rhwSchema, rhwDatabase
				  , resultsDirectory, macroCatalogDirectory, generatedRuleCodeDirectory
				  , mainframeEncoding
				  , showTraceMessages
				  , extraSasStatements
				  , null  // use default SAS command
				  , sasLogMsgProcPrefix
				  );
	}
	
	// Initialize Java-SAS connection and other resources.
	public void init(
			  String iomHost, String iomPort, String iomUser, String iomPswd
			, String sorUser, String sorPswd, String sorSchema, String sorDatabase
			, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase
			, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory
			, String mainframeEncoding
			, boolean showTraceMessages
			, String extraSasStatements
			, String sasCommand
			, String sasLogMsgProcPrefix
	) throws IOException {
		
		this.init(  iomHost, iomPort, iomUser, iomPswd
				  , sorUser, sorPswd, sorSchema, sorDatabase
				  , rhwUser, rhwPswd, rhwSchema, rhwDatabase
				  , resultsDirectory, macroCatalogDirectory, generatedRuleCodeDirectory
				  , mainframeEncoding
				  , showTraceMessages
				  , extraSasStatements
				  , sasCommand
				  , 0   // 0 indicates use the default build id
				  , sasLogMsgProcPrefix
				  );
	}
	
	// Initialize Java-SAS connection and other resources.
	public void init(
			  String iomHost, String iomPort, String iomUser, String iomPswd
			, String sorUser, String sorPswd, String sorSchema, String sorDatabase
			, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase
			, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory
			, String mainframeEncoding
			, boolean showTraceMessages
			, String extraSasStatements
			, String sasCommand
			, int buildId
			, String sasLogMsgProcPrefix
	) throws IOException {
		
		this.init(  iomHost, iomPort, iomUser, iomPswd
				  , sorUser, sorPswd, sorSchema, sorDatabase
				  , rhwUser, rhwPswd, rhwSchema, rhwDatabase
				  , resultsDirectory, macroCatalogDirectory, generatedRuleCodeDirectory
				  , mainframeEncoding
				  , showTraceMessages
				  , extraSasStatements
				  , sasCommand
				  , buildId
				  , false  // do not show debug messages
				  , sasLogMsgProcPrefix
				  );
	}
	
	// Initialize Java-SAS connection and other resources.
	public void init(
			  String iomHost, String iomPort, String iomUser, String iomPswd
			, String sorUser, String sorPswd, String sorSchema, String sorDatabase
			, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase
			, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory
			, String mainframeEncoding
			, boolean showTraceMessages
			, String extraSasStatements
			, String sasCommand
			, int buildId
			, boolean showDebugMessages
			, String sasLogMsgProcPrefix
	) throws IOException {
		
		this.iomHost = iomHost;
		this.iomPort = iomPort;
    	this.iomUser = iomUser;
    	this.iomPswd = iomPswd;
    	
    	this.sorUser = sorUser;
    	this.sorPswd = sorPswd;
    	this.sorSchema = sorSchema;
    	this.sorDatabase = sorDatabase;
    	
    	this.resultsDirectory = resultsDirectory;
    	this.macroCatalogDirectory = macroCatalogDirectory;
    	this.generatedRuleCodeDirectory = generatedRuleCodeDirectory;
    	this.mainframeEncoding = mainframeEncoding;
    	this.showTraceMessages = showTraceMessages;
    	this.extraSasStatements = extraSasStatements;
    	this.sasCommand = sasCommand;
    	this.buildId = buildId;
    	
    	this.showDebugMessages = showDebugMessages;
    	
    	this.sasLogMsgProcPrefix = sasLogMsgProcPrefix;

		// Gives a name like <resultsDirectory>/sas_yyyyMMdd_HHmmss_<prefix>.log, timestamped when
		// init runs.
		this.sasLogName = this.resultsDirectory + "/" 
				+ "sas_" + DATETIME_FORMAT.format(new Date()) + "_" + sasLogMsgProcPrefix + ".log";
    	
		// A null or empty IOM host switches to running SAS from the command line. Otherwise the
		// IOM default stands.
		if (iomHost == null || iomHost.length() == 0) {
			connectionMethod = CONNECTION_METHOD_EXEC;
		}

        try {
        	// Allocate an arbitrary free port for the server socket
        	serverSocket = new ServerSocket(0);
        	// Set on the server socket before accept so accepted sockets start with it. BUFSIZE is
        	// 24 * 1024 = 24576 bytes.
        	serverSocket.setReceiveBufferSize(BUFSIZE);
    		serverSocketLocalPortNum = serverSocket.getLocalPort();
    		if (_isDebugEnabled) {
    			log.info("serverSocketTimeout="+serverSocket.getSoTimeout());
    			log.info("serverSocketReeiveBufferSize="+serverSocket.getReceiveBufferSize());
    			log.info("serverSocketInetAddress="+serverSocket.getInetAddress());
    			log.info("serverSocketLocalSocketAddress="+serverSocket.getLocalSocketAddress());
    			log.info("Server is using portnum " + serverSocketLocalPortNum);
    		}
        } catch (IOException e) {
            System.err.println("Could not open server socket");
			// Releases whatever is already open, then rethrows the original IOException to the
			// caller.
			close();
			throw(e);
        }

    	// This thread starts the SAS session (see run())
    	ageSpawnerThread = new Thread(this);

        // SAS must be started before accept() because the SAS client connects back to this port;
        // started after it, accept() would wait for a connection that never comes.
        ageSpawnerThread.start();
        
        // This blocks until the SAS client connects to the server socket
        clientSocket = serverSocket.accept();
    	clientSocket.setReceiveBufferSize(BUFSIZE);
    	clientSocket.setSendBufferSize(BUFSIZE);
    	// Disables Nagle's algorithm so small segment messages are sent at once instead of being
    	// batched.
    	clientSocket.setTcpNoDelay(true);
		if (_isDebugEnabled) {
			log.info("Got connection from SAS on port " + serverSocketLocalPortNum);
			log.info("clientSocketTimeout="+clientSocket.getSoTimeout());
			log.info("clientSocketReeiveBufferSize="+clientSocket.getReceiveBufferSize());
			log.info("clientSocketSendBufferSize="+clientSocket.getSendBufferSize());
			log.info("clientSocketInetAddress="+clientSocket.getInetAddress());
			log.info("clientSocketLocalSocketAddress="+clientSocket.getLocalSocketAddress());
			log.info("clientSocketLocalPort="+clientSocket.getLocalPort());
			log.info("clientSocketPort="+clientSocket.getPort());
			log.info("clientSocketLocalSocketAddress="+clientSocket.getLocalAddress());
			log.info("clientSocketRemoteSocketAddress="+clientSocket.getRemoteSocketAddress());
			log.info("clientSocketTcpNoDelay="+clientSocket.getTcpNoDelay());
		}
    }
    
    /** 
     * Return the socket's output stream
     * 
     * @return the sockets output stream
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
    	return clientSocket.getOutputStream();
    }
    
    /** 
     * Return the socket's input stream
     * 
     * @return the sockets input stream
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
    	return clientSocket.getInputStream();
    }

    /*
     *  Runs the SAS session using the configured connection method
     */
    @Override
	public void run() {
    	
    	// Runs on ageSpawnerThread while init is blocked in accept().
    	if (connectionMethod == CONNECTION_METHOD_EXEC) {
    		runSASviaCommandLineExecution();
    	}
    	else {
    		runSASviaIOMServer();
    	}
    }
    
    public void runSASviaCommandLineExecution() {
    	
    	UsageCountConditionVariable usageCount = new UsageCountConditionVariable();

    	try {
    		StringBuffer sasCode = getClientSasStatements();

    		// write sasCode to a .sas file next to the SAS log
    		int dot = sasLogName.lastIndexOf('.');
    		String sasStmtFile = sasLogName.substring(0, dot-1);
    		sasStmtFile = sasStmtFile + ".sas";
    		FileOutputStream sasCommandFile = new FileOutputStream(sasStmtFile);
    		// getBytes() uses the platform default charset.
    		sasCommandFile.write(sasCode.toString().getBytes());
    		sasCommandFile.close();
    		
    		// start sas
    		log.info("Start SAS " + "(SAS log " + sasLogName + ")");
    		
    		String sas_command;
    		// A null or empty sasCommand falls back to plain "sas" on the PATH.
    		if ((sasCommand == null) || (sasCommand.length() == 0)) {
    			sas_command = "sas";
    		}
    		else {
    			sas_command = sasCommand;
    		}

			StringBuffer command = new StringBuffer();
    		// Windows shells chain commands with " & " and others with "; ", so the prefix differs
    		// by os.name.
    		if (System.getProperty("os.name").toLowerCase().contains("win")) {
    			
    			command
    				.append("set RaptPWSOR=" + "'" + sorPswd + "'" + " & ")			// create the password for the SOR
    				.append("set RaptPWRHQ=null & ");								// assure that rhq password is cleared
    		}
    		else {
    			
    			command
    				.append("export RaptPWSOR=" + "'" + sorPswd + "'" + "; ")		// create the password for the SOR
    				.append("export RaptPWRHW=null; ");								// assure that rhq password is cleared
    		}
			
    		// The port reaches SAS through -sysparm, and the generated statement file is run with
    		// -sysin.
    		command.append(sas_command + " -nodms" + " -log " + sasLogName + " -sysparm " + serverSocketLocalPortNum + " -sysin " + sasStmtFile);

    		Runtime rt = Runtime.getRuntime();
			String[] shellCmd = System.getProperty("os.name").toLowerCase().contains("win")
					? new String[] {"cmd", "/c", command.toString()}
					: new String[] {"/bin/sh", "-c", command.toString()};
			Process proc = rt.exec(shellCmd);
			
			// we just wait until SAS is finished
			System.out.println("waiting for sas to finish");
			
			// Blocks the spawner thread until SAS exits. Meanwhile the socket conversation goes on
			// in other threads.
			int exitval = proc.waitFor();
			System.out.println("SAS EXITED with " + exitval);


			usageCount.waitForEveryOneToBeDoneUsingResource();  // wait until all users of the resource are done

			if (errorCount > 0) {

				log.error("Error in SAS initialization:\nSASLOG: " + StringUtils.toString(sasLog, "\nSASLOG: "));
				
				sendErrorToServerSocket();
			}
			
    	}
    	catch (Throwable e) {
    		sendErrorToServerSocket();
    	}
    }
    
    // This uses IOM to connect to a SAS server
    public void runSASviaIOMServer() {

		log.info("Start SAS on " + iomHost + ":" + iomPort  + " (SAS log " + sasLogName + ")");
		
		
		StringBuffer sasCode = new StringBuffer();
		// nosource around the next two statements keeps the SOR password option from being echoed
		// into the SAS log.
		sasCode.append("options nosource;" + LINE_END);

		sasCode.append("options set=RaptPWSOR '" + sorPswd + "'" + STMT_END);				// create the password for the SOR
		sasCode.append("options set=RaptPWRHW null;" + LINE_END);							// assure that rhq password is cleared
		
		sasCode.append("options source;" + LINE_END);
		
		
		sasCode.append(getClientSasStatements());
		
		// =====================
		// here we start up our IOM, and do some processing
		WorkspaceConnector connector = null;
		WorkspaceFactory theWorkspaceFactory = null;
		ILanguageService sasLanguage = null;
		
		try {
			if (_isDebugEnabled) {
				log.info("Request a SAS session from IOM");
			}
			
			// setup the properties to point to the IOM server, and get a SAS session
			Properties serverProperties = new Properties();
			serverProperties.put("host", iomHost);
			serverProperties.put("port", iomPort);
			serverProperties.put("userName", iomUser);
			serverProperties.put("password", iomPswd);
			
			if (_isDebugEnabled) {
				log.info("Connecting to IOM server " + iomHost + ":" + iomPort + " as " + iomUser);
			}
			Properties[] serverPropertiesList = {serverProperties};

			PrintWriter logWriter = this.showTraceMessages ? new PrintWriter(System.out) : null;

			theWorkspaceFactory = new WorkspaceFactory(serverPropertiesList, null, logWriter);
			connector = theWorkspaceFactory.getWorkspaceConnector(0L);
    	
			sasLanguage = connector.getWorkspace().LanguageService();

			if (_isDebugEnabled) {
				log.info("Submit SAS code for the client");
			}

			// Submit blocks until the SAS client has terminated
			sasLanguage.Submit(sasCode.toString());
			if (_isDebugEnabled) {
				log.info("SAS client has terminated");
			}
			
			CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
			LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
			StringSeqHolder logHldr = new StringSeqHolder();
			
			// Integer.MAX_VALUE pulls every remaining log line in one call.
			sasLanguage.FlushLogLines(Integer.MAX_VALUE, logCarriageControlHldr, logLineTypeHldr, logHldr);
			
			sasLog = logHldr.value;
			
			for (int i = 0; i < sasLog.length; i++) {
				// Only lines starting with ERROR in column 0 count, so NOTE or WARNING lines that
				// mention ERROR later are not errors.
				if (sasLog[i].indexOf("ERROR") == 0) {
					errorCount++;
				}
				
				// Masks the SOR password in each log line before anything logs it. String.replace
				// throws NullPointerException on a null target, so a null sorPswd lands in the
				// Throwable branch below.
				sasLog[i] = sasLog[i].replace(sorPswd, "SSSSSSSS");
			}
			
			if (errorCount > 0) {
				
				// mask the SOR password before logging the submitted code
				String loggedCode = sasCode.toString();
				// The guard matters because replacing an empty string inserts the mask between
				// every character, e.g. "ab".replace("", "X") gives "XaXbX".
				if (sorPswd != null && sorPswd.length() > 0) {
					loggedCode = loggedCode.replace(sorPswd, "SSSSSSSS");
				}
				log.info("Code to be submitted to SAS:\nSASCODE: " + loggedCode.replaceAll("\n", "\nSASCODE: "));
				log.info("Log from SAS:\nSASLOG: " + StringUtils.toString(sasLog, "\nSASLOG: "));
				
				sendErrorToServerSocket();
			}
		} 
		catch (GenericError ge) {
			// Handle errors.
			String msg = "Error initializing SAS server: " + ge;
			log.error(msg + StringUtils.getPartialStackTrace(ge));

			sendErrorToServerSocket();
		} 
		catch (Throwable th) {
			String msg = "ERROR: Error encountered while using SAS language service: "
					+ th;
			log.error(msg + StringUtils.getPartialStackTrace(th));

			sendErrorToServerSocket();
		}
		finally {
			// this will have SAS release everything and free up remote resources
			if (connector != null)
				connector.close();
				
			if (theWorkspaceFactory != null)
				theWorkspaceFactory.destroy();

			log.info("The IOM connector and workspace factory are closed.  SAS log is in " + sasLogName);
		}
    	
    } // runSASviaIOMServer

    /** 
     * Cleanup all opened resources and connections. 
     */
    public void close() {
    	if (_isDebugEnabled) {
    		log.info("Closing all connections");
    	}

    	// Each resource is closed in its own try so one failure does not stop the others from
    	// closing.
    	try {
    		if (error_notification_dos != null)
    			error_notification_dos.close();
    	} 
    	catch (Throwable th) {
    		log.error("Exception closing ServerSocket: " + th);
    		th.printStackTrace();
    	}

    	try {
    		if (error_notification_socket != null)
    			error_notification_socket.close();
    	} 
    	catch (Throwable th) {
    		log.error("Exception closing error notification Socket: " + th);
    		th.printStackTrace();
    	}
    	
    	try {
    		if (clientSocket != null)
    			clientSocket.close();
    	} 
    	catch (Throwable th) {
    		log.error("Exception closing Client Socket: " + th);
    		th.printStackTrace();
    	}
    	
    	try {
    		if (serverSocket != null)
    			serverSocket.close();
    	} 
    	catch (Throwable th) {
    		log.error("Exception closing ServerSocket: " + th);
    		th.printStackTrace();
    	}
    	
    	log.info("All connections to SAS are closed");
    }
    
	// Connects to the local server socket so a pending accept() returns
	private void sendErrorToServerSocket() {
		
		Socket socket = null;
		
		try {
			log.error("Error encountered initiating AGE SAS session");

			// Connecting to our own server socket makes the pending accept() in init return, so a
			// failed SAS start does not hang the caller. The socket is closed straight away
			// without writing anything.
			socket = new Socket("localhost", serverSocketLocalPortNum);
		} 
		catch (Throwable th) {
			String msg = "Exception attempting to send ERROR response to AGE listening socket: "
					+ th;
			log.error(msg);
			th.printStackTrace();
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception e) {
					System.out
							.println("Error closing socket connections:"
									+ e);
				}
		}
	}
    
    /** 
     * Creates sas code that connects to the right socket (based on this.serverSocketLocalPortNum)
     * and executes (sets up) all the rules engine components
     * 
     * @return the SAS statements for the client
     */
    private StringBuffer getClientSasStatements() {

    	String hostName;    // passed to SAS so that it knows where the Java app lives
		try {
			// SAS gets this as server_hostname. If the local host cannot be resolved, "localhost"
			// is used.
			hostName = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			hostName = "localhost";
		}
		if (_isDebugEnabled) {
			log.info("Java server hostname is "+hostName);
			log.info("Create statements to connect to socket port " + serverSocketLocalPortNum + " with SAS log in " + sasLogName);
		}
		
		// propHelper is static and loaded lazily, shared by all instances. setPropHelper can
		// supply one beforehand.
		if (propHelper == null) {
			propHelper = ServiceFactory.getInstance().getPropertyHelper();
		}
		
		// Debug output is on if the property has any non-blank value, if showDebugMessages is set,
		// or if log4j debug is enabled.
		boolean debugFlag = !StringUtil.isEmptyIgnoreSpace(propHelper.getProperty("ags_internal_sas_debug")) || showDebugMessages || _isDebugEnabled;
		
		// Both retention settings default to 7 days when the property is absent.
		long jvmLogRetentionDays = propHelper.getNumericProperty("ags_jvm_log_retention_days", 7L);
		long sasLogRetentionDays = propHelper.getNumericProperty("ags_sas_log_retention_days", 7L);
		
		// Get the location of all the lookup list content files from the properties file.
		String lookupListLocation = propHelper.getProperty("age_lookup_list_location");
		
		StringBuffer clientCode = new StringBuffer();

		// Triggers printing of macro statements (including parameters supplied) 
		if (debugFlag) {
			clientCode.append("options mprint;" + LINE_END);
			clientCode.append("options source2;" + LINE_END);
		}

		// This %put appears twice on purpose. In the IOM case this first copy goes to the
		// workspace log and the later copy, after proc printto, goes to the log file.
		clientCode.append("%put NOTE: Process id is &sysjobid for user &sysuserid;" + LINE_END);

		// The command-line run already sends the log to the file with -log, so only the IOM run
		// needs proc printto and the capture check.
		if (connectionMethod == CONNECTION_METHOD_EXEC) {
			;
		}
		else {

    		clientCode
			.append("* Route the SAS log to a file;" + LINE_END)
			.append("proc printto log=" + "'" + sasLogName + "'" + STMT_END)
			.append("run;" + LINE_END)
			; 
		
            clientCode.append(""
            		+ "%global rul_abort_flag;" + LINE_END
            		+ "%let rul_abort_flag = %sysfunc(max(0&rul_abort_flag,&syserr));" + LINE_END
    				+ "options no$syntaxcheck obs=max replace;" + LINE_END
    				+ "data _null_;" + LINE_END
            		+ "if 0&rul_abort_flag then do;" + LINE_END
            		+ "   msg = \"1017 Unable to capture SAS log " + sasLogName + "\"" + STMT_END
            		+ "   putlog 'ERROR: ' msg;" + LINE_END
            		+ "   call symputx('rul_abort_msg', msg);" + LINE_END
            		+ "end;" + LINE_END
            		+ "run;" + LINE_END
            		); 
		}
		
        // Add log messages into log file to let us know what's going on
        clientCode.append("%put NOTE: Process id is &sysjobid for user &sysuserid;" + LINE_END);
        if (connectionMethod == CONNECTION_METHOD_IOM) {
		clientCode.append("* Connection to IOM server " + iomHost + ":" + iomPort + " as " + iomUser + " from " + hostName + ";" + LINE_END);
        }
		// An empty extraSasStatements produces just a lone null statement.
		clientCode.append(this.extraSasStatements + ";" + LINE_END);
		
		clientCode.append(""
						+ "* Include standard housekeeping for accessing macros and the databases;" + LINE_END
						+ "options nomstored;" + LINE_END
						+ "libname COMPILED " + "\"" + macroCatalogDirectory + "\"" + STMT_END
						+ "options sasmstore=COMPILED mstored;" + LINE_END
						+ "");

		clientCode.append(""
    		+ LINE_END 
    		+ "* Assure webapp version matches macro catalog version;" + LINE_END
    		+ "%RUL_Version_Check(" + agsVersion + ")" + STMT_END					  // this will cause an error if they aren't the same
    		+ LINE_END 
    		+ "* Establish external pathnames and data base connection info;" + LINE_END
    		+ "%RUL_Setup_Data_Persistence(" + LINE_END

        	+ "  system_of_record_user=" + sorUser + LINE_END
    		+ " ,system_of_record_schema=" + sorSchema + LINE_END
        	+ " ,system_of_record_database=" + sorDatabase + LINE_END

    		+ " ,reporting_history_user=null" + LINE_END
    		+ " ,reporting_history_schema=null" + LINE_END
    		+ " ,reporting_history_database=null" + LINE_END

    		+ " ,test_area_path=null" + LINE_END
    		+ " ,estimate_results_dir_sasiom=null" + LINE_END

        	+ ");" + LINE_END);

		
		clientCode.append(""
				+ "* Tell SAS what encoding the mainframe is using;" + LINE_END
				+ "%global mainframe_encoding;" + LINE_END
				+ "%let mainframe_encoding = " + mainframeEncoding + STMT_END
				+ "");

		// CARDS4 ends only at a line of four semicolons, so the lookup path may itself contain
		// semicolons.
		clientCode.append(""
				+ "* Locate lookup list content files;" + LINE_END
				+ "%global AGE_LOOKUP_LIST_LOCATION;" + LINE_END
				+ "%UTL_Set_Macro_Variable(AGE_LOOKUP_LIST_LOCATION);" + LINE_END
				+ "CARDS4;" + LINE_END
				+ StringUtils.getContinuedString(lookupListLocation, 71) + LINE_END
				+ ";;;;" + LINE_END
				+ ";;;;" + LINE_END
				+ "run;" + LINE_END
				+ "");

		clientCode.append(""
		                  + "* Start the client (it 'signs in' to the server and then awaits a message);" + LINE_END

						  + "%AGE_Engine_Via_Socket(" + LINE_END

						  + "   portnum=" + serverSocketLocalPortNum + LINE_END

						  + "  ,server_hostname=" + hostName + LINE_END

						  + "  ,msg_format=SEGMENT" + LINE_END

						  + "  ,build_id=" + buildId + LINE_END

						  + "  ,jvm_log_retention_days=" + jvmLogRetentionDays + LINE_END

						  + "  ,sas_log_retention_days=" + sasLogRetentionDays + LINE_END

						  + "  ,sas_log_loc=" + this.resultsDirectory + LINE_END
						  
						  + "  ,generated_rule_code_directory=" + this.generatedRuleCodeDirectory + LINE_END

						  + (debugFlag ? "  ,debug_flag=1" + LINE_END : "")

						  + "  ,trace_level=" + (showTraceMessages ? "1" : "0") + ")" + STMT_END

		);

		if (debugFlag) {
			// The SOR password is not in this buffer. Both runners add it outside
			// getClientSasStatements.
			log.info("Code to be submitted to SAS:\nSASCODE: " + clientCode.toString().replaceAll("\n", "\nSASCODE: "));
		}

		return clientCode;
    	
    }
    

	public static void setPropHelper(PropertyHelper pHelper) {
		propHelper = pHelper;
	}

	public boolean isSegmentMessageFormat() {
		return MSG_FORMAT_SEGMENT;
	}
	
	/**
	 * Counts ERROR lines reported from other threads. It locks ageSpawnerThread, so init must have
	 * started that thread first.
	 */
	public void lookat(String line) {
		
		if (line.startsWith("ERROR")) {
			// Same lock for every increment so concurrent lookat calls do not lose counts.
			synchronized (ageSpawnerThread) {
				errorCount++;
			}
		}
		
	}
	
	/**
	 * Counting condition variable. Waiters block until the count of active users drops back to
	 * zero.
	 */
	public class UsageCountConditionVariable {
		
	    public int value = 0;
	    
	    // Use object as synchronized, conditional variable
	    // counting the current users of a resource
	    public synchronized void startUsing() { 
	        value += 1; 
	    }
	    
	    public synchronized void stopUsing() {
	        value -= 1;
	        
	        // Waiters are woken only on the transition to zero, not on every decrement.
	        if (value == 0) {
	            notifyAll();
	        }
	    }
	    
	    public void waitForEveryOneToBeDoneUsingResource() {
	    	
	    	// The loop rechecks after each wake, covering spurious wakeups and a new startUsing in
	    	// between. A count of zero returns at once.
	    	while (value != 0) {
    	        try {
                    synchronized(this) { this.wait(); }
                }
                catch (InterruptedException e) { 
                    e.printStackTrace(); 
                }
	        }
	    }
	}
	

}
