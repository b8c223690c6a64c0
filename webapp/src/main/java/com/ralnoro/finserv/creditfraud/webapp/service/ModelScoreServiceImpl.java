/*
 * Manages model score packages: it finds package directories under a configured model root,
 * classifies each by the score file it holds, reads each package's score result labels from a
 * label file or a SAS metadata query, and persists model records through the inherited DAO.
 * Listing runs through getAvailableModelPackages, which keeps twelve-character directories, sorts
 * them by name in descending order, swaps in matching database records via getUsageInfo and then
 * sets each type. Used models read from the database get a type and then a result index. Directory
 * paths come from the configuration service, looked up in the application registry on each call.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelScoreServiceImpl extends BaseService implements ModelScoreService {

    protected static final Log log = LogFactory
                    .getLog(MultiOrgServiceImpl.class);

    /**
     * Name of the per-package text file whose lines become the score labels of a SAS_files
     * package.
     */
    protected static final String SCORE_LABEL_FILE = "scores.source";

    /*
     * Returns the type of model based on fileName.
     */
    public static ModelScore.ModelType getModelType(String filename){
        // Matching ignores case, so "SCORE.SAS" also gives SAS_files; any other name gives null,
        // which is how ModelTypeFilter excludes it.
        if (filename.compareToIgnoreCase("score.sas") == 0) {
            return ModelScore.ModelType.SAS_files;
        } else if (filename.compareToIgnoreCase("sasmacr.sas7bcat") == 0){
            return ModelScore.ModelType.SAS_macro;            
        } else if (filename.compareToIgnoreCase("score.py") == 0){
        	return ModelScore.ModelType.Python;            
        }
        
        return null;
    }
    
    /**
     * File name filter extracts all files fitting the naming convention for total score modules for models
     */
    private class ModelTypeFilter implements FilenameFilter
    {
        public boolean accept(File dir, String filename)
        {
            // Keeps only the recognised score file names; the directory argument plays no part.
            return ( getModelType(filename) != null );
        }
    }
	
    /*
     * Calculates the column index that the model's result columns will be mapped to in the data and score results tables
     */   
    public void determineResultIndex(List<ModelScore> models){

        // Get access to rules service, which has access to field definition metadata
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        // The rules service supplies the field definitions that map result field ids to column
        // numbers.
        RulesService rulesService = (RulesService)appRegistry.getBean("rulesService");
    	 
        // First check to see if there are any models that need to be calculated.
        // If not return the list of models since there is no need to make DB calls
        List<Integer> fieldIds = new ArrayList<Integer>();
        // Models that already have a result index are skipped in both passes, so they keep their
        // value, and the lookup is never made when no model needs one.
        for (ModelScore model : models) {
        	if(model.getResultIndex() != null) {
        		continue;
        	} 
        	
        	for(Integer fieldId : model.getResultFieldIds()) {
        		if (fieldId != null) {
        			fieldIds.add(fieldId);
        		}
        	}
        }
        
        if(fieldIds.isEmpty()) {
        	return;
        }
        
        // Load field definitnion metadata and create a map between field ids and resultindex numbers (which are stored as part of the field name i.e, scoreresult1) 
        Map<Integer, Integer> resultIndexByFieldId = new HashMap<Integer, Integer>();
        // Each returned row is read as a map holding "fieldName" and "fieldId".
        List<Map<String, Object>> fields = rulesService.getFieldDefinitionById(fieldIds);
        
        for (Map<String, Object> m : fields) {
        	String fieldName = (String)m.get("fieldName");
        	// The index is everything from the eleventh character of the field name on, parsed as
        	// an integer; a remainder that is not a number throws NumberFormatException.
        	Integer resultIndex = Integer.parseInt(fieldName.substring(10));
        	Integer fieldId = (Integer)m.get("fieldId");
        	resultIndexByFieldId.put(fieldId, resultIndex);
        }                 
                
        // Loop through list of models and resolve field IDs to result index.               
        for (ModelScore model : models) {
        	if(model.getResultIndex() != null) {
        		continue;
        	} 
        	
        	// One slot per possible result; a slot whose field id is null stays 0.
        	int[] resultIndex = new int[ModelScore.MAX_SCORE_RESULTS];        	
        	for (int ii = 0; ii < ModelScore.MAX_SCORE_RESULTS; ++ii) {
        		Integer fieldId = model.getResultFieldId(ii);
        		if (fieldId != null) {
                    Integer index = resultIndexByFieldId.get(fieldId);                    
                    // Each field id must have come back from the lookup, because a missing entry
                    // unboxes null into the int slot.
                    resultIndex[ii] = index;
        		}
        	}        	
        	model.setResultIndex(resultIndex);
        }
    }    
    
    /*
     * Caclulates the usage of each model
     */
    public void getUsageInfo(List<ModelScore> models) throws ServiceException
    {
    	// Names are kept in the same order as the models, so a position found by indexOf is also
    	// the position in models.
    	List<String> modelNames = new ArrayList<String>();
    	for(ModelScore modelScore: models){
    		modelNames.add(modelScore.getModel());
    	}
    	// Passing null loads every model record; each record whose name matches a listed package
    	// replaces that entry in place, bringing its stored state such as usage, and with
    	// duplicate names only the first position is replaced.
    	List<ModelScore> inUse = getAllModels(null);
    	for(ModelScore model: inUse) {
    		int ii = modelNames.indexOf(model.getModel());
    		if (ii >= 0) {
    			models.set(ii, model);
    		}
    	}
    }
    
    /*
     * Gets the model type based of the file path
     */
    private ModelScore.ModelType getModeFileType(String packageName)throws ServiceException
    {
    	String modelPackageLocation = getModelDirectoryPath();
    	ModelScore.ModelType modelType; 
        // The package directory is the model root joined with the package name.
        File modelImplementationDir = new File(modelPackageLocation + File.separator + packageName);
        
        // Check model type from the score files found in the package directory
        FilenameFilter filter = new ModelTypeFilter();
        String filenames[] = modelImplementationDir.list(filter);
        
        // File.list returns null when the path is not a readable directory, so a missing package
        // has no type.
        if (filenames == null) {
        	return null;
        } else if (filenames.length == 0) {
        	// A directory that exists but holds none of the recognised score files is treated as
        	// SAS_MainFrame.
        	return ModelScore.ModelType.SAS_MainFrame;
        } else {
        	// The type of the first recognised file wins; File.list gives no fixed order, so a
        	// package with several score files may be typed by any of them.
        	for (String filename : filenames) {
        		modelType = getModelType(filename);
        		if(modelType!=null){
        			return modelType;
        		}
        	} 
        }
		return null;  	
    }
    
    /*
     * Adds the type to a list of models
     */
    public void determineModelType(List<ModelScore> models) throws ServiceException
    {  	
    	// One directory listing per model; a model without a package directory gets a null type.
    	for(ModelScore usedModel:models){
    		usedModel.setType(getModeFileType(usedModel.getModel()));
    	}
    }
    
    /*
     * Returns a map of the model package name and the model results
     */
    @Override
    public Map<String, List<String>> getScoreResultsPerPackage(List<String> packageNames, Locale locale) throws ServiceException
	{
    	Map<String, List<String>> scoreResultsPerPackage = new HashMap<String, List<String>>();
    	// Each package gets its own label list, keyed by package name, so a repeated name
    	// overwrites the earlier entry.
    	for(String packageName: packageNames){
        	List<String> labels = new ArrayList<String>();
    		ModelScore.ModelType modelType = getModeFileType(packageName);
    		if(modelType == ModelScore.ModelType.SAS_files) {
        		String modelPackageLocation = getModelDirectoryPath();
        		String filename = modelPackageLocation + File.separator + packageName + File.separator + SCORE_LABEL_FILE;
                // Every line of the label file is trimmed and added, blank lines included, so an
                // empty file yields an empty list.
                try(FileReader fileReader = new FileReader(filename);
                    BufferedReader bufferedReader = new BufferedReader(fileReader)){         
                    String line;
                    
                    while((line = bufferedReader.readLine()) != null){
                    	labels.add(line.trim());
                    }                  
                } catch(FileNotFoundException e){
                	// A package without a label file falls back to the single localized default
                	// score label.
                	String label = getResourceBundleUtil().getString("fcm.sq.queue.alertsInQueue.fraudscore.txt", null, locale);
                	labels.add(label);
                } catch(IOException e){
                    // Any other read failure becomes a ServiceException that does not carry the
                    // cause.
                    throw new ServiceException();
                }
    		} else if(modelType == ModelScore.ModelType.SAS_macro) {
    			// Macro packages are read through a SAS server session opened for the current
    			// user, using the rule server's model path rather than the webapp path.
    			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
    			String modelPackageLocation = getRuleServerModelDirectoryPath();
                if(modelPackageLocation != null){
                	// The server is set up for this package's metadata before its SQL connection
                	// is taken and queried.
                	sasServer.initServerForModelMetadataQuery(modelPackageLocation, packageName); 
                    
                    PreparedStatement pStatement = null;
                    Connection sqlConnection = sasServer.getSqlConnection();
                    ResultSet result = null;
                    String sql = "select * from work.scorelabels;";
                    
                    try{                    	                   	
                    	pStatement = sqlConnection.prepareStatement(sql);                        
                        result = pStatement.executeQuery();
                        while (result.next()) {
                        	// Only the first column is used; labels that are empty after trimming
                        	// are skipped.
                        	String label = result.getString(1).trim();
                        	if(!StringUtils.isEmpty(label)){
                        		labels.add(label);
                        	}
                        }                       
                    } catch (SQLException e) {
                        throw new ServiceException(e);
                    } finally {
                        // Statement, connection and server are closed whether or not the query
                        // succeeded; close failures are printed rather than thrown, so they never
                        // replace the result or the original error.
                        try {
                            if (pStatement != null) {
                                pStatement.close();
                            }
                            sqlConnection.close();
                            sasServer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // When the query gave no labels the default label is used, so a macro package
                // always has at least one.
                if(labels.isEmpty()){
                	String label = getResourceBundleUtil().getString("fcm.sq.queue.alertsInQueue.fraudscore.txt", null, locale);
                	labels.add(label);
                }
    		} else {
            	// Mainframe, Python and untyped packages always get just the default label.
            	String label = getResourceBundleUtil().getString("fcm.sq.queue.alertsInQueue.fraudscore.txt", null, locale);
            	labels.add(label);
    		}
            scoreResultsPerPackage.put(packageName, labels);
    	}   	
		return scoreResultsPerPackage;
    }
    
    /*
     * Returns a list of all the models used by the supplied paramter of the root multi org node
     */
    @Override
    public List<ModelScore> getUsedModels( MultiOrgNode root )throws ServiceException {
        Map params = new HashMap<>();
        // The query selects models by the key of the tenant's root multi-org node.
        params.put("multiOrgNodeKey", root.getKey());
        
        List<ModelScore> usedModels = _dao.getAll("getUsedModelByTenantRootMultiOrg", params, ModelScore.class);
        // Type comes from the package directories on disk, the result index from field metadata.
        determineModelType(usedModels);
        determineResultIndex(usedModels);
        return usedModels;
    }
    
    @Override
    public List<ModelScore> getModelsByBuildId( Integer buildId ) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "buildId", buildId );

        List<ModelScore> models = _dao.getAll( "getModelsByBuild",params,ModelScore.class );
        return models;
    }
    

    /**
     * When implementing a LiteFilenameFilter, override the accept method to test if each file/dir in question is
     * acceptable in your directory listing operation.
     * 
     * @param dir the directory we're looking in
     * @param filename the name of the file
     * @return true if this is acceptable, false if we should skip this one
     */
    private class ModelPackageFilter implements FilenameFilter
    {
        public boolean accept(File dir, String filename)
        {    	
        		File modelPackage = new File(dir, filename);
        		// Models have package names with a length of 12
        		if (filename.length() != 12) {
        			return false;
        		}
        		
                if(modelPackage.isDirectory()) {
                	return true;
                }
                return false;
        }
    }

    private String getRuleServerModelDirectoryPath() throws ServiceException  {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        ConfigurationService configService =  (ConfigurationService) appRegistry.getBean("configurationService");
        
        String modelPackageLocation = configService.getSystemPropertyValue("estest_lookup_list_location");
        // The last '/' segment of the lookup list location is replaced by "Models", e.g.
        // "/opt/app/lookup/list.txt" becomes "/opt/app/lookup/Models"; the property must contain a
        // '/'.
        int index = modelPackageLocation.lastIndexOf('/');
        modelPackageLocation = modelPackageLocation.substring(0, index) + "/Models";
        return modelPackageLocation;
    }
    
	public String getModelDirectoryPath() throws ServiceException {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
		String modelPackageLocation = configService.getSystemPropertyValue("webapp_model_location");
		
		// If property is not set, use default value
		if (modelPackageLocation == null) {
			String deploymentDirectoryPath = configService.getSystemPropertyValue("deployment_location_webapp");
			File directory = new File(deploymentDirectoryPath + File.separator + ".." + File.separator + "Models");
			modelPackageLocation = directory.getPath();
		}
		
		// A path of two characters or fewer is rejected with a ServiceException naming the
		// webapp_model_location property.
		if(modelPackageLocation != null && modelPackageLocation.length() > 2){
			return modelPackageLocation;
		} else {
			throw new ServiceException(new ResourceEntry("fcm.exp.modelScoreServiceImpl.blank.location.fmt.txt", new String [] {"webapp_model_location"} ));
		}
	}
    
    @Override
    public List<ModelScore> getAvailableModelPackages() throws ServiceException{
        List<ModelScore> availableModels = new ArrayList<ModelScore>();   
        
        String modelPackageLocation = getModelDirectoryPath();       
        //Get list of all directories
        File dir = new File(modelPackageLocation);
        FilenameFilter filter = new ModelPackageFilter();
        // A model root that is not a readable directory gives a null listing and so an empty
        // result.
        String fileListAry[] = dir.list(filter);
        if(fileListAry != null){
        	for (String file: fileListAry){
        		ModelScore modelScore = new ModelScore();
        		modelScore.setModel(file);
        		availableModels.add(modelScore);
        	}  
        }

        //Sort the list by package name in descending order
        Collections.sort(availableModels, new Comparator<ModelScore>(){
            @Override
            public int compare(ModelScore o1, ModelScore o2){
                return o2.getModel().compareTo(o1.getModel());
            }
        });
        // Usage info replaces matching entries with database records, so the type is set
        // afterwards on the objects actually returned.
        getUsageInfo(availableModels);
        determineModelType(availableModels);
        return availableModels;
    }
    
    @Override
    public List<String> getPackagesNotInUse(final String modelId) throws ServiceException {
        List<ModelScore> models = getAvailableModelPackages();
        List<String> availPackages = new ArrayList<String>();
        for (ModelScore model : models) {
            // Keeps the descending order of the package listing and returns names only.
            if (!model.isInUse()) {
                availPackages.add(model.getModel());
            }
        }
        return availPackages;
    }

    @Override
    /**
     * Return the model with the specified name.
     */
    public ModelScore getModelScoreByName( final String name ) throws ServiceException {
        return _dao.get("getModelScoreByName", name, ModelScore.class);
    }    

    /**
     * Save Model to the database.
     * 
     * @param modelScore
     * @return Model
     */
    @Override
    public ModelScore saveModelScore( ModelScore modelScore ) throws OptimisticLockException, AuthorizationException {
        try {
            // The current user is recorded as last updater before the update is sent.
            modelScore.setLastUpdateUser( _authorizationManager.getUsername() );
            _dao.update( "updateModelScore",modelScore );
        } catch ( DataAccessRuntimeException e ) {
            // Both a data-access failure and an update that touched no row are reported as the
            // model not being saved, which is how a stale lock version surfaces.
            throw new OptimisticLockException( new ResourceEntry( "fcm.exp.multiOrgServiceImpl.modelNotSaved.txt" ) );
        } catch ( NoRecordsUpdatedException e ) {
            throw new OptimisticLockException( new ResourceEntry( "fcm.exp.multiOrgServiceImpl.modelNotSaved.txt" ) );
        }
        // After a successful update the in-memory lock version is raised by one to match the
        // stored row; the arithmetic is done in short, so 32767 wraps to -32768.
        modelScore.setLockVersion( new Integer(modelScore.getLockVersion().shortValue()+1).shortValue() );
        // Update multi-org associations
        _dao.updateMultiple( "updateModelMultiOrgs",modelScore );
        _dao.updateMultiple("updateModelScores", modelScore);
        // A fresh copy is read back by id, so callers must use the returned object rather than the
        // one they passed in.
        modelScore = getModelScore( modelScore.getId() );
        return modelScore;
    }

    /*
     * Create a new Model in the database.
     * Returns the given Model bean.
     * 
     * @param modelScore
     * @return Model
     * @throws OptimisticLockException, ServiceException
     */
    @Override
    public ModelScore createModelScore( ModelScore modelScore ) throws OptimisticLockException, ServiceException {
        try {
            modelScore.setCreateUser( _authorizationManager.getUsername() );
            _dao.create( "createModelScore",modelScore );
        } catch ( DataAccessRuntimeException e ) {
            // Any data-access failure on insert is reported to the user as the model name already
            // being in use.
            ModelScore inUseModelScore = _dao.get( "getModelScoreByModelName",modelScore.getModel(), ModelScore.class );
            ResourceEntry r = new ResourceEntry("fcm.models.saveModel.alreadyInUse.fmt.txt", new String[]{modelScore.getModel()});
            throw new ServiceException( r );
        }
        // Associate the new model with multi-org
        _dao.updateMultiple( "updateModelMultiOrgs",modelScore );
        _dao.updateMultiple("updateModelScores", modelScore);

        return modelScore;
    }
    
    @Override
    public ModelScore getModelScore( Long modelId ) {
       
        ModelScore modelScore = new ModelScore();
        modelScore = _dao.get( "getModel", modelId, ModelScore.class );
     
        return modelScore;
    }

    /**
     * Deletes given Model from the database.
     * 
     * @param modelScore
     */
    @Override
    public void deleteModelScore( ModelScore modelScore ) {
    	// Association rows are removed before the model row, and only when the model lists any
    	// nodes; the node list must not be null.
    	if(modelScore.getMultiOrgNodes().size() > 0) {
    		_dao.delete( "deleteModelScoreMultiOrgs",modelScore );
    	}
        _dao.delete( "deleteModelScore",modelScore );
    }
    
    /**
     * Get the fields flagged as needing to be in the load
     * @return List<Map<String,Object>> the score fields
     */
    @Override
    public List<Map<String, Object>> getScoreFields() throws ServiceException {
         
        // The query takes no parameters and returns each field as a map.
        return _dao.getAll( "getScoreFields", null, ITypeLiteral.MAP_SO.refClass() );
    }
    @Override
    public List<ModelScore> getAllModels( Long modelId ) throws ServiceException {
        Map params = new HashMap<>();
        // A null modelId is allowed and is how getUsageInfo asks for every model.
        params.put( "modelId", modelId );
        List<ModelScore> models = _dao.getAll("getAllModels",params, ModelScore.class );
        determineModelType(models);
        return models;
    }
    @Override
    public String getFieldName( Long modelId ) throws ServiceException {
        return _dao.get( "getFieldName", modelId, String.class );
    }

	public List<RuleItemImpl> getBlockingRules(final RuleItem rule)
			throws ServiceException {
        final Map params = new HashMap<>( );
        // Looks only for versions in the Coding or Testing workflows that share this rule's base
        // rule id; the rule's own id is passed as well.
        params.put( "workflows", Arrays.asList(new String[] {"Coding", "Testing"} ));
        params.put( "baseRuleId", rule.getBaseRuleId() );
        params.put( "ruleId", rule.getId() );
        final List<RuleItemImpl> blockingRules = _dao.getAll( "getOtherRuleVersions", params, RuleItemImpl.class );
        return blockingRules;
	}
}
