/*
 * Turns Privilege domain objects into PrivilegeDTO objects and registers that conversion with the
 * data mapper. Both registered map methods create a builder, either on a new DTO or on the
 * caller's destination, copy id, name and description from the source, and finish through the
 * validating build of the Builder base class. Null source fields are skipped, so when merging into
 * an existing destination they keep that destination's current values.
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

public class PrivilegeDTOBuilder
        extends Builder<PrivilegeDTO>
{
    private PrivilegeDTOBuilder(PrivilegeDTO item)
    {
        super(item, PrivilegeDTO.class);
    }

    public static PrivilegeDTOBuilder aPrivilegeDTO()
    {
        return aPrivilegeDTO(null);
    }

    public static PrivilegeDTOBuilder aPrivilegeDTO(PrivilegeDTO item)
    {
        return new PrivilegeDTOBuilder(item);
    }

    @Override
    public void configureMapping(DataMapper mapper)
    {
        // Registers the Privilege to PrivilegeDTO pair; from then on the mapper calls one of the
        // two map methods below for such conversions.
        mapper.configure(Privilege.class, PrivilegeDTO.class, new IMapper<Privilege, PrivilegeDTO>()
                {
                    @Override
                    public PrivilegeDTO map(Privilege source, Class<PrivilegeDTO> destinationClass, Validator<PrivilegeDTO> validator, FieldFilter<Privilege, PrivilegeDTO> filter) throws ValidatorException
                    {
                        try
                        {
                            return PrivilegeDTOBuilder.aPrivilegeDTO().mergeFrom(source).build(validator, true);
                        }
                        catch (ServiceException | ValidatorException e)
                        {
                            // Both service and validation failures leave the mapper as
                            // MappingException, keeping the original exception as cause and its
                            // localized message as text.
                            throw new MappingException(e.getLocalizedMessage(), e);
                        }
                    }

                    @Override
                    public PrivilegeDTO map(Privilege source, PrivilegeDTO destination, PreValidator<Privilege, PrivilegeDTO> preValidator, Validator<PrivilegeDTO> validator, FieldFilter<Privilege, PrivilegeDTO> filter) throws ValidatorException
                    {
                        try
                        {
                            // Passing destination makes the builder fill the caller's object
                            // instead of a new one.
                            return PrivilegeDTOBuilder.aPrivilegeDTO(destination).mergeFrom(source).build(validator, true);
                        }
                        catch (ServiceException | ValidatorException e)
                        {
                            throw new MappingException(e.getLocalizedMessage(), e);
                        }
                    }

                });
    }

    public PrivilegeDTOBuilder mergeFrom(Privilege entry) throws ServiceException
    {
        mergeAttributesFrom(entry);
        return this;
    }

    /**
     * Copies the three fields through the with methods, so each one gets the same null handling.
     */
    private void mergeAttributesFrom(Privilege entry)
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
        if(name != null)
        {
            // Only the name is trimmed, so " Audit " is stored as "Audit"; the description is
            // stored as given.
            item.setName(name.trim());
        }
    }

    public void withId(Long id)
    {
        if(id != null)
        {
            item.setId(id);
        }
    }

    /**
     * Returns the builder's own item with no validator applied; the mapper path uses
     * build(validator, true) instead.
     */
    @Override
    public PrivilegeDTO build()
    {
        this.isValid(item);
        return item;
    }

    private boolean isValid(PrivilegeDTO item)
    {
        return true;
    }

}
