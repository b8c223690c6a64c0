/*
 * Builds a RoleDTO from a Role and registers that conversion as the DataMapper's Role-to-RoleDTO
 * mapping. Merging copies the role's id, name and description, then asks the user admin service
 * for the role's privileges and converts each through PrivilegeDTOBuilder before adding it to the
 * DTO. Both mapping calls build with the caller's validator in verbose mode and rethrow
 * ServiceException or ValidatorException as MappingException.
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

import java.util.ArrayList;
import java.util.List;

public class RoleDTOBuilder extends ModelBuilder<RoleDTO> {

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
    public void configureMapping(DataMapper dataMapper) {
        dataMapper.configure(Role.class, RoleDTO.class, new IMapper<Role, RoleDTO>() {

            @Override
            public RoleDTO map(Role source, Class<RoleDTO> destinationClass, Validator<RoleDTO> validator,
                    FieldFilter<Role, RoleDTO> filter) throws ValidatorException {
                try {
                    return aRoleDTO().mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }

            @Override
            public RoleDTO map(Role source, RoleDTO destination, Validator<RoleDTO> validator,
                    FieldFilter<Role, RoleDTO> filter) throws ValidatorException {
                try {
                    // Merges into the supplied destination: its attributes are overwritten only by
                    // non-null role fields, and each loaded privilege is passed to addPrivilege.
                    return RoleDTOBuilder.aRoleDTO(destination).mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Attributes are copied before privileges are loaded; the service call can throw
     * ServiceException, which the mapping wraps.
     */
    public RoleDTOBuilder mergeFrom(Role entry) throws ServiceException {
        mergeAttributesFrom(entry);
        // One service call per merged role; an empty or null result adds no privileges.
        List<Privilege> privileges = findPrivilegeByRoleId(entry.getId());
        for (Privilege privilege : privileges) {
            // Each privilege gets its own fresh PrivilegeDTOBuilder, so each yields a newly
            // instantiated DTO.
            withPrivilege(aPrivilegeDTO().mergeFrom(privilege));
        }
        return this;
    }

    /**
     * @return the privileges of the role, never <code>null</code>
     */
    private List<Privilege> findPrivilegeByRoleId(long roleId) throws ServiceException {
        // The service may return null; replacing it with an empty list lets the caller loop
        // without a null check.
        List<Privilege> privilegesByRole = getUserAdminService().getPrivilegesByRole(roleId);
        if (privilegesByRole == null) {
            privilegesByRole = new ArrayList<Privilege>(0);
        }
        return privilegesByRole;
    }

    private static PrivilegeDTOBuilder aPrivilegeDTO() {
        return PrivilegeDTOBuilder.aPrivilegeDTO();
    }

    private void mergeAttributesFrom(Role entry) {
        withId(entry.getId());
        withName(entry.getName());
        withDescription(entry.getDescription());
    }

    public void withDescription(String description) {
        if (description != null) {
            item.setDescription(description);
        }
    }

    public void withName(String name) {
        if (name != null) {
            // Stored as given, without the trimming PrivilegeDTOBuilder applies to names.
            item.setName(name);
        }
    }

    public void withId(Long id) {
        if (id != null) {
            ((RoleDTO) item).setId(id);
        }
    }

    private void withPrivilege(PrivilegeDTOBuilder builder) {
        // Calls the builder's no-argument build, so privileges bypass the validator passed to the
        // mapping.
        item.addPrivilege(builder.build());
    }

    @Override
    public RoleDTO build() {
        isValid(item);
        return item;
    }

    private boolean isValid(RoleDTO item) {
        return true;
    }
}
