/*
 * Base for IVR services, holding collaborator services injected through setters and reading
 * tunable limits from the configuration service with fallback defaults. init looks up the default
 * grid template ID through the DAO once and caches it, so getDefaultGridTemplate returns null
 * until init has run. The limit getters query the configuration service on every call rather than
 * caching, so property changes are seen on the next call.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseIVRService extends BaseService implements IVRService {

  protected final static Log log = LogFactory.getLog(BaseIVRService.class);

  private static final String MAX_FULFILLMENTS_PROPERTY = "autoFulfillment.maxFulfillments";

  private static final String ENTITY_DEMOGRAPHICS_SYS_PROPERTY = "ivr.autoLoadDemographics";

  private static final String MAX_TRANSACTIONS_SYS_PROPERTY = "ivr.maxTransactions";
  private static final String FRAUD_BUCKET_SIZE_SYS_PROPERTY = "ivr.fraudScoreBucketSize";

  /**
   * Used when "ivr.maxTransactions" is unset, so getMaxAlertAuthorizations then returns 5.
   */
  private static final Integer DEFAULT_MAX_TRANSACTIONS = new Integer(5);
  private static final Integer DEFAULT_FRAUD_BUCKET_SIZE = new Integer(20);
  /**
   * No numeric fallback is given; null is passed through as the default for the maximum
   * fulfillments property.
   */
  private static final Integer DEFAULT_MAX_FULFILLMENTS = null;


  protected AlertService _alertService;
  protected GroupService _groupService;
  protected RulesService _rulesService;
  protected LookupListService _lookupListService;
  private Long _defaultGridTemplateID = null;

  public void init() {
    // The null check keeps repeated init calls from re-querying. If the query itself returned
    // null, the next init tries again.
    if (_defaultGridTemplateID == null) {
      _defaultGridTemplateID = _dao.get("getDefaultGridTemplate", null, Long.class);
    }
  }

  public Integer getMaxAlertAuthorizations() {
    return getConfigurationService().getSystemPropertyValueAsInteger(MAX_TRANSACTIONS_SYS_PROPERTY, DEFAULT_MAX_TRANSACTIONS);
  }

  public Integer getFraudScoreBucketSize() {
    return getConfigurationService().getSystemPropertyValueAsInteger(FRAUD_BUCKET_SIZE_SYS_PROPERTY, DEFAULT_FRAUD_BUCKET_SIZE);
  }

  protected boolean isAutoLoadDemographics() {
    return getConfigurationService().getSystemPropertyValueAsBoolean(ENTITY_DEMOGRAPHICS_SYS_PROPERTY, Boolean.FALSE);
  }

  protected Integer getMaxFulfillments() {
    return getConfigurationService().getSystemPropertyValueAsInteger(MAX_FULFILLMENTS_PROPERTY, DEFAULT_MAX_FULFILLMENTS);
  }


  public Long getDefaultGridTemplate() {
    return _defaultGridTemplateID;
  }

  public void setAlertService(AlertService alertService) {
    _alertService = alertService;
  }

  public void setGroupService(GroupService groupService) {
    _groupService = groupService;
  }

  public void setRulesService(RulesService rulesService) {
    _rulesService = rulesService;
  }

  public void setLookupListService(LookupListService lookupListService) {
    _lookupListService = lookupListService;
  }
}
