package com.ralnoro.finserv.creditfraud.common.domain;

import java.util.Date;
import java.util.Set;

public interface Model
{
  Integer getId();

  /**
   * name of this model
   * @return String
   */
  String getName();
  /**
   * short user friendly description of this object
   * @return String of this objects short description
   */
  String getShortDescription();

  String getLogicalContentId();

  void setLogicalContentId(String lcid);

  /**
   * Raw Set; this interface does not fix the element type.
   */
  Set    getLocalVariables();
  String getCreateUser();

  Date   getCreateDate();

  void   setCreateUser(String user);

  void   setCreateDate(Date date);

  void setId( Integer id );

  void setName( String name );

  /**
   * Type codes that key a node's models. MultiOrgNodeImpl.setModel rejects any other value.
   */
  public interface Types
  {
    public static final String CHAMPION = "CHP";
    public static final String CHALLENGER = "CHL";

    /**
     * Every valid type code; keep in step with the constants above.
     */
    String[] ALL_TYPES =
    {
        CHAMPION, CHALLENGER
    };
  }

}
