/*
 * Picks the champion or challenger model for the transaction's multi-org and writes the chosen
 * model's name into the ZMD segment. If that segment is absent, it is added first. chooseModel
 * returns the challenger when there is no split field, when the split value is missing, empty,
 * unparsable or negative, or when the value divided by 10 is below the challenge percentage. In
 * every other case it returns the champion, including whenever no challenger exists. execute
 * stores the choice on the transaction. A null result throws NO_MODEL when throwOnFail is set and
 * otherwise leaves the segment untouched.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SetModelAction extends Action
{
   private static final Logger logger = LogManager.getLogger(SetModelAction.class);
   private boolean throwOnFail = false;

   public void setThrowOnFail(final boolean enabled)
   {
      throwOnFail = enabled;
   }

   protected Model chooseModel(final ServerTransaction txn, final MultiOrg org)
   {
      final Model model = org.challengerModel;
      if (model != null)
      {
         final Field fld = org.splitField;
         if ((fld == null) || fld.isMissing(txn))
         {
            return model;
         }

         final StringBuilder sb = txn.context.getStringBuilder();
         // The value stays -1 when the trimmed text is empty or fails to parse, and any negative
         // value selects the challenger below.
         int fldVal = -1;
         fld.decodeTrim(txn, sb);
         if (sb.length() != 0)
         {
            final String s = sb.toString();
            try
            {
               fldVal = Integer.parseInt(s);
            } catch (final NumberFormatException e)
            {
               logger.warn("Could not parse '" + s + "' into an integer from split field:" + fld.name
                     + ".  Using challenger model.");
            }
         }

         if (fldVal < 0)
         {
            return (model);
         }

         // Integer division: with challengePercentage 20, split values 0 to 199 give 0 to 19 and
         // pick the challenger, while 200 gives 20 and falls through to the champion.
         if ((fldVal / 10) < org.challengePercentage)
         {
            return model;
         }
      }

      return org.championModel;
   }

   @Override
   public void execute(final Transaction txn)
   {
      final ServerTransaction stxn = (ServerTransaction) txn;

      final MultiOrg org = stxn.getMultiOrg();
      final Model m = stxn.model = chooseModel(stxn, org);
      if (m == null)
      {
         if (throwOnFail)
         {
            throw new InvalidTransactionException(SmhReasonCode.NO_MODEL);
         }
      }
      else
      {
         // The segment is added only when missing, and this happens before the model name is
         // written into its field.
         if (!stxn.hasSegment(SegmentType.ZMD))
         {
            stxn.addSegment(SegmentType.ZMD);
         }
         stxn.getMessageApiEncoding().zmdSelectedPckg1.setString(txn, m.name);
      }
   }
}
