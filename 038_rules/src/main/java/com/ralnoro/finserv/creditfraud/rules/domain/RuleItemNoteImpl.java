/*
 * A rule-fraud note attached to a rule item, holding who wrote it, when, an action code with its
 * string and label forms, and free-text details. Jackson maps it to JSON in a fixed property
 * order, renaming several fields. The two setters for the action code keep the integer and string
 * forms in step.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.text.DateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A note (comment) that is attached to a rule item.
 */

@JsonAutoDetect
@JsonPropertyOrder({"version", "baseRuleId", "revision", "ruleId", "ruleName",
                    "action", "actionLabel", "comment", "createUser", "createTimestamp"})

public class RuleItemNoteImpl extends AbstractPersistedEntity
{
  // Serialized as "version", the schema version of the JSON shape; not to be confused with the
  // field below, which Jackson emits as "revision".
  @JsonProperty("version")
  private int restSchemaVersion = 1;

  @JsonProperty("ruleId")
  private Integer ruleId;

  // Kept out of JSON, so a note's persistence id never appears in the REST payload.
  @JsonIgnore
  private Integer id;

  @JsonProperty("revision")
  private int version;

  // No annotation here; Jackson picks this and ruleName up through their public getters, under the
  // names baseRuleId and ruleName.
  private Integer baseRuleId;
  private String ruleName;

  @JsonProperty("comment")
  private String details;

  @JsonProperty("action")
  private Integer systemCode;

  // Cached string form of systemCode, set only by the two system-code setters and never
  // serialized.
  @JsonIgnore
  private String systemCodeStr;

  @JsonProperty("actionLabel")
  private String systemCodeLabel;

  private Date createTimestamp;

  private String createUser;


  @Override
  public Integer getId ()
  {
    return id;
  }

  public void setId (Integer id)
  {
    this.id = id;
  }

  public Date getCreateTimestamp ()
  {
    return createTimestamp;
  }

  public void setCreateTimestamp (Date createTimestamp)
  {
    this.createTimestamp = createTimestamp;
  }

  public String getCreateUser ()
  {
    return createUser;
  }

  public void setCreateUser (String createUser)
  {
    this.createUser = createUser;
  }

  public Integer getSystemCode ()
  {
    return systemCode;
  }

  /**
   * Returns the system code of this note as a string.
   */
  @JsonIgnore
  public String getSystemCodeAsString ()
  {
    return systemCodeStr;
  }

  public String getSystemCodeLabel ()
  {
    return systemCodeLabel;
  }

  public void setSystemCodeLabel (String label)
  {
    systemCodeLabel = label;
  }

  public void setSystemCode (Integer code)
  {
    systemCode = code;
    // Deriving the string form here keeps systemCodeStr matching systemCode whenever the integer
    // setter is used.
    systemCodeStr = SystemNoteCodes.GetCodeAsString(code);
  }

  public void setSystemCodeFromString (String codeAsString)
  {
    // Trimming first means both the lookup and the stored string use the same value; a null
    // argument throws NullPointerException here.
    codeAsString = codeAsString.trim();
    systemCode = SystemNoteCodes.getCode(codeAsString);
    systemCodeStr = codeAsString;
  }

  public void setRuleId (Integer id)
  {
    ruleId = id;
  }

  public Integer getRuleId ()
  {
    return ruleId;
  }

  @Override
  public String toString ()
  {
    // Produces "code, date-time, user: details", for example "X, <date>, jsmith: checked", with
    // the ": details" part dropped when details are empty.
    StringBuffer buf = new StringBuffer();

    buf.append(getSystemCodeAsString());
    buf.append(", ");

    Date dt = getCreateTimestamp();
    // A null timestamp leaves an empty slot, giving "code, , user".
    if (dt != null)
    {
      // Default date style with full time style, in the JVM's default locale and time zone.
      buf.append(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.FULL).format(dt));
    }

    buf.append(", ");
    buf.append(getCreateUser());

    if (!StringUtil.isEmpty(getDetails()))
    {
      buf.append(": ");
      buf.append(getDetails());
    }

    return buf.toString();
  }

  public String getRuleName ()
  {
    return ruleName;
  }

  public void setRuleName (String ruleName)
  {
    this.ruleName = ruleName;
  }

  public Integer getBaseRuleId ()
  {
    return baseRuleId;
  }

  public void setBaseRuleId (Integer baseRuleId)
  {
    this.baseRuleId = baseRuleId;
  }

  public int getVersion ()
  {
    return version;
  }

  public void setVersion (int version)
  {
    this.version = version;
  }

  public String getDetails ()
  {
    return details;
  }

  public void setDetails (String comment)
  {
    this.details = comment;
  }


  // Ignored for JSON so the millisecond value is not emitted next to createTimestamp; the
  // conversion is left to DateRanger.
  @JsonIgnore
  public long getCreateTimestampUtcMillis ()
  {
    return DateRanger.getUtcMillis(createTimestamp);
  }

}
