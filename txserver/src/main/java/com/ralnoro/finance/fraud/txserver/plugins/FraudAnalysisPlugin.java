package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndexType;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers FRAUD_IND. On prime it adds one FraudScope and one TransactionScope for each distinct
 * SMH_MULTI_ORG_NODE_KEY value.
 */
public class FraudAnalysisPlugin implements IPlugin {

	private static final Logger trace = LogManager.getLogger(FraudAnalysisPlugin.class);

	@Override
	public void onRegisterFields(LuceneIndexType type) {
		//#TODO if we decide to have this in the future it should be registered on the schema.
		type.registerFieldType(new SchemaField("FRAUD_IND", 12, String.class, false, true));
	}

	@Override
	public void onPrime(FacetIndexDAO dao, LuceneIndex idx) throws Exception {

		FraudScope fraudScope = new FraudScope();
		long size = dao.getDocumentCount(fraudScope.getQuery().toString());
		fraudScope.setSize((int) size);
		idx.add(fraudScope);

		List<TransactionScope> allScopes = new ArrayList<>();

		// Fetches at most 10000 distinct key values. Scope names sit one level below the root's
		// children.
		FieldValuesTreeNodeDto result = dao.getDistinctValuesAndCounts(TransactionScope.getKeyField(), 10000);
		if (result != null) {
			List<FieldValuesTreeNodeDto> children = result.getChildren();
			if (!children.isEmpty()) {
				for (FieldValuesTreeNodeDto scopeNode : children) {
					List<FieldValuesTreeNodeDto> scopes = scopeNode.getChildren();
					if (!scopes.isEmpty()) {
						for (FieldValuesTreeNodeDto scope : scopes) {
							String sname = scope.getName();
							int ssize = scope.getSize();
							TransactionScope scopeWin = new TransactionScope(sname);
							scopeWin.setSize(ssize);
							idx.add(scopeWin);
							allScopes.add(scopeWin);
						}
					}
				}
			}
		}
		
		// Building the tree adds children to the scope objects already placed in the index. The
		// returned root is only logged.
		Scope createScopeTree = createScopeTree(allScopes);
		if(createScopeTree != null){
			trace.info("Scope Tree:\n" + createScopeTree);
		}
	}
	
	/**
	 * <div class="arc-innerwrap">
	 * Returns a hierarchy tree of scope nodes based on the names of the scope.  
	 * </div></br>
	 * 
	 * @param sortedScopeList Collection of {@link TransactionScope} Objects
	 * @return {@link Scope} root node of the tree. 
	 */
	private Scope createScopeTree(List<TransactionScope> sortedScopeList) {
		Collections.sort(sortedScopeList, Comparator.comparing(Scope::getName));//Name order puts each scope right after its prefixes, it is the crucial part of this algorithm.
		Stack<Scope> stack = new Stack<>();
		for (Scope scope : sortedScopeList) {
			//#TODO Validate the integrity of the windowed scopes and the aggregations, so the assumptions are correct.
			if(stack.isEmpty()){
				stack.push(scope);
				continue;
			}
			
			// climb back up until the top of the stack is a shorter prefix of the current scope
			while(!stack.isEmpty() && (scope.getNameLength() <= stack.peek().getNameLength() || !scope.getName().startsWith(stack.peek().getName()))){
				stack.pop();
			}
			
			// A scope becomes the child of the nearest scope still on the stack, whose name is a
			// prefix of its own. With none left it starts a new root.
			if (!stack.isEmpty()) {
				stack.peek().addChild(scope);
			}
			stack.push(scope);
		}
		
		// The root is the bottom of the stack, the root of the last tree after sorting. It is null
		// only when the list is empty.
		Scope ret = stack.isEmpty() ? null : stack.get(0);
		return ret;
	}

	/**
	 * Demo input for the tree, including a duplicate "AABA" entry.
	 */
	public static void main(String[] args) {
		List<TransactionScope> index = new ArrayList<>();
		index.add(new TransactionScope("AA"));
		index.add(new TransactionScope("AABA"));
		index.add(new TransactionScope("AAAB"));
		index.add(new TransactionScope("AAAC"));
		index.add(new TransactionScope("AAAA"));
		index.add(new TransactionScope("AAA"));
		index.add(new TransactionScope("AAB"));
		index.add(new TransactionScope("AAAAA"));
		index.add(new TransactionScope("AAABA"));
		index.add(new TransactionScope("AABC"));
		index.add(new TransactionScope("AABA"));
		index.add(new TransactionScope("AABB"));
		
		FraudAnalysisPlugin me = new FraudAnalysisPlugin();
		Scope tree = me.createScopeTree(index);
		
		System.out.println(tree);
	}

}
