/*
 * Holds one decoded response and fills itself from a DataReader in read, one field per numeric
 * tag. Lists and maps are decoded by giving the reader a fresh container with one sample element
 * and keeping the container it returns, so each such field is replaced on every read. Some tags
 * are read only to move past them, and their values are dropped. After the property map is read, a
 * nonzero flags value merges in entries stored in Preferences for the current language. getName
 * returns a fixed type name string.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LiteResponse extends DataStruct {
    public byte[] cookie = new byte[0];
    public byte[] sessionId = new byte[0];
    public int statusCode;
    public Vector urlList = null;
    public Vector headerList = null;
    public byte[] bodyData = new byte[0];
    public byte[] extraData = new byte[0];
    public  byte[] signature;
    public Vector chunkList;
    public int pageCount;
    public String title;
    public String url;
    public String subTitle;
    public  byte[] payload;
    public Hashtable propertyMap;
    public int flags;
    public Hashtable stringMap;
    public int totalCount;
    public Hashtable settingsMap;
    public int maxWidth;
    public int maxHeight;
    public int quality;
    private Vector entryList;
    public Vector nameList;
    public Vector valueList;
    private Vector keyList;
    private Vector tagList;
    private Vector idList;
    public int level;
    public Vector menuList;
    public int rank;
    public byte[] thumbnail;
    public int offset;
    public int limit;
    public byte mode;
    public String nextPageKey;
    public String hint;
    public byte orientation;
    public Vector iconList;
    public Vector labelList;
    public int sequence;
    public int errorCode;
    public Vector historyList;
    public Vector bookmarkList;
    public Vector imageList;
    
    /**
     * Starts signature and thumbnail as empty arrays and the chunk and menu lists as null until
     * read replaces them.
     */
    public LiteResponse() {
        this.signature = new byte[0];
        this.chunkList = null;
        this.menuList = null;
        this.thumbnail = new byte[0];
    }

    public final void read(DataReader reader) throws IOException {
        // From here the calls run in ascending tag order; the values of tags 0, 53, 80, 82 and 114
        // are read and discarded.
        reader.readNumber(0, false);
        this.cookie = ( byte[]) reader.readObject((byte) 0, 31, false);
        this.sessionId = ( byte[]) reader.readObject((byte) 0, 32, false);
        this.statusCode = (int) reader.readNumber(33, false);
        this.urlList = new Vector();
        // The single empty string is only a sample element; the vector the reader returns replaces
        // this one.
        this.urlList.addElement("");
        this.urlList = ( Vector) reader.readVector(this.urlList, 34, false);
        this.headerList = new Vector();
        this.headerList.addElement("");
        this.headerList = ( Vector) reader.readVector(this.headerList, 35,
                false);
        this.bodyData = ( byte[]) reader.readObject((byte) 0, 36, false);
        this.extraData = ( byte[]) reader.readObject((byte) 0, 37, false);
        this.signature = ( byte[]) reader.readObject((byte) 0, 38, false);
        this.pageCount = (int) reader.readNumber(50, false);
        this.title = reader.readString(51, false);
        this.url = reader.readString(52, false);
        reader.readString(53, false);
        reader.readNumber(80, false);
        this.subTitle = reader.readString(81, false);
        reader.readString(82, false);
        this.payload = ( byte[]) reader.readObject((byte) 0, 83, false);
        this.entryList = new Vector();
        this.entryList.addElement("");
        this.entryList = ( Vector) reader.readVector(this.entryList, 86, false);
        this.nameList = new Vector();
        this.nameList.addElement("");
        this.nameList = ( Vector) reader.readVector(this.nameList, 87, false);
        this.valueList = new Vector();
        this.valueList.addElement("");
        this.valueList = ( Vector) reader.readVector(this.valueList, 88, false);
        this.keyList = new Vector();
        this.keyList.addElement("");
        this.keyList = ( Vector) reader.readVector(this.keyList, 89, false);
        this.tagList = new Vector();
        this.tagList.addElement("");
        this.tagList = ( Vector) reader.readVector(this.tagList, 90, false);
        this.idList = new Vector();
        // Unlike the other lists, this one is seeded with an Integer, so its sample element is
        // numeric.
        this.idList.addElement(new Integer(0));
        this.idList = ( Vector) reader.readVector(this.idList, 91, false);
        this.level = (int) reader.readNumber(92, false);
        this.menuList = new Vector();
        this.menuList.addElement("");
        this.menuList = ( Vector) reader.readVector(this.menuList, 93, false);
        this.rank = (int) reader.readNumber(94, false);
        this.thumbnail = ( byte[]) reader.readObject((byte) 0, 95, false);
        this.offset = (int) reader.readNumber(96, false);
        this.limit = (int) reader.readNumber(97, false);
        // Narrowed to a byte, so only the low 8 bits of the decoded number are kept.
        this.mode = (byte) (int) reader.readNumber(98, false);
        this.nextPageKey = reader.readString(99, false);
        this.hint = reader.readString(100, false);
        this.orientation = (byte) (int) reader.readNumber(101, false);
        this.settingsMap = new Hashtable();
        Vector emptyEntry;
        (emptyEntry = new Vector(1)).addElement("");
        this.settingsMap.put(new Integer(0), emptyEntry);
        this.settingsMap = reader.readHashtable(this.settingsMap, 102, false);
        this.maxWidth = (int) reader.readNumber(103, false);
        this.maxHeight = (int) reader.readNumber(104, false);
        this.quality = (int) reader.readNumber(105, false);
        this.chunkList = new Vector();
        byte[] emptyChunk = new byte[0];
        this.chunkList.addElement(emptyChunk);
        // Seeded with an empty byte array, so this list's elements are byte arrays, like the image
        // list below.
        this.chunkList = ( Vector) reader.readVector(this.chunkList, 110, false);
        this.iconList = new Vector();
        this.iconList.addElement("");
        this.iconList = ( Vector) reader.readVector(this.iconList, 111, false);
        this.labelList = new Vector();
        this.labelList.addElement("");
        this.labelList = ( Vector) reader.readVector(this.labelList, 112, false);
        this.sequence = (int) reader.readNumber(113, false);
        reader.readNumber(114, false);
        this.propertyMap = new Hashtable();
        byte[] emptyValue = new byte[0];
        this.propertyMap.put(new Integer(0), emptyValue);
        this.propertyMap = reader.readHashtable(this.propertyMap, 115, false);
        this.flags = (int) reader.readNumber(116, false);
        byte[] recordData = null;
        Hashtable defaults;
        // Zero flags skip the merge entirely, leaving propertyMap exactly as the stream sent it.
        if (this.flags != 0) {
            // merge the stored entries for the current language into propertyMap
            if (Strings.language == 1) {
                // Only languages 1 and 11 have a stored record; for any other language recordData
                // stays null and nothing is merged.
                recordData = Preferences.getInstance()
                        .getBytes(65566);
            } else if (Strings.language == 11) {
                recordData = Preferences.getInstance()
                        .getBytes(65567);
            }

            if (recordData != null) {
                // defaults only seeds the decoder with an Integer key and a byte-array value; the
                // merged entries come from the map it returns.
                defaults = new Hashtable();
                DataReader recordReader = new DataReader(recordData, 0);
                // recordData is reused as the empty sample value once the reader has been built
                // over the stored bytes.
                recordData = new byte[0];
                defaults.put(new Integer(0), recordData);
                Hashtable loaded;
                Enumeration keys = (loaded = recordReader.readHashtable(defaults, 0,
                        false)).keys();

                while (keys.hasMoreElements()) {
                    Integer key = ( Integer) keys.nextElement();
                    // Stream values win, because a stored entry is copied only when its key is
                    // missing. With stream keys {3} and stored keys {3, 5}, key 5 is added and key
                    // 3 keeps the stream value.
                    if (!this.propertyMap.containsKey(key)) {
                        this.propertyMap.put(key, loaded.get(key));
                    }
                }
            }
        }

        this.stringMap = new Hashtable();
        emptyValue = new byte[0];
        // This map is keyed by strings, so the sample key is an empty String rather than an
        // Integer.
        this.stringMap.put(new String(""), emptyValue);
        this.stringMap = reader.readHashtable(this.stringMap, 117, false);
        this.totalCount = (int) reader.readNumber(118, false);
        this.errorCode = (int) reader.readNumber(119, false);
        this.historyList = new Vector();
        this.historyList.addElement("");
        this.historyList = ( Vector) reader.readVector(this.historyList, 130,
                false);
        this.bookmarkList = new Vector();
        this.bookmarkList.addElement("");
        this.bookmarkList = ( Vector) reader.readVector(this.bookmarkList,
                131, false);
        this.imageList = new Vector();
        // The sample here is a one-byte array, so this list's elements are byte arrays.
        this.imageList.addElement(new byte[1]);
        this.imageList = ( Vector) reader.readVector(this.imageList, 132,
                false);
    }

    /**
     * Fixed type name of this structure, independent of its contents.
     */
    public final String getName() {
        return "MTT.LiteRsp";
    }
}
