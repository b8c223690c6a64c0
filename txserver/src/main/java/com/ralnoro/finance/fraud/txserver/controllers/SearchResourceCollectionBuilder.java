/*
 * Fluent builder whose setters record the paging values, totals and items and return the builder
 * for chaining; create hands them to a new ResourceCollection. Unset values keep their defaults: 0
 * for count, start and limit, null for total and percent, and an empty list for items.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.commons.rest.util.ResourceCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the {@link ResourceCollection} answered by the search endpoints: one page of items with
 * its paging numbers, the total of matches and the percentage they make.
 */
public class SearchResourceCollectionBuilder<T> {

	private String accepts;
	private int count;
	private long start;
	private int limit;
	private Integer total;
	private Double percent;
	private List<T> items = new ArrayList<>();

	public static <T> SearchResourceCollectionBuilder<T> builder() {
		return new SearchResourceCollectionBuilder<>();
	}

	public SearchResourceCollectionBuilder<T> accepts(String accepts) {
		this.accepts = accepts;
		return this;
	}

	public SearchResourceCollectionBuilder<T> count(int count) {
		this.count = count;
		return this;
	}

	public SearchResourceCollectionBuilder<T> start(long start) {
		this.start = start;
		return this;
	}

	public SearchResourceCollectionBuilder<T> limit(int limit) {
		this.limit = limit;
		return this;
	}

	public SearchResourceCollectionBuilder<T> total(Integer total) {
		this.total = total;
		return this;
	}

	public SearchResourceCollectionBuilder<T> percent(Double percent) {
		this.percent = percent;
		return this;
	}

	public SearchResourceCollectionBuilder<T> items(List<T> items) {
		// The list is held as given, not copied, and a null argument replaces the empty default.
		this.items = items;
		return this;
	}

	public ResourceCollection<T> create() {
		// Arguments go in the order items, start, limit, count. For example, start 40, limit 20
		// and count 20 give new ResourceCollection(items, 40, 20, 20, null, accepts, "items").
		ResourceCollection<T> ret = new ResourceCollection<T>(items, start, limit, count, null, accepts, "items");
		ret.setTotal(total);
		ret.setPercent(percent);
		return ret;
	}
}
