package com.ralnoro.finserv.rest.utils.support;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MappingJacksonValueSerializer extends
		StdSerializer<MappingJacksonValue<?>> {

	private final Logger log = LogManager.getLogger(getClass().getName());

    protected MappingJacksonValueSerializer()
    {
        // The boolean constructor accepts the raw class for this generic type.
        super(MappingJacksonValue.class, true);
    }
	
	@Override
	public void serialize(MappingJacksonValue<?> jValue, JsonGenerator jgen,
			SerializerProvider provider) throws IOException {
		
		try {
			String json = jValue.getStringValue();
			// The string is written without escaping or checks, so it must already be complete
			// JSON.
			if (json == null) {
				// a null value (an unknown user, for example) is answered as null
				jgen.writeNull();
				return;
			}
			jgen.writeRawValue(json);
		} catch (ValidatorException e) {
			// On a mapping failure the error is logged and rethrown so that serialization fails.
			log.error(e.getLocalizedMessage(),e);
			throw new JsonGenerationException(e.getLocalizedMessage(), e, jgen);
		}
	}
}
