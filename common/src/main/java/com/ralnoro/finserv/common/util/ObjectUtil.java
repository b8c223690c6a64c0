package com.ralnoro.finserv.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * General utilities for working with objects.                    
 */
public final class ObjectUtil
{

   /** No instances may be constructed. */
   private ObjectUtil() { super(); }

   /**
    * Whether two object are equal. Two objects are equal if
    * both are <code>null</code> or are not <code>null</code> but
    * their contents are equal.
    *
    * @param obj1
    * @param obj2
    * @return whether the two objects are equal.
    */
   public static boolean equals(Object obj1, Object obj2)
   {
      // The reference test covers the case where both are null and the case of the same instance.
      // equals is only invoked on a non-null obj1, so (x, null) depends on x.equals(null).
      return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
   }

   /**
    * Return the index of the first occurrence of the object in the array.
    *
    * @param  array  the <code>Object[]</code> to search for
    * @param  obj    the <code>Object</code> object to search for
    * @return the index of the first occurrence of the object in the array,
    *         or -1 if the object is not found.
    */
   public static int getIndexOf(final Object[] array, final Object obj)
   {
      int index;
      // The loop body is empty on purpose; the condition stops at the first match. A null obj
      // matches a null element. A null array throws NullPointerException.
      for (index = 0; index < array.length && !equals(array[index], obj); index++) {}
      // index equals array.length only when every element was checked without a match.
      return (index < array.length) ? index : -1;
   }


   /**
    * Return <code>true</code> if the object is contained
    * in the array, <code>false</code> otherwise.
    *
    * @param  array  the <code>Object[]</code> to search for
    * @param  obj    the <code>Object</code> object to search for
    * @return <code>true</code> if the object is contained
    * in the array, <code>false</code> otherwise.
    */
   public static boolean contains(final Object[] array, final Object obj)
   {
      return getIndexOf(array, obj) != -1;
   }

   /**
    * Return an object instance that is an instance of an inner class named
    * <code>innerClassName</code>.
    *
    * @param    outerObject    the instance of the <code>outerClass</code>
    * @param    outerClass     the <code>outerClass</code> that contains the
    *                          inner class
    * @param    innerClassName the <code>String</code> name of the inner class
    * @return   an <code>Object</code> that is an instance of the inner class
    *           named <code>innerClassName</code>, or <code>null</code> if it
    *           could not be instantiated.
    * @throws   ClassNotFoundException
    */
   public static Object loadInnerClass
      (   Object outerObject,
          Class outerClass,
          String innerClassName)
      throws ClassNotFoundException
   {

      Object obj = null;

      try
      {
         // Binary name of a member class, e.g. "Outer$Inner". Only classes declared directly in
         // outerClass are found. ClassNotFoundException propagates to the caller.
         final Class cls = Class.forName(
              outerClass.getName() + "$" + innerClassName);
         // Only the first public constructor is used, and outerObject is its sole argument, which
         // fits a non-static inner class whose constructor takes the enclosing instance. With no
         // public constructor, constr[0] throws ArrayIndexOutOfBoundsException, which is not
         // caught here.
         final Constructor[] constr = cls.getConstructors();
              obj = constr[0].newInstance(outerObject);
      }
      catch (InstantiationException e)
      {
         // Reflection failures are logged and the method returns null instead of throwing.
         Logger.global.severe(e.toString());
      }
      catch (IllegalAccessException e)
      {
         Logger.global.severe(e.toString());
      }
      catch (IllegalArgumentException e)
      {
         Logger.global.severe(e.toString());
      }
      catch (InvocationTargetException e)
      {
         Logger.global.severe(e.toString());
      }

      return obj;
   }

   /**
    * The empty enumeration.
    */
   public static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
      public boolean hasMoreElements() { return false; }
      // Returns null rather than throwing, so callers must check hasMoreElements() first.
      public Object nextElement() { return null; }
   };
}
