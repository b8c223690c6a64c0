/*
 * Contract for a converter from S to D that either creates the destination or fills one it is
 * given, applying optional validation and field filtering.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

/**
 * Mapper interface
 */
public interface IMapper<S, D> {

        /**
         * Creates a new D of the given class from source.
         */
        D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException;

        /**
         * Fills the given destination from source. The preValidator receives both objects.
         */
        D map(S source, D destination, PreValidator<S, D> preValidator, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException;

}
