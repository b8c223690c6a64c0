/*
 * Exercises the web layer's exception handling: testAppErrorHandler either returns a page or
 * throws a chosen exception type based on the id parameter. The three @ExceptionHandler methods in
 * the same controller intercept some of those types and log the request method, URL and stack
 * trace. After logging, one ends quietly, one rethrows, and one sends the user to a help page.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TestApplicationExceptionController
{
	private Logger log = LogManager.getLogger(TestApplicationExceptionController.class);

	/**
	 * id 0 returns blank.html, and ids 1 to 5 throw ApplicationException, ServiceException,
	 * IOException, SQLException and RuntimeException in turn. Any other value throws a plain
	 * Exception, which none of the handlers below match.
	 */
	@RequestMapping(value="/testAppErrorHandler.action")
	public String testAppErrorHandler(@RequestParam(value="id") Integer id, 
			HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		if (id == 0)
		{
			return "blank.html";
		}
		else if(id == 1)
		{
			throw new ApplicationException("ApplicationException, id="+id);
		}
		else if(id == 2)
		{
			throw new ServiceException("ServiceException, id="+id);
		}
		else if(id == 3)
		{
			throw new IOException("IOException, id="+id);
		}
		else if(id == 4)
		{
			throw new SQLException("SQLException, id="+id);
		}
		else if(id == 5)
		{
			throw new RuntimeException("RuntimeException, id="+id);
		}
		else
		{
			throw new Exception("Generic Exception, id="+id);
		}
	}

	/**
	 * Takes the IOException thrown for id 3; it logs the exception and returns no view name.
	 */
	@ExceptionHandler(value = IOException.class)
	public void logIOException(HttpServletRequest request, Exception ex)
	{
		log.error("Request: " + request.getMethod() + " " + request.getRequestURL());
		log.error("Exception Raised: ", ex);
	}

	/**
	 * Logs the exception and then rethrows it, so the SQLException from id 4 is not settled by
	 * this controller.
	 */
	@ExceptionHandler(value = SQLException.class)
	public void logSQLException(HttpServletRequest request, Exception ex) throws Exception
	{
		log.error("Request: " + request.getMethod() + " " + request.getRequestURL());
		log.error("Exception Raised: ", ex);
		throw ex;
	}

	/**
	 * Takes RuntimeException and its subclasses, such as the one thrown for id 5, and renders
	 * /common/help.jsp. That name has no pageMap entry in SpringViewResolver, so it is resolved as
	 * written.
	 */
	@ExceptionHandler(value = RuntimeException.class)
	public String logException(HttpServletRequest request, Exception ex)
	{
		log.error("Request: " + request.getMethod() + " " + request.getRequestURL());
		log.error("Exception Raised: ", ex);
		return "/common/help.jsp";
	}
}
