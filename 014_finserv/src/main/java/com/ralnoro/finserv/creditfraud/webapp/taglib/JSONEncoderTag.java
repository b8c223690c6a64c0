package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder;

import jakarta.servlet.jsp.JspTagException;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

import java.io.IOException;

public class JSONEncoderTag extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;

	@Override
	public int doAfterBody() throws JspTagException
	{
		// The encoded body goes to the enclosing writer in place of the raw text. SKIP_BODY stops
		// the body from being evaluated again.
		JspWriter writer = bodyContent.getEnclosingWriter();
		String content = bodyContent.getString();
		try {
			writer.print(JSONEncoder.encode(content));
			return SKIP_BODY;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new JspTagException(e);
		}
	}
}
