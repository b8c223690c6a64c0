/*
 * Base class for analysis actions that can be driven either from a command line or from an HTTP
 * request URI. Each entry point first asks the subclass's updateContext whether the call is meant
 * for it and, if so, fills the ActionContext. run0 then calls execute, times it and writes any
 * non-null result as JSON through the instance's ObjectMapper. Command-line runs write to a file
 * named after the concrete class, while request runs write to the caller's stream and return
 * whether they handled the request. Subclasses register AbstractOption instances with addOption,
 * and initOptions and the command-line updateContext then walk them in insertion order.
 */
package com.ralnoro.finance.fraud.analysis.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ralnoro.finance.fraud.analysis.components.SessionFactory;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAction {
    private static final Logger trace = LogManager.getLogger(AbstractAction.class);
    private final ObjectMapper mapper;
    private final List<AbstractOption> options;
    private final SessionFactory factory;
    
    public AbstractAction(SessionFactory factory) {
    	this.factory = factory;
        this.mapper = new ObjectMapper();
        this.mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true); // Don't skip Empty Array
        this.mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, true); // write null values in map
        // With FAIL_ON_EMPTY_BEANS off, a result object with no properties is written as {}
        // instead of raising an exception.
        this.mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        this.options = new ArrayList<AbstractOption>();
    }

    /**
     * The result goes to SimpleClassName.txt in the working directory and is overwritten on each
     * run. I/O and TASException failures are logged, not thrown, so the caller gets no signal of
     * failure.
     */
    public void run(ActionContext ctx, CommandLine line) {
    	
        // If the option for this action is not provided on the command line
        // exit early
        if(!updateContext(ctx, line)) {
            return;
        }
        
        // Resources close in reverse order, so the buffer is flushed into the file stream before
        // that stream closes.
        try (
            final FileOutputStream fw = new FileOutputStream(new File(getClass().getSimpleName()+".txt"));
            final BufferedOutputStream bw = new BufferedOutputStream(fw , 4092);
        )  {
            run0(ctx, bw);
        } catch (IOException | TASException e) {
            trace.error(e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Returns false without writing anything when the URI is not for this action, so a caller can
     * try another action. A TASException from execute propagates, and os is left open.
     */
    public boolean run(ActionContext ctx, URI uri, String query, OutputStream os) throws TASException {
        
        // If the request is not meant for this action
        // exit early
        if(!updateContext(ctx, uri, query)) {
            return false;
        }
        
        run0(ctx, os);
        return true;
    }

    /**
     * If execute throws, ret stays null, so the finally block writes nothing but still logs the
     * elapsed time before the exception propagates.
     */
    private void run0(ActionContext ctx, OutputStream os) throws TASException {
        Object ret = null;
        final long start = System.currentTimeMillis();

        try {
            ret = execute(ctx);
        } finally {
            final long stop = System.currentTimeMillis();
            final long timeTaken = stop - start;
            writeResults(ret, timeTaken, os);
            trace.info("time(ms):" + (stop-start));

            if (trace.isDebugEnabled()) {
                trace.debug("Action Result:" + ret);
            }
        }
    }

    /**
     * A null result produces no output at all, not the JSON literal null. Serialization errors are
     * logged and swallowed, so part of the JSON may already be on the stream.
     */
    private void writeResults(Object obj, long timeTaken, OutputStream os) {
        if (obj == null) {
            return;
        }

        try {
            mapper.writeValue(os, obj);
        } catch (IOException e) {
            trace.error(e.getLocalizedMessage(), e);
        }
    }

    protected void addOption(AbstractOption option) {
        options.add(option);
    }

    public Options initOptions(final Options opts) {
        for (AbstractOption option : options) {
            option.initOption(opts);
        }
        return opts;
    }

    public OptionGroup initOptionGroups(final OptionGroup grp) {
        OptionGroup ret = grp;
        if (ret == null)
        	ret = new OptionGroup();
        return ret;
    }
    
    /**
     * Every registered option reads its own values into ctx only when the action's flag is on the
     * command line; otherwise ctx is untouched and false is returned.
     */
    protected boolean updateContext(ActionContext ctx, final CommandLine line, final String action) {
        boolean ret = false;
        if (line.hasOption(action)) {
            for (AbstractOption opt : options) {
                opt.updateContext(ctx, line);
            }
            ret = true;
        }
        return ret;
    }

    private Map<String, List<String>> getParams(URI uri) {
        return ActionContext.getParams(uri);
    }
    
    /**
     * Matches when the decoded path ends with /action or contains /action/ anywhere. For action
     * search, /api/search and /search/x match, /api/searches does not, and the query string plays
     * no part.
     */
    protected boolean isValidCommand(URI uri, String action) {

        boolean ret = false;
        String pathAction = "/" + action;

        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        String path = queryStringDecoder.path();
        if (path != null){
            ret = path.endsWith(pathAction) || path.contains(pathAction+"/");
        }

        return ret;
    }
    
    /**
     * Fills ctx from the URI's query parameters once the path matches. If the URI has no
     * parameters at all, none of the defaults below apply, so limit keeps its previous value (0 on
     * a fresh context).
     */
    protected boolean updateContext(ActionContext ctx, final URI uri, final String query, final String action) {
        boolean ret = isValidCommand(uri, action);
        if (ret) {
            Map<String, List<String>> params = getParams(uri);
            if (!params.isEmpty()) {
                List<String> fields = null;
                List<String> queries = null;

                // The q parameter is read only when the caller passed no query of its own; a
                // non-null query argument makes q ignored here.
                if (query == null) {
                    queries = params.get("q");
                }

                if (queries != null) {
                    for (final String q : queries) {
                        ctx.addQuery(q);
                    }
                }

                fields = params.get("fields");

                // Each fields value becomes one array, so fields=a,b&fields=c adds [a,b] and [c].
                // An empty fields= yields a one-element array holding the empty string.
                if (fields != null) {
                    for (final String field: fields) {
                	String[] fieldArr = field.split(",");
                	ctx.addOutcomes(fieldArr);
                    }
                }

                // Repeated name or schema values overwrite each other, so the last one wins,
                // upper-cased by the setters.
                List<String> names = params.get("name");
                if (names != null) {
                    for (final String name: names) {
                	ctx.setIndexName(name);
                    }
                }

                List<String> schemaNames = params.get("schema");
                if (schemaNames != null) {
                    for (final String schemaName: schemaNames) {
                	ctx.setSchemaName(schemaName);
                    }
                }

                List<String> list;
                // Only the first scope value is used. When scope is absent and no schema was
                // given, the schema defaults to TASDB_0.
                if ((list = params.get("scope")) != null && !list.isEmpty()) {
                    ctx.setScope(list.get(0));
                } else if (ctx.getSchemaName() == null) {
                    ctx.setSchemaName("TASDB_0");
                }

                List<String> risks;
                if ((risks = params.get("risk")) != null && !risks.isEmpty()) {
                    ctx.setRisk(risks.get(0));
                }
                
                List<String> limits;
                // A missing or empty limit means Integer.MAX_VALUE. A non-numeric value throws
                // NumberFormatException out of this method.
                if ((limits = params.get("limit")) != null && !limits.isEmpty()) {
                    ctx.setLimit(limits.get(0), Integer.MAX_VALUE);
                } else {
                    ctx.setLimit(null, Integer.MAX_VALUE);
                }

                List<String> tsOffset;
                if ((tsOffset = params.get("tsoffset")) != null && !tsOffset.isEmpty()) {
                    ctx.setTsOffset(tsOffset.get(0), null);
                }

                List<String> tsPeriod;
                if ((tsPeriod = params.get("tsperiod")) != null && !tsPeriod.isEmpty()) {
                    ctx.setTsPeriod(tsPeriod.get(0));
                }
            }
        }
        return ret;
    }
    
    protected SessionFactory getSessionFactory() {
    	return factory;
    }
    
    /**
     * The cast is unchecked: returnType only drives type inference, and the assert runs only with
     * assertions enabled. A wrong type therefore surfaces as a ClassCastException where the caller
     * uses the result.
     */
    @SuppressWarnings("unchecked")
    protected <T extends SessionFactory> T getSessionFactory(Class<T> returnType) {
    	assert returnType != null;
    	return (T)getSessionFactory();
    }
    
    /**
     * Both overloads return true only when the call targets the subclass and fill ctx as they go;
     * run skips execution on false.
     */
    protected abstract boolean updateContext(final ActionContext ctx, final CommandLine line);
    protected abstract boolean updateContext(ActionContext ctx, final URI uri, final String query);
    public abstract Object execute(ActionContext ctx) throws TASException;
}
