package com.ralnoro.finserv.creditfraud.fcm.xml;

/**
 * Constants used for SAS Fraud Management XML Schema Definitions
 *
 */
public class XMLConstants
{
	/**
	 * The class only holds constants, so it is never instantiated.
	 */
	private XMLConstants() { }

	/**
	 * These parser feature names are repeated as literal text in CastorSerializer.PARSER_FEATURES.
	 * Changing one does not change the other.
	 */
	public static final String EXTERNAL_SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-schemaLocation";
    public static final String NO_NAMESPACE_SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
    public static final String FEATURES_VALIDATION_SCHEMA_FULL_CHECKING = "http://apache.org/xml/features/validation/schema-full-checking";
    public static final String FEATURES_VALIDATION_SCHEMA = "http://apache.org/xml/features/validation/schema";
    public static final String FEATURES_VALIDATION = "http://xml.org/sax/features/validation";

	/**
	 * XML Namespace URI for Demo RTD V1.2 XML Schema.
	 */
	public static final String SFM_DEMO_NAMESPACE_1_2 = "urn:SASFraudManagement:RTD_1_2";

	/**
	 * XML Namespace URI for FF V1.2 XML Schema.
	 */
	public static final String SFM_FF_NAMESPACE_1_2 = "urn:SASFraudManagement:FF_1_2";

	/**
	 * XML Namespace URI for FF V2.1 XML Schema.
	 */
	public static final String SFM_FF_NAMESPACE_2_1 = "urn:SASFraudManagement:FF_2_1";

	/**
	 * XML Namespace URI for Demo RTD V2.1 XML Schema.
	 */
	public static final String SFM_DEMO_NAMESPACE_2_1 = "urn:SASFraudManagement:RTD_2_1";

	/**
	 * XML Namespace URI for RTF V3.1 XML Schema.
	 */
	public static final String SFM_DEMO_NAMESPACE_3_1 = "urn:SASFraudManagement:RTF_3_1";

	/**
	 * XML Namespace URI for FF V3.1 XML Schema.
	 */
	public static final String SFM_FF_NAMESPACE_3_1 = "urn:SASFraudManagement:FF_3_1";

	/**
	 * Castor XML Namespace URI.
	 */
	public static final String CASTOR_NAMESPACE = "http://castor.exolab.org/";

	/**
	 * Location of Castor XML Descriptor (Mapping) File.
	 */
	public static final String CASTOR_MAPPINGS = "com/ralnoro/finserv/creditfraud/fcm/xml/castor/castorMappings.xml";
	
}
