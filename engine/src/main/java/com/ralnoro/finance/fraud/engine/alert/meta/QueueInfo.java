/*
 * Loads the live rows of fcm_queue into QueueInfo objects keyed by queue_id and attaches each
 * queue's call-result records to it. Factory.getQueueInfos runs the queue query and builds the map
 * first. It then loads every QueueCallResultInfo through its nested factory and files each one
 * under its resultId in the matching queue. compare ranks queues that accept alerts ahead of those
 * that do not, and otherwise by priority. The factory reports its own timing stats and the nested
 * factory's stats to a Stat visitor.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.engine.util.Ode42M1;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class QueueInfo {
        
    public final long queue_id;
    public final boolean queue_sticky_ind;
    public final short queue_priority;
    public final long strategy_id;

    /**
     * true if this queue accepts alerts, ie queue.status is Active or Inactive
     */
    @Ode42M1
    public final boolean acceptsAlerts;

    /**
     * Call-result infos of this queue keyed by resultId; empty after construction and filled only
     * through addResultInfo.
     */
    private final HashMap<Integer,QueueCallResultInfo> resultInfoByResultId;

    private QueueInfo(ResultSet rs) throws SQLException {
        this.queue_id = rs.getLong("queue_id");
        this.queue_sticky_ind = rs.getBoolean("queue_sticky_ind");
        this.queue_priority = rs.getShort("queue_priority");
        final String s = SqlUtils.trimTrailing(rs, "queue_status");
        // Case-insensitive match, so any other status value (or a different spelling) makes the
        // queue reject alerts.
        this.acceptsAlerts = s.equalsIgnoreCase("Active") || s.equalsIgnoreCase("Inactive");
        this.strategy_id = rs.getLong("strategy_id");
        this.resultInfoByResultId = new HashMap<Integer, QueueCallResultInfo>();
    }
    
    /**
     * A second entry with the same resultId replaces the first.
     */
    public void addResultInfo(QueueCallResultInfo resultInfo) {
        final Integer id = resultInfo.resultId;
        resultInfoByResultId.put(id, resultInfo);
    }
    
    /**
     * Returns null when no result info with that id was attached.
     */
    public QueueCallResultInfo getResultInfo(Integer resultId) {
        return resultInfoByResultId.get(resultId);
    }

    /**
     * Negative means this queue sorts first. An accepting queue against a non-accepting one gives
     * -1 whatever the priorities; two accepting queues with priorities 1 and 5 are ordered by
     * Utils.compare on those priorities.
     */
    public int compare(QueueInfo that) {
        if (this.acceptsAlerts == that.acceptsAlerts) {
            return Utils.compare(queue_priority, that.queue_priority);
        }
        else {
            return acceptsAlerts ? -1 : 1;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("queue_id=").append(queue_id);
        sb.append(" queue_priority=").append(queue_priority);
        sb.append(" queue_sticky_ind=").append(queue_sticky_ind);
        sb.append(" strategy_id=").append(strategy_id);
        sb.append(" acceptsAlerts=").append(acceptsAlerts);
        return sb.toString();
    }

    // ------------------------------
    
    public static final class Factory extends MetadataFactory<QueueInfo> {

        private static final Logger logger = Logger.getLogger(QueueInfo.class);
        private final QueueCallResultInfo.Factory queueCallResultInfoFactory;

        /**
         * Soft-deleted queues are left out, so call results that point at them find no queue below
         * and are dropped.
         */
        private static final String sql =
            "SELECT queue_id, queue_priority, queue_sticky_ind, queue_status, strategy_id"
          + " FROM fcm_queue"
          + " WHERE logical_del_ind = '0'";

        public Factory(SqlDatabase db, BbwConfig bbwConfig, MessageAPIEncoding apie) {
            super(
                    new ElapsedTimeStats(statName(db, "FCM_QUEUE"), "Get all Queues."),
                    logger);
            queueCallResultInfoFactory = new QueueCallResultInfo.Factory(db, bbwConfig, apie);
        }

        public HashMap<Long,QueueInfo> getQueueInfos(SqlConnection cnxn) throws SQLException {
            ArrayList<QueueInfo> list = execute(cnxn, sql);
            final HashMap<Long,QueueInfo> rv = new HashMap<Long,QueueInfo>(list.size());
            for (QueueInfo q : list) {
                // If two rows had the same queue_id, the later one would replace the earlier.
                rv.put(q.queue_id, q);
            }
            // Must run after the map is complete, because each result is routed through rv by its
            // queueId.
            final ArrayList<QueueCallResultInfo> crs = queueCallResultInfoFactory.getQueueCallResultInfos(cnxn);
            for (QueueCallResultInfo cr : crs) {
                final QueueInfo q = rv.get(cr.queueId);
                // Results whose queue was not loaded are silently skipped.
                if (q != null) {
                    q.addResultInfo(cr);
                }
            }
            return rv;
        }

        @Override
        public void accept(Stat.Visitor visitor) {
                // Passes the visitor to both factories so their query timings are reported
                // together.
                super.accept(visitor);
                queueCallResultInfoFactory.accept(visitor);
        }

        @Override
        protected QueueInfo construct(ResultSet rs) throws SQLException {
            return new QueueInfo(rs);
        }

    }
}
