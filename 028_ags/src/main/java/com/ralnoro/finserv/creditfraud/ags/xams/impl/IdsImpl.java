/*
 * Gives access to an element's repeated "id" children, both as plain strings and as Id objects,
 * with the children themselves held in the XmlBeans store. Each method takes the object's monitor,
 * checks that the object is still attached, and then finds, counts, inserts, replaces or removes
 * "id" children by position. The two list views are thin wrappers that forward to these indexed
 * methods, so nothing is cached and every call sees the current document. Reads and writes at a
 * position with no child throw IndexOutOfBoundsException. Inserts and appends create the child
 * first and then fill it.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.Id;
import com.ralnoro.finserv.creditfraud.ags.xams.Ids;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Complex type holding a list of "id" elements.
 */
public class IdsImpl extends XmlComplexContentImpl implements Ids
{
    public IdsImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Matches only children named "id" in this namespace, and every method's positions count these
     * children alone.
     */
    private static final QName ID_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "id");

    /**
     * Gets a List of "id" elements
     */
    public List<String> getIdList()
    {
        // Locked only while the view is built; each later list call locks again inside the method
        // it forwards to.
        synchronized (monitor())
        {
            check_orphaned();
            // String view recomputed on every call. Example: with children "x","z", add(1,"y")
            // calls insertId(1,"y"); afterwards get(1) returns "y" and size() returns 3.
            // AbstractList turns add(e) into add(size(), e), which appends.
            final class IdList extends AbstractList<String>
            {

                @Override
                public String get(int i)
                {
                    return getIdArray(i);
                }

                /**
                 * Captures the current string before overwriting so List.set can return it; the
                 * read and the write are separate locked steps.
                 */
                @Override
                public String set(int i, String o)
                {
                    String old = getIdArray(i);
                    setIdArray(i, o);
                    return old;
                }

                @Override
                public void add(int i, String o)
                {
                    insertId(i, o);
                }

                /**
                 * Same pattern as set: read the string first, then remove the child.
                 */
                @Override
                public String remove(int i)
                {
                    String old = getIdArray(i);
                    removeId(i);
                    return old;
                }

                @Override
                public int size()
                {
                    return sizeOfIdArray();
                }
            }

            return new IdList();
        }

    }

    /**
     * Gets array of all "id" elements
     */
    public String[] getIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Gathers the matching children in order and copies out their text, so the array does
            // not follow later edits.
            List targetList = new ArrayList();
            get_store().find_all_element_users(ID_QNAME, targetList);
            String[] result = new String[targetList.size()];
            int len = targetList.size();
            for (int i = 0; i < len; i++)
            {
                result[i] = ((SimpleValue) targetList.get(i)).getStringValue();
            }
            return result;
        }
    }

    /**
     * Gets ith "id" element
     */
    public String getIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Null from the store means there is no child at i; for example, with two children, i
            // = 2 throws.
            target = (SimpleValue) get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) a List of "id" elements
     */
    public List<Id> xgetIdList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Typed view that returns the Id objects stored in the document rather than copies.
            final class IdList extends AbstractList<Id>
            {

                @Override
                public Id get(int i)
                {
                    return xgetIdArray(i);
                }

                /**
                 * Delegates to xsetIdArray, which copies o's value into the child already at i.
                 */
                @Override
                public Id set(int i, Id o)
                {
                    Id old = xgetIdArray(i);
                    xsetIdArray(i, o);
                    return old;
                }

                /**
                 * The new child is made empty at i and o's value is copied in; get(i) afterwards
                 * returns the store's object, not o.
                 */
                @Override
                public void add(int i, Id o)
                {
                    insertNewId(i).set(o);
                }

                /**
                 * Fetches the child before removal so it can be handed back.
                 */
                @Override
                public Id remove(int i)
                {
                    Id old = xgetIdArray(i);
                    removeId(i);
                    return old;
                }

                @Override
                public int size()
                {
                    return sizeOfIdArray();
                }
            }

            return new IdList();
        }
    }

    /**
     * Gets (as xml) array of all "id" elements
     */
    public Id[] xgetIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(ID_QNAME, targetList);
            // Exact sizing lets toArray fill this array; its elements are the store's live Id
            // objects.
            Id[] result = new Id[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets (as xml) ith "id" element
     */
    public Id xgetIdArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id) get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return (Id) target;
        }
    }

    /**
     * Returns number of "id" element
     */
    public int sizeOfIdArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(ID_QNAME);
        }
    }

    /**
     * Sets array of all "id" element
     */
    public void setIdArray(String[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // All existing "id" children are replaced to match the array, both in number and in
            // value.
            arraySetterHelper(idArray, ID_QNAME);
        }
    }

    /**
     * Sets ith "id" element
     */
    public void setIdArray(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Only changes a child that already exists; adding one needs insertId or addId.
            target.setStringValue(id);
        }
    }

    /**
     * Sets (as xml) array of all "id" element
     */
    public void xsetIdArray(Id[] idArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Typed counterpart of setIdArray(String[]), taking Id values instead of strings.
            arraySetterHelper(idArray, ID_QNAME);
        }
    }

    /**
     * Sets (as xml) ith "id" element
     */
    public void xsetIdArray(int i, Id id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id) get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Copies id's value in; the id object itself is not attached to the document.
            target.set(id);
        }
    }

    /**
     * Inserts the value as the ith "id" element
     */
    public void insertId(int i, String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Creating and filling the child happen under one lock, so other callers locking the
            // same monitor never see it empty.
            SimpleValue target
                    = (SimpleValue) get_store().insert_element_user(ID_QNAME, i);
            target.setStringValue(id);
        }
    }

    /**
     * Appends the value as the last "id" element
     */
    public void addId(String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Appends after all current "id" children.
            target = (SimpleValue) get_store().add_element_user(ID_QNAME);
            target.setStringValue(id);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "id" element
     */
    public Id insertNewId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            // The caller must fill the returned empty child, which is already part of the
            // document.
            target = (Id) get_store().insert_element_user(ID_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "id" element
     */
    public Id addNewId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Id target = null;
            target = (Id) get_store().add_element_user(ID_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "id" element
     */
    public void removeId(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Children after position i move down one place, so indexes held for them shift.
            get_store().remove_element(ID_QNAME, i);
        }
    }
}
