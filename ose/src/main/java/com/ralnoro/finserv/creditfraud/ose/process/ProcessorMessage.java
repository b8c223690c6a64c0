/*
 * Wraps one client message as it moves through a processor: the encoded OseMessage, the
 * TransactionParser that produced it, the transaction measurement, the shared TransactionContext
 * and the transaction metadata. copyAndPrepareOseTran builds an instance from a copy of the
 * caller's parser rather than the parser itself, optionally timing that step. serializeDataInPlace
 * re-encodes the parser's data and swaps in the resulting message. Changeable parts sit in
 * AtomicReferences and several accessors are synchronized on the instance, while the context
 * reference is final.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * 
 * ProcessorMessage represents one client message operated upon by a Processor
 * <p>
 * actual message encoded in msg
 * 
 */
public class ProcessorMessage
    {
    public static Logger log = Logger.getLogger( ProcessorMessage.class );

    public static ProcessorMessage copyAndPrepareOseTran(
        TransactionContext c,
        TransactionMeas meas,
        TransactionParser parser,
        boolean trandet,
        boolean isRetry,
        boolean isReprepare
        ) throws OseCodedException
        {
        // When trandet is set, the copy and prepare steps are bracketed by startTask and
        // finishTask for task 20000006, passing the same retry and reprepare flags to both.
        if( trandet )
            {
            // copy task measurement
            meas.startTask( 20000006 , isRetry , isReprepare );
            }

        // we're assuming the policy that each message gets copied --
        // instead of changing the
        // state of the bytes in the message
        TransactionParser copy = parser.copy();

        // Tracing carries over to the copy only when the transaction context is traced and parser
        // tracing is also enabled system-wide.
        if( c.isTraceInstance() && SystemContext.getTraceParser() )
            {
            copy.continueTracingInstance();
            }
        copy.prepareOSEMessage();
        // The app-ping flag is read after prepareOSEMessage, so the context gets whatever the
        // prepared copy reports.
        c.isAppPing.set( copy.isAppPing.get() );

        if( trandet )
            {
            meas.finishTask( 20000006 , isRetry , isReprepare );
            }
        // The new wrapper's message is built from the copy's bytes, and its metadata is taken from
        // the copy by the constructor.
        return new ProcessorMessage( c  , meas ,  copy , new OseMessage( copy.getMessage() ) );
        }

    /**
     * pm must carry a parser; the first and third constructors leave it null, and getParser would
     * then return null here.
     */
    public static void serializeDataInPlace(
        ProcessorMessage pm
        ) throws OseCodedException
        {
        TransactionParser copy = pm.getParser();
        // setMessage below also hands the new bytes back to this same parser, so parser and
        // message stay in step.
        copy.serialize( true );
        pm.setMessage( new OseMessage( copy.getMessage() ) );
        }
    
    /**
     * msg -- contains encoded data
     */
    private final AtomicReference<OseMessage> msg = new AtomicReference<OseMessage>();

    private final AtomicReference<TransactionParser> parser = new AtomicReference<>();

    private final AtomicReference<TransactionMeas> stats = new AtomicReference<TransactionMeas>();

    final TransactionContext tctx;
    
    private final AtomicReference<TransactionMetadata> meta = new AtomicReference<>();

    /**
     * Parser and metadata stay null for this instance because no setter exists for them; only the
     * message can be supplied later through setMessage.
     */
    public ProcessorMessage(
        TransactionContext t,
        TransactionMeas meas
        )
        {
        parser.set( null );
        msg.set( null );
        stats.set( meas );
        tctx = t;
        meta.set( null );
        }

    public ProcessorMessage(
        TransactionContext t,
        TransactionMeas meas,
        TransactionParser tp,
        OseMessage m
        )
        {
        parser.set( tp );
        msg.set( m );
        stats.set( meas );
        tctx = t;
        meta.set( tp.getMetadata() );
        }

    /**
     * Without a parser, setMessage only replaces the message, updateRRR returns at once, and
     * tracing calls reach only the context.
     */
    public ProcessorMessage(
        TransactionContext t,
        TransactionMeas meas,
        TransactionMetadata meta,
        OseMessage m
        )
        {
        parser.set( null );
        msg.set( m );
        stats.set( meas );
        tctx = t;
        this.meta.set( meta );
        }

    public synchronized OseMessage getMessage()
        {
        return msg.get();
        }

    public TransactionMetadata getMeta()
        {
        return meta.get();
        }

    public TransactionContext getTranContext()
        {
        return tctx;
        }

    public synchronized TransactionMeas getTranMeas()
        {
        return stats.get();
        }

    public synchronized void setTranMeas( TransactionMeas m )
        {
        stats.set( m );
        }

    public synchronized ProcessorParams.PropCache getTaskCache()
        {
        return tctx.taskCache;
        }

    public TransactionParser getParser()
        {
        return parser.get();
        }

    public boolean isTraceInstance()
        {
        return tctx.isTraceInstance();
        }

    public synchronized void setMessage(
        OseMessage m
        )
        {
        // When a parser is present it gets the new bytes before msg is replaced.
        TransactionParser tp = getParser(); // parser exists
        if ( tp != null )
            {
            tp.setMessage( m.getBytes() );
            }
        msg.set( m );
        }

    /**
     * Each of parser and context is told to stop only if present; startTracingInstance mirrors
     * this.
     */
    public void stopTracingInstance()
        {
        TransactionParser tp = getParser(); // parser exists
        if ( tp != null )
            {
            tp.stopTracingInstance();
            }
        if ( tctx != null )
            {
            tctx.stopTracingInstance();
            }
        }

    public void startTracingInstance()
        {
        TransactionParser tp = getParser(); // parser exists
        if ( tp != null )
            {
            tp.startTracingInstance();
            }
        if ( tctx != null )
            {
            tctx.startTracingInstance();
            }
        }

    @Override
    public synchronized String toString()
        {
        StringBuilder sb = new StringBuilder();
        // Output is the parser's text, if any, followed by the measurement's text, since
        // AtomicReference.toString yields its held value's string.
        TransactionParser tp = getParser();
        if ( tp != null )
            {
            sb.append( tp.toString() );
            }
        if ( stats != null )
            {
            sb.append( stats.toString() );
            }
        return sb.toString();
        }
    
    /**
     * Does nothing without a parser; otherwise the context updates its response values from the
     * parser, with the two nulls meaning no key or value transforms.
     */
    public void updateRRR() throws OseCodedException 
        {
        TransactionParser tp = getParser();
        if ( tp == null )
            {
            return;  // no parser
            }
        tctx.updateResponseValues( tp , null , null ); // no key/value transforms
        }
    }
