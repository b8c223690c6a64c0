package com.ralnoro.finserv.creditfraud.fcm.web.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This JavaBean class is to support business logic and transfer data for notification.
 */

public class Notification implements Serializable {
	/** serial version ID. */
	private static final long serialVersionUID = -5391517344738852408L;
	/** List of users. */
	List<String> _users = new ArrayList<String>();
	/** Message text. */
	String _messageText;

	/**
	 * Constructor.
	 */
	public Notification() {
	}

	/**
	 * Get the message text for the notification.
	 * 
	 * @return message
	 */
	public String getMessageText() {
		return _messageText;
	}

	/**
	 * Set the message text for the notification.
	 * 
	 * @param messageText
	 *            passed from client to create notification messages
	 */
	public void setMessageText(String messageText) {
		_messageText = messageText;
	}

	/**
	 * Set the passed string into list.
	 * 
	 * @param userIds
	 *            comma seperated string to connvert into a list
	 */
	public void setUsers(String userIds) {
		// StringTokenizer skips empty tokens and keeps spaces, so "a,,b" gives [a, b] and "a, b"
		// gives "a" and " b". Each call replaces the list rather than adding to it.
		StringTokenizer str = new StringTokenizer(userIds, ",");
		_users = new ArrayList<String>(str.countTokens());
		while (str.hasMoreTokens()) {
			String tok = str.nextToken();
			_users.add(tok);
		}
	}

	/**
	 * Get the string representation of the users list.
	 * 
	 * @return string version of the property
	 */
	public String getUsers() {
		// Returns the List.toString form, for example "[a, b]", which is not the comma string that
		// setUsers accepts.
		return _users.toString();
	}

	/**
	 * Get the list of users.
	 * 
	 * @return list of user names
	 */
	public List getUserList() {
		// Returns the list itself, so changes made by a caller show up in this object.
		return _users;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Message Text: " + _messageText).append("\n");
		buf.append("Users:");
		// Names are appended with no separator, so users a and b print as "Users:ab".
		for (int i = 0; i < _users.size(); i++) {
			buf.append(_users.get(i).toString());
		}

		return buf.toString();
	}

}
