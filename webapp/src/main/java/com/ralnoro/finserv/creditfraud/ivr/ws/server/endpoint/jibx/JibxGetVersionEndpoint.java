package com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx;

import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaEntityResolver;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.BaseIVRMarshallingEndpoint;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * JiBX implementation of the <code>GetVersion</code> method.
 * 
 */
public class JibxGetVersionEndpoint extends BaseIVRMarshallingEndpoint {

	// Cached schema version, shared by all threads using this instance.
	private String _version;

	/**
	 * {@inheritDoc}
	 */
	protected Object invokeInternal(Object requestObject) throws Exception {
		RootElementContainer responseContainer = new RootElementContainer();
		responseContainer.addChild("version", getVersion());
		return responseContainer;
	}

	/**
	 * Return the current version of the IVR XML schema. All accesses to <code>_version</code> are synchronized for
	 * thread-safety; the version is read once and then cached.
	 * 
	 * @return The IVR schema version.
	 */
	private synchronized String getVersion() throws Exception  {
		if (_version == null) {
			SAXReader saxReader = new SAXReader();
			XmlSchemaEntityResolver ser = new XmlSchemaEntityResolver();
			ser.addSchemaLocations("com/ralnoro/finserv/creditfraud/ivr/oxm/ivr.schemas");

			// Hardcoded name of the current IVR schema
			InputSource is = ser.resolveEntity(null, "SASFraudManagementIVR_1_4.xsd");
			Document doc = saxReader.read(is);
			_version = ((Attribute) doc.selectSingleNode("/schema/@version")).getValue();
		}
		return _version;
	}
}
