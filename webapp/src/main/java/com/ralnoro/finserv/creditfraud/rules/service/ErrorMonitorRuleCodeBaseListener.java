/*
 * Wraps the rule-code tree walk of RuleCodeSyntaxStatementListener so that a failure while the
 * superclass handles a parse-tree node becomes an IllegalArgumentException naming the rule and
 * quoting that node's text. Each override except enterInvalidAssign forwards to the superclass
 * method of the same name inside a try block. Its catch first writes one error line through the
 * per-instance Log, then throws, keeping the original exception as the cause. The class keeps no
 * state beyond that Log. The rule identifier is read from the baseRuleId member of a supertype at
 * the moment of failure. An ANTLR ParseTreeWalker calls these hooks one at a time, so the first
 * failing callback ends the whole walk and only that failure is reported.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.rules.RuleCodeListener;
import com.ralnoro.finserv.common.rules.RuleCodeParser.*;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*

Error Monitoring layer: every listener callback is delegated to the superclass; any exception
is logged with the node class and text, then rethrown as an IllegalArgumentException carrying
baseRuleId and the text of the offending node.

*/
public class ErrorMonitorRuleCodeBaseListener extends RuleCodeSyntaxStatementListener implements RuleCodeListener {

    /**
     * Final and per instance, assigned once in the constructor. Every catch block below writes
     * through it before throwing, so the failure is recorded even if a caller later catches and
     * discards the IllegalArgumentException.
     */
    final private Log log;

    /**
     * Sets only the logger and leaves baseRuleId alone. Messages therefore begin with whatever
     * value that member holds when a failure happens; Java string concatenation renders a null
     * value as the text null, giving for example null(x=1;).
     */
    public ErrorMonitorRuleCodeBaseListener(){
        // getClass() returns the runtime class, so an instance of a subclass logs under the
        // subclass's fully qualified name. A plain instance logs under
        // com.ralnoro.finserv.creditfraud.rules.service.ErrorMonitorRuleCodeBaseListener.
        log = LogFactory.getLog(this.getClass().getName());
    }

    /**
     * ParseTreeWalker calls this generic hook before the rule-specific enter method of the same
     * node. When it throws, that specific enter method, the node's children and every later node
     * are never visited.
     */
    public void enterEveryRule(ParserRuleContext ctx) {
        try {
            super.enterEveryRule(ctx);
        } catch(Exception e) {
            // Only Exception is caught, so an Error such as StackOverflowError passes through here
            // unlogged and unwrapped. Class.toString() puts the word class in front, and ctx is
            // the concrete context type. The line therefore reads like class
            // com.ralnoro.finserv.common.rules.RuleCodeParser$ExpressionContext:a+b rather than
            // naming ParserRuleContext.
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            // getText joins the text of every token under the node with nothing between them.
            // Tokens that are not in the tree, such as skipped or hidden-channel ones, do not
            // appear. Example: with baseRuleId R7 and source x = 1 ; the message is R7(x=1;), and
            // e is kept as the cause.
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The walker calls this after the rule-specific exit method of the same node, so it is the
     * last callback for a node. It runs only once all the node's children have been walked without
     * error.
     */
    public void exitEveryRule(ParserRuleContext ctx) {
        try {
            super.exitEveryRule(ctx);
        } catch(Exception e) {
            // The log line carries the context class but not baseRuleId, while the thrown message
            // carries baseRuleId but not the class. Reading both together identifies the rule and
            // the node type.
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            // An IllegalArgumentException raised by the superclass is wrapped again rather than
            // passed through. Code that inspects the failure must look at getCause to find the
            // superclass's own message.
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The walker calls this for error nodes that the parser placed in the tree while recovering
     * from a syntax error. Recovery lets parsing continue, so such nodes can be present in a tree
     * the parser returned normally.
     */
    @Override
    public void visitErrorNode(ErrorNode ctx) {
        try {
            super.visitErrorNode(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            // For an ErrorNode, getText is the text of its single token. The message therefore
            // points at one token rather than a whole rule.
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Called once for every token leaf, so it is the most frequently invoked hook here. A call
     * that succeeds costs only the try block, because the message strings are built only inside
     * the catch.
     */
    @Override
    public void visitTerminal(TerminalNode ctx) {
        try {
            super.visitTerminal(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            // The quoted text is one token. For example, with baseRuleId R7, a failure on a
            // semicolon leaf gives R7(;).
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * getText covers every token beneath this node, so a failure here puts the full text of its
     * subtree in both the log line and the message. getText is evaluated twice, and the string is
     * rebuilt each time.
     */
    public void enterRuleCode(RuleCodeContext ctx) {
        try {
            super.enterRuleCode(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Runs after every child of the node has been entered and exited, so a failure here comes from
     * superclass work done at the end of the node. A failure in a child would already have ended
     * the walk before this point.
     */
    public void exitRuleCode(RuleCodeContext ctx) {
        try {
            super.exitRuleCode(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Listener hooks are not nested on the call stack: the walker returns from this method before
     * visiting any child. This try block therefore never catches failures inside the statements;
     * each child's own override reports those with the child's text.
     */
    @Override
    public void enterStatements(StatementsContext ctx) {
        try {
            super.enterStatements(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The message for this method is identical to the one enterStatements produces for the same
     * node. Only the cause's stack trace, which shows which superclass method failed, tells the
     * two cases apart.
     */
    @Override
    public void exitStatements(StatementsContext ctx) {
        try {
            super.exitStatements(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * ctx is forwarded unchanged, so the superclass receives the same context object the walker
     * passed in. Nothing the superclass does on a normal return is altered by this wrapper.
     */
    @Override
    public void enterLocalSet(LocalSetContext ctx) {
        try {
            super.enterLocalSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * IllegalArgumentException is unchecked, which lets the catch rethrow from a listener method
     * whose signature declares no checked exceptions.
     */
    @Override
    public void exitLocalSet(LocalSetContext ctx) {
        try {
            super.exitLocalSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * A thrown exception unwinds out of the walker. The exit hooks of enclosing nodes, including
     * exitLocalArrSet for this same node, do not run after a failure here.
     */
    @Override
    public void enterLocalArrSet(LocalArrSetContext ctx) {
        try {
            super.enterLocalArrSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitLocalArrSet(LocalArrSetContext ctx) {
        try {
            super.exitLocalArrSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Only this node's text is quoted; the text of the enclosing statement is not added. Locating
     * the failure in a long rule therefore relies on the quoted fragment being distinctive.
     */
    @Override
    public void enterGlobalSet(GlobalSetContext ctx) {
        try {
            super.enterGlobalSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * baseRuleId is read when the catch runs, not when the listener was built. If it is reassigned
     * between walks, the message names the rule being walked at that time.
     */
    @Override
    public void exitGlobalSet(GlobalSetContext ctx) {
        try {
            super.exitGlobalSet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The log call comes before the throw on purpose. If the throw came first, a caller that
     * catches the IllegalArgumentException and carries on would leave no error line behind.
     */
    @Override
    public void enterArraySet(ArraySetContext ctx) {
        try {
            super.enterArraySet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitArraySet(ArraySetContext ctx) {
        try {
            super.exitArraySet(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    // Intentionally does not delegate to the superclass.
    @Override
    public void enterInvalidAssign(InvalidAssignContext ctx) {
    }

    /**
     * Unlike its empty enter counterpart, this exit forwards to the superclass. For an
     * invalid-assignment node the superclass sees the exit without having seen the matching enter,
     * so any superclass state that pairs the two must allow for that.
     */
    @Override
    public void exitInvalidAssign(InvalidAssignContext ctx) {
        try {
            super.exitInvalidAssign(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * By the time this runs, enterEveryRule has already succeeded for the same node. A failure
     * here is wrapped by this method alone, never twice by this class.
     */
    @Override
    public void enterDoEnd(DoEndContext ctx) {
        try {
            super.enterDoEnd(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDoEnd(DoEndContext ctx) {
        try {
            super.exitDoEnd(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Any RuntimeException from the superclass is caught here, including NullPointerException or
     * NumberFormatException. The thrown type is always IllegalArgumentException, so callers can
     * tell the original type only through getCause.
     */
    @Override
    public void enterDoOver(DoOverContext ctx) {
        try {
            super.enterDoOver(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDoOver(DoOverContext ctx) {
        try {
            super.exitDoOver(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Log.error receives e as its throwable argument, so the logger records e's stack trace. The
     * thrown wrapper carries the same trace as its cause, so a caller that also logs the wrapper
     * shows it twice.
     */
    @Override
    public void enterDoWhile(DoWhileContext ctx) {
        try {
            super.enterDoWhile(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDoWhile(DoWhileContext ctx) {
        try {
            super.exitDoWhile(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * String concatenation in the catch is evaluated only on failure, so a successful call builds
     * no message text.
     */
    @Override
    public void enterDoUntil(DoUntilContext ctx) {
        try {
            super.enterDoUntil(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDoUntil(DoUntilContext ctx) {
        try {
            super.exitDoUntil(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * A node with no children has empty getText, giving a message like R7() and a log line that
     * ends with the colon.
     */
    @Override
    public void enterDoLocal(DoLocalContext ctx) {
        try {
            super.enterDoLocal(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDoLocal(DoLocalContext ctx) {
        try {
            super.exitDoLocal(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Only the first failure in a walk is reported, because the exception stops the walker. A
     * second faulty node later in the same rule surfaces only after the first one no longer fails.
     */
    @Override
    public void enterBreak(BreakContext ctx) {
        try {
            super.enterBreak(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitBreak(BreakContext ctx) {
        try {
            super.exitBreak(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * When enter and exit of the same node both fail, only the enter failure is ever seen, because
     * the walk stops before the exit is reached.
     */
    @Override
    public void enterIfElse(IfElseContext ctx) {
        try {
            super.enterIfElse(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitIfElse(IfElseContext ctx) {
        try {
            super.exitIfElse(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Passing e to the constructor keeps the superclass failure's stack trace in the chain.
     * Without it, the thrown exception would point only at this wrapper.
     */
    @Override
    public void enterSelectStatement(SelectStatementContext ctx) {
        try {
            super.enterSelectStatement(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitSelectStatement(SelectStatementContext ctx) {
        try {
            super.exitSelectStatement(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The catch wraps only what super.enterActionDebugStatement throws. Failures in the node's
     * children are raised later by their own hooks, after this method has already returned.
     */
    @Override
    public void enterActionDebugStatement(ActionDebugStatementContext ctx) {
        try {
            super.enterActionDebugStatement(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitActionDebugStatement(ActionDebugStatementContext ctx) {
        try {
            super.exitActionDebugStatement(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * ctx.getText() is evaluated separately for the log line and for the message. Both show the
     * same text because the parse tree is not changed during the walk.
     */
    @Override
    public void enterPutLog(PutLogContext ctx) {
        try {
            super.enterPutLog(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitPutLog(PutLogContext ctx) {
        try {
            super.exitPutLog(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The log line's class part is the runtime class of ctx, here a DeclareArrayContext, so it
     * matches the method that failed.
     */
    @Override
    public void enterDeclareArray(DeclareArrayContext ctx) {
        try {
            super.enterDeclareArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDeclareArray(DeclareArrayContext ctx) {
        try {
            super.exitDeclareArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Enter and exit for the same node quote the same text, since getText depends only on the
     * tokens under the node and not on walk progress.
     */
    @Override
    public void enterShiftHistoryArray(ShiftHistoryArrayContext ctx) {
        try {
            super.enterShiftHistoryArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitShiftHistoryArray(ShiftHistoryArrayContext ctx) {
        try {
            super.exitShiftHistoryArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * When this throws, exitFormat for this node never runs. Any superclass state opened on enter
     * is left as it was when the walk stopped.
     */
    @Override
    public void enterFormat(FormatContext ctx) {
        try {
            super.enterFormat(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitFormat(FormatContext ctx) {
        try {
            super.exitFormat(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The wrapper adds no filtering or retry: a failure in the superclass always ends the walk
     * with exactly one IllegalArgumentException from this class.
     */
    @Override
    public void enterRuleWarn(RuleWarnContext ctx) {
        try {
            super.enterRuleWarn(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitRuleWarn(RuleWarnContext ctx) {
        try {
            super.exitRuleWarn(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterSic(SicContext ctx) {
        try {
            super.enterSic(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Runs after the rule-specific exit has been reached for every child of this node. A failure
     * here reflects superclass work on the completed subtree.
     */
    @Override
    public void exitSic(SicContext ctx) {
        try {
            super.exitSic(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterActionMacroParams(ActionMacroParamsContext ctx) {
        try {
            super.enterActionMacroParams(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitActionMacroParams(ActionMacroParamsContext ctx) {
        try {
            super.exitActionMacroParams(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Example: with baseRuleId R3 and a failing node whose tokens are a, ., len, the message is
     * R3(a.len). The tokens are joined without spaces even if the source had them.
     */
    @Override
    public void enterAttribLocalVar(AttribLocalVarContext ctx) {
        try {
            super.enterAttribLocalVar(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitAttribLocalVar(AttribLocalVarContext ctx) {
        try {
            super.exitAttribLocalVar(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterLengthLocalVar(LengthLocalVarContext ctx) {
        try {
            super.enterLengthLocalVar(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitLengthLocalVar(LengthLocalVarContext ctx) {
        try {
            super.exitLengthLocalVar(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The context's class in the log line comes from getClass(), which includes the enclosing
     * parser class name joined with a dollar sign, since the contexts are nested classes imported
     * from RuleCodeParser.
     */
    @Override
    public void enterArray(ArrayContext ctx) {
        try {
            super.enterArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitArray(ArrayContext ctx) {
        try {
            super.exitArray(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterSemiColon(SemiColonContext ctx) {
        try {
            super.enterSemiColon(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitSemiColon(SemiColonContext ctx) {
        try {
            super.exitSemiColon(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * For a large expression the whole expression text is quoted, with no length limit, so long
     * rules produce long log lines and messages.
     */
    @Override
    public void enterExpression(ExpressionContext ctx) {
        try {
            super.enterExpression(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitExpression(ExpressionContext ctx) {
        try {
            super.exitExpression(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterLogExpr(LogExprContext ctx) {
        try {
            super.enterLogExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitLogExpr(LogExprContext ctx) {
        try {
            super.exitLogExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * A failure in an operator node quotes only the operator's tokens, not its operands, because
     * the operands belong to sibling nodes.
     */
    @Override
    public void enterExpr_op(Expr_opContext ctx) {
        try {
            super.enterExpr_op(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitExpr_op(Expr_opContext ctx) {
        try {
            super.exitExpr_op(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterComExpr(ComExprContext ctx) {
        try {
            super.enterComExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitComExpr(ComExprContext ctx) {
        try {
            super.exitComExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterIncExpr(IncExprContext ctx) {
        try {
            super.enterIncExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitIncExpr(IncExprContext ctx) {
        try {
            super.exitIncExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Each binary-expression hook quotes the complete expression, operands included. The innermost
     * failing node is still the one reported, since hooks are not nested on the stack.
     */
    @Override
    public void enterCatExpr(CatExprContext ctx) {
        try {
            super.enterCatExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitCatExpr(CatExprContext ctx) {
        try {
            super.exitCatExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterPluExpr(PluExprContext ctx) {
        try {
            super.enterPluExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitPluExpr(PluExprContext ctx) {
        try {
            super.exitPluExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterMulExpr(MulExprContext ctx) {
        try {
            super.enterMulExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitMulExpr(MulExprContext ctx) {
        try {
            super.exitMulExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Only the matching superclass method is inside the try. enterEveryRule for this node has
     * already run under its own wrapper.
     */
    @Override
    public void enterUnaExpr(UnaExprContext ctx) {
        try {
            super.enterUnaExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitUnaExpr(UnaExprContext ctx) {
        try {
            super.exitUnaExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterPowExpr(PowExprContext ctx) {
        try {
            super.enterPowExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitPowExpr(PowExprContext ctx) {
        try {
            super.exitPowExpr(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The walker reaches this only after every enclosing node's enter hooks have succeeded, so a
     * failure here means all ancestors were entered without error.
     */
    @Override
    public void enterNumAtom(NumAtomContext ctx) {
        try {
            super.enterNumAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitNumAtom(NumAtomContext ctx) {
        try {
            super.exitNumAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterStrAtom(StrAtomContext ctx) {
        try {
            super.enterStrAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitStrAtom(StrAtomContext ctx) {
        try {
            super.exitStrAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterHexAtom(HexAtomContext ctx) {
        try {
            super.enterHexAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitHexAtom(HexAtomContext ctx) {
        try {
            super.exitHexAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * The quoted text is the raw token text of the node as it appears in the parse tree, not any
     * value the superclass may derive from it.
     */
    @Override
    public void enterDateAtom(DateAtomContext ctx) {
        try {
            super.enterDateAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDateAtom(DateAtomContext ctx) {
        try {
            super.exitDateAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterTimeAtom(TimeAtomContext ctx) {
        try {
            super.enterTimeAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitTimeAtom(TimeAtomContext ctx) {
        try {
            super.exitTimeAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterDateTimeAtom(DateTimeAtomContext ctx) {
        try {
            super.enterDateTimeAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitDateTimeAtom(DateTimeAtomContext ctx) {
        try {
            super.exitDateTimeAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * If the superclass throws from this enter, the walk stops before exitLocalVarAtom or any
     * ancestor's exit runs.
     */
    @Override
    public void enterLocalVarAtom(LocalVarAtomContext ctx) {
        try {
            super.enterLocalVarAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitLocalVarAtom(LocalVarAtomContext ctx) {
        try {
            super.exitLocalVarAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterListVarAtom(ListVarAtomContext ctx) {
        try {
            super.enterListVarAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitListVarAtom(ListVarAtomContext ctx) {
        try {
            super.exitListVarAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterIdentifierAtom(IdentifierAtomContext ctx) {
        try {
            super.enterIdentifierAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitIdentifierAtom(IdentifierAtomContext ctx) {
        try {
            super.exitIdentifierAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterUsrVarArrayAtom(UsrVarArrayAtomContext ctx) {
        try {
            super.enterUsrVarArrayAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitUsrVarArrayAtom(UsrVarArrayAtomContext ctx) {
        try {
            super.exitUsrVarArrayAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Because baseRuleId appears only in the message and not in the log line, matching a log entry
     * to a rule requires the thrown exception or its handler's own logging.
     */
    @Override
    public void enterHasRuleFiredAtom(HasRuleFiredAtomContext ctx) {
        try {
            super.enterHasRuleFiredAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitHasRuleFiredAtom(HasRuleFiredAtomContext ctx) {
        try {
            super.exitHasRuleFiredAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterAnyFireMacAtom(AnyFireMacAtomContext ctx) {
        try {
            super.enterAnyFireMacAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitAnyFireMacAtom(AnyFireMacAtomContext ctx) {
        try {
            super.exitAnyFireMacAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Exceptions thrown anywhere inside the superclass method, including code it calls, reach this
     * catch, so the quoted text names this node even when the fault lies in a helper.
     */
    @Override
    public void enterFunctionAtom(FunctionAtomContext ctx) {
        try {
            super.enterFunctionAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitFunctionAtom(FunctionAtomContext ctx) {
        try {
            super.exitFunctionAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterSumAtom(SumAtomContext ctx) {
        try {
            super.enterSumAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitSumAtom(SumAtomContext ctx) {
        try {
            super.exitSumAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterInputAtom(InputAtomContext ctx) {
        try {
            super.enterInputAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitInputAtom(InputAtomContext ctx) {
        try {
            super.exitInputAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterPutAtom(PutAtomContext ctx) {
        try {
            super.enterPutAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitPutAtom(PutAtomContext ctx) {
        try {
            super.exitPutAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Follows the same forward, log, then throw sequence as every other wrapper here. The ordering
     * matters because the log call must finish before the throw leaves the method.
     */
    @Override
    public void enterBoundsAtom(BoundsAtomContext ctx) {
        try {
            super.enterBoundsAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitBoundsAtom(BoundsAtomContext ctx) {
        try {
            super.exitBoundsAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterIndexArrayAtom(IndexArrayAtomContext ctx) {
        try {
            super.enterIndexArrayAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitIndexArrayAtom(IndexArrayAtomContext ctx) {
        try {
            super.exitIndexArrayAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void enterSumLocalsAtom(SumLocalsAtomContext ctx) {
        try {
            super.enterSumLocalsAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitSumLocalsAtom(SumLocalsAtomContext ctx) {
        try {
            super.exitSumLocalsAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * When getText and the log succeed, the thrown wrapper always has e as its cause, so the
     * original failure can still be read from getCause.
     */
    @Override
    public void enterLookupListAtom(LookupListAtomContext ctx) {
        try {
            super.enterLookupListAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitLookupListAtom(LookupListAtomContext ctx) {
        try {
            super.exitLookupListAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * Worked example: baseRuleId R9 and a failing node with tokens (, 1, ,, 2, ) give the message
     * R9((1,2)). The parentheses added by the message sit around the node's own parentheses.
     */
    @Override
    public void enterListValuesAtom(ListValuesAtomContext ctx) {
        try {
            super.enterListValuesAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    @Override
    public void exitListValuesAtom(ListValuesAtomContext ctx) {
        try {
            super.exitListValuesAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * For a grouping node the quoted text includes its brackets as they appear in the tree, so the
     * message shows exactly which group failed.
     */
    @Override
    public void enterGroupAtom(GroupAtomContext ctx) {
        try {
            super.enterGroupAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }

    /**
     * This is the last wrapper. As with the others, a failure here ends the walk for the current
     * rule and leaves one error line in the log.
     */
    @Override
    public void exitGroupAtom(GroupAtomContext ctx) {
        try {
            super.exitGroupAtom(ctx);
        } catch(Exception e) {
            log.error(ctx.getClass()+":"+ctx.getText(), e);
            throw new IllegalArgumentException(baseRuleId + "("+ ctx.getText() + ")", e);
        }
    }
}
