/*
 * Declares the operations on model scores: finding them by name, id, build or node, creating,
 * saving and deleting them, and listing packages, score fields and per-package score results. The
 * checked exceptions differ by method: the lookups by build id and by id and the delete declare
 * none, and save declares AuthorizationException instead of ServiceException.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 
 * ModelScore service interface.
 *  
 */
public interface ModelScoreService {
    /**
     * Fixed name string; as an interface field it is implicitly static and final and is shared by
     * every implementation.
     */
    public static final String BEAN_NAME = "modelScoreService";
    
    public ModelScore getModelScoreByName(String packageName) throws ServiceException;
 
    public List<ModelScore> getUsedModels(MultiOrgNode node) throws ServiceException;
    
    public List <ModelScore> getAvailableModelPackages() throws ServiceException;
  
    public List <ModelScore> getModelsByBuildId(Integer buildId);
    
    public ModelScore getModelScore(Long id);
    
    public ModelScore createModelScore(ModelScore model) throws OptimisticLockException, ServiceException;
    
    public ModelScore saveModelScore(ModelScore model) throws OptimisticLockException, AuthorizationException;
    
    public void deleteModelScore(ModelScore model);
    
    public List<Map<String, Object>> getScoreFields() throws ServiceException;
    
    public List<ModelScore> getAllModels(Long modelScoreId) throws ServiceException;
    
    public List<String> getPackagesNotInUse(String path) throws ServiceException;
    
    public String getFieldName(Long id) throws ServiceException;

    public Map<String, List<String>> getScoreResultsPerPackage(List<String> packages, Locale locale) throws ServiceException;
}
