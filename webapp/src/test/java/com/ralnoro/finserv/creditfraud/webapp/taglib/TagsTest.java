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

    /** Views reach the tags through WEB-INF/tld/webapp.tld: each tag class is a tag with a setter for each attribute. */
    @Test
    public void tldDeclaresTheTags() throws Exception {
        org.w3c.dom.Document tld = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.File("src/main/webapp/WEB-INF/tld/webapp.tld"));
        org.w3c.dom.NodeList tags = tld.getElementsByTagName("tag");
        assertEquals(5, tags.getLength());
        for (int i = 0; i < tags.getLength(); i++) {
            org.w3c.dom.Element tag = (org.w3c.dom.Element) tags.item(i);
            Class<?> type = Class.forName(tag.getElementsByTagName("tag-class").item(0).getTextContent());
            org.junit.Assert.assertTrue(type.getName(), javax.servlet.jsp.tagext.Tag.class.isAssignableFrom(type));
            org.w3c.dom.NodeList names = tag.getElementsByTagName("name");
            for (int n = 1; n < names.getLength(); n++) { // the first name is the tag's
                String name = names.item(n).getTextContent();
                type.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
            }
        }
    }

    /** The date masking tag, reused on a later page, formats with that page's dateFormat. */
    @Test
    public void dataMaskingTagTakesEachPagesDateFormat() throws Exception {
        com.ralnoro.finserv.creditfraud.fcm.taglib.DataMaskingSupport tag = new com.ralnoro.finserv.creditfraud.fcm.taglib.DataMaskingSupport();
        tag.setValue(new java.util.Date(0L));
        for (String[] pattern : new String[][] { { "yyyy", "1970" }, { "MM", "01" } }) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            MockPageContext page = new MockPageContext(new MockServletContext(), new org.springframework.mock.web.MockHttpServletRequest(), response);
            page.setAttribute("dateFormat", pattern[0]);
            tag.setPageContext(page);
            tag.doStartTag();
            page.getOut().flush();
            assertEquals(pattern[1], response.getContentAsString());
        }
    }

    @Test
    public void jsonEncoderEscapesQuotesAndControlCharacters() {
        assertEquals("a\\u0022b\\u000Ac", com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder.encode("a\"b\nc"));
    }
}
