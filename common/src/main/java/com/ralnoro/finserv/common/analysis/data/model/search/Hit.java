/*
 * Search result document carrying a score, highlighted fragments per field and named pages of
 * inner hits. Each getter creates an empty value on first access, so callers can add to it without
 * null checks; ordering between hits follows HitScore's own comparison.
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

    /**
     * Never returns null: a missing score, even one cleared through setScore(null), is replaced by
     * a new HitScore stored on this hit.
     */
    public HitScore getScore() {
        if(score == null){
            score = new HitScore();
        }
        return score;
    }

    public void setScore(HitScore score) {
        this.score = score;
    }

    public Map<String, List<String>> getHighlighting() {
        if(highlighting == null){
            highlighting = new LinkedHashMap<>();
        }
        return highlighting;
    }

    public void setHighlighting(Map<String, List<String>> highlighting) {
        this.highlighting = highlighting;
    }

    public Map<String, HitsPage> getInnerHits() {
        if(innerHits == null){
            innerHits = new LinkedHashMap<>();
        }
        return innerHits;
    }

    public void setInnerHits(Map<String, HitsPage> innerHits) {
        this.innerHits = innerHits;
    }

    /**
     * Calls getScore on both hits, so comparing can attach a new empty score to either one.
     */
    @Override
    public int compareTo(Hit that) {
        return this.getScore().compareTo(that.getScore());
    }

    @Override
    public boolean equals(Object obj) {
        // Because getters fill in empty values, a hit whose getter has run can differ by
        // reflection from an otherwise identical hit whose field is still null.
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
