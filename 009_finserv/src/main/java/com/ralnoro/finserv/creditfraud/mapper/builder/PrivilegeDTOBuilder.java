/*
 * Copies the id, name and description of a Privilege into a PrivilegeDTO and registers that copy
 * as the DataMapper mapping from Privilege to PrivilegeDTO. Each mapping call creates a builder,
 * either empty or wrapping the caller's destination, merges the source into it and finishes with
 * build(validator, true). Null source fields are skipped, so merging into an existing DTO keeps
 * its current values for those fields.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.PrivilegeDTO;

/**
 * A builder of entity for {@link PrivilegeDTO} model instance. This builder above also have multiple functions,
 * such as create entity instance and configuring mapping operation.
 *
 */
public class PrivilegeDTOBuilder extends Builder<PrivilegeDTO> {

	private PrivilegeDTOBuilder(PrivilegeDTO item) {
		super(item, PrivilegeDTO.class);
	}
	
	public static PrivilegeDTOBuilder aPrivilegeDTO() { return aPrivilegeDTO(null); }
	public static PrivilegeDTOBuilder aPrivilegeDTO(PrivilegeDTO item) { return new PrivilegeDTOBuilder(item); }
	
	public void configureMapping(DataMapper mapper) {
		mapper.configure(Privilege.class, PrivilegeDTO.class, new IMapper<Privilege, PrivilegeDTO>() {

			@Override
			public PrivilegeDTO map(Privilege source, Class<PrivilegeDTO> destinationClass, Validator<PrivilegeDTO> validator, FieldFilter<Privilege, PrivilegeDTO> filter) throws ValidatorException {
				// Both variants ignore the filter, and the second one also ignores the
				// pre-validator. ServiceException and ValidatorException both leave as a
				// MappingException.
				try { return aPrivilegeDTO().mergeFrom(source).build(validator, true); } catch(ServiceException | ValidatorException e) { throw new MappingException(e.getLocalizedMessage(), e); }

			}

			@Override
			public PrivilegeDTO map(Privilege source, PrivilegeDTO destination, PreValidator<Privilege, PrivilegeDTO> preValidator, Validator<PrivilegeDTO> validator, FieldFilter<Privilege, PrivilegeDTO> filter) throws ValidatorException {
				try { return aPrivilegeDTO(destination).mergeFrom(source).build(validator, true); } catch(ServiceException | ValidatorException e) { throw new MappingException(e.getLocalizedMessage(), e); }

			}
		});
	}

	/**
	 * It returns the same builder, so build can be chained straight after the merge.
	 */
	public PrivilegeDTOBuilder mergeFrom(Privilege entry) throws ServiceException {
		mergeAttributesFrom(entry);
		return this;
	}

	/**
	 * Merge attributes from {@link Privilege} model to {@link PrivilegeDTO} model instance.
	 * 
	 * @param entry
	 */
	private void mergeAttributesFrom(Privilege entry) {
		withId(entry.getId());
		withName(entry.getName());
		withDescription(entry.getDescription());
	}
	public void withDescription(String description) { if(description != null) item.setDescription(description); }
	/**
	 * Names are trimmed before they are stored, so " Admin " becomes "Admin". Descriptions are
	 * stored as given.
	 */
	public void withName(String name) { if(name != null) item.setName(name.trim()); }
	public void withId(Long id) { if(id != null) item.setId(id); }

	/**
	 * {@inheritDoc}
	 */
	public PrivilegeDTO build() {
		
		// Returns the same item instance that the with methods wrote to.
		isValid(item);
		
		return item;
	}

	/** This method for validating the item */
	private boolean isValid(PrivilegeDTO item) {
		
		return true;
	}
}
