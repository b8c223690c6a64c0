/*
 * Builds a BusinessUnitItem from a BusinessUnit domain object, the reverse of the direction
 * BusinessUnitBuilder handles. configureMapping registers the BusinessUnit-to-BusinessUnitItem
 * conversion. Each map call starts a builder on a new or given item, copies id and name through
 * mergeFrom, and then runs Builder's two-argument build with the caller's validator. Service and
 * validation errors raised along the way are rethrown as MappingException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

public class BusinessUnitDTOBuilder extends Builder<BusinessUnitItem> {

	private BusinessUnitDTOBuilder(BusinessUnitItem item) {
		super(item, BusinessUnitItem.class);
	}

	public static BusinessUnitDTOBuilder aBusinessUnitDTO() {
		return aBusinessUnitDTO(null);
	}

	public static BusinessUnitDTOBuilder aBusinessUnitDTO(BusinessUnitItem item) {
		return new BusinessUnitDTOBuilder(item);
	}

	@Override
	public void configureMapping(DataMapper mapper) {
		mapper.configure(BusinessUnit.class, BusinessUnitItem.class, new IMapper<BusinessUnit, BusinessUnitItem>() {
			@Override
			public BusinessUnitItem map(BusinessUnit source, Class<BusinessUnitItem> destinationClass, Validator<BusinessUnitItem> validator, FieldFilter<BusinessUnit, BusinessUnitItem> filter) throws ValidatorException {
				try {
					// With a null validator, Builder.build treats the item as valid. A validator
					// that returns false without throwing makes this return null rather than an
					// item.
					return aBusinessUnitDTO().mergeFrom(source).build(validator, true);
				} catch (ServiceException | ValidatorException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

			@Override
			public BusinessUnitItem map(BusinessUnit source, BusinessUnitItem destination, PreValidator<BusinessUnit, BusinessUnitItem> preValidator, Validator<BusinessUnitItem> validator, FieldFilter<BusinessUnit, BusinessUnitItem> filter) throws ValidatorException {
				try {
					return aBusinessUnitDTO(destination).mergeFrom(source).build(validator, true);
				} catch (ServiceException | ValidatorException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}
		});
	}

	/**
	 * Only id and name are copied; any other fields of an existing destination are left as they
	 * were.
	 */
	public BusinessUnitDTOBuilder mergeFrom(BusinessUnit source) throws ServiceException {
		mergeAttributesFrom(source);
		return this;
	}

	private void mergeAttributesFrom(BusinessUnit source) {
		withId(source.getId());
		withName(source.getName());
	}

	/**
	 * Null is ignored, so merging a BusinessUnit that has no name keeps the destination's current
	 * name. withId below follows the same rule.
	 */
	public BusinessUnitDTOBuilder withName(String name) {
		if (name != null)
			this.item.setBuName(name);
		return this;
	}

	public BusinessUnitDTOBuilder withId(Long id) {
		if (id != null)
			this.item.setBuId(id);
		return this;
	}

	/**
	 * Returns the item without consulting any validator. The mapping path uses the inherited
	 * build(validator, true) instead.
	 */
	@Override
	public BusinessUnitItem build() {
		isValid(this.item);
		return this.item;
	}

	private boolean isValid(BusinessUnitItem item) {
		return true;
	}
}
