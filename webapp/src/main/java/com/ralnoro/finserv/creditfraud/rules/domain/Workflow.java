package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * Represents the various states for workflow management
 * 
 */
public final class Workflow implements Serializable {

	public static final String CODING_STATE = "Coding";

	public static final String TESTING_STATE = "Testing";

	public static final String PRODUCTION_STATE = "Production";

	public static final String DEACTIVATED_STATE = "Deactivated";

	public static final String TRASH_STATE = "Trash";

	public static final String ARCHIVE_STATE = "Archive";

	public static final Workflow CODING = new Workflow(CODING_STATE);

	public static final Workflow TESTING = new Workflow(TESTING_STATE);

	public static final Workflow PRODUCTION = new Workflow(PRODUCTION_STATE);

	public static final Workflow DEACTIVATED = new Workflow(DEACTIVATED_STATE);

	public static final Workflow TRASH = new Workflow(TRASH_STATE);

	public static final Workflow ARCHIVE = new Workflow(ARCHIVE_STATE);

	private String state;

	/**
	 * Must stay after the constants above, since static fields initialize in textual order. Array
	 * order defines both the valueOf index and the look-thru order, so reordering changes both.
	 */
	private static final Workflow[] workflows = { CODING, TESTING, PRODUCTION,
			DEACTIVATED, TRASH, ARCHIVE };

	private Workflow(String state) {
		this.state = state;
	}

	/**
	 * Returns an array of all of the possible workflow states.
	 * 
	 * @return an array of Workflow objects
	 */
	public static final Workflow[] getAllWorkflows() {
		// Returns the internal array itself; modifying it changes valueOf and look-thru results
		// for everyone.
		return workflows;
	}

	/**
	 * Returns the corresponding state, which is an index into the array
	 * returned from getAllWorkflows.
	 * 
	 * @param stateIdx
	 *            The index into the array of all possible workflow
	 *            states
	 * @return the corresponding Workflow object
	 * @throws IllegalArgumentException if the index is out of range
	 * @see #getAllWorkflows
	 */
	public static Workflow valueOf(int stateIdx) {
		// Valid indexes are 0 through 5.
		if (stateIdx < 0 || stateIdx > workflows.length - 1) {
			throw new IllegalArgumentException("Invalid Workflow State:"
					+ stateIdx);
		} else {
			return workflows[stateIdx];
		}
	}

	/**
	 * Returns the workflow whose state name matches, ignoring case.
	 * 
	 * @param stateName
	 *            The state name
	 * @return the corresponding Workflow object, or null if none matches
	 */
	public static Workflow fromString(String stateName) {
		Workflow workflow = null;

		// A null name matches nothing and yields null.
		if (CODING_STATE.equalsIgnoreCase(stateName)) {
			workflow = CODING;
		} else if (TESTING_STATE.equalsIgnoreCase(stateName)) {
			workflow = TESTING;
		} else if (PRODUCTION_STATE.equalsIgnoreCase(stateName)) {
			workflow = PRODUCTION;
		} else if (DEACTIVATED_STATE.equalsIgnoreCase(stateName)) {
			workflow = DEACTIVATED;
		} else if (TRASH_STATE.equalsIgnoreCase(stateName)) {
			workflow = TRASH;
		} else if (ARCHIVE_STATE.equalsIgnoreCase(stateName)) {
			workflow = ARCHIVE;
		}

		return workflow;
	}

	/**
	 * Returns the state of this workflow.
	 * 
	 * @return the workflow's state
	 */
	public String getState() {
		return state;
	}

	// allow for equality to work as expected after deserialization
	private Object readResolve() {
		// Replaces a deserialized copy with the matching constant so == comparisons hold; an
		// unknown state name resolves to null.
		Workflow workflow = null;
		for (int i = 0; i < workflows.length; ++i) {
			if (workflows[i].state.equals(this.state)) {
				workflow = workflows[i];
			}
		}
		return workflow;
	}

	/**
	 * Returns the textual representation for this workflow
	 * 
	 * @return the state of this workflow instance
	 */
	public String toString() {
		return getState();
	}

	/** 
	 * Returns the 0-based position of this element in the look-thru order.
	 * 
	 * @return the order in the look thru
	 */
	public int getLookThruOrder() {
		// Matches by identity, so an instance not in the array gets workflows.length.
		int ii = 0;
		for ( ; ii < workflows.length; ++ii) {
			if(this == workflows[ii]) {
				return ii;
			}
		}		
		return ii;
	}

	/**
	 * Returns the workflows in look-thru order from this workflow up to and
	 * including the given one, or up to the last workflow if none is given.
	 * 
	 * @param stopAt  The workflow to stop iterating at
	 * @return the array of workflows in the look thru path
	 * @see #getLookThruOrder
	 */
	public Workflow[] getLookThruPath(Workflow stopAt) {
		// stopAt must not precede this workflow: TESTING up to DEACTIVATED gives start 1, stop 3,
		// three elements; with CODING, nElements is 0 and an empty array results. Stopping further
		// back makes the size negative and the allocation throws NegativeArraySizeException.
		int start = this.getLookThruOrder();
		int stop = workflows.length - 1;
		// A null stopAt runs to the last workflow, ARCHIVE.
		if(stopAt != null) {
			stop = stopAt.getLookThruOrder();
		}
		int nElements = stop - start + 1;
		Workflow[] lookthruPath;
		lookthruPath = new Workflow[nElements];
		for(int ii = 0; ii < nElements; ++ii){
			lookthruPath[ii] = workflows[ii + start];
 		}  
		return lookthruPath;
	}

	/**
	 * Returns whichever of this workflow and the given one comes first in the look-thru order.
	 *
	 * @param other  the workflow to compare with, or null for this one
	 * @return the workflow with the lower look-thru order
	 */
	public Workflow getLowestOrder(Workflow other) {
		if (other == null || this.getLookThruOrder() <= other.getLookThruOrder()) {
			return this;
		}
		return other;
	}
}
