package com.ralnoro.finserv.common.model.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Component type carrying a category, an acronym, a field id and child segment and transaction
 * type lists.
 */
public class ComponentType extends MessageType {

    /**
     * A fixed serialVersionUID keeps old serialized forms readable; change it only on incompatible
     * field changes.
     */
    private static final long serialVersionUID = -5597793973300278421L;

    /**
     * "OTHER" category for a component type.
     */
    public static final String COMPONENT_CATEGORY_OTHER = "OTHER";

    private String category;
    private String acronym;
    private String shortDescription;
    private Long fieldId;
    private List<SegmentType> segments;
    private List<TransactionType> transactionTypes;

    /**
     * Default Constructor
     */
    public ComponentType() {
        super();
    }

    /**
     *
     * @param id
     * @param name
     */
    public ComponentType(Long id, String name) {
        // No parent is set for a component type built this way.
        super(id, name, null);
    }

    /**
     * get the category property
     *
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * set the category property
     *
     * @param category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * get the acronym property
     *
     * @return acronym
     */
    public String getAcronym() {
        return acronym;
    }

    /**
     * set acronym proeprty
     *
     * @param acronym
     */
    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    /**
     * * get the short description property
     *
     * @return short desc.
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * set the short description property
     *
     * @param shortDescription
     */
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * * get the field id property
     *
     * @return field id
     */
    public Long getFieldId() {
        return fieldId;
    }

    /**
     * set the field id property
     *
     * @param fieldId
     */
    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Adds a segment type to the list of segments
     *
     * @param segment The segment to add to this component type
     */
    public void addSegmentType(SegmentType segment) {
        // The list is created on first call even when the argument is null; null entries are never
        // added.
        if (segments == null) {
            segments = new ArrayList<SegmentType>();
        }
        if (segment != null) {
            segments.add(segment);
        }
    }

    /**
     * Adds a transaction type to the list of transaction types
     *
     * @param txnType The transaction type to add to this component type
     */
    public void addTransactionType(TransactionType txnType) {
        if (transactionTypes == null) {
            transactionTypes = new ArrayList<TransactionType>();
        }
        if (txnType != null) {
            transactionTypes.add(txnType);
        }
    }

    /**
     * * get all segments
     *
     * @return list of segments
     */
    public List<SegmentType> getSegments() {
        // The live list is returned when present, so caller edits change this object. When absent,
        // a fresh empty list is returned and edits to it are lost.
        List<SegmentType> ret = segments;
        if (ret == null) {
            ret = new ArrayList<SegmentType>(0); // empty list
        }
        return ret;
    }

    /**
     * Gets the transactionTypes property
     *
     * @return The list of TransactionType
     */
    @JsonIgnore
    public List<TransactionType> getTransactionTypes() {
        // Same rule as getSegments. @JsonIgnore keeps transaction types out of JSON.
        List<TransactionType> ret = transactionTypes;
        if (ret == null) {
            ret = new ArrayList<TransactionType>(0); // empty list
        }
        return ret;
    }

    /**
     * Construct a key from an acronym and field id
     *
     * @param acronym The component acrounym
     * @param fieldId The component field id
     *
     * @return The constructed key.
     */
    @JsonIgnore
    public static String createKey(String acronym, Long fieldId) {
        // No separator is used, so keys can collide: ("A1", 23) and ("A", 123) both give "A123". A
        // null part appends "null".
        StringBuilder builder = new StringBuilder();
        builder.append(acronym);
        builder.append(fieldId);
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Equality and hashing come entirely from MessageType; the fields of this class take no
        // part.
        return super.hashCode();

    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

}
