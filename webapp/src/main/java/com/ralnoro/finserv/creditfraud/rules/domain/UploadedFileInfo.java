/*
 * Holds the mutable state of one upload: an input path and stream, an output writer, a previous
 * File, keys, old/new/current file names and "inds" strings, and a list of invalid-character
 * messages. Every accessor just reads or assigns one field, with no checks, copies or locking, so
 * each caller decides what goes in and when.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Per-upload state holder. String fields start as "", except oldKeys, which starts as null.
 */
public class UploadedFileInfo {

	/**
	 * This class never opens, flushes or closes writer or inStream; whoever sets them owns closing
	 * them.
	 */
	BufferedOutputStream writer = null;
	
	String oldInds = "";
	String newInds = "";
	String oldFileName = "";
	String newFileName = "";
	String inPath = "";
	
	/**
	 * Stays null until setOldFile is called, so getOldFile callers must handle null.
	 */
	File oldFile = null;
	
	String oldKeys = null;

	
	
	InputStream inStream = null;


	public String getNewFileName() {
		return newFileName;
	}

	public void setNewFileName(String newFileName) {
		this.newFileName = newFileName;
	}

	public String getNewInds() {
		return newInds;
	}

	public void setNewInds(String newInds) {
		this.newInds = newInds;
	}

	public File getOldFile() {
		return oldFile;
	}

	public void setOldFile(File oldFile) {
		this.oldFile = oldFile;
	}

	public String getOldFileName() {
		return oldFileName;
	}

	public void setOldFileName(String oldFileName) {
		this.oldFileName = oldFileName;
	}

	public String getOldInds() {
		return oldInds;
	}

	public void setOldInds(String oldInds) {
		this.oldInds = oldInds;
	}

	public String getOldKeys() {
		return oldKeys;
	}

	/**
	 * Null is accepted and simply stored, which puts oldKeys back in its starting state.
	 */
	public void setOldKeys(String oldKeys) {
		
		this.oldKeys = oldKeys;
	
	}

	public BufferedOutputStream getWriter() {
		return writer;
	}

	public void setWriter(BufferedOutputStream writer) {
		this.writer = writer;
	}

	public InputStream getInStream() {
		return inStream;
	}

	public void setInStream(InputStream inStream) {
		this.inStream = inStream;
	}

	public String getInPath() {
		return inPath;
	}

	public void setInPath(String inPath) {
		this.inPath = inPath;
	}
	
	
	

	/**
	 * These fields are separate from the old/new name and inds fields; setting one pair never
	 * changes the other.
	 */
	String fileName = "";
	String inds = "";
	java.util.List<String> invalidCharMessages = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getInds() {
		return inds;
	}

	public void setInds(String inds) {
		this.inds = inds;
	}

	public java.util.List<String> getInvalidCharMessages() {
		return invalidCharMessages;
	}

	/**
	 * The caller's list itself is stored and later returned, so changes made through either
	 * reference show up in both.
	 */
	public void setInvalidCharMessages(java.util.List<String> invalidCharMessages) {
		this.invalidCharMessages = invalidCharMessages;
	}
}
