/*
 * Adapts a User domain object into a UserDTO for the mapper layer. configureMapping registers one
 * IMapper for User to UserDTO with the DataMapper. Each map call makes a builder, either fresh or
 * wrapping the given destination, then copies the scalar attributes. It then resolves each role id
 * through the user admin service into a RoleDTO and builds with the supplied validator. Checked
 * service and validation errors surface as MappingException.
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
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

public class UserDTOBuilder extends ModelBuilder<UserDTO> {

    /**
     * The item may be null when reached through aUserDTO(), and it is handed straight to
     * ModelBuilder together with the DTO class.
     */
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
        // Both overloads ignore the FieldFilter, and the second also ignores the PreValidator, so
        // every attribute and role is always copied.
        mapper.configure(User.class, UserDTO.class, new IMapper<User, UserDTO>() {
            @Override
            public UserDTO map(User source, Class<UserDTO> destinationClass, Validator<UserDTO> validator, FieldFilter<User, UserDTO> filter) throws ValidatorException {
                try {
                    // A new builder is used, so the result holds only what the source supplies.
                    return aUserDTO().mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    // Keeps the original message and cause while converting both checked
                    // exceptions into MappingException.
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
            @Override
            public UserDTO map(User source, UserDTO destination, PreValidator<User, UserDTO> preValidator,
                               Validator<UserDTO> validator, FieldFilter<User, UserDTO> filter) throws ValidatorException {
                try {
                    // Merging into the caller's destination means source fields that are null
                    // leave the destination's existing values in place, because every with* setter
                    // skips null.
                    return aUserDTO(destination).mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Scalar attributes are copied before roles; roles are appended through addRole rather than
     * replacing any the item already holds.
     */
    public UserDTOBuilder mergeFrom(User entry) throws ServiceException {
        mergeAttributesFrom(entry);
        if(entry.getRoles() != null && !entry.getRoles().isEmpty()) {
            for(Long roleId: entry.getRoles()) {
                // One admin-service lookup is made per role id, so a user with three roles
                // triggers three getRole calls.
                withRole(aRole().mergeFrom(findRoleById(roleId)));
            }
        }
        return this;
    }

    /**
     * The role builder is built immediately, so the RoleDTO is fixed at the moment it is added.
     */
    public UserDTOBuilder withRole(RoleDTOBuilder builder) {
        item.addRole(builder.build());
        return this;
    }

    private static RoleDTOBuilder aRole() {
        return RoleDTOBuilder.aRoleDTO();
    }

    private UserDTOBuilder mergeAttributesFrom(User entry) {
        withId(entry.getId());
        // The domain username is stored in the DTO's name field.
        withName(entry.getUsername());
        withFirstName(entry.getFirstName());
        withLastName(entry.getLastName());
        withEmailAddress(entry.getEmailAddress());
        withPhoneNumber(entry.getPhoneNumber());
        withStatus(entry.getStatus());
        return this;
    }

    public UserDTOBuilder withName(String name) {
        // Same null guard as the other with* methods: passing null keeps whatever value the item
        // already has instead of clearing it.
        if(name != null) {
            item.setName(name);
        }
        return this;
    }

    public UserDTOBuilder withId(Long id) {
        if(id != null) {
            item.setId(id);
        }
        return this;
    }

    public UserDTOBuilder withFirstName(String firstName) {
        if(firstName != null) {
            item.setFirstName(firstName);
        }
        return this;
    }

    public UserDTOBuilder withLastName(String lastName) {
        if(lastName != null) {
            item.setLastName(lastName);
        }
        return this;
    }

    public UserDTOBuilder withEmailAddress(String emailAddress) {
        if(emailAddress != null) {
            item.setEmailAddress(emailAddress);
        }
        return this;
    }

    public UserDTOBuilder withStatus(String status) {
        if(status != null) {
            item.setStatus(status);
        }
        return this;
    }

    public UserDTOBuilder withPhoneNumber(String phoneNumber) {
        if(phoneNumber != null) {
            item.setPhoneNumber(phoneNumber);
        }
        return this;
    }

    private Role findRoleById(Long roleId) throws ServiceException {
        // A null id returns null without calling the service.
        if(roleId == null) {
            return null;
        }
        return getUserAdminService().getRole(roleId);
    }

}
