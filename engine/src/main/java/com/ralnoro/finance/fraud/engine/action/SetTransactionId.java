package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * This action sets the unique identifier of the transaction.
 * 
 * @see TransactionIdFactory
 */
public class SetTransactionId extends FieldAction
{
   /**
    * Final, so the factory given at construction is used for the whole life of the action.
    */
   private final TransactionIdFactory factory;

   /**
    * Factory constructor.
    * 
    * @param factory
    *           must be configured. Cannot be null.
    * @param field
    *           target value
    */
   @ConstructorProperties(
   { "factory", "field" })
   protected SetTransactionId(final TransactionIdFactory factory, final String field)
   {
      super(field);
      this.factory = factory;
   }

   /**
    * @return the transaction identifier factory
    */
   public TransactionIdFactory getFactory()
   {
      return factory;
   }

   /**
    * Starts the factory.
    * 
    * @param ctx
    *           the server context, required
    */
   @Override
   public void start(final StartContext ctx) throws Exception
   {
      // The factory is started after the base action and must not be null here.
      super.start(ctx);
      factory.start(ctx);
   }

   /**
    * Assigns the transaction id to the target field using the factory.
    * 
    * @param txn
    *           must be a ServerTransaction. Cannot be null.
    * 
    * @see com.ralnoro.finance.fraud.engine.client.action.Action#execute(com.ralnoro.finance.fraud.transaction.Transaction)
    */
   @Override
   public void execute(final Transaction txn)
   {
      // A transaction that is not a ServerTransaction throws ClassCastException.
      factory.assignTransactionId((ServerTransaction) txn, targetField);
   }
}
