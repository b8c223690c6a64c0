/*
 * Adds fixed label strings to the shared trace helper, for tracing the transaction deck and facts.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

public class UtilTraceHelper extends TraceHelper {


	/**
	 * Each DK_ and DF_ label is exactly 13 characters including a trailing space, so values logged
	 * after them line up in one column; new labels should keep that width.
	 */
	public static final String DK_PP                     = "   pp result ";
	public static final String DK_EXCESSSEGS             = " excess segs ";
	public static final String DK_DELSEG_PRE             = "pre del segs ";
	public static final String DK_DELSEG                 = "deleted segs ";
	public static final String DK_SHOFOUND               = "  tran found ";
	public static final String DK_SHOSKIP                = "   tran skip ";
	public static final String DK_SHOREAD                = "   tran read ";
	public static final String DK_SHOSERV                = "   tran serv ";
	public static final String DK_CPYTRAN                = "trancopiedto ";
	public static final String DK_MNGTRAN_PRE            = "tranpremunge ";
	public static final String DK_MNGTRAN                = "tranmungedto ";

	// method trace for facts
	public static final String DF_RETURNING              = "tranfromfact ";

	/**
	 * Both step headings are padded with dashes to the same 36-character width.
	 */
	public static final String TRCHEAD_DKGETNEXTTRAN         = "STEP 1: Get next transaction -------"; 
	public static final String TRCHEAD_DKREADINGFROMDECK     = "STEP 2: Reading from deck ----------"; 
}
