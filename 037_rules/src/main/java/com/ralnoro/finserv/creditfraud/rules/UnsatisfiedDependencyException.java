package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects every rule with unsatisfied prior dependencies so that one exception reports them all,
 * with one message line per rule.
 */
public class UnsatisfiedDependencyException extends ServiceException
{
   private final static Class<UnsatisfiedDependencyException> RF_CLASS = UnsatisfiedDependencyException.class;
   private final static String LINE_SEPARATOR = System.getProperty(RulesConstants.LINE_SEPARATOR);
   
   /**
    * rules keeps insertion order without duplicates. The map holds the most recent missing-prior
    * list for each rule.
    */
   List rules = null; 
   Map missingPriorsByUnsatisfiedRule = null;
   
   public UnsatisfiedDependencyException()
   {
      super();
      rules = new ArrayList();
      missingPriorsByUnsatisfiedRule = new HashMap();
   }

   public void addRule( RuleItem rule, List missingPriors )
   {
      if( !rules.contains( rule ) )
      {
         rules.add( rule );
      } // end if rule not already in the list
      // Adding a rule again replaces its missing-prior list but keeps its first position in rules.
      missingPriorsByUnsatisfiedRule.put( rule, missingPriors );
   }
   
   public List getRules()
   {
      return rules;
   }
   
   /**
    * Looks up rule and returns the list of prior rules assessed to be missing for it
    * returns an empty list if there were no missing priors, or if the rule was not 
    * registered in this exception instance.
    * @param rule the rule who's missing priors list is being asked for.
    * @return list of ints - missing priors.
    */
   public List getMissingPriors( RuleItem rule )
   {
      List result = new ArrayList();
      if( rules.contains( rule ) )
      {
         result = (List)missingPriorsByUnsatisfiedRule.get( rule );   
      } // end if we found the rule

      return result;
      
   }
   
   public boolean hasRules()
   {
      return rules.size() > 0;
   }
   
   @Override
   public String getMessage() 
   {
      StringBuffer formattedMessage = new StringBuffer();
      
      Iterator it = rules.iterator();
      while (it.hasNext()) 
      {
         RuleItem rule = (RuleItem) it.next();
         
         List priors = getMissingPriors( rule );
         String whichMessage;
         // An empty list also selects the many-missing text. Only exactly one prior selects the
         // single form.
         if( priors.size() == 1 )
         {
            whichMessage = "OneRuleMissing";
         } // end if we have just one missing prior
         else
         {
            whichMessage = "ManyRulesMissing";
         } // end else we have many missing priors

         StringBuffer priorIds = new StringBuffer();
         Iterator it2 = priors.iterator();
         while( it2.hasNext() )
         {
            // Each element must be an Integer, or the cast throws ClassCastException.
            Integer baseRuleId = (Integer)it2.next();
            priorIds.append( baseRuleId );
            if( it2.hasNext() )
            {
               priorIds.append( ", " );
            } // end if there are more
         } // end while we still have more missing priors
         
         // Argument 0 is the comma-joined ids and argument 1 is the rule's base id. For example,
         // priors [12, 15] on rule 40 give "12, 15" and "40".
         formattedMessage.append(ResourceFactory.getFormattedString(RF_CLASS, whichMessage, new Object[] { priorIds, rule.getBaseRuleId().toString() }));
         
         // The separator goes only between rules, so there is no trailing line break.
         if (it.hasNext()) 
         {
            formattedMessage.append(LINE_SEPARATOR);
         } // end if there's another rule with a problem
      }

      return formattedMessage.toString();
   }
}
