/*
 * Registers with a DataMapper a mapping from RuleItemListEntryImpl to String that runs the entry
 * through a FieldFilter and returns the filter's string. Each mapping call makes a new builder,
 * merges the entry, and builds with the caller's validator in verbose mode, so a rejecting
 * validator yields null. An IOException from filtering is rethrown as MappingException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

import java.io.IOException;

/**
 * Builds a JSON string from a rule item list entry through a {@link FieldFilter}.
 */
public class JSONBuilder extends Builder<String> {

private JSONBuilder(String item) {
        super(item, String.class);
    }

    @Override
    public void configureMapping(DataMapper dataMapper) {
        dataMapper.configure(RuleItemListEntryImpl.class, String.class, new IMapper<RuleItemListEntryImpl, String>() {
            @Override
            public String map(RuleItemListEntryImpl source, Class<String> destinationClass,
                    Validator<String> validator, FieldFilter<RuleItemListEntryImpl, String> filter)
                    throws ValidatorException {
                try {
                    // Starts from a newly created string item, so without a filter the result is
                    // that item rather than anything taken from the source.
                    return aJSONString().mergeFrom(source, filter).build(validator, true);
                } catch (IOException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
            
            @Override
            public String map(RuleItemListEntryImpl source, String destination, Validator<String> validator,
                    FieldFilter<RuleItemListEntryImpl, String> filter) throws ValidatorException {
                try {
                    // Seeds the builder with the given destination; a non-null filter replaces it
                    // outright, since a String cannot be merged into.
                    return aJSONString(destination).mergeFrom(source, filter).build(validator, true);
                } catch (IOException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });

    }

    public JSONBuilder mergeFrom(RuleItemListEntryImpl source, FieldFilter<RuleItemListEntryImpl, String> filter) throws IOException {
        // A null filter leaves the current item unchanged; otherwise the filter's output
        // overwrites it completely.
        if (filter != null) {
            item = filter.filterOut(source);
        }
        return this;
    }

    public static JSONBuilder aJSONString() {
        return aJSONString(null);
    }

    private static JSONBuilder aJSONString(String item) {
        return new JSONBuilder(item);
    }
}
