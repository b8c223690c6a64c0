package com.ralnoro.finserv.creditfraud.fcm.util;

/**
 * Spanish version of the parameterized meta-data.  Refer to EntityDetailsResourceBundle
 * for documentation.
 * @see com.ralnoro.finserv.creditfraud.fcm.util.EntityDetailsResourceBundle
 */
public class EntityDetailsResourceBundle_es extends EntityDetailsResourceBundle {

}
