/*
 * Holds a form's target address and its fields, and turns the HTML controls into a URL-encoded
 * query string. buildQuery walks controls in order, takes a value from each InputField that
 * qualifies and each selected choice of each Session list, and hands every pair to append, which
 * encodes both sides and joins them with '&'.
 */
package unnamed;

import java.util.Vector;

/**
 * A form (HTML) or go action (WML). items holds WML postfields for TextEditor.buildQuery; controls
 * holds the HTML controls in document order.
 */
public final class Form {
    public Vector items;
    public Vector controls;
    public String action;
    public boolean post;
    public boolean wml;
    /** A WML prev action: going back instead of loading. */
    public boolean back;

    public Form(String action, boolean post, boolean wml) {
        this.items = new Vector();
        this.controls = new Vector();
        this.action = action;
        this.post = post;
        this.wml = wml;
    }

    /**
     * Returns the choice's raw text; append encodes it later, so no encoding happens here.
     */
    public static String encodeChoice(Choice choice) {
        return choice.text;
    }

    /** Builds "name=value&..." from the HTML controls; only the pressed button is sent. */
    public final String buildQuery(BaseMessage submitter) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < this.controls.size(); i++) {
            Object control = this.controls.elementAt(i);
            if (control instanceof InputField) {
                InputField field = (InputField) control;
                // A control with no name contributes no pair.
                if (field.name == null || field.name.length() == 0)
                    continue;
                if ((field.kind == BaseMessage.KIND_CHECKBOX || field.kind == BaseMessage.KIND_RADIO) && !field.checked)
                    continue;
                if (field.kind == BaseMessage.KIND_BUTTON && field != submitter)
                    continue;
                String value = field.value;
                // A checked box or radio with no value sends "on", and any other control with no
                // value sends an empty string; for example, a checked checkbox named "agree" with
                // no value gives "agree=on".
                if (value == null)
                    value = field.kind == BaseMessage.KIND_CHECKBOX || field.kind == BaseMessage.KIND_RADIO ? "on" : "";
                append(query, field.name, value);
            } else if (control instanceof Session) {
                Session list = (Session) control;
                if (list.name == null || list.name.length() == 0)
                    continue;
                // Each selected choice adds its own pair, so a multiple list with two selected
                // choices gives "n=a&n=b". A single list sends only the choice at selectedIndex,
                // so nothing when no index matches.
                for (int j = 0; j < list.choices.size(); j++) {
                    Object entry = list.choices.elementAt(j);
                    if (entry instanceof Choice && (list.multiple ? ((Choice) entry).selected : j == list.selectedIndex))
                        append(query, list.name, encodeChoice((Choice) entry));
                }
            }
        }
        return query.toString();
    }

    private static void append(StringBuffer query, String name, String value) {
        // A separator goes only before pairs after the first, so skipped controls never leave a
        // leading or doubled '&'.
        if (query.length() > 0)
            query.append('&');
        query.append(UrlUtils.urlEncode(name, true)).append('=').append(UrlUtils.urlEncode(value, true));
    }
}
