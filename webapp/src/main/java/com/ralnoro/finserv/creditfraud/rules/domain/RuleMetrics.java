/*
 * Holds one timestamped snapshot of a rule's counters (per-bucket and accumulated counts and
 * populations for ard transactions, alerted transactions, alerted entities and over-threshold
 * execution times) and turns it into lists of Metric objects. Values come in one at a time through
 * the nested MetricType enum: a caller can check a string key with contains, then call
 * newRuleMetrics with the raw value, a formatted timestamp and optionally an existing instance, so
 * repeated calls can fill one object. On the way out, valueOf emits the seven bucketed Metric
 * entries followed by the seven accumulated ValueMetric entries, all stamped with the same
 * millisecond timestamp.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.model.domain.util.Attribute;
import com.ralnoro.finserv.common.model.domain.util.Attribute.DataType;
import com.ralnoro.finserv.common.util.MathUtil;
import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.Metric;
import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.ValueMetric;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Plain mutable holder with no synchronization; every counter is a boxed wrapper, so a counter no
 * MetricType call has set stays null rather than zero.
 */
public class RuleMetrics {

    /**
     * Each counter is paired with a public Attribute constant declared just above its field; the
     * conversion methods take output metric names from these constants, not from the field names.
     */
    public static final Attribute ARD_FIRED_TXN_BKTCNT = new Attribute("ardFiredTxnCount", DataType.LONG);
    private Long ardFiredTxnCount; // ard count
    public static final Attribute ARD_FIRED_TXN_ACCUMCNT = new Attribute("ardFiredTxnAccumCount", DataType.LONG);
    private Long ardFiredTxnAccumCount; // aggregated ard count

    public static final Attribute ARD_TXN_BKTSIZE = new Attribute("ardTxnPopulation", DataType.LONG);
    private Long ardTxnPopulation; // ard population
    public static final Attribute ARD_TXN_ACCUMSIZE = new Attribute("ardTxnAccumPopulation", DataType.LONG);
    private Long ardTxnAccumPopulation; // aggregated ard population


    public static final Attribute ALRT_FIRED_TXN_BKTCNT = new Attribute("alrtFiredTxnCount", DataType.LONG);
    private Long alrtFiredTxnCount; // alert count
    public static final Attribute ALRT_FIRED_TXN_ACCUMCNT = new Attribute("alrtFiredTxnAccumCount", DataType.LONG);
    private Long alrtFiredTxnAccumCount; // aggregated alert count

    public static final Attribute ALRT_TXN_BKTSIZE = new Attribute("alrtTxnPopulation", DataType.LONG);
    private Long alrtTxnPopulation; // alerted txn population
    public static final Attribute ALRT_TXN_ACCUMSIZE = new Attribute("alrtTxnAccumPopulation", DataType.LONG);
    private Long alrtTxnAccumPopulation; // aggregated alerted txn population


    public static final Attribute ALRT_FIRED_ENTITY_BKTCNT = new Attribute("alrtFiredEntityCount", DataType.LONG);
    private Long alrtFiredEntityCount; // alerted entity count
    public static final Attribute ALRT_FIRED_ENTITY_ACCUMCNT = new Attribute("alrtFiredEntityAccumCount", DataType.LONG);
    private Long alrtFiredEntityAccumCount; // aggregated alerted entity count

    public static final Attribute ALRT_ENTITY_BKTSIZE = new Attribute("alrtEntityPopulation", DataType.LONG);
    private Long alrtEntityPopulation; // alerted entity population
    public static final Attribute ALRT_ENTITY_ACCUMSIZE = new Attribute("alrtEntityAccumPopulation", DataType.LONG);
    private Long alrtEntityAccumPopulation; // aggregated alerted entity population


    // how often the rule execution time exceeded its threshold within a bucket
    public static final Attribute RUL_EXECTIME_EXCEED_BKTCNT = new Attribute("execTimeExceededCount", DataType.INTEGER);
    private Integer execTimeExceededCount; // txn count in the bucket where the rule executed too long
    public static final Attribute RUL_EXECTIME_EXCEED_ACCUMCNT = new Attribute("execTimeExceededAccumCount", DataType.INTEGER);
    private Integer execTimeExceededAccumCount; // accumulated txn counts that the rule execution time exceeds


    /* time stamp of this metrics instance */
    private long timestamp;

    /**
     * Fourteen constants, one per counter field: seven bucketed ones constructed with false and
     * seven accumulated ones with true. The constant names match the Attribute field names of the
     * outer class, some with a RUL_ prefix.
     */
    public static enum MetricType {
        /**
         * Every constant follows the same steps: reuse the given instance or create one, overwrite
         * its timestamp, then set exactly one counter. Feeding several types into one instance
         * therefore accumulates counters, but the timestamp from the last call wins.
         */
        RUL_ARD_FIRED_TXN_ACCUMCNT(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                // The timestamp is parsed before the value is converted, so a malformed timestamp
                // throws and leaves the counter untouched, though a reused instance may already
                // have been changed by earlier calls.
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setArdFiredTxnAccumCount(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_FIRED_TXN_ACCUMCNT(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtFiredTxnAccumCount(getLongValue(value));
                return m;
            }
        },
        RUL_ARD_TXN_ACCUMSIZE(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setArdTxnAccumPopulation(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_TXN_ACCUMSIZE(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtTxnAccumPopulation(getLongValue(value));
                return m;
            }
        },
        RUL_EXECTIME_EXCEED_ACCUMCNT(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                // intValue keeps only the low 32 bits, so an accumulated count above
                // Integer.MAX_VALUE wraps. For example, 2147483648 is stored as -2147483648. The
                // sentinel -1 stays -1.
                m.setExecTimeExceededAccumCount(getLongValue(value).intValue());
                return m;
            }
        },
        /**
         * This is the first of the bucketed types, which pass false; only the accumulated ACCUMCNT
         * and ACCUMSIZE constants pass true.
         */
        RUL_EXECTIME_EXCEED_BKTCNT(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setExecTimeExceededCount(getLongValue(value).intValue());
                return m;
            }
        },
        RUL_ARD_FIRED_TXN_BKTCNT(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setArdFiredTxnCount(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_FIRED_TXN_BKTCNT(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtFiredTxnCount(getLongValue(value));
                return m;
            }
        },
        RUL_ARD_TXN_BKTSIZE(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setArdTxnPopulation(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_TXN_BKTSIZE(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtTxnPopulation(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_FIRED_ENTITY_BKTCNT(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtFiredEntityCount(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_FIRED_ENTITY_ACCUMCNT(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtFiredEntityAccumCount(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_ENTITY_BKTSIZE(false) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtEntityPopulation(getLongValue(value));
                return m;
            }
        },
        RUL_ALRT_ENTITY_ACCUMSIZE(true) {
            @Override
            public RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics) {
                RuleMetrics m = (metrics != null) ? metrics : new RuleMetrics();
                m.setTimestamp(timestamp, YYYY_MM_DD_H_HMMSS);
                m.setAlrtEntityAccumPopulation(getLongValue(value));
                return m;
            }
        };

        /**
         * Joda pattern shared by every constant: year, month and day separated by dots, then a
         * six-digit hour-minute-second block, for example 2020.01.31.235959.
         */
        private static final String YYYY_MM_DD_H_HMMSS = "YYYY.MM.dd.HHmmss";
        /**
         * Set once per constant through the constructor and read only through isOverall.
         */
        private boolean isOverall;

        MetricType(boolean isOverall) {
            this.isOverall = isOverall;
        }

        /**
         * Converts the raw value, which may arrive as any Number or as a numeric String, to a
         * Long.
         */
        private static Long getLongValue(Object value) {
            // -1 is the fallback for null and for any type that is neither Number nor String, so
            // callers cannot tell a missing value from a real -1.
            Long ret = -1l;
            if(value != null) {
                if(value instanceof Number) {
                    // Fractional numbers are truncated toward zero by longValue, for example 3.9
                    // becomes 3.
                    ret = ((Number) value).longValue();
                } else if(value instanceof String) {
                    // Long.valueOf accepts only an optional sign and decimal digits. Text such as
                    // "12.0" or " 5" throws NumberFormatException, which propagates out of
                    // newRuleMetrics.
                    ret = Long.valueOf(value.toString());
                }
            }
            return ret;
        }

        /**
         * The value, timestamp and optional target instance are interpreted by each constant's
         * body. When metrics is null, a fresh instance is returned; otherwise the same instance is
         * mutated and returned.
         */
        public abstract RuleMetrics newRuleMetrics(Object value, String timestamp, RuleMetrics metrics);

        /**
         * True for the accumulated counters and false for the per-bucket ones.
         */
        public boolean isOverall() {
            return isOverall;
        }

        /**
         * Lets callers test a key before relying on a constant name. Unlike Enum.valueOf, it
         * returns false instead of throwing for unknown keys, including null, since
         * name().equals(null) is false.
         */
        public static boolean contains(String key) {
            MetricType[] types = MetricType.values();
            for(int i=0; i<types.length; i++) {
                // The comparison is exact and case-sensitive, so "rul_ard_txn_bktsize" is not
                // found.
                if(types[i].name().equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    public Long getArdFiredTxnCount() {
        return ardFiredTxnCount;
    }

    public void setArdFiredTxnCount(Long ardFiredTxnCount) {
        this.ardFiredTxnCount = ardFiredTxnCount;
    }

    public Long getArdTxnPopulation() {
        return ardTxnPopulation;
    }

    public void setArdTxnPopulation(Long ardTxnPopulation) {
        this.ardTxnPopulation = ardTxnPopulation;
    }

    public Long getAlrtFiredTxnCount() {
        return alrtFiredTxnCount;
    }

    public void setAlrtFiredTxnCount(Long alrtFiredTxnCount) {
        this.alrtFiredTxnCount = alrtFiredTxnCount;
    }

    public Long getAlrtTxnPopulation() {
        return alrtTxnPopulation;
    }

    public void setAlrtTxnPopulation(Long alrtTxnPopulation) {
        this.alrtTxnPopulation = alrtTxnPopulation;
    }

    public Long getArdFiredTxnAccumCount() {
        return ardFiredTxnAccumCount;
    }

    public void setArdFiredTxnAccumCount(Long ardFiredTxnAccumCount) {
        this.ardFiredTxnAccumCount = ardFiredTxnAccumCount;
    }

    public Long getArdTxnAccumPopulation() {
        return ardTxnAccumPopulation;
    }

    public void setArdTxnAccumPopulation(Long ardTxnAccumPopulation) {
        this.ardTxnAccumPopulation = ardTxnAccumPopulation;
    }

    public Long getAlrtFiredTxnAccumCount() {
        return alrtFiredTxnAccumCount;
    }

    public void setAlrtFiredTxnAccumCount(Long alrtFiredTxnAccumCount) {
        this.alrtFiredTxnAccumCount = alrtFiredTxnAccumCount;
    }

    public Long getAlrtTxnAccumPopulation() {
        return alrtTxnAccumPopulation;
    }

    public void setAlrtTxnAccumPopulation(Long alrtTxnAccumPopulation) {
        this.alrtTxnAccumPopulation = alrtTxnAccumPopulation;
    }

    public Long getAlrtFiredEntityCount() {
        return alrtFiredEntityCount;
    }

    public void setAlrtFiredEntityCount(Long alrtFiredEntityCount) {
        this.alrtFiredEntityCount = alrtFiredEntityCount;
    }

    public Long getAlrtFiredEntityAccumCount() {
        return alrtFiredEntityAccumCount;
    }

    public void setAlrtFiredEntityAccumCount(Long alrtFiredEntityAccumCount) {
        this.alrtFiredEntityAccumCount = alrtFiredEntityAccumCount;
    }

    public Long getAlrtEntityPopulation() {
        return alrtEntityPopulation;
    }

    public void setAlrtEntityPopulation(Long alrtEntityPopulation) {
        this.alrtEntityPopulation = alrtEntityPopulation;
    }

    public Long getAlrtEntityAccumPopulation() {
        return alrtEntityAccumPopulation;
    }

    public void setAlrtEntityAccumPopulation(Long alrtEntityAccumPopulation) {
        this.alrtEntityAccumPopulation = alrtEntityAccumPopulation;
    }

    public Integer getExecTimeExceededCount() {
        return execTimeExceededCount;
    }

    public void setExecTimeExceededCount(Integer execTimeExceededCount) {
        this.execTimeExceededCount = execTimeExceededCount;
    }

    public Integer getExecTimeExceededAccumCount() {
        return execTimeExceededAccumCount;
    }

    public void setExecTimeExceededAccumCount(Integer execTimeExceededAccumCount) {
        this.execTimeExceededAccumCount = execTimeExceededAccumCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores raw epoch milliseconds directly with no parsing. The String overload below funnels
     * into this setter.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(String timestamp, String format) {
        // Without an explicit zone, the Joda formatter interprets the text in the JVM default time
        // zone, so the same string yields different millis on hosts with different zones. A string
        // that does not match the pattern throws IllegalArgumentException.
        DateTime dt = DateTime.parse(timestamp, DateTimeFormat.forPattern(format));
        this.setTimestamp(dt.getMillis());
    }

    /**
     * The result holds 14 entries: the seven bucketed Metric objects first, in getBucketedValues
     * order, then the seven accumulated ValueMetric objects.
     */
    public static List<Metric> valueOf(RuleMetrics rms) {
        // getBucketedValues returns a new ArrayList, so appending the accumulated entries to it
        // here is possible and does not alter any shared list.
        List<Metric> ret = getBucketedValues(rms);
        ret.addAll(getAccumulatedValues(rms));

        return ret;
    }

    /**
     * Builds seven single-point Metric entries, each with one value at the snapshot timestamp. A
     * counter that was never set is passed to addValue as null.
     */
    public static List<Metric> getBucketedValues(RuleMetrics rms) {
        List<Metric> ret = new ArrayList<>();

        // The timestamp is read once so that every entry in this list carries the same x-value.
        long ts = rms.getTimestamp();
        Metric m0 = new Metric();
        // This refers to the outer Attribute constant of that name, not the MetricType constant,
        // so the metric name comes from the Attribute.
        m0.setName(RUL_EXECTIME_EXCEED_BKTCNT.name());
        m0.addValue(ts, rms.getExecTimeExceededCount());
        ret.add(m0);

        Metric m1 = new Metric();
        m1.setName(ARD_FIRED_TXN_BKTCNT.name());
        m1.addValue(ts, rms.getArdFiredTxnCount());
        ret.add(m1);

        Metric m2 = new Metric();
        m2.setName(ARD_TXN_BKTSIZE.name());
        m2.addValue(ts, rms.getArdTxnPopulation());
        ret.add(m2);

        Metric m3 = new Metric();
        m3.setName(ALRT_FIRED_TXN_BKTCNT.name());
        m3.addValue(ts, rms.getAlrtFiredTxnCount());
        ret.add(m3);

        Metric m4 = new Metric();
        m4.setName(ALRT_TXN_BKTSIZE.name());
        m4.addValue(ts, rms.getAlrtTxnPopulation());
        ret.add(m4);

        Metric m5 = new Metric();
        m5.setName(ALRT_FIRED_ENTITY_BKTCNT.name());
        m5.addValue(ts, rms.getAlrtFiredEntityCount());
        ret.add(m5);

        Metric m6 = new Metric();
        m6.setName(ALRT_ENTITY_BKTSIZE.name());
        m6.addValue(ts, rms.getAlrtEntityPopulation());
        ret.add(m6);
        return ret;
    }

    /**
     * Builds seven ValueMetric entries from the accumulated counters. Each is named after the
     * matching bucketed Attribute and described with the accumulated Attribute, so a bucketed
     * entry and its accumulated counterpart share a name and differ only in description.
     */
    public static List<Metric> getAccumulatedValues(RuleMetrics rms) {
        List<Metric> ret = new ArrayList<>();

        long ts = rms.getTimestamp();
        ValueMetric m0 = new ValueMetric();
        m0.setName(RUL_EXECTIME_EXCEED_BKTCNT.name());
        m0.setDescription(RUL_EXECTIME_EXCEED_ACCUMCNT.name());
        // The execution-time count has no population partner, so this entry gets a plain value and
        // no reduced value.
        m0.setValue(ts, rms.getExecTimeExceededAccumCount());
        ret.add(m0);

        // The count and its population are passed to MathUtil.fraction together. Index 0 of the
        // result goes on the count entry and index 1 on the population entry, so each pair keeps
        // count before population.
        long[] reducedArdValues = MathUtil.fraction(rms.getArdFiredTxnAccumCount(), rms.getArdTxnAccumPopulation());
        ValueMetric m1 = new ValueMetric();
        m1.setName(ARD_FIRED_TXN_BKTCNT.name());
        m1.setDescription(ARD_FIRED_TXN_ACCUMCNT.name());
        m1.setValue(ts, rms.getArdFiredTxnAccumCount());
        // setValue keeps the raw accumulated count, and setReducedValue stores the fraction's
        // first element alongside it at the same timestamp.
        m1.setReducedValue(ts, reducedArdValues[0]);
        ret.add(m1);

        ValueMetric m2 = new ValueMetric();
        m2.setName(ARD_TXN_BKTSIZE.name());
        m2.setDescription(ARD_TXN_ACCUMSIZE.name());
        m2.setValue(ts, rms.getArdTxnAccumPopulation());
        m2.setReducedValue(ts, reducedArdValues[1]);
        ret.add(m2);

        // Same pairing pattern for alerted transactions: the accumulated alert count with the
        // accumulated alert population.
        long[] reducedAlrtFiredValues = MathUtil.fraction(rms.getAlrtFiredTxnAccumCount(), rms.getAlrtTxnAccumPopulation());
        ValueMetric m3 = new ValueMetric();
        m3.setName(ALRT_FIRED_TXN_BKTCNT.name());
        m3.setDescription(ALRT_FIRED_TXN_ACCUMCNT.name());
        m3.setValue(ts, rms.getAlrtFiredTxnAccumCount());
        m3.setReducedValue(ts, reducedAlrtFiredValues[0]);
        ret.add(m3);

        ValueMetric m4 = new ValueMetric();
        m4.setName(ALRT_TXN_BKTSIZE.name());
        m4.setDescription(ALRT_TXN_ACCUMSIZE.name());
        m4.setValue(ts, rms.getAlrtTxnAccumPopulation());
        m4.setReducedValue(ts, reducedAlrtFiredValues[1]);
        ret.add(m4);

        // The last pair uses alerted entities. Its count and population come from the entity
        // fields, not the transaction fields, so each pair stays independent of the others.
        long[] reducedAlrtEntityValues = MathUtil.fraction(rms.getAlrtFiredEntityAccumCount(), rms.getAlrtEntityAccumPopulation());
        ValueMetric m5 = new ValueMetric();
        m5.setName(ALRT_FIRED_ENTITY_BKTCNT.name());
        m5.setDescription(ALRT_FIRED_ENTITY_ACCUMCNT.name());
        m5.setValue(ts, rms.getAlrtFiredEntityAccumCount());
        m5.setReducedValue(ts, reducedAlrtEntityValues[0]);
        ret.add(m5);

        ValueMetric m6 = new ValueMetric();
        m6.setName(ALRT_ENTITY_BKTSIZE.name());
        m6.setDescription(ALRT_ENTITY_ACCUMSIZE.name());
        m6.setValue(ts, rms.getAlrtEntityAccumPopulation());
        // Index 1 of the entity pair goes on the population entry, mirroring m2 and m4 above.
        m6.setReducedValue(ts, reducedAlrtEntityValues[1]);
        ret.add(m6);
        return ret;
    }
}
