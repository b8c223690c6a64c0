/*
 * Declares the common view of a model: its id, name, logical content id, local variables and
 * create audit. The nested Types interface holds the model type codes.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;
import java.util.Set;

/**
 * An Object that represents a model
 */
public interface Model {

    public Integer getId();

    public String getName();

    public String getShortDescription();

    public String getLogicalContentId();

    public void setLogicalContentId(String lcid);

    public Set getLocalVariables();

    public String getCreateUser();

    public Date getCreateDate();

    public void setCreateUser(String user);

    public void setCreateDate(Date date);

    public void setId(Integer id);

    public void setName(String name);

    /**
     * Type codes for a model's role, CHAMPION and CHALLENGER, with ALL_TYPES listing both in that
     * order; MultiOrgModel gets these constants by implementing this interface.
     */
    public interface Types {

       public static final String CHAMPION = "CHP";
       public static final String CHALLENGER = "CHL";

        String[] ALL_TYPES = {CHAMPION, CHALLENGER};
    }

}
