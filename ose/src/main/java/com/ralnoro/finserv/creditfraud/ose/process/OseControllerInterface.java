package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.IOException;

/**
 *
 * Common operations of an OSE controller.
 *
 */

public interface OseControllerInterface {

	/**
	 * Returns the transaction metadata of the model.
	 */
	public abstract TransactionMetadata getMetadata();

	/**
	 * Fetches the metadata again from the engine.
	 */
	public abstract TransactionMetadata pingMetadata( )
			throws IOException, OseCodedException;

	/**
	 * Shuts the controller down gracefully.
	 */
	public abstract int shutdown();

	/**
	 * Returns an int count, as shutdown does.
	 */
	public abstract int shutdownNow();

	public abstract int verbose( boolean verbose )
			throws IOException, OseCodedException;

	public abstract ProcessorMessage
		processMessage(
				ProcessorMessage msg, boolean wait, boolean standinLocalJob,
				Constants.OseIteration unitType );

	public abstract String getIdentifier( );

	public abstract boolean isDead( );

}
