/* Stand-in for the compute server's executor program of estimates and rule tests (RuleTestBuilder.getExecutorCode
   appends it to the generated rule code it submits). No compute server runs here (the workspace stand-in refuses
   every connection), so it holds no statements. */
