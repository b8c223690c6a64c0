package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * Marks the current transaction as in error; given the provided reason.
 */
public class SetTransactionError extends Action
{
   /**
    * Default reason, used when none is configured.
    */
   private String reason = "ERROR";

   public void setReason(final String reason)
   {
      this.reason = reason;
   }

   /**
    * Ensures that the reason is not empty before starting.
    */
   @Override
   public void start(final StartContext ctx) throws Exception
   {
      // Checked before super.start so an empty reason stops startup before the base action is
      // started.
      Configurations.ensureNotEmpty("reason", reason);
      super.start(ctx);
   }

   /**
    * Marks the transaction in error
    */
   @Override
   public void execute(final Transaction txn)
   {
      ((ServerTransaction) txn).fail(reason);
   }
}
