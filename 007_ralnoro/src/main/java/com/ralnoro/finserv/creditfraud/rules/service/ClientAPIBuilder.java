/*
 * Generates client interface files for a tenant from XML templates held on the classpath. init
 * copies shared state from a DeploymentBuilder and must run before buildSASAPI or
 * buildCobolCopybook, both of which use the rules service and tenant node. Each build feeds its
 * template through ApiTemplateHandler with a fresh CodeGenerator, writes a .txt file in the output
 * directory, copies it into the Archive subdirectory under a name carrying the build ID, then
 * renames it to its final extension. Any failure is logged and rethrown as ServiceException
 * carrying only the message.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class ClientAPIBuilder extends BuilderImpl
{

  /**
   * Field name to UserVariable, limited to names starting with "i" or "o"; filled by
   * setClientVarMap and passed to every CodeGenerator.
   */
  private Map clientVarMap = new HashMap();
  /**
   * Source of the build ID; when it is null, getID returns 0.
   */
  BuildImpl buildPackage = null;
  
  public Map<String,List<Map<String,Object>>> updatedClientSegmentAcronyms; 

  /**
   * Stream state kept in fields, so each build call overwrites what the previous one left.
   */
  private InputStream in = null;
  private final File outDirectoryFile;
  private final File outArchiveDirFile;
  private OutputStreamWriter out = null;
  private FileOutputStream outfileStream = null;
  private File outFile = null;

    /**
     * The Archive directory is only derived here; neither directory is created or checked.
     */
    public ClientAPIBuilder(File dir) throws ServiceException
    {
        outDirectoryFile = dir;
        outArchiveDirFile = new File(dir,"Archive");
    }

  /**
   * Copies rules service, tenant node, timestamp, metadata, build package, client variables and
   * segment acronyms, all of which the build methods read.
   */
  public void init(DeploymentBuilder dB) throws ServiceException
  {
      this.setRulesService(dB.getRulesService());

      this.setTenantRootMultiOrgNode(dB.getTenantRootMultiOrgNode());

      this.setCreateTimestamp(dB.getCreateTimestamp());

      this.setMetadata(dB);

      this.setBuildPackage(dB);

      this.setClientVarMap(dB);
      
      this.setUpdatedClientSegmentAcronyms(dB);
      

  }

  public void buildSASAPI() throws ServiceException
  {
      String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-sas.xml";

      try
        {
            in = getClass().getClassLoader().getResourceAsStream(templateName);
            // This ServiceException is raised inside the try, so the catch blocks below rewrap it
            // with the build-failure prefix.
            if (in == null)
            {
                throw new ServiceException("Unable to find " + templateName + " in WAR");
            }

            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setRulesService(rulesService);
            codeGenerator.setBuilder(this);
            codeGenerator.setTenantMultiOrgNodeKey(tenantRootMultiOrgNode.getKey());
            codeGenerator.setClientVarMap(clientVarMap);

            // A tenant key of " ACME " with API version 5 gives "ACME_5", written first to
            // ACME_5.txt.
            String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_" + rulesService.getMessageApiVersion();
            outFile = new File(outDirectoryFile,apiFilename + ".txt");
            outfileStream = new FileOutputStream(outFile);
            // The encoding name comes from a property; an unknown name makes the writer
            // constructor throw UnsupportedEncodingException.
            String javaEncoding = rulesService.getProperty("midtier_encoding_charset_name_for_java");
            out = new OutputStreamWriter(outfileStream, javaEncoding);
            ApiTemplateHandler apiParser = new ApiTemplateHandler();
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);
            apiParser.parse(in, out);
            // The trailer goes after parsing, so it ends up as the file's last line.
            out.write("/* Ended encoding " + javaEncoding + " */" + '\n' + '\n');
            // Closing before the copy ensures the archive copy receives every byte written.
            out.close();
  
            // Copy output file to archive and rename it to the '.sas' file.
            File outArchiveFile = new File(outArchiveDirFile,(apiFilename + "_B" + this.getID() + ".sas"));
            FileUtils.copyFile(outFile, outArchiveFile);
            File apiFile = new File(outDirectoryFile,(apiFilename + ".sas"));
            // The result of delete is ignored; if the delete fails, the rename below fails and
            // raises IOException.
            if(apiFile.exists()) {
                // Remove the previous file so the rename can succeed.
                apiFile.delete();
            }
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }
      
        }
        catch (ParserConfigurationException e)
        {
            // Each handler keeps only the message, not the original exception, in the
            // ServiceException it throws.
            String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (SAXException e)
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
          } catch (UnsupportedEncodingException e) {
            String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (IOException e)
        {
            String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (Throwable e)
        {
            String msg = "Exception while attempting to build new SAS API file: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
  }

    public void buildCobolCopybook() throws ServiceException
    {
        String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-cobol.xml";

        try
        {
            in = getClass().getClassLoader().getResourceAsStream(templateName);
            if (in == null)
            {
                throw new ServiceException("Unable to find " + templateName + " in WAR");
            }

            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setRulesService(rulesService);
            codeGenerator.setBuilder(this);
            codeGenerator.setTenantMultiOrgNodeKey(tenantRootMultiOrgNode.getKey());
            codeGenerator.setClientVarMap(clientVarMap);

            // Fixed "_ClientSegments" suffix, and unlike the SAS build no trailer line is written.
            String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_ClientSegments";
            outFile = new File(outDirectoryFile,apiFilename + ".txt");
            outfileStream = new FileOutputStream(outFile);
            String javaEncoding = rulesService.getProperty("midtier_encoding_charset_name_for_java");
            out = new OutputStreamWriter(outfileStream, javaEncoding);
            ApiTemplateHandler apiParser = new ApiTemplateHandler();
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);
            apiParser.parse(in, out);
            out.close();
            
            // Copy output file to archive and rename it to the '.cpy' file.
            File outArchiveFile = new File(outArchiveDirFile,(apiFilename + "_B" + this.getID() + ".cpy"));
            FileUtils.copyFile(outFile, outArchiveFile);
            File apiFile = new File(outDirectoryFile,(apiFilename + ".cpy"));
            if(apiFile.exists()) {
                // Remove the previous file so the rename can succeed.
                apiFile.delete();
            }
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }

          
        }
        catch (ParserConfigurationException e)
        {
            String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (SAXException e)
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
          } catch (UnsupportedEncodingException e) {
            String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (IOException e)
        {
            String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
        catch (Throwable e)
        {
            String msg = "Exception while attempting to build Cobol copybook: " + e.getMessage();
            log.error(msg);
            e.printStackTrace();
            throw new ServiceException(msg);
        }
    }

  /** Return the build ID. */
  public Integer getID()
  {
      // Autoboxes 0 when init has not supplied a build package.
      if (buildPackage == null) return 0;
      return buildPackage.getId();
  }

  public Map<String,List<Map<String,Object>>> getUpdatedClientSegmentAcronyms()
  {
    return updatedClientSegmentAcronyms;
  }

  public void setBuildPackage(DeploymentBuilder dB)
  {
      buildPackage = dB.getBuildPackage();
  }
  
  public void setUpdatedClientSegmentAcronyms(DeploymentBuilder dB)
  {
      updatedClientSegmentAcronyms = dB.getUpdatedClientSegmentAcronyms();
  }

  public void setMetadata(DeploymentBuilder dB)
  {
      fieldMetadata = dB.getFieldMetadata();
      segmentMetadata = dB.getSegmentMetadata();
      componentMetadata = dB.getComponentMetadata();
  }

  public void setClientVarMap(DeploymentBuilder dB) throws ServiceException
  {
      // Entries accumulate in clientVarMap across calls and are never cleared; a later variable
      // with the same field name replaces the earlier one. Each variable must have a non-null
      // field name, or startsWith throws.
      deployableUserVariables = dB.getDeployableUserVariables(true);
      if (deployableUserVariables != null)
      {
          // Create a map of UserVariable objects keyed by variable name for the
          // i-variables and o-variables.
          Iterator it = deployableUserVariables.values().iterator();
          while (it.hasNext())
          {
              UserVariable var = (UserVariable) it.next();
              String fieldName = var.getFieldName();
              if (fieldName.startsWith("i") || fieldName.startsWith("o"))
              {
                  clientVarMap.put(fieldName, var);
              }
          }
     }
  }

}
