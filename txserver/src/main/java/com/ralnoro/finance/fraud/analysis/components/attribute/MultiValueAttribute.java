package com.ralnoro.finance.fraud.analysis.components.attribute;

/**
 * Base implementation for a multi value attribute
 *
 * @param <O>  type of the object containing value of type A.
 * @param <A>  type of attribute's value.
 */
public abstract class MultiValueAttribute<O, A> extends AbstractAttribute<O, A> {

    /**
     * No-argument constructor, for subclasses that set type and name some other way.
     */
    public MultiValueAttribute() {
    }

    /**
     * Constructs an attribute from the given element type with a given logical name.
     *
     * @param attributeName attribute's logical name.
     */
    public MultiValueAttribute(String attributeName) {
        super(attributeName);
    }

    /**
     * Constructs an anonymous attribute from the given class pairs.
     *
     * @param objectType    {@link Class} representing a type of an object
     * @param attributeType {@link Class} representing a type of an attribute
     */
    public MultiValueAttribute(Class<O> objectType, Class<A> attributeType) {
        super(objectType, attributeType);
    }

    /**
     * Constructs an attribute from the given element type and attribute type with a given logical name.
     *
     * @param objectType    {@link Class} representing a type of an object
     * @param attributeType {@link Class} representing a type of an attribute
     * @param attributeName attribute's logical name
     */
    public MultiValueAttribute(Class<O> objectType, Class<A> attributeType, String attributeName) {
        super(objectType, attributeType, attributeName);
    }

    /**
     * Checks whether this object can be equal to another object.
     *
     * @param other an object to be tested for equality.
     * @return <code>true</code> if <code>other</code> is an instance of {@link MultiValueAttribute}.
     */
    @Override
    public boolean canEqual(Object other) {
        // SimpleAttribute is a sibling class under AbstractAttribute, so this check rejects every
        // simple attribute. A simple attribute and a multi-value attribute that share a name and
        // types still cannot match here.
        return other instanceof MultiValueAttribute;
    }

}
