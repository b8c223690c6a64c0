/*
 * Backs an element holding a repeated "highlight" child, each child a Highlight complex value kept
 * in the store. All access goes through indexed store calls made under the object's monitor after
 * check_orphaned confirms the object is still attached. A read or overwrite at a missing index
 * throws IndexOutOfBoundsException. The list view forwards every call to these indexed methods, so
 * it reflects the store each time it is used. The full-array getter returns the live Highlight
 * objects present at that moment.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.Highlight;
import com.ralnoro.finserv.creditfraud.ags.xams.Highlights;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Complex type holding a list of "highlight" elements.
 */
public class HighlightsImpl extends XmlComplexContentImpl implements Highlights {
    public HighlightsImpl(SchemaType sType) {
        super(sType);
    }

    private static final QName HIGHLIGHT_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "highlight");

    /**
     * Gets a List of "highlight" elements
     */
    public List<Highlight> getHighlightList() {
        synchronized (monitor()) {
            check_orphaned();
            // Store-backed view with no cache. Its add creates an empty child at i and copies the
            // given highlight into it. AbstractList sends add(e) to position size(), so appending
            // through the list works too.
            final class HighlightList extends AbstractList<Highlight> {
                @Override
                public Highlight get(int i) {
                    return getHighlightArray(i);
                }

                /**
                 * Overwrites through setHighlightArray, which copies o into the element already at
                 * i. The read and the write each take the monitor separately, not once for the
                 * pair.
                 */
                @Override
                public Highlight set(int i, Highlight o) {
                    Highlight old = getHighlightArray(i);
                    setHighlightArray(i, o);
                    return old;
                }

                @Override
                public void add(int i, Highlight o) {
                    insertNewHighlight(i).set(o);
                }

                /**
                 * Fetches the element before removing it so the list can hand it back.
                 */
                @Override
                public Highlight remove(int i) {
                    Highlight old = getHighlightArray(i);
                    removeHighlight(i);
                    return old;
                }

                @Override
                public int size() {
                    return sizeOfHighlightArray();
                }
            }

            return new HighlightList();
        }

    }

    /**
     * Gets array of all "highlight" elements
     */
    public Highlight[] getHighlightArray() {
        synchronized (monitor()) {
            check_orphaned();
            List targetList = new ArrayList();
            get_store().find_all_element_users(HIGHLIGHT_QNAME, targetList);
            // The array is sized exactly, so toArray fills it. Its items are the live Highlight
            // objects, so edits made through them change the document.
            Highlight[] result = new Highlight[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "highlight" element
     */
    public Highlight getHighlightArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            Highlight target = null;
            // Null here means fewer than i+1 highlights exist; for example, two highlights and i =
            // 2 throws.
            target = (Highlight) get_store().find_element_user(HIGHLIGHT_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return (Highlight) target;
        }
    }

    /**
     * Returns number of "highlight" element
     */
    public int sizeOfHighlightArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(HIGHLIGHT_QNAME);
        }
    }

    /**
     * Sets array of all "highlight" element
     */
    public void setHighlightArray(Highlight[] highlightArray) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces all "highlight" children so their number and content match the array.
            arraySetterHelper(highlightArray, HIGHLIGHT_QNAME);
        }
    }

    /**
     * Sets ith "highlight" element
     */
    public void setHighlightArray(int i, Highlight highlight) {
        synchronized (monitor()) {
            check_orphaned();
            Highlight target = null;
            target = (Highlight) get_store().find_element_user(HIGHLIGHT_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies into the existing element; it never adds one.
            target.set(highlight);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "highlight" element
     */
    public Highlight insertNewHighlight(int i) {
        synchronized (monitor()) {
            check_orphaned();
            Highlight target = null;
            // The new empty element is already in the document at position i; the list view's add
            // fills it straight after.
            target = (Highlight) get_store().insert_element_user(HIGHLIGHT_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "highlight" element
     */
    public Highlight addNewHighlight() {
        synchronized (monitor()) {
            check_orphaned();
            Highlight target = null;
            // Appends after the last existing highlight.
            target = (Highlight) get_store().add_element_user(HIGHLIGHT_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "highlight" element
     */
    public void removeHighlight(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Highlights after position i move down one index.
            get_store().remove_element(HIGHLIGHT_QNAME, i);
        }
    }
}
