package com.ralnoro.finance.fraud.analysis.components.attribute;

import java.util.Collections;

/**
 * Base implementation for {@link Attribute} interface with single result for a value.
 *
 * @param <O> type of the object containing value of type A.
 * @param <A> type of attribute's value.
 */
public abstract class SimpleAttribute<O, A> extends AbstractAttribute<O, A> {

    public SimpleAttribute() {
    }

    /**
     * Constructs an attribute from the given element type with a given logical name.
     *
     * @param attributeName attribute's logical name.
     */
    public SimpleAttribute(String attributeName) {
        super(attributeName);
    }

    /**
     * Constructs an anonymous attribute from the given class pairs.
     *
     * @param objectType    {@link Class} representing a type of an object
     * @param attributeType {@link Class} representing a type of an attribute
     */
    public SimpleAttribute(Class<O> objectType, Class<A> attributeType) {
        super(objectType, attributeType);
    }

    /**
     * Constructs an attribute from the given element type and attribute type with a given logical name.
     *
     * @param objectType    {@link Class} representing a type of an object
     * @param attributeType {@link Class} representing a type of an attribute
     * @param attributeName attribute's logical name
     */
    public SimpleAttribute(Class<O> objectType, Class<A> attributeType, String attributeName) {
        super(objectType, attributeType, attributeName);
    }

    /**
     * Checks whether this object can be equal to another object.
     *
     * @param other an object to be tested for equality.
     * @return <code>true</code> if <code>other</code> is an instance of {@link SimpleAttribute}.
     */
    @Override
    public boolean canEqual(Object other) {
        // MultiValueAttribute is a sibling class, so this check rejects every multi-value
        // attribute even when name and types agree.
        return other instanceof SimpleAttribute;
    }

    /**
     * Simple attribute provides only one result.
     *
     * @param object a tuple for which value has to be extracted.
     * @return attribute's value evaluated on the object provided as parameter.
     */
    @Override
    public Iterable<A> getValues(O object) {
        // Wraps the one value in an immutable one-element list. If getValue returns null, the
        // result is a list holding null, not an empty list, so callers always see exactly one
        // element.
        return Collections.singletonList(getValue(object));
    }

    /**
     * Simple attribute provides only one result.
     *
     * @param object a tuple for which value has to be extracted.
     * @return attribute's value evaluated on the object provided as parameter.
     */
    public abstract A getValue(O object);

}
