package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class SetMicrosecTimestamp extends FieldAction
{
   private final static long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 2208988800000L;
   /**
    * The minimum information required to instantiate this object.
    * 
    * @param field
    *           target field
    */
   @ConstructorProperties("field")
   public SetMicrosecTimestamp(final String field)
   {
      super(field);
   }

   /**
    * Sets the current time, shifted by the epoch offset constant, in microseconds in the field
    */
   @Override
   public void execute(final Transaction txn)
   {
      // The offset is added in milliseconds before scaling by 1000, so the stored microsecond
      // value always ends in three zeros.
      long timeInMillis = ( System.currentTimeMillis() + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 ) * 1000L;
      targetField.setLong(txn, timeInMillis);
   }
}
