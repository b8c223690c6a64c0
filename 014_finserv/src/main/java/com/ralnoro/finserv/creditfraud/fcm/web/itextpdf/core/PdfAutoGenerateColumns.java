package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * Builds the list of columns of a PDF report from the request.
 */
public interface PdfAutoGenerateColumns {
    
   /**
    * Returns the report columns.
    *
    * @param req the current request
    * @return the list of columns
    */
    public List addColumns(HttpServletRequest req);   
}
