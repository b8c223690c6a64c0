/*
 * Maps a Role domain object onto a RoleDTO together with the privileges granted to that role.
 * mergeFrom copies id, name and description, then asks the user admin service inherited from
 * ModelBuilder for the role's privileges. It converts each privilege with PrivilegeDTOBuilder and
 * adds it to the item. configureMapping registers a mapper whose two overloads run this on a new
 * or given destination and finish with build(validator, true), rethrowing service and validator
 * failures as MappingException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.RoleDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ModelBuilder rather than Builder because mergeFrom needs getUserAdminService.
 */
public class RoleDTOBuilder extends ModelBuilder<RoleDTO>{
	
	private RoleDTOBuilder(RoleDTO item) {
		super(item, RoleDTO.class);
	}
	
	public static RoleDTOBuilder aRoleDTO() {
		return aRoleDTO(null);
	}
	
	public static RoleDTOBuilder aRoleDTO(RoleDTO item) {
		return new RoleDTOBuilder(item);
	}
	
	@Override
	public void configureMapping(DataMapper mapper) {

		mapper.configure(Role.class, RoleDTO.class, 
				new IMapper<Role, RoleDTO>(){
					@Override
					public RoleDTO map(Role source, Class<RoleDTO> destinationClass, Validator<RoleDTO> validator,
							FieldFilter<Role, RoleDTO> filter) throws ValidatorException {

				        // ServiceException can come from the privilege lookup inside mergeFrom.
				        // Both it and validation failures are wrapped as MappingException carrying
				        // the localized message and the cause.
				        try {
							return aRoleDTO()
							        .mergeFrom(source)
							        .build(validator, true);
						} catch (ServiceException e) {
				            throw new MappingException(e.getLocalizedMessage(), e);
						}
				        catch (ValidatorException ve){
				        	throw new MappingException(ve.getLocalizedMessage(), ve);
						}
					}
					
					@Override
					public RoleDTO map(Role sourceObject, RoleDTO destinationObject,
							PreValidator<Role, RoleDTO> preValidator, Validator<RoleDTO> validator,
							FieldFilter<Role, RoleDTO> filter) throws ValidatorException {
				        try {
							return aRoleDTO(destinationObject)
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
	 * Merge content of {@link Role} resource to this object, including the privileges of the role.
	 * 
	 * @param entry {@link Role} domain object
	 * 
	 * @return {@link RoleDTOBuilder} instance
	 * @throws com.ralnoro.finserv.common.service.ServiceException 
	 */
	public RoleDTOBuilder mergeFrom(Role entry) throws com.ralnoro.finserv.common.service.ServiceException{
		mergeAttributesFrom(entry);
		// Attributes are copied before the lookup, so a ServiceException leaves the item with id,
		// name and description set but no privileges from this call. The lookup uses the source
		// role's id, not the item's.
		List<Privilege> privileges = this.findPrivilegeByRoleId(entry.getId());
		for (Privilege privilege : privileges) {
			// Each privilege gets its own fresh builder and is finished with plain build(); the
			// validator given to map is not passed down to it.
			this.withPrivilege(aPrivilegeDTO().mergeFrom(privilege));
		}
		return this;
	}
	
	private List<Privilege> findPrivilegeByRoleId(long roleId) throws com.ralnoro.finserv.common.service.ServiceException {
		List<Privilege> privilegesByRole = super.getUserAdminService().getPrivilegesByRole(roleId);
		// A null answer from the service is treated as no privileges, so the loop in mergeFrom
		// adds nothing instead of throwing.
		if (privilegesByRole == null) {
			privilegesByRole = new ArrayList<Privilege>(0); //empty list
		}
    	return privilegesByRole;
    }
	
	/**
	 * Private shortcut to PrivilegeDTOBuilder.aPrivilegeDTO; each call creates a new builder
	 * around a null item.
	 */
	private static PrivilegeDTOBuilder aPrivilegeDTO() {
		return PrivilegeDTOBuilder.aPrivilegeDTO();
    }
	
	/**
	 * Merge attributes of Role.
	 * 
	 * @param entry
	 */
	private void mergeAttributesFrom(Role entry){
		// The with-methods skip null attributes, so the destination keeps any value it already had
		// for them.
		withId(entry.getId());
		withName(entry.getName());
		withDescription(entry.getDescription());
	}
	
	public void withDescription(String description){
		if (description!=null) item.setDescription(description);
	}
	
	public void withName(String name){
		// Stored as given, without the trim that PrivilegeDTOBuilder applies to privilege names.
		if (name!=null) item.setName(name);
	}
	
	public void withId(Long id){
		if (id!=null) item.setId(id);
	}
	
	/**
	 * Builds the privilege DTO at once and adds it, so every privilege is complete before the
	 * role's own build runs.
	 */
	private void withPrivilege(PrivilegeDTOBuilder builder){
		item.addPrivilege(builder.build());
	}
	

	
    /** 
     * Build the concrete {@link RoleDTO} instance.
     *
     * @return {@link RoleDTO} instance
     */
    @Override
    public RoleDTO build() {
        isValid(item);
        return item;
    }
 
    /**
     * Check if data security criteria have been meet.
     * 
     * @return {@link Boolean#TRUE} if data is valid
     * 
     */
    private boolean isValid(RoleDTO item) {
		/* TODO: check data security criteria */
        return true;
    }
}
