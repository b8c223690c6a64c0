/*
 * Loads the active queue call result rows and turns each one into a list of wake-up conditions
 * that are tested against a transaction and its alert. The Factory runs one SQL query ordered by
 * queue_call_result_id and builds one instance per row; the constructor adds the amount, score and
 * score-increase conditions. Four child record lists, each ordered by the same id, are then
 * merge-joined to add string-set conditions to the matching rows. Every condition is started with
 * the message encoding only after all joins finish, and bbw(txn, alert) later returns true as soon
 * as one condition applies.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.Alert;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CharSequenceComparator;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class QueueCallResultInfo {
  /**
   * Row key, and the only value that hashCode and equals use.
   */
  private final long queueCallResultId;
  public final long queueId;
  public final int resultId;
  public final CallResult.ResultType resultType;
  /**
   * These indicators are read in the constructor but only used by the Factory's join methods, to
   * decide which child values are kept for this row.
   */
  public final boolean wake_on_ard_ind;
  public final boolean wake_on_pos_ind;
  public final boolean wake_on_country_code_ind;
  public final boolean wake_on_not_country_code_ind;
  public final boolean wake_on_sic_ind;
  public final boolean wake_on_not_sic_ind;
  /**
   * Ordered wake-up conditions that bbw() checks in turn. The add override drops nulls and returns
   * false for them instead of storing them; serialVersionUID is there because ArrayList is
   * Serializable.
   */
  private final ArrayList<Bbw> bbws = new ArrayList<Bbw>() {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(Bbw bbw) {
      if (bbw == null)
        return false;
      return super.add(bbw);
    }
  };

  @Override
  public String toString() {
    return "queue_call_result_id=" + queueCallResultId + " queue_id=" + queueId + " result_id=" + resultId + " result_type="
        + resultType + " wake_on_ard_ind=" + wake_on_ard_ind + " wake_on_pos_ind=" + wake_on_pos_ind
        + " wake_on_country_code_ind=" + wake_on_country_code_ind + " wake_on_not_country_code_ind="
        + wake_on_not_country_code_ind + " wake_on_not_sic_ind=" + wake_on_not_sic_ind;
  }

  /**
   * Narrows the long id to int, so ids that differ only in their high 32 bits share a hash bucket;
   * equality still compares the full id.
   */
  @Override
  public final int hashCode() {
    return (int) queueCallResultId;
  }

  @Override
  public final boolean equals(Object o) {
    return queueCallResultId == ((QueueCallResultInfo) o).queueCallResultId;
  }

  /**
   * Builds the full list of instances from the database and attaches the child-table conditions to
   * them.
   */
  public final static class Factory extends MetadataFactory<QueueCallResultInfo> {

    private static final Logger logger = Logger.getLogger(QueueCallResultInfo.class);

    /**
     * The ORDER BY is required: every join method assumes the rows come back in ascending
     * queue_call_result_id order. Rows whose queue, call result or own row is logically deleted
     * are excluded.
     */
    private static final String sql = "SELECT qr.queue_call_result_id, qr.queue_id, qr.result_id, "
        + "cr.result_type, qr.wake_on_amt_ind, qr.wake_on_amt, qr.wake_on_ard_ind, qr.wake_on_pos_ind, "
        + "qr.wake_on_country_code_ind, qr.wake_on_not_country_code_ind, qr.wake_on_sic_ind, "
        + "qr.wake_on_not_sic_ind, qr.wake_on_score_1_ind, qr.wake_on_score_2_ind, qr.wake_on_score_3_ind, "
        + "qr.wake_on_score_4_ind, qr.wake_on_score_1, qr.wake_on_score_2, qr.wake_on_score_3, qr.wake_on_score_4, "
        + "qr.wake_on_score_1_increase_ind, qr.wake_on_score_2_increase_ind, qr.wake_on_score_3_increase_ind, "
        + "qr.wake_on_score_4_increase_ind, qr.wake_on_score_1_increase, qr.wake_on_score_2_increase, "
        + "qr.wake_on_score_3_increase, qr.wake_on_score_4_increase FROM fcm_queue_call_result qr, fcm_queue q, fcm_call_result cr "
        + "WHERE qr.queue_id = q.queue_id AND qr.result_id = cr.result_id AND qr.logical_del_ind = '0' "
        + "AND cr.logical_del_ind = '0' AND q.logical_del_ind = '0' ORDER BY qr.queue_call_result_id";

    /**
     * Each child factory loads one table of records keyed by queue_call_result_id. They are built
     * from the same database as this factory so their timing stats can be visited together.
     */
    private final MerchantBBW.Factory merchantBbwFactory;
    private final PosBBW.Factory posBbwFactory;
    private final SicBBW.Factory sicBbwFactory;
    private final ArdBBW.Factory ardBbwFactory;
    private final BbwConfig bbwConfig;
    private final MessageAPIEncoding apie;

    public Factory(SqlDatabase db, BbwConfig config, MessageAPIEncoding apie) {
      super(new ElapsedTimeStats(statName(db, "FCM_QUEUE_CALL_RESULT"), "Get all Queue Call Results."), logger);
      merchantBbwFactory = new MerchantBBW.Factory(db);
      posBbwFactory = new PosBBW.Factory(db);
      sicBbwFactory = new SicBBW.Factory(db);
      ardBbwFactory = new ArdBBW.Factory(db);
      bbwConfig = config;
      this.apie = apie;
    }

    /**
     * Visits this factory's own timing stats first, then those of the four child factories, so one
     * visit reports every query this factory runs.
     */
    @Override
    public void accept(Stat.Visitor visitor) {
      super.accept(visitor);
      ardBbwFactory.accept(visitor);
      merchantBbwFactory.accept(visitor);
      posBbwFactory.accept(visitor);
      sicBbwFactory.accept(visitor);
    }

    /**
     * Runs the main query, applies the four joins in sequence, and starts each condition. The
     * joins append to each row's condition list, so a row's constructor conditions come first,
     * followed by the merchant, ARD, POS and SIC sets.
     */
    public ArrayList<QueueCallResultInfo> getQueueCallResultInfos(SqlConnection cnxn) throws SQLException {
      Statement stmt = cnxn.connection.createStatement();
      try {
        // The base factory runs the query under the stats timer; construct turns each row into an
        // instance.
        ArrayList<QueueCallResultInfo> rv = execute(cnxn, sql, stats);
        // Each join reads rv.get(0) without a check, so all joins are skipped when no rows were
        // found.
        if (!rv.isEmpty()) {
          joinMerchantBBW(cnxn, rv);
          joinArdBBW(cnxn, rv);
          joinPosBBW(cnxn, rv);
          joinSicBBW(cnxn, rv);
        }
        // Starting happens here, after every join has added its conditions, so that conditions
        // built in the constructor and in the joins are all started.
        for (QueueCallResultInfo qcr : rv) {
          for (Bbw bbw : qcr.bbws)
            bbw.start(apie);
        }
        return rv;
      } finally {
        SqlUtils.close(stmt, logger);
      }
    }

    /**
     * Adds up to two string-set conditions to each row: an in-set from records without not_in_ind,
     * and a not-in set from records with it. The values taken are terminal country codes, gated by
     * the row's country-code indicators.
     */
    private void joinMerchantBBW(SqlConnection cnxn, ArrayList<QueueCallResultInfo> rv) throws SQLException {
      ArrayList<MerchantBBW> mbbws = merchantBbwFactory.getMerchantBBWs(cnxn);
      if (mbbws.isEmpty())
        return;
      ArrayList<String> in = new ArrayList<>();
      ArrayList<String> notIn = new ArrayList<>();
      int i = 0;
      int e = rv.size();
      // Example with row ids [10, 20] and records 10, 10, 15, 20, 30: both 10s collect on row 10.
      // Record 15 flushes row 10 and moves to row 20, but is then skipped because its id does not
      // match. Record 20 collects. Record 30 runs past the end and stops the loop, and the code
      // after the loop flushes row 20.
      QueueCallResultInfo qcr = rv.get(i);
      // Both lists are ordered by queue_call_result_id; walk them together.
      bbwLoop: for (MerchantBBW bbw : mbbws) {
        // Before leaving a row, the values gathered for it are flushed onto it, so each row
        // receives at most one in-set and one not-in set.
        while (bbw.queue_call_result_id > qcr.queueCallResultId) {
          // Once the rows are used up, any remaining records have no matching row and are ignored.
          // qcr stays on the last row so that the flush after the loop still covers it.
          if (++i == e)
            break bbwLoop;
          // The list can be cleared right after use because StringSetBbw copies the values into
          // its own array.
          if (!in.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(true, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_MERCHANT.ordinal()], in,
                bbwConfig.ignoreMerchantBbwCase));
            in.clear();
          }
          if (!notIn.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(false, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_NOT_MERCHANT.ordinal()], notIn,
                bbwConfig.ignoreNotMerchantBbwCase));
            notIn.clear();
          }
          qcr = rv.get(i);
        }
        // Records whose id falls between two rows fail this check and are dropped. Records for a
        // row whose indicator is off are also dropped.
        if (bbw.queue_call_result_id == qcr.queueCallResultId) {
          if (bbw.not_in_ind) {
            if (qcr.wake_on_not_country_code_ind)
              notIn.add(bbw.hct_term_cntry_code);
          } else if (qcr.wake_on_country_code_ind)
            in.add(bbw.hct_term_cntry_code);
        }
      }
      // Flushes whatever was gathered for the last row reached, whether the loop ended normally or
      // through the break.
      if (!in.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(true, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_MERCHANT.ordinal()], in,
            bbwConfig.ignoreMerchantBbwCase));
      }
      if (!notIn.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(false, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_NOT_MERCHANT.ordinal()], notIn,
            bbwConfig.ignoreNotMerchantBbwCase));
      }
    }

    /**
     * Same merge walk as the merchant join, but with one in-set per row of rrr_action_code values,
     * kept only when the row's wake_on_ard_ind is set.
     */
    private void joinArdBBW(SqlConnection cnxn, ArrayList<QueueCallResultInfo> rv) throws SQLException {
      ArrayList<ArdBBW> bbws = ardBbwFactory.getArdBBWs(cnxn);
      if (bbws.isEmpty())
        return;
      ArrayList<String> work = new ArrayList<>();
      String nm = bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_ARD.ordinal()];
      int i = 0;
      int e = rv.size();
      QueueCallResultInfo qcr = rv.get(i);
      bbwLoop: for (ArdBBW bbw : bbws) {
        while (bbw.queue_call_result_id > qcr.queueCallResultId) {
          if (++i == e)
            break bbwLoop;
          if (!work.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(true, nm, work, bbwConfig.ignoreArdBbwCase));
            work.clear();
          }
          qcr = rv.get(i);
        }
        // Values that are not collected here never reach a condition, so a row with the indicator
        // off gets no ARD set.
        if (bbw.queue_call_result_id == qcr.queueCallResultId && qcr.wake_on_ard_ind)
          work.add(bbw.rrr_action_code);
      }
      // Attaches the set gathered for the last row visited.
      if (!work.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(true, nm, work, bbwConfig.ignoreArdBbwCase));
      }
    }

    /**
     * Same merge walk, building one in-set per row of ucm_pos values; values are kept only when
     * wake_on_pos_ind is set.
     */
    private void joinPosBBW(SqlConnection cnxn, ArrayList<QueueCallResultInfo> rv) throws SQLException {
      ArrayList<PosBBW> bbws = posBbwFactory.getPosBBWs(cnxn);
      if (bbws.isEmpty())
        return;
      ArrayList<String> work = new ArrayList<>();
      String nm = bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_POS.ordinal()];
      int i = 0;
      int e = rv.size();
      QueueCallResultInfo qcr = rv.get(i);
      bbwLoop: for (PosBBW bbw : bbws) {
        while (bbw.queue_call_result_id > qcr.queueCallResultId) {
          if (++i == e)
            break bbwLoop;
          if (!work.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(true, nm, work, bbwConfig.ignorePosBbwCase));
            work.clear();
          }
          qcr = rv.get(i);
        }
        if (bbw.queue_call_result_id == qcr.queueCallResultId && qcr.wake_on_pos_ind)
          work.add(bbw.ucm_pos);
      }
      if (!work.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(true, nm, work, bbwConfig.ignorePosBbwCase));
      }
    }

    /**
     * Same merge walk as the merchant join, producing an in-set and a not-in set of hct_mer_mcc
     * values. They are gated by wake_on_sic_ind and wake_on_not_sic_ind respectively.
     */
    private void joinSicBBW(SqlConnection cnxn, ArrayList<QueueCallResultInfo> rv) throws SQLException {
      ArrayList<SicBBW> bbws = sicBbwFactory.getSicBBWs(cnxn);
      if (bbws.isEmpty())
        return;
      ArrayList<String> in = new ArrayList<>();
      ArrayList<String> notIn = new ArrayList<>();
      int i = 0;
      int e = rv.size();
      QueueCallResultInfo qcr = rv.get(i);
      bbwLoop: for (SicBBW bbw : bbws) {
        while (bbw.queue_call_result_id > qcr.queueCallResultId) {
          if (++i == e)
            break bbwLoop;
          if (!in.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(true, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_SIC.ordinal()], in,
                bbwConfig.ignoreSicBbwCase));
            in.clear();
          }
          if (!notIn.isEmpty()) {
            qcr.bbws.add(new StringSetBbw(false, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_NOT_SIC.ordinal()], notIn,
                bbwConfig.ignoreNotSicBbwCase));
            notIn.clear();
          }
          qcr = rv.get(i);
        }
        if (bbw.queue_call_result_id == qcr.queueCallResultId) {
          if (bbw.not_in_ind) {
            if (qcr.wake_on_not_sic_ind)
              notIn.add(bbw.hct_mer_mcc);
          } else if (qcr.wake_on_sic_ind)
            in.add(bbw.hct_mer_mcc);
        }
      }
      if (!in.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(true, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_SIC.ordinal()], in,
            bbwConfig.ignoreSicBbwCase));
      }
      if (!notIn.isEmpty()) {
        qcr.bbws.add(new StringSetBbw(false, bbwConfig.bbwFieldNamesByBbwType[BbwType.BBW_NOT_SIC.ordinal()], notIn,
            bbwConfig.ignoreNotSicBbwCase));
      }
    }

    /**
     * Per-row hook; the field-name table from the configuration is passed in so the constructor
     * can name each condition's field.
     */
    @Override
    protected QueueCallResultInfo construct(ResultSet rs) throws SQLException {
      return new QueueCallResultInfo(rs, bbwConfig.bbwFieldNamesByBbwType);
    }
  }

  /**
   * Comparison used by the numeric conditions. Both overloads put the transaction value as val1
   * and the configured threshold as val2.
   */
  private enum Op {
    GREATER_THAN {
      @Override
      boolean appliesTo(long val1, long val2) {
        return val1 > val2;
      }

      @Override
      boolean appliesTo(double val1, double val2) {
        return val1 > val2;
      }
    },

    GREATER_THAN_OR_EQUAL {
      @Override
      boolean appliesTo(long val1, long val2) {
        return val1 >= val2;
      }

      @Override
      boolean appliesTo(double val1, double val2) {
        return val1 >= val2;
      }
    };

    abstract boolean appliesTo(long val1, long val2);

    abstract boolean appliesTo(double val1, double val2);
  }

  /**
   * Applies when the transaction's field, read as a double, is strictly above the configured value
   * (the constructor only uses GREATER_THAN).
   */
  private static class DoubleBbw extends Bbw {

    final Op op;
    private final double doubleValue;

    DoubleBbw(String field, Op op, double doubleValue) {
      super(field);
      this.op = op;
      this.doubleValue = doubleValue;
    }

    @Override
    public boolean appliesTo(ServerTransaction txn, Alert alert) {
      return op.appliesTo(field.getDouble(txn), doubleValue);
    }
  }

  /**
   * Long counterpart of DoubleBbw, used for the score thresholds.
   */
  private static class LongBbw extends Bbw {

    final Op op;
    private final long longValue;

    LongBbw(String field, Op op, long val) {
      super(field);
      this.op = op;
      this.longValue = val;
    }

    @Override
    public boolean appliesTo(ServerTransaction txn, Alert alert) {
      return op.appliesTo(field.getLong(txn), longValue);
    }
  }

  /**
   * Applies when the trimmed transaction field is found in the value set (in is true), or when it
   * is absent (in is false).
   */
  private static class StringSetBbw extends Bbw {

    private final String[] values;
    private final Comparator<CharSequence> comparator;
    private final boolean in;

    StringSetBbw(boolean in, String field, ArrayList<String> values, boolean ignoreCase) {
      this(in, field, values, CharSequenceComparator.valueOf(ignoreCase));
    }

    StringSetBbw(boolean in, String field, ArrayList<String> values, Comparator<CharSequence> comparator) {
      super(field);
      this.in = in;
      this.comparator = comparator;
      // Copies the list into an array, so callers may clear or reuse their list afterwards.
      this.values = values.toArray(new String[values.size()]);
      // Sorting with the same comparator that binarySearch uses is required; with the
      // case-ignoring comparator, both the order and the lookup ignore case. Duplicates do no
      // harm.
      Arrays.sort(this.values, comparator);
    }

    @Override
    public boolean appliesTo(ServerTransaction txn, Alert alert) {
      // Decodes into the transaction's reusable StringBuilder. Because the comparator works on
      // CharSequence, the builder can be searched against the String array without building a new
      // String.
      StringBuilder sb = txn.context.getStringBuilder();
      field.decodeTrim(txn, sb);
      final int index = Arrays.binarySearch(values, sb, comparator);
      // Example: values "US" and "ca" with case ignored sort to ["ca", "US"]; a field " us " is
      // trimmed to "us" and found at index 1, so an in-set applies and a not-in set does not.
      return in ? index >= 0 : index < 0;
    }
  }

  /**
   * Reads the row's fixed columns and then adds one condition for each enabled indicator, in the
   * order amount, score 1, score 1 increase, and so on up to score 4 increase. That order is the
   * order bbw() tries them.
   */
  private QueueCallResultInfo(ResultSet rs, String[] bbwFieldNamesByBbwType) throws SQLException {
    queueCallResultId = rs.getLong("queue_call_result_id");
    queueId = rs.getLong("queue_id");
    resultId = rs.getInt("result_id");
    // The text is trimmed so that surrounding spaces do not reach the lookup.
    resultType = CallResult.ResultType.valueForSQL(rs.getString("result_type").trim());
    wake_on_ard_ind = rs.getBoolean("wake_on_ard_ind");
    wake_on_pos_ind = rs.getBoolean("wake_on_pos_ind");
    wake_on_country_code_ind = rs.getBoolean("wake_on_country_code_ind");
    wake_on_not_country_code_ind = rs.getBoolean("wake_on_not_country_code_ind");
    wake_on_sic_ind = rs.getBoolean("wake_on_sic_ind");
    wake_on_not_sic_ind = rs.getBoolean("wake_on_not_sic_ind");

    // Amount condition: applies when the transaction amount is strictly greater than wake_on_amt.
    if (enabled(rs, "wake_on_amt_ind")) {
      bbws.add(new DoubleBbw(bbwFieldNamesByBbwType[BbwType.BBW_AMT_GREATER_THAN.ordinal()], Op.GREATER_THAN, rs.getDouble("wake_on_amt")));
    }

    if (enabled(rs, "wake_on_score_1_ind")) {
      bbws.add(new LongBbw(bbwFieldNamesByBbwType[BbwType.BBW_SCORE_1_GREATER_THAN.ordinal()], Op.GREATER_THAN, rs
          .getLong("wake_on_score_1")));
    }

    if (enabled(rs, "wake_on_score_1_increase_ind")) {
      String nm = bbwFieldNamesByBbwType[BbwType.BBW_HWM_1_INCREASE_BY.ordinal()];
      // Each increase condition is an anonymous subclass that chooses which high-water score on
      // the alert to compare against; score n uses hwm_fraud_score_n.
      bbws.add(new HwmBBW(nm, rs.getInt("wake_on_score_1_increase")) {
        @Override
        protected Integer existingValue(Alert alert) {
          return alert.hwm_fraud_score_1;
        }
      });
    }

    if (enabled(rs, "wake_on_score_2_ind")) {
      bbws.add(new LongBbw(bbwFieldNamesByBbwType[BbwType.BBW_SCORE_2_GREATER_THAN.ordinal()], Op.GREATER_THAN, rs
          .getLong("wake_on_score_2")));
    }

    if (enabled(rs, "wake_on_score_2_increase_ind")) {
      bbws.add(new HwmBBW(bbwFieldNamesByBbwType[BbwType.BBW_HWM_2_INCREASE_BY.ordinal()], rs.getInt("wake_on_score_2_increase")) {
        @Override
        protected Integer existingValue(Alert alert) {
          return alert.hwm_fraud_score_2;
        }
      });
    }

    if (enabled(rs, "wake_on_score_3_ind")) {
      bbws.add(new LongBbw(bbwFieldNamesByBbwType[BbwType.BBW_SCORE_3_GREATER_THAN.ordinal()], Op.GREATER_THAN, rs
          .getLong("wake_on_score_3")));
    }

    if (enabled(rs, "wake_on_score_3_increase_ind")) {
      String nm = bbwFieldNamesByBbwType[BbwType.BBW_HWM_3_INCREASE_BY.ordinal()];
      bbws.add(new HwmBBW(nm, rs.getInt("wake_on_score_3_increase")) {
        @Override
        protected Integer existingValue(Alert alert) {
          return alert.hwm_fraud_score_3;
        }
      });
    }

    if (enabled(rs, "wake_on_score_4_ind")) {
      bbws.add(new LongBbw(bbwFieldNamesByBbwType[BbwType.BBW_SCORE_4_GREATER_THAN.ordinal()], Op.GREATER_THAN, rs
          .getLong("wake_on_score_4")));
    }

    if (enabled(rs, "wake_on_score_4_increase_ind")) {
      String nm = bbwFieldNamesByBbwType[BbwType.BBW_HWM_4_INCREASE_BY.ordinal()];
      bbws.add(new HwmBBW(nm, rs.getInt("wake_on_score_4_increase")) {
        @Override
        protected Integer existingValue(Alert alert) {
          return alert.hwm_fraud_score_4;
        }
      });
    }
  }

  /**
   * Applies when the transaction's score has risen by at least the threshold above the alert's
   * recorded high-water mark.
   */
  private static abstract class HwmBBW extends Bbw {
    private final int threshold;

    HwmBBW(String fieldName, int threshold) {
      super(fieldName);
      this.threshold = threshold;
    }

    protected abstract Integer existingValue(Alert alert);

    @Override
    public boolean appliesTo(ServerTransaction txn, Alert alert) {
      Integer existingVal = existingValue(alert);
      // With no recorded high-water mark there is nothing to compare against, so the condition
      // does not apply.
      if (existingVal == null)
        return false;
      // Example: high-water mark 600, transaction score 650, threshold 50 gives 650 - 600 = 50,
      // and 50 >= 50 applies; 649 would not.
      int val = field.decodeInt(txn) - existingVal;
      return Op.GREATER_THAN_OR_EQUAL.appliesTo(val, threshold);
    }
  }

  /**
   * Checks conditions in list order and stops at the first one that applies. A row with no
   * conditions never wakes.
   */
  public boolean bbw(ServerTransaction txn, Alert alert) {
    for (Bbw bbw : bbws) {
      if (bbw.appliesTo(txn, alert)) {
        return true;
      }
    }
    return false;
  }

  /**
   * JDBC getBoolean returns false for SQL NULL, so a null indicator leaves its condition off.
   */
  private boolean enabled(ResultSet rs, String field) throws SQLException {
    return rs.getBoolean(field);
  }
}
