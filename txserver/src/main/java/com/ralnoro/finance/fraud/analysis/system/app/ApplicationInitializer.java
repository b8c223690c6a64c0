/*
 * A lazily created singleton that owns the server's Spring context: init() builds the context from
 * four classpath XML files through loadContext and keeps it. The bean lookups, close and
 * registerShutdownHook all go through that stored context, so one form of init must be called
 * before any of them, because the context stays null until then. At startup it logs the package's
 * implementation title and version, which are read from the jar manifest.
 */
package com.ralnoro.finance.fraud.analysis.system.app;

import com.ralnoro.finserv.common.ags.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ApplicationInitializer {

	private static final String TXSERVER_FILE_PATH = "com/ralnoro/finance/fraud/txserver/";
	private static final String TXSERVER_SPRING_CONFIG_XML = TXSERVER_FILE_PATH + "txserver-spring-config.xml";
	private static final String SEFM_FRAMEWORK_FILE_PATH = "com/ralnoro/finserv/common/framework/"; 
	private static final String SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH + "sefm_framework-data.xml";
	private static final String SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH + "sefm_framework-services.xml";	
	private static final String EXTERNAL_SPRING_MODULES_XML = "ext-spring-modules.xml";
	private AbstractApplicationContext context;
	private static ApplicationInitializer instance;

	private ApplicationInitializer() {
	}

	/**
	 * Synchronized so that concurrent first calls share one instance; init is not synchronized and
	 * replaces the stored context each time it is called.
	 */
	public static synchronized ApplicationInitializer instance() {
		if (instance == null) {
			instance = new ApplicationInitializer();
		}
		return instance;
	}

	public ApplicationInitializer init(AbstractApplicationContext ctx) {
		this.context = ctx; 
		// Lets show some initial information before continuing
		Logger trace = LogManager.getLogger(ApplicationInitializer.class);
		StringBuilder sb = new StringBuilder();
		String title = ApplicationInitializer.class.getPackage().getImplementationTitle();
		if (!StringUtils.isEmpty(title)) {
			sb.append(title);
		}
		String buildInfo = ApplicationInitializer.class.getPackage().getImplementationVersion();
		if (!StringUtils.isEmpty(buildInfo)) {
			sb.append(" version ");
			sb.append(buildInfo);
		}
		trace.info("starting "+title+" version "+buildInfo);
		return this;		
	}
	
	public AbstractApplicationContext loadContext() {
		// The array constructor loads and refreshes the context at once, so a bean creation
		// failure in any of the four files surfaces here; the external modules file is a bare name
		// resolved at the classpath root.
		AbstractApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] {TXSERVER_SPRING_CONFIG_XML, 
				SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML,
				SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML,
				EXTERNAL_SPRING_MODULES_XML});
		ctx.setClassLoader(getClass().getClassLoader());
		return ctx;
	}
	

	public ApplicationInitializer init() {
		return init(loadContext());
	}

	public <T> T getBean(String beanName, Class<T> cls) {
		return context.getBean(beanName, cls);
	}

	public <T> T getBean(Class<T> cls) {
		return context.getBean(cls);
	}
	
	public Application getApplication() {
		return getBean("txServerApplication", Application.class);
	}

	public void close() {
		context.close();
	}

	public void registerShutdownHook() {
		this.context.registerShutdownHook();
	}
}
