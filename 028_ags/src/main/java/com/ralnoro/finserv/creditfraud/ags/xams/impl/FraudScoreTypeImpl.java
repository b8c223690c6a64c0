/*
 * Holds one int value typed by the given schema type, with storage and conversion inherited from
 * JavaIntHolderEx; the public constructor passes false as its flag.
 */
package com.ralnoro.finserv.creditfraud.ags.xams.impl;

import com.ralnoro.finserv.creditfraud.ags.xams.FraudScoreType;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaIntHolderEx;

/**
 * Fraud score.
 * This is an atomic int type.
 */
public class FraudScoreTypeImpl extends JavaIntHolderEx implements FraudScoreType {
  
  public FraudScoreTypeImpl(SchemaType sType) {
    super(sType, false);
  }
  
  protected FraudScoreTypeImpl(SchemaType sType, boolean b) {
    super(sType, b);
  }
}
