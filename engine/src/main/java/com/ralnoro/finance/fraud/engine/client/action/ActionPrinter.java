/*
 * Renders a graph of actions and predicates as indented text, printing each named bean in full
 * once and as a REF to it afterwards. Callers register roots with print(title, action) and then
 * call toString, which clears the buffer, resets the reference counters and replays every root
 * with output enabled. Actions call back into the field and attribute helpers from their own print
 * method and can read parentAction for context. The refs map is shared between passes: counters
 * drive first-visit checks within a pass, and entries left at zero are dropped when the next pass
 * starts.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;

public class ActionPrinter {
    
    /**
     * Spaces per indent level, so indent(1) adds 4 and indent(-1) removes them again; calls must
     * be paired.
     */
    private final int INDENT = 4;

    private final StringBuilder sb = new StringBuilder();
    private final NumberFormat nf = NumberFormat.getInstance();
    /**
     * How many times each bean name was reached in the current pass; a key being present also
     * makes printId and printReference produce output.
     */
    private final HashMap<String, AtomicInteger> refs = new HashMap<String, AtomicInteger>();
    /**
     * Set true only by toString; until then newline, printId and printReference emit nothing.
     */
    private boolean append;
    /**
     * True while the buffer ends in a fresh line, so repeated newline calls add only one line
     * break.
     */
    private boolean newline;
    private int indent = 0;
    
    /**
     * Parent of the action whose print method is running; set and restored around each call by
     * printAction0.
     */
    public @CheckForNull Action parentAction;
    
    public boolean printId(String id) {
        if(append) {
            if(refs.containsKey(id)) {
                print("ID=\"" + id + "\" ");
                return true;
            }
        }
        return false;
    }


    public void newline() {
        if(append && !newline) {
            sb.append("\n");
            for(int i=indent;i>0;--i) {
                sb.append(" ");
            }
            newline = true;
        }
    }
    
    public void indent(int x) {
        indent += x * INDENT;
    }
    
    /**
     * Null names and names containing '#' are never counted, so such beans print in full every
     * time. A counter reset to 0 by toString increments to 1 and counts as a first visit; any
     * later hit returns false, optionally after printing a REF.
     */
    public boolean isFirstVisit(String beanName, boolean printRef) {

        // Do not create a ref for auto generated bean names.
        if(beanName!=null && !beanName.contains("#")) {
            AtomicInteger refCnt = refs.get(beanName);

            if(refCnt==null) {
                // Create a ref counter
                refs.put(beanName, new AtomicInteger(1));
            } else {
                // increment the ref count..
                if(refCnt.incrementAndGet()!=1) {
                    if(printRef) {
                        printReference(beanName);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private final ArrayList<Printed> printed = new ArrayList<Printed>();
    
    /**
     * Equality and hash use the action's identity and ignore the title.
     */
    private static class Printed {
        
        final String title;
        final Action action;
        
        Printed(String title, Action action) {
            this.title = title;
            this.action = action;
        }
        

        @Override
        public int hashCode() {
            return System.identityHashCode(action);
        }

        @Override
        public boolean equals(Object o) {
            return action == ((Printed)o).action;
        }

        @Override
        public String toString() {
            return System.identityHashCode(action) + "  " + title;
        }
    }

    
    public interface Printable {
        
        public void print(ActionPrinter printer);
    }
    
    public void print(String title, Action action) {
        // Registration pass: with append false this only seeds reference counters, and any text
        // built here is cleared when toString starts.
        if(printed.add(new Printed(title, action))) {
            if(isFirstVisit(action.getBeanName(), true)) {
                printAction0(action, null);
            }
        }
    }

    public void printAction(Action action, @CheckForNull Action parent) {
        assert parent != null;
        printAction0(action, parent);
    }
    
    private void printAction0(Action action, Action parent) {
        if(isFirstVisit(action.getBeanName(), true)) {
            Action prev = parentAction;
            parentAction = parent;
            try {
                // Roots, and action lists without a tracked name, print on the current line; every
                // other action starts a new indented line.
                if (parent == null || (action instanceof ActionList && refs.get(action.getBeanName()) == null)) {
                    action.print(this);
                } else {
                    newline();
                    action.print(this);
                }
            } finally {
                // Restored in finally so that an exception still leaves the previous parent in
                // place.
                parentAction = prev;
            }
        }
    }
    
    
    public void printMessageContent(String field, MessageContent messageContent) {
        newline();
        indent(1);
        append(field).append(" : ");
        append(messageContent.toString());
        indent(-1);
    }
    
    public void printObjectField(String field, Action action, Action parent) {
        if(action!=Action.NO_OP_ACTION) {
            
            newline();
            append(field).append( " : ");
            indent(1);
            printAction(action, parent);
            indent(-1);
        }
    }

    public void printPredicate(Predicate predicate) {
        // Non-list predicates are wrapped as "(...)", or "!(...)" when inverted; a repeated named
        // predicate shows only its REF inside the parentheses.
        if(predicate instanceof PredicateList) {
            predicate.print(this);
        } else {
            printString(predicate.invert ? "!(" : "(");
            if(isFirstVisit(predicate.getBeanName(), true)) {
                predicate.print(this);
            } 
            printString(") ");
        }
    }
    
    private void printReference(String id) {
        if(!append) return;
        if(append && refs.containsKey(id)) {
            append("REF=\"");
            append(id).append("\" ");
        }
    }

    public void printQuotedString(String value) {
        append("\"").append(value).append("\" ");
    }
    
    public void printAttribute(String name, boolean flag) {
        print(flag?"+":"!");
        printString(name);
    }
    
    public void print(String value) {
        append(value);
    }

    public void printString(Object value) {
        append(value.toString()).append(' ');
    }
    
    public void printStringField(String name, String value) {
        // An empty value prints nothing; value must be non-null.
        if(!value.isEmpty()) {
            printFieldPrefix(name);
            printQuotedString(value);
        }
    }

    public void printField(String name, long value) {
        printFieldPrefix(name);
        // Uses the default-locale NumberFormat, so 1234567 prints as "1,234,567 " in an English
        // locale.
        print(value);
    }

    private void printFieldPrefix(String name) {
        newline();
        append(name).append(" : ");
    }

    public void printField(String name, Object value) {
        if(value!=null) {
            printFieldPrefix(name);
            append(value.toString());
        }
    }
        
    public void printAttribute(String name, Object value) {
        append(name).append("=").append(value).append(' ');
    }

    @Override
    public String toString() {
        sb.setLength(0);
        
        // Prune non-live entries 
        for(Iterator<AtomicInteger> itr = refs.values().iterator(); itr.hasNext(); ) {
            AtomicInteger v = itr.next();
            if(v.get()==0) {
                itr.remove();
            } else {
                v.set(0);
            }
        }

        append = true;
        for(Printed item : printed) {
            String id = item.action.getBeanName();
            if(id!=null && !id.contains("#")) {
                if(!refs.containsKey(id)) {
                    // Gives every named root a counter, so printId emits its ID and later
                    // references to it print a REF.
                    refs.put(id, new AtomicInteger(0));
                }
            }

            sb.append("\n\n-----------------------------\n");
            if(item.title!=null && !item.title.isEmpty()) {
                sb.append("\n").append(item.title).append(":\n");
            }

            newline();
            printAction0(item.action, null);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Print a formatted number followed by a space, without appending a newline.
     * 
     * @param x the number to format
     */
    public void print(final long x) {
        newline=false;
        sb.append(nf.format(x)).append(' ');
    }

    /**
     * Append a String without appending a newline.
     * 
     * @param value the String to append
     * @return the underlying StringBuilder
     */
    private StringBuilder append(final String value) {
        newline=false;
        return sb.append(value);
    }
}
