/*
 * Mutable, serializable implementation of RuleVariable whose identity is its variable id alone:
 * equals and hashCode both use only that id, which list lookups such as RuleTransactionInfo's
 * contains check depend on. Type flags are strings in which exactly "1" means set and "0" is the
 * default, and a variable counts as deployed once it has a begin build id.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

public class RuleVariableImpl implements Serializable, Cloneable, RuleVariable
{   
  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = -5270497566238640358L;
    
  private Integer variableId;
  private String variableName;
  private String variableBusinessName;
  private Date createTimestamp;
  private String createUser;
  private String updateInd = "0";
  private String userVarInd = "0";
  private String clientInputVarInd = "0";
  private Integer beginBuildId = null;

  public RuleVariableImpl() {}
  
  /**
   * Stamps the creation time with the current clock; the client-input indicator keeps its "0"
   * default and both names stay null.
   */
  public RuleVariableImpl(Integer variableId, String updateInd
                         ,String userVarInd, String username)
  {
    this.variableId = variableId;
    this.updateInd = updateInd;
    this.userVarInd = userVarInd;
    this.createUser = username;
    this.createTimestamp = new Date();
  }
  
  @Override
  public Integer getVariableId()
  {
    return variableId;
  }
  @Override
  public void setVariableId(Integer val)
  {
    variableId = val;
  }

  public String getCreateUser()
  {
    return createUser;
  }
  public void setCreateUser(String user)
  {
    createUser = user;
  }
  public Date getCreateTimestamp()
  {
    return createTimestamp;
  }
  public void setCreateTimestamp(Date createTimestamp)
  {
    this.createTimestamp = createTimestamp;
  }
  @Override
  public void setUpdateInd(String updateInd)
  {
    this.updateInd = updateInd;
  }
  @Override
  public String getUpdateInd()
  {
    return this.updateInd;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the id, so objects that are equal under equals share a hash code.
    int result = 23;
    result = HashCodeUtil.hash(result, getVariableId());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Requires the exact same runtime class, so a subclass instance never equals an instance of
    // this class.
    if (obj != null && (obj.getClass() == this.getClass())) {
      RuleVariable o = (RuleVariable) obj;
      // Identity is the id alone; name, indicators and build id are ignored. Two null ids are
      // equal.
      if (this.getVariableId() == null ? o.getVariableId() == null
          : this.getVariableId().equals(o.getVariableId())) {
        return true;
      }
    }
    return false;
  }
  @Override
  public String getUserVarInd()
  {
    return this.userVarInd;
  }
  @Override
  public boolean isUserVariable()
  {
    // Only the exact string "1" counts; any other value reads as false, and a null indicator,
    // which the setter or constructor can produce, throws NullPointerException.
    return (userVarInd.equals("1"));
  }
  @Override
  public void setUserVarInd(String userVarInd)
  {
    this.userVarInd = userVarInd;
  }
  @Override
  public String getClientInputVarInd()
  {
    return this.clientInputVarInd;
  }
  @Override
  public boolean isClientInputVar()
  {
    return (clientInputVarInd.equals("1"));
  }
  @Override
  public void setClientInputVarInd(String clientVarInd)
  {
    this.clientInputVarInd = clientVarInd;
  }
  public void setBeginBuildId(Integer id)
  {
    this.beginBuildId = id;
  }
  @Override
  public Integer getBeginBuildId()
  {
    return beginBuildId;
  }

  @Override
  public boolean hasBeenDeployed() {
    // Deployment is judged only by a non-null begin build id; the id's value is not checked.
    return beginBuildId != null;
  }


  @Override
  public boolean isStaticVariable()
  {
    // True exactly when both isClientInputVar and isUserVariable are false.
    return !(clientInputVarInd.equals("1") || userVarInd.equals("1"));
  }


  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Prints ids, audit data, indicators and build id; the names are left out.
    sb.append("variableId="+ variableId+ ",");
    sb.append("createTimestamp="+ createTimestamp+ ",");
    sb.append("createUser="+ createUser + ",");
    sb.append("updateInd="+ updateInd+ ",");
    sb.append("userVarInd=" + userVarInd);
    sb.append("clientInputVarInd=" + clientInputVarInd);
    sb.append("beginBuildId=" + (beginBuildId == null ? "null" : beginBuildId));
    return sb.toString();
  }


  /* (non-Javadoc)
   * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable#getVariableName()
   */
  @Override
  public String getVariableName() {
    return variableName;
  }


  public void setVariableName(String variableName) {
    this.variableName = variableName;
  }


  /* (non-Javadoc)
   * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable#getVariableBusinessName()
   */
  @Override
  public String getVariableBusinessName() {
    return variableBusinessName;
  }


  public void setVariableBusinessName(String variableLongName) {
    this.variableBusinessName = variableLongName;
  }
}
