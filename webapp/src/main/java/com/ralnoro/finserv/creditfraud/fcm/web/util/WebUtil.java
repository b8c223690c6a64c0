/*
 * Copies values into request attributes from one of two sources. The first source is the request's
 * own parameters, minus a skip list. The second is a map saved in the session under the id given
 * by the "rpid" parameter, which is removed once loaded.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import javax.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebUtil
{
    private WebUtil()
    {
    }

    private static String REDIRECT_PARAMS_ID = "rpid";
    private static String PREFIX = "__";

    public static void setParametersAsAttributes(final HttpServletRequest req, String... ignoreParameterNames)
    {
        // Copy the request parameters as request attributes, except the ignored names
        List skipNamesList = ListUtil.asList(ignoreParameterNames);
        // Sorting is required because binarySearch below only works on a sorted list.
        ListUtil.sort(skipNamesList);

        Enumeration params = req.getParameterNames();
        while(params.hasMoreElements())
        {
            String name = (String)params.nextElement();
            // A negative result means the name is not in the skip list.
            if (ListUtil.binarySearch(skipNamesList, name) < 0)
            {
                // For a repeated parameter, only its first value is copied.
                req.setAttribute(name, req.getParameter(name));
            }
        }
    }

    public static void setParametersAsAttributes(final HttpServletRequest req)
    {
        setParametersAsAttributes(req, null);
    }

    public static void loadRedirectParameters(HttpServletRequest req)
    {
        String id = req.getParameter(REDIRECT_PARAMS_ID);
        // The value of the rpid parameter is used as the session attribute name.
        Map params = (Map) req.getSession().getAttribute(id);
        // An empty map stays in the session. A non-empty one is copied and then removed, so it is
        // applied only once.
        if (params != null && params.size() != 0)
        {
            Iterator iter = params.keySet().iterator();
            while(iter.hasNext())
            {
                String name = (String) iter.next();
                req.setAttribute(name, params.get(name));
            }
            // now remove parameters from session
            req.getSession().removeAttribute(id);
        }

    }
}
