/*
 * Holds a term's name with its occurrence count and optional min and max values, ordered by count.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

public class FieldTermCount implements Comparable<FieldTermCount> {
	private String termName;
	private long termCount;
	private Number max;
	private Number min;

	public FieldTermCount(String termName) {
		this.termName = termName;
	}

	/**
	 * Orders by descending count: counts 5 and 3 give -1, so sorting puts the 5 first; equal
	 * counts give 0.
	 */
	public int compareTo(FieldTermCount f2) {
		if (this.getTermCount() > f2.getTermCount()) {
			return -1;
		} else if (this.getTermCount() < f2.getTermCount()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Like compareTo but never returns 0: equal counts give -1, so ties are never reported as
	 * equal.
	 */
	public int compareToValues(FieldTermCount f2) {
		return (this.getTermCount() >= f2.getTermCount()) ? -1 : 1;
	}

	public String toString() {
		return "[" + this.termName + ":cnt=" + this.getTermCount() + ":max="
				+ max + "min:=" + min + "]";
	}

	public String getTermName() {
		return termName;
	}

	public void setTermName(String termName) {
		this.termName = termName;
	}

	public long getTermCount() {
		return termCount;
	}

	public void setTermCount(long termCount) {
		this.termCount = termCount;
	}

	public Number getMax() {
		return max;
	}

	public void setMax(Number max) {
		this.max = max;
	}

	public Number getMin() {
		return min;
	}

	public void setMin(Number min) {
		this.min = min;
	}

}
