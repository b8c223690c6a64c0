/*
 * Holds a fixed list of strings as a statistic, printing each on its own tab-indented quoted line,
 * and can subtract another StringStat's values.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Statistic to hold a String value.
 */
public final class StringStat extends Stat {
  public final String[] values;

  @ConstructorProperties({"name", "description", "values"})
  public StringStat(String name, String desc, String... values) {
    super(name, desc, true);
    this.values = values;
  }

  public String[] getValues() {
    return values;
  }

  @Override
  public void printValue(StringBuilder sb, PrintContext ctx) {
    for (String s : values) {
      sb.append("\n\t'").append(s).append('\'');
    }
  }

  @Override
  public StringStat remove(Stat stat) {
    StringStat s = (StringStat) stat;
    // Subtracts by set difference, so duplicates collapse and order is not kept. When the set size
    // still equals the original length, this is returned: {a, b} minus {c} returns this.
    HashSet<String> crnt = new HashSet<String>(Arrays.asList(values));
    for (String v : s.values) {
      crnt.remove(v);
    }
    return (crnt.size() == values.length) ? this : new StringStat(name, description, crnt.toArray(new String[crnt
        .size()]));
  }
}
