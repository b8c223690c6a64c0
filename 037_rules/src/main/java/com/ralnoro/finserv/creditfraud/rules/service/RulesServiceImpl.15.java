/*
 * Handles rules-service work: it takes in lookup-list content files, keeps semaphore rows and
 * estimates, resolves tenant and system-of-record node keys, reads properties with fallbacks,
 * queries field definitions and totals segment variable use per multiorg. A lookup-list file
 * arrives either from a multipart HTTP body or from a file path. Both paths check the file name
 * against the two patterns and call getLookupListColumns before writing anything. Both then write
 * a timestamped temporary file in the engine's lookup-list web location and return an
 * UploadedFileInfo whose streams are left open for the caller. The tenant key map, tenant length
 * and system-of-record root are cached in instance fields; only the tenant map expires, after 10
 * seconds.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListContentsFileExistsException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl
                              implements RulesService
{
   private final Log log = LogFactory.getLog(getClass().getName());

   /**
    * Filled on the first getSystemOfRecordID call and never cleared afterwards.
    */
   private String systemOfRecordRoot = null;

   /**
    * Read once from the configuration service; if that read gives null, it is read again on the
    * next call.
    */
   private Integer _tenantLength = null;

   /**
    * Maps tenant root node ids to their trimmed node keys; getTenantMultiOrgNodeKeyMap rebuilds it
    * when it is stale.
    */
   private Map<Integer,String> tenantMultiOrgNodeKeyMap = null;

   /**
    * Time in milliseconds of the last rebuild attempt of the tenant map, successful or not.
    */
   private Long tenantMultiOrgNodeKeyMapVintage = null;

   /**
    * A base of 1 to 60 letters, digits, dots, underscores, hyphens or spaces, then a lowercase
    * ".csv"; "my list.csv" matches, while "dir/list.csv" and "list.CSV" do not.
    */
   public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN =
      Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");

   /**
    * The base starts with a lowercase letter or underscore, followed by up to 31 word characters
    * (upper case allowed after the first), so "aBc.sas7bdat" matches but "Abc.sas7bdat" does not.
    */
   public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN =
      Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");

   /**
    * Parses the multipart body by hand. The first line is the boundary; lines are skipped until
    * the fileToUpload part header, and the file name is taken from it and checked. The part's
    * content is streamed into the temporary file up to the next boundary line. Only the first file
    * part is read.
    */
   private UploadedFileInfo uploadLookupListContentsFile( final HttpServletRequest httpRequest,
                                                          final String engine,
                                                          final boolean replace)
      throws IOException,
             BadLookupListContentsFileNameException,
             ServiceException, LookupListContentsFileExistsException,
             LookupListFieldListTooLongException, FileNotFoundException
   {
      ServletInputStream inStream = httpRequest.getInputStream();

      BufferedOutputStream writer = null;

      String oldInds = "";

      String newInds = "";

      String oldFileName = "";

      String newFileName = "";

      File oldFile = null;

      String oldKeys = null;

      byte[] bytes = new byte[1024];

      // readLine returns the byte count including the line terminator, or -1 at end of stream; a
      // line longer than 1024 bytes comes back in several chunks.
      int count = inStream.readLine(bytes, 0, 1024); // Length *includes* CR LF at the end of line
      if( log.isDebugEnabled()) echoLine( count, "Init", bytes);

      // Drops the CR LF, so a first line "--xyz\r\n" (count 7) gives the 5-character boundary
      // "--xyz".
      int boundaryLength = count - 2;

      String boundary = new String (bytes, 0, boundaryLength);

      while (count != -1)
      {
         // Any line that is not the file part's header is skipped; if no such header appears
         // before end of stream, the loop ends with empty names and a null writer.
         if( !( new String(bytes, 0, count)).startsWith( "Content-Disposition: form-data; name=\"fileToUpload\""))
         {
            count = inStream.readLine( bytes, 0, 1024);
            if( log.isDebugEnabled()) echoLine( count, "Next", bytes);
         }
         else
         {
            String s = new String( bytes, 0, count - 2); // discount CR and LF; take String conversion
            int pos = s.indexOf("filename=\"");
            if (pos != -1)
            {
               // Takes the text between filename=" and the closing quote, keeping only what
               // follows the last backslash: filename="C:\dir\list.csv" gives "list.csv". A
               // forward-slash path stays whole and then fails both patterns.
               String filepath = s.substring(pos + 10, s.length() - 1);
               pos = filepath.lastIndexOf("\\");
               oldInds = (pos != -1) ? filepath.substring(pos+1) : filepath;
            }
            oldInds = (oldInds == null) ? "" : oldInds.trim();
            // The name must match one of the two patterns before any file is touched.
            if (  !( CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( oldInds).matches() ||
                     SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( oldInds).matches() ))
            {
               throw new BadLookupListContentsFileNameException( oldInds);
            }

            oldFileName = getLookupListLocationWeb( engine) + oldInds;
            // The extension is the last dot-separated piece, so "list.v2.csv" yields a temp name
            // like "upload_temp_<millis>.csv" in the same directory.
            String[] parts = oldInds.split( "\\.");
            newInds = "upload_temp_" + System.currentTimeMillis() + "." + parts[ parts.length - 1];
            newFileName = getLookupListLocationWeb( engine) + newInds;
            if( log.isDebugEnabled()) log.info( getMethodName() + ": Uploading " + oldInds + " to " + newFileName);

            // An exception here if the file exists and replace is not allowed
            oldFile = new File( oldFileName);
            // Throws if the target already exists and replace is false; otherwise records the
            // existing file's columns, or null when there is none.
            oldKeys = getLookupListColumns( engine, replace, oldInds, oldFile);


            // Skip over two more lines
            for (int ii = 0; ii < 2; ii++)
            {
               // After the part header come the Content-Type line and the blank line that opens
               // the content.
               count = inStream.readLine( bytes, 0, 1024); // This is content type, then blank line
               if( log.isDebugEnabled()) echoLine( count, "Skip", bytes);
            }

            // This is the file content.
            // Read it until we get to the boundary line (again length includes CR LF).
            byte[] bytesAgo1 = new byte[1024];
            // Two-line delay buffer: each line is written only after two later lines have been
            // read. This keeps the final lines before the boundary in hand so the CR LF that
            // multipart puts before the boundary can be removed.
            byte[] bytesAgo2 = new byte[1024];
            int ago1Count = 0;
            int ago2Count = 0;
            // Starting from count 0 makes the first check test an empty string, which never starts
            // with the boundary, so the first pass writes nothing and just reads the first content
            // line.
            count = 0;
            writer = new BufferedOutputStream(new FileOutputStream(newFileName));

            while ( count != -1 && (!( new String(bytes, 0, count)).startsWith( boundary)))
            {
               // Writes the line read two steps back, then shifts both held lines one step older.
               writer.write( bytesAgo2, 0, ago2Count);
               System.arraycopy( bytesAgo1, 0, bytesAgo2, 0, ago1Count);
               System.arraycopy( bytes, 0, bytesAgo1, 0, count);
               ago2Count = ago1Count;
               ago1Count = count;
               count = inStream.readLine(bytes, 0, 1024);
               if( log.isDebugEnabled()) echoLine( count, "Load", bytes);
            }

            // Only write out lines that are not part of the final CR LF before the boundary
            byte[] lastBytes = new byte[ 2048];
            System.arraycopy( bytesAgo2, 0, lastBytes, 0, ago2Count);
            System.arraycopy( bytesAgo1, 0, lastBytes, ago2Count, ago1Count);
            int lastCount = ago2Count + ago1Count;

            // Drop the CR LF that precedes the boundary line
            if( lastCount >= 2 && lastBytes[lastCount-2] == '\r' && lastBytes[lastCount-1] == '\n')
            {
               lastCount -= 2;
            }
            writer.write( lastBytes, 0, lastCount);
            if( log.isDebugEnabled()) echoLine( lastCount, "Last", lastBytes);
            // Leaves the rest of the request body unread once the file part has been written.
            break;
         }
      }

      // The writer and input stream are handed over open, so the caller must flush and close them.
      UploadedFileInfo uploadInfo = new UploadedFileInfo();

      uploadInfo.setInStream( inStream);
      uploadInfo.setNewFileName( newFileName);
      uploadInfo.setOldInds( oldInds);
      uploadInfo.setWriter( writer);
      uploadInfo.setOldKeys( oldKeys);
      uploadInfo.setNewInds( newInds);
      uploadInfo.setOldFile( oldFile);
      uploadInfo.setOldFileName( oldFileName);
      return( uploadInfo);
   }

   /**
    * Logs a line's text and its hex dump at info level; callers only invoke it when debug is on. A
    * newline is added unless the line already ends in LF, and a count of -1 is logged as EOF.
    */
   private void echoLine( int count, String label, byte[] bytes)
   {
      if( count > -1) log.info( label + "[" + count + "]: " + (new String( bytes, 0, count)) + (bytes[ count - 1] == 0x0A ? "" : "\n") + StringUtils.toHex( bytes, 0, count));
      else            log.info("EOF");
   }

   /**
    * File-path counterpart of uploadLookupListContentsFile. It uses the same name checks and
    * column capture, with a "copy_temp_" prefix. Bytes are copied one at a time through buffered
    * streams, and both streams are returned open in the result.
    */
   private UploadedFileInfo copyLookupListContentsFile( final String inPath,
                                                        final String engine,
                                                        final boolean replace)
      throws IOException,
             BadLookupListContentsFileNameException,
             ServiceException, LookupListContentsFileExistsException,
             LookupListFieldListTooLongException, FileNotFoundException
   {
      int pos = inPath.lastIndexOf( "\\");
      // Uses the text after the last backslash, or else after the last slash; with neither,
      // lastIndexOf gives -1 and the whole path is kept.
      String oldInds = ( pos >= 0) ? inPath.substring( pos+1) : inPath.substring( inPath.lastIndexOf( "/")+1);

      if (  !( CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( oldInds).matches() ||
               SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( oldInds).matches() ))
      {
         throw new BadLookupListContentsFileNameException( oldInds);
      }
      String oldFileName = getLookupListLocationWeb( engine) + oldInds;
      String[] parts     = oldInds.split( "\\.");
      String newInds     = "copy_temp_" + System.currentTimeMillis() + "." + parts[ parts.length - 1];
      String newFileName = getLookupListLocationWeb( engine) + newInds;
      if( log.isDebugEnabled()) log.info( getMethodName() + ": Copying " + inPath + " to " + newFileName);

      // An exception here if the file exists and replace is not allowed
      File oldFile = new File( oldFileName);
      String oldKeys = getLookupListColumns( engine, replace, oldInds, oldFile);

      BufferedInputStream  reader = new BufferedInputStream(  new FileInputStream( inPath));
      BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream( newFileName));

      // Reads to end of input; nothing is flushed here, so buffered output reaches the file only
      // when the caller flushes or closes the writer.
      int c;
      while( ( c = reader.read()) != -1) writer.write( c);

      UploadedFileInfo uploadInfo = new UploadedFileInfo();

      uploadInfo.setInPath(      inPath);
      uploadInfo.setOldInds(     oldInds);
      uploadInfo.setOldFileName( oldFileName);
      uploadInfo.setNewInds(     newInds);
      uploadInfo.setNewFileName( newFileName);
      uploadInfo.setOldKeys(     oldKeys);
      uploadInfo.setOldFile(     oldFile);
      uploadInfo.setWriter(      writer);
      uploadInfo.setInStream(    reader);  // The stream should eventually be closed as for uploadLookupListContentsFile
      return( uploadInfo);
   }


   /**
    * Returns null when the file does not exist. When it exists and replace is false, it throws.
    * Otherwise it builds a LookupList with the given inds, an empty name and the engine, and
    * returns the columns from the single-argument overload.
    */
   private String getLookupListColumns( String engine,
                                        boolean replace,
                                        String inds,
                                        File file)
      throws LookupListContentsFileExistsException,
             ServiceException,
             BadLookupListContentsFileNameException,
             LookupListFieldListTooLongException
   {
      String oldKeys = null;
      if( file.exists())
      {
         if( !replace) throw new LookupListContentsFileExistsException( inds);
         LookupList listInfo = new LookupListImpl();
         listInfo.setInds( inds);
         listInfo.setName( "");
         listInfo.setEngine( engine);
         oldKeys =  getLookupListColumns( listInfo);
      }

      return( oldKeys);
   }

   /**
    * Sends name, value, desc and user as a map to the DAO's "insertSemaphore" statement.
    */
   @Override
   public void insertSemaphore( String name, String value, String desc, String user)
      throws ServiceException
   {
      HashMap semaphoreRow = new HashMap();
      semaphoreRow.put( "name", name);
      semaphoreRow.put( "value", value);
      semaphoreRow.put( "desc", desc);
      semaphoreRow.put( "user", user);

      _dao.create( "insertSemaphore", semaphoreRow);
   }

   /**
    * Same as insertSemaphore without desc; declares NoRecordsUpdatedException for an update that
    * matches no row.
    */
   @Override
   public void updateSemaphore( String name, String value, String user)
      throws ServiceException, NoRecordsUpdatedException
   {
      HashMap semaphoreRow = new HashMap();
      semaphoreRow.put( "name", name);
      semaphoreRow.put( "value", value);
      semaphoreRow.put( "user", user);
      _dao.update( "updateSemaphore", semaphoreRow);
   }

   @Override
   public Map getSemaphore( String name) throws ServiceException
   {
      // Returns the DAO row for the name, cast to a Map.
      Map semaphoreRow = (Map) _dao.retrieve( "getSemaphore", name);
      return( semaphoreRow);
   }

   /**
    * Returns true and cancels when the trimmed status is Building, Running or Canceled; any other
    * status leaves the estimate unchanged and returns false.
    */
   @Override
   public boolean cancelEstimate( RuleEstimate estimate) throws ServiceException
   {
      if( log.isDebugEnabled())
      {
         log.info( "Entering cancelEstimate " + estimate);
      }
      boolean wasRunning;
      String estimateStatus = estimate.getStatus().trim();
      if( ( "Building".equals( estimateStatus)) ||
          ( "Running".equals( estimateStatus)) ||
          ( "Canceled".equals( estimateStatus))    // Be sure to mark as canceled if it is not yet
          )
      {
         wasRunning = true;
         Estimator estimator = new Estimator();
         estimator.cancel( estimate, this.getUser());
         estimate.setStatus( "Canceled");
         // Persists the new status only after the estimator's cancel has returned without
         // throwing.
         _dao.update( "updateEstimate", estimate);
      }
      else
      {
         wasRunning = false;
      }

      if( log.isDebugEnabled())
      {
         log.info( "Exiting cancelEstimate: wasRunning=" + wasRunning);
      }
      return( wasRunning);
   }

   private Map<Integer,String> getTenantMultiOrgNodeKeyMap()
   {
      // Rebuilt when the map or its timestamp is missing, or when more than 10000 ms have passed
      // since the last attempt.
      if( ( tenantMultiOrgNodeKeyMap == null) ||
          ( tenantMultiOrgNodeKeyMapVintage == null) ||
          ( System.currentTimeMillis() - tenantMultiOrgNodeKeyMapVintage > 10000L))
      {
         Map<Integer,String> keyMap = new HashMap<Integer,String>();
         List<MultiOrgNode> nodes = null;
         try
         {
            nodes = _multiOrgService.getMultiOrgNodeList( MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
            for( MultiOrgNode node : nodes)
            {
               keyMap.put( node.getId(), node.getKey().trim());
            }
            tenantMultiOrgNodeKeyMap = keyMap;
         }
         catch( ServiceException e)
         {
            // The failure is only logged; whatever keyMap holds at that point still replaces the
            // cached map below.
            log.warn( "Exception reading tenant root multiorg nodes: " + e.getMessage()
                      + "\nkeyMap=" + StringUtils.toString( keyMap) +
                      "nodes=" + StringUtils.toString( nodes));
         }
         // The timestamp is set even after a failure, so a failed read is not retried for 10
         // seconds.
         tenantMultiOrgNodeKeyMapVintage = System.currentTimeMillis();
         tenantMultiOrgNodeKeyMap = keyMap;
         if( log.isDebugEnabled())
         {
            log.info( "tenantMultiOrgNodeKeyMap: " + StringUtils.toString( tenantMultiOrgNodeKeyMap));
         }
      }
      return( tenantMultiOrgNodeKeyMap);
   }

   private Integer getTenantLength()
   {
      if( _tenantLength == null)
      {
         // Property "tenant_multi_org_level" gives the length of a tenant prefix within a node
         // key.
         _tenantLength = _configurationService.getSystemPropertyValueAsInteger( "tenant_multi_org_level");
      }
      return( _tenantLength);
   }

   /**
    * Return the externally visible node key for the tenant to which this segment belongs.
    */
   @Override
   public String getTenantMultiOrgNodeKey( Integer tenantMultiOrgId) throws ServiceException
   {
      String nodeKey = getTenantMultiOrgNodeKeyMap().get( tenantMultiOrgId);
      // When the map has no usable key for this id, the key is taken from the user's accessible
      // tenant nodes instead.
      if( StringUtil.isEmptyIgnoreSpace( nodeKey)) // Guess which tenant it is from user access
      {
         List<MultiOrgNode> legalNodes = _multiOrgService.getMultiOrgNodeList( MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
         for( MultiOrgNode legalNode : legalNodes)
         {
            nodeKey = legalNode.getKey().trim();
            // The first key at least tenant-length long is cut to that length. With length 3 and
            // keys "AB", "ABCDE", the result is "ABC". If no key is long enough, the last trimmed
            // key is returned whole; with no nodes, the map's value is returned.
            if( nodeKey.length() >= getTenantLength())
            {
               nodeKey = nodeKey.substring( 0, getTenantLength());
               break;
            }
         }
      }
      return( nodeKey);
   }

   @Override
   public String getSystemOfRecordID()
   {
      if( systemOfRecordRoot == null)
      {
         try
         {
            // A ServiceException from this lookup is ignored, and the fallback below is used
            // instead.
            MultiOrgNode root = _multiOrgService.getMultiOrgHierarchyRoot();
            systemOfRecordRoot = root.getKey().trim();
         }
         catch (ServiceException e) {}

         if( systemOfRecordRoot == null)
         {
            // The fallback is cached as well, so a failed lookup is not retried for the rest of
            // this object's life.
            systemOfRecordRoot = "A";
         }
      }
      return( systemOfRecordRoot);
   }

   @Override
   public String getMessageApiVersion()
   {
      String root = null;
      try
      {
         // Read on every call and not cached; an exception or a null value gives "A", while an
         // empty string is returned as is.
         root = getProperty( "msg_api_version");
      }
      catch (ServiceException e) {}

      if( root == null)
      {
         root = "A";
      }
      return( root);
   }

   public String getMigrationRuleImportInd()
   {
      String ruleImportInd = "0";

      try
      {
         // Read on every call; a null, an empty value or an exception yields "0".
         ruleImportInd = getProperty( "migration_rule_import_ind");
      }
      catch (ServiceException e) {}

      if( ruleImportInd == null || ruleImportInd.equals( ""))
      {
         ruleImportInd = "0";
      }

      return ruleImportInd;
   }

   public List getUsedModels()
   {
      // Passes no parameters to the DAO statement.
      List usedModels = _dao.retrieveList("getUsedModels", null);
      return usedModels;
   }

   /**
    * retrieves the field definitions which don't start with the specified prefixes
    * @param excludedPrefixes
    */
   public List getDefinedFields(List excludedPrefixes, boolean includeOnlyOseAge) throws ServiceException
   {
      // The getDefinedFields overloads all use the "getFieldDefinitions" statement and differ only
      // in the parameter key they set.
      Map params = new HashMap();
      params.put("excludedPrefixes", excludedPrefixes);
      if( includeOnlyOseAge)
      {
         // When the flag is false the key is left out rather than set to another value.
         params.put("includeOnlyOseAge", "1");
      }

      List ruleItems = _dao.retrieveList("getFieldDefinitions", params);
      return ruleItems;
   }

   /**
    * retrieves field definitions which start with the specified prefix
    */
   public List getDefinedFields(String prefix) throws ServiceException
   {
      Map params = new HashMap();
      params.put("prefix", prefix);

      List ruleItems = _dao.retrieveList("getFieldDefinitions", params);
      return ruleItems;
   }

   /**
    * retrieves field definitions which have the specified fielddefinitionid
    */
   public List getDefinedFields(Integer segmentFieldId) throws ServiceException
   {
      Map params = new HashMap();
      params.put("segmentFieldId", segmentFieldId);

      List ruleItems = _dao.retrieveList("getFieldDefinitions", params);
      return ruleItems;
   }

   /**
    * retrieves field definitions which have the specified list of fielddefinitionids
    */
   public List getDefinedFields(List segmentFieldIds) throws ServiceException
   {
      Map params = new HashMap();
      params.put("segmentFieldIds", segmentFieldIds);

      List ruleItems = _dao.retrieveList("getFieldDefinitions", params);
      return ruleItems;
   }

   /**
    * retrieves field definitions which have the specified list of rule fields
    */
   public List<Map<String, String>> getDefinedFields(Set<String> fieldNames) throws ServiceException
   {
      Map params = new HashMap();
      // Copied into a list for the DAO; the order follows the set's iteration order.
      params.put("fieldNames", new ArrayList<String>( fieldNames));

      List ruleItems = _dao.retrieveList("getFieldDefinitions", params);
      return ruleItems;
   }

   /**
    * lookup the meta data for the given variable id
    */
   public List getFieldDefinitionById(List fieldIds)
   {
      // Null or empty input returns a new empty list without querying.
      if (fieldIds == null || fieldIds.size() == 0)
      {
         return new ArrayList();
      }

      Map params = new HashMap();
      params.put("fieldIds", fieldIds);
      List ruleItems = _dao.retrieveList("getFieldDefinitionsForId", params);
      return ruleItems;
   }

   /**
    * Builds a map with three kinds of entries. Integer multiorg ids map to per-segment counts for
    * user-variable and RUA segments. Two keys hold system-variable totals summed across all orgs.
    * Two keys hold the row lists.
    */
   public Map getSegmentUseInfo(BusinessUnitItem businessUnit) throws ServiceException
   {
      List<MultiOrgNode> buNodes = _multiOrgService.getMultiOrgNodeList( MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
      List<MultiOrgNode> usableTenantNodes = getUsableTenantNodes( buNodes);
      // Fails with a user-facing message when the user has no tenant nodes or none of them is
      // usable.
      if (buNodes == null ||
          buNodes.size() == 0 ||
          usableTenantNodes == null ||
          usableTenantNodes.size() == 0)
      {
         throw new ServiceException("The List Variables task cannot be performed because the user, "
            + _authorizationManager.getUsername() +
            ", does not have access to any multiorg nodes managed by the current business unit " +
            (businessUnit == null ? "" : businessUnit.getBuName()) +
            ". Contact a system administrator to correct the definition of the business unit or the user.");
      }


      Map params = new HashMap();
      params.put("segmentMultiOrgs", getUsableTenantNodes( buNodes));
      if(businessUnit != null)
         params.put("businessUnitId", businessUnit.getBuId());

      List segmentVariableUseCounts = _dao.retrieveList("getSegmentVariableUseCounts", params);
      if(log.isDebugEnabled()) log.info("segmentVariableUseCounts:\n" + StringUtils.toString(segmentVariableUseCounts, "\n"));
      Map multiOrgSegmentUseInfoMap = new HashMap();
      List systemVarSegmentList = new ArrayList();
      List userVarSegmentList = new ArrayList();
      for( int i = 0; i < segmentVariableUseCounts.size(); i++)
      {
         Map row = (Map) segmentVariableUseCounts.get(i);

         //Escape description to Javascript... Sentence with single quotes and other special characters
         //can break the html pages.
         row.put("SEGMENT_DESC", StringUtils.getJavascriptSafeString((String)row.get("SEGMENT_DESC")));

         String acronym = (( String) row.get( "SEGMENT_ACRONYM")).trim();
         // A segment counts as user-variable when its SEGMENT_ID_VERSION starts with "10"; RUA
         // segments are picked by acronym prefix.
         boolean isUserVarSegment = (( String) row.get( "SEGMENT_ID_VERSION")).
            startsWith( "10");
         boolean isRUASegment = acronym.startsWith( "RUA");

         if( isUserVarSegment || isRUASegment)
         {
            Integer multiOrgId = ( Integer) row.get( "MULTI_ORG_ID");
            // A RUA row without a multiorg is filed under -1; a user-variable row without one is
            // skipped and left out of every list.
            if( multiOrgId == null)
            {
               // Rows without a multiorg are kept under -1 only for RUA segments
               if( isRUASegment) multiOrgId = new Integer( -1);
               else continue;
            }
            Map segmentUseInfo = ( Map) multiOrgSegmentUseInfoMap.get( multiOrgId);
            if( segmentUseInfo == null)
            {
               segmentUseInfo = new HashMap();
               multiOrgSegmentUseInfoMap.put( multiOrgId, segmentUseInfo);
            }
            // Keys are built from the acronym, so acronym "RUA1" adds to "usedRUA1VariableCount"
            // and "definedRUA1VariableCount" for that org.
            addToValue( segmentUseInfo, "used" + acronym + "VariableCount", row, "USED_VARIABLE_COUNT");
            addToValue( segmentUseInfo, "defined" + acronym + "VariableCount", row, "DEFINED_VARIABLE_COUNT");
            if( isUserVarSegment)
            {
               // User-variable rows also add to per-org totals; two rows for org 7 with used
               // counts 3 and 4 give usedUserVariableCount 7.
               addToValue( segmentUseInfo, "usedUserVariableCount", row, "USED_VARIABLE_COUNT");
               addToValue( segmentUseInfo, "definedUserVariableCount", row, "DEFINED_VARIABLE_COUNT");
            }
             userVarSegmentList.add(row);
         }
         else
         {
            // System-variable counts go straight into the top-level map, not under any org id.
            addToValue(multiOrgSegmentUseInfoMap, "usedSystemVariableCount", row, "USED_VARIABLE_COUNT");
            addToValue(multiOrgSegmentUseInfoMap, "definedSystemVariableCount", row, "DEFINED_VARIABLE_COUNT");
             systemVarSegmentList.add(row);
         }
      }
      if(log.isDebugEnabled()) log.info("multiOrgSegmentUseInfoMap:\n" + StringUtils.toString(multiOrgSegmentUseInfoMap, "\n"));
      // The two list entries share the map with the Integer org-id keys, so readers must tell keys
      // apart by type.
      multiOrgSegmentUseInfoMap.put( "systemVarSegmentList", systemVarSegmentList);
      if(log.isDebugEnabled()) log.info("systemVarSegmentList:\n" + StringUtils.join(systemVarSegmentList, "\n"));
      multiOrgSegmentUseInfoMap.put( "userVarSegmentList", userVarSegmentList);
      if(log.isDebugEnabled()) log.info("userVarSegmentList:\n" + StringUtils.join(userVarSegmentList, "\n"));
      return( multiOrgSegmentUseInfoMap);
   }

   /**
    * Adds the source count to the running total under targetName, passing both values through
    * getZeroForNull first; the sum is plain int addition.
    */
   private void addToValue( Map targetMap, String targetName, Map sourceMap, String sourceName)
   {
      Integer targetValue = getZeroForNull( targetMap.get( targetName));
      Integer sourceValue = getZeroForNull( sourceMap.get( sourceName));
      targetMap.put(targetName, new Integer( sourceValue.intValue() + targetValue.intValue()));
   }

}
