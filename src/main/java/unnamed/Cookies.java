/*
 * Keeps one cookie jar per run: the first get() builds it and loads the stored bytes. getHeader
 * walks every key that covers the request host, and store splits a Set-Cookie header, applies each
 * cookie through storeOne and saves only when the jar changed. save and load share one layout: a
 * key count, then per key a UTF key, a pair count and UTF name/value pairs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The cookie jar. cookies maps a host name, or a domain with a leading dot (".example.com"), to a
 * Hashtable of cookie name to value. It is kept as key 1 of the cookie store and works only while
 * cookies are enabled in the settings.
 */
public final class Cookies {

    private static final int JAR = 1;
    private static Cookies instance;

    public Hashtable cookies = new Hashtable();

    private Cookies() {
        load();
    }

    /**
     * Synchronized so that two threads asking at once cannot both build an instance and load the
     * store twice.
     */
    public static synchronized Cookies get() {
        if (instance == null) {
            instance = new Cookies();
        }
        return instance;
    }

    /**
     * Removes the port and lowercases, e.g. "Example.com:8080" becomes "example.com", so keys and
     * lookups compare alike; null becomes "".
     */
    private static String hostOnly(String host) {
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    /**
     * An exact key matches only its host; a dotted key also covers the bare domain and every
     * subdomain, so ".example.com" matches "example.com" and "m.example.com".
     */
    private static boolean matches(String key, String host) {
        if (key.equals(host)) {
            return true;
        }
        return key.startsWith(".") && (host.endsWith(key) || host.equals(key.substring(1)));
    }

    /** The Cookie request header value for host, e.g. "a=1; b=2", or null when none apply. */
    public synchronized String getHeader(String host) {
        if (!Config.isCookiesEnabled()) {
            return null;
        }
        host = hostOnly(host);
        StringBuffer header = new StringBuffer();
        // Pairs follow Hashtable order, so their order in the header is not fixed, and a name
        // stored under two matching keys is sent twice.
        for (Enumeration keys = cookies.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (!matches(key, host)) {
                continue;
            }
            Hashtable values = (Hashtable) cookies.get(key);
            for (Enumeration names = values.keys(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(name).append('=').append(values.get(name));
            }
        }
        return header.length() == 0 ? null : header.toString();
    }

    /** Takes one Set-Cookie header from host; several cookies joined by commas are accepted. */
    public synchronized void store(String host, String setCookieHeader) {
        if (!Config.isCookiesEnabled() || setCookieHeader == null) {
            return;
        }
        host = hostOnly(host);
        int start = 0;
        int expiresStart = -1;
        boolean changed = false;
        // Runs one step past the end with a virtual ',' so the last cookie is stored too. In "a=1;
        // expires=Thu, 01 Jan 2099 00:00:00 GMT, b=2" the comma after "Thu" is skipped and the one
        // after "GMT" ends the cookie.
        for (int i = 0; i <= setCookieHeader.length(); i++) {
            char c = i < setCookieHeader.length() ? setCookieHeader.charAt(i) : ',';
            if (c == ';') {
                String rest = setCookieHeader.substring(i + 1).trim().toLowerCase();
                // The first '=' after this ';' is the one in "expires=", so expiresStart is where
                // the date begins; any other attribute clears it.
                expiresStart = rest.startsWith("expires=") ? setCookieHeader.indexOf('=', i) + 1 : -1;
            } else if (c == ',') {
                // the comma after the weekday of an expires date does not end the cookie
                if (expiresStart >= 0 && i < setCookieHeader.length()
                        && isWeekday(setCookieHeader.substring(expiresStart, i).trim())) {
                    expiresStart = -1;
                    continue;
                }
                changed |= storeOne(host, setCookieHeader.substring(start, i));
                start = i + 1;
                expiresStart = -1;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Returns true only when the jar changed, which decides whether store saves; a pair with no
     * name before '=' is dropped.
     */
    private boolean storeOne(String host, String cookie) {
        int semicolon = cookie.indexOf(';');
        String pair = (semicolon >= 0 ? cookie.substring(0, semicolon) : cookie).trim();
        int equals = pair.indexOf('=');
        if (equals <= 0) {
            return false;
        }
        String name = pair.substring(0, equals).trim();
        String value = pair.substring(equals + 1).trim();
        String key = host;
        boolean expired = false;
        String attributes = semicolon >= 0 ? cookie.substring(semicolon + 1) : "";
        while (attributes.length() > 0) {
            int next = attributes.indexOf(';');
            String attribute = (next >= 0 ? attributes.substring(0, next) : attributes).trim();
            attributes = next >= 0 ? attributes.substring(next + 1) : "";
            int eq = attribute.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String attrName = attribute.substring(0, eq).trim().toLowerCase();
            String attrValue = attribute.substring(eq + 1).trim();
            if (attrName.equals("domain") && attrValue.length() > 0) {
                // A domain is kept only if it covers the sending host, so another site's domain
                // leaves the cookie under the host's own key.
                String domain = (attrValue.startsWith(".") ? attrValue : "." + attrValue).toLowerCase();
                if (matches(domain, host)) {
                    key = domain;
                }
            } else if (attrName.equals("max-age")) {
                try {
                    // A max-age that does not parse leaves expired as it was.
                    expired = Integer.parseInt(attrValue) <= 0;
                } catch (NumberFormatException e) {
                }
            } else if (attrName.equals("expires")) {
                expired = isPast(attrValue);
            }
        }
        Hashtable values = (Hashtable) cookies.get(key);
        // An expired cookie deletes the stored one; when nothing was there it reports no change,
        // and an emptied key is removed so no empty table is saved.
        if (expired) {
            if (values == null || values.remove(name) == null) {
                return false;
            }
            if (values.isEmpty()) {
                cookies.remove(key);
            }
            return true;
        }
        if (values == null) {
            values = new Hashtable();
            cookies.put(key, values);
        }
        values.put(name, value);
        return true;
    }

    /**
     * Any run of 3 to 9 letters counts, e.g. "Thu" or "Thursday", which is how the weekday before
     * an expires comma is recognised.
     */
    private static boolean isWeekday(String text) {
        if (text.length() < 3 || text.length() > 9) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    /** True when the date's year ("Thu, 01 Jan 1970 00:00:00 GMT") is before this year. */
    private static boolean isPast(String date) {
        // Takes the first run of exactly four digits as the year: in "Thu, 01 Jan 1970 00:00:00
        // GMT" the "01" is reset and "1970" is chosen. Only the year is compared, and without a
        // four-digit run the date never counts as past.
        int year = -1;
        int digits = 0;
        int number = 0;
        for (int i = 0; i <= date.length(); i++) {
            char c = i < date.length() ? date.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                digits++;
            } else {
                if (digits == 4) {
                    year = number;
                    break;
                }
                digits = 0;
                number = 0;
            }
        }
        return year >= 0 && year < Calendar.getInstance().get(Calendar.YEAR);
    }

    public synchronized void clear() {
        cookies.clear();
        save();
    }

    /**
     * Writes the whole jar each time; an IOException leaves the stored copy as it was.
     */
    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(cookies.size());
            for (Enumeration keys = cookies.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                Hashtable values = (Hashtable) cookies.get(key);
                out.writeUTF(key);
                out.writeInt(values.size());
                for (Enumeration names = values.keys(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    out.writeUTF(name);
                    out.writeUTF((String) values.get(name));
                }
            }
            out.flush();
            Preferences.cookies().setBytes(JAR, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * A missing record leaves the jar empty; a truncated one ends reading with the keys read so
     * far kept.
     */
    private void load() {
        byte[] data = Preferences.cookies().getBytes(JAR);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                Hashtable values = new Hashtable();
                for (int pairs = in.readInt(); pairs > 0; pairs--) {
                    String name = in.readUTF();
                    values.put(name, in.readUTF());
                }
                cookies.put(key, values);
            }
        } catch (IOException e) {
        }
    }
}
