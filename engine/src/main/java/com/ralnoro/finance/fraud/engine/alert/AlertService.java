/*
 * Decides which fired rules of a transaction lead to alerts, and tracks which entities already
 * have one. Either start or the copying constructor wires in the message encoding, metadata view
 * and both factories, and builds one key per alert type. hasAlertedEntity, addAlertedEntity and
 * removeAlertedEntity test and edit the alerted-entities KeySet with those keys. The two rule
 * scans read the RRF segment bit by bit and map each set bit to a rule slot in the transaction's
 * rule build.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.TenantMultiOrg;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleState;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.DelimitedCompoundValue;
import com.ralnoro.finance.fraud.engine.client.action.FieldValue;
import com.ralnoro.finance.fraud.engine.client.action.KeySet;
import com.ralnoro.finance.fraud.engine.client.action.StringValue;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AlertService implements Shutdownable, Stat.Visitable {
    /**
     * Entry i selects one bit of an RRF byte, from the high bit at i=0 down to the low bit at i=7.
     * With slotId = byteIndx*8 + i + 1, the high bit of the first byte is slot 1.
     */
    private static final byte[] RRF_BITMASK = { -128, 64, 32, 16, 8, 4, 2, 1 };

    private static final Logger logger = Logger.getLogger(AlertService.class);
    private final KeySet alertedEntities;
    /**
     * Indexed by EntityType ordinal; an entity type with no key stays null. The copying
     * constructor shares this same array.
     */
    private final KeySet.Key[] alertedEntityKeysByEntityType;
    private Level firedRuleHasNoEntityValueLogLevel = Level.ERROR;
    private boolean alertActionEnabled;
    private boolean fetchContactGmtOffset;
    private float defaultGmtOffset;
    private String userName;
    private String alertOrigin;

    public MetadataService.View metadataView;
    public AlertFactory alertFactory;
    public AlertAction.Factory alertActionFactory;
    private boolean started;
    private Field rrf_rule_data;
    private Field smh_build_num;
    private MessageAPIEncoding apie;

    public KeySet getAlertedEntities() {
        return alertedEntities;
    }

    @ConstructorProperties(value = { "alertedEntities" })
    public AlertService(KeySet alertedEntities) {
        super();
        this.alertedEntities = alertedEntities;
        alertedEntityKeysByEntityType = new KeySet.Key[EntityType.valueCount ];
        alertActionEnabled = true;
        fetchContactGmtOffset = true;
        defaultGmtOffset = 0.0f;
        userName = System.getProperty("user.name");
        alertOrigin = "ONDEMAND";
    }

    public void setFiredRuleHasNoEntityValueLogLevel(Level level) {
        this.firedRuleHasNoEntityValueLogLevel = level;
    }

    /**
     * May be overwritten by createAlertedEntityKeys for any entity type that has an AlertType in
     * the metadata view.
     */
    public void setAlertedEntityKey(EntityType type, KeySet.Key key) {
        alertedEntityKeysByEntityType[type.ordinal()] = key;
    }

    /**
     * Builds a service for a new metadata view from one that has already started. It copies that
     * service's settings, encoding, fields and KeySet, and shares its key array. The AlertFactory
     * is reused when the alert types are unchanged, and the action factory is reused whenever the
     * source has one; otherwise new ones are built against db.
     */
    public AlertService(SqlDatabase db, MetadataService.View metadataView, AlertService alertSvc) throws SQLException {
        super();
        assert alertSvc.started;
        alertActionEnabled = alertSvc.alertActionEnabled;
        alertOrigin = alertSvc.alertOrigin;
        defaultGmtOffset = alertSvc.defaultGmtOffset;
        fetchContactGmtOffset = alertSvc.fetchContactGmtOffset;
        userName = alertSvc.userName;
        apie = alertSvc.apie;
        rrf_rule_data = alertSvc.rrf_rule_data;
        smh_build_num = alertSvc.smh_build_num;
        alertedEntities = alertSvc.alertedEntities;
        alertedEntityKeysByEntityType = alertSvc.alertedEntityKeysByEntityType;
        this.metadataView = metadataView;
        // == compares the alert-type arrays by identity, so the factory is reused only when the
        // view holds the very same array.
        if (alertSvc.alertFactory != null && alertSvc.metadataView.alertTypes == metadataView.alertTypes) {
            this.alertFactory = alertSvc.alertFactory;
        } else {
            this.alertFactory = new AlertFactory(
                apie.api, db, metadataView.alertTypes, userName, alertOrigin,
                fetchContactGmtOffset, defaultGmtOffset);
        }
        if (alertSvc.alertActionFactory == null) {
            this.alertActionFactory = new AlertAction.Factory(db);
        } else {
            this.alertActionFactory = alertSvc.alertActionFactory;
        }
        // Keys are built only while the slot for the last EntityType is still empty; building them
        // needs apie, which the source service set in start.
        if (alertedEntityKeysByEntityType[EntityType.valueCount - 1] == null) {
            createAlertedEntityKeys(new StartContext(apie));
        }
        started = true;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getUserName() { return this.userName; }

    /**
     * Each key joins the tenant multi-org value, the alert type's alertedEntityValue and the value
     * of its entity field, using the KeySet's delimiter. Each key is started before it is stored.
     */
    private void createAlertedEntityKeys(StartContext ctx) {
        for (AlertType alertType : this.metadataView.alertTypes) {
            DelimitedCompoundValue key = new DelimitedCompoundValue(
                alertedEntities.multipartKeyDelimiter,
                new TenantMultiOrg(),
                new StringValue(alertType.type.alertedEntityValue),
                new FieldValue(alertType.field_name));
            key.start(ctx);
            this.alertedEntityKeysByEntityType[alertType.type.ordinal()] = key;
        }
    }

    /**
     * Synchronized and run once; later calls return at once. The encoding and its two fields are
     * set first, since the scans and key creation depend on them. If the database is unavailable,
     * the view, factories and keys may stay unset, but started still becomes true.
     */
    public synchronized void start(ServerContext ctx) throws Exception {
        if (started) {
            return;
        }

        this.apie = ctx.getMessageApiEncoding();
        rrf_rule_data = apie.api.getField("rrf_rule_data");
        smh_build_num = apie.api.getField("smh_build_num");
        
        alertedEntities.start(ctx);
        try {
            this.metadataView = ctx.ose.metadataService.getView();
            SqlDatabase db = ctx.ose.metadataService.database;
            this.alertFactory = new AlertFactory(
                apie.api,
                db,
                metadataView.alertTypes, userName, alertOrigin, fetchContactGmtOffset, defaultGmtOffset);
            this.alertActionFactory = alertActionEnabled ? new AlertAction.Factory(db) : AlertAction.Factory.NO_OP;
            createAlertedEntityKeys(ctx);
        } catch (SqlDatabase.UnavailableException e) {
        }
        started = true;
    }

    public void setAlertOrigin(String s) {
        this.alertOrigin = s;
    }

    /**
     * A null KeySet makes every transaction count as alerted. Otherwise the shared StringBuilder
     * is cleared and filled with each alert type's key in turn, but only for types whose entity
     * field is present. The first key found in the set returns true.
     */
    public boolean hasAlertedEntity(ServerTransaction txn) {
        if (alertedEntities == null) return true;
        StringBuilder sb = txn.context.getStringBuilder();
        for (AlertType alertType : this.metadataView.alertTypes) {
            if (! alertType.field_name.isMissing(txn)) {
                KeySet.Key key = this.alertedEntityKeysByEntityType[alertType.type.ordinal()];
                sb.setLength(0);
                key.assignValue(txn, sb);
                if (alertedEntities.contains(sb)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void shutdown() { }

    private RuleBuild getRuleBuild(ServerTransaction txn) {
        long buildId = smh_build_num.getLong(txn);
        return metadataView.getRuleBuild(buildId);
    }

    /**
     * A set bit with no rule in the build is logged as an error and yields null, which both scans
     * skip.
     */
    private RuleInfo getRuleBySlot(RuleBuild
            build, int slot) {
        RuleInfo rf = build.getRuleBySlot(slot);
        if (rf == null) {
            logger.error("Build " + build.build_id + " has no rule defined for (fired) slot " + slot);
        }
        return rf;
    }

    /**
     * Only production rules apply. Rules don't get alerts if there is no entity value;
     * this is logged at a configurable level.
     */
    private boolean ruleAppliesTo(RuleInfo rf, ServerTransaction txn) {
        AlertType at = metadataView.alertTypesByEntityType[rf.alert_type.ordinal()];
        // The entity check comes first, so a production rule without an entity value is still
        // rejected and logged.
        if (at.field_name.isMissing(txn)) {
            // The guard skips String.format when the configured level is off.
            if (logger.isEnabledFor(firedRuleHasNoEntityValueLogLevel)) {
                logger.log(
                    firedRuleHasNoEntityValueLogLevel,
                    String.format(
                        "Rule \"%s\" (id=%d, slot=%d) fired, but the entity field %s has no value.",
                        rf.rule_name, rf.rule_id, rf.slot_id, at.field_name
                    ));
            }
            return false;
        }

        return rf.rule_state == RuleState.Production;
    }

    /**
     * Returns an array indexed by EntityType ordinal. Each entry holds the applicable fired rule
     * whose queue accepts alerts and sorts first under queue.compare, or null where no rule
     * qualifies. A later rule replaces the current one only if it compares strictly lower, so on a
     * tie the lower slot wins.
     */
    public RuleInfo[] getWinningFiredRuleByEntityType(ServerTransaction txn) {
        RuleBuild build = getRuleBuild(txn);
        byte[] rrf = txn.getSegment(SegmentType.RRF);
        // The scan reads 375 bytes starting 750 past the rrf_rule_data offset, covering slots 1 to
        // 3000, so the segment must be at least that long.
        int offset = rrf_rule_data.offset + 750;
        RuleInfo[] rv = new RuleInfo[EntityType.valueCount];
        /*
         * for each byte in rrf:
         *   if it has bits turned on:
         *     for each turned on bit:
         *       if it's a prod rule:
         *         the winning rule is the highest priority according to the queue it is in
         */
        for (int byteIndx = 0; byteIndx < 375; ++byteIndx) {
            // Zero bytes are skipped early; offset still advances so that it stays in step with
            // byteIndx.
            byte rrfByte = rrf[offset];
            if (rrfByte == 0) {
                ++offset;
                continue;
            }

            for (int bitIndx = 0; bitIndx < RRF_BITMASK.length; ++bitIndx) {
                int val = RRF_BITMASK[bitIndx] & rrfByte;
                if (val == 0) continue;

                int bitPos = bitIndx + 1;
                // Example: byteIndx 2 with rrfByte 64 matches only RRF_BITMASK[1], so bitPos is 2
                // and slotId is 2*8+2 = 18.
                int slotId = (byteIndx * 8) + bitPos;
                RuleInfo rf = getRuleBySlot(build, slotId);
                if (rf != null && ruleAppliesTo(rf, txn) && rf.queue.acceptsAlerts) {
                    int et = rf.alert_type.ordinal();
                    if (rv[et] == null || rf.queue.compare(rv[et].queue) < 0) {
                        rv[et] = rf;
                    }
                }
            }

            ++offset;
        }
        return rv;
    }

    /** @return the map of AlertTypes to rules or {@code null} if no rules fired. */
    @CheckForNull
    public HashMap<AlertType, ArrayList<RuleInfo>> getFiredRulesByAlertType(ServerTransaction txn) {
        HashMap<AlertType, ArrayList<RuleInfo>> rv = null;
        RuleBuild build = getRuleBuild(txn);
        AlertType[] alertTypes = metadataView.alertTypesByEntityType;
        byte[] rrf = txn.getSegment(SegmentType.RRF);
        int offset = rrf_rule_data.offset + 750;
        /*
         * for each rrf byte:
         *   if it has bits turned on:
         *     for each turned on bit:
         *       does the rule apply to the entity of the transaction?
         */
        for (int byteIndx = 0; byteIndx < 375; ++byteIndx, ++offset) {
            // Both byteIndx and offset advance in the loop header, so the continue on a zero byte
            // keeps them aligned.
            byte rrfByte = rrf[offset];
            if (rrfByte == 0) continue;

            for (int bitIndx = 0; bitIndx < RRF_BITMASK.length; ++bitIndx) {
                int val = RRF_BITMASK[bitIndx] & rrfByte;
                if (val == 0) continue;

                int bitPos = bitIndx + 1;
                int slotId = (byteIndx * 8) + bitPos;
                RuleInfo rf = getRuleBySlot(build, slotId);
                if (rf != null && ruleAppliesTo(rf, txn)) {
                    if (rv == null) rv = new HashMap<AlertType, ArrayList<RuleInfo>>();
                    AlertType at = alertTypes[rf.alert_type.ordinal()];
                    ArrayList<RuleInfo> list = rv.get(at);
                    if (list == null) {
                        list = new ArrayList<RuleInfo>();
                        rv.put(at, list);
                    }
                    list.add(rf);
                }
            }
        }
        return rv;
    }


    /**
     * These settings are read when start or the copying constructor builds the factories; a change
     * made later does not reach factories already built.
     */
    public void setAlertActionEnabled(boolean b) {
        this.alertActionEnabled = b;
    }

    public void setFetchContactGmtOffset(boolean b) {
        this.fetchContactGmtOffset = b;
    }

    public void setDefaultGmtOffset(float f) {
        this.defaultGmtOffset = f;
    }

    @Override
    public void accept(Stat.Visitor stats) {
        // A factory can be null if start met an unavailable database, so each one is checked.
        if (this.alertFactory != null) this.alertFactory.accept(stats);
        if (this.alertActionFactory != null) this.alertActionFactory.accept(stats);
    }

    /**
     * Builds the key from txn.alertContext.alertType, which must be set. The debug line is written
     * only when the set actually held the key.
     */
    public void removeAlertedEntity(ServerTransaction txn) {
        StringBuilder sb = txn.context.getStringBuilder();
        appendKeyValue(txn, sb);
        boolean b = alertedEntities.remove(sb);
        if (b && logger.isDebugEnabled()) logger.debug("REMOVED \"" + sb + "\"");
    }

    /**
     * A type without a created key gives a NullPointerException here.
     */
    private void appendKeyValue(ServerTransaction txn, StringBuilder sb) {
        EntityType type = txn.alertContext.alertType.type;
        KeySet.Key key = alertedEntityKeysByEntityType[type.ordinal()];
        key.assignValue(txn, sb);
    }

    /**
     * Adds the key, and logs at debug only when the key was newly added.
     */
    public void addAlertedEntity(ServerTransaction txn) {
        StringBuilder sb = txn.context.getStringBuilder();
        appendKeyValue(txn, sb);
        boolean b = alertedEntities.add(sb);
        if (b && logger.isDebugEnabled()) logger.debug("ADDED \"" + sb + "\"");
    }
}
