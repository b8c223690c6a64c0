/*
 * Turns a list of field names into yes/no answers about which properties to keep, and, in
 * JacksonFilter, into a Jackson filter that decides which properties reach the JSON output. The
 * constructor splits its arguments into an include set and an exclude set, where an entry written
 * as not(name) goes to the exclude set. Any entry containing a dot switches to path-aware
 * filtering. The nested subclasses answer membership queries differently: include-style subclasses
 * answer true when a name is listed, and exclude-style subclasses answer the reverse.
 * JacksonFilter builds a FilterProvider once, either at construction or from the first object it
 * serializes, and keeps it for later calls.
 */
package com.ralnoro.finserv.creditfraud.mapper;

import com.ralnoro.finserv.common.util.AspectUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

public abstract class FieldFilter<S, D> {

    /**
     * Names to keep, in insertion order, with duplicates collapsed by the set.
     */
    private final Set<String> fields = new LinkedHashSet<String>();
    /**
     * Names taken from not(...) entries.
     */
    private final Set<String> excludeFields = new LinkedHashSet<String>();
    /**
     * Becomes true once any argument, including a not(...) entry, contains a dot. It selects
     * DeepFieldFilter over the flat Jackson filters.
     */
    private boolean anyNestedField = false;

    /**
     * Include filter with its type parameters fixed to String and Object.
     */
    public static class DefaultIncludeAttributeFilter extends IncludeAttributeFilter<String, Object> {

        public DefaultIncludeAttributeFilter(String... fields) {
                super(fields);
        }

    }

    public static class IncludeAttributeFilter<S, D> extends FieldFilter<S, D> {

        public IncludeAttributeFilter(String... fields) {
                super(fields);
        }

        /**
         * Returns null for every input, so this class is used only through exists and existsAny.
         */
        @Override
        public D filterOut(S field) throws IOException {
                return null;
        }

        @Override
        public boolean exists(String field) {
                return super.containsAny(field);
        }

        @Override
        public boolean existsAny(String... fields) {
                return super.containsAny(fields);
        }

    }

    /**
     * The constructor arguments are names to drop. filterOut answers true for a listed name, and
     * exists answers true for any name not listed.
     */
    public static class ExcludeFilter extends FieldFilter<String, Boolean> {

        public ExcludeFilter(String... fields) {
                super(fields);
        }

        @Override
        public Boolean filterOut(String field) throws IOException {
                return super.contains(field);
        }

        @Override
        public boolean existsAny(String... fields) {
                return !super.containsAny(fields);
        }

        @Override
        public boolean exists(String field) {
                return !super.containsAny(field);
        }

    }

    /**
     * The arguments are names to keep, so filterOut answers true for any name that is not listed.
     */
    public static class IncludeFilter extends FieldFilter<String, Boolean> {

        public IncludeFilter(String... fields) {
                super(fields);
        }

        @Override
        public Boolean filterOut(String field) throws IOException {
                return !super.contains(field);
        }

        @Override
        public boolean existsAny(String... fields) {
                return super.containsAny(fields);
        }

        @Override
        public boolean exists(String field) {
                return super.containsAny(field);
        }
    }

    /**
     * Serializes objects to JSON strings, with property selection driven by the include and
     * exclude sets.
     */
    public static class JacksonFilter<S> extends FieldFilter<S, String> {

        private final ObjectMapper mapper;
        /**
         * Null until a provider is built. Once set, it is reused for every later filterOut call,
         * whatever the class of the object passed then.
         */
        private FilterProvider provider;

        public JacksonFilter(ObjectMapper mapper, String... fields) {
                super(fields);
                this.mapper = mapper;
                this.provider = null;
        }

        /**
         * Builds the provider now from the given class, so the first object's runtime class is not
         * consulted.
         */
        public JacksonFilter(ObjectMapper mapper, Class<S> clazz, String... fields) {
                super(fields);
                this.mapper = mapper;
                this.provider = getSimpleFilterProvider(clazz);
        }

        /**
         * Decides each property by its full dotted path from the root object, for example
         * owner.email, rather than by its bare name.
         */
        private static class DeepFieldFilter extends SimpleBeanPropertyFilter {

                private final Set<String> includes;
                private final Set<String> excludes;
                private final JsonStreamContextWrapper wrapper;
                private final static Log log = LogFactory.getLog(DeepFieldFilter.class);

                private DeepFieldFilter(Set<String> includes, Set<String> excludes) {
                        this.includes = includes;
                        this.excludes = excludes;
                        this.wrapper = new JsonStreamContextWrapper();
                }

                /**
                 * Tracks the dotted property path from the nesting depth of the output context.
                 */
                private class JsonStreamContextWrapper {

                        /**
                         * Stack of property names, one entry per nesting level, with the deepest
                         * name on top.
                         */
                        private final Deque<String> deque;
                        /**
                         * Depth of the previous update call. Because the wrapper lives as long as
                         * its filter, this value carries over between properties and between
                         * serializations.
                         */
                        private int depthIndex = 0;

                        public JsonStreamContextWrapper() {
                                this.deque = new ArrayDeque<String>();
                        }

                        private void resetDepthIndex(int i) {
                                this.depthIndex = i;
                        }

                        /**
                         * Moves the stack to the given depth and puts name on top. For example, id
                         * at depth 1 gives [id], owner at depth 1 replaces it, email at depth 2
                         * gives [owner, email], and status at depth 1 pops twice and gives
                         * [status].
                         */
                        public void update(int depth, String name) {

                                int delta = depth - depthIndex;

                                // Sibling at the same depth: only the top name changes.
                                if ( (!deque.isEmpty()) && (delta == 0) ) {
                                        deque.pop();
                                        deque.push(name);
                                }

                                // Going deeper by more than one level pushes an empty name for
                                // each skipped level, so array levels add no segment to the path.
                                if (delta > 0) {
                                        int len = delta - 1;
                                        for (int k = 0; k < len; k++)
                                                deque.push("");
                                        deque.push(name);
                                }

                                // Going up by n levels pops n + 1 entries (the old leaf and n
                                // ancestors) before pushing the new name.
                                if (delta < 0) {
                                        int len = Math.abs(delta) + 1;
                                        for (int k = 0; k < len; k++)
                                                if (!deque.isEmpty())
                                                        deque.pop();
                                        deque.push(name);
                                }

                                resetDepthIndex(depth);
                        }

                        /**
                         * Joins from the bottom of the stack upwards, putting a dot before every
                         * non-empty name, so [items, "", sku] becomes ".items.sku" with a leading
                         * dot.
                         */
                        public String getPath() {

                                StringBuilder ret = new StringBuilder();
                                Iterator<String> iter = this.deque.descendingIterator();

                                while (iter.hasNext()) {
                                        String val = iter.next();
                                        if (!val.isEmpty()) {
                                                ret.append(".");
                                        }
                                        ret.append(val);
                                }

                                return ret.toString();
                        }

                }

                /**
                 * Counts the contexts above the current object's context. A root-level field gets
                 * depth 1, a field of a nested object gets depth 2, and a field of an object
                 * inside an array gets depth 3. That depth and the name are then passed to the
                 * shared wrapper.
                 */
                private String createJacksonV1Path(PropertyWriter writer, JsonGenerator jgen, Object pojo) {

                        StringBuilder path = new StringBuilder();
                        path.append(writer.getName());

                        JsonStreamContext sc = jgen.getOutputContext();
                        if (sc != null) {
                                sc = sc.getParent();
                        }

                        int depth = 0;
                        for (; sc != null; sc = sc.getParent()) {
                                depth++;
                        }

                        wrapper.update(depth, path.toString());

                        return wrapper.getPath();
                }

                /**
                 * Builds the path by walking parent contexts and prefixing each non-null current
                 * name. For email inside owner, this gives owner.email, and array contexts add
                 * nothing because their current name is null.
                 */
                private String createJacksonV2Path(PropertyWriter writer, JsonGenerator jgen, Object pojo) {

                        StringBuilder path = new StringBuilder();
                        path.append(writer.getName());

                        JsonStreamContext sc = jgen.getOutputContext();
                        if (sc != null) {
                                sc = sc.getParent();
                        }

                        for (; sc != null; sc = sc.getParent()) {
                                if (sc.getCurrentName() != null) {
                                        if (path.length() > 0) {
                                                path.insert(0, ".");
                                        }
                                        path.insert(0, sc.getCurrentName());
                                }
                        }

                        return path.toString();
                }

                /**
                 * Jackson calls this once per property. The property is written only when the
                 * filter allows it, and nested objects are reached only through a written parent.
                 */
                @Override
                public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider, PropertyWriter writer) throws Exception {

                        String path = createJacksonV1Path(writer, gen, pojo);

                        // Drops the leading dot that getPath always adds before the first name.
                        String dotPath = path.substring(1);

                        // A non-empty include set takes precedence and excludes are then ignored.
                        // Matching is on the whole path, so listing owner.email alone never writes
                        // owner, and its nested fields are never reached.
                        boolean write = false;
                        if (!includes.isEmpty() && includes.contains(dotPath)) {
                                write = true;
                        }
                        // With no includes, every path is written except those listed in the
                        // exclude set exactly.
                        if (includes.isEmpty() && !excludes.contains(dotPath)) {
                                write = true;
                        }

                        if (log.isDebugEnabled()) {
                                log.trace(includes + "|" + excludes + "-" + path + ":" + (write ? Boolean.toString(true).toUpperCase() : Boolean.toString(false)) );
                        }

                        if (write) {
                                writer.serializeAsField(pojo, gen, provider);
                        }

                }

        }

        /**
         * Builds the provider lazily from the first object's runtime class when none was set at
         * construction. It falls back to an unfiltered writer only while the provider is null.
         */
        @Override
        public String filterOut(S obj) throws IOException {
                if(provider==null) {
                    this.provider = getSimpleFilterProvider(obj);                    
                }

                ObjectWriter writer = null;
                if(provider!=null) {
                    writer = mapper.writer(provider);
                }else {
                    writer = mapper.writer();
                }

                return writer.writeValueAsString(obj);
                
        }

        
        private FilterProvider getSimpleFilterProvider(S obj) {
                Class<S> clz = (Class<S>) AspectUtils.getActualClass(obj);
                return this.getSimpleFilterProvider(clz);
        }        
        
        private FilterProvider getSimpleFilterProvider(Class<S> clazz) {
                SimpleFilterProvider ret = null;
               
                JsonFilter filterAnon = clazz.getAnnotation(JsonFilter.class);
                SimpleBeanPropertyFilter filter = null;
               
                if((filterAnon!=null) && (filterAnon.value()!=null) &&  (filterAnon.value().equals("enableFields")))  {
                        // keep the annotation's filter id
                } else {
                        filterAnon = null;
                }
               

                // Dotted names need path-aware matching. Otherwise the flat Jackson filters
                // compare bare property names.
                if (isAnyNestedField()) {
                        filter = new DeepFieldFilter(this.fields(),this.excludeFields());
                } else {
                        // Includes win: a non-empty include set keeps only those names. An empty
                        // one keeps everything except the excluded names.
                        if(!fields().isEmpty()) {
                                filter = SimpleBeanPropertyFilter.filterOutAllExcept(fields());
                        }
                        if(fields().isEmpty()) {
                                filter = SimpleBeanPropertyFilter.serializeAllExcept(this.excludeFields());
                        }
                }

                if(filter!=null) {
                        ret = new SimpleFilterProvider();
                       
                        // Stops an unknown filter id from raising an error during serialization.
                        ret.setFailOnUnknownId(false);
                        if(filterAnon==null) {
                                ret.setDefaultFilter(filter);
                        } else {
                                ret.addFilter(filterAnon.value(), filter);
                        }
                }
                return ret;
           
        }

        @Override
        public boolean exists(String field) {
                return super.containsAny(field);
        }

        @Override
        public boolean existsAny(String... fields) {
                return super.containsAny(fields);
        }

    }

    public FieldFilter(String... fields) {
        initFields(fields);
    }

    /**
     * For example, "id", " not(owner.email) " gives fields {id} and excludes {owner.email}, and
     * sets the nested flag because of the dot. Entries are trimmed before they are tested.
     */
    private void initFields(String... fields) {
        if (fields != null) {
            for (String field : fields) {
                field = field.trim();
                if (field != null) {
                    if ( (!anyNestedField) && (field.contains(".")) ) {
                        anyNestedField = true;
                    }
                    // "not(name)" marks a field to exclude
                    if (field.matches("not\\(.*\\)")) {
                        // Stores the text between the first "(" and the following ")", so the
                        // not(...) wrapper itself is never kept.
                        this.excludeFields.add(StringUtils.substringBetween(field, "(", ")"));
                    } else {
                        this.fields.add(field);
                    }
                }
            }
        }
    }

    /**
     * True only for a pure exclude list: no includes and at least one not(...) entry.
     */
    protected boolean isExclude() {
        if (this.fields.isEmpty() && (!this.excludeFields.isEmpty())) {
            return true;
        }
        return false;
    }

    protected boolean isAnyNestedField() {
        return anyNestedField;
    }

    /**
     * Read-only views that follow later changes to the sets, while callers cannot modify them.
     */
    protected Set<String> excludeFields() {
        return Collections.unmodifiableSet(this.excludeFields);
    }

    public Set<String> fields() {
        return Collections.unmodifiableSet(this.fields);
    }

    protected boolean contains(String field) {
            return containsAny(field);
    }

    /**
     * Searches only the include set, never the excludes, and compares without regard to case. It
     * stops at the first match.
     */
    protected boolean containsAny(String... fields) {
    	boolean ret = false;

        loop:
		for(String thisField : this.fields) {
        	for(String fieldArg : fields) {
	        	if(thisField.equalsIgnoreCase(fieldArg)) {
	        		ret = true;
	        		break loop;
	        	}
	        }
        }
        return ret;
    }

    /**
     * Subclasses decide what this returns: a flag for one name, or, in JacksonFilter, the filtered
     * JSON of a whole object.
     */
    public abstract D filterOut(S field) throws IOException;

    public abstract boolean exists(String field);

    public abstract boolean existsAny(String... fields);

}
