/*
 * Buffers the tag body and writes the body text, passed through JSONEncoder.encode, to the
 * enclosing writer. A write failure is printed and rethrown as JspTagException, and returning
 * SKIP_BODY stops any repeat evaluation.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JSONEncoderTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

public int doAfterBody() throws JspTagException
  {
    JspWriter writer = bodyContent.getEnclosingWriter();
    String content = bodyContent.getString();

    try
    {
      writer.print(JSONEncoder.encode(content));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new JspTagException(e);
    }

    return SKIP_BODY;
  }
}
