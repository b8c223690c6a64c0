package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;

import java.util.Comparator;

/**
 * The Interface RuleItemListEntryComparators.
 * Container for different implementations of RuleItemListEntry comparators
 */
public interface RuleItemListEntryComparators {
	
	/**
	 * The Class VersionComparator.
	 * Comparator strategy for comparing RuleItemListEntry by version
	 * Sorts in ascending order
	 */
	public class VersionComparator implements Comparator<RuleItemListEntry> { 
    	
    	/* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(RuleItemListEntry o1, RuleItemListEntry o2) {
            int o1Version = o1.getVersion();
            int o2Version = o2.getVersion();            
            
            // Comparing instead of subtracting avoids int overflow. For example, MIN_VALUE minus 1
            // would wrap to a positive number and misorder the pair. Equal versions compare as 0.
            return o1Version < o2Version ? -1 : o1Version == o2Version ? 0 : 1;
        }
    }
}
