/*
 * Carries a per-thread commit flag for the next stored-procedure call, defaulting to Y. Reading
 * the flag clears it, so each setValue applies to one read only.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

public class StoredProcedureCommit {
	public enum COMMIT{Y,N};
	
	private static ThreadLocal<COMMIT> local = new ThreadLocal<COMMIT>() {

		protected synchronized COMMIT initialValue() {
			return COMMIT.Y;
		}
	};
	
	public static void setValue(COMMIT commit) {
		local.set(commit);
	}
	
	static String getValue() {
		final COMMIT flag = local.get();
		local.remove();
		return flag.toString();
	}
	
	private StoredProcedureCommit(){}
}
