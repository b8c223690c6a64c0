/*
 * Serializable Jackson bean carrying one string, which is written and read under the JSON name
 * "result" rather than the field name.
 */
package com.ralnoro.finserv.rest.controller;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class TASResult implements Serializable {
    @JsonProperty("result")
    private String payload;

    private static final long serialVersionUID = -4889941061807182764L;

    public String getPayload() {
        return payload;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }
    
}
