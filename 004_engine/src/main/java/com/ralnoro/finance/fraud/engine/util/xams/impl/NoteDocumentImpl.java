package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.NDT;
import com.ralnoro.finance.fraud.engine.util.xams.NoteDocument;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class NoteDocumentImpl extends XmlComplexContentImpl implements NoteDocument
{
    private static final long serialVersionUID = 1L;
    
    public NoteDocumentImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final QName NOTE_QNAME = new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "note");
    
    /**
     * Reads only the first note element; null when the document has none.
     */
    public NDT getNote()
    {
        synchronized (monitor())
        {
            check_orphaned();
            NDT target = null;
            target = (NDT)get_store().find_element_user(NOTE_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Adds a note element only when none exists, then copies note's content into it. The argument
     * itself is not attached.
     */
    public void setNote(NDT note)
    {
        synchronized (monitor())
        {
            check_orphaned();
            NDT target = null;
            target = (NDT)get_store().find_element_user(NOTE_QNAME, 0);
            if (target == null)
            {
                target = (NDT)get_store().add_element_user(NOTE_QNAME);
            }
            target.set(note);
        }
    }
    
    /**
     * Always appends, even when a note already exists; getNote and setNote see only the first.
     */
    public NDT addNewNote()
    {
        synchronized (monitor())
        {
            check_orphaned();
            NDT target = null;
            target = (NDT)get_store().add_element_user(NOTE_QNAME);
            return target;
        }
    }
}
