/*
 * Builds a SAS if/then/else block from a condition expression and two lists of actions. The
 * actions carry only ids, and the macro text for each one is looked up by id through
 * getRulesService. When the condition renders as an empty string, every action is written with no
 * surrounding block.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(value = "IF")
public class IfExpression extends Expression {
	
	// The IF conditional expression
	private Expression condition;
	
	// Action list for THEN
	private ExpressionAction[] thenActions;
	
	// Actions list for ELSE
	@JsonIgnore
	private ExpressionAction[] elseActions;
	
	public IfExpression() {
		
	}
	
	public IfExpression(Expression condition, ExpressionAction[] thenActions) {
		this.condition = condition;
		setThenActions(thenActions);
	}

	public IfExpression(Expression condition, ExpressionAction[] thenActions, ExpressionAction[] elseActions) {
		this.condition = condition;
		setThenActions(thenActions);
		setElseActions(elseActions);
	}	
	
	public Expression getCondition() {
		return condition;
	}

	public void setCondition(Expression condition) {
		this.condition = condition;
	}

	public ExpressionAction[] getThenActions() {
		return thenActions;
	}

	public void setThenActions(ExpressionAction[] thenActions) {
		this.thenActions = thenActions;
	}

	public ExpressionAction[] getElseActions() {
		// Marked JsonIgnore, so else actions never come from JSON and can only be set through a
		// constructor or this setter.
		return elseActions;
	}

	public void setElseActions(ExpressionAction[] elseActions) {
		this.elseActions = elseActions;
	}

	@Override
	@JsonIgnore
	public String toSasCode() throws ServiceException {

		StringBuilder sb  = new StringBuilder();
		
		// condition must be set, because its SAS code is read before anything else.
		String cond = condition.toSasCode();
		
		// if we have conditions, build them
		boolean hasCondition = !cond.isEmpty();
		// For example, the condition age > 50 with one then action gives if (age > 50)\nthen
		// do;\nMAC();\nend;\n.
		if(hasCondition) {

			sb.append("if (");		
			sb.append(cond);
			sb.append(")\nthen do;\n");
		}
		
		// then actions
		if(thenActions != null) {
			for(ExpressionAction action : thenActions) {
				
				// look up the stored action to get its macro
				ExpressionAction ea = getRulesService().getExpressionAction(action.getId());

				// An id with no stored action is skipped without any error.
				if(ea != null) {
					sb.append(ea.getSasMacro());
					sb.append("\n");
				}
			}
		}
		if(hasCondition)
			sb.append("end;\n");
		
		// else
		if(elseActions != null) {
			// With no condition there is no else do; or end;, so the else actions run
			// unconditionally just like the then actions.
			boolean elseIsOpen = hasCondition;
			if(hasCondition) sb.append("else do; \n");
			// else actions
			for(ExpressionAction action : elseActions) {
				
				ExpressionAction ea = getRulesService().getExpressionAction(action.getId());

				if(ea != null) {
					sb.append(ea.getSasMacro());
					sb.append("\n");
				}
			}
			if(elseIsOpen) sb.append("end;\n");
		}
		
		return sb.toString();

	}

}
