package com.ralnoro.finance.fraud.engine.util;

/**
 * Callback receiving each visited property by its path and value.
 */
public interface PropertyVisitor {

    /**
     * @param path the path of the visited property
     * @param value the value of the visited property
     */
    public void visit(String path, Object value);
}
