/*
 * Chooses an action by a field's trimmed value. The map is turned into a sorted key array with a
 * parallel action array, and each transaction's value is found by binary search without making a
 * String. A match runs the mapped action, or, when enabled, returns a mapped predicate's result. A
 * miss returns false if unknown values are ignored, otherwise it throws BAD_FIELD_VALUE. Starting,
 * shutdown and stats visiting reach every mapped action.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/** Maps the value of a field to an action.
  * For this action map, you specify a field, and for each possible value of that field, you associate a different action or predicate.
  * A value that isn't associated with an action raises an InvalidTransactionException with BAD_FIELD_VALUE, unless unknown values are ignored.
  */
public class FieldActionMap extends FieldPredicate {
    /**
     * The matcher the predicate evaluates; its three flags are set through the outer class's
     * setters.
     */
    static class MapMatcher extends FieldMatcher implements Stat.Visitable {
        private final static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

        private final String[] keys;
        final Action[] vals;
        boolean ignoreUnknownFieldValues;
        boolean exceptionIncludesFieldValue;
        boolean returnMappedPredicate;

        MapMatcher(String field, Map<String,Action> map) {
            super(field);
            // Keys are sorted so binary search works, and vals[i] is filled by looking up the
            // sorted key, so both arrays stay in the same order.
            this.keys = new String[map.size()];
            this.vals = new Action[map.size()];
            map.keySet().toArray(keys);
            Arrays.sort(keys);
            for(int i = 0, e = keys.length; i < e; i++) {
                keys[i] = keys[i].intern();
                vals[i] = map.get(keys[i]);
            }
        }

        public void setReturnMappedPredicate(boolean b) { returnMappedPredicate = b; }

        @Override public void start(StartContext ctx) throws Exception {
            super.start(ctx);
            Actions.start(ctx, vals);
        }

        public boolean matches(Transaction txn) {
            final StringBuilder sb = stringBuilder.get();
            field.decodeTrim(txn, sb);

            // Searches the String keys with a StringBuilder as the search value, using the
            // mixed-type comparator below.
            final int x = Arrays.binarySearch(keys, sb, comparator);
            if(x >= 0) {
                final Action a = vals[x];
                // A mapped predicate's own result is returned instead of running it as an action;
                // other actions run and count as a match.
                if(returnMappedPredicate && a instanceof Predicate) {
                    return ((Predicate)a).evaluate(txn);
                }
                a.execute(txn);
                return true;
            }

            // An unmapped value either fails the match quietly or throws below.
            if(ignoreUnknownFieldValues) {
                return false;
            }

            // The field's value is put in the message only when that is enabled.
            String msg = fieldName;
            if(exceptionIncludesFieldValue) {
                msg += "=\"" + sb + "\"";
            }

            throw new InvalidTransactionException(msg, SmhReasonCode.BAD_FIELD_VALUE, fieldName);
        }

        @Override public void accept(Stat.Visitor v) {
            for(Action action : vals) action.accept(v);
        }
   }

    /**
     * Arrays.binarySearch passes the array element first and the search key second, so o1 is
     * always a String key and o2 the builder. It compares by char code, then by length, which is
     * the same order Arrays.sort gave the keys. Example: "AB" against "ABC" gives -1.
     */
    private final static Comparator<Object> comparator = new Comparator<Object>() {
        @Override public int compare(Object o1, Object o2) {
            String s = (String)o1;
            StringBuilder sb = (StringBuilder)o2;
            final int len1 = s.length();
            final int len2 = sb.length();
            final int len = Math.min(len1, len2);
            for(int i = 0; i < len; i++) {
                char c1 = s.charAt(i);
                char c2 = sb.charAt(i);
                if(c1 != c2) {
                    return c1 - c2;
                }
            }
            return len1 - len2;
        }
    };

    @ConstructorProperties({ "field", "map" })
    public FieldActionMap(String field, Map<String,Action> map) {
        super(new MapMatcher(field, map));
    }

    /**
     * These setters reach into the matcher the constructor built, so they must be called before
     * transactions are matched.
     */
    public void setIgnoreUnknownFieldValues(boolean b) { ((MapMatcher)matcher).ignoreUnknownFieldValues = b; }
    public void setExceptionIncludesFieldValue(boolean b) { ((MapMatcher)matcher).exceptionIncludesFieldValue = b; }
    public void setReturnMappedPredicate(boolean b) { ((MapMatcher)matcher).returnMappedPredicate = b; }

    /**
     * Mapped actions are shut down before the matcher's own shutdown.
     */
    @Override public void shutdown() {
        Services.shutdown(((MapMatcher)matcher).vals);
        super.shutdown();
    }

    @Override public void accept(Stat.Visitor v) {
        super.accept(v);
        ((MapMatcher)matcher).accept(v);
    }
}
