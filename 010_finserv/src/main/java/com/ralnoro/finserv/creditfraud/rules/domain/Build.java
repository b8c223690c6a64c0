package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 *
 * All information that describes a build of rules.
 */
@JsonAutoDetect
public interface Build  {
	
	/**
		the id of the build
	*/
	Integer getId();


	/**
	 * The status of the build.
	 */
	String getStatus();
	/**
	 * Status is the only scalar this interface lets callers write. Id, creation time and creator
	 * are read-only here.
	 */
	void   setStatus(String status);

	/**
	 * When the build was created.
	 */
	Date getCreateTimestamp();


	/**
	 * The user who created the build.
	 *
	 */
	String getCreateUser();

	/**
	 * The list of rules that will be built with this build.
	 *
	 * @return the list of composing rule items.
	 */
	List<BuildItem> getBuildItems();
	/**
	 * Replaces the whole list of items for the build.
	 */
	void setBuildItems(List<BuildItem> buildItems);
	
}
