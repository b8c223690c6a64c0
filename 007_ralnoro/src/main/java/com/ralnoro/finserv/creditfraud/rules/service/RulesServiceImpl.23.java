package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Service Object responsible for rule persistence and manipulation
 * 
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService  {

	private final Log log = LogFactory.getLog(this.getClass().getName());
	
	@Override
	public void downloadLookupListContent(String inds, String fileType, HttpServletResponse res) throws ServiceException, OptimisticLockException{
        String sourceFilename = "";
        String tempSASds = "";
		boolean removeTempFile = false;
		String downloadedFilename = null;
		
		if (LookupListImpl.isContentCsv(inds)) {
			sourceFilename = getLookupListLocationWeb() + inds;
			downloadedFilename = inds;
		} else if (LookupListImpl.isContentSor(inds)) {
			boolean isCSV = "csv".equals(fileType);
			String fileNameExtension = isCSV ? ".csv" : ".sas7bdat";
			Integer lookupListId = Integer.parseInt(inds.substring(0,inds.indexOf(".")));
			LookupList lookupList = getLookupList(lookupListId);
			
			tempSASds = "t" + inds.substring(0,inds.indexOf(".")) + "_" + System.currentTimeMillis();
			// set downloaded filename to be "l" instead of the "t" of the temp file
			sourceFilename = getLookupListLocationWeb() + tempSASds + fileNameExtension;
			removeTempFile = true;
        	
        	downloadedFilename = "l" + inds.substring(0,inds.indexOf(".")) + fileNameExtension;

        	// Prepare SAS statements
            SasBuffer sasStmts = new SasBuffer();
            if (isCSV) {
                sasStmts.appendLineEnd("proc export data=WORK.SOR_VIEW");
                sasStmts.appendLineEnd("outfile='" + getLookupListLocationSas()
                    + tempSASds + fileNameExtension + "'");
                sasStmts.appendLineEnd("dbms=csv");
                sasStmts.appendSasStmt("replace");
                sasStmts.appendSasStmt("run");                	
            } else {
            	sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
            	sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
            	sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
            	sasStmts.appendSasStmt("run");  
            }
            log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
            
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			sasServer.initServerForLookupListQuery(
			    getLookupList_SOR_StorageSqlSetupCode(lookupList) + sasStmts);
            
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " 
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds
                    + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
        } else {		
			// Retrieve A list that has been deployed
        	LookupList listInfo = new LookupListImpl();
        	listInfo.setName(getLookupListLocationWeb());
        	listInfo.setInds(inds);
        	downloadedFilename = inds;		
            tempSASds = 
                inds.substring(0,inds.indexOf(".")) + "_" + System.currentTimeMillis();

            sourceFilename = getLookupListLocationWeb() + tempSASds + "."
                + inds.substring(inds.indexOf(".")+1);
			removeTempFile = true;
            
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());

    		// Prepare SAS statements
            SasBuffer sasStmts = new SasBuffer();
            sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
            sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
    		sasStmts.appendSasStmt("   set LOOKLIB." + 
                this.removeExtension(inds) + "(read=\"%superq(saslkupw)\")");
            
            String formatStmt = this.getLookupListFormatStmt(inds, true);
           if (formatStmt!=null && formatStmt.isEmpty()==false){
              sasStmts.appendSasStmt(formatStmt);
           }
    		sasStmts.appendSasStmt("run");            
    		log.info("Decrypting lookuplist using SAS: " + sasStmts.toString());
            sasServer.runStatements(sasStmts.toString());
            
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " 
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds
                    + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
		}
		
		PathValidator pv = new PathValidator();		
		if ( pv.isInBlackList(sourceFilename)
				|| !isInLookupListFolder(getLookupListLocationWeb(), sourceFilename)) {
                   // file path is not valid
                   throw new ServiceException(
                       new ResourceEntry("rules.lookupLists.file.invalid.path.txt"));
		}	
		
		File file = new File( sourceFilename );

		if(file.exists() && file.canRead() && file.isFile()){			
			FileInputStream fis = null;
			ServletOutputStream out = null;
			res.setContentType("APPLICATION/OCTET-STREAM");
			res.setHeader("Content-Disposition","attachment; filename=\"" + downloadedFilename + "\"");
			try{							
				out = res.getOutputStream();			  									
				fis = new FileInputStream(sourceFilename);									
								
				byte[] buffer = new byte[8192];
			    int nRead;
			    while ((nRead = fis.read(buffer, 0, buffer.length)) != -1) {
			        out.write(buffer, 0, nRead);
			    }			    				
			    
			}catch(Throwable th){							
				log.error("Download failed because of " + th.getMessage() + ": " +
						"user=" + getUser() + " file=" + sourceFilename +
                        "\n" + StringUtils.getPartialStackTrace(th,999));
				Throwable th1 = th.getCause();
				
				if (removeTempFile) {
					if (!file.delete()) {
	                	log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
	                }
				}			    
			    while (th1!=null){
			        th1 = th1.getCause();
			    }				
			    return;
			}finally{
				if (fis!=null){
					try{
						fis.close();
					}catch(Throwable th){					  
					}
				}
				if (out!=null){
					try{									
						out.close();
					}catch(Throwable th){					  
					}
				}
				
				if (removeTempFile) {
					if (!file.delete()) {
	                	log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
	                }
				}
			}			
		}else{			
			String msg = null;
			MessageResources msgs =	MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
			
			if (!file.exists()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.found.fmt.txt", sourceFilename);
			}else if (!file.canRead()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.readable.fmt.txt", sourceFilename);
			}else if (!file.isFile()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.file.fmt.txt", sourceFilename);
			}else{
				msg = msgs.getMessage("rules.lookupLists.download.file.failed", sourceFilename);
			}								

			ServiceException ex = new ServiceException(msg);
			throw ex;
		}				
	}

    @Override
    public void deployLookupListContent(final List<LookupList> lookupLists) throws ServiceException {
    	
    	for (LookupList listInfo: lookupLists) {

            String publishFullyQrceFilename = "";
            String publishFilename = "";
    		boolean removeTempFile = false;
    		String downloadedFilename = null;
    		if (listInfo.getStorageType() != LookupList.LookupListStorageType.SOR){
    			continue;
    		}
    		
        	Date lastUpdated = new Date();
        	Date lastDeployed = new Date();
        	boolean reDeployList = false;
        	
        	//Check if the file is already published and compare the datetime
           	Path file = Paths.get(this.getLookupListLocationWeb() + 
               "sor_" + listInfo.getId() + ".sas7bdat");
           	if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)){
           		//Get the creation date of an already deployed file                			
           		BasicFileAttributes attr = null;
           		try {
					attr = Files.readAttributes(file, BasicFileAttributes.class);
				} catch (IOException e) {					
					e.printStackTrace();
				}                			
           		FileTime t = attr.creationTime();    
           		lastDeployed.setTime(t.toMillis());
           		//The last update on the lookuplist metadata                			
           		lastUpdated = listInfo.getRefreshDate(); 
           		if (lastUpdated==null){
           			reDeployList=true;
           		}else if (lastUpdated.after(lastDeployed)){ //lastUpdated is more recent
           			reDeployList=true;
           		}
           	}else{
           		reDeployList=true;
           	}    	
    	
       		if (reDeployList){
    			//The lookup is not published (sas dataset does not exist or the lookup has more recent metadata
       			
       			//The lookup list will be published as a sas dataset
       			publishFilename = "sor_" + listInfo.getId();
       			String publishFullyQualifiedFilename = this.getLookupListLocationWeb() +  
       					   publishFilename + ".sas7bdat";
    			// Prepare SAS statements
                SasBuffer sasStmts = new SasBuffer();
                sasStmts.appendSasStmt("libname LOOKLIB  \"" + this.getLookupListLocationSas() + "\"");
                sasStmts.appendSasStmt("data LOOKLIB." + publishFilename + "(encrypt=yes " + 
                    "read=\"%superq(saslkupw)\")");
                sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
                sasStmts.appendSasStmt("run");
                log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
                
                RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
                try {
    				sasServer.initServerForLookupListQuery(
                        getLookupList_SOR_StorageSqlSetupCode(listInfo) + sasStmts);
    			} catch (Exception e) {
    	        	ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
    	            			               new String[]{listInfo.getName(), listInfo.getId().toString()});
    	    		this.log.info(r.getValue() + ": " + sasServer.getErrorMessages());       		    		     		
    	        	throw new ServiceException(r.getValue() + e.getMessage());
    			}
                
                int errorCount = sasServer.getErrorCount();
                if (errorCount > 0) {
                	ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
        			               new String[]{listInfo.getName(), listInfo.getId().toString()});
            		this.log.info(r.getValue() + ": " + sasServer.getErrorMessages());
            		this.log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                	throw new ServiceException(r.getValue());
                }
                int warningCount = sasServer.getWarningCount();
                if (warningCount > 0) {
                	this.log.info("Warnings issued extracting lookuplist " + listInfo.getId()
                        + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                }
    		}
    	}
    }

    @Override
	public void activateLookuplist(LookupList lookupList)
			throws OptimisticLockException {
		try {
			_dao.update("activateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	@Override
	public void deactivateLookuplist(LookupList lookupList)
			throws OptimisticLockException, LookupListInUseException {
		ensureLookupListNotInUse(lookupList);
		
		try {
			_dao.update("deactivateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	private void ensureLookupListNotInUse(LookupList lookupList) throws LookupListInUseException {
		if(lookupList.getRuleCount() != null && lookupList.getRuleCount() > 0){
			throw new LookupListInUseException(lookupList.getName());
		}
	}

    @Override
    public List<Long> getTransactionTypesForWorkingBusinessUnit() throws ServiceException {
    	return _dao.getAll("getTransactionTypesForWorkingBusinessUnit",_authorizationManager.getWorkingBusinessUnitItem().getBuId(), Long.class);
    }

    @Override
    public LookupList getAnalystAccessibleList(Integer lookupListId) throws ServiceException {
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);
		List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		// check to make sure single record returned
		if(definitions==null || definitions.size()!=1){
			throw new ServiceException();
		}
	   	LookupList listInfo = (LookupList) definitions.get(0);
	   	
    	Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
    	if (l != null){
    		listInfo.setRefreshDateUtcMillis(l);
    	}
    	
    	listInfo.setSasLocation(getLookupListLocationSas());
    	listInfo.setWebLocation(getLookupListLocationWeb());
    	listInfo.setLoaderLocation(getLookupListLocationLoader());

		if(listInfo.getType() != LookupList.LookupListType.ANALYST){
			return null;
		}

		return listInfo;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public List<LookupList> getAnalystAccessibleLists() throws ServiceException {
		Map params = new HashMap();
		params.put("userId", _authorizationManager.getUserID());
		return (List<LookupList>)_dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public List<LookupList> getAnalystAccessibleLists(final String transactionTableName, final String transactionId) throws ServiceException {
		// get tenant multi org width so we can limit it on the sql query
		Integer tenantMultiOrgLength = _configurationService.getSystemPropertyValueAsInteger("tenant_multi_org_level");
		String tenantMultiOrgNodeKey = null;
		
		Map params = new HashMap();
		params.put("trxTable", transactionTableName);
		params.put("transactionId", transactionId);

		// this gets all tables trx components - make sure include field name
		Map<String, String> components = (Map<String, String>)_transactionRepositoryDAO.get("getTrxComponents", params, Map.class);
		if (components == null) {
			return new ArrayList<LookupList>();
		}

		List trxComponents = new ArrayList();
		for (String key : components.keySet()) {
			String value = components.get(key);
			if (key.compareToIgnoreCase("smh_multi_org_node_key") == 0){
                tenantMultiOrgNodeKey = value.substring(0, tenantMultiOrgLength);
			} else {
				Map m = new HashMap();
				m.put("fieldname", key.toLowerCase());
				m.put("value", value);
				trxComponents.add(m);
			}
		}
		
		params.clear();
		params.put("userId", _authorizationManager.getUserID());
		params.put("trxComponents", trxComponents);
		params.put("tenantMultiOrgNodeKey", tenantMultiOrgNodeKey);
		return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<Map<String, String>> getEnumSegmentVariables() throws ServiceException {
    	return _dao.getAll("getEnumSegmentVariables", null, ITypeLiteral.MAP_SS.refClass());
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int updateClientVarBuildNumbers(final Map perishableVariableParms) {
        return _dao.updateMultiple("updateClientVariableBuildNumbers", perishableVariableParms);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map getFieldNameMap() {
        return ListUtil.listToMap(
            _dao.retrieveList("getFieldNameMap", null), 
            new MapKey());
    }

    private boolean isInLookupListFolder(String baseFolder, String fileName) {
        try {
            Path folder = Paths.get(baseFolder + "x").toAbsolutePath().normalize().getParent();
            Path target = Paths.get(fileName).toAbsolutePath().normalize();
            return folder != null && target.startsWith(folder) && !target.equals(folder);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
	private class MapKey implements ListUtil.ListItemKey<String, Map> {
        @Override
        public String getKey(Map item) {
            return item.get("FIELD_NAME").toString();
        }
    }
}
