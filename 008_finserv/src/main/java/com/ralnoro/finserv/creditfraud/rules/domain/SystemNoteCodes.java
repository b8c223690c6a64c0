/*
 * Interface fields are implicitly public static final, so these are fixed int codes 0 to 15;
 * RECYCLED (6) is declared after NEW_VERSION (7), but allSystemNotes lists every code exactly
 * once, in numeric order.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface SystemNoteCodes {
		public static int NO_NOTE = 0;

		public static int CREATED = 1;
		public static int REQUESTED_PRODUCTION = 2;
		public static int APPROVED_PRODUCTION = 3;
		public static int DEACTIVATED = 4;
		public static int TRASH = 5;

		public static int NEW_VERSION = 7;
		public static int RECYCLED = 6;	
		public static int REACTIVATED = 8;
		public static int ARCHIVED = 9;

		public static int CODING = 10;
		public static int TESTING = 11;
		public static int PRIORITY_CHANGED = 12;

		public static int REQUESTED_DEACTIVATED = 13;
		public static int APPROVED_DEACTIVATED = 14;

		public static int DEPLOYED = 15;

		public static int[] allSystemNotes = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};

	}
