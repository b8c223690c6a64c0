package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Calculates and returns the estimation name for a particular estimation.
 */
public class EstimationName {

    /**
     * The maximum number of characters in the estimation name
     */
    protected static final int ESTIMATION_NAME_MAX_LENGTH = 50;

    /**
     * Created on first use through getResourceBundleUtil. Subclasses can override
     * getDefaultResourceBundleUtil to supply a different one.
     */
    private ResourceBundleUtil resourceBundleUtil = null;

    private final Date estimationCreationTimestamp;

    private final SimpleDateFormat dateFormat;

    private boolean debug = false;

    private final String givenName;

    private final Locale locale;

    private final String userName;


    /**
     * Constructs the object.
     * @param givenName given name of the estimation, may be null
     * @param isDebug Is the estimation a debug one?
     * @param userName of the creator of the estimation
     * @param estimationCreationTimestamp of the estimation
     * @param locale for strings
     * @param dateFormat used and specific to the user
     */
    public EstimationName(@Nullable final String givenName, final boolean isDebug, @Nullable final String userName, @Nonnull final Date estimationCreationTimestamp,
            @Nullable final Locale locale, @Nonnull final SimpleDateFormat dateFormat) {

        this.estimationCreationTimestamp = Objects.requireNonNull(estimationCreationTimestamp);
        this.dateFormat = Objects.requireNonNull(dateFormat);
        this.debug = isDebug;
        // A blank given name trims to "", which makes getValue fall back to the default name.
        this.givenName = (givenName != null ? givenName.trim() : "");
        this.locale = (locale != null ? locale : Locale.getDefault());
        this.userName = (userName != null ? userName : "");

    }


    /**
     * Constructs the estimation name basing on inputs passed in the constructor.
     * @return never null
     */
    public String getValue() {

        String answer = this.givenName;

        if (answer.isEmpty()) {
            answer = this.getDefaultName();
        }

        // The debug prefix is added before truncation, so it counts toward the 50-character limit.
        // A long name loses its tail, not the prefix.
        answer = (this.debug ? this.getResourceBundleUtil().getString("rules.estimationInfo.debug_colon.txt", this.locale) : "") + answer;

        answer = this.getValidName(answer);

        return answer;
    }


    /**
     * Calculates estimation name when it is not specified by a user. The default is
     * built from the user name and the formatted creation timestamp
     * @return estimation name when it is not specified by a user
     */
    protected String getDefaultName() {
        // SimpleDateFormat is not thread-safe, so the supplied instance must not be used by other
        // threads during this call.
        String createTimestampFormatted = this.dateFormat.format(this.estimationCreationTimestamp);

        return this.getResourceBundleUtil().getString("rules.estimationInfo.estimate.by.fmt.txt", new Object[] { userName, createTimestampFormatted }, this.locale);
    }


    private ResourceBundleUtil getResourceBundleUtil() {
        if (this.resourceBundleUtil == null) {
            this.resourceBundleUtil = getDefaultResourceBundleUtil();
        }

        return this.resourceBundleUtil;
    }


    protected ResourceBundleUtil getDefaultResourceBundleUtil() {
        return AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    }


    protected String getValidName(String name) {
        // For example, a 60-character name keeps its first 50 characters. Names of 50 characters
        // or fewer are returned unchanged.
        return name.length() > ESTIMATION_NAME_MAX_LENGTH ? name.substring(0, ESTIMATION_NAME_MAX_LENGTH) : name;
    }

}
