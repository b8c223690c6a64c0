/*
 * Carries a transaction table's name, its tenant multi-org id, three earliest dates and a last
 * update time between callers. Each field has a plain setter and getter, and nothing is checked or
 * derived.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;

/**
 * Carrying bean for information about a transaction table and the range
 * of dates present in its contents.
 *
 */
public class TransactionTableInfo
{
   /**
    * The fields have no access modifier, so classes in this package can read and write them
    * directly without the setters.
    */
   String          tableName;
   Integer         tenantMultiOrgId;
   /**
    * Each date stays null until its setter is called.
    */
   Date            earliestTrx;
   Date            earliestVxx;
   Date            earliestIxx;
   Date            lastUpdateTimestamp;
   
   public void setTableName(String name)
   {
      this.tableName = name;
   }
   public String getTableName()
   {
      return tableName;
   }
   
   public void setTenantMultiOrgId(Integer id)
   {
      tenantMultiOrgId = id;
   }
   
   public Integer getTenantMultiOrgId()
   {
      return tenantMultiOrgId;
   }
   
   public void setEarliestTrx(Date date)
   {
      this.earliestTrx = date;
   }
   public Date getEarliestTrx()
   {
      return earliestTrx;
   }
   
   public void setEarliestVxx(Date date)
   {
      this.earliestVxx = date;
   }
   public Date getEarliestVxx()
   {
      return earliestVxx;
   }
   
   public void setEarliestIxx(Date date)
   {
      this.earliestIxx = date;
   }
   public Date getEarliestIxx()
   {
      return earliestIxx;
   }

   public Date getLastUpdateTimestamp()
   {
      return lastUpdateTimestamp;
   }
   
   public void setLastUpdateTimestamp(Date date)
   {
      this.lastUpdateTimestamp = date;
   }
}
