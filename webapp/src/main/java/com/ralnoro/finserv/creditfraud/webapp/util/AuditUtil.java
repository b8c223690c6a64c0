/*
 * Builds the text fragments written into audit log messages and tunes the audit loggers at run
 * time. Entity identifiers are rendered as bracketed type:value pairs, optionally masked by a
 * regular expression held in static state that initMaskingSetting sets once. Masked flags become
 * the words masked, unmasked or unknown, and selection tokens are rewritten into id and version
 * form. configLoggers parses a semicolon-separated list of name=level pairs and applies it to the
 * live Log4j2 configuration, attaching new loggers to the existing audit appender.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * The utility class for formatting the entity IDs and masked indicator, and for configuring the audit loggers.
 *
 */
public class AuditUtil
{
  private static Log log = LogFactory.getLog(AuditUtil.class.getName());

  private static final Pattern _selectionPattern = Pattern.compile("#(\\d+)_(\\d+)#");

  private static String _replacement;
  private static Pattern _pattern;
  private static boolean _applyMasking = false;

  private static final String AUDIT_ROOT = "Audit";
  private static final String AUDIT_APPENDER = "SFM_AUDIT";

  public static void initMaskingSetting(String pattern, String replacement)
  {
    // Masking can be switched on only once: after the first call with a non-empty pattern and
    // replacement, later calls change nothing but are still logged. An invalid regex makes
    // Pattern.compile throw, which leaves masking off.
    if (!_applyMasking && !StringUtil.isEmpty(replacement) && !StringUtil.isEmpty(pattern))
    {
      _replacement = replacement;
      _pattern = Pattern.compile(pattern);

      _applyMasking = (_pattern != null);
    }

    log.info("Audit ID masking " + _applyMasking + " - pattern=" + pattern + ", replacement=" + replacement);
  }

  public static String formatEntity(String entityTypeValue, String entityValue)
  {
    StringBuilder sb = new StringBuilder("");

    try
    {
      if (entityTypeValue != null && entityValue != null)
      {
        // replaceAll treats $n in the replacement as a group reference. For example, pattern
        // ^\d{4} with replacement XXXX turns 12345678 into XXXX5678, which gives
        // [ACCOUNT:XXXX5678] followed by a space.
        String strEntityValue = _applyMasking ? _pattern.matcher(entityValue).replaceAll(_replacement)
            : entityValue;

        sb.append("[").append(entityTypeValue).append(":").append(strEntityValue.trim()).append("] ");
      }
    }
    catch (Exception e)
    {
      // Masking runs before anything is appended, so a failure such as a bad group reference in
      // the replacement yields an empty string rather than the unmasked value.
      log.error("Audit ID masking error: " + e.getMessage());
    }

    return sb.toString();
  }

  public static String formatEntity(EntityType entityType, String entityValue)
  {
    if (entityType != null && entityValue != null)
    {
      return formatEntity(entityType.getType(), entityValue);
    }

    return "";
  }

  public static String formatEntity(EntityType entityType, String entityValue,
      EntityType parentEntityType, String parentEntityValue, EntityType contactType, String contactValue)
  {
    StringBuilder sb = new StringBuilder("");

    try
    {
      // Each pair with a null type or value contributes an empty string, so a call where only the
      // contact pair is set yields just that one bracketed pair.
      sb.append(formatEntity(entityType, entityValue)).append(
            formatEntity(parentEntityType, parentEntityValue)).append(
            formatEntity(contactType, contactValue));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return sb.toString();
  }

  public static String formatMasked(boolean masked)
  {
    return masked ? "masked" : "unmasked";
  }

  public static String formatMasked(Object masked)
  {
    // Only the strings true and false are recognised; a Boolean object or any other type gives
    // unknown.
    if (masked != null && masked instanceof String)
    {
      return "true".equals(masked) ? "masked" : ("false".equals(masked) ? "unmasked" : "unknown");
    }

    return "unknown";
  }

  public static String parseSelections(String selections)
  {
    // Each #id_version# token becomes an object-like string, e.g. #12_3# turns into {id:12,
    // version:3}. Text outside tokens is kept, and a null argument throws NullPointerException.
    return _selectionPattern.matcher(selections).replaceAll("{id:$1, version:$2}");
  }
  
  public static void configLoggers(String settings)
  {
    log.info("Audit logger settings from system property: " + settings);

    if (StringUtil.isEmptyIgnoreSpace(settings))
    {
      return;
    }

    // Log4J2
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    Configuration config = context.getConfiguration();
    Appender auditAppender = config.getAppender(AUDIT_APPENDER);

    if (auditAppender == null)
    {
      log.error("Audit log configuration file (log4j2.xml) error, missing audit appender: " + AUDIT_APPENDER);
      return;
    }

    // The expected form is name=level pairs separated by semicolons, e.g.
    // Audit.Login=INFO;Audit.Search=debug. The level is upper-cased, so its case does not matter.
    String[] loggers = settings.split(";");
    if (loggers.length > 0)
    {
      for (int i = 0; i < loggers.length; i++)
      {
        if (!loggers[i].trim().startsWith(AUDIT_ROOT))
        {
          log.error(String.format("Invalid audit logger config: %s, ignored the setting.", loggers[i]));
          continue;
        }

        String[] logger = loggers[i].split("=");

        // Entries with no "=" or with more than one are rejected, so Audit.X=INFO=Y is logged and
        // skipped.
        if (logger.length == 2)
        {
          try
          {
            String name = logger[0].trim();
            Level level = Level.getLevel(logger[1].trim().toUpperCase());

            if (level == null)
            {
              log.error(String.format("Invalid audit logger level: %s, default to OFF.", loggers[i]));
              level = Level.OFF;
            }

            LoggerConfig lconfig = config.getLoggerConfig(name);
            // getLoggerConfig falls back to the nearest ancestor config, so a name mismatch means
            // no logger of this exact name exists yet.
            if (name.equals(lconfig.getName()))
            {
              lconfig.setLevel(level);
              log.info(String.format("Set audit logger %s level to %s.", name, level.name()));
            }
            else
            {
              // Additivity false keeps these events away from parent loggers' appenders, so they
              // go only to the audit appender.
              lconfig = new LoggerConfig(name, level, false);
              lconfig.addAppender(auditAppender, null, null);

              config.addLogger(name, lconfig);
              log.info(String.format("Added audit logger %s with level %s.", name, level.name()));
            }
          }
          catch (Exception e)
          {
            log.error(String.format("Invalid audit logger config: %s, ignored the setting.", loggers[i]), e);
          }
        }
        else
        {
          log.error(String.format("Invalid audit logger config: %s, ignored the setting.", loggers[i]));
        }
      }
    }

    // Pushes the changed configuration to the live loggers; without this call the new levels and
    // loggers do not take effect.
    context.updateLoggers();
  }
}
