/*
 * Builds a sample rule tree: an IF whose condition ANDs an equality test, a greater-or-equal test
 * and a range test on field ids, with one then-action, one else-action and two properties. Action
 * ids come from the "rulesService" bean, so the app registry must be ready before this runs.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestExpressions {
    
    
    public Expression getTestExpression() throws ServiceException, ExpressionException {
        IfExpression ifExp = new IfExpression();
        
        CompareExpression be1 = new CompareExpression(1454l, CompareOperator.EQUAL, "test");
        CompareExpression be2 = new CompareExpression(1413l, CompareOperator.GTE, "1234");
        // Covers field 1413 with GTE "1" joined to LT "10000".
        CompareExpression be = new RangeExpression(1413l, "1", CompareOperator.GTE, "10000", CompareOperator.LT);
        ComplexExpression topCe = new AndExpression(be1, be2, be);

        ifExp.setCondition(topCe); 
        
        RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        List<ExpressionAction> actions = rulesService.getExpressionActions();
       
        // Argument values land only on the listed catalogue actions; act1 and act2 below carry
        // just an id and no argument values.
        for (ExpressionAction action : actions) { 
            if (action.getArguments() != null && action.getArguments().length >= 2) {
               action.setArgumentValues(new String[]{"Arg1", "Arg2"});
            }
        } 
        ExpressionAction act1 = new ExpressionAction();
        // The catalogue must hold at least two actions, or get(1) throws
        // IndexOutOfBoundsException.
        act1.setActionId(actions.get(0).getActionId());
        ExpressionAction act2 = new ExpressionAction();
        act2.setActionId(actions.get(1).getActionId());
        

        ifExp.setThenActions(new ExpressionAction[] { act1 });
        ifExp.setElseActions(new ExpressionAction[] { act2 });   
        
        Map<String, String> props = new HashMap<String, String>();
        props.put("Propery1", "Value1");
        props.put("Propery2", "Value2");
        
        ifExp.setProperties(props);
        
        return ifExp;
    }
}
