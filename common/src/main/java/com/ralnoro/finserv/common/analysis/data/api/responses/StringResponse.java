/*
 * Response carrying one string result, set in the constructor and read through getResult.
 */
package com.ralnoro.finserv.common.analysis.data.api.responses;

public class StringResponse extends Response
{
    private String result;

    public StringResponse(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }
}
