package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * This represents one import message from a variable or rule importer.  If messageCount is > 1, then it is expected that
 * messageNumber represents the number of this message in the series of messages.   If messageCount == 1, then no
 * message number is embedded in the message text.
 */
public class ItemImportMessage {

	public int messageNumber;

	public int messageCount;
	
	public String name;
	
	public String type;
	
	public String message;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

    public int getMessageCount() {
        return messageCount;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    /**
     * Adds a "[number/count]" note only when there is more than one message. For example: "Rule A
     * [2/3],Type,text". With a count of 1 the result is just "Rule A,Type,text".
     */
    public String toString() {
        String note = "";

        if (messageCount > 1) {
           note = " ["+messageNumber+"/"+messageCount+"]";
        }

        return name + note + "," + type + "," + message;
    }
}
