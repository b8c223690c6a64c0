package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The SocketTransactionMessageProcessorImpl starts a SAS program and supervises
 * message processing in that program. It is responsible for the informing the
 * SAS language server containing the DataServer of commands and data from user
 * messages, and returning the results of processing those messages back to the
 * user. The user calls {@link #processTransaction(TransactionProcData)} in this class to
 * start processing a single transaction record.
 * <p>
 * To start a SAS language server and start supervising it, use one of the
 * <code>init</code> methods.
 *
 */
public class SocketTransactionMessageProcessorImpl extends Thread implements TransactionMessageProcessor, Constants {


    public String agsVersion = "3.3.20131111";
    private static final boolean MSG_FORMAT_SEGMENT = true;

    public static final String ERROR_RESPONSE_STRING = "ERROR ";

    private String sasLogName;

    /**
     * The full path of the CATALOG to use.
     */
    private String macroCatalogDirectory;

    /**
     * The full path of the directory where generated code should be placed
     */
    private String generatedRuleCodeDirectory;

    private int serverSocketLocalPortNum;

    private ServerSocket serverSocket;
    private Socket clientSocket = null;

    private Socket error_notification_socket = null;
    private ObjectOutputStream error_notification_dos = null;
    
    private String iomHost;
    private String iomPort;
    private String iomUser;
    private String iomPswd;

    private String sorPswd;

    private String multiOrgRoot;

    private String timezoneHms;

    private String resultsDirectory;

    private String extraSasStatements;

    private String sasCommand;

    private int buildId = 0;

    private boolean showDebugMessages = false;

    private String mainframeEncoding;
    private String []sasLog;

    String sasLogMsgProcPrefix;

    private Thread ageSpawnerThread = null;

    /**
     * Runs the SAS client through an IOM workspace server.
     */
    private static final int CONNECTION_METHOD_IOM = 1;
    /**
     * Runs the SAS client as a locally executed SAS process.
     */
    private static final int CONNECTION_METHOD_EXEC = 2;

    private int connectionMethod = CONNECTION_METHOD_EXEC;

    private static PropertyHelper propHelper = null;

    /**
     * True if we should show the status of transaction processing.
     */
    private boolean showTraceMessages;

    /**
     * The size of the send and receive buffers for the sockets we create.
     */
    private static final int BUFSIZE=4 * 6 * 1024;

    /**
     * The line end for lines we create; used for separating lines.
     */
    private static final String LINE_END  = "\r\n";
    
    /**
     * The statement end for lines we create; used for ending statements in
     * the generated SAS code.
     */
    private static final String STMT_END  = ";\r\n";
    
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private static final Logger log = LogManager.getLogger(SocketTransactionMessageProcessorImpl.class, LogManager.LogComponent.MESSAGEPROC);


    /**
     * The number of ERROR lines seen in the SAS log.
     */
    private int errorCount = 0;


    private boolean _isDebugEnabled = log.isDebugEnabled();
    private DataInputStream _tranMsgProcessorIn;
    private DataOutputStream _tranMsgProcessorOut;
    private TransactionReader _agsReader;
    private String clientCredentials;

    public String[] getSasLog() {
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

    /**
     * The overloads fill in defaults step by step: empty extra statements, a null SAS command
     * (which runs "sas"), build id 0 and debug messages off.
     */
    public void init(String iomHost, String iomPort, String iomUser, String iomPswd, String sorUser, String sorPswd, String sorSchema, String sorDatabase, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory, String mainframeEncoding, boolean showTraceMessages, String sasLogMsgProcPrefix, String rootMultiOrg, String timezoneHms) throws IOException, ServiceException {
        init(iomHost,iomPort,iomUser,iomPswd,sorUser,sorPswd,sorSchema,sorDatabase,rhwUser,rhwPswd,rhwSchema,rhwDatabase,resultsDirectory,macroCatalogDirectory,generatedRuleCodeDirectory,mainframeEncoding,showTraceMessages,"",sasLogMsgProcPrefix,rootMultiOrg,timezoneHms);
    }


    /**
     * Start the SAS client in a separate thread, wait for it to connect back
     * to our server socket, and read the transaction definitions it sends.
     * 
     * @param iomHost
     *            the host of the IOM server; if omitted, SAS is started as a
     *            local process
     * @param iomPort
     *            the port of the IOM server
     * @param iomUser
     *            the userid to use to connect to the SAS language server
     * @param iomPswd
     *            the password to use to connect to the SAS language server
     * @param sorUser
     *            the userid to use once signed in to the SAS language server
     * @param sorPswd
     *            the password to use once signed in to the SAS language server
     * @param sorSchema
     *            the database schema to use with the sorUser to access the data
     *            there
     * @param sorDatabase
     *            code for the schema to use with the sorUser
     * @param rhwUser
     *            the userid for refreshing the detection history web app
     * @param rhwPswd
     *            the password for refreshing the detection history web app
     * @param rhwSchema
     *            the schema for the detection history web app
     * @param rhwDatabase
     *            the database code for the detection history web app
     * @param resultsDirectory
     *            the directory where results and the SAS log should go
     * @param macroCatalogDirectory
     *            the full path of the CATALOG to be used
     * @param generatedRuleCodeDirectory
     *            the full path of the directory where generated code should be
     *            placed
     * @param extraSasStatements
     *            additional SAS statements to submit before starting the client
     * @param rootMultiOrg - the multi-organization root passed to SAS.
     * @param timezoneHms - the timezone offset passed to SAS as hhmmss.
     * @throws IOException
     * @throws ServiceException 
     */
    public void init(String iomHost, String iomPort, String iomUser, String iomPswd, String sorUser, String sorPswd, String sorSchema, String sorDatabase, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory, String mainframeEncoding, boolean showTraceMessages, String extraSasStatements, String sasLogMsgProcPrefix, String rootMultiOrg, String timezoneHms) throws IOException, ServiceException {
        init(iomHost,iomPort,iomUser,iomPswd,sorUser,sorPswd,sorSchema,sorDatabase,rhwUser,rhwPswd,rhwSchema,rhwDatabase,resultsDirectory,macroCatalogDirectory,generatedRuleCodeDirectory,mainframeEncoding,showTraceMessages,extraSasStatements,null,sasLogMsgProcPrefix,rootMultiOrg,timezoneHms);
    }
    
    public void init(String iomHost, String iomPort, String iomUser, String iomPswd, String sorUser, String sorPswd, String sorSchema, String sorDatabase, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory, String mainframeEncoding, boolean showTraceMessages, String extraSasStatements, String sasCommand, String sasLogMsgProcPrefix, String rootMultiOrg, String timezoneHms) throws IOException, ServiceException {
        init(iomHost,iomPort,iomUser,iomPswd,sorUser,sorPswd,sorSchema,sorDatabase,rhwUser,rhwPswd,rhwSchema,rhwDatabase,resultsDirectory,macroCatalogDirectory,generatedRuleCodeDirectory,mainframeEncoding,showTraceMessages,extraSasStatements,sasCommand,0,sasLogMsgProcPrefix,rootMultiOrg,timezoneHms);
    }
    
    public void init(String iomHost, String iomPort, String iomUser, String iomPswd, String sorUser, String sorPswd, String sorSchema, String sorDatabase, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory, String mainframeEncoding, boolean showTraceMessages, String extraSasStatements, String sasCommand, int buildId, String sasLogMsgProcPrefix, String rootMultiOrg, String timezoneHms) throws IOException, ServiceException {
    	init(iomHost,iomPort,iomUser,iomPswd,sorUser,sorPswd,sorSchema,sorDatabase,rhwUser,rhwPswd,rhwSchema,rhwDatabase,resultsDirectory,macroCatalogDirectory,generatedRuleCodeDirectory,mainframeEncoding,showTraceMessages,extraSasStatements,sasCommand,buildId,false,sasLogMsgProcPrefix,rootMultiOrg,timezoneHms);
    }


    public void init(String iomHost, String iomPort, String iomUser, String iomPswd, String sorUser, String sorPswd, String sorSchema, String sorDatabase, String rhwUser, String rhwPswd, String rhwSchema, String rhwDatabase, String resultsDirectory, String macroCatalogDirectory, String generatedRuleCodeDirectory, String mainframeEncoding, boolean showTraceMessages, String extraSasStatements, String sasCommand, int buildId, boolean showDebugMessages, String sasLogMsgProcPrefix, String multiOrgRoot, String timezoneHms) throws IOException, ServiceException {
                this.iomHost = iomHost;
                this.iomPort = iomPort;
                this.iomUser = iomUser;
                this.iomPswd = iomPswd;

                this.sorPswd = sorPswd;
                this.resultsDirectory=resultsDirectory;
                this.macroCatalogDirectory=macroCatalogDirectory;
                this.generatedRuleCodeDirectory=generatedRuleCodeDirectory;
                this.mainframeEncoding=mainframeEncoding;
                this.showTraceMessages=showTraceMessages;
                this.extraSasStatements=extraSasStatements;
                this.sasCommand=sasCommand;
                this.buildId=buildId;
                this.showDebugMessages = showDebugMessages;
                this.sasLogMsgProcPrefix=sasLogMsgProcPrefix;
                this.multiOrgRoot = multiOrgRoot;
                this.timezoneHms = timezoneHms;
                // Example: results directory /r and prefix P1 give
                // /r/sas_<yyyyMMdd_HHmmss>_P1.log. The program file is derived from this name by
                // swapping the suffix, so the name must keep ending in .log.
                sasLogName = resultsDirectory + "/sas_" + DATETIME_FORMAT.format(new Date()) + "_" + sasLogMsgProcPrefix + ".log";
                // No IOM host means SAS is started as a local process.
                if (iomHost == null || iomHost.length() == 0)
                    connectionMethod = CONNECTION_METHOD_EXEC;
                try {
                        // Port 0 lets the OS choose a free port; the chosen number is read back
                        // and put into the generated SAS code.
                        serverSocket = new ServerSocket(0); // This lets the OS create a port # and register it
                        serverSocket.setReceiveBufferSize(BUFSIZE);
                        serverSocketLocalPortNum = serverSocket.getLocalPort();
                        if(_isDebugEnabled){
                            log.info("serverSocketTimeout=" + serverSocket.getSoTimeout());
                            log.info("serverSocketReeiveBufferSize=" + serverSocket.getReceiveBufferSize());
                            log.info("serverSocketInetAddress=" + serverSocket.getInetAddress());
                            log.info("serverSocketLocalSocketAddress=" + serverSocket.getLocalSocketAddress());
                            log.info("Server is using portnum " + serverSocketLocalPortNum);
                        }
                } catch (IOException e) {
                        System.err.println("Could not open server socket");
                        // Releases any sockets already opened before the exception is passed on.
                        close();  //close all open connections
                        throw e;
                }

                // The SAS program is generated and started on a separate thread because this
                // thread must be free to accept its connection. Anything the generated code reads
                // (version, trace flag, property helper) must therefore be set before init is
                // called.
                ageSpawnerThread = new Thread(this);
                ageSpawnerThread.start();   //Start the engine, the engine is a seperate thread in this instance

                //the following will wait until we receive a client connection
                clientSocket = serverSocket.accept();
                clientSocket.setReceiveBufferSize(BUFSIZE); 
                clientSocket.setSendBufferSize(BUFSIZE);
                // Disables Nagle's algorithm so small request and response messages go out without
                // delay.
                clientSocket.setTcpNoDelay(true);

                if(_isDebugEnabled){
                    log.info("Got connection from SAS on port " + serverSocketLocalPortNum);
                    log.info("clientSocketTimeout=" + clientSocket.getSoTimeout());
                    log.info("clientSocketReeiveBufferSize=" + clientSocket.getReceiveBufferSize());
                    log.info("clientSocketSendBufferSize=" + clientSocket.getSendBufferSize());
                    log.info("clientSocketInetAddress=" + clientSocket.getInetAddress());
                    log.info("clientSocketLocalSocketAddress=" + clientSocket.getLocalSocketAddress());
                    log.info("clientSocketLocalPort=" + clientSocket.getLocalPort());
                    log.info("clientSocketPort=" + clientSocket.getPort());
                    log.info("clientSocketLocalSocketAddress=" + clientSocket.getLocalAddress());
                    log.info("clientSocketRemoteSocketAddress=" + clientSocket.getRemoteSocketAddress());
                    log.info("clientSocketTcpNoDelay=" + clientSocket.getTcpNoDelay());
                }

                // Both streams are built once and kept for every later exchange; the buffered
                // input can already hold bytes past the credentials, so a second stream on the
                // same socket would lose data.
                DataOutputStream tranMsgProcessorOut = new DataOutputStream(new BufferedOutputStream(getOutputStream()));
                DataInputStream tranMsgProcessorIn = new DataInputStream(new BufferedInputStream(getInputStream()));

                // The first UTF string from the client is either its credentials or the word ERROR
                // followed by a second UTF string holding the reason; only after that do the
                // transaction definitions follow on the same stream.
                clientCredentials = tranMsgProcessorIn.readUTF();
                if("ERROR".equalsIgnoreCase(clientCredentials.trim())){
                    String errmsg = tranMsgProcessorIn.readUTF();
                    throw new ServiceException("unable to start age due to : " + errmsg);
                }
                log.info("Connection received from " + clientCredentials.trim());

                TransactionReader agsReader = new TransactionReader(showTraceMessages);
                agsReader.setMapCapacity(1024);
                agsReader.setTransactionDefinitions(tranMsgProcessorIn);
                _tranMsgProcessorIn = tranMsgProcessorIn;
                _tranMsgProcessorOut = tranMsgProcessorOut;
                _agsReader = agsReader;

    }


    public void processTransaction(TransactionProcData tpd) throws IOException, Exception {
        byte[] message = tpd.message;

        // One request, one response: length-prefixed message bytes out, then either
        // ERROR_RESPONSE_STRING plus a message or a transaction in. Calls must not overlap, and
        // init must have completed first, or the streams are null.
        _tranMsgProcessorOut.writeInt(message.length);
        _tranMsgProcessorOut.write(message);
        _tranMsgProcessorOut.flush();
        String transactionAcronym = _tranMsgProcessorIn.readUTF();

        // The comparison includes the trailing space in ERROR_RESPONSE_STRING, so only that exact
        // token marks a failure.
        if (ERROR_RESPONSE_STRING.equals(transactionAcronym)) {
            tpd.errorMessage = _tranMsgProcessorIn.readUTF();
            tpd.hasErrors = true;
            // An id already set by the caller is kept; on error it is looked up from the raw
            // message, otherwise it is taken from the decoded transaction.
            if(tpd.cmx_tran_id == null){
                tpd.cmx_tran_id = ServiceFactory.getInstance().getMetadataService().getCmxTranId(tpd.message);
            }
        }else{
            tpd.transaction = _agsReader.readTransaction(tpd.transaction, _tranMsgProcessorIn);
            if(tpd.cmx_tran_id == null){
                tpd.cmx_tran_id = (Double)tpd.transaction.get("cmx_tran_id");
            }
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return clientSocket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return clientSocket.getInputStream();
    }

    /**
     * Runs on the spawner thread started by init; the connection method picks how SAS is started.
     */
    public void run() {
        if(connectionMethod==CONNECTION_METHOD_EXEC)
            runSASviaCommandLineExecution();
        else
            runSASviaIOMServer();

    }
    
    public void runSASviaCommandLineExecution() {
        UsageCountConditionVariable usageCountVariable = new UsageCountConditionVariable();
        try {
            // The client code is written to a SAS program file that is passed to SAS with -sysin
            StringBuffer sasCode = getClientSasStatements();
            
            // The last dot is always the one before the appended log suffix, even when the
            // directory contains dots, so /r/sas_x_P1.log becomes /r/sas_x_P1.sas.
            int dot= sasLogName.lastIndexOf('.');
            String sasStmtFile = sasLogName.substring(0,dot);
            sasStmtFile=sasStmtFile+".sas";
            FileOutputStream sasCommandFile = new FileOutputStream(sasStmtFile);
            sasCommandFile.write(sasCode.toString().getBytes());
            sasCommandFile.close();

            log.info("Start SAS (SAS log " + sasLogName + ")");
            String sas_command;
            if(sasCommand==null || sasCommand.length()==0){
                sas_command = "sas";
            }else{
                sas_command = sasCommand;
            }
            // if option modifiers are included on the sas command from sas_command, 
            // get them first and add them to a list of string command as individual command string
            List<String> command = new ArrayList<String>();
            // save all space separated modifiers, e.g. -memsise 8G -sortsize 8G 
            int optionIndex = sas_command.indexOf(" -");
            if (optionIndex != -1) {
            	StringTokenizer st = new StringTokenizer(sas_command.substring(optionIndex+1)," ",false);            	
                command.add(sas_command.substring(0, optionIndex));
               while (st.hasMoreTokens()) {
            	   String s = st.nextToken();
            	   command.add(s);
               }
            } else
                command.add(sas_command);
            command.add("-nodms"); // prevent the interactive display of the SAS Display Manager
            command.add("-log"); // prevent the Log from being interactively updated and viewed 
            command.add(sasLogName);
            command.add("-sysparm ");
            // The port is handed to the SAS session through -sysparm so it can connect back to our
            // server socket.
            command.add(Integer.toString(serverSocketLocalPortNum));
            command.add("-sysin ");
            command.add(sasStmtFile);

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.environment();
             
            //Merge Error and Terminal (System Out)
            pb.redirectErrorStream(true);
            StringBuilder sb = new StringBuilder();

            for (String st : command) {
                sb.append(st + " ");           
            }
            
            log.info("Executing command:  " + sb.toString());
            Process proc = pb.start();
            log.info("waiting for sas to finish");
            int exitval = 0;
            // Waits for the whole SAS session to finish. Stdout and stderr are merged above; the
            // output is read while SAS runs and logged only when the exit code is nonzero.
            List<String> sasOutput = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                sasOutput.add(line);
            }
            exitval = proc.waitFor();
            log.info("SAS EXITED with " + exitval);
            if (exitval != 0) {
            
            //to get SAS log issue and code mistakes when SAS have an error
           
              for (String outLine : sasOutput) {
                 log.info("SAS OUTPUT: "+outLine);
              }
            sendErrorToServerSocket();
            }
            usageCountVariable.waitForEveryOneToBeDoneUsingResource();
            
            // errorCount is raised by lookat, so errors are reported here only if lines were
            // passed to it while SAS ran.
            if (errorCount>0){
                log.error("Error in SAS initialization:\nSASLOG: " + StringUtils.toString(sasLog,"\nSASLOG: "));
                sendErrorToServerSocket();
            }	
            

        }catch(Throwable e){
            log.error("Error starting SAS process", e);
            sendErrorToServerSocket();
        }
    }
    
    public void runSASviaIOMServer(){

        log.info("Start SAS on " + iomHost + ":"+iomPort + " (SAS log " + sasLogName+")");
 
        StringBuffer sasCode =  new StringBuffer();       
		// pass the password to the SAS session with source echo turned off
		sasCode.append("options nosource;\r\n");
		sasCode.append("options set=RaptPWSOR '"+sorPswd+"'"+";\r\n");
		sasCode.append("options set=RaptPWRHW null;\r\n");
		sasCode.append("options source;\r\n");

		sasCode.append(getClientSasStatements());
    	
        WorkspaceConnector connector = null;
        WorkspaceFactory theWorkspaceFactory=null;
        ILanguageService sasLanguage = null;
        
        
	    String msg="";

	    
        try{
	
	        if(_isDebugEnabled){
	        	log.info("Request a SAS session from IOM");
	        }
		    Properties serverProperties = new Properties();
		    serverProperties.put("host", iomHost);    //machine SAS is running on
		    serverProperties.put("port", iomPort);
		    serverProperties.put("userName", iomUser);
		    serverProperties.put("password", iomPswd);

		    if(_isDebugEnabled){
		        log.info("Connecting to IOM server " + iomHost + ":" + iomPort + " as " + iomUser);
	    	}

		    
		    Properties[] serverPropertiesList = {serverProperties};

		    /*Code to print SAS database API interactions for debugging*/
		    PrintWriter logWriter = showTraceMessages ? new PrintWriter(System.out) : null;
		    theWorkspaceFactory = new WorkspaceFactory(serverPropertiesList, null, logWriter);
	        connector = theWorkspaceFactory.getWorkspaceConnector(0L);
	        /* get the language service and submit the code*/
	        sasLanguage = connector.getWorkspace().LanguageService();
	
	        if(_isDebugEnabled){
	        	log.info("Submit SAS code for the client");
	        }
	        sasLanguage.Submit(sasCode.toString());

	        if(_isDebugEnabled){
	        	log.info("SAS client has terminated");
	        }
	        
            /*retrieve the log*/
            CarriageControlSeqHolder logCarriageControlHldr = new CarriageControlSeqHolder();
            LineTypeSeqHolder logLineTypeHldr = new LineTypeSeqHolder();
            StringSeqHolder logHldr = new StringSeqHolder();
            // Integer.MAX_VALUE asks for every log line available in one call.
            sasLanguage.FlushLogLines(Integer.MAX_VALUE, logCarriageControlHldr, logLineTypeHldr, logHldr);
            sasLog = logHldr.value;
            for (int i=0; i<sasLog.length; i++){
            	if (sasLog[i].indexOf("ERROR")==0)errorCount++;
                // Masks the password in each log line before any of it is logged. Only lines that
                // begin with ERROR in the first column count as errors.
                sasLog[i] = sasLog[i].replace(sorPswd, "SSSSSSSS");
            }
            
            if (errorCount>0){
            	String loggedCode = sasCode.toString();
            	// The submitted code is logged only when errors were seen, and the password is
            	// masked first.
            	if (sorPswd != null && sorPswd.length() > 0)
            		loggedCode = loggedCode.replace(sorPswd, "SSSSSSSS");
            	log.info("Code to be submitted to SAS:\nSASCODE: " + loggedCode.replaceAll("\n","\nSASCODE: "));
            	log.info("Log from SAS:\nSASLOG: " + StringUtils.toString(sasLog,"\nSASLOG: "));
            	sendErrorToServerSocket();
            }	

        }
        catch (GenericError ge) {
            msg = "Error initializing SAS server: " + ge;
            log.error(msg + StringUtils.getPartialStackTrace(ge));
            sendErrorToServerSocket();
        }
        catch(Throwable th){
            msg = "ERROR: Error encountered while using SAS language service: " + th;
            log.error(msg + StringUtils.getPartialStackTrace(th));
            sendErrorToServerSocket();
        }
        finally{
            if(connector != null)
                connector.close();
            if(theWorkspaceFactory != null)
                theWorkspaceFactory.destroy();
            log.info("The IOM connector and workspace factory are closed.  SAS log is in " + sasLogName);
        }
    }
    
    /**
     * Each resource is closed in its own try so one failure does not leave the rest open. The
     * server socket goes last; once it is closed, sendErrorToServerSocket does nothing.
     */
    public void close(){
        if(_isDebugEnabled){
            log.info("Closing all connections");
        }

        try{
            if(error_notification_dos != null)
                    error_notification_dos.close();
        }
        catch(Throwable th){
            log.error("Exception closing ServerSocket: " + th);
            th.printStackTrace();
        }

        try{
            if(error_notification_socket != null)
                error_notification_socket.close();
        }
        catch(Throwable th){
            log.error("Exception closing error notification Socket: " + th);
            th.printStackTrace();
        }

        try{
            if(clientSocket != null)
                clientSocket.close();
        }
        catch(Throwable th){
            log.error("Exception closing Client Socket: " + th);
            th.printStackTrace();
        }

        try{
            if(serverSocket != null)	
                serverSocket.close();
        }
        catch(Throwable th){
            log.error("Exception closing ServerSocket: " + th);
            th.printStackTrace();
        }
        
        log.info("All connections to SAS are closed");
    }

    private void sendErrorToServerSocket(){
        Socket socket = null;
        if(serverSocket != null && !serverSocket.isClosed()){
            try{
                log.error("Error encountered initiating AGE SAS session");
                // Connects to our own listening port only to release the accept in init; nothing
                // is written, and the socket is closed at once. Once the server socket is closed
                // this method does nothing.
                socket = new Socket("localhost", serverSocketLocalPortNum);
            }
            catch(Throwable th){
                String msg = "Exception attempting to send ERROR response to " +
                             "AGE listening socket: " + th;
                log.error(msg);
            }
            finally{
                if(socket != null){
                    try{
                        socket.close();
                    }
                    catch(Exception e){
                        System.out.println("Error closing socket connections:" + e);
                    }
                }
            }
        }
    }
 
    /**
     * Builds the SAS program that starts the client. Order matters: options and the macro library
     * come first, then global macro variables, and the client macro call comes last because it
     * runs until the session ends.
     */
    private StringBuffer getClientSasStatements(){
        String hostName;
        try {
            // The SAS client connects back to this host name, falling back to localhost when it
            // cannot be resolved.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }

        if(_isDebugEnabled){
            log.info("Java server hostname is " + hostName);
            log.info("Create statements to connect to socket port " + serverSocketLocalPortNum + " with SAS log in " + sasLogName);
        }
        
        /*---------------- Assemble properties ---------------*/
        if(propHelper == null) propHelper = ServiceFactory.getInstance().getPropertyHelper();

        // Debug output is on if the internal property is not blank, or if either debug setting is
        // on.
        final boolean SET_DEBUG_FLAG = !StringUtil.isEmptyIgnoreSpace(propHelper.getProperty("ags_internal_sas_debug")) || showDebugMessages || _isDebugEnabled;
        // Both log retention periods default to 7 days when the properties are absent.
        long jvmLogRetentionDays = propHelper.getNumericProperty("ags_jvm_log_retention_days", 7L);
        long sasLogRetentionDays = propHelper.getNumericProperty("ags_sas_log_retention_days", 7L);
        String lookupListLocation = propHelper.getProperty("age_lookup_list_location"); 
        

	    StringBuffer clientCode =  new StringBuffer();
	    if(SET_DEBUG_FLAG){
	    	clientCode.append("options mprint;" + LINE_END);
            clientCode.append("options source2;" + LINE_END);
	    }
        clientCode.append("%put NOTE: Process id is &sysjobid for user &sysuserid;" + LINE_END);

        clientCode.append("");
        // Only an IOM session needs the log routed to a file here; a local process gets -log on
        // its command line.
        if (connectionMethod == CONNECTION_METHOD_IOM) {
            clientCode.append("* Route the SAS log to a file;" + LINE_END);
            clientCode.append("proc printto log='"+sasLogName+"'" + STMT_END);
            clientCode.append("run;" + LINE_END);
            clientCode.append("%global rul_abort_flag;" + LINE_END);
            // The leading 0 keeps the expression numeric when the flag is still blank: blank gives
            // 0, a flag of 1 gives 01, which is 1. A nonzero &syserr from the PROC PRINTTO above
            // raises the flag, so the step below reports that the log could not be captured.
            clientCode.append("%let rul_abort_flag = %sysfunc(max(0&rul_abort_flag,&syserr));" + LINE_END);
            clientCode.append("options no$syntaxcheck obs=max replace;" + LINE_END);
            clientCode.append("data _null_;" + LINE_END);
            clientCode.append("if 0&rul_abort_flag then do;" + LINE_END);
                clientCode.append("   msg = \"1017 Unable to capture SAS log " + sasLogName + "\"" + STMT_END);
                clientCode.append("   putlog 'ERROR: ' msg;" + LINE_END);
                clientCode.append("   call symputx('rul_abort_msg', msg);" + LINE_END);
            clientCode.append("end;" + LINE_END);
            clientCode.append("run;" + LINE_END);
        }

        clientCode.append("");

        clientCode.append("%put NOTE: Process id is &sysjobid for user &sysuserid;" + LINE_END);

		if (connectionMethod == CONNECTION_METHOD_IOM) {
	        clientCode.append("* Connection to IOM server " + iomHost + ":"+iomPort + " as " + iomUser + " from " + hostName + ";"+LINE_END);
	    }
	    // An empty value yields a lone semicolon, which SAS treats as an empty statement.
	    clientCode.append(extraSasStatements +STMT_END);
	    clientCode.append("");

	    clientCode.append("* Include standard housekeeping for accessing macros and the databases;" + LINE_END);
	    
    	// AGE: need to point the rule store's install directory to the working location of SAS engine = project directory
		clientCode.append("options nomstored;" + LINE_END);
	    clientCode.append("libname COMPILED \"" + macroCatalogDirectory + "\"" + STMT_END);
		clientCode.append("options sasmstore=COMPILED mstored;" + LINE_END);
		
	    clientCode.append(LINE_END);

        clientCode.append("* Assure webapp version matches macro catalog version;" + LINE_END);
        // The macro compares this version with the macro catalog, so setAgsVersion must be called
        // before init.
        clientCode.append("%RUL_Version_Check(" + agsVersion + ")" + STMT_END);
        clientCode.append(LINE_END);

        clientCode.append("* Tell SAS what encoding the mainframe is using;" + LINE_END);
        clientCode.append("%global mainframe_encoding;" + LINE_END);
        clientCode.append("%let mainframe_encoding = " + mainframeEncoding + ";" + LINE_END);
        clientCode.append("");

		clientCode.append("* Locate lookup list content files;" + LINE_END);
		clientCode.append("%global AGE_LOOKUP_LIST_LOCATION;" + LINE_END);
		clientCode.append("%UTL_Set_Macro_Variable(AGE_LOOKUP_LIST_LOCATION);" + LINE_END);
		// CARDS4 data may contain semicolons and ends only at a line of four semicolons.
		clientCode.append("CARDS4;" + LINE_END);
		clientCode.append(StringUtils.getContinuedString(lookupListLocation, 71) + LINE_END);
		clientCode.append(";;;;" + LINE_END);
		clientCode.append(";;;;" + LINE_END);
		clientCode.append("run;" + LINE_END);
		clientCode.append("");

		clientCode.append("* Tell SAS what user variable packing technique to use;" + LINE_END);
		clientCode.append("%global AGE_User_Variable_Pack_Method;" + LINE_END);
		clientCode.append("%let AGE_User_Variable_Pack_Method = RAW;" + LINE_END);
		clientCode.append(""); 

	    /*-------------- Start the client ------------*/
	    clientCode.append("* Start the client (it 'signs in' to the server and then awaits a message);" + LINE_END);
	    // Every argument after the first starts with a comma, so debug_flag can be left out
	    // without breaking the list; trace_level is last and closes the call.
	    clientCode.append("%AGE_Engine_Via_Socket(" + LINE_END);
	    clientCode.append("   portnum=" + serverSocketLocalPortNum + LINE_END);
	    clientCode.append("  ,server_hostname=" + hostName + LINE_END);

	    // MSG_FORMAT_SEGMENT is a constant true, so SEGMENT is always sent.
	    clientCode.append("  ,msg_format=" + (MSG_FORMAT_SEGMENT ? "SEGMENT":"BINARY")  + LINE_END);
		clientCode.append("  ,build_id="+buildId+LINE_END);
		clientCode.append("  ,jvm_log_retention_days=" + jvmLogRetentionDays + LINE_END);
		clientCode.append("  ,sas_log_retention_days=" + sasLogRetentionDays + LINE_END);
		clientCode.append("  ,sas_log_loc=" + resultsDirectory + LINE_END);
        clientCode.append("  ,multi_org_root=" + multiOrgRoot + LINE_END);
        clientCode.append("  ,timezone_hhmmss=" + timezoneHms + LINE_END);
        clientCode.append("  ,generated_rule_code_directory=" + generatedRuleCodeDirectory + LINE_END);
	    if(SET_DEBUG_FLAG){
	    	clientCode.append("  ,debug_flag=1" + LINE_END);
	    }
	    clientCode.append("  ,trace_level=" + (showTraceMessages ? "1" : "0") + ")" + STMT_END);
	    
	    if(SET_DEBUG_FLAG)
	    	log.info("Code to be submitted to SAS:\nSASCODE: " + clientCode.toString().replaceAll("\n","\nSASCODE: "));	    	
	    	
	    return clientCode;
    }
    
    public static void setPropHelper(PropertyHelper pHelper) {
        propHelper = pHelper;
    }

    public boolean isSegmentMessageFormat() {
        return MSG_FORMAT_SEGMENT;
    }

    public void lookat(String line){
        // Synchronizes on the spawner thread object, which is null until init starts it, so this
        // must not be called before init.
        if(line.startsWith("ERROR")){
            synchronized(ageSpawnerThread){
                errorCount++;
            }
        }
    }    

    /**
     * Counts users of a shared resource; stopUsing wakes waiters when the count returns to zero,
     * and waitForEveryOneToBeDoneUsingResource blocks until then. A new instance starts at zero,
     * so waiting on it returns at once.
     */
    public class UsageCountConditionVariable {
	  public int value=0;
		     
	  public synchronized void startUsing(){
	    value++;
	  }
	     
	  public synchronized void stopUsing(){
	    value--;
	    if (value==0)
	      notifyAll();
	  }
	     
	  /*
	   * Called by the thread that wants to stop or destroy the dependent
	   * resources; blocks until the usage value goes to zero.
	   */
	  public void waitForEveryOneToBeDoneUsingResource()
	  {
	    // Loops on each wakeup because the count may not be zero yet; an interrupt is printed and
	    // the wait resumes.
	    while (value != 0)
	      try
		{
		  synchronized(this) {
		    this.wait();
		  }
		}
	      catch(InterruptedException e)
		{	e.printStackTrace();}
	  }

	}

    public String getClientCredentials(){
        return clientCredentials;
    }

}
