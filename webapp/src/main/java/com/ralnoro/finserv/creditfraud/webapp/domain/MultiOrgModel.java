/*
 * Ties one Model to a model type code and a MultiOrgNode, and records the creating user, a
 * creation date and a deletion flag. The no-argument constructor starts with an empty ModelImpl,
 * and the other constructor takes a ModelImpl, a type and a user. The node is only set through
 * setNode. Equality and the hash come from the model and the type code alone, so the node, user,
 * date and deleted flag never affect them.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;
import com.ralnoro.finserv.common.util.ObjectUtil;

import java.io.Serializable;
import java.util.Date;

public class MultiOrgModel
        implements  Serializable, Model.Types {
	private static final long serialVersionUID = 3257001055869940275L;

	private String modelType;

    private String createUser;

    /**
     * Both constructors keep this construction-time value; only setCreateDate replaces it.
     */
    private Date dateCreated = new Date();

    private Model model;

    private MultiOrgNode node;

    private boolean deleted;

    public MultiOrgModel()
    {
        this.model = new ModelImpl();
    }

    /**
     * The node stays null until setNode is called, and the creation date keeps its
     * construction-time default.
     */
    public MultiOrgModel(ModelImpl model, String type, String user)
    {
        this.model = model;
        this.createUser = user;
        this.modelType = type;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setNode(MultiOrgNode node) {
        this.node = node;
    }

    public String getCreateUser()
    {
        return createUser;
    }

    public void setCreateUser(String user)
    {
        this.createUser = user;
    }

    public Date getCreateDate()
    {
        return this.dateCreated;
    }

    public void setCreateDate(Date date)
    {
        this.dateCreated = date;
    }

    public String getModelType() {
        return modelType;
    }

    public MultiOrgNode getNode() {
        return node;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean delete)
    {
        this.deleted = delete;
    }

    public boolean equals(Object o) {
        boolean eq = o == this;

        if (!eq && o != null && o.getClass() == this.getClass()) {
            MultiOrgModel mom = (MultiOrgModel) o;

            // The model is compared through ObjectUtil.equals and the type code with
            // String.equals, on the other object's type code.
            eq = ObjectUtil.equals(mom.getModel(), getModel()) && mom.getModelType().equals(getModelType());
        }
        return eq;
    }

    /**
     * Starts from 23 and folds in the model and then the type code, the same two values that
     * equals compares.
     */
    public int hashCode()
    {
        int result = 23;
        result = HashCodeUtil.hash(result, getModel());
        result = HashCodeUtil.hash(result, getModelType());
        return result;
    }
}
