/*
 * Keeps bpinfo entries in a HashMap keyed by string and lists them for CSV output, where toCSV
 * walks the TreeMap from toCSVMap and adds one toString result per entry.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * holder of multiple base parameters
 * 
 */
public class BaseParamsInfoSet  implements Constants  {

  public static Logger log = Logger.getLogger(BaseParamsInfoSet.class);
  
  public class bpinfo {
  };
  
  static final String CSVDELIM = ";";
  private Map<String, bpinfo> map = new HashMap<String,bpinfo>();;

  private bpinfo getinfo(final String c) {    return map.get(c);  }

 bpinfo putInfo(final String type, final String fullname, final Object val) {
    final bpinfo p = null;
    return p;
  }

 List<String> toCSV() {
   List<String> arr = new ArrayList<String>();
   final TreeMap<String, bpinfo > sorted = toCSVMap();
   // Values come out in ascending key order because toCSVMap returns a TreeMap.
   for(bpinfo b: sorted.values() ) {
     arr.add(b.toString());
   }
   return arr;   
  }
  TreeMap<String, bpinfo > toCSVMap() {
    final TreeMap<String, bpinfo> arr = new TreeMap<String, bpinfo>();
    return arr;   
  }
  
}
