/*
 * Describes a privilege for JSON output, whose visible fields are chosen by the "enableFields"
 * filter.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonFilter;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({"version", "id", "name", "description"})
public class PrivilegeDTO extends AnyDTO<Long> {
	
	private static final long serialVersionUID = -4809157933948731676L;

	// Emitted as "version"; always 1 unless changed.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

}
