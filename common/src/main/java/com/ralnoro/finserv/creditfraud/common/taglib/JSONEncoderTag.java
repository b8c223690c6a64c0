/*
 * Body tag that JSON-escapes whatever its body renders: doAfterBody takes the buffered body text,
 * runs it through JSONEncoder.encode and prints the result to the enclosing writer.
 */
package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.creditfraud.common.util.JSONEncoder;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JSONEncoderTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;

	@Override
	public int doAfterBody() throws JspTagException {
		JspWriter writer = bodyContent.getEnclosingWriter();
		String content = bodyContent.getString();
		
		try {
			writer.print(JSONEncoder.encode(content));
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new JspTagException(e);
		}
		// SKIP_BODY evaluates the body only once, and only the encoded copy is printed here.
		return SKIP_BODY;
	}		
}
