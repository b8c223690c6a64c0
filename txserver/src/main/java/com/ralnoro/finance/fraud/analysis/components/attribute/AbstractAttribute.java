package com.ralnoro.finance.fraud.analysis.components.attribute;

/**
 * Common part of the attributes: the object and attribute types and the logical name. Two
 * attributes are equal when both can equal each other and their types and names agree.
 *
 * @param <O> type of the object containing value of type A.
 * @param <A> type of attribute's value.
 */
public abstract class AbstractAttribute<O, A> implements Attribute<O, A> {

    private final Class<O> objectType;
    private final Class<A> attributeType;
    private final String attributeName;

    public AbstractAttribute() {
        this(null, null, null);
    }

    public AbstractAttribute(String attributeName) {
        this(null, null, attributeName);
    }

    public AbstractAttribute(Class<O> objectType, Class<A> attributeType) {
        this(objectType, attributeType, null);
    }

    public AbstractAttribute(Class<O> objectType, Class<A> attributeType, String attributeName) {
        this.objectType = objectType;
        this.attributeType = attributeType;
        this.attributeName = attributeName;
    }

    @Override
    public Class<O> getObjectType() {
        return objectType;
    }

    @Override
    public Class<A> getAttributeType() {
        return attributeType;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }

    public abstract boolean canEqual(Object other);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractAttribute)) {
            return false;
        }
        AbstractAttribute<?, ?> that = (AbstractAttribute<?, ?>) o;
        return that.canEqual(this) && java.util.Objects.equals(objectType, that.objectType)
                && java.util.Objects.equals(attributeType, that.attributeType)
                && java.util.Objects.equals(attributeName, that.attributeName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(objectType, attributeType, attributeName);
    }
}
