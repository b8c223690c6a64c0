/*
 * Keeps the field types whose name and alternate name both lack the match string, returning a new
 * list.
 */
package com.ralnoro.finserv.common.model.domain.filters;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContainsNameFilter implements Filter<FieldType> {

  private final String matchString;
  public ContainsNameFilter(String matchString) {
    this.matchString = matchString;
  }
  public ContainsNameFilter() {
    // Default match string when none is given.
    this.matchString = "##";
  }

  @Override
  public List<FieldType> apply(Collection<FieldType> t) {
    List<FieldType> ret = new ArrayList<>();
    if (t != null) {
      for (FieldType fieldType : t) {
        // With "##", name "A##B" is dropped; name "AB" with alternate name "C" is kept.
        if (!fieldType.getName().contains(matchString) &&
            !fieldType.getAltName().contains(matchString)) {
          ret.add(fieldType);
        }
      }
    }
    // A null input gives an empty list.
    return ret;
  }
}
