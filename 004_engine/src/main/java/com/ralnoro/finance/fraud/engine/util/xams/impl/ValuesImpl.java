/*
 * Gives access to the repeated "value" child elements in two forms: plain strings, and the typed
 * String255 objects returned by the x-prefixed methods. Both forms go through the same XmlBeans
 * store, so a change made one way shows up the other way. Each method takes the document's shared
 * monitor and checks that this object is still attached before it reads or writes. The live lists
 * delegate each call to the indexed methods and so follow the current children, while the array
 * getters return snapshots taken at call time. Indexes count only "value" elements, in document
 * order.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

/**
 * An XML Values.
 *
 * This is a complex type.
 */
public class ValuesImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.ralnoro.finance.fraud.engine.util.xams.Values {
	private static final long serialVersionUID = 1L;

	public ValuesImpl(org.apache.xmlbeans.SchemaType sType) {
        super(sType);
    }

    /**
     * Qualified name in the schema namespace that picks out the children handled by every method
     * in this class.
     */
    private static final javax.xml.namespace.QName VALUE$0 = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "value");


    /**
     * Gets a live list of all "value" elements
     */
    public java.util.List<java.lang.String> getValueList() {
        // The lock covers only building the list. Each later list call locks again inside the
        // method it delegates to.
        synchronized (monitor()) {
            check_orphaned();
            final class ValueList extends java.util.AbstractList<String> {
                public java.lang.String get(int i) {
                    // An out-of-range index throws IndexOutOfBoundsException from the indexed
                    // getter.
                    return ValuesImpl.this.getValueArray(i);
                }

                public java.lang.String set(int i, java.lang.String o) {
                    // Reads the old text first, so a bad index throws before anything is written.
                    java.lang.String old = ValuesImpl.this.getValueArray(i);
                    ValuesImpl.this.setValueArray(i, o);
                    return old;
                }

                public void add(int i, java.lang.String o) {
                    // Inserts a new child at i carrying the string. AbstractList.add(o) reaches
                    // this with i equal to size().
                    ValuesImpl.this.insertValue(i, o);
                }

                public java.lang.String remove(int i) {
                    // The old text is captured before removal so it can be returned once the child
                    // is gone.
                    java.lang.String old = ValuesImpl.this.getValueArray(i);
                    ValuesImpl.this.removeValue(i);
                    return old;
                }

                public int size() {
                    return ValuesImpl.this.sizeOfValueArray();
                }
            }
            ;
            return new ValueList();
        }
    }


    /**
     * Gets array of all "value" elements
     */
    public java.lang.String[] getValueArray() {
        synchronized (monitor()) {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.String255> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.String255>();
            // Gathers every "value" child in document order.
            get_store().find_all_element_users(VALUE$0, targetList);
            // The new array's length is fixed here. Later adds or removals don't change it.
            java.lang.String[] result = new java.lang.String[targetList.size()];
            for (int i = 0, len = targetList.size(); i < len; i++)
                result[i] = ((org.apache.xmlbeans.SimpleValue) targetList.get(i)).getStringValue();
            return result;
        }
    }


    /**
     * Gets ith "value" element
     */
    public java.lang.String getValueArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(VALUE$0, i);
            // A null from the store means there is no ith child, and it is reported as
            // IndexOutOfBoundsException.
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }


    /**
     * Gets (as xml) a live list of all "value" elements
     */
    public java.util.List<com.ralnoro.finance.fraud.engine.util.xams.String255> xgetValueList() {
        synchronized (monitor()) {
            check_orphaned();
            // Same shape as the string list, but its elements are the typed String255 objects held
            // in the store.
            final class ValueList extends java.util.AbstractList<com.ralnoro.finance.fraud.engine.util.xams.String255> {
                public com.ralnoro.finance.fraud.engine.util.xams.String255 get(int i) {
                    return ValuesImpl.this.xgetValueArray(i);
                }

                public com.ralnoro.finance.fraud.engine.util.xams.String255 set(int i, com.ralnoro.finance.fraud.engine.util.xams.String255 o) {
                    com.ralnoro.finance.fraud.engine.util.xams.String255 old = ValuesImpl.this.xgetValueArray(i);
                    ValuesImpl.this.xsetValueArray(i, o);
                    return old;
                }

                public void add(int i, com.ralnoro.finance.fraud.engine.util.xams.String255 o) {
                    // Copies o's content into a newly inserted child instead of placing o itself
                    // in the document.
                    ValuesImpl.this.insertNewValue(i).set(o);
                }

                public com.ralnoro.finance.fraud.engine.util.xams.String255 remove(int i) {
                    // Fetches the typed element before it is removed so it can be returned.
                    com.ralnoro.finance.fraud.engine.util.xams.String255 old = ValuesImpl.this.xgetValueArray(i);
                    ValuesImpl.this.removeValue(i);
                    return old;
                }

                public int size() {
                    return ValuesImpl.this.sizeOfValueArray();
                }
            }
            ;
            return new ValueList();
        }
    }


    /**
     * Gets (as xml) array of all "value" elements
     */
    public com.ralnoro.finance.fraud.engine.util.xams.String255[] xgetValueArray() {
        synchronized (monitor()) {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.String255> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.String255>();
            // Snapshot of the typed children, in document order, with the length fixed when it is
            // built.
            get_store().find_all_element_users(VALUE$0, targetList);
            com.ralnoro.finance.fraud.engine.util.xams.String255[] result = new com.ralnoro.finance.fraud.engine.util.xams.String255[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }


    /**
     * Gets (as xml) ith "value" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.String255 xgetValueArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            // Same lookup as the string getter, but it returns the typed object instead of its
            // text.
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().find_element_user(VALUE$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }


    /**
     * Returns number of "value" element
     */
    public int sizeOfValueArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Counts only "value" children; other child names are ignored.
            return get_store().count_elements(VALUE$0);
        }
    }


    /**
     * Sets array of all "value" element
     */
    public void setValueArray(java.lang.String[] value) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces all "value" children with the array's strings, adding or dropping elements
            // so the count equals the array length.
            arraySetterHelper(value, VALUE$0);
        }
    }


    /**
     * Sets ith "value" element
     */
    public void setValueArray(int i, java.lang.String value) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Overwrites an existing child only. An index at or past the count throws, and nothing
            // is appended.
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(VALUE$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            target.setStringValue(value);
        }
    }


    /**
     * Sets (as xml) array of all "value" element
     */
    public void xsetValueArray(com.ralnoro.finance.fraud.engine.util.xams.String255[] value) {
        synchronized (monitor()) {
            check_orphaned();
            // The same full replacement as the string version, except each typed value's content
            // is copied in.
            arraySetterHelper(value, VALUE$0);
        }
    }


    /**
     * Sets (as xml) ith "value" element
     */
    public void xsetValueArray(int i, com.ralnoro.finance.fraud.engine.util.xams.String255 value) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().find_element_user(VALUE$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies the argument's content into the existing child instead of replacing the
            // object.
            target.set(value);
        }
    }


    /**
     * Inserts the value as the ith "value" element
     */
    public void insertValue(int i, java.lang.String value) {
        synchronized (monitor()) {
            check_orphaned();
            // The store creates the child at i and then writes the text. With "a", "c", inserting
            // "b" at 1 gives "a", "b", "c".
            org.apache.xmlbeans.SimpleValue target = (org.apache.xmlbeans.SimpleValue) get_store().insert_element_user(VALUE$0, i);
            target.setStringValue(value);
        }
    }


    /**
     * Appends the value as the last "value" element
     */
    public void addValue(java.lang.String value) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Appends after the last "value" child and then writes the text into it.
            target = (org.apache.xmlbeans.SimpleValue) get_store().add_element_user(VALUE$0);
            target.setStringValue(value);
        }
    }


    /**
     * Inserts and returns a new empty value (as xml) as the ith "value" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.String255 insertNewValue(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            // Returns the empty child so the caller can fill it.
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().insert_element_user(VALUE$0, i);
            return target;
        }
    }


    /**
     * Appends and returns a new empty value (as xml) as the last "value" element
     */
    public com.ralnoro.finance.fraud.engine.util.xams.String255 addNewValue() {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.String255 target = null;
            // The appended child starts empty and is returned for the caller to set.
            target = (com.ralnoro.finance.fraud.engine.util.xams.String255) get_store().add_element_user(VALUE$0);
            return target;
        }
    }


    /**
     * Removes the ith "value" element
     */
    public void removeValue(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Later children shift down one index. Removing 0 from "a", "b", "c" leaves "b", "c".
            get_store().remove_element(VALUE$0, i);
        }
    }
}
