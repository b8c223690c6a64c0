/*
 * Answers the entry-point actions of the web flow by returning fixed view strings, each logged at
 * debug level. A "forward:" result keeps the request on the server, while "redirect:" makes the
 * browser request the new URL. A visit to /start.action redirects to /login.action, which this
 * class answers by forwarding to /userTimezone.jsp.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class WebFlowController
{
	private Logger log = LogManager.getLogger(WebFlowController.class);

	/**
	 * Only POST is mapped, and the forward shows /index.jsp without changing the browser's URL.
	 */
	@RequestMapping(value="/commonAuthentication.action", method=RequestMethod.POST)
	public String commonAuthentication(HttpServletRequest req, HttpServletResponse res)
	{
		String view = "forward:/index.jsp";
		log.debug(view);
		return view;
	}

	@RequestMapping(value="/start.action")
	public String start(HttpServletRequest req, HttpServletResponse res)
	{
		String view = "redirect:/login.action";
		log.debug(view);
		return view;
	}

	@RequestMapping(value="/login.action", method = { RequestMethod.GET, RequestMethod.POST })
	public String loginAfter(HttpServletRequest req, HttpServletResponse res)
	{
		String view = "forward:/userTimezone.jsp";
		log.debug(view);
		return view;
	}

	@RequestMapping(value="/intro.action", method = { RequestMethod.GET, RequestMethod.POST })
	public String intro(HttpServletRequest req, HttpServletResponse res)
	{
		String view = "redirect:/intro.jsp";
		log.debug(view);
		return view;
	}
}
