package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMMungeAdapter;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * A named group of result rows, each a map of detail properties.
 */
public class DetailGroup {
	
	private final static Map<String, DetailProperty> EMPTY_MAP = Collections.emptyMap();
	
	private String _name;
	
	private List<Map<String, DetailProperty>> _details = new ArrayList<Map<String, DetailProperty>>();

	private Set<String> _names;

	/**
	 * Looked up from the registry on every call.
	 */
	private EntityService entityService() {
		return (EntityService)AppRegistryFactory.getAppRegistry().getBean("entityService");
	}
	/**
	 * Constructor for a group of detail properties
	 * @param name the name of the group of properties
	 */
	public DetailGroup(String name) {
		this._name = name;
	}

	/**
	 * Get the group's name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Method is called with the details from a result row; the entity service
	 * collects them into a map that is added to this group.
	 * @param data a list of DetailProperties
	 */
	public void addDetails(List<DetailProperty> data) {
		try {
			// On ServiceException the row is skipped and only the stack trace is printed.
			Map<String, DetailProperty> details = entityService().getEntityDetails(_name, data);
			_details.add(details);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
		
	public List<Map<String, DetailProperty>> getDetailMapList() {
		return _details;
	}
	
	/**
	 * @return the first detail map, or an empty map if there are none
	 */
	public Map<String, DetailProperty> getDetailMap() {
		// The single-row accessors below read only the first row.
		if (_details.size() > 0)
			return _details.get(0);
		
		// The shared empty map is immutable, so callers cannot add to it.
		return EMPTY_MAP;
	}
	
	public Collection<DetailProperty> getDetails() {
		return getDetailMap().values();	
	}
	
	public DetailProperty getDetail(String name) {
		return getDetailMap().get(name);
	}
	
	
	/**
	 * Get a set containing the name of each detail property.
	 */
	public Set<String> getDetailNames()
	{
		// Computed once. Rows added after the first call are not included. Names keep first-seen
		// order, and a name repeated across rows appears once.
		if(_names == null)
		{
			_names = new LinkedHashSet<String>();

			for(Map<String,DetailProperty> row : _details)
			{
				for(DetailProperty d : row.values())
				{
					_names.add(d.getName());
				}
			}
		}

		return _names;
	}

	/**
	 * Dump the contents of the DetailGroup to a string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(3000);
		
		Field [] fields = getClass().getDeclaredFields();
		
		sb.append("\nDetailGroup -------------------------------------------------\r\n");
		for (int i = 0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append("=\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}	
		}
		
		return sb.toString();
	}

	public static void JiBX_sendAlertToECM_marshal_1_0(DetailGroup detailgroup, MarshallingContext ictx) throws JiBXException {
		// Only the first row's properties are marshalled here. The 1_1 variant passes every row.
		ictx.pushObject(detailgroup);
		Collection<DetailProperty> vals = detailgroup.getDetails();
		if (vals != null) {
			JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_0(vals, ictx);
		}
		ictx.popObject();
	}
	
	public static void JiBX_sendAlertToECM_marshal_1_1(DetailGroup detailgroup, MarshallingContext ictx) throws JiBXException 
	{
		// The object is pushed before delegating and popped afterwards, so the context is left as
		// it was found.
		ictx.pushObject(detailgroup);
		List<Map<String, DetailProperty>> mapList = detailgroup.getDetailMapList();
		
		if (mapList != null) {
			JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_2(mapList, ictx);
		}
		ictx.popObject();
	}
	
}
