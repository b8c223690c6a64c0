/*
 * Two tests build a TypeModel over one IbatisBaseDAO, passed as both constructor arguments, and
 * check what its init() loaded from the database. A class-level setup first runs the schema script
 * and then wires the DAO to a MyBatis session factory, so the tables exist before any test reads
 * them. Each test makes and initializes its own model, but all share the static DAO. The tests
 * need a MariaDB server on the local default port that accepts root with an empty password.
 */
package com.ralnoro.finserv.common.model.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import com.ralnoro.finserv.creditfraud.common.persistence.ColumnMeta;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;

/**
 * Loads the transaction type model from MariaDB through the MyBatis DAO and asks it for the
 * fields of a transaction type.
 */
public class TypeModelTest {

    /**
     * The %s slot takes the database name. It is left empty for the connection that runs the
     * schema script and set to "fraud_common" for the DAO. sessionVariables puts every connection
     * into Oracle SQL mode.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/%s?sessionVariables=sql_mode=ORACLE";
    private static IbatisBaseDAO dao;

    @BeforeClass
    public static void createSchemaAndDao() throws Exception {
        // No database is named in this URL, so the script runs on a server-level connection before
        // the DAO's data source is created.
        DataSource server = new DriverManagerDataSource(String.format(URL, ""), "root", "");
        try (Connection c = server.getConnection()) {
            ScriptUtils.executeSqlScript(c, new ClassPathResource("com/ralnoro/finserv/common/model/domain/typemodel-schema.sql"));
        }
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(new DriverManagerDataSource(String.format(URL, "fraud_common"), "root", ""));
        factory.setMapperLocations(new ClassPathResource("com/ralnoro/finserv/common/model/domain/TypeModelMapper.xml"));
        // getObject() builds the session factory here without a Spring context, from the data
        // source and the single mapper file set above.
        SqlSessionFactory sqlSessionFactory = factory.getObject();
        dao = new IbatisBaseDAO();
        dao.setSqlSessionFactory(sqlSessionFactory);
    }

    @Test
    public void loadsTypeModelAndListsFieldsOfTransactionType() {
        TypeModel model = new TypeModel(dao, dao);
        // init() must run before any getter below, which read only what it loaded.
        model.init();

        TransactionType card = model.getTransactionTypeModel().getByKey("CARD");
        assertNotNull(card);
        assertEquals("AUTH", card.getComponentTypes().get(0).getName());
        // The CARD type must list AUTH first, with four segments, so this check also depends on
        // the order the model keeps for component types.
        assertEquals(4, card.getComponentTypes().get(0).getSegments().size());

        // CARD is expected to yield five fields in total.
        List<FieldType> fields = model.getAllFieldsByTxnTypeName("CARD", null, null, null);
        assertEquals(5, fields.size());
        FieldType amount = model.getFieldTypeModel().getByKey("RQO_TRAN_AMT");
        assertEquals("RQO", amount.getSegmentType().getName());
        assertEquals("rb8.", amount.getSasInFormat());
        assertTrue(amount.isRuleAccessible());
    }

    @Test
    public void readsFieldByIdAndColumnMetadata() {
        TypeModel model = new TypeModel(dao, dao);
        model.init();
        Map<Long, FieldType> byId = model.getFieldTypeModel().getByIDs(1001L);
        assertEquals("smh_acct_type", byId.get(1001L).getName());
        List<ColumnMeta> cols = dao.getColumnMeta("FCM_FIELD_DEFINITION");
        // The name is upper-cased before comparing, so the check does not depend on the letter
        // case the column metadata reports.
        assertEquals("FIELD_ID", cols.get(0).getColumnName().toUpperCase());
    }
}
