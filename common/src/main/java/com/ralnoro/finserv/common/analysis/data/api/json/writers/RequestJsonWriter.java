/*
 * Turns a request into an Apache HttpCore entity whose JSON body is produced on demand by writing
 * it into memory. Subclasses supply only the fields through writeContent, and writeTo wraps them
 * in one enclosing object. Both getContent and getJsonContent run writeTo into a CopyStream, so
 * each call renders the body again from the current request.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.writers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RequestJsonWriter<R extends Request> extends AbstractHttpEntity {
	
	private static final Logger trace = LogManager.getLogger(RequestJsonWriter.class);
	
	/**
	 * A growable in-memory buffer; toString decodes the whole backing array, including unused
	 * trailing bytes, and getJsonContent trims them away.
	 */
	class CopyStream extends ByteArrayOutputStream {
	    public CopyStream(int size) {
	        super(size);
	    }

	    public InputStream toInputStream() {
	        return new ByteArrayInputStream(buf,0,count);
	    }
	    
	    @Override
	    public String toString() {
	    	return new String(buf);
	    }    
	}
	
	protected R request;
	
	protected RequestJsonWriter(R request) {
		setContentType("application/json");
		this.request = request;		
	}
	
	public String getJsonContent() {
		CopyStream stream = new CopyStream(10000);
		try {
			writeTo(stream);
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		return stream.toString().trim();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		CopyStream stream = new CopyStream(10000);
		writeTo(stream);
		byte[] bytes = stream.toByteArray();
		if (trace.isDebugEnabled()){
			trace.debug("{}", new String(bytes));
	    }
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * A negative length tells HttpCore the size is unknown ahead of time.
	 */
	@Override
	public long getContentLength() {
		return -1;
	}
	
	@Override
	public boolean isRepeatable() {
		return true;
	}
	
	@Override
	public boolean isStreaming() {
		return true;
	}

	/**
	 * A failed write is logged and swallowed, so callers may receive partial or empty output.
	 */
	public void writeTo(OutputStream stream) throws IOException {
		try (JsonGenerator jg = JsonUtils.createJsonGenerator(stream)) {
			jg.writeStartObject();
			writeContent(jg);
			jg.writeEndObject();
		} catch (IOException ex) {
			trace.error("Failed to write request to stream", ex);
		}
	}
	
	protected abstract void writeContent(JsonGenerator jg) throws IOException;

}
