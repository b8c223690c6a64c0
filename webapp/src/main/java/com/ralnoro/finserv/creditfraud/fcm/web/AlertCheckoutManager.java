package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.EntityIdentity;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.taglib.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description:
 * This class manages the inbound and outbound calls checking in and checking out an alert for the purposes of servicing.
 * </p>
 *
 */
public class AlertCheckoutManager implements Serializable {
	private static final long serialVersionUID = 2373140588513865523L;

	private static final Log log = LogFactory.getLog(AlertCheckoutManager.class);
	
	/**
	 * Counts distinct contact groups, not alerts. Zero means unlimited.
	 */
	private int _limit = 0;
	private String _username;
	/**
	 * Alert ID to contact key. Every value here is also in _contacts, and a key leaves _contacts
	 * when its last alert is removed.
	 */
	private Map<Long,String> _checkouts = new HashMap<Long,String>();
	private Set<String> _contacts = new HashSet<String>();
	/**
	 * Alert IDs to hand back to the service in uncheckoutAlerts. The set is emptied after each
	 * run.
	 */
	private Set<Long> _checkins = new HashSet<Long>();
	
	private String _primaryContact = null;
	private Alert _primaryAlert = null;
	private List<EntityIdentity> _primaryPendingAlerts = new ArrayList<EntityIdentity>();
	
	private Alert _currentAlert = null;
	private String _currentContact = null;
	private List<EntityIdentity> _currentPendingAlerts = new ArrayList<EntityIdentity>();
	
	public static enum ServiceMode{preMode, inboundMode, outboundMode};
	private ServiceMode _serviceMode = ServiceMode.preMode;
	
	/**
	 * Constructs a new checkoutManager with the maximum number of concurrent alerts allowed
	 * @param maxNum the maximum number of alerts that can be individually serviced
	 * @param username
	 */
	public AlertCheckoutManager(int maxNum, String username) {
		this._limit = maxNum;
		this._username = username;
	}
	
	/**
	 * Adds in the checked out alerts for the current user
	 * @param alerts a list of maps that contain the values of the initial checked out alerts
	 */
	public void addInitialCheckouts(List<DataTransferMap<String, Object>> alerts) {
		// Each map must hold the keys read here. This records checkouts only; the current alert,
		// the primary contact and the mode are left unchanged.
		for(DataTransferMap<String,Object> alert: alerts) {
			addCheckout(alert.getString("contactID"),
						(EntityType) alert.get("contactType"),
						alert.getString("parentEntityID"),
						(EntityType) alert.get("parentEntityType"),
						alert.getString("entityID"),
						(EntityType) alert.get("type"),
						alert.getInt("tenantOrgNodeID"),
						alert.getLong("alertID"));
		}
		if(log.isDebugEnabled()){
			log.debug("added initial checkouts.");
			log.debug(toString());
		}
	}
	
	/**
	 * Perform necessary operations when a new alert is retrieved to work on.
	 * @param alert the alert to create a checked out entry for
	 * @param nextServiceMode specify the next service mode
	 */
	public void addCheckout(Alert alert, ServiceMode nextServiceMode) {
		// The mode changes only out of preMode. A later call with another mode is ignored.
		if(nextServiceMode != null && isPreServiceMode()) {
			_serviceMode = nextServiceMode;
		}
		addCheckout(alert);
	}
	
	/**
	 * Perform necessary operations when a new alert is retrieved to work on.
	 * @param alert the alert to create a checked out entry for
	 */
	public void addCheckout(Alert alert) {		
		String contactKey = addCheckout(alert.getContactID(),
									alert.getContactType(),
									alert.getParentEntityID(),
									alert.getParentEntityType(),
									alert.getEntityID(),
									alert.getAlertType(),
									alert.getTenantOrgNodeId(),
									alert.getId());
		
		_currentAlert = alert;
		_currentContact = contactKey;
		
		// No primary contact is set in preMode. The first checkout after leaving preMode becomes
		// the primary, and its group's pending alerts start the primary list.
		if(_primaryContact == null && !isPreServiceMode()) {
			_primaryContact = contactKey;
			_primaryAlert = alert;
			_primaryPendingAlerts = getPendingAlertList(alert, contactKey);
			_currentPendingAlerts = new ArrayList<EntityIdentity>();
			log.debug("setup primary contact as: "+_primaryContact);
		} else if(_primaryContact != null) {
			// reload primary linked entities
			_primaryPendingAlerts = reloadPendingAlertList();
			// For a checkout back on the primary contact, the current list is emptied so that
			// group is walked only through the primary list.
			if(_primaryContact.equals(contactKey)) {
				_currentPendingAlerts = new ArrayList<EntityIdentity>();
			} else {
				_currentPendingAlerts = getPendingAlertList(alert, contactKey);
			}
		} else {
			_currentPendingAlerts = getPendingAlertList(alert, contactKey);
		}
		
		if(log.isDebugEnabled()) {
			log.debug(toString());	
		}
	}
	
	/**
	 * Test to see if the incoming alert is on an existing contact.
	 * @param alert the alert to check for
	 * @return true if the incoming alert is on an existing contact
	 */
	public boolean isOnExistingContact(DataTransferMap<String,Object> alert) {
		// Returns early, without building a key, when nothing is checked out or the alert is null.
		if(_contacts.isEmpty() || alert == null) {
			return false;
		}
		String contactKey = makeContactKey(alert.getString("contactID"),
									(EntityType) alert.get("contactType"),
									alert.getString("parentEntityID"),
									(EntityType) alert.get("parentEntityType"),
									alert.getString("entityID"),
									(EntityType) alert.get("type"),
									alert.getInt("tenantOrgNodeID"));
		return _contacts.contains(contactKey);
	}
	
	/**
	 * Creates a new checkout object with the given arguments
	 * @param contactID the contact ID of the alert being inbounded
	 * @param contactType the contact type of the alert being inbounded
	 * @param parentID the parent entity ID of the alert being inbounded
	 * @param parentType the parent entity type of the alert being inbounded
	 * @param entityID the entity ID of the alert being inbounded
	 * @param entityType the entity type of the alert being inbounded
	 * @param tenantOrgNodeID the tenant organization node id of the alert being inbounded
	 * @param alertId the alert ID of the alert being inbounded
	 * @return the checkout contact key for the given argument combination
	 */
	private String addCheckout(String contactID,
									EntityType contactType,
									String parentID,
									EntityType parentType,
									String entityID,
									EntityType entityType,
									Integer tenantOrgNodeID,
									Long alertId) {
		
		String contactKey = makeContactKey(contactID, contactType, parentID, parentType, entityID, entityType, tenantOrgNodeID);
		_checkouts.put(alertId, contactKey);
		_contacts.add(contactKey);
		
		if(log.isDebugEnabled()) {
			log.debug(String.format("Added alert %s with contactKey %s, and current contact size is %s.", alertId, contactKey, _contacts.size()));
		}
		
		return contactKey;
	}
	
	/**
	 * Builds the grouping key "type:id:tenant" from the first level whose type is non-null and
	 * whose ID is non-empty: contact, then parent, then the entity itself. For example, type T, ID
	 * " 42 " and tenant 7 give "T:42:7". IDs are trimmed, so " 42" and "42" share a group. A null
	 * tenant prints as "null".
	 */
	private String makeContactKey(String contactID,EntityType contactType,String parentID,EntityType parentType,String entityID,
			EntityType entityType,Integer tenantOrgNodeID) {
		String contactKey;
		if(contactType != null && contactID != null && !contactID.isEmpty()) {
			contactKey = String.format("%s:%s:%s", contactType.getType(), contactID.trim(), tenantOrgNodeID);
		} else if (parentType != null && parentID != null && !parentID.isEmpty()) {
			contactKey = String.format("%s:%s:%s", parentType.getType(), parentID.trim(), tenantOrgNodeID);
		} else {
			// The entity fallback has no null check, so entityType and entityID must be non-null
			// here.
			contactKey = String.format("%s:%s:%s", entityType.getType(), entityID.trim(), tenantOrgNodeID);
		}
		return contactKey;
	}
	
	/**
	 * With a null key, the key is recomputed from the alert. Only linked entities pending for this
	 * user and in the same group are kept. On ServiceException the list gathered so far is
	 * returned, not an error.
	 */
	private List<EntityIdentity> getPendingAlertList(Alert alert, String contactKey) {
		if(contactKey == null) {
			contactKey = makeContactKey(alert.getContactID(), alert.getContactType(), alert.getParentEntityID(), alert.getParentEntityType(),
					alert.getEntityID(), alert.getAlertType(), alert.getTenantOrgNodeId());
		}
		List<EntityIdentity> list = new ArrayList<EntityIdentity>();
		try {
			// Assumes the alert's entity is a BaseEntityImpl; any other class throws
			// ClassCastException.
			for(EntityIdentity obj: ((BaseEntityImpl)alert.getEntity()).getLinkedEntities()) {
				if(obj.isPendingForService(_username) && isGroupedByContact(obj, contactKey)) {
					list.add(obj);
				}
			}
		} catch (ServiceException e) {
			log.error("Error when retrieving LinkedEntities:", e);
		}
		
		return list;
	}
	
	private List<EntityIdentity> reloadPendingAlertList() {
		List<EntityIdentity> list = new ArrayList<EntityIdentity>();
		try {
			for(EntityIdentity obj: ((BaseEntityImpl)_primaryAlert.getEntity()).reloadLinkedEntities()) {
				if(obj.isPendingForService(_username) && isGroupedByContact(obj, _primaryContact)) {
					list.add(obj);
				}
			}
		} catch (ServiceException e) {
			log.error("Error when retrieving LinkedEntities:", e);
		}
		
		return list;
	}
	
	private boolean isGroupedByContact(EntityIdentity obj, String contact) {
		if(obj == null) {
			return false;
		}
		
		String contactKey = makeContactKey(obj.getContactID(), obj.getContactType(), obj.getParentEntityID(),
				obj.getParentEntityType(), obj.getEntityID(), obj.getEntityType(), obj.getTenantOrgNodeId());
		return contactKey.equals(contact);
	}
	
	/**
	 * With no primary contact, every entity counts as grouped.
	 */
	public boolean isGroupedByPrimaryContact(EntityIdentity obj) {
		if(_primaryContact == null) {
			return true;
		}
		return isGroupedByContact(obj, _primaryContact);
	}
	
	public boolean isGroupedByPrimaryContact(Entity obj) {
		if(_primaryContact == null) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		
		String contactKey = makeContactKey(obj.getContactID(), obj.getContactType(), obj.getParentEntityID(),
				obj.getParentEntityType(), obj.getEntityID(), obj.getEntityType(), obj.getTenantOrgNodeId());
		return contactKey.equals(_primaryContact);
	}
	
	/**
	 * Removes the checkout object from the manager.
	 * @param alert the alert to remove from the checkouts
	 */
	public void removeCheckout(Alert alert, boolean serviced) {
		removeCheckout(alert.getId(), serviced);
	}
	
	private void removeCheckout(Long alertId, boolean serviced) {		
		// An unknown ID leaves the checkout maps alone, but the pending lists are still pruned.
		String contactKey = _checkouts.get(alertId);
		
		if(contactKey != null) {
			_checkouts.remove(alertId);
			// check to see if there is another alert with the same checkout group
			if(!_checkouts.containsValue(contactKey)){
				_contacts.remove(contactKey);		
			}
		}
		
		if(serviced && !_currentPendingAlerts.isEmpty()) {
			// Breaking right after remove keeps the for-each from going on over the changed list.
			// Only the first matching entry is removed.
			for(EntityIdentity obj: _currentPendingAlerts) {
				if(obj.getAlertId().equals(alertId)) {
					_currentPendingAlerts.remove(obj);
					break;
				}
			}	
		}
		
		if(serviced && !_primaryPendingAlerts.isEmpty()) {
			for(EntityIdentity obj: _primaryPendingAlerts) {
				if(obj.getAlertId().equals(alertId)) {
					_primaryPendingAlerts.remove(obj);
					break;
				}
			}	
		}
		// reset primary contact if need
		if(_primaryPendingAlerts.isEmpty() && !_contacts.contains(contactKey)  && _primaryContact != null && _primaryContact.equals(contactKey)) {
			_primaryContact = null;
			_primaryAlert = null;
		}
		
		if(log.isDebugEnabled()) {
			log.debug(String.format("Removed alert %s of contactKey %s, and current contactKey size is %s.", alertId, contactKey, _contacts.size()));
			log.debug(toString());
		}
	}
	
	/**
	 * Whether there is still more unserviced alert
	 * @return
	 */
	public boolean hasNextAlertID() {
		if(_currentPendingAlerts.isEmpty() && _primaryPendingAlerts.isEmpty()) {
			// With both lists empty, outbound mode asks whether anything is still checked out. The
			// other modes ask only whether the primary group is. A null primary contact gives
			// false.
			return  isOutboundServiceMode() ? !_checkouts.isEmpty() : _contacts.contains(_primaryContact);
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the ID of the next available alert contact group in checkouts.
	 * Priority order: currentContact, primaryContact, systemAlertOrdering
	 * @return next unservice alert ID
	 */
	public Long getNextAlertID() {
		if(!_currentPendingAlerts.isEmpty()) {
			return _currentPendingAlerts.get(0).getAlertId();
		} else if (!_primaryPendingAlerts.isEmpty()) {
			return _primaryPendingAlerts.get(0).getAlertId();
		} else if (!_checkouts.isEmpty()) {
			if (_primaryContact != null && _contacts.contains(_primaryContact)) {
				// HashMap order is unspecified, so which alert of the primary group comes back is
				// arbitrary.
				for(Iterator<Map.Entry<Long,String>> itor = _checkouts.entrySet().iterator(); itor.hasNext();){
					Map.Entry<Long,String> item = itor.next();
					if(_primaryContact.equals(item.getValue())) {
						return item.getKey();
					}
				}
			}
			if(isOutboundServiceMode()) {
				// Only outbound mode falls back to any checkout. In the other modes, null is
				// returned once the primary group has no checkouts.
				return _checkouts.keySet().iterator().next();
			}
		}
		return null;
	}
	
	/**
	 * Return the next unservice alert ID among primary contact group alerts.
	 * @return
	 */
	public Long getPrimaryContactNextAlertID() {
		if (!_primaryPendingAlerts.isEmpty()) {
			return _primaryPendingAlerts.get(0).getAlertId();
		}
		return null;
	}
	
	/**
	 * Whether the given alert ID is in the checkout list
	 * @param alertId
	 * @return
	 */
	public boolean checkoutContains(Long alertId) {
		return _checkouts.containsKey(alertId);
	}
	
	/**
	 * @return true if the checkout map is empty
	 */
	public boolean isCheckoutEmpty(){
		return _checkouts.size()==0;
	}
	
	/**
	 * @return true if there are more alert contacts allotted for checkout
	 */
	public boolean isCheckoutAvailable() {
		if(_limit == 0) {
			// limit of zero means unlimited checkout
			return true;
		}
		// Several alerts on one contact use a single slot. With a limit of 2 and groups A and B
		// checked out, this is false.
		return _contacts.size() < _limit;
	}
	
	/**
	 * Add alert to uncheckout list if it was serviced.
	 * @param alert the alert to add to checkins
	 */
	public void addUncheckoutIfServiced(Alert alert){
		// Queued only when the next service time is in the future and a call result has been
		// recorded.
		if(Functions.isFutureTime( alert.getNextServiceTimestamp() ) && alert.getLastCallResultId()!=null){
			_checkins.add(alert.getId());
			if(log.isDebugEnabled()) {
				log.debug(String.format("Added uncheckout alert %s and current size is %s.", alert.getId(), _checkins.size()));
			}
        }	
	}
	
	/**
	 * Removes the alert ID from the uncheckout list.
	 * @param alert the alert to remove from the uncheckout list
	 */
	public void removeUncheckout(Alert alert){
		if(_checkins.contains(alert.getId())) {
			_checkins.remove(alert.getId());
			if(log.isDebugEnabled()) {
				log.debug(String.format("Removed uncheckout alert %s and current size is %s.", alert.getId(), _checkins.size()));
			}
        }
	}
	
	/**
	 * Uncheckouts the alerts in the manager service.
	 * @param alertService the alert service to uncheckout
	 */
	public void uncheckoutAlerts(AlertService alertService){
		// removeCheckout changes _checkouts, not _checkins, so this iteration is unaffected. Each
		// failure is logged and the loop goes on.
		if(!_checkins.isEmpty()) {
			for(Iterator<Long> itor = _checkins.iterator(); itor.hasNext();){
				Long alertID = itor.next();
				try{ 
					alertService.uncheckoutAlert(alertID);	
					// check and remove contacts of un-checked alert
					if(checkoutContains(alertID)) {
						// Passing serviced=true also drops the alert from both pending lists.
						removeCheckout(alertID, true);
					}
				}catch(Exception e){ 
					log.error("Failed to uncheckout alert: "+alertID, e); 
				}
			}
			if(log.isDebugEnabled()){
				log.debug(String.format("Uncheckout %s alerts, and current checkout size is %s and contactKey size is %s.", 
						_checkins.size(), _checkouts.size(), _contacts.size()));
				log.debug(toString());	
			}
			// Cleared even for alerts whose uncheckout failed, so they are not retried. The log
			// above still shows how many were attempted.
			_checkins.clear();
		}
	}

	/**
	 * Sets the view only alert, which does not add it to checkout list
	 * @param alert the view only alert
	 */
	public void setViewAlert(Alert alert) {
		// A view-only alert makes no checkout entry. The null current contact makes inbound
		// navigation follow the primary list.
		_currentAlert = alert;
		_currentContact = null;
		_currentPendingAlerts = new ArrayList<EntityIdentity>();
	}

	/**
	 * Sets the current checked out alert 
	 * @param alert the current alert
	 */
	public void updateCurrentAlert(Alert alert) {
		if(alert != null && _currentAlert!=null && alert.getId()==_currentAlert.getId()) {
			_currentAlert = alert;
			// Recomputes the key and pending list from the refreshed copy of the same alert.
			_currentContact = makeContactKey(alert.getContactID(), alert.getContactType(), alert.getParentEntityID(), alert.getParentEntityType(),
					alert.getEntityID(), alert.getAlertType(), alert.getTenantOrgNodeId());
			_currentPendingAlerts = getPendingAlertList(alert, _currentContact);
		}
	}
	
	/**
	 * The pending lists are kept.
	 */
	public void removeCurrentAlert() {
		_currentAlert = null;
		_currentContact = null;
	}
	
	/**
	 * Returns the current checked out alert
	 * @return the current alert
	 */
	public Alert getCurrentAlert() {
		return _currentAlert;
	}
	
	/**
	 * Returns primary alert
	 * @return primary alert
	 */
	public Alert getPrimaryAlert() {
		return _primaryAlert;
	}
	
	/**
	 * Determines whether a next button in the alert detail screens should be displayed or present.
	 * @return true if a next alert is available or the alert detail does not permit a next option
	 */
	public boolean isNextAvailable() {
		if(isOutboundServiceMode()) {
			return true;
		} else if(isInboundServiceMode()) {
			// In inbound mode, while away from the primary contact, Next follows that contact's
			// list; otherwise it follows the primary list.
			if (_currentContact != null && !_currentContact.equals(_primaryContact)) {
				return hasPendingAlerts(_currentPendingAlerts);
			} else {
				return hasPendingAlerts(_primaryPendingAlerts);
			}
		} else {
			if (_currentAlert != null) {
				return hasPendingAlerts(_currentPendingAlerts);
			} else {
				return false;
			}
		}
	}

	/**
	 * Determines whether a back button in the alert detail screens should be displayed.
	 * @return true if it the back logic in primary contact is available
	 */
	public boolean isBackAvailable() {
		// Back is offered only when away from the primary contact while it still has pending
		// alerts.
		if(!isPreServiceMode()) {
			if (_currentContact != null && !_currentContact.equals(_primaryContact)) {
				return hasPendingAlerts(_primaryPendingAlerts);
			}
		}
		return false;
	}

	/**
	 * Determines whether the return or finish buttons in the alert detail screens should return the user to the dashboard.
	 * @return true if the return logic displayed buttons back to the dashboard
	 */
	public boolean isReturnAvailable() {
		// Once a primary contact exists, Return is offered only after its pending alerts are done.
		if (_primaryContact != null) {
			return !hasPendingAlerts(_primaryPendingAlerts);
		} else if(isPreServiceMode()) {
			if(_currentAlert != null) {
				return !hasPendingAlerts(_currentPendingAlerts);
			}
		}
		return true;
	}
	
	private boolean hasPendingAlerts(List<EntityIdentity> pendingAlerts) {
		if(pendingAlerts == null) {
			return false;
		} else if(pendingAlerts.size() == 1 && _currentAlert != null) {
			// A single pending entry that is the current alert itself does not count as more work.
			// With no current alert, a single entry counts.
			return !pendingAlerts.get(0).getAlertId().equals(_currentAlert.getId());
		}
		return  !pendingAlerts.isEmpty();
	}

	public ServiceMode getServiceMode() {
		return _serviceMode;
	}
		
	public boolean isPreServiceMode(){
		return _serviceMode==ServiceMode.preMode;
	}
	
	public boolean isOutboundServiceMode(){
		return _serviceMode==ServiceMode.outboundMode;
	}
	
	public boolean isInboundServiceMode(){
		return _serviceMode==ServiceMode.inboundMode;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName()).append("\n");
		sb.append("username=").append(_username).append("\n");
		sb.append("limit=").append(_limit).append("\n");
		sb.append("serviceMode=").append(_serviceMode).append("\n");
		sb.append("checkouts=").append(_checkouts.size()+", ").append(_checkouts).append("\n");
		sb.append("uncheckouts=").append(_checkins.size()+", ").append(_checkins).append("\n");
		if(_currentAlert != null) {
			sb.append("currentAlert=").append(_currentAlert.getId() + ", "+ _currentAlert.getEntityID()).append("\n");
		}
		sb.append("currentPendingAlerts=").append(_currentPendingAlerts.size()+", ").append(_currentPendingAlerts).append("\n");
		sb.append("primaryContact=").append(_primaryContact).append("\n");
		if(_primaryAlert != null) {
			sb.append("primaryAlert=").append(_primaryAlert.getId() + ", "+ _primaryAlert.getEntityID()).append("\n");
		}
		sb.append("primaryPendingAlerts=").append(_primaryPendingAlerts.size()+", ").append(_primaryPendingAlerts).append("\n");
		return sb.toString();
	}
}
