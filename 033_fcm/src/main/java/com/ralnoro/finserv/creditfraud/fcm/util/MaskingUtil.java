/*
 * Masks strings and formatted dates using rules loaded once, at class load, from the data masking
 * service into a map keyed by masking type. Each rule holds an option code, a compiled regex and a
 * replacement. getMaskedString applies the rule to the value itself, while getMaskedDate applies
 * it to the date format pattern before formatting. Both return null for null input and leave data
 * unmasked when the type has no rule.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Applies masking to input data types (String, Date, etc).
 */

public class MaskingUtil {

    private MaskingUtil() {
    }
    
    /**
     * One masking rule; for option code NONE both pattern and replacement are null.
     */
    private static class MaskOption {
        String code;
        Pattern pattern;
        String replacement;
        
        private MaskOption(String code,Pattern pattern,String replacement) {
            this.code = code;
            this.pattern = pattern;
            this.replacement = replacement;
        }
    }
    
    /**
     * Written only in the static initializer and only read afterwards; a masking type found in
     * several rows keeps the last row's rule.
     */
    private static Map<String,MaskOption> _maskOptions = new HashMap<String,MaskOption>();
    
    static {
        DataMaskingService dataMaskingService = (DataMaskingService) AppRegistryFactory.getAppRegistry().getBean("dataMaskingService");
        try {
            List<DataMasking> dataMaskingList = dataMaskingService.getDataMaskingList();
            
            for(DataMasking dataMask:dataMaskingList) {
                String maskType = dataMask.getMaskingType();
                String maskCode = dataMask.getMaskingOption();
                String replacement = null;
                Pattern pattern = null;
                if (!"NONE".equals(maskCode)) {
                    String regex = dataMask.getMaskingOptionRegex();
                    replacement = dataMask.getMaskingOptionRepl();
                    // A malformed regex throws PatternSyntaxException here, which, like the
                    // ServiceException below, escapes the initializer and leaves the class
                    // unusable.
                    pattern = Pattern.compile(regex);
                }
                _maskOptions.put(maskType,new MaskOption(maskCode,pattern,replacement));
            }
            
        } catch(ServiceException e) {
            // we can't continue without the mask options
               e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
    
    public static String getMaskedDate(Date date,String pattern,String maskType) {
        String maskedPattern = null;
        
        if(date == null) {
            return null;
        }
        
        if(StringUtils.isBlank(pattern)) {
            maskedPattern = getDefaultDatePattern();
        } else {
            maskedPattern = pattern;
        }

        MaskOption maskOption = _maskOptions.get(maskType);
        if(maskOption!=null) {
            if("MaskDateYear".equals(maskOption.code)) {
                // The regex edits the format pattern, not the formatted text, so the result must
                // be valid SimpleDateFormat syntax; e.g. regex y+ with replacement '****' turns
                // yyyy/MM/dd into '****'/MM/dd, which prints four asterisks before month and day.
                maskedPattern = maskString(maskedPattern,maskOption.pattern,maskOption.replacement);
            }
        }
        
        SimpleDateFormat formatter = new SimpleDateFormat(maskedPattern);
        formatter.setTimeZone(DateUtil.GMT_TIMEZONE);
        return formatter.format(date);
    }
    
    public static String getMaskedString(String value,String maskType) {
        if (value == null) {
            return null;
        }
        MaskOption maskOption = _maskOptions.get(maskType);
        String masked = value;
        if(maskOption!=null) {
            // MaskAll ignores the value and returns the stored replacement; NONE and MaskDateYear
            // leave strings untouched.
            if("MaskAll".equals(maskOption.code)) {
                masked = maskOption.replacement;
            } else if(!"NONE".equals(maskOption.code)&&!"MaskDateYear".equals(maskOption.code)) {
                // Only the first match in the trimmed value is replaced; e.g. regex ^\d{12} with
                // twelve asterisks turns 1234567890123456 into ************3456.
                masked = maskString(masked,maskOption.pattern,maskOption.replacement);
            }
        }
        
        return masked;
    }
    
    private static String maskString(String value,Pattern regex,String replacement) {
        if (value==null) {return null;}
        // Surrounding spaces are stripped even when nothing matches, and $ or backslash in the
        // replacement are read as group references and escapes by replaceFirst.
        return regex.matcher(StringUtils.trim(value)).replaceFirst(replacement);
    }
    
    private static String getDefaultDatePattern() {
        // Looked up on each call rather than cached here, with yyyy/MM/dd passed as the fallback
        // value.
        return ((ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService"))
                .getSystemPropertyValue("webapp.date.format","yyyy/MM/dd");
    }
}
