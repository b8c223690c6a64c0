/*
 * Base for field filters that hold a set of field names given at construction. ExcludeFilter and
 * IncludeFilter decide whether one field name should be dropped. JacksonFilter serializes a whole
 * object to JSON with Jackson. It applies an include or exclude property filter chosen by the
 * value of the object class's JsonFilter annotation.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonFilter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;

@SuppressWarnings("unchecked")
public abstract class FieldFilter<S,D>
{
    /**
     * Built once in the constructor. Duplicate names collapse, and null varargs give an empty set.
     */
    private Set<String> fields; 
    
    public static class ExcludeFilter extends FieldFilter<String, Boolean>
    {

        public ExcludeFilter(String... fields)
        {
            super(fields);
        }
        
        @Override
        public Boolean filterOut(String field) throws IOException
        {
            // true means drop: new ExcludeFilter("id").filterOut("id") is true, and "name" gives
            // false.
            return super.contains(field);
        }
        
    }
    
    public static class IncludeFilter extends FieldFilter<String, Boolean>
    {

        public IncludeFilter(String... fields)
        {
            super(fields);
        }
        
        @Override
        public Boolean filterOut(String field) throws IOException
        {
            // The inverse rule: with IncludeFilter("id"), "name" gives true (dropped) and "id"
            // gives false.
            return !super.contains(field);
        }
    }

    public static class JacksonFilter<S> extends FieldFilter<S, String>
    {
        private final ObjectMapper mapper;
        
        public JacksonFilter(ObjectMapper mapper, String... fields)
        {
            super(fields);
            this.mapper = mapper;
        }
        
        @Override
        public String filterOut(S obj) throws IOException
        {
            FilterProvider provider = getFilterProvider(obj);
            ObjectWriter writer = null;
            // provider is null when the object's class has no JsonFilter annotation, so a plain
            // writer serializes every property.
            if(provider != null)
            {
                writer = mapper.writer(provider);
            } else {
                writer = mapper.writer();
            }
    
            return writer.writeValueAsString(obj);
        }
        
        private FilterProvider getFilterProvider(S obj) 
        {
            SimpleFilterProvider ret = null;
            
            JsonFilter filterAnon = obj.getClass().getAnnotation(JsonFilter.class);
            
            SimpleBeanPropertyFilter filter = null;
            if(filterAnon != null && filterAnon.value() != null)
            {
                // Only the ids "includeFields" and "excludeFields" choose a filter, and only when
                // field names were given. Any other id, or an empty set, falls through to the
                // default below.
                if(filterAnon.value().equals("includeFields")) {
                    if(!fields().isEmpty()) {
                        filter = SimpleBeanPropertyFilter.filterOutAllExcept(fields());
                    }
                }
                else if(filterAnon.value().equals("excludeFields")) {
                    if(!fields().isEmpty()) {
                        filter = SimpleBeanPropertyFilter.serializeAllExcept(fields());
                    }
                }
                if(filter == null) {
                    // Called with no names, serializeAllExcept keeps every property. This ensures
                    // the annotated filter id always has a filter registered in the provider.
                    filter = SimpleBeanPropertyFilter.serializeAllExcept();
                }
            }
            
            if(filter != null) {
                ret = new SimpleFilterProvider();
                // filter is only set inside the annotation branch, so filterAnon is non-null here.
                ret.addFilter(filterAnon.value(), filter);
            }
            
            return ret;
        }
    }

    public FieldFilter(String ... fields)
    {
        this.fields = fields != null ? new HashSet<String>(Arrays.asList(fields)) : new HashSet<String>();
    }
    
    public abstract D filterOut(S obj) throws IOException;

    protected Set<String> fields()
    {
        // A read-only view, so subclasses cannot change the set given at construction.
        return Collections.unmodifiableSet(fields);
    }

    protected  boolean contains(String field)
    {
        return fields.contains(field);
    }
}
