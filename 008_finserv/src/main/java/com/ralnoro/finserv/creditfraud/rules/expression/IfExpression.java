package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An IfExpression that either fails or performs an action based on the result of comparing one
 * object to another based on a CompareOperator.
 *
 */
@JsonTypeName("IF")
public class IfExpression extends Expression {

    /** The condition expression to be evaluated. */
    private Expression condition;
    
    /** if the condition is true, these actions are performed. */
    private ExpressionAction[] thenActions;
    
    /** If the condition is false, these actions are performed. */
    private ExpressionAction[] elseActions;
    
    private final StringBuilder sb = new StringBuilder(100);
    
    /**
     * Constructor.
     */
    public IfExpression() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param condition
     *            the condition to check
     * @param thenActions
     *            the actions to execute if the condition is true
     */
    public IfExpression (Expression condition, ExpressionAction[] thenActions) {
        super();
        this.condition = condition;
        setThenActions(thenActions);
    }

    /**
     * Constructor.
     * 
     * @param condition
     *            the condition to check
     * @param thenActions
     *            the actions to execute if the condition is true
     * @param elseActions
     *            the actions to execute if the condition is false
     */
    public IfExpression (Expression condition, ExpressionAction[] thenActions, ExpressionAction[] elseActions) {
        super();
        this.condition = condition;
        setThenActions(thenActions);
        setElseActions(elseActions);
    }

    /**
     * Get the condition.
     * @return the condition
     */
    public Expression getCondition() {
        return condition;
    }

    /**
     * Set the condition.
     * @param condition the condition
     */
    public void setCondition(Expression condition) {
        this.condition = condition;
    }

    /**
     * Get the thenActions.
     * @return the then actions
     */
    public ExpressionAction[] getThenActions() {
        return thenActions;
    }

    /**
     * Set the then actions.
     * @param thenActions the then actions
     */
    public void setThenActions(ExpressionAction[] thenActions) {
        this.thenActions = thenActions;
    }

    /** 
     * Get the else actions.
     * @return the else actions
     */
    public ExpressionAction[] getElseActions() {
        return elseActions;
    }

    /**
     * Set the else actions.
     * @param elseActions the else actions
     */
    public void setElseActions(ExpressionAction[] elseActions) {
        this.elseActions = elseActions;
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public String toSasCode() throws ServiceException {
        sb.setLength(0);
        sb.append("if (");
        sb.append(condition.toSasCode());
        sb.append(")\nthen do;\n");
        if (thenActions != null) {
            for (ExpressionAction action : thenActions) {
                sb.append(getRulesService().getExpressionAction(action.getActionId()).getSasMacro(action.getArgumentValues()));
            }
        }
        sb.append("end;\n");
        if (elseActions != null) {
            sb.append("else do; \n");
            for (ExpressionAction action : elseActions) {
                sb.append(getRulesService().getExpressionAction(action.getActionId()).getSasMacro(action.getArgumentValues()));  
            }
            sb.append("end;\n");
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(condition);
        if (thenActions == null) {
            out.writeInt(0);
        } else {
            out.writeInt(thenActions.length);
            for (ExpressionAction action : thenActions) {
                out.writeObject(action);
            }
        }
        if (elseActions == null) {
            out.writeInt(0);
        } else {
            out.writeInt(elseActions.length);
            for (ExpressionAction action : elseActions) {
                out.writeObject(action);
            }
        }
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        condition = (Expression) in.readObject();
        int actionCount = in.readInt();
        if (actionCount > 0) {
            thenActions = new ExpressionAction[actionCount];
            for (int ii = 0; ii < actionCount; ii++) {
                thenActions[ii] = (ExpressionAction) in.readObject();
            }
        }
        actionCount = in.readInt();
        if (actionCount > 0) {
            elseActions = new ExpressionAction[actionCount];
            for (int ii = 0; ii < actionCount; ii++) {
                elseActions[ii] = (ExpressionAction) in.readObject();
            }
        }    
    }
}
