package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	private final Log log = LogFactory.getLog(this.getClass().getName());

	private boolean lookupListLoaderScriptLoaded = false;

	private static final String FILESEP = System.getProperty("file.separator");

	/**
	 * Retrieve a single lookup list definition given its ID
	 * 
	 * @param lookupListId
	 *            lookup list ID
	 * @return a LookupList entity containing the information from the lookup
	 *         list definition table. The information in the content table is
	 *         not included
	 */
	@Override
	public LookupList getLookupList(Integer lookupListId) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupList: lookupListId=" + lookupListId);
		}
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);
		List<LookupList> definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		if (definitions == null || definitions.size() != 1) {
			throw new ServiceException();
		}
		LookupList listInfo = definitions.get(0);

		Long l = this.getLookupListContentsLastModifiedTimestamp(listInfo);
		if (l != null) {
			listInfo.setRefreshDateUtcMillis(l);
		}

		listInfo.setSasLocation(this.getLookupListLocationSas());
		listInfo.setWebLocation(this.getLookupListLocationWeb());
		listInfo.setLoaderLocation(this.getLookupListLocationLoader());

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupList: " + listInfo);
		}
		return listInfo;
	}

	/**
	 * Reload the lookup list contents into the OSE servers, for those objects
	 * where the contents are stored in the file system
	 */
	@Override
	public LookupList reloadLookupList(Integer lookupListId) throws ServiceException, OptimisticLockException {
		if (log.isDebugEnabled()) {
			log.debug("Entering reloadLookupList: lookupListId=" + lookupListId);
		}
		LookupList lookupList = this.getLookupList(lookupListId);

		if (lookupList.getStorageType() != LookupList.LookupListStorageType.FILESYSTEM) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.reloadNotSupported.txt"));
		}

		OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");

		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null) {
			ServiceException exceptionEncountered = null;
			for (OseServer oseSelectedServer : oseServers) {
				try {
					_oseService.reloadLookupList(oseSelectedServer, lookupList);
				} catch (ServiceException e) {
					exceptionEncountered = e;
				}
			}
			if (exceptionEncountered != null) {
				throw exceptionEncountered;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting reloadLookupList: " + lookupList);
		}
		return lookupList;
	}

	private Long getLookupListContentsLastModifiedTimestamp(String inds) throws ServiceException {
		if (inds == null) {
			return null;
		}

		Long refreshDateUtcMillis = null;
		String inputName = getLookupListLocationWeb() + addSasExtension(inds);
		if (FILESEP.equals("\\")) {
			inputName = inputName.replaceAll("/", "\\\\");
		} else {
			inputName = inputName.replaceAll("\\\\", "/");
		}
		File file = new File(inputName);
		if (file.exists()) {
			refreshDateUtcMillis = file.lastModified();
		} else {
			log.warn("Lookup list contents file " + inputName + " does not exist.");
		}
		return refreshDateUtcMillis;
	}

	private Long getLookupListContentsLastModifiedTimestamp(LookupList listInfo) throws ServiceException {
		Long refreshDateUtcMillis = null;
		if (listInfo.getType() == LookupList.LookupListType.RULEONLY) {
			String inds = listInfo.getInds();
			if (inds == null) {
				return null;
			}

			String inputName = this.getLookupListLocationWeb() + addSasExtension(inds);
			if (FILESEP.equals("\\")) {
				inputName = inputName.replaceAll("/", "\\\\");
			} else {
				inputName = inputName.replaceAll("\\\\", "/");
			}
			File file = new File(inputName);
			if (file.exists()) {
				refreshDateUtcMillis = file.lastModified();
			} else {
				log.warn("Lookup list contents file " + inputName + " does not exist.");
			}
		} else {
			Date lastUpdated = (Date) _dao.get("getLastUpdtToLookupListContent", listInfo.getId(), Date.class);
			if (lastUpdated != null) {
				refreshDateUtcMillis = lastUpdated.getTime();
			}
		}
		return refreshDateUtcMillis;
	}

	/**
	 * Run the lookup list loader/reload script.
	 * 
	 * @param operation
	 *            The maintenance operation to be performed, such as delete
	 * @param inds
	 *            The name of the lookup list input dataset
	 * @param isDataset
	 *            indicator of whether the lookup list input dataset is a SAS
	 *            dataset or a csv file. True indicates a SAS dataset
	 * @return the log or std out produced by the loader script.
	 * @throws ServiceException
	 *             if there are errors at the level of the platform
	 * @throws LookupListUploadFailedException
	 *             if the loader script is run, but returns a non-zero return
	 *             code.
	 */
	private String runLookupListScript(String operation, String inds, boolean isDataset) throws ServiceException,
			LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info(getMethodName() + ": operation=" + operation + " isBinary=" + isDataset);
		}
		String commandLog = "";
		String loaderScript = getLookupListLoaderScript();
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript)) {
			String remoteDir = getLookupListLocationLoader();
			String localDir = getLookupListLocationWeb();
			remoteDir = remoteDir.substring(0, remoteDir.length() - 1); // remove
																		// trailing
																		// /
																		// or
																		// \
			localDir = localDir.substring(0, localDir.length() - 1); // remove
																		// trailing
																		// /
																		// or \
			StringBuffer command = new StringBuffer(loaderScript);
			command.append(" -o ").append(operation);
			command.append(" -l ").append(localDir);
			command.append(" -r ").append(remoteDir);
			command.append(" -f ").append(inds);
			if (isDataset) {
				command.append(" -b");
			}
			try {
				if (log.isDebugEnabled()) {
					log.info(getMethodName() + ": " + operation + " " + inds + ": " + command);
				}
				commandLog = runOperatingSystemCommand(command.toString(), 0);
			} catch (OperatingSystemCommandFailedException osx) {
				LookupListUploadFailedException upx = new LookupListUploadFailedException(osx.getMessage());
				upx.setReturnCode(osx.getReturnCode());
				upx.setLogMessages(osx.getLogMessages());
				upx.setInds(inds);
				throw upx;
			}
			if (log.isDebugEnabled()) {
				log.info(getMethodName() + ": " + operation + " " + inds + ": " + command + "\r\n" + commandLog);
			}
		}
		return commandLog;
	}

	/**
	 * get the configured script for copying the lookup list file(s) from the
	 * WebApp server to the OSE server, read from the property
	 * 'webapp_lookup_list_loader_script_' for the OSE engine. If the configured
	 * value starts with the string '&internal' then the internal script that
	 * is part of the software is copied to the web lookup list location and
	 * used, followed by the rest of the configured value. If there is no
	 * configuration setting, then no loader script will be used.
	 * 
	 * @return the configured script for copying files from the WebApp to the
	 *         OSE, or the unchanged setting if none is configured.
	 * @throws ServiceException
	 */
	private String getLookupListLoaderScript() throws ServiceException {
		String loaderScript = getProperty("webapp_lookup_list_loader_script_" + this.getNormalizedEngine("OSE"));
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript) && loaderScript.startsWith("&internal")) {
			String scriptName = "ftp_lookup_list" + (FILESEP.equals("/") ? ".sh" : ".bat");
			String scriptCopy = this.getLookupListLocationWeb() + scriptName;
			// the text following "&internal"
			String scriptSuffix = loaderScript.substring(9);
			File scriptCopyFile = new File(scriptCopy);
			if (!scriptCopyFile.exists() || !lookupListLoaderScriptLoaded) {
				synchronized (this) {
					String scriptPath = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/" + scriptName;

					BufferedInputStream inStream = null;
					BufferedOutputStream outStream = null;
					try {
						inStream = new BufferedInputStream(this.getClass().getResourceAsStream(scriptPath));
						outStream = new BufferedOutputStream(new FileOutputStream(scriptCopy));
						byte bytes[] = new byte[1024];
						int count;
						while ((count = inStream.read(bytes)) != -1) {
							outStream.write(bytes, 0, count);
						}
					} catch (Exception e) {
						String msg = "Unable to copy internal lookup list loader script " + scriptPath + " to " + scriptCopy + ": "
								+ e.getMessage();
						log.error(msg + "\r\n" + StringUtils.getPartialStackTrace(e, 999));
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unableCopyLoadScript.fmt.txt", new String[] {
								scriptPath, scriptCopy, e.getMessage() }), e);
					} finally {
						if (outStream != null) {
							try {
								outStream.close();
							} catch (Throwable th) {
								log.error("Error closing input stream for lookup loader script " + scriptPath + " " + th.getMessage() + "\r\n"
										+ StringUtils.getPartialStackTrace(th, 999));
							}
						}
						if (inStream != null) {
							try {
								inStream.close();
							} catch (Throwable th) {
								log.error("Error closing output stream for lookup loader script " + scriptCopy + " " + th.getMessage() + "\r\n"
										+ StringUtils.getPartialStackTrace(th, 999));
							}
						}
					}
					lookupListLoaderScriptLoaded = true;
					log.info("Internal loader script copied to file " + scriptCopy + scriptSuffix);
				}
			}
			loaderScript = (FILESEP.equals("/") ? "sh " : "") + scriptCopy + scriptSuffix;
		}
		if (log.isDebugEnabled()) {
			log.info("Lookup list loader script is: " + loaderScript);
		}
		return loaderScript;
	}

	/**
	 * update an existing lookup list definition.
	 * 
	 * @param listInfo
	 *            object containing the properties of the lookup list (id,
	 *            description, inds)
	 * @throws ServiceException
	 * @throws LookupListDescTooLongException
	 * @throws OptimisticLockException
	 * @throws DuplicateLookupListInputDatasetException
	 * @throws BadLookupListContentsFileNameException
	 */
	@Override
	public void updateLookupListDefinition(LookupList listInfo) throws ServiceException, LookupListDescTooLongException, OptimisticLockException,
			BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException {
		if (log.isDebugEnabled()) {
			log.info("Entering updateLookupListDefinition: " + listInfo);
		}
		Integer lookupListId = listInfo.getId();
		Integer lstupdatNbr = listInfo.getLstupdtNbr();
		String desc = listInfo.getDesc();
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		if (desc == null || desc.length() > 100) {
			throw new LookupListDescTooLongException(Integer.toString(desc.length()));
		}
		if (inds == null || !LookupListImpl.isSupportedContentSource(inds)) {
			throw new BadLookupListContentsFileNameException(inds);
		}
		List<LookupList> listsInfo = this.getLookupLists(null, inds, LookupList.LookupListQueryType.ACTIVE, false, null, null);
		if (listsInfo != null) {
			if (listsInfo.size() > 0) {
				if (!listsInfo.get(0).getName().trim().equals(name.trim())) {
					throw new DuplicateLookupListInputDatasetException(listsInfo.get(0).getName() + "=" + name);
				}
			}
		}
		Map params = new HashMap();
		params.put("id", lookupListId);
		params.put("lstupdtNbr", lstupdatNbr);
		params.put("createUser", _authorizationManager.getUsername());
		params.put("desc", desc);
		params.put("inds", inds);
		params.put("expDate", listInfo.getExpirationDays());
		try {
			_dao.update("updateLookupListDefinition", params);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(name);
		}
	}

	/**
	 * mark a definition as deleted. Delete the corresponding file information
	 * from any OSE servers.
	 * 
	 * @param lookupList
	 *            The lookup list object of the entry to delete.
	 * @throws ServiceException
	 * @throws LookupListInUseException
	 * @throws OptimisticLockException
	 * @throws LookupListIndsDeployedException
	 * @throws LookupListUploadFailedException
	 */
	@Override
	public void deleteLookupList(LookupList lookupList) throws ServiceException, LookupListInUseException, OptimisticLockException,
			LookupListIndsDeployedException, LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info("Entering deleteLookupLists: id=" + lookupList.getId());
		}

		ensureLookupListNotInUse(lookupList);

		Integer tenantNodeId = lookupList.getTenantMultiOrgId();
		Integer buildId = (Integer) _dao.get("getMostRecentDeploymentForTenantId", tenantNodeId, Integer.class);
		List<Map> rule = null;
		if (buildId != null) {
			Map params = new HashMap();

			params.clear();
			params.put("listId", lookupList.getId());
			params.put("buildId", buildId);
			rule = _dao.getAll("getFirstRuleInBuildUsingLookupList", params, Map.class);
		}

		if (rule != null && !rule.isEmpty()) {
			LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
			ex.setListName(lookupList.getName());
			ex.setBaseRuleId((Integer) rule.get(0).get("BASE_RULE_ID"));
			ex.setRuleVersion((Integer) rule.get(0).get("RULE_VERSION_NBR"));
			ex.setBuildId(buildId);
			if (log.isDebugEnabled()) {
				log.info("Lookup list " + lookupList.getName() + " appears in rule " + ex.getBaseRuleId().toString() + "."
						+ ex.getRuleVersion().toString() + " of build " + ex.getBuildId());
			}
			throw ex;
		}

		try {
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("lstupdtNbr", lookupList.getLstupdtNbr());
			params.put("createUser", _authorizationManager.getUsername());
			((Integer) params.get("id")).intValue();
			_dao.update("deleteLookupListDefinition", params);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
		
		if (lookupList.getType() == LookupList.LookupListType.RULEONLY) {
			String fileName = this.getLookupListLocationWeb() + lookupList.getInds();
			File f = new File(fileName);
			if (log.isDebugEnabled()) {
				log.info("File to delete: " + fileName + " " + f);
			}
			boolean success = true;
			if (f.exists()) {
				success = f.delete();
			}
			if (!success) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt", new String[] {
						lookupList.getInds(), fileName, (f != null ? (" exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f) : "") });
				log.warn(entry.getValue());
				throw new ServiceException(entry);
			}
			this.runLookupListScript("delete", lookupList.getInds(), (LookupListImpl.isContentSasDataset(lookupList.getInds())));
		} else {
			Map param = new HashMap();
			param.put("id", lookupList.getId());
			try {
				_dao.delete("updateLookupListContent_delete", param);
			} catch (NoRecordsUpdatedException nux) {
				// if the records are already deleted don't worry about it
			}
		}
	}

	/**
	 * This method deletes a file.
	 * 
	 * @param dir
	 *            full path to the directory where the file to delete resides
	 * @param fileName
	 *            the name of the file to delete
	 * @param carryOnRegardless
	 *            <code>true</code> means do not throw an exception but instead
	 *            log the message. <code>false</code> results in an exception
	 *            being thrown.
	 * @throws ServiceException
	 */
	@Override
	public void deleteFile(String dir, String fileName, boolean carryOnRegardless) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering deleteFile: " + "dir=" + dir + " fileName=" + fileName);
		}

		File f = new File(dir + FILESEP + fileName);
		boolean success = (f != null ? f.delete() : false);
		if (!success) {
			ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.fileNotDeleted.fmt.txt", new String[] {
					(dir + FILESEP + fileName), (f != null ? (" exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f) : "") });
			log.warn(entry.getValue());
			if (!carryOnRegardless) {
				throw new ServiceException(entry);
			}
		}

		if (log.isDebugEnabled()) {
			log.info("deleteFile: success=" + success);
		}
	}

	/**
	 * Gets the rules associated with the name of the specified lookup list
	 * 
	 * @param listInfo
	 *            the lookup list whose name is used by the rules to retrieve
	 * @return rules information
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	@Override
	public List getLookupListRules(LookupList listInfo) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListRules: listInfo=" + listInfo);
		}
		Map params = new HashMap();

		String name = listInfo.getName();
		List<Map<String, Object>> rules;
		if (StringUtil.isEmptyIgnoreSpace(name)) {
			rules = new ArrayList<Map<String, Object>>();
		} else {
			name = name.trim().toUpperCase();
			params.put("listName", name);
			rules = _dao.getAll("getLookupListRules", params, ITypeLiteral.MAP_SO.refClass());
		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListRules: rules=" + StringUtils.toString(rules));
		}
		return rules;
	}

	/**
	 * Gets the strategies associated with a lookup list
	 * 
	 * @param listInfo
	 *            object describing the lookup list to query
	 * @return strategy information
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	@Override
	public List getLookupListStrategies(LookupList listInfo) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListRules: listInfo=" + listInfo);
		}
		List<Strategy> strategies = _dao.getAll("getLookupListStrategies", listInfo.getId(), Strategy.class);
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListStrategies: rules=" + StringUtils.toString(strategies));
		}
		return strategies;
	}

	/**
	 * Get column meta data for the columns of a lookup list input file
	 * 
	 * @param inds
	 *            name of the lookup list input dataset
	 * @return a list containing one LookupListColumn for each column
	 * @throws ServiceException
	 * @throws LookupListFieldListTooLongException
	 * @throws BadLookupListContentsFileNameException
	 */
	@Override
	public List<LookupListColumn> getLookupListColumnsFromFile(String inds) throws ServiceException, BadLookupListContentsFileNameException,
			LookupListFieldListTooLongException, LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListColumns: listInfo=" + inds);
		}

		removeExtension(inds);
		inds = (inds == null ? "" : inds.trim());
		List<LookupListColumn> columns = new ArrayList<LookupListColumn>();

		if (LookupListImpl.isContentCsv(inds)) {
			BufferedReader reader = null;
			String fileName = this.getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				String line;
				if ((line = reader.readLine()) != null) {
					LinkedHashSet<String> csvColumns = new LinkedHashSet<String>(Arrays.asList(line.toLowerCase().split(",")));
					for (String columnName : csvColumns) {
						LookupListColumn c = new LookupListColumn();
						c.setName(columnName.trim());
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						columns.add(c);
					}
				}
			} catch (Throwable th) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.accessCsvFileFailed.fmt.txt", new String[] { fileName,
						th.getMessage() });
				log.error(entry.getValue() + StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(entry, th);
			} finally {
				try {
					reader.close();
				} catch (Throwable th) {
					// unable to close file reader; not much we can do...
				}
			}
		} else if (LookupListImpl.isContentSasDataset(inds)) {
			Arrays.asList(new String[] { "NAME" });
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			try {
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException e) {
				LookupListUploadFailedException e2 = new LookupListUploadFailedException();
				e2.setInds(inds);
				e2.setLogMessages(e.getLocalizedMessage());
				throw e2;
			}

			String readTableSql = "select NAME,TYPE,LENGTH from DICTIONARY.COLUMNS where libname='WORK' and memname='"
					+ removeExtension(inds).toUpperCase() + "'";

			Connection sqlConnection = sasServer.getSqlConnection(new Properties());
			PreparedStatement pStatement = null;
			try {
				pStatement = sqlConnection.prepareStatement(readTableSql);
				ResultSet result = pStatement.executeQuery();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> columnNames = this.readResults(result);
				for (Map<String, Object> row : columnNames) {
					LookupListColumn c = new LookupListColumn();
					c.setName(((String) row.get("NAME")).trim().replaceAll("\\s", ".").toLowerCase());
					if (((String) row.get("TYPE")).trim().equalsIgnoreCase("char")) {
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						c.setByteSize(((Double) row.get("LENGTH")).intValue());
					} else {
						c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
					}
					columns.add(c);
				}
			} catch (Throwable tbl) {
				String msg = "Exception loading table WORK.DICTIONARY from SAS IOM server using: "
						+ readTableSql + " " + tbl.getMessage();
				log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {
						"DICTIONARY", readTableSql.toString(), tbl.getMessage() }), tbl);
			}

			finally {
				try {
					pStatement.close();
					sqlConnection.close();
					sasServer.close();
				} catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListColumns: columns=" + StringUtils.toString(columns));
		}
		return columns;
	}
}
