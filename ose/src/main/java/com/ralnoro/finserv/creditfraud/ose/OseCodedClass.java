/*
 * Gives subclasses the OseErrorContextInterface throttle methods by passing each call, with its
 * arguments unchanged, to the error context supplied at construction, while also inheriting
 * InitTracer. The boolean results of the throttleException calls come back exactly as the context
 * returns them, so this class adds no throttling or logging of its own.
 */
package com.ralnoro.finserv.creditfraud.ose;

import org.apache.log4j.Logger;

public class OseCodedClass extends InitTracer implements OseErrorContextInterface {
	/**
	 * It is assigned once in the constructor and never checked, so a null context fails with a
	 * NullPointerException on the first throttle call.
	 */
	final OseErrorContextInterface errCtx;
	public OseCodedClass(OseErrorContextInterface ctx){
		errCtx = ctx;}
	public OseErrorContextInterface getErrorContext()
	{return (errCtx);}
	
	@Override
	public void throttleError(Logger logger,String error_code,String moreInfo){
		errCtx.throttleError(logger,error_code,moreInfo);}
	@Override
	public void throttleError(Logger logger, OseCodedException e,String moreInfo){
		errCtx.throttleError(logger,e,moreInfo);}
	@Override
	public void throttleInfo(Logger logger,String error_code,String moreInfo){
		errCtx.throttleInfo(logger,error_code,moreInfo);}
	@Override
	public void throttleInfo(Logger logger, OseCodedException e,String moreInfo){
		errCtx.throttleInfo(logger,e,moreInfo);}
	@Override
	public void throttleWarn(Logger logger,String reasonCode,String moreInfo){
		errCtx.throttleWarn(logger,reasonCode,moreInfo);}
	@Override
	public void throttleWarn(Logger logger, OseCodedException e,String moreInfo){
		errCtx.throttleWarn(logger,e,moreInfo);}
	@Override
	public boolean throttleException(Logger logger, Exception e,String reasonCode, String info1, String moreInfo){
		return errCtx.throttleException(logger,e,reasonCode, info1, moreInfo);}
	@Override
	public boolean throttleException(Logger logger, Exception e,String reasonCode, String info1, String moreInfo,boolean showstacktrace){
		return errCtx.throttleException(logger,e,reasonCode, info1, moreInfo,showstacktrace);}
	@Override
	public boolean throttleExceptionWarn(Logger logger, Exception e,String reasonCode, String info1, String moreInfo){
		return errCtx.throttleExceptionWarn(logger,e,reasonCode, info1, moreInfo);}}
