/*
 * Turns twitter.com profile URLs into per-account hostnames so each account can be rated on its
 * own, and turns those hostnames back into screen names. getTwitterDomainFromUrl checks the
 * domain, then encodehostname takes the first path segment, checks it with isTwitterName and
 * Base32-encodes it under the "_p_" prefix. decodehostnameToScreenName and getTwitterName reverse
 * that encoding.
 */
package net.bralelor.mywotbrowser.mywot;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bralelor.mywotbrowser.utils.Base32;
import net.bralelor.mywotbrowser.utils.TATTools;

// Maps twitter.com profile URLs to per-account WOT hostnames
// (_p_<base32 screen name>.twitter.com) and back.
public class Twitter {

    /**
     * Domains without "twitter.com" come back unchanged. Otherwise the URL's top private domain
     * decides: only an exact "twitter.com" is encoded, and any other top private domain is
     * returned as it is. A URISyntaxException returns the domain passed in.
     */
    public static String getTwitterDomainFromUrl(String url_str, String WOT_DOMAIN_QUERY) {
        // only twitter.com URLs get a per-account hostname
        if (!(WOT_DOMAIN_QUERY == null || !WOT_DOMAIN_QUERY.contains("twitter.com"))) {
            String domain;
            try {
                domain = TATTools.getTopPrivateDomain(url_str);
            } catch (URISyntaxException e) {
                return WOT_DOMAIN_QUERY;
            }
            WOT_DOMAIN_QUERY = domain;
            if (WOT_DOMAIN_QUERY == null || !WOT_DOMAIN_QUERY.equals("twitter.com")) {
                return WOT_DOMAIN_QUERY;
            } else {
                return encodehostname(url_str, WOT_DOMAIN_QUERY);
            }
        } else {
            return WOT_DOMAIN_QUERY;
        }
    }

    private static String encodehostname(String url_str, String WOT_DOMAIN_QUERY) {
        try {
            URL url = new URL(url_str);
            String path = url.getPath();
            if (path == null || path.trim().equals("")) {
                return WOT_DOMAIN_QUERY;
            } else {
                try {
                    String twitterName = path.split("/")[1];
                    if (isTwitterName(twitterName)) {
                        String encoded = Base32.encode(twitterName.replace("\\", "").replace("@", "").getBytes()).toLowerCase();
                        WOT_DOMAIN_QUERY = "_p_" + encoded + ".twitter.com";
                    }
                } catch (Exception e) {
                    // no need do nothing
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return WOT_DOMAIN_QUERY;
    }

    /**
     * Returns null for null, and returns unchanged any hostname that does not fully match "_p_",
     * lower-case letters and digits, then ".twitter.com". For a match, the first three characters
     * of the first label are dropped and the rest is Base32-decoded into the screen name.
     */
    public static String decodehostnameToScreenName(String hostname) {
        if (hostname == null) {
            return null;
        } else {
            Pattern patt;
            patt = Pattern.compile("_p_[0-9a-z]*\\.twitter\\.com");
            Matcher matcher = patt.matcher(hostname);
            if (matcher.matches()) {
                String[] labels = hostname.split("\\.");
                return new String(Base32.decode(labels[0].substring(3, labels[0].length())));
            } else {
                return hostname;
            }
        }
    }

    /**
     * twitter.com and mobile.twitter.com come back as given. Any other domain is taken to carry
     * the three-character prefix in its first label, which is decoded and returned with a leading
     * "@".
     */
    public static String getTwitterName(String domain) {
        if (domain.equals("twitter.com") || domain.equals("mobile.twitter.com")) {
            return domain;
        } else {
            String[] labels = domain.split("\\.");
            return "@" + new String(Base32.decode(labels[0].substring(3, labels[0].length())));
        }
    }

    /**
     * After removing "@", a name must be 4 to 15 letters, digits or underscores; null or blank
     * input is rejected.
     */
    private static Boolean isTwitterName(String name) {
        Boolean isName;
        if (name == null || name.trim().equals("")) {
            isName = false;
        } else {
            String screenName = name.replace("@", "");
            String SCREENNAME_PATTERN = "^[a-zA-Z0-9_]{4,15}$";
            Pattern pattern;
            pattern = Pattern.compile(SCREENNAME_PATTERN);

            Matcher matcher = pattern.matcher(screenName);
            isName = matcher.find();
        }
        return isName;
    }
}
