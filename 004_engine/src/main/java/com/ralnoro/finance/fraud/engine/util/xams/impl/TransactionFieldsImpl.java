/*
 * Gives typed access to the repeated "field" child elements of one XML element and reads and
 * writes them through the XmlBeans store behind this object. Each method takes the document's
 * shared monitor and checks that this object is still attached before it touches the store. The
 * live list sends every operation to the indexed methods, so it follows the current children,
 * while getFieldArray() returns a snapshot. Indexes count only "field" elements, in document
 * order.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.TransactionField;

/**
 * An XML TransactionFields.
 *
 * This is a complex type.
 */
public class TransactionFieldsImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.ralnoro.finance.fraud.engine.util.xams.TransactionFields {
	private static final long serialVersionUID = 1L;

	public TransactionFieldsImpl(org.apache.xmlbeans.SchemaType sType) {
        super(sType);
    }

    /**
     * Qualified name in the schema namespace that picks out which children every method here
     * reads, counts, inserts or removes.
     */
    private static final javax.xml.namespace.QName FIELD$0 = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "field");


    /**
     * Gets a live list of all "field" elements
     */
    public java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionField> getFieldList() {
        // The lock covers only building the list. Each later list call takes the lock again
        // through the method it delegates to.
        synchronized (monitor()) {
            check_orphaned();
            final class FieldList extends java.util.AbstractList<TransactionField> {
                public TransactionField get(int i) {
                    return TransactionFieldsImpl.this.getFieldArray(i);
                }

                public TransactionField set(int i, TransactionField o) {
                    // Reading the old element first means an out-of-range index throws before
                    // anything is written.
                    TransactionField old = TransactionFieldsImpl.this.getFieldArray(i);
                    TransactionFieldsImpl.this.setFieldArray(i, o);
                    return old;
                }

                public void add(int i, TransactionField o) {
                    // Copies o's content into a newly inserted element, so the document holds the
                    // store's element and not o. AbstractList.add(o) reaches this with i equal to
                    // size().
                    TransactionFieldsImpl.this.insertNewField(i).set(o);
                }

                public TransactionField remove(int i) {
                    // The element is fetched before removal so it can be returned. An invalid
                    // index throws here, and nothing is removed.
                    TransactionField old = TransactionFieldsImpl.this.getFieldArray(i);
                    TransactionFieldsImpl.this.removeField(i);
                    return old;
                }

                public int size() {
                    return TransactionFieldsImpl.this.sizeOfFieldArray();
                }
            }
            ;
            return new FieldList();
        }
    }


    /**
     * Gets array of all "field" elements
     */
    public TransactionField[] getFieldArray() {
        synchronized (monitor()) {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionField> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.TransactionField>();
            // Collects every "field" child in document order. The new array gets that length, so
            // later adds or removals don't resize it.
            get_store().find_all_element_users(FIELD$0, targetList);
            com.ralnoro.finance.fraud.engine.util.xams.TransactionField[] result = new com.ralnoro.finance.fraud.engine.util.xams.TransactionField[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }


    /**
     * Gets ith "field" element
     */
    public TransactionField getFieldArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionField target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionField) get_store().find_element_user(FIELD$0, i);
            // The store returns null when there is no ith match, for example i = 3 with three
            // fields. That null becomes IndexOutOfBoundsException.
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }


    /**
     * Returns number of "field" element
     */
    public int sizeOfFieldArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(FIELD$0);
        }
    }


    /**
     * Sets array of all "field" element
     */
    public void setFieldArray(TransactionField[] field) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces the whole run of "field" children with the array's contents, so the child
            // count ends up equal to the array length.
            arraySetterHelper(field, FIELD$0);
        }
    }


    /**
     * Sets ith "field" element
     */
    public void setFieldArray(int i, TransactionField field) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionField target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionField) get_store().find_element_user(FIELD$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies the argument's content into the existing element instead of swapping the
            // object in. The index must already exist, because this never appends.
            target.set(field);
        }
    }


    /**
     * Inserts and returns a new empty value (as xml) as the ith "field" element
     */
    public TransactionField insertNewField(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionField target = null;
            // The new empty element goes before the current ith "field". With A, B, C, i = 1 gives
            // A, new, B, C.
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionField) get_store().insert_element_user(FIELD$0, i);
            return target;
        }
    }


    /**
     * Appends and returns a new empty value (as xml) as the last "field" element
     */
    public TransactionField addNewField() {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionField target = null;
            // Appends after the last "field" child and returns the empty element for the caller to
            // fill.
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionField) get_store().add_element_user(FIELD$0);
            return target;
        }
    }


    /**
     * Removes the ith "field" element
     */
    public void removeField(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Later fields shift down one index. Removing 0 from A, B, C leaves B at 0 and C at 1.
            get_store().remove_element(FIELD$0, i);
        }
    }
}
