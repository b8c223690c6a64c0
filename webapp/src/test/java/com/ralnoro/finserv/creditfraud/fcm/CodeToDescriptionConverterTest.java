/*
 * Checks that the code-to-description converter bean resolves codes from a list of values and from
 * an enumeration, and returns the label for an alert type.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.finserv.creditfraud.fcm.util.CodeToDescriptionConverter;

import java.util.Locale;

import org.junit.Test;

/** Code descriptions: country codes from the lists of values, codes from the enumerations, alert type labels. */
public class CodeToDescriptionConverterTest {

	@Test
	public void describesCodes() throws Exception {
		CodeToDescriptionConverter converter = (CodeToDescriptionConverter) FcmTestSupport.context().getBean("codeToDescriptionConverter");

		assertEquals("United States", converter.getDescription("iso3166_numeric", null, "840", Locale.US));
		assertEquals("Credit card", converter.getDescription("SMH_ACCT_TYPE", null, "CC", Locale.US));
		// A code that the enumeration does not hold yields null, not the code itself.
		assertNull(converter.getDescription("SMH_ACCT_TYPE", null, "ZZ", Locale.US));
		assertEquals("Account", converter.getAlertTypeLabels(Locale.US).get("A"));
	}
}
