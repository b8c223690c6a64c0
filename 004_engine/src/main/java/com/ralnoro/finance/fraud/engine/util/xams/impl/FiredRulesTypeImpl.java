/*
 * Models a list of rule elements, each described by a nested RuleImpl holding an id, an optional
 * version, name, reason, values and highlights. The outer class offers indexed, array and live
 * List access to the rule children. RuleImpl offers typed get, set, isSet and unset methods for
 * each child. Every method locks the shared monitor and checks attachment before reading or
 * changing the backing store, so the List view and direct calls see the same state.
 */
package com.ralnoro.finance.fraud.engine.util.xams.impl;

import com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType;
import com.ralnoro.finance.fraud.engine.util.xams.Highlights;
import com.ralnoro.finance.fraud.engine.util.xams.String100;
import com.ralnoro.finance.fraud.engine.util.xams.String255;
import com.ralnoro.finance.fraud.engine.util.xams.Values;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML Schema complexType.
 */
public class FiredRulesTypeImpl extends XmlComplexContentImpl implements FiredRulesType
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The schema type passed in becomes this instance's type; the superclass keeps it.
	 */
	public FiredRulesTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Rules are counted and indexed only among children with this exact namespace and local name.
     */
    private static final QName RULE$0 = 
        new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "rule");
    
    
    /**
     * Gets a list view of all "rule" elements
     */
    public List<FiredRulesType.Rule> getRuleList()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // The view stores nothing. size, get, set, add and remove each call back into this
            // object, so it always shows the current rules and locks per call.
            final class RuleList extends AbstractList<FiredRulesType.Rule>
            {
            	@Override
                public FiredRulesType.Rule get(int i)
                    { return FiredRulesTypeImpl.this.getRuleArray(i); }
                
            	@Override
                public FiredRulesType.Rule set(int i, FiredRulesType.Rule o)
                {
                    // The old rule is read first. setRuleArray then writes into the element at the
                    // same index instead of swapping in a new one.
                    FiredRulesType.Rule old = FiredRulesTypeImpl.this.getRuleArray(i);
                    FiredRulesTypeImpl.this.setRuleArray(i, o);
                    return old;
                }
                
            	@Override
                public void add(int i, FiredRulesType.Rule o)
                    { FiredRulesTypeImpl.this.insertNewRule(i).set(o); }
                
            	@Override
                public FiredRulesType.Rule remove(int i)
                {
                    // The rule must be fetched before removal, because afterwards index i refers
                    // to the next rule, if any.
                    FiredRulesType.Rule old = FiredRulesTypeImpl.this.getRuleArray(i);
                    FiredRulesTypeImpl.this.removeRule(i);
                    return old;
                }
                
            	@Override
                public int size()
                    { return FiredRulesTypeImpl.this.sizeOfRuleArray(); }
                }
            	        
            return new RuleList();
        }
    }
    
    /**
     * Gets array of all "rule" elements
     */
    public FiredRulesType.Rule[] getRuleArray()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            List<FiredRulesType.Rule> targetList = new ArrayList<FiredRulesType.Rule>();
            // Collects all rule children in document order. With no rules the result is an empty
            // array, never null.
            get_store().find_all_element_users(RULE$0, targetList);
            FiredRulesType.Rule[] result = new FiredRulesType.Rule[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "rule" element
     */
    public FiredRulesType.Rule getRuleArray(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            FiredRulesType.Rule target = null;
            target = (FiredRulesType.Rule)get_store().find_element_user(RULE$0, i);
            // A missing index becomes IndexOutOfBoundsException, which is also how the List view's
            // get reports a bad index.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "rule" element
     */
    public int sizeOfRuleArray()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // Counts only rule children; this count is what the List view reports as its size.
            return get_store().count_elements(RULE$0);
        }
    }
    
    /**
     * Sets array of all "rule" element
     */
    public void setRuleArray(FiredRulesType.Rule[] ruleArray)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // Makes the set of rule children match the given array as a whole.
            arraySetterHelper(ruleArray, RULE$0);
        }
    }
    
    /**
     * Sets ith "rule" element
     */
    public void setRuleArray(int i, FiredRulesType.Rule rule)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            FiredRulesType.Rule target = null;
            target = (FiredRulesType.Rule)get_store().find_element_user(RULE$0, i);
            if (target == null)
            {
                // Never creates a rule. Writing past the end fails here, so appending must use
                // addNewRule or insertNewRule.
                throw new IndexOutOfBoundsException();
            }
            target.set(rule);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "rule" element
     */
    public FiredRulesType.Rule insertNewRule(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            FiredRulesType.Rule target = null;
            // Returns the empty rule just inserted so the caller can set its id and other
            // children.
            target = (FiredRulesType.Rule)get_store().insert_element_user(RULE$0, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "rule" element
     */
    public FiredRulesType.Rule addNewRule()
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            FiredRulesType.Rule target = null;
            // Always appends at the end, after any existing rules.
            target = (FiredRulesType.Rule)get_store().add_element_user(RULE$0);
            return target;
        }
    }
    
    /**
     * Removes the ith "rule" element
     */
    public void removeRule(int i)
    {
    	
        synchronized (monitor())
        {
            check_orphaned();
            // Later rules move down one position after this removal.
            get_store().remove_element(RULE$0, i);
        }
    }
    /**
     * An XML rule element.
     *
     * This is a complex type.
     */
    public static class RuleImpl extends XmlComplexContentImpl implements FiredRulesType.Rule
    {
	
    	private static final long serialVersionUID = 1L;
	
    	/**
    	 * The schema type this rule instance is bound to; it is handed to the superclass.
    	 */
    	public RuleImpl(SchemaType sType)
        {
            super(sType);
        }
        
        /**
         * The child names of a rule, all in the package namespace. getters and setters touch only
         * index 0 of each.
         */
        private static final QName ID$0 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "id");
        private static final QName VERSION$2 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "version");
        private static final QName NAME$4 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "name");
        private static final QName REASON$6 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "reason");
        private static final QName VALUES$8 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "values");
        /**
         * The last child name. Like values, highlights is a complex child and is reached through
         * its own typed object.
         */
        private static final QName HIGHLIGHTS$10 = 
            new QName("http://www.ralnoro.com/finance/fraud/engine/util/xams", "highlights");
        
        
        /**
         * Gets the "id" element
         */
        public int getId()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(ID$0, 0);
                if (target == null)
                {
                    // An absent id reads as 0. This type has no isSetId, so a missing id cannot be
                    // told apart from an id of 0 through these methods.
                    return 0;
                }
                return target.getIntValue();
            }
        }
        
        /**
         * Gets (as xml) the "id" element
         */
        public XmlInt xgetId()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                XmlInt target = null;
                target = (XmlInt)get_store().find_element_user(ID$0, 0);
                // Returns the typed element, or null when absent; it never creates one.
                return target;
            }
        }
        
        /**
         * Sets the "id" element
         */
        public void setId(int id)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(ID$0, 0);
                if (target == null)
                {
                    // Adds the id element only on first write, so later writes overwrite the same
                    // element.
                    target = (SimpleValue)get_store().add_element_user(ID$0);
                }
                target.setIntValue(id);
            }
        }
        
        /**
         * Sets (as xml) the "id" element
         */
        public void xsetId(XmlInt id)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                XmlInt target = null;
                target = (XmlInt)get_store().find_element_user(ID$0, 0);
                if (target == null)
                {
                    target = (XmlInt)get_store().add_element_user(ID$0);
                }
                // Fills the id child from the given XmlInt rather than attaching that object.
                target.set(id);
            }
        }
        
        /**
         * Gets the "version" element
         */
        public int getVersion()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(VERSION$2, 0);
                if (target == null)
                {
                    // A missing version also reads as 0, so callers that must tell "no version"
                    // from version 0 check isSetVersion first. For example, with no version child,
                    // getVersion gives 0 and isSetVersion gives false.
                    return 0;
                }
                return target.getIntValue();
            }
        }
        
        /**
         * Gets (as xml) the "version" element
         */
        public XmlInt xgetVersion()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                XmlInt target = null;
                target = (XmlInt)get_store().find_element_user(VERSION$2, 0);
                return target;
            }
        }
        
        /**
         * True if has "version" element
         */
        public boolean isSetVersion()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Presence is true when one or more version children exist.
                return get_store().count_elements(VERSION$2) != 0;
            }
        }
        
        /**
         * Sets the "version" element
         */
        public void setVersion(int version)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(VERSION$2, 0);
                if (target == null)
                {
                    // This is the same create-if-missing step used for id.
                    target = (SimpleValue)get_store().add_element_user(VERSION$2);
                }
                target.setIntValue(version);
            }
        }
        
        /**
         * Sets (as xml) the "version" element
         */
        public void xsetVersion(XmlInt version)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                XmlInt target = null;
                target = (XmlInt)get_store().find_element_user(VERSION$2, 0);
                if (target == null)
                {
                    target = (XmlInt)get_store().add_element_user(VERSION$2);
                }
                // Fills the version child from the given XmlInt, adding the element first when
                // needed.
                target.set(version);
            }
        }
        
        /**
         * Unsets the "version" element
         */
        public void unsetVersion()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Removes the first version child, after which isSetVersion reports false unless
                // another one remains.
                get_store().remove_element(VERSION$2, 0);
            }
        }
        
        /**
         * Gets the "name" element
         */
        public String getName()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(NAME$4, 0);
                if (target == null)
                {
                    // A missing name gives null, and isSetName reports the same absence as false.
                    return null;
                }
                return target.getStringValue();
            }
        }
        
        /**
         * Gets (as xml) the "name" element
         */
        public String100 xgetName()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                String100 target = null;
                target = (String100)get_store().find_element_user(NAME$4, 0);
                // Returns the name as a String100, or null when absent.
                return target;
            }
        }
        
        /**
         * True if has "name" element
         */
        public boolean isSetName()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Counts name children to answer presence without reading their text.
                return get_store().count_elements(NAME$4) != 0;
            }
        }
        
    	/**
         * Sets the "name" element
         */
        public void setName(String name)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(NAME$4, 0);
                if (target == null)
                {
                    // Adds the name element on first write only; the string is then stored through
                    // SimpleValue.
                    target = (SimpleValue)get_store().add_element_user(NAME$4);
                }
                target.setStringValue(name);
            }
        }
        
    	/**
         * Sets (as xml) the "name" element
         */
        public void xsetName(String100 name)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                String100 target = null;
                target = (String100)get_store().find_element_user(NAME$4, 0);
                if (target == null)
                {
                    target = (String100)get_store().add_element_user(NAME$4);
                }
                // Fills the typed name child from the given String100.
                target.set(name);
            }
        }
        
        /**
         * Unsets the "name" element
         */
        public void unsetName()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Removes the first name child.
                get_store().remove_element(NAME$4, 0);
            }
        }
        
        /**
         * Gets the "reason" element
         */
        public String getReason()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(REASON$6, 0);
                if (target == null)
                {
                    // A missing reason gives null, matching getName.
                    return null;
                }
                return target.getStringValue();
            }
        }
        
        /**
         * Gets (as xml) the "reason" element
         */
        public String255 xgetReason()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                String255 target = null;
                target = (String255)get_store().find_element_user(REASON$6, 0);
                // Returns the reason as a String255, or null when absent.
                return target;
            }
        }
        
        /**
         * True if has "reason" element
         */
        public boolean isSetReason()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Presence test for reason; true while one or more reason children exist.
                return get_store().count_elements(REASON$6) != 0;
            }
        }
        
    	/**
         * Sets the "reason" element
         */
        public void setReason(String reason)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                SimpleValue target = null;
                target = (SimpleValue)get_store().find_element_user(REASON$6, 0);
                if (target == null)
                {
                    target = (SimpleValue)get_store().add_element_user(REASON$6);
                }
                // Creates the reason element on first write, then stores the string in it.
                target.setStringValue(reason);
            }
        }
        
    	/**
         * Sets (as xml) the "reason" element
         */
        public void xsetReason(String255 reason)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                String255 target = null;
                target = (String255)get_store().find_element_user(REASON$6, 0);
                if (target == null)
                {
                    target = (String255)get_store().add_element_user(REASON$6);
                }
                // Fills the typed reason child from the given String255.
                target.set(reason);
            }
        }
        
        /**
         * Unsets the "reason" element
         */
        public void unsetReason()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Removes the first reason child.
                get_store().remove_element(REASON$6, 0);
            }
        }
        
        /**
         * Gets the "values" element
         */
        public Values getValues()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Values target = null;
                target = (Values)get_store().find_element_user(VALUES$8, 0);
                if (target == null)
                {
                    // Returns null when the rule has no values child; otherwise it returns the
                    // first one.
                    return null;
                }
                return target;
            }
        }
        
        /**
         * True if has "values" element
         */
        public boolean isSetValues()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Presence test for the values child.
                return get_store().count_elements(VALUES$8) != 0;
            }
        }
        
    	/**
         * Sets the "values" element
         */
        public void setValues(Values values)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Values target = null;
                target = (Values)get_store().find_element_user(VALUES$8, 0);
                if (target == null)
                {
                    // Creates the values child only when it is missing, so setValues replaces the
                    // content of the first one.
                    target = (Values)get_store().add_element_user(VALUES$8);
                }
                // set fills the existing child from the given Values object instead of attaching
                // that object.
                target.set(values);
            }
        }
        
        /**
         * Appends and returns a new empty "values" element
         */
        public Values addNewValues()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Values target = null;
                // Appends whether or not a values child exists. With one already present, this
                // adds a second, and getValues still returns the first.
                target = (Values)get_store().add_element_user(VALUES$8);
                return target;
            }
        }
        
        /**
         * Unsets the "values" element
         */
        public void unsetValues()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Removes the first values child.
                get_store().remove_element(VALUES$8, 0);
            }
        }
        
        /**
         * Gets the "highlights" element
         */
        public Highlights getHighlights()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Highlights target = null;
                target = (Highlights)get_store().find_element_user(HIGHLIGHTS$10, 0);
                if (target == null)
                {
                    // Returns null when the rule has no highlights child.
                    return null;
                }
                return target;
            }
        }
        
        /**
         * True if has "highlights" element
         */
        public boolean isSetHighlights()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Presence test for the highlights child.
                return get_store().count_elements(HIGHLIGHTS$10) != 0;
            }
        }
        
    	/**
         * Sets the "highlights" element
         */
        public void setHighlights(Highlights highlights)
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Highlights target = null;
                target = (Highlights)get_store().find_element_user(HIGHLIGHTS$10, 0);
                if (target == null)
                {
                    target = (Highlights)get_store().add_element_user(HIGHLIGHTS$10);
                }
                // Fills the first highlights child from the argument, creating that child if it is
                // missing.
                target.set(highlights);
            }
        }
        
        /**
         * Appends and returns a new empty "highlights" element
         */
        public Highlights addNewHighlights()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                Highlights target = null;
                // Appends without checking; getHighlights keeps returning the first highlights
                // child.
                target = (Highlights)get_store().add_element_user(HIGHLIGHTS$10);
                return target;
            }
        }
        
        /**
         * Unsets the "highlights" element
         */
        public void unsetHighlights()
        {
        	
            synchronized (monitor())
            {
                check_orphaned();
                // Removes the first highlights child.
                get_store().remove_element(HIGHLIGHTS$10, 0);
            }
        }
    }
}
