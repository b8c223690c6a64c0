package com.ralnoro.finserv.creditfraud.rules.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Form of the custom transaction type page: id, description and the space separated ids of the
 * components that make up the transaction type.
 */
public class TransactionDetailForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String desc;
    private String componentIds = "";

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getComponentIds() {
        return componentIds;
    }

    public void setComponentIds(String componentIds) {
        this.componentIds = componentIds;
    }
}
