package com.ralnoro.finance.fraud.transaction.meta;

/**
 * How the response is sent back from SMH
 * 
 */
public enum SmhRespReq {

    NONE("0"), TIMEOUT("1"), REPLY("3"), ACK_AND_REPLY("4");

    public final String stringValue;
    public final char charValue;

    SmhRespReq(String value) {
        assert (value.length() == 1);
        this.stringValue = value;
        this.charValue = value.charAt(0);
    }

}
