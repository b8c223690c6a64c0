/*
 * Declares a build record: a read-only id, a settable status, creation audit data, its build
 * items, and an Integer-keyed map of row-map lists for updated client segments.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public interface Build {

	public Integer getId();

	public String getStatus();
	public void setStatus( String newValue );

	public Date getCreateTimestamp();
	public String getCreateUser();

	public List<BuildItem> getBuildItems();

	public void setBuildItems( List<BuildItem> newValue );

	public void setUpdatedClientSegmentMap( Map<Integer,  List<Map<String, Object>>> acronymnMap );
	public Map<Integer, List<Map<String, Object>>> getUpdatedClientSegmentMap();




}
