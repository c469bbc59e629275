package com.ali.babasecurity.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Host helpers of the privacy cleaner's DNS-category matching.
 */
public final class UrlUtil {

    /** Top-level labels that count as a known suffix (generic and common country codes). */
    private static final Set<String> KNOWN_SUFFIXES = new HashSet<>(Arrays.asList(
            "com", "net", "org", "edu", "gov", "mil", "int", "info", "biz", "name", "pro", "mobi",
            "tv", "me", "io", "co", "cc", "xxx", "asia", "top", "xyz", "site", "online",
            "cn", "hk", "tw", "jp", "kr", "in", "id", "th", "vn", "my", "sg", "ph", "ru", "ua",
            "uk", "de", "fr", "es", "it", "nl", "be", "ch", "at", "se", "no", "dk", "fi", "pl",
            "cz", "pt", "gr", "tr", "ir", "il", "ae", "sa", "eg", "za", "ng", "ke", "us", "ca",
            "mx", "br", "ar", "cl", "pe", "au", "nz", "eu"));

    private UrlUtil() {
    }

    /**
     * The host of the url in lower case, or "" when the url has none (never null).
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host) && !url.contains("://")) {
            host = Uri.parse("http://" + url).getHost();
        }
        return host == null ? "" : host.toLowerCase();
    }

    /** True when label (lower case, without dot) is a known top-level suffix. */
    public static boolean isKnownSuffix(String label) {
        return label != null && KNOWN_SUFFIXES.contains(label);
    }
}
