package com.ralnoro.finserv.creditfraud.fcm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;

/**
 * <code>Hyperlink</code> provides functionality to identify hyperlink or data
 * intended as hyperlinks and render them as proper hyperlinks. The primary
 * functionality is the ability to parse a string and produce a standard HTML
 * hyperlink href clause that can be used in an existing href or that can become
 * a clickable hyperlink that open a new tab in the user's browser. If the
 * provided data represents a complete HTML anchor tag hyperlink, then that will
 * be the output.
 */
public class Hyperlink {
    /** template for producing an href that open a new tab */
    private static final String DEFAULT_URL_TEMPLATE =
            "<a href=\"URL\" target=\"_blank\">LABEL" +
                    " <img src=\"common/images/PopOut.gif\"/></a>";
    /** template for producing a phone href */
    private static final String DEFAULT_PHONE_TEMPLATE = "<a href=\"PHONE\">LABEL" +
            " <img src=\"analyst/images/Phone.gif\"/></a>";
    /** template for producing an email href */
    private static final String DEFAULT_EMAIL_TEMPLATE = "<a href=\"EMAIL\">LABEL" +
            " <img src=\"analyst/images/email.gif\"/></a>";
    /** supported href types */
    public enum Type {

        /** unknown or anything else not listed - will NOT produce a link */
        UNKNOWN,

        /** web address */
        http,

        /** web address */
        https,

        /** phone number to call */
        tel,

        /** email address */
        mailto
    }

    /** type of link that has been identified by the parse service */
    private Type _type = Type.UNKNOWN;

    /** the scheme (http,https,mailto,tel) */
    private String _scheme;

    /** what is displayed to the user when the link is clicked */
    private String _label;

    /** link target */
    private String _address;

    /** for data with complete hyperlinks */
    private String _hyperlink;

    /**
     * hidden constructor. population happens via {@link #parseContent(String)}
     */
    private Hyperlink() {
    }

    /**
     * parse the given data and return a defined Hyperlink instance. If the
     * content is not or cannot be identified as some kind of hyperlink, a null
     * is returned.
     *
     * @param content data of interest
     * @return a handler or a null
     */
    public static Hyperlink parse(final String content) {
        final Hyperlink hl = new Hyperlink();
        // content must not be null, because parseContent calls trim() on it first. A fresh
        // instance per call keeps fields from one parse out of the next.
        if (hl.parseContent(content)) {
            return hl;
        }
        return null;
    }

    /**
     * the main parser. Makes attempts for each type of expected data, saving
     * the first good match.
     *
     * @param content to parse
     * @return true if matched, false if not
     */
    private boolean parseContent(final String content) {
        // trimmed....
        final String tc = content.trim();
        // Order matters and the first match wins. A full anchor tag is tried before label|address,
        // so a tag that contains a '|' is kept whole.
        return parseAsAnchorTag(tc) || parseAsLabelAddress(tc)
                || parseAsAddress(tc);
    }

    /**
     * check if content is an anchor tag
     *
     * @param content to parse
     * @return true if matched, false if not
     */
    private boolean parseAsAnchorTag(final String content) {
        final Pattern anchor = Pattern.compile(".*<a .*href *= *[\"']([a-z]+)\\:(.+)[\"'].*>(.+)<\\/a *>.*", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = anchor.matcher(content);
        if (matcher.matches()) {
            // group(1) - scheme
            // group(2) - address
            // group(3) - label
            _hyperlink = content;
            // An unrecognised scheme leaves the type UNKNOWN, but the tag is still kept and true
            // is returned. The getters check _hyperlink before they look at the type.
            setHyperlinkScheme(matcher.group(1));
            _address = matcher.group(2);
            _label = matcher.group(3);
            return true;
        }
        return false;
    }

    /**
     * check of content is a label with an address
     *
     * @param content to parse
     * @return true if matched, false if not
     */
    private boolean parseAsLabelAddress(final String content) {
        // label is anything
        final Pattern laddr = Pattern
                .compile("^(.+)\\|([a-z]+)\\:(.+)$", Pattern.CASE_INSENSITIVE);
        // "Call|tel:555-1234" gives label "Call", scheme "tel" and address "555-1234". The greedy
        // label runs up to the last '|' that is followed by scheme:.
        final Matcher matcher = laddr.matcher(content);
        if (matcher.matches()) {
            // group(1) - label
            // group(2) - scheme
            // group(3) - address
            _label = matcher.group(1);
            _address = matcher.group(3);
            setHyperlinkScheme(matcher.group(2));
            return true;
        }
        // next...
        final int pos = content.indexOf("|");
        // When the text after the first '|' has no scheme, it is tried as a phone or email with
        // the text before the '|' as label, e.g. "Home|555 1234" becomes tel. The label is not
        // trimmed.
        if (pos != -1) {
            return parseAsAddress(content.substring(pos + 1).trim(),
                    content.substring(0, pos));
        }
        return false;
    }

    /* begin helpers */

    /**
     * check fi content is an address
     *
     * @param content to parse
     * @return true if matched, false if not
     */
    private boolean parseAsAddress(final String content) {
        return parseAsAddress(content, null);
    }

    /**
     * tests if content is [scheme]:address
     *
     * @param content to parse
     * @param label   label if we are here from another parser
     * @return true if matched, false if not
     */
    private boolean parseAsAddress(final String content, final String label) {
        final Pattern laddr = Pattern.compile("^([a-z]+)\\:(.+)$", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = laddr.matcher(content);
        if (matcher.matches()) {
            // group(1) - scheme
            // group(2) - address
            setHyperlinkScheme(matcher.group(1));
            _address = matcher.group(2);
            _label = label; // may be null - we deal with that later
            return true;
        }
        // next....
        return parseAsNoSchemeAddress(content, label);
    }

    /**
     * tests for address without scheme - if phone, tel scheme, mailto scheme
     *
     * @param content to parse
     * @param label   label if we are here from another parser
     * @return true if matched, false if not
     */
    private boolean parseAsNoSchemeAddress(final String content, final String label) {
        // Only an optional leading '+' followed by digits, spaces, parentheses and hyphens, e.g.
        // "+1 (555) 123-4567".
        if (content.matches("^\\+?[ \\(\\d\\)\\-]+$")) {
            setHyperlinkScheme("tel");
            _address = content;
            _label = label;
            return true;
        }
        if (content.matches("^.+@.+\\.[\\w-]+$")) {
            setHyperlinkScheme("mailto");
            _address = content;
            _label = label;
            return true;
        }
        return false;
    }

    /* end helpers */

    /**
     * gets the type from the scheme
     */
    private void setHyperlinkScheme(final String scheme) {
        // The scheme is lowercased so "HTTP" maps to the constant http. valueOf throws on a name
        // that is not a constant, and the catch leaves _type unchanged.
        _scheme = scheme.trim().toLowerCase();
        try {
            _type = Type.valueOf(_scheme);
        } catch (Exception e) {
            // nothing to do
        }
    }

    /* begin api */

    /**
     * generates output without an origination label.
     *
     * @return result to use as an href
     */
    public String getHyperlinkTag() {
        // A stored tag is sanitized and retargeted only if it passes securityCheck. Otherwise the
        // whole tag is HTML-encoded and shows as plain text.
        if (_hyperlink != null) {
            if (securityCheck(_hyperlink)) {
                return modifyTarget(sanitizeHtml(_hyperlink));
            } else {
                return ESAPI.encoder().encodeForHTML(_hyperlink);
            }
        }
        // If there is no label, http and https show the full "scheme:address", while tel and
        // mailto show only the address. The label is encoded before it goes into the template.
        final String label = ESAPI.encoder().encodeForHTML(_label != null ?
                _label : _type != Type.http && _type != Type.https ? _address :
                _scheme + ":" + _address);
        // do magic with type and address
        String hyperlink = label;
        // UNKNOWN takes the default branch and returns just the encoded label, with no anchor.
        switch (_type) {
            case http:
            case https:
                // Only the address is attribute-encoded. The scheme is letters only, from the
                // [a-z]+ group or a literal.
                hyperlink = DEFAULT_URL_TEMPLATE
                        .replace("URL", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            case tel:
                hyperlink = DEFAULT_PHONE_TEMPLATE
                        .replace("PHONE", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            case mailto:
                hyperlink = DEFAULT_EMAIL_TEMPLATE
                        .replace("EMAIL", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            default:
                break;
        }
        return hyperlink;
    }

    /**
     * generates output WITH an origination label used when the content did not
     * have a discrete label or no label. Used when a label is needed when
     * rendering.
     *
     * @param altLabel label if we do not have one from the content
     * @return result to use as an href
     */
    public String getHyperlinkTag(final String altLabel) {
        // A null altLabel behaves exactly like the no-argument version.
        if (altLabel == null) {
            return getHyperlinkTag();
        }
        if (_hyperlink != null) {
            if (securityCheck(_hyperlink)) {
                // Any literal LABEL text in the stored tag is replaced by the encoded altLabel.
                return modifyTarget(sanitizeHtml(_hyperlink)).replace("LABEL", ESAPI.encoder().encodeForHTML(altLabel));
            } else {
                return ESAPI.encoder().encodeForHTML(_hyperlink).replace("LABEL", ESAPI.encoder().encodeForHTML(altLabel));
            }
        }
        // Unlike the no-argument version, a parsed label equal to "LABEL" counts as absent, and
        // altLabel takes the place of the address fallback.
        final String label = ESAPI.encoder().encodeForHTML(
                _label != null && !_label.equals("LABEL") ? _label : altLabel);
        // do magic with type and address
        String hyperlink = label;
        switch (_type) {
            case http:
            case https:
                hyperlink = DEFAULT_URL_TEMPLATE
                        .replace("URL", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            case tel:
                hyperlink = DEFAULT_PHONE_TEMPLATE
                        .replace("PHONE", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            case mailto:
                hyperlink = DEFAULT_EMAIL_TEMPLATE
                        .replace("EMAIL", _scheme + ":" + ESAPI.encoder().encodeForHTMLAttribute(_address))
                        .replace("LABEL", label);
                break;
            default:
                break;
        }
        return hyperlink;
    }

    /**
     * generates output WITH an origination label used when the content did not
     * have a discrete label or no label using a supplied anchor template for
     * output. Similar to {@link #getHyperlinkTag(String)} but using a given
     * template. Also used when you only have a string that is an hyperlink and
     * would like to re-render using an anchor - e.g. you want all target=_blank
     * etc.
     *
     * <p>
     * The template must be a valid anchor tag and we do all magic in rendering.
     * </p>
     *
     * @param altLabel        label if we do not have one from the content
     * @param anchorTemplate  the anchor template to use
     * @return result to use as an href
     */
    public String getHyperlinkTag(final String altLabel,
                                  final String anchorTemplate) {
        // if no usable template, call the ONE param version
        if (anchorTemplate == null || !isAnchorTag(anchorTemplate) ||
                !securityCheck(anchorTemplate)) {
            // The template must have the literal ADDRESS as its whole href value and pass
            // securityCheck. Otherwise the one-argument version is used.
            return getHyperlinkTag(altLabel);
        }
        final String label = ESAPI.encoder().encodeForHTML(
                _label != null && !_label.equals("LABEL") ? _label : altLabel);
        String hyperlink = label;
        // A stored anchor tag is not reused here. Only its scheme, address and label go into the
        // template. For UNKNOWN the template is ignored.
        if (!_type.equals(Type.UNKNOWN)) {
            // do magic with type and address
            hyperlink = modifyTarget(anchorTemplate)
                    .replace("ADDRESS", _scheme + ":" +
                            ESAPI.encoder().encodeForHTMLAttribute(_address))
                    .replace("LABEL", label);
        }
        return hyperlink;
    }

    /**
     * reduce the given markup to the HTML allowed by the ESAPI validator policy;
     * markup that cannot be processed is rendered as encoded text
     */
    private String sanitizeHtml(final String html) {
        try {
            // Integer.MAX_VALUE means no length limit, and true allows null input. On either
            // exception the markup is encoded, so it renders as text.
            return ESAPI.validator().getValidSafeHTML("hyperlink", html,
                    Integer.MAX_VALUE, true);
        } catch (ValidationException e) {
            return ESAPI.encoder().encodeForHTML(html);
        } catch (IntrusionException e) {
            return ESAPI.encoder().encodeForHTML(html);
        }
    }

    /**
     * do a simple security check
     */
    private boolean securityCheck(String hyperlink) {
        // Rejects "script" anywhere, case-insensitive, so plain "description" is rejected too.
        // Also rejects a space, letters starting "on" and '=', e.g. " onclick=".
        final Pattern ofender = Pattern.compile("script| on[a-z]+ *=", Pattern.CASE_INSENSITIVE);
        return !ofender.matcher(hyperlink).find();
    }

    /**
     * check if param is an anchor tag
     */
    private boolean isAnchorTag(final String anchorTemplate) {
        final Pattern anchor = Pattern.compile(
                ".*<a .*href *= *[\"']" + "ADDRESS" + "[\"'].*>.+<\\/a *>.*",
                Pattern.CASE_INSENSITIVE);
        return anchor.matcher(anchorTemplate).matches();
    }

    /**
     * if target="_self", we replace to use "_blank". Does nothing if the target
     * is present, but not _self. Inserts target="_blank" otherwise.
     */
    private String modifyTarget(final String anchorTag) {
        // check for target attribute
        final Pattern anchor = Pattern.compile(
                ".*<a .*target *= *[\"'](\\w+)[\"'].*>.*", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = anchor.matcher(anchorTag);
        // \w includes '_', so "_self" can be captured.
        if (matcher.matches()) {
            if ("_self".equalsIgnoreCase(matcher.group(1).trim())) {
                return anchorTag.replace(matcher.group(1), "_blank");
            }
            return anchorTag;
        }
        // With no target attribute, target="_blank" is inserted after every "<a " or "<A ".
        return anchorTag.replaceAll("<[aA] ", "<a target=\"_blank\" ");
    }

    /* end api */
}
