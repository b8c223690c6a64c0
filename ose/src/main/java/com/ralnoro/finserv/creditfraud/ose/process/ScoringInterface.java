/*
 * Contract for scoring implementations: process a message, with flags choosing scoring and
 * callback logic for an iteration stage, and expose the transaction metadata.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

/**
 * interface for scoring implementations
 * 
 */
public interface ScoringInterface
	{
	public ProcessorMessage processMessage( ProcessorMessage in ,
											boolean doScoring ,
											boolean doCallbackLogic ,
											Constants.OseIteration iStage ) ;
	
	public TransactionMetadata getMetadata();

	}
