/*
 * Defines a fixed, ordered set of rule workflow states, from Coding to Archive, as single
 * instances of a final class with a private constructor. fromString maps a state name to its
 * instance ignoring case, and readResolve swaps a deserialized copy for the matching instance, so
 * identity checks keep working. Each instance's position in the shared workflows array is its
 * look-through order, and getLookThruPath returns a contiguous run of that array.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

public final class Workflow implements Serializable
{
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
     * Array order is the look-through order: CODING is 0 and ARCHIVE is 5.
     */
    private static final Workflow[] workflows =
        new Workflow[]
        { CODING, TESTING, PRODUCTION,
          DEACTIVATED, TRASH, ARCHIVE
        };

    private Workflow(String state)
    {
        this.state = state;
    }

    public static final Workflow[] getAllWorkflows()
    {
        return workflows;
    }


    /**
     * Returns null for a null or unknown name; "production" gives PRODUCTION.
     */
    public static Workflow fromString(String state) 
    {
        Workflow workflow = null;
    
        if ( CODING_STATE.equalsIgnoreCase(state))
        {
            workflow = CODING;
        }
        else if ( TESTING_STATE.equalsIgnoreCase(state))
        {
            workflow = TESTING;
        }
        else if ( PRODUCTION_STATE.equalsIgnoreCase(state))
        {
            workflow = PRODUCTION;
        }
        else if ( DEACTIVATED_STATE.equalsIgnoreCase(state))
        {
            workflow = DEACTIVATED;
        }
        else if ( TRASH_STATE.equalsIgnoreCase(state))
        {
            workflow = TRASH;
        }
        else if ( ARCHIVE_STATE.equalsIgnoreCase(state))
        {
            workflow = ARCHIVE;
        }

        return workflow;
    }

    public String getState()
    {
        return state;
    }

    /**
     * Without this, deserialization would create a new instance that the == checks in
     * getLookThruOrder never match.
     */
    private Object readResolve()
    {
        // Translate deserialized objects which replace the deserialized
        //  instance with one of the enumerated instances.
        // 
        Workflow workflow = null;

        // Traverse all the enumerated workflows to find the one whose
        //  state matches the deserialized object.
        //
        for ( int i = 0; i < workflows.length; i++ ) 
        {
            if ( workflows[i].state.equals(this.state) )
            {
                workflow = workflows[i];
            }
        }

        return workflow;
    }

    public String toString() 
    {
        return getState();
    }

    public int getLookThruOrder()
    {
        // Compares by identity; an instance missing from the array ends the loop and gets
        // workflows.length, which is 6.
        int ii = 0;
        for (ii = 0; ii < workflows.length; ii++)
        {
            if ( this == workflows[ii] ) return ii;
        }

        return ii;
    }


    public Workflow[] getLookThruPath(Workflow stopAt)
    {
        // stopAt must be this state or a later one: TESTING with stopAt TRASH gives start 1, stop
        // 4 and four entries, while a null stopAt runs to ARCHIVE; a stopAt one step earlier gives
        // an empty array, and anything earlier makes nElements negative, so creating the array
        // throws.
        int start = getLookThruOrder();
        int stop = workflows.length-1;
        if (null != stopAt)
        {
            stop = stopAt.getLookThruOrder();
        }
        int nElements = stop - start + 1;

        Workflow[] lookthruPath = new Workflow[nElements];

        for ( int ii = 0; ii < nElements; ii++ )
        {
            lookthruPath[ii] = workflows[ii + start];
        }

        return lookthruPath;
    }
}
