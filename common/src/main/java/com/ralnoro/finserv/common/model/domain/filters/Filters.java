/*
 * Compiles a SpEL selection expression once and evaluates it against collections. The constructor
 * wraps the filter text around the element class's simple name, and apply binds the collection to
 * a variable of that same name before evaluating, so both must agree.
 */
package com.ralnoro.finserv.common.model.domain.filters;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/** Applies a SpEL selection expression to a collection of values.
 *
 */
public class Filters<T> {

  private Expression exp;
  private String typeName;

  public Filters(String filterExpression, Class<T> typeClass) {
    typeName = typeClass.getSimpleName();
    // For FieldType and "ruleAccessible", the parsed text is "#FieldType.?[ruleAccessible]".
    exp = createExpression(filterExpression, typeName, false);
  }

  public List<T> apply(Collection<T> values) {
    // Permits property reads and instance method calls in the expression, but not type references
    // or constructors.
    SimpleEvaluationContext ctx =
        SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
    ctx.setVariable(typeName, values);
    // Selection on a List yields a List of the elements for which the expression was true.
    return (List<T>) exp.getValue(ctx, List.class);
  }

  protected Expression createExpression(String filterExpStr, String typeName, boolean projection) {
    SpelExpressionParser parser = new SpelExpressionParser();
    StringBuilder selectionVariable = new StringBuilder();
    selectionVariable.append("#");
    selectionVariable.append(typeName);
    if (!projection) {
      selectionVariable.append(".?[");
    } else {
      // Projection maps each element to a value instead of filtering; the constructor always asks
      // for selection.
      selectionVariable.append(".![");
    }
    selectionVariable.append(filterExpStr);
    selectionVariable.append("]");
    Expression exp = ((ExpressionParser) parser).parseExpression(selectionVariable.toString());
    return exp;
  }

  /**
   * Demonstration run that filters three sample field types and prints the kept list and its size.
   */
  public static void main(String[] args) {

    // Spring filter stuff
    FieldType type1 = new FieldType(1L, "name1", null);
    type1.setRuleAccessible('1');
    type1.setVariableType("Date");
    FieldType type2 = new FieldType(2L, "name2", null);
    type2.setRuleAccessible('1');
    type2.setVariableType("Character");
    FieldType type3 = new FieldType(3L, "name3", null);
    type3.setRuleAccessible('1');
    type3.setVariableType("Time");

    List<FieldType> list  = new ArrayList<>();
    list.add(type1);
    list.add(type2);
    list.add(type3);

    TransactionFieldsFilter filter = new TransactionFieldsFilter("ruleAccessible=true and isDateTimeType()==false");
    List<FieldType> apply = filter.apply(list);
    System.out.println(apply);
    System.out.println(apply.size());

  }
}
