/*
 * Gives access to an element's repeated "id" children, both as plain strings and as typed Id
 * objects, with the children held in the XmlBeans store behind this object. Each public method
 * takes the object's monitor and calls check_orphaned to confirm the object is still attached. It
 * then finds, counts, inserts, overwrites or removes "id" children by position through
 * get_store(). The two list views keep no data of their own and forward every operation to these
 * indexed methods, so a change made through a list shows at once in the array methods and the
 * reverse. Indexed reads and writes throw IndexOutOfBoundsException when no child sits at the
 * position.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.HighlightIds;
import com.ralnoro.finserv.creditfraud.ags.xams.Id;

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
public class HighlightIdsImpl extends XmlComplexContentImpl implements HighlightIds
{
    public HighlightIdsImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Every lookup, count, insert and removal here uses this name, so only "id" children in this
     * namespace are matched and positions count those children alone.
     */
    private static final QName ID_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "id");

    /**
     * Gets a List of "id" elements
     */
    public List<String> getIdList()
    {
        // The lock covers only building the view. Each later list call locks again inside the
        // method it forwards to, so set and remove (read, then change) run as two separate locked
        // steps.
        synchronized (monitor())
        {
            check_orphaned();
            // Live string view: size and get go to the store on each call. AbstractList routes
            // add(e) to add(size(), e), so appending through the list ends up in insertId at the
            // end position. Example: with children "a","c", add(1,"b") leaves "a","b","c" and
            // size() returns 3.
            final class IdList extends AbstractList<String>
            {
                public String get(int i)
                    { return getIdArray(i); }

                /**
                 * Captures the current string before overwriting so List.set can return the
                 * previous value.
                 */
                public String set(int i, String o)
                {
                    String old = getIdArray(i);
                    setIdArray(i, o);
                    return old;
                }

                public void add(int i, String o)
                    { insertId(i, o); }

                /**
                 * Reads the string before removing the child so it can be returned as List.remove
                 * requires.
                 */
                public String remove(int i)
                {
                    String old = getIdArray(i);
                    removeId(i);
                    return old;
                }

                public int size()
                    { return sizeOfIdArray(); }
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
            // Collects every matching child in order and copies out each one's text, so the
            // returned array is a snapshot that later edits do not change.
            List targetList = new ArrayList();
            get_store().find_all_element_users(ID_QNAME, targetList);
            String[] result = new String[targetList.size()];
            int len = targetList.size();
            for (int i = 0; i < len; i++)
                result[i] = ((SimpleValue)targetList.get(i)).getStringValue();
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
            // The store gives null when fewer than i+1 "id" children exist, and that becomes
            // IndexOutOfBoundsException; for example, three children and i = 3 fails.
            target = (SimpleValue)get_store().find_element_user(ID_QNAME, i);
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
            // Same live view as the string list, but it hands out the Id objects held in the
            // store, so editing a returned Id edits the document directly.
            final class IdList extends AbstractList<Id>
            {
                public Id get(int i)
                    { return xgetIdArray(i); }

                /**
                 * Goes through xsetIdArray, which copies o's value into the child already at
                 * position i.
                 */
                public Id set(int i, Id o)
                {
                    Id old = xgetIdArray(i);
                    xsetIdArray(i, o);
                    return old;
                }

                /**
                 * Creates an empty child at i and copies o's value into it. The object o itself is
                 * not placed in the list, so a later get(i) returns a different object holding the
                 * same value.
                 */
                public void add(int i, Id o)
                    { insertNewId(i).set(o); }

                public Id remove(int i)
                {
                    // Fetches the child before it is removed so the list can hand it back.
                    Id old = xgetIdArray(i);
                    removeId(i);
                    return old;
                }

                public int size()
                    { return sizeOfIdArray(); }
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
            // The array is sized exactly, so toArray fills it rather than allocating another. Its
            // elements are the store's live Id objects, not copies.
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
            target = (Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return (Id)target;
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
            // Replaces the whole run of "id" children so their number and values match the array.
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
            target = (SimpleValue)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Overwrites the text of an existing child; unlike insertId it never creates one.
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
            target = (Id)get_store().find_element_user(ID_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Copies the value of id into the child already at position i rather than storing the
            // id object itself.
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
            // The store creates the child empty and it is filled on the next line. Holding the
            // lock means other callers on the same monitor never see it empty.
            SimpleValue target =
                (SimpleValue)get_store().insert_element_user(ID_QNAME, i);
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
            // Always appends after the existing "id" children, so no index check is needed.
            target = (SimpleValue)get_store().add_element_user(ID_QNAME);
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
            // The returned child is already part of the document and stays empty until the caller
            // fills it.
            target = (Id)get_store().insert_element_user(ID_QNAME, i);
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
            target = (Id)get_store().add_element_user(ID_QNAME);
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
            // Children after position i move down one place, so any index a caller still holds for
            // them shifts.
            get_store().remove_element(ID_QNAME, i);
        }
    }
}
