package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;

import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class AlertTypeImageResourceBundle extends CustomResourceBundle
{
    /**
     * The image lookup takes no locale. On failure the stack trace is printed and the map is
     * empty, so each image falls back to its key.
     */
    @Override
    protected final synchronized void loadResources()
    {
        Locale locale = getLocale();
        if (StringUtils.isBlank(locale.toString()))
        {
            locale = DEFAULT_LOCALE;
        }
        try
        {
            CodeToDescriptionConverter service = (CodeToDescriptionConverter) AppRegistryFactory.getAppRegistry().getBean("codeToDescriptionConverter");
            _resource = service.getAlertTypeImages();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            _resource = Collections.emptyMap();
        }
    }
}
