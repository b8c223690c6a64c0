package com.ralnoro.finserv.creditfraud.ags.xams;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Data complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Data"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="dataItem" type="{urn:SASFraudManagement:XAMS_1_1}DataItem" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Data", propOrder = { "dataItem" })
public class Data {

  // Mandatory in the schema with at least one entry. An empty list still marshals, just with no
  // dataItem elements.
  @XmlElement(required = true)
  protected List<DataItem> dataItem;

  /**
   * Gets the value of the dataItem property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the dataItem property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDataItem().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link DataItem }
   * 
   * 
   */
  public List<DataItem> getDataItem() {
    // Created on first access, so this getter never returns null. There is no setter; callers fill
    // the returned list in place.
    if (dataItem == null) {
      dataItem = new ArrayList<DataItem>();
    }
    return this.dataItem;
  }

}
