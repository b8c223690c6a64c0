/*
 * Body tag that buffers its body, runs the text through JSONEncoder.encode, and prints the result
 * to the enclosing writer in place of the raw body.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import java.io.IOException;

public class JSONEncoderTag extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;

	@Override
	public int doAfterBody() throws JspTagException
	{
		JspWriter writer = bodyContent.getEnclosingWriter();
		String content = bodyContent.getString();
		try {
			writer.print(JSONEncoder.encode(content));
			// Returning SKIP_BODY ends body iteration, so the encoded text is written only once.
			return SKIP_BODY;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new JspTagException(e);
		}
	}
}
