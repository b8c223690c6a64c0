package com.ralnoro.finserv.creditfraud.webapp.taglib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The project's JSP tags write formatted values: a phone number, a masked social security number
 * and JSON-escaped text (formatter bean of finserv.xml).
 */
public class TagsTest {

    private static String render(javax.servlet.jsp.tagext.TagSupport tag) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(new MockServletContext(), new org.springframework.mock.web.MockHttpServletRequest(), response);
        tag.setPageContext(page);
        tag.doStartTag();
        page.getOut().flush();
        return response.getContentAsString();
    }

    @Test
    public void phoneAndSsnTagsFormatDigits() throws Exception {
        PhoneTag phone = new PhoneTag();
        phone.setValue("9195551234");
        assertEquals("(919) 555-1234", render(phone));

        SSNTag ssn = new SSNTag();
        ssn.setValue("123456789");
        assertEquals("123-45-6789", render(ssn));
    }

    @Test
    public void jsonEncoderEscapesQuotesAndControlCharacters() {
        assertEquals("a\\u0022b\\u000Ac", com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder.encode("a\"b\nc"));
    }
}
