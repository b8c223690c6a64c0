package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintains lookup lists: definitions in the database through _dao, contents files in the web
 * application directory, mirrored to the loader location by an external script.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Until this is set, the internal loader script is copied on first use even if a copy already
	 * exists. A stale copy is therefore overwritten once per instance.
	 */
	private boolean lookupListLoaderScriptLoaded=false;

	// Constants definintions
	public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
	/**
	 * SAS names start with a lower-case letter or underscore and have at most 32 characters before
	 * ".sas7bdat"; "Rates.sas7bdat" does not match. The CSV pattern above allows 1 to 60 letters,
	 * digits, dots, underscores, hyphens or spaces before ".csv".
	 */
	public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
	/**
	 * This decides the slash conversion, whether the script is .sh or .bat, and the "sh " prefix.
	 */
	private static final String FILESEP = System.getProperty("file.separator");

	/**
	 * Returns the number of milliseconds since 00:00:00 Jan 1 1970 GMT
	 */
	private Long getLookupListContentsLastModifiedTimestamp(String inds, String engine) throws ServiceException
	{
		// Stays null when the file is missing, so callers must handle null.
		Long refreshDateUtcMillis = null;
		String inputName = getLookupListLocationWeb(engine) + addSasExtension(inds);
		//Replace all forward or back slashes as necessary according to what the desired separator is:
		if (FILESEP.equals("\\")) inputName = inputName.replaceAll("/","\\\\"); // Changes '/' to '\' for Windows
		else inputName = inputName.replaceAll("\\\\","/"); // Change '\' to '/' for UNIX
		File file = new File(inputName);
		if (file.exists())
			refreshDateUtcMillis = file.lastModified();
		else
			log.warn("Lookup list contents file " + inputName + " does not exist.");
		return refreshDateUtcMillis;
	}

	/**
	 * Performs upload or deletion of a file to or from the server via FTP.
	 * @return The command log.
	 */
	private String runLookupListScript(String engine,String operation, String fileName, boolean isBinary) throws ServiceException, LookupListUploadFailedException
	{
		if (log.isDebugEnabled())
			log.info(getMethodName()+": engine="+engine+" operation="+operation+" isBinary="+isBinary);
		String commandLog = "";

		// Get the command for the operating system:
		String loaderScript = getLookupListLoaderScript(engine);
		// A blank loader script setting means no command runs and an empty log is returned.
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript))
		{
			String remoteDir = getLookupListLocationLoader(engine);
			String localDir = getLookupListLocationWeb(engine);
			// Remove trailing separator:
			remoteDir = remoteDir.substring(0,remoteDir.length()-1);
			// Both locations must be non-empty and end with a separator, whose last character is
			// dropped: "/data/lists/" becomes "/data/lists".
			localDir = localDir.substring(0,localDir.length()-1);
			StringBuffer command = new StringBuffer(loaderScript);
			command.append(" -o ").append(operation);
			command.append(" -l ").append(localDir);
			command.append(" -r ").append(remoteDir);
			command.append(" -f \"").append(fileName).append('"'); // quoted: the command is split into arguments at spaces outside quotes
			if (isBinary) command.append(" -b");
			try
			{
				if (log.isDebugEnabled())
					log.info(getMethodName()+": "+operation+" "+fileName+": "+command);
				commandLog = runOperatingSystemCommand(command.toString(),0);
			}
			catch (OperatingSystemCommandFailedException osx)
			{
				// The OS failure is rethrown as an upload failure that carries its return code and
				// log messages, with the file name as inds.
				LookupListUploadFailedException upx = new LookupListUploadFailedException(osx.getMessage());
				upx.setReturnCode(osx.getReturnCode());
				upx.setLogMessages(osx.getLogMessages());
				upx.setInds(fileName);
				throw upx;
			}
			if (log.isDebugEnabled())
				log.info(getMethodName()+": "+operation+" "+fileName+": "+command+"\r\n"+commandLog);
		}
		return commandLog;
	}

	/**
	 * @return the lookup list loader script, extracted from an internal resource, if necessary.
	 */
	private String getLookupListLoaderScript(String engine) throws ServiceException
	{
		String loaderScript = getProperty("webapp_lookup_list_loader_script_"+getNormalizedEngine(engine));
		// A value starting with "&internal" means the script comes from the JAR. The rest of the
		// value is appended after the copied script's path as extra arguments; "&internal -v" on
		// Unix runs "sh <web dir>ftp_lookup_list.sh -v".
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript) && loaderScript.startsWith("&internal"))
		{
			// The file is internal to our JAR file, we must copy it to somewhere it can be accessed:
			final String scriptName = "ftp_lookup_list"+((FILESEP.equals("/"))?".sh":".bat");
			final String scriptCopy = getLookupListLocationWeb(engine)+scriptName;
			final String scriptSuffix = loaderScript.substring("&internal".length());
			File scriptCopyFile = new File(scriptCopy);
			// Copy from the jar into the right directory if necessary:
			if (!scriptCopyFile.exists() || !lookupListLoaderScriptLoaded)
			{
				// Copying is serialized on this instance, so two threads never write into the same
				// file at once.
				synchronized(this)
				{
					final String scriptPath = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/"+scriptName;
					BufferedInputStream inStream = null;
					BufferedOutputStream outStream = null;
					try
					{
						// A missing resource makes the read fail; that is caught below and
						// rethrown as ServiceException.
						inStream = new BufferedInputStream(getClass().getResourceAsStream(scriptPath));
						outStream = new BufferedOutputStream(new FileOutputStream(scriptCopy));
						byte[] bytes = new byte[1024];
						int count;
						while ((count = inStream.read(bytes)) != -1)
							outStream.write(bytes, 0, count);
					}
					catch (Exception e)
					{
						final String msg = "Unable to copy internal lookup list loader script "+scriptPath+" to "+scriptCopy+": "+e.getMessage();
						log.error(msg+"\r\n"+StringUtils.getPartialStackTrace(e,999));
						// Pass the values separately as format arguments instead of msg:
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unableCopyLoadScript.fmt.txt",new String[]{scriptPath,scriptCopy,e.getMessage()}),e);
					}
					finally
					{
						if (outStream != null)
						{
							try { outStream.close(); } catch(Throwable th) { log.error("Error closing input stream for lookup loader script "+scriptPath+" "+th.getMessage()+"\r\n"+StringUtils.getPartialStackTrace(th,999)); }
						}
						if (inStream != null)
						{
							try { inStream.close(); } catch(Throwable th) { log.error("Error closing output stream for lookup loader script "+scriptCopy+" "+th.getMessage()+"\r\n"+StringUtils.getPartialStackTrace(th,999)); }
						}
					}
					// This is reached only after a successful copy, because any failure above
					// throws.
					lookupListLoaderScriptLoaded=true;
					log.info("Internal loader script copied to file "+scriptCopy+scriptSuffix);
				}
			}
			// Script is run by the shell interpreter on unix/linux:
			loaderScript = (((FILESEP.equals("/"))?"sh ":"")+scriptCopy+scriptSuffix);
		}
		if (log.isDebugEnabled())
			log.info("Lookup list loader script is: "+loaderScript);
		return loaderScript;
	}

	/**
	 * Updates a lookup list definition.  Only the description may be updated.
	 *
	 * @param listInfo A LookupList object that contains all necessary data to update the lookup list.
	 *
	 * @throws ServiceException if any error occurs
	 * @throws OptimisticLockException if lstupdtNbr represents a list that was updated after retrieval.
	 * @throws LookupListDescTooLongException if desc exceeds 100 characters.
	 * @throws DuplicateLookupListInputDatasetException if the INDS is the same as the INDS of an existing lookup list.
	 * @throws BadLookupListContentsFileNameException if the inds is not a valid file (SAS file) name.
	 */
	@Override
	public void updateLookupListDefinition(LookupList listInfo) throws ServiceException, LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException
	{
		if (log.isDebugEnabled())
			log.info("Entering updateLookupListDefinition: "+listInfo);
		Integer lookupListId = listInfo.getId();
		Integer lstupdatNbr = listInfo.getLstupdtNbr();
		String desc = listInfo.getDesc();
		String name = listInfo.getName();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();

		// Trim whitespace from beginning and end if they ended up there by accident:
		inds = (inds == null?"":inds.trim());

		// Verify that desc is in valid format:
		if (desc != null && desc.length()<=100)
		{
			// Verify inds is in valid format (valid characters):
			if (inds != null && (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches() || SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()))
			{
				// Verify the inds isn't used by another lookup list:
				List listsInfo = getLookupLists(engine, null, inds, true /*onlyLists*/, false, null, null);
				// A match with the same name, ignoring surrounding blanks, is this list itself, so
				// a list may keep its own inds. Only the first match is compared.
				if (listsInfo != null && listsInfo.size()>0 && !((LookupList)listsInfo.get(0)).getName().trim().equals(name.trim()))
					throw new DuplicateLookupListInputDatasetException(((LookupList)listsInfo.get(0)).getName()+"="+name);
				// Only the description is written; the name and inds checked above are not stored.
				Map params = new HashMap();
				params.put("id",lookupListId);
				params.put("lstupdtNbr",lstupdatNbr);
				params.put("userName",_authorizationManager.getUsername());
				params.put("desc",desc);
				try
				{
					_dao.update("updateLookupListDefinition",params);
				}
				catch (NoRecordsUpdatedException nux)
				{
					// No updated row means the list changed or was removed after it was read.
					throw new OptimisticLockException(name);
				}
			}
			else throw new BadLookupListContentsFileNameException(inds);
		}
		else throw new LookupListDescTooLongException(Integer.toString(desc.length()));
	}

	/**
	 * Checks for existence of input data sources in already-deployed rules
	 * @throws LookupListIndsDeployedException If a list is found.
	 */
	private void checkDeployedRulesForInds(List indsNames, String engine) throws ServiceException, LookupListIndsDeployedException
	{
		if (log.isDebugEnabled())
			log.info("Entering checkDeployedRulesForInds: indsNames="+StringUtils.toString(indsNames));
		// An empty list returns without reading any deployed file.
		if (indsNames.size() > 0)
		{
			String sorRootKey = getSystemOfRecordID();
			String[] indsMetaDataLines = new String[indsNames.size()];
			for (int i = 0;i<indsNames.size();i++)
			{
				String inds = (String)indsNames.get(i);
				if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches())
				{
					// SAS data sets appear in deployed code as "INDS=L", the first character of
					// the engine, the system of record ID, a dot and the name without extension.
					// For engine "x", ID "123" and "rates.sas7bdat" that is "INDS=Lx123.rates".
					// CSV names appear as "INDS=" plus the full file name. The engine must be
					// non-empty.
					indsMetaDataLines[i] = "INDS=L"+engine.substring(0,1)+sorRootKey+"."+inds.split("\\.")[0];
				}
				else indsMetaDataLines[i] = "INDS="+inds;
				if (log.isDebugEnabled())
					log.info("Check deletion of names["+i+"]="+indsMetaDataLines[i]);
			}
			String dirName = getProperty("deployment_location_webapp");
			String fileName = null;
			BufferedReader in = null;
			File dir = new File(dirName);
			// Select all SAS rules files:
			FilenameFilter filter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".sas");
				}
			};
			// list returns null when the directory is missing or unreadable.
			String[] fileNames = dir.list(filter);
			if (fileNames == null)
			{
				if (log.isDebugEnabled())
					log.info("No files in lookup list content file directory "+dirName+" match "+sorRootKey+"_*.sas");
			}
			else
			{
				if (log.isDebugEnabled())
					log.info("Files in lookup list content file directory "+dirName+":\n"+StringUtils.join(fileNames,"\n"));
				for (int f = 0;f<fileNames.length;f++)
				{
					try
					{
						fileName = dirName+FILESEP+fileNames[f];
						// Only files beginning with the system of record ID are checked:
						if (fileNames[f] != null && fileNames[f].startsWith(sorRootKey+"_"))
						{
							if (log.isDebugEnabled())
								log.info("Check content file "+fileName);
							in = new BufferedReader(new FileReader(fileName));
							String line = null;
							int lineCount = 0;
							lineCount = 0;
							// Read through file line by line
							while ((line = in.readLine()) != null)
							{
								for (int i = 0;i<indsMetaDataLines.length;i++)
								{
									// Only a whole line matches, after trimming and ignoring case.
									// The first match throws, so later lines and files are not
									// read; the finally block still closes the reader.
									if (line.trim().equalsIgnoreCase(indsMetaDataLines[i]))
									{
										LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
										ex.setFileName(fileName);
										ex.setInds((String)indsNames.get(i));
										ex.setLine(line);
										// Reported line numbers start at 1.
										ex.setLineNumber(lineCount+1);
										if (log.isDebugEnabled())
											log.info("Lookup list contents file "+indsMetaDataLines[i]+" appears in line "+(lineCount+1)+" of deployed file "+fileName+": "+line);
										throw ex;
									}
								}
								lineCount++;
							}
							if (log.isDebugEnabled())
								log.info("Read "+lineCount+" lines from deployed file "+fileName);
						}
					}
					catch (FileNotFoundException e)
					{
						log.warn("Deployment file "+fileName+" in FCM_DEPLOYMENT does not exist. "+"\r\n"+StringUtils.getPartialStackTrace(e,999));
					}
					catch (IOException e)
					{
						log.error("Unable to read deployed rules file "+fileName+": "+StringUtils.getPartialStackTrace(e,999));
					}
					finally
					{
						// Close input stream:
						if (in != null)
							try
							{
								in.close();
							}
							catch (Throwable th)
							{
							}
					}
				}
			}
		}
	}

	/**
	 * Delete the identified lookup lists.
	 *
	 * @param engine The engine to which the lookup lists belong.
	 * @param ids Lookup list IDs
	 * @param nbrs Lookup list values of lstupdtNbr as an array of strings.
	 * @param names Lookup list names.
	 * @param files Lookup list inds values.
	 * @param deleteContentFiles true if physical content files should be deleted.
	 *
	 * @throws ServiceException If the lookup list does not exist or any other error occurs.
	 * @throws LookupListInUseException If a lookup list is used in rules.
	 * @throws OptimisticLockException if id represents a list that has since been updated or deleted.
	 * @throws LookupListIndsDeployedException if the inds is found in published rules.
	 */
	@Override
	public void deleteLookupLists(String engine,String[] ids, String[] nbrs, String[] names, String[] files, boolean deleteContentFiles) throws ServiceException, LookupListInUseException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException
	{
		if (log.isDebugEnabled())
			log.info("Entering deleteLookupLists: engine="+engine+" ids="+StringUtils.toString(ids)+" nbrs="+StringUtils.toString(nbrs)+" names="+StringUtils.toString(names)+" files="+StringUtils.toString(files)+" deleteContentFiles="+deleteContentFiles);

		// For all cases, need to check if the list is in use. If not in use, delete from table:
		Map params = null;
		List selections = new ArrayList();
		List filesToCheckForDeployed = new ArrayList();
		for (int i = 0;i<ids.length;i++)
		{
			LookupList listInfo = getLookupList(engine, ids[i], nbrs[i], files[i]);

			// Verify that the list is not used in any rules:
			Integer ruleCount = listInfo.getRuleCount();
			Integer id = listInfo.getId();
			String name = listInfo.getName();
			String inds = listInfo.getInds();

			// A list used by any rule aborts the whole batch before anything is deleted.
			if (ruleCount != null && ruleCount.intValue()>0)
				throw new LookupListInUseException(name);

			// If not "in use":
			// id=positive number signifies regular DB entry for lookup list.
			// id=negative number signifies phantom lookup list.
			// id=0 signifies no entry in DB:
			params = new HashMap();
			params.put("id",id);
			params.put("lstupdtNbr",listInfo.getLstupdtNbr());
			params.put("name",name);
			params.put("inds",inds);
			int idValue = id.intValue();
			// The file check applies to phantom lists, and to regular lists only when
			// deleteContentFiles is true.
			if (idValue<0 || (idValue>0 && deleteContentFiles))
			{
				// Phantom list (idValue<0) or deleteContentFiles=true: need to delete file (additional deployed rules check):
				// Check that the file in the web application directory can be deleted:
				String fileName = getLookupListLocationWeb(engine)+inds;
				File f = new File(fileName);
				if (f != null && f.exists())
				{
					// An existing file that cannot be written stops the batch before any table row
					// is touched.
					if (!f.canWrite())
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.fileNotWritable.fmt.txt",new String[]{fileName}));
					filesToCheckForDeployed.add(inds);
				}
			}
			selections.add(params);
		}

		// Check to see if deleting these files will damage any scoring:
		checkDeployedRulesForInds(filesToCheckForDeployed,engine);
		// If any check failed, we did not get to this point.

		// Okay to delete: delete from table:
		for (int i = 0;i<selections.size();i++)
		{
			// Every check above runs before anything is removed, so any failure up to here leaves
			// the table and the files untouched. A failure inside this loop leaves earlier entries
			// already deleted.
			params = (Map)selections.get(i);
			params.put("userName",_authorizationManager.getUsername());
			// Only regular entries (id>0) are deleted from the table:
			int id = ((Integer)params.get("id")).intValue();
			// Only regular entries (id>0) are removed from the table. Afterwards the contents file
			// is deleted for phantom lists, or for any list when deleteContentFiles is true, if the
			// file was found above, and that call repeats its own checks.
			if (id > 0)
			{
				try
				{
					_dao.update("deleteLookupListDefinition",params);
				}
				catch (NoRecordsUpdatedException nux)
				{
					throw new OptimisticLockException((String)params.get("name"));
				}
			}

			// Note this will throw LookupListIndsDeployedException if the physical file is found in already-deployed
			// rules:
			if ((id<0 || deleteContentFiles) && filesToCheckForDeployed.contains(params.get("inds")))
				deleteLookupListContentsFile(engine, (String)params.get("inds"),true);
		}
	}

	/**
	 * Delete the lookup list contents file identified by the inds attribute of a lookup list.  Only files which
	 * are managed by the web application can be deleted.
	 *
	 * @param engine The engine to which the lookup list belongs.
	 * @param inds The inds file of the file to be deleted.
	 * @param checkDeployedRules true if published rules are checked for the file first.
	 *
	 * @throws ServiceException if any error occurs or the file cannot be deleted.
	 * @throws OptimisticLockException if lookup lists using this file exist.
	 * @throws LookupListIndsDeployedException if the file is found in published rules.
	 */
	@Override
	public void deleteLookupListContentsFile(String engine, String inds, boolean checkDeployedRules) throws ServiceException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException
	{
		if (log.isDebugEnabled())
			log.info("Entering deleteLookupListContentsFile: engine="+engine+" inds="+inds);
		String fileName = getLookupListLocationWeb(engine)+inds;
		boolean success = false;
		File f = null;

		// Only lookup list contents file names are accepted:
		if (inds == null || !(CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches() || SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()))
		{
			// Names that fit neither pattern are refused before the path is used.
			ResourceEntry entry =new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt", new String[]{inds,fileName,""});
			log.warn(entry.getValue());
			throw new ServiceException(entry);
		}

		// First we need to check whether the file belongs to any known lists that could still be in use:
		List lookupLists = getLookupLists(engine,null,inds,true,false,null,null);
		// A list that still refers to the file blocks its deletion.
		if (lookupLists != null && lookupLists.size()>0)
			throw new OptimisticLockException();

		// Check to see if deleting these files will damage any scoring:
		if (checkDeployedRules)
			checkDeployedRulesForInds(Arrays.asList(new String[]{inds}),engine);

		// Delete the file from the web application directory:
		f = new File(fileName);
		if (log.isDebugEnabled())
			log.info("File to delete: "+fileName+" "+f);
		// The loader copy is deleted only after the local file has gone. The binary flag is set
		// for SAS data sets.
		success = (f!=null)?f.delete():false;

		// Remove from lookup list loader list as well.
		if (success)
			runLookupListScript(engine,"delete",inds,SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches());

		if (!success)
		{
			ResourceEntry entry =new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt", new String[]{inds,fileName,(f!=null)?(" exists="+f.exists()+" canWrite="+f.canWrite()+" File="+f):""});
			log.warn(entry.getValue());
			throw new ServiceException(entry);
		}
	}

	/**
	 * Delete the specified file.
	 */
	@Override
	public void deleteFile(String dir, String fileName, boolean carryOnRegardless) throws ServiceException
	{
		if (log.isDebugEnabled())
			log.info("Entering deleteFile: dir="+dir+" fileName="+fileName);
		File f = new File(dir+FILESEP+fileName);
		// A name such as "../x" resolves outside dir and is not deleted; it is reported like any
		// other failed deletion. With carryOnRegardless the failure is only logged.
		boolean success = (f!=null && isWithinDirectory(new File(dir),f))?f.delete():false;
		if (!success)
		{
			ResourceEntry entry =new ResourceEntry("rules.ruleAction.ruleService.fileNotDeleted.fmt.txt", new String[]{dir+FILESEP+fileName,(f!=null)?(" exists="+f.exists()+" canWrite="+f.canWrite()+" File="+f):""});
			log.warn(entry.getValue());
			if (!carryOnRegardless)
				throw new ServiceException(entry);
		}
		if (log.isDebugEnabled())
			log.info("deleteFile: success="+success);
	}

	/**
	 * Retrieves a list of rule name/summary pairs that use the specified lookup list.
	 *
	 * @param listInfo Specifies the lookup list to retrieve the rules for.
	 *
	 * @throws ServiceException if any error occurs.
	 */
	@Override
	public List getLookupListRules(LookupList listInfo) throws ServiceException
	{
		if (log.isDebugEnabled())
			log.info("Entering getLookupListRules: listInfo="+listInfo);
		Map params = new HashMap();
		List rules = null;
		String name = listInfo.getName();

		// A blank name returns an empty list without a query.
		if (StringUtil.isEmptyIgnoreSpace(name))
		{
			rules = new ArrayList();
		}
		else
		{
			// The list name is matched trimmed and in upper case.
			name = name.trim().toUpperCase();
			params.put("listName",name);

			rules = _dao.retrieveList("getLookupListRules",params);
		}
		if (log.isDebugEnabled())
			log.info("Exiting getLookupListRules: rules="+StringUtils.toString(rules));
		return rules;
	}

	/**
	 * Retrieves the field names of a lookup list's contents.
	 *
	 * @param listInfo Specifies the lookup list to retrieve the columns for.
	 *                 listInfo.inds must represent a SAS/CSV input data source name.
	 * @return Field names separated by blanks.
	 */
	@Override
	public String getLookupListColumns(LookupList listInfo) throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException
	{
		if (log.isDebugEnabled())
			log.info("Entering getLookupListColumns: listInfo="+listInfo);
		String name = listInfo.getName();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();

		inds = (inds == null?"":inds.trim());
		Set<String> columns = null;
		// The CSV header is the first line, split on plain commas with no quote handling. An empty
		// file gives a single empty column. The LinkedHashSet drops duplicate names but keeps
		// their first order.
		if (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches())
		{
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb(engine)+inds;
			try
			{
				reader = new BufferedReader(new FileReader(fileName));
				String line = reader.readLine();
				if (line == null) line = "";
				columns = new LinkedHashSet<String>(Arrays.asList(line.split(",")));
			}
			catch (Throwable th)
			{
				ResourceEntry entry =new ResourceEntry("rules.ruleAction.ruleService.accessCsvFileFailed.fmt.txt", new String[]{fileName,th.getMessage()});
				log.error(entry.getValue()+StringUtils.getPartialStackTrace(th,999));
				throw new ServiceException(entry,th);
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (Throwable th)
				{
					/*Ignore*/
				}
			}
		}
		else if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches())
		{
			// The data set is looked up in the WORK library under its upper-case base name:
			// "rates.sas7bdat" gives memname='RATES'.
			String whereClause = "where libname='WORK' and memname='"+removeSasExtension(inds).toUpperCase()+"'";
			// Read the NAME column of the dictionary rows for the data set:
			List dictionaryColumns = Arrays.asList(new String[]{"NAME"});
			List columnNames = getTableRows("DICTIONARY.COLUMNS",new Integer(1),null,whereClause,"lookupList!"+engine.toLowerCase()+"!"+name+"!"+inds,null,null,dictionaryColumns);
			columns = new LinkedHashSet<String>();
			for (Iterator it = columnNames.iterator();it.hasNext();)
			{
				Map row = (Map)it.next();
				columns.add((String)row.get("NAME"));
			}
		}
		else throw new BadLookupListContentsFileNameException(inds);
		List<String> goodColumns = new ArrayList<String>();
		for (String column: columns)
			goodColumns.add(column.trim().replaceAll("\\s","."));
		String columnsStr = StringUtils.join(goodColumns," ");
		// The limit counts the joined text plus one per column. Three columns "a b c" give 5 + 3 =
		// 8 against 1024.
		if ((columnsStr.length()+goodColumns.size())>1024)
			throw new LookupListFieldListTooLongException(columnsStr);
		if (log.isDebugEnabled())
			log.info("Exiting getLookupListColumns: columns="+StringUtils.toString(columns));
		return columnsStr;
	}

	/**
	 * @return true if the file lies inside the directory.
	 */
	private static boolean isWithinDirectory(File dir, File f)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			// The separator is appended so that a sibling such as "/data/lists2" is not taken as
			// lying inside "/data/lists". Canonical paths resolve ".." first. Any IOException
			// counts as outside.
			return path.startsWith(base.endsWith(FILESEP)?base:base+FILESEP);
		}
		catch (IOException e)
		{
			return false;
		}
	}

    /**
     * Retrieves a lookup list's format statement.
     * @param listInfo The lookup list for which the format is returned.
     */
    @Override
    public String getLookupListFormatStmt(LookupList listInfo) throws ServiceException
    {
        return getLookupListFormatStmt(listInfo, false);
    }

}
