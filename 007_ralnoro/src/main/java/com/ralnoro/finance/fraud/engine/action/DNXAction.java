/*
 * Applies a DNX segment's request to one entity row of an SQL MEH table, inside a single database
 * transaction. start resolves the DNX fields and builds the shared blank version strings. execute
 * decodes the action, entity type, id and from key, then selects the row keyed by entity id,
 * padded key, multi-org id and hash. It then deletes and re-inserts the row (I), deletes it (P),
 * or copies it under the to key (C) and deletes the source (M). On any failure the work is rolled
 * back and a DnxException leaves the method.
 */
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

/**
 * <p>
 * DNX segment processor. Depending on the DNX action it copies or moves an entity's MEH row
 * to a new key, re-initialises the row, or deletes it.
 *
 * @see DNX_Action
 * @see DNX_EntityType
 */
public class DNXAction extends Action {
    /**
     * Zero-length payload written by action I, so a re-initialised row carries no stored data.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final Logger log = Logger.getLogger(DNXAction.class);
    /**
     * These fields are resolved once in start and read by execute for each transaction, so start
     * must run before execute.
     */
    private Field actionField;
    private Field entityTypeField;
    private Field entityIdField;
    private Field trfFromEntityKeyField;
    private Field trfToEntityKeyField;

    private enum DNX_Action {
        C, M, I, P;

        /**
         * Any failure of valueOf becomes a DnxException with DNX_ERROR: info code 0013 for a blank
         * value and 0014 otherwise, so "X" gives 0014 and "" gives 0013.
         */
        public static DNX_Action getValue(String action) {
            try {
                return DNX_Action.valueOf(action);
            } catch (Throwable t) {
                String info1Code = (action.trim().length() == 0 ? "0013" : "0014");
                throw new DnxException("Invalid DNX_Action value: " + action, SmhReasonCode.DNX_ERROR, info1Code, t);
            }
        }
    }

    private enum DNX_EntityType {
        V {
            public MEHTable getMEHTable(MEHTable[] tables) {
                // Lazy lookup: the first call scans the table array once and fills both cached
                // tables. If no table of this type exists, the value stays null and the scan
                // repeats on every call.
                if (vTable == null) initTables(tables);
                return vTable;
            }

            public String getEmptyVersion() {
                return vEmptyVersion;
            }
        },
        Z {
            public MEHTable getMEHTable(MEHTable[] tables) {
                if (zTable == null) initTables(tables);
                return zTable;
            }

            public String getEmptyVersion() {
                return zEmptyVersion;
            }
        };

        /**
         * Same mapping as DNX_Action.getValue, but an unknown type reports
         * DNX_INVALID_ENTITY_TYPE.
         */
        public static DNX_EntityType getValue(String entityType) {
            try {
                return DNX_EntityType.valueOf(entityType);
            } catch (Throwable t) {
                String info1Code = (entityType.trim().length() == 0 ? "0013" : "0014");
                throw new DnxException("Invalid DNX_EntityType value: " + entityType, SmhReasonCode.DNX_INVALID_ENTITY_TYPE, info1Code, t);
            }
        }

        abstract public MEHTable getMEHTable(MEHTable[] tables);

        abstract public String getEmptyVersion();

        /**
         * These are static, so one copy serves every DNXAction instance; volatile makes a value
         * written by one thread visible to the others.
         */
        private static volatile MEHTable vTable;
        private static volatile MEHTable zTable;
        private static volatile String zEmptyVersion;
        private static volatile String vEmptyVersion;

        /**
         * Tables whose type is neither Z nor V are skipped; if two tables share a type, the later
         * one in the array wins.
         */
        private static void initTables(MEHTable[] tables) {
            for (MEHTable table : tables) {
                switch (table.type) {
                    case Z:
                        zTable = table;
                        break;
                    case V:
                        vTable = table;
                        break;
                }
            }
        }
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        MessageAPI api = ctx.getMessageApiEncoding().api;

        this.actionField = api.getField("DNX_action");
        this.entityTypeField = api.getField("DNX_entity_type");
        this.entityIdField = api.getField("DNX_entity_id");
        this.trfFromEntityKeyField = api.getField("DNX_trf_from_entity_key");
        this.trfToEntityKeyField = api.getField("DNX_trf_to_entity_key");

        // Blank version strings are built only by the first instance to start, as spaces as long
        // as the matching field, so a field of length 8 yields eight spaces; later instances reuse
        // them.
        if (DNX_EntityType.zEmptyVersion == null) {
            int len = api.getField("Z00_content_id_version").getLength();
            StringBuilder sb = new StringBuilder(len);
            StringBuilders.appendSpaces(sb, len);
            DNX_EntityType.zEmptyVersion = sb.toString();
        }
        if (DNX_EntityType.vEmptyVersion == null) {
            int len = api.getField("V00_build_num").getLength();
            StringBuilder sb = new StringBuilder(len);
            StringBuilders.appendSpaces(sb, len);
            DNX_EntityType.vEmptyVersion = sb.toString();
        }
    }

    @Override
    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;

        // Transactions without a DNX segment are left untouched.
        if (!stxn.hasSegment(SegmentType.DNX)) return;

        // Both checks run before any connection is taken, so a misconfiguration throws without a
        // rollback: the MEH must be an SQLMEH and its local cache must be off.
        SQLMEH sqlMeh = null;
        if (stxn.ose.meh instanceof SQLMEH) {
            sqlMeh = (SQLMEH) stxn.ose.meh;
        } else {
            throw new ConfigurationException("DNX segments can only be run with non cacheing SQLMEH");
        }
        if (sqlMeh.config.localCacheEnabled) {
            throw new ConfigurationException("DNX segments can only be run with non cacheing SQLMEH");
        }

        SQLMEHConnection connection = null;
        try {
            connection = sqlMeh.getSQLConnection();

            // Decoding errors raised here are already DnxExceptions, so after the rollback they
            // pass through the catch unchanged.
            DNX_Action action = DNX_Action.getValue(actionField.decodeTrim(txn));
            DNX_EntityType entityType = DNX_EntityType.getValue(entityTypeField.decodeTrim(txn));
            String entityId = entityIdField.decodeTrim(txn);

            MEHTable mehTable = entityType.getMEHTable(sqlMeh.database.tables);
            int tableIndex = mehTable.index;

            // The from key must be non-blank (info code 0013). It is then padded to the table's
            // key column length with Utils.padUTF8, and its hash becomes the fourth key value.
            String fromKeyFieldNm = trfFromEntityKeyField.decodeTrim(txn);
            if (fromKeyFieldNm.isEmpty()) {
                throw new DnxException(SmhReasonCode.DNX_INVALID_FROM_KEY.description,
                        SmhReasonCode.DNX_INVALID_FROM_KEY, "0013", null);
            }
            StringBuilder sb = new StringBuilder(mehTable.keyColumnLength);
            sb.append(fromKeyFieldNm);
            Utils.padUTF8(sb, mehTable.keyColumnLength);
            String trfFromKey = sb.toString();
            int hash = mehTable.computeHashColumnValue(trfFromKey);

            // The multi-org id is part of every key used below, so the same entity under another
            // org is not matched.
            int multiOrg = stxn.getMultiOrg().id;
            if (log.isDebugEnabled()) {
                log.debug("Received a DNX segment with action: " + action + " entity_id: " + entityId +
                        " trf_from_entity_key_field: " + trfFromKey);
            }

            // Selects the source row by its four key values; numCols later bounds the column copy
            // for C and M.
            PreparedStatement ps = connection.getSelectStatement(tableIndex, 1);
            setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
            ResultSet rs = ps.executeQuery();
            int numCols = rs.getMetaData().getColumnCount();

            int count;
            switch (action) {
                case I:
                case P:
                    if (rs.next()) {
                        ps = connection.getDeleteStatement(tableIndex);
                        setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
                        count = ps.executeUpdate();
                        assert count == 1;
                    } else if (action == DNX_Action.P) {
                        throw new DnxException(SmhReasonCode.DNX_NO_EXISTING_ROW.description,
                                SmhReasonCode.DNX_NO_EXISTING_ROW, "0016", null);
                    }
                    // Else: Here for an Insert but no row currently exists, so just insert the new version.
                    if (action == DNX_Action.I) {
                        // The insert first binds the blank version, the current time and the empty
                        // payload, then binds the four key values from the index that
                        // setInsertInit returns.
                        ps = connection.getInsertStatement(tableIndex);
                        int idx = setInsertInit(entityType.getEmptyVersion(), sqlMeh.database.storage, ps);
                        setWhereClause(ps, idx, entityId, trfFromKey, multiOrg, hash);
                        count = ps.executeUpdate();
                        assert count == 1;
                    }
                    break;
                case M:
                case C:
                default:
                    // Info code 0017 marks a failed copy and 0018 a failed move.
                    String info1Code = (action == DNX_Action.C ? "0017" : "0018");
                    if (rs.next()) {
                        // sb is reused for the to key. The to key is padded and hashed by the same
                        // rules as the from key, and a blank to key fails with info code 0013.
                        sb.setLength(0);
                        trfToEntityKeyField.decodeTrim(txn, sb);
                        if (sb.length() == 0) {
                            throw new DnxException(SmhReasonCode.DNX_INVALID_TO_KEY.description,
                                    SmhReasonCode.DNX_INVALID_TO_KEY, "0013", null);
                        }
                        Utils.padUTF8(sb, mehTable.keyColumnLength);
                        String trfToKey = sb.toString();
                        int toKeyHash = mehTable.computeHashColumnValue(trfToKey);

                        if (log.isDebugEnabled()) {
                            log.debug("Moving MEH record to trf_to_entity_key_field: " + trfToKey);
                        }

                        ps = connection.getInsertStatement(mehTable.index);
                        // Pick up after the four hash fields: entity_id, entity_key, organization_id, hash_column
                        int idx = setInsert(numCols, 5, ps, rs);
                        setWhereClause(ps, idx, entityId, trfToKey, multiOrg, toKeyHash);
                        count = ps.executeUpdate();
                        // An insert count other than one is reported as DNX_EXISTING_ROW; an
                        // insert that throws instead ends up as DNX_ERROR through the catch.
                        if (count != 1) {
                            throw new DnxException("record already exists for key: " + trfToKey,
                                    SmhReasonCode.DNX_EXISTING_ROW, info1Code, null);
                        }
                        // For M the source row is deleted through the same connection, so the copy
                        // and the delete are committed or rolled back together.
                        if (action == DNX_Action.M) {
                            ps = connection.getDeleteStatement(tableIndex);
                            setWhereClause(ps, 1, entityId, trfFromKey, multiOrg, hash);
                            count = ps.executeUpdate();
                            assert count == 1;
                        }
                    } else {
                        // C or M with no source row fails with DNX_NO_EXISTING_ROW and the
                        // action's info code.
                        throw new DnxException(SmhReasonCode.DNX_NO_EXISTING_ROW.description,
                                SmhReasonCode.DNX_NO_EXISTING_ROW, info1Code, null);
                    }
                    break;
            }
            rs.close();
            // All statements issued for this segment are committed together here.
            connection.getConnection().commit();
        } catch (Throwable e) {
            // Any failure, assertion errors included, triggers a rollback. A failed rollback is
            // only logged, so the original error still propagates: as is if it is already a
            // DnxException, otherwise wrapped as DNX_ERROR with no info code.
            try {
                if (connection != null) connection.getConnection().rollback();
            } catch (SQLException sqle) {
                log.error("Could not rollback transaction", sqle);
            }
            if (e instanceof DnxException)
                throw ((DnxException) e);
            throw new DnxException(SmhReasonCode.DNX_ERROR.description, SmhReasonCode.DNX_ERROR, null, e);
        } finally {
            // The connection is released on every path, after the commit or the rollback.
            if (connection != null) connection.release();
        }
    }

    /**
     * Binds the blank version to parameter 1 and the current time to parameter 2, then lets the
     * storage bind the empty payload from parameter 3 on; it returns the next free index for the
     * key values.
     */
    private int setInsertInit(String emptyVersion, SQLByteStorage storage, PreparedStatement ps) throws SQLException {
        ps.setString(1, emptyVersion);
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

        // Store an empty payload
        return storage.setParameters(ps, 3, EMPTY_BYTES);
    }

    /**
     * Copies columns beginIdx to numCols of the current row into parameters from 1 upward and
     * returns the next free index; with numCols 9 and beginIdx 5, columns 5 to 9 fill parameters 1
     * to 5 and 6 is returned.
     */
    private int setInsert(int numCols, int beginIdx, PreparedStatement ps, ResultSet rs) throws SQLException {
        int insertIdx = 1;
        for (int index = beginIdx; index <= numCols; index++) {
            Object obj = rs.getObject(index);
            ps.setObject(insertIdx++, obj);
        }
        return insertIdx;
    }

    /**
     * Binds entity id, key, multi-org id and hash to four consecutive parameters starting at
     * index. Index 1 serves the WHERE clause of select and delete; a later index serves the
     * trailing key columns of an insert.
     */
    private void setWhereClause(PreparedStatement ps, int index, String entityId, String key, int multiOrg, int hash) throws SQLException {
        ps.setString(index++, entityId);
        ps.setString(index++, key);
        ps.setInt(index++, multiOrg);
        ps.setInt(index++, hash);
    }
}
