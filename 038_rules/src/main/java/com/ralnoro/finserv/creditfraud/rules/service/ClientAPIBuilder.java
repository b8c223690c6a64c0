/*
 * Generates client API artifacts (a SAS API, two COBOL copybooks, a Python module and a protobuf
 * definition) by streaming an XML template from the classpath through ApiTemplateHandler and
 * CodeGenerator. init must run first: it copies the tenant node, metadata, build package, client
 * variables, updated segment acronyms and the shared list of created files from a
 * DeploymentBuilder. Each build method writes to a temporary .txt file in the output directory,
 * copies it into the Archive subdirectory under a name carrying the build id, then renames the
 * temporary file to its final name. Every file written is recorded in filesCreated, which is the
 * same list object the DeploymentBuilder holds.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class builds the various API files that define the structure of segments
 * and fields.
 */

public class ClientAPIBuilder extends BuilderImpl
{

  /**
   * Field name to UserVariable, filled by setClientVarMap with only the names starting with "i" or
   * "o", and handed to every CodeGenerator.
   */
  private Map clientVarMap = new HashMap();
  /**
   * Source of the build id used in archive file names; null gives id 0.
   */
  BuildImpl buildPackage = null;
  /**
   * Taken as-is from the DeploymentBuilder and exposed through the overridden getter.
   */
  public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms;

  /**
   * The template stream, writer, file stream and output file are instance fields that each build
   * call replaces with its own.
   */
  private InputStream in = null;
  /**
   * Final files and the temporary .txt files are written directly here.
   */
  private final File outDirectoryFile;
  /**
   * Archive copies go to the "Archive" subdirectory of the output directory.
   */
  private final File outArchiveDirFile;
  private OutputStreamWriter out = null;
  private java.io.FileOutputStream  outfileStream = null;
  private java.io.File outFile = null;
  /**
   * Assigned in init to the DeploymentBuilder's own list, so additions and removals here are seen
   * by that builder.
   */
  public List<File> filesCreated;


  /**
   * Records the paths only; nothing is created on disk, and init must still be called before any
   * build method.
   */
  public ClientAPIBuilder(File dir) throws ServiceException
  {
    outDirectoryFile = dir;
    outArchiveDirFile = new File(dir,"Archive");

  }

  /**
   * Every build method reads tenantRootMultiOrgNode, clientVarMap, buildPackage and filesCreated,
   * so calling a build method before this leaves filesCreated null and the first add fails.
   */
  public void init (DeploymentBuilder dB) throws ServiceException
  {
    setTenantRootMultiOrgNode(dB.getTenantRootMultiOrgNode());
    setCreateTimestamp(dB.getCreateTimestamp());

    setMetadata(dB);
    setBuildPackage(dB);
    setClientVarMap(dB);
    setUpdatedClientSegmentAcronyms(dB);
    setFilesCreated(dB);
  }


  /**
   * Builds the SAS API file
   * @throws ServiceException
   */

  public void buildSASAPI ()
          throws ServiceException
  {
    // Resolved through the class loader, so the path is relative to the classpath root.
    String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-sas.xml";
    try
    {
      in = this.getClass().getClassLoader().getResourceAsStream(templateName);
      // This ServiceException is caught by the Throwable handler below and rethrown with the
      // build-failure prefix added to its message.
      if (in == null)
      {
        throw new ServiceException("Unable to find " + templateName + " in WAR");
      }

      // The generator sees this builder and the filtered client variables; the template handler
      // drives it while parsing.
      CodeGenerator codeGenerator = new CodeGenerator();
      codeGenerator.setBuilder(this);
      codeGenerator.setClientVarMap(clientVarMap);

      // For tenant key " T1 " and API version 5 this gives "T1_5", so the files become T1_5.txt,
      // Archive/T1_5_B42.sas for build 42, and T1_5.sas.
      String apiFilename = tenantRootMultiOrgNode.getKey().trim()+"_"+getRulesService().getMessageApiVersion();

      // Create a temporary output file to use so in case of error, the archive files won't get updated and appear to have worked.
      outFile = new File(outDirectoryFile, apiFilename+".txt");
      // Set up output stream writer
      outfileStream = new java.io.FileOutputStream(outFile);
      // Recorded before any content is written, so the temporary file is listed even if a later
      // step fails.
      filesCreated.add(outFile);

      // An unknown charset name makes the writer constructor throw UnsupportedEncodingException,
      // handled below.
      String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
      out = new OutputStreamWriter(outfileStream, javaEncoding);

      ApiTemplateHandler apiTemplateHandler = new ApiTemplateHandler();
      apiTemplateHandler.setCodeGenerator(codeGenerator);
      apiTemplateHandler.setBuilder(this);
      // Reads the template and writes the generated text to the temporary file.
      apiTemplateHandler.parse(in, out);

      // Only the SAS output gets this trailer naming the encoding used.
      out.write("/* Ended encoding "+javaEncoding+" */\n\n");
      // Closing flushes the writer's buffer, so the copy and rename below see the complete file.
      out.close();
      
      //Save the API SAS name and use it to save the archive version of the API
      File outArchiveFile = new File(outArchiveDirFile, apiFilename+"_B"+this.getID()+".sas");
      // The archive copy is made before the rename, while the content still sits under the .txt
      // name.
      org.apache.commons.io.FileUtils.copyFile(outFile, outArchiveFile);
      filesCreated.add(outArchiveFile);

      //Rename the tempory output file to the correct name - should be the same as the api archive name 
      // without the _BID at the end.
      File apiFile = new File(outDirectoryFile, apiFilename+".sas");
      // File.renameTo does not reliably overwrite an existing target, so any previous final file
      // is removed first.
      if(apiFile.exists())
        apiFile.delete();
      // A failed rename becomes an IOException, which the handler below turns into a
      // ServiceException.
      if (!outFile.renameTo(apiFile))
        throw new java.io.IOException("Unable to rename " + outFile + " to " + apiFile);
      // After the rename the temporary name no longer exists, so its entry is replaced by the
      // final file.
      filesCreated.remove(outFile); 
      filesCreated.add(apiFile);          
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      // Each handler logs the message, prints the stack trace to standard error and rethrows a
      // ServiceException carrying the message only.
      String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (org.xml.sax.SAXException e)
    {
      String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (FileNotFoundException e)
    {
      String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.IOException e)
    {
      String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (Throwable t)
    {
      // Also catches the ServiceException for a missing template and runtime errors such as the
      // NullPointerException raised when init was never called.
      String msg = "Exception while attempting to build new SAS API file: " + t.getMessage();
      log.error(msg);
      t.printStackTrace();
      throw new ServiceException(msg);
    }
  }

  public void buildCobolCopybook ()
          throws ServiceException
  {
    // Same pipeline as buildSASAPI, but with this template, no trailer line and a .cpy extension.
    String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-cobol.xml";
    try
    {
      in = this.getClass().getClassLoader().getResourceAsStream(templateName);
      if (in == null)
      {
        throw new ServiceException("Unable to find " + templateName + " in WAR");
      }

      CodeGenerator codeGenerator = new CodeGenerator();
      codeGenerator.setBuilder(this);

      codeGenerator.setClientVarMap(clientVarMap);

      //Save the  filename
      String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_ClientSegments";
      // For tenant key "T1" this writes T1_ClientSegments.txt, archived as
      // Archive/T1_ClientSegments_B42.cpy and renamed to T1_ClientSegments.cpy.
      outFile = new File(outDirectoryFile, apiFilename+".txt");
      // Set up output stream writer
      outfileStream = new java.io.FileOutputStream(outFile);
      filesCreated.add(outFile);

      String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
      out = new OutputStreamWriter(outfileStream, javaEncoding);

      ApiTemplateHandler apiTemplateHandler = new ApiTemplateHandler();
      apiTemplateHandler.setCodeGenerator(codeGenerator);
      apiTemplateHandler.setBuilder(this);
      apiTemplateHandler.parse(in, out);

      // Unlike the SAS output, nothing is written after parsing, so the file ends with whatever
      // the template produced.
      out.close();
      
      //Save the API cobol copy book and use it to save the archive version of the API copybook
      File outArchiveFile = new File(outArchiveDirFile, apiFilename+"_B"+this.getID()+".cpy");
      // The archive name carries the build id, so archives from different builds sit side by side
      // while the final .cpy is replaced each time.
      org.apache.commons.io.FileUtils.copyFile(outFile, outArchiveFile);
      filesCreated.add(outArchiveFile);

      //Rename the tempory output file to the correct name - should be the same as the api archive name 
      // without the _BID at the end.
      File apiFile = new File(outDirectoryFile, apiFilename+".cpy");
      if(apiFile.exists())
        apiFile.delete();
      if (!outFile.renameTo(apiFile))
        throw new java.io.IOException("Unable to rename " + outFile + " to " + apiFile);
      filesCreated.remove(outFile); 
      filesCreated.add(apiFile);
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (org.xml.sax.SAXException e)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (FileNotFoundException e)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.IOException e)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (Throwable t)
    {
      String msg = "Exception while attempting to build Cobol copybook: " + t.getMessage();
      log.error(msg);
      t.printStackTrace();
      throw new ServiceException(msg);
    }
  }

  public void buildUserAPIPython ()
          throws ServiceException
  {
    // The output name is fixed at "messageAPI" with no tenant prefix, so every tenant's build
    // writes the same final messageAPI.py in this directory.
    String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/userAPI-python.xml";
    try
    {
      in = this.getClass().getClassLoader().getResourceAsStream(templateName);
      if (in == null)
      {
        throw new ServiceException("Unable to find " + templateName + " in WAR");
      }

      CodeGenerator codeGenerator = new CodeGenerator();
      codeGenerator.setBuilder(this);
      codeGenerator.setClientVarMap(clientVarMap);

      // Create a temporary output file to use so in case of error, the archive files won't get updated and appear to have worked.
      String apiFilename = "messageAPI";
      outFile = new File(outDirectoryFile, apiFilename+".txt");
      // Set up output stream writer
      outfileStream = new java.io.FileOutputStream(outFile);
      filesCreated.add(outFile);

      String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
      out = new OutputStreamWriter(outfileStream, javaEncoding);

      ApiTemplateHandler apiTemplateHandler = new ApiTemplateHandler();
      apiTemplateHandler.setCodeGenerator(codeGenerator);
      apiTemplateHandler.setBuilder(this);
      apiTemplateHandler.parse(in, out);

      out.close();

      //Save the Python API and use it to save the archive version of the Python API
      File outArchiveFile = new File(outArchiveDirFile, apiFilename+"_B"+this.getID()+".py");
      // Archive copy is named messageAPI_B<id>.py, for example messageAPI_B42.py.
      org.apache.commons.io.FileUtils.copyFile(outFile, outArchiveFile);
      filesCreated.add(outArchiveFile);

      //Rename the tempory output file to the correct name - should be the same as the api archive name 
      // without the _BID at the end.
      File apiFile = new File(outDirectoryFile, apiFilename+".py");
      if(apiFile.exists())
        apiFile.delete();
      if (!outFile.renameTo(apiFile))
        throw new java.io.IOException("Unable to rename " + outFile + " to " + apiFile);
      filesCreated.remove(outFile); 
      filesCreated.add(apiFile); 

    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (org.xml.sax.SAXException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (FileNotFoundException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.IOException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (Throwable t)
    {
      String msg = "Exception while attempting to build Python structure: " + t.getMessage();
      log.error(msg);
      t.printStackTrace();
      throw new ServiceException(msg);
    }
  }

  public void buildAPICobolCopybook ()
          throws ServiceException
  {
    // Fixed name "APICopybooks" with no tenant prefix; output goes to APICopybooks.cpy, archived
    // as APICopybooks_B<id>.cpy.
    String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/API-cobol.xml";
    try
    {
      in = this.getClass().getClassLoader().getResourceAsStream(templateName);
      if (in == null)
      {
        throw new ServiceException("Unable to find " + templateName + " in WAR");
      }

      CodeGenerator codeGenerator = new CodeGenerator();
      codeGenerator.setBuilder(this);
      codeGenerator.setClientVarMap(clientVarMap);

      // Create a temporary output file to use so in case of error, the archive files won't get updated and appear to have worked.
      String apiFilename = "APICopybooks";
      outFile = new File(outDirectoryFile, apiFilename+".txt");
      // Set up output stream writer
      outfileStream = new java.io.FileOutputStream(outFile);
      filesCreated.add(outFile);

      String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
      out = new OutputStreamWriter(outfileStream, javaEncoding);

      ApiTemplateHandler apiTemplateHandler = new ApiTemplateHandler();
      apiTemplateHandler.setCodeGenerator(codeGenerator);
      apiTemplateHandler.setBuilder(this);
      apiTemplateHandler.parse(in, out);

      out.close();

      //Save the API cobol copy book and use it to save the archive version of the API copybook
      File outArchiveFile = new File(outArchiveDirFile, apiFilename+"_B"+this.getID()+".cpy");
      org.apache.commons.io.FileUtils.copyFile(outFile, outArchiveFile);
      filesCreated.add(outArchiveFile);
      
      //Rename the tempory output file to the correct name - should be the same as the api archive name 
      // without the _BID at the end.
      File apiFile = new File(outDirectoryFile, apiFilename+".cpy");
      if(apiFile.exists())
        apiFile.delete();
      if (!outFile.renameTo(apiFile))
        throw new java.io.IOException("Unable to rename " + outFile + " to " + apiFile);
      filesCreated.remove(outFile); 
      filesCreated.add(apiFile);      

    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      // The handlers share the pipeline and logging pattern of the other build methods.
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (org.xml.sax.SAXException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (FileNotFoundException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.IOException e)
    {
      String msg = "Exception while attempting to build Python structure: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (Throwable t)
    {
      String msg = "Exception while attempting to build Python structure: " + t.getMessage();
      log.error(msg);
      t.printStackTrace();
      throw new ServiceException(msg);
    }
  }

  public void buildMsgAPIProtobuf ()
          throws ServiceException
  {
    // Fixed name "msgapi", giving msgapi.proto and archive copies such as msgapi_B42.proto.
    String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/messageAPI-protobuf.xml";
    try
    {
      in = this.getClass().getClassLoader().getResourceAsStream(templateName);
      if (in == null)
      {
        throw new ServiceException("Unable to find " + templateName + " in WAR");
      }

      CodeGenerator codeGenerator = new CodeGenerator();
      codeGenerator.setBuilder(this);
      codeGenerator.setClientVarMap(clientVarMap);

      // Create a temporary output file to use so in case of error, the archive files won't get updated and appear to have worked.
      String apiFilename = "msgapi";
      outFile = new File(outDirectoryFile, apiFilename+".txt");
      // Set up output stream writer
      outfileStream = new java.io.FileOutputStream(outFile);
      filesCreated.add(outFile);

      String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
      out = new OutputStreamWriter(outfileStream, javaEncoding);

      ApiTemplateHandler apiTemplateHandler = new ApiTemplateHandler();
      apiTemplateHandler.setCodeGenerator(codeGenerator);
      apiTemplateHandler.setBuilder(this);
      apiTemplateHandler.parse(in, out);

      out.close();
      
      //Save the API protobuf and use it to save the archive version of the API protobuf
      File outArchiveFile = new File(outArchiveDirFile, apiFilename+"_B"+this.getID()+".proto");
      // As in the other builders, the archive is written before the final rename, so a rename
      // failure leaves the archive copy and the .txt file in place.
      org.apache.commons.io.FileUtils.copyFile(outFile, outArchiveFile);
      filesCreated.add(outArchiveFile);
      
      //Rename the tempory output file to the correct name - should be the same as the api archive name 
      // without the _BID at the end.
      File apiFile = new File(outDirectoryFile, apiFilename+".proto");
      if(apiFile.exists())
        apiFile.delete();
      if (!outFile.renameTo(apiFile))
        throw new java.io.IOException("Unable to rename " + outFile + " to " + apiFile);
      filesCreated.remove(outFile); 
      filesCreated.add(apiFile);      
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (org.xml.sax.SAXException e)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (FileNotFoundException e)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (java.io.IOException e)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + e.getMessage();
      log.error(msg);
      e.printStackTrace();
      throw new ServiceException(msg);
    }
    catch (Throwable t)
    {
      String msg = "Exception while attempting to build Protobuf proto file: " + t.getMessage();
      log.error(msg);
      t.printStackTrace();
      throw new ServiceException(msg);
    }
  }  
 
  @Override
  public Integer getID ()
  {
    // Without a build package, archive names end in "_B0".
    if (buildPackage == null)
    {
      return 0;
    }
    else
    {
      return buildPackage.getId();
    }
  }


  @Override
  public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms ()
  {
    // Returns the map shared with the DeploymentBuilder, not a copy.
    return updatedClientSegmentAcronyms;
  }

  public void setBuildPackage (DeploymentBuilder dB)
  {
    // Only the reference is copied; getID reads its id on each call.
    buildPackage = dB.getBuildPackage();
  }

  public void setUpdatedClientSegmentAcronyms (DeploymentBuilder dB)
  {
    updatedClientSegmentAcronyms = dB.getUpdatedClientSegmentAcronyms();
  }

  public void setMetadata (DeploymentBuilder dB)
  {
    // These fields are inherited and are read by the code generation through this builder.
    fieldMetadata = dB.getFieldMetadata();
    segmentMetadata = dB.getSegmentMetadata();
    componentMetadata = dB.getComponentMetadata();
  }

  public void setClientVarMap (DeploymentBuilder dB)
          throws ServiceException
  {
    // The result is kept in the inherited deployableUserVariables field as well as being filtered
    // into clientVarMap.
    deployableUserVariables = dB.getDeployableUserVariables(true);

    // With no variables, clientVarMap stays as it was; entries from an earlier call are not
    // removed.
    if (deployableUserVariables != null)
    {
      Iterator it = deployableUserVariables.values().iterator();
      while (it.hasNext())
      {
        UserVariable var = (UserVariable) it.next();
        // A variable whose field name is null throws NullPointerException in the startsWith check.
        String fieldName = var.getFieldName();

        // Exclude any fields which do not start with 'i' or 'o'
        if (fieldName.startsWith("i") || fieldName.startsWith("o"))
        {
          // Only names starting with lowercase "i" or "o" are kept; a later variable with the same
          // field name replaces the earlier entry.
          clientVarMap.put(fieldName, var);
        }
      }
    }
  }

  public void setFilesCreated (DeploymentBuilder dB)
  {
    // Shares the list reference, so both builders track the same set of generated files.
    filesCreated = dB.filesCreated;
  }

}
