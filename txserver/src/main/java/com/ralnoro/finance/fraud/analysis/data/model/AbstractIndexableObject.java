/*
 * Base for indexable objects that keeps the index metadata (id, op type, index, type and any
 * custom key) in one string map keyed by Indexable.MetaKeys names. Setters return this so calls
 * can be chained, and getters return null for keys never set; subclasses supply the fields and the
 * serialisation.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractIndexableObject<V> implements Indexable<V>
{

  private final Map<String, String> meta;

  public AbstractIndexableObject()
  {
    this.meta = new LinkedHashMap<String, String>();
  }

  public AbstractIndexableObject(Map<String, String> meta)
  {
    // The given map is kept as is, not copied, so writes through these setters show up in the
    // caller's map and the other way round.
    this.meta = meta;
  }

  @Override
  public String id()
  {
    return meta.get(Indexable.MetaKeys._ID.name());
  }

  public AbstractIndexableObject<V> id(String id)
  {
    meta.put(Indexable.MetaKeys._ID.name(), id);
    return this;
  }

  @Override
  public String meta(String key)
  {
    return meta.get(key);
  }

  public AbstractIndexableObject<V> meta(String key, String value)
  {
    meta.put(key, value);
    return this;
  }

  public AbstractIndexableObject<V> optype(String optype)
  {
    meta.put(Indexable.MetaKeys._OPTYPE.name(), optype);
    return this;
  }

  public String optype()
  {
    return meta.get(Indexable.MetaKeys._OPTYPE.name());
  }

  public AbstractIndexableObject<V> index(String index)
  {
    meta.put(Indexable.MetaKeys._INDEX.name(), index);
    return this;
  }

  @Override
  public String index()
  {
    return meta.get(Indexable.MetaKeys._INDEX.name());
  }

  public AbstractIndexableObject<V> type(String type)
  {
    meta.put(Indexable.MetaKeys._TYPE.name(), type);
    return this;
  }

  @Override
  public String type()
  {
    return meta.get(Indexable.MetaKeys._TYPE.name());
  }

  /**
   * Returns the live map, so changes made by a subclass alter this object's metadata.
   */
  protected Map<String, String> meta()
  {
    return meta;
  }

}
