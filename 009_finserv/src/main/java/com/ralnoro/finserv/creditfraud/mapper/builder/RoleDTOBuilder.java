package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.RoleDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder of entity for {@link RoleDTO} model instance. This builder above also have multiple functions,
 * such as create entity instance and configuring mapping operation. This class uses organisation services, 
 * in order to get some informations for building the entity DTO.
 * 
 * @see RoleDTO
 * @see ModelBuilder
 * @see DataMapper
 * @see Privilege
 * @see UserAdminService
 * @see PrivilegeDTO
 *
 */
public class RoleDTOBuilder extends ModelBuilder<RoleDTO> {
	/**
	 * Extends ModelBuilder, not Builder, to reach the user admin service used for privilege
	 * lookup.
	 */
	private RoleDTOBuilder(RoleDTO item) { super(item, RoleDTO.class); }
	
	public static RoleDTOBuilder aRoleDTO() { return aRoleDTO(null); }
	public static RoleDTOBuilder aRoleDTO(RoleDTO item) { return new RoleDTOBuilder(item); }
	
	public void configureMapping(DataMapper mapper) {
		mapper.configure(Role.class, RoleDTO.class, new IMapper<Role, RoleDTO>() {

			@Override
			public RoleDTO map(Role source, Class<RoleDTO> destinationClass, Validator<RoleDTO> validator, FieldFilter<Role, RoleDTO> filter) throws ValidatorException {
				try { return aRoleDTO().mergeFrom(source).build(validator, true); } catch(ServiceException | ValidatorException e) { throw new MappingException(e.getLocalizedMessage(), e); }
			}

			@Override
			public RoleDTO map(Role source, RoleDTO destination, PreValidator<Role, RoleDTO> preValidator, Validator<RoleDTO> validator, FieldFilter<Role, RoleDTO> filter) throws ValidatorException {
				try { return aRoleDTO(destination).mergeFrom(source).build(validator, true); } catch(ServiceException | ValidatorException e) { throw new MappingException(e.getLocalizedMessage(), e); }
			}
		});
	}

	public RoleDTOBuilder mergeFrom(Role domain) throws ServiceException {
		mergeAttributesFrom(domain);
		// The role must have an id, because it is unboxed to long for the lookup. This makes one
		// service call per role, so mapping 50 roles makes 50 calls.
		List<Privilege> privileges = findPrivilegeByRoleId(domain.getId());
		// Each privilege found is added through addPrivilege. Nothing already on an existing
		// destination is removed first.
		for(Privilege r : privileges) {
			withPrivilege(aPrivilegeDTO().mergeFrom(r));
		}
		return this;
	}

	/** This method get all privileges data from {@link UserAdminService}, depending on given parameter Role ID*/
	private List<Privilege> findPrivilegeByRoleId(long roleId) throws ServiceException {
		// A null answer from the service becomes an empty list, so a role with no privileges still
		// maps.
		List<Privilege> privilegesByRole = super.getUserAdminService().getPrivilegesByRole(roleId);
		if(privilegesByRole == null) {
			privilegesByRole = new ArrayList<Privilege>(0);
		}
		
		return privilegesByRole;
	}
	
	/** This method instantiates a new instance of Privilege DTO builder */
	private static PrivilegeDTOBuilder aPrivilegeDTO() {
		return PrivilegeDTOBuilder.aPrivilegeDTO();
	}

	private void mergeAttributesFrom(Role domain) {
		// Null source values are skipped, so merging into an existing RoleDTO keeps its current
		// values for those fields.
		withId(domain.getId());
		withName(domain.getName());
		withDescription(domain.getDescription());
	}

	public void withDescription(String description) {
		if(description != null) item.setDescription(description);
	}

	public void withName(String name) {
		// The name is stored as given, unlike the trimmed privilege name.
		if(name != null) item.setName(name);
	}

	public void withId(Long id) {
		if(id != null) item.setId(id);
	}

	private void withPrivilege(PrivilegeDTOBuilder builder) {
		// The nested privilege is built with no validator.
		item.addPrivilege(builder.build());
	}

	@Override
	public RoleDTO build() {
		isValid(item);

		return item;
	}

	/** This method for validating the item */
	private boolean isValid(RoleDTO item) {
		return true;
	}
}
