/*
 * Dispatches object conversions to an IMapper chosen by the exact pair of source and destination
 * classes. The constructor lets each builder register its mappings through the public configure
 * methods, which store mappers keyed by TypePair. Both map overloads resolve classes through
 * AspectUtils.getActualClass before the lookup. mapAll applies the same mapping to each element in
 * iteration order.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.common.util.AspectUtils;
import com.ralnoro.finserv.creditfraud.mapper.builder.Builder;
import com.ralnoro.finserv.creditfraud.mapper.builder.BusinessUnitBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.JSONBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.MultiOrgBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.PrivilegeDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RoleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.TransactionTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.UserDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.Validator;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DataMapper
{
    private static final Logger         trace           = Logger.getLogger(DataMapper.class);

    /**
     * Keyed by exact class pair, with no fallback to a superclass or interface. Registering the
     * same pair again replaces the earlier mapper.
     */
    private Map<TypePair<?, ?>, IMapper<?, ?>> mappers        = new ConcurrentHashMap<TypePair<?, ?>, IMapper<?, ?>>();

    public DataMapper() 
    {
        configure(JSONBuilder.aJSONString(), RuleBuilder.aRule(), RuleDTOBuilder.aRuleDTO(), MultiOrgBuilder.aMultiOrg(), BusinessUnitBuilder.aBusinessUnit(), 
                RuleTypeBuilder.aRuleType(), TransactionTypeBuilder.aTransactionType(), UserDTOBuilder.aUserDTO(), RoleDTOBuilder.aRoleDTO(), PrivilegeDTOBuilder.aPrivilegeDTO());
    }


    private void configure(Builder<?> ... builders)
    {
        for(Builder<?> builder : builders)
        {
            // Each builder calls back into configure on this instance. This runs inside the
            // constructor, so all mappings exist before the DataMapper is handed out.
            builder.configureMapping(this);
        }
    }

    public <S, D> void configure( Class<S> sourceType, Class<D> destinationType, Class<? extends IMapper<S, D>> mapperClass )
    {
        try 
        {
            // newInstance needs an accessible no-argument constructor. If it fails, the error is
            // only logged and the pair stays unregistered, so a later map call for it hits a null
            // mapper.
            configure(sourceType, destinationType, mapperClass.newInstance());
        } 
        catch (InstantiationException | IllegalAccessException e) 
        {
            trace.error(e.getLocalizedMessage(), e);
        }
    }

    public <S, D> void configure( Class<S> sourceType, Class<D> destinationType, IMapper<S, D> mapper )
    {
        mappers.put(new TypePair<S, D>(sourceType, destinationType),mapper);
    }

    public <S, D> D map(S source, Class<D> destinationClass) throws ValidatorException
    {
        return map(source, destinationClass, (Validator<D>)null, (FieldFilter<S, D>)null);
    }

    public <S, D> D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException
    {
        Class<?> sourceClass = AspectUtils.getActualClass(source);
        @SuppressWarnings("unchecked")
        IMapper<S, D> mapper = (IMapper<S, D>)mappers.get(new TypePair<>(sourceClass, destinationClass));
        // If no mapper is registered for the pair, mapper is null and this line throws
        // NullPointerException.
        return mapper.map(source, destinationClass, validator, fieldsFilter);
    }

    /**
     * Returns a new ArrayList in source iteration order. The first ValidatorException aborts the
     * loop, and the elements mapped so far are not returned.
     */
    public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass, Validator<D> validator, 
            FieldFilter<S, D> fieldsFilter) throws ValidatorException
    {
        Collection<D> ret = new ArrayList<D>();
        for (S s : sources) 
        {
            ret.add(map(s, destinationClass, validator, fieldsFilter));
        }
        return ret;
    }

    public <S, D> D map(S source, D destination) throws ValidatorException 
    {
        return map(source, destination, (Validator<D>) null);
    }

    public <S, D> D map(S source, D destination, Validator<D> validator) throws ValidatorException 
    {
        Class<? extends Object> sourceClass = AspectUtils.getActualClass(source);
        // The destination's runtime class is resolved too, so the key pairs the two actual
        // classes. No field filter is passed on this path.
        Class<? extends Object> destinationClass = AspectUtils.getActualClass(destination);
        @SuppressWarnings("unchecked")
        IMapper<S, D> mapper = (IMapper<S, D>)mappers.get(new TypePair<>(sourceClass, destinationClass));
        return mapper.map(source, destination, validator, null);
    }

}
