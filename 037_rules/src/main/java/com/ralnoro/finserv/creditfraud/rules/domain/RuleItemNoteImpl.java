/*
 * Stores a note on a NotableItem with audit fields, a soft-delete flag and a numeric system code
 * mirrored by its localized text. The code and the text are linked through resource keys built as
 * "systemNote" plus the code, read from the SystemNote resources via ResourceFactory.
 * setSystemCode fills the text from the code, and setSystemCodeAsString maps a text back to a
 * code. toString joins the localized text, creation time, creator and any user text into one line.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;

import java.text.DateFormat;
import java.util.Date;

/**
 * A class holding information about a system generated user message, representing an event such as deployment.
 */
public class RuleItemNoteImpl extends AbstractPersistedEntity implements SystemNote
{
	private NotableItem rule;
	private String userText; 									// user provided text
	private Integer id;
	private Integer systemCode;	  								// one of the SystemNoteCodes
	private String systemCodeStr;
	private Date createTimestamp;
	private String	createUser;
	private String	lastUpdateUser;
	private Date	lastUpdateTimestamp;
	private Short	lockVersion;
	private boolean deleted;
	
	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Date getCreateTimestamp()
	{
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}

	public String getCreateUser()
	{
		return createUser;
	}

	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	public String getLastUpdateUser()
	{
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String user)
	{
		this.lastUpdateUser =  user;
	}

	public Date getLastUpdateTimestamp()
	{
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(Date timestamp)
	{
		this.lastUpdateTimestamp =  timestamp;
	}

	@SuppressWarnings("unused")
	private Short getLockVersion()
	{
		return lockVersion;
	}

	public final boolean isDeleted()
	{
		return deleted;
	}

	public final void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Looked up afresh from the current code on each call, unlike getSystemCodeAsString, which
	 * returns the cached text.
	 */
	public String getSystemText()
	{
		return ResourceFactory.getString(SystemNote.class, "systemNote" + getSystemCode());
	}
	
	public String getUserText()
	{
		return userText;
	}
	
	public void setUserText(String userText)
	{
		this.userText = userText;
	}

	public Integer getSystemCode()
	{
		return systemCode;
	}
	
	public String getSystemCodeAsString()
	{
		return systemCodeStr;
	}	

	public void setSystemCode(Integer systemCode)
	{
		this.systemCode = systemCode;
		// A null code leaves the earlier cached text in place, so the code and text can disagree
		// after clearing the code.
		if(systemCode!=null)
		{
			systemCodeStr = ResourceFactory.getString(SystemNote.class, "systemNote" + systemCode);
		}
	}

	public void setSystemCodeAsString(String systemCodeAsString)
	{
		this.systemCodeStr = systemCodeAsString;

		// The raw text is always stored, but the code changes only on a match. Codes 0 through
		// allSystemNotes.length - 1 are tried in order, comparing the trimmed text
		// case-insensitively. For example, if " abc " matches the resource for code 2, systemCode
		// becomes 2 and the loop stops. A blank text or no match keeps the previous code.
		if (!StringUtil.isEmptyIgnoreSpace(systemCodeAsString))
		{
			String userText = systemCodeAsString.trim();
			// find the code whose localized note text matches the given text
			for (int ii = 0; ii < SystemNoteCodes.allSystemNotes.length; ii++)
			{
				String sysNote = ResourceFactory.getString(SystemNote.class, "systemNote" + ii);
				if (!StringUtil.isEmpty(sysNote) && sysNote.compareToIgnoreCase(userText) == 0)
				{
					systemCode = new Integer(ii);
					break;
				}
	
			}
		}
	}
	
	public NotableItem getItem()
	{
		return rule;
	}

	public void setItem(NotableItem master)
	{
		this.rule = master;
	}

	/**
	 * String representation of the rule transaction note.
	 * 
	 * @return the string representation of the rule transaction note.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(ResourceFactory.getString(SystemNote.class, "systemNote" + getSystemCode()));
		buf.append(", ");
		Date dt = getCreateTimestamp();
		if(dt != null)
		{
			// The date uses medium style and the time full style, in the default locale. With no
			// timestamp the field is skipped, but both separators stay.
			buf.append( DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL).format(dt));
		}
		buf.append(", ");
		buf.append(getCreateUser());
		// The ": " separator appears only when user text is present.
		if(!StringUtil.isEmpty(getUserText()))
		{
			buf.append(": ");
			buf.append(getUserText());
		}
		return buf.toString();
	}
}
