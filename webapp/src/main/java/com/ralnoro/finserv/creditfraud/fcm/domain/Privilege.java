package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

/**
 * A privilege that a role grants (for example VIEWALERT or UPDTUSER): its id, code name and
 * description.
 */
public class Privilege implements Serializable {

	private static final long serialVersionUID = 1L;

	private long _id;
	private String _name;
	private String _description;

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}
}
