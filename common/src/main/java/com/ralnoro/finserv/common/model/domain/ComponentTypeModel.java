/*
 * Loads every component type through the DAO and keeps them indexed by business key for lookups.
 * init returns a map keyed by id from the type model and caches a second, business-key map that
 * getByKey and getAll read. Until init runs that map is null, so isEmpty reports true and lookups
 * need init first.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

public class ComponentTypeModel extends MessageTypeModel<Long, String, ComponentType> {

	private static final String GET_ALL_COMPONENT_TYPES = "getAllComponentTypes";

	private Map<String, ComponentType> componentTypes;
	
	public ComponentTypeModel(@Named("frameworkdao") DAO dao, TypeModel model) {
		super(dao, model);
	}

	@Override
	public ComponentType getByKey(String name) {
		return componentTypes.get(name);
	}

	@Override
	public Collection<ComponentType> getAll() {
		return componentTypes.values();
	}


	@Override
	public Map<Long, ComponentType> init() {	
		List<ComponentType> componentTypes = getDao().getAll(GET_ALL_COMPONENT_TYPES, null, ComponentType.class); 	
		
		Map<Long, ComponentType> componentTypeMap = getTypeModel().getMessageTypeMapById(componentTypes);
    
		// Each init call replaces the cached map, so calling it again refreshes lookups.
		this.componentTypes = getTypeModel().getMessageTypeMapByBusinessKey(componentTypes);
		
		return componentTypeMap;
    }
	
    @Override
    public boolean isEmpty() {
    	return componentTypes == null || componentTypes.isEmpty();
    }
}
