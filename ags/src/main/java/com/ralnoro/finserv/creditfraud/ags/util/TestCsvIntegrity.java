/*
 * Reads one fixed CSV file and compares the comma count of every line after the first with the
 * first line's count, printing each result and echoing mismatching lines in full.
 */
package com.ralnoro.finserv.creditfraud.ags.util;

import com.ibm.icu.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Utility to check a CSV has the same number of commas in each line
 */

public class TestCsvIntegrity {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new 
				BufferedReader( new FileReader("c:/temp/fcm_property_maint.csv.orig"));
		
		String text = null;
		int lineCount = 0;
		int delimsToMatch = 0;
		while ((text = in.readLine())!=null) {
			lineCount++;
			// The true flag makes the tokenizer return each comma as its own token, which the
			// counting loops match; commas inside quoted fields are counted too.
			StringTokenizer strtok = new StringTokenizer(text,",", true);
			// The first line sets the expected count; for example, header a,b,c gives 2, so a
			// later line x,y is reported with 1.
			if (lineCount == 1) {
				while ( strtok.hasMoreElements()) {
					String next = (String)strtok.nextElement();
					if (",".equals(next)) {
						delimsToMatch++;
					}
				}
			}
			else {
				int delims = 0;
				while ( strtok.hasMoreElements()) {
					String next = (String)strtok.nextElement();
					if (",".equals(next)) {
						delims++;
					}
				}
				if (delims != delimsToMatch) {
					System.out.println("Line "+ lineCount + " has " + delims + " , char expecting "+delimsToMatch);
					System.out.println(text);
				}
				else {
					System.out.println("Line "+ lineCount + " has " + delims + " , char as expected ");
				}
			}
		}
	}

}
