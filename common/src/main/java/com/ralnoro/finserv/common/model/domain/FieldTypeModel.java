/*
 * Caches field types loaded by the "getAllFieldTypes" DAO query and answers lookups by name, id,
 * kind and tenant. init must run first: it fills the business-key map that getByKey, getAll and
 * the base class's SpEL find all read, and it returns the id map to its caller. Lookups that miss
 * the cache, and the tenant and kind queries, go back to the DAO. Nearly every DAO result passes
 * through setAlternateNames, which copies the display name into the alt name for user, input,
 * output and RUA fields, as judged by the FieldTypeKind regexes.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.common.model.domain.filters.ContainsNameFilter;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Named;

public class FieldTypeModel extends MessageTypeModel<Long, String, FieldType> {


    private static final String GET_ALL_FIELD_TYPES = "getAllFieldTypes";
    private static final String GET_USER_VARIABLE_FIELD_TYPES = "getUserVariableFieldTypes";

    public static final int FIXED_FIELD_BITSET_CLASSIFIER_IDX = 0;
    public static final int UV_FIELD_BITSET_CLASSIFIER_IDX = 1;
    public static final int INPUTXX_FIELD_BITSET_CLASSIFIER_IDX = 2;
    public static final int OUTPUTXX_FIELD_BITSET_CLASSIFIER_IDX = 3;

    /**
     * Null until init runs, which is why isEmpty checks for null.
     */
    private Map<String, FieldType> fieldTypes;

	public FieldTypeModel(@Named("frameworkdao")DAO dao, TypeModel model) {
		super(dao, model);
	}

	@Override
	public FieldType getByKey(String name) {
		// The name is lowercased first, so a lookup only finds entries whose key is stored in
		// lowercase.
		return fieldTypes.get(name != null ? name.toLowerCase() : name);
	}

	/**
	 * This method tries to retrieve the field type by id from the cache, and if not found, will fall back to the DB.
	 * @param id the id
	 */
	@Override
	public FieldType getByID(Long id) {
        // The base lookup calls id.toString() and runs a SpEL "id == <id>" search over getAll(),
        // so id must not be null.
        FieldType ret = super.getByID(id);

        if (ret == null) {
        	Map<String, Long> params = new HashMap<String, Long>();
    		params.put("fieldId", id);
        	// On a cache miss, the query is filtered by a single "fieldId", and the first row
        	// returned wins.
        	List<FieldType> retList = getDao().getAll(GET_ALL_FIELD_TYPES, params, FieldType.class);
            setAlternateNames(retList);
            if (retList != null && ! retList.isEmpty()) {
                ret = retList.get(0);
            }
        }

        return ret;
	}

	/**
	 * This method tries to retrieve the field type by id from the cache, and if not found, will fall back to the DB.
	 * @param ids the ids
	 */
	public Map<Long, FieldType> getByIDs(Long... ids) {
        Map<Long, FieldType> ret = new HashMap<Long, FieldType>();
		List<Long> unresolvedIds = new ArrayList<Long>();
		for (Long id : ids) {
	        FieldType ft = super.getByID(id);
	        if (ft==null) {
	        	unresolvedIds.add(id);
	        }
	        // Ids not yet resolved are kept as keys with a null value. For ids 5 and 9 with only 5
	        // cached, the map is {5: ft5, 9: null} until the DAO fills 9. An id the DB does not
	        // return stays null.
	        ret.put(id, ft);
		}
        if (!unresolvedIds.isEmpty()) {
        	Map<String, List<Long>> params = new HashMap<String, List<Long>>();
    		params.put("fieldIds", unresolvedIds);
        	// All cache misses are fetched in one query. Each row is then keyed by its own
        	// getId(), which overwrites the null placeholder.
        	List<FieldType> retList = getDao().getAll(GET_ALL_FIELD_TYPES, params, FieldType.class);
            setAlternateNames(retList);
            for (FieldType ft : retList) {
            	ret.put(ft.getId(), ft);
            }
        }

        return ret;
	}

	@Override
	public Collection<FieldType> getAll() {
		return fieldTypes.values();
	}
	
	public Collection<FieldType> getAll(Filter<FieldType>[] filters) {
		Collection<FieldType> all = this.getAll();
		
		// Filters run in array order, each taking the previous filter's output. An empty array
		// returns the cached values as they are.
		for(Filter<FieldType> filter: filters) {
			all = filter.apply(all);
		}
		return all;
	}

	@Override
	public Map<Long, FieldType> init() {

		// This local list shadows the field. The field is only set two lines below, to the
		// business-key map.
		List<FieldType> fieldTypes = getDao().getAll(GET_ALL_FIELD_TYPES, null, FieldType.class);
		setAlternateNames(fieldTypes);

        Map<Long, FieldType> fieldTypeMap = getTypeModel().getMessageTypeMapById(fieldTypes);
        this.fieldTypes = getTypeModel().getMessageTypeMapByBusinessKey(fieldTypes);
		return fieldTypeMap;
	}

	public List<FieldType> getUpdatedFields() {

		// Reads fresh rows from the DB rather than the cache. setCategory then needs init to have
		// run, because it reads this.fieldTypes.
		List<FieldType> fieldTypes = getDao().getAll(GET_ALL_FIELD_TYPES, null, FieldType.class);
		fieldTypes = new ContainsNameFilter().apply(fieldTypes);
		setAlternateNames(fieldTypes);
		setCategory(fieldTypes);
		return fieldTypes;
	}

	private void setCategory(List<FieldType> fieldTypes) {
		for (FieldType f : fieldTypes) {
			// Matched on the exact name, without the lowercasing that getByKey applies. Rows with
			// no cached twin keep their own category.
			FieldType t = this.fieldTypes.get(f.getName());
			if(t!=null) {
				f.setCategory(t.getCategory());
			}
		}
		
	}


    public FieldType getFixedFields(String name) {
        return get(name);
    }

    public FieldType getUserFields(String name, String businessUnitId) {
        // The key is plain concatenation: name "v1" with businessUnitId "42" looks up "v142".
        return get(name + businessUnitId);
    }


    public FieldType getInputClientFields(String name) {
        return get(name);
    }

    public FieldType getOutputClientFields(String name) {
        return get(name);
    }


    public List<FieldType> findAllUserFields(String businessUnitId) {
        // The unit id is appended to the regex, so "42" gives "^v.*42": names that start with v
        // and end with 42.
        return find("name matches '" + FieldTypeKind.USER_VAR_KIND.getNameRegexPattern() + businessUnitId + "'");
    }


    public List<FieldType> findAllRUAFields() {
        // createExpression wraps this as "#FieldTypeModel.?[name matches '^rua_.*']", a SpEL
        // selection over getAll().
        return find("name matches '" + FieldTypeKind.RUA_USERFIELD_KIND.getNameRegexPattern() + "'");
    }

    public List<FieldType> findAllUserFields() {
        return find("name matches '" + FieldTypeKind.USER_VAR_KIND.getNameRegexPattern() + "'");
    }

    public List<FieldType> finalAllInputClientFields() {
        return find("name matches '" + FieldTypeKind.INPUT_CLIENT_VAR_KIND.getNameRegexPattern() + "'");
    }

    public List<FieldType> finalAllOutputClientFields() {
        return find("name matches '" + FieldTypeKind.OUTPUT_CLIENT_VAR_KIND.getNameRegexPattern() + "'");
    }

    public boolean isInputClientField(FieldType type) {
    	boolean ret=false;
    	if(type==null) {
    		return ret;
    	}
    	ret = FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.INPUT_CLIENT_VAR_KIND);
		return ret;
    }

    public boolean isOutputClientField(FieldType type) {
    	boolean ret=false;
    	if(type==null) {
    		return ret;
    	}
    	ret = FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.OUTPUT_CLIENT_VAR_KIND);
		return ret;
    }

    public boolean isUserField(FieldType type) {
	 	boolean ret=false;
	    	if(type==null) {
	    		return ret;
	    	}
	    	ret = FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.USER_VAR_KIND);
   		return ret;
    }

    public boolean isExtraUserField(FieldType type) {
    	boolean ret=false;
    	if(type==null) {
    		return ret;
    	}
    	// An extra user field is one whose name starts with "rua_" or with "rur_".
    	ret = FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.RUA_USERFIELD_KIND) || FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.RUR_USERFIELD_KIND);
		return ret;
    }

    public boolean isRUAField(FieldType type) {
		boolean ret=false;
    	if(type==null) {
    		return ret;
    	}
    	ret = FieldTypeKind.isNameMatches(type.getName(), FieldTypeKind.RUA_USERFIELD_KIND);
   		return ret;
    }
    
    /**
     * Look up the segtype names for the segment that contain any of given field types
     */
    public Set<String> getFieldTypeSegments(@Nullable Number tenantId, @Nullable Collection<String> anyFieldNames,FieldTypeKind... kinds){
    	// Only fields whose segment acronym passes containsSegment for at least one kind add their
    	// segment instance. Every kind passed in therefore needs a non-null template. The Set
    	// drops duplicate instances.
    	Set<String> ret = new HashSet<>();
    	List<FieldType> anyFieldTypes = this.getAnyFieldTypes(tenantId, anyFieldNames, kinds);
    	for (FieldType fieldType : anyFieldTypes) {
    		for (FieldTypeKind kind: kinds) {
    			if (kind.containsSegment(fieldType.getFieldSegAcronym())) {
    				ret.add(fieldType.getSegmentInstance());
    			}
    		}
		}
    	return ret;
    }
    
    /**
     * Get field type for fields, accept multiple filers and regardless of fixed or variable type
     */
    public List<FieldType> getAnyFieldTypes(@Nullable Number tenantId,@Nullable Collection<String> anyFieldNames,FieldTypeKind...kinds){
    	List<FieldType> ret = new ArrayList<>();
    	
    	List<String> custFieldNames = new ArrayList<>();
    	
		// With no names given, every variable field of these kinds for the tenant is fetched from
		// the DB.
		if (anyFieldNames == null) {
			return this.getVariableFieldTypesByTenant(tenantId, null, null, kinds);
		}
		for (String anyFieldName : anyFieldNames) {
			FieldType fieldType = get(anyFieldName);
			if (fieldType != null) {
				ret.add(fieldType);
			} else {
				// Cache misses are lowercased and fetched in one query. For ["amount", "V01"] with
				// only amount cached, the result is [amount] followed by the DB rows for "v01".
				custFieldNames.add(anyFieldName.toLowerCase());
			}
		}
		
		List<FieldType> custFieldTypes = null;
		if (!custFieldNames.isEmpty()) {
			custFieldTypes = this.getVariableFieldTypesByTenant(tenantId, null, custFieldNames, kinds);
		}
		
		if (custFieldTypes != null) {
			ret.addAll(custFieldTypes);
		}
		return ret;
    }

    

    public List<FieldType> getVariableFieldTypesByTenant(@Nullable Number tenantId, @Nullable Long businessUnitId,
						@Nullable Collection<String> customFieldNames,FieldTypeKind...kinds) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Rejects only a null array. An empty kinds array is still passed to the query.
		if(kinds==null) {
			throw new IllegalArgumentException("variable kind is required");
		}
		if (tenantId != null) {
			params.put("tenantId", tenantId);
		}
		params.put("kinds", kinds);
		if (businessUnitId != null) {
			params.put("businessUnitId", businessUnitId);
		}
		// An empty name collection adds no "custFields" filter, so it queries the same as null.
		if(customFieldNames !=null && ! customFieldNames.isEmpty()) {
			params.put("custFields", customFieldNames);
		}
		List<FieldType> fieldTypes = getDao().getAll(GET_ALL_FIELD_TYPES, params, FieldType.class);
		setAlternateNames(fieldTypes);
		return fieldTypes;
	}

	/**
	 * Unlike the other query methods, this one does not set alternate names on its results.
	 */
	List<FieldType> getUserVariableFieldTypes(String multiOrgNodeKey, String segmentIdVersion, Short segmentLength,
											  Integer buildId) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (multiOrgNodeKey == null || segmentIdVersion == null || segmentLength == null) {
			throw new IllegalArgumentException("missing required fields");
		}
		// The key is trimmed, so "  N1 " is sent as "N1". The optional buildId is added only when
		// present.
		params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
		params.put("segmentIdVersion", segmentIdVersion);
		params.put("segmentLength", segmentLength);
		if (buildId != null) {
			params.put("buildId", buildId);
		}
		List<FieldType> fieldTypes = getDao().getAll(GET_USER_VARIABLE_FIELD_TYPES, params, FieldType.class);

		return fieldTypes;
	}


 	private void setAlternateNames(List<FieldType> fieldTypes) {
		for (FieldType fieldType : fieldTypes) {
			// A field with a null display name, or whose name matches none of the four kinds (for
			// example, a fixed field), keeps its alt name. For "v01" with display name "Score",
			// the alt name becomes "Score".
			if ((isUserField(fieldType) && fieldType.getDisplayName() != null)
					|| (isInputClientField(fieldType) && fieldType.getDisplayName() != null)
					|| (isOutputClientField(fieldType) && fieldType.getDisplayName() != null)
					|| (isRUAField(fieldType) && fieldType.getDisplayName() != null)){
				fieldType.setAltName(fieldType.getDisplayName());
			}
		}
	}
 	
 	public void setAlternateName(FieldType...fieldTypes) {
 		setAlternateNames(Arrays.asList(fieldTypes));
 	}

	@Override
	public boolean isEmpty() {
		// True before init, and also when init loaded no rows.
		return fieldTypes == null || fieldTypes.isEmpty();
	}
	
	public List<FieldType> getMetaColumns(String... tableNames) {
		List<FieldType> ret = new ArrayList<FieldType>();
		// No table names gives an empty list without calling the DAO.
		if (tableNames == null || tableNames.length == 0) {
			return ret;
		}
		List<String> tableNamesAlt = new ArrayList<String>();
		
		for (String tableName : tableNames) {
			tableNamesAlt.add(tableName);
		}
		
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("tableNames", tableNamesAlt);
		getDao().getAll("getMetaColumns", params, Object.class);
		return null;
	}
	
}
