package com.ralnoro.finance.fraud.analysis.data.model.schema;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class SchemaRegistry {
	
	//register SchemaField (field name -> descriptor of field name)
    private final ConcurrentMap<String, SchemaField> regFields;
	
	/**
	 * Default constructor to initialize schemas
	 */
	public SchemaRegistry(){
		this.regFields = new ConcurrentSkipListMap<String, SchemaField>();
	}
	
	/**
	 * Empty input is false. Once a match is found, the remaining subjects are not checked.
	 */
	public boolean isAnyRegisteredField(Collection<String> subjects) {
		boolean ret = false;
		if (subjects.isEmpty()) {
			return false;
		}
		for (String subject: subjects) {
			ret = ret || isRegisteredField(subject);
		}
		return ret;
	}

	/**
	 * Is this field registered?
	 * @param subject value of field to check
	 * @return true if the field is registered
	 */
	public boolean isRegisteredField(String subject) {
		return (regFields.containsKey(subject));
	}
	
	/**
	 * Register SchemaField
	 * @param field to register
	 * @return null if the field was newly registered, else what was previously registered
	 */
	public SchemaField registerFieldType(SchemaField field) {
		// The first registration of a name is kept; later ones are not stored.
		return regFields.putIfAbsent(field.name(), field);
	}
	
	/**
	 * Get the registered SchemaField
	 * 
	 * @param subject key value of field
	 * @return the field or null if it cannot be found
	 */
	public SchemaField getRegisteredFieldOrNull(String subject) {
		SchemaField ret = regFields.get(subject);
		return ret;
	}
	
	/**
	 * Get the registered SchemaField
	 * if register field cannot be found, then return the ANY field type
	 * 
	 * NOTE: Schema ANY type must be registered
	 * 
	 * @param subject key value of field
	 * @return the field or ANY field if subject cannot be found
	 */
	public SchemaField getRegisteredField(String subject) {
		// Falls back to the "*" entry, and returns null if that entry was never registered.
		SchemaField ret = regFields.get(subject);
		if (ret==null) {
			ret = regFields.get(SchemaField.ANY);
		}
		return ret;
	}
	
	/**
	 * Count of registered fields
	 * 
	 * @return count of registered fields
	 */
	public int registeredFieldCounts() {
		return regFields.size();
	}
	
	/**
	 * Write the registered fields, sorted by name
	 * @param out writer to export to
	 * @throws IOException
	 */
	public void exportRegisteredFieldTypes(Writer out) throws IOException {
		// Sorted by name through SchemaField.compareTo. Output is the collection's bracketed list,
		// with each field starting on a new line.
		Collection<SchemaField> values = new TreeSet<SchemaField>(regFields.values());
		out.write(values.toString());
	}

	/**
	 * Accessor for the names of all registered fields
	 * 
	 * @param uppercase true keeps the registered names, false forces a lowercase representation of same value
	 * @return names
	 */
	public Set<String> getRegisteredFieldNames(boolean uppercase) {
		Set<String> ret = Collections.emptySet();
		if (regFields==null) {
			return ret;
		}
		ret = regFields.keySet();
		// With true, the result is the live key view, sorted and reflecting later registrations.
		// With false, it is a lowercase copy in which names differing only in case collapse into
		// one.
		if(!uppercase) {
			Set<String> lcSet = new HashSet<String>(ret.size());
			for(String key : ret) {
				lcSet.add(key.toLowerCase());
			}
			ret = lcSet;
		}
		return ret;
	}
}
