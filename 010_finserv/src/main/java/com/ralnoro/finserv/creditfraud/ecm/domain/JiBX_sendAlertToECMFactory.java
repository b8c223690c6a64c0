package com.ralnoro.finserv.creditfraud.ecm.domain;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.RuntimeSupport;

public class JiBX_sendAlertToECMFactory implements IBindingFactory { 

private String[] m_marshallers;
private String[] m_unmarshallers;
private String[] m_classes;
private String[] m_idNames;
private String[] m_globalNames;
private String[] m_uris;
private String[] m_prefixes;
private String[] m_globalUris;

private JiBX_sendAlertToECMFactory() {
    m_marshallers = RuntimeSupport.splitClassNames(2, 
        "com.ralnoro.finserv.creditfraud.ecm.domain.JiBX_sendAlertToECMECMAlert_access|" +
        "......JiBX_sendAlertToECMAction_access");
    m_unmarshallers = null;
    m_classes = RuntimeSupport.splitClassNames(2, 
        "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert|" +
        "....fcm.domain.Action");
    m_uris = new String[] { "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:SASFraudManagement:ECMI_1_2" };
    m_prefixes = new String[] { "", "xsi", null };
    m_idNames = null;
    m_globalNames = RuntimeSupport.splitNames(2, 
        "ecmi|alertAction");
    m_globalUris = RuntimeSupport.expandNamespaces("\u0005\u0005", m_uris);
}

// Create marshalling context for use with this factory.
public IMarshallingContext createMarshallingContext() {
    return new MarshallingContext(
        m_classes, m_marshallers, m_uris, this);
}

// Create unmarshalling context for use with this factory.
public IUnmarshallingContext createUnmarshallingContext() {
    throw new UnsupportedOperationException
        ("Binding is output only - cannot create unmarshaller");
}

// Get JiBX version for which binding was compiled.
public int getCompilerVersion() {
    return 131072;
}

// Get compilation distribution identifier for binding.
public String getCompilerDistribution() {
    return "jibx_1_1_6a"; 
}

// Get array of namespace URIs used by mapping.
public String[] getNamespaces() {
    return m_uris;
}

// Get array of namespace prefixes assigned to mapping (where assigned).
public String[] getPrefixes() {
    return m_prefixes;
}

// Get names and IDs used for mapped top-level classes.
public String[] getMappedClasses() {
    return m_classes;
}

// Get names and IDs used for global elements.
public String[] getElementNames() {
    return m_globalNames;
}

// Get namespace URIs used for global elements.
public String[] getElementNamespaces() {
    return m_globalUris;
}

// This binding defines no type mappings.
public int getTypeIndex(String tname) {
    return -1;
}

private static IBindingFactory m_inst;

// Get an instance of this binding factory.
public static IBindingFactory getInstance() {
    if (m_inst == null) {
        m_inst = new JiBX_sendAlertToECMFactory();
    }
    return m_inst;
}

}
