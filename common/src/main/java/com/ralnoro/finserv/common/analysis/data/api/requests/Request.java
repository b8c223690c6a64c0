/*
 * Empty abstract base type for request classes, holding no state or behavior.
 */
package com.ralnoro.finserv.common.analysis.data.api.requests;

public abstract class Request {
    
    /**
     * Only subclass constructors can invoke this constructor.
     */
    protected Request() {
        
    }

}
