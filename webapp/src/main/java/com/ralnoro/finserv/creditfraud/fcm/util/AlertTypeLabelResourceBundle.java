package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;

import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class AlertTypeLabelResourceBundle extends CustomResourceBundle
{
    /**
     * An empty locale (the root bundle) falls back to Locale.US. The loaded map is wrapped
     * read-only. On failure the map is empty, so each label falls back to its key.
     */
    @Override
    protected synchronized void loadResources()
    {
        Locale locale = getLocale();
        if (StringUtils.isBlank(locale.toString()))
        {
            locale = DEFAULT_LOCALE;
        }
        try
        {
            CodeToDescriptionConverter service = (CodeToDescriptionConverter) AppRegistryFactory.getAppRegistry().getBean("codeToDescriptionConverter");
            _resource = Collections.unmodifiableMap(service.getAlertTypeLabels(locale));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            _resource = Collections.emptyMap();
        }
    }
}
