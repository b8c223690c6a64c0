package com.ralnoro.finance.fraud.analysis.components;

/**
 * Acts as a tag for configuration classes, allowing components
 * to keep method signatures clean and readable.
 */
public interface IConfigurable {
}
