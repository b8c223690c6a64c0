/*
 * Contract for a document that can be written to the index: metadata accessors, a field payload of
 * type V, and text or JSON rendering.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public interface Indexable<V>
{

  public String type();

  public String index();

  public String id();

  public String meta(String key);

  public V fields();

  public boolean isEmpty();

  public String toText() throws IOException;

  public Object toJsonBuilder() throws IOException;

  public enum MetaKeys
  {
    _OPTYPE, _INDEX, _TYPE, _ID, _VERSION, _TIMESTAMP, _TTL, _ROUTING, _PARENT, _SOURCE, _JOB;

    public static Set<String> makeSet()
    {
      // Each call builds a new mutable set holding the eleven constant names, such as "_ID".
      Set<String> set = new HashSet<String>();
      for (MetaKeys k : EnumSet.allOf(MetaKeys.class))
      {
        set.add(k.name());
      }
      return set;
    }
  }

}
