/*
 * Turns page bytes or markup text into a Snapshot: parse picks a charset, decodes, then run makes
 * one left-to-right pass that alternates between text runs and tags. Text gathers in a buffer and
 * is flushed as a text or link element into the post header whenever a tag, break or control needs
 * its own element, so the buffer and lastWasBreak must move together. Start tags record open state
 * in fields (current form, link, WML go and do targets, select and option) that the matching end
 * tags clear. Only one WML card is kept, chosen by the URL fragment. After the pass, pending text
 * and options are closed, the caption is settled, and the post's privacy is set to 1 when the
 * header holds any InputField or Session.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Reads the HTML subset (title, text, p/br, a, img, form, input, select/option/optgroup, textarea)
 * and WML (card, anchor, go, postfield, do, prev) into the element model of a Snapshot.
 */
public final class MarkupParser {
    private final String src;
    private int pos;
    private final Snapshot doc;
    /**
     * Alias of doc.post.header, the ordered element list that every handler appends to.
     */
    private final GrowableBuffer header;
    /**
     * Document URL without its fragment; a base tag replaces it, and relative hrefs, image sources
     * and form actions resolve against it.
     */
    private String base;
    /**
     * Text after the first '#' in the URL, or null; it decides which WML card is kept.
     */
    private final String fragment;
    /**
     * Pending text not yet turned into an element; flushText empties it.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * True when the last emitted element is a break or nothing is emitted yet; starting true drops
     * leading whitespace.
     */
    private boolean lastWasBreak = true;
    private boolean inLink;
    private String linkHref;
    /**
     * Form built by a WML anchor so nested go and prev tags can configure it; null inside an HTML
     * a link.
     */
    private Form linkForm;
    private Form form;
    /**
     * Receives postfield tags; set only while inside a go that is not self-closing.
     */
    private Form goForm;
    private Form doForm;
    /**
     * Open select; while it is set, text outside an option is discarded.
     */
    private Session select;
    private StringBuffer optionText;
    private String optionValue;
    private boolean optionSelected;
    private StringBuffer title;
    private boolean preformatted;
    /**
     * Set once a card is accepted; every later card is then skipped.
     */
    private boolean cardShown;
    private boolean skipCard;

    private MarkupParser(String src, String url) {
        this.src = src;
        this.doc = new Snapshot(url);
        this.header = this.doc.post.header;
        int hash = url == null ? -1 : url.indexOf('#');
        this.fragment = hash >= 0 ? url.substring(hash + 1) : null;
        this.base = hash >= 0 ? url.substring(0, hash) : url;
    }

    /** Decodes the bytes with the charset named by the content type or the markup, then parses. */
    public static Snapshot parse(byte[] data, String contentType, String url) {
        // Precedence: charset in the content type, then a charset= in the first 1024 bytes, then
        // an XML encoding= there, else UTF-8.
        String charset = findCharset(contentType);
        if (charset == null) {
            // Each byte is widened to the char of the same value only for sniffing, so ASCII
            // markers are found whatever the real encoding.
            int n = Math.min(data.length, 1024);
            char[] head = new char[n];
            for (int i = 0; i < n; i++)
                head[i] = (char) (data[i] & 0xff);
            String start = new String(head).toLowerCase();
            charset = findCharset(start);
            if (charset == null) {
                // The token starts right after the nine characters of "encoding=".
                int enc = start.indexOf("encoding=");
                if (enc >= 0)
                    charset = token(start, enc + 9);
            }
        }
        Snapshot doc = parse(decode(data, charset == null ? "UTF-8" : charset), url);
        // Reports the chosen name even when decode had to fall back to another encoding.
        doc.encoding = charset == null ? "UTF-8" : charset;
        return doc;
    }

    public static Snapshot parse(String markup, String url) {
        MarkupParser parser = new MarkupParser(markup, url);
        parser.run();
        return parser.doc;
    }

    /**
     * Always returns a string: the named charset, then UTF-8, then one char per byte value.
     * Catching Throwable also covers unknown names and a null charset.
     */
    public static String decode(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (Throwable e) {
        }
        try {
            return new String(data, "UTF-8");
        } catch (Throwable e) {
        }
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++)
            chars[i] = (char) (data[i] & 0xff);
        return new String(chars);
    }

    private static String findCharset(String s) {
        if (s == null)
            return null;
        // Only the search is lowercased; the token comes from the original string, so its case is
        // kept.
        int i = s.toLowerCase().indexOf("charset=");
        return i < 0 ? null : token(s, i + 8);
    }

    /**
     * Skips leading quotes and spaces, then takes letters, digits, '-' and '_'; from "\"utf-8\";
     * x" it returns "utf-8", and it returns null when nothing qualifies.
     */
    private static String token(String s, int start) {
        while (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'' || s.charAt(start) == ' '))
            start++;
        int end = start;
        while (end < s.length()) {
            char ch = s.charAt(end);
            if (!(Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch) || ch == '-' || ch == '_'))
                break;
            end++;
        }
        return end > start ? s.substring(start, end) : null;
    }

    private void run() {
        int length = this.src.length();
        // Each pass copies text up to the next '<', then consumes one construct: comment, CDATA
        // section, declaration or processing instruction, tag, or a lone '<' kept as text.
        while (this.pos < length) {
            int lt = this.src.indexOf('<', this.pos);
            if (lt < 0) {
                addText(this.src.substring(this.pos));
                break;
            }
            if (lt > this.pos)
                addText(this.src.substring(this.pos, lt));
            this.pos = lt;
            if (this.src.startsWith("<!--", lt)) {
                int end = this.src.indexOf("-->", lt + 4);
                // An unterminated comment swallows the rest of the input.
                this.pos = end < 0 ? length : end + 3;
            } else if (this.src.startsWith("<![CDATA[", lt)) {
                int end = this.src.indexOf("]]>", lt);
                // CDATA content goes to addRawText, so entities inside it stay undecoded.
                addRawText(this.src.substring(lt + 9, end < 0 ? length : end));
                this.pos = end < 0 ? length : end + 3;
            } else if (lt + 1 < length && (this.src.charAt(lt + 1) == '!' || this.src.charAt(lt + 1) == '?')) {
                int end = this.src.indexOf('>', lt);
                this.pos = end < 0 ? length : end + 1;
            } else if (lt + 1 < length && (isLetter(this.src.charAt(lt + 1)) || this.src.charAt(lt + 1) == '/')) {
                readTag();
            } else {
                addText("<");
                this.pos = lt + 1;
            }
        }
        flushText();
        closeOption();
        if (this.select != null)
            this.select.finish();
        // A card title set during the pass wins over the title tag.
        if (this.doc.caption == null && this.title != null)
            this.doc.caption = this.title.toString().trim();
        if (this.doc.caption != null && this.doc.caption.length() == 0)
            this.doc.caption = null;
        this.doc.post.title = this.doc.caption;
        // A single InputField or Session anywhere in the header sets the flag.
        for (int i = 0; i < this.header.count(); i++) {
            Object o = this.header.get(i);
            if (o instanceof InputField || o instanceof Session) {
                this.doc.post.privacy = 1;
                break;
            }
        }
    }

    private static boolean isLetter(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
    }

    /**
     * Reads the name (letters, digits, ':'), then attributes up to '>'. pos is left after '>'
     * before the handler runs, because handlers that read inner content search from pos.
     */
    private void readTag() {
        int length = this.src.length();
        int i = this.pos + 1;
        boolean closing = false;
        if (this.src.charAt(i) == '/') {
            closing = true;
            i++;
        }
        int nameStart = i;
        while (i < length && (isLetter(this.src.charAt(i)) || Character.isDigit(this.src.charAt(i)) || this.src.charAt(i) == ':'))
            i++;
        String name = this.src.substring(nameStart, i).toLowerCase();
        Hashtable attrs = new Hashtable();
        boolean selfClosing = false;
        while (i < length) {
            char ch = this.src.charAt(i);
            if (ch == '>') {
                i++;
                break;
            }
            // A '/' among the attributes marks the tag self-closing.
            if (ch == '/') {
                selfClosing = true;
                i++;
                continue;
            }
            if (ch <= ' ') {
                i++;
                continue;
            }
            int keyStart = i;
            while (i < length && this.src.charAt(i) > ' ' && "=>/".indexOf(this.src.charAt(i)) < 0)
                i++;
            String key = this.src.substring(keyStart, i).toLowerCase();
            // A stray character that cannot start a key, such as '=', is skipped one at a time.
            if (i == keyStart) {
                i++;
                continue;
            }
            while (i < length && this.src.charAt(i) <= ' ')
                i++;
            String value = "";
            if (i < length && this.src.charAt(i) == '=') {
                i++;
                while (i < length && this.src.charAt(i) <= ' ')
                    i++;
                if (i < length && (this.src.charAt(i) == '"' || this.src.charAt(i) == '\'')) {
                    char quote = this.src.charAt(i);
                    // An unterminated quote makes the value run to the end of the input.
                    int end = this.src.indexOf(quote, i + 1);
                    if (end < 0)
                        end = length;
                    value = this.src.substring(i + 1, end);
                    i = end + 1;
                } else {
                    int valueStart = i;
                    while (i < length && this.src.charAt(i) > ' ' && this.src.charAt(i) != '>')
                        i++;
                    value = this.src.substring(valueStart, i);
                }
            } else {
                selfClosing = false;
            }
            // The first of duplicate attributes wins; names are lowercased and values
            // entity-decoded.
            if (!attrs.containsKey(key))
                attrs.put(key, decodeEntities(value));
        }
        this.pos = i;
        if (closing)
            endTag(name);
        else
            startTag(name, attrs, selfClosing);
    }

    /**
     * Moves pos past the next closing tag of that name, matched without regard to case, or to the
     * end if none; used to skip the raw content of script, style, title, button and textarea.
     */
    private void skipTo(String endTag) {
        String lower = this.src.toLowerCase();
        int end = lower.indexOf("</" + endTag, this.pos);
        if (end < 0) {
            this.pos = this.src.length();
            return;
        }
        int close = this.src.indexOf('>', end);
        this.pos = close < 0 ? this.src.length() : close + 1;
    }

    private static String attr(Hashtable attrs, String key) {
        return (String) attrs.get(key);
    }

    /**
     * Reads only leading digits, so "120px" gives 120. Returns -1 when the attribute is absent,
     * starts with no digit, or is too large for an int.
     */
    private static int intAttr(Hashtable attrs, String key) {
        String value = attr(attrs, key);
        if (value == null)
            return -1;
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end)))
            end++;
        try {
            return end == 0 ? -1 : Integer.parseInt(value.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String link(String href) {
        if (href == null)
            return null;
        href = href.trim();
        // Hrefs containing '$', and in WML documents '#name' references, are kept verbatim; a bare
        // "#" is still resolved.
        if (href.indexOf("$") >= 0 || href.startsWith("#") && href.length() > 1 && this.doc.wml)
            return href;
        return UrlUtils.resolve(this.base, href);
    }

    private void startTag(String name, Hashtable attrs, boolean selfClosing) {
        if (name.equals("script") || name.equals("style")) {
            // A script or style body is skipped whole, so its text never reaches the page.
            if (!selfClosing)
                skipTo(name);
            return;
        }
        if (name.equals("wml")) {
            this.doc.wml = true;
            return;
        }
        if (name.equals("card")) {
            String id = attr(attrs, "id");
            // A card is kept when no fragment was given, its id equals the fragment, or no card
            // has that id. With fragment "c2" and cards c1, c2 only c2 is kept; with fragment "zz"
            // only c1 is kept.
            boolean wanted = this.fragment == null || this.fragment.equals(id) || !hasCard(this.fragment);
            if (this.cardShown || !wanted) {
                this.skipCard = true;
                return;
            }
            this.skipCard = false;
            this.cardShown = true;
            if (attr(attrs, "title") != null)
                this.doc.caption = attr(attrs, "title");
            return;
        }
        // While a card is skipped, all other tags are ignored.
        if (this.skipCard)
            return;
        if (name.equals("title")) {
            this.title = new StringBuffer();
            if (!selfClosing) {
                // The title is the raw source up to </title, decoded; tags inside it stay as
                // literal text.
                int end = this.src.toLowerCase().indexOf("</title", this.pos);
                if (end >= 0)
                    this.title.append(decodeEntities(this.src.substring(this.pos, end)));
                skipTo("title");
            }
            return;
        }
        if (name.equals("base")) {
            if (attr(attrs, "href") != null)
                this.base = UrlUtils.resolve(this.base, attr(attrs, "href"));
            return;
        }
        if (name.equals("br")) {
            lineBreak();
            return;
        }
        if (isParagraph(name)) {
            block(2);
            return;
        }
        if (name.equals("pre")) {
            block(2);
            this.preformatted = true;
            return;
        }
        if (name.equals("li")) {
            block(0);
            // A list item starts a new line with "- ".
            this.text.append("- ");
            return;
        }
        if (name.equals("div") || name.equals("tr") || name.equals("dt") || name.equals("dd") || name.equals("center")
                || name.equals("fieldset") || name.equals("section") || name.equals("article") || name.equals("header")
                || name.equals("footer") || name.equals("nav") || name.equals("address") || name.equals("caption")
                || name.equals("legend")) {
            block(0);
            return;
        }
        if (name.equals("td") || name.equals("th")) {
            // Table cells are separated by a space rather than a break.
            if (this.text.length() > 0 || !this.lastWasBreak)
                this.text.append(' ');
            return;
        }
        if (name.equals("hr")) {
            block(0);
            BaseMessage rule = new BaseMessage(null);
            rule.kind = BaseMessage.KIND_RULE;
            this.header.add(rule);
            this.lastWasBreak = true;
            return;
        }
        if (name.equals("a")) {
            flushText();
            String anchorName = attr(attrs, "name") != null ? attr(attrs, "name") : attr(attrs, "id");
            if (anchorName != null)
                addAnchor(anchorName);
            String href = attr(attrs, "href");
            // An a without href, or a self-closing one, only adds its anchor and opens no link.
            if (href != null && !selfClosing) {
                this.inLink = true;
                this.linkHref = link(href);
                this.linkForm = null;
            }
            return;
        }
        // Any other element with an id becomes a jump target; inputs and selects are excluded.
        if (attr(attrs, "id") != null && !name.equals("input") && !name.equals("select"))
            addAnchor(attr(attrs, "id"));
        if (name.equals("anchor")) {
            flushText();
            if (!selfClosing) {
                this.inLink = true;
                this.linkHref = null;
                // A WML anchor has no href of its own; its form is filled in by a nested go or
                // prev.
                this.linkForm = new Form(null, false, true);
            }
            return;
        }
        if (name.equals("go")) {
            Form go;
            // Target preference: the enclosing do, then the enclosing anchor's form, else a fresh
            // Form that nothing refers to. The target stays open for postfields unless the go is
            // self-closing.
            if (this.doForm != null)
                go = this.doForm;
            else if (this.inLink && this.linkForm != null)
                go = this.linkForm;
            else
                go = new Form(null, false, true);
            go.action = link(attr(attrs, "href"));
            go.post = "post".equalsIgnoreCase(attr(attrs, "method"));
            this.goForm = selfClosing ? null : go;
            return;
        }
        if (name.equals("prev")) {
            if (this.doForm != null)
                this.doForm.back = true;
            else if (this.inLink && this.linkForm != null)
                this.linkForm.back = true;
            return;
        }
        if (name.equals("postfield")) {
            if (this.goForm != null) {
                // Each postfield becomes a hidden item on the go target, with an empty string for
                // a missing value.
                BaseMessage field = new BaseMessage(this.goForm);
                field.kind = BaseMessage.KIND_HIDDEN;
                field.setAttr(BaseMessage.ATTR_TYPE, new Integer(BaseMessage.TYPE_POSTFIELD));
                field.setAttr(BaseMessage.ATTR_PARAM, attr(attrs, "name"));
                field.setAttr(BaseMessage.ATTR_VALUE, attr(attrs, "value") == null ? "" : attr(attrs, "value"));
                this.goForm.items.addElement(field);
            }
            return;
        }
        if (name.equals("do")) {
            flushText();
            // A do becomes a button bound to a new form, labelled by label, else type, else "OK".
            // A self-closing do clears doForm at once, so a later go does not attach to it.
            this.doForm = new Form(null, false, true);
            String label = attr(attrs, "label");
            if (label == null)
                label = attr(attrs, "type") == null ? "OK" : attr(attrs, "type");
            InputField button = new InputField(this.doForm, BaseMessage.KIND_BUTTON, null, label);
            this.header.add(button);
            this.lastWasBreak = false;
            if (selfClosing)
                this.doForm = null;
            return;
        }
        if (name.equals("img")) {
            flushText();
            // An image inside a link takes the link's form and href; width and height are stored
            // only when positive.
            BaseMessage image = new BaseMessage(this.inLink ? this.linkForm : null);
            image.kind = BaseMessage.KIND_IMAGE;
            image.setAttr(BaseMessage.ATTR_SRC, link(attr(attrs, "src")));
            image.setAttr(BaseMessage.ATTR_TEXT, attr(attrs, "alt"));
            if (this.inLink)
                image.setAttr(BaseMessage.ATTR_HREF, this.linkHref);
            if (intAttr(attrs, "width") > 0)
                image.setAttr(BaseMessage.ATTR_WIDTH, new Integer(intAttr(attrs, "width")));
            if (intAttr(attrs, "height") > 0)
                image.setAttr(BaseMessage.ATTR_HEIGHT, new Integer(intAttr(attrs, "height")));
            this.header.add(image);
            this.lastWasBreak = false;
            return;
        }
        if (name.equals("form")) {
            block(0);
            String action = attr(attrs, "action");
            // A missing or empty action submits back to base; the post flag is set only for method
            // "post".
            this.form = new Form(action == null || action.length() == 0 ? this.base : UrlUtils.resolve(this.base, action),
                    "post".equalsIgnoreCase(attr(attrs, "method")), false);
            return;
        }
        if (name.equals("input")) {
            addInput(attrs);
            return;
        }
        if (name.equals("button")) {
            flushText();
            String label = attr(attrs, "value");
            InputField button = new InputField(this.form, BaseMessage.KIND_BUTTON, attr(attrs, "name"), label == null ? "Submit" : label);
            if (!selfClosing) {
                // Without a value attribute, the label is the inner markup with tags stripped, if
                // that is not empty.
                int end = this.src.toLowerCase().indexOf("</button", this.pos);
                if (end >= 0 && label == null) {
                    String inner = stripTags(this.src.substring(this.pos, end)).trim();
                    if (inner.length() > 0)
                        button.value = inner;
                }
                skipTo("button");
            }
            addControl(button);
            return;
        }
        if (name.equals("textarea")) {
            flushText();
            // A textarea is a text input with cols, default 20, as its size and a 5000 cap; its
            // initial content is assigned directly rather than through setValue.
            InputField area = new InputField(this.form, BaseMessage.KIND_INPUT, attr(attrs, "name"), "");
            area.setAttr(BaseMessage.ATTR_SIZE, new Integer(intAttr(attrs, "cols") > 0 ? intAttr(attrs, "cols") : 20));
            area.maxLength = 5000;
            if (!selfClosing) {
                int end = this.src.toLowerCase().indexOf("</textarea", this.pos);
                if (end >= 0)
                    area.value = decodeEntities(this.src.substring(this.pos, end));
                skipTo("textarea");
            }
            addControl(area);
            return;
        }
        if (name.equals("select")) {
            flushText();
            closeOption();
            // Multiple is set when the attribute is present and not the literal "false".
            this.select = new Session(this.form, attr(attrs, "name"), attrs.containsKey("multiple")
                    && !"false".equals(attr(attrs, "multiple")));
            this.select.setAttr(BaseMessage.ATTR_TITLE, attr(attrs, "title"));
            this.select.setAttr(BaseMessage.ATTR_VALUE, attr(attrs, "value"));
            addControl(this.select);
            // A self-closing select does not stay open to collect options.
            if (selfClosing)
                this.select = null;
            return;
        }
        if (name.equals("optgroup")) {
            closeOption();
            if (this.select != null) {
                // An optgroup is added to the choices as a Record of type 1 holding its label.
                Record group = new Record(this.select);
                group.type = 1;
                group.text = attr(attrs, "label") == null ? "" : attr(attrs, "label");
                this.select.choices.addElement(group);
            }
            return;
        }
        if (name.equals("option")) {
            closeOption();
            if (this.select != null) {
                // Option text is collected from here and trimmed when closeOption adds the Choice.
                this.optionText = new StringBuffer();
                this.optionValue = attr(attrs, "value");
                this.optionSelected = attrs.containsKey("selected");
            }
            return;
        }
    }

    /** Blocks that leave a half-line gap above and below. */
    private static boolean isParagraph(String name) {
        // Any "h" followed by one digit counts as a heading, h1 through h9.
        return name.equals("p") || name.equals("table") || name.equals("ul") || name.equals("ol") || name.equals("dl")
                || name.equals("blockquote") || name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1));
    }

    private boolean hasCard(String id) {
        // Searches the whole source for id="x" or id='x' exactly as written, not only on card
        // tags.
        return this.src.indexOf("id=\"" + id + "\"") >= 0 || this.src.indexOf("id='" + id + "'") >= 0;
    }

    private void endTag(String name) {
        if (name.equals("card")) {
            flushText();
            this.skipCard = false;
            // After a shown card, skipCard stays on, so content after it is dropped.
            if (this.cardShown)
                this.skipCard = true;
            return;
        }
        if (this.skipCard)
            return;
        if (name.equals("a") || name.equals("anchor")) {
            flushText();
            this.inLink = false;
            this.linkHref = null;
            this.linkForm = null;
        } else if (name.equals("go")) {
            this.goForm = null;
        } else if (name.equals("do")) {
            this.doForm = null;
        } else if (name.equals("form")) {
            block(0);
            this.form = null;
        } else if (name.equals("option")) {
            closeOption();
        } else if (name.equals("select")) {
            closeOption();
            if (this.select != null) {
                this.select.finish();
                // After finish, the first Choice whose text equals the value attribute given on
                // the select tag is picked.
                String value = this.select.getAttr(BaseMessage.ATTR_VALUE);
                for (int i = 0; value != null && i < this.select.choices.size(); i++) {
                    Object o = this.select.choices.elementAt(i);
                    if (o instanceof Choice && value.equals(((Choice) o).text)) {
                        this.select.pick(i);
                        break;
                    }
                }
            }
            this.select = null;
        } else if (name.equals("pre")) {
            block(2);
            this.preformatted = false;
        } else if (isParagraph(name)) {
            block(2);
        } else if (name.equals("div") || name.equals("tr") || name.equals("li") || name.equals("center") || name.equals("dd")
                || name.equals("dt") || name.equals("fieldset")) {
            block(0);
        }
    }

    private void addInput(Hashtable attrs) {
        // A missing type means "text", and unknown types also become plain text inputs.
        String type = attr(attrs, "type");
        type = type == null ? "text" : type.toLowerCase();
        String name = attr(attrs, "name");
        String value = attr(attrs, "value");
        InputField field;
        // Hidden fields go into the form and into doc.fields but not into the header, so they are
        // not displayed.
        if (type.equals("hidden")) {
            field = new InputField(this.form, BaseMessage.KIND_HIDDEN, name, value);
            if (this.form != null)
                this.form.controls.addElement(field);
            if (name != null)
                this.doc.fields.put(name, field);
            return;
        }
        if (type.equals("password")) {
            field = new InputField(this.form, BaseMessage.KIND_PASSWORD, name, value == null ? "" : value);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            field = new InputField(this.form, type.equals("radio") ? BaseMessage.KIND_RADIO : BaseMessage.KIND_CHECKBOX, name, value);
            field.checked = attrs.containsKey("checked");
        } else if (type.equals("submit") || type.equals("image") || type.equals("button") || type.equals("reset")) {
            if (value == null)
                value = type.equals("reset") ? "Reset" : type.equals("image") && attr(attrs, "alt") != null ? attr(attrs, "alt") : "Submit";
            field = new InputField(this.form, BaseMessage.KIND_BUTTON, name, value);
            // Button and reset inputs get ATTR_TYPE 1; submit and image do not.
            if (!type.equals("submit") && !type.equals("image"))
                field.setAttr(BaseMessage.ATTR_TYPE, new Integer(1));
        } else {
            field = new InputField(this.form, BaseMessage.KIND_INPUT, name, value == null ? "" : value);
        }
        if (intAttr(attrs, "maxlength") > 0)
            field.maxLength = intAttr(attrs, "maxlength");
        if (intAttr(attrs, "size") > 0)
            field.setAttr(BaseMessage.ATTR_SIZE, new Integer(intAttr(attrs, "size")));
        // A title attribute is preferred to a placeholder.
        String label = attr(attrs, "title") != null ? attr(attrs, "title") : attr(attrs, "placeholder");
        field.setAttr(BaseMessage.ATTR_TITLE, label);
        if (attrs.containsKey("autofocus"))
            field.setAttr(BaseMessage.ATTR_DEFAULT, new Integer(1));
        addControl(field);
    }

    /**
     * The control must be an InputField or a Session, or the name cast fails. Named controls other
     * than buttons go into doc.fields, where a later control of the same name replaces an earlier
     * one.
     */
    private void addControl(BaseMessage control) {
        flushText();
        this.header.add(control);
        this.lastWasBreak = false;
        if (this.form != null)
            this.form.controls.addElement(control);
        String name = control instanceof InputField ? ((InputField) control).name : ((Session) control).name;
        if (name != null && !(control instanceof InputField && ((InputField) control).kind == BaseMessage.KIND_BUTTON))
            this.doc.fields.put(name, control);
    }

    private void closeOption() {
        // Only an option opened inside a select is added; the buffer is cleared either way.
        if (this.optionText != null && this.select != null) {
            String label = this.optionText.toString().trim();
            this.select.addChoice(new Choice(this.optionValue, label, this.optionSelected));
        }
        this.optionText = null;
    }

    private void addAnchor(String name) {
        BaseMessage anchor = new BaseMessage(null);
        anchor.kind = BaseMessage.KIND_ANCHOR;
        anchor.setAttr(BaseMessage.ATTR_NAME, name);
        this.header.add(anchor);
    }

    private void addText(String raw) {
        addRawText(decodeEntities(raw));
    }

    /**
     * Routes text: dropped in a skipped card, collected in an open option, dropped elsewhere in a
     * select. In pre, newlines become line breaks and tabs and returns become spaces; otherwise
     * each whitespace run collapses to one space and a non-breaking space becomes a plain space.
     */
    private void addRawText(String s) {
        if (this.skipCard)
            return;
        if (this.optionText != null) {
            this.optionText.append(s);
            return;
        }
        if (this.select != null)
            return;
        if (this.preformatted) {
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == '\n') {
                    this.text.append(s.substring(start, i).replace('\t', ' ').replace('\r', ' '));
                    if (i < s.length())
                        lineBreak();
                    start = i + 1;
                }
            }
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch <= ' ') {
                int last = this.text.length() - 1;
                // With the buffer empty, a space is added only when the last element is not a
                // break and does not already end in a space. In "foo <a href=x> bar", "foo " is
                // flushed first, so the space before "bar" is dropped.
                boolean spaceBefore = last >= 0 ? this.text.charAt(last) == ' ' : this.lastWasBreak || endsWithSpace();
                if (!spaceBefore)
                    this.text.append(' ');
            } else {
                this.text.append(ch == '\u00a0' ? ' ' : ch);
            }
        }
    }

    private boolean endsWithSpace() {
        // An empty header counts as ending in a space, so leading whitespace is dropped.
        if (this.header.count() == 0)
            return true;
        BaseMessage last = (BaseMessage) this.header.get(this.header.count() - 1);
        String t = last.getAttr(BaseMessage.ATTR_TEXT);
        return (last.kind == BaseMessage.KIND_TEXT || last.kind == BaseMessage.KIND_LINK) && t != null && t.endsWith(" ");
    }

    private void flushText() {
        if (this.text.length() == 0)
            return;
        String s = this.text.toString();
        this.text.setLength(0);
        boolean blank = s.trim().length() == 0;
        // Whitespace-only text right after a break is discarded.
        if (blank && this.lastWasBreak)
            return;
        // Only non-blank text inside a link with an href or a link form becomes a link; blank text
        // there stays plain text.
        boolean isLink = !blank && this.inLink && (this.linkHref != null || this.linkForm != null);
        BaseMessage run = new BaseMessage(isLink ? this.linkForm : null);
        run.kind = isLink ? BaseMessage.KIND_LINK : BaseMessage.KIND_TEXT;
        run.setAttr(BaseMessage.ATTR_TEXT, s);
        if (isLink)
            run.setAttr(BaseMessage.ATTR_HREF, this.linkHref);
        this.header.add(run);
        this.lastWasBreak = false;
    }

    /**
     * Gap 0 is a plain line break, 2 a paragraph gap. A block break just before is merged by
     * raising its gap, never lowering it, but a br break of type 1 is not merged. "x<p>" adds one
     * break of type 2, while "<p>" at the very start adds nothing.
     */
    private void block(int gap) {
        flushText();
        int count = this.header.count();
        BaseMessage last = count == 0 ? null : (BaseMessage) this.header.get(count - 1);
        if (last != null && last.kind == BaseMessage.KIND_BREAK && last.getIntAttr(BaseMessage.ATTR_TYPE) != 1) {
            if (gap > last.getIntAttr(BaseMessage.ATTR_TYPE))
                last.setAttr(BaseMessage.ATTR_TYPE, new Integer(gap));
        } else if (!this.lastWasBreak || gap > 0 && count > 0) {
            BaseMessage br = new BaseMessage(null);
            br.kind = BaseMessage.KIND_BREAK;
            br.setAttr(BaseMessage.ATTR_TYPE, new Integer(gap));
            this.header.add(br);
        }
        this.lastWasBreak = true;
    }

    /**
     * Always adds a break, so consecutive br tags stack.
     */
    private void lineBreak() {
        flushText();
        BaseMessage br = new BaseMessage(null);
        br.kind = BaseMessage.KIND_BREAK;
        br.setAttr(BaseMessage.ATTR_TYPE, new Integer(1));
        this.header.add(br);
        this.lastWasBreak = true;
    }

    private static String stripTags(String s) {
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<')
                inTag = true;
            else if (ch == '>')
                inTag = false;
            else if (!inTag)
                sb.append(ch);
        }
        // Entities are decoded only after tags are removed, so an encoded '<' stays as text.
        return decodeEntities(sb.toString());
    }

    /**
     * A ';' must come within 10 characters of '&'. Decimal, hex and the named entities below are
     * decoded, so "&#x41;" gives 'A'. Unknown names, bad numbers, negative values and code points
     * above 0xFFFF keep the '&' literally, as in "&foo;".
     */
    private static String decodeEntities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        sb.append(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '&') {
                sb.append(ch);
                continue;
            }
            int semi = s.indexOf(';', i);
            if (semi < 0 || semi - i > 10) {
                sb.append(ch);
                continue;
            }
            String name = s.substring(i + 1, semi);
            int code = -1;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                try {
                    code = Integer.parseInt(name.substring(2), 16);
                } catch (NumberFormatException e) {
                }
            } else if (name.startsWith("#")) {
                try {
                    code = Integer.parseInt(name.substring(1));
                } catch (NumberFormatException e) {
                }
            } else {
                code = entity(name);
            }
            if (code < 0 || code > 0xffff) {
                sb.append(ch);
                continue;
            }
            sb.append((char) code);
            i = semi;
        }
        return sb.toString();
    }

    /**
     * Parallel to ENTITY_CHARS; the same index gives a name and its character.
     */
    private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "shy",
            "laquo", "raquo", "middot", "hellip", "ndash", "mdash", "lsquo", "rsquo", "ldquo", "rdquo", "bull", "euro",
            "trade", "deg", "times" };
    private static final char[] ENTITY_CHARS = { '&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u00ad',
            '\u00ab', '\u00bb', '\u00b7', '\u2026', '\u2013', '\u2014', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022',
            '\u20ac', '\u2122', '\u00b0', '\u00d7' };

    private static int entity(String name) {
        for (int i = 0; i < ENTITY_NAMES.length; i++)
            if (ENTITY_NAMES[i].equals(name))
                return ENTITY_CHARS[i];
        return -1;
    }
}
