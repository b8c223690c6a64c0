/*
 * Holds one note recorded against a rule: who made it and when, a coded action with its label, and
 * free-text details, mapped to JSON through codehaus Jackson annotations with a fixed property
 * order. Several fields carry other names in JSON (details as "comment", systemCode as "action",
 * the version field as "revision"), and the ids and the derived code string are excluded. The
 * numeric action code and its string form are kept as a pair, because each code setter fills both
 * through SystemNoteCodes.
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

@JsonAutoDetect
@JsonPropertyOrder(
  {
    "version",
    "baseRuleId",
    "revision",
    "ruleName",
    "action",
    "actionLabel",
    "comment",
    "createUser",
    "createTimestamp"
  }
)
public class RuleItemNoteImpl
extends AbstractPersistedEntity
{  
  // REST schema version, serialized as "version"
  @JsonProperty("version")
  private int restSchemaVersion = 1;
  
  @JsonIgnore
  private Integer ruleId;

  @JsonIgnore
  private Integer id;
  
  @JsonProperty("revision")
  private int version;
  
  private Integer baseRuleId;

  private String ruleName;

  @JsonProperty("comment")
  private String details;

  @JsonProperty("action")
  private Integer systemCode;

  // Derived string form of systemCode, written only by the two code setters so the pair stays
  // consistent.
  @JsonIgnore
  private String systemCodeStr;
  
  @JsonProperty("actionLabel")
  private String systemCodeLabel;
  
  private Date createTimestamp;

  @Override
  public Integer getId() {return id;}
  public void setId(Integer id) {this.id = id;}

  public Date getCreateTimestamp()
  {
    return createTimestamp;
  }
  public void setCreateTimestamp(Date createTimestamp)
  {
    this.createTimestamp = createTimestamp;
  }
  
  private String createUser;
  public String getCreateUser()
  {
    return this.createUser;
  }
  public void setCreateUser(String createUser)
  {
    this.createUser = createUser;
  }
  
  public RuleItemNoteImpl() {}
  
  public Integer getSystemCode()
  {
    return this.systemCode;
  }
  
  @JsonIgnore
  public String getSystemCodeAsString()
  {
    return this.systemCodeStr;
  }
  
  public String getSystemCodeLabel()
  {
    return this.systemCodeLabel;
  }
  
  public void setSystemCodeLabel(String label)
  {
    this.systemCodeLabel=label;
  }
  
  public void setSystemCode(Integer code)
  {
    this.systemCode = code;
    this.systemCodeStr = SystemNoteCodes.GetCodeAsString(code);
  }
  
  public void setSystemCodeFromString(String codeAsString)
  {
    // Trims before the lookup so padded input still resolves; a null argument throws
    // NullPointerException here.
    codeAsString = codeAsString.trim();
    this.systemCode= SystemNoteCodes.getCode(codeAsString);
    // Stores the trimmed input itself, not a string re-derived from the looked-up code.
    this.systemCodeStr= codeAsString;
    
  }
  
  public void setRuleId(Integer id)
  {
    this.ruleId = id;
  }
  public Integer getRuleId()
  {
    return this.ruleId;
  }
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(this.getSystemCodeAsString());
    buf.append(", ");
    Date dt = this.getCreateTimestamp();
    // A null timestamp is skipped but both separators are still written, giving a result shaped
    // like "code, , user"; dates use medium date style and full time style in the default locale.
    if(dt != null) buf.append(DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.FULL).format(dt));
    buf.append(", ");
    buf.append(this.getCreateUser());
    // Details and their ": " prefix are appended only when StringUtil treats them as non-empty.
    if(!StringUtil.isEmpty(this.getDetails())) {
      buf.append(": ");
      buf.append(this.getDetails());
    }
    return buf.toString();
  }
  
  public String getRuleName()
  {
    return this.ruleName;
  }
  public void setRuleName(String ruleName)
  {
    this.ruleName = ruleName;
  }
  public Integer getBaseRuleId()
  {
    return this.baseRuleId;
  }
  public void setBaseRuleId(Integer baseRuleId)
  {
    this.baseRuleId = baseRuleId;
  }
  public int getVersion()
  {
    return version;
  }
  public void setVersion(int version)
  {
    this.version = version;
  }
  public String getDetails()
  {
    return details;
  }
  public void setDetails(String comment)
  {
    this.details = comment;
  }
  @JsonIgnore
  public long getCreateTimestampUtcMillis()
  {
    return DateRanger.getUtcMillis(this.createTimestamp);
  }
}
