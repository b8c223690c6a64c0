package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.rules.LookupListCharsetEncodingException;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ralnoro.finserv.creditfraud.rules.util.LabelValueBean;

/**
 * This manager provides the CRUD operations for the LookupList object. LookupLists are bound to an Input Mart object,
 * called InputFileMapping. The application can provide the supporting (SAS or JDBC) lookup list on the users behalf
 * (creates/deletes the lookup dataset in the database) and provide downloading support of the lookup list contents.
 * 
 */
public interface LookupListService {
  
  /**
   * Name the implementation is registered and looked up under; anything that resolves the service
   * by this string stops finding it if the constant and the registration drift apart.
   */
  public static final String BEAN_NAME = "lookupListService";

  /**
   * Extensions keep their leading dot, so a base name plus the constant is a full file name, for
   * example lkup_3 + ".sas7bdat" = lkup_3.sas7bdat, and suffix checks must compare against the
   * dotted form.
   */
  public static final String SAS_DATA_SET_FILE_EXTENSION = ".sas7bdat";
  /**
   * This and the SAS extension are the only two file types the contents methods describe;
   * getBadLookupListFileNameMap reports names with any other suffix.
   */
  public static final String CSV_FILE_EXTENSION = ".csv";
  
  /**
   * Returns a list of registered input marts (tables) that are valid candidates for lookup lists.
   * 
   * @see com.ralnoro.finserv.creditfraud.rules.domain.LookupList#getInputDataset()
   * 
   * @return a list of com.ralnoro.finserv.creditfraud.rules.utils.PropertyBrowser objects that represent the available
   *         lookup tables
   */
  public List getRecognizedLookupListList() throws ServiceException;

  /**
   * Returns a system generated table containing all lookup lists defined in the system. This is a generated lookup
   * list. It is not persistent in the database.
   * 
   * @see com.ralnoro.finserv.creditfraud.rules.domain.LookupList#getInputDataset()
   * 
   * @param includeDescription
   *          true means include the description attribute. false means do not include the description attribute
   * @param unformatInputDataset
   *          false means translate the input dataset column to its equivalent shorter name string value
   * @param businessUnitItem the business unit item
   * @param filters the filters
   * @return a string containing the requested columns of the lookup list query. if a lookup list for instance had
   *         otherThanHeader as true a string that looks like this might be returned: <br>
   *         name desc dataset fileName format <br>
   *         LookupList 1 This is the description. auth_transaction lkup_1.csv CSV <br>
   *         LookupList 2 And this is the description. exception_details lkup_2.sas7bdat SAS <br>
   *         LookupList 3. prst_tran_analytic lkup_3.csv CSV <br>
   * @throws ServiceException
   */
  public String getLookupListDefinitionDataLines(boolean includeDescription, boolean unformatInputDataset,
    BusinessUnitItem businessUnitItem, Map filters) throws ServiceException;

  /**
   * Returns a set of lookup list definitions based on the parameters given. Pass in all null values (or call
   * getLookupLists()) to return the complete list. To get all active lookup list pass in all null values and the active
   * flag.
   * 
   * @param name
   *          list name to match
   * @param inputDataset
   *          input dataset to match
   * @param queryType
   *          query type
   * @param activeFlag
   *          active
   * @param businessUnitId
   *          business unit id to match
   * @param deployedFlag
   *          deployed flag to match
   * @return list of lookup list
   * @throws ServiceException
   */
  public List<LookupList> getLookupLists(String name, String inputDataset, LookupList.LookupListQueryType queryType,
    boolean activeFlag, Long businessUnitId, Boolean deployedFlag) throws ServiceException;

  /**
   * Convenience method to return a set of lookup list definitions based on a collection of Ids passed in.
   * 
   * @param ids
   *          -
   * @return Collection
   * @throws ServiceException
   */
  public List<LookupList> getLookupLists(List ids) throws ServiceException;

  /**
   * Convenience method to return an individual lookup list definition based on an id.
   * 
   * @param id
   *          list id to match on
   * @return lookup list
   * @throws ServiceException
   */
  public LookupList getLookupList(Integer id) throws ServiceException;

  /**
   * Convenience method to return an individual lookup list definition based on an id. This call ensures
   * that the objects are fluffed out (contents, rules, etc.) and that they are in the latest update time.
   * 
   * @param l
   *          -
   * @return lookup list with contents reloaded
   * @throws ServiceException
   */
  public LookupList reloadLookupList(Integer l) throws ServiceException, OptimisticLockException;

  /**
   * Deletes the lookup list definition from the metadata repository. The lookup list is not deleted from
   * the lookup list repository. This is an unreversible operation. The application maintains a count of how many rules
   * are using the lookup list. If this value is greater than 0, the lookup list cannot be deleted. It would then be
   * necessary to retire the rules using the lookup list in order to zero out the rule count.
   * 
   * @param lookupList
   *          Lookup list entity.
   * @throws ServiceException
   */
  public void deleteLookupList(LookupList lookupList) throws ServiceException, LookupListInUseException,
    OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException;

    /**
     * Persists a new lookup list definition. Each validation failure has its own checked
     * exception, so callers can report the exact cause: duplicate name or input dataset, bad name,
     * bad contents file or field name, or an overlong field list or description.
     * OptimisticLockException means the update time no longer matches the stored record, as
     * described for activateLookuplist.
     */
    public void createLookupListDefinition(LookupList lookupList) throws ServiceException,
            DuplicateLookupListNameException, DuplicateLookupListInputDatasetException,
            BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException,
            BadLookupListNameException,
            LookupListFieldListTooLongException, LookupListDescTooLongException, OptimisticLockException, LookupListDefinitionException;

    /**
     * Declares a narrower set of checked exceptions than creation. Only an overlong description, a
     * bad contents file name, a duplicate input dataset or a stale update time are reported here.
     */
    public void updateLookupListDefinition(LookupList lookupList) throws ServiceException,
            LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException,
            DuplicateLookupListInputDatasetException, BadLookupListNameException, LookupListDefinitionException,
            DuplicateLookupListNameException, BadLookupListContentsFieldNameException,
            LookupListFieldListTooLongException;

  /**
   * Marks the lookup list active. The entire unit of work is wrapped in a transaction to avoid race conditions with
   * updates to the record.
   * 
   * @param lookupList
   *          -
   * @throws com.ralnoro.finserv.common.service.OptimisticLockException
   *           if the updateTime does not match in the object and the existing record in the database
   */

  public void activateLookuplist(LookupList lookupList) throws OptimisticLockException, AuthorizationException;

  /**
   * If the lookup list is not in use (pending rules or active rules using the lookup list), it is marked as inactive
   * and the status is set to PENDING_DELETE. The entire unit of work is wrapped in a transaction to avoid race
   * conditions with updates to the record.
   * 
   * @param lookupList
   *          -
   * @throws com.ralnoro.finserv.common.service.OptimisticLockException
   *           if the updateTime does not match in the object and the existing record in the database
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListInUseException
   *           if the lookup list is used by pending or active rules
   */

  public void deactivateLookuplist(LookupList lookupList) throws OptimisticLockException, LookupListInUseException;

  /**
   * Adds the given content entry to the lookup list.
   *
   * @param lookupList
   * @param content
   * @throws ServiceException
   * @throws LookupListUpdateContentException
   */
  public void addLookupListContent(LookupList lookupList,Map content) throws ServiceException, LookupListUpdateContentException;

  /**
   * Deletes the given content entry from the lookup list.
   * 
   * @param lookupList
   * @param content
   * @throws ServiceException
   * @throws LookupListUpdateContentException
   */
  public void deleteLookupListContent(LookupList lookupList,Map content) throws ServiceException, LookupListUpdateContentException;


  /**
   * returns the lookup lists in a List of Map(LookupList, List<String keys that match>)
   * 
   * @param lookupListIds
   *          -
   * @param exists
   *          -
   * @return A List of Map that represents the mapped combinations of the query match.
   * @throws ServiceException
   */
  public List<Map<String,Object>> existsInLookupListContent(List<Integer> lookupListIds, Map exists) throws ServiceException;

  /**
   * Checks the given content entries against the contents of one lookup list.
   *
   * @param id
   * @param contentList
   * @throws ServiceException
   */
  public List<String> existsInLookupListContent(Integer id, List<Map> contentList) throws ServiceException;

  /**
   * Adds a translated table entry to the lookup list's content backing datasource. This method will be called by the TRX
   * MDB when processing audit trail objects.
   * 
   * @param lookupListId
   *          lookup list id
   * @param key
   *          key is the key from the original lookup list object
   * @param value
   *          value is the value from the original lookup list object
   * @return true
   * @throws ServiceException
   *           general all purpose exception for a service API
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException
   *           thrown when a backing store exception occurs
   */
  public boolean addLookupListContentFromTrx(Integer lookupListId, String key, String value)
    throws ServiceException, LookupListUpdateContentException;

  /**
   * Adds a translated table entry to the lookup list's content backing datasource. This method will be called by the TRX
   * MDB when processing audit trail objects.
   * 
   * @param listName
   *          The original list
   * @param key
   *          key is the key from the original lookup list object
   * @param value
   *          value is the value from the original lookup list object
   * @return true
   * @throws ServiceException
   *           general all purpose exception for a service API
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException
   *           thrown when a backing store exception occurs
   */
  public boolean addLookupListContentFromTrx(LookupList listName, String key, String value)
    throws ServiceException, LookupListUpdateContentException;

  /**
   * Deletes a table entry from the lookup list's content backing datasource. This method will be called by the TRX MDB
   * when processing audit trail objects.
   * 
   * @param lookupListId
   *          lookup list id
   * @param key
   *          key is the key from the original lookup list object
   * @param value
   *          value is the value from the original lookup list object
   * @return true
   * @throws ServiceException
   *           general all purpose exception for a service API
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException
   *           thrown when a backing store exception occurs
   */
  public boolean deleteLookupListContentFromTrx(Integer lookupListId, String key, String value)
    throws ServiceException, LookupListUpdateContentException;

  /**
   * Delete a translated table entry to the lookup list's content backing datasource. This method will be called by the TRX
   * MDB when processing audit trail objects.
   * 
   * @param listName
   *          The original list
   * @param key
   *          key is the key from the original lookup list object
   * @param value
   *          value is the value from the original lookup list object
   * @return true
   * @throws ServiceException
   *           general all purpose exception for a service API
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException
   *           thrown when a backing store exception occurs
   */
  public boolean deleteLookupListContentFromTrx(LookupList listName, String key, String value)
    throws ServiceException, LookupListUpdateContentException;

  /**
   * This method handles the downloading of external lookup list contents. Based on the file type of the lookup list's
   * backing store, returns either a .csv file or a .sas7bdat file. The method attempts to perform a SQL query and
   * retrieve the whole contents of the table and format it as a file.
   * 
   * @param lookupListName
   *          lookup list name
   * @param contentId
   *          is the name of the lookups store which will be of the form prefix_LookupUniquePK.fileType
   * @param response
   *          the HTTP response object for handling the outbound stream (for downloading the file)
   * @throws ServiceException
   *           general all purpose exception for a service API
   * @throws com.ralnoro.finserv.common.service.OptimisticLockException
   *           if the updateTime does not match in the object and the existing record in the database
   */
  public void downloadLookupListContent(String lookupListName, String contentId, HttpServletResponse response)
    throws ServiceException, OptimisticLockException;

  /**
   * Responsible for performing the backing store operations needed to move the lookup list to production. A list cannot be
   * deployed if the status is PENDING_DELETE. After this call finishes without an exception, the list status will be
   * DEPLOYED. This operation is idempotent -- it can be called as many times as desired.
   * 
   * @param lookupLists
   *          -
   */
  public void deployLookupListContent(List<LookupList> lookupLists) throws ServiceException;

  /**
   * Receives the input file and inserts all the contents into the metadata database table that holds
   * the contents to ensure that all new rules are using the latest lookup list data.
   * 
   * @param request
   *          the request holding the lookup list file
   * @return the file name
   * @throws com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException
   *           if file name is empty
   * @throws com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException
   *           if file name duplicates an already loaded file name
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException
   *           if a field in the file has a length that exceeds the max column length
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException
   *           if problem arises during upload
   * @throws ServiceException
   *           general all purpose exception for a service API
   */
  public UploadedFileInfo loadLookupListContents(HttpServletRequest request)
    throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException,
    LookupListUploadFailedException, DuplicateLookupListInputDatasetException, LookupListCharsetEncodingException;

  /**
   * Loads the file specified by the filename string to the specific lookup list. If no file is given or an empty file is
   * specified, the file is deleted from the backing store. The method never throws an IOException but the data may be
   * out of sync -- depends on where the file upload failed.
   * 
   * @param request
   *          the request holding the lookup list contents file
   * @param lookupList
   *          the lookup list to load the contents
   * @return a filename that can be used to redisplay the upload form
   * @throws com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException
   *           if file names do not match
   * @throws com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException
   *           if file name duplicates an already loaded name
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException
   *           if any data field exceeds the max backing store column length
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException
   *           if file field names are different than the ones associated with the lookup list
   * @throws com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException
   *           if some other problem occurs
   * @throws ServiceException
   */
  public UploadedFileInfo loadExistingLookupListContents(HttpServletRequest request, LookupList lookupList)
    throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException,
    LookupListMismatchException, LookupListUploadFailedException, DuplicateLookupListInputDatasetException, LookupListCharsetEncodingException;

  /**
   * Returns the contents of the lookup list's backing store.
   * 
   * @param lookupListId
   *          the list.
   * @param start
   *          the row to start populating data
   * @param max
   *          maximum number of records to return
   * @return a list representing list contents
   * @throws com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException
   *           if input data set name is null
   * @throws com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException
   *           if the number of fields in file does not match list field length
   * @throws ServiceException
   */
  public List getLookupListContents(LookupList lookupListId, int start, int max) throws ServiceException,
    BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException;

  /**
   * Returns the total number of rows found in the lookup lists backing file.
   * 
   * @param lookupListId
   *          the list to check.
   * @return total row count or 0 if no lookup list found.
   * @throws com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException
   *           if input data set name is null
   * @throws ServiceException
   */
  public int getLookupListContentsTotalRowCount(LookupList lookupListId) throws ServiceException,
    BadLookupListContentsFileNameException;

  /**
   * Returns a list of strings formatted for browser display. This returns all PENDING lookup list content file names in
   * the working directory for each lookup list.
   * 
   * @return a list of pending lookup lists
   * @throws ServiceException
   */
  public List getLookupListContentsFileList() throws ServiceException;

  /**
   * Returns the uncompressed and unformatted file name where the lookup list is on the application server.
   * 
   * @return the uncompressed and unformatted file name where the lookup list is on the application server.
   * @throws ServiceException
   */
  public String getLookupListLocationLoader() throws ServiceException;

  /**
   * Returns the safe, shorter version of a lookup list file path, based on whether or not a lookup list is going to
   * Java or SAS.
   * 
   * @return the safe, shorter version of a lookup list file path, based on whether or not a lookup list is going to
   *         Java or SAS.
   * @throws ServiceException
   */
  public String getLookupListLocationWeb() throws ServiceException;

  /**
   * Returns a shorter version of a lookup list file path for SAS inclusion
   * 
   * @return a shorter version of a lookup list file path for SAS inclusion
   * @throws ServiceException
   */
  public String getLookupListLocationSas() throws ServiceException;

  /**
   * Returns a shorter or longer version of a lookup list file path for SAS inclusion based on the parameter. If not
   * allLocations is true, will return a SAS shortened location, else, returns the full SAS lookup path.
   * 
   * @param allLocations
   *          if true, return the full SAS lookup path, else shorten the path
   * @return a shorter version of a lookup list file path for SAS inclusion
   * @throws ServiceException
   */
  public String getLookupListLocationSas(boolean allLocations) throws ServiceException;

  /**
   * If the file name has a .csv extension, returns the filename without the .csv or .sas7bdat extension. If the file
   * name uses the .sas7bdat extension, returns the filename with the extension.
   * 
   * @throws ServiceException
   */
  public String getLookupListFormatStmt(String fileName, boolean isUnformatted) throws ServiceException;

  /**
   * Returns the .csv or .sas7bdat extension of the lookup list found in the input dataset.
   * 
   * @return the .csv or .sas7bdat extension of the lookup list found in the input dataset.
   * @throws ServiceException
   */
  public Map getRegisteredLookupListFileNameMap() throws ServiceException;

  /**
   * Returns the list of file names for files that do not conform to the naming scheme or do not have a .csv or .sas7bdat
   * extension or are duplicates
   * 
   * @param fileNames
   *          list of filenames
   * @return list of file names for bad files
   * @throws ServiceException
   */
  public Map getBadLookupListFileNameMap(List fileNames) throws ServiceException;

  /**
   * Returns the columns to be associated with a lookup list
   * 
   * @param fileName
   *          to be used to retrieve columns from
   * @return list of columns
   * @throws ServiceException
   * @throws BadLookupListContentsFileNameException
   * @throws LookupListFieldListTooLongException
   * @throws LookupListUploadFailedException
   */
  public List<LookupListColumn> getLookupListColumnsFromFile(String fileName)
    throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException,
    LookupListUploadFailedException;

  /**
   * Utility method to leverage an existing dao query to return a collection of rules that use a specific lookup list.
   * 
   * @param lookupList
   */
  
  public List getLookupListRules(LookupList lookupList) throws ServiceException;

  /**
   * Retrieve all the lookup list's strategies 
   */
  public List getLookupListStrategies(LookupList lookupList) throws ServiceException;

  /**
   * Retrieve lookup list's prompts
   * @param id the lookup list id
   * @return the list of prompts
   */
  public List<LabelValueBean> getLookupListPrompts(Long id) throws ServiceException;

  /**
   * A generic method to get either deployed or pending active analyst lookup lists.
   * If a lookup list is both pending active and deployed active, then the returned
   * lookup list is the deployed lookup list.
   *
   * @param id
   *        The unique ID of the lookup list.
   *
   * @return Returns the list to which the analyst should have access.
   *
   * @throws ServiceException
   */
  public LookupList getAnalystAccessibleList(Integer id) throws ServiceException;


  /**
   * Overload of getAnalystAccessibleList that takes a String name instead of an Integer id.
   */
  public LookupList getAnalystAccessibleList(String name) throws ServiceException;

  /**
   * Narrows the accessible lists by prefix and ors; the no-argument form below takes neither.
   */
  public List<LookupList> getAnalystAccessibleLists(String prefix, String ors) throws ServiceException;

  /**
   * Unfiltered form of getAnalystAccessibleLists.
   */
  public List<LookupList> getAnalystAccessibleLists() throws ServiceException;
  /**
   * Business units are passed here as a list of Integer ids, while getLookupLists takes a single
   * Long businessUnitId, so convert ids when passing values from one call to the other.
   */
  public List<LookupList> getDeployedAnalystLists(Long originatingSystemId, List<String> recognizedInputDatasets, List<Integer> businessUnits)
          throws ServiceException;

  /**
   * Deletes an uploaded lookup list contents file (named by its indicator) from the upload folder.
   */
  public void deleteLookupListContentsFile(String inds) throws ServiceException, LookupListUploadFailedException;

  /**
   * Creates the definition of a new, not yet active lookup list.
   */
  public LookupList createInactiveLookupListDefinition() throws ServiceException, OptimisticLockException;

  /**
   * Saves the contents file indicators of the lookup list.
   */
  public void saveLookupListInds(LookupList listInfo) throws ServiceException, OptimisticLockException;
}
