/*
 * Reads masking settings through the data-masking service, applies one type's regex and
 * replacement as a display would, and saves a changed option for another type under version
 * control.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;

/** Data masking preferences: a masking type is shown through its option, and its option is changed. */
public class DataMaskingServiceTest {

	@Test
	public void maskingTypeUsesAndChangesOption() throws Exception {
		DataMaskingService service = (DataMaskingService) FcmTestSupport.context().getBean("dataMaskingService");
		DataMasking account = find(service, "ACCOUNT_NUMBER");
		// The option's regex and replacement are applied with replaceFirst. For a 16-digit number
		// the test expects twelve asterisks followed by the last four digits, 1234.
		assertEquals("************1234",
				Pattern.compile(account.getMaskingOptionRegex()).matcher("4000123412341234").replaceFirst(account.getMaskingOptionRepl()));
		assertTrue(service.getMaskingOptions().size() >= 4);

		DataMasking id = find(service, "PERSONAL_ID");
		String before = id.getMaskingOption();
		// The option is flipped between two values, so the save is a real change whatever the
		// database held before the run.
		id.setMaskingOption("ShowLast4".equals(before) ? "MaskAll" : "ShowLast4");
		service.saveDataMasking(Collections.singletonList(id));
		DataMasking changed = find(service, "PERSONAL_ID");
		assertEquals(id.getMaskingOption(), changed.getMaskingOption());
		// Saving raises the version by one, and the test's copy still holds the old version.
		assertEquals(id.getVersion() + 1, changed.getVersion());
	}

	private static DataMasking find(DataMaskingService service, String type) throws Exception {
		// Looks up one masking type in the full list. get throws, failing the test, when the type
		// is missing.
		return service.getDataMaskingList().stream().filter(d -> type.equals(d.getMaskingType())).findFirst().get();
	}
}
