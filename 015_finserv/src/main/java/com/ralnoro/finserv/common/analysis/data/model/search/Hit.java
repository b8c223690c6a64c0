/*
 * Represents one search result as a Document plus a score, per-field highlighted text fragments
 * and named pages of nested hits. Each getter creates an empty value on first access when the
 * field is null, so callers can fill the maps in place. Ordering follows HitScore, and equality,
 * hashing and text output use reflection over the fields.
 */
package com.ralnoro.finserv.common.analysis.data.model.search;

import com.ralnoro.finserv.common.analysis.data.model.document.Document;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class Hit extends Document implements Comparable<Hit> {

  private HitScore score;
  private Map<String, List<String>> highlighting;
  private Map<String, HitsPage> innerHits;

  public HitScore getScore() {
    if (score == null) {
      score = new HitScore();
    }
    return score;
  }

  public void setScore(HitScore score) {
    this.score = score;
  }

  public Map<String, List<String>> getHighlighting() {
    if (highlighting == null) {
      highlighting = new LinkedHashMap<>();
    }
    return highlighting;
  }

  public void setHighlighting(Map<String, List<String>> highlighting) {
    this.highlighting = highlighting;
  }

  public Map<String, HitsPage> getInnerHits() {
    if (innerHits == null) {
      innerHits = new LinkedHashMap<>();
    }
    return innerHits;
  }

  public void setInnerHits(Map<String, HitsPage> innerHits) {
    this.innerHits = innerHits;
  }

  /**
   * Calls getScore on both hits, so comparing also creates empty scores on hits that had none; the
   * order is whatever HitScore.compareTo defines.
   */
  @Override
  public int compareTo(Hit that) {
    return getScore().compareTo(that.getScore());
  }

  /**
   * Reflection compares the raw fields, so a hit whose highlighting getter created an empty map is
   * not equal to an otherwise identical hit whose field is still null.
   */
  @Override
  public boolean equals(final Object obj) {
    return EqualsBuilder.reflectionEquals(this, obj);
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

}
