/*
 * Implements the user count report with a single long field, written by codehaus Jackson in the
 * order version then userCount through the "enableFields" filter. The version is a constant schema
 * number of 1 with no accessor.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({ "version", "userCount"})
public class ReportUserCountImpl implements ReportUserCount {

    /**
     * Rest schema version
     */
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    @JsonProperty("userCount")
    long userCount;

    @Override
    @JsonIgnore
    public long getUserCount() {
        return userCount;
    }

    @Override
    public void setUserCount(long userCount) {
        this.userCount = userCount;
    }

    // Prints only the count, e.g. userCount=12, without the schema version.
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("userCount=" + userCount);
        return sb.toString();
    }

}
