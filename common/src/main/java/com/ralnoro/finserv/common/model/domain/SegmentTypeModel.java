/*
 * Loads segment types once through the data access object, keeps them in a map keyed by business
 * key for name lookups, and gives the caller of init a second map of the same types keyed by id.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

public class SegmentTypeModel extends MessageTypeModel<Long, String, SegmentType>
{
	
	private static final String GET_ALL_SEGMENT_TYPES = "getAllSegmentTypes";
	
    /**
     * Set only by init, so init must run before getByKey or getAll, which dereference it; isEmpty
     * treats the null it holds before then as empty.
     */
    private Map<String, SegmentType> segmentTypes;
	
	/**
	 * 
	 * @param dao or Data Access Objects
	 */
	public SegmentTypeModel(@Named("frameworkdao") DAO dao, TypeModel model)
	{
		super(dao, model);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SegmentType getByKey(String name) 
	{ 
		return segmentTypes.get(name);
	}

	@Override
	public Collection<SegmentType> getAll()
	{
		return this.segmentTypes.values();
	}

	

	@Override
	public Map<Long, SegmentType> init() 
	{
		// One query with no parameters feeds both maps.
		List<SegmentType> segmentTypes = getDao().getAll(GET_ALL_SEGMENT_TYPES, null, SegmentType.class);		
		Map<Long, SegmentType> segmentTypeMap = getTypeModel().getMessageTypeMapById(segmentTypes);
		this.segmentTypes = getTypeModel().getMessageTypeMapByBusinessKey(segmentTypes);
		
		return segmentTypeMap;
	}


	@Override
	public boolean isEmpty()
	{		
		return (segmentTypes == null || segmentTypes.isEmpty());
	}
}
