/*
 * Holds a named field definition made of a FieldType and one boolean flag per FieldOptions
 * constant, and converts it to and from text of the form NAME{TYPE,OPTION,...}. parse splits the
 * text on the braces and passes the comma-separated tokens to a private constructor. That
 * constructor matches each token, ignoring case, against both enums, so a token can set the type,
 * turn on an option, or do nothing. valueString writes the same form back. Equality, hashing and
 * ordering use only the name.
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field definition with a type and a set of enabled options.<br>
 * Can be parsed from a value of the form NAME{TYPE,OPTION,...}
 *
 */
public class SchemaFieldInfo implements  Comparable<SchemaFieldInfo> {
	
	/**
	 * Matches runs of characters that are not braces. For "amount{INT,EXPLORE_FACETED}" the first
	 * match is "amount" and the second is "INT,EXPLORE_FACETED".
	 */
	private static final Pattern p = Pattern.compile("[^{}]+");

	//final class level detail on field type
	private final String name;
	private FieldType type;
	private boolean[] options;

	public SchemaFieldInfo(String name)
	{
		// Flags are indexed by FieldOptions ordinal, so adding or reordering constants in that
		// enum changes which flag each index means. New fields start as UNKNOWN with both
		// searchable options on.
		this.options = new boolean[FieldOptions.values().length];
		this.name = name;
		this.type = FieldType.UNKNOWN;
		this.options[FieldOptions.EXPLORE_SEARCHABLE.ordinal()] = true;
		this.options[FieldOptions.GUIDED_RULE_SEARCHABLE.ordinal()] = true;
	}

	public boolean isDisabled(FieldOptions option) {
		return !(this.options[option.ordinal()]);
	}

	public boolean isEnabled(FieldOptions option) {
		return this.options[option.ordinal()];
	}

	public SchemaFieldInfo enable(FieldOptions ...options) {
		for(FieldOptions option : options) {
			this.options[option.ordinal()] = true;
		}
		return this;
	}

	public SchemaFieldInfo disable(FieldOptions ...options) {
		for(FieldOptions option : options) {
			//toggle off
			this.options[option.ordinal()] = false;
		}

		return this;
	}

	/**
	 * Starts from the defaults of the name-only constructor, so parsed tokens can only turn
	 * options on. Tokens are not trimmed, so " INT" matches nothing. If several tokens name a
	 * type, the last one wins.
	 */
	private SchemaFieldInfo(String name,String ...optionValues)
	{
		this(name);
		for (String option : optionValues) {

			Arrays.asList(FieldType.values()).forEach(
					t -> {
						if (t.name().equalsIgnoreCase(option)) {
							this.type = FieldType.valueOf(option.toUpperCase());
						}
					}
			);

			Arrays.asList(FieldOptions.values()).forEach(
					t -> {
						if (t.name().equalsIgnoreCase(option)) {
							this.options[FieldOptions.valueOf(option.toUpperCase()).ordinal()] = true;
						}
					}
			);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SchemaFieldInfo other = (SchemaFieldInfo) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int compareTo(SchemaFieldInfo o) {
		return this.name.compareTo(o.name);
	}

	/**
	 * Stops after two matches, so any text after the first brace group is ignored. With no braces
	 * the group is null and the field keeps its defaults. Text with no non-brace characters, such
	 * as "" or "{}", has no match and returns null. "{INT}" treats INT as the name.
	 */
	public static SchemaFieldInfo parse(String value){
		SchemaFieldInfo ret = null;
		Matcher matcher = p.matcher(value);
		int count = 0;
		String[] matchValues = new String[2];
		int i = 0;
		while (matcher.find()) {
			matchValues[i++] = matcher.group(0);
			if (matchValues.length==i) {
				break;
			}
		}

		String field = matchValues[0];
		String group = matchValues[1];

		if (field!=null) {
			if (group==null) {
				ret = new SchemaFieldInfo(field);
			}
			else {
				String[] params = group.split(",");
				ret = new SchemaFieldInfo(field,params);
			}
		}

		return ret;
	}

	/**
	 * A new SchemaFieldInfo("amount") gives
	 * "amount{UNKNOWN,EXPLORE_SEARCHABLE,GUIDED_RULE_SEARCHABLE}", which parse turns back into an
	 * equal definition.
	 */
	public String valueString() {
		StringBuilder ret = new StringBuilder(name);
		ret.append("{");
		ret.append(type.name());
		for (int i =0; i < options.length; i++) {
			if (options[i]) {
				ret.append(",");
				ret.append(FieldOptions.values()[i]);
			}
		}
		ret.append("}");
		return ret.toString();
	}
	
	public static void main(String[] args) {
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	/**
	 * Returns the internal array itself, so writes to it change this object's options directly.
	 */
	public boolean[] getOptions() {
		return options;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public void setOptions(boolean[] options) {
		this.options = options;
	}

	@Override
	public String toString() {
		return "SchemaFieldInfo(name=" + this.getName() + ", type=" + this.getType() + ", options=" + Arrays.toString(this.getOptions()) + ")";
	}

	public enum FieldType {
		UNKNOWN,
		NULL,
		BOOL,
		INT,
		FLOAT,
		DECIMAL,
		TIMESTAMP,
		STRING,
		SYMBOL,
		BLOB,
		CLOB,
		STRUCT,
		LIST,
		SEXP
	}

	public enum FieldOptions {

		EXPLORE_INDEXABLE,
		EXPLORE_STORABLE,
		EXPLORE_SEARCHABLE,
		EXPLORE_FACETED,

		GUIDED_RULE_INDEXABLE,
		GUIDED_RULE_STORABLE,
		GUIDED_RULE_SEARCHABLE,
		GUIDED_RULE_FACETED
	}
}
