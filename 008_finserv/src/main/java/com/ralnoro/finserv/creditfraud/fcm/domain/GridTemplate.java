package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class GridTemplate.
 */
public class GridTemplate implements Serializable {

	private static final long serialVersionUID = 8503400237880674410L;
	private static final Log log = LogFactory.getLog(GridTemplate.class);

	private long _id = -99L;

	private int _version = -1;

	private String _name;

	private String _description = "";

	private String _lastUpdateUser;

	private String _type;

	/**
	 * Defaults: 7 look-back days and 0 history days.
	 */
	private short _lookBackDays = 7;
	
	private short _historyDays = 0;
	
	/** The _grid template configs. */
	private transient List<GridTemplateConfig> _gridTemplateConfigs;
	
	/** The _account types. */
	private transient List<AccountType> _accountTypes;

    private GridTemplateService gridTemplateService() {
		return (GridTemplateService)AppRegistryFactory.getAppRegistry().getBean( "gridTemplateService" );	//$NON-NLS-1$
	}
	
	/**
	 * Gets the id
	 * 
	 * @return the _id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Sets the id
	 * 
	 * @param id the id to set
	 */
	public void setId(long id) {
		_id = id;
	}

	/**
	 * Gets the version
	 * 
	 * @return the _version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * Sets the version
	 * 
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		_version = version;
	}

	/**
	 * Gets the name
	 * 
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name
	 * 
	 * @param name the name to set
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Gets the description
	 * 
	 * @return the _description
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Sets the description
	 * 
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * Gets the last update user
	 * 
	 * @return the _lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * Sets the last update user
	 * 
	 * @param lastUpdateUser the last update user to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}
	
	/**
	 * Gets the account types.
	 * 
	 * @return the _account types
	 */
	public List<AccountType> getAccountTypes() {
		// Transient, so this is null after deserialization until it is set again.
		return _accountTypes;
	}

	/**
	 * Sets the account types.
	 * 
	 * @param accountTypes the _account types to set
	 */
	public void setAccountTypes(List<AccountType> accountTypes) {
		this._accountTypes = accountTypes;
	}
	
	/**
	 * Gets the grid template configs.
	 * 
	 * @return the _grid template configs
	 */
	public List<GridTemplateConfig> getGridTemplateConfigs() {
		// Transient, like the account types, so this is null on a deserialized template.
		return _gridTemplateConfigs;
	}

	/**
	 * Sets the grid template configs.
	 *
	 * @param gridTemplateConfigs the new grid template configs
	 */
	public void setGridTemplateConfigs(List<GridTemplateConfig> gridTemplateConfigs) {
		this._gridTemplateConfigs = gridTemplateConfigs;
	}
	
	/**
	 * Make a new GridTemplate with a temporary name using the contents of this one.
	 *
	 * @param req the req
	 * @return the grid template
	 * @throws ServiceException the service exception
	 * @throws OptimisticLockException the optimistic lock exception
	 */
	public GridTemplate doCopy(HttpServletRequest req) throws ServiceException, OptimisticLockException {
		// An empty template is created first to get the new id and version. copyProperties then
		// copies every property of this template over it, including those two fields.
		GridTemplate copy = gridTemplateService().createGridTemplateWithNoConfig();
    	long id = copy.getId();
    	int ver = copy.getVersion();
        try {
        	BeanUtils.copyProperties(copy, this);
        } catch (Exception e) {
        	log.debug(e.getMessage());
        	// The id and version are restored before the delete, so that the new row is the one
        	// deleted and not the source template.
        	copy.setId(id);//better be sure you don't overwrite these!
			copy.setVersion(ver);
        	// Errors from the cleanup delete are dropped, so the caller sees the copy failure.
        	try {
				gridTemplateService().deleteGridTemplate(copy);
			} catch (ServiceException e1) {
			} catch (OptimisticLockException e2) {
			}
            throw new ServiceException(new ResourceEntry("fcm.preferences.domain.doCopy.failed.txt"), e); //$NON-NLS-1$
        }
        // Without this step the copy would keep this template's id and version, and later saves
        // would go to the source row.
        copy.setId(id);//better be sure you don't overwrite these!
        copy.setVersion(ver);
		// This is the source template's name at this point. A null name throws
		// NullPointerException here.
		String origName = copy.getName();
		// The name is cut to at most 60 characters before formatting. A 75-character name keeps
		// its first 60. The UTC millisecond suffix in parentheses makes repeated copies get
		// different names.
		int maxLen = (origName.length() < 60) ? origName.length() : 60;
		String modName = ResourceBundleUtil.getString("fcm.preferences.gridTemplate.copyOf.fmt.txt", new String[] { origName.substring(0, maxLen) }, Collections.list(req.getLocales())) +
			"(" + DateUtil.currentTimeInMillisUTC() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		copy.setName(modName);
		try {
			gridTemplateService().copyGridTemplate(copy, getId());
			// The version is advanced only after copyGridTemplate returns without an exception.
			copy.setVersion(ver + 1);
		} catch (ServiceException e) {
			log.debug(e.getMessage());
			gridTemplateService().deleteGridTemplate(copy);
			throw new ServiceException(e);
		} catch (OptimisticLockException oe) {
			log.debug(oe.getMessage());
			try {
				// Errors from the cleanup delete are dropped, so the optimistic lock failure is
				// what reaches the caller.
				gridTemplateService().deleteGridTemplate(copy);
			} catch (ServiceException e) {
			} catch (OptimisticLockException e) {
			}
			throw new OptimisticLockException(oe);
		}
        return copy;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this._type = type;
	}

	public short getLookBackDays() {
		return _lookBackDays;
	}

	public void setLookBackDays(short days) {
		this._lookBackDays = days;
	}

	public short getHistoryDays() {
		return _historyDays;
	}

	public void setHistoryDays(short days) {
		this._historyDays = days;
	}
	
}
