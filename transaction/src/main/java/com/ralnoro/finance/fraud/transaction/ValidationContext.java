package com.ralnoro.finance.fraud.transaction;

/**
 * A ValidationContext carries limits and other stuff needed to validate Transactions.
 */
public class ValidationContext {

	/**
	 * Defaults accept absolute values from 0.001 to 1E10. For example, 0.0005 is invalid, -0.001
	 * is valid and infinity is invalid.
	 */
	public static final double defaultMinimumValidAbsoluteDoubleValue = .001;
	public static final double defaultMaximumValidAbsoluteDoubleValue = 10000000000.0; // ten billion - 10^9*10 or 1E10

	public double minimumValidAbsoluteDoubleValue = defaultMinimumValidAbsoluteDoubleValue;
	public double maximumValidAbsoluteDoubleValue = defaultMaximumValidAbsoluteDoubleValue;

	/**
	 * Set the smallest valid absolute value of a non-zero double.
	 */
	public void setMinimumValidAbsoluteDoubleValue(double d) {
		this.minimumValidAbsoluteDoubleValue = d;
	}

	/**
	 * Set the largest valid absolute value of a double.
	 */
	public void setMaximumValidAbsoluteDoubleValue(double d) {
		this.maximumValidAbsoluteDoubleValue = d;
	}

	/**
	 * NaN and 0 are always valid; otherwise the absolute value must lie
	 * between the minimum and maximum, both inclusive.
	 *
	 */
	public boolean isValid(double d) {
		// NaN is checked first because every comparison with NaN is false, so the range test would
		// reject it.
		if(Double.isNaN(d) || d == 0) return true;
		double abs = Math.abs(d);
		return  abs >= minimumValidAbsoluteDoubleValue && abs <= maximumValidAbsoluteDoubleValue;
	}

}
