package com.ralnoro.finserv.common.model.domain.filters;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.CompoundExpression;
import org.springframework.expression.spel.ast.Literal;
import org.springframework.expression.spel.ast.OpEQ;
import org.springframework.expression.spel.ast.OpMinus;
import org.springframework.expression.spel.ast.OpNE;
import org.springframework.expression.spel.ast.Operator;
import org.springframework.expression.spel.ast.PropertyOrFieldReference;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * An abstract domain object value extractor class designed to navigate an input
 * SpEL
 * expression and extract the expected domain data type.
 *
 *
 * @param <T> input domain object type
 */
public abstract class ParamValueExtractor<T> {

    /**
     * Given an SpEL expression and a field to look for, the literal values
     * compared against that field are separated into an in list (==) and a
     * not in list (!=) of type T values.
     */
    private final String query;
    /**
     * Matched case-insensitively against the path built from the expression, e.g. "a.b" for a.b ==
     * 5.
     */
    private final String field;
    /**
     * Set by the latest == (true) or != (false) met in the walk; it decides which list the next
     * matching literal joins.
     */
    private boolean positiveCase;
    private final List<T> inList;
    private final List<T> notInList;
    /**
     * The current field that is being evaluated
     */
    
    private String currentField;
    /**
     * Indicates whether a compound expression is being evaluated
     */
    private boolean compoundExpression;
    /**
     * Holds one TRUE entry for each minus seen and not yet consumed by a literal; SpEL parses -5
     * as a minus operator over the literal 5.
     */
    private final Deque<Boolean> minusQ;

    /**
     * Creates an instance of the domain object value extractor, passing in the
     * query and the field to query on.
     *
     * @param query the query
     * @param field the field in context
     */
    public ParamValueExtractor(String query, String field) {
        this.query = query;
        this.field = field;
        inList = new ArrayList<>();
        notInList = new ArrayList<>();
        minusQ = new ArrayDeque<>();
    }

    /**
     * User defined extractor algorithm that needs to be implemented by any
     * class that decides to extend this class. Applies the custom type
     * extraction.
     *
     * @param d input value that needs to be processed to extract the expected
     *  type
     * @return type on successful extraction. otherwise this method should
     *  return null
     */
    public abstract T extract(Object d);

    /**
     * Process an abstract syntax tree node that may be in a chain originating
     * on the root node to the leaf.
     *
     * @param node the chain node in the expression tree to be processed
     */
    private void processNode(SpelNode node) {
        // The walk is depth first, so an operator's flags are set before its operands are visited.
        if (node == null) {
            return;
        }

        T retValue;

        if (node instanceof Operator) {
            final Operator ref = (Operator) node;

            if (ref instanceof OpEQ) {
                positiveCase = true;
            }

            if (ref instanceof OpNE) {
                positiveCase = false;
            }
            
            if (ref instanceof OpMinus) {
                minusQ.add(Boolean.TRUE);
            }
        }

        if (node instanceof CompoundExpression) {
            currentField = null;
            compoundExpression = true;
        }

        // Property references are treated as leaves: their children are not visited, and the name
        // is appended to the dotted path only inside a compound expression.
        if (node instanceof PropertyOrFieldReference) {
            final PropertyOrFieldReference ref = (PropertyOrFieldReference) node;

            if (compoundExpression && currentField != null) {
                currentField = currentField + "." + ref.getName();
            }
            else {
                currentField = ref.getName();
            }

            return;
        }
        
        // A literal closes the current comparison. It is recorded only if the path matches, and
        // then the path and the compound flag are cleared.
        if (node instanceof Literal) {
            if (field.equalsIgnoreCase(currentField)) {
                final Literal ref = (Literal) node;
                Object value = ref.getLiteralValue().getValue();
                retValue = extract(value); // Process/extract the extended type

                /* Extraction failed, skip this literal */
                if (retValue == null) {
                    return;
                }
                // check if minus operand is en-route
                retValue = checkNegativeLiterals(retValue);

                if (positiveCase) {
                    inList.add(retValue);
                }
                else {
                    notInList.add(retValue);
                }
            }

            currentField = null;
            compoundExpression = false;
            
            /*
             * A literal is a leaf node, so a pending '-' operand has been
             * applied to it and can be removed.
             */
            // pop minus operand stack
            if (!minusQ.isEmpty()) {
        	minusQ.pop();
            }
        }  

        final int childCount = node.getChildCount();

        for (int i = 0; i < childCount; i++) {
            processNode(node.getChild(i));
        }
    }

    /**
     * Check if there is a minus token on the stack and, if so, negate the
     * numeric value.
     *
     * @param retValue initial return value that may be negative
     * @return the negated value if a minus operand is pending, otherwise the
     *  input value
     */
    @SuppressWarnings("unchecked")
    private T checkNegativeLiterals(T retValue) {
    
	/* peek next since this should remain part of the Q */
	if (!minusQ.isEmpty() && minusQ.peek()) {
	    
	    // Only boxed primitive types are negated; any other Number subtype is returned unchanged.
	    if (retValue instanceof Number) {
		
        	if (retValue instanceof Integer) { // Short-circuiting if ladder 
        	    // 0 - Integer.MIN_VALUE overflows back to Integer.MIN_VALUE.
        	    retValue = (T) Integer.valueOf(0 - ((Number) retValue).intValue());
        	}
        	else if (retValue instanceof Double) {
        	    retValue = (T) Double.valueOf(0 - ((Number) retValue).doubleValue());
        	}
        	else if (retValue instanceof Long) {
        	    retValue = (T) Long.valueOf(0 - ((Number) retValue).longValue());
        	}
        	else if (retValue instanceof Short) {
        	    // The short cast wraps: negating -32768 gives -32768.
        	    retValue = (T) Short.valueOf((short) (0 - ((Number) retValue).shortValue()));
        	}
        	else if (retValue instanceof Float) {
        	    retValue = (T) Float.valueOf(0 - ((Number) retValue).floatValue());
        	}
		
	}
	}

	
	
	return retValue;

    }

    /**
     * Processes a SpEL expression
     */
    private void processExpression() {

        // A null or blank query records nothing, so inList falls back to the defaults.
        if (query == null || query.trim().isEmpty()) {
            return;
        }

        final SpelExpressionParser parser = new SpelExpressionParser();
        // An unparsable query makes this call throw Spring's ParseException.
        final Expression exp = parser.parseExpression(query);

        if (exp instanceof SpelExpression) {
            final SpelExpression sexp = (SpelExpression) exp;
            final SpelNode node = sexp.getAST();

            if (node != null) {
                processNode(node);
            }
        }
    }

    /**
     * Extracts and returns the in list of T objects based on the query.
     *
     * If the query contains equality matches on the field, those values are
     * returned. Otherwise the default values are returned, minus any values
     * the query excludes with inequality matches.
     *
     * @param defaultValues the default values to be used
     * @return a list of values for the evaluated <T> in the original query
     */
    public List<T> inList(T[] defaultValues) {
        List<T> defaultList = Collections.emptyList();
        if (defaultValues != null) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // removeAll below could throw UnsupportedOperationException on it.
            defaultList = new ArrayList<>(Arrays.asList(defaultValues));
        }
        processExpression();

        // equality matches: field == value
        if (!inList.isEmpty()) {
            // Equality matches take precedence, and any != literals are ignored. Example: status
            // == 'A' with defaults [A, B] yields [A].
            return inList;
        }

        // inequality matches: field != value
        if (inList.isEmpty() && !notInList.isEmpty()) {
            // Example: defaults [A, B, C] with the query status != 'C' yield [A, B]. With null
            // defaults the result stays empty.
            defaultList.removeAll(notInList);
        }

        return defaultList;
    }
}
