/*
 * Compares each candidate transaction with the next transaction read from a baseline stream and
 * answers whether they match. start parses the include and exclude field lists, opens the baseline
 * from the URI and starts the baseline's id action. Each evaluate0 call consumes exactly one
 * baseline transaction, so candidates and baseline must line up one to one. Include fields are
 * compared one by one; when an exclude list is set, every field of every candidate segment is also
 * compared except the excluded ones. Mismatches are logged at the configured level, and counts are
 * summarised at shutdown.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Match extends Predicate {

    private static final Logger logger = Logger.getLogger( Match.class );

    /**
     * Couples the baseline stream with an action run on every transaction read from it.
     */
    private static class Baseline {

        final TransactionInputStream stream;

        final Action action;

        Baseline( TransactionInputStream stream, String transactionIdField ) {
            this.stream = stream;
            // With no id field the no-op action is used, so get needs no null check.
            action = ( transactionIdField == null ) ? Action.NO_OP_ACTION : new SetTransactionId( transactionIdField );
        }

        Transaction get( Transaction txn ) throws IOException {
            // The candidate argument is unused; this always takes the next baseline transaction in
            // stream order.
            Transaction rv = stream.next();
            action.execute( rv );
            return rv;
        }
    }

    private final URI baselineURI;

    private String transactionIdFieldName = null;
    /**
     * Default buffer for the baseline stream, 0x2000 = 8192.
     */
    private int baselineBufferSize = 0x2000;
    private String includeFieldList = "";
    private String excludeFieldList = "";
    private Field[] includeFields;
    private Field[] excludeFields;
    private Baseline baseline;
    private Level logLevel = Level.INFO;
    private boolean compatibilityMode = false;
    /**
     * Zero-based index of the transaction being evaluated, used in mismatch messages and as the
     * processed count at shutdown.
     */
    private int transactionIndex = 0;
    private int numFailed = 0;

    @ConstructorProperties( "baselineURI" )
    public Match( URI baselineURI ) {
        this.baselineURI = baselineURI;
    }

    public void setBaselineBufferSize( int bufsz ) {
        this.baselineBufferSize = bufsz;
    }

    /** @param logLevel argument can be OFF, FATAL, INFO, DEBUG, TRACE etc. */
    public void setLogLevel( Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Set the name of the field that receives the transaction id of each baseline transaction.
     * If not set, transaction ids will not be used.
     */
    public void setTransactionIdField( String field ) {
        this.transactionIdFieldName = field;
    }

    /**
     * If specified - fields listed in this value will not be matched by this predicate, and will not affect a
     * match/no-match decision.
     * @param fields list of field names to exclude.
     */
    public void setExcludeFieldList( String fields ) {
        excludeFieldList = fields;
    }

    /**
     * Set to true to compare text fields after trimming, treating {@code "."} and an empty value as equal.
     */
    public void setCompatibilityMode( boolean mode ) {
        this.compatibilityMode = mode;
    }

    private Baseline createBaseline() throws IOException {
        TransactionInputStream tis = new TransactionInputStream( baselineURI.toURL(), baselineBufferSize );
        return new Baseline( tis, transactionIdFieldName );
    }

    /** Matches the baseline with the candidate transaction. {@code true} if identical, else {@code false}. */
    @Override
    protected boolean evaluate0( Transaction txn ) {
        // The context's builder is reused for include-field mismatch messages, and log clears it
        // each time.
        StringBuilder sb = txn.context.getStringBuilder();
        try {
            Transaction base = baseline.get( txn );
            // && short-circuits, so once an include field differs the full exclude-list walk is
            // skipped.
            boolean result = matchIncludeFields( txn, base, sb ) && matchExcludeFields( txn, base, sb );
            if ( ! result )
                ++numFailed;
            return result;
        } catch ( IOException e ) {
            logger.error( "An error occurred retrieving the baseline.", e );
            return false;
        } finally {
            // Runs on match, mismatch and I/O error alike, so messages logged during this call
            // show the index before it advances.
            ++transactionIndex;
        }
    }

    @Override
    public void start( StartContext ctx ) throws Exception {
        includeFields = ctx.getMessageApiEncoding().api.parseFieldList( includeFieldList );
        // Arrays.binarySearch later needs this array sorted in Field's natural order.
        excludeFields = ctx.getMessageApiEncoding().api.parseFieldList( excludeFieldList );
        try {
            baseline = createBaseline();
        } catch ( IOException e ) {
            // Failure to open the baseline is rethrown as a configuration error naming the URI.
            throw new ConfigurationException( "Can't open baseline \"" + baselineURI + "\".", e );
        }

        // Starts the transaction id extractor applied to baseline transactions
        baseline.action.start( ctx );

        super.start( ctx );

        baseline.action.start( ctx );
    }

    /** The field's bytes are equal in both transactions; a segment missing from either is a mismatch. */
    private static boolean same( Field field, Transaction a, Transaction b ) {
        final byte[] x = a.getSegment( field.segmentType );
        final byte[] y = b.getSegment( field.segmentType );
        // A segment absent from either side counts as different; otherwise the codec compares the
        // bytes at the field's offset using b's encoding.
        return x != null && y != null && field.codec.equals( field.offset, x, y, b.getEncoding() );
    }

    /**
     * Walks every segment and field of the candidate and clears matches on any difference that is
     * not excluded.
     */
    private class Visitor implements Segment.Visitor, Field.Visitor {

        protected final Transaction base;

        /**
         * Created only on first use by getMismatchLog.
         */
        private StringBuilder mismatchLog;

        boolean matches = true;

        Visitor( Transaction base ) {
            this.base = base;
        }

        @Override
        public void visitSegment( Segment segment, Transaction txn ) {
            byte[] bytes = txn.getSegment( segment.type );
            // A visited segment with no bytes in the candidate is a mismatch; otherwise its fields
            // are checked.
            if ( bytes == null ) {
                log( "Segment " + segment.type + " is missing from the transaction." );
                matches = false;
            } else
                segment.visitFields( this, txn );
        }

        StringBuilder getMismatchLog() {
            StringBuilder builder;
            if ( mismatchLog == null )
                mismatchLog = builder = new StringBuilder();
            else
                builder = mismatchLog;
            return builder;
        }

        @Override
        public void visitField( Field field, Transaction txn ) {
            // Baseline comes first here; excluded fields are skipped even when their bytes differ.
            if ( ! same( field, base, txn ) && Arrays.binarySearch( excludeFields, field ) < 0 ) {
                log( getMismatchLog(), field, base, txn );
                matches = false;
            }
        }
    }

    /**
     * Used in compatibility mode: text fields are compared as decoded, trimmed strings and other
     * fields by bytes.
     */
    private class TrimmingVisitor extends Visitor {

        /**
         * Scratch buffers cleared and refilled for each field instead of allocating new ones.
         */
        StringBuilder b1 = new StringBuilder( 40 );
        StringBuilder b2 = new StringBuilder( 40 );

        TrimmingVisitor( Transaction base ) {
            super( base );
        }

        @Override
        public void visitField( Field field, Transaction txn ) {
            if ( field.format.isText ) {
                b1.setLength( 0 );
                b2.setLength( 0 );
                field.decodeWide( txn, b1 );
                field.decodeWide( base, b2 );
                String b1Str = b1.toString().trim();
                String b2Str = b2.toString().trim();
                // Examples: " AB " and "AB" match after trimming; "." against a blank value
                // matches; "." against "X" is a mismatch.
                if ( ! b1Str.equals( b2Str ) && ! ( b1Str.equals( "." ) && b2Str.isEmpty() )
                        && ! ( b2Str.equals( "." ) && b1Str.isEmpty() ) )
                    logIfMissing( field, txn );
            } else if ( ! same( field, base, txn ) )
                logIfMissing( field, txn );
        }

        public void logIfMissing(Field field, Transaction txn ) {
            if ( Arrays.binarySearch( excludeFields, field ) < 0 ) {
                log( getMismatchLog(), field, base, txn );
                matches = false;
            }
        }
    }

    private boolean matchExcludeFields( Transaction txn, Transaction base, StringBuilder sb ) {
        // With an empty exclude list, only the include fields decide the result.
        if ( excludeFields.length > 0 ) {
            Visitor v = ( this.compatibilityMode ) ? new TrimmingVisitor( base ) : new Visitor( base );
            txn.visitSegments( v );
            return v.matches;
        } else {
            return true;
        }
    }

    private boolean matchIncludeFields( Transaction txn, Transaction base, StringBuilder sb ) {
        // Segment bytes are cached across consecutive fields of the same type; lastType advances
        // only when both sides have the segment.
        SegmentType lastType = null;
        byte[] t = null;
        byte[] b = null;
        boolean matches = true;
        Encoding encoding = txn.getEncoding();
        for ( Field field : includeFields ) {
            SegmentType type = field.segmentType;
            if ( type != lastType ) {
                t = txn.getSegment( type );
                b = base.getSegment( type );
                // A segment missing on both sides is skipped silently; missing only from the
                // candidate is a mismatch. Since lastType is not updated, a following field of
                // that type repeats the lookup and the log.
                if ( t == null ) {
                    if ( b != null ) {
                        log( "Segment " + type + " is missing from the transaction." );
                        matches = false;
                    }
                    continue;
                } else if ( b == null ) {
                    log( "Segment " + type + " is missing from the baseline" );
                    matches = false;
                    continue;
                }
                lastType = type;
            }
            // Baseline bytes are passed before candidate bytes, opposite to same, and the
            // candidate's encoding is used.
            if ( ! field.codec.equals( field.offset, b, t, encoding ) ) {
                log( sb, field, base, txn );
                matches = false;
            }
        }
        return matches;
    }

    private void log( StringBuilder sb, Field field, Transaction base, Transaction txn ) {
        // The builder is shared, so it is cleared first; output reads like Transaction Index:3
        // Field X differs, baseline="...", transaction="...", with the baseline decoded trimmed
        // and the candidate decoded wide.
        sb.setLength( 0 );
        sb.append( "Transaction Index:" + transactionIndex );
        sb.append( " Field " ).append( field );
        sb.append( " differs, baseline=\"" );
        field.decodeTrim( base, sb );
        sb.append( "\", transaction=\"" );
        field.decodeWide( txn, sb );
        sb.append( '"' );
        logger.log( logLevel, sb );
    }

    private void log( String msg ) {
        logger.log( logLevel, msg );
    }

    /**
     * Set list of fields to match to consider two transactions &quot;equal.&quot;
     */
    public void setIncludeFieldList( String includeFieldList ) {
        this.includeFieldList = includeFieldList;
    }

    @Override
    public void shutdown() {
        // Example: 10 processed with 2 failed reports 8 passed; success is reported only when
        // nothing failed.
        int numPassed = transactionIndex - numFailed;
        log( "Score matching ended at " + new Date() );
        log( transactionIndex + " transactions processed." );
        log( numPassed + " transactions passed." );
        log( numFailed + " transactions failed." );
        if ( numFailed == 0) {
            log( "Score matching succeeded." );
        } else {
            log( "Score matching failed." );
        }

        // baseline is null when start never opened it, and then only the superclass shutdown runs.
        if ( baseline != null ) {
            Services.shutdown( baseline.action );
            try {
                baseline.stream.close();
            } catch ( IOException e ) {
                // A close failure is logged at debug and swallowed so the superclass shutdown
                // still runs.
                logger.debug( "", e );
            }
        }
        super.shutdown();
    }
}
