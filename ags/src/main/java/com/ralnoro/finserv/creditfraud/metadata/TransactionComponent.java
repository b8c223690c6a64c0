/*
 * Holds one transaction component row: an id, an acronym and two table names. MetadataService
 * indexes these rows by trimmed acronym, and getTransaction looks them up by the account type and
 * activity type string.
 */
package com.ralnoro.finserv.creditfraud.metadata;

public class TransactionComponent
{

   private Integer transactionId;

   private String acronym;

   private String sorTableName;

   private String rhTableName;

   public Integer getTransactionId()
   {
      return transactionId;
   }

   public void setTransactionId(Integer transactionId)
   {
      this.transactionId = transactionId;
   }

   public String getAcronym()
   {
      return acronym;
   }

   public void setAcronym(String acronym)
   {
      this.acronym = acronym;
   }

   public String getSorTableName()
   {
      return sorTableName;
   }

   public void setSorTableName(String sorTableName)
   {
      this.sorTableName = sorTableName;
   }

   public String getRhTableName()
   {
      return rhTableName;
   }

   public void setRhTableName(String rhTableName)
   {
      this.rhTableName = rhTableName;
   }

}
