/*
 * Reads configuration properties through PropertyMapper, which the constructor registers on the
 * factory, and turns one property into a set of field names. getExploreFields always starts with
 * three fixed column names and appends the upper-cased, whitespace-separated names found in the
 * property's value column.
 */
package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.analysis.sql.mappers.PropertyMapper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * 
 * Data Access Object for reading properties. There are no methods to modify data, all tasks are read-only.
 * 
 */
@Component
@ComponentScan
public class SorDAO extends DbDAO
{
	private static final String SMH_MULTI_ORG_NODE_KEY = "SMH_MULTI_ORG_NODE_KEY";

	private static final String SMH_ACTIVITY_TYPE = "SMH_ACTIVITY_TYPE";

	private static final String SMH_ACCT_TYPE = "SMH_ACCT_TYPE";

	private static final String PROPERTY_VALUE = "PROPERTY_VALUE";

	private static final Logger trace = LogManager.getLogger(SorDAO.class);

	@Inject
	public SorDAO(@Named("sqlSessionFactory") SqlSessionFactory sf)
	{
		setSessionFactory(sf);
		// Registering here, once per bean, lets sess.getMapper resolve PropertyMapper later.
		sf.getConfiguration().addMapper(PropertyMapper.class);
	}


	public Map<String, String> getPropertyValue(String propertyName)
	{
		SqlSession sess = null;
		Map<String, String> propertyValueMap = null;
		try
		{
			sess = getSessionFactory().openSession();
			PropertyMapper mapper = sess.getMapper(PropertyMapper.class);
			propertyValueMap = mapper.getPropertyValue(propertyName);
		} finally
		{
			if (sess != null)
			{
				sess.close();
			}
		}
		return propertyValueMap;
	}


	/**
	 * Returns the first non-null value among the given keys, or null; this lets the value column
	 * be found under an upper-case or lower-case key.
	 */
	private String getPropertyValues(Map<String, String> propertyValues, String... propertyNames)
	{
		String ret = null;

		for (String propertyName : propertyNames)
		{
			if ((ret = propertyValues.get(propertyName)) != null)
			{
				break;
			}
		}

		return ret;
	}


	public Set<String> getExploreFields(String propertyName)
	{

		// Insertion order keeps the three defaults first, and names repeated in the property are
		// not added twice.
		Set<String> ret = new LinkedHashSet<>();
		ret.add(SMH_ACCT_TYPE);
		ret.add(SMH_ACTIVITY_TYPE);
		ret.add(SMH_MULTI_ORG_NODE_KEY);

		Map<String, String> propertyValues = getPropertyValue(propertyName);
		String values = propertyValues == null ? null : getPropertyValues(propertyValues, PROPERTY_VALUE, PROPERTY_VALUE.toLowerCase());
		if (values != null)
		{
			values = values.toUpperCase();
			// Example: 'acct_id  amount' gives ACCT_ID and AMOUNT; leading whitespace would add an
			// empty string entry.
			String[] arrValues = values.split("\\s+");

			ret.addAll(Arrays.asList(arrValues));
		}

		return ret;
	}

}
