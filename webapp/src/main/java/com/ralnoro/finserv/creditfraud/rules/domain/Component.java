package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface Component
  {
	
	/*
	 * Names of component fields that get special treatment when rules are filtered
	 * by component field values. The Set is mutable, so fields can be added to or
	 * removed from it before rules are built.
	 */
  public static final Set<String> NON_FILTERWORTHY_COMPONENT_FIELDS = new HashSet<String>( 
       java.util.Arrays.asList( 
            new String[] { "smh_tran_type", "smh_activity_detail2", "smh_activity_detail3"} ));

  long getId();
  void setId(long id);

  String getComponentValue();
  void setComponentValue(String componentValue);

  public String getComponentValueName();
  public void setComponentValueName(String componentValueName);

  public String getComponentValueDesc();
  public void setComponentValueDesc(String ComponentValueDesc);
  
  public String getComponentType();
  public void setComponentType(String ComponentType); 
  
  public String getComponentTypeDesc();
  public void setComponentTypeDesc(String ComponentTypeDesc);

  public long getComponentFieldId();
  public void setComponentFieldId(long componentFieldId);

  public String getComponentFieldName();
  public void setComponentFieldName(String componentFieldName);

  public String getComponentFieldType();
  public void setComponentFieldType(String ComponentFieldType);
  }
