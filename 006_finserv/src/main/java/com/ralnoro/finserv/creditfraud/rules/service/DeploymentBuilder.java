package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.tools.MessageApiXmlGenerator;
import com.ralnoro.finance.fraud.transaction.SorMessageApiReader;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Service class for building the deployment .sas file.
 */
public class DeploymentBuilder extends BuilderImpl
{
	private final static Class RF_CLASS=DeploymentBuilder.class;
	private BuildImpl buildPackage;

	File outDirectoryFile = null;
	OutputStreamWriter out = null;
	TemplateHandler parser;
	/**
	 * It starts empty, so the lookup list loops do nothing until initDeployableRules has run, and
	 * a stub build never runs them.
	 */
	List<LookupList> deployableLookupLists = Collections.emptyList();

	/**
	 * List of parms that, if encountered, will not cause an error, but will
	 * also not result in any substitution being done (i.e., they will be filled
	 * in by other than the Builder.)
	 */
	private final static java.util.Set PARMS_TO_IGNORE = new HashSet(
			Arrays.asList(new String[] {"estimateid", "estimatetable", "interestingruleids", "interestingversions",
				"userversions", "authversions", "queueversions",
				"transactiontablenames", "msgtransactionids", "transactionacronyms",
				"obscount", "startdate", "enddate", "accountprefix", "whereclause",
				"multiorgnodekeys", "estimation_no_recontact_days", "estimation_dampen_firings", 
	        	"estimation_report_per_rule", "estimation_report_per_fraud_type", "estimation_report_redistributable_alerts",
	        	"estimation_report_total_counts", "debugflag", "estimation_requested_per_key_types",
	        	"estimation_pipe_results_to_summary", "estimation_meh_in_memory",
	        	"estimation_sort_in_sas", "estimation_sample", "usesimulatedmehind", "uvvariablesofinterest",
	        	"usetransactionfiredbits", "buildnumsofinterest", "daterangetable", "clientinputvariablesofinterest",
	        	"uvget_stmts", "uvdef_stmts", "uvexdef_stmts", "uvextract_stmts",
	        	"estimation_max_fired_transactions", "startprimingdate", "estimation_archive_rules"}));

	/**
	 * Format for the date when written to the log file.
	 */
	private final SimpleDateFormat dt = new SimpleDateFormat(ResourceFactory.getString(RF_CLASS,"logDatePattern"));

	/**
	 * Name of the directory where previous deployment files are saved.
	 */
	final static String ARCHIVE_DIR = "Archive";
	
	/**
	 * Name of the directory where Message API files are saved.
	 */
	private static final String MESSAGE_API_DIR = "MessageAPI";
	
	/**
	 * This is filled by build() and read by ClientAPIBuilder through
	 * getUpdatedClientSegmentAcronyms. It stays null when no non-"V" client segment changed.
	 */
	public Map<String,List<Map<String,Object>>> updatedClientSegmentAcronyms;
    
    public DeploymentBuilder() throws ServiceException {
    }
    
	public static boolean stubFileExists(String outputDirectory, String systemOfRecordID) {
		String stubRulesFilename = getStubFilename("A");
		return new File(new File(outputDirectory), stubRulesFilename).exists();
	}

	/**
	 * Get the standard name of the stub file.
	 * 
	 * @return the filename.
	 */
	private static String getStubFilename(String systemOfRecordID) {
		// A key of "ABC" gives "ABC_no_rules.sas".
		return systemOfRecordID + "_no_rules.sas";
	}

    /**
     * Builds the deployment .sas file using the template file as a
     * guide for segments to output. The name of the template and the target
     * directory are passed in.
     * 
     * @param templateName - Name of the template file.
     * @param targetDirectory - Name of the directory to place the output into.
     */
    public BuildImpl build( String templateName, String targetDirectory)
    	throws ServiceException {
		List<ModelScore> usedModels = null;
    	BuildImpl buildPackage = null;
		
		initDeployableRules();
		// The order matters. Deployable rules also fill deployableLookupLists, and the metadata is
		// built for the variable list returned by getVarsToDefineMetadataFor.
		initDeployableVariableMaps(includeAllVariablesEverDeployed(), stubFile, getTenantRootMultiOrgNode().getId());
		initMessageMetadata(getVarsToDefineMetadataFor());
		
		InputStream in = null;
        // Get the output directory
        File outDirectoryFile = null;
        File outArchiveDirFile = null;
        OutputStreamWriter buildLog = null;
		final SimpleDateFormat dateFormatter=new SimpleDateFormat(ResourceFactory.getString(RF_CLASS,"logDatePattern"));
		FileOutputStream outfileStream = null;
		File sasFile = null;
		FileOutputStream logfileStream = null;
		File logFile = null;
		// Get all rule types, used to help lay out the template sections
		RuleTypeImpl[] ruleTypes = (RuleTypeImpl[]) getRulesService()
				.getRuleTypes().toArray( new RuleTypeImpl[0]);
		// get current deployment package name
		String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();
		
		if(deploymentPackageName == null || deploymentPackageName.length() == 0) {
			log.error(ResourceFactory.getFormattedString(RF_CLASS,"noSystemOfRecordID",null));
        	throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS,"noSystemOfRecordID",null));
		}
		
		try 
		{
            // Get the template file
            in = this.getClass().getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName);
            // getResourceAsStream returns null when the template is not on the classpath. The
            // ServiceException thrown then is caught below and wrapped again with the same
            // message.
            if (in == null)
			{
				throw new ServiceException("Unable to find com/ralnoro/finserv/creditfraud/rules/service/templates/"
						+ templateName + " in WAR");
			}
			
			//create main build directory if necessary
            outDirectoryFile = new File(targetDirectory);
			// isDirectory is also false for an existing regular file. In that case mkdirs fails
			// and the build stops with badDeploymentTargetDir.
			if (!outDirectoryFile.isDirectory())
			{
				if (!outDirectoryFile.mkdirs())
	        	{
					// Can not create the output directory. Either they do not
					// have permission to do so or some other error has
					// occurred.
					String msg = ResourceFactory.getFormattedString(RF_CLASS,"badDeploymentTargetDir",targetDirectory);
					log.error(msg);
	        		throw new ServiceException(msg);
	        	}
			}
			
			//create archive build directory if necessary
			String archiveDirName = targetDirectory +File.separator + "Archive";
			outArchiveDirFile = new File(archiveDirName);
            if(!outArchiveDirFile.isDirectory())
            {
            	if (!outArchiveDirFile.mkdirs()) 
            	{
            		// Can not create the output directory. Either they do not
            		// have permission to do so or some other error has occurred.
            		String msg = ResourceFactory.getFormattedString(RF_CLASS,"badDeploymentTargetDir",archiveDirName);
            		log.error(msg);
            		throw new ServiceException(msg);
            	}
			}
            
			// Store this delivery into the database to assign an indentifier
			// to the delivery
			buildPackage = new BuildImpl();
			buildPackage.setCreateTimestamp(new Date());
			if(isStubFile())
			{
				buildPackage.setCreateUser("Example Vendor Inc.");
			}
			else
			{
				buildPackage.setCreateUser(createUser);
			}
			buildPackage.setStatus(ResourceFactory.getString(RF_CLASS,"statusInProgress"));
			buildPackage.setDeleted(false);
			buildPackage.setLockVersion(new Short((short)0));
			buildPackage.setTenantMultiOrgId(tenantRootMultiOrgNode.getId());
			
			if(!stubFile)
			{
				// The id assigned on create is needed by every later step: perishable parms, build
				// models, the filename and BuildItems.
				dao.create("createBuild",buildPackage);
			}
			else
			{
				// A stub build is never stored. It gets id 0, which becomes BUILD_NUMBER in the
				// perishable parms, and the filename does not use it.
				buildPackage.setId(new Integer(0));
			}
			
			Map perishableVariableParms = new HashMap();
			perishableVariableParms.put("build_number",buildPackage.getId());
			perishableVariableParms.put("user", createUser);
			perishableVariableParms.put("segmentMultiOrgId",buildPackage.getTenantMultiOrgId());
			
			Boolean refreshMsgAPIfields = false;	//assume APIs are current 
			if(!stubFile)
			{
				// Build numbers are stamped on perishable and client variables before
				// getDeployed_IOV_Variables runs with the same parms, including this build number.
				dao.updateMultiple("updatePerishableVariableBuildNumbers", perishableVariableParms);
				getRulesService().updateClientVarBuildNumbers(perishableVariableParms);
				
				//Find any variables that have been updated since last build (new vars will show in either
				//model data or read from input).  If found, we should rebuild and deploy updated client APIs.
				List<Map<String,Object>> updatedVars =  dao.getAll("getDeployed_IOV_Variables",
																	perishableVariableParms,
																	ITypeLiteral.MAP_SO.refClass());
				
				Map<Integer,List<Map<String,Object>>> updatedSegmentIds=null;
				// This field survives between calls on the same instance, so it is reset for every
				// non-stub build. A stub build leaves the previous value in place.
				updatedClientSegmentAcronyms = null;
				if(updatedVars != null && !updatedVars.isEmpty())
				{
					refreshMsgAPIfields = true;
					for(Map<String, Object> updatedVar:updatedVars)
					{
						// are we adding variables to an existing segment or to a new segment?
						String segAcronym = (String) updatedVar.get("SEGMENT_ACRONYM");
						String fieldDeleted = (String) updatedVar.get("DELETED_IND");
						
						// Each non-deleted updated field must already have an entry in
						// getFieldMetadata() (filled by initMessageMetadata above), because the
						// BEGIN_BUILD_ID is copied into that entry.
						if(fieldDeleted.equals("0")){
							String fname = (String) updatedVar.get("FIELD_NAME");
							Map fieldMetadata = getFieldMetadata();
							Map fieldDetailInfo = (Map) fieldMetadata.get(fname);
					
							fieldDetailInfo.put("BEGIN_BUILD_ID", updatedVar.get("BEGIN_BUILD_ID"));
						}
						
						// Variables in segments starting with "V" still set refreshMsgAPIfields
						// but go into neither map. A build whose only changes are in "V" segments
						// therefore regenerates the APIs but skips updateClientVariableSegments
						// and the rollback.
						if(!segAcronym.startsWith("V")) // skip v components
						{
							// Both maps are created together on the first qualifying variable, so
							// testing one for null covers the other.
							if(updatedClientSegmentAcronyms==null)
							{
								updatedSegmentIds = new HashMap<Integer,List<Map<String,Object>>>();
								updatedClientSegmentAcronyms = new HashMap<String,List<Map<String,Object>>>();
							}
								
							Integer segId = ((Number) updatedVar.get("SEGMENT_ID")).intValue();
							List<Map<String, Object>> segAcrVars=null;
							List<Map<String, Object>> segIdVars=null;

							if(!updatedClientSegmentAcronyms.containsKey(segAcronym))
							{
								segAcrVars = new ArrayList<Map<String,Object>>();
								updatedClientSegmentAcronyms.put(segAcronym, segAcrVars);
							}
							else
								segAcrVars = updatedClientSegmentAcronyms.get(segAcronym);
							
							if(!updatedSegmentIds.containsKey(segId))
							{
								segIdVars = new ArrayList<Map<String,Object>>();
								updatedSegmentIds.put(segId, segIdVars);
							}
							else
								segIdVars = updatedSegmentIds.get(segId);
							
							segAcrVars.add(updatedVar);
							segIdVars.add(updatedVar);
						}
					}
				}
				// The map stays null when no non-"V" variable was updated.
				buildPackage.setUpdatedClientSegmentMap(updatedSegmentIds);
			}
			
			// find all the models used in this deployment 
			boolean hasPythonModel = false;
			if(!stubFile)
			{
				usedModels = getModelScoreService().getUsedModels(tenantRootMultiOrgNode);
				
				if(usedModels != null && !usedModels.isEmpty())
				{
					List<Map<String,Object>> params = new ArrayList<Map<String,Object>>(usedModels.size());
					for (ModelScore model : usedModels)
					{
						// hasPythonModel decides whether the Python deployment file is written
						// further down.
						if(model.getType() == ModelScore.ModelType.Python)
						{
							hasPythonModel = true;
						}
						Map<String,Object> buildModelMap = new HashMap<String, Object>();
						buildModelMap.put("buildId", buildPackage.getId());
						buildModelMap.put("modelId", model.getId());
						buildModelMap.put("createUser",createUser);
						params.add(buildModelMap);
						
					}
					// One row per used model links it to this build, sent as a single batch.
					dao.updateMultiple("createBuildModels", params);
				}
			}
			/*
			 * If the deployment environment is z/OS, write out the files for 
			 * any instantiated lookup lists.
			 */
			if(getRulesService().getProperty("ose_os_type", "unix").equals("zos"))
	        {
				getLookupListService().deployLookupListContent(deployableLookupLists);
	        }
			
			// since the build was successfully created, open a build log file
			logFile = new File(outDirectoryFile, "build.log");
			// build.log is opened in append mode and deploy() appends to the same file, so it
			// collects every build and deployment.
			logfileStream = new FileOutputStream(logFile,true);
			buildLog = new OutputStreamWriter(logfileStream, "UTF8");
			
            // These must be set before parsing, because hasBeenBuilt, getID and getCreateUser read
            // the build package while the template is parsed.
            setBuildPackage(buildPackage);
            setOutDirectoryFile(outDirectoryFile);
            
            // Read through the template and generate output 
            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setDAO(getDAO());
            codeGenerator.setBuilder(this);
            parser = new TemplateHandler();
            parser.setCodeGenerator(codeGenerator);
            parser.setBuilder(this);
            parser.setRuleTypes(ruleTypes);
            
            // determine file name
            String pattern = "########";
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            
            String deploymentFilename;
            if (stubFile)
            {
            	deploymentFilename = getStubFilename(deploymentPackageName);
            }
            else
            {
            	// "########" has no grouping separator, so build 12345 gives "<key>_12345.sas"
            	// rather than "12,345". removeBuildsOlderThan builds archive names with the same
            	// pattern, so the two must stay in step.
            	deploymentFilename = deploymentPackageName + "_" + myFormatter.format(buildPackage.getId()) + ".sas";
            }
            
			sasFile = new File(outDirectoryFile, deploymentFilename);
			outfileStream = new FileOutputStream(sasFile);
			String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
			// This local writer shadows the out field. The file charset comes from a property, and
			// the trailer written after parsing records which charset was used.
			OutputStreamWriter out = new OutputStreamWriter(outfileStream,javaEncoding);
			parser.parse(in,out);
			out.write("/* Ended encoding " + javaEncoding + " */\n\n");
			out.close();
			// The archive copy is made after close, so it holds the complete file including the
			// encoding trailer.
			File outArchiveFile = new File(outArchiveDirFile, deploymentFilename);
			FileUtils.copyFile(sasFile, outArchiveFile);
			// Segment changes are committed only after the .sas file has been written and
			// archived.
			if(!stubFile && updatedClientSegmentAcronyms != null && !updatedClientSegmentAcronyms.isEmpty())
			{
				dao.update("updateClientVariableSegments", perishableVariableParms);
			}
			
			
			// Update Client Copy Books if any new client variables have been deployed
			// (ex: if we delete a variable from the segment, we should remove it from copybooks)
			if(refreshMsgAPIfields) {
				// MessageAPI is a sibling of the target directory, under its parent, not inside
				// it.
				File deployParent = outDirectoryFile.getParentFile();
				File dir = new File(deployParent, MESSAGE_API_DIR);
				
				// create a MessageAPI subdirectory of the main deployment directory if one does not already exist
				ensureDirectoryExists(dir);
				ensureDirectoryExists(new File(dir, ARCHIVE_DIR));
				
				// create the copybook
				ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(dir);
				clientAPIBuilder.init(this);
				clientAPIBuilder.buildSASAPI();
				clientAPIBuilder.buildCobolCopybook();
				clientAPIBuilder.buildUserAPIPython();
				generateJavaClientLibraryMessageApiAddendumXML(dir);
			}
			
			
			// create and deploy APIs if they do not exist
			File parentDir = outDirectoryFile.getParentFile();
			File apiDir = new File(parentDir, MESSAGE_API_DIR);
			
			// priority #1:  build addendum xml file first if not there
			String msgapiver = getRulesService().getMessageApiVersion();
			// The message API version must have at least 7 characters. The first character is
			// dropped and the next six become three dotted pairs, e.g. "V100203" gives
			// "10.02.03-addendum.xml".
			String apiAddFileName = msgapiver.substring(1, 3) + "."
						+ msgapiver.substring(3, 5) + "."
						+ msgapiver.substring(5, 7) + "-addendum.xml";
			File addFile = new File(apiDir, apiAddFileName);
			Boolean addFileExists = addFile.exists();
			
			// Each of the following artifacts is generated only when its file is missing. An
			// existing file is never overwritten by these steps.
			if(!addFileExists) {
				// create a MessageAPI subdirectory of the main deployment directory if one does not already exist
				ensureDirectoryExists(apiDir);
				ensureDirectoryExists(new File(apiDir, ARCHIVE_DIR));

				generateJavaClientLibraryMessageApiAddendumXML(apiDir);
			}
			
			//priority #2: Client copybook
			String clientCopyFileName = tenantRootMultiOrgNode.getKey().trim() + "_ClientSegments.cpy";
			File clientCopyFile = new File(apiDir, clientCopyFileName);
			Boolean clientCopybookExists = clientCopyFile.exists();
			if(!clientCopybookExists) {
				// create a MessageAPI subdirectory of the main deployment directory if one does not already exist
				ensureDirectoryExists(apiDir);
				ensureDirectoryExists(new File(apiDir, ARCHIVE_DIR));
				
				// create the copybook
				ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(apiDir);
				clientAPIBuilder.init(this);
				clientAPIBuilder.buildCobolCopybook();
			}
			
			// priority #3: API copybook - always take defaults
			File APIcopy = new File(apiDir, "APICopybooks.cpy");
			Boolean APICopybookExists = APIcopy.exists();
			if(!APICopybookExists) {
				// create a MessageAPI subdirectory of the main deployment directory if one does not already exist
				ensureDirectoryExists(apiDir);
				ensureDirectoryExists(new File(apiDir, ARCHIVE_DIR));
				
				// create the copybook
				ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(apiDir);
				clientAPIBuilder.init(this);
				clientAPIBuilder.buildAPICobolCopybook();
			}
			
			// priority #4: User API python - create only if one doesn't yet exist
			File APIPython = new File(apiDir, "messageAPI.py");
			Boolean APIPythonExists = APIPython.exists();
			if(!APIPythonExists) {
				// create a MessageAPI subdirectory of the main deployment directory if one does not already exist
				ensureDirectoryExists(apiDir);
				ensureDirectoryExists(new File(apiDir, ARCHIVE_DIR));
				
				// create the API python
				ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(apiDir);
				clientAPIBuilder.init(this);
				clientAPIBuilder.buildUserAPIPython();
			}
			
			// The .py file is written only for non-stub builds that use at least one Python model.
			// Otherwise any previous <key>.py is deleted, so none is left over.
			if(!stubFile && hasPythonModel) {
				 // determine python file name
				String pythonDeploymentFilename = deploymentPackageName + "_" + myFormatter.format(buildPackage.getId()) + ".py";
				
				File pythonFile = new File(outDirectoryFile, pythonDeploymentFilename);
				outfileStream = new FileOutputStream(pythonFile);
				out = new OutputStreamWriter(outfileStream,javaEncoding);
				out.write("from ose import Deployment\n");
				out.write("from ose import ModelUsage\n\n");
				out.write(deploymentPackageName + "_Deployment = Deployment(\"" + deploymentPackageName + "\", [\n");
				String seperator = "";
				for (ModelScore model : usedModels){
					
					int[] scoreResults = model.getResultIndex();
					
					for(MultiOrgNode node: model.getMultiOrgNodes() )
					{
						if(model.getType() == ModelScore.ModelType.Python)
						{
							// One ModelUsage is written per multi-org node of each Python model,
							// using the model's first result index. The separator is empty for the
							// first entry and "," after it, so there is no trailing comma.
							out.write("    " + seperator + "ModelUsage('" + node.getKey() + "', " + scoreResults[0] + ", '" + model.getModel() + "')" + "\n");
							seperator = ",";
						}
					}
				}
				out.write("])\n");
				out.close();
				outArchiveFile = new File(outArchiveDirFile, pythonDeploymentFilename);
				FileUtils.copyFile(pythonFile, outArchiveFile);
				
				// The existing file is removed first because File.renameTo may fail when the
				// target exists on some platforms.
				File finalFile = new File(outDirectoryFile,deploymentPackageName + ".py");
				// if there's an existing file, delete it
				if(finalFile.exists())
					finalFile.delete();
				
				pythonFile.renameTo(finalFile);
			}
			else
			{
				File finalFile = new File(outDirectoryFile,deploymentPackageName + ".py");
				// if there's an existing file, delete it
				finalFile.delete();
				
			}
			
			// rename to final deployment filename
			if(!stubFile)
			{
				File priorSasFile = new File(outDirectoryFile,deploymentPackageName + ".sas");
				if(priorSasFile.exists())
					priorSasFile.delete();
				sasFile.renameTo(priorSasFile);
			}
			
			// close the log file since successfully created
			String formattedDate = dateFormatter.format(new Date());
			buildLog.write(formattedDate + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedSuccessfully", buildPackage.getId().toString()) + lineEnd);
			addUpdateClientSegmentsToBuildLog(buildLog,buildPackage,formattedDate);
			buildLog.close();
			// Clearing buildLog is the success signal read by the finally block. It has to stay
			// after the success message and the segment log lines.
			buildLog=null;
			logfileStream.close();
			logfileStream=null;
		} 
		catch (ParserConfigurationException e) 
		{
			log.error("Exception while attempting to build new deployment file: ", e);
			throw new ServiceException(e.getMessage(),e);
		} 
		catch (SAXException e) 
		{
			log.error("Exception while attempting to build new deployment file: ", e);
			throw new ServiceException(e.getMessage(),e);
		} 
		catch (FileNotFoundException e) 
		{
			log.error("Exception while attempting to build new deployment file: ", e);
			throw new ServiceException(e.getMessage(),e);
		} 
		catch (UnsupportedEncodingException e) 
		{
			log.error("Exception while attempting to build new deployment file: ", e);
            throw new ServiceException(e.getMessage(),e);
		} 
		catch (IOException e) 
		{
			log.error("Exception while attempting to build new deployment file: ", e);
            throw new ServiceException(e.getMessage(),e);
		}
		catch(Throwable e)
		{
			log.error("Unexpected exception while attempting to build new deployment file: ", e);
			throw new ServiceException(e.getMessage(),e);
		}
		finally
		{
			try
			{
	        	// Record the final build status; if an error occurred, back out
	        	// the client variable begin build ids.
	        	if (buildPackage != null)
	        	{
	        		Map perishableVariableParms = new HashMap();
	        		perishableVariableParms.put("build_number",buildPackage.getId());
	        		perishableVariableParms.put("user", createUser);
	        		perishableVariableParms.put("segmentMultiOrgId",buildPackage.getTenantMultiOrgId());

	                // buildLog is set to null only after the success line has been written and the
	                // log closed, so a log that is still open here means the try block did not
	                // finish. The final status comes from this, not from which exception was
	                // caught.
	                if (buildLog==null)
	                {
	                    buildPackage.setStatus(ResourceFactory.getString(RF_CLASS,"statusCompleted"));
	                }
	                else
	                {
	                    buildPackage.setStatus(ResourceFactory.getString(RF_CLASS,"statusFailed"));
	                    if(updatedClientSegmentAcronyms != null && !updatedClientSegmentAcronyms.isEmpty())
	                    {
		                    try
		                    {
		                    	// This backs out the begin build ids written for this build
		                    	// number. It runs only when non-"V" client segments were updated,
		                    	// the same condition that guards updateClientVariableSegments.
		                    	dao.update("removeBeginBuildIdFromVariables", perishableVariableParms);
		                    }
			                catch (NoRecordsUpdatedException nrue) { }	//expected if no updates
	                        catch (Exception e)
	                        {
	                        	log.error("Exception backing out Client Variable begin build ids after build failure", e);
	                        }
	                    	updatedClientSegmentAcronyms=null;
	                    }
	                }

	                // The id is null when dao.create did not complete. Nothing is stored then, and
	                // stub builds (id 0) are never written back.
	                if (buildPackage.getId() != null)
	                {
				    	Date date = new Date();
				    	buildPackage.setLastUpdateTimestamp(date);
				    	buildPackage.setLastUpdateUser(createUser);
				    
				    	if (!stubFile) 
				    	{
						    if (log.isDebugEnabled()) { log.info("buildPackage=" + buildPackage); };
				    		dao.update("updateBuild", buildPackage);
				    		
					    	// The in-memory lock version is raised only after updateBuild returns,
					    	// so the object keeps the version that matches the stored row.
					    	short lockVersion = (short)(buildPackage.getLockVersion().shortValue() + 1);
					    	buildPackage.setLockVersion(new Short(lockVersion));
				    	}
	                }
	        	}

	        	// The log is opened only after buildPackage exists, so buildPackage.getId() can be
	        	// read here whenever buildLog is non-null. For a failed non-stub build the id may
	        	// be null if createBuild never ran.
	        	if (buildLog!=null) // the log is still open only if a problem occurred
	        	{
	                log.error("0 " + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors", buildPackage.getId()));
					buildLog.write( dateFormatter.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors", buildPackage.getId().toString()) + lineEnd);
					buildLog.close();
					logfileStream.close();
	        	}
			}
			catch(Throwable e)
			{
				log.error("Exception in finally block while attempting to build new deployment file: " + e.getMessage());
				e.printStackTrace();

				// An exception thrown here replaces any ServiceException already propagating from
				// the try block, and only its message is kept.
				throw new ServiceException(e.getMessage());
			}
		}
		return buildPackage;
    }
           
    /**
     * This does nothing when the path exists, even as a regular file. mkdirs also creates missing
     * parents.
     */
    private void ensureDirectoryExists(File dir) throws ServiceException {
		if(!dir.exists()) {
			if(!dir.mkdirs()){
				String msg = "Can't create directory " + dir.getAbsolutePath();
				log.error(msg);
				throw new ServiceException(msg);
			}
		}
    }
    
    private void generateJavaClientLibraryMessageApiAddendumXML(File dir) 
    										throws ServiceException {
		// create the xml addendum
		// invoke the api tools, passing in the updated xml
		SorMessageApiReader reader = new SorMessageApiReader() {
			@Override
			protected Connection connect() {
				return ((IbatisBaseDAO) DeploymentBuilder.this.dao)
						.getSqlSession().getConnection();
			}

			@Override
			protected void close(Connection cnxn) {
				// ignoring the close request because the DAO will handle that
			}
		};
				
		try {
			MessageApiXmlGenerator generator = new MessageApiXmlGenerator(
					reader) {
				@Override
				protected Logger constructLogger() {
					return Logger.getLogger(getClass());
				}

				// Checked exceptions from argument parsing or generation are wrapped as
				// RuntimeException. The catch below turns them into a ServiceException.
				@Override
				public void run() {
					try {
						parseArguments();
						run0();
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};

			// this is a fixup/lite message API expansions
			generator.setOutputDirectory(dir);
			generator.setAddendum(true);
			generator.setLite(true);
			generator.setFixup(true);
			generator.run();
		} catch (Exception e) {
			String msg = "An error occurred generating the Java client library message API addendum.";
			log.error(msg, e);
			throw new ServiceException(msg, e);
		}
    }
    
    /**
     * Only segments whose acronym starts with "I" or "O" are logged. DELETED_IND "1" is logged as
     * a removal and anything else as an addition. Write failures are ignored, so the build status
     * does not depend on these lines.
     */
    private void addUpdateClientSegmentsToBuildLog(OutputStreamWriter buildLog, BuildImpl buildPackage, String formattedDate) 
    {
    	Map<String,List<Map<String,Object>>> updatedSegs = updatedClientSegmentAcronyms;
    	if(updatedSegs == null) 
    	{
    		return;
    	}

		try
		{
	    	for(String segmentAcronym:updatedSegs.keySet())
	    	{
				for(Map<String,Object> updatedField:updatedSegs.get(segmentAcronym))
				{
					String segAcronym = (String) updatedField.get("SEGMENT_ACRONYM");
					if(!segAcronym.startsWith("I") && !segAcronym.startsWith("O"))
						continue; //only input and output segments are logged
					
					String fieldName = (String) updatedField.get("FIELD_BUSINESSNAME");
					String segName = (String) updatedField.get("SEGMENT_DESC");
					if("1".equals(updatedField.get("DELETED_IND")))  //field was deleted, not added
					{
			    		buildLog.write(formattedDate + 
			    				"\t\t" + ResourceFactory.getFormattedString(RF_CLASS,
			    				"buildCompletedFieldRemoved",
			    				new String[]{segName,segmentAcronym,fieldName}) + lineEnd);
					}
					else
					{
			    		buildLog.write(formattedDate + 
			    				"\t\t" + ResourceFactory.getFormattedString(RF_CLASS,
			    				"buildCompletedFieldAdded",
			    				new String[]{segName,segmentAcronym,fieldName}) + lineEnd);
					}
				}
	    	}
		}
		catch (IOException e) 
		{
		}    
    }
    
    public void removeBuildsOlderThan(String targetDirectory, List<Map<String, Object>> expiredBuildIds) throws ServiceException {
    	// Open the archive directory
    	String archiveTargetDir = targetDirectory + File.separator + ARCHIVE_DIR;
    	File targetDirectoryFile = new File(archiveTargetDir);
    	if(!targetDirectoryFile.isDirectory())
    	{
    		String msg = ResourceFactory.getFormattedString(RF_CLASS,"missingDeploymentTargetDir",archiveTargetDir);
			log.error(msg);
			throw new ServiceException(msg);
    	}
    	
    	String systemOfRecordID = getRulesService().getSystemOfRecordID();
		if(systemOfRecordID == null || systemOfRecordID.length() == 0) {
			log.error(ResourceFactory.getFormattedString(RF_CLASS,"noSystemOfRecordID",null));
        	throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS,"noSystemOfRecordID",null));
		}
    	
    	// Delete the build files from the archive directory
		Set successfullyDeletedBuildFile = new HashSet();
    	for(Iterator it = expiredBuildIds.iterator(); it.hasNext();) {
    		Map<String, Object> buildInfo = (Map<String, Object>) it.next();
    		Integer buildId = (Integer) buildInfo.get("id");
    		String tenant = (String) buildInfo.get("tenantId");
    		// Every id passed in is logically deleted, whether or not its archive file was found
    		// or removed.
    		successfullyDeletedBuildFile.add(buildId);
    		
    		// format the build id without grouping separators
			String pattern = "########";
			DecimalFormat myFormatter = new DecimalFormat(pattern);
			// The name must match the one build() writes: trimmed tenant key, "_", the id without
			// grouping, ".sas".
			String deploymentFilename = tenant.trim() + "_" + myFormatter.format(buildId.intValue()) + ".sas";
			File expiredFile = new File(targetDirectoryFile, deploymentFilename);
			
			if(expiredFile.exists()) {
				if(!expiredFile.delete()) {
					log.warn("Unable to delete build: " + deploymentFilename);
				}
			}
			else {
				log.warn("Unable to find build: " + deploymentFilename);
			}
    	}
    	
    	if(!successfullyDeletedBuildFile.isEmpty()) {
	    	HashMap<String, Object> logicallyDeleteParams = new HashMap<String, Object>();
	    	logicallyDeleteParams.put("buildIds", successfullyDeletedBuildFile);
	    	// A build may have no items, so an empty update is tolerated here.
	    	// logicallyDeleteBuilds must still update at least one row.
	    	try{
	    		dao.update("logicallyDeleteBuildItems", logicallyDeleteParams);
	    	}
	    	catch (NoRecordsUpdatedException e) { }
	    	dao.update("logicallyDeleteBuilds", logicallyDeleteParams);
    	}
    }

	/**
	 * Executes a shell command that actually deploys the packages that was built.
	 * 
	 * @param targetDirectory Directory holding the build log and the archive.
	 * @param postBuildCmd Command line to be run, split on blanks.
	 * @param messages Receives the output of the command, one line per newline.
	 * 
	 */
	public void deploy(String targetDirectory, String postBuildCmd, StringWriter messages) throws ServiceException
	{
		OutputStreamWriter deploymentLog = null;
		FileOutputStream logfileStream = null;
		File logFile = null;
		File outDirectoryFile = null;
		File outArchiveDirFile = null;

		// Arguments are split on single blanks with no quoting, so no argument can contain a
		// space. A blank command returns before the log is touched.
		String[] cmd = StringUtil.splitAndTrim(postBuildCmd, ' ');
		
		if(cmd.length == 0) {
			return;
		}
		
		if(log.isDebugEnabled())
		{
			log.debug("Executing: ");
			for(int ii = 0;ii<cmd.length;ii++)
			{
				log.debug(cmd[ii]);
			}
		}
		
		// Get the output directory
		outDirectoryFile = new File(targetDirectory);
		String outArchiveDirFileName = targetDirectory + File.separator + "Archive";
		outArchiveDirFile = new File(outArchiveDirFileName);
		if (!outDirectoryFile.isDirectory()) {
			if (!outDirectoryFile.mkdirs()) {
				// Can not create the output directory. Either they do not have
				// permission to do so or some other error has occurred.
				String msg = ResourceFactory.getFormattedString(RF_CLASS,"badDeploymentTargetDir",targetDirectory);
				log.error(msg);
				throw new ServiceException(msg);
			}
		}
		if (!outArchiveDirFile.isDirectory())
        {
        	if (!outArchiveDirFile.mkdirs()) 
        	{
        		// Can not create the output directory. Either they do not
        		// have permission to do so or some other error has occurred.
        		String msg = ResourceFactory.getFormattedString(RF_CLASS,"badDeploymentTargetDir",outArchiveDirFileName);
        		log.error(msg);
        		throw new ServiceException(msg);
        	}
		}
		
		try {
			// open the build log file
			logFile = new File(outDirectoryFile, "build.log");
			logfileStream = new FileOutputStream(logFile, true);
			deploymentLog = new OutputStreamWriter(logfileStream, "UTF8");
			log.info("Opened Log file " + logFile.getAbsolutePath());
			deploymentLog.write( dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentStarted") + lineEnd);
			
			// A local buffer is used when the caller passes none, so the command output is still
			// available for the failure exception.
			if(messages == null) {
				messages = new StringWriter();
			}
			
			class execStreamHandler extends Thread {
				Writer log;
				InputStream is;
				String type;
				Writer messages;
				
				public execStreamHandler(InputStream is, String type, Writer log, Writer messages)
				{
					this.is = is;
					this.type = type;
					this.log = log;
					this.messages = messages;
				}
				
				@Override
				public void run() {
				
					try {
						// Prepare to receive messages
						InputStreamReader isr = null;
						BufferedReader br = null;
						isr = new InputStreamReader(is);
						br = new BufferedReader(isr);
						String line = null;
						// Buffer message received
						while ((line = br.readLine()) != null)
						{
							// The stream is decoded with the platform default charset. Lines from
							// stdout and stderr can interleave in the log and in messages.
							System.out.println(line);
							if(messages != null) {
								messages.write(line + lineEnd);
							}
							if(log != null) {
								log.write(type + ">" + line + lineEnd);
							}
						}
					} catch (Throwable e) {
						System.err.println("DeploymentBuilder: Unexpected exception while running build log accessor thread: " +
												e.getMessage());
						e.printStackTrace();
					}
				}
			}
			
			List<String> cmdList = new ArrayList<String>(Arrays.asList(cmd));
			ProcessBuilder pb = new ProcessBuilder(cmdList);
			Process proc = pb.start();
			
			
			execStreamHandler errorThread = new execStreamHandler(proc.getErrorStream(),
																   "ERROR",
																   deploymentLog,
																   messages);
			execStreamHandler outputThread = new execStreamHandler(proc.getInputStream(),
																   "OUTPUT",
																   deploymentLog,
																   messages);
			// Both pipes are drained on their own threads before waitFor, so the child cannot
			// block on a full output buffer.
			errorThread.start();
			outputThread.start();
			
			// Wait for the execute to complete
			int exitVal = proc.waitFor();
			if(log.isDebugEnabled())
			{
				log.debug("ExitValue: " + exitVal);
			}
			
			// The readers are joined after exit, so all output reaches the log before it is
			// closed.
			if(outputThread.isAlive())
			{
				outputThread.join();
			}
			if(errorThread.isAlive())
			{
				errorThread.join();
			}

			// Set the post build command to the exit status
			if (exitVal != 0) {
				log.error("1 " +
						ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date()));
				// Exit status is an error, close the file for later error
				// reporting
				deploymentLog.write(dt.format(new Date())
						+ ResourceFactory.getFormattedString(RF_CLASS,
								"deploymentCompletedWithErrors",
								new Date().toString()) + lineEnd);
			} else {
				deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentCompletedSuccessfully") + lineEnd);
			}
			// The log is closed and nulled before a non-zero exit is reported, so the finally
			// block does not add a second error line. The outer catch rewraps the exception but
			// keeps the captured output as its message.
			deploymentLog.close();
			deploymentLog = null;
			logfileStream.close();
			logfileStream = null;
			
			// Leave after closing the log if the post processing tool was not
			// successful
			if (exitVal != 0) {
				// Throw the messages we captured along the way so the UI can present this
				// to the admin to take corrective action on whatever passed on the post build
				// command
				throw new ServiceException(messages.getBuffer()
						.toString());
			}
		} catch (Throwable e) {
			log
					.error("Unexpected exception creating build log file: "
							+ e.getMessage());
			throw new ServiceException(e.getMessage());
		} finally {
			try {
				if (deploymentLog != null) {
					log
							.error("2 " +
									ResourceFactory.getFormattedString(
											RF_CLASS,
											"deploymentCompletedWithErrors",
											new Date()));
					deploymentLog
							.write(dt.format(new Date())
									+ ResourceFactory
											.getFormattedString(RF_CLASS,
													"deploymentCompletedWithErrors",
													new Date().toString())
									+ lineEnd);
					deploymentLog.close();
					logfileStream.close();
				}
			} catch (Throwable e) {
				log
						.error("Unexpected exception in finally block from creating build log file: "
								+ e.getMessage());
				throw new ServiceException(e.getMessage());
			}
		}
	}
	
    /**
     * Returns the running build package instance.
     * 
     * @return
     */
    public BuildImpl getBuildPackage()
    {
        return buildPackage;
    }

    /**
     * Attach an output writer to the object
     * 
     * @param out
     */
    public void setOutputStream( OutputStreamWriter out )
    {
        this.out = out;
    }
    
    /**
     * Sets the associated build
     * 
     * @param buildPackage
     */
    public void setBuildPackage(BuildImpl buildPackage)
    {
        this.buildPackage = buildPackage;
    }
    
    /**
     * Sets the output directory to write the .sas file to.
     * 
     * @param outDirectoryFile
     */
    public void setOutDirectoryFile(File outDirectoryFile)
    {
        this.outDirectoryFile = outDirectoryFile;
    }

    
	/***************************************************************************
	 * Called when a rule has been written to the .sas file. Delivery's remember
	 * exactly which rules were built into them, so when they are deployed to
	 * the scoring engine, it is possible to determine exactly what CAN run in
	 * it.
	 * 
	 **************************************************************************/
	@Override
	public void hasBeenBuilt(RuleItem rule)
	{
		List buildContents = getBuildPackage().getBuildContents();

		BuildItem buildItem = new BuildItem();
		buildItem.setRule(rule);
		buildItem.setBuildId(getBuildPackage().getId());
		buildItem.setCreateTimestamp(getBuildPackage().getCreateTimestamp());
		buildItem.setCreateUser(getBuildPackage().getCreateUser());
		buildItem.setRuleState(rule.getWorkflow().getState());
		// The execution order is the list size before the add, so it is 0-based in the order the
		// parser reports rules. The third rule built gets 2.
		buildItem.setExecutionOrder(buildContents.size());
		// get the correct slot for the buildItem from the tenant context
	    Map<Integer,RuleFiredSlotImpl> slots = rule.getRuleFiredSlotsByTenantMultiOrgId();
		Integer tenantMultiOrgId = getBuildPackage().getTenantMultiOrgId();
		// The rule must have a fired slot for this build's tenant multi-org id, otherwise get
		// returns null.
		Integer slot = slots.get(tenantMultiOrgId).getId();
		buildItem.setRuleSlotId(slot);
		buildItem.setBusinessUnitId(rule.getBusinessUnitId());
		
		buildContents.add(buildItem);

		// Each BuildItem is stored as soon as its rule is written, not in a batch at the end.
		dao.update("createBuildPackage", buildItem);
	}

	protected void initDeployableRules() throws ServiceException
	{
		// This is initialized once per instance. A stub gets an empty rule map, and
		// deployableLookupLists stays empty.
		if (deployableRules == null)
		{
			List<Integer> lookupListIds = new ArrayList<Integer>();
			deployableRules = new HashMap();
			if (stubFile)
			{
				return;
			}
			
			Collection ruleTypes = getRulesService().getRuleTypes();
			for (Iterator it = ruleTypes.iterator(); it.hasNext();)
			{
				RuleType ruleType = (RuleType) it.next();
				boolean deployTestingRules = Boolean.valueOf(
						getRulesService().getProperty("deploy_testing_rules_ind"))
						.booleanValue();
				List testingRules = deployTestingRules? new ArrayList() : null;

				List productionRules = new ArrayList();
				getRuleRepositoryService().getRulesInExecutionOrder(ruleType, 
						productionRules, testingRules, getTenantRootMultiOrgNode().getKey());
				
				// Testing rules are appended after the production rules of the same type, so they
				// run later in the deployment.
				if (deployTestingRules)
				{
					productionRules.addAll(testingRules);
				}
				deployableRules.put(ruleType.getId(), productionRules);
				/*
				 * At this point we must collect all used lookuplists
				 * 
				 * That is all lookup lists that are used by rules in this deployment 
				 * but we need only their Ids
				 */
				
				for(RuleItem rule : (List<RuleItem>)productionRules)
				{
					for(Integer lookupListId: rule.getUsedLookupLists())
					{
						// Lookup list ids are deduplicated but keep the order in which they were
						// first seen.
						if(!lookupListIds.contains(lookupListId))
						{
							lookupListIds.add(lookupListId);
						}
					}
				}
			}
			deployableLookupLists = getLookupListService().getLookupLists(lookupListIds);
		}
	}

	/**
	 * Returns the user who created the deployment.
	 */
	@Override
	public String getCreateUser() {
		return getBuildPackage().getCreateUser();
	}

    /**
     * Returns the build's id. Used to identify the build to the parser.
     * 
     * @return Build id.
     */
    @Override
    public Integer getID()
    {
        return getBuildPackage().getId();
    }
    
    @Override
    public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms() {
    	return updatedClientSegmentAcronyms;
    }
    
    @Override
    public Date getCreateTimestamp() {
        return getBuildPackage().getCreateTimestamp();
    }

	private boolean includeAllVariablesEverDeployed()
	{
		return true;
	}

	@Override
	public Map<String,Set<String>> getCombinedComponentFieldValues() throws ServiceException
	{
		return new HashMap<String, Set<String>>();
	}

	@Override
	public List getVarsToReadFromInput() throws ServiceException
	{
		return new ArrayList();
	}

	@Override
	public List getAdditionalVarsToPass() throws ServiceException
	{
		return new ArrayList();
	}
	
	@Override
	public List getAdditionalVarsToArchive() throws ServiceException
	{
		return new ArrayList();
	}

	public List getVarsToDefineMetadataFor() throws ServiceException
	{
		/*
		 * Return a superset of the vars the client might need metadata for.  Makes allowances
		 * for reducing some of the maximal set.
		 */
		List<Map<String,Object>> headers = getRulesService().getDefinedFields(new String[] { "v##","i##","o##" });
		Set names = new HashSet();
		
		/*
		 * Vars defined and used show up...
		 */
		Collection vars = getDeployableUserVariables(includeAllVariablesEverDeployed()).values();
	
		for (Object element : vars){
			String name =  ((SystemVariable) element).getFieldName();
			names.add(name);
			for (Map<String,Object> headerVar:headers) {
				// Every name must have at least 3 characters. Each user variable's 3-character
				// prefix is combined with each header field after its own first 3 characters, e.g.
				// "abc_x" with "i##_len" adds "abc_len".
				names.add(name.substring(0,3) + ((String)headerVar.get("fieldName")).substring(3));
			}
		}
		
		if(log.isDebugEnabled()) {
			log.info("Used user vars+headers: " + names);
		}
	
		/*
		* Add required system vars
		*/
		Iterator it = getRulesService().getDefinedFields(Arrays.asList(TEMPLATE_PREFIXES),false).iterator();
		while (it.hasNext())
		{
			Map row = (Map) it.next();
			String name=(String) row.get("fieldName");
			if (RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches())
			{
				continue; // rule item variable
			}
			names.add(name);
		}
		
		if(log.isDebugEnabled()) {
			log.info("System vars: " + names);
		}
	
		/*
		 * Add Vital fields to read in
		 */
		names.addAll(Arrays.asList(getVitalFieldsToRead()));
		if(log.isDebugEnabled()) {
			log.info("Vital vars: " + names);
		}
		
		/*
		 * Add in key vars
		 */
	    List segments = getDeployableUserSegments(includeAllVariablesEverDeployed());
	    for (Iterator segmentIt = segments.iterator(); segmentIt.hasNext();)
	    {
	        UserSegment seg = (UserSegment) segmentIt.next();
	        List<String> keyNames = seg.getSegmentKeyFieldNames();
	        names.addAll(keyNames);
	    }
		if(log.isDebugEnabled()) {
			log.info("Key vars: " + names);
		}

		/*
		 * Remove the model data pseudo vars...
		 */
		List survivors = new ArrayList();
		it = names.iterator();
		while (it.hasNext()){
			String name = (String)it.next();
			// Names without "_model_data", or beginning with it, are kept. Every name, kept or
			// not, also adds its prefix plus "_seg_id_version" to the list, which is not
			// deduplicated.
			if (name.indexOf("_model_data") <= 0){
				survivors.add(name);
			}
			survivors.add(name.substring(0,3) + "_seg_id_version");
		}
		if(log.isDebugEnabled()) {
			log.info("Surviving vars: " + survivors);
		}
		
		return survivors;
	}
	
	@Override
	public List getParmValues(String parmType) throws ServiceException
	{
		List valueList = new ArrayList();

		// Parm names are trimmed and matched case-insensitively. Names in PARMS_TO_IGNORE return
		// an empty list, and any other unknown name throws.
		parmType = parmType.trim();
		if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS"))
		{
			valueList
	                .add(getRulesService().getPerishableVariableArrayDeclarations(getDeployableUserVariables(includeAllVariablesEverDeployed()),
	                		false,getID(),tenantRootMultiOrgNode.getKey().trim()));
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING"))
		{
			valueList =  getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME,false,
						includeAllVariablesEverDeployed());
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING"))
		{
			valueList =  getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT,false,
						includeAllVariablesEverDeployed());
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING"))
		{
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME,false,
						includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING"))
		{
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT,false,
						includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING"))
		{
			valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES"))
		{
			valueList.add("0");
		}
		else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS"))
		{
			// A stub build contributes no lookup list lines, and the empty list is returned.
			if(!stubFile) {
				valueList.add(getLookupListService().getLookupListDefinitionDataLines(
						!Boolean.valueOf(
								getRulesService().getProperty("deploy_testing_rules_ind")).booleanValue(),     //exclude testing lookuplists if not excluding rules
						false,                                                                                  //never exclude implicit lookuplists
						null, 																				    //No filter on  LookupListIds
						deployableRules));
			}
		}
		else if(parmType.equalsIgnoreCase("FIELDSDICTIONARY"))
        {
            valueList.addAll(getMessageApiDictionary("field", false));
        }
        else if(parmType.equalsIgnoreCase("SEGMENTSDICTIONARY"))
        {
            valueList.addAll(getMessageApiDictionary("segment",false));
        }
        else if(parmType.equalsIgnoreCase("DISPLAYFORMATS"))
        {
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        }
		else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count"))
		{
			valueList.add(Integer.valueOf(375));
		}
		else if(!PARMS_TO_IGNORE.contains(parmType.toLowerCase()))
		{
			throw new ServiceException(
			        "Unrecognized parmType for DeploymentBuilder: " + parmType);
		}

		return valueList;
	}

	/**
	 * Service method to return a List of data lines that can be filed into an
	 * API dictionary for the specific Lookup List elements derived from this list.
	 * Lookup lists stored in the file system are skipped.
	 * 
	 * @param
	 * dictionaryType - "FIELDS" or "SEGMENTS"
	 * @return
	 * List<String> of lines to be filed into the API dictionary as METADATA entries.
	 * @throws ServiceException
	 */
	protected List<String> getLookupListMessageApiDictionary(String dictionaryType) throws ServiceException {
		// Only "FIELDS" and "SEGMENTS" produce lines; any other type returns an empty list. Lookup
		// lists kept on the file system are skipped in both cases.
		if (dictionaryType.equalsIgnoreCase("FIELDS")) {
	
			List<String> fieldsDictionary = new ArrayList<String>();
			
			/*
			 * Prepare for table driven specification of the IOV metadata values for the field
			 * by getting the IOV record for segment lxx
			 */
			String morg = getRulesService().getSystemOfRecordID();
			String[] lsegments = {"l##"};
			List<Map<String,Object>> templateFieldMetadata = getRulesService().getDefinedFields(lsegments); 
			for (LookupList lookupList : deployableLookupLists) {
				if (lookupList.getStorageType()== LookupList.LookupListStorageType.FILESYSTEM) {
					continue;
				}
				String contentId = morg + "_" + lookupList.getId();
				int startPos = 0;
				for (Map<String, Object> fieldInfo : templateFieldMetadata) {
					String fieldname = ((String) fieldInfo.get("fieldName")).replaceFirst("##","00");
					Integer fieldLength = (Integer) fieldInfo.get("fieldLength");
					String segment_acronym = "L00";
					// passing in "C" for an indictor that contentrelated (as opposed to header-related)
					String line = getFieldMetadataLine("C",
									segment_acronym,
									fieldname,
									contentId,
									fieldInfo.get("fieldStartingPos"),
									fieldLength,
									fieldInfo.get("variableType"),
									fieldInfo.get("sasFormat"),
									fieldInfo.get("sasInformat"),
									fieldInfo.get("maskingOption"),
									fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
					// Header lines take their start from the template, but startPos adds up their
					// lengths so the columns follow them. Headers of 10 and 4 bytes put the first
					// column at 14, and an 8-byte column moves the next one to 22.
					startPos += fieldLength.intValue();
					fieldsDictionary.add(line);
				}
				int key_index = 1;
				int data_index = 1;
				for (LookupListColumn column : lookupList.getColumns()) {
					// Key and data columns are counted separately from 1, e.g. key, data, key
					// gives KEY_1, DAT_1, KEY_2.
					String fieldname = "LUP_" + contentId + (column.isKey() ? "_KEY_":"_DAT_") + (column.isKey() ? key_index : data_index);
					String segment_acronym = "L00";
					String informat = column.getSasInformat();
					if (StringUtils.isEmpty(informat)) {
						if (column.getDataType()==LookupListColumn.LookupListColumnDataType.CHARACTER) {
							informat = "$char";
						}
						else {
							informat = "";
						}
					}
					// Defaults take the byte size and a dot, e.g. an 8-byte character column gets
					// "$char8.", and a numeric one gets informat "8." and format "Z8.".
					informat += column.getByteSize() + ".";
					String format = column.getSasFormat();
					if (StringUtils.isEmpty(format)) {
						if (column.getDataType()==LookupListColumn.LookupListColumnDataType.CHARACTER) {
							format = "$char";
						}
						else {
							format = "Z";
						}
					}
					format += column.getByteSize() + ".";
					String line = getFieldMetadataLine("C",
							segment_acronym,
							fieldname.toLowerCase(),
							contentId,
							startPos,
							column.getByteSize(),
							column.getDataType().toString().toLowerCase().trim(),
							format,
							informat,
							null,
							null);
					fieldsDictionary.add(line);
					startPos +=column.getByteSize();
					if (column.isKey()) {
						key_index++;
					}
					else {
						data_index++;
					}
				}
			}
			return fieldsDictionary;
		}
		else if (dictionaryType.equalsIgnoreCase("SEGMENTS")) {
			List segmentsDictionary = new ArrayList();
	
			// for each deployable lookup list...
			
			/*
			 * Template ID's handle all segments, and field names inside them, that we make
			 * name space entries for.  Prepare to extract in a table driven fashion here, by
			 * fetching for the lxx prefix.
			 */
			String[] lxxPrefix = {"l##"};
			List<Map<String, Object>> templateSegmentMetadata = 
				getRulesService().getDefinedSegments(lxxPrefix); 
			// Only the first template segment row is used, so at least one "l##" segment must be
			// defined.
			Map<String,Object> segmentInfo = templateSegmentMetadata.get(0);

			String morg = getRulesService().getSystemOfRecordID();
			for (LookupList lookupList : deployableLookupLists) {
				if (lookupList.getStorageType()== LookupList.LookupListStorageType.FILESYSTEM) {
					continue;
				}
				String segAcronym = ((String) segmentInfo.get("SEGMENT_ACRONYM")).replace("##", "00");
				String segIdVer = ((String) segmentInfo.get("SEGMENT_ID_VERSION")).replace("##", "00");
				Object sortOrder = segmentInfo.get("SEGMENT_SORT_ORDER");
				String segPrefix = ".";
				String segmentKeyFieldNames = null;
				Integer variableDataLength = 0;
				for (LookupListColumn column : lookupList.getColumns()) {
					variableDataLength += column.getByteSize();
				}

				// segment length is the template length plus the summed data lengths
				Integer segLen = Integer.valueOf(("" + segmentInfo.get("SEGMENT_LENGTH")).trim()) + variableDataLength; 
				/*
				 * Fetch the length of the segment header for lookup list segments.
				 */
				Map<String,Integer> segmentHeaderSizes = getRulesService().getSegmentHeaderSizes();
				// This is null when the header sizes have no "L##" entry.
				Integer staticLength = segmentHeaderSizes.get("L##");

				Object uscIoType = segmentInfo.get("SEGMENT_USC_IO_TYPE");
				Object oseIoType = segmentInfo.get("SEGMENT_OSE_IO_TYPE");
				String contentId = morg + "_" + lookupList.getId();
				String line = getSegmentMetadataLine("C",
						contentId,
						segAcronym,
						segPrefix,
						segIdVer,
						segLen,
						uscIoType,
						oseIoType,
						sortOrder,
						staticLength,
						segmentKeyFieldNames);
				segmentsDictionary.add(line);
			}
			return segmentsDictionary;
		}

		return new ArrayList<String>();
	}
	
	/**
	 * Service method to return a List of data lines that can be filed into an
	 * API dictionary, including the entries for the deployable lookup lists.
	 * 
	 * @param
	 * dictionaryType - the dictionary type
	 * @return
	 * List<String> of lines to be filed into the API dictionary as METADATA entries.
	 * @throws ServiceException
	 */
	@Override
	public List getMessageApiDictionary(String dictionaryType) throws ServiceException 
	{
		List dictionary = getMessageApiDictionary(dictionaryType, false);
		dictionary.addAll(getLookupListMessageApiDictionary(dictionaryType));
		return dictionary;
	}
	
	/**
	 * Service method to return a List of data lines that can be filed into the
	 * MULTIORGSTRUCTURE section of the API dictionary. For a stub file a
	 * single global root node is used.
	 * 
	 * @return
	 * List<String> of lines to be filed into the MULTIORGSTRUCTURE section
	 * of the API dictionary, or null if the hierarchy could not be read.
	 * 		
	 * @throws ServiceException
	 */
	@Override
	public List getMultiOrgDictionary()
			throws ServiceException {
		try
		{
			MultiOrgNode root;
			
			// A stub build uses a fixed root node instead of reading the hierarchy.
			if(isStubFile())
			{
				root = new MultiOrgNode();
				root.setId(1);
				root.setName("GLOBAL");
				root.setLabel("Global");
				root.setVersion(3);
			}
			else
			{
				root = getMultiOrgService().getMultiOrgHierarchyRoot();
			}
			return getMultiOrgDictionary(root);
		}
		catch(OptimisticLockException e)
		{
			// On an optimistic lock failure the stack trace is printed and null is returned
			// instead of a dictionary.
			e.printStackTrace();
		}
		return null;
	}
}
