package com.ralnoro.finserv.creditfraud.ags.xams;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for AlertDataType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AlertDataType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="entityID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="acctNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="custNumber" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="multiOrg" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="createTimestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="transactionID" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="accountType" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="activityType" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="tableName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="amount" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/&gt;
 *         &lt;element name="fraudScore" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="firedRules" type="{urn:SASFraudManagement:XAMS_1_1}FiredRulesType"/&gt;
 *         &lt;element ref="{urn:SASFraudManagement:XAMS_1_1}customData" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertDataType", propOrder = { "type", "entityID", "acctNumber", "custNumber", "multiOrg", "createTimestamp", "transactionID", "accountType",
    "activityType", "tableName", "timestamp", "amount", "fraudScore", "firedRules", "customData" })
public class AlertDataType {

  // Fields are bound directly, not through the getters, and each element name comes from the field
  // name. Renaming a field means updating propOrder too, or the binding will not load. Required
  // only marks the element as mandatory in the schema; a null here is simply left out when
  // marshalling without schema validation.
  @XmlElement(required = true)
  protected String type;
  @XmlElement(required = true)
  protected String entityID;
  // No required flag, matching minOccurs="0". A null value omits the acctNumber element.
  protected String acctNumber;
  @XmlElement(required = true)
  protected String custNumber;
  @XmlElement(required = true)
  protected String multiOrg;
  @XmlElement(required = true)
  protected XMLGregorianCalendar createTimestamp;
  // A primitive long cannot be absent, so the element is always written. It holds 0 until
  // setTransactionID is called.
  protected long transactionID;
  @XmlElement(required = true)
  protected String accountType;
  @XmlElement(required = true)
  protected String activityType;
  @XmlElement(required = true)
  protected String tableName;
  @XmlElement(required = true)
  protected XMLGregorianCalendar timestamp;
  // Boxed Double, because amount is optional (minOccurs="0"). Null omits the element, while 0.0
  // writes an amount of zero.
  protected Double amount;
  // A primitive int, so fraudScore is always written. An alert built without setFraudScore carries
  // a score of 0.
  protected int fraudScore;
  // Holds the rules that fired for this alert. FiredRulesType creates its own list on first
  // access, so an empty holder is allowed here.
  @XmlElement(required = true)
  protected FiredRulesType firedRules;
  // Bound through a schema ref to the global customData element and optional. A null value omits
  // it entirely.
  protected Data customData;

  /**
   * Gets the value of the type property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setType(String value) {
    this.type = value;
  }

  /**
   * Gets the value of the entityID property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getEntityID() {
    return entityID;
  }

  /**
   * Sets the value of the entityID property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setEntityID(String value) {
    this.entityID = value;
  }

  /**
   * Gets the value of the acctNumber property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getAcctNumber() {
    return acctNumber;
  }

  /**
   * Sets the value of the acctNumber property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setAcctNumber(String value) {
    this.acctNumber = value;
  }

  /**
   * Gets the value of the custNumber property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getCustNumber() {
    return custNumber;
  }

  /**
   * Sets the value of the custNumber property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setCustNumber(String value) {
    this.custNumber = value;
  }

  /**
   * Gets the value of the multiOrg property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMultiOrg() {
    return multiOrg;
  }

  /**
   * Sets the value of the multiOrg property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMultiOrg(String value) {
    this.multiOrg = value;
  }

  /**
   * Gets the value of the createTimestamp property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   * 
   */
  public XMLGregorianCalendar getCreateTimestamp() {
    return createTimestamp;
  }

  /**
   * Sets the value of the createTimestamp property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   * 
   */
  public void setCreateTimestamp(XMLGregorianCalendar value) {
    this.createTimestamp = value;
  }

  /**
   * Gets the value of the transactionID property.
   * 
   */
  public long getTransactionID() {
    return transactionID;
  }

  /**
   * Sets the value of the transactionID property.
   * 
   */
  public void setTransactionID(long value) {
    this.transactionID = value;
  }

  /**
   * Gets the value of the accountType property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getAccountType() {
    return accountType;
  }

  /**
   * Sets the value of the accountType property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setAccountType(String value) {
    this.accountType = value;
  }

  /**
   * Gets the value of the activityType property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getActivityType() {
    return activityType;
  }

  /**
   * Sets the value of the activityType property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setActivityType(String value) {
    this.activityType = value;
  }

  /**
   * Gets the value of the tableName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * Sets the value of the tableName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setTableName(String value) {
    this.tableName = value;
  }

  /**
   * Gets the value of the timestamp property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   * 
   */
  public XMLGregorianCalendar getTimestamp() {
    return timestamp;
  }

  /**
   * Sets the value of the timestamp property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   * 
   */
  public void setTimestamp(XMLGregorianCalendar value) {
    this.timestamp = value;
  }

  /**
   * Gets the value of the amount property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getAmount() {
    return amount;
  }

  /**
   * Sets the value of the amount property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setAmount(Double value) {
    // Passing null removes amount from the output rather than writing zero.
    this.amount = value;
  }

  /**
   * Gets the value of the fraudScore property.
   * 
   */
  public int getFraudScore() {
    return fraudScore;
  }

  /**
   * Sets the value of the fraudScore property.
   * 
   */
  public void setFraudScore(int value) {
    this.fraudScore = value;
  }

  /**
   * Gets the value of the firedRules property.
   * 
   * @return possible object is {@link FiredRulesType }
   * 
   */
  public FiredRulesType getFiredRules() {
    return firedRules;
  }

  /**
   * Sets the value of the firedRules property.
   * 
   * @param value
   *          allowed object is {@link FiredRulesType }
   * 
   */
  public void setFiredRules(FiredRulesType value) {
    this.firedRules = value;
  }

  /**
   * Gets the value of the customData property.
   * 
   * @return possible object is {@link Data }
   * 
   */
  public Data getCustomData() {
    return customData;
  }

  /**
   * Sets the value of the customData property.
   * 
   * @param value
   *          allowed object is {@link Data }
   * 
   */
  public void setCustomData(Data value) {
    this.customData = value;
  }

}
