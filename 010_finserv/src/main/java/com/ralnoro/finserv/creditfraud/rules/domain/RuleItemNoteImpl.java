/*
 * Represents one note attached to a notable item, pairing an optional numeric system code with
 * free user text and create and update audit data. The numeric code and its display label are kept
 * in step by two setters: setSystemCode looks the label up from resources under 'systemNote' plus
 * the code, and setSystemCodeAsString searches those same resource keys for a matching label to
 * recover the code. getSystemText and toString resolve the label again from the current code on
 * each call.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.text.DateFormat;
import java.util.Date;

public class RuleItemNoteImpl extends AbstractPersistedEntity implements SystemNote {

    private NotableItem rule;
    private String userText;
    private Integer id;
    /**
     * systemCode and systemCodeStr stay consistent only when changed through their setters;
     * assigning one field alone leaves the other stale.
     */
    private Integer systemCode;
    private String systemCodeStr;
    private Date createTimestamp;
    private String createUser;
    private String lastUpdateUser;
    private Date lastUpdateTimestamp;
    private Short lockVersion;
    private boolean deleted;

    /**
     * @return Returns the id.
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the createTimestamp
     */
    @Override
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * @param createTimestamp the createTimestamp to set
     */
    @Override
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * @return the createUser
     */
    @Override
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param createUser the createUser to set
     */
    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * @return the lastUpdateUser
     */
    public String getLastUpdateUser() {
        return this.lastUpdateUser;
    }

    /**
     * @param user the lastUpdateUser to set
     */
    public void setLastUpdateUser(String user) {
        this.lastUpdateUser = user;
    }

    /**
     * @return the lastUpdateTimestamp
     */
    public Date getLastUpdateTimestamp() {
        return this.lastUpdateTimestamp;
    }

    /**
     * @param timestamp the lastUpdateTimestamp to set
     */
    public void setLastUpdateTimestamp(Date timestamp) {
        this.lastUpdateTimestamp = timestamp;
    }

    /**
     * @return the lockVersion
     */
    private Short getLockVersion() {
        return lockVersion;
    }

    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted the deleted flag to set
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.SystemNote#getSystemText()
     */
    @Override
    public String getSystemText() {
        // Looks the label up again rather than reading systemCodeStr, so it follows the current
        // code even when setSystemCodeAsString stored unmatched text.
        return ResourceFactory.getString(SystemNote.class, "systemNote" + getSystemCode());
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.SystemNote#getUserText()
     */
    @Override
    public String getUserText() {
        return userText;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.SystemNote#setUserText(java.lang.String)
     */
    @Override
    public void setUserText(String userText) {
        this.userText = userText;
    }

    public Integer getSystemCode() {
        return systemCode;
    }


    public String getSystemCodeAsString() {
        return systemCodeStr;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.SystemNote#setSystemCode(java.lang.Integer)
     */
    @Override
    public void setSystemCode(Integer code) {
        this.systemCode = code;
        // A null code leaves systemCodeStr holding its previous label instead of clearing it.
        if (code != null) {
            this.systemCodeStr = ResourceFactory.getString(SystemNote.class, "systemNote" + code.intValue());
        }
    }

    /**
     * Stores the given text and, when it matches a system note name, sets the matching system code.
     */
    public void setSystemCodeAsString(String code) {
        // The raw text is stored before trimming, so systemCodeStr keeps any surrounding spaces;
        // if no label matches, systemCode keeps its previous value.
        this.systemCodeStr = code;
        if (!StringUtil.isEmptyIgnoreSpace(code)) {
            code = code.trim();
            // Tries codes from 0 up to one less than the number of system notes, comparing labels
            // case-insensitively, and stops at the first match; if 'systemNote2' resolved to
            // 'Approved', the text ' approved ' would set code 2.
            for (int ii = 0; ii < SystemNoteCodes.allSystemNotes.length; ii++) {
                String name = ResourceFactory.getString(SystemNote.class, "systemNote" + ii);
                // Indices whose resource StringUtil.isEmpty treats as empty are skipped.
                if (!StringUtil.isEmpty(name)) {
                    if (name.compareToIgnoreCase(code) == 0) {
                        this.systemCode = new Integer(ii);
                        return;
                    }
                }
            }
        }
    }

    public NotableItem getItem() {
        return rule;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.SystemNote#setItem(com.ralnoro.finserv.creditfraud.rules.domain.NotableItem)
     */
    @Override
    public void setItem(NotableItem item) {
        this.rule = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces the label, the date and time, the creator and, when present, ': ' plus the user
        // text, separated by ', '. The date uses a medium date with full time style in the default
        // locale and is left out when null, leaving two adjacent separators; a null creator
        // appends the text 'null'.
        StringBuffer buf = new StringBuffer();
        buf.append(ResourceFactory.getString(SystemNote.class, "systemNote" + getSystemCode()));
        buf.append(", ");
        Date dt = getCreateTimestamp();
        if (dt != null) {
            buf.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL).format(dt));
        }
        buf.append(", ");
        buf.append(getCreateUser());
        if (!StringUtil.isEmpty(getUserText())) {
            buf.append(": ");
            buf.append(getUserText());
        }

        return buf.toString();
    }
}
