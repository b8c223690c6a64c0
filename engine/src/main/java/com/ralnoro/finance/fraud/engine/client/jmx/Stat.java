/*
 * Models a named statistic whose subclasses render their value through printValue, and supplies
 * the shared machinery for walking, sorting and printing stats. Visitor dispatches over single
 * stats, Visitable containers and arrays, and Reset calls reset on each stat it is given.
 * Equality, hashing and compareTo depend only on the name; compareTo ranks the first dotted
 * segment where two names differ by which group of a system-property regex it matches.
 * PrintContext holds the formatting switches, pads names to a common width, drops stats whose
 * value prints as nothing unless printEmpty is set, and renders log2 bucket histograms, counts and
 * millisecond times.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.SystemProperty;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.beans.ConstructorProperties;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Statistic
 * 
 */
public abstract class Stat implements Comparable<Stat> {
  /**
   * Visitor Design Pattern.
   */
  public interface Visitor {
    void visit(Stat stat);

    /**
     * Visits a Stat, a Visitable, or each element of an array; null is skipped.
     */
    default void visit(Object o) {
      // Stat is tested before Visitable, so an object that is both is visited as a Stat; null
      // matches no branch and is skipped, and nested arrays are walked recursively.
      if (o instanceof Stat)
        visit((Stat) o);
      else if (o instanceof Visitable)
        ((Visitable) o).accept(this);
      else if (o instanceof Object[])
        for (Object e : (Object[]) o)
          visit(e);
    }

    /** Called when a whole visit is complete. */
    default void clearVisited() {
    }
  }

  public interface Filter {
    boolean appliesTo(Stat stat);
  }

  public interface Visitable {
    void accept(Visitor visitor);
  }

  public static void visit(Visitable visitable, Visitor visitor) {
    if (visitable != null)
      visitable.accept(visitor);
  }

  public static final class Reset implements Visitor {
    @Override
    public void visit(Stat stat) {
      stat.reset();
    }
  }

  private static final Logger logger = Logger.getLogger(Stat.class);

  /**
   * Compiled once at class load; the number of the first group that captures a name segment
   * becomes that segment's sort rank.
   */
  private static final Pattern order = Pattern.compile(SystemProperty.STATS_ORDER.value);

  public String name;
  public String description;

  public void setDescription(String desc) {
    description = desc;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Volatile so a change made through setEnabled on one thread is seen by readers on other threads
   * without locking.
   */
  protected volatile boolean enabled;

  protected boolean cumulative;

  @ConstructorProperties({"name", "description"})
  public Stat(String name, String desc) {
    this(name, desc, true);
  }

  protected Stat(String name, boolean enabled, boolean cumulative) {
    this(name, name, enabled);
    this.cumulative = cumulative;
  }

  @ConstructorProperties({"name", "description", "enabled"})
  public Stat(String name, String desc, boolean enabled) {
    // Name is trimmed and interned and description trimmed, so null arguments fail here. The
    // assertion reads the untrimmed arguments: an enabled stat may have an empty description only
    // when its name is empty too.
    this.name = name.trim().intern();
    description = desc.trim();
    this.enabled = enabled;
    assert !enabled || !desc.isEmpty() || name.isEmpty();

    if (logger.isTraceEnabled() && getClass() != Stat.class) {
      logger.trace('[' + name + "] \"" + desc + '"');
    }
  }

  public String getDescription() {
    return description;
  }

  /**
   * @param sb
   *          StringBuilder to which to output description of statistic.
   * @param ctx
   *          context controlling the output format.
   */
  public abstract void printValue(StringBuilder sb, PrintContext ctx);

  /**
   * Returns the 1-based number of the first group that captured anything when the whole segment
   * matches, else Integer.MAX_VALUE, so unmatched segments sort after matched ones. With a pattern
   * such as (count)|(rate), "rate" gives 2. Ranks are at least 1, so o1 - o2 in compareTo cannot
   * overflow.
   */
  private int order(String s) {
    Matcher m = order.matcher(s);
    if (m.matches()) {
      int ge = m.groupCount();
      for (int g = 1; g <= ge; ++g) {
        if (m.group(g) != null)
          return g;
      }
    }
    return Integer.MAX_VALUE;
  }

  @Override
  public final int compareTo(Stat o) {
    final String oname = o.name;

    // Scans the common prefix, remembering its last dot, then extends each name from the first
    // difference to its next dot to get the differing segment. For "a.count.x" and "a.rate.y", dot
    // is 1, i is 2, and the segments ranked by order are "count" and "rate".
    int e = Math.min(name.length(), oname.length());
    int i = 0;
    int dot = -1;
    char ch1 = 0;
    char ch2 = 0;

    for (; i < e && (ch1 = name.charAt(i)) == (ch2 = oname.charAt(i)); i++) {
      if (ch1 == '.') {
        dot = i;
      }
    }

    int j = i;
    e = name.length();
    if (j < e) {
      // Starts from the mismatched character, so if that character is a dot the segment ends at i;
      // when one name is a prefix of the other, ch1 and ch2 are the last equal characters.
      for (char ch = ch1; ch != '.'; ch = name.charAt(j)) {
        if (++j >= e)
          break;
      }
    }
    final int o1 = order(name.substring(dot + 1, j));

    j = i;
    e = oname.length();
    if (j < e) {
      for (char ch = ch2; ch != '.'; ch = oname.charAt(j)) {
        if (++j >= e)
          break;
      }
    }
    final int o2 = order(oname.substring(dot + 1, j));

    if (o1 != o2)
      return o1 - o2;

    // Equal ranks fall back to the first differing character, or, when one name is a prefix of the
    // other, put the shorter name first; identical names give 0, consistent with equals.
    return ch1 != ch2 ? ch1 - ch2 : name.length() - oname.length();
  }

  @Override
  public final boolean equals(Object o) {
    // Compares only names, matching hashCode, so two stats of different subclasses with the same
    // name are equal.
    return name.equals(((Stat) o).name);
  }

  public final String getName() {
    return name;
  }

  /**
   * @return true when enabled
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * @param b
   * @see #isEnabled()
   */
  public void setEnabled(boolean b) {
    enabled = b;
  }

  /**
   * Subclasses holding values override this; the Reset visitor calls it for each stat it visits.
   */
  public void reset() {
    // No-op by default.
  }

  public Stat toJMX() {
    return this;
  }

  /**
   * Remove the given stat from this one, and return the result.
   */
  public Stat remove(Stat prev) {
    // Only subclasses that override this, such as StringStat, support subtraction.
    throw new UnsupportedOperationException();
  }

  @Override
  public final int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    new PrintContext().print(sb, this);
    return sb.toString();
  }

  public void print(Printer printer) {
    printer.print(this);
  }

  /**
   * Prints stats, one after the other, into text.
   */
  public static class Printer {
    /**
     * Each print appends to the same builder with no separator between stats.
     */
    private final StringBuilder sb = new StringBuilder();
    private final PrintContext ctx = new PrintContext();

    public Printer() {
    }

    public Printer(Stat stat) {
      print(stat);
    }

    public void print(Stat stat) {
      ctx.print(sb, stat);
    }

    @Override
    public String toString() {
      return sb.toString();
    }
  }

  public static class PrintContext {
    private static final String defaultMilliTimeFormat = SystemProperty.MILLI_TIME_FORMAT.value;

    public int nameValueDelimiterCharacterCount = 1;
    /**
     * Created lazily and reused together with date; both are mutable, so one PrintContext should
     * not be shared between threads.
     */
    private SimpleDateFormat milliTimeFormat;
    private Date date;
    private final String countFormat = "%,7d";
    public boolean printEmpty = false;
    public boolean printBucketCount = true;
    public boolean printBucketPercent = true;
    public boolean printStdDev = false;

    public HashMap<String,Stat> totals;

    private void printBucket(StringBuilder sb, int b, int scale, long val, long total) {
      sb.append("  ");
      // Bucket b spans 2^b time units scaled to milliseconds: with scale 1000 and b 10, 1024 / 1e6
      // * 1000 gives 1.024; whole values print without a fraction.
      final double millis = (1L << b) / 1e6 * scale;

      if (millis == (long) millis) {
        sb.append((long) millis);
      }
      else {
        sb.append(millis);
      }

      sb.append(": ");
      if (val != 0) {
        if (printBucketPercent) {
          double x = 100.0 * val / total;
          // Rounding x * 10 to 1000 means x is at least 99.95; "100." keeps the four-character
          // width that %4.1f would exceed with "100.0".
          sb.append(Math.round(x * 10) == 1000L ? "100." : String.format("%4.1f", x));
        }

        if (printBucketCount) {
          if (printBucketPercent)
            sb.append(' ');
          sb.append(val);
        }
      }
      else {
        // Empty buckets are padded with spaces so columns line up with filled ones.
        if (printBucketPercent)
          sb.append("    ");
        if (printBucketCount)
          sb.append("  ");
      }
    }

    private boolean printBuckets() {
      return printBucketCount || printBucketPercent;
    }

    public void printBuckets(StringBuilder sb, long[] bucketsLog2, int scale, long total) {
      // Prints nothing when both columns are off, or when the total is zero and printEmpty is
      // false; the header marks the enabled columns with % and #.
      if (!(printBuckets() && (total != 0L || printEmpty)))
        return;

      sb.append("  ms:");

      if (printBucketPercent) {
        sb.append('%');
      }

      if (printBucketCount) {
        sb.append('#');
      }

      final int e = bucketsLog2.length;

      for (int b = 0; b < e; ++b) {
        long bktVal = bucketsLog2[b];

        // A run of zero buckets is printed only when a non-zero bucket follows; trailing zeros end
        // the loop. For [0, 3, 0, 0], buckets 0 and 1 are printed and 2 and 3 are dropped.
        if (bktVal == 0L) {
          // Print a run of empty buckets only if a non-empty bucket follows it.
          int z = b;
          for (; z < e; ++z) {
            bktVal = bucketsLog2[z];
            if (bktVal != 0L) {
              for (int x = b; x < z; ++x) {
                printBucket(sb, x, scale, 0L, total);
              }

              b = z;
              break;
            }
          }

          if (z >= e)
            break;
        }

        printBucket(sb, b, scale, bktVal, total);
      }
    }

    public void print(StringBuilder sb, Collection<? extends Stat> c) {
      int w = getMaximumNameLength(c);
      w += nameValueDelimiterCharacterCount;

      for (Stat stat : c) {
        if (stat == null)
          continue;

        int prev = sb.length();
        sb.append("\n");
        // When the stat printed no value, the newline and name are rolled back unless printEmpty
        // asks to keep them.
        if (!print(sb, stat, w) && !printEmpty) {
          sb.setLength(prev);
        }
      }
    }

    /**
     * If this method returns false, the stats were not printed.
     */
    private boolean print(StringBuilder sb, Stat stat, int w) {
      final String name = stat.name;

      sb.append(name);
      final int fill = w - name.length();
      StringBuilders.appendSpaces(sb, fill);

      final int prev = sb.length();
      stat.printValue(sb, this);

      // Nothing appended means an empty value: the padding is removed, leaving the name, and the
      // caller decides whether to discard it.
      if (sb.length() == prev) {
        sb.setLength(prev - fill);
        return false;
      }
      return true;
    }

    private int getMaximumNameLength(Collection<? extends Stat> c) {
      // Without printEmpty each stat is rendered into a scratch builder to learn whether it prints
      // anything, so blank stats do not widen the column and printValue runs twice per stat.
      final StringBuilder sb = printEmpty ? null : new StringBuilder();
      int rv = 0;

      for (Stat s : c) {
        if (s != null) {
          if (sb != null) {
            sb.setLength(0);
            s.printValue(sb, this);
            if (sb.length() == 0)
              continue;
          }

          rv = Math.max(rv, s.name.length());
        }
      }

      return rv;
    }

    private DateFormat getMilliTimeFormat() {
      if (milliTimeFormat == null) {
        milliTimeFormat = new SimpleDateFormat(defaultMilliTimeFormat);
      }

      return milliTimeFormat;
    }

    public String printCount(long count) {
      // Zero prints as an empty string unless printEmpty is set, which is what lets empty stats be
      // dropped; otherwise %,7d right-aligns with grouping, so 1234 becomes "  1,234".
      if (count == 0 && !printEmpty)
        return "";
      return String.format(countFormat, count);
    }

    private Date date() {
      if (date == null)
        date = new Date(0L);
      return date;
    }

    public void print(StringBuilder sb, Stat stat) {
      sb.append(stat.name);
      // Puts nameValueDelimiterCharacterCount spaces between name and value, with no padding to a
      // common width.
      StringBuilders.append(sb, nameValueDelimiterCharacterCount, " ");
      stat.printValue(sb, this);
    }

    public void printMilliTime(StringBuilder sb, long t) {
      // Reuses one Date by setting its time to t, read as milliseconds since the epoch.
      Date d = date();
      d.setTime(t);
      sb.append(getMilliTimeFormat().format(d));
    }
  }
}
