package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.rules.RuleCodeLexer;
import com.ralnoro.finserv.common.rules.RuleCodeParser;
import com.ralnoro.finserv.creditfraud.rules.service.ErrorMonitorRuleCodeBaseListener;
import com.ralnoro.finserv.creditfraud.rules.service.RuleCodeErrorListener;
import com.ralnoro.finserv.creditfraud.rules.service.RuleCodeErrorStrategy;

import java.util.Collection;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.Test;

/**
 * Rule code syntax check (job R2): rule code is lexed and parsed the way RuleSyntaxChecker does
 * (error listener and error strategy of the rules service); a bad rule is refused with its error.
 */
public class RuleCodeSyntaxTest {

	private Collection<String> check(String code) {
		RuleCodeLexer lexer = new RuleCodeLexer(new ANTLRInputStream(code.toLowerCase()));
		lexer.removeErrorListener(ConsoleErrorListener.INSTANCE);
		RuleCodeErrorListener errorListener = new RuleCodeErrorListener();
		lexer.addErrorListener(errorListener);
		RuleCodeParser parser = new RuleCodeParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		parser.setErrorHandler(new RuleCodeErrorStrategy());
		RuleCodeParser.RuleCodeContext tree = parser.ruleCode();
		new ParseTreeWalker().walk(new ErrorMonitorRuleCodeBaseListener(), tree);
		return errorListener.getMessages();
	}

	@Test
	public void goodRulePassesAndBadRuleIsRefusedWithItsError() {
		assertTrue(check("if amount > 100 then do; x = 1; end;").isEmpty());

		Collection<String> errors = check("if amount > then do; x = ; end;");
		assertFalse("a bad rule is refused", errors.isEmpty());
		assertTrue("the error names the line: " + errors, errors.iterator().next().toLowerCase().contains("line"));
	}
}
