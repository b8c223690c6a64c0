package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.DnxException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class DNXAction extends Action {
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static Logger log = Logger.getLogger(DNXAction.class);
    /**
     * These fields are resolved by name in start and decoded in execute, so start must run before
     * any execute call.
     */
    private Field actionField;
    private Field entityTypeField;
    private Field entityIdField;
    private Field trfFromEntityKeyField;
    private Field trfToEntityKeyField;

    /**
     * getValue maps the decoded, trimmed action text to one of these constants.
     */
    private enum DNX_Action {
        C, M, I, P;
        public static DNX_Action getValue(String name) {
            try {
                return DNX_Action.valueOf(name);
            } catch (Throwable t) {
                // A blank value gets info1 code 0013 and any other unknown value gets 0014, so a
                // missing action can be told apart from an unrecognised one; the original
                // exception is kept as the cause.
                String info1Code = name.trim().length() == 0 ? "0013" : "0014";
                throw new DnxException("Invalid DNX_Action value: " + name, SmhReasonCode.DNX_ERROR, info1Code, t);
            }
        }
    }
    
    /**
     * Each entity kind is bound to one MEH table and to a space-filled version string; these
     * bindings are static, so every DNXAction instance shares them.
     */
    private enum DNX_EntityType {
        V() {
            @Override
            public MEHTable getMEHTable(MEHTable[] tables) {
                // Binds both tables on first use by scanning the database's table list; if no
                // table of type V exists, null is returned and the scan repeats on later calls.
                if(vTable == null) initTables(tables);
                return vTable;
            }

            @Override
            public String getEmptyVersion() {
                return vEmptyVersion;
            }
        } ,
        Z() {
            @Override
            public MEHTable getMEHTable(MEHTable[] tables) {
                if(zTable == null) initTables(tables);
                return zTable;
            }

            @Override
            public String getEmptyVersion() {
                return zEmptyVersion;
            }
        };

        /**
         * initTables writes these and they are read without locking; volatile makes a finished
         * assignment visible to other threads, and a race only repeats the same scan.
         */
        private static volatile MEHTable vTable;
        private static volatile MEHTable zTable;
        
        /**
         * The first start call sets these and later calls reuse them, so their length comes from
         * that first call's message API.
         */
        private static volatile String zEmptyVersion;
        private static volatile String vEmptyVersion;
        
        public static DNX_EntityType getValue(String name) {
            try {
                return DNX_EntityType.valueOf(name);
            } catch (Throwable t) {
                String info1Code = name.trim().length() == 0 ? "0013" : "0014";
                throw new DnxException("Invalid DNX_EntityType value: " + name, SmhReasonCode.DNX_INVALID_ENTITY_TYPE, info1Code, t);
            }
        }
        
        public abstract MEHTable getMEHTable(MEHTable[] tables);
        
        /**
         * Tables of other types are skipped; if several tables share a type, the last one in the
         * array is kept.
         */
        private static void initTables(MEHTable [] tables) {
            for (MEHTable table : tables) {
                switch(table.type) {
                case Z: zTable = table; break;
                case V: vTable = table; break;
                default: break;
                }
            }
        }

        public abstract String getEmptyVersion();


    }

    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        MessageAPI api = ctx.getMessageApiEncoding().api;
        this.actionField = api.getField("DNX_action");
        this.entityTypeField = api.getField("DNX_entity_type");
        this.entityIdField = api.getField("DNX_entity_id");
        this.trfFromEntityKeyField = api.getField("DNX_trf_from_entity_key");
        this.trfToEntityKeyField = api.getField("DNX_trf_to_entity_key");

        // Builds a string of spaces as long as the Z00_content_id_version field, so a length of 8
        // gives eight spaces; setInsertInit binds it as insert parameter 1 for a new row.
        if(DNX_EntityType.zEmptyVersion == null) {
            StringBuilder sb = new StringBuilder();
            StringBuilders.appendSpaces(sb, api.getField("Z00_content_id_version").getLength());
            DNX_EntityType.zEmptyVersion = sb.toString();
        }
        if(DNX_EntityType.vEmptyVersion == null) {
            StringBuilder sb = new StringBuilder();
            StringBuilders.appendSpaces(sb, api.getField("V00_build_num").getLength());
            DNX_EntityType.vEmptyVersion = sb.toString();
        }
        
    }

    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction)txn;
        // Transactions without a DNX segment are left untouched.
        if(!stxn.hasSegment(SegmentType.DNX)) return;
        SQLMEH sqlMeh = null;
        // Only an SQLMEH with its local cache disabled is accepted; either failure throws
        // ConfigurationException before a connection is taken, so there is nothing to roll back.
        if((stxn.ose.meh instanceof SQLMEH)) {
            sqlMeh = (SQLMEH)stxn.ose.meh;
        } else {
            throw new ConfigurationException("DNX segments can only be run with non cacheing SQLMEH");
        }
        if(sqlMeh.config.localCacheEnabled) {
            throw new ConfigurationException("DNX segments can only be run with non cacheing SQLMEH");
        }

        SQLMEHConnection connection = null;
        // One builder from the transaction context holds each decoded field in turn; it is cleared
        // before each decode, and toString copies the text out before the next clear.
        StringBuilder sb = txn.context.getStringBuilder();
        try {
            connection = sqlMeh.getSQLConnection();

            actionField.decodeTrim(txn, sb);
            DNX_Action action = DNX_Action.getValue(sb.toString());
            sb.setLength(0);
            

            entityTypeField.decodeTrim(txn, sb);
            DNX_EntityType entityType = DNX_EntityType.getValue(sb.toString());
            sb.setLength(0);
            entityIdField.decodeTrim(txn, sb);
            String entityId = sb.toString();


            // tableIndex selects this table's prepared select, delete and insert statements on the
            // connection.
            MEHTable mehTable = entityType.getMEHTable(sqlMeh.database.tables);
            int tableIndex = mehTable.index;
            
            sb.setLength(0);
            trfFromEntityKeyField.decodeTrim(txn, sb);
            // An empty from-key is rejected with DNX_INVALID_FROM_KEY before any SQL runs.
            if(sb.length() == 0) {
                throw new DnxException(SmhReasonCode.DNX_INVALID_FROM_KEY.description, SmhReasonCode.DNX_INVALID_FROM_KEY, "0013", null);
            }
            // Padding happens before hashing, so the same padded text is both hashed and bound in
            // every WHERE clause below.
            Utils.padUTF8(sb, mehTable.keyColumnLength);
            String trfFromKey = sb.toString();
            int hash = mehTable.computeHashColumnValue(trfFromKey);
            int multiOrg = stxn.getMultiOrg().id;
            
            
            if(log.isDebugEnabled()) log.debug("Received a DNX segment with action: " + action + " entity_id: " + entityId +
                    " trf_from_entity_key_field: " + trfFromKey);

            // Selects the row for the from-key; the column count is read here so that C and M can
            // copy the row's columns.
            PreparedStatement ps = connection.getSelectStatement(tableIndex, 1);
            setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
            ResultSet rs = ps.executeQuery();
            int numCols = rs.getMetaData().getColumnCount();
            switch(action) {
            case I: case P:
                if(rs.next()) {
                    ps = connection.getDeleteStatement(tableIndex);
                    setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
                    int count = ps.executeUpdate();
                    assert(count == 1);
                } else {
                    if(action == DNX_Action.P) {
                        throw new DnxException(SmhReasonCode.DNX_NO_EXISTING_ROW.description, SmhReasonCode.DNX_NO_EXISTING_ROW, "0016", null);
                    }
                }
                // setInsertInit binds the version, the timestamp and the empty payload first, then
                // returns the index where the four key values start.
                if(action==DNX_Action.I) {
                    ps = connection.getInsertStatement(tableIndex);
                    int idx = setInsertInit(entityType.getEmptyVersion(), sqlMeh.database.storage, ps);
                    setWhereClause(ps, idx, entityId, trfFromKey, multiOrg, hash);
                    int count = ps.executeUpdate();
                    assert(count == 1);
                }
                break;
            case C: case M:
                // C and M share the failure codes below, 0017 for C and 0018 for M, and both
                // require an existing source row.
                String info1Code = action == DNX_Action.C ? "0017" : "0018";
                if(rs.next()) {
                    sb.setLength(0);
                    trfToEntityKeyField.decodeTrim(txn, sb);
                    if(sb.length() == 0) {
                        throw new DnxException(SmhReasonCode.DNX_INVALID_TO_KEY.description, SmhReasonCode.DNX_INVALID_TO_KEY, "0013", null);
                    }
                    // The to-key is padded and hashed the same way as the from-key.
                    Utils.padUTF8(sb, mehTable.keyColumnLength);
                    String trfToKey = sb.toString();
                    int toKeyHash = mehTable.computeHashColumnValue(trfToKey);
                    if(log.isDebugEnabled()) log.debug("Moving MEH record to trf_to_entity_key_field: " + trfToKey);
                    ps = connection.getInsertStatement(mehTable.index);
                    // Copies the selected row's columns from 5 onward into the first insert
                    // parameters, then appends entity id, to-key, multi-org id and to-key hash.
                    // For example, with 8 columns, columns 5 to 8 fill parameters 1 to 4 and the
                    // key values fill parameters 5 to 8.
                    int idx = setInsert(numCols, 5, ps, rs);
                    setWhereClause(ps, idx, entityId, trfToKey, multiOrg, toKeyHash);
                    int count = ps.executeUpdate();
                    // The copy counts as done only when exactly one row is inserted; M then
                    // deletes the source row while C keeps it, and any other count raises
                    // DNX_EXISTING_ROW.
                    if(count == 1) {
                        //do the delete if M, else do nothing
                        if(action == DNX_Action.M) {
                            ps = connection.getDeleteStatement(tableIndex);
                            setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
                            count = ps.executeUpdate();
                            assert(count == 1);
                        }
                    } else {
                        throw new DnxException("record already exists for key: " + trfToKey, SmhReasonCode.DNX_EXISTING_ROW, info1Code, null);
                    }
                } else {
                    throw new DnxException(SmhReasonCode.DNX_NO_EXISTING_ROW.description, SmhReasonCode.DNX_NO_EXISTING_ROW, info1Code, null);
                }
            }                          
            rs.close();

            // Every statement above runs on this one connection and is committed here as a single
            // unit.
            connection.getConnection().commit();
        } catch (Throwable e) {
            try {
                if(connection != null) connection.getConnection().rollback();
            } catch (SQLException sqle) {
                log.error("Could not rollback transaction", sqle);
            }
            // A DnxException passes through unchanged; anything else is wrapped with DNX_ERROR and
            // no info1 code.
            if (e instanceof DnxException) {
                throw (DnxException) e;
            } else {
                throw new DnxException(SmhReasonCode.DNX_ERROR.description, SmhReasonCode.DNX_ERROR, null, e);
            }
        } finally {
            // The connection is released on every path, after either the commit or the rollback.
            if(connection != null) connection.release();
        }
    }

    /**
     * Binds parameter 1 to the version and parameter 2 to the current time, then lets the storage
     * bind the empty payload from index 3 and returns the next free index.
     */
    private int setInsertInit(String emptyVersion, SQLByteStorage storage, PreparedStatement ps) throws SQLException {
        ps.setString(1, emptyVersion);
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        return storage.setParameters(ps, 3, EMPTY_BYTES);
    }

    /**
     * Returns one past the last parameter set; if beginIdx exceeds numCols, nothing is copied and
     * 1 is returned.
     */
    private int setInsert(int numCols, int beginIdx, PreparedStatement ps, ResultSet rs) throws SQLException {
        int insertIdx = 1;
        for(int index = beginIdx; index <= numCols; index++) {
            Object obj = rs.getObject(index);
            ps.setObject(insertIdx++, obj);
        }
        return insertIdx;
    }

    /**
     * Binds entity id, key, multi-org id and hash to four consecutive parameters starting at
     * index; the select, delete and insert calls above all pass them in this order.
     */
    private void setWhereClause(PreparedStatement ps, int index, String entityId, String key, int multiOrg, int hash) throws SQLException {
        ps.setString(index++, entityId);
        ps.setString(index++, key);
        ps.setInt(index++, multiOrg);
        ps.setInt(index++, hash);
    }
}
