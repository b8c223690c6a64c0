/*
 * Type-checks the atoms of parsed rule code as a parse-tree listener. Enter handlers call
 * initAtom, which pushes a fresh argument-type list onto the inherited atomStack and records the
 * atom's start line and text. Exit handlers register the constants, variables, macros, functions
 * and lookup lists the atom uses, emit numbered messages for misuse, and set the atom's dataType.
 * Most exit handlers end with exitAtom, which pops that list. Types flow bottom-up: an exit
 * handler reads dataType already set on its child expression contexts, so children must be exited
 * before their parent, as a tree walk does.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.rules.RuleCodeParser;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.SasFormat;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state (atomStack, atomicLineNumber, the legal maps and sets, baseRuleId, workflow) and
 * the register, verify and emit helpers come from the parent listener; these handlers read and
 * write them in walk order.
 */
public class RuleCodeSyntaxAtomListener extends RuleCodeSyntaxAbstractListener {
	
	@Override 
	public void enterNumAtom(RuleCodeParser.NumAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitNumAtom(RuleCodeParser.NumAtomContext ctx) { 
		// The literal's own text is registered as a numeric constant; the symbol it returns
		// supplies the atom's type.
		Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT, ctx.getText(), atomicLineNumber, Symbol.DATATYPE_NUMERIC, null, null, "NUMERIC");
		// A lone "." is still registered as a numeric constant, but the atom's value is cleared to
		// null rather than kept as the text "." set in initAtom.
		if (ctx.getText().equals(".")) {
			ctx.value = null;
		}
		ctx.dataType = con.getDataType();
		exitAtom(ctx);
	}
	
	@Override 
	public void enterStrAtom(RuleCodeParser.StrAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitStrAtom(RuleCodeParser.StrAtomContext ctx) { 
		Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT, ctx.getText(), atomicLineNumber, Symbol.DATATYPE_STRING, null, null, "CHARACTER");
		ctx.dataType = con.getDataType();
		exitAtom(ctx);
	}
	
	@Override 
	public void enterHexAtom(RuleCodeParser.HexAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitHexAtom(RuleCodeParser.HexAtomContext ctx) { 
		// Reads ctx.value, which initAtom filled with the atom text, and drops the first character
		// and the last two; for the six-character text 'abc'x, substring(1, 4) passes "abc".
		ctx.dataType = verifyHex(ctx.value.substring(1, ctx.value.length() - 2), atomicLineNumber, ctx.value);
		exitAtom(ctx);
	}
	
	@Override 
	public void enterDateAtom(RuleCodeParser.DateAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitDateAtom(RuleCodeParser.DateAtomContext ctx) { 
		// Drops the opening quote and the two-character closing part, so the seven-character token
		// 'abcd'd passes "abcd"; the token is also passed so messages can point at it.
		ctx.dataType = verifyDate(ctx.DATE().getText().substring(1, ctx.DATE().getText().length() - 2), atomicLineNumber, ctx.value, ctx.DATE().getSymbol());
		exitAtom(ctx);
	}
	
	@Override 
	public void enterTimeAtom(RuleCodeParser.TimeAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitTimeAtom(RuleCodeParser.TimeAtomContext ctx) { 
		ctx.dataType = verifyTime(ctx.TIME().getText().substring(1, ctx.TIME().getText().length() - 2), atomicLineNumber, ctx.value, ctx.TIME().getSymbol());
		exitAtom(ctx);
	}
	
	@Override 
	public void enterDateTimeAtom(RuleCodeParser.DateTimeAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitDateTimeAtom(RuleCodeParser.DateTimeAtomContext ctx) { 
		// Drops one more trailing character than the date and time cases, to cover the two-letter
		// suffix: the seven-character token 'abc'dt passes "abc".
		ctx.dataType = verifyDateTime(ctx.DATETIME().getText().substring(1, ctx.DATETIME().getText().length() - 3), atomicLineNumber, ctx.value, ctx.DATETIME().getSymbol());
		exitAtom(ctx);
	}
	
	@Override 
	public void enterLocalVarAtom(RuleCodeParser.LocalVarAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitLocalVarAtom(RuleCodeParser.LocalVarAtomContext ctx) {
		// No legal-variable map is passed here, unlike the global and list variables below.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), atomicLineNumber, Symbol.DATATYPE_UNKNOWN, null, null);
		// A scalar reference to a name already marked as an array is reported with code 29; the
		// atom still takes the symbol's type.
		if (var.isArray()) {
			emitMessage(atomicLineNumber, 
				"rule local variable " + ctx.LOCAL_VARIABLE().getText() + " is used as both an array and a scalar variable", 
				29);			
		}
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}
	
	@Override 
	public void enterLocalArrVarAtom(RuleCodeParser.LocalArrVarAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitLocalArrVarAtom(RuleCodeParser.LocalArrVarAtomContext ctx) {
		// The line comes from the variable token itself rather than from atomicLineNumber.
		int line = ctx.LOCAL_VARIABLE().getSymbol().getLine();
		// The type passed is that of the subscript expression, which has already been typed
		// because child contexts exit first.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), line, ctx.expression().dataType, null, null);
		if (!var.isArray()) {
			emitMessage(line, 
				"local variable " + var.getName() + " has not been defined as an array", 
				39);			
		} else {
			// Each element of the array is registered against the legal-variable map with the same
			// type and line as the array reference.
			for (Symbol element : var.getArrayElements()) {
				registerSymbol(element.getSymbolType(), element.getName(), line, ctx.expression().dataType, null, legalVariableMap);
			}
		}
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}

	@Override 
	public void enterListVarAtom(RuleCodeParser.ListVarAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitListVarAtom(RuleCodeParser.ListVarAtomContext ctx) { 
		Symbol var = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE, ctx.LIST_VARIABLE().getText(), 
				ctx.LIST_VARIABLE().getSymbol().getLine(), Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}
	
	@Override 
	public void enterIdentifierAtom(RuleCodeParser.IdentifierAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitIdentifierAtom(RuleCodeParser.IdentifierAtomContext ctx) { 
		Symbol var = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, ctx.IDENTIFIER().getText(), 
				ctx.IDENTIFIER().getSymbol().getLine(), Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}

	@Override 
	public void enterUsrVarArrayAtom(RuleCodeParser.UsrVarArrayAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitUsrVarArrayAtom(RuleCodeParser.UsrVarArrayAtomContext ctx) {
		int line = ctx.LOCAL_VARIABLE().getSymbol().getLine();
		// Same registration as the local-array atom, but the message names %GET and %DeclareArray.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), line, ctx.expression().dataType, null, null);
		if (!var.isArray()) {
			emitMessage(line, 
				"local variable " + var.getName() + " in %GET macro has not been declared as an array using %DeclareArray()",
				39);			
		} else {
			for (Symbol element : var.getArrayElements()) {
				registerSymbol(element.getSymbolType(), element.getName(), line, ctx.expression().dataType, null, legalVariableMap);
			}
		}
		// Maps the variable's type to a macro return type: numeric gives RETURNS_NUM, string gives
		// RETURNS_STR, and anything else, including unknown, gives RETURNS_UNK.
		int returnType = 
				(var.getDataType() == Symbol.DATATYPE_NUMERIC) ? Signature.SIGTYPE_RETURNS_NUM : 
				(var.getDataType() == Symbol.DATATYPE_STRING) ? Signature.SIGTYPE_RETURNS_STR : 
					Signature.SIGTYPE_RETURNS_UNK;
		registerSignature(returnType, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
		// The subscript expression must be numeric; its type and text are passed for the message.
		complainWhenNotNumeric(line, ctx.expression().dataType, ctx.expression().getText());
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}

	@Override 
	public void enterHasRuleFiredAtom(RuleCodeParser.HasRuleFiredAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitHasRuleFiredAtom(RuleCodeParser.HasRuleFiredAtomContext ctx) {
		// Nothing is registered or typed when the rule ID token is absent.
		if (ctx.RULE_ID() == null) {
			return;
		}
		// Normalises the rule ID by removing a leading '#', any run of lowercase a, v or q, and
		// leading zeros, then restoring '#': "#a0042" becomes "#42". Uppercase letters are not
		// removed.
		String rid = "#" + ctx.RULE_ID().getText().replaceAll("^#(a|v|q)*0*", "");
		
		// The normalised ID is matched against the rule IDs allowed for this workflow.
		if (!legalFireCheckRuleSet.contains(rid)) {
			// A null or -1 baseRuleId is treated as an unsaved rule, so only warning 100 is
			// raised; otherwise the unknown ID is error 30, and the message lists the allowed set.
			if ((baseRuleId == null) || (baseRuleId.intValue() == -1)) {
				emitMessage(ctx.m.getLine(),
					"WARNING Until the new rule is saved, the validity of rule " + rid
					+ " in %HasRuleFired(" + rid + ") cannot be verified",
					100);			
			} else {
				emitMessage(ctx.m.getLine(),
					rid + " is not a legal rule ID for %HasRuleFired in " + workflow
					+ ". Legal rules are: " + legalFireCheckRuleSet,
					30);			
			}
		} else {
			// Only IDs that pass the check are collected as referenced rules.
			fireCheckRuleSet.add(rid);		
		}
		
		// The macro is registered as numeric and the atom typed numeric whether or not the rule ID
		// was accepted.
		registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
		ctx.dataType = Symbol.DATATYPE_NUMERIC;

		debug(5, "HasRuleFired: " + rid);
		exitAtom(ctx);
	}

	@Override 
	public void enterAnyFireMacAtom(RuleCodeParser.AnyFireMacAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitAnyFireMacAtom(RuleCodeParser.AnyFireMacAtomContext ctx) {
		// Takes no rule argument, so there is nothing to check; it is simply a numeric macro.
		registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
		ctx.dataType = Symbol.DATATYPE_NUMERIC;

		debug(5, "HasAnyRuleFired");
		exitAtom(ctx);
	}

	@Override 
	public void enterFunctionAtom(RuleCodeParser.FunctionAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitFunctionAtom(RuleCodeParser.FunctionAtomContext ctx) {
		if (ctx.RIGHT_PARENTHESIS() == null) {
			// Incomplete call (grammar error): only clean up.
			exitAtom(ctx);
			return;
		}
		
		// Use the line of the right parenthesis for this atom.
		atomicLineNumber = ctx.RIGHT_PARENTHESIS().getSymbol().getLine();
		
		Signature funcDef;
		if (ctx.ARRAY_ELEMENTS() != null) {
			// The array token carries a two-character prefix that substring(2) strips, so "&&arr"
			// registers the local variable "arr" as numeric.
			Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.ARRAY_ELEMENTS().getText().substring(2), ctx.ARRAY_ELEMENTS().getSymbol().getLine(),
					Symbol.DATATYPE_NUMERIC, null, null);
			if (!var.isArray()) {
				emitMessage(ctx.ARRAY_ELEMENTS().getSymbol().getLine(), "local variable &&" + var.getName() + " has not been declared as an array using %DeclareArray()", 34);
			} else {
				// Function names are upper-cased before the lookup, so the array form is allowed
				// only for functions listed in STAT_FUNCTIONS, compared without regard to case.
				if (!STAT_FUNCTIONS.contains(ctx.f.getText().toUpperCase())) {
					emitMessage(ctx.f.getLine(), "array reference " + var.getName() + " is not a legal argument for function " + ctx.f.getText().toUpperCase(), 36);
				}
				// Array elements are registered as numeric, matching the numeric return of the
				// statistics functions.
				for (Symbol element : var.getArrayElements()) {
					registerSymbol(element.getSymbolType(), element.getName(), ctx.ARRAY_ELEMENTS().getSymbol().getLine(), Symbol.DATATYPE_NUMERIC, null, legalVariableMap);
				}
			}
			// All array stats functions return a number.
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);
		} else {
			// work through the arguments and note their types.
			if ((ctx.expression() != null) && !ctx.expression().isEmpty()) {
				// Inner atoms push and pop their own lists, so at this point the top of atomStack
				// is this call's list; each argument's type is appended in source order.
				for (RuleCodeParser.ExpressionContext a : ctx.expression()) {
					atomStack.peek().add(a.dataType);
				}
			}
			
			// The return type is resolved from the registered signature and the argument types.
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_UNK, ctx.f.getText(), ctx.f.getLine(), atomStack.peek(), legalFunctionMap);
		}

		// The atom takes the signature's return type.
		ctx.dataType = funcDef.getReturnType();

		debug(5, "Function: " + funcDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterSumAtom(RuleCodeParser.SumAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitSumAtom(RuleCodeParser.SumAtomContext ctx) {
		// Follows the same steps as exitFunctionAtom, except that there is no incomplete-call
		// check and atomicLineNumber keeps the start line set in initAtom.
		Signature funcDef;
		// Array form: a prefixed array reference is checked against STAT_FUNCTIONS and its
		// elements are registered as numeric.
		if (ctx.ARRAY_ELEMENTS() != null) {
			Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.ARRAY_ELEMENTS().getText().substring(2), ctx.ARRAY_ELEMENTS().getSymbol().getLine(),
					Symbol.DATATYPE_NUMERIC, null, null);
			if (!var.isArray()) {
				emitMessage(ctx.ARRAY_ELEMENTS().getSymbol().getLine(), "local variable &&" + var.getName() + " has not been declared as an array using %DeclareArray()", 34);
			} else {
				if (!STAT_FUNCTIONS.contains(ctx.f.getText().toUpperCase())) {
					emitMessage(ctx.f.getLine(), "array reference " + var.getName() + " is not a legal argument for function " + ctx.f.getText().toUpperCase(), 36);
				}
				for (Symbol element : var.getArrayElements()) {
					registerSymbol(element.getSymbolType(), element.getName(), ctx.ARRAY_ELEMENTS().getSymbol().getLine(), Symbol.DATATYPE_NUMERIC, null, legalVariableMap);
				}
			}
			// All array stats functions return a number.
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);
		} else {
			// work through the arguments and note their types.
			if ((ctx.expression() != null) && !ctx.expression().isEmpty()) {
				// Plain form: argument types are collected on this atom's list and passed to the
				// signature lookup.
				for (RuleCodeParser.ExpressionContext a : ctx.expression()) {
					atomStack.peek().add(a.dataType);
				}
			}
			
			// The return type is resolved from the registered signature and the argument types.
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_UNK, ctx.f.getText(), ctx.f.getLine(), atomStack.peek(), legalFunctionMap);
		}

		// The atom takes the signature's return type.
		ctx.dataType = funcDef.getReturnType();

		debug(5, "Function: " + funcDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterBoundsAtom(RuleCodeParser.BoundsAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitBoundsAtom(RuleCodeParser.BoundsAtomContext ctx) {
		// Only the array's declaration is checked here; unlike the indexed forms, its elements are
		// not registered.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), 
				Symbol.DATATYPE_UNKNOWN, null, null);
		// An undeclared array gets code 35, but the atom is still typed numeric.
		if (!var.isArray()) {
			emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), "local variable " + var.getName() + " has not been declared as an array using %DeclareArray()", 35);
		}
		
		// Bounds functions return a number.
		Signature funcDef = registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);

		// The atom takes the signature's return type.
		ctx.dataType = funcDef.getReturnType();

		debug(5, "Input: " + funcDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterInputAtom(RuleCodeParser.InputAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitInputAtom(RuleCodeParser.InputAtomContext ctx) {
		Signature funcDef;
		
		// Assume a numeric return value unless the informat starts with "ctx."
		if ((ctx.sf!= null) && (ctx.sf.getText() != null) && ctx.sf.getText().startsWith("ctx.")) {
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_STR, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);
		} else {
			funcDef = registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);
		}
		
		// A non-string argument produces conversion message 65, so "x" of numeric type is reported
		// as converting numeric to string.
		if ((ctx.e != null) && ctx.e.dataType != Symbol.DATATYPE_STRING) {		
			emitMessage(ctx.f.getLine(), "converting " + Symbol.getDataTypeLabel(ctx.e.dataType) + " value to " + 
					Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING) + " value for " +
					ctx.f.getText(), 65);
		}
		
		// SasFormat returns null when the informat name is acceptable; otherwise its text becomes
		// message 104.
		String msg = SasFormat.getErrorMessage("Informat", ctx.sf.getText());
		if (msg != null) {
			emitMessage(ctx.sf.getLine(), msg, 104);
		}
		
		// The atom takes the signature's return type.
		ctx.dataType = funcDef.getReturnType();

		debug(5, "Input: " + funcDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterPutAtom(RuleCodeParser.PutAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitPutAtom(RuleCodeParser.PutAtomContext ctx) {
		// Put always yields a string; only the expected argument type varies with the format.
		Signature funcDef = registerSignature(Signature.SIGTYPE_RETURNS_STR, ctx.f.getText(), ctx.f.getLine(), null, legalFunctionMap);
		
		// A format beginning with "ctx." expects a string argument, and any other format expects a
		// numeric one; a mismatch in either case is message 70.
		if ((ctx.sf.getText() != null) && ctx.sf.getText().startsWith("ctx.")) {
			if (ctx.e.dataType != Symbol.DATATYPE_STRING) {
				emitMessage(ctx.f.getLine(), "converting " + Symbol.getDataTypeLabel(ctx.e.dataType) + " value to " + 
					Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING) + " value for " +
					ctx.f.getText(), 70);
			}
		} else if ((ctx.sf.getText() != null) && !ctx.sf.getText().startsWith("ctx.")) {
			if (ctx.e.dataType != Symbol.DATATYPE_NUMERIC) {
				emitMessage(ctx.f.getLine(), "converting " + Symbol.getDataTypeLabel(ctx.e.dataType) + " value to " + 
					Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC) + " value for " +
					ctx.f.getText(), 70);
			}					
		}
		
		// The format name is checked the same way as informats, reported under code 105.
		String msg = SasFormat.getErrorMessage("Format", ctx.sf.getText());
		if (msg != null) {
			emitMessage(ctx.sf.getLine(), msg, 105);
		}
		
		// The atom takes the signature's return type.
		ctx.dataType = funcDef.getReturnType();

		debug(5, "Input: " + funcDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterIndexArrayAtom(RuleCodeParser.IndexArrayAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitIndexArrayAtom(RuleCodeParser.IndexArrayAtomContext ctx) {
		// The array is registered with the index expression's type, and its elements are
		// registered in the same way as the other indexed forms.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), 
				ctx.expression().dataType, null, null);
		if (!var.isArray()) {
			emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), "local variable " + var.getName() + " has not been declared as an array using %DeclareArray()", 35);
		} else {
			for (Symbol element : var.getArrayElements()) {
				registerSymbol(element.getSymbolType(), element.getName(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), ctx.expression().dataType, null, legalVariableMap);
			}
		}
		
		// Register the macro signature as numeric.
		registerSignature(Signature.SIGTYPE_RETURNS_NUM, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
		// The atom is numeric regardless of the array's element type.
		ctx.dataType = Symbol.DATATYPE_NUMERIC;
		exitAtom(ctx);
	}

	@Override 
	public void enterSumLocalsAtom(RuleCodeParser.SumLocalsAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitSumLocalsAtom(RuleCodeParser.SumLocalsAtomContext ctx) {
		// Arrays summed here are assumed numeric, so both the array and its elements are
		// registered as numeric.
		Symbol var = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), 
				Symbol.DATATYPE_NUMERIC, null, null);
		if (!var.isArray()) {
			emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), "local variable " + var.getName() + " in SUM function has not been declared as an array using %DeclareArray()", 81);
		} else {
			for (Symbol element : var.getArrayElements()) {
				registerSymbol(element.getSymbolType(), element.getName(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), Symbol.DATATYPE_NUMERIC, null, legalVariableMap);
			}
		}
		
		// Register the SUM signature as numeric.
		int returnType = Signature.SIGTYPE_RETURNS_NUM;
		
		// The summing macro is registered in the function map, not the macro map, and the atom
		// takes the array's own type rather than the signature's.
		registerSignature(returnType, ctx.m.getText(), ctx.m.getLine(), null, legalFunctionMap);
		ctx.dataType = var.getDataType();
		exitAtom(ctx);
	}

	@Override 
	public void enterLookupListAtom(RuleCodeParser.LookupListAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitLookupListAtom(RuleCodeParser.LookupListAtomContext ctx) {
		Signature listDef = null;
		
		// work through the arguments and note their types.
		if ((ctx.expression() != null) && !ctx.expression().isEmpty()) {
			// Argument types are collected first so the list signature can be matched against
			// them.
			for (RuleCodeParser.ExpressionContext a : ctx.expression()) {
				atomStack.peek().add(a.dataType);
			}
		}
		
		// A list is registered only when its name is present, under '@' plus the name, at the line
		// of the closing parenthesis; the upper-cased name is recorded as encountered.
		if (ctx.IDENTIFIER() != null) {
			listDef = registerSignature(Signature.SIGTYPE_LOOKUP_UNK, '@' + ctx.IDENTIFIER().getText(), ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), atomStack.peek(), legalLookupListMap);
			lookupListsEncountered.add(ctx.IDENTIFIER().getText().toUpperCase());
		}
		
		if (listDef != null) {
			// Macro names containing "lookup" in any case return the list's own type; other list
			// macros return a number.
			boolean isLookup = ctx.m.getText().toLowerCase().contains("lookup");
			
			int macroSigType = isLookup ? Signature.SIGTYPE_RETURNS_UNK : Signature.SIGTYPE_RETURNS_NUM;
			Signature mac = registerSignature(macroSigType, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
			// The type is set explicitly after registration as well as being passed to it.
			mac.setType(macroSigType);
			List<LookupListColumn> columns = listDef.getColumnList();
			for (LookupListColumn col : columns) {
				if (col.isData()) {
					String columnName = col.getName();
					// Column names are cut to 28 characters before the "&listvalue." prefix is
					// added, so a 30-character column keeps only its first 28.
					int len = Math.min(columnName.length(), 28);
					columnName = columnName.substring(0, len);
					Symbol var = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, "&listvalue." + columnName, atomicLineNumber, 
							Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
					// Each data column becomes a global variable whose update count is raised, so
					// it counts as assigned by this call.
					var.incrementUpdateCount();
				}	
			}
	
			if (isLookup) {
				ctx.dataType = listDef.getReturnType();
			} else {
				ctx.dataType = Symbol.DATATYPE_NUMERIC;
			}
		} else {
			// Without a list definition the result is numeric.
			ctx.dataType = Symbol.DATATYPE_NUMERIC;
		}
		debug(5, "LookList: " + listDef);
		exitAtom(ctx);
	}

	@Override 
	public void enterListValuesAtom(RuleCodeParser.ListValuesAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitListValuesAtom(RuleCodeParser.ListValuesAtomContext ctx) {
		// work through the arguments and note their types.
		if ((ctx.expression() != null) && !ctx.expression().isEmpty()) {
			for (RuleCodeParser.ExpressionContext a : ctx.expression()) {
				atomStack.peek().add(a.dataType);
			}
		}
		// Unlike the lookup-list atom, the list name is read without a null check.
		Signature listDef = registerSignature(Signature.SIGTYPE_LOOKUP_UNK, '@' + ctx.IDENTIFIER().getText(), ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), atomStack.peek(), legalLookupListMap);
		lookupListsEncountered.add(ctx.IDENTIFIER().getText().toUpperCase());
	
		int macroSigType = Signature.SIGTYPE_RETURNS_NUM;
		// The macro is registered under the fixed name "%listvalues" at atomicLineNumber, not
		// under the token text.
		Signature mac = registerSignature(macroSigType, "%listvalues", atomicLineNumber, null, legalMacroMap);
		mac.setType(macroSigType);		
		if (listDef != null) {
			List<LookupListColumn> colList = listDef.getColumnList();
			for (LookupListColumn col : colList) {
				if (col.isData()) {
					String columnName = col.getName();
					int len = Math.min(columnName.length(), 28);
					columnName = columnName.substring(0, len);
					Symbol var = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, "&listvalue." + columnName, atomicLineNumber, 
							Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
					var.incrementUpdateCount();
				}	
			}
	
			// Both branches give the atom the list type; the list definition only decides whether
			// column variables are registered.
			ctx.dataType = Symbol.DATATYPE_LIST;
		} else {
			ctx.dataType = Symbol.DATATYPE_LIST;
		}
		debug(5, "ListValues: " + listDef);
		exitAtom(ctx);
	}
	
	@Override 
	public void enterGroupAtom(RuleCodeParser.GroupAtomContext ctx) { initAtom(ctx); }
	@Override 
	public void exitGroupAtom(RuleCodeParser.GroupAtomContext ctx) {
		// A group always has one expression. The type returned by that expression is the type returned by the group.
		ctx.dataType = ctx.expression().dataType;
		
		// The group passes through its inner expression's type unchanged.
		debug(5, "(): " + Symbol.getDataTypeName(ctx.dataType) + " ()");
		exitAtom(ctx);
	}	

	
	/*
	 * Support Functions
	 */
	private void initAtom(RuleCodeParser.AtomContext ctx) {
		// Each atom gets its own list of argument types.
		atomStack.push(new ArrayList<>());
		// Records the start line used by handlers that report at atomicLineNumber;
		// exitFunctionAtom later replaces it.
		atomicLineNumber = ctx.start.getLine();
		// Stores the atom's raw text in value, which exitHexAtom reads and exitNumAtom may clear.
		ctx.value = ctx.getText();
	}

	private void exitAtom(RuleCodeParser.AtomContext ctx) {
		// Removes the argument-type list pushed by initAtom, so every handler that calls initAtom
		// must reach this call to keep the stack balanced.
		atomStack.pop();
	}

}
