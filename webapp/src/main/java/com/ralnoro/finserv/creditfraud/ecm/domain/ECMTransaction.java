/*
 * Holds the ordered name/value fields of one transaction row built by ECMAlert. Only code in this
 * package can add fields, and getFields returns the live list.
 */
package com.ralnoro.finserv.creditfraud.ecm.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction object created by an Alert for use in sending to ECM.
 * 
 */
public class ECMTransaction {
  /**
   * Fields stay in the order they were added, and duplicate names are kept.
   */
  List<Field> _fields = new ArrayList<Field>();

  void addField(String name, Object value) {
    _fields.add(new Field(name, value));
  }

  public List<Field> getFields() {
    return _fields;
  }

  public static class Field {
    String _name;
    Object _value;

    Field(String name, Object value) {
      _name = name;
      _value = value;
    }

    public String getName() {
      return _name;
    }

    public Object getValue() {
      return _value;
    }

    /**
     * These accessors give the JiBX binding read access to the field's name and value.
     */
    public String JiBX_access_load__name_1_0() {
      return _name;
    }

    public Object JiBX_access_load__value_1_0() {
      return _value;
    }
  }
}
