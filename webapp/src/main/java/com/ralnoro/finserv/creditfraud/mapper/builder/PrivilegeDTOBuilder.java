/*
 * Maps a Privilege domain object onto a PrivilegeDTO. configureMapping registers one mapper with
 * the DataMapper, and its two overloads wrap a new or given destination in a builder. They copy
 * id, name and description through mergeFrom and finish with build(validator, true). Service and
 * validator exceptions raised on that path are rethrown as MappingException. RoleDTOBuilder also
 * uses this builder directly, calling mergeFrom and then plain build() for each privilege of a
 * role.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.PrivilegeDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

public class PrivilegeDTOBuilder extends Builder<PrivilegeDTO>{
	
	/**
	 * Private, so callers use aPrivilegeDTO; its no-argument form passes a null item with the
	 * class to the base constructor.
	 */
	private PrivilegeDTOBuilder(PrivilegeDTO item) {
		super(item, PrivilegeDTO.class);
	}
	
	public static PrivilegeDTOBuilder aPrivilegeDTO() {
		return aPrivilegeDTO(null);
	}
	
	public static PrivilegeDTOBuilder aPrivilegeDTO(PrivilegeDTO item) {
		return new PrivilegeDTOBuilder(item);
	}
	
	@Override
	public void configureMapping(DataMapper mapper) {

		mapper.configure(Privilege.class, PrivilegeDTO.class, 
				new IMapper<Privilege, PrivilegeDTO>(){
					@Override
					public PrivilegeDTO map(
							Privilege source,
							Class<PrivilegeDTO> destinationClass,
							Validator<PrivilegeDTO> validator,
							FieldFilter<Privilege, PrivilegeDTO> filter)
							throws ValidatorException {

				        // Both failure kinds are wrapped with their localized message and keep the
				        // original as the cause, so a caller of map sees one exception type from
				        // either step.
				        try {
							return aPrivilegeDTO()
							        .mergeFrom(source)
							        .build(validator, true);
						} catch (com.ralnoro.finserv.common.service.ServiceException e) {
				            throw new MappingException(e.getLocalizedMessage(), e);
						}
				        catch (ValidatorException ve){
				        	throw new MappingException(ve.getLocalizedMessage(), ve);
						}
					}
					
					@Override
					public PrivilegeDTO map(Privilege sourceObject,
							PrivilegeDTO destinationObject,
							PreValidator<Privilege, PrivilegeDTO> preValidator,
							Validator<PrivilegeDTO> validator,
							FieldFilter<Privilege, PrivilegeDTO> filter)
							throws ValidatorException {
				        try {
							return aPrivilegeDTO(destinationObject)
							        .mergeFrom(sourceObject)
							        .build(validator, true);
						} catch (com.ralnoro.finserv.common.service.ServiceException e) {
				            throw new MappingException(e.getLocalizedMessage(), e);
						}
				        catch (ValidatorException ve){
				        	throw new MappingException(ve.getLocalizedMessage(), ve);
				        }
					}
				});
	}
	
	/**
	 * Merge content of {@link Privilege} resource to this object
	 * 
	 * @param entry {@link Privilege} domain object
	 * 
	 * @return {@link PrivilegeDTOBuilder} instance
	 * @throws com.ralnoro.finserv.common.service.ServiceException 
	 */
	public PrivilegeDTOBuilder mergeFrom(Privilege entry) throws com.ralnoro.finserv.common.service.ServiceException{
		mergeAttributesFrom(entry);
		return this;
	}
	
	/**
	 * Merge attributes of Privilege.
	 * 
	 * @param entry
	 */
	private void mergeAttributesFrom(Privilege entry){
		// Each with-method skips a null value. A null field in the source therefore leaves the
		// destination's existing value in place instead of clearing it.
		withId(entry.getId());
		withName(entry.getName());
		withDescription(entry.getDescription());
	}
	
	/**
	 * The with-methods return void, so unlike mergeFrom they cannot be chained.
	 */
	public void withDescription(String description){
		if (description!=null) item.setDescription(description);
	}
	
	public void withName(String name){
		// The name is trimmed before it is stored, so " Review " becomes "Review"; the description
		// is stored untrimmed.
		if (name!=null) item.setName(name.trim());
	}
	
	public void withId(Long id){
		if (id!=null) item.setId(id);
	}
	
	
    /** 
     * Build the concrete {@link PrivilegeDTO} instance.
     *
     * @return {@link PrivilegeDTO} instance
     */
    @Override
    public PrivilegeDTO build() {
        isValid(item);
        return item;
    }
 
    /**
     * Check if data security criteria have been meet.
     * 
     * @return {@link Boolean#TRUE} if data is valid
     * 
     */
    private boolean isValid(PrivilegeDTO item) {
		/* TODO: check data security criteria */
        return true;
    }
}
