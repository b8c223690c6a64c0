package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.core.es.CoreServer;
import com.ralnoro.finance.fraud.analysis.core.es.LocalElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleMetricConfigAdapter;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.config.ExploreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.features.ModelScoreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.springframework.stereotype.Component;

/**
 * Class to clean the files associated with the Transaction Server's running.
 */
@Component
public class Clean {
	
	/**
	 * Prefix used when echoing each answer back to the user.
	 */
	private static final String RESPONSE = "\nResponse: ";


	/**
	 * Trace logger
	 */
	private static final Logger trace = LogManager.getLogger(Clean.class);

	/**
	 * Argument keys are matched exactly and case-sensitively. A missing key becomes the string
	 * "null", which counts as no.
	 */
	private static final String GUIDED_RULES_DB = "grdb";
	private static final String EXPLORE_DB = "esdb";
	private static final String FEATURE_GEN_DB = "fgdb";

	/**
	 * Prints as, for example, "[PASSED]".
	 */
	private enum ResultType {
		FAILED,
		PASSED;
		@Override
		public String toString() {
			return "[" + name() + "]";
		}
	}

	/**
	 * Only Y's name is compared. Any other token counts as no.
	 */
	private enum AnswerType {
		Y, N
	}
	
	private GuidedRuleConfigAdapter nativeCfg;
	private ModelScoreConfigAdapter fgaCfg;
	private ExploreConfigAdapter exploreCfg;
	private LocalElasticsearchConfigAdapter coreCfg;
	private RuleMetricConfigAdapter ruleCfg;
	/**
	 * Set only through setArgs. run() dereferences it, so setArgs must come first.
	 */
	private Map<?, ?> argMap;


	private final PrintStream out = System.out;

	private void setArgs(Map<String, String> argMap) {
		this.argMap = argMap;
	}

	
	@Inject
	public void setLuceneConfiguration(GuidedRuleConfigAdapter cfg) {
		nativeCfg = cfg;
	}

	@Inject
	public void setFGAConfiguration(ModelScoreConfigAdapter cfg) {
		fgaCfg = cfg;
	}
	
	@Inject
	public void setElasticsearchConfiguration(ExploreConfigAdapter cfg) {
		exploreCfg = cfg;
	}
	
	@Inject
	public void setESCoreConfig(LocalElasticsearchConfigAdapter cfg) {
		coreCfg = cfg;
	}
	
	@Inject
	public void setRuleConfig(RuleMetricConfigAdapter cfg) {
		ruleCfg = cfg;
	}

	
	/**
	 * @param scanner the scanner to read the answer from
	 * @return true if the answer is 'y' .. false otherwise
	 */
	private final boolean isYes(Scanner scanner) {
		// Case insensitive
		String answer = scanner.next();
		// next() skips whitespace, including blank lines, and reads one token. It throws
		// NoSuchElementException once the input runs out.
		if (!answer.equalsIgnoreCase(AnswerType.Y.name()))
			return false;
		return true;
	}

	/**
	 * Quietly deletes the specified directory by calling org.apache.commons.io.FileUtils.deleteQuietly()
	 * @param schemaDir The directory to delete
	 * @return true if the specified directory was successfully deleted .. false if it doesn't exist or couldn't be deleted
	 */
	private boolean deleteQuietly(File schemaDir) {
		// A missing path is reported as FAILED, and no deletion is attempted.
		if (!schemaDir.exists()) {
			out.println(ResultType.FAILED.toString() + " " + schemaDir + " doesn't exist");
			out.println("");
			return false;
		}
		boolean deleteQuietly = FileUtils.deleteQuietly(schemaDir);
		// Success means the path is gone afterwards, whatever deleteQuietly returned.
		deleteQuietly = (!schemaDir.exists()) ? true : deleteQuietly;
		out.println((deleteQuietly ? ResultType.PASSED : ResultType.FAILED) + " Deleted " + schemaDir + " " + deleteQuietly);
		out.println("");
		return deleteQuietly;
	}


	/**
	 * Perform the clean. The answers are taken from the arguments if any were passed, otherwise from standard input.
	 */
	public void run() {
		InputStream is = null;
		// An empty map (only the first argument given) falls back to interactive input from stdin.
		if (!argMap.isEmpty()) {
			// Then there were settings passed. Forget trying to get data from a stream
			StringBuilder inputs = new StringBuilder();
			// Example: the arguments "x grdb y" give grdb="y" and fgdb="null".
			String grdb = String.valueOf(argMap.get(GUIDED_RULES_DB));
			String esdb = String.valueOf(argMap.get(EXPLORE_DB));
			String fgdb = String.valueOf(argMap.get(FEATURE_GEN_DB));
			// Confirm it.
			inputs.append(AnswerType.Y.name()).append(System.lineSeparator());
			// The answers must follow the prompt order. Because next() skips the empty lines, the
			// tokens read are Y, then grdb, then fgdb.
			inputs.append(grdb).append(System.lineSeparator())
			.append(fgdb).append(System.lineSeparator())
			.append(System.lineSeparator())
			.append(System.lineSeparator())
			.append(esdb);
			is = new ByteArrayInputStream(inputs.toString().getBytes());
		}
		else {
			is = System.in;
		}
		processInputStream(is);
	}
	
	private void processInputStream(InputStream is) {
		Scanner scanner = new Scanner(is);
		StringBuilder output = new StringBuilder("\n");
		// Pads " !!WARNING!! " to 80 columns with '*'.
		output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
		output.append(StringUtils.left("Please stop Transaction Analysis Server prior to running this command.", 80)).append("\n");
		output.append(StringUtils.left("You are about to erase ALL data associated with Transaction Analysis Server.", 80)).append("\n");
		output.append(StringUtils.left("It will delete the index data and the checkpoint file.", 80)).append("\n");
		output.append(StringUtils.left("Please backup any data if needed later.", 80)).append("\n");
		output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
		output.append("\n");
		output.append("Do you want to continue [Yy/Nn]?:");
		out.print(output.toString());
		// Any answer other than y/Y ends the command before anything is deleted.
		if (!isYes(scanner)) {
			return;
		}

		output = new StringBuilder();
		boolean deleteGuidedRulesData = false;
		boolean deleteFeatureGenerationData = false;
		boolean deleteExploreData = false;
		boolean deleteRuleData = false;
		
		// Lucene
		output.append("\n");
		output.append("DELETE Guided Rules Storage [Yy/Nn]?:");
		out.print(output);
		deleteGuidedRulesData = isYes(scanner);
		out.println(RESPONSE+deleteGuidedRulesData);

		// ES
		output = new StringBuilder();
		output.append("DELETE Feature Generation Rules Storage [Yy/Nn]?:");
		out.print(output);
		deleteFeatureGenerationData = isYes(scanner);
		out.println(RESPONSE+deleteFeatureGenerationData);

		// Deletion starts only after every answer is collected: guided rules first, then feature
		// generation.
		out.println("\nResults:");
		
		if (deleteGuidedRulesData) {
			deleteGuidedRulesData();
		}
		if (deleteFeatureGenerationData) {
			deleteFeaturesGenerationData();
		}
		if (deleteExploreData) {
			deleteExploreData();
		}
	}
	
	/**
	 * Deletes the explore data including the index and the state file.
	 */
	private void deleteExploreData() {
		WritableIndexResource<ESIndexableMap, Serializable> resource = exploreCfg.newWritableResource(null, exploreCfg.getIndexName(), ESIndexableMap.class);
		try {
			// An IndexException from open, destroy or close skips deleting the state file.
			resource.open();
			resource.destroy();
			resource.close();
			deleteQuietly(exploreCfg.getStateFile());
		} catch (IndexException e) {
			trace.error(e.getMessage(), e);
		}
		
	}
	
	
	/**
	 * Delete all files and directories regarding the feature generation index
	 */
	private void deleteFeaturesGenerationData() {
		String serverDataPath = fgaCfg.getServerDataPath();
		File schemaDir = ConnectorType.CORE.getSchemaDir(serverDataPath);
		// Directories found before a walk error are still deleted.
		if (schemaDir.exists()) {
			// Get the index directories
			IndexDirectoryVisitor idv = new IndexDirectoryVisitor(fgaCfg.getIndexName());
			try {
				Files.walkFileTree(schemaDir.toPath(), idv);
			} catch (IOException e) {
				trace.error(e.getMessage(), e);
			}
			// Delete the index directories
			for (File fgdbFile : idv.idxDirs()) {
				deleteQuietly(fgdbFile);
			}
		}
		// Delete the state file
		deleteQuietly(fgaCfg.getStateFile());

		// Destroy the index itself, in the running server's embedded node when it answers; otherwise in
		// that node (CoreServer) started here while the server is stopped, and closed afterwards
		CoreServer core = isNodeRunning() ? null : new CoreServer(ApplicationInitializer.instance(), false, new ArrayList<>());
		WritableIndexResource<ESIndexableMap, Serializable> resource = fgaCfg.newWritableResource(null, fgaCfg.getIndexName(), ESIndexableMap.class);
		// Runs after the file deletions, so a failure here leaves those files already removed,
		// with no message printed.
		try {
			resource.open();
			resource.destroy();
			resource.close();
		} catch (IndexException e) {
		} finally {
			if (core != null) {
				core.stop();
			}
		}
	}

	/**
	 * @return true when a node answers on the embedded node's REST address (the server is running)
	 */
	private boolean isNodeRunning() {
		ElasticsearchRestTemplate ops = new ElasticsearchRestTemplate(RestClients.create(fgaCfg));
		try {
			ops.getClusterApi().infoSummary();
			return true;
		} catch (IOException | ElasticsearchException e) {
			// nothing answers (the client wraps the refused connection)
			return false;
		} finally {
			try {
				ops.close();
			} catch (IOException e) {
				trace.warn(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Delete all files and directories regarding the guided rules index
	 */
	private void deleteGuidedRulesData() {
		String serverDataPath = nativeCfg.getServerDataPath();
		File schemaDir = ConnectorType.LUCENE_CLIENT.getSchemaDir(serverDataPath);
		// Removes the whole LUCENE_CLIENT schema directory.
		deleteQuietly(schemaDir);
	}


	/**
	 * Collects matching directories at any depth, including ones nested inside an earlier match.
	 */
	private class IndexDirectoryVisitor extends SimpleFileVisitor<Path> {

		private final Collection<File> idxDirs;
		private final String idxPrefix;
		
		public IndexDirectoryVisitor(String idxPrefix) {
			idxDirs = new ArrayList<File>();
			this.idxPrefix = idxPrefix;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path file,
				BasicFileAttributes attrs) throws IOException {
			File idxDir = file.toFile();
			// The prefix is used as a regex. Example: the prefix "fg" matches "fg-1" but not "fg".
			boolean matches = idxDir.getName().matches(idxPrefix+"-.*");
			if (matches) {
				idxDirs.add(idxDir);
			}
			return super.preVisitDirectory(file, attrs);
		}
		
		public Collection<File> idxDirs() {
			return idxDirs;
		}
	}


	/**
	 * Convert the args to a map. Skips the first argument and assumes key value pairs separated by a space.
	 * @param args
	 * @return a map of key-value pairs or null if there are no args or the remaining args are not an even number of elements. Error case.
	 */
	private static final Map<String, String> toMap(String... args) {
		Map<String, String> argMap = new HashMap<>();
		// A null or empty args array leads main to print usage.
		if (args == null || args.length<1)
			return null;// error
		// Drops the first argument. Example: {"clean","grdb","y","fgdb","n"} gives {grdb=y,
		// fgdb=n}.
		args = Arrays.asList(args).subList(1, args.length).toArray(new String[]{});
		// An odd count of remaining arguments returns null. A repeated key keeps its last value.
		if (args.length%2 == 0) {
			// then even
			for (int i=0; i<args.length; i+=2) {
				argMap.put(args[i], args[i+1]);
			}
		}
		else {
			return null;// error
		}
		return argMap;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// The context is built before the arguments are validated. finally closes it on every
		// path, including usage.
		ApplicationInitializer init = ApplicationInitializer.instance().init();
		try {
			Map<String, String> argMap = toMap(args);
			if (argMap == null) {
				usage();
				return;
			}
			// Taken from the context so the @Inject setters are filled.
			Clean clean = init.getBean(Clean.class);
			clean.setArgs(argMap);
			clean.run();
		}
		finally {
			init.close();
		}
	}

	
	private static void usage() {
		System.out.println("\nClean erases the data stored. Here are the options");
		System.out.println("Parameters: [grdb <Y|y|N|n>] [fgdb <Y|y|N|n>]\n");
	}
}
