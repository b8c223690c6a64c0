/*
 * Builds a FieldType from a RuleVariable and registers that conversion with DataMapper. A merge
 * copies the variable's id, trimmed name and business name. It then sets the alternate name from
 * the name and hands the field type to the application's shared FieldTypeModel. Each map call
 * builds a fresh or given FieldType, runs Builder's two-argument build with the caller's
 * validator, and rethrows a ValidatorException as MappingException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;

public class FieldTypeDTOBuilder extends Builder<FieldType> {

	/**
	 * Looked up from ApplicationInitializer.instance() each time a builder is constructed, after
	 * the base constructor has already created or taken the item.
	 */
	final FieldTypeModel fieldTypeModel = ApplicationInitializer.instance().getTypeModel().getFieldTypeModel();

	private FieldTypeDTOBuilder(FieldType item) {
		super(item, FieldType.class);
	}

	public static FieldTypeDTOBuilder aFieldTypeDTO() {
		return aFieldTypeDTO(null);
	}
	public static FieldTypeDTOBuilder aFieldTypeDTO(FieldType item) {
		return new FieldTypeDTOBuilder(item);
	}

	@Override
	public void configureMapping(DataMapper mapper) {
		mapper.configure(RuleVariable.class, FieldType.class, new IMapper<RuleVariable, FieldType>() {
			@Override
			public FieldType map(RuleVariable source, Class<FieldType> destinationClass, Validator<FieldType> validator, FieldFilter<RuleVariable, FieldType> filter) throws ValidatorException {
				try {
					return aFieldTypeDTO().mergeFrom(source).build(validator, true);
				} catch (ValidatorException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

			@Override
			public FieldType map(RuleVariable source, FieldType destination, PreValidator<RuleVariable, FieldType> preValidator, Validator<FieldType> validator, FieldFilter<RuleVariable, FieldType> filter) throws ValidatorException {
				try {
					return aFieldTypeDTO(destination).mergeFrom(source).build(validator, true);
				} catch (ValidatorException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}
		});
	}


	public FieldTypeDTOBuilder mergeFrom(RuleVariable entry) {
		mergeAttributesFrom(entry);
		return this;
	}

	/**
	 * withAltName must come after withName, because it copies the name already on the item. A
	 * variable name of " AMT " is trimmed to "AMT", and that becomes the alternate name. The
	 * description is not copied from the variable.
	 */
	private void mergeAttributesFrom(RuleVariable entry) {
		withId(entry.getVariableId());
		withName(entry.getVariableName());
		withDisplayName(entry.getVariableBusinessName());
		withAltName(item);
	}

	/**
	 * On a new item whose variable had no name, the name is still null, so the alternate name is
	 * set to null before the model receives it.
	 */
	private void withAltName(FieldType ft) {
		ft.setAltName(ft.getName());
		fieldTypeModel.setAlternateName(new FieldType[] {ft});
	}

	private void withDisplayName(String variableBusinessName) {
		if (variableBusinessName != null)
			this.item.setDisplayName(variableBusinessName);
	}

	public void withDescription(String description) {
		if (description != null)
			this.item.setDescription(description);
	}

	/**
	 * Trims surrounding whitespace; null leaves the current name. The other with methods apply the
	 * same null rule.
	 */
	public void withName(String name) {
		if (name != null)
			this.item.setName(name.trim());
	}

	/**
	 * Widens the Integer id to the long that the FieldType setter takes.
	 */
	public void withId(Integer id) {
		if (id != null)
			this.item.setId(id.longValue());
	}


	@Override
	public FieldType build() {
		isValid(this.item);
		return this.item;
	}

	private boolean isValid(FieldType item) {
		return true;
	}

}
