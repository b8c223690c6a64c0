package com.ralnoro.finserv.common.analysis.data.model.queries;

public class QueryScopeBuilder {

    /**
     * This is the QueryScope that must eventually be returned (upon completion) to the URI Query Generator - Answers: 1.
     * Is there a scope field that needs to be matched in the query? 2. What values can it match?
     */
    private QueryScope scope;

    // If the list of default scope values is null, the scope matches ''
    public QueryScopeBuilder(String queryStr, String scopeField, String... defaultScopeValues) {
        // Constraints: 1st = Scope must be guaranteed by null, "", or field/scope -> '*'
        // Constraints: 2nd -> Scope can be systematically imposed if field present and doesn't match above (*)
        if (queryStr != null && queryStr.trim().isEmpty())
            queryStr = null;

        // A null array becomes one empty value, so the scope renders as "(field:)".
        if (defaultScopeValues == null)
            defaultScopeValues = new String[] {""};

        // The scope starts invalid. It becomes valid when the query is null or blank, is exactly
        // "field:*" (whitespace allowed after the colon), or does not match "field:" plus non-star
        // text as a whole. matches tests the whole string and uses scopeField as a regex. With
        // field f, "f:abc" leaves the scope off, while "x:1" and "f:*" turn it on.
        scope = new QueryScope().setScopeField(scopeField)
                .setScopeValues(defaultScopeValues).setValidForQuery(false);

        /**
         * The scope is imposed when: 1. The query is null. 2. The query matches
         * <scope_field>:\s*[*] -- with any amount of whitespace following the ':'. 3. The query is
         * not limited to specific values of the scope field.
         */
        if ((queryStr == null) || queryStr.matches(scopeField + ":\\s*[*]")
                || !queryStr.matches(scopeField + ":[^*]+"))
            scope.setValidForQuery(true);
    }

    public QueryScope build() {
        return this.scope;
    }

}
