/*
 * Empty base class that the search, string and generic object responses extend.
 */
package com.ralnoro.finserv.common.analysis.data.api.responses;

public class Response
{
    public Response() {}
}
