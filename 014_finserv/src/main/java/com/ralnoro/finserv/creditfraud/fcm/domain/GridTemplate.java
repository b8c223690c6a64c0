/*
 * Creates and describes a grid template: a serializable bean with an id, a version, a name, a
 * description, a type and two day counts, plus transient lists of configs and account types.
 * doCopy builds a stored duplicate in steps. It asks the service for a new template with no
 * config, copies this bean's properties onto it, puts back the new id and version, renames it,
 * then asks the service to copy content from this template's id. If a step fails after the new
 * template exists, that template is deleted before the error is rethrown.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GridTemplate implements Serializable {
    private static final long serialVersionUID = 8503400237880674410L;
    private static final Logger log = LogManager.getLogger(GridTemplate.class);

    /**
     * Both defaults stay in place until a setter or the service assigns real values.
     */
    private long _id = -99;
    private int _version = -1;
    private String _name;
    private String _description = "";
    private String _lastUpdateUser;
    private String _type;
    private short _lookBackDays = 7;
    private short _historyDays = 0;

    /**
     * Transient, so Java serialization skips these lists and a deserialized instance holds null
     * for both.
     */
    private transient List<GridTemplateConfig> _gridTemplateConfigs;
    private transient List<AccountType> _accountTypes;

    /**
     * Resolved when the object is constructed, so constructing a GridTemplate needs the app
     * registry to be ready.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Looked up from the registry on every call instead of being kept in a field, so the service
     * never becomes part of this bean's state.
     */
    private GridTemplateService gridTemplateService() {
        return (GridTemplateService) AppRegistryFactory.getAppRegistry().getBean("gridTemplateService");
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int version) {
        _version = version;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        _lastUpdateUser = lastUpdateUser;
    }

    public List<AccountType> getAccountTypes() {
        return _accountTypes;
    }

    public void setAccountTypes(List<AccountType> accountTypes) {
        _accountTypes = accountTypes;
    }

    public List<GridTemplateConfig> getGridTemplateConfigs() {
        return _gridTemplateConfigs;
    }

    public void setGridTemplateConfigs(List<GridTemplateConfig> gridTemplateConfigs) {
        _gridTemplateConfigs = gridTemplateConfigs;
    }

    public GridTemplate doCopy(HttpServletRequest req) throws ServiceException, OptimisticLockException {
        GridTemplate result = gridTemplateService().createGridTemplateWithNoConfig();
        // The new id and version are captured first because copyProperties overwrites them on
        // result with this template's values.
        long id = result.getId();
        int ver = result.getVersion();
        try {
            BeanUtils.copyProperties(result, this);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // Restoring the new id and version makes the cleanup delete target the fresh template
            // rather than the source.
            result.setId(id);
            result.setVersion(ver);
            try {
                gridTemplateService().deleteGridTemplate(result);
            } catch (ServiceException | OptimisticLockException e1) {
                // Do nothing
            }
            throw new ServiceException(
                    new ResourceEntry("fcm.preferences.domain.doCopy.failed.txt"), e);
        }
        result.setId(id);
        result.setVersion(ver);
        // ---- Name up to 60 chars, followed by the current time in millis
        String name = result.getName();
        // Caps the copied name at 60 characters: a 75-character name keeps its first 60, while a
        // 20-character name is kept whole. The name must be non-null here.
        int maxLen = name.length() < 60 ? name.length() : 60;
        result.setName(
                resourceBundleUtil.getString("fcm.preferences.gridTemplate.copyOf.fmt.txt", new String[]{name.substring(0, maxLen)},
                        Collections.list(req.getLocales())) + "(" + DateUtil.currentTimeInMillisUTC() + ")");
        try {
            gridTemplateService().copyGridTemplate(result, getId());
            // The local version is set to ver + 1 rather than being reloaded after
            // copyGridTemplate.
            result.setVersion(ver + 1);
            return result;
        } catch (ServiceException e) {
            log.debug(e.getMessage());
            // Unlike the other cleanup paths, a failure of this delete is not swallowed and
            // propagates in place of the wrapped error.
            gridTemplateService().deleteGridTemplate(result);
            throw new ServiceException(e);
        } catch (OptimisticLockException oe) {
            log.debug(oe.getMessage());
            try {
                gridTemplateService().deleteGridTemplate(result);
            } catch (ServiceException | OptimisticLockException e) {
                // Do nothing
            }
            // Rethrowing as OptimisticLockException keeps a conflict from a concurrent change
            // distinct from a general ServiceException for callers.
            throw new OptimisticLockException(oe);
        }

    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public short getLookBackDays() {
        return _lookBackDays;
    }

    public void setLookBackDays(short days) {
        _lookBackDays = days;
    }

    public short getHistoryDays() {
        return _historyDays;
    }

    public void setHistoryDays(short days) {
        _historyDays = days;
    }
}
