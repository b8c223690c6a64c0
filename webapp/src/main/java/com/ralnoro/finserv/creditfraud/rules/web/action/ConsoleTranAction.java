/*
 * Handles the Struts dispatch requests of a transaction data console that copies, edits, sends,
 * views and pages through transactions held in .ags and .usc data files under a configured folder,
 * and that browses, recycles or discards messages on queues. Each public action first calls the
 * rules service privilege check with "UPDTCON", then reads request parameters and hands the work
 * to the transaction service. getSelectedRows turns the "rows" parameter into RangeValue ranges
 * that the file and queue actions loop over. getDataFiles reloads the shared _tranDataLocation
 * field, which getDataFile then resolves names against. Outcomes reach the JSP as request
 * attributes or as parameters on a redirect back to listTransactions.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.TransactionService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * The action class in charge of dealing with all requests from the Transaction Data Console.
 */
public class ConsoleTranAction extends DispatchAction {

  /**
   * Looked up from the application registry when the instance is created; the constructor body
   * relies on it already being set, which holds because field initializers run before the
   * constructor body.
   */
  private RulesService _rulesService = (RulesService) 
    AppRegistryFactory.getAppRegistry().getBean("rulesService");

  /**
   * Must stay declared above the queue-name fields: instance initializers run in textual order, so
   * moving this below them would leave it null when they call getProperty and creation would fail
   * with a NullPointerException.
   */
  private TransactionService _tranService = (TransactionService)
    AppRegistryFactory.getAppRegistry().getBean("_transactionService");
  
  /**
   * Folder holding the data files, always ending in a separator once set. It is assigned only in
   * getDataFiles, so getDataFile resolves against whatever value the most recent listing call
   * stored.
   */
  private String _tranDataLocation;

  // Queue Names
  private String _midtierDataQueue = _tranService.getProperty("ags_mq_queue");
  /**
   * Both queue names are read once per instance and are used only in the confirmation and error
   * text of sendTransactions.
   */
  private String _uscDataQueue = _tranService.getProperty("webapp.uscdata.queue");

  // Transaction Display Columns
  private Set tranDisplayCols;
  /**
   * Names a rules-service property whose value is a whitespace-separated list of column names; the
   * constructor turns it into tranDisplayCols.
   */
  private static final String COMMON_RULE_RESULTS_COL_PROP = "common_rule_results_columns";
  
  // Data file types
  private static final String AGS_FILE_SUFFIX = ".ags";
  /**
   * Suffix matching throughout uses String.endsWith, which is case-sensitive, so a file named
   * "X.AGS" matches neither suffix.
   */
  private static final String USC_FILE_SUFFIX = ".usc";

  /**
   * Constructor.
   */
  public ConsoleTranAction() throws ApplicationException {
    String propValue = _rulesService.getProperty(COMMON_RULE_RESULTS_COL_PROP);
    // StringTokenizer with no delimiter argument splits on spaces, tabs and line breaks. The
    // TreeSet keeps the names sorted and collapses repeats; for example "amt mcc AMT" becomes the
    // set AMT, MCC.
    StringTokenizer strtok = new StringTokenizer(propValue);
    tranDisplayCols = new TreeSet();

    while(strtok.hasMoreTokens())
    {
      String token = strtok.nextToken();
      token = token.toUpperCase().trim();
      tranDisplayCols.add(token);
    }
  }
  
  /**
   * Copies the selected transactions from .ags and .usc files to destination datafile 
   * 
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs copying of transactions
   */
  public ActionForward copyTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {
    // The privilege check sits outside the try block, so anything it throws propagates to Struts
    // rather than becoming a confirmation message.
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.copyTransactions");
    ActionRedirect redirect = new ActionRedirect(
      mapping.findForward("listTransactions"));
    String src = req.getParameter("dataFile");
    String dest = req.getParameter("destFile");

    // The redirect carries the source file name, so the list page reloads the file the user copied
    // from.
    redirect.addParameter("dataFile", src);

    int count = 0;
    
    try
    {
      String rows = req.getParameter("rows");
      File srcFile = getDataFile(src);
      if (!srcFile.exists()) 
        throw new ServiceException("Data file + " + srcFile.getPath() + " does not exist ");
      // Only the source must exist; the destination is merely checked to lie inside the data
      // folder, and creating it is left to the service.
      File destFile = getDataFile(dest);
      
      // Sources with any other suffix skip the loop, leaving count at 0 so the page reports that 0
      // transactions were copied.
      if (src.endsWith(AGS_FILE_SUFFIX) || src.endsWith(USC_FILE_SUFFIX))
      {
        List selectedRows = getSelectedRows(rows);
        for (Iterator iter = selectedRows.iterator(); iter.hasNext();)
        {
          RangeValue range = (RangeValue) iter.next();
          // Each range is copied by its own service call and the returned counts are summed.
          // Ranges are not merged, so rows listed twice are copied twice.
          count += _tranService.copyTransactions(srcFile, destFile, range.start, range.end);
        }
      }
      redirect.addParameter("confirmationMessage", 
        count + " transactions have been copied from " + src + " to " + dest);
    }
    catch(Exception e)
    {
      // Any failure, including a missing source file or a malformed row list, becomes redirect
      // parameters instead of an exception, so the user always lands back on the list page.
      redirect.addParameter("confirmationMessage",
        "The requested operation could not be completed");
      redirect.addParameter("errorMessage", 
        "Error encountered copying transactions on data file " + dest + " " + e.getMessage());
    }

    return redirect;
  }


  /**
   * Updates the selected transactions on the .ags files
   * 
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs while updating transactions.
   */
  public ActionForward updateTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.updateTransactions");
    ActionRedirect redirect = new ActionRedirect(
      mapping.findForward("listTransactions"));
    String fileName = req.getParameter("dataFile");
    String data = req.getParameter("data");

    redirect.addParameter("dataFile", fileName);

    int count = 0;
    
    try
    {
      String rows = req.getParameter("rows");
      File dataFile = getDataFile(fileName);
      if (!dataFile.exists()) 
        throw new ServiceException("Data file + " + dataFile.getPath() + " does not exist ");
        
      // Updates apply only to .ags files; a .usc name passes the existence check but leaves count
      // at 0.
      if (fileName.endsWith(AGS_FILE_SUFFIX))
      {
        List selectedRows = getSelectedRows(rows);
        // The name=value data is parsed once, before any range is touched, so malformed input
        // fails before any transaction is changed.
        Map dataMap = parseInputData(data);
        
        for (Iterator iter = selectedRows.iterator(); iter.hasNext();)
        {
          RangeValue range = (RangeValue) iter.next();
          count += _tranService.updateTransactions(dataFile, range.start, range.end, dataMap);
        }
      }
      redirect.addParameter("confirmationMessage", 
        count + " transactions have been updated on data file " + fileName);
    }
    catch(Exception e)
    {
      redirect.addParameter("confirmationMessage",
        "The requested operation could not be completed");
      redirect.addParameter("errorMessage", 
        "Error encountered updating transactions on data file " + fileName + " " + e.getMessage());
    }

    return redirect;
  }

  /**
   * Sends the selected transactions to the destination queue
   * 
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs while sending transactions.
   */
  public ActionForward sendTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.sendTransactions");
    ActionRedirect redirect = new ActionRedirect(
      mapping.findForward("listTransactions"));
    String fileName = req.getParameter("dataFile");

    redirect.addParameter("dataFile", fileName);

    int count = 0;
    // Starts empty so the error message can be built even when the failure happens before a queue
    // is chosen.
    String queue = "";
    try
    {
      String rows = req.getParameter("rows");
      File dataFile = getDataFile(fileName);
      if (!dataFile.exists()) 
        throw new ServiceException("Data file + " + dataFile.getPath() + " does not exist ");
        
      if (fileName.endsWith(AGS_FILE_SUFFIX) ||
          fileName.endsWith(USC_FILE_SUFFIX))
      {
        // Transactions from all ranges are gathered into one list first, so the send methods are
        // called once with the full selection rather than once per range.
        List selectedRows = getSelectedRows(rows);
        List selectedTrans = new ArrayList();
        for (Iterator iter = selectedRows.iterator(); iter.hasNext();)
        {
          RangeValue range = (RangeValue) iter.next();
          selectedTrans.addAll(_tranService.getPumperTransactions(dataFile, range.start, range.end));
        }
        
        // The suffix decides both the send method and which configured queue name appears in the
        // message.
        if (fileName.endsWith(AGS_FILE_SUFFIX))
        {
          count = _tranService.sendAgsPumperTransactions(selectedTrans);
          queue = _midtierDataQueue;
        }
        else
        {
          count = _tranService.sendUscPumperTransactions(selectedTrans);
          queue = _uscDataQueue;
        }
      }
      redirect.addParameter("confirmationMessage", 
        count + " transactions have been written to the " + queue + " queue.");
    }
    catch(Exception e)
    {
      redirect.addParameter("confirmationMessage",
        "The requested operation could not be completed");
      redirect.addParameter("errorMessage", 
        "Error encountered sending transactions to the " + queue + " queue: " + e.getMessage());
    }

    return redirect;
  }

  /**
   * Recycles the selected transactions in the reject queue
   * 
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs recycling transactions.
   */
  public ActionForward recycleRejectedTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {

    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.recycleRejectedTransactions");
    ActionRedirect redirect = new ActionRedirect(
      mapping.findForward("listTransactions"));
    String fileName = req.getParameter("dataFile");
    String selectedIdList = req.getParameter("idList");

    redirect.addParameter("dataFile", fileName);

    try
    {
      String rows = req.getParameter("rows");
      // One flag covers all ranges; a range that returns errors does not stop the later ranges
      // from being recycled.
      boolean hasErrors = false;
      List selectedRows = getSelectedRows(rows);
      for (Iterator iter = selectedRows.iterator(); iter.hasNext();)
      {
        RangeValue range = (RangeValue) iter.next();
        
        // The ranges are applied to the reject queue through the service alone; the data file name
        // is only echoed back on the redirect.
        List errors = _tranService.recycleRejectedTransactions(range.start, range.end);
        if ((errors != null) && (errors.size() > 0))
          hasErrors = true;
      }
      if (hasErrors)
      {
        redirect.addParameter("errorMessage", "One or more transactions could not be recycled");
        redirect.addParameter("confirmationMessage",
          "The requested operation could not be completed");
      }
      else
      {
        redirect.addParameter("confirmationMessage", "The selected transactions have been recycled");
      }
    }
    catch(Exception e)
    {
      redirect.addParameter("confirmationMessage",
        "The requested operation could not be completed");
      redirect.addParameter("errorMessage", 
        "Error encountered recycling transactions: " + e.getMessage());
    }

    return redirect;
  }

  /**
   * Discards the selected transactions in the reject queue.
   * 
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs discarding transactions.
   */
  public ActionForward discardRejectedTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {

    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.discardRejectedTransactions");
    ActionRedirect redirect = new ActionRedirect(
      mapping.findForward("listTransactions"));
    String fileName = req.getParameter("dataFile");
    String selectedIdList = req.getParameter("idList");
    redirect.addParameter("dataFile", fileName);
    try
    {
      String rows = req.getParameter("rows");
      List selectedRows = getSelectedRows(rows);
      for (Iterator iter = selectedRows.iterator(); iter.hasNext();)
      {
        RangeValue range = (RangeValue) iter.next();
        // Each range is discarded by its own call; an exception from any range stops the remaining
        // ranges and reports the failure.
        _tranService.discardRejectedTransactions(range.start, range.end);
      }
      redirect.addParameter("confirmationMessage", "The selected transactions have been discarded");
    }
    catch(Exception e)
    {
      redirect.addParameter("confirmationMessage",
        "The requested operation could not be completed");
      redirect.addParameter("errorMessage", 
        "Error encountered recycling transactions: " + e.getMessage());
    }

    return redirect;
  }

  /**
   * Gets the QueueMessages from the queue and displays details of a selected transaction.
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   */
  public ActionForward viewQueueTransaction(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException
  {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.viewQueueTransaction");
    String queue = req.getParameter("queue");
    String id = req.getParameter("idList");
    ActionForward forward = mapping.findForward("tranDataDetail");
    
    try
    {
      // The idList parameter is read as a single index, and start equal to end asks for exactly
      // one message; a non-numeric value throws NumberFormatException, which the catch turns into
      // an error message.
      int start = Integer.parseInt(id);
      int end = start; 
      List transactions = _tranService.browseMessages(start, end, queue);
      // An empty result means nothing exists at that index, which is reported as a message instead
      // of an error.
      if (transactions.size() > 0)
      {
        TransactionData tData = (TransactionData) transactions.get(0);
        req.setAttribute("transaction", tData);
      }
      else
      {
        req.setAttribute("confirmationMessage", "The requested operation could not be completed");
        req.setAttribute("errorMessage", "The selected transaction at index " + id + " cannot be processed");
      }
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    }
    catch(Exception e)
    {
      req.setAttribute("confirmationMessage", "The requested operation could not be completed");
      req.setAttribute("errorMessage", "Error encountered reading message from: " + queue + " " + e.getMessage());
    }
    
    return forward;
  }


  /**
   * Displays the details of a selected transaction.
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   */
  public ActionForward viewTransaction(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException
  {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.viewTransaction");
    String fileName = req.getParameter("dataFile");
    String id = req.getParameter("idList");
    // Set before the try block so the detail page knows the data type even when reading fails.
    req.setAttribute("dataType", fileName);
    ActionForward forward = mapping.findForward("tranDataDetail");
    
    try
    {
      // Names ending in "reject" read from the reject queue by index instead of from a file.
      if (fileName.endsWith("reject"))
      {
        int start = Integer.parseInt(id);
        int end = start; 
        List transactions = _tranService.browseMessages(start, end, _tranService.getRejectQueue());
        if (transactions.size() > 0)
        {
          TransactionData tData = (TransactionData) transactions.get(0);
          req.setAttribute("transaction", tData);
        }
        else
        {
          req.setAttribute("confirmationMessage", "The requested operation could not be completed");
          req.setAttribute("errorMessage", "The selected transaction at index " + id + " cannot be processed");
        }
        
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      }
      else if (fileName.endsWith(AGS_FILE_SUFFIX) ||
               fileName.endsWith(USC_FILE_SUFFIX))
      {
        // Goes through getDataFile, so a name that resolves outside the data folder is rejected
        // before the index is parsed.
        File dataFile = getDataFile(fileName);
        if (!dataFile.exists()) 
          throw new ServiceException("Data file + " + dataFile.getPath() + " does not exist ");

        // Same single-index convention as the queue branch: the one-element range start..start
        // selects one record.
        int start = Integer.parseInt(id);
        int end = start;
        List transactions = new ArrayList();
        if (fileName.endsWith(AGS_FILE_SUFFIX) ||
            fileName.endsWith(USC_FILE_SUFFIX))
        {
          transactions = _tranService.getPumperTransactions(dataFile, start, end);
          if (transactions.size() > 0)
          {
            TransactionData tData = (TransactionData) transactions.get(0);
            req.setAttribute("transaction", tData);
          }
          else
          {
            req.setAttribute("confirmationMessage", "The requested operation could not be completed");
            req.setAttribute("errorMessage", "The selected transaction at index " + id + " cannot be processed");
          }
        }
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      }
    }
    catch(Exception e)
    {
      req.setAttribute("confirmationMessage", "The requested operation could not be completed");
      req.setAttribute("errorMessage", "Error encountered reading data file: " + fileName + " " + e.getMessage());
    }
    
    return forward;
  }



  /**
   * Lists data files of type *.AGS or *.USC
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   */
  public ActionForward listDataFiles(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {

    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.listDataFiles");
      
    // The parameter may hold just a suffix such as ".ags" or a full file name; getDataFiles
    // matches only on how it ends, so both work.
    String fileType = req.getParameter("dataFile");
      
    // Also refreshes _tranDataLocation as a side effect, which later file actions resolve names
    // against.
    List dataFileList = getDataFiles(fileType);
    req.setAttribute("dataType", fileType);  
    req.setAttribute("dataFiles", dataFileList);  
    ActionForward forward = mapping.findForward("tranDataFiles");

    return forward;
  }


  /**
   * Lists the transaction Queues .
   * @param mapping 
   * @param form
   * @param req
   * @param res
   * @return Forward
   */
  public ActionForward listDataQueues(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res) 
  throws ApplicationException 
  {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.listDataQueues");
      
    // Only exposes the three configured queue names for the queue page; no queue is read here.
    req.setAttribute("rejectQueue", _tranService.getRejectQueue());
    req.setAttribute("agsQueue", _tranService.getAgsDataQueue());
    req.setAttribute("safQueue", _tranService.getSafQueue());
    ActionForward forward = mapping.findForward("tranDataQueues");

    return forward;
  }

  /**
   * Browses the transactions in the queue.
   * 
   * @param mapping
   * @param form passed to the action
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs finding the transactions
   */
  public ActionForward browseMessages(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.browseMessages");
      
    String queue = req.getParameter("queue");
    ActionForward redirect = mapping.findForward("tranDataQueues");
    String startParam = req.getParameter("start");
    String endParam = req.getParameter("end");

    // A missing start becomes 1 and anything below 1 is raised to 1; a missing or non-positive end
    // becomes 100. For example start "0" and end "-5" give the range 1..100. A non-numeric value
    // throws outside the try block.
    int start = (!StringUtil.isEmptyIgnoreSpace(startParam))?Integer.parseInt(startParam):1;
    start = (start <= 1)?1:start;

    int end =  (!StringUtil.isEmptyIgnoreSpace(endParam))?Integer.parseInt(endParam):100;
    end = (end > 0)?end:100;
    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    req.setAttribute("showCount", new Integer(100));

    try
    {
      req.setAttribute("rejectQueue", _tranService.getRejectQueue());
      req.setAttribute("agsQueue", _tranService.getAgsDataQueue());
      req.setAttribute("safQueue", _tranService.getSafQueue());

      // browseMessages fills only the ETL-style display columns, because ETL_QUEUE_DATA selects
      // that branch of setTranDisplayData.
      List transactions = _tranService.browseMessages(start, end, queue);
      setTranDisplayData(req, transactions, ETL_QUEUE_DATA);

      req.setAttribute("queue", queue);
      req.setAttribute("size", new Integer(_tranService.getMessageCount(queue)));
      req.setAttribute("start", new Integer(start));
      // The shown end comes from how many messages came back, not the requested end; 40 messages
      // starting at 1 give end 40.
      req.setAttribute("end", new Integer(transactions.size() + start - 1));
    }
    catch(Exception e)
    {
      req.setAttribute("confirmationMessage", "The requested operation could not be completed");
      req.setAttribute("errorMessage", "Error encountered reading messages from : " + queue + " " + e.getMessage());
    }

    return redirect;
  }



  /**
   * Lists the transactions in the reject queue or in the AGS or USC file.
   * 
   * @param mapping
   * @param form passed to the action
   * @param req
   * @param res
   * @return Forward
   * @throws ApplicationException if an error occurs finding the transactions
   */
  public ActionForward listTransactions(
    ActionMapping mapping, 
    ActionForm form, 
    HttpServletRequest req, 
    HttpServletResponse res)
  throws ApplicationException {
    _rulesService.checkForPrivilege("UPDTCON", "ConsoleTranAction.listTransactions");
      
    String fileName = req.getParameter("dataFile");
    ActionForward redirect = mapping.findForward("viewTranData");
    String startParam = req.getParameter("start");
    String endParam = req.getParameter("end");

    // Same clamping of start and end as browseMessages.
    int start = (!StringUtil.isEmptyIgnoreSpace(startParam))?Integer.parseInt(startParam):1;
    start = (start <= 1)?1:start;

    int end =  (!StringUtil.isEmptyIgnoreSpace(endParam))?Integer.parseInt(endParam):100;
    end = (end > 0)?end:100;
    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    req.setAttribute("showCount", new Integer(100));

    try
    {
      // A null dataFile parameter makes endsWith throw inside the try, so it is reported as an
      // error message rather than propagating.
      if (fileName.endsWith("reject"))
      {
        List transactions = _tranService.getRejectTransactions(start, end);
        setTranDisplayData(req, transactions, REJECT_QUEUE_DATA);
        String queue = _tranService.getRejectQueue();
        
        req.setAttribute("queue", queue);
        req.setAttribute("dataQueue", _tranService.getAgsDataQueue());
        req.setAttribute("size", new Integer(_tranService.getMessageCount(queue)));
        req.setAttribute("start", new Integer(start));
        req.setAttribute("end", new Integer(transactions.size() + start - 1));
        req.setAttribute("dataType", "reject");
      }
      else if (fileName.endsWith(AGS_FILE_SUFFIX) ||
               fileName.endsWith(USC_FILE_SUFFIX))
      {
        // AGS / USC Files
        String fileType = (fileName.endsWith(AGS_FILE_SUFFIX))?AGS_FILE_SUFFIX:
          USC_FILE_SUFFIX;
      
        // Listing the sibling files comes first on purpose: it reloads _tranDataLocation, which
        // getDataFile then uses to resolve fileName.
        List dataFileList = getDataFiles(fileType);
        req.setAttribute("dataFiles", dataFileList);  
        
        File dataFile = getDataFile(fileName);
        if (!dataFile.exists()) 
          throw new ServiceException("Data file + " + dataFile.getPath() + " does not exist ");

        List transactions = new ArrayList();
        if (fileName.endsWith(AGS_FILE_SUFFIX) ||
            fileName.endsWith(USC_FILE_SUFFIX))
        {
          // Read one record extra to see if it has more
          transactions = _tranService.getPumperTransactions(dataFile, start, end + 1);
          // The display columns are set on the same list object stored as the "transactions"
          // attribute, so trimming it below also changes what the page shows.
          setTranDisplayData(req, transactions, USC_QUEUE_DATA);
        }
        
        // With start 1 and end 100 the service is asked for 1..101; getting back 101 records makes
        // hasMore true and drops the extra one, so 100 are shown.
        boolean hasMore = (transactions.size() > (end - start + 1));
        req.setAttribute("hasMore", new Boolean(hasMore));
        
        // Return the requested number of records
        if (hasMore) transactions.remove(transactions.size() - 1);
        
        req.setAttribute("start", new Integer(start));
        req.setAttribute("end", new Integer(transactions.size() + start - 1));
        // The total count is taken over the whole file, independent of the page being shown.
        req.setAttribute("size", new Integer(_tranService.getMessageCount(dataFile)));
        req.setAttribute("dataType", fileName);
        if (fileName.endsWith(AGS_FILE_SUFFIX))
          req.setAttribute("dataQueue", _tranService.getAgsDataQueue());
        else if (fileName.endsWith(USC_FILE_SUFFIX))
          req.setAttribute("dataQueue", _tranService.getUscDataQueue());
        req.setAttribute("trandataLocation", _tranDataLocation);
      }
      else
        throw new ServiceException(" The file " + fileName + " is not a valid data file.");
      
    }
    catch(Throwable e)
    {
      req.setAttribute("confirmationMessage", "The requested operation could not be completed");
      req.setAttribute("errorMessage", "Error encountered reading data file: " + fileName + " " + e.getMessage());
    }

    return redirect;
  }

  /**
   * Resolves a data file name against the transaction data location, making sure
   * the resulting file stays inside that location.
   * @param fileName the data file name
   * @return File the data file
   * @throws IOException if the path cannot be resolved
   * @throws ServiceException if the file lies outside the data location
   */
  private File getDataFile(String fileName) throws IOException, ServiceException
  {
    // The null check applies only to the base used for comparison; the file itself is built from
    // the raw field.
    String base = (_tranDataLocation == null) ? "" : _tranDataLocation;
    File file = new File(_tranDataLocation + fileName);
    String basePath = new File(base).getCanonicalPath();
    // Adding the trailing separator keeps a sibling such as "/data/trans2/x.ags" from passing as
    // inside "/data/trans". Canonical paths resolve ".." and links, so with location
    // "/data/trans/" the name "../etc/x.ags" becomes "/data/etc/x.ags" and is rejected.
    if (!basePath.endsWith(File.separator))
      basePath += File.separator;
    if (!file.getCanonicalPath().startsWith(basePath))
      throw new ServiceException(" The file " + fileName + " is not a valid data file.");
    return file;
  }

  /**
   * Finds the data files (*.USC, *.AGS)
   * @return List the list of data file names
   */
  private synchronized List getDataFiles(String type)
  {
    // The property is read again on every call and the result is stored in the shared field;
    // synchronized keeps concurrent listings from interleaving this read and the separator fix-up.
    _tranDataLocation = _tranService.getProperty("webapp.trandata.location");

    if (!_tranDataLocation.endsWith("/") && !_tranDataLocation.endsWith("\\"))
      _tranDataLocation += "/";
            
    File dataFolder = new File(_tranDataLocation);
    List dataFileList = new ArrayList();

    if (dataFolder.exists() && dataFolder.isDirectory())
    {
      String[] dataFiles = dataFolder.list();
      for (int i = 0; i < dataFiles.length; i++)
      {
        // type is only examined for its suffix, so a full file name lists all files of the same
        // kind; any other type yields an empty list.
        if (type.endsWith(USC_FILE_SUFFIX) && dataFiles[i].endsWith(USC_FILE_SUFFIX))
          dataFileList.add(dataFiles[i]);
        else if (type.endsWith(AGS_FILE_SUFFIX) && dataFiles[i].endsWith(AGS_FILE_SUFFIX))
          dataFileList.add(dataFiles[i]);
      }
      // Sorted by plain String order, so upper-case names come before lower-case ones.
      Collections.sort(dataFileList);
    }
    return dataFileList;
  }

  //-- Transaction Display Methods 

  //-- Columns
  private static int SMH_TRAN_ID_LENGTH = 6;
  private static int SMH_TRAN_ID_OFFSET = 14;

  //-- Filetypes
  private static int TRAN_DATA_PUMPER = 1;
  
  //-- Queue Types
  private static int USC_QUEUE_DATA = 0;
  /**
   * Values passed to setTranDisplayData to choose which display attributes it sets.
   */
  private static int SAF_QUEUE_DATA = 1;
  private static int ETL_QUEUE_DATA = 2;
  private static int REJECT_QUEUE_DATA = 3;
  
  /**
   * Sets the transactions and their display columns in the request.
   * 
   * @param req
   * @param records the transactions to display
   * @param type  the queue type of the transactions
   * @throws Exception if an error occurs 
   */
  private void setTranDisplayData(
    HttpServletRequest req,
    List records,     
    int type) throws Exception {

    DataInputStream dis = null;

    try {
      // The records are stored first, so every type, including the reject type that returns right
      // after, gets the "transactions" attribute.
      req.setAttribute("transactions", records);

      // Reject queue listings get no column attributes at all.
      if (type == REJECT_QUEUE_DATA) 
        return;
      else if ((type == USC_QUEUE_DATA) || (type == SAF_QUEUE_DATA))
      {
        Map ruleVars = new HashMap();
        req.setAttribute("commonCols", tranDisplayCols);
        req.setAttribute("varCols", ruleVars);
      }
      else if (type == ETL_QUEUE_DATA) 
      {
        Map etlCmxMap = new HashMap();
        req.setAttribute("commonCols", tranDisplayCols);
        // The ETL column sets are created empty and added only when there is at least one record;
        // with no records only commonCols is set.
        if (records.size() > 0)
        {
          TransactionData tData = (TransactionData) records.get(0);
          SortedSet etlCmxCols = new TreeSet();
          SortedSet etlAlertCols = new TreeSet();
          req.setAttribute("etlCmxCols", etlCmxCols);
          req.setAttribute("etlAlertCols", etlAlertCols);
        }
      }
    }
    finally
    {
      if (dis != null)
      {
        try { dis.close(); } catch(Exception e) {}
      }
    }
  }

  /**
   * Get the field display value.
   * @param msgTranId message transaction id (key to transaction)
   * @param fieldName name of the field
   * @param tran  byte array representing transaction information
   * @return String
   * @throws ServiceException if an error occurs getting field value
   */
  private String getFieldDisplayValue(String msgTranId, String fieldName, byte[] tran)
  throws ServiceException {
    try {
      String value = "";
      
      // The service returns null when the field has no position in this record, which yields an
      // empty string rather than an error.
      Integer fieldPosInt = _tranService.getFieldPosInTransaction(fieldName, tran);
      if (fieldPosInt == null)
        return value;
      else
      {
        int fieldPos = fieldPosInt.intValue();
        int fieldLen = _tranService.getFieldForName(fieldName).getLength(); 
        // The field must fit inside the record: for position 10 and length 4 a record of at least
        // 14 bytes is needed; a 13-byte record returns "".
        if (tran.length >= (fieldPos + fieldLen) )
        {
          byte[] fieldData = new byte[fieldLen]; 
          System.arraycopy(tran, fieldPos, fieldData, 0, fieldData.length);        
          // Cp037 is the Java name of the IBM EBCDIC code page 037 charset, so the bytes are
          // decoded as EBCDIC text.
          value = new String(fieldData, "Cp037");
          return value;
        }
        else
          return value;
      }
    } catch (UnsupportedEncodingException e) {
      throw new ServiceException(e);
    }
  
  }
  //-- Transaction Modification Utility Methods

  /**
   * Returns the Map containing the field values from the inputData to be used for modifying
   * the transaction.
   * @param inputData the input data containing the name-value pairs
   * @return the Map contain name-value pairs
   * @throws ServiceException if an error occurs parsing the data
   */
  private Map parseInputData(String inputData) throws ServiceException
  {
    Map dataMap = new HashMap();
    
    // Pairs are separated by commas and the whole element is trimmed; for example "AMT=100, MCC="
    // gives AMT mapped to "100" and MCC mapped to "". An empty input yields one empty element and
    // is rejected by the "=" check.
    String[] elements = inputData.split(",");
    
    for (int i = 0; i < elements.length; i++)
    {
      String element = elements[i].trim();
      if (element.indexOf("=") == -1)
        throw new ServiceException("Invalid value " + element + " entered");
      // String.split drops trailing empty strings, so "MCC=" splits into one part and gets an
      // empty value, while "A=B=C" splits into three parts and is rejected.
      String[] nameValue = element.split("=");
      
      if ((nameValue.length != 1) && (nameValue.length != 2))
        throw new ServiceException("Invalid value " + element + " entered");
      
      String fieldName = nameValue[0].trim();
      String value = (nameValue.length == 2)?nameValue[1].trim():"";
      // A repeated field name keeps only its last value, since put replaces the earlier entry.
      dataMap.put(fieldName, value);
    }
    return dataMap;
  }

  /**
   * Returns the list of selected rows from which requested operation is to be applied.
   * @param rows String that specifies the rows, For ex: 2, 5, 8-12, 13, 16, 19-22, 24, 25
   * @return List of selected rows represented by RangeValues.
   * @throws Exception if an error occurs determining the selected rows
   */
  List getSelectedRows(String rows) throws Exception {
    List selected = new ArrayList();
    
    // No rows specified, return all records
    if (StringUtil.isEmptyIgnoreSpace(rows))
    {
      // An empty or blank selection becomes one range from 1 to Integer.MAX_VALUE, so every action
      // treats it as all records.
      RangeValue rval = new RangeValue();
      rval.start = 1; 
      rval.end = Integer.MAX_VALUE;
      selected.add(rval);
      return selected;
    }
    // For "2, 5, 8-12" the result is the ranges 2-2, 5-5 and 8-12 in input order; overlapping or
    // repeated entries are kept as given, not merged.
    String[] elements = rows.split(",");
    for (int i = 0; i < elements.length; i++)
    {
      String element = elements[i].trim();
      if (element.indexOf("-") != -1)
      {
        String[] rangeElements = element.split("-");
        // A dash range must split into exactly two parts; "8-" splits into one and is rejected
        // here, while "-5" splits into "" and "5" and then fails in parseInt.
        if (rangeElements.length != 2)
        {
          StringBuffer buf = new StringBuffer();
          for (int j = 0; j < rangeElements.length; j++)
            buf.append(rangeElements[j]);
          throw new ServiceException("Invalid value " + buf.toString());
        }          
        int start = Integer.parseInt(rangeElements[0]);
        int end = Integer.parseInt(rangeElements[1]);
        // Reversed bounds are swapped, so "12-8" becomes 8-12.
        if (start > end)
        {
          int tmp = end;
          end = start;
          start = tmp;
        }
        RangeValue rval = new RangeValue();
        rval.start = start;
        rval.end = end;
        selected.add(rval);
      }              
      else
      {                 
        RangeValue rval = new RangeValue();
        // A single row is stored as a range whose start and end are equal.
        rval.start = rval.end = Integer.parseInt(element);
        selected.add(rval);
      }
    }
    return selected;
  }

  /**
   * Non-static inner class, so each instance holds a reference to the enclosing action; callers
   * read the two fields directly.
   */
  class RangeValue {
    int start;
    int end;
    
    public String toString()
    {
      return "Range:" + start + "-" + end;
    }
  }

  
  /**
   * Creating an instance runs the registry lookups, property reads and column parsing, which makes
   * this a quick way to check that the configuration loads.
   */
  public static void main(String[] args) throws Exception {
    new ConsoleTranAction();
  }

}
