package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

public class RuleVariableImpl
                implements Serializable, Cloneable, RuleVariable
{

  // -------------------- members --------------------

  private Integer variableId;

  private Date createTimestamp;

  private String createUser;
  
  /**
   * indicates if the variable is one of the auth transaction variables.
   * 1 - yes.
   */
  private String updateInd = "0";
  
  /**
   * Defaults to "0", like updateInd.
   */
  private String userVarInd = "0";
  // ==================== constructors and initializers ====================

  // -------------------- base constructors --------------------

  /**
   * Constructs a default.
   */
  public RuleVariableImpl()
  {
  	int ii = 0;
  	ii++;
  }

  /**
   * Records the current user and time as the creator. Fails with AuthorizationException when the
   * authorization manager cannot supply the user.
   */
  public RuleVariableImpl( Integer id, String ind ) throws AuthorizationException
  {
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    // The registry bean must be named exactly "authorizationManager" and be an
    // AuthorizationManager.
    AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean( "authorizationManager" );
  	this.variableId = id;
    this.updateInd = ind;
  	this.createUser = authMgr.getUsername();
  	this.createTimestamp = new Date();
  }

  // ==================== business methods ====================

  /**
   * Get variable id
   */
  public Integer getVariableId()
  {
    return variableId;
  }

  /**
   * Set the variable id
   */
  public void setVariableId( Integer value )
  {
    variableId = value;
  }

  /**
   * Get Create User
   */
  public String getCreateUser()
  {
    return createUser;
  }

  /**
   * Set create user
   */
  public void setCreateUser( String user )
  {
    this.createUser = user;
  }

  public Date getCreateTimestamp()
  {
    return this.createTimestamp;
  }

  public void setCreateTimestamp( Date createTimestamp )
  {
    this.createTimestamp = createTimestamp;
  }

  public void setUpdateInd( String value )
  {
    this.updateInd = value;
  }
  
  public String getUpdateInd()
  {
    return this.updateInd;
  }

  public int hashCode()
  {
    int result = 23;

    // Hashes only variableId, to match equals(). Variables with the same id and different
    // indicators hash alike.
    result = HashCodeUtil.hash( result, getVariableId() );

    return result;
  }

  public boolean equals( Object obj )
  {
    if( obj != null
        && obj.getClass() == getClass() )
    {
      RuleVariable o = (RuleVariable) obj;

      // An instance with a null variableId is equal only to itself. A null id on the other
      // object gives false.
      if( this == obj || ( getVariableId() != null && getVariableId().equals( o.getVariableId() ) ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns a copy of the given variable, using this object's update indicator.
   * 
   * @param value
   *          the object to be copied.
   * @return object a copy of the object.
   */
  public Object deepCopy( Object value )
  {
    // Null in gives null out.
    if( value == null )
    {
      return null;
    }

    // Clone the object.
    RuleVariableImpl o = (RuleVariableImpl) value;
    RuleVariableImpl copy = null;
    try
    {
      // The id comes from the argument, but the update indicator comes from this object. The copy
      // gets the current user and time, and userVarInd resets to "0".
      copy = new RuleVariableImpl( o.getVariableId(), getUpdateInd() );
    }
    catch( AuthorizationException e )
    {
      // If construction fails, copy stays null and null is returned.
      e.printStackTrace();
    }
    return copy;
  }

  public String getUserVarInd()
  {
    return userVarInd;
  }

  public void setUserVarInd( String userVarInd )
  {
    this.userVarInd = userVarInd;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append( "variableId="+variableId+"," );
    sb.append( "createTimestamp="+createTimestamp+"," );
    sb.append( "createUser="+createUser+"," );
    sb.append( "updateInd="+updateInd );
    sb.append( "userVarInd="+userVarInd );
    
    return sb.toString();
  } 
  
  
}
