/*
 * Reads rows from the property table through PropertyMapper on the SOR session factory and turns a
 * property's value into an ordered set of field names. getExploreFields builds on
 * getPropertyValue.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.txserver.common.mappers.PropertyMapper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class SorDAO
    extends DbDAO
{
  private final static Logger trace = Logger.getLogger(SorDAO.class);

  @Inject
  public SorDAO(@Named("sqlSessionFactory") SqlSessionFactory sf)
  {
    setSessionFactory(sf);
    // Registers the mapper on the shared factory configuration so that sess.getMapper can resolve
    // it in getPropertyValue.
    sf.getConfiguration().addMapper(PropertyMapper.class);
  }

  public Map<String, String> getPropertyValue(String propertyName)
  {
    // Each call opens its own session and closes it in finally, including when the mapper throws.
    SqlSession sess = this.getSessionFactory().openSession();
    try
    {
      PropertyMapper mapper = sess.getMapper(PropertyMapper.class);
      Map<String, String> propertyValueMap = mapper.getPropertyValue(propertyName);
      return propertyValueMap;
    }
    finally
    {
      sess.close();
    }
  }

  public Set<String> getExploreFields(String propertyName)
  {
    // Keeps insertion order and drops duplicates: a value "amount smh_acct_type" yields
    // SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, AMOUNT.
    Set<String> ret = new LinkedHashSet<String>();
    // these are hardcoded
    ret.add("SMH_ACCT_TYPE");
    ret.add("SMH_ACTIVITY_TYPE");
    
    //get additional fields from the property value
    Map<String ,String> propertyValues = getPropertyValue(propertyName);
    String values = propertyValues == null ? null : propertyValues.get("PROPERTY_VALUE");
    if(values != null)
    {
      values = values.toUpperCase();
      String[] arrValues = values.split("\\s+");
      ret.addAll(Arrays.asList(arrValues));
    }
    return ret;
  }
}
