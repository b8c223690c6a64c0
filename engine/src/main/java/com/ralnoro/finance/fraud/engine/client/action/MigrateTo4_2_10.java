/*
 * Rewrites each transaction in place into the layout of the message API fetched by the version
 * string below. execute builds a new transaction on the target encoding. It copies the SMH header
 * with the version field overwritten and carries unchanged segment types over whole. For segment
 * types in the changed list it copies field by field, matching names after applying renames.
 * Configured extra segments are then created and initialised if still absent, and the original
 * transaction takes the new encoding and every segment the new one holds. start must run first to
 * build that encoding and the version value.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.util.Arrays;
import java.util.HashMap;

public class MigrateTo4_2_10 extends Action {

    /**
     * Target API, looked up once per instance from the default factory.
     */
    private final MessageAPI api = MessageApiFactory.getDefault().getMessageAPI( "04.02.10" );

    /**
     * Charset of the target encoding; it is read in start, so setEncoding must be called before
     * start.
     */
    private Encoding encoding = Encoding.ASCII;

    /**
     * Built from the version string's bytes in start and written into every migrated header.
     */
    private long messageAPIVersion;

    private int messageAPIVersionOffset;

    private String segmentsToAdd;

    private SegmentType[] segsToAdd = new SegmentType[0];

    private MessageApiEncoding apie = null;

    /**
     * Segment types whose fields are copied one by one by name instead of carried over whole.
     */
    private static SegmentType[] changedSegs = {
            SegmentType.AQB, SegmentType.AQC, SegmentType.AQD, SegmentType.AQO, SegmentType.CMX, SegmentType.DBA, SegmentType.DCB,
            SegmentType.DCQ, SegmentType.DPP, SegmentType.DUA, SegmentType.HDF, SegmentType.HOB, SegmentType.HQO, SegmentType.RDK,
            SegmentType.RQO, SegmentType.RRR, SegmentType.RUA, SegmentType.RUR, SegmentType.RUX, SegmentType.TAB, SegmentType.TBT,
            SegmentType.TCK, SegmentType.TCW, SegmentType.TDP, SegmentType.TMO, SegmentType.TMP, SegmentType.TMT, SegmentType.TNG,
            SegmentType.TPP, SegmentType.TSR, SegmentType.TST, SegmentType.UCM, SegmentType.XQO };

    /**
     * Indexed by ordinal and set from changedSegs, so visitSegment tests membership with one array
     * read.
     */
    private static boolean[] segmentsToMigrate = new boolean[ SegmentType.SEGMENT_TYPE_COUNT ];

    static {
        for ( SegmentType seg : changedSegs ) {
            segmentsToMigrate[seg.ordinal()] = true;
        }
    }

    /**
     * Maps an old field name to its target name; unlisted names keep their name. Some old names
     * share a target, e.g. aqc_port_hier_1 and aqd_port_hier_1 both map to aqo_port_hier_1, so
     * both write the same target field.
     */
    private static HashMap<String, String> renamedFields = new HashMap<String, String>();
    static {
        renamedFields.put("aqo_billing_curr_conv_rate", "aqo_bill_curr_conv_rate");
        renamedFields.put( "aqo_daily_limit_amt", "aqo_limit_amt" );
        renamedFields.put( "aqo_daily_limit_cnt", "aqo_limit_cnt" );
        renamedFields.put( "aqo_daily_limit_sub_type", "aqo_limit_sub_type" );
        renamedFields.put( "aqo_daily_limit_type", "aqo_limit_type" );
        renamedFields.put( "aqo_mod_curr_conv_rate", "aqo_billing_curr_conv_rate" );
        renamedFields.put( "dba_approved_by_userid1", "dba_approval_userid1" );
        renamedFields.put( "dba_approved_by_userid2", "dba_approval_userid2" );
        renamedFields.put( "dba_date_last_approval", "dba_approval_date" );
        renamedFields.put( "dba_date_last_edit", "dba_create_date" );
        renamedFields.put( "dba_last_edit_by_userid", "dba_create_userid" );
        renamedFields.put( "dba_template_approval_date", "dba_tmplt_approval_date" );
        renamedFields.put( "dba_template_approval_time", "dba_tmplt_approval_time" );
        renamedFields.put( "dba_template_approval_userid", "dba_tmplt_approval_user" );
        renamedFields.put( "dba_template_create_userid", "dba_tmplt_create_user" );
        renamedFields.put( "dba_template_last_edit_date", "dba_tmplt_last_edit_date" );
        renamedFields.put( "dba_template_last_edit_time", "dba_tmplt_last_edit_time" );
        renamedFields.put( "dba_template_last_edit_userid", "dba_tmplt_last_edit_user" );
        renamedFields.put( "dba_time_last_approval", "dba_approval_time" );
        renamedFields.put( "dba_time_last_edit", "dba_create_time" );
        renamedFields.put( "hdf_http_acc_encod", "hdf_http_accept_encod" );
        renamedFields.put( "hdf_http_acc_lang", "hdf_http_accept_lang" );
        renamedFields.put( "hfd_http_acc", "hdf_http_accept" );
        renamedFields.put( "hqo_daily_limit_amt", "hqo_limit_amt" );
        renamedFields.put( "hqo_daily_limit_cnt", "hqo_limit_cnt" );
        renamedFields.put( "hqo_daily_limit_sub_type", "hqo_limit_sub_type" );
        renamedFields.put( "hqo_daily_limit_type", "hqo_limit_type" );
        renamedFields.put( "hqo_sas_device_id_rand_dig", "hqo_sas_deviceid_rand_dig" );
        renamedFields.put( "hqo_sas_ob_userid_rand_dig", "hqo_sas_obuserid_rand_dig" );
        renamedFields.put( "hqo_sas_pb_userid_rand_dig", "hqo_sas_pbuserid_rand_dig" );
        renamedFields.put( "rrr_create_alert_ind", "rrr_unused" );
        renamedFields.put( "tbt_client_amt", "tbt_tran_amt" );
        renamedFields.put( "tbt_client_curr_code", "tbt_tran_curr_code" );
        renamedFields.put( "tdp_rev_ind", "tdp_reversal_ind" );
        renamedFields.put( "tdp_rev_reason", "tdp_reversal_reason" );
        renamedFields.put( "tmt_client_type", "tmt_term_client_type" );
        renamedFields.put( "tmt_term_type", "tmt_term_model" );
        renamedFields.put( "tsr_und_undrv_sol_aprv_ind", "tsr_und_undrv_sol_aprv_id" );
        renamedFields.put( "tsr_undrly_cef_sol_apr_ind", "tsr_und_cef_sol_apr_id" );
        renamedFields.put( "tst_undrly_sec_in_strcd_ind", "tst_undrly_sec_instrcd_id" );
        renamedFields.put( "xqo_daily_limit_amt", "xqo_limit_amt" );
        renamedFields.put( "xqo_daily_limit_cnt", "xqo_limit_cnt" );
        renamedFields.put( "xqo_daily_limit_sub_type", "xqo_limit_sub_type" );
        renamedFields.put( "xqo_daily_limit_type", "xqo_limit_type" );
        renamedFields.put( "aqc_port_hier_1", "aqo_port_hier_1" );
        renamedFields.put( "aqc_port_hier_2", "aqo_port_hier_2" );
        renamedFields.put( "aqc_port_ind", "aqo_port_ind" );
        renamedFields.put( "aqd_port_hier_1", "aqo_port_hier_1" );
        renamedFields.put( "aqd_port_hier_2", "aqo_port_hier_2" );
    }

    @Override
    public void execute( Transaction txn ) {
        // Migrated segments are collected here so txn stays unchanged until the copy-back at the
        // end.
        Transaction migratedTxn = new Transaction( apie );
        migratedTxn.context = new TransactionContext();

        byte[] smhBytes = txn.getSegment( SegmentType.SMH );
        // The source must have an SMH segment; the copy lets the version overwrite leave the
        // source's own header bytes untouched.
        smhBytes = Arrays.copyOf( smhBytes, smhBytes.length );
        // Writes the 8-byte version value at the target API's smh_msg_version offset.
        Bytes.putLong( smhBytes, messageAPIVersionOffset, messageAPIVersion, 8 );
        migratedTxn.addSegment( SegmentType.SMH, smhBytes );

        Segment.Visitor segmentVisitor = new MigrateSegmentVisitor( migratedTxn );
        // The visitor skips SMH because the header was already added above.
        txn.visitSegments( segmentVisitor );

        for ( SegmentType type : segsToAdd ) {
            // Runs after visiting, and getOrCreateSegment only creates absent segments, so
            // migrated data is never replaced.
            getOrCreateSegment( migratedTxn, type );
        }

        // The encoding is switched before segments are copied back; only segments present in the
        // migrated transaction are written into txn.
        txn.messageApiEncoding = migratedTxn.messageApiEncoding;
        for ( SegmentType t : SegmentType.values() ) {
            if ( migratedTxn.hasSegment( t ) ) {
                txn.addSegment( t, migratedTxn.getSegment( t ) );
            }
        }
    }

    @Override
    public void start( StartContext ctx ) throws Exception {
        super.start( ctx );
        apie = new MessageApiEncodingFactory().get( api, encoding );
        String v = api.getVersionString();
        byte[] b = v.getBytes( encoding.charset );
        // Reads a long from the start of the encoded version string, the same value execute writes
        // into each header.
        messageAPIVersion = Bytes.getLong( b, 0 );
        // Offset of the version field in the target API's SMH layout.
        messageAPIVersionOffset = api.getField( "smh_msg_version" ).offset;
        if ( segmentsToAdd != null ) {
            // Split only on commas with no trimming, so "AQO, DBA" yields " DBA" and valueOf
            // throws IllegalArgumentException.
            String[] segments = segmentsToAdd.split( "," );
            segsToAdd = new SegmentType[segments.length];
            int i = 0;
            for ( String segment : segments ) {
                segsToAdd[i++] = SegmentType.valueOf( segment );
            }
        }
    }

    /**
     * Returns the existing bytes, or allocates a segment of the target length, registers it and
     * initialises it in the migrated transaction's encoding.
     */
    private byte[] getOrCreateSegment( Transaction migratedTxn, SegmentType type ) {
        byte[] bytes = migratedTxn.getSegment( type );
        if ( bytes == null ) {
            Segment seg = api.getSegment( type );
            bytes = new byte[ seg.getLength() ];
            migratedTxn.addSegment( type, bytes );
            seg.initialize( bytes, migratedTxn.getEncoding() );
        }
        return bytes;
    }

    public void setSegmentsToAdd( String segmentsToAdd ) {
        this.segmentsToAdd = segmentsToAdd;
    }

    public void setEncoding( String encoding ) {
        this.encoding = Encoding.valueOf( encoding );
    }

    public class MigrateSegmentVisitor implements Segment.Visitor {

        private final Transaction migratedTxn;

        MigrateSegmentVisitor( Transaction migratedTxn ) {
            this.migratedTxn = migratedTxn;
        }

        @Override
        public void visitSegment( Segment segment, Transaction txn ) {
            // SMH was already added with the new version, so it is not copied again.
            if ( segment.type != SegmentType.SMH ) {
                if ( segmentsToMigrate[ segment.type.ordinal() ] ) {
                    migrateSegment( segment, txn );
                } else {
                    // Segment types outside the changed list are carried over as returned by
                    // getSegment, without field conversion.
                    migratedTxn.addSegment( segment.type, txn.getSegment( segment.type ) );
                }
            }
        }

        private void migrateSegment( Segment segment, Transaction txn ) {
            // Source API layout, so field offsets match the source bytes.
            Segment seg = txn.getApi().getSegment( segment.type );
            Field.Visitor fieldVisitor = new Field.Visitor() {
                @Override
                public void visitField( Field field, Transaction txn ) {
                    String fieldName = field.name;
                    String newName = renamedFields.get( fieldName );
                    // Example: "tdp_rev_ind" becomes "tdp_reversal_ind"; a name not in the map is
                    // looked up unchanged.
                    fieldName = newName == null ? fieldName : newName;
                    Field newField = api.findField( fieldName );
                    // Fields without a target counterpart are dropped. A target field can sit in
                    // another segment type (aqc_port_ind goes to AQO), so the segment is fetched
                    // by the new field's type.
                    if ( newField != null ) {
                        byte[] bytes = getOrCreateSegment( migratedTxn, newField.segmentType );
                        Segment newSeg = api.getSegment( newField.segmentType );
                        // Leaves the target segment's first field as initialize wrote it instead
                        // of copying the source value over it.
                        if ( newSeg.getFields()[ 0 ] != newField ) { // the seg_id_version field, at offset 0
                            field.getByteArray( txn, bytes, newField.offset );
                        }
                    }
                }};
            seg.visitFields( fieldVisitor, txn );
        }
    }
}
