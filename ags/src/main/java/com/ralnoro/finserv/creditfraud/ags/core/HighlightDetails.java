package com.ralnoro.finserv.creditfraud.ags.core;

import java.util.List;

/**
 * One highlight (and optional hyperlink) a fired rule returned in its variable data. Template
 * ids of 0 mean a plain id; a positive template id is resolved with the arguments.
 */
public class HighlightDetails {

	public long highlightId;
	public long highlightTemplateId;
	public List<String> highlightArgs;
	public long linkId;
	public long linkTemplateId;
	public List<String> linkArgs;

	public HighlightDetails() {
	}

	public String toString() {
		return "highlightId=" + highlightId + ", highlightTemplateId=" + highlightTemplateId
				+ ", highlightArgs=" + highlightArgs + ", linkId=" + linkId + ", linkTemplateId="
				+ linkTemplateId + ", linkArgs=" + linkArgs;
	}
}
