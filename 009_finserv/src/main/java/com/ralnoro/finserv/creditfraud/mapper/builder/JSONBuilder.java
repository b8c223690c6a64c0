/*
 * Registers a mapping from a rule item list entry to a String, where the String comes from the
 * field filter given to the call rather than from the builder itself. Both mapping variants run
 * the same merge followed by build(validator, true), and both wrap any IOException in a
 * MappingException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

import java.io.IOException;

/**
 * A builder class of {@link String} which is JSON data.
 *
 */
public class JSONBuilder extends Builder<String>  {

	private JSONBuilder(String item) { super(item, String.class); }
	
	/** This method for configuring the mapper*/
	public void configureMapping(DataMapper mapper) {
		mapper.configure(RuleItemListEntryImpl.class, String.class, new IMapper<RuleItemListEntryImpl, String>() {

			@Override
			public String map(RuleItemListEntryImpl source, Class<String> destinationClass, Validator<String> validator, FieldFilter<RuleItemListEntryImpl, String> filter) throws ValidatorException {
				try { return aJSONString().mergeFrom(source, filter).build(validator, true); } catch(IOException e) { throw new MappingException(e.getLocalizedMessage(), e); }
			}

			@Override
			public String map(RuleItemListEntryImpl source, String destination, PreValidator<RuleItemListEntryImpl, String> preValidator, Validator<String> validator, FieldFilter<RuleItemListEntryImpl, String> filter) throws ValidatorException {
				// This variant starts from the caller's destination string, so without a filter
				// that string passes through unchanged. The pre-validator is not used.
				try { return aJSONString(destination).mergeFrom(source, filter).build(validator, true); } catch(IOException e) { throw new MappingException(e.getLocalizedMessage(), e); }
			}
		});
	}

	public JSONBuilder mergeFrom(RuleItemListEntryImpl source, FieldFilter<RuleItemListEntryImpl, String> filter) throws IOException {
		// With no filter the item stays as it was: null for a fresh builder, or the destination
		// string it was created with.
		if(filter != null) {
			item = filter.filterOut(source);
		}
		return this;
	}
	
	public static JSONBuilder aJSONString() { return aJSONString(null); }
	private static JSONBuilder aJSONString(String item) { return new JSONBuilder(item); }
}
