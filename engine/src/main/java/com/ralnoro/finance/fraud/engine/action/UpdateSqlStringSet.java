package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Support incremental updates to the set.
 */
public class UpdateSqlStringSet extends SqlStringSet {
	private String userName;
	private Timestamp lastTimestamp;

	/**
	 * The last timestamp starts at the current time.
	 * 
	 * @see #setUserName(String)
	 */
	public UpdateSqlStringSet(SqlDatabase database, String sql) {
		super(database, sql);
		// Bound as the second select parameter, so the first load starts from construction time.
		this.lastTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Updates timeStamp, and userName parameters
	 */
	@Override
	protected void setSelectParams(PreparedStatement ps) throws SQLException {
		ps.setString(1, userName);
		ps.setTimestamp(2, lastTimestamp);
	}

	/**
	 * Updates lastTimestamp
	 */
	@Override
	protected void handleRow(ResultSet rs) throws SQLException {
		// The second column must hold a timestamp. A NULL there throws NullPointerException. Only
		// a later time advances lastTimestamp; an equal time does not.
		Timestamp ts = rs.getTimestamp(2);
		if (ts.after(lastTimestamp))
			lastTimestamp = ts;
	}

	/**
	 * @param userName
	 *            bound as the first select parameter
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
