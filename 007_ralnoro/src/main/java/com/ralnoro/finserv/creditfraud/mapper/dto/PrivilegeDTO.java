/*
 * Jackson-serialisable AnyDTO over Long; its only own property is a schema version, written first
 * as "version", with value 1.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder("version")
public class PrivilegeDTO extends AnyDTO<Long> {
    private static final long serialVersionUID = -4809157933948731676L;

    @JsonProperty("version")
    private int restSchemaVersion = 1;
}
