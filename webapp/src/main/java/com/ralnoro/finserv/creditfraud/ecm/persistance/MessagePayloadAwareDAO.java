/*
 * Wraps a datasource DAO and a messaging DAO and reworks each update before passing it on.
 * Marshallers and templates sit in two maps keyed by DAO command name, filled through setters. A
 * command with no marshaller gets no payload, and a template is used only after a marshaller has
 * produced XML. The superclass always receives the DataTransferMap, never the original parameter.
 */
package com.ralnoro.finserv.creditfraud.ecm.persistance;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.MessagingDAO;
import com.ralnoro.finserv.creditfraud.fcm.persistence.HybridDAOWrapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.Marshaller;

/**
 * Extends <code>HybridDAOWrapper</code> to add the parameter object, marshalled to XML (and optionally transformed
 * by a configured template), as the message payload before delegating the update.
 */
public class MessagePayloadAwareDAO extends HybridDAOWrapper {

    private static final Log log = LogFactory.getLog(MessagePayloadAwareDAO.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Only command names present here get a message payload.
     */
    private Map<String, Marshaller> _marshallers = new HashMap<String, Marshaller>();
    /**
     * Consulted only for commands that also have a marshaller, since transform is called only from
     * addMessagePayload.
     */
    private Map<String, Templates> _templates = new HashMap<String, Templates>();

    public MessagePayloadAwareDAO(DAO dsDAO, MessagingDAO msgDAO) {
        super(dsDAO, msgDAO);
        if (DEBUG) {
            log.debug("Initializing " + this.getClass());
        }
    }

    public void setMarshallers(Map<String, Marshaller> marshallers) {
        // Entries are merged into the existing map rather than replacing it, so repeated calls add
        // or overwrite keys, and null values are dropped so containsKey and get always agree.
        if (marshallers == null) {
            throw new IllegalArgumentException("Marshallers cannot be null");
        }
        for (Map.Entry<String, Marshaller> e : marshallers.entrySet()) {
            if (e.getValue() != null) {
                _marshallers.put(e.getKey(), e.getValue());
            }
        }
    }

    public void setTemplates(Map<String, Templates> templates) {
        if (templates == null) {
            throw new IllegalArgumentException("Templates cannot be null");
        }
        for (Map.Entry<String, Templates> e : templates.entrySet()) {
            if (e.getValue() != null) {
                _templates.put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void update(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // The payload has to be in the map before super.update, because the map is all the
        // superclass receives.
        DataTransferMap<String, Object> dtm = createMap(parameterObject);
        addMessagePayload(daoCommandName, dtm, parameterObject);

        super.update(daoCommandName, dtm);
    }

    private DataTransferMap<String, Object> createMap(Object parameterObject) {
        DataTransferMap<String, Object> dtm;
        // An incoming DataTransferMap is reused, so the payload key is written into the caller's
        // own map; anything else, null included, is wrapped under the param key.
        if (parameterObject instanceof DataTransferMap) {
            dtm = (DataTransferMap<String, Object>)parameterObject;
        } else {
            dtm = new DefaultDataTransferMap();
            dtm.put("param", parameterObject);
        }
        return dtm;
    }

    private void addMessagePayload(String daoCommandName, DataTransferMap<String, Object> dtm, Object parameterObject) {
        if (_marshallers.containsKey(daoCommandName)) {
            final Marshaller marshaller = _marshallers.get(daoCommandName);
            final StringWriter writer = new StringWriter();
            try {
                // Marshals the original parameter object, not the map built from it.
                marshaller.marshal(parameterObject, new StreamResult(writer));
                String xml = writer.toString();
                xml = transform(daoCommandName, xml);
                dtm.put("messagePayload", xml);
            } catch (Exception e) {
                // Checked marshalling or transform failures become unchecked and abort the update
                // before super.update is reached; ECMIntegrationServiceImpl's sendAlert catches
                // such a failure in its Throwable branch.
                throw new RuntimeException(e);
            }
        }
    }

    private String transform(String daoCommandName, String xml) throws Exception {
        if (_templates.containsKey(daoCommandName)) {
            final Templates templates = _templates.get(daoCommandName);
            final StringWriter writer = new StringWriter();
            // A fresh Transformer is created on each call from the shared Templates, because JAXP
            // Templates can be shared across threads while Transformer instances cannot.
            templates.newTransformer().transform(
                    new StreamSource(new StringReader(xml)),
                    new StreamResult(writer));
            return writer.toString();
        }
        return xml;
    }

}
