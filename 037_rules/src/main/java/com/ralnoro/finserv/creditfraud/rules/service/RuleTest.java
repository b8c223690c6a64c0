/*
 * Declares one rule test run. Setters take SAS code, early and late dates, debug and test-mode
 * flags and an observation count, all passed as Strings. Submit methods run the test, and getters
 * report error and warning counts, log lines and a decorated log. The shutdown, destroy and close
 * methods end the run, and getSqlConnection exposes a JDBC Connection.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;

import java.sql.Connection;
import java.util.ArrayList;

public interface RuleTest {

	public Integer getErrorCount() throws ServiceException;

	public String[] getLogLines();

	public String getDecoratedLog() throws ServiceException;

	public String getSasCode();

	public void setSasCode(String test);

	public void setEarlyDate(String earlyDate);

	public void setLateDate(String lateDate);

	public Integer getWarningCount() throws ServiceException;

	public void submit() throws ServiceException;

	/**
	 * Unlike submit, this takes a file name together with archive and format flags as Strings. It
	 * declares ServiceException like submit does.
	 */
	public void submitFile(String fileName, String fileArchiveFlag, String fileFormat) throws ServiceException;

	public void setDebugFlag(String debugFlag);

	public void setTestModeFlag(String testModeFlag);

	public void setObsCount(String obs);

	public void shutdown();

	public void destroy();

	public Connection getSqlConnection() throws ServiceException;

	public void close();

        public ArrayList validateForSubmit() throws ServiceException;

        public String toString();
}
