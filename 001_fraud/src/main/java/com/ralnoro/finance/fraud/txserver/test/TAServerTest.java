/*
 * JUnit 4 tests that drive the index layer and a PostgreSQL database and print what they find
 * rather than asserting on it. setUp runs before each test. It starts the application context,
 * builds a MyBatis SqlSessionFactory over a pooled data source, registers index fields and creates
 * the IndexSessionFactory. It then calls testURI and testIndexStats itself. Index tests open a
 * session from factory, get a resource and its DAO by schema and index name, and close the session
 * at the end. testQueryTxDb fills dataSet, which the two index-creation tests write out.
 */
package com.ralnoro.finance.fraud.txserver.test;

import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.DbField;
import com.ralnoro.finance.fraud.txserver.common.IndexSessionCallback;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import io.netty.handler.codec.http.QueryStringEncoder;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.util.UriUtils;

public class TAServerTest {
	
	/* App Context */
	private ApplicationInitializer ai;
	
    /* Index Engine Resources */
    private IndexSessionFactory factory;
	/**
	 * Built in setUp; testQueryTxDb takes its JDBC connection from a session opened on it.
	 */
	private SqlSessionFactory sqlSessionFactory;
	/**
	 * Rows read by testQueryTxDb, one map per row keyed by column name, holding only the non-null
	 * values.
	 */
	private Collection<IndexableFieldMap> dataSet = new ArrayList<IndexableFieldMap>();
	
	private static final String TABLE_NAME = "grules.frh_csca";
	/**
	 * Used only to build the BatchResultCallback in testGetCSCATransationsInBatch.
	 */
	private static final int BATCH_SIZE = 10000;
	
	/**
	 * Taken from the Application in setUp; the batch and metadata tests read through it.
	 */
	private TxDAO dao;

	/**
	 * Passed as the schema to every index resource lookup below.
	 */
	private static final String SCHEMA_NAME = null;

	/**
	 * Index name for most index tests; others pass the same literal "frh_csca" directly.
	 */
	private static final String INDEX_NAME = "frh_csca";

	
	public TAServerTest() {	}
	
	@Before
	public void setUp() throws Exception {
		
		// Must come first: the LuceneConfiguration bean and the Application used below both come
		// from this context.
		ai = ApplicationInitializer.instance().init();

		
		DataSource ds = new PooledDataSource("org.postgresql.Driver","jdbc:postgresql://db-host.example:5432/guidedrules","dbuser","<password>");
		TransactionFactory txf = new JdbcTransactionFactory();
		// JdbcTransactionFactory makes MyBatis sessions commit and roll back directly on
		// connections from ds.
		Environment env = new Environment("bts", txf, ds);
		org.apache.ibatis.session.Configuration config = new org.apache.ibatis.session.Configuration(env);
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
		
        LuceneConfiguration idxcfg = ai.getBean(LuceneConfiguration.class);
        idxcfg.init();
        //now lets register the fields
        idxcfg.getIndexType().registerFieldType(new LuceneField( "cmx_tran_id", Types.VARCHAR, String.class, true, true));
        
        // The two field registrations differ only in name and in the fourth argument, true for
        // cmx_tran_id and false for "*".
        idxcfg.getIndexType().registerFieldType(new LuceneField( "*", Types.VARCHAR, String.class, false, true));
        
        //create the index factory
        factory = new IndexSessionFactory( idxcfg);
        
		System.out.println("index.location:" + idxcfg.getIndexLocation());
		System.out.println("index.ram.size:" + idxcfg.getRamSizeMB());
		System.out.println("analyzer:" + idxcfg.getAnalyzer());

		
		// Running this inside setUp means an exception in testURI fails every test before its body
		// starts.
		testURI();

		Application application = ai.getApplication();
		
		dao = application.getDAO();
		// The type model is initialized here, before its field and transaction-type models are
		// read below.
		application.getTypeModel().init();
		
		FieldType fieldType = application.getTypeModel().getFieldTypeModel().get("ucm_pos");
		System.out.println(fieldType);
		

		
		// Prints the database table name of each transaction type between start and done markers.
		Collection<TransactionType> all_txn_types = application.getTypeModel().getTransactionTypeModel().getAll();
		System.out.println( "Start Detecting transaction type tables");
		for( TransactionType transactionType : all_txn_types )
			System.out.println(transactionType.getDbTableName());
		System.out.println( "Done Detecting transaction type tables");
		
		// Also a test of its own; here it opens and closes one read-only session on INDEX_NAME
		// before every test.
		testIndexStats();
			
	}
	
	
	@After
	public void tearDown() throws Exception { }
	
	   private IndexableFieldMap[] getDataSetArray() {
	        // toArray allocates a new array of dataSet's size, so callers get a snapshot; an empty
	        // dataSet gives a zero-length array.
	        return (IndexableFieldMap[])dataSet.toArray(new IndexableFieldMap[]{});
	    }
	   
	@Test
	public final void testIndexStats() throws Exception {
		IndexSession sess = factory.openDefaultSession();
		IndexResource<IndexableFieldMap, Serializable>  ir = sess.getReadOnlyIndexResource(SCHEMA_NAME, INDEX_NAME, IndexableFieldMap.class);
		IndexDAO<IndexableFieldMap, Serializable> idao = ir.getIndexDAO();
		// Index statistics are printed in this order: disk size, document count, field count.
		LuceneIndex stats = idao.initMetadata(null);
		System.out.println(stats.getDiskSize());
		System.out.println(stats.getNumDocuments());
		System.out.println(stats.getNumFields());
		sess.close();
	}
	
	@Test
	public final void testGetCSCATransationsInBatch() throws Exception {
		IndexSession sess = factory.openDefaultSession();
		// The DAO of this read-write facet resource is what receives the batched transactions.
		IndexResource<IndexableFieldMap, Serializable>  fir = sess.getReadWriteFacetIndexResource(SCHEMA_NAME, "frh_csca", IndexableFieldMap.class);
	    //and get the index dao
	    IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();
		IndexSessionCallback childCB = new IndexSessionCallback( findexDAO);
		// cb is built from BATCH_SIZE (10000) and wraps childCB, which holds the facet index DAO;
		// cb is then handed to dao.getTransactions.
		BatchResultCallback cb = new BatchResultCallback( BATCH_SIZE, childCB);
		dao.getTransactions(cb, "frh_csca", 1000000, 100, null);
		sess.close();

	}
	

	@Test
	public final void testFieldMetaData() throws Exception {
		
		System.out.println ( dao.getGeneralMetaData());
		// Field metadata for FCM_CSCA comes back as a map keyed by String and is printed whole.
		Map<String, DbField> fieldMetaData = dao.getFieldMetaData("FCM_CSCA");
		System.out.println(fieldMetaData);
	}

	
	@Test
	public final void testQueryTxDb() throws Exception {
		
		// Descending rowid order with limit 5000 reads the newest 5000 rows by rowid.
		String sql = "select * from " + TABLE_NAME + "  order by rowid desc limit 5000";
		SqlSession sess = null;
    	
		// Insertion order lets getUnknowns print column names in first-seen order; a column seen
		// in many rows is stored once.
		Set<String> unknowns = new LinkedHashSet<String>();

    	// The outer finally closes the MyBatis session and reports results even if the query
    	// throws.
    	try {
			sess = sqlSessionFactory.openSession();
			
        	// try-with-resources closes the result set, statement and connection in reverse order
        	// when the block ends.
        	try(Connection conn = sess.getConnection();
	        			Statement stmt = conn.createStatement();
	        			ResultSet rs = stmt.executeQuery(sql)) {
	        	
        		// A hint for how many rows the driver pulls per round trip; it does not limit the
        		// result.
        		rs.setFetchSize(10000);
	        	ResultSetMetaData rsmd = rs.getMetaData();
	        	
	        	int columnCount = rsmd.getColumnCount();
	        	while (rs.next()) {
	        		IndexableFieldMap map = new IndexableFieldMap();
	        		// JDBC columns are 1-based, hence i+1 for the 0-based loop index.
	        		for ( int i = 0;i < columnCount;i++) {
	        			String columnName = rsmd.getColumnName(i+1);
	        			unknowns.add(columnName);
	        			rsmd.getColumnTypeName(i+1);
	        			
	        			Object val = rs.getObject(i+1);
	        			
	        			// A null column is left out of the row map, so a missing key means null in
	        			// that row; getUnknowns depends on this.
	        			if ( val != null) {
	        				map.put( columnName, val);
	        			}

	        		}
	        		dataSet.add(map);
    			}        
        	}  
        } finally {
            if ( sess != null) {
	            	sess.close();
	        }
            // Runs in finally, so the null-column report prints even after a failed read, covering
            // the rows read so far.
            getUnknowns(unknowns);
            System.out.println("Read rows:" + dataSet.size());
        }
	}

	/**
	 * Removes from unknowns every column that is a key in any row, leaving columns that were null
	 * in all rows read. For example, columns a and b with rows {a=1} and {a=2} leave only b. The
	 * set is changed in place, printed with its size and returned.
	 */
	private Set<String> getUnknowns(Set<String> unknowns) {
		for( IndexableFieldMap row : dataSet) {
			unknowns.removeAll(row.keySet());
		}
		
		for( String key : unknowns) {
			System.out.println(key);
		}
		System.out.println("UNK Set:" + unknowns.size());
		return unknowns;
	}
	
	/**
	 * Builds the document index
	 * @throws Exception
	 */
	@Test
	public final void testCreateIndexableFieldMapIndex() throws Exception {
		
	    IndexSession sess = factory.openDefaultSession();
	    
		IndexResource<IndexableFieldMap, Serializable> ir = sess.getReadWriteIndexResource(SCHEMA_NAME, INDEX_NAME, IndexableFieldMap.class) ;
		IndexDAO<IndexableFieldMap, Serializable> idao = ir.getIndexDAO();
		// Writes whatever rows this instance's dataSet holds through the plain read-write
		// resource.
		idao.create(getDataSetArray());
		
		sess.close();
	}

	@Test
	public final void testCreateIndexableFieldMapIndexWithFacets() throws Exception {
		
	    IndexSession sess = factory.openDefaultSession();
	    
	    IndexResource<IndexableFieldMap, Serializable>  fir = sess.getReadWriteFacetIndexResource(SCHEMA_NAME, INDEX_NAME, IndexableFieldMap.class);
	    
	    //and get the index dao
	    IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();
		// Writes the same rows as testCreateIndexableFieldMapIndex, but through the facet
		// read-write resource.
		findexDAO.create(getDataSetArray());
		
		sess.close();
	}

	@Test
	public final void testDocumentCountBySearchwithSimpleSession() throws Exception {
		SimpleIndexSession<String, String>  simpleSession = factory.openSimpleReadSession(SCHEMA_NAME, INDEX_NAME, String.class);
		// count and find are both given the query string "*" on a simple session typed to String.
		long count = simpleSession.count("*");
		
		Collection<String> find = simpleSession.find("*");
			
		System.out.println( find + " count" + count);
		
		simpleSession.close();
	}


	@Test
	public final void testDocumentCountBySearchWithDefaultSession() throws Exception {
		//open a default session
		IndexSession sess = factory.openDefaultSession();
		

	    IndexResource<IndexableFieldMap, Serializable>  ir = sess.getReadOnlyIndexResource(SCHEMA_NAME, INDEX_NAME, IndexableFieldMap.class);
	    
	    //and get the index dao
	    IndexDAO<IndexableFieldMap, Serializable> idao = ir.getIndexDAO();
		
	    // Counts with the same "*" query, this time through the default session's read-only DAO.
	    long readAllCount = idao.count("*");
	    System.out.println( readAllCount);
		sess.close();
	}
	
	
	@Test
	public final void testDocumentCountByFacets() throws IndexException {
		
		IndexSession sess = factory.openDefaultSession();
		FacetReadableIndexResource<IndexableFieldMap, Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, "frh_csca", IndexableFieldMap.class);
		FacetIndexDAO fDAO = fro.getFacetTaxoIndexDAO();
		// The count comes from the facet DAO of a read-only facet resource.
		int documentCount = fDAO.getDocumentCount();
		System.out.println( "doc.count:"+documentCount);
		sess.close();
	}

	
	@Test
	public final void testMax() throws IndexException {
		IndexSession sess = factory.openDefaultSession();
		FacetReadableIndexResource<IndexableFieldMap, Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, "frh_csca", IndexableFieldMap.class);
		FacetIndexDAO fDAO = fro.getFacetTaxoIndexDAO();
		// max and min take a field name and the class to return the value as: Long for rowid here,
		// Double for tca_cash_back_amt below.
		Long max = fDAO.max("rowid", Long.class);
		System.out.println( "max.count:" + max);
		sess.close();
	}

	@Test
	public final void testMin() throws IndexException {
		IndexSession sess = factory.openDefaultSession();
		FacetReadableIndexResource<IndexableFieldMap, Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, "frh_csca", IndexableFieldMap.class);
		FacetIndexDAO fDAO = fro.getFacetTaxoIndexDAO();
		Double min = fDAO.min("tca_cash_back_amt", Double.class);
		System.out.println( "min.count:" + min);
		sess.close();

	}
	
	public final void testChronicalMap() throws IOException {

		// entries sets the expected entry count the map is sized for; the loop below puts exactly
		// that many.
		ChronicleMap<Integer, String> strMap = ChronicleMapBuilder
	            .of(Integer.class, String.class)
	            .entries(1000000)
	            .create();

		for( int i = 0;i<1000000;i++) {
			strMap.put(i, String.valueOf(i));
		}
			
		String str = strMap.get(10000);
		System.out.println(str);
	    
	}

	@Test
	public final void testURI() throws Exception {
		// The string holds spaces, braces and backslashes, none of which may appear unescaped in a
		// URI.
		String value = "http://localhost:9090/search?q=TCA_CASH_BACK_AMT:\\{1 TO 2\\}&name=13&fields=TCA_CASH_BACK_AMT";
		// The platform default charset, so the encoding bytes chosen depend on the JVM's settings.
		String charSet = Charset.defaultCharset().name();
		
		String encodeQuery = UriUtils.encodeQuery("TCA_CASH_BACK_AMT{1 TO 2}", Charset.defaultCharset().name());
		System.out.println( "1."+encodeQuery);

		String encodeUri = UriUtils.encodeQuery(value, Charset.defaultCharset().name());
		System.out.println( "2."+encodeUri);

		// URI.create throws IllegalArgumentException on an invalid string, so this line checks the
		// Spring-encoded result.
		URI uri = URI.create(encodeUri);
		String decoded = UriUtils.decode(encodeUri , charSet);
		System.out.println( "decoded:"+decoded);

		System.out.println(uri);
		
		QueryStringEncoder enc = new QueryStringEncoder(value);
		System.out.println( "QSE:"+enc.toString());
		System.out.flush();

		// This encoder also escapes ':', '/', '?', '=' and '&', so the whole URL becomes one
		// percent-encoded string. URI.create accepts it as a relative URI with no scheme.
		String encode = URLParamEncoder.encode(value);
		System.out.println(encode);
		URI createURI = URI.create(encode);
		System.out.println(createURI);
		
	}
	
	
	/**
	 * Percent-encodes the listed characters and everything above 128. All other characters
	 * are copied as they are.
	 */
	public static class URLParamEncoder {

		/**
		 * Each unsafe char becomes '%' plus two hex digits from ch / 16 and ch % 16. A space (32)
		 * gives 2 and 0, so %20; '{' (123) gives 7 and 11, so %7B.
		 */
		public static String encode(String input) {
		  StringBuilder resultStr = new StringBuilder();
		  for (char ch : input.toCharArray()) {
		    if (isUnsafe(ch)) {
		      resultStr.append('%');
		      resultStr.append(toHex(ch / 16));
		      resultStr.append(toHex(ch % 16));
		    } else {
		      resultStr.append(ch);
		    }
		  }
		  return resultStr.toString();
		}
	
		private static char toHex(int ch) {
		  // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F'; for example 11 gives 'A' + 1
		  // = 'B'.
		  return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
		}
		
		private static boolean isUnsafe(char ch) {
		  if (ch > 128 || ch < 0)
		    return true;
		  // A char counts as unsafe when indexOf finds it in this list; for any other char indexOf
		  // gives -1.
		  return " %$&+,/:;=?@<>#%\\{}".indexOf(ch) >= 0;
		}
	}
}
