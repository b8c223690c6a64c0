/*
 * Turns an object into a JSON string, or into whatever string a supplied FieldFilter produces. It
 * registers three such conversions with DataMapper: from any Object, from RuleItemListEntryImpl
 * and from UserDTO. Each map call creates a builder, stores the filter's output as the item
 * through mergeFrom, and returns it through Builder's two-argument build with the caller's
 * validator. An IOException from filtering is rethrown as MappingException. Only the
 * RuleItemListEntryImpl and UserDTO mappings accept an existing destination string.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.dto.UserDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONBuilder extends Builder<String> {

	/**
	 * Read only by mergeFrom(Object, ...) when it creates its own ObjectMapper. The mappings below
	 * start from aJSONString(), which leaves this flag false.
	 */
	private boolean prettyPrinter = false;

	private JSONBuilder(String item) {
		super(item, String.class);
	}
	public JSONBuilder withPrettyPrinter() {
		this.prettyPrinter = true;
		return this;
	}
	@Override
	public void configureMapping(DataMapper mapper) {

		// For a general Object, mapping into an existing string is refused with
		// UnsupportedOperationException.
		mapper.configure(Object.class, String.class, new IMapper<Object, String>() {

			@Override
			public String map(Object source, Class<String> destinationClass, Validator<String> validator, FieldFilter<Object, String> filter) throws ValidatorException {
				try {
					return aJSONString().mergeFrom(source, filter).build(validator, true);
				} catch (IOException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

			@Override
			public String map(Object source, String destination, PreValidator<Object, String> preValidator, Validator<String> validator, FieldFilter<Object, String> filter) throws ValidatorException {
				throw new UnsupportedOperationException("invalid for source:"+source+" destination:"+destination);
			}

		});

		mapper.configure(RuleItemListEntryImpl.class, String.class, new IMapper<RuleItemListEntryImpl, String>() {

			@Override
			public String map(RuleItemListEntryImpl source, Class<String> destinationClass, Validator<String> validator, FieldFilter<RuleItemListEntryImpl, String> filter) throws ValidatorException {
				try {
					// The source and filter here have RuleItemListEntryImpl types, so Java selects
					// the matching mergeFrom overload rather than the Object one. A
					// FieldFilter<RuleItemListEntryImpl, String> is not a FieldFilter<Object,
					// String>.
					return aJSONString().mergeFrom(source, filter).build(validator, true);
				} catch (IOException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

			@Override
			public String map(RuleItemListEntryImpl source, String destination, PreValidator<RuleItemListEntryImpl, String> preValidator, Validator<String> validator, FieldFilter<RuleItemListEntryImpl, String> filter) throws ValidatorException {
				try {
					return aJSONString(destination).mergeFrom(source, filter).build(validator, true);
				} catch (IOException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

		});

		mapper.configure(UserDTO.class, String.class, new IMapper<UserDTO, String>() {

			@Override
			public String map(UserDTO source, Class<String> destinationClass, Validator<String> validator, FieldFilter<UserDTO, String> filter) throws ValidatorException {
				try {
					return aJSONString().mergeFrom(source, filter).build(validator, true);
				} catch (IOException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}


			@Override
			public String map(UserDTO source, String destination, PreValidator<UserDTO, String> preValidator, Validator<String> validator, FieldFilter<UserDTO, String> filter) throws ValidatorException {
				try {
					return aJSONString(destination).mergeFrom(source, filter).build(validator, true);
				} catch (IOException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}
			
		});

	}

	/**
	 * With a null filter, the item is left as it was: the destination string in the second map
	 * method, or the instance the base constructor created in the first. No Jackson serialization
	 * takes place in this overload or the UserDTO one.
	 */
	public JSONBuilder mergeFrom(RuleItemListEntryImpl source, FieldFilter<RuleItemListEntryImpl, String> filter) throws IOException {
		if (filter != null) {
			this.item = filter.filterOut(source);
		}
		return this;
	}

	public JSONBuilder mergeFrom(UserDTO source, FieldFilter<UserDTO, String> filter) throws IOException {
		if (filter != null) {
			this.item = filter.filterOut(source);
		}
		return this;
	}

	/**
	 * A null filter is replaced with a Jackson-backed filter over a new ObjectMapper, with a null
	 * field list passed to it. Output is indented only when withPrettyPrinter was called. A
	 * caller-supplied filter alone decides the output.
	 */
	public JSONBuilder mergeFrom(Object source, FieldFilter<Object, String> filter) throws IOException {
		if (filter == null) {
			ObjectMapper mapper = new ObjectMapper();
			if (this.prettyPrinter) {
				mapper.enable(SerializationFeature.INDENT_OUTPUT);
			}
			filter = new FieldFilter.JacksonFilter<>(mapper, (String[]) null);
		}
		this.item = filter.filterOut(source);
		return this;
	}


	/**
	 * Starts from a null item, so the base Builder creates the initial String by reflection. The
	 * overload that takes an existing string is private and used only by the mappings.
	 */
	public static JSONBuilder aJSONString() {
		return aJSONString(null);
	}

	private static JSONBuilder aJSONString(String item) {
		return new JSONBuilder(item);
	}

}
