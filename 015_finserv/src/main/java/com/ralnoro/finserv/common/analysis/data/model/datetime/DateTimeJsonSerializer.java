/*
 * Jackson serializer that writes a Joda DateTime as one JSON string value, with the text built by
 * DateTimeUtils.
 */
package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * JSON serializer for date time values, written as ISO strings with millisecond accuracy.
 * 
 */
public class DateTimeJsonSerializer extends StdScalarSerializer<DateTime>
{
	private static final long serialVersionUID = 7777222575038161079L;

	public DateTimeJsonSerializer()
	{
		// Registers DateTime as the handled type with the StdScalarSerializer base class.
		super(DateTime.class);
	}

	@Override
	public void serialize(DateTime value, JsonGenerator jgen, SerializerProvider provider) throws IOException
	{
		// MILLISECOND is the finest constant in DateTimeAccuracy, so this asks for the most
		// precise format it offers.
		String dateTimeAsString = DateTimeUtils.toIsoDateFormatString(value, DateTimeAccuracy.MILLISECOND);
		jgen.writeString(dateTimeAsString);
	}
}
