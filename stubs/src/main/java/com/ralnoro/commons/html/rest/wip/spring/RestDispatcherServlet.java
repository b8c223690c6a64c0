// Stand-in for the vendor REST platform's dispatcher (com.ralnoro.commons.html.rest.wip.spring.RestDispatcherServlet):
// a Spring DispatcherServlet for the REST controllers; its @WebServlet URL patterns are read by CacheControlFilter.
package com.ralnoro.commons.html.rest.wip.spring;

import javax.servlet.annotation.WebServlet;

import org.springframework.web.servlet.DispatcherServlet;

@WebServlet(urlPatterns = { "/rest/*" })
public class RestDispatcherServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;
}
