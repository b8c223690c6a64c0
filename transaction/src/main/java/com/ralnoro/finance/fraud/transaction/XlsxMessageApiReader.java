/*
 * Declares an empty class with no fields or methods.
 */
package com.ralnoro.finance.fraud.transaction;

public class XlsxMessageApiReader {

}
