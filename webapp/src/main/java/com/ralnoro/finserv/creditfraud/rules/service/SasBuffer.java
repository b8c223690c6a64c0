/*
 * Builds SAS program text in one growing buffer through chained calls, each returning the same
 * instance so that statements, lines and comment blocks can be added in sequence. Statement
 * appends join their pieces and end with a semicolon and CRLF. Line appends end with CRLF only,
 * and plain appends add no terminator. Each fixed-arity overload of one to eight strings wraps its
 * arguments in an array and calls the array form.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

public class SasBuffer {
	/**
	 * Every append writes into this one buffer, which is created in the constructor and never
	 * replaced.
	 */
	private StringBuffer sb;
	public static final String CRLF="\r\n";
	public SasBuffer(){
		sb = new StringBuffer();
	}
	/**
	 * Joins the pieces with no separator and then closes the statement, so ("data ", "x") yields
	 * "data x;\r\n". A null element is appended as the text "null", and a null array throws
	 * NullPointerException at strs.length.
	 */
	public SasBuffer appendSasStmt(String[] strs){
		for(int i=0;i<strs.length;i++) sb.append(strs[i]);
		sb.append(";").append(CRLF);
		return this;
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3,String s4,String s5,String s6,String s7,String s8){
		return appendSasStmt(new String[]{s1,s2,s3,s4,s5,s6,s7,s8});
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3,String s4,String s5,String s6,String s7){
		return appendSasStmt(new String[]{s1,s2,s3,s4,s5,s6,s7});
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3,String s4,String s5,String s6){
		return appendSasStmt(new String[]{s1,s2,s3,s4,s5,s6});
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3,String s4,String s5){
		return appendSasStmt(new String[]{s1,s2,s3,s4,s5});
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3,String s4){
		return appendSasStmt(new String[]{s1,s2,s3,s4});
	}
	public SasBuffer appendSasStmt(String s1,String s2,String s3){
		return appendSasStmt(new String[]{s1,s2,s3});
	}
	public SasBuffer appendSasStmt(String s1,String s2){
		return appendSasStmt(new String[]{s1,s2});
	}
	public SasBuffer appendSasStmt(String s1){
		return appendSasStmt(new String[]{s1});
	}	
	/**
	 * Works like appendSasStmt but adds no semicolon, so ("run") yields "run\r\n".
	 */
	public SasBuffer appendLineEnd(String[] strs){
		for(int i=0;i<strs.length;i++) sb.append(strs[i]);
		sb.append(CRLF);
		return this;
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3,String s4,String s5,String s6,String s7,String s8){
		return appendLineEnd(new String[]{s1,s2,s3,s4,s5,s6,s7,s8});
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3,String s4,String s5,String s6,String s7){
		return appendLineEnd(new String[]{s1,s2,s3,s4,s5,s6,s7});
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3,String s4,String s5,String s6){
		return appendLineEnd(new String[]{s1,s2,s3,s4,s5,s6});
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3,String s4,String s5){
		return appendLineEnd(new String[]{s1,s2,s3,s4,s5});
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3,String s4){
		return appendLineEnd(new String[]{s1,s2,s3,s4});
	}
	public SasBuffer appendLineEnd(String s1,String s2,String s3){
		return appendLineEnd(new String[]{s1,s2,s3});
	}
	public SasBuffer appendLineEnd(String s1,String s2){
		return appendLineEnd(new String[]{s1,s2});
	}
	public SasBuffer appendLineEnd(String s1){
		return appendLineEnd(new String[]{s1});
	}
	
	/**
	 * Adds no terminator, so successive calls keep extending the same line.
	 */
	public SasBuffer append(String[] strs){
		for(int i=0;i<strs.length;i++) sb.append(strs[i]);
		return this;
	}	
	public SasBuffer append(String s1){
		return append(new String[]{s1});
	}
	public SasBuffer append(String s1,String s2){
		return append(new String[]{s1,s2});
	}	
	public SasBuffer append(String s1,String s2,String s3){
		return append(new String[]{s1,s2,s3});
	}	
	public SasBuffer append(String s1,String s2,String s3,String s4){
		return append(new String[]{s1,s2,s3,s4});
	}	
	public SasBuffer append(String s1,String s2,String s3,String s4,String s5){
		return append(new String[]{s1,s2,s3,s4,s5});
	}	
	public SasBuffer append(String s1,String s2,String s3,String s4,String s5,String s6){
		return append(new String[]{s1,s2,s3,s4,s5,s6});
	}	
	public SasBuffer append(String s1,String s2,String s3,String s4,String s5,String s6,String s7){
		return append(new String[]{s1,s2,s3,s4,s5,s6,s7});
	}	
	public SasBuffer append(String s1,String s2,String s3,String s4,String s5,String s6,String s7,String s8){
		return append(new String[]{s1,s2,s3,s4,s5,s6,s7,s8});
	}	
	public SasBuffer appendComment(String note){
		return appendLineEnd(new String[]{CRLF,"/*------------------------------------------------------------*",CRLF," * ",note,CRLF," */"});
	}
	public SasBuffer appendCommentBox(String note){
		return appendLineEnd(new String[]{CRLF,"/**************************************************************",CRLF," * ",note,CRLF," **************************************************************/"});
	}
	/**
	 * Here the dashed rule sits in the closing line rather than the opener. The extra " " piece
	 * makes that line begin with two spaces.
	 */
	public SasBuffer appendCommentFinal(String note){
		return appendLineEnd(new String[]{CRLF,"/*",CRLF," * ",note,CRLF," "," *------------------------------------------------------------*/"});
	}
	public String toString(){
		return sb.toString();
	}
	/**
	 * Returns the internal buffer itself rather than a copy, so edits through it show up in later
	 * toString results.
	 */
	public StringBuffer toStringBuffer(){
		return this.sb;
	}
}
