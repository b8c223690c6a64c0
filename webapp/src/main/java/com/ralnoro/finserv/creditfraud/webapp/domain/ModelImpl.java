/*
 * Implements Model as a persistable bean that holds an id, a name, a logical content id, a raw set
 * of local variables and create audit data. Its string form is the logical content id, and
 * compareTo orders instances by that string.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;
import java.util.Set;

/**
 * An Object that represents a model
 */
public class ModelImpl
        extends AbstractPersistedEntity
        implements Model, Comparable {

	private static final long serialVersionUID = 3258126968594969911L;
    private Integer id;
    private String name;
    private Set localVariables;
    private String createUser;
    private boolean deleted;
    private Date createDate;
    private String logicalContentId;

    /**
     * Groups string constants named as XML tag names; no code in this class reads them.
     */
    public interface XmlTags {
        String NAME = "name";
        String LCID = "logical_content_id";
        String LOCAL_VARIABLE = "local_variable";
        String SIGNATURE_VARIABLE = "signature_variable";
        String FORMAT = "format";
        String INFORMAT = "informat";
        String TYPE = "type";
        String LENGTH = "length";
    }

    /**
     * identifier field
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogicalContentId() {
        return logicalContentId;
    }

    public void setLogicalContentId(String lcid) {
        this.logicalContentId = lcid;
    }

    /**
     * Returns the stored set itself, so changes made through the returned reference change this
     * model's variables.
     */
    public Set getLocalVariables() {
        return localVariables;
    }

    public void setLocalVariables(Set localvariables) {
        this.localVariables = localvariables;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date date) {
        this.createDate = date;
    }

    public String getCreateUser() {
        return this.createUser;
    }

    public void setCreateUser(String s) {
        this.createUser = s;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the id as the short description.
     */
    public String getShortDescription() {
        // Appends the id to an empty string, so id 42 gives "42" and a missing id gives "null".
        return "" + this.id;
    }

    public String toString() {
        return getLogicalContentId();
    }

    // Orders models by their string form (the logical content id)
    public int compareTo(Object o) {
        // Compares the logical content id strings character by character, so for example "A10"
        // sorts before "A9".
        return this.toString().compareTo(o.toString());
    }

}
