/*
 * A named window that holds child scopes, so scopes form a tree. size counts this scope's own
 * documents plus, by default, every descendant's, and toString draws the tree as one line per
 * child.
 */
package com.ralnoro.finance.fraud.analysis.index.stream;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

/***
 * Represents a Data Scope
 *
 */
public class Scope extends Window {

	private List<Scope> children = new ArrayList<Scope>();

	public Scope(String name) {
		super(name);
	}

	public void addChild( Scope scope) {
		children.add( scope);
	}

	public String toString() {
		StringBuilder ret = new StringBuilder( getName() + "(" + children.size() + ")");
		for( Scope scope : children) {
			// Each child line starts with as many dashes as the child's name is long: a child "ab"
			// with no children adds "\n|--ab(0)".
			ret.append("\n|" + StringUtils.repeat("-", scope.getName().length()) + scope.toString());
		}
		return ret.toString();
	}

	@Override
	public int size() {
		return size(true);
	}

	public int size( boolean  includeChildren) {
		// scope.size() also includes its children, so the total covers the whole subtree.
		int ret = super.size();
		if( includeChildren)
			for( Scope scope : children)
				ret += scope.size();
		return ret;
	}

	public Query getQuery() {
		return null;
	}
	
}
