package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository for entity details, including the corresponding meta-data.
 *
 */
public class DetailGroup {
	/**
	 * Shared immutable empty map returned when no details were added, so callers must not write
	 * into the result of getDetailMap.
	 */
	private static final Map<String, DetailProperty> EMPTY_MAP = Collections.emptyMap();
	
	private String						 _name;
	private List<Map<String, DetailProperty>> _details = new ArrayList<Map<String, DetailProperty>>();
	private Set<String>					 _names;

	/**
	 * Constructor
	 * @param name
	 */
	public DetailGroup(String name) {
		_name = name;
	}
	
	/**
	 * Retrieve the EntityService.
	 */
	private EntityService entityService() {
		return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
	}

	/**
	 * Retrieve name of the detail group.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Add entity details.
	 * @param data
	 */
	public void addDetails(List<DetailProperty> data) {
		try {
			// Details are looked up under this group's name. If the service throws, no row is
			// added and the list keeps its previous size.
			Map<String, DetailProperty> details = entityService().getEntityDetails(_name, data);
			_details.add(details);
		} 
		catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve mappings of map of entity details.
	 * @return
	 */
	public List<Map<String, DetailProperty>> getDetailMapList() {
		return _details;
	}
	
	/**
	 * Retrieve map of entity details.
	 * @return
	 */
	public Map<String, DetailProperty> getDetailMap() {
		// Only the first added row is seen here and by getDetails and getDetail. Later rows are
		// reachable only through getDetailMapList.
		if (_details.size() > 0) {
			return _details.get(0);
		}
		return EMPTY_MAP;
	}

	/**
	 * Retrieve the entity details.
	 * @return
	 */
	public Collection<DetailProperty> getDetails() {
		return getDetailMap().values();
	}

	/**
	 * Retrieve the detail property by the name.
	 * @param name
	 * @return
	 */
	public DetailProperty getDetail(String name) {
		return getDetailMap().get(name);
	}

	/**
	 * Retrieve set of the names of the details.
	 * @return
	 */
	public Set<String> getDetailNames() {
		// Built on the first call from all rows, in insertion order, with duplicate names kept
		// once. The set is then reused by later calls.
		if (_names == null) {
			_names = new LinkedHashSet<String>();
			for (Map<String, DetailProperty> row : _details) {
				for (DetailProperty d : row.values()) {
					_names.add(d.getName());
				}
			}
		}
		return _names;
	}

	@Override
	public String toString() {
		//Dump the contents of the details object...
		StringBuffer sb = new StringBuffer(3000);
		// Lists every declared field, including the static EMPTY_MAP.
		Field fields[] = getClass().getDeclaredFields();
		sb.append("\nDetailGroup -------------------------------------------------\r\n");
		for (int i = 0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append("=\t").append(fields[i].get(this)).append("\r\n");					
			}
			catch (IllegalArgumentException e) {e.printStackTrace();}
			catch (IllegalAccessException e) {e.printStackTrace();}
		}
		return sb.toString();
	}

}
