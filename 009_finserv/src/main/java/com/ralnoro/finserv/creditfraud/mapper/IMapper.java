package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.creditfraud.mapper.builder.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.builder.Validator;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;

/**
 * An interface for mapping operation.
 */
public interface IMapper<S, D> {

	/**
	 * A mapping function usage for the mapping operation. However, in destination instance level,
	 * there is entity instance that should be reused when available.
     *
	 * @param source
	 * @param destinationClass
	 * @param validator
	 * @param filter
	 * @return A filled destination instance
	 * @throws ValidatorException
	 */
	public D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> filter) throws ValidatorException;

	/**
	 * A mapping function usage for the mapping operation. In destination instance level,
	 * there is entity instance that should be reused when available.
     *
	 * @param source
	 * @param destination
	 * @param preValidator
	 * @param validator
	 * @param filter
	 * @return A filled destination instance
	 * @throws ValidatorException
	 */
	public D map(S source, D destination, PreValidator<S, D> preValidator, Validator<D> validator, FieldFilter<S, D> filter) throws ValidatorException;
}
