/*
 * Callbacks through which responses arrive as text, an object or a list, each with a response
 * code, and through which fields, key-value pairs, URL loads and list display are requested.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface Callback {
    void handleResponseText(int responseCode, String source, String response);

    void handleResponseObject(int responseCode, String source, Object response);

    void handleResponseList(int responseCode, Vector response);

    void postFields(String url, String paramName, String paramValue);

    void postFieldsWithParams(String url, String paramName, String paramValue, Hashtable additionalParams);

    void postKeyValue(String key, String value);

    void loadUrl(String url);

    void showList(Vector items);
}
