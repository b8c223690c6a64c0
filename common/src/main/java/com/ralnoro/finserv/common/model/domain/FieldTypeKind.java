/*
 * Sorts field names into kinds by regex and links each kind to a segment template name and an SQL
 * pattern. Static helpers test a name against a kind's regex, or segment names against the first
 * letter of a kind's template. FieldTypeModel uses these checks to classify cached fields and to
 * pick segments. RUA_USERFIELD_KIND and CLIENT_DEFINED_VAR_KIND have no template, so they must not
 * reach the checks that read a template's first character.
 */
package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Various of variables available in FSO
 */
public enum FieldTypeKind {

	// constant user reserved field names
	RUA_USERFIELD_KIND("^rua_.*", null,null),
	RUR_USERFIELD_KIND("^rur_.*", "RUR",null),
	USER_VAR_KIND("^v.*", "V##", "V%"),
	INPUT_CLIENT_VAR_KIND("^i.*", "I##", "I%"),
	OUTPUT_CLIENT_VAR_KIND("^o.*", "O##", "O%"),
	/**
	 * "^.*" matches every name, so any name that fits another kind also fits this one.
	 */
	CLIENT_DEFINED_VAR_KIND("^.*", null,"%");
	private final String nameRegexPattern;
	
	private final String templateName;

	private final String sqlPattern;

	FieldTypeKind(String nameRegexPattern, String templateName, String sqlPattern) {
		this.nameRegexPattern = nameRegexPattern;
		this.templateName = templateName;
		this.sqlPattern = sqlPattern;
	}
	
	public String getNameRegexPattern() {
		return nameRegexPattern;
	}

	public String getTemplateName() {
		return templateName;
	}
	
	public String getSqlPattern() {
		return sqlPattern;
	}
	
	

	public boolean containsRURSegment(String segmantName) {
		// A null templateName makes equalsIgnoreCase return false, so kinds without a template
		// never match here.
		if (segmantName.equalsIgnoreCase(templateName)) {
			return true;
        }
		return false;
	}
	
	
	
	/**
	 * For USER_VAR_KIND, "V01" is true, while "V##" (the template itself) and "v01" (startsWith is
	 * case-sensitive) are false. A null templateName throws NullPointerException at charAt.
	 */
	public boolean containsSegment(String segmantName) {
		if (segmantName.startsWith(templateName.charAt(0)+"")) {
			if (! segmantName.equalsIgnoreCase(getTemplateName())){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Unlike containsSegment, the template name itself also counts here, and an empty collection
	 * gives false.
	 */
	public static boolean containsUserSegment(Collection<String> segmentNames) {
		for (String segmentName : segmentNames) {
			if (segmentName.startsWith(USER_VAR_KIND.getTemplateName().charAt(0)+"")) {
					return true;
			}
		}
		return false;
	}
	public static boolean containsInputSegment(Collection<String> segmentNames) {
		for (String segmentName : segmentNames) {
			if (segmentName.startsWith(INPUT_CLIENT_VAR_KIND.getTemplateName().charAt(0)+"")) {
					return true;
			}
		}
		return false;
	}
	
	public static boolean containsOutputSegment(Collection<String> segmentNames) {
		for (String segmentName : segmentNames) {
			if (segmentName.startsWith(OUTPUT_CLIENT_VAR_KIND.getTemplateName().charAt(0)+"")) {
					return true;
			}
		}
		return false;
	}
	
	
	public static boolean isRUROnly(String fieldBusinessName) {
		return fieldBusinessName != null && fieldBusinessName.matches("^_[Rr]_.*");
	}

	public static boolean isRUAOnly(String fieldBusinessName) {
		return fieldBusinessName != null
				&& (fieldBusinessName.matches("^_[Uu]_.*") || isNameMatches(fieldBusinessName, RUA_USERFIELD_KIND));
	}

	/**
	 * The class intersection allows a single letter or digit other than U, u, R or r between the
	 * underscores, so "_V_x" is true and "_R_x" is false.
	 */
	public static boolean isVIOxxOnly(String fieldBusinessName) {
		return fieldBusinessName != null && fieldBusinessName.matches("^_[0-9A-Za-z&&[^U^u^R^r]]_.*");
	}

	/**
	 * String.matches needs the whole name to match, case-sensitively, so "rua_x" fits
	 * RUA_USERFIELD_KIND but "RUA_x" does not.
	 */
	public static boolean isNameMatches(String name, FieldTypeKind kind) {
		if ((kind == null) || (name == null)) {
			return false;
		} else {
			return name.matches(kind.getNameRegexPattern());
		}
	}
	
	
	/**
	 * Kinds without a template are skipped, so (RUA_USERFIELD_KIND, USER_VAR_KIND) gives ["V##"],
	 * and null varargs give an empty list.
	 */
	public static List<String> getTemplateNames(FieldTypeKind...kinds){
		List<String> ret = new ArrayList<String>();
		if (kinds==null) return ret;
		for (FieldTypeKind kind : kinds) {
			String templateName = kind.getTemplateName();
			if ( (templateName != null)) {
				ret.add(templateName);
			}
		}
		return ret;
	}

	
	public static List<String> getAllVariableTemplates() {
		List<String> ret = new ArrayList<String>();
		ret.add(USER_VAR_KIND.templateName);
		ret.add(INPUT_CLIENT_VAR_KIND.templateName);
		ret.add(OUTPUT_CLIENT_VAR_KIND.templateName);
		return ret;
		
	}
}
