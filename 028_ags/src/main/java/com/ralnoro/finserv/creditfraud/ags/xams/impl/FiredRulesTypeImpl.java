/*
 * Models the list of fired "rule" elements in a xams message and the content of each rule. The
 * outer class manages the repeated "rule" children by index, as an array snapshot and as a List
 * view built on those indexed calls; the nested RuleImpl reads and writes one rule's id, version,
 * name, reason, values and highlights. The store-facing methods lock the monitor and check for
 * orphaning before using the XMLBeans store, and each single-valued child is read at index 0 and
 * created on first set.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.FiredRulesType;
import com.ralnoro.finserv.creditfraud.ags.xams.Highlights;
import com.ralnoro.finserv.creditfraud.ags.xams.String100;
import com.ralnoro.finserv.creditfraud.ags.xams.String255;
import com.ralnoro.finserv.creditfraud.ags.xams.Values;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * A list of "rule" elements.
 * This is a complex type.
 */
public class FiredRulesTypeImpl extends XmlComplexContentImpl implements FiredRulesType {
  
  public FiredRulesTypeImpl(SchemaType sType) {
    super(sType);
  }
  
  private static final QName RULE$0 = 
      new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "rule");
  
  
  /**
   * Gets a List of "rule" elements
   */
  @Override
  public List<FiredRulesType.Rule> getRuleList() {
    synchronized (monitor()) {
      check_orphaned();
      // The view copies nothing: each call delegates to getRuleArray, setRuleArray, insertNewRule,
      // removeRule or sizeOfRuleArray, so changes through the list appear in the XML at once.
      class RuleList extends AbstractList<FiredRulesType.Rule> {
        @Override
        public FiredRulesType.Rule get(int i) {
          return FiredRulesTypeImpl.this.getRuleArray(i);
        }
        @Override
        public FiredRulesType.Rule set(int i, final FiredRulesType.Rule o1) {
          FiredRulesType.Rule o = FiredRulesTypeImpl.this.getRuleArray(i);
          FiredRulesTypeImpl.this.setRuleArray(i,o1);
          return o;
        }
        @Override
        public void add(int i, FiredRulesType.Rule o) {
          // Inserts an empty rule at i and copies o into it; add(0, r) on two rules puts r first
          // and moves the others to 1 and 2.
          FiredRulesTypeImpl.this.insertNewRule(i).set(o);
        }
        @Override
        public FiredRulesType.Rule remove(int i) {
          // Read before removal so the caller receives the rule that occupied position i.
          FiredRulesType.Rule o = FiredRulesTypeImpl.this.getRuleArray(i);
          FiredRulesTypeImpl.this.removeRule(i);
          return o;
        }
        @Override
        public int size() { return FiredRulesTypeImpl.this.sizeOfRuleArray(); }
      };
      return new RuleList();
    }
  }
  
  /**
   * Gets array of all "rule" elements
   */
  @Override
  public FiredRulesType.Rule[] getRuleArray() {
    synchronized (monitor()) {
      check_orphaned();
      List targetList = new ArrayList();
      // Collects every "rule" child in document order; the resulting array has a fixed length and
      // is empty when there are none.
      get_store().find_all_element_users(RULE$0, targetList);
      FiredRulesType.Rule[] result = new FiredRulesType.Rule[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }
  
  /**
   * Gets ith "rule" element
   */
  @Override
  public FiredRulesType.Rule getRuleArray(int i) {
    synchronized (monitor()) {
      check_orphaned();
      FiredRulesType.Rule target = null;
      target = (FiredRulesType.Rule)get_store().find_element_user(RULE$0, i);
      // A null target means i is past the last rule; with three rules, getRuleArray(3) throws
      // IndexOutOfBoundsException.
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }
  
  /**
   * Returns number of "rule" element
   */
  @Override
  public int sizeOfRuleArray()
  {
    synchronized (monitor()) {
      check_orphaned();
      // The count of "rule" children, also used as the List view's size.
      return get_store().count_elements(RULE$0);
    }
  }
  
  /**
   * Sets array of all "rule" element
   */
  @Override
  public void setRuleArray(FiredRulesType.Rule[] ruleArray)
  {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces the whole rule sequence; afterwards the count equals ruleArray.length.
      arraySetterHelper(ruleArray, RULE$0);
    }
  }
  
  /**
   * Sets ith "rule" element
   */
  @Override
  public void setRuleArray(int i, FiredRulesType.Rule rule)
  {
    synchronized (monitor()) {
      check_orphaned();
      FiredRulesType.Rule target = null;
      target = (FiredRulesType.Rule)get_store().find_element_user(RULE$0, i);
      // Same bounds rule as getRuleArray(int): setting at an index with no rule throws instead of
      // appending.
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      target.set(rule);
    }
  }
  
  /**
   * Inserts and returns a new empty value (as xml) as the ith "rule" element
   */
  @Override
  public FiredRulesType.Rule insertNewRule(int i)
  {
    synchronized (monitor()) {
      check_orphaned();
      FiredRulesType.Rule target = null;
      // Unlike setRuleArray(int, ...), this adds a new empty rule at i and pushes later rules back
      // one position.
      target = (FiredRulesType.Rule)get_store().insert_element_user(RULE$0, i);
      return target;
    }
  }
  
  /**
   * Appends and returns a new empty value (as xml) as the last "rule" element
   */
  @Override
  public FiredRulesType.Rule addNewRule()
  {
    synchronized (monitor()) {
      check_orphaned();
      FiredRulesType.Rule target = null;
      // Appends after the last rule, so the new rule's index equals the previous
      // sizeOfRuleArray().
      target = (FiredRulesType.Rule)get_store().add_element_user(RULE$0);
      return target;
    }
  }
  
  /**
   * Removes the ith "rule" element
   */
  @Override
  public void removeRule(int i)
  {
    synchronized (monitor()) {
      check_orphaned();
      // Removes the rule at i; later rules move down one index.
      get_store().remove_element(RULE$0, i);
    }
  }
  /**
   * An XML rule(@http://www.ralnoro.com/finserv/creditfraud/ags/xams).
   *
   * This is a complex type.
   */
  public static class RuleImpl extends XmlComplexContentImpl implements FiredRulesType.Rule {

    /**
     * Holds one fired rule. id is read as an int with 0 when absent; version, name, reason, values
     * and highlights each also have isSet and unset methods that count or remove the child at
     * index 0.
     */
    public RuleImpl(SchemaType sType) {
      super(sType);
    }
    
    private static final QName ID$0 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "id");
    private static final QName VERSION$2 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "version");
    private static final QName NAME$4 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "name");
    private static final QName REASON$6 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "reason");
    private static final QName VALUES$8 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "values");
    private static final QName HIGHLIGHTS$10 =
        new QName("http://www.ralnoro.com/finserv/creditfraud/ags/xams", "highlights");
    
    
    /**
     * Gets the "id" element
     */
    @Override
    public int getId() {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(ID$0, 0);
        // A missing id yields 0, which cannot be told apart from a stored 0; xgetId returns null
        // in that case and so can tell them apart.
        if (target == null) {
          return 0;
        }
        return target.getIntValue();
      }
    }
    
    /**
     * Gets (as xml) the "id" element
     */
    @Override
    public XmlInt xgetId()
    {
      synchronized (monitor()) {
        check_orphaned();
        XmlInt target = null;
        target = (XmlInt)get_store().find_element_user(ID$0, 0);
        return target;
      }
    }
    
    /**
     * Sets the "id" element
     */
    @Override
    public void setId(int id)
    {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(ID$0, 0);
        if (target == null) {
          target = (SimpleValue)get_store().add_element_user(ID$0);
        }
        target.setIntValue(id);
      }
    }
    
    /**
     * Sets (as xml) the "id" element
     */
    @Override
    public void xsetId(XmlInt id)
    {
      synchronized (monitor()) {
        check_orphaned();
        XmlInt target = null;
        target = (XmlInt)get_store().find_element_user(ID$0, 0);
        if (target == null) {
          // Copies the typed XmlInt into the id child, creating it first; no Java int conversion
          // takes place, unlike setId.
          target = (XmlInt)get_store().add_element_user(ID$0);
        }
        target.set(id);
      }
    }
    
    /**
     * Gets the "version" element
     */
    @Override
    public int getVersion() {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(VERSION$2, 0);
        // As with id, absence reads as 0: on a new rule getVersion() is 0 and isSetVersion() is
        // false, while after setVersion(2) they give 2 and true.
        if (target == null) {
          return 0;
        }
        return target.getIntValue();
      }
    }
    
    /**
     * Gets (as xml) the "version" element
     */
    @Override
    public XmlInt xgetVersion()
    {
      synchronized (monitor()) {
        check_orphaned();
        XmlInt target = null;
        target = (XmlInt)get_store().find_element_user(VERSION$2, 0);
        return target;
      }
    }
    
    /**
     * True if has "version" element
     */
    @Override
    public boolean isSetVersion()
    {
      synchronized (monitor()) {
        check_orphaned();
        // A pure presence test: a non-zero count means at least one "version" child exists,
        // without converting any text.
        return get_store().count_elements(VERSION$2) != 0;
      }
    }
    
    /**
     * Sets the "version" element
     */
    @Override
    public void setVersion(int version)
    {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(VERSION$2, 0);
        if (target == null) {
          // Created only when missing, so version stays a single child across repeated sets.
          target = (SimpleValue)get_store().add_element_user(VERSION$2);
        }
        target.setIntValue(version);
      }
    }
    
    /**
     * Sets (as xml) the "version" element
     */
    @Override
    public void xsetVersion(XmlInt version)
    {
      synchronized (monitor()) {
        check_orphaned();
        XmlInt target = null;
        target = (XmlInt)get_store().find_element_user(VERSION$2, 0);
        if (target == null) {
          target = (XmlInt)get_store().add_element_user(VERSION$2);
        }
        target.set(version);
      }
    }
    
    /**
     * Unsets the "version" element
     */
    @Override
    public void unsetVersion()
    {
      synchronized (monitor()) {
        check_orphaned();
        // Removes the first "version" child; if it was the only one, isSetVersion turns false and
        // getVersion reads 0.
        get_store().remove_element(VERSION$2, 0);
      }
    }
    
    /**
     * Gets the "name" element
     */
    @Override
    public String getName() {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(NAME$4, 0);
        if (target == null) {
          // An absent name reads as null; isSetName answers the same question without converting
          // text.
          return null;
        }
        return target.getStringValue();
      }
    }
    
    /**
     * Gets (as xml) the "name" element
     */
    @Override
    public String100 xgetName()
    {
      synchronized (monitor()) {
        check_orphaned();
        String100 target = null;
        // Returns the typed String100 child so callers can work with it as an XML value, or null
        // when absent.
        target = (String100)get_store().find_element_user(NAME$4, 0);
        return target;
      }
    }
    
    /**
     * True if has "name" element
     */
    @Override
    public boolean isSetName()
    {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(NAME$4) != 0;
      }
    }
    
    /**
     * Sets the "name" element
     */
    @Override
    public void setName(String name)
    {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(NAME$4, 0);
        if (target == null) {
          target = (SimpleValue)get_store().add_element_user(NAME$4);
        }
        // The only processing of name here is SimpleValue's setStringValue; this method adds no
        // checks of its own.
        target.setStringValue(name);
      }
    }
    
    /**
     * Sets (as xml) the "name" element
     */
    @Override
    public void xsetName(String100 name)
    {
      synchronized (monitor()) {
        check_orphaned();
        String100 target = null;
        target = (String100)get_store().find_element_user(NAME$4, 0);
        if (target == null) {
          target = (String100)get_store().add_element_user(NAME$4);
        }
        // Copies the content of the given String100 into the existing or newly created child.
        target.set(name);
      }
    }
    
    /**
     * Unsets the "name" element
     */
    @Override
    public void unsetName()
    {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(NAME$4, 0);
      }
    }
    
    /**
     * Gets the "reason" element
     */
    @Override
    public String getReason() {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(REASON$6, 0);
        if (target == null) {
          // Reason follows the same null-when-absent rule as name.
          return null;
        }
        return target.getStringValue();
      }
    }
    
    /**
     * Gets (as xml) the "reason" element
     */
    @Override
    public String255 xgetReason()
    {
      synchronized (monitor()) {
        check_orphaned();
        String255 target = null;
        target = (String255)get_store().find_element_user(REASON$6, 0);
        return target;
      }
    }
    
    /**
     * True if has "reason" element
     */
    @Override
    public boolean isSetReason()
    {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(REASON$6) != 0;
      }
    }
    
    /**
     * Sets the "reason" element
     */
    @Override
    public void setReason(String reason)
    {
      synchronized (monitor()) {
        check_orphaned();
        SimpleValue target = null;
        target = (SimpleValue)get_store().find_element_user(REASON$6, 0);
        if (target == null) {
          target = (SimpleValue)get_store().add_element_user(REASON$6);
        }
        target.setStringValue(reason);
      }
    }
    
    /**
     * Sets (as xml) the "reason" element
     */
    @Override
    public void xsetReason(String255 reason)
    {
      synchronized (monitor()) {
        check_orphaned();
        String255 target = null;
        target = (String255)get_store().find_element_user(REASON$6, 0);
        // Same find-or-create as setReason, copying a String255 value instead of converting a
        // String.
        if (target == null) {
          target = (String255)get_store().add_element_user(REASON$6);
        }
        target.set(reason);
      }
    }
    
    /**
     * Unsets the "reason" element
     */
    @Override
    public void unsetReason()
    {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(REASON$6, 0);
      }
    }
    
    /**
     * Gets the "values" element
     */
    @Override
    public Values getValues() {
      synchronized (monitor()) {
        check_orphaned();
        Values target = null;
        // Returns the nested Values object itself, so changes made to it alter this rule's XML.
        target = (Values)get_store().find_element_user(VALUES$8, 0);
        if (target == null) {
          return null;
        }
        return target;
      }
    }
    
    /**
     * True if has "values" element
     */
    @Override
    public boolean isSetValues()
    {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(VALUES$8) != 0;
      }
    }
    
    /**
     * Sets the "values" element
     */
    @Override
    public void setValues(Values values)
    {
      synchronized (monitor()) {
        check_orphaned();
        Values target = null;
        target = (Values)get_store().find_element_user(VALUES$8, 0);
        if (target == null) {
          // Creates the container if absent, then set copies the given Values content over it,
          // replacing its earlier content.
          target = (Values)get_store().add_element_user(VALUES$8);
        }
        target.set(values);
      }
    }
    
    /**
     * Appends and returns a new empty "values" element
     */
    @Override
    public Values addNewValues()
    {
      synchronized (monitor()) {
        check_orphaned();
        Values target = null;
        // Appends without checking for an existing "values" child; getValues and unsetValues act
        // only on the first one.
        target = (Values)get_store().add_element_user(VALUES$8);
        return target;
      }
    }
    
    /**
     * Unsets the "values" element
     */
    @Override
    public void unsetValues()
    {
      synchronized (monitor()) {
        check_orphaned();
        // Removes the first "values" child together with everything nested in it.
        get_store().remove_element(VALUES$8, 0);
      }
    }
    
    /**
     * Gets the "highlights" element
     */
    @Override
    public Highlights getHighlights() {
      synchronized (monitor()) {
        check_orphaned();
        Highlights target = null;
        // Same null-when-absent pattern as getValues, for the "highlights" child.
        target = (Highlights)get_store().find_element_user(HIGHLIGHTS$10, 0);
        if (target == null) {
          return null;
        }
        return target;
      }
    }
    
    /**
     * True if has "highlights" element
     */
    @Override
    public boolean isSetHighlights()
    {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(HIGHLIGHTS$10) != 0;
      }
    }
    
    /**
     * Sets the "highlights" element
     */
    @Override
    public void setHighlights(Highlights highlights)
    {
      synchronized (monitor()) {
        check_orphaned();
        Highlights target = null;
        target = (Highlights)get_store().find_element_user(HIGHLIGHTS$10, 0);
        if (target == null) {
          target = (Highlights)get_store().add_element_user(HIGHLIGHTS$10);
        }
        target.set(highlights);
      }
    }
    
    /**
     * Appends and returns a new empty "highlights" element
     */
    @Override
    public Highlights addNewHighlights()
    {
      synchronized (monitor()) {
        check_orphaned();
        Highlights target = null;
        // Like addNewValues, this appends even when a "highlights" child already exists.
        target = (Highlights)get_store().add_element_user(HIGHLIGHTS$10);
        return target;
      }
    }
    
    /**
     * Unsets the "highlights" element
     */
    @Override
    public void unsetHighlights()
    {
      synchronized (monitor()) {
        check_orphaned();
        // Removes the first "highlights" child and its content; isSetHighlights then reports
        // whether any remain.
        get_store().remove_element(HIGHLIGHTS$10, 0);
      }
    }
  }
}
