/*
 * Caches the field type lists that the model returns for each org node key, segment id version,
 * build id and kind, and fetches from the model only when a key has no entry yet. The cache keeps
 * the full list, and each lookup returns a new list holding only the fields whose display name
 * passes StringUtil.equalsIgnoreCase against the inclusion fields.
 */
package com.ralnoro.finserv.common.model.domain.util;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CustomFieldTypeCache extends ConcurrentHashMap<String, List<FieldType>> {
  private static final long serialVersionUID = 2064885896486575636L;
  private final TypeModel model;
  private final Collection<String> inclusionFields;

  public CustomFieldTypeCache(TypeModel model, Collection<String> inclusionFields) {
    super();
    this.model = model;
    this.inclusionFields = inclusionFields;
  }

  public List<FieldType> getCustomFieldTypes(String multiOrgNodeKey,
                                             String segmentIdVersion,
                                             Integer buildId,
                                             FieldTypeKind kind) {
    String cacheKey = getCacheKey(multiOrgNodeKey, segmentIdVersion, buildId, kind);
    List<FieldType> ret = this.get(cacheKey);
    if (ret == null) {
      ret = model.getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion, buildId, kind);
      this.put(cacheKey, ret);
    }
    // Filtering runs on every call, so callers get a new list and changing it leaves the cached
    // one untouched.
    ret = filter(ret);
    return ret;
  }

  private List<FieldType> filter(List<FieldType> allFields) {
    List<FieldType> ret = new ArrayList<FieldType>();

    // Null or empty input gives a new empty list.
    if (allFields == null || allFields.isEmpty()) {
      return ret;
    }
    for (FieldType fieldType : allFields) {
      if (StringUtil.equalsIgnoreCase(inclusionFields, fieldType.getDisplayName())) {
        ret.add(fieldType);
      }
    }

    return ret;
  }

  /**
   * Joins the four parts with dots, so node "n1", version "v25" and build 3 give "n1.v25.3."
   * followed by the kind's name.
   */
  private String getCacheKey(String multiOrgNodeKey,
                             String segmentIdVersion,
                             Integer buildId,
                             FieldTypeKind kind) {
    StringBuilder builder = new StringBuilder();
    builder.append(multiOrgNodeKey);
    builder.append(".");
    builder.append(segmentIdVersion);
    builder.append(".");
    builder.append(buildId);
    builder.append(".");
    builder.append(kind.name());
    return builder.toString();
  }
}
