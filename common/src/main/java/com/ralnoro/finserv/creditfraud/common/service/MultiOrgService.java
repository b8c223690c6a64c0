package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;

import java.util.List;

/**
 * Access to the multi-organization hierarchy and the models assigned to its nodes.
 */
public interface MultiOrgService
{
    MultiOrgNode getHierarchy() throws ServiceException;

    List getModels() throws ServiceException;

    Model getModel(Long id) throws ServiceException;

    Model getModelByName(String name) throws ServiceException;

    MultiOrgNode getNode(Long multiOrgId) throws ServiceException;

    MultiOrgNode getNode(String nodename) throws ServiceException;

    MultiOrgNode createNode(Long parentId) throws ServiceException;

    Model createModel() throws ServiceException;

    void saveNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;

    void saveModel(Model model) throws ServiceException, OptimisticLockException;

    void deleteNode(MultiOrgNode node) throws ServiceException, OptimisticLockException;

    void deleteModel(Model model) throws ServiceException;

    List getOrgNodes() throws ServiceException;
}
