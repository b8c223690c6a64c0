/*
 * Lazily creates one shared initializer that owns a Spring context built from the txserver
 * configuration plus the framework data and services XML files, and serves beans from that
 * context. Callers must call instance() and then init() before getBean or getApplication, because
 * both read the context field, which stays null until init runs. main is a manual smoke test. It
 * loads the Application bean, registers two Lucene field types and writes one sample document
 * through plain and facet index sessions. It then reads counts back through read-only, simple and
 * facet sessions.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finserv.common.ags.util.StringUtils;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * ApplicationInitializer initialize the txserver service layer.
 *
 */
public class ApplicationInitializer {

	private static final String TXSERVER_FILE_PATH = "com/ralnoro/finance/fraud/txserver/";

	private static final String TXSERVER_SPRING_CONFIG_XML = TXSERVER_FILE_PATH
			+ "txserver-spring-config.xml";

	private static final String SEFM_FRAMEWORK_FILE_PATH = "com/ralnoro/finserv/common/framework/";

	private static final String SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH
			+ "sefm_framework-data.xml";

	private static final String SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML = SEFM_FRAMEWORK_FILE_PATH
			+ "sefm_framework-services.xml";

	/**
	 * Null until init runs, so every getBean call and getApplication need init first.
	 */
	private ClassPathXmlApplicationContext context;

	private static ApplicationInitializer instance;

	/**
	 * Constructor
	 */
	private ApplicationInitializer() {
	}

	/**
	 * Singleton Generator for the ApplicationInitializer class.
	 * 
	 * @return class instance
	 */
	public static synchronized ApplicationInitializer instance() {
		// The method is synchronized, so concurrent first calls still produce a single instance.
		if (ApplicationInitializer.instance == null) {
			ApplicationInitializer.instance = new ApplicationInitializer();
		}
		return ApplicationInitializer.instance;
	}

	/**
	 * Initialize the instance
	 * 
	 * @return the same instance
	 */
	public ApplicationInitializer init() {
		// Each call builds and refreshes a new context from the three classpath XML files and
		// replaces the field's earlier value.
		context = new ClassPathXmlApplicationContext(
				TXSERVER_SPRING_CONFIG_XML,
				SEFM_FRAMEWORK_SPRING_DATA_CONFIG_XML,
				SEFM_FRAMEWORK_SPRING_SERVICES_CONFIG_XML);
		// The constructor has already refreshed the context, so this loader applies only to
		// resource lookups made through it afterwards.
		context.setClassLoader(getClass().getClassLoader());

		Logger trace = Logger.getLogger(ApplicationInitializer.class);
		StringBuilder sb = new StringBuilder();
		// Implementation title and version come from the jar manifest and are null when the class
		// is loaded without those manifest entries.
		String title = ApplicationInitializer.class.getPackage()
				.getImplementationTitle();
		if (!StringUtils.isEmpty(title)) {
			sb.append(title);
		}
		String buildInfo = ApplicationInitializer.class.getPackage()
				.getImplementationVersion();
		if (!StringUtils.isEmpty(buildInfo)) {
			sb.append(" version ");
			sb.append(buildInfo);
		}
		// Logs the raw values, so missing manifest entries print as null, e.g. "starting null
		// version null".
		trace.info("starting " + title + " version " + buildInfo);
		// Returns this so that instance().init() can be chained, as main does.
		return this;
	}

	/**
	 * Fetch the bean by name from the spring configuration
	 * 
	 * @param beanName
	 * @param cls
	 * @return the bean
	 */
	public <T> T getBean(String beanName, Class<T> cls) {
		// Spring throws a BeansException subtype if no bean has this name or the bean is not
		// assignable to cls.
		return context.getBean(beanName, cls);
	}

	/**
	 * Fetch the bean by class from the spring configuration
	 * 
	 * @param cls
	 * @return the bean
	 */
	public <T> T getBean(Class<T> cls) {
		// Needs exactly one bean of this type; with none or several, Spring throws.
		return context.getBean(cls);
	}

	/**
	 * Fetch the application from the spring configuration file
	 * 
	 * @return the application
	 */
	public Application getApplication() {
		// The loaded XML configuration must define a bean named txServerApplication of type
		// Application.
		return getBean("txServerApplication", Application.class);
	}

	public static void main(String[] args) throws Exception {
		// test loading the beans
		ApplicationInitializer cfg = ApplicationInitializer.instance().init();
		Application app = cfg.getApplication();
		System.out.println(app.toString());

		// test tx data access layer(DAO)
		TxDAO dao = app.getDAO();
		System.out.println(dao);

		// test index configuration
		LuceneConfiguration idxcfg = cfg.getBean(LuceneConfiguration.class);
		System.out.println(idxcfg);

		// Registers cmx_tran_id with the flag pair TRUE, FALSE; the "*" entry below uses FALSE,
		// FALSE, so only cmx_tran_id has the first flag on.
		idxcfg.getIndexType().registerFieldType(
				new LuceneField("cmx_tran_id", Types.VARCHAR, String.class,
						Boolean.TRUE, Boolean.FALSE));

		// field1 and field2 in the sample map get no field registration of their own.
		idxcfg.getIndexType().registerFieldType(
				new LuceneField("*", Types.VARCHAR, String.class, Boolean.FALSE, Boolean.FALSE));

		String idxPath = idxcfg.getIndexLocation();

		double ramSize = idxcfg.getRamSizeMB();
		System.out.println("index.path:" + idxPath);
		System.out.println("index.ram.size:" + ramSize);
		System.out.println("analyzer:" + idxcfg.getAnalyzer());

		// Every session below opens its resources under these same two names.
		String schemaName = "TAS_0";
		String indexName = "sample";

		// test the writer
		IndexableFieldMap map = new IndexableFieldMap();
		map.put("field1", "value1");
		map.put("field2", "value2");
		map.put("cmx_tran_id", "value3");

		// test the index sessions
		IndexSessionFactory factory = new IndexSessionFactory(idxcfg);

		IndexSession sess = factory.openDefaultSession();

		IndexResource<IndexableFieldMap, Serializable> ir = sess
				.getReadWriteIndexResource(schemaName, indexName,
						IndexableFieldMap.class);
		IndexDAO<IndexableFieldMap, Serializable> idao = ir.getIndexDAO();
		// Writes the three-entry map; the session is then closed and a new one is opened for the
		// reads.
		idao.create(map);

		sess.close();

		sess = factory.openDefaultSession();
		ir = sess.getReadOnlyIndexResource(schemaName, indexName,
				IndexableFieldMap.class);
		idao = ir.getIndexDAO();
		// Counts matches for the query "*" through a read-only resource on the same schema and
		// index.
		long readAllCount = idao.count("*");
		System.out.println(readAllCount);

		sess.close();

		// Typed to String results and queried directly, without going through IndexResource or
		// IndexDAO.
		SimpleIndexSession<String, String> simpleSession = factory
				.openSimpleReadSession(schemaName, indexName, String.class);

		long count = simpleSession.count("*");
		Collection<String> find = simpleSession.find("*");
		System.out.println(find + " count" + count);

		simpleSession.close();

		sess = factory.openDefaultSession();

		IndexResource<IndexableFieldMap, Serializable> fir = sess
				.getReadWriteFacetIndexResource(schemaName, indexName,
						IndexableFieldMap.class);

		IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();

		// Writes the same map a second time, now through a facet read-write resource under the
		// same names.
		findexDAO.create(map);

		sess.close();

		sess = factory.openDefaultSession();

		FacetReadableIndexResource<IndexableFieldMap, Serializable> fro = sess
				.getReadOnlyFacetIndexResource(schemaName, indexName,
						IndexableFieldMap.class);
		
		FacetIndexDAO fDAO = fro.getFacetTaxoIndexDAO();

		// test get document count
		int documentCount = fDAO.getDocumentCount();
		System.out.println("doc.count:" + documentCount);

		sess.close();
	}

}
