/*
 * Serializes a RawRequest as an HTTP JSON body by copying its string content unchanged, instead of
 * building a JSON object around it.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.writers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.api.requests.RawRequest;
import com.ralnoro.finserv.common.analysis.data.utils.JsonUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RawRequestJsonWriter extends RequestJsonWriter<RawRequest> {
	
	private static final Logger trace = LogManager.getLogger(RawRequestJsonWriter.class);

	public RawRequestJsonWriter(RawRequest request) {
		super(request);
	}
	
	/**
	 * Replaces the base version so that no enclosing braces are written; write errors are logged
	 * here and not rethrown.
	 */
	@Override
	public void writeTo(OutputStream stream) throws IOException {
		try (JsonGenerator jg = JsonUtils.createJsonGenerator(stream)) {
			writeContent(jg);
		} catch (IOException ex) {
			trace.error("Failed to write request to stream", ex);
		}
	}
	
	@Override
	protected void writeContent(JsonGenerator jg) throws IOException {
		String rawContent = request.getContentAsString();
		// The guard skips building the concatenated message when debug logging is off.
		if (trace.isDebugEnabled()) {
			trace.debug("raw content: " + rawContent);
		}
		jg.writeRaw(rawContent);
	}
}
