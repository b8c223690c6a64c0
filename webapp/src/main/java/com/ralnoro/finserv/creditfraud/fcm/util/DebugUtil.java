/*
 * Diagnostic helpers that dump a servlet request, its session or a list as text, and measure
 * objects by Java serialization. Each method is static and stands alone. The dumps end lines with
 * CRLF and put a tab after each name.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DebugUtil
{
    /**
     * Lists parameters, headers and attributes in that order. Only the first value of each
     * parameter is shown, and each attribute line shows its class name and toString().
     */
    public static String requestToString(HttpServletRequest req)
    {
        StringBuffer sb = new StringBuffer(5000);
        sb.append("HTTPServletRequest Object-------------------------------------------------\r\n");
        sb.append("---Parameters-------------------------------------------------\r\n");
        Enumeration en = req.getParameterNames();
        String name;

        while (en.hasMoreElements())
        {
            name = (String) en.nextElement();
            sb.append(name).append(" =\t").append(req.getParameter(name)).append("\r\n");
        }

        sb.append("---Headers-------------------------------------------------\r\n");
        en = req.getHeaderNames();
        while (en.hasMoreElements())
        {
            name = (String) en.nextElement();
            sb.append(name).append(" =\t").append(req.getHeader(name)).append("\r\n");
        }

        sb.append("---Attributes-------------------------------------------------\r\n");
        en = req.getAttributeNames();
        while (en.hasMoreElements())
        {
            name = (String) en.nextElement();
            sb.append(name).append(" =\t").append(req.getAttribute(name).getClass().getName()).append(" =\t").append(req.getAttribute(name).toString()).append(
                    "\r\n");
        }

        return sb.toString();
    }

    public static String requestSessionToString(HttpServletRequest req)
    {
        StringBuffer sb = new StringBuffer(5000);
        // getSession(false) keeps the dump from creating a session as a side effect.
        HttpSession session = req.getSession(false);
        if (session == null)
        {
            sb.append("       Session Not created-------------------------------------------------\r\n");
        }
        else
        {
            sb.append("        Session Attributes-------------------------------------------------\r\n");
            Enumeration en = session.getAttributeNames();
            while (en.hasMoreElements())
            {
                String name = (String) en.nextElement();
                sb.append(name).append(" =\t").append(session.getAttribute(name).getClass().getName()).append(" =\t").append(session.getAttribute(name).toString())
                        .append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Serializes every attribute name and value into an in-memory buffer and returns the buffer's
     * byte count; a null session gives 0. A value that is not Serializable makes writeObject throw
     * NotSerializableException, an IOException, so the stack trace is printed and the buffer's
     * current size is still returned.
     */
    public static int getSessionSize(HttpSession session)
    {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        if (session == null)
        {
            return 0;
        }

        try
        {
            ObjectOutputStream oa = new ObjectOutputStream(ba);

            Enumeration en2 = session.getAttributeNames();

            String name = null;

            while (en2.hasMoreElements())
            {
                name = (String) en2.nextElement();
                oa.writeObject(name);
                Object val = session.getAttribute(name);
                oa.writeObject(val);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return ba.size();
    }

    /**
     * Same measure for a single object: the byte count of the buffer after writing it, with
     * failures printed rather than thrown.
     */
    public static int size(Object obj)
    {

        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        try
        {
            ObjectOutputStream oa = new ObjectOutputStream(ba);
            oa.writeObject(obj);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return ba.size();
    }

    /**
     * A null list gives the text List is empty., while an empty list gives an empty string. Items
     * are appended with their index and no separator, e.g. [a, b] gives List item 0:aList item
     * 1:b.
     */
    public static String listToString(List list)
    {
        if (list == null)
        {
            return "List is empty.";
        }

        StringBuffer sb = new StringBuffer(1000);

        for (int i = 0; i < list.size(); i++)
        {
            sb.append("List item ").append(i).append(":").append(list.get(i).toString());
        }

        return sb.toString();
    }

}
