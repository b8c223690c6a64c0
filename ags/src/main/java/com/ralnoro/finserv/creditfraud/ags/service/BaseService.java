/*
 * Base class that holds the DAO and authorization manager services use. They are injected through
 * setters after construction, so subclasses like PropertyHelper need them set before use.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;

public class BaseService {
    protected BaseDao _dao;
    protected BaseDao _testdao;
    protected AuthorizationManager _authorizationManager;

    public void setDAO(BaseDao dao) {
        _dao = dao;
    }

    public void setAuthorizationManager(AuthorizationManager manager) {
        _authorizationManager = manager;
    }
}
