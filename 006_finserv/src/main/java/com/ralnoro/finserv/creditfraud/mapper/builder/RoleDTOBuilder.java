/*
 * Converts Role domain objects into RoleDTO objects and registers that conversion with the data
 * mapper. Merging a role copies its id, name and description. It then asks the user admin service,
 * reached through the lazy getter in ModelBuilder, for the privileges of that role id. It appends
 * one PrivilegeDTO per privilege, each built by PrivilegeDTOBuilder. Because of that service call,
 * merging can throw ServiceException, which the map methods wrap in MappingException.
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

public class RoleDTOBuilder
        extends ModelBuilder<RoleDTO>
{
    private RoleDTOBuilder(RoleDTO item)
    {
        super(item, RoleDTO.class);
    }

    public static RoleDTOBuilder aRoleDTO()
    {
        return aRoleDTO(null);
    }

    public static RoleDTOBuilder aRoleDTO(RoleDTO item)
    {


        return new RoleDTOBuilder(item);
    }


    @Override
    public void configureMapping(DataMapper mapper)
    {
        mapper.configure(Role.class, RoleDTO.class, new IMapper<Role, RoleDTO>()
                {
                    @Override
                    public RoleDTO map(Role source, Class<RoleDTO> destinationClass, Validator<RoleDTO> validator, FieldFilter<Role, RoleDTO> filter) throws ValidatorException
                    {
                        try
                        {
                            // New-DTO path: the role's fields and its privilege list go into a
                            // fresh RoleDTO before validation.
                            return RoleDTOBuilder.aRoleDTO().mergeFrom(source).build(validator, true);
                        }
                        catch (ServiceException | ValidatorException e)
                        {
                            throw new MappingException(e.getLocalizedMessage(), e);
                        }
                    }

                    @Override
                    public RoleDTO map(Role source, RoleDTO destination, PreValidator<Role, RoleDTO> preValidator, Validator<RoleDTO> validator, FieldFilter<Role, RoleDTO> filter) throws ValidatorException
                    {
                        try
                        {
                            // Destination path: the role's fields overwrite the destination's only
                            // where they are non-null, and each privilege is passed to the
                            // destination's addPrivilege.
                            return RoleDTOBuilder.aRoleDTO(destination).mergeFrom(source).build(validator, true);
                        }
                        catch (ServiceException | ValidatorException e)
                        {
                            throw new MappingException(e.getLocalizedMessage(), e);
                        }
                    }

                });
    }


    public RoleDTOBuilder mergeFrom(Role entry) throws ServiceException
    {
        mergeAttributesFrom(entry);
        // The attributes are merged first; the privilege lookup uses entry.getId() directly, not
        // the id stored on the DTO.
        List<Privilege> privileges = this.findPrivilegeByRoleId(entry.getId());
        for(Privilege privilege : privileges)
        {
            // Each privilege gets its own PrivilegeDTOBuilder, so a role with three privileges
            // leads to three addPrivilege calls.
            this.withPrivilege(aPrivilegeDTO().mergeFrom(privilege));
        }
        return this;
    }
    
    private List<Privilege> findPrivilegeByRoleId(long roleId) throws ServiceException
    {

        List<Privilege> privilegesByRole;
        privilegesByRole = super.getUserAdminService().getPrivilegesByRole(roleId);
        // A null answer from the service becomes an empty list, so the loop in mergeFrom simply
        // runs zero times.
        if (privilegesByRole == null)
        {
            privilegesByRole = new ArrayList<>(0);
        }

        return privilegesByRole;
    }
    
    /**
     * Private static shortcut that keeps the loop in mergeFrom short; it always starts from a new
     * PrivilegeDTO.
     */
    private static PrivilegeDTOBuilder aPrivilegeDTO()
    {
        return PrivilegeDTOBuilder.aPrivilegeDTO();
    }
    
    private void mergeAttributesFrom(Role entry)
    {
        this.withId(entry.getId());
        this.withName(entry.getName());
        this.withDescription(entry.getDescription());
    }
    
    public void withDescription(String description)
    {
        if(description != null)
        {
            item.setDescription(description);
        }
    }

    public void withName(String name)
    {
        if(name != null )
        {
            // Unlike in PrivilegeDTOBuilder, the role name is stored without trimming.
            item.setName(name);
        }
    }

    public void withId(Long id)
    {
        if(id != null)
        {
            item.setId(id);
        }
    }
    

    private void withPrivilege(PrivilegeDTOBuilder builder)
    {
        // Uses the plain build, so privilege DTOs made here are not run through the validator
        // given to the role mapping.
        item.addPrivilege(builder.build());
    }

    @Override
    public RoleDTO build()
    {
        this.isValid(item);
        return item;
    }

    private boolean isValid(RoleDTO item)
    {
        return true;
    }





}
