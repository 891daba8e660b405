/*
 * Percent-encodes and decodes URL text, puts addresses into one canonical form and resolves links
 * against the page they are on. resolve joins link and base text and passes the result through
 * normalize, which relies on removeDots for the path; ensureScheme and resolve share hasScheme to
 * spot an address that already has a scheme.
 */
package unnamed;

/**
 * URL text handling: percent-encoding, normalisation and resolving links against a page address.
 */
public final class UrlUtils {
    private static final String HEX = "0123456789ABCDEF";
    /**
     * Marks kept as they are besides letters and digits; a space is not among them, so it becomes
     * %20 and never '+'.
     */
    private static final String UNRESERVED = "-_.!~*'()";

    private UrlUtils() {
    }

    /**
     * Percent-encodes every character but letters, digits and -_.!~*'(); with utf8 set the
     * characters are encoded as their UTF-8 bytes, otherwise as their low byte. Null gives "".
     */
    public static String urlEncode(String s, boolean utf8) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || UNRESERVED.indexOf(c) >= 0) {
                out.append(c);
            } else if (!utf8 || c < 0x80) {
                // Without utf8 only the character's low byte is written, so 'é' (0xE9) becomes
                // %E9; with utf8 it becomes the bytes 0xC3 0xA9 and so %C3%A9.
                appendHex(out, c);
            } else {
                byte[] bytes = encodeUtf8(c);
                for (int j = 0; j < bytes.length; j++) {
                    appendHex(out, bytes[j]);
                }
            }
        }
        return out.toString();
    }

    private static void appendHex(StringBuffer out, int b) {
        // Both nibbles are masked with 0xF, so a negative byte from encodeUtf8 such as -61 (0xC3)
        // still gives %C3 despite sign extension.
        out.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
    }

    /**
     * Reverses urlEncode: %XX sequences become bytes and '+' a space; with utf8 set the bytes are
     * decoded as UTF-8, otherwise each byte is one character. Malformed escapes stay as they are.
     */
    public static String unescape(String s, boolean utf8) {
        // With neither '%' nor '+' there is nothing to decode and the string is returned as it is.
        if (s == null || (s.indexOf('%') < 0 && s.indexOf('+') < 0)) {
            return s;
        }
        // One byte per character suffices for escapes (three characters give one byte) and
        // single-byte characters; only UTF-8 bytes of non-ASCII characters can outgrow it.
        byte[] bytes = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi;
            int lo;
            // Both hex digits must exist and be valid; otherwise the '%' falls through and is kept
            // as a literal, as in "%zz".
            if (c == '%' && i + 2 < s.length() && (hi = hexValue(s.charAt(i + 1))) >= 0
                    && (lo = hexValue(s.charAt(i + 2))) >= 0) {
                bytes[n++] = (byte) ((hi << 4) | lo);
                i += 2;
            } else if (c == '+') {
                bytes[n++] = ' ';
            } else if (c < 0x80 || !utf8) {
                bytes[n++] = (byte) c;
            } else {
                byte[] encoded = encodeUtf8(c);
                if (n + encoded.length > bytes.length) {
                    byte[] grown = new byte[bytes.length + s.length() * 2];
                    System.arraycopy(bytes, 0, grown, 0, n);
                    bytes = grown;
                }
                System.arraycopy(encoded, 0, bytes, n, encoded.length);
                n += encoded.length;
            }
        }
        // If the UTF-8 conversion throws, each byte becomes one character; so "%C3%A9" gives "é"
        // with utf8 and the two characters 0xC3 0xA9 without.
        if (utf8) {
            try {
                return new String(bytes, 0, n, "UTF-8");
            } catch (Exception e) {
            }
        }
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return new String(chars);
    }

    private static byte[] encodeUtf8(char c) {
        // Callers pass only characters of 0x80 and above, so no one-byte form is needed; below
        // 0x800 two bytes are produced, otherwise three.
        if (c < 0x800) {
            return new byte[] { (byte) (0xC0 | (c >> 6)), (byte) (0x80 | (c & 0x3F)) };
        }
        return new byte[] { (byte) (0xE0 | (c >> 12)), (byte) (0x80 | ((c >> 6) & 0x3F)),
                (byte) (0x80 | (c & 0x3F)) };
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /**
     * Prefixes the scheme when the address has none ("www.x.com" with "http://" gives
     * "http://www.x.com"); addresses such as "tel:123" or "file:///" keep theirs.
     */
    public static String ensureScheme(String url, String scheme) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return hasScheme(url) ? url : scheme + url;
    }

    private static final String[] OPAQUE_SCHEMES = { "tel:", "sms:", "smsto:", "mailto:",
            "wtai:", "javascript:", "about:", "data:" };

    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        // A colon at the start or none at all means no scheme; a colon not followed by "://" needs
        // one of the opaque schemes, so "localhost:8080/x" counts as having none and ensureScheme
        // prefixes it.
        if (colon <= 0) {
            return false;
        }
        if (url.startsWith("://", colon)) {
            return true;
        }
        String lower = url.toLowerCase();
        for (int i = 0; i < OPAQUE_SCHEMES.length; i++) {
            if (lower.startsWith(OPAQUE_SCHEMES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the address, lower-cases scheme and host, drops the default port 80, gives an empty
     * path "/" and removes "." and ".." path segments; dropFragment also removes a "#..." part.
     */
    public static String normalize(String url, boolean dropFragment) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        String fragment = "";
        // The fragment is cut off first so a '/', '?' or "://" inside it cannot be taken for part
        // of the address.
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = dropFragment ? "" : url.substring(hash);
            url = url.substring(0, hash);
        }
        int schemeEnd = url.indexOf("://");
        // Addresses without "://", such as "mailto:x", are only trimmed and have their fragment
        // handled.
        if (schemeEnd <= 0) {
            return url + fragment;
        }
        int hostStart = schemeEnd + 3;
        int pathStart = hostStart;
        while (pathStart < url.length() && "/?".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        String scheme = url.substring(0, schemeEnd).toLowerCase();
        String host = url.substring(hostStart, pathStart).toLowerCase();
        if ("http".equals(scheme) && host.endsWith(":80")) {
            host = host.substring(0, host.length() - 3);
        }
        String path = url.substring(pathStart);
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q);
            path = path.substring(0, q);
        }
        // file addresses keep the host's original case and their path exactly as written, with no
        // "/" default and no dot removal.
        if ("file".equals(scheme)) {
            host = url.substring(hostStart, pathStart);
        } else {
            path = removeDots(path.length() == 0 ? "/" : path);
        }
        return scheme + "://" + host + path + query + fragment;
    }

    private static String removeDots(String path) {
        if (path.indexOf("/.") < 0) {
            return path;
        }
        String[] stack = new String[path.length()];
        int depth = 0;
        int start = 1;
        boolean endsAsDirectory = false;
        // Running to start == length makes a trailing '/' yield an empty last segment, so "/a/"
        // keeps its slash; "/a/b/../c/." leaves a and c on the stack and, ending in ".", becomes
        // "/a/c/".
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            String segment = path.substring(start, end);
            endsAsDirectory = segment.equals(".") || segment.equals("..");
            if (segment.equals("..")) {
                // A ".." at the root is dropped, so "/../x" gives "/x".
                if (depth > 0) {
                    depth--;
                }
            } else if (!segment.equals(".")) {
                stack[depth++] = segment;
            }
            start = end + 1;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < depth; i++) {
            out.append('/').append(stack[i]);
        }
        if (endsAsDirectory || out.length() == 0) {
            out.append('/');
        }
        return out.toString();
    }

    /**
     * Resolves a link against the address of the page it is on (RFC 3986 rules for the common
     * forms: absolute, "//host/x", "/x", "?q", "#f" and relative paths).
     */
    public static String resolve(String base, String link) {
        if (link == null) {
            return base;
        }
        link = link.trim();
        // A link with its own scheme, or any link when there is no base, is used as it is.
        if (base == null || hasScheme(link)) {
            return link;
        }
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        if (link.length() == 0) {
            return base;
        }
        int schemeEnd = base.indexOf("://");
        // A base without "://" gives no origin to resolve against, so the link is returned
        // unchanged.
        if (schemeEnd < 0) {
            return link;
        }
        if (link.startsWith("//")) {
            return base.substring(0, schemeEnd + 1) + link;
        }
        int pathStart = base.indexOf('/', schemeEnd + 3);
        int queryStart = base.indexOf('?', schemeEnd + 3);
        // The authority ends at the first '/' or '?', whichever comes first; origin is scheme plus
        // authority, path is what follows.
        if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
            pathStart = queryStart;
        }
        String origin = pathStart < 0 ? base : base.substring(0, pathStart);
        String path = pathStart < 0 ? "/" : base.substring(pathStart);
        if (link.charAt(0) == '#') {
            return base + link;
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (path.length() == 0) {
            path = "/";
        }
        if (link.charAt(0) == '?') {
            return origin + path + link;
        }
        if (link.charAt(0) != '/') {
            link = path.substring(0, path.lastIndexOf('/') + 1) + link;
        }
        return normalize(origin + link, false);
    }
}
