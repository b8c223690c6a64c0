/*
 * Looks up and runs converters between object types, using a registry of IMapper instances keyed
 * by source class and destination class. The constructor asks each listed Builder to register its
 * own mappings through the public configure methods. Each map call resolves a mapper from the
 * runtime classes of its arguments and hands it the optional validator, pre-validator and field
 * filter. The mapAll variants map each element in order and can then narrow the list with a
 * QueryFilter. A pair with no registered mapper raises MappingException, except that String
 * destinations fall back to an Object-to-String entry.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.model.domain.filters.DefaultFilter;
import com.ralnoro.finserv.common.model.domain.filters.QueryFilter;
import com.ralnoro.finserv.common.util.AspectUtils;
import com.ralnoro.finserv.creditfraud.mapper.builder.Builder;
import com.ralnoro.finserv.creditfraud.mapper.builder.BusinessUnitBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.BusinessUnitDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.JSONBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.LogEventDTOsBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.MultiOrgBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.PrivilegeDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RoleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleDependencyDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.RuleTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.TransactionTypeBuilder;
import com.ralnoro.finserv.creditfraud.mapper.builder.UserDTOBuilder;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DataMapper {

	private static final Logger trace = Logger.getLogger(DataMapper.class);
	/**
	 * Registry filled during construction and read on every map call. A ConcurrentHashMap allows
	 * configure calls to run alongside lookups, and a second registration for the same class pair
	 * replaces the first.
	 */
	private Map<TypePair<?, ?>, IMapper<?, ?>> mappers = new ConcurrentHashMap<TypePair<?, ?>, IMapper<?, ?>>();

	/**
	 * Each builder registers its pairs by calling back into configure, so a converter becomes
	 * reachable only once its builder is listed here.
	 */
	public DataMapper() {

		// Register new Builders here
		configure(JSONBuilder.aJSONString(), 
						RuleBuilder.aRule(),
						RuleDTOBuilder.aRuleDTO(), 
						MultiOrgBuilder.aMultiOrg(), 
						BusinessUnitBuilder.aBusinessUnit(),
						RuleTypeBuilder.aRuleType(),
                        TransactionTypeBuilder.aTransactionType(),
						UserDTOBuilder.aUserDTO(),
						RoleDTOBuilder.aRoleDTO(),
						PrivilegeDTOBuilder.aPrivilegeDTO(),
						BusinessUnitDTOBuilder.aBusinessUnitDTO(),
                        RuleDependencyDTOBuilder.aRuleDependencyDTO(),
                        LogEventDTOsBuilder.aLogEventDTOsBuilder());
	}

	/**
	 * Registration happens in argument order, so a later builder that registers the same pair as
	 * an earlier one wins.
	 */
	private void configure(Builder<?>... builders) {
		for (Builder<?> builder : builders) {
			builder.configureMapping(this);
		}
	}

	/**
	 * Creates the mapper through its no-argument constructor. If that fails, the error is only
	 * logged and no entry is stored, so the first lookup for this pair then throws
	 * MappingException.
	 */
	public <S, D> void configure(Class<S> sourceType, Class<D> destinationType, Class<? extends IMapper<S, D>> mapperClass) {
		try {
			configure(sourceType, destinationType, mapperClass.newInstance());
		} catch (InstantiationException | IllegalAccessException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}

	public <S, D> void configure(Class<S> sourceType, Class<D> destinationType, IMapper<S, D> mapper) {
		mappers.put(new TypePair<Class<S>, Class<D>>(sourceType, destinationType), mapper);
	}

	/**
	 * Same as the full overload with no validator and no field filter. A null or empty
	 * filteredQuery skips filtering.
	 */
	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass, String filteredQuery) throws ValidatorException {
		return mapAll(sources, destinationClass, (Validator<D>) null, (FieldFilter<S, D>) null, filteredQuery);
	}
	
	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass) throws ValidatorException {
		return mapAll(sources, destinationClass, (Validator<D>) null, (FieldFilter<S, D>) null, (QueryFilter<D>) null);
	}
	
	/**
	 * Resolves the mapper from the source's runtime class and the requested destination class,
	 * with no validation or field filtering.
	 */
	public <S, D> D map(S source, Class<D> destinationClass) throws ValidatorException {
		return map(source, destinationClass, (Validator<D>) null, (FieldFilter<S, D>) null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <S, D> D map(S source, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter) throws ValidatorException {
		if (source == null) return null; // nothing found: callers answer 404
		// The registry key uses the class returned by AspectUtils.getActualClass, so the
		// registered source class must equal that class exactly, because subclasses are not
		// matched.
		Class<?> sourceClass = AspectUtils.getActualClass(source);
		IMapper mapper = getMapper(sourceClass, destinationClass);
		return (D) mapper.map(source, destinationClass, validator, fieldsFilter);
	}

	/**
	 * Produces one element per source in iteration order, including null for null sources. The
	 * query string, when not empty, is applied afterwards to the mapped destination objects
	 * through a DefaultFilter built for destinationClass.
	 */
	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter, String filteredQuery) throws ValidatorException {
		Collection<D> ret = new ArrayList<D>();
		for(S s : sources) {
			ret.add(map(s, destinationClass, validator, fieldsFilter));
		}
		if(!StringUtils.isEmpty(filteredQuery)){
			QueryFilter<D> queryFilter = new DefaultFilter<D>(filteredQuery, destinationClass);
			ret = queryFilter.apply(ret);
		}
		return ret;
	}
	
	/**
	 * Same as the string variant, but takes a ready-built QueryFilter, and null means no
	 * filtering.
	 */
	public <S, D> Collection<D> mapAll(Collection<S> sources, Class<D> destinationClass, Validator<D> validator, FieldFilter<S, D> fieldsFilter, QueryFilter<D> queryFilter) throws ValidatorException {
		Collection<D> ret = new ArrayList<D>();
		for(S s : sources) {
			ret.add(map(s, destinationClass, validator, fieldsFilter));
		}
		if(queryFilter != null){
			ret = queryFilter.apply(ret);
		}
		return ret;
	}
		
	public <S, D> D map(S source, D destination) throws ValidatorException {
		 return map(source, destination, (Validator<D>) null);
	}

	/**
	 * The destination instance is passed to the mapper to fill, and both keys come from the
	 * runtime classes of the two arguments. Null is passed for both the pre-validator and the
	 * field filter.
	 */
	public <S, D> D map(S source, D destination, Validator<D> validator) throws ValidatorException {
		@SuppressWarnings("unchecked")
		Class<? extends Object> sourceClass = AspectUtils.getActualClass(source);
		@SuppressWarnings("unchecked")
		Class<? extends Object> destinationClass = AspectUtils.getActualClass(destination);
		
		IMapper<S, D> mapper = getMapper(sourceClass, destinationClass);
		return mapper.map(source, destination, null, validator, null);
	}

	public <S, D> D map(S source, D destination, PreValidator<S, D> preValidator) throws ValidatorException {
		@SuppressWarnings("unchecked")
		Class<? extends Object> sourceClass = AspectUtils.getActualClass(source);
		@SuppressWarnings("unchecked")
		Class<? extends Object> destinationClass = AspectUtils.getActualClass(destination);
	
		IMapper<S, D> mapper = getMapper(sourceClass, destinationClass);
		// Unlike the Validator overload, this one passes Validators.none() rather than null as the
		// validator.
		return mapper.map(source, destination, preValidator, Validators.<D>none(), null);
	}

	/**
	 * Resolution order: exact source/destination pair first, then, only for String destinations,
	 * the Object-to-String pair. For example, a Rule going to String with no Rule/String entry
	 * uses the Object/String mapper.
	 */
	private <S, D> IMapper<S, D> getMapper(Class<? extends Object> sourceClass, Class<? extends Object> destinationClass) {
		
		@SuppressWarnings("unchecked")
		IMapper<S, D> mapper = (IMapper<S, D>) mappers.get(new TypePair<Class<?>, Class<?>>(sourceClass, destinationClass));

		// Any source type may fall back to a generic Object -> String mapping
		if (mapper == null && destinationClass == String.class) { 
			@SuppressWarnings("unchecked")
			IMapper<S, D> result = (IMapper<S, D>) mappers.get(new TypePair<Class<?>, Class<?>>(Object.class, destinationClass));
			mapper = result;
		}

		// Reached for any other missing pair, so an unregistered combination fails at call time
		// rather than at construction.
		if (mapper == null) throw new MappingException("Missing Mapping for :" + sourceClass + " & " + destinationClass);

		return mapper;
	}

}
