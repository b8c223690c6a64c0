/*
 * Each test feeds rule text to the generated RuleCodeLexer and RuleCodeParser. A custom error
 * listener collects syntax errors into errors, and a tree walk adds one-line summaries of chosen
 * nodes to seen. Both lists are instance fields, and JUnit creates a new instance for every test,
 * so each test starts with them empty. Expected strings are lower case with no spaces, matching
 * what getText() returns for the lower-cased input.
 */
package com.ralnoro.finserv.common.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.Test;

/**
 * Parses rule code the way the rules studio's syntax check does (lower-cased text, listener walk
 * over the tree) and reports syntax errors with their line.
 */
public class RuleCodeParserTest {

    private final List<String> errors = new ArrayList<String>();
    private final List<String> seen = new ArrayList<String>();

    private void parse(String code) {
        // The whole input is lower-cased before lexing, so "&RULE.amt" and "&rule.amt" give the
        // same text in the expectations.
        RuleCodeLexer lexer = new RuleCodeLexer(CharStreams.fromString(code.toLowerCase()));
        RuleCodeParser parser = new RuleCodeParser(new CommonTokenStream(lexer));
        // Dropping the default listeners keeps errors off the console. The listener added instead
        // records each error as "line: message", with the line counted from 1.
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> r, Object sym, int line, int pos, String msg, RecognitionException e) {
                errors.add(line + ": " + msg);
            }
        });
        // parser.ruleCode() is evaluated as an argument, so the full tree is built and every
        // syntax error is recorded before the walk starts. Each exit method then records its node
        // as the walk leaves it.
        new ParseTreeWalker().walk(new RuleCodeBaseListener() {
            @Override
            public void exitLocalSet(RuleCodeParser.LocalSetContext ctx) {
                seen.add("set " + ctx.LOCAL_VARIABLE().getText() + " = " + ctx.expression().getText());
            }

            @Override
            public void exitIfElse(RuleCodeParser.IfElseContext ctx) {
                seen.add("if " + ctx.expression().getText());
            }

            @Override
            public void exitFunctionAtom(RuleCodeParser.FunctionAtomContext ctx) {
                // f is the function name, and the count of expression children is the argument
                // count, so substr(smh_tran_type, 1, 2) is recorded as "call substr/3".
                seen.add("call " + ctx.f.getText() + "/" + ctx.expression().size());
            }

            @Override
            public void exitActionMacroParams(RuleCodeParser.ActionMacroParamsContext ctx) {
                seen.add("action " + ctx.m.getText());
            }

            @Override
            public void exitIncExpr(RuleCodeParser.IncExprContext ctx) {
                // An IncExpr is recorded only when o matched. parsesRuleStatements expects "in
                // 1+1" for its in-list.
                if (ctx.o != null) {
                    seen.add("in " + ctx.k1.size() + "+" + ctx.k2.size());
                }
            }
        }, parser.ruleCode());
    }

    @Test
    public void parsesRuleStatements() {
        parse("/* high amount abroad */\n"
                + "&RULE.amt = RQO_TRAN_AMT * 1.1;\n"
                + "if &rule.amt > 1000 and SMH_ACCT_TYPE in ('CC', 'DC') then do;\n"
                + "   &rule.msg = 'big ' || put(&rule.amt, best.);\n"
                + "   %action_alert(substr(smh_tran_type, 1, 2), 'HIGH');\n"
                + "end;\n");
        // The collected errors serve as the failure message, so a failing run shows what the
        // parser rejected.
        assertEquals(errors.toString(), 0, errors.size());
        assertTrue(seen.toString(), seen.contains("set &rule.amt = rqo_tran_amt*1.1"));
        assertTrue(seen.toString(), seen.contains("in 1+1"));
        assertTrue(seen.toString(), seen.contains("call substr/3"));
        assertTrue(seen.toString(), seen.contains("action %action_alert"));
        assertTrue(seen.toString(), seen.contains("if &rule.amt>1000andsmh_acct_typein('cc','dc')"));
    }

    @Test
    public void reportsSyntaxErrorWithLine() {
        parse("&rule.a = 1;\n&rule.b = (2 + ;\n");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("2: "));
    }

    @Test
    public void numbersInListConstantsAsTheCheckerExpects() {
        // These token type numbers are assigned by the ANTLR tool from the grammar. A grammar
        // change that shifts them fails this test.
        assertEquals(83, RuleCodeParser.NUM);
        assertEquals(85, RuleCodeParser.STR);
        assertEquals(89, RuleCodeParser.DATETIME);
    }
}
