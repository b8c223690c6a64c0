/*
 * Generates client API source files for one tenant by running XML templates from the classpath
 * through a SAX-based template handler and writing the output into a given directory. init copies
 * metadata, the build package, deployable user variables, changed segment acronyms and the shared
 * created-files list from a DeploymentBuilder, so it must run before any build method. Each of the
 * five build methods follows the same path: write to a temporary .txt file, close it, copy it into
 * the Archive subdirectory under a build-numbered name, then rename it to its final extension,
 * recording each file in filesCreated. A fresh CodeGenerator per build receives this builder and
 * the filtered client variable map, so template handling can read both.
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
	 * Field name to UserVariable, holding only the variables kept by setClientVarMap; entries are
	 * never removed, so a second init merges its variables into the first set.
	 */
	private Map clientVarMap = new HashMap();
	/**
	 * Source of the build number used in archive file names; while null, getID reports 0.
	 */
	BuildImpl buildPackage = null;
	/**
	 * Taken as-is from the DeploymentBuilder in init and handed back by
	 * getUpdatedClientSegmentAcronyms.
	 */
	public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms;
	/**
	 * Reassigned by each build method to the template it reads, so the field only ever refers to
	 * the latest build's stream.
	 */
	private InputStream in = null;
	private final File outDirectoryFile;
	/**
	 * Archive copies go to the Archive subdirectory of the output directory, named with the build
	 * number so successive builds keep separate copies.
	 */
	private final File outArchiveDirFile;
	private OutputStreamWriter out = null;
	private FileOutputStream outfileStream = null;
	/**
	 * Temporary .txt target of the current build; after a successful rename no file exists under
	 * this name any more.
	 */
	private File outFile = null;
	/**
	 * Becomes the same list object as the DeploymentBuilder's filesCreated in setFilesCreated, so
	 * every add and remove here is seen by that builder; before init it is null, and the first add
	 * fails the build with a ServiceException.
	 */
	public List<File> filesCreated;

	/**
	 * Only records the output and archive directories; nothing is read or written until a build
	 * method runs.
	 */
	public ClientAPIBuilder(File dir) throws ServiceException {
		super();
		outDirectoryFile = dir;
		outArchiveDirFile = new File(dir, "Archive");
	}

	/**
	 * The build methods read tenantRootMultiOrgNode, clientVarMap, buildPackage and filesCreated,
	 * so each of them depends on this call having run first.
	 */
	public void init(DeploymentBuilder dB) throws ServiceException {
		setTenantRootMultiOrgNode(dB.getTenantRootMultiOrgNode());
		setCreateTimestamp(dB.getCreateTimestamp());
		setMetadata(dB);
		setBuildPackage(dB);
		setClientVarMap(dB); // Set client variable map from user variables
		setUpdatedClientSegmentAcronyms(dB);
		setFilesCreated(dB);
	}

	// *****************************************************************************
	// ** build
	// **
	// ** Build the client's API by extracting the xml template structure
	// and
	// ** parsing it accordingly.
	// **
	// *****************************************************************************

	/*
	 * build SAS API
	 */
	public void buildSASAPI() throws ServiceException {
		// Classpath resource path; when it is absent getResourceAsStream yields null and the build
		// stops just below.
		String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-sas.xml";
		try {
			// 1. Set up input and output streams
			in = this.getClass().getClassLoader()
					.getResourceAsStream(templateName);
			// This ServiceException is itself caught by the Throwable handler at the end, so the
			// caller sees it wrapped, as "Exception while attempting to build new SAS API file:
			// Unable to find ... in WAR".
			if (in == null)
				throw new ServiceException("Unable to find " + templateName
						+ " in WAR");
			// The generator shares this builder and the filtered variable map, so the template
			// handler can reach tenant data and the client variables while emitting code.
			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setBuilder(this);
			codeGenerator.setClientVarMap(clientVarMap);

			// Trimmed tenant key plus message API version: key " T01 " and version "5" give T01_5,
			// hence T01_5.txt, then Archive/T01_5_B42.sas for build 42, and finally T01_5.sas.
			String apiFilename = tenantRootMultiOrgNode.getKey().trim() + "_"
					+ getRulesService().getMessageApiVersion();
			outFile = new File(outDirectoryFile, apiFilename + ".txt");
			// Opening the stream creates or truncates the .txt file, and it is listed in
			// filesCreated at once so it is tracked even if a later step fails.
			outfileStream = new FileOutputStream(outFile);
			filesCreated.add(outFile);
			String javaEncoding = getRulesService().getProperty(
					"midtier_encoding_charset_name_for_java");
			// The charset name comes from a rules service property; an unknown name raises
			// UnsupportedEncodingException, which ends as a ServiceException after the .txt file
			// already exists.
			out = new OutputStreamWriter(outfileStream, javaEncoding);

			// 2. Create the ApiTemplateHandler to parse the template
			ApiTemplateHandler apiParser = new ApiTemplateHandler();
			apiParser.setCodeGenerator(codeGenerator);
			apiParser.setBuilder(this);

			// 3. Initiate the SAX parser to build the API fragments
			apiParser.parse(in, out);

			out.write("/" + "* Ended encoding " + javaEncoding + " *" + "/\n\n");
			out.close();

			// create archive file
			File outArchiveFile = new File(outArchiveDirFile, apiFilename
					+ "_B" + this.getID() + ".sas");
			// The archive copy is taken from the .txt file before it is renamed; with no build
			// package the name carries _B0.
			FileUtils.copyFile(outFile, outArchiveFile);
			filesCreated.add(outArchiveFile);

			// assign API filename, remove if already exists
			File apiFile = new File(outDirectoryFile, apiFilename + ".sas");
			// Removing an earlier file with the final name lets the rename go through where the
			// platform will not overwrite; if that file remains, renameTo returns false and the
			// IOException below ends the build.
			if (apiFile.exists())
				apiFile.delete();
			if (!outFile.renameTo(apiFile))
				throw new IOException("Unable to rename " + outFile + " to " + apiFile);
			filesCreated.remove(outFile); // outFile has been renamed
			// After this the list holds the archive copy and the final file for this build, but no
			// longer the .txt entry.
			filesCreated.add(apiFile);

		} catch (ParserConfigurationException e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (SAXException e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (FileNotFoundException e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (UnsupportedEncodingException e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (IOException e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (Throwable e) {
			String msg = "Exception while attempting to build new SAS API file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	/*
	 * Generate a Cobol copybook to be added to the API zip bundle
	 */
	public void buildCobolCopybook() throws ServiceException {
		String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/clientAPI-cobol.xml";
		try {
			// 1. Set up input and output streams
			in = this.getClass().getClassLoader()
					.getResourceAsStream(templateName);
			if (in == null)
				throw new ServiceException("Unable to find " + templateName
						+ " in WAR");
			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setBuilder(this);
			codeGenerator.setClientVarMap(clientVarMap);

			// Same path as buildSASAPI, but the name is the trimmed tenant key plus
			// _ClientSegments, with no version part, e.g. T01_ClientSegments.cpy.
			String apiFilename = tenantRootMultiOrgNode.getKey().trim()
					+ "_ClientSegments";
			outFile = new File(outDirectoryFile, apiFilename + ".txt");
			outfileStream = new FileOutputStream(outFile);
			filesCreated.add(outFile);
			String javaEncoding = getRulesService().getProperty(
					"midtier_encoding_charset_name_for_java");
			out = new OutputStreamWriter(outfileStream, javaEncoding);

			// 2. Create the ApiTemplateHandler to parse the template
			ApiTemplateHandler apiParser = new ApiTemplateHandler();
			apiParser.setCodeGenerator(codeGenerator);
			apiParser.setBuilder(this);

			// 3. Initiate the SAX parser to build the API fragments
			apiParser.parse(in, out);

			// Closed without the encoding trailer that the SAS file gets.
			out.close();

			// create archive file
			File outArchiveFile = new File(outArchiveDirFile, apiFilename
					+ "_B" + this.getID() + ".cpy");
			FileUtils.copyFile(outFile, outArchiveFile);
			filesCreated.add(outArchiveFile);

			// assign API filename, remove if already exists
			File apiFile = new File(outDirectoryFile, apiFilename + ".cpy");
			if (apiFile.exists())
				apiFile.delete();
			if (!outFile.renameTo(apiFile))
				throw new IOException("Unable to rename " + outFile + " to " + apiFile);
			filesCreated.remove(outFile); // outFile has been renamed
			filesCreated.add(apiFile);

		} catch (ParserConfigurationException e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (SAXException e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (FileNotFoundException e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (UnsupportedEncodingException e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (IOException e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (Throwable e) {
			String msg = "Exception while attempting to build Cobol copybook: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	/*
	 * Generate a user-defined Python structure as the API
	 */
	public void buildUserAPIPython() throws ServiceException {
		String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/userAPI-python.xml";
		try {
			// 1. Set up input and output streams
			in = this.getClass().getClassLoader()
					.getResourceAsStream(templateName);
			if (in == null)
				throw new ServiceException("Unable to find " + templateName
						+ " in WAR");
			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setBuilder(this);
			codeGenerator.setClientVarMap(clientVarMap);

			// Fixed name, not tied to the tenant, so each build replaces messageAPI.py in the
			// output directory while archive copies differ only by build number, e.g.
			// messageAPI_B42.py.
			String apiFilename = "messageAPI";
			outFile = new File(outDirectoryFile, apiFilename + ".txt");
			outfileStream = new FileOutputStream(outFile);
			filesCreated.add(outFile);
			String javaEncoding = getRulesService().getProperty(
					"midtier_encoding_charset_name_for_java");
			out = new OutputStreamWriter(outfileStream, javaEncoding);

			// 2. Create the ApiTemplateHandler to parse the template
			ApiTemplateHandler apiParser = new ApiTemplateHandler();
			apiParser.setCodeGenerator(codeGenerator);
			apiParser.setBuilder(this);

			// 3. Initiate the SAX parser to build the API fragments
			apiParser.parse(in, out);

			out.close();

			// create archive file
			File outArchiveFile = new File(outArchiveDirFile, apiFilename
					+ "_B" + this.getID() + ".py");
			FileUtils.copyFile(outFile, outArchiveFile);
			filesCreated.add(outArchiveFile);

			// assign API filename, remove if already exists
			File apiFile = new File(outDirectoryFile, apiFilename + ".py");
			if (apiFile.exists())
				apiFile.delete();
			if (!outFile.renameTo(apiFile))
				throw new IOException("Unable to rename " + outFile + " to " + apiFile);
			filesCreated.remove(outFile); // outFile has been renamed
			filesCreated.add(apiFile);

		} catch (ParserConfigurationException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (SAXException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (FileNotFoundException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (UnsupportedEncodingException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (IOException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (Throwable e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	/*
	 * 
	 * Build API Common Areas Cobol Copybook
	 */
	public void buildAPICobolCopybook() throws ServiceException {
		String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/API-cobol.xml";
		try {
			// 1. Set up input and output streams
			in = this.getClass().getClassLoader()
					.getResourceAsStream(templateName);
			if (in == null)
				throw new ServiceException("Unable to find " + templateName
						+ " in WAR");
			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setBuilder(this);
			codeGenerator.setClientVarMap(clientVarMap);

			// Fixed name; the final APICopybooks.cpy shares the .cpy extension with the client
			// segments copybook but not its name, so the two do not replace each other.
			String apiFilename = "APICopybooks";
			outFile = new File(outDirectoryFile, apiFilename + ".txt");
			outfileStream = new FileOutputStream(outFile);
			filesCreated.add(outFile);
			String javaEncoding = getRulesService().getProperty(
					"midtier_encoding_charset_name_for_java");
			out = new OutputStreamWriter(outfileStream, javaEncoding);

			// 2. Create the ApiTemplateHandler to parse the template
			ApiTemplateHandler apiParser = new ApiTemplateHandler();
			apiParser.setCodeGenerator(codeGenerator);
			apiParser.setBuilder(this);

			// 3. Initiate the SAX parser to build the API fragments
			apiParser.parse(in, out);

			out.close();

			// create archive file
			File outArchiveFile = new File(outArchiveDirFile, apiFilename
					+ "_B" + this.getID() + ".cpy");
			FileUtils.copyFile(outFile, outArchiveFile);
			filesCreated.add(outArchiveFile);

			// assign API filename, remove if already exists
			File apiFile = new File(outDirectoryFile, apiFilename + ".cpy");
			if (apiFile.exists())
				apiFile.delete();
			if (!outFile.renameTo(apiFile))
				throw new IOException("Unable to rename " + outFile + " to " + apiFile);
			filesCreated.remove(outFile); // outFile has been renamed
			filesCreated.add(apiFile);

		} catch (ParserConfigurationException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (SAXException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (FileNotFoundException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (UnsupportedEncodingException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (IOException e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (Throwable e) {
			String msg = "Exception while attempting to build Python structure: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	/*
	 * 
	 * Build Protobuf message API
	 */
	public void buildMsgAPIProtobuf() throws ServiceException {
		// Same read, generate, archive and rename path as the other builders, driven by the
		// protobuf template.
		String templateName = "com/ralnoro/finserv/creditfraud/rules/service/templates/messageAPI-protobuf.xml";
		try {
			// 1. Set up input and output streams
			in = this.getClass().getClassLoader()
					.getResourceAsStream(templateName);
			if (in == null)
				throw new ServiceException("Unable to find " + templateName
						+ " in WAR");
			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setBuilder(this);
			codeGenerator.setClientVarMap(clientVarMap);

			// Fixed name, giving msgapi.proto in the output directory and msgapi_B42.proto in
			// Archive for build 42.
			String apiFilename = "msgapi";
			outFile = new File(outDirectoryFile, apiFilename + ".txt");
			outfileStream = new FileOutputStream(outFile);
			filesCreated.add(outFile);
			String javaEncoding = getRulesService().getProperty(
					"midtier_encoding_charset_name_for_java");
			out = new OutputStreamWriter(outfileStream, javaEncoding);

			// 2. Create the ApiTemplateHandler to parse the template
			ApiTemplateHandler apiParser = new ApiTemplateHandler();
			apiParser.setCodeGenerator(codeGenerator);
			apiParser.setBuilder(this);

			// 3. Initiate the SAX parser to build the API fragments
			apiParser.parse(in, out);

			out.close();

			// create archive file
			File outArchiveFile = new File(outArchiveDirFile, apiFilename
					+ "_B" + this.getID() + ".proto");
			FileUtils.copyFile(outFile, outArchiveFile);
			filesCreated.add(outArchiveFile);

			// assign API filename, remove if already exists
			File apiFile = new File(outDirectoryFile, apiFilename + ".proto");
			if (apiFile.exists())
				apiFile.delete();
			if (!outFile.renameTo(apiFile))
				throw new IOException("Unable to rename " + outFile + " to " + apiFile);
			filesCreated.remove(outFile); // outFile has been renamed
			filesCreated.add(apiFile);

		} catch (ParserConfigurationException e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (SAXException e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (FileNotFoundException e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (UnsupportedEncodingException e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (IOException e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		} catch (Throwable e) {
			String msg = "Exception while attempting to build Protobuf proto file: "
					+ e.getMessage();
			log.error(msg);
			e.printStackTrace();
			throw new ServiceException(msg);
		}
	}

	@Override
	public Integer getID() {
		if (buildPackage == null)
			return 0;
		return buildPackage.getId();
	}

	@Override
	public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms() {
		return updatedClientSegmentAcronyms;
	}

	public void setBuildPackage(DeploymentBuilder dB) {
		buildPackage = dB.getBuildPackage();
	}

	public void setUpdatedClientSegmentAcronyms(DeploymentBuilder dB) {
		updatedClientSegmentAcronyms = dB.getUpdatedClientSegmentAcronyms();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setMetadata(DeploymentBuilder dB) {
		fieldMetadata = dB.getFieldMetadata();
		segmentMetadata = dB.getSegmentMetadata();
		componentMetadata = dB.getComponentMetadata();
	}

	public void setClientVarMap(DeploymentBuilder dB) throws ServiceException {
		// Also keeps the whole map in the inherited deployableUserVariables field; when the getter
		// returns null, clientVarMap is left as it was.
		deployableUserVariables = dB.getDeployableUserVariables(true);
		if (deployableUserVariables != null) {
			// keep only variables whose field names start with "i" or "o"
			for (Iterator it = deployableUserVariables.values().iterator(); it
					.hasNext();) {
				UserVariable var = (UserVariable) it.next();
				String fieldName = var.getFieldName();
				// The test is case-sensitive on the first letter: iBalance and oScore are kept,
				// Input and xFlag are dropped. A later variable with the same field name replaces
				// an earlier one, and a null field name throws NullPointerException.
				if (fieldName.startsWith("i") || fieldName.startsWith("o"))
					clientVarMap.put(fieldName, var);
			}
		}
	}

	public void setFilesCreated(DeploymentBuilder dB) {
		// Shares the list reference rather than copying it, so files recorded here are visible to
		// the DeploymentBuilder.
		filesCreated = dB.filesCreated;
	}
}
