/*
 * Gives typed read and write access to the four child elements of an alertAmendment value:
 * entityId, createTimestamp, transactionId and firedRules. Their values live in the XMLBeans store
 * behind this object, not in Java fields. Every method takes the object's monitor and checks that
 * the object is still attached before it touches the store. Reads and replacing writes act on the
 * first child with the matching qualified name. Plain getters and setters convert to and from Java
 * values, while the x-prefixed pairs return or set the schema-typed XML object itself.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.AlertAmendmentDataType;
import com.ralnoro.finserv.creditfraud.ags.xams.FiredRulesType;
import com.ralnoro.finserv.creditfraud.ags.xams.String34;
import com.ralnoro.finserv.creditfraud.ags.xams.TransactionId;

import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlDateTime;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML alertAmendment data type.
 *
 * This is a complex type.
 */
public class AlertAmendmentDataTypeImpl extends XmlComplexContentImpl implements AlertAmendmentDataType
{
    /**
     * Receives the schema type that describes this complex type and hands it to the base class,
     * which backs the store-based accessors below.
     */
    public AlertAmendmentDataTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Namespace-qualified names that identify each child in the store; a wrong namespace or local
     * name makes lookups find nothing and makes setters add a differently named element.
     */
    private static final QName ENTITY_ID_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "entityId");
    private static final QName CREATE_TIMESTAMP_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "createTimestamp");
    private static final QName TRANSACTION_ID_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "transactionId");
    private static final QName FIRED_RULES_QNAME = new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "firedRules");

    /**
     * Gets the "entityId" element
     */
    public String getEntityId()
    {
        // Holding the monitor makes the lookup and the read one step with respect to other threads
        // using the same document.
        synchronized ( monitor() )
        {
            // Throws if this object has been detached from its document, so the accessor never
            // works on a disconnected store.
            check_orphaned();
            SimpleValue target = null;
            // Index 0 selects the first entityId child, and any later duplicates are ignored.
            target = (SimpleValue)get_store().find_element_user(ENTITY_ID_QNAME, 0);
            // An absent element gives null, which is distinct from an empty string value.
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "entityId" element
     */
    public String34 xgetEntityId()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            String34 target = null;
            // Returns the live schema-typed element, or null when it is absent, so callers can
            // inspect or validate it without converting it to a String.
            target = (String34)get_store().find_element_user(ENTITY_ID_QNAME, 0);
            return target;
        }
    }

    /**
     * Sets the "entityId" element
     */
    public void setEntityId(String entityId)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            SimpleValue target = null;
            // Reusing the first existing element means repeated calls overwrite it in place; a new
            // element is appended only when none exists.
            target = (SimpleValue)get_store().find_element_user(ENTITY_ID_QNAME, 0);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_element_user(ENTITY_ID_QNAME);
            }
            target.setStringValue(entityId);
        }
    }

    /**
     * Sets (as xml) the "entityId" element
     */
    public void xsetEntityId(String34 entityId)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            String34 target = null;
            target = (String34)get_store().find_element_user(ENTITY_ID_QNAME, 0);
            if (target == null)
            {
                target = (String34)get_store().add_element_user(ENTITY_ID_QNAME);
            }
            // set replaces the stored element's content with that of the given String34 value.
            target.set(entityId);
        }
    }

    /**
     * Gets the "createTimestamp" element
     */
    public Calendar getCreateTimestamp()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            SimpleValue target = null;
            // Same lookup as for entityId, keyed by the createTimestamp name.
            target = (SimpleValue)get_store().find_element_user(CREATE_TIMESTAMP_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            // Parses the element's dateTime text into a Calendar; a missing element returned null
            // above.
            return target.getCalendarValue();
        }
    }

    /**
     * Gets (as xml) the "createTimestamp" element
     */
    public XmlDateTime xgetCreateTimestamp()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            XmlDateTime target = null;
            target = (XmlDateTime)get_store().find_element_user(CREATE_TIMESTAMP_QNAME, 0);
            return target;
        }
    }

    /**
     * Sets the "createTimestamp" element
     */
    public void setCreateTimestamp(Calendar createTimestamp)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(CREATE_TIMESTAMP_QNAME, 0);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_element_user(CREATE_TIMESTAMP_QNAME);
            }
            // Writes the Calendar as dateTime text into the first createTimestamp element,
            // creating it on first use.
            target.setCalendarValue(createTimestamp);
        }
    }

    /**
     * Sets (as xml) the "createTimestamp" element
     */
    public void xsetCreateTimestamp(XmlDateTime createTimestamp)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            XmlDateTime target = null;
            target = (XmlDateTime)get_store().find_element_user(CREATE_TIMESTAMP_QNAME, 0);
            if (target == null)
            {
                target = (XmlDateTime)get_store().add_element_user(CREATE_TIMESTAMP_QNAME);
            }
            target.set(createTimestamp);
        }
    }

    /**
     * Gets the "transactionId" element
     */
    public long getTransactionId()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(TRANSACTION_ID_QNAME, 0);
            if (target == null)
            {
                // An absent transactionId reads as 0L, exactly like a stored zero; use
                // xgetTransactionId, which returns null when absent, to tell the two apart.
                return 0L;
            }
            // Converts the element's text to a long.
            return target.getLongValue();
        }
    }

    /**
     * Gets (as xml) the "transactionId" element
     */
    public TransactionId xgetTransactionId()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId)get_store().find_element_user(TRANSACTION_ID_QNAME, 0);
            return target;
        }
    }

    /**
     * Sets the "transactionId" element
     */
    public void setTransactionId(long transactionId)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_element_user(TRANSACTION_ID_QNAME, 0);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_element_user(TRANSACTION_ID_QNAME);
            }
            // Stores the long as the element's text, creating the element if this object has none
            // yet.
            target.setLongValue(transactionId);
        }
    }

    /**
     * Sets (as xml) the "transactionId" element
     */
    public void xsetTransactionId(TransactionId transactionId)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            TransactionId target = null;
            target = (TransactionId)get_store().find_element_user(TRANSACTION_ID_QNAME, 0);
            if (target == null)
            {
                target = (TransactionId)get_store().add_element_user(TRANSACTION_ID_QNAME);
            }
            target.set(transactionId);
        }
    }

    /**
     * Gets the "firedRules" element
     */
    public FiredRulesType getFiredRules()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            FiredRulesType target = null;
            // firedRules is a complex child, so the element object itself is returned rather than
            // a converted value.
            target = (FiredRulesType)get_store().find_element_user(FIRED_RULES_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * Sets the "firedRules" element
     */
    public void setFiredRules(FiredRulesType firedRules)
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            FiredRulesType target = null;
            target = (FiredRulesType)get_store().find_element_user(FIRED_RULES_QNAME, 0);
            if (target == null)
            {
                target = (FiredRulesType)get_store().add_element_user(FIRED_RULES_QNAME);
            }
            // Replaces the whole content of the first firedRules element, children included, with
            // that of the argument.
            target.set(firedRules);
        }
    }

    /**
     * Appends and returns a new empty "firedRules" element
     */
    public FiredRulesType addNewFiredRules()
    {
        synchronized ( monitor() )
        {
            check_orphaned();
            FiredRulesType target = null;
            // Always appends, even when a firedRules element exists; getFiredRules and
            // setFiredRules address only the first one, so a second call leaves an element they
            // never reach.
            target = (FiredRulesType)get_store().add_element_user(FIRED_RULES_QNAME);
            return target;
        }
    }
}
