/*
 * ResourceBundle backed by a string map that subclasses fill in loadResources, called lazily on
 * the first getKeys or handleGetObject. A key missing from the map is looked up in the parent
 * bundle, if one is set, and otherwise returned as text.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class CustomResourceBundle extends ResourceBundle
{
    protected Map<String, String> _resource;

    protected static final Locale DEFAULT_LOCALE = Locale.US;

    @Override
    public final Enumeration<String> getKeys()
    {
        if (_resource == null)
        {
            loadResources();
        }
        return Collections.enumeration(_resource.keySet());
    }

    @Override
    protected final Object handleGetObject(String key)
    {
        if (_resource == null)
        {
            loadResources();
        }
        Object obj;
        obj = _resource.get(key);
        if (obj == null)
        {
            if (parent != null)
            {
                obj = parent.getObject(key);
            }
            if (obj == null)
            {
                //If key is toplevel.resourcekey remove toplevel.
                int index = key.indexOf('.');
                // Only the part before the first dot goes: "alert.type.name" yields "type.name",
                // and a key without a dot is returned whole.
                if (index > -1)
                {
                    obj = key.substring(index + 1);
                }
                else
                {
                    obj = key;
                }
            }
        }
        return obj;
    }

    protected abstract void loadResources();
}
