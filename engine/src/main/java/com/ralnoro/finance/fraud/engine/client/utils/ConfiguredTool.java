/*
 * Base for command-line tools that build their objects from Spring XML files. Argument parsing
 * picks the config files and the bean name, and the constructor defaults apply when the arguments
 * name neither. Beans come from a file-system application context that is created on the first
 * getBean call, and shutdown closes that context only if one was built.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public abstract class ConfiguredTool extends Tool {

    // Constants

    protected static final String DEFAULT_ENGINE_CONFIG_LOCATION = "ose.xml";

    protected static final String DEFAULT_CLIENT_CONFIG_LOCATION = "txn.xml";
    
    protected static final String DEFAULT_ENGINE_BEAN = "ose";

    // Fields

    protected String[] configurationLocations;

    /**
     * Bean to fetch; starts as the constructor default and may be replaced by parseBeanName.
     */
    protected String beanName;

    // Constructor

    protected ConfiguredTool(String[] args, String defaultBeanName, String... configurationLocations) {
        super(args);
        this.beanName = defaultBeanName;
        this.configurationLocations = configurationLocations;
    }

    // Protected Methods

    protected String[] parseConfigurationLocations(List<String> args) {
        final List<String> locations = new ArrayList<>();

        // Each -config pair is removed from args and its value collected, so later parsing sees
        // only the remaining arguments; repeated -config flags add more locations.
        for (Iterator<String> itr = args.iterator(); itr.hasNext();) {
            final String arg = itr.next();
            if ("-config".equals(arg)) {
                itr.remove();
                if (itr.hasNext()) {
                    locations.add(itr.next());
                    itr.remove();
                }
                else {
                    throw new IllegalArgumentException("-config needs an argument");
                }
            }
        }

        // Falls back to the constructor's locations only when no -config was given.
        return locations.isEmpty() ? configurationLocations : locations.toArray(new String[locations.size()]);
    }

    @Override
    protected void parseArguments(List<String> args) {
        // Order matters: locations are stripped first so the bean name is the first argument left,
        // e.g. [-config, a.xml, myBean] gives locations [a.xml] and bean myBean.
        this.configurationLocations = parseConfigurationLocations(args);
        this.beanName = parseBeanName(args);
    }

    protected String parseBeanName(List<String> args) {
        return args.isEmpty() ? beanName : args.remove(0);
    }

    private FileSystemXmlApplicationContext applicationContext;

    private ApplicationContext getApplicationContext() {
        if (applicationContext == null) {
            long start = System.nanoTime();
            // Loads every location into one context once; the time taken is logged in seconds.
            applicationContext = new FileSystemXmlApplicationContext(configurationLocations);
            logger.info(String.format("Configuration loaded (%0,1.2f seconds).", (double) (System.nanoTime() - start)
                    / TimeUnit.SECONDS.toNanos(1)));
        }
        return applicationContext;
    }

    protected <T> T getBean(String beanName, Class<T> clazz) {
        return getApplicationContext().getBean(beanName, clazz);
    }

    @Override
    public void shutdown() {
        if (applicationContext != null)
            applicationContext.close();
    }
}
