/*
 * Copies a Privilege's id, name and description into a PrivilegeDTO and registers that copy as the
 * DataMapper's Privilege-to-PrivilegeDTO mapping. Mapping calls either fill a new DTO or merge
 * into a supplied one, then pass the result through the caller's validator in verbose mode,
 * wrapping ServiceException and ValidatorException in MappingException. It extends Builder
 * directly, so unlike the ModelBuilder subclasses it does no service lookup when constructed;
 * RoleDTOBuilder relies on it for each privilege of a role.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.PrivilegeDTO;

public class PrivilegeDTOBuilder extends Builder<PrivilegeDTO> {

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
    public void configureMapping(DataMapper dataMapper) {
        dataMapper.configure(Privilege.class, PrivilegeDTO.class, new IMapper<Privilege, PrivilegeDTO>() {

            @Override
            public PrivilegeDTO map(Privilege source, Class<PrivilegeDTO> destinationClass,
                    Validator<PrivilegeDTO> validator, FieldFilter<Privilege, PrivilegeDTO> filter)
                    throws ValidatorException {
                try {
                    // The filter argument is not used here; copying goes through mergeFrom alone.
                    return aPrivilegeDTO().mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }

            @Override
            public PrivilegeDTO map(Privilege source, PrivilegeDTO destination, Validator<PrivilegeDTO> validator,
                    FieldFilter<Privilege, PrivilegeDTO> filter) throws ValidatorException {
                try {
                    // Null source fields are skipped by the with-methods, so the destination keeps
                    // its own values for them.
                    return PrivilegeDTOBuilder.aPrivilegeDTO(destination).mergeFrom(source).build(validator, true);
                } catch (ServiceException | ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }

    public PrivilegeDTOBuilder mergeFrom(Privilege entry) throws ServiceException {
        mergeAttributesFrom(entry);
        return this;
    }

    private void mergeAttributesFrom(Privilege entry) {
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
        // Trims surrounding whitespace, e.g. "  Admin " becomes "Admin"; RoleDTOBuilder does not
        // trim role names.
        if (name != null) {
            item.setName(name.trim());
        }
    }
    
    public void withId(Long id) {
        if (id != null) {
            ((PrivilegeDTO) item).setId(id);
        }
    }

    @Override
    public PrivilegeDTO build() {
        isValid(item);
        return item;
    }

    private boolean isValid(PrivilegeDTO item) {
        return true;
    }
}
