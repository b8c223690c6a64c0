/*
 * Expands ${name} references in a string by looking each name up in a Properties table. It runs
 * again on its own output, so values that themselves hold references are expanded too. A depth
 * limit stops self-referencing chains, and when the limit is hit the unexpanded input is returned.
 * resolveAll applies this to every property value in place.
 */
package com.ralnoro.finserv.creditfraud.bpi.configuration;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ReferenceResolver {
	
	private static final Logger log = Logger.getLogger(ReferenceResolver.class);
	
	public static final int MAX_RECURSION_LEVEL = 16;
	
	public static String resolve(String input, Properties prop) {
		try {
			return resolve(input, prop, 0);
		} catch (RuntimeException e) {
			// Any RuntimeException, including the depth-limit one, ends up here, and the caller
			// receives the original input unexpanded.
			log.warn("Possible infinite recursion: " + input);
			return input;
		}
	}
	
	private static String resolve(String input, Properties prop, int level) {
		
		if (level > MAX_RECURSION_LEVEL) {
			throw new RuntimeException("Possible infinite recursion");
		}
		
		StringBuffer sb = new StringBuffer();
		StringBuffer kb = new StringBuffer();
		boolean anySubstitutions = false;
		
		// State 0 copies plain text, state 1 has just seen '$', and state 2 is collecting a name
		// until '}'.
		int state = 0;
		int n = input.length();
		
		for (int i = 0; i < n; i++) {
			
			char c = input.charAt(i);
			
			switch (state) {
				
			case 0:
				if (c == '$') {
					state = 1;
				} else {
					sb.append(c);
				}
				break;
				
			case 1:
				if (c == '{') {
					// start of a name
					kb.setLength(0);
					state = 2;
				} else {
					// not the start of a name
					sb.append('$');
					sb.append(c);
					state = 0;
				}
				break;
				
			case 2:
				if (c == '}') {
					// end of the name
					String keyname = kb.toString();
					// An unknown name expands to the empty string.
					String value = prop.getProperty(keyname, "");
					sb.append(value);
					// Only a non-blank substitution triggers another pass. If k maps to "${k}",
					// every pass substitutes again, until level 17 throws.
					if (!value.trim().equals("")) {
						anySubstitutions = true;
					}
					state = 0;
				} else {
					kb.append(c);
				}
				break;
				
			}
			
		}
		
		// Input that ends in state 1 or 2 loses its trailing '$' or its unclosed "${name" text,
		// because that buffered content is never appended.
		String output = sb.toString();
		
		if (anySubstitutions) {
			output = resolve(output, prop, level + 1 );
		} 
		
		return output;
	}
	
	@SuppressWarnings("unchecked")
	public static void resolveAll(Properties prop, Properties referenceTable) {

		Enumeration<String> e = (Enumeration<String>)prop.propertyNames();
		while (e.hasMoreElements()) {
			
			String name = e.nextElement();
			String value = prop.getProperty(name, "");
			// Values are resolved against referenceTable, not against prop itself, so a property
			// can only reference names found in that table.
			String newValue = resolve(value, referenceTable);
			if (!value.equals(newValue)) {
				prop.setProperty(name, newValue);
			}
		
		}
		
	}

}
