/*
 * Holds a grid template's id, version, name, description, type and day counts, plus transient
 * lists of its configs and account types, and can copy itself into a new persisted template.
 * doCopy asks a service, looked up from the app registry, to create an empty template. It then
 * copies this bean's properties into that template, restores the new id and version, renames it,
 * and has the service copy the configs from this template's id. If either the property copy or the
 * config copy fails, it deletes the new template before rethrowing.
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

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GridTemplate implements Serializable{

  private static final long serialVersionUID = 8503400237880674410L;
  private static final Log log = LogFactory.getLog(GridTemplate.class);

  // Fields
  private long _id=-99;
  /**
   * A version of -1 marks a template whose version has not been set.
   */
  private int _version=-1;
  private String _name;
  private String _description="";
  private String _lastUpdateUser;
  private String _type;
  /**
   * Look-back defaults to 7 days and history to 0; Short.valueOf parses the text and the result is
   * unboxed into the field.
   */
  private short _lookBackDays = Short.valueOf("7");
  private short _historyDays = Short.valueOf("0");; 
  
  /**
   * These lists are transient, so serialization leaves them out and a deserialized template has
   * them as null.
   */
  private transient List<GridTemplateConfig> _gridTemplateConfigs;
  private transient List<AccountType> _accountTypes;
  /**
   * Resolved when each instance is constructed, so creating a GridTemplate needs the app registry
   * to be available.
   */
  private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

  /**
   * Looks the service bean up in the registry on every call instead of keeping it in a field.
   */
  private GridTemplateService gridTemplateService(){
      return (GridTemplateService) AppRegistryFactory.getAppRegistry().getBean("gridTemplateService");
  }
  /**
   * @return id
   */
  public long getId() {
    return _id;
  }

  /**
   * @param id used to set id
   */
  public void setId(long id) {
    this._id = id;
  }

  /**
   * @return version
   */
  public int getVersion() {
    return _version;
  }

  /**
   * @param version used to set version
   */
  public void setVersion(int version) {
    this._version = version;
  }

  /**
   * @return name
   */
  public String getName() {
    return _name;
  }

  /**
   * @param name used to set name
   */
  public void setName(String name) {
    this._name = name;
  }

  /**
   * @return description
   */
  public String getDescription() {
    return _description;
  }

  /**
   * @param description used to set description
   */
  public void setDescription(String description) {
    this._description = description;
  }

  /**
   * @return lastUpdateUser
   */
  public String getLastUpdateUser() {
    return _lastUpdateUser;
  }

  /**
   * @param lastUpdateUser used to set lastUpdateUser
   */
  public void setLastUpdateUser(String lastUpdateUser) {
    this._lastUpdateUser = lastUpdateUser;
  }

  /**
   * @return accountTypes
   */
  public List<AccountType> getAccountTypes() {
    return _accountTypes;
  }

  /**
   * @param accountTypes used to set accountTypes
   */
  public void setAccountTypes(List<AccountType> accountTypes) {
    this._accountTypes = accountTypes;
  }

  /**
   * @return GridTemplateConfigs
   */
  public List<GridTemplateConfig> getGridTemplateConfigs() {
    return _gridTemplateConfigs;
  }

  /**
   * @param gridTemplateConfigs used to set gridTemplateConfigs
   */
  public void setGridTemplateConfigs(List<GridTemplateConfig> gridTemplateConfigs) {
    this._gridTemplateConfigs = gridTemplateConfigs;
  }


  /**
   * Creates a new template holding a copy of this one; the new template is
   * deleted again if copying fails.
   */
  public GridTemplate doCopy(HttpServletRequest req) throws ServiceException,OptimisticLockException {
    GridTemplate result = null;
    long id;
    int ver;
    // The new template is persisted before any copying, so its id and version come from the
    // service and are saved here before the property copy runs.
    result = gridTemplateService().createGridTemplateWithNoConfig();
    id = result.getId();
    ver = result.getVersion();
    try {
      // Copies properties between the two beans; the saved id and version are put back right
      // after, so those values win whatever the copy wrote.
      BeanUtils.copyProperties(result,this);
    } catch (Exception e) {
      log.debug(e.getMessage());
      // Restores the new id and version so that the cleanup delete targets the newly created
      // template, not the source.
      result.setId(id);
      result.setVersion(ver);
      try {
        gridTemplateService().deleteGridTemplate(result);
      } catch (ServiceException e1) {}
        catch (OptimisticLockException e2){}
      // Any error from the cleanup delete is ignored, so this copy failure is the one the caller
      // sees.
      throw new ServiceException(new ResourceEntry("fcm.preferences.domain.doCopy.failed.txt"), e);
    }
    result.setId(id);
    result.setVersion(ver);
    String name = result.getName();
    // Caps the name at 60 characters: a 75-character name keeps its first 60, and a 20-character
    // name is used whole. The name must not be null here.
    int maxLen =  name.length() < 60 ? name.length() : 60;
    // The new name is the localized copy format filled with the shortened name and chosen by the
    // request's locales, followed by the current UTC time in milliseconds in parentheses, so
    // repeated copies of one template get different names.
    result.setName(resourceBundleUtil.getString(
        "fcm.preferences.gridTemplate.copyOf.fmt.txt",
        new String[] { name.substring(0, maxLen) },
        Collections.list(req.getLocales()))
        + "("+DateUtil.currentTimeInMillisUTC()+")");
    try {
      // Copies the source's configuration into the new template, using the source's id.
      gridTemplateService().copyGridTemplate(result,this.getId());
    } catch (ServiceException e) {
      log.debug(e.getMessage());
      // Unlike the optimistic-lock branch below, an exception thrown by this delete propagates
      // instead of being ignored.
      gridTemplateService().deleteGridTemplate(result);
      throw new ServiceException(e);
    } catch (OptimisticLockException oe){
      log.debug(oe.getMessage());
      try {
        gridTemplateService().deleteGridTemplate(result);
      } catch (ServiceException e1) {}
        catch (OptimisticLockException e2){}
      throw new OptimisticLockException (oe);
    }
    // The returned version is the creation version plus one, for example 0 becomes 1; it is not
    // read back from the service.
    result.setVersion(ver+1);
    return result;
  }
  /**
   * @return _type
   */
  
  public String getType(){
      return _type;
  }

  /**
   * @param type used to set _type
   */
  public void setType(String type) {
    this._type = type;
  }
  
  /**
   * Returns the look-back day count, which is 7 unless it has been set.
   */
  public short getLookBackDays() {
    return this._lookBackDays;
  }

  /**
   * @param days used to set _lookBackDays
   */
  public void setLookBackDays(short days) {
    this._lookBackDays = days;
  }
  
  /**
   * Returns the history day count, which is 0 unless it has been set.
   */
  public short getHistoryDays() {
	    return this._historyDays;
	  }

	  /**
	   * @param days used to set _historyDays
	   */
	 public void setHistoryDays(short days) {
	    this._historyDays = days;
	 }
}
