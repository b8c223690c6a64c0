package com.ralnoro.finserv.creditfraud.ags.xams;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FiredRulesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FiredRulesType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="rule" maxOccurs="unbounded"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *                   &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *                   &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                   &lt;element name="reason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *                   &lt;element name="values" type="{urn:SASFraudManagement:XAMS_1_1}Values" minOccurs="0"/&gt;
 *                   &lt;element name="highlights" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
 *                   &lt;element name="notes" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
 *                   &lt;element name="links" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FiredRulesType", propOrder = {
    "rule"
})
public class FiredRulesType {

    // The schema requires at least one rule. The list itself may still be empty or null until
    // getRule is first called.
    @XmlElement(required = true)
    protected List<FiredRulesType.Rule> rule;

    /**
     * Gets the value of the rule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FiredRulesType.Rule }
     * 
     * 
     */
    public List<FiredRulesType.Rule> getRule() {
        // Created on first access, so callers always get a non-null list to add to. The same
        // instance is returned on every later call.
        if (rule == null) {
            rule = new ArrayList<FiredRulesType.Rule>();
        }
        return this.rule;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
     *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
     *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="reason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
     *         &lt;element name="values" type="{urn:SASFraudManagement:XAMS_1_1}Values" minOccurs="0"/&gt;
     *         &lt;element name="highlights" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
     *         &lt;element name="notes" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
     *         &lt;element name="links" type="{urn:SASFraudManagement:XAMS_1_1}TransactionIds" minOccurs="0"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "id",
        "version",
        "name",
        "reason",
        "values",
        "highlights",
        "notes",
        "links"
    })
    public static class Rule {

        // The id and version fields are primitive ints, so both are always written and default to
        // 0 when never set. Rule cannot express a missing id.
        protected int id;
        protected int version;
        // The name field is the only required reference field of a rule. It is marked required and
        // is still written only when non-null.
        @XmlElement(required = true)
        protected String name;
        // The reason field and every field after it are optional (minOccurs="0"). A null value
        // leaves that element out of the rule.
        protected String reason;
        protected Values values;
        // The highlights, notes and links fields share the TransactionIds type but map to separate
        // elements. Their order in the output follows propOrder, not the order in which they are
        // set.
        protected TransactionIds highlights;
        protected TransactionIds notes;
        // The links field is the last element in the sequence. A field added after it must also be
        // appended to propOrder in the same position.
        protected TransactionIds links;

        /**
         * Gets the value of the id property.
         * 
         */
        public int getId() {
            return id;
        }

        /**
         * Sets the value of the id property.
         * 
         */
        public void setId(int value) {
            // Any int is accepted; nothing here checks that the id is positive or unique among the
            // rules.
            this.id = value;
        }

        /**
         * Gets the value of the version property.
         * 
         */
        public int getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         * 
         */
        public void setVersion(int value) {
            this.version = value;
        }

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the reason property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getReason() {
            return reason;
        }

        /**
         * Sets the value of the reason property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setReason(String value) {
            this.reason = value;
        }

        /**
         * Gets the value of the values property.
         * 
         * @return
         *     possible object is
         *     {@link Values }
         *     
         */
        public Values getValues() {
            return values;
        }

        /**
         * Sets the value of the values property.
         * 
         * @param value
         *     allowed object is
         *     {@link Values }
         *     
         */
        public void setValues(Values value) {
            this.values = value;
        }

        /**
         * Gets the value of the highlights property.
         * 
         * @return
         *     possible object is
         *     {@link TransactionIds }
         *     
         */
        public TransactionIds getHighlights() {
            return highlights;
        }

        /**
         * Sets the value of the highlights property.
         * 
         * @param value
         *     allowed object is
         *     {@link TransactionIds }
         *     
         */
        public void setHighlights(TransactionIds value) {
            this.highlights = value;
        }

        /**
         * Gets the value of the notes property.
         * 
         * @return
         *     possible object is
         *     {@link TransactionIds }
         *     
         */
        public TransactionIds getNotes() {
            return notes;
        }

        /**
         * Sets the value of the notes property.
         * 
         * @param value
         *     allowed object is
         *     {@link TransactionIds }
         *     
         */
        public void setNotes(TransactionIds value) {
            this.notes = value;
        }

        /**
         * Gets the value of the links property.
         * 
         * @return
         *     possible object is
         *     {@link TransactionIds }
         *     
         */
        public TransactionIds getLinks() {
            return links;
        }

        /**
         * Sets the value of the links property.
         * 
         * @param value
         *     allowed object is
         *     {@link TransactionIds }
         *     
         */
        public void setLinks(TransactionIds value) {
            this.links = value;
        }

    }

}
