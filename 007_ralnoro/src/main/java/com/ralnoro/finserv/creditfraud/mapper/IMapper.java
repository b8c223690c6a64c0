/*
 * The contract for converting one source type to one destination type, either by creating the
 * destination from its class or by filling a given instance.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.creditfraud.mapper.builder.Validator;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;

public interface IMapper<S, D>
{    
    /**
     * DataMapper's shorter overloads pass a null validator and filter, so implementations must
     * accept nulls.
     */
    public D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException;
    public D map(S source, D destination, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException;
}
