package com.ralnoro.finserv.creditfraud.fcm.util;

/**
 * English version of the parameterized meta-data.  Refer to EntityDetailsResourceBundle
 * for documentation.
 * @see com.ralnoro.finserv.creditfraud.fcm.util.EntityDetailsResourceBundle
 */
public class EntityDetailsResourceBundle_en extends EntityDetailsResourceBundle {

}
