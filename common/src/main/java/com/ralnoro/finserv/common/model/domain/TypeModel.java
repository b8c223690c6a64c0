package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.common.model.domain.filters.DefaultFilter;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * The top level type model class to contain all the types
 */

@Named("messageModel")
@Component
@ComponentScan
public class TypeModel implements Serializable{
	
	/**
	 * MessageFormat with "number,#" prints ids without grouping. For example:
	 * "Not.Found.ComponentType.ID.42.For.TransactionType.ID.7".
	 */
	private static final String DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3 = "Not.Found.{0}.ID.{1,number,#}.For.{2}.ID.{3,number,#}";
	public static final String BEAN_NAME = "messageModel";
	private static final Logger trace = LogManager.getLogger(TypeModel.class);
	private static final String GET_FIELD_SEGMENT_MAPPINGS = "getFieldSegmentMappings";
	private static final String GET_COMPONENT_SEGMENT_MAPINGS = "getComponentSegmentMapings";
	private static final String GET_TRANSACTION_COMPONENT_MAPPINGS = "getTransactionComponentMappings";	
	private static final long serialVersionUID = 937871646556018594L;
    private transient DAO dao;
	private transient TransactionTypeModel transactionTypeModel;
	private transient ComponentTypeModel componentTypeModel;
	private transient SegmentTypeModel segmentTypeModel;
	private transient FieldTypeModel fieldTypeModel;
	private transient TransactionModel transactionModel;
	private transient RuntimeRuleModel runtimeRuleModel;
	
	@Inject
	public TypeModel (@Named("frameworkdao") DAO dao,@Named("frameworkTxdao") DAO txDao) {
		// Every sub-model gets this TypeModel. TransactionModel and the column checks use txDao;
		// the rest use dao. These fields are transient, so a deserialized instance holds none of
		// them.
		this.dao = dao;
		transactionTypeModel = new TransactionTypeModel(dao, txDao, this);
		componentTypeModel = new ComponentTypeModel(dao,this);
		segmentTypeModel = new SegmentTypeModel(dao,this);
		fieldTypeModel = new FieldTypeModel(dao,this);
		transactionModel = new TransactionModel(txDao,this);
		runtimeRuleModel = new RuntimeRuleModel(dao, this);
	}	
	
	/**
	 * Initializes all the models associating the Types with one another
	 */
	public void init() {

		final String TXN_TYPE_NAME = TransactionType.class.getSimpleName();
		final String SEG_TYPE_NAME = SegmentType.class.getSimpleName();
		final String COMP_TYPE_NAME = ComponentType.class.getSimpleName();
		final String FLD_TYPE_NAME = FieldType.class.getSimpleName();
		// All four id maps must be built before the mapping rows are read. Each association loop
		// resolves ids only through these maps.
		Map<Long, FieldType> fieldTypeMap = this.fieldTypeModel.init();
		Map<Long, ComponentType> componentTypeMap = this.componentTypeModel.init();
		Map<Long, SegmentType> segmentTypeMap = this.segmentTypeModel.init();
		Map<Long, TransactionType> transactionTypeMap = this.transactionTypeModel.init();

		// List of Mappings between the entities 
		List<IDMapperType> txnCompMappings, compSegMappings, fieldSegMappings;
		// In each mapping row the primary id is the first-named type and the secondary id the
		// second. Examples: transaction to component, component to segment, field to segment.
		txnCompMappings = dao.getAll(GET_TRANSACTION_COMPONENT_MAPPINGS, null, IDMapperType.class);
		compSegMappings = dao.getAll(GET_COMPONENT_SEGMENT_MAPINGS, null, IDMapperType.class);
		fieldSegMappings = dao.getAll(GET_FIELD_SEGMENT_MAPPINGS, null, IDMapperType.class);
		
		// Associate TransactionType and Component Type
		TransactionType txType;
		ComponentType compType;
		for(IDMapperType type: txnCompMappings) {
			
			txType      = transactionTypeMap.get(type.getPrimaryId());
			compType    = componentTypeMap.get(type.getSecondaryId());

			if (validated(TXN_TYPE_NAME, txType, COMP_TYPE_NAME, compType, type)) {
				// A row whose id is missing on either side is skipped and logged at trace level,
				// not treated as an error.
				txType.addComponentType(compType);
				
			}
		}

		// Associate ComponentType and SegmentType
		SegmentType segType;
		for(IDMapperType type: compSegMappings) {
			
			compType    = componentTypeMap.get(type.getPrimaryId());
			segType     = segmentTypeMap.get(type.getSecondaryId());

			if (validated(COMP_TYPE_NAME, compType, SEG_TYPE_NAME, segType, type)) {
				// The link is made from the segment side, which registers the component.
				segType.addComponentType(compType);
			}
		}

		// Associate FieldType and SegmentType
		FieldType fldType;
		for(IDMapperType type: fieldSegMappings) {
			fldType     = fieldTypeMap.get(type.getPrimaryId());
			segType     = segmentTypeMap.get(type.getSecondaryId());

			if (validated(FLD_TYPE_NAME, fldType, SEG_TYPE_NAME, segType, type)) {
				// Each mapping row gives the field one parent segment.
				fldType.setParent(segType);
			}
		}
	}
	
	public List<FieldType> getAllFieldsByTxnTypeName(String txnTypeName, Integer tenantId, Long businessUnitId, Filter<FieldType> filter) {
		
		// A null filter is replaced by DefaultFilter.
		if(filter == null) { filter = new DefaultFilter<>(); }
		
		// Use a set to eliminate duplicates in cases where a field or component
		// may be used by multiple transaction types.
		Set<FieldType> distinctSet = new HashSet<>(1500);
		
		// Getting all the fields for all the components and its segments and its fieldTypes
		TransactionType txnType = this.getTransactionTypeModel().getByKey(txnTypeName);

		// When no type has this name, the argument is tried as an id string.
		if (txnType == null)
			txnType = this.getTransactionTypeModel().getByIDString(txnTypeName);

		if(txnType != null) {
			List<ComponentType> compTypes = txnType.getComponentTypes();
			if(compTypes != null) {
				for(ComponentType compType : compTypes) {
					List<SegmentType> segTypes = compType.getSegments();
					if(segTypes != null) {
						for(SegmentType segType : segTypes) { 
							// The filter runs on each segment's fields. A null result is skipped.
							List<FieldType> fieldTypes = filter.apply(segType.getAllFieldTypes());
							if(fieldTypes != null) {
								distinctSet.addAll(fieldTypes); // Use a set to eliminate duplicates caused by shared compnents 
							}
						}
					}
				}
			}
		}
		
		// Getting all the user variables.
		if(tenantId != null) {
			// Tenant variables are added only when tenantId is given. businessUnitId is passed
			// through even when null.
			List<FieldType> variableFieldTypesByTenant = this.getFieldTypeModel().getVariableFieldTypesByTenant(tenantId, businessUnitId, null, FieldTypeKind.USER_VAR_KIND, FieldTypeKind.INPUT_CLIENT_VAR_KIND, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND);
			variableFieldTypesByTenant = filter.apply(variableFieldTypesByTenant);
			distinctSet.addAll(variableFieldTypesByTenant); // Use a set to eliminate duplicates
		}
		
		// The order comes from HashSet iteration, not component order. The returned list is
		// fixed-size, so add and remove throw.
		FieldType[] array = distinctSet.toArray(new FieldType[0]);
		return Arrays.asList(array);
	}


	public List<FieldType> getFieldTypesByCompTypeNames(List<String> compKeys, Long businessUnitId, Filter<FieldType> filter) {
		
		if(filter == null) { filter = new DefaultFilter<>(); }
		
		// Use a set to eliminate duplicates in cases where a field or component
		// may be used by multiple transaction types.
		Set<FieldType> distinctSet = new HashSet<>(1500);
		
		// Getting all the fields for all the components and its segments and its fieldTypes
		for(String compKey : compKeys) {
			ComponentType compType = this.getComponentTypeModel().getByKey(compKey);
			if(compType != null) {
				List<SegmentType> segTypes = compType.getSegments();
				if(segTypes != null) {
					for(SegmentType segType : segTypes) {
						List<FieldType> fieldTypes = filter.apply(segType.getAllFieldTypes());
						if(fieldTypes != null) {
							distinctSet.addAll(fieldTypes); // Use a set to eliminate duplicates caused by shared compnents
						}
					}
				}
			}
		}
		
		// Getting all the user variables.
			if(businessUnitId != null) {
	            // The id is passed as its decimal string. These user fields are added without the
	            // filter.
	            List<FieldType> userFields = this.getFieldTypeModel().findAllUserFields(String.valueOf(businessUnitId));
	            distinctSet.addAll(userFields); // Use a set to eliminate duplicates
	        }
		
		
		FieldType[] array = distinctSet.toArray(new FieldType[0]);
		return Arrays.asList(array);
	}

	public List<FieldType> getUserVariableFieldTypes(String multiOrgNodeKey, String segmentIdVersion, Integer buildId, FieldTypeKind kind){
		// Both a kind and its segment template are required. The template's length sizes the user
		// variables. The result is never null.
		if(kind == null) { throw new IllegalArgumentException("Required Parameter kind is missing"); }
		String segmentTemplate = kind.getTemplateName();
		SegmentType segmentType = this.getSegmentTypeModel().get(segmentTemplate);
		if(segmentType == null) { throw new IllegalArgumentException("Unable to get Segment Template:" + segmentTemplate); }
		List<FieldType> userVariableFieldTypes = this.getFieldTypeModel().getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion, segmentType.getLength(), buildId);
		if(userVariableFieldTypes == null) { userVariableFieldTypes = new ArrayList<>(0); }
		return userVariableFieldTypes;
	}

	/**
	 * Validates that the 1:m parent child mapping exists
	 * 
	 * @param o1Name
	 * @param o1
	 * @param o2Name
	 * @param o2
	 * @param type
	 * 
	 * @return
	 */
	private boolean validated(String o1Name, MessageType o1, String o2Name, MessageType o2, IDMapperType type) {

		boolean validated = true;
		String msg;
		// Both sides are checked separately, so a row missing both ids logs two messages.
		if (o1 == null) {
			msg = MessageFormat.format(DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3, o1Name, type.getPrimaryId(), o2Name, type.getSecondaryId());
			trace.trace(msg);
			validated = false;
		}
		if(o2 == null) {
			msg = MessageFormat.format(DETECTED_0_ID_1_NUMBER_DNE_FOR_2_ID_3, o2Name, type.getSecondaryId(), o1Name, type.getPrimaryId());
			trace.trace(msg);
			validated = false;
		}
		return validated;
	}

	/**
	 * @return the transactionTypeModel
	 */
	public TransactionTypeModel getTransactionTypeModel() {
		return transactionTypeModel;
	}


	/**
	 * @return the componentTypeModel
	 */
	public ComponentTypeModel getComponentTypeModel() {
		return componentTypeModel;
	}


	/**
	 * @return the segmentTypeModel
	 */
	public SegmentTypeModel getSegmentTypeModel() {
		return segmentTypeModel;
	}


	/**
	 * @return the fieldTypeModel
	 */
	public FieldTypeModel getFieldTypeModel() {
		return fieldTypeModel;
	}


	/**
	 * @return the transactionModel
	 */
	public TransactionModel getTransactionModel() {
		return transactionModel;
	}


    public RuntimeRuleModel getRuntimeRuleModel() {
        return this.runtimeRuleModel;
    }

	<T extends MessageType> Map<String, T> getMessageTypeMapByBusinessKey(List<T> list) {
		
		// ConcurrentHashMap rejects null keys, so unnamed types are left out. With duplicate
		// names, the later entry wins.
		Map<String, T>ret = new ConcurrentHashMap<>();
		
		for (T messageType : list) {
			
			// If the MessageType has a name add it to the map
			if (messageType.getName() != null) {
			
				ret.put(messageType.getName(), messageType);
			}
		}
		
		return ret;
	}
	  
    public <T extends MessageType> Map<Long, T> getMessageTypeMapById(Collection<T> list) {
    	
		Map<Long, T>ret = new ConcurrentHashMap<>();
		for (T messageType : list) {

			// Ids must be non-null, because ConcurrentHashMap throws on a null key. With duplicate
			// ids, the later entry wins.
			ret.put(messageType.getId(), messageType);
		}
		
		return ret;
	}

}
