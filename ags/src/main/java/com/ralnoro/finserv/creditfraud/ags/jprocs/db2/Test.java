/*
 * Looks up a user's id by name over the default database connection and returns results through
 * one-element array out-parameters. errorCode 0 means success, 1 an SQL failure with its state and
 * code in errorText, and -1 any other exception.
 */
package com.ralnoro.finserv.creditfraud.ags.jprocs.db2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Test {

	public static void getUser(String in_user_name, int[] user_id, int[] errorCode,
			String[] errorText) throws SQLException, Exception {
		try {
			errorText[0] = "OK";
			errorCode[0] = 0;
			// Stays -1 when no row matches the name.
			user_id[0] = -1;
			Connection con = DriverManager
					.getConnection("jdbc:default:connection");
			String sql = "select user_id from fcm_user where user_name = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, in_user_name);

			ResultSet res = pstmt.executeQuery();
			// Only the first matching row is used; any further rows are ignored.
			if (res.next()) {
				user_id[0] = res.getInt(1);
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			errorCode[0] = 1;
			errorText[0] = "SQLException raised, SQLState = " + e.getSQLState()
					+ " SQLCODE = " + e.getErrorCode() + " :" + e.getMessage();
		} catch (Exception e) {
			errorCode[0] = -1;
			errorText[0] = "Add_customer: major exception caught: " + e.getMessage();
		}
	}
}
