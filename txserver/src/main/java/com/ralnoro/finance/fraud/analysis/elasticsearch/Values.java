package com.ralnoro.finance.fraud.analysis.elasticsearch;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A field value of an {@link ESIndexableMap} that writes itself as JSON.
 */
public interface Values<T> {

	boolean isNull();

	XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException;
}
