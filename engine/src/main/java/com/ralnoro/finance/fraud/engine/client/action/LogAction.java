/*
 * Builds one log line per transaction from a configured message, the chosen fields' printed
 * values, and optionally the whole-message size and the elapsed time, and writes it to a log4j
 * logger at a configured level. Setters only record configuration. start turns the field names
 * into fields through the message API and looks up the logger, so it must run before execute.
 * execute checks the level first, so the line is only built when it would be written.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Action that logs user-specified fields at a configurable level, {@code TRACE} by default.
 */
public class LogAction extends Action {
    
    /**
     * One millisecond in nanoseconds as a double (1,000,000.0), so dividing gives fractional
     * milliseconds instead of truncating.
     */
    protected static final double nanosPerMilli = TimeUnit.MILLISECONDS.toNanos( 1 );
    
    protected Logger logger;

    protected String name;
    
    protected Level level = Level.TRACE;
    
    /**
     * Names are only resolved into fields in start; the empty default prints no fields.
     */
    protected String[] fieldNames = new String[ 0 ];

    protected boolean sizeEnabled;
    
    protected boolean elapsedTimeEnabled;

    protected Field[] fields = new Field[ 0 ];
    
    protected String message = "";
    
    public LogAction() {
        // getClass gives the runtime class, so a subclass logs under its own name unless setLogger
        // overrides it.
        name = getClass().getName();
    }

    public void setElapsedTimeEnabled( boolean enabled ) {
        elapsedTimeEnabled = enabled;
    }

    protected void appendElapsedTime( Transaction txn, StringBuilder b ) {
        // The transaction must be a ClientTransaction, or the cast throws ClassCastException.
        long elapsed = ((ClientTransaction) txn).getElapsedNanos();
        // Example: 2,345,678 ns / 1,000,000 = 2.345678, printed with one decimal as "
        // elapsed=2.3ms".
        b.append( String.format( " elapsed=%1.1fms", elapsed / nanosPerMilli ) );
    }
    
    public void setSizeEnabled( boolean enabled ) {
        sizeEnabled = enabled;
    }
    
    /**
     * Sets the fields that will be logged.
     * @param fields {@code String} array of field names.
     */
    public void setFields( String[] fields ) {
        this.fieldNames = fields;
    }
    
    /**
     * Sets the fields that will be logged as a comma or whitespace separated list.
     * @param fields {@code String} containing a list of field names.
     */
    public void setFieldList( String fields ) {
        // Trimming first keeps edge blanks from producing empty names; " a, b  c " gives a, b, c,
        // while a blank string gives one empty name.
        setFields( fields.trim().split( "(\\s*,\\s*|\\s+)" ) );
    }
    
    public void setLogLevel( Level level ) {
        this.level = level;
    }

    public void setLogger( String name ) {
        // Only the name is stored; the logger itself is looked up in start.
        this.name = name;
    }

    public void setMessage( String msg ) {
        // Adds a separating space unless the message is empty or already ends in whitespace, e.g.
        // "Txn" becomes "Txn " so the first field doesn't run into it.
        if ( ! msg.isEmpty() && ! Character.isWhitespace( msg.charAt( msg.length() - 1 ) ) )
            msg += " ";
        message = msg;
    }
    
    @Override
    public void start( StartContext ctx ) throws Exception {
        super.start( ctx );
        int fieldCnt = this.fieldNames.length;
        fields = new Field[ fieldCnt ];
        // Order is kept, so fields print in configured order.
        for ( int f = 0; f < fieldCnt; ++f )
            fields[ f ] = ctx.getMessageApiEncoding().api.getField( this.fieldNames[ f ] );
        logger = Logger.getLogger( name );
    }
    
    protected void append( Transaction txn, StringBuilder sb ) {
        sb.append( message );
        int len = fields.length;
        for ( int f = 0; f < len; ++f ) {
            // Separator goes between fields only, never before the first one.
            if ( f != 0 )
                sb.append( ' ' );
            fields[ f ].print( txn, sb );
        }
        if ( sizeEnabled ) {
            // len is reused here to hold the length of the whole message.
            len = MessageContent.ALL.getLength( txn );
            sb.append( " size=" ).append( len );
        }
        if ( elapsedTimeEnabled )
            appendElapsedTime( txn, sb );
    }
    
    protected void log( Transaction txn ) {
        StringBuilder sb = new StringBuilder( 200 );
        append( txn, sb );
        logger.log( level, sb );
    }

    @Override
    public final void execute( Transaction txn ) {
        // logger stays null until start runs; checking the level avoids building the string when
        // nothing would be written.
        if ( logger.isEnabledFor( level ) )
            log( txn );
    }
}
