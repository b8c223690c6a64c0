package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * command to show transaction metadata
 **/
public class TransactionMetadataCommand extends AbstractCommand {

	private final static Logger log = Logger.getLogger(TransactionMetadataCommand.class);

	/**
	 * Parses argv and loads metadata parameters before delegating. The result can be null when
	 * usage was shown, so callers must check it.
	 */
	public static TransactionMetadataCommand create(String[] argv) {
		UtilArgs uag = parseArgs(argv);
		TransactionMetadataParams tmp = loadTMP();
		TransactionMetadataCommand f = create(uag, tmp);
		return f;
	}

	/**
	 * Creates a metadata command based on the parsed arguments.
	 * 
	 * @param uag
	 *            the parsed arguments
	 * @param tmp
	 *            the metadata parameters
	 * @return the new command, or null if usage was shown
	 */
	public static TransactionMetadataCommand create(UtilArgs uag, TransactionMetadataParams tmp) {
		// Usage lines are registered before the help and command checks so that showUsage has them
		// on both null-return paths.
		addUsage("Usage: meta ");
		addUsageOpt("sors");
		addUsageOpt("orgs");
		addUsageOpt("segs");
		addUsageOpt("all");

		if (uag.hasOpt("help")) {
			showUsage();
			return null;
		} else if (!checkCommand(uag, "meta ")) {
			showUsage();
			return null;
		} else {
			TransactionMetadataCommand c = new TransactionMetadataCommand(tmp);
			c.setOptions(uag);
			return c;
		}
	}

	/**
	 * main routine; run test as stand-alone
	 * 
	 * @param argv
	 */
	public static void main(String[] argv) {
		starting(TransactionMetadataCommand.class, argv);
		TransactionMetadataCommand u = TransactionMetadataCommand.create(argv);
		// create returns null after showing usage. This check has to run before go() and close()
		// dereference u.
		checkObjectExitOnError(u);

		try {
			u.go();
		} catch (Exception e) {
			exitNotOK(e);
		} finally {
			// clean up
			u.close();
		}

		exitOK();
	}

	private TransactionMetadataParams metaParams = null;
	private AtomicBoolean showAll = new AtomicBoolean(false);
	/**
	 * Only the org listing is on by default. The other views stay off unless their options are
	 * given.
	 */
	private AtomicBoolean showOrgs = new AtomicBoolean(true);
	private AtomicBoolean showSegs = new AtomicBoolean(false);
	private AtomicBoolean showSors = new AtomicBoolean(false);

	/**
	 * Creates an Metadata test command based on metadata parameters.
	 * 
	 * @param tmp
	 *            the metadata parameters
	 */
	public TransactionMetadataCommand(TransactionMetadataParams tmp) {
		metaParams = tmp;
		addParamSet(tmp);
	}

	/**
	 * @return the log
	 */
	public Logger getLog() {
		return log;
	}

	/**
	 * @return the metadata
	 */
	public TransactionMetadata getMetadata() {
		// Asks TestDataFactory on every call. Nothing is cached in this command.
		return TestDataFactory.getMetadata(this.getErrorContext(), metaParams, null);
	}

	/**
	 * perform the main logic for this command
	 * 
	 * @throws Exception
	 */
	public void go() throws Exception {
		// log all parameters
		metaParams.logParamsAsList(getLog());

		// try to obtain Metadata
		TransactionMetadata meta = getMetadata();
		// A missing result is logged, not thrown, so main still reaches exitOK.
		if (meta == null) {
			getLog().error("no metadata");
			return;
		}
	}

	/**
	 * Initializes this command with values from the specified command
	 * options.
	 * 
	 * @param uag
	 *            the parsed arguments
	 */
	public void setOptions(UtilArgs uag) {
		// set global params
		super.setOptions(uag);

		// set Metadata params vals
		setTransactionMetadataOptions(metaParams, uag);
		// Display flags are applied after the global and metadata options have been set.
		setOpt(uag, "orgs", "", showOrgs);
		setOpt(uag, "segs", "", showSegs);
		setOpt(uag, "sors", "", showSors);
		setOpt(uag, "all", "", showAll);
	}

	/**
	 * @return the metadata parameters
	 */
	public TransactionMetadataParams getTMP() {
		return metaParams;
	}
}
