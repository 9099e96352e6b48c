/*
 * Starts the program in two stages. startApp sets up the display, settings, quirk flags, texts,
 * commands and splash, then starts a thread that runs run. run reads the menu, fetches its icons,
 * opens the history, creates the SMS listener, picks the first screen and hands the splash over to
 * it. Other classes read most of the program's state from the public static fields here, so
 * startApp must fill instance, display and settings before they are used. refreshMenu loads a
 * newly stored menu and puts the old registries back if that fails. As a Page, the MIDlet passes
 * show, back and visibility on to the start screen, or to the password screen while logged off.
 */
package bank;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ByteStream;
import unnamed.FormException;
import unnamed.SmsListener;

/**
 * The MIDlet. It holds the shared state of the program, loads settings, texts and the menu
 * behind the splash screen, and hands over to the first screen.
 */
public class MBank extends MIDlet implements Page, Runnable
{
    public static MBank instance;
    public static Display display;
    public static Platform settings;
    public static Platform defaultResolver;

    public static ListScreen rootMenu;
    public static Page startScreen;
    public static Page introScreen;
    public static Page currentScreen;
    public static Page passwordScreen;

    public static String appTitle = "";
    public static String statusMessage = "";

    public static Command backCommand;
    public static Command okCommand;
    public static Command infoCommand;

    public static SmsListener smsListener;

    public static String errorMessage = "";
    public static Calendar calendar;
    public static Hashtable choiceTables;
    public static Hashtable changedChoiceTables;
    public static int messageCount = 0;
    public static String menuName;
    public static boolean personalized = false;
    public static boolean debug = false;
    public static boolean testMode = false;
    public static boolean httpCrypto = false;
    public static boolean alwaysRebuild = false;
    public static boolean numericQuirk = false;
    public static boolean longNumericQuirk = false;
    public static boolean phoneNumericQuirk = false;
    public static int screenWidth;
    public static int screenHeight;
    public static SplashCanvas progress;
    /**
     * downloadIcons waits on this lock, up to 5 s for each icon; run replaces it with a new object
     * before any download starts.
     */
    public static Object downloadLock = new Object();

    /**
     * Stays -1 until updateFreeSpace is called, so memoryInfo then ends in "rms:-1".
     */
    private static int freeSpace = -1;
    /**
     * Only ever goes up, so the splash bar keeps counting across every load that calls
     * prepareLoad.
     */
    private static int loadSteps = 0;

    private SplashCanvas splash;
    /**
     * A second startApp, for example after pauseApp, returns at once instead of building
     * everything again.
     */
    private boolean started = false;

    public MBank()
    {
        instance = this;
    }

    public void startApp()
    {
        // After pauseApp the program just goes on.
        if (started)
        {
            return;
        }
        started = true;

        instance = this;
        display = Display.getDisplay(this);
        calendar = Calendar.getInstance();

        settings = new Platform();
        defaultResolver = settings;
        // Each quirk is on only for the exact text "true"; any other stored value turns it off.
        // They are read here, right after settings is created.
        numericQuirk = "true".equals(settings.get("numericQuirk", "false"));
        longNumericQuirk = "true".equals(settings.get("longNumericQuirk", "false"));
        phoneNumericQuirk = "true".equals(settings.get("phoneNumericQuirk", "false"));

        // Texts are loaded before the commands because the command labels come from Strings.get.
        Strings.load();

        appTitle = getAppProperty("MIDlet-Name");
        if (appTitle == null)
        {
            appTitle = "";
        }
        backCommand = new Command(Strings.get("$BBack"), Command.BACK, 1);
        okCommand = new Command(Strings.get("$BOk"), Command.OK, 1);
        infoCommand = new Command(Strings.get("$BInfo"), Command.HELP, 2);
        statusMessage = "";

        new PersistentRandom();

        // The splash starts its own LogoTask, which hands over once the splash has a parent.
        splash = new SplashCanvas(display);
        progress = splash;

        // The slow loading runs on its own thread, so startApp returns while the splash is
        // showing.
        new Thread(this).start();
    }

    /**
     * Loads the rest behind the splash.
     */
    public void run()
    {
        // Each registry starts empty here because reading the menu fills them.
        BaseScreen.registry = new Hashtable();
        BaseScreen.imageCache = new Hashtable();
        MenuItem.registry = new Hashtable();
        choiceTables = new Hashtable();
        changedChoiceTables = new Hashtable();
        downloadLock = new Object();

        BaseScreen.loadIcons();

        rootMenu = readMenu();
        // Without a menu, an error alert stays over the splash and run ends here, so no start
        // screen is set and no idle timer starts.
        if (rootMenu == null)
        {
            Alert alert = new Alert(appTitle, errorMessage, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, splash);
            return;
        }

        downloadIcons();

        try
        {
            if (HistoryScreen.store == null)
            {
                // The history store is created when it is missing; if opening or loading fails,
                // this is only traced and startup goes on without history.
                HistoryScreen.store = RecordStore.openRecordStore("history", true);
            }
            HistoryScreen.loadHistory();
        }
        catch (RecordStoreException ex)
        {
            Log.trace();
        }

        personalized = !"".equals(settings.get("_midletId", ""));

        try
        {
            smsListener = new SmsListener("sms://:" + settings.get("_smsPort", "1"));
        }
        catch (Throwable ex)
        {
            // No WMA: a listener that opens nothing, so SmsHandler can still register itself.
            smsListener = new SmsListener(null);
        }

        // A first run shows the licence (or the offer) until "_oferta" writes _firstRun=no or the
        // device is personalized.
        Page first = null;
        // _license is tried before _oferta; if neither screen exists, the root menu becomes the
        // start screen.
        if (!"no".equals(settings.get("_firstRun")) && !personalized)
        {
            first = BaseScreen.findByKey("_license");
            if (first == null)
            {
                first = BaseScreen.findByKey("_oferta");
            }
        }
        if (first != null)
        {
            introScreen = startScreen = first;
        }
        else
        {
            startScreen = rootMenu;
        }
        splash.setParent(startScreen);

        // The idle timer starts after the splash has handed over, so the splash cannot cover the
        // password screen.
        while (display.getCurrent() == null || display.getCurrent() == splash)
        {
            try
            {
                // Checks every 100 ms until the display shows something other than the splash.
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
            }
        }
        new Thread(new IdleLogoffTimer()).start();
    }

    /**
     * Reads the menu saved by Platform.saveMenu, else the bundled /menu.bin. Returns null when
     * neither can be read; errorMessage then says why.
     */
    private static ListScreen readMenu()
    {
        byte[] bytes = null;
        try
        {
            // The store is opened without creating it, so when it is missing this throws, bytes
            // stays null and the bundled menu is read.
            RecordStore rs = RecordStore.openRecordStore("menu", false);
            try
            {
                bytes = rs.getRecord(1);
            }
            finally
            {
                // Closed in finally, so the store is not left open when record 1 cannot be read.
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException ex)
        {
            bytes = null;
        }

        if (bytes != null)
        {
            try
            {
                return (ListScreen) BaseScreen.readScreen(new ByteStream(bytes), null);
            }
            catch (FormException ex)
            {
                errorMessage = String.valueOf(ex.getMessage());
                // The failed read may have put part of a menu into the registries, so they are
                // emptied and firstLoad is set again before the bundled menu is read. errorMessage
                // keeps this failure's text unless the bundled read fails too.
                BaseScreen.registry = new Hashtable();
                MenuItem.registry = new Hashtable();
                BaseScreen.firstLoad = true;
            }
        }

        try
        {
            return (ListScreen) BaseScreen.readScreen(openResource("/menu.bin"), null);
        }
        catch (IOException ex)
        {
            errorMessage = "/menu.bin: " + ex.getMessage();
        }
        catch (FormException ex)
        {
            errorMessage = String.valueOf(ex.getMessage());
        }
        return null;
    }

    /**
     * Fetches the icons the menu queued, one at a time, waiting a bounded time for each (an icon
     * without a URL never reports back).
     */
    private static void downloadIcons()
    {
        DownloadQueue queue = BaseScreen.iconQueue;
        if (queue == null)
        {
            return;
        }
        // Icons are started one at a time; wait returns when downloadLock is notified or after
        // 5000 ms, whichever comes first.
        while (queue.getQueue().size() > 0)
        {
            synchronized (downloadLock)
            {
                queue.startNext();
                try
                {
                    downloadLock.wait(5000);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
        // An empty queue ends the batch and resets the progress count.
        queue.startNext();
    }

    /**
     * Reads the menu again (the store now holds the new one) and shows the home screen.
     */
    public void refreshMenu()
    {
        // Asks for a garbage collection before a second menu is read while the first one is still
        // held.
        System.gc();

        // The old registries and root are kept so that a failed read can put them back.
        Hashtable oldScreens = BaseScreen.registry;
        Hashtable oldItems = MenuItem.registry;
        ListScreen oldRoot = rootMenu;

        BaseScreen.registry = new Hashtable();
        MenuItem.registry = new Hashtable();
        BaseScreen.firstLoad = true;

        ListScreen menu = readMenu();
        if (menu == null)
        {
            BaseScreen.registry = oldScreens;
            MenuItem.registry = oldItems;
            Alert alert = new Alert(appTitle, errorMessage, null, AlertType.ERROR);
            // On failure the alert returns to the current start screen, and rootMenu still holds
            // the old menu.
            showAlert(alert, startScreen.getDisplayable());
            return;
        }
        rootMenu = menu;
        // The start screen follows the new root only if it was the old root; an intro screen stays
        // the start screen.
        if (startScreen == oldRoot)
        {
            startScreen = rootMenu;
        }

        Strings.load();

        Page home = null;
        // menuName picks the home screen by key; if that key is not found, the start screen is
        // shown.
        if (menuName != null)
        {
            home = BaseScreen.findByKey(menuName);
        }
        if (home == null)
        {
            home = startScreen;
        }
        home.show();
    }

    public void exitApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional)
    {
        // Settings and the random seed are saved before the SMS listener closes; an error while
        // closing is ignored.
        settings.save();
        PersistentRandom.saveSeed();
        if (smsListener != null)
        {
            try
            {
                smsListener.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void pauseApp()
    {
    }

    // Page: the app stands for its start screen (the return screen of a password check), and for the
    // password screen while logged off, so a refused password leads back to it.

    public void show()
    {
        // While logged off, every way back to the app leads to the password screen.
        if (IdleLogoffTimer.isLoggedOff())
        {
            passwordScreen.show();
            return;
        }
        startScreen.show();
    }

    public void goBack()
    {
        show();
    }

    public Displayable getDisplayable()
    {
        return startScreen.getDisplayable();
    }

    public void onVisibility(boolean value)
    {
        show();
    }

    // Display helpers

    public static void setCurrent(Displayable d)
    {
        display.setCurrent(d);
    }

    /** Shows the alert after the screen changes already queued (a command menu's return would cover it). */
    public static void showAlert(final Alert a, final Displayable next)
    {
        // callSerially runs this on the UI thread after the calls already queued, so the alert is
        // set last.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                if (next == null)
                {
                    display.setCurrent(a);
                }
                else
                {
                    display.setCurrent(a, next);
                }
            }
        });
    }

    /**
     * Shows the alert at once, without the queueing the other overload uses.
     */
    public static void showAlert(Alert a)
    {
        display.setCurrent(a);
    }

    public static void focusItem(Item item)
    {
        try
        {
            // Any exception from setCurrentItem is ignored, so focusing an item has no effect
            // there.
            display.setCurrentItem(item);
        }
        catch (Exception ex)
        {
        }
    }

    public static void prepareTextField(TextField field)
    {
        field.setString("");
    }

    // Randomness from the user

    public static void onUserActivity()
    {
        CryptoRandom.getInstance().setSeed(System.currentTimeMillis());
    }

    public static void noteInput(String text)
    {
        if (text != null)
        {
            CryptoRandom.getInstance().addSeed(text.getBytes());
        }
    }

    // Storage and memory

    /**
     * Writes the one record of a one-record store.
     */
    public static void writeRecord(RecordStore rs, byte[] data) throws RecordStoreException
    {
        try
        {
            // The store holds one record with id 1. If that id does not exist yet, setRecord
            // throws InvalidRecordIDException and the data is added instead, which in a new store
            // gets id 1.
            rs.setRecord(1, data, 0, data.length);
        }
        catch (InvalidRecordIDException ex)
        {
            rs.addRecord(data, 0, data.length);
        }
    }

    public static void updateFreeSpace(int bytes)
    {
        freeSpace = bytes;
    }

    public static ByteStream openResource(String path) throws IOException
    {
        InputStream in = MBank.class.getResourceAsStream(path);
        if (in == null)
        {
            throw new IOException("no resource " + path);
        }
        try
        {
            return new ByteStream(in);
        }
        finally
        {
            // The stream is closed once ByteStream has been built, even when building it throws.
            in.close();
        }
    }

    /**
     * Free heap in KB.
     */
    public static int freeMemory()
    {
        // Integer division drops the remainder, so 2047 free bytes are reported as 1.
        return (int) (Runtime.getRuntime().freeMemory() / 1024);
    }

    public static String memoryInfo()
    {
        return freeMemory() + "/" + (Runtime.getRuntime().totalMemory() / 1024) + "K rms:" + freeSpace;
    }

    /**
     * Moves the splash bar while the menu's forms are read.
     */
    public static void prepareLoad()
    {
        loadSteps++;
        if (progress != null)
        {
            // steps*100/(steps+50) approaches 100 but never reaches it: 1 step gives 1, 50 give
            // 50, 150 give 75.
            progress.setProgress(loadSteps * 100 / (loadSteps + 50), "menu " + loadSteps);
        }
    }

    // Text helpers

    public static int parseInt(String s, int def)
    {
        if (s == null)
        {
            return def;
        }
        try
        {
            // Both null and text that is not a number give def, so "12" gives 12 and "x" gives
            // def.
            return Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            return def;
        }
    }

    /**
     * Splits at a literal separator, keeping empty pieces: n separators give n + 1 items.
     */
    public static String[] split(String s, String sep)
    {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // Each match ends one piece, and the rest goes last: "a,,b" with "," gives "a", "", "b",
        // and "" gives the single piece "".
        while ((pos = s.indexOf(sep, start)) != -1)
        {
            parts.addElement(s.substring(start, pos));
            start = pos + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replace(String s, String from, String to)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        // Replaces every match from left to right, then continues after the match, so "aaa" with
        // "aa" replaced by "b" gives "ba".
        while ((pos = s.indexOf(from, start)) != -1)
        {
            sb.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Reads a JSON array of {"type", "label", "value"} objects into StringTriples (code = type).
     */
    public static Vector parseTable(String json)
    {
        Vector rows = new Vector();
        if (json == null)
        {
            return rows;
        }
        int pos = 0;
        int end;
        // Takes the text between each "{" and the next "}" as one object, so the input
        // [{"type":"t","label":"L","value":5}] becomes one triple ("t", "L", "5"). A name that is
        // missing gives "".
        while ((pos = json.indexOf('{', pos)) != -1 && (end = json.indexOf('}', pos)) != -1)
        {
            String objectText = json.substring(pos + 1, end);
            rows.addElement(new StringTriple(jsonValue(objectText, "type"), jsonValue(objectText, "label"), jsonValue(objectText, "value")));
            pos = end + 1;
        }
        return rows;
    }

    private static String jsonValue(String objectText, String name)
    {
        int i = objectText.indexOf("\"" + name + "\"");
        if (i == -1)
        {
            return "";
        }
        // Moves just past the colon after the name and skips spaces to reach the value.
        i = objectText.indexOf(':', i) + 1;
        while (i < objectText.length() && objectText.charAt(i) == ' ')
        {
            i++;
        }
        if (i < objectText.length() && objectText.charAt(i) == '"')
        {
            StringBuffer sb = new StringBuffer();
            for (i++; i < objectText.length() && objectText.charAt(i) != '"'; i++)
            {
                char c = objectText.charAt(i);
                // A backslash takes the next character as it is, except that "\n" becomes a
                // newline. This also lets an escaped quote stay inside the value.
                if (c == '\\' && i + 1 < objectText.length())
                {
                    c = objectText.charAt(++i);
                    if (c == 'n')
                    {
                        c = '\n';
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        // A value without quotes runs up to the next comma or the end and is trimmed: "value": 12
        // gives "12".
        int end = i;
        while (end < objectText.length() && objectText.charAt(end) != ',')
        {
            end++;
        }
        return objectText.substring(i, end).trim();
    }

    public static String errorMessage(String detail, String key)
    {
        // The text for key comes first and detail follows directly, without a separator.
        return Strings.get(key) + detail;
    }
}
