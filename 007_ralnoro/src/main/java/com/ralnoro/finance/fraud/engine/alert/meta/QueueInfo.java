/*
 * Loads the live rows of fcm_queue as QueueInfo objects keyed by queue_id, then attaches to each
 * queue the call-result infos whose queueId matches it. Factory runs the queue query through the
 * inherited execute, which builds each object through construct. It then queries call results on
 * the same connection through a nested factory built from the same database, configuration and
 * encoding. Each queue keeps its results in its own map keyed by result id. accept reports timing
 * statistics for both queries.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A wrapper for the fcm_queue table for use at runtime.
 */
public class QueueInfo
{
    public final long queue_id;
    public final boolean queue_sticky_ind;
    public final short queue_priority;
    public final long strategy_id;

    /**
     * Filled only after construction, by Factory.getQueueInfos through addResultInfo; empty for a
     * queue with no matching call results.
     */
    private final HashMap<Integer, QueueCallResultInfo> resultInfoByResultId;

    /**
     * Reads the current row of the cursor. The column labels must match the select list in
     * Factory.sql, and the only caller is Factory.construct.
     */
    private QueueInfo(ResultSet rs) throws SQLException
    {
        this.queue_id = rs.getLong("queue_id");
        this.queue_sticky_ind = rs.getBoolean("queue_sticky_ind");
        this.queue_priority = rs.getShort("queue_priority");
        this.strategy_id = rs.getLong("strategy_id");
        this.resultInfoByResultId = new HashMap<Integer, QueueCallResultInfo>();
    }

    /**
     * Keyed by the info's resultId, so a second info with the same id replaces the first.
     */
    public void addResultInfo(QueueCallResultInfo resultInfo)
    {
        Integer id = resultInfo.resultId;
        this.resultInfoByResultId.put(id, resultInfo);
    }

    /**
     * Returns null when no call result with this id was attached to the queue.
     */
    public QueueCallResultInfo getResultInfo(Integer resultId)
    {
        return this.resultInfoByResultId.get(resultId);
    }

    /**
     * Compare the priorities of this and that.
     *
     * @return -1 if this &lt; that, 1 if
     * this &gt; that, else 0
     */
    public int compare(QueueInfo that)
    {
        return Utils.compare(queue_priority, that.queue_priority);
    }

    /**
     * @see Object#toString
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("queue_id=").append(this.queue_id);
        sb.append(" queue_priority=").append(this.queue_priority);
        sb.append(" queue_sticky_ind=").append(this.queue_sticky_ind);
        sb.append(" strategy_id=").append(this.strategy_id);
        return sb.toString();
    }

    /**
     * Factory for QueueInfo.
     */
    final public static class Factory extends MetadataFactory<QueueInfo>
    {
        private static final Logger logger = Logger.getLogger(QueueInfo.class);
        /**
         * Loads only rows whose logical_del_ind is '0', and selects exactly the four columns the
         * constructor reads.
         */
        private static final String sql =
            "SELECT queue_id, queue_priority, queue_sticky_ind, strategy_id FROM fcm_queue WHERE logical_del_ind = '0'";
        private final QueueCallResultInfo.Factory queueCallResultInfoFactory;

        public Factory(SqlDatabase db, BbwConfig bbwConfig, MessageAPIEncoding apie)
        {
            super(new ElapsedTimeStats(statName(db, "FCM_QUEUE"), "Get all Queues."), logger);
            this.queueCallResultInfoFactory = new QueueCallResultInfo.Factory(db, bbwConfig, apie);
        }

        /**
         * Query FCM_QUEUE and the queue call results for QueueInfo.
         */
        public HashMap<Long, QueueInfo> getQueueInfos(SqlConnection cnxn) throws SQLException
        {
            ArrayList<QueueInfo> list = execute(cnxn, sql);
            // The map is sized to the row count. If two rows share a queue_id, the later row
            // replaces the earlier one.
            HashMap<Long, QueueInfo> rv = new HashMap<Long, QueueInfo>(list.size());
            for (QueueInfo q : list)
                rv.put(q.queue_id, q);

            // The second query runs only after the queue map is complete, so every result can be
            // matched against it. Results whose queueId has no loaded queue are dropped by the
            // null check below.
            ArrayList<QueueCallResultInfo> crs = this.queueCallResultInfoFactory.getQueueCallResultInfos(cnxn);
            for (QueueCallResultInfo cr : crs)
            {
                QueueInfo q = rv.get(cr.queueId);
                if (q != null)
                    q.addResultInfo(cr);
            }
            return rv;
        }

        /**
         * @see MetadataFactory#accept(Stat.Visitor)
         */
        @Override
        public void accept(Stat.Visitor visitor)
        {
            // Reports this factory's own statistic first, then the nested call-result factory's,
            // so one visitor sees both queries.
            super.accept(visitor);
            this.queueCallResultInfoFactory.accept(visitor);
        }

        /**
         * @see MetadataFactory#construct(ResultSet)
         */
        @Override
        protected QueueInfo construct(ResultSet rs) throws SQLException
        {
            return new QueueInfo(rs);
        }
    }
}
