/**
 * Places this package's JAXB types in one namespace with namespace-qualified elements.
 */
@XmlSchema(namespace = "urn:SASFraudManagement:XAMS_1_1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralnoro.finserv.creditfraud.ags.xams;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
