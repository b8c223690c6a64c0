/*
 * Defines the contract for turning a Jackson token stream into a typed request object.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;

import java.io.IOException;

public abstract class RequestJsonParser<R extends Request> {
	public abstract R parse(JsonParser jp) throws IOException;	
}
