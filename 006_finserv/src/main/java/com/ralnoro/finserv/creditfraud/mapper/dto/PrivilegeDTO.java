package com.ralnoro.finserv.creditfraud.mapper.dto;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({"version", "id", "name", "description"})
public class PrivilegeDTO extends AnyDTO<Long> {
	
	private static final long serialVersionUID = -4809157933948731676L;

	// Written to JSON as "version", the schema version of this DTO, fixed at 1.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

}
