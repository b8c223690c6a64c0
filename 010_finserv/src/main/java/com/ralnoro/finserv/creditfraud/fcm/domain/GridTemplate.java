package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Grid Template Domain Object
 */
public class GridTemplate implements Serializable{
	private static final long serialVersionUID = 8503400237880674410L;
	private static final Log log = LogFactory.getLog(GridTemplate.class);
	private long _id;
	private int _version;
	private String _name;
	private String _description;
	private String _lastUpdateUser;
	private String _type;
	private short _lookBackDays;
	private short _historyDays;
	
	/**
	 * Not serialized, so both lists are null on a deserialized copy until set again.
	 */
	private transient List<GridTemplateConfig> _gridTemplateConfigs;
	private transient List<AccountType> _accountTypes;
	/**
	 * Looked up from the app registry on every call rather than held in a field, so the service
	 * never becomes part of this object's serialized state.
	 */
	private TransactionService transactionService(){
		return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
	}
	/** default constructor **/
	public GridTemplate(){
		// Defaults: id -99, version -1, empty description, 7 look-back days, 0 history days.
		this._id = -99;
		this._version = -1;
		this._description = "";
		this._lookBackDays = 7;
		this._historyDays = 0;
		
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return _id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this._id = id;
	}
	/**
	 * @return the version
	 */
	public int getVersion() {
		return _version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this._version = version;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this._name = name;
	}
	/**
	 * @return the _description
	 */
	public String getDescription() {
		return _description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this._description = description;
	}
	
	/**
	 * @return the _lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	
	/**
	 * @param lastUpdateUser the lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		this._lastUpdateUser = lastUpdateUser;
	}

	/**
	 * @return the accountTypes
	 */
	public List<AccountType> getAccountTypes() {
		return _accountTypes;
	}
	/**
	 * @param accountTypes the accountTypes to set
	 */
	public void setAccountTypes(List<AccountType> accountTypes) {
		this._accountTypes = accountTypes;
	}
	/**
	 * @return the _gridTemplateConfigs
	 */
	public List<GridTemplateConfig> getGridTemplateConfigs() {
		return _gridTemplateConfigs;
	}
	/**
	 * @param configs the _gridTemplateConfigs to set
	 */
	public void setGridTemplateConfigs(
			List<GridTemplateConfig> configs) {
		this._gridTemplateConfigs = configs;
	}
	
	/**
	 *  perform deep copy of an existing Grid Template
	 * @param copyOf
	 * @return
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public GridTemplate doCopy(String copyOf) throws ServiceException, OptimisticLockException{
		
		// A placeholder row is created first so the copy gets its own id and version before any
		// data is copied into it.
		GridTemplate result = transactionService().createGridTemplateWithNoConfig();
		
		//preserve id & version from db
		long id = result.getId();
		int ver = result.getVersion();
		
		try {
			// Copies this template's properties onto result, including id and version, which is
			// why both are put back afterwards.
			BeanUtils.copyProperties(result, this);
		} catch (Exception e) {
			
			log.debug(e.getMessage());
			// Restored before the delete so that the placeholder is removed and not the source
			// template.
			result.setId(id);
			result.setVersion(ver);
			//attempt to delete new placeholder ...
			try{
				// Delete failures are ignored so that the copy failure is the error reported.
				transactionService().deleteGridTemplate(result);
			}
			catch (ServiceException se){ //ignore
			}
			catch (OptimisticLockException oe){ //ignore
			}
			throw new ServiceException(new ResourceEntry("fcm.preferences.domain.doCopy.failed.txt"),e);
		}
		result.setId(id);
		result.setVersion(ver);
		//append object's name to prefix
		String name = result.getName();
		// At most the first 60 characters of the name are kept, e.g. copyOf "Copy of", name
		// "Daily", time 1000 gives "Copy of Daily (1000)".
		int maxLen = (name.length() < 60 ? name.length() : 60);
		result.setName(copyOf + " " + name.substring(0,maxLen) + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		try {
			transactionService().copyGridTemplate(result,getId());
			// The returned copy reports a version one above the placeholder's.
			result.setVersion(ver+1);
			return result;
		}
		catch(ServiceException se){
			log.debug(se.getMessage());
			// Unlike the lock branch, an exception from this delete propagates in place of se.
			transactionService().deleteGridTemplate(result);
			throw new ServiceException(se);
		}
		catch(OptimisticLockException oe){
			log.debug(oe.getMessage());
			try {
				transactionService().deleteGridTemplate(result);
			} catch (ServiceException e) {
			} catch (OptimisticLockException e) {
			}
			throw new OptimisticLockException(oe);
		}
	}
	public String getType() {
		return _type;
	}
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
