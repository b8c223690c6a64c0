/*
 * Reads rule rows joined with their build-package rows and groups them into RuleBuild objects.
 * getRecentRuleBuilds runs one query over the ten most recently updated completed builds, ordered
 * by build and slot. It cuts the rows into one RuleBuild per build_id while it streams.
 * getRulesForBuild loads one build through a prepared statement and checks fcm_build only when no
 * rules come back, so that an empty build can be told apart from a missing one. Each row becomes a
 * RuleInfo through construct. The constructor leaves queue and ruleBuild unset.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The set of fields in a row of the fcm_build_package table,
 * joined with fcm_rule's fields for its rule_id.
 */
public final class RuleInfo implements Cloneable {
    /**
     * Our Logger
     */
    static final Logger logger = Logger.getLogger(RuleInfo.class);

    public final int rule_id;
    public final int slot_id;
    public final int base_rule_id;
    public final int rule_version_nbr;
    public final EntityType alert_type;
    public final String alert_reason;
    public final RuleState rule_state;
    public final String rule_name;
    public final long build_id;
    public final Long queue_id;
    /**
     * Public and mutable; the constructor does not fill it, so it stays null until assigned,
     * unlike queue_id, which comes from the row.
     */
    public QueueInfo queue;

    /** The build this rule belongs to; set when the build is put together. */
    public RuleBuild ruleBuild;

    private RuleInfo(ResultSet rs) throws SQLException {
        this.base_rule_id = rs.getInt("base_rule_id");
        this.rule_id = rs.getInt("rule_id");
        this.rule_version_nbr = rs.getInt("rule_version_nbr");
        String s = rs.getString("rule_name");
        // A null name becomes an empty string; interning lets many rules across builds share one
        // String per distinct name.
        this.rule_name = s == null ? "" : s.intern();
        // valueOf needs an exact, case-sensitive match with a RuleState constant; any other text
        // throws IllegalArgumentException and aborts the whole load.
        this.rule_state = RuleState.valueOf(rs.getString("state"));
        // Trailing padding is trimmed before the enum lookup; both queries already exclude null
        // and single-blank alert types.
        this.alert_type = EntityType.valueOf(SqlUtils.trimTrailing(rs, "alert_type"));
        s = rs.getString("alert_reason");
        this.alert_reason = s == null ? "" : s.intern();
        this.slot_id = rs.getInt("slot_id");
        // getLong would give 0 for SQL NULL, but both queries require r.queue_id IS NOT NULL; the
        // value is autoboxed into the Long.
        this.queue_id = rs.getLong("queue_id");
        this.build_id = rs.getLong("build_id");
    }

    /**
     * @return a clone of this element.
     */
    @Override
    public RuleInfo clone() {
        try {
            // Shallow copy: the clone shares the queue and ruleBuild references with the original.
            return (RuleInfo) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" build_id=").append(build_id);
        // Zero-padded to four digits, for example slot 7 prints as 0007.
        sb.append(" slot_id=").append(String.format("%04d", slot_id));
        sb.append(" base_rule_id=").append(base_rule_id);
        sb.append(" rule_id=").append(rule_id);
        sb.append(" rule_version_nbr=").append(rule_version_nbr);
        sb.append(" queue_id=").append(queue_id);
        sb.append(" alert_type=").append(alert_type);
        sb.append(" rule_state=").append(rule_state);
        sb.append(" alert_reason='").append(alert_reason).append('\'');
        sb.append(" rule_name='").append(rule_name).append('\'');
        return sb.toString();
    }

    // ------------------------------

    public static final class Factory extends MetadataFactory<RuleInfo> {

        public Factory(SqlDatabase db) {
            super(
                    new ElapsedTimeStats(statName(db, "FCM_RULE"), "Get Rules for a Build."),
                    RuleInfo.logger);

            // Logs both query texts once, when the factory is built.
            if (logger.isDebugEnabled()) {
                logger.debug(latestBuildsSQL);
                logger.debug(buildIdSQL);
            }
        }

        /**
         * rules of the ten most recently completed builds, ordered by build and slot
         */
        private static final String latestBuildsSQL =
                "SELECT r.rule_id, r.base_rule_id, r.rule_version_nbr, r.queue_id, r.alert_reason" +
                        ", r.alert_type, r.rule_name, bp.state, bp.slot_id, bp.build_id" +
                        " FROM fcm_rule r, fcm_build_package bp" +
                        " WHERE bp.rule_id = r.rule_id" +
                        " AND bp.logical_del_ind = '0'" +
                        " AND r.logical_del_ind = '0'" +
                        " AND r.queue_id IS NOT NULL" +
                        " AND r.alert_type IS NOT NULL" +
                        " AND r.alert_type != ' '" +
                        " AND bp.build_id IN " +
                        " (SELECT * FROM     (SELECT build_id     FROM fcm_build " +
                        "    WHERE     logical_del_ind = '0'" +
                        "     AND build_status = 'Completed'" +
                        "     ORDER BY lstupdt_timestamp DESC)" +
                        "   WHERE ROWNUM < 11)" +
                        " ORDER BY build_id, slot_id";

        /**
         * rules of a single build
         */
        private static final String buildIdSQL =
                "SELECT r.rule_id, r.base_rule_id, r.rule_version_nbr, r.queue_id, r.alert_reason" +
                        ", r.alert_type, r.rule_name, bp.state, bp.slot_id, bp.build_id" +
                        " FROM fcm_rule r, fcm_build_package bp" +
                        " WHERE bp.build_id = ?" +
                        " AND bp.rule_id = r.rule_id" +
                        " AND bp.logical_del_ind = '0'" +
                        " AND r.logical_del_ind = '0'" +
                        " AND r.alert_type IS NOT NULL" +
                        " AND r.queue_id IS NOT NULL" +
                        " AND r.alert_type != ' '";

        /**
         * True if fcm_build has any row for the id, whatever its deletion flag or status.
         */
        private boolean buildExists(long buildId, SqlConnection cnxn) throws SQLException {
            String sql = "SELECT 1 FROM fcm_build WHERE build_id=?";
            PreparedStatement stmt = cnxn.getPreparedStatement(sql);
            try {
                stmt.setLong(1, buildId);
                ResultSet rs = stmt.executeQuery();
                boolean rv = rs.next();
                rs.close();
                return rv;
            }
            finally {
                // The statement is handed back to the connection even when the query throws.
                cnxn.release(stmt);
            }
        }

        /**
         * @return a possibly empty list of @{@link RuleBuild} instances for the most recently completed builds
         * @throws java.sql.SQLException DB access error or timeout
         */
        public ArrayList<RuleBuild> getRecentRuleBuilds(int slotLimit, SqlConnection cnxn, MetadataService.QueueData queueData) throws SQLException {
            final ArrayList<RuleBuild> rv = new ArrayList<RuleBuild>();
            // The -1 sentinel differs from any real build id, so the first row always opens a new
            // group.
            long lastBuildId = -1;
            final ArrayList<RuleInfo> rules = new ArrayList<RuleInfo>();
            // This query is timed into a local, unnamed ElapsedTimeStats rather than the shared
            // stats that getRulesForBuild uses.
            final ElapsedTimeStats s = new ElapsedTimeStats("", "");
            for (RuleInfo rule : execute(cnxn, Factory.latestBuildsSQL, s)) {
                // Depends on the ORDER BY build_id in the query. Rows for builds 5, 5, 7 emit
                // RuleBuild 5 with two rules when the first 7 arrives; the loop's tail then emits
                // build 7.
                if (rule.build_id != lastBuildId) {
                    if (!rules.isEmpty()) {
                        rv.add(new RuleBuild(lastBuildId, slotLimit, rules, queueData));
                    }
                    lastBuildId = rule.build_id;
                    rules.clear();
                }
                rules.add(rule);
            }
            // Flushes the final group; with no rows at all, nothing is added and the list is
            // empty.
            if (!rules.isEmpty()) {
                rv.add(new RuleBuild(lastBuildId, slotLimit, rules, queueData));
            }
           // At most ten builds, limited by ROWNUM < 11; a recent build with no qualifying rules
           // produces no RuleBuild, so fewer may come back.
           return rv;
        }

        /**
         * @return the rules of the given build
         * @throws SQLException DB access error or timeout
         * @throws ConfigurationException the requested build was not found and it doesn't exist.
         */
        public RuleBuild getRulesForBuild(long buildId, int slotLimit, SqlConnection cnxn, MetadataService.QueueData queueData)
                throws SQLException {
            final PreparedStatement stmt = cnxn.getPreparedStatement(buildIdSQL);
            try {
                stmt.setLong(1, buildId);
                // Timed into the factory's shared stats.
                final ArrayList<RuleInfo> rules = execute(stmt, stats);
                // buildExists is queried only when the result is empty. An existing build with no
                // qualifying rules still gets a RuleBuild with an empty list, while an unknown id
                // throws ConfigurationException.
                if (rules.isEmpty() && !buildExists(buildId, cnxn)) {
                    throw new ConfigurationException("Build " + buildId + " doesn't exist.");
                }
                return new RuleBuild(buildId, slotLimit, rules, queueData);
            }
            finally {
                // Released on every path, including when the existence check throws.
                cnxn.release(stmt);
            }
        }

        @Override
        protected RuleInfo construct(ResultSet rs) throws SQLException {
            return new RuleInfo(rs);
        }

    }
}
