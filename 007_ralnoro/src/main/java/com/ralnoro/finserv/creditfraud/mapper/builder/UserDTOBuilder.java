/*
 * Turns a User into a UserDTO and registers that conversion with a DataMapper. Both registered map
 * variants run the same chain: pick a builder, call mergeFrom, then build with strict validation.
 * The first variant starts from null and the second merges into the caller's destination.
 * mergeFrom copies the id and username, then resolves each role id through the user admin service
 * and converts it with RoleDTOBuilder. Service or validation failures inside the mapper are
 * rethrown as MappingException, keeping the original as the cause.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.UserDTO;

public class UserDTOBuilder extends ModelBuilder<UserDTO> {

    private UserDTOBuilder(UserDTO item) {
        super(item, UserDTO.class);
    }

    public static UserDTOBuilder aUserDTO() {
        return aUserDTO(null);
    }

    public static UserDTOBuilder aUserDTO(UserDTO item) {
        return new UserDTOBuilder(item);
    }

    @Override
    public void configureMapping(DataMapper mapper) {
        mapper.configure(User.class, UserDTO.class, new IMapper<User, UserDTO>() {
            @Override
            public UserDTO map(User source, Class<UserDTO> destinationClass, Validator<UserDTO> validator, FieldFilter<User, UserDTO> filter) throws ValidatorException {
                try {
                    return UserDTOBuilder.aUserDTO().mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }

            @Override
            public UserDTO map(User source, UserDTO destination, Validator<UserDTO> validator, FieldFilter<User, UserDTO> filter) throws ValidatorException {
                try {
                    return UserDTOBuilder.aUserDTO(destination).mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }

    public UserDTOBuilder mergeFrom(User entry) throws ServiceException {
        mergeAttributesFrom(entry);

        //add roles
        if(entry.getRoles() != null && !entry.getRoles().isEmpty()) {
            for (Long roleId : entry.getRoles()) {
                withRole(UserDTOBuilder.aRole().mergeFrom(findRoleById(roleId)));
            }

        }
        return this;
    }

    public UserDTOBuilder withRole(RoleDTOBuilder builder) {
        item.addRole(builder.build());
        return this;
    }

    private static RoleDTOBuilder aRole() {
        return RoleDTOBuilder.aRoleDTO();
    }


    private UserDTOBuilder mergeAttributesFrom(User entry) {
        // The DTO name is taken from the username, and null values leave the DTO fields unchanged.
        withId(entry.getId());
        withName(entry.getUsername());
        return this;
    }

    public UserDTOBuilder withName(String name) {
        if(name != null) {
            item.setName(name);
        }
        return this;
    }

    public UserDTOBuilder withId(Long id) {
        if(id != null) {
            ((UserDTO) item).setId(id);
        }
        return this;
    }

    private Role findRoleById(Long roleId) throws ServiceException
    {
        // A null id returns null without a call to the user admin service.
        if(roleId == null)
        {
            return null;
        }
        return super.getUserAdminService().getRole(roleId.longValue());
    }
}
