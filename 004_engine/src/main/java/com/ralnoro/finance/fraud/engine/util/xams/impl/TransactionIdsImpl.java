/*
 * Gives access to the repeated "transactionID" child elements in two forms: plain long values, and
 * the typed TransactionId objects returned by the x-prefixed methods. Both forms read and write
 * the same children through the XmlBeans store, so a value set one way is seen the other way. Each
 * method takes the document's shared monitor and checks that this object is still attached before
 * it uses the store. The two live lists send each call to the indexed methods and so track the
 * current children, while the array getters return snapshots taken at call time. Indexes count
 * only "transactionID" elements, in document order.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.TransactionId;

/**
 * An XML TransactionIDs.
 *
 * This is a complex type.
 */
public class TransactionIdsImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.ralnoro.finance.fraud.engine.util.xams.TransactionIds {
	private static final long serialVersionUID = 1L;

	public TransactionIdsImpl(org.apache.xmlbeans.SchemaType sType) {
        super(sType);
    }

    /**
     * Qualified name in the schema namespace that picks out the children every method here works
     * on, in both the long and the typed forms.
     */
    private static final javax.xml.namespace.QName TRANSACTIONID$0 = new javax.xml.namespace.QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "transactionID");


    /**
     * Gets a live list of all "transactionID" elements
     */
    public java.util.List<java.lang.Long> getTransactionIDList() {
        // The lock covers only building the list. Each later list call locks again inside the
        // method it delegates to.
        synchronized (monitor()) {
            check_orphaned();
            final class TransactionIDList extends java.util.AbstractList<Long> {
                public java.lang.Long get(int i) {
                    // The long read from the ith child is boxed into a Long. An out-of-range index
                    // throws IndexOutOfBoundsException.
                    return TransactionIdsImpl.this.getTransactionIDArray(i);
                }

                public java.lang.Long set(int i, java.lang.Long o) {
                    java.lang.Long old = TransactionIdsImpl.this.getTransactionIDArray(i);
                    // A null o throws NullPointerException from longValue(). By then the old value
                    // has been read, but nothing has been written.
                    TransactionIdsImpl.this.setTransactionIDArray(i, o.longValue());
                    return old;
                }

                public void add(int i, java.lang.Long o) {
                    // Unboxing happens when the call is made, so a null o throws before any child
                    // is inserted. AbstractList.add(o) reaches this with i equal to size().
                    TransactionIdsImpl.this.insertTransactionID(i, o);
                }

                public java.lang.Long remove(int i) {
                    // The old value is copied out as a Long before removal, so it can still be
                    // returned after the child is gone.
                    java.lang.Long old = TransactionIdsImpl.this.getTransactionIDArray(i);
                    TransactionIdsImpl.this.removeTransactionID(i);
                    return old;
                }

                public int size() {
                    return TransactionIdsImpl.this.sizeOfTransactionIDArray();
                }
            }
            ;
            return new TransactionIDList();
        }
    }


    /**
     * Gets array of all "transactionID" elements
     */
    public long[] getTransactionIDArray() {
        synchronized (monitor()) {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionId> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.TransactionId>();
            // Gathers every "transactionID" child in document order into a temporary list.
            get_store().find_all_element_users(TRANSACTIONID$0, targetList);
            // The result is a new array. Later changes to the children don't affect it.
            long[] result = new long[targetList.size()];
            for (int i = 0, len = targetList.size(); i < len; i++)
                result[i] = ((org.apache.xmlbeans.SimpleValue) targetList.get(i)).getLongValue();
            return result;
        }
    }


    /**
     * Gets ith "transactionID" element
     */
    public long getTransactionIDArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(TRANSACTIONID$0, i);
            // A null from the store means there is no ith child, and it is reported as
            // IndexOutOfBoundsException.
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target.getLongValue();
        }
    }


    /**
     * Gets (as xml) a live list of all "transactionID" elements
     */
    public java.util.List<TransactionId> xgetTransactionIDList() {
        synchronized (monitor()) {
            check_orphaned();
            // Same shape as the long list, but its elements are the typed TransactionId objects
            // held in the store.
            final class TransactionIDList extends java.util.AbstractList<TransactionId> {
                public TransactionId get(int i) {
                    return TransactionIdsImpl.this.xgetTransactionIDArray(i);
                }

                public TransactionId set(int i, TransactionId o) {
                    TransactionId old = TransactionIdsImpl.this.xgetTransactionIDArray(i);
                    TransactionIdsImpl.this.xsetTransactionIDArray(i, o);
                    return old;
                }

                public void add(int i, TransactionId o) {
                    // Copies o's content into a newly inserted element instead of placing o itself
                    // in the document.
                    TransactionIdsImpl.this.insertNewTransactionID(i).set(o);
                }

                public TransactionId remove(int i) {
                    // Fetches the typed element before it is removed so it can be returned.
                    TransactionId old = TransactionIdsImpl.this.xgetTransactionIDArray(i);
                    TransactionIdsImpl.this.removeTransactionID(i);
                    return old;
                }

                public int size() {
                    return TransactionIdsImpl.this.sizeOfTransactionIDArray();
                }
            }
            ;
            return new TransactionIDList();
        }
    }


    /**
     * Gets (as xml) array of all "transactionID" elements
     */
    public TransactionId[] xgetTransactionIDArray() {
        synchronized (monitor()) {
            check_orphaned();
            java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionId> targetList = new java.util.ArrayList<com.ralnoro.finance.fraud.engine.util.xams.TransactionId>();
            // Snapshot of the typed children. The array's length is fixed when it is built.
            get_store().find_all_element_users(TRANSACTIONID$0, targetList);
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId[] result = new com.ralnoro.finance.fraud.engine.util.xams.TransactionId[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }


    /**
     * Gets (as xml) ith "transactionID" element
     */
    public TransactionId xgetTransactionIDArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            // Same lookup as the long getter, but it returns the typed object instead of its
            // number.
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }


    /**
     * Returns number of "transactionID" element
     */
    public int sizeOfTransactionIDArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Counts only "transactionID" children; other child names are ignored.
            return get_store().count_elements(TRANSACTIONID$0);
        }
    }


    /**
     * Sets array of all "transactionID" element
     */
    public void setTransactionIDArray(long[] transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces all "transactionID" children with the array's values, adding or dropping
            // elements so the count equals the array length.
            arraySetterHelper(transactionID, TRANSACTIONID$0);
        }
    }


    /**
     * Sets ith "transactionID" element
     */
    public void setTransactionIDArray(int i, long transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Overwrites an existing child only. An index at or past the count throws, and nothing
            // is appended.
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            target.setLongValue(transactionID);
        }
    }


    /**
     * Sets (as xml) array of all "transactionID" element
     */
    public void xsetTransactionIDArray(TransactionId[] transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            // The same full replacement as the long version, except each typed value's content is
            // copied in.
            arraySetterHelper(transactionID, TRANSACTIONID$0);
        }
    }


    /**
     * Sets (as xml) ith "transactionID" element
     */
    public void xsetTransactionIDArray(int i, TransactionId transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) get_store().find_element_user(TRANSACTIONID$0, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies the argument's content into the existing child instead of replacing the
            // object.
            target.set(transactionID);
        }
    }


    /**
     * Inserts the value as the ith "transactionID" element
     */
    public void insertTransactionID(int i, long transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            // The store creates the child at position i, and then it is given the value. With IDs
            // 5, 9, inserting 7 at 1 gives 5, 7, 9.
            org.apache.xmlbeans.SimpleValue target = (org.apache.xmlbeans.SimpleValue) get_store().insert_element_user(TRANSACTIONID$0, i);
            target.setLongValue(transactionID);
        }
    }


    /**
     * Appends the value as the last "transactionID" element
     */
    public void addTransactionID(long transactionID) {
        synchronized (monitor()) {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Appends after the last "transactionID" child and then writes the long into it.
            target = (org.apache.xmlbeans.SimpleValue) get_store().add_element_user(TRANSACTIONID$0);
            target.setLongValue(transactionID);
        }
    }


    /**
     * Inserts and returns a new empty value (as xml) as the ith "transactionID" element
     */
    public TransactionId insertNewTransactionID(int i) {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            // Returns the empty child so the caller can fill it. Until it is filled, it carries no
            // ID.
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) get_store().insert_element_user(TRANSACTIONID$0, i);
            return target;
        }
    }


    /**
     * Appends and returns a new empty value (as xml) as the last "transactionID" element
     */
    public TransactionId addNewTransactionID() {
        synchronized (monitor()) {
            check_orphaned();
            com.ralnoro.finance.fraud.engine.util.xams.TransactionId target = null;
            // The appended child is empty and is returned for the caller to set.
            target = (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) get_store().add_element_user(TRANSACTIONID$0);
            return target;
        }
    }


    /**
     * Removes the ith "transactionID" element
     */
    public void removeTransactionID(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Later children shift down one index. Removing 0 from 5, 7, 9 leaves 7, 9.
            get_store().remove_element(TRANSACTIONID$0, i);
        }
    }
}
