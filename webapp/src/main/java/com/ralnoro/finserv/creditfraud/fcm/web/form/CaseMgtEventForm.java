/*
 * Gathers case management event rows posted as indexed request parameters into one DataTransferMap
 * per column, keyed by row index, and turns each row into a CaseMgtEvent. The indexed setters only
 * store strings. getCaseMgtEvtConfigs walks the row keys of eventId, builds a property map per row
 * and populates a CaseMgtEvent from it.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.struts.action.ActionForm;

/**
 * Collects the per-row case management event settings submitted by the form.
 */
public class CaseMgtEventForm extends ActionForm {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Rows are defined by this map's keys; indexes set only on the other columns never produce an
	 * event.
	 */
	private DataTransferMap eventId = new DefaultDataTransferMap();
	private DataTransferMap eventName = new DefaultDataTransferMap();
	private DataTransferMap eventType = new DefaultDataTransferMap();
	private DataTransferMap version = new DefaultDataTransferMap();
	private DataTransferMap sendEcm = new DefaultDataTransferMap();
	private DataTransferMap sendAction = new DefaultDataTransferMap();
	private DataTransferMap sendTran = new DefaultDataTransferMap();
	
	public void setEventId(String index, String id) {
		eventId.put(index, id);
	}
	
	public void setEventName(String index, String name) {
		this.eventName.put(index, name);
	}
	
	public void setEventType(String index, String type) {
		this.eventType.put(index, type);
	}
	
	public void setVersion(String index, String version) {
		this.version.put(index, version);
	}

	public void setSendEcm(String index, String sendEcm) {
		this.sendEcm.put(index, sendEcm);
	}
	
	public void setSendAction(String index, String sendAction) {
		this.sendAction.put(index, sendAction);
	}
	
	public void setSendTran(String index, String sendTran) {
		this.sendTran.put(index, sendTran);
	}
	
	
	/**
	 * Builds one CaseMgtEvent for each eventId key, with no type filtering. A missing or
	 * non-numeric id leaves the id property out, and unsubmitted columns are passed as null.
	 */
	public List<CaseMgtEvent> getCaseMgtEvtConfigs() {
		List<CaseMgtEvent> caseMgtEvent = new ArrayList();
		Set keys = eventId.keySet();
		if ( keys != null) {
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				CaseMgtEvent cme = new CaseMgtEvent();
				String key = (String) iter.next();
				
				DataTransferMap map = new DefaultDataTransferMap();
				
				String id = (String) eventId.get(key);
				
				if(isInteger(id)) {
					map.put("id", eventId.get(key));
				}
				
				map.put("eventType", eventType.get(key));
				map.put("eventName", eventName.get(key));
				map.put("version", version.get(key));
				
				// The send settings are passed through as the submitted strings rather than read
				// for presence.
				String sEcm = (String) sendEcm.get(key);
				map.put("sendEcm", sEcm);
				String sAction = (String) sendAction.get(key);
				map.put("sendAction", sAction);	
				String sTran = (String) sendTran.get(key);		
				map.put("sendTran", sTran);			

				try {
					// If population throws either exception, the trace is printed and the partly
					// filled event is still added.
					BeanUtils.populate(cme, map);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}	
				caseMgtEvent.add(cme);
			}
		}
		return caseMgtEvent;
	}
	
	/**
	 * Returns false for null, non-numeric or out-of-range input, since parseInt throws for each of
	 * them.
	 */
	private boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	
}
