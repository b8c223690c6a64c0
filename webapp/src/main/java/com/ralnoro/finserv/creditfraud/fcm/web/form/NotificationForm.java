/*
 * Holds a notification's message text and its recipient user ids, which arrive as one
 * comma-separated string and are kept as a list.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.struts.action.ActionForm;

public class NotificationForm extends ActionForm {
    private static final long serialVersionUID = -5391517344738852408L;
    List _users = new ArrayList();
    String _messageText;

    public NotificationForm() {
    }

    public String getMesageText() {
        return _messageText;
    }

    public void setMessageText(final String messageText) {
        this._messageText = messageText;
    }

    /**
     * Sets the users from a comma-separated list of user ids.
     */
    public void setUsers(final String userIds) {
        // StringTokenizer drops empty tokens and does not trim, so "a,,b" gives a and b, while "a,
        // b" keeps " b" with its leading space. A null string throws NullPointerException.
        final StringTokenizer str = new StringTokenizer(userIds, ",");
        _users = new ArrayList(str.countTokens());

        while (str.hasMoreTokens()) {
            final String tok = str.nextToken();
            _users.add(tok);
        }
    }

    /**
     * Returns the list's own text form, such as [a, b], rather than the original input.
     */
    public String getUsers() {
        return _users.toString();
    }

    public List getUserList() {
        return _users;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("Message Text: " + _messageText).append("\n");
        buf.append("Users:");
        // Ids are appended without separators, so users a and b print as Users:ab.
        for (int i = 0; i < _users.size(); i++) {
            buf.append(_users.get(i).toString());
        }

        return buf.toString();
    }
}
