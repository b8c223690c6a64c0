/*
 * Adds scope and risk to FVTSearchRequest and builds instances through a nested Builder. The
 * Builder hands a new TASSearchRequest to SearchRequest.Builder. It overrides the inherited
 * setters so they delegate and then return this Builder type. That lets a chain call setRisk or
 * setScope after any inherited setter. equals, hashCode and toString are all computed by
 * reflection over the fields.
 */
package com.ralnoro.finserv.common.analysis.tas.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Elastic Search request configuration.Used to configure TAS search request
 *
 */
public final class TASSearchRequest extends FVTSearchRequest {

	/**
	 * Holds scope
	 */
	@JsonProperty("scope")
	private String scope;

	/**
	 * Holds risk
	 */
	@JsonProperty("risk")
	private Boolean risk;

	/**
	 * Constructor
	 */
	public TASSearchRequest() {
		// Every instance starts with externalRequest false, including the one the Builder creates.
		setExternalRequest(false);
	}

	/**
	 * Set scope
	 *
	 * @param scope
	 *            holds scope value
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Set risk
	 *
	 * @param risk
	 *            representing risk
	 */
	public void setRisk(Boolean risk) {
		this.risk = risk;
	}

	/**
	 * Get scope
	 *
	 * @return return scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * Get risk
	 *
	 * @return return risk
	 */
	public Boolean getRisk() {
		return risk;
	}

	@Override
	public boolean equals(Object obj) {
		// reflectionEquals compares the non-transient fields, including inherited ones. Because
		// hashCode reflects over the same fields, equal requests get equal hash codes, and any new
		// field joins both checks automatically.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Lists each field with its value, using reflection.
		return ToStringBuilder.reflectionToString(this);
	} 

	/**
	 * Builder for Request. Follows builder pattern. Configures the request
	 */
	public static final class Builder extends SearchRequest.Builder {

		/**
		 * Constructor
		 */
		public Builder() {
			// This fresh TASSearchRequest becomes the inherited request field, which build and
			// getRequest later cast back.
			super(new TASSearchRequest());

		}

		/**
		 * Get request
		 *
		 * @return returns search request
		 */
		private TASSearchRequest getRequest() {
			// Relies on request still being the TASSearchRequest passed in by this Builder's
			// constructor.
			return (TASSearchRequest) request;
		}

		/**
		 * Build the request
		 *
		 * @return returns search request
		 */
		@Override
		public TASSearchRequest build() {
			return (TASSearchRequest) super.build();
		}

		/**
		 * Each override only delegates and returns this, so the narrowed return type keeps chains
		 * such as setName(n).setRisk(true) on this Builder.
		 */
		@Override
		public Builder setQueryScope(String queryStr, String scopeField, String... defaultScopeValues) {
			super.setQueryScope(queryStr, scopeField, defaultScopeValues);
			return this;
		}

		@Override
		public Builder setTimeOffset(DateTime timeOffset) {
			super.setTimeOffset(timeOffset);
			return this;
		}

		@Override
		public Builder setTimePeriod(String timePeriod) {
			super.setTimePeriod(timePeriod);
			return this;
		}

		@Override
		public Builder setTimePeriod(Period timePeriod) {
			super.setTimePeriod(timePeriod);
			return this;
		}

		@Override
		public Builder setTermAggregationsFromCSVField(long minDocCount, String csvFields, String subField){
			super.setTermAggregationsFromCSVField(minDocCount, csvFields, subField);
			return this;
		}

		@Override
		public Builder setAggregations(Map<String, Aggregation> aggregations) {
			super.setAggregations(aggregations);
			return this;
		}

		@Override
		public Builder setQueryString(String queryStr) {
			super.setQueryString(queryStr);
			return this;
		}

		@Override
		public Builder setQueryString(String queryStr, String tsField, DateTime tsStart, DateTime tsEnd) {
			super.setQueryString(queryStr, tsField, tsStart, tsEnd);
			return this;
		}

		@Override
		public Builder setName(String name) {
			super.setName(name);
			return this;
		}

		/**
		 * Only null falls back to the default: setName(null, "x") stores "x", while setName("",
		 * "x") keeps "".
		 */
		public Builder setName(String name, String defaultName) {
			if (name == null) {
				name = defaultName;
			}
			super.setName(name);
			return this;
		}

		@Override
		public Builder setSchema(String schemaName) {
			super.setSchema(schemaName);
			return this;
		}

		/**
		 * Uses the same null-only fallback as setName, then goes through this class's setSchema
		 * override, which delegates to super.
		 */
		public Builder setSchema(String schemaName, String defaultValue) {
			if (schemaName == null) {
				schemaName = defaultValue;
			}
			this.setSchema(schemaName);
			return this;
		}

		@Override
		public Builder setCSVFields(String fieldStr) {
			super.setCSVFields(fieldStr);
			return this;
		}

		public Builder setPageSize(int limit) {
			super.setPageSize(limit);
			return this;
		}

		/**
		 * The primitive boolean is boxed, so a risk set through the Builder is never null.
		 */
		public Builder setRisk(boolean isRisk) {
			this.getRequest().setRisk(isRisk);
			return this;
		}

		public Builder setScope(String scopeName) {
			this.getRequest().setScope(scopeName);
			return this;
		}

	}
}
