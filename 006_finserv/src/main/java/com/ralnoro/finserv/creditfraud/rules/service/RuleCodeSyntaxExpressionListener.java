/*
 * Type-checks rule-code expressions as an ANTLR listener, building on RuleCodeSyntaxAtomListener.
 * ANTLR calls each exit method only after the subtree below it has been walked, so child contexts
 * already carry a dataType. Each exit method first copies its first operand's type into its own
 * context. When further operands are present, it fixes the result type and checks each operand
 * against the first operand through inherited complain helpers, tagged with the superclass's
 * atomicLineNumber. The IN-list handler has no child types to read, so it types literal tokens
 * itself.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.rules.RuleCodeParser;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.util.ArrayList;

import org.antlr.v4.runtime.Token;

/**
 * Antlr parse tree listener
 *
 */
public abstract class RuleCodeSyntaxExpressionListener extends RuleCodeSyntaxAtomListener {

    /**
     * Passes the single child's type up unchanged; e1 is already typed because its exit callback
     * ran first.
     */
    public void exitExpression(RuleCodeParser.ExpressionContext ctx){
        ctx.dataType = ctx.e1.dataType;
        debug(5, "Expression: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
    }

    public void enterLogExpr(RuleCodeParser.LogExprContext ctx) {
        debug(5, "enter logExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
    }

    public void exitLogExpr(RuleCodeParser.LogExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        // With no operator or no further operand, the expression is just its first operand, so the
        // copied type stands.
        if(ctx.e1 == null || ctx.o == null || ctx.e2 == null || ctx.e2.isEmpty())
            return;

        debug(5, "logExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // Once an operator applies, the result is numeric whatever the operand types are.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;

        int dataType = 0;
        String text = "";

        // get the types of the following arguments
        for (RuleCodeParser.ComExprContext expr : ctx.e2) {
            // Every further operand is compared with the first operand's type, not with the
            // operand before it.
            dataType = expr.dataType;
            text = expr.getText();
            debug(5, "logExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // verify all are numeric
            complainWhenNotNumeric(super.atomicLineNumber, ctx.e1.dataType, dataType, "logical expression");
        }
    }

    public void enterComExpr(RuleCodeParser.ComExprContext ctx) {
        debug(5, "enterComExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) + " text=" + ctx.e1.getText());
    }

    public void exitComExpr(RuleCodeParser.ComExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        // A lone incExpr keeps its own type, so a bare string field passes through as a string.
        if(ctx.e1 == null || ctx.e2 == null || ctx.e2.isEmpty())
            return;

        debug(5, "comExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // A comparison yields numeric even when both sides are strings.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;

        int dataType = 0;
        String text = null;

        // get the types of the following arguments
        for (RuleCodeParser.IncExprContext expCtx : ctx.e2) {
            // Reads the type of the incExpr's first operand, not the incExpr itself, because
            // exitIncExpr makes its own result numeric when it has an IN list.
            dataType = expCtx.e1.dataType;
            text = expCtx.e1.getText();
            debug(5, "comExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // verify all are the same
            complainWhenNotMatch(super.atomicLineNumber, ctx.e1.dataType, dataType, "comparison");
        }
    }

    public void exitIncExpr(RuleCodeParser.IncExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        if(ctx.e1 == null || ctx.o == null || ctx.k1 == null)
            return;

        debug(5, "comExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());

        // Replaces the inherited inArgs field on each call, holding the k1 tokens followed by the
        // k2 tokens.
        inArgs = new ArrayList<Token>(); // assume arg list can have length greater than zero to large #
        if (ctx.k1 != null)
            inArgs.addAll(ctx.k1);
        if (ctx.k2 != null)
            inArgs.addAll(ctx.k2);

        // Stays -1 if the argument lists are empty, and that -1 is what gets compared with the
        // left operand.
        int firstArgDataType = -1;
        String firstArgText = null;
        Token tok;
        for (int i = 0; i < inArgs.size(); i++) {
            // Tokens carry no dataType, so the type is derived from the lexer token type.
            tok = (Token) inArgs.get(i); // dataType not set for token, so...
            int argType = tok.getType();
            int argDataType = Symbol.DATATYPE_NUMERIC;

            // token types of the literal arguments
            if (argType == 87) {
                // Strips the first character and the last three before validating. For example,
                // text of length 12 yields characters 1 through 8.
                argDataType = verifyDateTime(tok.getText().substring(1, tok.getText().length() - 3), tok.getLine(), tok.getText(), tok);
            } else if (argType == 86) {
                // Strips the first character and the last two; the date and time branches below do
                // the same.
                argDataType = verifyHex(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok.getText());
            } else if (argType == 84) {
                argDataType = verifyDate(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok.getText(), tok);
            } else if (argType == 85) {
                argDataType = verifyTime(tok.getText().substring(1, tok.getText().length() - 2), tok.getLine(), tok.getText(), tok);
            } else if (argType == 81) { // numeric def
                // Numeric and character literals are registered as constants, and their type is
                // read back from the returned symbol.
                argDataType = registerSymbol(Symbol.SYMTYPE_CONSTANT, tok.getText(), tok.getLine(), Symbol.DATATYPE_NUMERIC, null, null, "NUMERIC").getDataType();
            } else if (argType == 83) { // char def
                argDataType = registerSymbol(Symbol.SYMTYPE_CONSTANT, tok.getText(), tok.getLine(), Symbol.DATATYPE_STRING, null, null, "CHARACTER").getDataType();
            } else {
                // An unrecognised token is reported with code 62, and argDataType keeps its
                // numeric default.
                emitMessage(tok.getLine(), "unrecognized argument for IN clause " + tok.getText() +" "+ tok, 62);
            }

            // The first argument sets the reference type. For example, in the list 5, 'A', 7 only
            // 'A' triggers message 63.
            if (i == 0) {
                firstArgDataType = argDataType;
                firstArgText = tok.getText();
            }
            else {
                if (firstArgDataType != argDataType) {
                    emitMessage(tok.getLine(), firstArgText + " in the IN clause is " + Symbol.getDataTypeLabel(firstArgDataType) +
                            " value but " + tok.getText() + " is " + Symbol.getDataTypeLabel(argDataType) + " value (data types must match)", 63);
                }
            }
        }
        // Only the first argument's type is compared with the left operand, since later arguments
        // were already checked against it.
        complainWhenNotMatch(super.atomicLineNumber, ctx.e1.dataType, firstArgDataType, "IN clause comparison");
        // An IN test yields numeric, overriding the type copied from e1.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;
        debug(5, "inExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) + " text=" + ctx.e1.getText());
        debug(5, "inExpr: " + Symbol.getDataTypeName(firstArgDataType) + " text=" + inArgs);
    }

    public void exitCatExpr(RuleCodeParser.CatExprContext ctx) {
        // The type is copied before the e2 check, so a lone pluExpr passes its own type through.
        ctx.dataType = ctx.e1.dataType;
        debug(5, "catExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
        if(ctx.e2 == null || ctx.e2.isEmpty())
            return;

        // Concatenation always yields a string, and each operand is checked by the string
        // complaint helper.
        ctx.dataType = Symbol.DATATYPE_STRING;

        int dataType = 0;
        String text = "";

        // get the types of the following arguments
        for (RuleCodeParser.PluExprContext expr : ctx.e2) {
            dataType = expr.e1.dataType;
            text = expr.e1.getText();
            debug(5, "catExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // verify all are the same
            complainWhenNotString(super.atomicLineNumber, ctx.e1.dataType, dataType, "concatenation");
        }
    }

    public void exitPluExpr(RuleCodeParser.PluExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        debug(5, "pluExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
        if(ctx.e2 == null || ctx.e2.isEmpty())
            return;

        // Addition and subtraction yield numeric, and each further operand is checked by the
        // numeric helper.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;

        int dataType = 0;
        String text = "";

        // get the types of the following arguments
        for (RuleCodeParser.MulExprContext expr : ctx.e2) {
            dataType = expr.e1.dataType;
            text = expr.e1.getText();
            debug(5, "pluExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // verify all are the same
            complainWhenNotNumeric(super.atomicLineNumber, ctx.e1.dataType, dataType, "subtraction/addition");
        }
    }

    public void exitMulExpr(RuleCodeParser.MulExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        debug(5, "mulExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e1.getText());
        if(ctx.e2 == null || ctx.e2.isEmpty())
            return;

        // Multiplication and division follow the same numeric rule as addition.
        ctx.dataType = Symbol.DATATYPE_NUMERIC;

        int dataType = 0;
        String text = "";

        // get the types of the following arguments
        for (RuleCodeParser.UnaExprContext expr : ctx.e2) {
            dataType = expr.e1.dataType;
            text = expr.e1.getText();
            debug(5, "mulExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

            // verify all are the same
            complainWhenNotNumeric(super.atomicLineNumber, ctx.e1.dataType, dataType, "multiplication/division");
        }
    }

    public void exitUnaExpr(RuleCodeParser.UnaExprContext ctx) {
        // With neither child set, dataType is left untouched.
        if(ctx.e1 == null && ctx.e2 == null)
            return;

        int dataType = 0;
        String text = null;
        // When e1 is present its type and text are used first; e2 is used only when it stands
        // alone.
        if(ctx.e1 != null) {
            ctx.dataType = ctx.e1.dataType;
            text = ctx.e1.getText();
            dataType = ctx.e1.dataType;
        } else {
            ctx.dataType = ctx.e2.dataType;
            text = ctx.e2.getText();
            dataType = ctx.e2.dataType;
        }

        debug(5, "unaExpr: " + Symbol.getDataTypeName(dataType) + " text=" + text);

        if (ctx.e2 != null && ctx.e1 != null) {
            // e1 is the operator and e2 is the operand
            ctx.dataType = Symbol.DATATYPE_NUMERIC;
            debug(5, "unaExpr: " + Symbol.getDataTypeName(ctx.dataType) + " text=" + ctx.e2.getText());
            // The operand is checked against a fixed numeric type rather than against another
            // operand.
            complainWhenNotNumeric(super.atomicLineNumber, ctx.e2.dataType, Symbol.DATATYPE_NUMERIC, "unary minus/plus/not operator");
        }
    }

    public void exitPowExpr(RuleCodeParser.PowExprContext ctx) {
        ctx.dataType = ctx.e1.dataType;
        debug(5, "powExpr: " + Symbol.getDataTypeName(ctx.e1.dataType) + " text=" + ctx.e1.getText());
        // e is the optional exponent; without it the base's type passes through.
        if (ctx.e != null ) {
            ctx.dataType = Symbol.DATATYPE_NUMERIC;
            debug(5, "powExpr: " + Symbol.getDataTypeName(ctx.e.dataType) + " text=" + ctx.e.getText());
            complainWhenNotNumeric(super.atomicLineNumber, ctx.e1.dataType, ctx.e.dataType, "exponentiation");
        }
    }

}
