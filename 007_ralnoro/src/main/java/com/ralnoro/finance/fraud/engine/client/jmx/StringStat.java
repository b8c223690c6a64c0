/*
 * Holds a named list of string values for reporting. Values are printed inline when there is
 * exactly one and quoted on separate lines otherwise. `remove` yields the values left after taking
 * out those of another string stat.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.HashSet;

public final class StringStat extends Stat {
  public final String[] values;

  @ConstructorProperties({ "name", "description", "values" })
  public StringStat(String name, String desc, String... values) {
    super(name, desc, true);
    this.values = values;
  }

  public String[] getValues() {
    return values;
  }

  @Override
  public void printValue(StringBuilder sb, Stat.PrintContext ctx) {
    // A single value stays on the name's line after a tab; an empty array prints nothing.
    if ( values.length == 1 ) {
      sb.append("\t").append(values[0]);
      return;
    }

    for (String value : values) {
      sb.append("\n\t'").append(value).append("'");
    }
  }

  @Override
  public StringStat remove(Stat stat) {
    StringStat s = (StringStat) stat;
    // Set difference: {a, b, c} minus {b} gives a new stat holding a and c, in `HashSet` order.
    // Duplicate values collapse.
    HashSet<String> crnt = new HashSet<String>(Arrays.asList(values));
    for ( String value : s.values ) {
      crnt.remove(value);
    }
    // An unchanged size means nothing was removed, so this instance is reused.
    return (crnt.size()==values.length) ? this : new StringStat(name, description, crnt.toArray(new String[crnt.size()]));
  }
}
