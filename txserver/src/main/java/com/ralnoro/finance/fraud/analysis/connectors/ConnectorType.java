/*
 * Lists the connector kinds, each with a short type name and a schema name. getOption turns the
 * type name into a command-line style flag, getSchemaDir resolves the schema name under a data
 * path, and value parses a type name back into a constant.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

import java.io.File;

public enum ConnectorType {
  /**
   * ALL_CLIENTS has a null schema name, so getSchemaDir throws NullPointerException for it, since
   * File rejects a null child.
   */
  ALL_CLIENTS("*", null),
  ELASTICSEARCH_CLIENT("esc","ESDB"),
  LUCENE_CLIENT("native","TASDB_0"),
  VIYA_CLIENT("viyac","VIYADB"),
  FGR_NATIVE_ES_CLIENT("fgrc","FGDB"),
  NETTY_REST_MODULE("http","REST"),
  REDIS_CLIENT("redis","RDB"),
  /**
   * RULES and CORE share the FMCORE schema, and EXPLORE shares ESDB with ELASTICSEARCH_CLIENT.
   */
  RULES("fmcore.rules","FMCORE"),
  CORE("core","FMCORE"),
  NETTY_RTM_MODULE("rtm", "RTM"),
  EXPLORE("explore", "ESDB"),
  NONE("none","UNK"),
  CLI("cli","UNK");

  private final String type;
  private final String schemaName;
  ConnectorType(String type, String schemaName){
    this.type = type;
    this.schemaName = schemaName;
  }

  public String typeName(){ return type; }

  public String schemaName() { return schemaName; }

  /**
   * Adding a char to a String concatenates them, so ELASTICSEARCH_CLIENT yields "-esc".
   */
  public String getOption() { return '-' + type; }

  public File getSchemaDir(String serverDataPath) { return new File(serverDataPath, schemaName); }

  /**
   * The match is exact and case-sensitive, and covers 9 of the 13 type names: "rtm", "explore",
   * "none" and "cli" throw IllegalArgumentException, and a null value throws NullPointerException
   * from the String switch.
   */
  public static ConnectorType value(String val) {
    ConnectorType ret;
    switch (val) {
      case "esc":
        ret = ELASTICSEARCH_CLIENT;
        break;
      case "fgrc":
        ret = FGR_NATIVE_ES_CLIENT;
        break;
      case "native":
        ret = LUCENE_CLIENT;
        break;
      case "viyac":
        ret = VIYA_CLIENT;
        break;
      case "redis":
        ret = REDIS_CLIENT;
        break;
      case "http":
        ret = NETTY_REST_MODULE;
        break;
      case "fmcore.rules":
        ret = RULES;
        break;
      case "core":
        ret = CORE;
        break;
      case "*":
        ret = ALL_CLIENTS;
        break;
      default: throw new IllegalArgumentException(val);
    }
    return ret;
  }

}
