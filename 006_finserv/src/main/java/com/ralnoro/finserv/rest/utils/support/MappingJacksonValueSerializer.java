/*
 * Writes a MappingJacksonValue as JSON by asking the wrapper for its already-mapped JSON string
 * and inserting that text raw into the output. Because the text is inserted raw, the string must
 * already be valid JSON.
 */
package com.ralnoro.finserv.rest.utils.support;

import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * JSON serialization for {@link MappingJacksonValue}
 */
public class MappingJacksonValueSerializer extends SerializerBase<MappingJacksonValue<?>> 
{
    private final Log log = LogFactory.getLog(this.getClass().getName());
    
    protected MappingJacksonValueSerializer()
    {
        // The boolean form of the super constructor accepts the raw class for the generic
        // MappingJacksonValue type.
        super(MappingJacksonValue.class, true); 
    }

    @Override
    public void serialize(MappingJacksonValue<?> jValue, JsonGenerator jgen, SerializerProvider provider)
            throws IOException
    {
        try
        {
            String json = jValue.getStringValue(); 
            jgen.writeRawValue(json); 
        }
        catch (ValidatorException e)
        {
            // The exception is logged and rethrown so that serialization fails.
            log.error(e.getLocalizedMessage(), e);
            // Wrapping the error in JsonGenerationException lets the failure leave through a
            // signature that only allows IOException.
            throw new JsonGenerationException(e.getLocalizedMessage(), e);
        }
    }
}
