package com.ralnoro.finserv.creditfraud.ags.xams;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.ralnoro.finserv.creditfraud.ags.xams package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * This namespace and local name must match the XmlElementDecl on createAlert. Otherwise the
   * alert element would not be recognised when unmarshalling.
   */
  private final static QName _Alert_QNAME = new QName("urn:SASFraudManagement:XAMS_1_1", "alert");

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ralnoro.finserv.creditfraud.ags.xams
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link FiredRulesType.Rule }
   * 
   */
  public FiredRulesType.Rule createFiredRulesTypeRule() {
    // Rule is an anonymous nested type, so this factory method is the registry entry for it.
    return new FiredRulesType.Rule();
  }

  /**
   * Create an instance of {@link TransactionField }
   * 
   */
  public TransactionField createTransactionField() {
    return new TransactionField();
  }

  /**
   * Create an instance of {@link Values }
   * 
   */
  public Values createValues() {
    return new Values();
  }

  /**
   * Create an instance of {@link TransactionIds }
   * 
   */
  public TransactionIds createTransactionIds() {
    return new TransactionIds();
  }

  /**
   * Create an instance of {@link DataItem }
   * 
   */
  public DataItem createDataItem() {
    return new DataItem();
  }

  /**
   * Create an instance of {@link AlertDataType }
   * 
   */
  public AlertDataType createAlertDataType() {
    return new AlertDataType();
  }

  /**
   * Create an instance of {@link ItemType }
   * 
   */
  public ItemType createItemType() {
    return new ItemType();
  }

  /**
   * Create an instance of {@link Data }
   * 
   */
  public Data createData() {
    return new Data();
  }

  /**
   * Create an instance of {@link FiredRulesType }
   * 
   */
  public FiredRulesType createFiredRulesType() {
    return new FiredRulesType();
  }

  /**
   * Create an instance of {@link ItemsType }
   * 
   */
  public ItemsType createItemsType() {
    return new ItemsType();
  }

  /**
   * Create an instance of {@link TransactionFields }
   * 
   */
  public TransactionFields createTransactionFields() {
    return new TransactionFields();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link AlertDataType }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "urn:SASFraudManagement:XAMS_1_1", name = "alert")
  public JAXBElement<AlertDataType> createAlert(AlertDataType value) {
    // AlertDataType has no root element annotation. Wrapping it here is what lets an alert be
    // marshalled as a top-level alert element. A null scope declares it as a global element.
    return new JAXBElement<AlertDataType>(_Alert_QNAME, AlertDataType.class, null, value);
  }

}
