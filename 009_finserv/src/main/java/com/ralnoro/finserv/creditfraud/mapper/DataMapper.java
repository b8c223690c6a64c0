/*
 * Keeps a registry of mappers keyed by a pair of source and destination classes, and sends each
 * map call to the mapper registered for the classes involved. The constructor passes itself to a
 * fixed set of builders, and each builder calls back into configure to register its own pairs, so
 * the registry is filled before any map call. Each lookup builds a fresh TypePair, so a hit
 * depends on TypePair's equality matching pairs of the same two classes. Collection mapping
 * repeats the single-object path for each element.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.common.util.AspectUtils;
import com.ralnoro.finserv.creditfraud.mapper.builder.Builder;
import com.ralnoro.finserv.creditfraud.mapper.builder.BusinessUnitBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.JSONBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.MultiOrgBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.builder.PrivilegeDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RoleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.TransactionTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.UserDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.Validator;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.builder.Validators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Proudly data mapper class. The primary functional of this class is delivering the mapper of your need.
 *
 */
public class DataMapper {

	/**
	 * Used only to log a mapper class that could not be instantiated.
	 */
	private static final Logger trace = Logger.getLogger(DataMapper.class);

	/**
	 * Holds one mapper per source and destination pair, and putting the same pair again replaces
	 * the earlier mapper. ConcurrentHashMap rejects null values, so registering a null mapper
	 * throws NullPointerException.
	 */
	private Map<TypePair<?, ?>, IMapper<?, ?>> mappers = new ConcurrentHashMap<>();

	public DataMapper()
	{
		super();

		/** Configure default mappers and this instance as a factory */
		configure(

				JSONBuilder.aJSONString(),
				RuleBuilder.aRule(),
				RuleDTOBuilder.aRuleDTO(),
				MultiOrgBuilder.aMultiOrg(),
				BusinessUnitBuilder.aBusinessUnit(),
				RuleTypeBuilder.aRuleType(),
				TransactionTypeBuilder.aTransactionType(),
				UserDTOBuilder.aUserDTO(),
				RoleDTOBuilder.aRoleDTO(),
				PrivilegeDTOBuilder.aPrivilegeDTO()

		);
	}

	@SuppressWarnings("rawtypes")
	private void configure(Builder<?>... builders) {
		// The raw type lets builders of different item types share one loop. Each builder
		// registers itself through the public configure overloads.
		for (Builder builder : builders) {
			builder.configureMapping(this);
		}
	}

	public <S, D> void configure(Class<S> sourceType, Class<D> destinationType, Class<? extends IMapper<S, D>> mapperClass) {
		// This needs an accessible no-argument constructor. When reflection fails, the error is
		// logged and swallowed, so the pair stays unregistered and the caller is not told.
		try {
			configure(sourceType, destinationType, mapperClass.newInstance());
		} catch(InstantiationException | IllegalAccessException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}

	public <S, D> void configure(Class<S> sourceType, Class<D> destinationType, IMapper<S, D> mapper) {
		mappers.put(new TypePair<>(sourceType, destinationType), mapper);
	}

	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass) throws ValidatorException
	{
		return mapAll(sources, destinationClass, (Validator<D>)null, (FieldFilter<S, D>)null);
	}

	public <S, D> D map(S source, Class<D> destinationClass) throws ValidatorException
	{
		return map(source, destinationClass, (Validator<D>)null, (FieldFilter<S, D>)null);
	}

	public <S, D> D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException
	{
		// The key uses the class that AspectUtils.getActualClass reports for the source at run
		// time, not the static type S. The pair must have been registered with exactly that class.
		@SuppressWarnings("unchecked")
		Class<S> sourceClass = (Class<S>) AspectUtils.getActualClass(source);

		@SuppressWarnings("unchecked")
		IMapper<S, D> mapper = (IMapper<S, D>) mappers.get(new TypePair<>(sourceClass, destinationClass));

		// If no mapper is registered for the pair, get returns null and this call throws
		// NullPointerException.
		return mapper.map(source, destinationClass, validator, fieldsFilter);
	}

	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException
	{
		// Results keep the order of the source iteration. An empty input gives an empty list, and
		// a ValidatorException on any element ends the loop and drops the results built so far.
		Collection<D> ret = new ArrayList<>();
		for(S s : sources) {
			ret.add(map(s, destinationClass, validator, fieldsFilter));
		}
		return ret;
	}

	/**
	 *
	 * @param source
	 * @param destination
	 * @return
	 * @throws ValidatorException
	 */

	public <S, D> D map(S source, D destination) throws ValidatorException
	{
		return map(source, destination, (Validator<D>)null);
	}

	public <S, D> D map(S source, D destination, Validator<D> validator) throws ValidatorException
	{
		Class<? extends Object> sourceClass = AspectUtils.getActualClass(source);
		// Both classes come from the instances, so the destination object's class must match the
		// destination class the mapper was registered with.
		Class<? extends Object> destinationClass = AspectUtils.getActualClass(destination);
		IMapper<S, D> mapper = (IMapper<S, D>) mappers.get(new TypePair<>(sourceClass, destinationClass));
		// This path passes no pre-validator and no field filter.
		return mapper.map(source, destination, null, validator, null);
	}

	public <S, D> D map(S source, D destination, PreValidator<S, D> preValidator) throws ValidatorException
	{
		Class<? extends Object> sourceClass = AspectUtils.getActualClass(source);
		Class<? extends Object> destinationClass = AspectUtils.getActualClass(destination);
		IMapper<S, D> mapper = (IMapper<S, D>) mappers.get(new TypePair<>(sourceClass, destinationClass));
		// Here the validator slot gets Validators.none() rather than null, along with the caller's
		// pre-validator and no filter.
		return mapper.map(source, destination, preValidator, Validators.none(), null);
	}
}
