/*
 * Works out a data type for each expression node of the rule code grammar as the parse tree is
 * walked, and reports operands whose types do not fit their operator. Each exit handler first
 * copies the type of its first operand. When operators follow, it checks every further operand
 * against that first type through complainWhenNotNumeric, complainWhenNotString or
 * complainWhenNotMatch, then sets the node's own result type: string for concatenation, numeric
 * for every other operator. Exit handlers run after a node's children, so each parent reads
 * dataType values its children have already set, and the type flows bottom-up to exitExpression.
 * The IN handler also rebuilds the inherited inArgs list and registers each numeric or character
 * constant as a symbol.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.rules.RuleCodeParser;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.util.ArrayList;

import org.antlr.v4.runtime.Token;

/**
* Data type checks for the expression rules of the rule code syntax.
*/
public abstract class  RuleCodeSyntaxExpressionListener extends RuleCodeSyntaxAtomListener {

    // expression: e1=logExpr
    @Override
    public void exitExpression(RuleCodeParser.ExpressionContext ctx) {
        // The top expression takes its child's type unchanged; no check is needed here because
        // each operator below was checked in its own exit handler.
        ctx.dataType = ctx.e1.dataType;
        debug(5, "Expression: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
    }

    // logExpr: e1=comExpr (o=logOp e2+=comExpr)*
    @Override
    public void enterLogExpr(RuleCodeParser.LogExprContext ctx) {
        // Enter handlers run before any child's exit handler, so the data type logged here has not
        // yet been computed by this listener.
        debug(5, "enter logExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
    }

    // logExpr: e1=comExpr (o=logOp e2+=comExpr)*
    @Override
    public void exitLogExpr(RuleCodeParser.LogExprContext ctx) {
        // The first operand's type is copied before the guard so that a node with a single operand
        // passes its type through unchanged.
        ctx.dataType = ctx.e1.dataType;
        // Without an operator and at least one further operand there is nothing to check, and the
        // copied type stands.
        if (ctx.e1 == null || ctx.o == null || ctx.e2 == null || ctx.e2.isEmpty()) {
            return;
        }
        debug(5, "logExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // With operators present the result is numeric whatever the operand types are.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        int dataType = 0;
        String text = "";
        // Each further operand is checked against e1, not against its neighbour: with three
        // operands, the second and the third are both compared with e1's type.
        for(RuleCodeParser.ComExprContext expr : ctx.e2) {
            dataType = expr.dataType;
            text = expr.getText();
            debug(5, "logExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);
            
            complainWhenNotNumeric(atomicLineNumber, ctx.e1.dataType, dataType, "logical expression");
        }
    }

    // comExpr: e1=incExpr (o=comOp e2+=incExpr)*
    @Override
    public void enterComExpr(RuleCodeParser.ComExprContext ctx) {
        // e1 is attached by the parser, but its dataType is filled only when its own exit handler
        // runs later in the walk.
        debug(5, "enterComExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) 
                        + " text=" + ctx.e1.getText());
    }

    // comExpr: e1=incExpr (o=comOp e2+=incExpr)*
    @Override
    public void exitComExpr(RuleCodeParser.ComExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        // Unlike logExpr, no operator check is made; a non-empty e2 alone means the node is a
        // comparison.
        if (ctx.e1 == null || ctx.e2 == null || ctx.e2.isEmpty()) {
            return;
        }
        debug(5, "comExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // A comparison yields numeric even when it compares strings.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        int dataType = 0;
        String text = null;

        for(RuleCodeParser.IncExprContext expCtx : ctx.e2) {
            // The type is read from each right operand's own first child, expCtx.e1, not from the
            // incExpr node itself.
            dataType = expCtx.e1.dataType;
            text = expCtx.e1.getText();
            debug(5, "comExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // Both sides must share a type, so a string compared with a numeric operand is
            // reported; every operand is checked even after a mismatch.
            complainWhenNotMatch(atomicLineNumber, ctx.e1.dataType, dataType, "comparison");
        }
    }

    // IN clause: the arguments are collected from k1 and k2
    @Override
    public void exitIncExpr(RuleCodeParser.IncExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        // A plain operand with no IN operator or no k1 tokens keeps its first operand's type.
        if (ctx.e1 == null || ctx.o == null || ctx.k1 == null) {
            return;
        }
        
        debug(5, "comExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // create the list
        inArgs = new ArrayList<Token>();
        // The k1 tokens are added first and then the k2 tokens, so index 0 is always the first k1
        // token.
        if (ctx.k1 != null) {
            inArgs.addAll(ctx.k1);
        }
        if (ctx.k2 != null) {
            inArgs.addAll(ctx.k2);
        }

        // Check all items in the inArgs are the same type
        int firstArgDataType = -1;
        String firstArgText = null;

        for (int i = 0; i < inArgs.size(); i++) {
            Token tok = inArgs.get(i);
            int argType = tok.getType();
            // Numeric is the default, so an unrecognized token keeps it after its message and is
            // compared as numeric below.
            int argDataType = Symbol.DATATYPE_NUMERIC;
            // token types of the literal constants allowed in the IN list
            if (argType == 89) {
                // For token type 89 the text loses its first character and its last three before
                // the check; a ten-character token passes characters 1 to 6.
                argDataType = verifyDateTime(tok.getText().substring(1, tok.getText().length() - 3), tok.getLine(), tok
                        .getText(), tok);
            } else if (argType == 88) {
                // Types 88, 86 and 87 trim the first character and the last two; verifyHex, unlike
                // the others, receives no token.
                argDataType = verifyHex(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok
                                .getText());
            } else if (argType == 86) {
                argDataType = verifyDate(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok
                                .getText(), tok);
            } else if (argType == 87) {
                argDataType = verifyTime(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok
                                .getText(), tok);
            } else if (argType == 83) {
                // this is numeric - register the constant and set data type to numeric.
                argDataType = registerSymbol(Symbol.SYMTYPE_CONSTANT, tok.getText(), tok.getLine(),
                                Symbol.DATATYPE_NUMERIC, null, null, "NUMERIC").getDataType();
            } else if (argType == 85) {
                // a character constant
                argDataType = registerSymbol(Symbol.SYMTYPE_CONSTANT, tok.getText(), tok.getLine(),
                                Symbol.DATATYPE_STRING, null, null, "CHARACTER").getDataType();
            } else {
                // The message also appends the token's own string form after its text, and is
                // raised with code 62.
                emitMessage(tok.getLine(), "unrecognized argument for IN clause " + tok.getText() + " " + tok,
                                62);
            }
            // The first token fixes the expected type and later tokens are compared with it, not
            // with their predecessor: numeric, string, string reports the second and third tokens.
            if (i == 0) {
                firstArgDataType = argDataType;
                firstArgText = tok.getText();
            } else if (firstArgDataType != argDataType) {
                emitMessage(tok.getLine(), firstArgText + " in the IN clause is "
                                + Symbol.getDataTypeLabel(firstArgDataType) + " value but " + tok.getText() + " is "
                                + Symbol.getDataTypeLabel(argDataType) + " value (data types must match)",
                                63);
            }
        }
        
        
     // test comparison between base components
        complainWhenNotMatch(atomicLineNumber, ctx.e1.dataType, firstArgDataType, "IN clause comparison");
        
        // The left operand was compared with the first list item's type just above; the IN
        // expression as a whole yields numeric.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        
        debug(5, "inExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) + " text=" + ctx.e1.getText());
        debug(5, "inExpr: " + Symbol.getDataTypeName(firstArgDataType) + " text=" + inArgs);
    }

    // catExpr: e1=pluExpr (o=catOp e2+=pluExpr)*
    @Override
    public void exitCatExpr(RuleCodeParser.CatExprContext ctx) {
        // Unlike the other handlers, this one logs before the early return, so a lone operand is
        // logged too.
        ctx.dataType = ctx.e1.dataType;

        debug(5, "catExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
        if (ctx.e2 == null || ctx.e2.isEmpty()) {
            return;
        }

        // Concatenation yields a string, and each operand must be a string.
        ctx.dataType = Symbol.DATATYPE_STRING;
        int dataType = 0;
        String text = "";
        for(RuleCodeParser.PluExprContext expr : ctx.e2) {
            // The type comes from each right operand's first mulExpr, not from the pluExpr node
            // itself.
            dataType = expr.e1.dataType;
            text = expr.e1.getText();
            debug(5, "catExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            complainWhenNotString(atomicLineNumber, ctx.e1.dataType, dataType, "concatenation");
        }
    }

    // pluExpr: e1=mulExpr (o=pluOp e2+=mulExpr)*
    @Override
    public void exitPluExpr(RuleCodeParser.PluExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;

        debug(5, "pluExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // A lone mulExpr passes its type up unchanged.
        if (ctx.e2 == null || ctx.e2.isEmpty()) {
            return;
        }

        // Addition and subtraction yield numeric; each further operand must be numeric like e1.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        int dataType = 0;
        String text = "";
        for(RuleCodeParser.MulExprContext expr : ctx.e2) {
            dataType = expr.e1.dataType;
            text = expr.e1.getText();
            debug(5, "pluExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);
            
            complainWhenNotNumeric(atomicLineNumber, ctx.e1.dataType, dataType, "subtraction/addition");
        }
    }

    // mulExpr: e1=unaExpr (o=mulOp e2+=unaExpr)*
    @Override
    public void exitMulExpr(RuleCodeParser.MulExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        debug(5, "mulExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
        if (ctx.e2 == null || ctx.e2.isEmpty()) {
            return;
        }

        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        int dataType = 0;
        String text = "";
        for(RuleCodeParser.UnaExprContext expr : ctx.e2) {
            // Here each unaExpr node's own type is read, which its exit handler has already set.
            dataType = expr.dataType;
            text = expr.getText();
            debug(5, "mulExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

           // Each multiplication or division operand is checked against e1's type.
           complainWhenNotNumeric(atomicLineNumber, ctx.e1.dataType, dataType, "multiplication/division");
        }
    }

    // unaExpr: e1=powExpr | o=unaOp e2=unaExpr
    @Override
    public void exitUnaExpr(RuleCodeParser.UnaExprContext ctx) {
        // With neither child present, nothing is assigned and dataType keeps whatever value it
        // had.
        if (ctx.e1 == null && ctx.e2 == null) {
            return;
        }

        int dataType = 0;
        String text = null;
        // Whichever alternative matched supplies the type: e1 for a plain power expression, e2 for
        // an operand after a unary operator.
        if (ctx.e1 != null) {
            ctx.dataType = ctx.e1.dataType;
            text = ctx.e1.getText();
            dataType = ctx.e1.dataType;
        } else {
            ctx.dataType = ctx.e2.dataType;
            text = ctx.e2.getText();
            dataType = ctx.e2.dataType;
        }
        debug(5, "unaExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

        // With a unary operator the result is numeric, and the operand is checked against the
        // numeric constant, so a string operand is reported.
        if (ctx.e2 != null) {
            ctx.dataType = Symbol.DATATYPE_NUMERIC;
            debug(5, "unaExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e2.getText());
            complainWhenNotNumeric(atomicLineNumber, ctx.e2.dataType, Symbol.DATATYPE_NUMERIC,
                    "unary minus/plus/not operator");
        }
    }

    // powExpr: the exponent, when present, is held in e
    @Override
    public void exitPowExpr(RuleCodeParser.PowExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        debug(5, "powExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) + " text=" + ctx.e1.getText());

        // check for terminating one with another pow for type
        if (ctx.e != null) {
            // A present exponent makes the result numeric; the base e1 and the exponent e are
            // checked together.
            ctx.dataType = Symbol.DATATYPE_NUMERIC;
            debug(5,
                            "powExpr: " + Symbol.getDataTypeName(ctx.e.dataType) + " text=" + ctx.e.getText());
            complainWhenNotNumeric(atomicLineNumber, ctx.e1.dataType, ctx.e.dataType, "exponentiation");
        }
    }

}
