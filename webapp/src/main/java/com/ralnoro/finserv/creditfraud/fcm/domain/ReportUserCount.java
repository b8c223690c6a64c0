/*
 * Declares a serializable report value that holds one user count with its getter and setter.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public interface ReportUserCount extends Serializable {

    public long getUserCount();

    public void setUserCount(long userCount);
}
