/*
 * Generates client-facing interface files (a SAS API, COBOL copybooks and a Python structure) from
 * XML templates on the classpath, using deployment data copied from a DeploymentBuilder. init must
 * run before any build method, because it supplies the tenant node, metadata, build package and
 * client variables those methods read. Each build method streams its template through an
 * ApiTemplateHandler paired with a CodeGenerator that shares clientVarMap, and writes the result
 * to a .txt file in the output directory. It then copies that file into the Archive subdirectory
 * under a name tagged with the build ID, and renames the .txt over the live file. The stream and
 * file fields are instance state that every build call overwrites.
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

public class ClientAPIBuilder extends BuilderImpl {
	
	/**
	 * Maps each client field name to its UserVariable. Only setClientVarMap fills it, and nothing
	 * here clears it, so a second init adds to the entries already present; a repeated field name
	 * replaces the earlier entry.
	 */
	private Map clientVarMap = new HashMap();	
	/**
	 * Stays null until setBuildPackage runs; getID reports 0 in that case.
	 */
	BuildImpl buildPackage = null;
	/**
	 * Holds whatever map the DeploymentBuilder returned; this class makes no copy, so changes made
	 * through either reference are shared.
	 */
	public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms;
	
	/**
	 * Each build method assigns its template stream here, replacing the value left by the previous
	 * call.
	 */
	private InputStream in = null;
	private final File outDirectoryFile;
	/**
	 * The Archive directory is not created here; the Commons IO copyFile used by the build methods
	 * creates the destination's parent directory when it is missing.
	 */
	private final File outArchiveDirFile;
	private OutputStreamWriter out = null;
	private FileOutputStream outfileStream = null;
	
	private File outFile = null;
	
	/**
	 * Only records the paths and touches no files; if dir does not exist when a build runs,
	 * opening the .txt output fails and the caller receives a ServiceException.
	 */
	public ClientAPIBuilder(File dir) throws ServiceException {
		this.outDirectoryFile = dir;
		this.outArchiveDirFile = new File(dir, "Archive");
	}
	
	/**
	 * Initialize this with Deployment Builder values
	 */
	public void init(DeploymentBuilder dB) throws ServiceException {
		// Everything a build method reads comes from dB through these setters; setClientVarMap can
		// throw, which aborts init with the earlier fields already set.
		this.setTenantRootMultiOrgNode(dB.getTenantRootMultiOrgNode());
		this.setCreateTimestamp(dB.getCreateTimestamp());
		this.setMetadata(dB);
		this.setBuildPackage(dB);
		this.setClientVarMap(dB);
		this.setUpdatedClientSegmentAcronyms(dB);
	}
	
		
	/**
	 * Build the SAS Client API file in the output directory and copy it to the archive
	 */
	public void buildSASAPI() throws ServiceException  {
		// Resolved through the class loader, so the path is relative to the classpath root and has
		// no leading slash.
		final String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-sas.xml";
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(templateName);					
	        // getResourceAsStream returns null rather than throwing when the resource is missing.
	        // Every catch block below handles whatever reaches it the same way, so this exception
	        // leaves the method as a new ServiceException whose message follows the shared prefix.
	        if (in == null) {
	        	throw new ServiceException("Unable to find " + templateName + " in WAR");
	        }
	        
	        CodeGenerator codeGenerator = new CodeGenerator();
	        codeGenerator.setBuilder(this);
	        codeGenerator.setClientVarMap(clientVarMap);
	        	        
	        // With tenant key " T1 " and message API version "5", the base name is "T1_5". That
	        // gives the work file T1_5.txt, the live file T1_5.sas and, for build ID 12, the
	        // archive copy Archive/T1_5_B12.sas.
	        String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_" + getRulesService().getMessageApiVersion();
	        outFile = new File(outDirectoryFile, apiFilename + ".txt");
	        outfileStream = new FileOutputStream(outFile);
	        // An unknown charset name raises UnsupportedEncodingException; a null property makes
	        // the writer constructor throw, and the Throwable catch below handles that.
	        String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
	        out = new OutputStreamWriter(outfileStream, javaEncoding);
	        
	        ApiTemplateHandler apiParser = new ApiTemplateHandler();
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);
            // The handler reads the template from in and writes the generated code to out;
            // clientVarMap reaches it only through the CodeGenerator.
            apiParser.parse( in, out );
            
            // Only the SAS output ends with this trailer, which records the charset used to write
            // the file.
            out.write( "/* Ended encoding " + javaEncoding + " */\n\n" );
            // Closing flushes the writer's buffered characters to disk; the archive copy and
            // rename that follow must see the complete file.
            out.close();
            
            // now archive it
            File outArchiveFile = new File(outArchiveDirFile, apiFilename + "_B" + getID() + ".sas");
            // The archive copy comes from the .txt file before the rename, so it exists even if
            // making the file live fails afterwards.
            FileUtils.copyFile(outFile, outArchiveFile);
            
            // now make it live
            File apiFile = new File(outDirectoryFile, apiFilename + ".sas");
            // An existing live file is removed first because File.renameTo can fail when the
            // target exists on some platforms. The result of delete is not checked; if the old
            // file survives, the rename below reports the failure.
            if (apiFile.exists()) {
                apiFile.delete();             	
            }                          
            // On failure the .txt work file stays in the output directory and the archived copy is
            // already written.
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }
            
		} catch(ParserConfigurationException pce) {
			String msg = "Exception while attempting to build new SAS API file: " + pce.getMessage();
			log.error(msg);
			pce.printStackTrace();
			throw new ServiceException(msg);			
		} catch(SAXException se) {
			String msg = "Exception while attempting to build new SAS API file: " + se.getMessage();
			log.error(msg);
			se.printStackTrace();
			throw new ServiceException(msg);
		} catch(FileNotFoundException fnf) {
			String msg = "Exception while attempting to build new SAS API file: " + fnf.getMessage();
			log.error(msg);
			fnf.printStackTrace();
			throw new ServiceException(msg);
		} catch(UnsupportedEncodingException use) {
			String msg = "Exception while attempting to build new SAS API file: " + use.getMessage();
			log.error(msg);
			use.printStackTrace();
			throw new ServiceException(msg);
		} catch(IOException ioe) {
			String msg = "Exception while attempting to build new SAS API file: " + ioe.getMessage();
			log.error(msg);
			ioe.printStackTrace();
			throw new ServiceException(msg);
		}  catch(Throwable t) {
			String msg = "Exception while attempting to build new SAS API file: " + t.getMessage();
			log.error(msg);
			t.printStackTrace();
			throw new ServiceException(msg);
		}
	}
	
	
	/**
	 * Build the COBOL copybook in the output directory and copy it to the archive
	 */
	public void buildCobolCopybook() throws ServiceException  {
		// Uses the same steps as buildSASAPI but writes no encoding trailer and uses .cpy as the
		// live and archive extension.
		final String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-cobol.xml";
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(templateName);					
	        if (in == null) {
	        	throw new ServiceException("Unable to find " + templateName + " in WAR");
	        }
	        
	        CodeGenerator codeGenerator = new CodeGenerator();
	        codeGenerator.setBuilder(this);
	        codeGenerator.setClientVarMap(clientVarMap);	        	        
	        // The name has no API version: tenant key "T1" yields T1_ClientSegments.cpy, and each
	        // rebuild replaces that live file.
	        String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_ClientSegments";
	        outFile = new File(outDirectoryFile, apiFilename + ".txt");
	        outfileStream = new FileOutputStream(outFile);
            String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
	        out = new OutputStreamWriter(outfileStream, javaEncoding);
	        
	        ApiTemplateHandler apiParser = new ApiTemplateHandler();
  
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);            
            apiParser.parse( in, out );
            
            out.close();
            
            // now archive it
            File outArchiveFile = new File(outArchiveDirFile, apiFilename + "_B" + getID() + ".cpy");
            FileUtils.copyFile(outFile, outArchiveFile);
            
            // now make it live
            File apiFile = new File(outDirectoryFile, apiFilename + ".cpy");
            if (apiFile.exists()) {
                apiFile.delete();             	
            }                          
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }
            
		} catch(ParserConfigurationException pce) {
			String msg = "Exception while attempting to build Cobol copybook: " + pce.getMessage();
			log.error(msg);
			pce.printStackTrace();
			throw new ServiceException(msg);			
		} catch(SAXException se) {
			String msg = "Exception while attempting to build Cobol copybook: " + se.getMessage();
			log.error(msg);
			se.printStackTrace();
			throw new ServiceException(msg);
		} catch(FileNotFoundException fnf) {
			String msg = "Exception while attempting to build Cobol copybook: " + fnf.getMessage();
			log.error(msg);
			fnf.printStackTrace();
			throw new ServiceException(msg);
		} catch(UnsupportedEncodingException use) {
			String msg = "Exception while attempting to build Cobol copybook: " + use.getMessage();
			log.error(msg);
			use.printStackTrace();
			throw new ServiceException(msg);
		} catch(IOException ioe) {
			String msg = "Exception while attempting to build Cobol copybook: " + ioe.getMessage();
			log.error(msg);
			ioe.printStackTrace();
			throw new ServiceException(msg);
		} catch(Throwable t) {
			String msg = "Exception while attempting to build Cobol copybook: " + t.getMessage();
			log.error(msg);
			t.printStackTrace();
			throw new ServiceException(msg);
		}
	}
	
	/**
	 * Build the Python API in the output directory and copy it to the archive
	 */
	public void buildUserAPIPython() throws ServiceException  {
		// Same steps as the copybook builder, producing a .py file.
		final String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/userAPI-python.xml";
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(templateName);					
	        if (in == null) {
	        	throw new ServiceException("Unable to find " + templateName + " in WAR");
	        }
	        
	        CodeGenerator codeGenerator = new CodeGenerator();
	        codeGenerator.setBuilder(this);
	        codeGenerator.setClientVarMap(clientVarMap);	        	        
	        // The fixed name does not depend on the tenant, so every tenant using the same output
	        // directory writes to messageAPI.py; with build ID 12 the archive copy is
	        // messageAPI_B12.py.
	        String apiFilename = "messageAPI";
	        outFile = new File(outDirectoryFile, apiFilename + ".txt");
	        outfileStream = new FileOutputStream(outFile);
            String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
	        out = new OutputStreamWriter(outfileStream, javaEncoding);
	        
	        ApiTemplateHandler apiParser = new ApiTemplateHandler();
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);            
            apiParser.parse( in, out );
            
            out.close();
            
            // now archive it
            File outArchiveFile = new File(outArchiveDirFile, apiFilename + "_B" + getID() + ".py");
            FileUtils.copyFile(outFile, outArchiveFile);
            
            // now make it live
            File apiFile = new File(outDirectoryFile, apiFilename + ".py");
            if (apiFile.exists()) {
                apiFile.delete();             	
            }                          
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }
            
		} catch(ParserConfigurationException pce) {
			String msg = "Exception while attempting to build Python structure: " + pce.getMessage();
			log.error(msg);
			pce.printStackTrace();
			throw new ServiceException(msg);			
		} catch(SAXException se) {
			String msg = "Exception while attempting to build Python structure: " + se.getMessage();
			log.error(msg);
			se.printStackTrace();
			throw new ServiceException(msg);
		} catch(FileNotFoundException fnf) {
			String msg = "Exception while attempting to build Python structure: " + fnf.getMessage();
			log.error(msg);
			fnf.printStackTrace();
			throw new ServiceException(msg);
		} catch(UnsupportedEncodingException use) {
			String msg = "Exception while attempting to build Python structure: " + use.getMessage();
			log.error(msg);
			use.printStackTrace();
			throw new ServiceException(msg);
		} catch(IOException ioe) {
			String msg = "Exception while attempting to build Python structure: " + ioe.getMessage();
			log.error(msg);
			ioe.printStackTrace();
			throw new ServiceException(msg);
		} catch(Throwable t) {
			String msg = "Exception while attempting to build Python structure: " + t.getMessage();
			log.error(msg);
			t.printStackTrace();
			throw new ServiceException(msg);
		}
	}
	
	/**
	 * Build the API Copybooks in the output directory and copy them to the archive
	 */
	public void buildAPICobolCopybook() throws ServiceException  {
		final String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/API-cobol.xml";
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(templateName);					
	        if (in == null) {
	        	throw new ServiceException("Unable to find " + templateName + " in WAR");
	        }
	        
	        CodeGenerator codeGenerator = new CodeGenerator();
	        codeGenerator.setBuilder(this);
	        codeGenerator.setClientVarMap(clientVarMap);	        	        
	        // Fixed, tenant-independent name: the live file is APICopybooks.cpy. It shares the
	        // .cpy extension with buildCobolCopybook but not the base name, so the two outputs do
	        // not overwrite each other.
	        String apiFilename = "APICopybooks";
	        outFile = new File(outDirectoryFile, apiFilename + ".txt");
	        outfileStream = new FileOutputStream(outFile);
            String javaEncoding = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
	        out = new OutputStreamWriter(outfileStream, javaEncoding);
	        
	        ApiTemplateHandler apiParser = new ApiTemplateHandler();
            apiParser.setCodeGenerator(codeGenerator);
            apiParser.setBuilder(this);            
            apiParser.parse( in, out );
            
            out.close();
            
            // now archive it
            File outArchiveFile = new File(outArchiveDirFile, apiFilename + "_B" + getID() + ".cpy");
            FileUtils.copyFile(outFile, outArchiveFile);
            
            // now make it live
            File apiFile = new File(outDirectoryFile, apiFilename + ".cpy");
            if (apiFile.exists()) {
                apiFile.delete();             	
            }                          
            if (!outFile.renameTo(apiFile)) {
                throw new IOException("Unable to rename " + outFile + " to " + apiFile);
            }
            
		} catch(ParserConfigurationException pce) {
			String msg = "Exception while attempting to build Python structure: " + pce.getMessage();
			log.error(msg);
			pce.printStackTrace();
			throw new ServiceException(msg);			
		} catch(SAXException se) {
			String msg = "Exception while attempting to build Python structure: " + se.getMessage();
			log.error(msg);
			se.printStackTrace();
			throw new ServiceException(msg);
		} catch(FileNotFoundException fnf) {
			String msg = "Exception while attempting to build Python structure: " + fnf.getMessage();
			log.error(msg);
			fnf.printStackTrace();
			throw new ServiceException(msg);
		} catch(UnsupportedEncodingException use) {
			String msg = "Exception while attempting to build Python structure: " + use.getMessage();
			log.error(msg);
			use.printStackTrace();
			throw new ServiceException(msg);
		} catch(IOException ioe) {
			String msg = "Exception while attempting to build Python structure: " + ioe.getMessage();
			log.error(msg);
			ioe.printStackTrace();
			throw new ServiceException(msg);
		} catch(Throwable t) {
			String msg = "Exception while attempting to build Python structure: " + t.getMessage();
			log.error(msg);
			t.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	/**
	 * Supplies the build number embedded in archive names; before init, or when the
	 * DeploymentBuilder has no build package, archives are tagged _B0.
	 */
	@Override
	public Integer getID() {
		if (null == buildPackage) {
			return 0;
		}
		return buildPackage.getId();
	}
	
	/**
	 * Returns null until init or setUpdatedClientSegmentAcronyms has run.
	 */
	@Override
	public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms() {
		return this.updatedClientSegmentAcronyms;
	}
	
	
	// --- Set BuilderImpl metadata
	//
	public void setBuildPackage(DeploymentBuilder dB) {		
		// May store null, which getID then maps to 0.
		this.buildPackage = dB.getBuildPackage();		
	}
	
	// --- Set BuilderInteface properties
	//
	public void setUpdatedClientSegmentAcronyms(DeploymentBuilder dB) {
		this.updatedClientSegmentAcronyms = dB.getUpdatedClientSegmentAcronyms();
	}
	
	public void setMetadata(DeploymentBuilder dB) {
		// These three fields come from BuilderImpl and are assigned by reference from the
		// DeploymentBuilder.
		this.fieldMetadata = dB.getFieldMetadata();
		this.segmentMetadata = dB.getSegmentMetadata();
		this.componentMetadata = dB.getComponentMetadata();
	}
	

	/* Obtain a map of the deployable user-defined variables whose field names start with "i" or "o".
	 */
	public void setClientVarMap(DeploymentBuilder dB) throws ServiceException {
		// Also stores the full result in the inherited deployableUserVariables field. A null
		// result leaves clientVarMap unchanged, so the build methods run with whatever it already
		// holds.
		deployableUserVariables = dB.getDeployableUserVariables(true);		
    	if ( null != deployableUserVariables ) {
    		for(Iterator it = deployableUserVariables.values().iterator(); it.hasNext();) {
    			UserVariable var = (UserVariable)it.next(); 
    			String fieldName = var.getFieldName();
    			// The test is case-sensitive and looks only at the first character: "iAmount" and
    			// "oScore" are kept, while "Input" and "xFlag" are skipped. A null field name
    			// would throw here and abort init.
    			if (fieldName.startsWith("i") || fieldName.startsWith("o")) {
    				clientVarMap.put(fieldName, var);	        				    				    				
    			}
    		}
    	}		
		
	}
	

}
