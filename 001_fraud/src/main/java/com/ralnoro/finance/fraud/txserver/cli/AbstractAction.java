/*
 * Base for commands that can be triggered either by a parsed command line or by an HTTP request
 * URI. Each entry point first calls the subclass's updateContext to fill an ActionContext. Only
 * when that returns true does run0 call execute, time it, and write any non-null result as JSON to
 * a stream. The CLI path writes to a file in the working directory named after the concrete class,
 * while the HTTP path writes to the caller's stream. Registered AbstractOption objects add
 * command-line options and copy the parsed values into the context.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class AbstractAction {
	private static final Logger trace = Logger.getLogger(AbstractAction.class);
	private final ObjectMapper mapper;
	private final List<AbstractOption> options;
	private final IndexSessionFactory factory;
	public AbstractAction(IndexSessionFactory factory) {
		super();
		this.factory = factory;
		// Empty arrays and null map values are left out of the JSON, and beans with no properties
		// serialize instead of throwing.
		mapper = new ObjectMapper();
		mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
		mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		options = new ArrayList<>();
	}
	
	
	protected abstract Object execute(ActionContext ctx) throws TASException;
	protected abstract boolean updateContext(ActionContext ctx, CommandLine line);
	protected abstract boolean updateContext(ActionContext ctx, URI uri, String query);
	
	/**
	 * The file is opened fresh and truncated on every run, so only the latest result of each
	 * action class is kept. If opening it throws, the error is logged and execute never runs.
	 */
	public void run(ActionContext ctx, CommandLine line) {
		boolean isActionable = updateContext(ctx, line);
		if(!isActionable) {
			return;
		}
		
		BufferedOutputStream bw = null;
		try {
			 // results are written to a file named after the action class
	       FileOutputStream fw = new FileOutputStream(new File(this.getClass().getSimpleName() + ".txt"));
	      
	       // Closing in the finally block flushes this 4092-byte buffer; without the close,
	       // buffered output would never reach the file.
	       bw = new BufferedOutputStream(fw,4092);
	       this.run0(ctx, bw);
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(),e);
		} finally {
			if(bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
	}
	
	/**
	 * This path does not close the stream; the caller owns it and may pass the same stream to
	 * several actions.
	 */
	public void run(ActionContext ctx, URI uri, String query, OutputStream os) {
		boolean isActionable = updateContext(ctx, uri, query);
		if(!isActionable) {
			return;
		}
		this.run0(ctx, os);
	}
	
	/**
	 * A TASException from execute is logged and leaves ret null, so nothing is written, but the
	 * elapsed time is still logged.
	 */
	private void run0(ActionContext ctx, OutputStream os) {
		Object ret = null;
		long start = System.currentTimeMillis();
		try {
			ret = execute(ctx);
		} catch (TASException e) {
			trace.error(e.getLocalizedMessage(),e);
		}
		long stop = System.currentTimeMillis();
		long timeTaken = stop - start;
		writeResults(ret, timeTaken, os);
		trace.info("time(ms):" + (stop - start));
	}
	
	/**
	 * A null result writes nothing. Serialization errors are logged and not rethrown, so one
	 * action's failure does not stop the actions after it.
	 */
	public void writeResults(Object obj, long timeTaken, OutputStream os) {
		if(obj == null) {
			return;
		}
		try {
			mapper.writeValue(os, obj);
		} catch (JsonGenerationException e) {
			trace.error(e.getLocalizedMessage(),e);
		} catch (JsonMappingException e) {
			trace.error(e.getLocalizedMessage(),e);
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(),e);
		}
	}
	
	protected void addOption(AbstractOption option) {
		options.add(option);
	}
	
	public Options initOptions(Options opts) {
		for(AbstractOption option : options) {
			option.initOption(opts);
		}
		return opts;
	}



	/**
	 * Returns the given group, or a new one when it is null; the group is not changed here.
	 */
	protected OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = group;
		if(ret == null) {
			ret = new OptionGroup();
		}
		return ret;
	}
	
	
	/**
	 * Shared helper for subclasses. It returns true only if the line carries the named action
	 * option, and in that case every registered option copies its values into ctx.
	 */
	protected boolean updateContext(ActionContext ctx, CommandLine line,
			final String action) {
		boolean ret = false;
		if(line.hasOption(action)) {
			for(AbstractOption opt : options) {
				opt.updateContext(ctx, line);	
			}
			ret = true;
		}
		return ret;
	}

	
	/**
     * Returns the decoded query parameters of the URI.
     */
    private Map<String, List<String>> getParams(URI uri) {
    	QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
    	
    	Map<String, List<String>> parameters = queryStringDecoder.parameters();
        return parameters;
    }
    
    
    /**
     * Uses a substring test on the path, so action "search" matches "/search" and also any path
     * containing "/search", such as "/x/searchAll".
     */
    private boolean isValidCommand(URI uri, String action) {
    	boolean ret = false;

    	QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        String path = queryStringDecoder.path();
        if(path != null) {
        	ret = path.contains("/" + action);
        }
        return ret;
    }

    /**
     * The HTTP counterpart of the CLI helper. When the path matches, it copies the recognized
     * query parameters into ctx. It still returns true when the URI has no parameters, and in that
     * case ctx is left untouched.
     */
    protected boolean updateContext(ActionContext ctx, URI uri, String query, String action) {
		boolean ret = isValidCommand(uri, action);
		if(ret) {
			final Map<String, List<String>> params = getParams(uri);
			if(!params.isEmpty()) {
				List<String> fields = null;
				List<String> queries = null;
				// The "q" values are read only when no query argument is passed in; the passed
				// query itself is not added here.
				if(query == null) {
					queries = params.get("q");
				}
					
				if(queries != null) {
					for(String q : queries) {
						ctx.addQuery(q);
					}
				}
				fields = params.get("fields");
				if(fields != null) {
					for(String field : fields) {
						// Each "fields" value becomes one outcome group split on commas, so
						// fields=a,b adds ["a","b"].
						String[] fieldArr = field.split(",");
						
						ctx.addOutcomes(fieldArr);
					}
				}
				List<String> names = params.get("name");
				if(names != null) {
					// Each value is set in turn, so the last "name", and likewise the last
					// "schema", wins.
					for(String name : names) {
						ctx.setIndexName(name);
					}
				}
				
				List<String> schemaNames = params.get("schema");
				if(schemaNames != null) {
					for(String schemaName : schemaNames) {
						ctx.setSchemaName(schemaName);
					}
				}
				
				List<String> list = params.get("scope");
				// Only the first scope, risk, and limit values count. With no scope and no schema
				// given, the index configuration's default schema is applied. A given scope leaves
				// the schema as it is.
				if(list != null && list.size() > 0) {
					ctx.setScope(list.get(0));
				} else if(schemaNames == null) {
					ctx.setSchemaName(factory.getIndexConfiguration().getDefaultSchemaName());
				}
				
				List<String> risks = params.get("risk");
				if(risks != null && risks.size() > 0) {
					ctx.setRisk(risks.get(0));
				}
				
				List<String> limits = params.get("limit");
				// A missing limit becomes Integer.MAX_VALUE. A non-numeric one makes
				// ActionContext.setLimit throw NumberFormatException.
				if(limits != null && limits.size() > 0) {
					ctx.setLimit(limits.get(0), Integer.MAX_VALUE);
				} else {
					ctx.setLimit(null, Integer.MAX_VALUE);
				}

			}
			
		}
		return ret;
	}
	
	
	protected IndexSessionFactory getIndexSessionFactory() {
		return factory;
	}
	
}
