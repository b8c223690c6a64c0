package com.ralnoro.finserv.creditfraud.ecm.persistance;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.MessageModifier;

/**
 * This message modifier will extract the message payload from a DataTransferMap and return it to the caller.
 */
public class ECMIMessageModifier implements MessageModifier {

    public boolean isValidRequest(Object request) {
        return true;
    }

    public Object modifyRequest(Object request) {
        // A DataTransferMap is replaced by its "messagePayload" entry, the key
        // MessagePayloadAwareDAO fills in; any other request is returned unchanged.
        if (request instanceof DataTransferMap) {
            DataTransferMap<String, Object> dtm = (DataTransferMap<String, Object>)request;
            return dtm.get("messagePayload");
        }
        return request;
    }

    public Object modifyResponse(Object response) {
        return response;
    }

}
