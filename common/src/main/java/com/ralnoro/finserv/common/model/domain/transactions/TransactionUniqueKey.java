/*
 * Identifies a transaction by a numeric id, a processing timestamp and an optional partition key,
 * and converts between that key, maps of column values and a pipe-delimited id string. Timestamps
 * given as text are parsed against a list of patterns, tried in order, either as UTC or in the
 * default time zone. Setters return this so keys can be built in one chain, and equals and
 * hashCode compare all three fields so keys work in sets and maps.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class represents the unique key of any Transaction entity.
 *
 * This class also handles the RQO_PROC_UTC_DATETIME processing. You
 * may pass the Date directly, in which case no additional conversions happen. Otherwise, you can pass the date as a string, and it will attempt
 * to be parsed with each of the given formats in turn.
 */
public class TransactionUniqueKey implements Serializable {

  public static final String PARTITION_KEY = "PARTITION_KEY";
  public static final String RQO_PROC_UTC_DATETIME = "RQO_PROC_UTC_DATETIME";
  public static final String CMX_TRAN_ID = "CMX_TRAN_ID";

  /**
   * Order matters: the first pattern that parses the text wins, so a pattern placed later is used
   * only when every earlier one fails.
   */
  public static final String[] RQO_PROC_UTC_DATETIME_FORMATS = new String[] { "yyyy-MM-dd HH:mm:ss.SS",
      "yyyy-MM-dd HH:mm:ss.SSSSSS",
      "MMM-dd hh.mm.ss.SSSSSS a",
      "ddMMMyyyy:HH:mm:ss.SS"

  };

  /**
   * String.split takes a regular expression, where a bare | would match the empty string and split
   * between every character, hence the escaped form.
   */
  private static final String ID_ESC_SEPARATOR = "\\|";
  private static final String ID_SEPARATOR = "|";
  private static final long serialVersionUID = -4281599771903146787L;

  private Long cmxTranId;
  private Date rqoProcUtcDateTime;
  private String partitionKey;

  public Long getCmxTranId() {
    return cmxTranId;
  }

  public TransactionUniqueKey setCmxTranId(final String cmxTranId) {
    // Long.valueOf throws NumberFormatException for non-numeric text; the Long overload then
    // stores the result.
    this.setCmxTranId(Long.valueOf(cmxTranId));
    return this;
  }

  public TransactionUniqueKey setCmxTranId(final Long cmxTranId) {
    this.cmxTranId = cmxTranId;
    return this;
  }

  public Date getRqoProcUtcDateTime() {
    return this.rqoProcUtcDateTime;
  }

  public TransactionUniqueKey setRqoProcUtcDateTime(final Date rqoProcUtcDateTime) {
    this.rqoProcUtcDateTime = rqoProcUtcDateTime;
    return this;
  }

  public TransactionUniqueKey setRqoProcUtcDateTime(final String rqoProcUtcDateTime, final String[] formats) {
    return setRqoProcUtcDateTime(rqoProcUtcDateTime, formats, false);
  }

  public TransactionUniqueKey setRqoProcUtcDateTime(final String rqoProcUtcDateTime, final String[] formats,
      final boolean providedInUTC) {
    // Keeps the first parse error so it can be rethrown if no pattern matches; a later success
    // clears it. An empty formats array leaves the field unchanged and throws nothing.
    RuntimeException ex = null;
    for (final String format : formats) {
      final DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
      DateTime time = null;
      try {
        time = formatter.parseDateTime(rqoProcUtcDateTime);
        // With providedInUTC the text is read as UTC wall time; otherwise Joda's default time zone
        // applies, so the same text yields different instants on hosts with different zones.
        if (providedInUTC) {
          time = formatter.withChronology(ISOChronology.getInstanceUTC()).parseDateTime(rqoProcUtcDateTime);
        } else {
          time = formatter.parseDateTime(rqoProcUtcDateTime);
        }
      } catch (final RuntimeException e) {
        ex = ex == null ? e : ex;
        continue;
      }
      ex = null;
      this.rqoProcUtcDateTime = time.toDate();
      break;
    }
    if (ex != null) {
      throw ex;
    }
    return this;
  }

  /**
   * Uses the same three fields as equals, null-safe, so equal keys hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.cmxTranId == null) ? 0 : this.cmxTranId.hashCode());
    result = prime * result + ((this.partitionKey == null) ? 0 : this.partitionKey.hashCode());
    result = prime * result + ((this.rqoProcUtcDateTime == null) ? 0 : this.rqoProcUtcDateTime.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison means a subclass instance is never equal to a plain key.
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final TransactionUniqueKey other = (TransactionUniqueKey) obj;
    if (this.cmxTranId == null) {
      if (other.cmxTranId != null) {
        return false;
      }
    } else if (!this.cmxTranId.equals(other.cmxTranId)) {
      return false;
    }
    if (this.partitionKey == null) {
      if (other.partitionKey != null) {
        return false;
      }
    } else if (!this.partitionKey.equals(other.partitionKey)) {
      return false;
    }
    if (this.rqoProcUtcDateTime == null) {
      if (other.rqoProcUtcDateTime != null) {
        return false;
      }
    } else if (!this.rqoProcUtcDateTime.equals(other.rqoProcUtcDateTime)) {
      return false;
    }
    return true;
  }

  public String getPartitionKey() {
    return this.partitionKey;
  }

  public TransactionUniqueKey setPartitionKey(final String partitionKey) {
    this.partitionKey = partitionKey;
    return this;
  }

  public static TransactionUniqueKey valueOf(final Map<String, ?> item, boolean timeInUTC) {
    return valueOf(item, null, timeInUTC);
  }

  /**
   * Returns null unless both the id and the timestamp are present; values go through
   * String.valueOf, so a Long id and its text form give the same key. Parse failures propagate to
   * the caller.
   */
  public static TransactionUniqueKey valueOf(final Map<String, ?> item, String[] dateTimeFormat, boolean timeInUTC) {
    if (dateTimeFormat == null) {
      dateTimeFormat = RQO_PROC_UTC_DATETIME_FORMATS;
    }
    final TransactionUniqueKey key = new TransactionUniqueKey();
    final Object cmxTranId = item.get(CMX_TRAN_ID);
    final Object rqoProcUtcDateTime = item.get(RQO_PROC_UTC_DATETIME);
    final Object partitionKey = item.get(PARTITION_KEY);
    if (cmxTranId != null && rqoProcUtcDateTime != null) {
      key.setCmxTranId(String.valueOf(cmxTranId));
      key.setRqoProcUtcDateTime(String.valueOf(rqoProcUtcDateTime), dateTimeFormat, timeInUTC);
      if (partitionKey != null) {
        key.setPartitionKey(String.valueOf(partitionKey));
      }
      return key;
    } else {
      return null;
    }
  }

  /**
   * Null keys and keys without a partition key are skipped; the set drops duplicates.
   */
  public static Set<String> getPartitionKeys(final Collection<TransactionUniqueKey> uniqueKeys) {
    final Set<String> ret = new HashSet<String>();
    for (final TransactionUniqueKey uniqueKey : uniqueKeys) {
      if (uniqueKey != null && uniqueKey.getPartitionKey() != null) {
        ret.add(uniqueKey.getPartitionKey());
      }
    }
    return ret;
  }

  public static TransactionUniqueKey valueOf(final String id) {
    final Map<String, String> item = new HashMap<String, String>();
    if (id.indexOf(ID_SEPARATOR) >= 0) {
      // The limit of 3 keeps any further pipes inside the partition key: 42|T|p|q splits into 42,
      // T and p|q.
      final String[] parts = id.split(ID_ESC_SEPARATOR, 3);
      final int len = parts.length;
      if (len >= 1) {
        item.put(CMX_TRAN_ID, parts[0]);
      }
      if (len >= 2) {
        item.put(RQO_PROC_UTC_DATETIME, parts[1]);
      }
      if (len >= 3) {
        item.put(PARTITION_KEY, parts[2]);
      }
      // The timestamp text is parsed as UTC, then the Date is replaced by a java.sql.Timestamp
      // holding the same milliseconds.
      final TransactionUniqueKey tuk = valueOf(item, true);
      tuk.setRqoProcUtcDateTime(new Timestamp(tuk.getRqoProcUtcDateTime().getTime()));
      return tuk;
    } else {
      return null;
    }
  }

  /**
   * Splits the id the same way as the static valueOf but stores the raw text parts without parsing
   * and uses no instance state; an id without a pipe is stored whole under _id. A null map is
   * replaced by a LinkedHashMap, which keeps insertion order.
   */
  public final Map<String, Object> valueOf(final String id, Map<String, Object> ret) {
    if (ret == null) {
      ret = new LinkedHashMap<String, Object>();
    }
    if (id.indexOf(ID_SEPARATOR) >= 0) {
      final String[] parts = id.split(ID_ESC_SEPARATOR, 3);
      final int len = parts.length;
      if (len >= 1) {
        ret.put(CMX_TRAN_ID, parts[0]);
      }
      if (len >= 2) {
        ret.put(RQO_PROC_UTC_DATETIME, parts[1]);
      }
      if (len >= 3) {
        ret.put(PARTITION_KEY, parts[2]);
      }
    } else {
      ret.put("_id", id);
    }
    return ret;
  }

  @Override
  public String toString() {
    // The timestamp is printed as epoch milliseconds, so the output does not depend on the time
    // zone.
    return "TransactionUniqueKey [cmxTranId=" + this.cmxTranId + ", rqoProcUtcDateTime="
        + (this.rqoProcUtcDateTime == null ? null : this.rqoProcUtcDateTime.getTime()) + ", partitionKey="
        + this.partitionKey + "]";
  }
}
