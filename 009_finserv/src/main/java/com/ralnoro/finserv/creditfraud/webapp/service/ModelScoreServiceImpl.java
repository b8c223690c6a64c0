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
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore.ModelType;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelScoreServiceImpl extends BaseService implements ModelScoreService,
    SystemNoteCodes {

    protected final static Log log = LogFactory
        .getLog(MultiOrgServiceImpl.class);

    /**
     * Matches only the whole file name, ignoring case. Any other name gives null, which
     * ModelTypeFilter uses to reject the file.
     */
    public static ModelScore.ModelType getModelType(String filename) {
        if (filename.compareToIgnoreCase("score.sas") == 0)
        {
            return ModelType.SAS_files;
        }
        if (filename.compareToIgnoreCase("sasmacr.sas7bcat") == 0)
        {
            return ModelType.SAS_macro;
        }
        if (filename.compareToIgnoreCase("score.py") == 0)
        {
            return ModelType.Python;
        }

        return null;
    }

    private class ModelTypeFilter implements FilenameFilter
    {
        @Override
        public boolean accept( File dir,
                               String filename )
        {
            return ( getModelType(filename) != null );
        }

    };

    public void getResultIndex(List<ModelScore> models)
    {
        // Retrieve a service.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        RulesService rulesService = (RulesService)appRegistry
            .getBean("rulesService");

        // Loop through the models and get the result_index from the field name.
        for (ModelScore model: models)
        {
            // Execute the query to retrieve FieldName.
            List<Integer> fieldIds = new ArrayList<Integer>();
            fieldIds.add(new Integer(model.getScoreId().intValue()));
            List<Map<String,Object>> fields = rulesService.getFieldDefinitionById(fieldIds);

            // Retrieve the field name.
            Map<String,Object> f = fields.get(0);
            String fieldName = (String)f.get("fieldName");

            // If this field name starts with "rrr_score_", then get the
            // result index value from the field name, else the model's result index is left unset.
            int resultIndex = 0;
            if (fieldName.toLowerCase().indexOf("rrr_score_")==0)
            {
                // "rrr_score_" is 10 characters, so the rest of the name is the index:
                // "RRR_SCORE_3" gives 3. The prefix check ignores case, but a suffix that is not a
                // number throws NumberFormatException.
                resultIndex = Integer.parseInt(fieldName.substring(10));
                model.setResultIndex(resultIndex);
            }
        }
    }

    public void getUsageInfo(List<ModelScore> models)
    throws ServiceException
    {
        List<String> modelNames = new ArrayList<String>();
        // Get the names of the models.
        for (ModelScore modelScore: models)
        {
            modelNames.add(modelScore.getModel());
        }
        // Get all models so that we can check to see if the model is used.
        List<ModelScore> inUse = getAllModels(null);
        for (ModelScore model: inUse)
        {
            // Only the first entry with a matching name is replaced. Any later duplicate keeps its
            // directory-only object.
            int ii = modelNames.indexOf(model.getModel());
            if (ii>=0)
            {
                // This replaces by position, so the list passed in must not be reordered between
                // collecting the names and this loop. The entry swapped in is the stored record,
                // which carries its score id and usage data.
                models.set(ii,  model);
            }
        }
        return;
    }

    public void getModelType(List<ModelScore> models)
    throws ServiceException
    {
        String modelPackageLocation = getModelDirectoryPath();

          // Loop through the model list and figure out the type of model based
        // on the type of files that are part of the model package.
        for (ModelScore usedModel: models)
        {
            // check which files exist under the main package directory
            File modelImplementationDir = new File(modelPackageLocation + File.separator + usedModel.getModel());
            FilenameFilter filter = new ModelTypeFilter();
            // File.list returns null when the directory is missing or cannot be read, and an empty
            // array when none of the three recognised files is present.
            String[] filenames = modelImplementationDir.list(filter);

            // skip if model file or model dir doesn't exist
            if (filenames == null)
            {
                //actual value will be nothing but can be represented with null.
                usedModel.setType(null);
            }
            else if (filenames.length == 0)
            {
                // The package directory exists but holds no score.sas, sasmacr.sas7bcat or
                // score.py.
                usedModel.setType(ModelType.SAS_MainFrame);
            }
            else
            {
                // File.list gives no guaranteed order, so if a package holds several recognised
                // files, which type is kept depends on listing order.
                for (String filename : filenames)
                {
                    ModelType modelType = getModelType(filename);
                    if (modelType != null)
                    {
                        usedModel.setType(modelType);
                        break;
                    }
                }
            }
        }
        return;
    }

    public List<ModelScore> getUsedModels(MultiOrgNode root)
        throws ServiceException {
        Map params = new HashMap();
        params.put("multiOrgNodeKey", root.getKey());

        // Loads the models linked to the given node's key, then sets each model's type and result
        // index.
        List<ModelScore> usedModels = _dao.getAll(
            "getUsedModelByTenantRootMultiOrg", params, ModelScore.class);

        // Use getModelType to set the type.
        getModelType(usedModels);

        // set result index
        getResultIndex(usedModels);

        return usedModels;
    }

    public List<ModelScore> getModelsByBuildId(Integer buildId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("buildId", buildId);

        List<ModelScore> models = _dao.getAll("getModelsByBuild", params,
            ModelScore.class);

        return models;
    }

    private class ModelPackageFilter implements FilenameFilter
    {
        public boolean accept( File dir,
                               String filename )
        {
            File modelPackage = new File(dir, filename);

            // our packages have 12 characters
            if (filename.length() != 12)
            {
                return false;
            }

            // Only package folders are accepted.
            if (modelPackage.isDirectory())
            {
                return true;
            }

            return false;
        }; // accept

    } // ModelPackageFilter

    public String getModelDirectoryPath()
    	throws ServiceException
    {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        ConfigurationService configService = (ConfigurationService)appRegistry
            .getBean("configurationService");

        // get the location where we are to find our models.
        String modelPackageLocation = configService
            .getSystemPropertyValue("webapp_model_location");
        if (modelPackageLocation == null)
        {
        	// We could not find the model location property so we will
        	// default to the "<webapp_location>/../Models".
        	String deploymentDirectoryPath = configService
        		.getSystemPropertyValue("deployment_location_webapp");
        	// The ".." is kept as is in the path and is not resolved here.
        	File directory = new File(deploymentDirectoryPath + File.separator + ".." + File.separator + "Models");
        	modelPackageLocation = directory.getPath();
        }
        // Rejects a missing or very short location, so "" or "/" or "C:" (two characters) raises
        // the blank-location error.
        if (modelPackageLocation == null || modelPackageLocation.length()<=2)
        {
        	throw new ServiceException(new ResourceEntry("fcm.exp.modelScoreServiceImpl.blank.location.fmt.txt", new String[] {"webapp_model_location"}));
        }
        return modelPackageLocation;
    }

    public List<ModelScore> getAvailableModelPackages()
        throws ServiceException
    {
        List<ModelScore> availableModels = new ArrayList<ModelScore>();

        String modelPackageLocation = getModelDirectoryPath();

        File dir = new File(modelPackageLocation);
        FilenameFilter filter = new ModelPackageFilter();

        // get filtered list of model package file names
        String[] fileListAry = dir.list(filter);
        if (fileListAry == null)
        {
            fileListAry = new String[0];
        }

        for (String file: fileListAry)
        {
            ModelScore modelScore = new ModelScore();
            modelScore.setModel(file); // currently only the name has significance
            availableModels.add(modelScore);
        }

        // We need the list of models sorted.
        Collections.sort(availableModels, new Comparator<ModelScore>() {
                public int compare (ModelScore o1, ModelScore o2) {
                    // The arguments are swapped, so names sort in descending order: "B" comes
                    // before "A".
                    return o2.getModel().compareTo(o1.getModel());
                }
            });

        // This must follow the sort, because getUsageInfo replaces entries by their position in
        // this list.
        getUsageInfo(availableModels);
        // Use getModelType to set the type.
        getModelType(availableModels);

        return availableModels;
    }

    public List<String> getPackagesNotInUse(String modelId) throws ServiceException
    {
        List<ModelScore> models = getAvailableModelPackages();
        List<String> availPackages = new ArrayList<String>();
        for (ModelScore model: models)
        {
            // Entries built from directory names alone have no score id, so a null here means no
            // stored model record matched the package name.
            if (model.getScoreId() == null)
            {
                availPackages.add(model.getModel());
            }
        }
        return availPackages;
    }

    public ModelScore getModelScoreByName(String tenantName)
        throws ServiceException {

        return (ModelScore) _dao.get("getModelScoreByName", tenantName,
            ModelScore.class);
    }

    public ModelScore saveModelScore(ModelScore modelScore)
        throws OptimisticLockException, AuthorizationException {

        // Update the name of the person who is modifying the model.
        try {
            // The user is set before the update so that it is written in the same row.
            modelScore.setLastUpdateUser(_authorizationManager.getUsername());
            _dao.update("updateModelScore", modelScore);
        } catch (DataAccessRuntimeException ex) {
            // Both data-access failures are reported to the caller as an optimistic lock conflict
            // with the same message.
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        } catch (NoRecordsUpdatedException ex) {
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.exp.multiOrgServiceImpl.modelNotSaved.txt"));
        }

        // Mirrors the version bump after a successful update, so 4 becomes 5. Through shortValue,
        // 32767 wraps to -32768.
        modelScore.setLockVersion(new Integer(modelScore.getLockVersion() + 1)
            .shortValue());
        // The org links are written only after the model row update has succeeded. The object
        // passed in is then replaced by a fresh read.
        _dao.updateMultiple("updateModelMultiOrgs", modelScore);
        modelScore = getModelScore(modelScore.getId());

        return modelScore;

    }

    public ModelScore createModelScore(ModelScore modelScore)
        throws OptimisticLockException, ServiceException {

        try {
            modelScore.setCreateUser(_authorizationManager.getUsername());
            _dao.create("createModelScore", modelScore);
        } catch (DataAccessRuntimeException ex) {
            // This lookup result plays no part in the message. The error names only the model that
            // was being created.
            ModelScore inUseModelScore = (ModelScore)_dao.get("getModelScoreByModelName", modelScore.getModel(), ModelScore.class);

            ResourceEntry r = new ResourceEntry("fcm.models.saveModel.alreadyInUse.fmt.txt",
                    new String[] { modelScore.getModel()});

            throw new ServiceException(r);

        }
        // This is reached only when the create did not throw, so org links are never written for a
        // failed insert.
        _dao.updateMultiple("updateModelMultiOrgs", modelScore);

        return modelScore;
    }

    public ModelScore getModelScore(Long modelId) {
        ModelScore modelScore = new ModelScore();

        modelScore = (ModelScore) _dao.get("getModel", modelId,
            ModelScore.class);

        return modelScore;
    }

    public void deleteModelScore(ModelScore modelScore) {

        // delete the multi orgs first.
        if (modelScore.getMultiOrgNodes().size() > 0) {
            _dao.delete("deleteModelScoreMultiOrgs", modelScore);
        }

        _dao.delete("deleteModelScore", modelScore);
    }

    public List<Map<String, Object>> getScoreFields()
        throws ServiceException
    {
        return _dao.getAll("getScoreFields", null, ITypeLiteral.MAP_SO.refClass());
    }

    public List<ModelScore> getAllModels(Long modelId)
        throws ServiceException
    {
        Map params = new HashMap();
        params.put("modelId", modelId);

        List<ModelScore> models = _dao.getAll(
            "getAllModels", params, ModelScore.class);

        // Use getModelType to set the type.
        getModelType(models);

        return models;
    }

    public void saveNewRuleModelScore(RuleItem rule, Long oldModelId, Long newModelId) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();

        params.put("rule", rule);
        // At this point params holds only the rule. The ids are added afterwards for the
        // score-field statements below.
        _dao.update("updateRuleCode", params);

        params.put("ruleId", rule.getId());
        params.put("newModelId", newModelId);
        params.put("oldModelId", oldModelId);

        // get the old and new model objects, and check their scoreIds to see if we should delete the old
        // model's score field
        ModelScore oldModel =  getModelScore(oldModelId);
        ModelScore newModel =  getModelScore(newModelId);

        try {
            // Objects.equals treats two null score ids as equal, so the old association is removed
            // only when the score field actually changes.
            if (!Objects.equals(oldModel.getScoreId(), newModel.getScoreId()))
            {
                // remove all occurrences of the old model's score field
                _dao.delete("deleteIfExists", params);
            }
        }
        catch (NoRecordsUpdatedException e) {
            // OK, no existing association with the new score field
            log.error("No existing association with the new score field.");
        }

        // and re-set to the new model's score field (if there is already one, then we don't need to
        // do anything--and it won't work anyway.
        try {
            _dao.update("updateRuleModelScore", params);
        }
        catch (NoRecordsUpdatedException e) {
            // The rule is already associated with the score field it should be. Do nothing here.
            log.error("This rule is already associated with the new model's score field. No records were updated");
        }

        // For guided rules, also save the rule's expression JSON.
        if (rule.isGuidedRule())
        {
            try {
                // The params are cleared so that the guided-rule statement receives only the
                // expression JSON and the rule id.
                params.clear();
                params.put("expressionJson", rule.getExpressionJson());
                params.put("id", rule.getId());
            } catch (ExpressionException e) {
                throw new ServiceException(e.getLocalizedMessage(), e);
            }
            _dao.updateMultiple("updateGuidedRule", params);
        }

    }

    public String getFieldName(Long fieldId) throws ServiceException
    {
        return (String) _dao.get("getFieldName", fieldId, String.class);
    }

    /*
     *  Returns the other versions of the given rule that are in the Coding or Testing workflow.
     */
    public List<RuleItemImpl> getBlockingRules(RuleItem rule) throws ServiceException {

        Map params = new HashMap();
        // Only versions in the Coding or Testing workflow are returned. The rule's own id is
        // passed along with its base rule id.
        params.put("workflows", Arrays.asList("Coding","Testing"));
        params.put("baseRuleId", rule.getBaseRuleId());
        params.put("ruleId", rule.getId());

        List<RuleItemImpl> blockingRules = _dao.getAll(
                "getOtherRuleVersions", params, RuleItemImpl.class);

        return blockingRules;
    }


}
