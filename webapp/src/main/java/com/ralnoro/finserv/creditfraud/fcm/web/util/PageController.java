package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pagination configured here.
 */
public class PageController implements Serializable {

    /**
     * Logger
     */
    private static final Logger log = LogManager.getLogger(PageController.class);

    /** The request attribute name of the pagination bean */
    public static final String BEAN_NAME = "pageBean";

    public static final String TOTAL_RECORDS = "totalRecords";
    public static final String TOTAL_PAGES = "totalPages";
    public static final String RECORDS_PER_PAGE = "recordsPerPage";
    public static final String CURRENT_PAGE = "currentPage";
    public static final String START_CNT = "start";
    public static final String END_CNT = "end";
    public static final String MOVE = "move";

    /** "PageBean -- Bean for storing pagination attributes" */
    private int totalPages = 0;
    private int totalRecords = 0;
    private int recordsPerPage = 0;
    private int currentPage = 0;
    private int startCount = 0;
    private int endCount = 0;
    private String move = "";
    private Map<String, String> paramMap = null;
    private boolean pageable = false;

    /**
    * @return the currentPage
    */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * @param currentPage the currentPage to set
     */
    public void setCurrentPage(
        final int currentPage) {
        this.currentPage = currentPage;
    }

    /**
    * @return the endCount
    */
    public int getEndCount() {
        return endCount;
    }

    /**
     * @param endCount the endCount to set
     */
    public void setEndCount(
        final int endCount) {
        this.endCount = endCount;
    }

    /**
    * @return the move
    */
    public String getMove() {
        return move;
    }

    /**
     * @param move the move to set
     */
    public void setMove(
        final String move) {
        this.move = move;
    }

    /**
    * @return the recordsPerPage
    */
    public int getRecordsPerPage() {
        return recordsPerPage;
    }

    /**
     * @param recordsPerPage the recordsPerPage to set
     */
    public void setRecordsPerPage(
        final int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    /**
    * @return the startCount
    */
    public int getStartCount() {
        return startCount;
    }

    /**
     * @param startCount the startCount to set
     */
    public void setStartCount(
        final int startCount) {
        this.startCount = startCount;
    }

    /**
    * @return the totalPages
    */
    public int getTotalPages() {
        return totalPages;
    }

    /**
     * @param totalPages the totalPages to set
     */
    public void setTotalPages(
        final int totalPages) {
        this.totalPages = totalPages;
    }

    /**
    * @return the totalRecords
    */
    public int getTotalRecords() {
        return totalRecords;
    }

    /**
     * @param totalRecords the totalRecords to set
     */
    public void setTotalRecords(
        final int totalRecords) {
        this.totalRecords = totalRecords;
    }

    /**
    * @return the pageable
    */
    public boolean isPageable() {
        return pageable;
    }

    /**
     * @param paginatedDisplay the pageable to set
     */
    public void setPageable(
        final boolean paginatedDisplay) {
        pageable = paginatedDisplay;
    }


    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(
        Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }



    /**
     * Takes a request and a list and returns a PageBean for it, set attributes on the request.
     * @param argRequest the request to look for totalRecords and recordsPerPage as parameter
     * @param argParams the parameter map to set start and end counts
     * @param argDataList the data to paginate
     * @return the pagination bean
     * @throws ApplicationException A system or technical error occurred.
     */
    public static PageController getPaginationBean(
        final HttpServletRequest argRequest,
        Map argParams,
        final List argDataList) throws ApplicationException {
        int totalPages = 1;
        int currentPage = 0;
        double totalRecords = (argDataList != null ? argDataList.size() : 0);
        int recordsPerPage = 20;
        String move = "";

        // user can set totalRecords and recordsPerPage
        if (totalRecords <= 0 && !StringUtil.isEmptyIgnoreSpace(argRequest.getParameter(TOTAL_RECORDS))) {
            totalRecords = (int) Double.parseDouble(argRequest.getParameter(TOTAL_RECORDS));
        }
        if (!StringUtil.isEmptyIgnoreSpace(argRequest.getParameter(RECORDS_PER_PAGE))) {
            recordsPerPage = Integer.parseInt(argRequest.getParameter(RECORDS_PER_PAGE));
        }

        // compute totalPages
        if (totalRecords > 0) {
            totalPages = (int) Math.ceil(totalRecords / recordsPerPage);
        }

        // currentPage is set as a request parameter
        if (!StringUtil.isEmptyIgnoreSpace(argRequest.getParameter(MOVE))) {
            // get move parameter
            move = argRequest.getParameter(MOVE);

            // get current page
            if (argRequest.getParameter(CURRENT_PAGE) != null) {
                currentPage = (int) Math.ceil(Double.parseDouble(argRequest.getParameter(CURRENT_PAGE)));
            }
        } else { // if move parameter not there (regardless of currentPage parameter)
            // first page at startup
            currentPage = 1;
        }

        if (argParams == null) {
            argParams = new HashMap();
        }

        // update the start and end rows in the parameters
        // set start counter parameter based upon currentPage and recordsPerPage
        int startCount = (recordsPerPage * (currentPage - 1) + 1);
        startCount = (startCount < 0 ? 1 : startCount);
        argParams.put(START_CNT, new Integer(startCount));

        // set end counter parameter based upon currentPage and recordsPerPage
        int endCount = recordsPerPage * currentPage;
        endCount = (endCount > totalRecords ? (int) totalRecords : endCount);
        endCount = (endCount < recordsPerPage ? recordsPerPage : endCount);
        argParams.put(END_CNT, new Integer(endCount));

        // setting Page Controller bean
        PageController pageBean = new PageController();
        pageBean.setCurrentPage(currentPage);
        pageBean.setTotalPages(totalPages);
        pageBean.setTotalRecords((int) totalRecords);
        pageBean.setRecordsPerPage(recordsPerPage);
        pageBean.setStartCount(startCount);
        pageBean.setEndCount(endCount);
        pageBean.setMove(move);
        pageBean.setParamMap(argParams);
        pageBean.setPageable(true);

        // set pageBean attribute in request
        argRequest.setAttribute(BEAN_NAME, pageBean);

        return pageBean;
    }
}
