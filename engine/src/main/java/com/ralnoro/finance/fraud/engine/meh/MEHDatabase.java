/*
 * Describes the database that backs MEH tables: its type, schema, driver, byte storage and table
 * list. The constructor takes the driver and storage defaults from the DatabaseType. validate runs
 * after construction and requires a non-empty schema unless the type is FILEBASED. setTables links
 * each table back to this database and records the largest segment limit and key column length.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;

import java.beans.ConstructorProperties;
import java.sql.SQLException;

import javax.annotation.PostConstruct;

public class MEHDatabase {

  public final DatabaseType type;
  public final String transactionIdSequenceName;
  public String driver;
  public String schema = "";
  public int defaultTableSegmentLimit = 8;
  public int defaultTableHashBucketCount = 1000;
  public SQLByteStorage storage;
  public MEHTable[] tables;
  public int maximumTableSegmentCount;
  public int maximumTableKeyColumnLength;

  public void visitTables(MEHTable.Visitor<?> tableVisitor) throws SQLException {
    for (MEHTable table : tables) {
      tableVisitor.visitTable(table);
    }
  }

  @ConstructorProperties({"type", "transactionIdSequenceName"})
  public MEHDatabase(DatabaseType type, String transactionIdSequenceName) {
    this.type = type;
    this.transactionIdSequenceName = transactionIdSequenceName;
    this.driver = type.defaultDriver;
    this.storage = type.defaultStorage;
  }

  @PostConstruct
  private void validate() {
    if (this.type != DatabaseType.FILEBASED) {
      Configurations.ensureNotEmpty("schema", this.schema);
    }
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  /**
   * Gives each table its array position as its index, in the order 0, 1, 2 and so on, while
   * tracking the maxima. For tables with segment limits 8 and 4, the maximum segment count is 8.
   * An empty array leaves both maxima at 0.
   */
  public void setTables(MEHTable[] tables) {
    this.tables = tables;
    int maxCnt = 0;
    int maxLen = 0;
    int index = 0;
    for (MEHTable tbl : tables) {
      tbl.setDatabase(this);
      tbl.setIndex(index++);
      maxCnt = Math.max(maxCnt, tbl.segmentLimit);
      maxLen = Math.max(maxLen, tbl.keyColumnLength);
    }
    this.maximumTableSegmentCount = maxCnt;
    this.maximumTableKeyColumnLength = maxLen;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public void setDefaultTableSegmentLimit(int defaultTableSegmentLimit) {
    this.defaultTableSegmentLimit = defaultTableSegmentLimit;
  }

  public void setDefaultTableHashBucketCount(int defaultTableHashBucketCount) {
    this.defaultTableHashBucketCount = defaultTableHashBucketCount;
  }
}
