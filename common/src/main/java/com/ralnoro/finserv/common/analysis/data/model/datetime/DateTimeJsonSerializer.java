/*
 * Jackson serializer that writes a Joda DateTime as one JSON string in full ISO date-time form to
 * the millisecond, by delegating to DateTimeUtils.toIsoDateFormatString.
 */
package com.ralnoro.finserv.common.analysis.data.model.datetime;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeJsonSerializer extends StdScalarSerializer<DateTime> {
	private static final long serialVersionUID = 7777222575038161079L;

	public DateTimeJsonSerializer() {
		super(DateTime.class);
	}

	@Override
	public void serialize(DateTime value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// MILLISECOND takes the full date-time branch of toIsoDateFormatString, so time and zone
		// are kept rather than a date-only string.
		String dateTimeAsString = DateTimeUtils.toIsoDateFormatString(value, DateTimeAccuracy.MILLISECOND);
        jgen.writeString(dateTimeAsString);
	}
}
