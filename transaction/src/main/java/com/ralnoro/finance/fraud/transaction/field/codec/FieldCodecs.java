/*
 * Turns format specifications such as "IEEE8." into shared codec instances. At class
 * initialization it loads each class in a space-separated list, from a system property or the
 * built-in default, and registers it under its upper-cased simple name and any names in its
 * ALIASES field. get normalizes the spec and consults a concurrent cache. On a miss it parses out
 * name, width and decimals and builds the codec by reflection, preferring a static get method over
 * a constructor.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FieldCodecs {
  /**
   * Keyed by the upper-cased, F-prefixed spec, so "ieee8." and "IEEE8." share an entry while
   * "$CHAR10." and "CHAR10." are stored separately.
   */
  private static final ConcurrentHashMap<String, FieldCodec> cache = new ConcurrentHashMap<String, FieldCodec>();
  /**
   * Overridden by the system property named after this class plus ".classList"; names must be
   * fully qualified and separated by single spaces, since a doubled space yields an empty name
   * that fails Class.forName and aborts class initialization.
   */
  private static final String classList = System.getProperty(FieldCodecs.class.getName() + ".classList", constructDefaultClassList());
  private static final Logger logger = Logger.getLogger(FieldCodecs.class);
  /**
   * Static fields initialize in textual order, so classList and logger must stay above this line.
   */
  private static final HashMap<String, Class<FieldCodec>> classMap = init();

  /**
   * Returns null when no constructor has exactly these parameter types, or after logging a
   * reflective failure; an unchecked exception thrown by the constructor itself is rethrown
   * unwrapped. Package-private constructors such as L(int, int) work because this class shares
   * their package.
   */
  private static FieldCodec construct(Class<FieldCodec> clazz, Class<?>[] params, Object[] args) {
    try {
      final Constructor<FieldCodec> ctor = clazz.getDeclaredConstructor(params);
      assert ctor.getExceptionTypes().length == 0;
      return ctor.newInstance(args);
    } catch (NoSuchMethodException e) {
    } catch (SecurityException e) {
      logger.error(clazz, e);
    } catch (InstantiationException e) {
      logger.error(clazz, e);
    } catch (IllegalAccessException e) {
      logger.error(clazz, e);
    } catch (IllegalArgumentException e) {
      logger.error(clazz, e);
    } catch (InvocationTargetException e) {
      final Throwable t = e.getTargetException();
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
      assert false;
      throw new IllegalArgumentException(e); // should not get here.
    }
    return null;
  }

  private static String constructDefaultClassList() {
    final Class<?>[] classes = new Class<?>[] { //
    CHAR.class, //
        E.class, //
        F.class, //
        Z.class, //
        L.class, //
        IEEE.class, //
        RB.class, //
        S370FIB.class, //
        S370FIBU.class, //
        S370FRB.class, //
        TIME.class, //
        UTF8X.class, //
        YYMMN.class, //
        YYMMDDN.class, //
        Bits.class, //
    };
    final StringBuilder sb = new StringBuilder();
    sb.append(classes[0].getName());
    for (int i = 1, e = classes.length; i < e; ++i) {
      sb.append(' ');
      sb.append(classes[i].getName());
    }
    return sb.toString();
  }

  /**
   * Tries in order a static get(int, int), a static get(int) when d is 0, a constructor (int,
   * int), then a constructor (int) when d is 0; the first non-null result wins. Only members
   * declared on the class itself are found, so IEEE, which declares no get, reaches new IEEE(8, 0)
   * for "IEEE8.".
   */
  private static FieldCodec create(Class<FieldCodec> clazz, int w, int d) {
    FieldCodec result = invoke(clazz, "get", new Class[] { int.class, int.class }, new Object[] { w, d });
    if (result != null)
      return result;
    if (d == 0) {
      result = invoke(clazz, "get", new Class[] { int.class }, new Object[] { w });
      if (result != null)
        return result;
    }
    result = construct(clazz, new Class[] { int.class, int.class }, new Object[] { w, d });
    if (result == null && d == 0) {
      result = construct(clazz, new Class[] { int.class }, new Object[] { w });
      // With assertions off, a class lacking every form yields null, which create(String) reports
      // as FieldCodecException.
      assert result != null : clazz;
    }
    return result;
  }
  
  /* Accepted form: an optional '$', the codec name, the width, a single '.' and optional decimals,
   * e.g. CHAR10. or F5.2. Anything else is rejected.
   */
  private static FieldCodec create(String name) {
    String spec = name;
    if (spec.startsWith("$"))
      spec = spec.substring(1);
    final int dot = spec.lastIndexOf('.');
    if (dot > 0 && spec.indexOf('.') == dot) {
      final int len = spec.length();
      String codecNm = null;
      int w = 0;
      // Text after the dot must be an integer, or java.lang.NumberFormatException escapes instead
      // of FieldCodecException.
      final int d = dot < len - 1 ? Integer.parseInt(spec.substring(dot+1)) : 0;
      // Scans left from the dot over digits and splits at the first non-digit: "S370FIB8." gives
      // name "S370FIB" and width 8. Digits inside a name are fine, but a name ending in a digit
      // cannot be matched, and a spec with no width digits such as "IEEE." makes parseInt throw.
      for (int i = dot-1; i >= 0; --i) {
        if (!Character.isDigit(spec.charAt(i))) {
          w = Integer.parseInt(spec.substring(i+1, dot));
          codecNm = spec.substring(0, i+1);
          break;
        }
      }
      if (codecNm != null) {
        // Lookup is upper-cased, but init stores aliases as written, so only upper-case aliases
        // can match.
        final Class<FieldCodec> c = classMap.get(codecNm.toUpperCase());
        if (c != null) {
          final FieldCodec result = create(c, w, d);
          if (result != null)
            return result;
        }
      }
    }
    throw new FieldCodecException("Unsupported format specification: " + name);
  }
  
  /**
   * 
   * @param codecNm Name of FieldCodec, e.g. F5.2 or $CHAR10.; a name starting with a digit is treated as F.
   * @return The {@link FieldCodec} instance corresponding to the given name
   */
  public static FieldCodec get(String codecNm) {
    // A null name throws NullPointerException and an empty one StringIndexOutOfBoundsException.
    String codec = codecNm.toUpperCase();
    if (Character.isDigit(codec.charAt(0)))
      codec = "F" + codec; // A bare width defaults to F.
    // Two threads may both create a codec for one key; putIfAbsent keeps the first stored instance
    // and every caller gets that one. Specs that fail to parse are never cached and are reparsed
    // on each call.
    FieldCodec result = cache.get(codec);
    if (result == null) {
      result = create(codec);
      final FieldCodec prev = cache.putIfAbsent(codec, result);
      if (prev != null)
        result = prev;
    }
    return result;
  }
  
  /**
   * A class is registered under its simple name before ALIASES is read, so a class without that
   * field still registers. A private ALIASES raises IllegalAccessException, which is logged, and
   * its aliases are skipped; an unloadable class aborts initialization with FieldCodecException.
   */
  private static HashMap<String, Class<FieldCodec>> init() {
    final String[] list = classList.split(" ");
    final HashMap<String, Class<FieldCodec>> map = new HashMap<String, Class<FieldCodec>>(list.length << 1);
    String className = "";
    for (String elt : list) {
      className = elt; // for error purposes only
      try {
        final Class<FieldCodec> c = (Class<FieldCodec>) Class.forName(className);
        map.put(c.getSimpleName().toUpperCase(), c);
        final Field aliasField = c.getDeclaredField("ALIASES");
        if (aliasField != null)
          for (final String alias : (String[]) aliasField.get(null))
            map.put(alias, c);
      }
      catch (NoSuchFieldException e) {}
      catch (SecurityException e) {
        logger.error(className + ".ALIASES", e);
      } catch (IllegalArgumentException e) {
        logger.error(className + ".ALIASES", e);
      } catch (IllegalAccessException e) {
        logger.error(className + ".ALIASES", e);
      } catch (ClassNotFoundException e) {
        throw new FieldCodecException(className, e);
      } 
    }
    return map;
  }
  
  /**
   * Calls a static method declared on the class itself with null as receiver; absent methods and
   * reflective failures give null as in construct, and unchecked exceptions from the method are
   * rethrown unwrapped.
   */
  private static FieldCodec invoke(Class<FieldCodec> clazz, String method, Class<?>[] params, Object[] args) {
    try {
      final Method target = clazz.getDeclaredMethod(method, params);
      assert target.getExceptionTypes().length == 0;
      return (FieldCodec) target.invoke(null, args);
    } catch (NoSuchMethodException e) {
    } catch (SecurityException e) {
      logger.error(clazz, e);
    } catch (IllegalAccessException e) {
      logger.error(clazz, e);
    } catch (IllegalArgumentException e) {
      logger.error(clazz, e);
    } catch (InvocationTargetException e) {
      final Throwable t = e.getTargetException();
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
      assert false;
      throw new IllegalArgumentException(e); // we should never get here.
    }
    return null;
  }
}
