package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 *
 *
 * The interface definition for all AutoGenerateColumns classes.  Used to insert
 * new columns into a PDF table.
 *
 */
public interface PdfAutoGenerateColumns {

	/**
     * Implemented by object that will add new columns to a PDF table
     *
     * @param req  The HttpServeletRequest object from which parameters are read.
     *
     * @return An List of new PDF columns.
     */

	public List addColumns(HttpServletRequest req);

}
