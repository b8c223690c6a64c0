/*
 * Defines the contract for response parsers, which read either a Jackson token stream or an
 * arbitrary input object.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.io.IOException;

public abstract class ResponseJsonParser<R extends Response> {
	public abstract R parse(JsonParser jp) throws IOException;
	public abstract R parse(Object obj) throws IOException;
}
