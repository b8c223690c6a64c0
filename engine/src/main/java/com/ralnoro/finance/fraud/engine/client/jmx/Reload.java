/*
 * Deprecated alias of the engine reload request in this package; it adds no members.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

@Deprecated
public class Reload
extends com.ralnoro.finance.fraud.engine.Reload {

    private static final long serialVersionUID = 1L;

}
