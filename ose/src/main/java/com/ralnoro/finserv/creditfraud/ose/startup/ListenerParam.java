/*
 * Holds listener tuning values in atomic counters, which can be read and changed without locks
 * while requests run. use loads them from a Properties object after the base class has processed
 * it, then registers each counter with the base class under its property name. The thread count
 * methods expose connectConcurrentMax, so getNumThreads and setNumThreads share one counter.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.process.ThreadCountInterface;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listener parameters: transaction time limits, the number of score
 * engines and the connection concurrency limits.
 */
public class ListenerParam extends BaseParams implements ThreadCountInterface {

	public static final String PconnectConcurrentMax		= "connectConcurrentMax";

	public static final String PconnectConcurrentAsyncMax	= "connectConcurrentAsyncMax";

	/**
	 * Property keys that use looks up; for example, the value under tranProcNumScore fills NumOse.
	 */
	public static final String PNumOse						= "tranProcNumScore";
	public static final String PTranProcNumScoreStartOffline = "tranProcNumScoreStartOffline";
	public static final String PTransactionProcApiLimitMs 	= "tranProcApiLimitMs";
	public static final String PTransactionProcLimitMs 		= "tranProcLimitMs";

	/**
	 * Both concurrency limits start at 0 until use parses a value into them.
	 */
	private final AtomicInteger connectConcurrentMax		= new AtomicInteger( 0 );

	private final AtomicInteger connectConcurrentAsyncMax	= new AtomicInteger( 0 );

	/**
	 * Defaults to 1 and is filled from tranProcNumScore.
	 */
	public final AtomicInteger NumOse						= new AtomicInteger( 1 );

	// time to process a transaction from start to finish.
	public final AtomicLong TransactionProcLimitMs		= new AtomicLong( 1000 );

	// time to process a transaction within the API.
	public final AtomicLong TransactionProcApiLimitMs	= new AtomicLong( 1000 );

	/**
	 * Passed to the inherited getPropType(int) to name the kind of this parameter set.
	 */
	final int type;

	public ListenerParam( final int t ) {
		type = t;
	}

	public int getNumThreads() {
		return connectConcurrentMax.get();
	}

	public int getNumAsyncThreads() {
		return connectConcurrentAsyncMax.get();
	}

	/**
	 * Names the property behind getNumThreads, so the same value can be reported or changed by
	 * name.
	 */
	public String getThreadPropName() {
		return PconnectConcurrentMax;
	}

	public void setNumThreads( final int n ) {
		connectConcurrentMax.set( n );
	}


	public String getPropType() {
		return getPropType( type );
	}

	// initialize from the given properties
	public void use( final Properties p ) {
		// The base class processes the properties first, and only then are the fields of this
		// class parsed.
		super.use( p );
		parseLong( p, PTransactionProcLimitMs, TransactionProcLimitMs );
		parseLong( p, PTransactionProcApiLimitMs, TransactionProcApiLimitMs );
		parseInt( p, PNumOse, NumOse );
		parseInt( p, PconnectConcurrentMax, connectConcurrentMax );
		parseInt( p, PconnectConcurrentAsyncMax, connectConcurrentAsyncMax );

		// Registers each counter with the base class under its key; connectConcurrentMax is the
		// only one that uses put instead of putWritable.
		putWritable( PTransactionProcLimitMs, TransactionProcLimitMs );
		putWritable( PTransactionProcApiLimitMs, TransactionProcApiLimitMs );
		putWritable( PNumOse, NumOse );
		put( PconnectConcurrentMax, connectConcurrentMax );
		putWritable( PconnectConcurrentAsyncMax, connectConcurrentAsyncMax );
	}


}
