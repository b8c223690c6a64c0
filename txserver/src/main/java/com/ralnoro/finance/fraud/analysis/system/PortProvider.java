/*
 * Supplies int values through next(); implementations decide how each is chosen.
 */
package com.ralnoro.finance.fraud.analysis.system;

public interface PortProvider {
    int next();
}
