/*
 * Builds a BusinessUnit domain object, either a new one or a given instance, from a
 * BusinessUnitItem. configureMapping registers that direction with DataMapper. Each map call
 * creates a builder, copies the item's id, name and root multi-org id through mergeFrom, and then
 * hands the caller's validator to the two-argument build. The with methods each set one field and
 * return the builder for chaining.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

public class BusinessUnitBuilder extends ModelBuilder<BusinessUnit> {

	private BusinessUnitBuilder(BusinessUnit item) {
		super(item, BusinessUnit.class);
	}

	public static BusinessUnitBuilder aBusinessUnit() {
		return new BusinessUnitBuilder(null);
	}

	public static BusinessUnitBuilder aBusinessUnit(BusinessUnit item) {
		return new BusinessUnitBuilder(item);
	}

	/**
	 * These setters do not skip null, so a null argument clears the field.
	 */
	public BusinessUnitBuilder withId(Long id) {
		this.item.setId(id);
		return this;
	}

	public BusinessUnitBuilder withName(String name) {
		this.item.setName(name);
		return this;
	}

	public BusinessUnitBuilder withRootMultiOrgId(Integer rootMultiOrgId) {
		this.item.setRootMultiOrgId(rootMultiOrgId);
		return this;
	}

	BusinessUnitBuilder mergeFrom(RuleItemListEntryImpl entry) {
		return this;
	}

	/**
	 * Copies all three fields unconditionally, so merging into an existing BusinessUnit overwrites
	 * them even when the item leaves them null.
	 */
	public BusinessUnitBuilder mergeFrom(BusinessUnitItem entry) {
		withId(entry.getBuId());
		withName(entry.getBuName());
		withRootMultiOrgId(entry.getRootMultiOrgId());
		return this;
	}

	/**
	 * The no-argument build skips validation. The mapper below calls build(validator, true)
	 * instead, asking for an exception when the result is invalid.
	 */
	@Override
	public BusinessUnit build() {
		return this.item;
	}

	@Override
	public void configureMapping(DataMapper mapper) {
		mapper.configure(BusinessUnitItem.class, BusinessUnit.class, new IMapper<BusinessUnitItem, BusinessUnit>() {
			@Override
			public BusinessUnit map(BusinessUnitItem source, Class<BusinessUnit> destinationClass, Validator<BusinessUnit> validator, FieldFilter<BusinessUnitItem, BusinessUnit> filter) throws ValidatorException {
				return aBusinessUnit().mergeFrom(source).build(validator, true);
			}

			@Override
			public BusinessUnit map(BusinessUnitItem source, BusinessUnit destination, PreValidator<BusinessUnitItem, BusinessUnit> preValidator, Validator<BusinessUnit> validator, FieldFilter<BusinessUnitItem, BusinessUnit> filter) throws ValidatorException {
				return aBusinessUnit(destination).mergeFrom(source).build(validator, true);
			}
		});
	}
}
