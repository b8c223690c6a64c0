package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.DelimitedCompoundValue;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * Returns the multi organization id.
 * <p>
 * The field would be <tt>TENANT_MULTI_ORG</tt>.
 */
public class TenantMultiOrg implements DelimitedCompoundValue.ComponentValue {
   /**
    * Appends the tenant id.
    * 
    * @param txn
    *           Cannot be null.
    * @param sb
    *           Cannot be null.
    */
   @Override
   public void appendTrim(final Transaction txn, final StringBuilder sb) {
      // Throws NullPointerException when the transaction has no multi-org.
      sb.append(((ServerTransaction) txn).getMultiOrg().tenantMultiOrgId);
   }

   /**
    * @return maximum value string length
    */
   @Override
   public int lengthLimit() {
      // The limit is fixed at 10 characters. Nothing here truncates a longer id.
      return 10;
   }

   @Override
   public void start(final StartContext ctx) {
      assert (ctx != null);
   }

   /**
    * Always true.
    * 
    * @see com.ralnoro.finance.fraud.engine.client.action.DelimitedCompoundValue.ComponentValue#hasValue(com.ralnoro.finance.fraud.transaction.Transaction)
    */
   @Override
   public boolean hasValue(final Transaction txn) {
      return true;
   }

   /**
    * Always true; store the value on the field. Returned values are never null.
    */
   @Override
   public boolean assignValue(final Transaction txn, final Field field) {
      final StringBuilder sb = txn.context.getStringBuilder();
      appendTrim(txn, sb);
      // Returns true even for an empty id, matching hasValue.
      field.setString(txn, sb);
      return true;
   }
}
