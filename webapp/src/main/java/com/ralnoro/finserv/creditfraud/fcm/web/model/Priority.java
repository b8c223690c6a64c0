/*
 * Serializable holder for a priority number with a Long id and an Integer version; all three are
 * boxed, so each stays null until its setter runs.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import java.io.Serializable;

public class Priority implements Serializable {
    private static final long serialVersionUID = 6596071050921459702L;
    private Long id;
    private Integer version;
    /**
     * Kept as Integer, so a null priority stays distinct from zero.
     */
    private Integer priority;
  
  
    public Long getId() {
        return this.id;
    }

    public Integer getVersion() {
        return this.version;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
