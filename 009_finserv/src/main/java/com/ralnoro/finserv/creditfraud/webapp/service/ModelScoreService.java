/*
 * Declares the operations for reading, creating, saving and deleting ModelScore records, listing
 * model package directories and score fields, and moving a rule from one model's score field to
 * another's.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.List;
import java.util.Map;

public interface ModelScoreService {

    public static final String BEAN_NAME = "modelScoreService";

    public ModelScore getModelScoreByName(String name)
        throws ServiceException;

    public List<ModelScore> getUsedModels(MultiOrgNode root)
    throws ServiceException;


    public List<ModelScore> getAvailableModelPackages()
        throws ServiceException;

    public List<ModelScore> getModelsByBuildId(Integer buildId);

    public ModelScore getModelScore(Long modelId);

    public ModelScore createModelScore(ModelScore modelScore)
        throws OptimisticLockException, ServiceException;

    /**
     * In ModelScoreServiceImpl, a data-access failure or an update that changes no rows is raised
     * as OptimisticLockException; on success the record is reloaded by id and returned.
     */
    public ModelScore saveModelScore(ModelScore modelScore)
        throws OptimisticLockException, AuthorizationException;

    public void deleteModelScore(ModelScore modelScore);

    public List<Map<String,Object>> getScoreFields() throws ServiceException;

    public List<ModelScore> getAllModels(Long modelId) throws ServiceException;

    /**
     * The implementation returns the names of packages that have no scoreId after the usage
     * lookup, so no stored model claims them.
     */
    public List<String> getPackagesNotInUse(String modelId) throws ServiceException;

    /**
     * The old model's score field link is removed only when the two models' score ids differ.
     */
    public void saveNewRuleModelScore(RuleItem rule, Long oldModelId, Long newModelId) throws ServiceException;

    public String getFieldName(Long fieldId) throws ServiceException;

}
