package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;
import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Primes the index with one fraud scope and one TransactionScope per scope value found under the
 * multi-org key field.
 */
public class FraudAnalysisPlugin implements IPlugin {

	private static final Logger trace = Logger.getLogger(FraudAnalysisPlugin.class);

	
	
	@Override
	public void onRegisterFields(LuceneIndexType type) {
		type.registerFieldType(new LuceneField( FraudScope.getKeyField(), Types.VARCHAR, String.class, false, true));
	}

	@Override
	public void onPrime(FacetIndexDAO dao, LuceneIndex idx) throws Exception {

		// The fraud scope's size is the count of documents matching its own query string, so the
		// FRAUD_IND term query decides what is counted.
		FraudScope fraudScope = new FraudScope();
		long size = dao.getDocumentCount(fraudScope.getQuery().toString());
		fraudScope.setSize((int) size);
		idx.add(fraudScope);

		List<TransactionScope> allScopes = new ArrayList<TransactionScope>();

		// Two levels are walked: the result's children are data-scope nodes, and only their
		// children become TransactionScope windows.
		FieldValuesTreeNode result = dao.getDistinctValuesAndCounts( TransactionScope.getKeyField(), Integer.MAX_VALUE);
		
		if( result != null) {
			List<FieldValuesTreeNode> children = result.getChildren();
			if( !children.isEmpty()) {
				for( FieldValuesTreeNode scopeNode : children) {
					//handle data scope node children
					List<FieldValuesTreeNode> scopes = scopeNode.getChildren();
					if( !scopes.isEmpty()) {
						for( FieldValuesTreeNode scope : scopes) {
							String sname = scope.getName();
							// Each scope keeps the count reported for its value; no count is taken
							// from the index here.
							int ssize = scope.getSize();
							TransactionScope scopeWin = new TransactionScope( sname);
							scopeWin.setSize(ssize);
							idx.add(scopeWin);
							allScopes.add(scopeWin);
						}
					}
				}
			}
		}

		// The tree is only logged, but building it adds each window's children to the windows
		// already in idx (their sizes then include them), and allScopes is sorted in place.
		Scope createScopeTree = createScopeTree(allScopes);
		if( createScopeTree != null)
			trace.info("Scope Tree:\n" + createScopeTree);
	}
	

	/***
	 * Creates a Tree of Scopes
	 */
	private Scope createScopeTree(List<TransactionScope> sortedScopeList) {
		// Name order puts each scope right after the scopes whose names are its prefixes.
		Collections.sort(sortedScopeList, Comparator.comparing(Scope::getName));
		Stack<Scope> stack = new Stack<Scope>();
		for( Scope scope : sortedScopeList) {
			if( stack.isEmpty()) {
				stack.push(scope);
			} else {
				// Popping every entry whose name is not a shorter prefix of this one leaves the
				// closest ancestor on top.
				while( !stack.isEmpty() && (scope.getNameLength() <= stack.peek().getNameLength()
						|| !scope.getName().startsWith(stack.peek().getName()))) {
					stack.pop();
				}
				// An empty stack means the scope is a new root with no parent.
				if( !stack.isEmpty())
					stack.peek().addChild(scope);
				stack.push(scope);
			}
		}
		// Only the bottom of the stack is returned, so on an empty list the result is null and
		// earlier roots that were popped are dropped.
		Scope ret = stack.isEmpty() ? null : stack.get(0);
		return ret;
	}

	/**
	 * Runs the tree build on fixed names, including a duplicate AABA, and prints the result.
	 */
	public static void main( String[] args) {
		List<TransactionScope> index = new ArrayList<TransactionScope>();
		index.add( new TransactionScope("AA"));
		index.add( new TransactionScope("AABA"));
		index.add( new TransactionScope("AAAB"));
		index.add( new TransactionScope("AAAC"));
		index.add( new TransactionScope("AAAA"));
		index.add( new TransactionScope("AAA"));
		index.add( new TransactionScope("AAB"));
		index.add( new TransactionScope("AAAAA"));
		index.add( new TransactionScope("AAABA"));
		index.add( new TransactionScope("AABC"));
		index.add( new TransactionScope("AABA"));
		index.add( new TransactionScope("AABB"));
		Scope tree = new FraudAnalysisPlugin().createScopeTree(index);
		System.out.println(tree);
	}

}
