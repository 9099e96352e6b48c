/*
 * Base for the app's screens. It reads a screen's header and its command buttons from a byte
 * stream, keeps each loaded screen in a static registry by name, and shows the screen's
 * displayable while adding or removing edit-mode commands. It also resolves icons through a shared
 * image cache, a bundled icon sheet cut into square tiles, and downloaded icon bytes kept in a
 * record store. When a submit button fires, launch stores the button, alert, template context and
 * return page in fields and starts a thread. That thread's run method builds the target URL and
 * payload and hands them to a PaymentForm over a plain, SMS, HTTP or encrypted sender. readScreen
 * puts into registry, and loadFrom may put into imageCache, without null checks, so both tables
 * must exist before screens are read.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ByteEncoder;
import unnamed.ByteStream;
import unnamed.BytesParam;
import unnamed.Credentials;
import unnamed.CryptoPacket;
import unnamed.DataWriter;
import unnamed.MessageElement;
import unnamed.FormException;
import unnamed.FormSender;
import unnamed.HttpFormSender;
import unnamed.Packet;
import unnamed.ParamPacket;
import unnamed.PinChangePacket;
import unnamed.PlainRequest;
import unnamed.SmsFormSender;
import unnamed.StringParam;

/**
 * Subclasses supply buildDisplayable and onVisibility; the Runnable side is only entered through
 * launch, which starts a thread on this object.
 */
public abstract class BaseScreen implements Page, Runnable, CommandListener {

    /**
     * Used both as a resource path and as an imageCache key; loadImage also excludes this key from
     * its downloaded-icon fallback.
     */
    private static String iconsPath = "/icons.png";

    public Page parent;
    public Page backScreen;
    /**
     * Tracks whether the edit-only commands (ids 2 and 3) are currently on the displayable, so
     * updateCommands only adds or removes them when edit mode has changed.
     */
    private boolean commandsShown = false;

    /**
     * Screen type as read by readScreen: 1 or 3 for forms, 2 for lists, 5 for history, 7 for
     * menus.
     */
    short formType = 0;

    public String title;
    public String caption;

    /**
     * Key into imageCache or a resource name; null when the stream carried no usable icon.
     */
    public String iconKey;
    public String nullIconName= "_iconNull";

    public String text;
    public String listName;

    /**
     * For a wire name such as "pay[2]", loadFrom sets name to "pay" and paramSuffix to "[2]";
     * without a '[' both hold the whole name.
     */
    public String paramSuffix;
    public String name;

	public String helpText;

	/**
	 * Set by addCommandsTo to the last button with id 4, 10, 11 or 13.
	 */
	TextElement submitButton = null;
	String lastError = null;
	boolean flagged = false;
	AlertHolder pending = null;
    /**
     * MenuItems in stream order; plain commands may be instances shared with other screens through
     * MenuItem.registry.
     */
    Vector buttons = new Vector();

    /**
     * Screens by name; readScreen overwrites an earlier screen that has the same name.
     */
    public static Hashtable registry;
    /**
     * Cleared by the first loadFrom, so only the first loaded screen can have its listName
     * replaced from settings.
     */
    public static boolean firstLoad = true;
    private static String mainListNameKey = "_mainListName";
    /**
     * Maps keys to decoded Images; embedded images get keys "#0", "#1" and so on from
     * imageCounter, and loadIcons resets the counter to 0.
     */
    static Hashtable imageCache;
    static int imageCounter = 0;
    /**
     * Maps icon keys to raw image bytes; these are written to and read from the "WEBICONS" record
     * store.
     */
    public static Hashtable webIcons = new Hashtable();
    private static boolean iconsLoaded;
    public static DownloadQueue iconQueue;
    /**
     * Read from the "OTA_icon" setting once, when iconQueue is first created in loadFrom.
     */
    private static boolean otaIcons = false;
    /**
     * Static, so it is shared by all screens; run sets it each time from whether the screen name
     * starts with "00_".
     */
    public static boolean cryptoMode;

    public abstract Displayable buildDisplayable();

    public Displayable getOwnDisplayable() {
        return buildDisplayable();
    }

    /**
     * Scans from the end for the last '.', but stops before index 0, so a dot at index 0 does not
     * count. For example, "a.b.c" gives "a.b", ".x" stays ".x", and "abc" or "" come back
     * unchanged.
     */
    public static String beforeLastDot(String name) {

        int e = 0;
        int i;
        {
            i = name.length() - 1;
        }
        while (i > 0) {
            char c;
            {
                c = name.charAt(i);
            }
            if (c == '.') {
                e = i;
                break;
            }
            i--;
        }

        String ret;
        if (e > 0) {
            ret = name.substring(0, e);
        } else {
            ret = name;
        }
        return ret;
    }

	/**
	 * Cuts at the first '.', so "a.b.c" gives "a"; a name with no dot, or with its first dot at
	 * index 0, is returned whole.
	 */
	public static String beforeFirstDot(String name) {

        int i = name.indexOf(".");
        String ret;
        if (i > 0) {
            ret = name.substring(0, i);
        } else {
            ret = name;
        }
        return ret;
    }

	// resolves "{switch;value;key=result;...;default=result}" to the result of the matching key
	private static String resolveSwitch(TemplateEngine t, String src, boolean enableFunctions) {
        // Returned when src is not a switch block, or when no key matches and no default entry is
        // present.
        String def = "-1";

        if (src.startsWith("{switch;")) {
            String cutted = src;

            // Strips the outer braces and splits on ';', so "{switch;{x};1=A;default=B}" becomes
            // ["switch","{x}","1=A","default=B"]. Element 1 is expanded and compared against the
            // text before '=' in each later element.
            String[] ssrc = MBank.split(cutted.substring(1,cutted.length()-1),";");
            String cmp = t.expandTemplate(ssrc[1], false);
            for (int i=2;i<ssrc.length;i++) {
                String[] comm = MBank.split(ssrc[i], "=");
                // The first matching key returns at once, expanded without functions. A default
                // entry is only remembered, using the caller's flag, and a later default replaces
                // an earlier one.
                if (comm[0].equals(cmp)) {
                    return t.expandTemplate(comm[1], false);
                }
                if ("default".equals(comm[0])) def = t.expandTemplate(comm[1], enableFunctions);
            }
            return def;
        } else {
            return def;
        }
    }

    /**
     * Drops the parent link and unregisters by name; registry must already exist.
     */
    public void release() {
        parent = null;
        registry.remove(name);
    }

    /**
     * The parent field is still null at this point, so the test always passes and parentScreen is
     * stored.
     */
    BaseScreen(Page parentScreen) {
        if (parent != this)
            parent = parentScreen;
    }

    /**
     * Reads the header fields in a fixed order that must match the writer: title, icon field (a
     * varint length then bytes), text, listName, name, helpText.
     */
    void loadFrom(ByteStream s) {

        title = s.readString();
        // A title such as "parameter:x" is replaced by the setting stored under that full string,
        // falling back to the title itself.
        if (title.startsWith("parameter:")) {
            title = MBank.settings.get(title, title);
        }

        Object icon = null;
        try {
            // An icon field whose first byte is not 0x81 is decoded as a string key; otherwise the
            // bytes after the 0x81 marker are kept as raw image data. An empty field or any read
            // error ends in the empty catch with icon still null.
            byte[] buf = s.readBytes(s.readVarInt());
            if (buf.length > 0 && buf[0] != (byte) 0x81) {
                icon = ByteStream.decodeString(buf);
            } else {
                byte[] nicon = new byte[buf.length - 1];
                for (int i = 0; i < nicon.length; i++)
                    nicon[i] = buf[i + 1];
                icon = nicon;
            }
        } catch (Exception e) {
        }
        iconKey = null;
        if (icon instanceof byte[]) {
            // After the marker, the first remaining byte picks the image type and the rest is the
            // image. For bytes 0x81, 0x01, <png>, type 1 decodes the png; on the first such image
            // it is cached under "#0" and becomes iconKey.
            byte[] imageData = (byte[]) icon;
            if (imageData.length != 0) {
                byte[] data = new byte[imageData.length - 1];
                for (int i = 0; i < data.length; i++)
                    data[i] = imageData[i + 1];

                // the first byte tells the image type, the rest is the image
                byte type = imageData[0];
                // Only type 1 produces an image; any other type, or a decode IOException, leaves
                // iconKey null.
                try {
                    switch (type) {
                        case 1:
                            Image img = Image.createImage(new ByteArrayInputStream(data));
                            String key = new StringBuffer("#").append(imageCounter++).toString();
                            imageCache.put(key, img);
                            iconKey = key;
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                }
            }
        } else if (icon instanceof String) {
            iconKey = (String) icon;
        }


        // Lazy one-time setup: the "OTA_icon" setting is read and written back as "true" or
        // "false", so it exists in settings afterwards.
        if (iconQueue == null) {
            otaIcons = MBank.settings.get("OTA_icon", "false").equals("true");
            MBank.settings.put("OTA_icon", otaIcons+"");

            if (iconQueue == null) iconQueue = new DownloadQueue();
        }

        // With OTA icons on, a non-svg key that loadImage cannot resolve is queued for download;
        // an svg key other than "null" is only logged.
        if (otaIcons) {
            try {
                if (iconKey != null && iconKey.indexOf(".svg")==-1) {
                    if (loadImage(iconKey) == null) {
                        iconQueue.enqueue(iconKey);
                    }

                } else if (iconKey != null && !"null".equals(iconKey)) {
                    // the log text is still built, but Log.print takes no arguments
                    ("Cant load icon "+iconKey).toString();
                    Log.print();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        text = s.readString();

        listName = s.readString();
        // On the first load only, a non-empty "_mainListName" setting replaces the listName read
        // from the stream.
        if (firstLoad) {
            String ml = MBank.settings.get(mainListNameKey, "");
            if (!ml.equals("")) {
                listName = MBank.settings.get(mainListNameKey, listName);
            }
            firstLoad = false;
        }

        name = s.readString();
        paramSuffix = name;
        // Splits off the bracketed part, so "acc[1]" leaves name "acc" and paramSuffix "[1]".
        if (name.indexOf('[') >= 0) {
            name = name.substring(0, name.indexOf('['));
            paramSuffix = paramSuffix.substring(name.length());
        }

		helpText = s.readString();


    }

    /**
     * Reads a varint count, then for each button a varint id and id-specific strings. Ids 0, 1, 3,
     * 5 and 7 carry a title; 2 carries a title and hint; 4 and 13 carry title, style, prefix and
     * suffix; 6 carries title and prefix. Id 10 carries title, prefix, a count of style strings,
     * and suffix; 11 is the same with a template after the prefix. Any other id throws
     * FormException, leaving the buttons read so far already added.
     */
    final void readCommands(ByteStream s) throws FormException {
        int n = s.readVarInt();
        int priority = 0;

        for (int j = 0; j < n; j++) {
            MenuItem item = null;

            short id = (short) s.readVarInt();

            switch (id) {
                case 0:
                case 1:
                case 3:
                case 5:
                case 7:
                    item = new MenuItem();
                    ((MenuItem) item).title = s.readString();
                    break;
                case 2:
                    item = new MenuItem();
                    ((MenuItem) item).title = s.readString();
                    item.hint = s.readString();
                    break;
                case 4:
                case 13:
                    item = new TextElement();
                    ((TextElement) item).title = s.readString();
                    ((TextElement) item).style.append(s.readString());
                    ((TextElement) item).prefix = s.readString();
                    ((TextElement) item).suffix = s.readString();
                    break;
                case 6:
                    item = new TextElement();
                    ((TextElement) item).title = s.readString();
                    ((TextElement) item).prefix = s.readString();
                    break;

                case 10: {
                    StringArray params = new StringArray();
                    item = new TextElement(params);
                    ((TextElement) item).title = s.readString();
                    ((TextElement) item).prefix = s.readString();
                    int numtp = s.readVarInt();
                    params.allocate(numtp);
                    for (int i = 0; i < numtp; i++) {
                        ((TextElement) item).style.append(s.readString());
                    }
                    ((TextElement) item).suffix = s.readString();
                    break;
                }
                case 11: {
                    StringArray params = new StringArray();
                    item = new TextElement(params);
                    ((TextElement) item).title = s.readString();
                    ((TextElement) item).prefix = s.readString();

                    ((TextElement) item).template = s.readString();
                    int numtp = s.readVarInt();
                    params.allocate(numtp);
                    for (int i = 0; i < numtp; i++) {
                        ((TextElement) item).style.append(s.readString());
                    }
                    ((TextElement) item).suffix = s.readString();
                    break;
                }
                default:
                    MBank.errorMessage = "UnknownButton: " + id;
                    throw new FormException(MBank.errorMessage);
            }

            // A title such as "*Pay" becomes "Pay" with kind 1; a title of just "*" is left as it
            // is.
            if (item.title != null && item.title.length() > 1 && item.title.charAt(0) == '*') {
                item.title = item.title.substring(1);
                item.kind = 1;
            }
            item.id = id;

            MenuItem created = item;

            // equal plain commands are shared through the registry
            String key = null;
            if (item.id == 1 || item.id == 0
             || item.id == 3 || item.id == 5
             || item.id == 7) {
                // The key combines title and id, for example "Back:0"; the registry is keyed by
                // this string's hashCode boxed as an Integer.
                key = item.title + ':' + item.id;
            }
            if (key != null) {
                int code = key.hashCode();
                Integer hash = new Integer(code);
                if (!MenuItem.registry.containsKey(hash)) {
                    MenuItem.registry.put(hash, item);
                } else {
                    item = (MenuItem) MenuItem.registry.get(hash);
                }
            }

            // A reused item is added as it stands; only a newly created item gets a Command below.
            buttons.addElement(item);

            // A shared item already has its Command from the screen that created it, so only new
            // items use up a priority number.
            if (item == created) {
                int type;
                // Id 0 maps to BACK, ids 1 and 4 to 13 map to OK, and the rest (2 and 3) map to
                // ITEM.
                switch (item.id) {
                    case 0:
                        type = Command.BACK;
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        type = Command.OK;
                        break;
                    default:
                        type = Command.ITEM;
                }

                item.command = new Command(item.title, type, priority++);
                // The title is cleared once the Command holds the label; the registry key was
                // built from it earlier in the same pass.
                item.title = null;
            }
        }
    }

    /**
     * Adds every command except the edit-only ids 2 and 3, and remembers the submit-type button as
     * submitButton.
     */
    public final void addCommandsTo(Displayable d) {
        for (int j = 0; j < buttons.size(); ++j) {
            MenuItem item = (MenuItem) buttons.elementAt(j);
            if (item.id != 3 && item.id != 2) {
                d.addCommand(item.command);
			}

            if (item.id == 4 ||
             item.id == 13 ||
             item.id == 10 ||
             item.id == 11) {
                submitButton = (TextElement) item;
            }
        }

        d.setCommandListener(this);
        // d has no id 2/3 commands yet, so updateCommands must add them in edit mode
        commandsShown = false;

    }

    /**
     * Default handler does nothing; subclasses override it.
     */
    public void commandAction(Command c, Displayable d) {
    }

    /**
     * A screen is never made its own parent; the back screen is always replaced, and the screen is
     * then shown.
     */
    public void setParents(Page newParent, Page newBackScreen) {
        if (newParent != this) {
            parent = newParent;
        }

        this.backScreen = newBackScreen;
        show();
    }

    public void show() {
        goBack();
    }

    /**
     * Syncs the edit-mode commands before the displayable is made current.
     */
    public void goBack() {
        updateCommands();
        showScreen();
    }

    // commands 2 and 3 are only shown in edit mode
    public void updateCommands() {
        // Nothing to do when the shown state already matches edit mode. For example, with editMode
        // true and commandsShown false, the loop adds the id 2 and 3 commands and then records
        // true.
        if (MBank.settings.editMode == commandsShown) return;
        Displayable d = this.getOwnDisplayable();
        // Without a displayable, commandsShown is left unchanged, so a later call tries again.
        if (d == null) return;
        for (int j = 0; j < buttons.size(); ++j) {

            MenuItem item = (MenuItem) buttons.elementAt(j);

            if (item.id == 3 || item.id == 2) {
                if (!MBank.settings.editMode) {
                    d.removeCommand(item.command);
                } else {
                    d.addCommand(item.command);
                }

            }
        }
        commandsShown = MBank.settings.editMode;
    }

    /**
     * Syncs commands first so the screen shown behind the alert has the right menu.
     */
    public void showAlert(Alert a) {
        updateCommands();
        MBank.showAlert(a, buildDisplayable());
    }

    /**
     * Besides displaying it, records this screen as MBank.currentScreen.
     */
    public final void showScreen() {
        Displayable d = buildDisplayable();
        MBank.setCurrent(d);
        MBank.currentScreen = this;
    }

    public final String getText() {
        return text;
    }

    /**
     * Returns null both before the registry exists and when the key is absent.
     */
    public static BaseScreen findByKey(String key) {
        if (registry == null) return null;
        if (registry.containsKey(key)) return (BaseScreen) registry.get(key);
        return null;
    }

    /**
     * A leading varint selects the subclass: 1 and 3 give FormScreen, 2 ListScreen, 5
     * HistoryScreen and 7 MenuScreen. Types 2 and 7 read an extra varint whose bit 0 sets flagged
     * before the header. Type 6 returns null without reading more or registering. For any other
     * type, the next string is appended to the error text as the name and FormException is thrown.
     */
    public static BaseScreen readScreen(ByteStream s, Page parent) throws FormException {

        BaseScreen screen = null;

        int type = s.readVarInt();

        switch (type) {
            case 1:
            case 3:
                screen = new FormScreen(parent);
                screen.formType = (short) type;
                screen.loadFrom(s);
                break;
            case 2:
                screen = new ListScreen(parent);
                screen.formType = (short) type;
                ((ListScreen) screen).flagged = ((s.readVarInt() & 1) != 0);
                screen.loadFrom(s);
                break;
            case 5:
                screen = new HistoryScreen(parent);
                screen.formType = (short) type;
                screen.loadFrom(s);
                break;
            case 6:
                return null;
            case 7:
                screen = new MenuScreen(parent);
                screen.formType = (short) type;
                ((MenuScreen) screen).flagged = ((s.readVarInt() & 1) != 0);
                screen.loadFrom(s);
                break;
            default:
                System.out.println(">> " + type);
                MBank.errorMessage = "UnknownForm: " + type;
                if (type == 7) s.readVarInt();
                MBank.errorMessage = MBank.errorMessage + " Name: " + s.readString();
                throw new FormException(MBank.errorMessage);
        }
        screen.formType = (short) type;
        // Registers by name, replacing any earlier screen with the same name.
        registry.put(screen.name, screen);
        return screen;
    }

    /**
     * Cuts the icon sheet into square tiles keyed "0", "1" and so on. The tile side is width/20
     * when the width is a multiple of 20, else the height. A 400x40 sheet gives side 20 and
     * 400/20*40/20 = 40 tiles; a 90x18 sheet gives side 18 and 5 tiles. The sheet is then dropped
     * from the cache while its tiles stay.
     */
    static void loadIcons() {
        imageCounter = 0;
        Image icons = null;
        try {
            icons = getIcon(iconsPath);
            if (icons == null) return;
            int height = icons.getHeight();
            if (height == 0) return;
            int width = icons.getWidth();
            int delta = width / 20;
            if (width % 20 != 0) {
                delta = height;
            }
            for (int i = 0; i < width / delta * height / delta; i++) {
                getIcon(i + "");
            }
            imageCache.remove(iconsPath);

        } catch (IOException e) {
            ("OK, Cant load " + iconsPath).toString();
            Log.print();
        }

        // Saved downloaded icons are loaded after the sheet; failures are only logged, and
        // iconsLoaded is set either way, which lets loadImage use its OTA fallback.
        try {
            loadIconCache();
        } catch (RecordStoreException ex) {
            Log.print();
        } catch (Exception ex) {
            Log.print();
        }
        iconsLoaded = true;
    }

    /**
     * Writes the whole webIcons table as one record: a varint count, then for each entry its key
     * string, a varint length and the bytes. The store is closed and RecordStoreFullException
     * thrown when under 150 KB is free.
     */
    public static void saveIconCache() throws RecordStoreException {
        Hashtable icons_web = webIcons;

        RecordStore rs = RecordStore.openRecordStore("WEBICONS", true);

        if (rs.getSizeAvailable() < 150 * 1024) {
            rs.closeRecordStore();
            throw new RecordStoreFullException();
        }

        DataWriter w = new DataWriter();

        Enumeration en = icons_web.keys();

        Object key = null;
        byte[] val = null;

        w.writeVarInt(icons_web.size());

        while (en.hasMoreElements()) {
            key = en.nextElement();
            val = (byte[]) icons_web.get(key);

            w.writeString((String) key);
            w.writeVarInt(val.length);
            w.writeBytes(val);
        }

        // The store is closed even when writing the record fails.
        try {
            MBank.writeRecord(rs, w.toByteArray());
        } finally {
            rs.closeRecordStore();
        }

    }

    /**
     * Replaces webIcons with the contents of record 1. The store is opened without creating it, so
     * a missing store throws a RecordStoreException, which loadIcons logs.
     */
    private static void loadIconCache() throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("WEBICONS", false);
        try {
            final byte[] info = rs.getRecord(1);
            ByteStream s = new ByteStream(info);

            String key = null;
            byte[] val = null;

            webIcons = new Hashtable();
            int i = s.readVarInt();

            for (int j = 0; j < i; j++) {
                key = s.readString();
                val = s.readByteArray();
                webIcons.put(key, val);
            }

            // Reports the store's remaining space to MBank after a successful read.
            MBank.updateFreeSpace(rs.getSizeAvailable());
        } finally {
            rs.closeRecordStore();
        }
    }

    static Image getIcon(String key) throws IOException {

        if (key == null) return null;
        Image ret = loadImage(key);
        return ret;

    }


    /**
     * Cached keys return at once. Otherwise a non-numeric key without ".png" or ".svg" is tried as
     * the resource "/key.png", then any still-unresolved key is tried as a resource path as given.
     * If that throws, downloaded bytes or a "/key.png" resource may be tried. Numeric keys fall
     * through to a tile cut from the icon sheet, and IllegalArgumentException anywhere yields
     * null.
     */
    static Image loadImage(String key) throws IOException {
        try {
            if (!imageCache.containsKey(key)) {
                Image ret = null;
                try {
                    try {
                        // numeric keys are cut out of the icon sheet further below
                        Integer.parseInt(key);
                    }
                    catch (Exception e) {
                        if (key.indexOf(".png") == -1 && key.indexOf(".svg") == -1)
                            ret = Image.createImage("/" + key + ".png");
                    }
                    if (ret == null) {
                        ret = Image.createImage(key);
                    }
                } catch (Exception e) {
                    // With OTA icons on, after loadIcons has run, and with no downloaded bytes for
                    // the key, only "/key.png" is tried. Its result is returned without being
                    // cached, so the tile cut below is not reached on this path.
                    if (!key.equals(iconsPath) && iconsLoaded && !webIcons.containsKey(key) && otaIcons) {
                        if (key.indexOf(".png") == -1 && key.indexOf(".svg") == -1) {
                            try {
                                ret = Image.createImage("/" + key + ".png");
                            } catch (Exception e2) {
                            }
                            if (ret != null) return ret;

                            return null;
                        }
                    }
					else if (webIcons.containsKey(key)) {
                        byte[] im = ((byte[]) webIcons.get(key));

                        Image ri = null;

                        try {
                            return Image.createImage(im, 0, im.length);
                        } catch (Exception e1) {
                            (key + " create error!" + e1).toString();
                            Log.print();
                            try {
                                ri = Image.createImage(im, 0, im.length - 1);
                                (key + " created(+1)!").toString();
                                Log.print();
                                return ri;
                            } catch (Exception e2) {
                                ("icon " + key + " corrupted!").toString();
                                Log.print();

                                ("res=" + ByteEncoder.toHex(im)).toString();
                                Log.print();

                                webIcons.remove(key);

                                ri = (Image) imageCache.get("0");
                                try {
                                    saveIconCache();

                                } catch (Exception e3) {
                                    ("Не возможно сохранить иконки " + e3).toString();
                                    Log.print();
                                }
                                return ri;
                            }
                        }
                    }

                }

                // Tile cutting uses the same side rule as loadIcons. On a 400x40 sheet with side
                // 20 and 20 tiles per row, key "23" gives the 20x20 region at x = 3*20 = 60, y =
                // 1*20 = 20. Key "45" is past the 40 tiles and falls back to tile 0.
                if (ret == null && MBank.parseInt(key, -1) != -1) { // cut the icon out of the icon sheet
                    Image srcImg = null;
                    try {
                        srcImg = getIcon(iconsPath);
                    } catch (Exception e) {
                    }
                    // Without a sheet, a numeric key is tried only as the resource "/key.png".
                    if (srcImg == null) {
                        if (key.indexOf(".png") == -1 && key.indexOf(".svg") == -1)
                            ret = Image.createImage("/" + key + ".png");
                        return ret;
                    }
                    int height = srcImg.getHeight();
                    if (height == 0) return null;
                    int width = srcImg.getWidth();
                    int _id = MBank.parseInt(key, 0);
                    int delta = width / 20;
                    if (width % 20 != 0) {
                        delta = height;
                    }
                    if (_id / (height * width / delta / delta) > 0) _id = 0;
                    ret = Image.createImage(srcImg, (_id % (width / delta)) * delta,
                     (_id / (width / delta)) * delta, delta, delta, 0);
                } else if (ret == null) {
                    ret = Image.createImage(key);
                }

                // Only successful lookups along this path are cached, under the original key.
                if (ret != null) imageCache.put(key, ret);
                return ret;
            } else {
                Image ret = (Image) imageCache.get(key);
                return ret;
            }
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    public abstract void onVisibility(boolean visibility);

	public final Displayable getDisplayable() {
        return buildDisplayable();
    }

	// PIN block: the PIN folded into 16 bytes is the key, the PAN folded into 8 bytes is the data
	private static final BytesParam buildPinBlock(TemplateEngine t) {
        String pan = t.expandTemplate("{pan}", false);
        String pin = t.expandTemplate("{pin2}", false);

        pin = pin.toUpperCase();

        byte[] data;
        BytesParam pinBlock;

        data = pin.getBytes();
        if (data.length != 16) {
            byte[] d = new byte[16];
            for (int i = 0; i < data.length; ++i)
                d[i & 0x0f] ^= data[i];
            data = d;
        }


        byte[] lpan = new byte[8];

        byte[] panBytes = pan.getBytes();
        for (int i = 0; i < panBytes.length; ++i)
            lpan[i & 0x07] ^= panBytes[i];

        data = ByteEncoder.encryptBlock(lpan, data);

        pinBlock = new BytesParam(data);

        return pinBlock;
    }


    /**
     * Null by default; a subclass may return a triple whose value and code replace the computed
     * URL and payload in run.
     */
    public RecordTriple getRedirect() {
        return null;
    }

    /**
     * Works on the values launch stored just before starting this thread.
     */
    public void run() {
        TextElement button = pendingButton;
        Alert a = pendingAlert;
        TemplateEngine ctx = pendingContext;
        Page returnPage = pendingListener;




        // expand every {switch;...} block of the prefix, nested braces included
        String targetTemplate = null;
        // Each pass finds the next "{switch;" and scans to its closing brace. The flag tracks one
        // inner brace pair, so in "{switch;{op};1=a;default=b}" the brace closing {op} does not
        // end the block. The block is replaced by its resolved value, and the loop stops once no
        // block remains or the replacement reaches the end of the text.
        if (button.prefix != null) {
            String src = new String(button.prefix);


            while (true) {
                int i = src.indexOf("{switch;");
                int to = i;
                boolean opened = false;
                boolean nested = false;
                if (i > -1) {
                    for (int j = i; j < src.length(); j++) {
                        char c = src.charAt(j);
                        if (c == '{') {
                            if (opened) {
                                nested = true;
                            } else {
                                opened = true;
                            }
                        }
                        if (c == '}') {
                            if (!nested) {
                                to++;
                                break;
                            } else {
                                nested = false;
                            }
                        }
                        to++;
                    }
                    String neb = resolveSwitch(ctx, src.substring(i, to), true);
                    src = new StringBuffer(src.substring(0, i)).append(neb).append(
                     src.substring(to)).toString();
                    to = i + neb.length();
                }


                if (i == -1 || to >= src.length()) {
                    targetTemplate = src;
                    break;
                }
            }
        }


        // The URL is expanded with functions enabled; the payload code joins the button's style
        // items, resolved against the context.
        String targetUrl = ctx.expandTemplate(targetTemplate, true);
        String targetCode = button.style.joinResolved(ctx, false);

        RecordTriple redirect = getRedirect();
        if (redirect != null) {
            targetUrl = ctx.expandTemplate(redirect.value, true);
            targetCode = ctx.expandTemplate(redirect.code, false);
        }

        boolean hexForm;
        // The "http_only" setting forces HTTP, and a template that does not start with "http" is
        // replaced by the "_url" setting. Otherwise only id 11 uses HTTP.
        boolean httpHexRequest = MBank.settings.get("http_only", "false").equals("true");

        if (httpHexRequest) {
            hexForm = true;
            if (button.template == null || !button.template.startsWith("http"))
                button.template = MBank.settings.get("_url", "");
            ("HTTPPERS_url="+button.template).toString();
            Log.print();
        } else {
            hexForm = button.id == 11;
        }

        if (hexForm && button.template != null) {
            String url = button.render(ctx);
            if (url.startsWith("sms://") || url.startsWith("bsms://") || url.startsWith("tsms://")) {
                hexForm = false;
            }
        }

        cryptoMode = name.startsWith("00_");

        String pin;
        {
            // The PIN comes from {_pinu}. With "_mts_savepinu" set to true, the first value is
            // kept in PasswordResetScreen.value and reused on later runs. A non-empty
            // "static_pinu" setting overrides both.
            pin = ctx.expandTemplate("{_pinu}", false);
            if (MBank.settings.get("_mts_savepinu", "false").equals("true")) {
                if (PasswordResetScreen.value == null) {
                    PasswordResetScreen.value = pin;
                } else {
                    pin = PasswordResetScreen.value;
                }
            }

            String staticPin = MBank.settings.get("static_pinu", "");
            if (!staticPin.equals("")) {
                pin = staticPin;
            }
        }

        // Ids 10 and 11, and any HTTP-routed button, go through a keyed session request; the rest
        // send a plain request.
        if (button.id == 10 || button.id == 11 || hexForm) {
            try {
                Personalization keyStore = new Personalization();
                Credentials credentials;
                Packet packet;

                // In crypto mode the key store is unlocked with the PIN. "{_cryptoPan}" becomes a
                // PIN block, "{_cryptoPinuToChange}" becomes 8 zero bytes encrypted under a key
                // derived from that value, and any other item is sent as its expanded string.
                if (cryptoMode) {
                    keyStore.loadWithPin(pin);
                    Personalization.currentPin = pin;
                    credentials = new Credentials(Personalization.identity(), "");

                    Vector vss = new Vector();
                    for (int i = 0; i < button.style.items.length; i++) {
                        String param = button.style.items[i];
                        if (param.equals("{_cryptoPan}"))
                            vss.addElement(buildPinBlock(ctx));
                        else if (param.equals("{_cryptoPinuToChange}")) {
                            TemplateEngine t = ctx;
                            Personalization k = new Personalization();
                            k.load();
                            String pu = t.resolveToken("_pinuToChange", false, "_pinuToChange");
                            byte[] encrypted = ByteEncoder.encrypt(new byte[8], k.deriveKey(pu));
                            vss.addElement(new BytesParam(encrypted));
                        } else vss.addElement(new StringParam(ctx.expandTemplate(param, false)));
                    }
                    packet = new CryptoPacket(vss);
                } else {
                    keyStore.load();
                    credentials = new Credentials(Personalization.identity(), MBank.settings.get("_midletId", ""));

                    // A "01_" screen sends a PIN change, with the current and new PIN left in
                    // Personalization's static fields. A "02_" screen only records the current PIN
                    // before sending its resolved parameters.
                    if (name.startsWith("01_")) {
                        Personalization.currentPin = pin;
                        Personalization.newPin = ctx.expandTemplate("{_newpinu}", false);
                        packet = new PinChangePacket((byte) 0);
                    } else {
                        if (name.startsWith("02_"))
                            Personalization.currentPin = pin;


                        Vector vss = new Vector();

                        for (int i = 0; i < button.style.items.length; i++) {
                            vss.addElement(MessageElement.wrap(button.style.getResolved(i, ctx, false)));
                        }
                        packet = new ParamPacket(vss);
                    }
                }

                SessionRequest req = new SessionRequest(keyStore, packet, credentials, pin, cryptoMode, ctx, button);

                FormSender sms = null;
                // Crypto mode always has a direct sender, wrapped in an HTTP sender and flagged in
                // MBank.httpCrypto when HTTP is chosen. Other screens get an HTTP or SMS sender
                // depending on hexForm.
                if (cryptoMode) {
                    FormSender direct = new FormSender(returnPage, returnPage, this);
                    sms = direct;
                    if (hexForm) {
                        MBank.httpCrypto = true;
                        sms = new HttpFormSender(this, direct, this, null);
                    }
                    sms.keyStore = keyStore;
                } else if (hexForm)
                    sms = new HttpFormSender(this, returnPage, this, null);
                else
                    sms = new SmsFormSender(this, returnPage, this);

                PaymentForm model = new PaymentForm(listName, text,
                 targetUrl, req,
                 this, sms, hexForm);
                // An HTTP sender is attached to the model before it is shown; a failure here is
                // only printed.
                if (hexForm) {
                    try {
                    ((HttpFormSender) sms).attach(model);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The model is shown with the caller's alert over it when one was passed.
                model.suppressed = true;
                if (a != null) {
                    model.showAlert(a);
                } else
                    model.show();
            } catch (FormException e) {
                MBank.showAlert(new Alert(MBank.appTitle, Strings.get("$TSendErr", "Запрос не отправлен:") + " "
                 + e.toString(), null, AlertType.ERROR));
            }
        } else {
            // A FormScreen whose form holds no items hands ownership of the result to returnPage
            // instead of itself.
            Page owner = this;
            if (this instanceof FormScreen
             && ((FormScreen) this).form != null
             && ((FormScreen) this).form.size() == 0)
                owner = returnPage;

            PaymentForm model = new PaymentForm(listName, text,
             targetUrl, new PlainRequest(targetCode, ctx, button),
             owner, returnPage, hexForm);
            model.suppressed = true;
            if (a != null) {
                model.showAlert(a);
            } else
                model.show();
        }
    }

    /**
     * Handoff from launch to run; run reads all four at its start.
     */
    private TextElement pendingButton;
    private Alert pendingAlert;
    private TemplateEngine pendingContext;
    private Page pendingListener;

    /**
     * Stores the arguments and then starts a new thread on this screen, which runs run.
     */
    public final void launch(TextElement button, Alert alert, TemplateEngine ctx, Page returnPage) {
        pendingButton = button;
        pendingAlert = alert;
        pendingContext = ctx;
        pendingListener = returnPage;
        new Thread(this).start();
    }

    /**
     * Depth-first search through ListScreens and their children, returning the first list whose
     * name matches; other screen types are skipped. Any exception is logged and null returned.
     */
    public static synchronized BaseScreen findList(String listNameT, Vector forms) {
        ListScreen found = null;
        try {
            for (int j = 0; j < forms.size(); j++) {
                BaseScreen f = (BaseScreen) forms.elementAt(j);
                if (f instanceof ListScreen) {
                    if (f.name.equals(listNameT)) return f;
                    ListScreen listChild = (ListScreen) f;
                    found = (ListScreen) findList(listNameT, listChild.children);
                    if (found != null) return found;
                }
            }
            return found;
        } catch (Exception e) {
            ("Cant find list " + listNameT).toString();
            Log.print();
        }
        return found;
    }

    /**
     * Follows the path one level at a time: for ["a","b"] it finds list "a" in forms, then "b"
     * among a's children. Only the first list with a matching name is followed at each level, and
     * null is returned when a step fails.
     */
    public final synchronized ListScreen findListByPath(String name[], Vector forms) {

        int j = 0;

        String searchListName = name[0];

        ListScreen found = null;
        try {

            for (j = 0; j < forms.size(); j++) {
                BaseScreen f = (BaseScreen) forms.elementAt(j);
                if (f instanceof ListScreen && f.name.equals(searchListName)) {
                    if (name.length == 1) return (ListScreen) f;
                    String[] m = new String[name.length - 1];
                    System.arraycopy(name, 1, m, 0, name.length - 1);
                    // The path is shortened by one element for each level of recursion until a
                    // single name remains.
                    return findListByPath(m, ((ListScreen) f).children);
                }

            }
            return found;
        } catch (Exception e) {
            ("Cant find list " + name.toString()).toString();
            Log.print();
        }
        return found;
    }


}
