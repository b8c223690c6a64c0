/*
 * Drives the console transaction action against the application's initialized registry, with an
 * admin principal created first. Setup writes a fresh data file of two length-prefixed
 * transactions into the configured data folder and lists that folder through the action, so the
 * later calls of the same test can name the file. Teardown deletes the file. The tests update the
 * second transaction's account and then list both, send both to the AGS.DATA queue and browse it
 * for their ids, and check that a name reaching outside the folder is refused.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.rules.service.TransactionService;
import com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleTranAction;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Console transactions through the Struts action: transactions of a data file in the
 * folder of webapp.trandata.location (records of the alert server's CCPU layout, each after its
 * 4-byte length) are updated and listed, and sent to the alert server's data queue on the
 * application's broker, where they are browsed.
 */
public class ConsoleTranTest {

	/**
	 * Each test gets a new action, and the listing in setup gives it the folder that its later
	 * calls resolve file names against.
	 */
	private ConsoleTranAction action;
	private File folder;
	private String dataFile;
	private long firstTranId;

	@Before
	public void dataFileOfTwoTransactions() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");
		action = new ConsoleTranAction();
		TransactionService service = (TransactionService) AppRegistryFactory.getAppRegistry().getBean("_transactionService");
		folder = new File(service.getProperty("webapp.trandata.location"));
		folder.mkdirs();
		// The remainder is below 100000000000, so ids run from 940000000000000 to 940099999999999
		// and the second id at most reaches 940100000000000. That keeps both at 15 digits, exactly
		// the %15d field of the record, while runs at different times get different ids.
		firstTranId = 940000000000000L + System.currentTimeMillis() % 100000000000L;
		// The id in the name keeps this run's file apart from files that other runs left in the
		// same folder.
		dataFile = "test" + firstTranId + ".ags";
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, dataFile)))) {
			for (long id = firstTranId; id < firstTranId + 2; id++) {
				byte[] tran = transaction(id, "4000111122223333");
				// Each record is preceded by its byte count as a 4-byte big-endian int, as
				// writeInt writes it.
				out.writeInt(tran.length);
				out.write(tran);
			}
		}
		// the action resolves file names against the folder of its last listing, as after the files page
		MockHttpServletRequest files = request("listDataFiles", "dataFile", ".ags");
		action.listDataFiles(mapping(), null, files, new MockHttpServletResponse());
		// Confirms the new file is visible in the listing before any test depends on it.
		assertTrue(((List<?>) files.getAttribute("dataFiles")).contains(dataFile));
	}

	@After
	public void removeDataFile() {
		// File.delete returns false rather than throwing when the file is already gone.
		new File(folder, dataFile).delete();
	}

	/** A CCPU transaction: segments SMH, SRP, CMX (transaction id, account), SMC, RQO (date, time), TCA (amounts), RRF. */
	private static byte[] transaction(long tranId, String account) throws Exception {
		// Fixed-width text: each segment opens with a six-digit code and its fields are sized by
		// the format widths, so changing a width shifts every later field. The account is
		// left-justified in 19 characters and the trailing blanks pad out the record.
		String text = "000010" + String.format("%8d%5d", 101, 1) + "CCPUIP5CCPUTRANNNTCS     AGS     " + String.format("%-16s", "ROOT")
				+ "000020" + " ".repeat(24) + "000030" + String.format("%15d%-19s%4d", tranId, account, 850) + "00"
				+ "000040" + String.format("%10d%-8s", 1, "USC1") + "000050" + "20261214" + "10:15:30" + String.format("%13.2f", 2081376000.0)
				+ "000100" + String.format("%22.2f%22.2f", 125.5, 125.5) + "000060" + String.format("%8d", 101) + " ".repeat(1125);
		// US-ASCII gives one byte per character, so the length written before the record equals
		// the text's length.
		return text.getBytes("US-ASCII");
	}

	/**
	 * Holds only the forwards the tested methods look up by name; the third argument true makes
	 * listTransactions a redirect.
	 */
	private static ActionMapping mapping() {
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("listTransactions", "/consoleTran.do?method=listTransactions", true));
		mapping.addForwardConfig(new ActionForward("tranDataFiles", "/rules/consoleTran/tranDataFiles.jsp", false));
		mapping.addForwardConfig(new ActionForward("viewTranData", "/rules/consoleTran/viewTranData.jsp", false));
		mapping.addForwardConfig(new ActionForward("tranDataQueues", "/rules/consoleTran/tranDataQueues.jsp", false));
		return mapping;
	}

	/**
	 * Parameters come as name, value pairs; an odd count makes parameters[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static MockHttpServletRequest request(String method, String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/consoleTran.do");
		request.setParameter("method", method);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	@Test
	public void updatedTransactionOfADataFileIsListed() throws Exception {
		// With rows "2", only the second transaction takes the new account, as the assertions
		// below show: the first keeps 4000111122223333.
		ActionRedirect updated = (ActionRedirect) action.updateTransactions(mapping(), null,
				request("updateTransactions", "dataFile", dataFile, "rows", "2", "data", "aqo_acct_num=4999888877776666"),
				new MockHttpServletResponse());
		// The confirmation travels URL-encoded in the redirect path, with spaces written as plus
		// signs.
		assertTrue(updated.getPath(), updated.getPath().contains("confirmationMessage=1+transactions+have+been+updated"));

		MockHttpServletRequest list = request("listTransactions", "dataFile", dataFile);
		ActionForward view = action.listTransactions(mapping(), null, list, new MockHttpServletResponse());

		assertEquals("/rules/consoleTran/viewTranData.jsp", view.getPath());
		assertNull(list.getAttribute("errorMessage"));
		// The size counts both records of the file, the updated one included.
		assertEquals(2, list.getAttribute("size"));
		List<?> transactions = (List<?>) list.getAttribute("transactions");
		TransactionData first = (TransactionData) transactions.get(0), second = (TransactionData) transactions.get(1);
		assertEquals("CCPU", second.getTranType());
		// Field values are fixed-width and blank-padded, hence the trim before comparing.
		assertEquals("4000111122223333", first.getFieldData().get("aqo_acct_num").trim());
		assertEquals("4999888877776666", second.getFieldData().get("aqo_acct_num").trim());
	}

	@Test
	public void transactionsSentFromADataFileAreOnTheDataQueue() throws Exception {
		ActionRedirect sent = (ActionRedirect) action.sendTransactions(mapping(), null,
				request("sendTransactions", "dataFile", dataFile), new MockHttpServletResponse());
		assertTrue(sent.getPath(), sent.getPath().contains("confirmationMessage=2+transactions+have+been+written+to+the+AGS.DATA+queue"));

		// Browsing 1 to 10000 also returns messages left by earlier runs, so the check below looks
		// for these two ids rather than an exact list.
		MockHttpServletRequest browse = request("browseMessages", "queue", "AGS.DATA", "start", "1", "end", "10000");
		ActionForward view = action.browseMessages(mapping(), null, browse, new MockHttpServletResponse());

		assertEquals("/rules/consoleTran/tranDataQueues.jsp", view.getPath());
		List<String> tranIds = new ArrayList<String>();
		for (Object message : (List<?>) browse.getAttribute("transactions")) {
			tranIds.add(((TransactionData) message).getFieldData().get("cmx_tran_id").trim());
		}
		assertTrue(tranIds.toString(), tranIds.contains(String.valueOf(firstTranId)) && tranIds.contains(String.valueOf(firstTranId + 1)));
	}

	@Test
	public void aFileOutsideTheDataFolderIsRefused() throws Exception {
		// "../" points at the data folder's parent, so the action reports an error instead of
		// listing the file.
		MockHttpServletRequest list = request("listTransactions", "dataFile", "../" + dataFile);
		action.listTransactions(mapping(), null, list, new MockHttpServletResponse());

		String error = (String) list.getAttribute("errorMessage");
		assertTrue(error, error.contains("is not a valid data file"));
		// instanceof is false for null too, so this passes whether the attribute is missing or is
		// not a list.
		assertFalse(list.getAttribute("transactions") instanceof List);
	}
}
