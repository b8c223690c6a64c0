/*
 * Converts a RuleDependencyImpl into a RuleDependencyDTO that holds the dependency type's name and
 * a list entry for the dependent rule. mergeFrom sets the type, then hands the rule to
 * RuleDTOBuilder with the same filter and builds it without validation. configureMapping registers
 * this conversion with a DataMapper.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.RuleDependencyDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validators;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

public class RuleDependencyDTOBuilder extends Builder<RuleDependencyDTO> {

    private RuleDependencyDTOBuilder(RuleDependencyDTO item) {
        super(item, RuleDependencyDTO.class);
    }

    public static RuleDependencyDTOBuilder aRuleDependencyDTO() {
        return new RuleDependencyDTOBuilder(null);
    }

    public static RuleDependencyDTOBuilder aRuleDependencyDTO(RuleDependencyDTO item) {
        return new RuleDependencyDTOBuilder(item);
    }


    /**
     * Unlike RuleDTOBuilder.mergeFrom, there is no null guard: entry and its dependency type must
     * be non-null, because getDependencyType().name() is called directly. A null getRule() is
     * tolerated, since RuleDTOBuilder.mergeFrom returns early on a null entry.
     */
    public RuleDependencyDTOBuilder mergeFrom(RuleDependencyImpl entry,
                    FieldFilter<?, ?> filter
                    ) throws ServiceException {

        mergeAttributesFrom(entry);
        withRuleItemListEntry(
                        RuleDTOBuilder
                        .aRuleDTO()
                        .mergeFrom(entry.getRule(), filter)
                        );

        return this;
    }

    /**
     * Builds with Validators.none() so the nested rule is never rejected. If a ValidatorException
     * is caught anyway, the DTO's rule stays unset.
     */
    private void withRuleItemListEntry(RuleDTOBuilder builder) {

        try {
            withRuleItemListEntry(
                            builder.build(Validators.none(), false)
                            );
        } catch (ValidatorException e) {
            /*
             * Shouldn't ever get here since there's no validation -- only a
             * forced setting the the validation field.  But let's not choke
             * on it.
             */
        }

    }

    /**
     * A null built rule leaves any rule already on the DTO in place.
     */
    private void withRuleItemListEntry(RuleItemListEntryImpl rule) {
        if(rule != null) {
            item.setRule(rule);
        }
    }

    /**
     * Stores the enum constant's name() as a string.
     */
    private void mergeAttributesFrom(RuleDependencyImpl entry) {
        withDependencyType(entry.getDependencyType().name());
    }

    private void withDependencyType(String name) {
        if (name != null) {
            item.setDependencyType(name);
        }
    }

    /**
     * This no-argument form, which RuleDTOBuilder uses for each dependency, returns the item as
     * accumulated with no validator applied.
     */
    @Override
    public RuleDependencyDTO build() {
        isValid(item);
        return item;
    }

    private boolean isValid(RuleDependencyDTO item) {
        return true;
    }

    /**
     * Mirrors RuleDTOBuilder's mappers: the first builds a fresh DTO, the second writes onto a
     * supplied destination. Both build with the caller's validator and wrap failures in
     * MappingException.
     */
    @Override
    public void configureMapping(DataMapper mapper) {
        mapper.configure(RuleDependencyImpl.class, RuleDependencyDTO.class, new IMapper<RuleDependencyImpl, RuleDependencyDTO>() {
            @Override
            public RuleDependencyDTO map(RuleDependencyImpl source, Class<RuleDependencyDTO> destinationClass, Validator<RuleDependencyDTO> validator, FieldFilter<RuleDependencyImpl, RuleDependencyDTO> filter) throws ValidatorException {
                try {
                    return aRuleDependencyDTO().mergeFrom(source, filter).build(validator, true);
                }
                catch (ServiceException|ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }

            @Override
            public RuleDependencyDTO map(RuleDependencyImpl source, RuleDependencyDTO destination, PreValidator<RuleDependencyImpl, RuleDependencyDTO> preValidator, Validator<RuleDependencyDTO> validator, FieldFilter<RuleDependencyImpl, RuleDependencyDTO> filter) throws ValidatorException {
                try {
                    return aRuleDependencyDTO(destination).mergeFrom(source, filter).build(validator, true);
                }
                catch (ServiceException|ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }
}
