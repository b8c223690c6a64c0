package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Labels of the entity detail properties (the parameterized meta-data), read from the database
 * through the entityService bean for the bundle's locale. The per-language subclasses
 * (EntityDetailsResourceBundle_en, _es) select the locale.
 */
public abstract class EntityDetailsResourceBundle extends CustomResourceBundle
{
    @Override
    protected synchronized void loadResources()
    {
        Locale locale = getLocale();
        if (locale == null || StringUtils.isBlank(locale.toString()))
        {
            locale = DEFAULT_LOCALE;
        }
        try
        {
            EntityService service = (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
            _resource = Collections.unmodifiableMap(service.getDetailPropertyLabels(locale));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            _resource = Collections.unmodifiableMap(new HashMap<String, String>());
        }
    }
}
