package bank;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import bankstub.BankServer;

/**
 * Test helper: starts the bank stand-in and the program once in the headless host (one JVM for all tests),
 * and works the screens the way the keys do: commands by label, list rows by text, text fields by label.
 */
public final class Emu
{
    static final int PORT = Integer.getInteger("test.port", 18099).intValue();
    static String firstTitle;
    static BankServer bank;
    /**
     * Path text to the time it was last opened, so that open can keep the same path 3.5 s apart.
     */
    private static final Hashtable opened = new Hashtable();
    private static boolean started;

    /**
     * Starts everything once per JVM; synchronized so that tests calling at the same time wait for
     * one start instead of starting twice.
     */
    public static synchronized void start() throws Exception
    {
        if (started)
        {
            return;
        }
        bank = BankServer.start(PORT);
        String jad = new String(Files.readAllBytes(Paths.get("MBank.jad")), "UTF-8").replaceAll("8099", "" + PORT);
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/test.jad");
        out.write(jad.getBytes("UTF-8"));
        out.close();
        // Set before Headless.main so the program already sees them when it starts.
        System.setProperty("sms.relay", "http://127.0.0.1:" + PORT + "/sms");
        System.setProperty("sms.number", "79161234567");
        System.setProperty("sms.delay", "300");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", "target/test.jad", "bank.MBank"});
        // Up to 200 × 50 ms = 10 s for a first screen past the splash.
        for (int i = 0; i < 200 && (current() == null || current() instanceof SplashCanvas); i++)
        {
            Thread.sleep(50);
        }
        firstTitle = current().getTitle();
        // Set only after the first screen is read; a start that throws leaves it false.
        started = true;
    }

    /** Activates the device with the bank's test customer (once): Settings, Activation, card number and PIN. */
    static void personalize() throws Exception
    {
        start();
        // Activation state lives on in the shared JVM, so only the first test to call this
        // activates.
        if (Personalization.isEnabled())
        {
            return;
        }
        open(new String[] {"Настройки", "Активация"});
        type("Номер карты", "4111111111111111");
        type("PIN-код карты", "3571");
        press("Активировать");
        // The activation's confirmation asks no PIN, hence null.
        send(null);
        message(Strings.get("$TPersOk"));
        press("OK");
    }

    /**
     * On the confirmation: types the PIN (when not null) and presses OK; checks that the send screen shows (the bank
     * is held meanwhile) and then the wait screen (the reply handler is held); returns the wait screen.
     */
    static Displayable send(String pin) throws Exception
    {
        waitFor(Strings.get("$TUserRequestCaption"));
        if (pin != null)
        {
            type(Strings.get("$PinuName"), pin);
        }
        // Lock order: handler, then bank. While the bank is held the request cannot finish, so the
        // send screen stays long enough to be seen. Releasing the bank lets the reply through, and
        // the held handler keeps the wait screen up until waitFor has seen it.
        Object handler = MBank.smsListener.handler;
        synchronized (handler)
        {
            synchronized (bank)
            {
                press("OK");
                message(Strings.get("$TSending"));
            }
            return waitFor(Strings.get("$WaitCap"));
        }
    }

    static Displayable current()
    {
        // Null until the MIDlet instance exists, which the start loop relies on.
        return MBank.instance == null ? null : Display.getDisplay(MBank.instance).getCurrent();
    }

    /** Waits until the current screen's title contains the text; returns the screen. */
    static Displayable waitFor(String title) throws Exception
    {
        // Up to 200 × 50 ms = 10 s; the title only has to contain the text.
        for (int i = 0; i < 200; i++)
        {
            Displayable d = current();
            if (d != null && d.getTitle() != null && d.getTitle().indexOf(title) >= 0)
            {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen \"" + title + "\", showing " + describe(current()));
    }

    /** Waits until the screen is on display. */
    static void waitFor(Displayable screen) throws Exception
    {
        for (int i = 0; i < 200 && current() != screen; i++)
        {
            Thread.sleep(50);
        }
        if (current() != screen)
        {
            throw new AssertionError("not shown: " + describe(screen) + ", showing " + describe(current()));
        }
    }

    /** Waits for an alert and returns its text. */
    static String alertText() throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            if (current() instanceof Alert)
            {
                return ((Alert) current()).getString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert, showing " + describe(current()));
    }

    /** Waits for a message holding the text (a Form titled MBank.appTitle, as MessageAlert shows it); returns it. */
    static String message(String text) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Displayable d = current();
            if (d instanceof Form && MBank.appTitle.equals(d.getTitle()) && describe(d).indexOf(text) >= 0)
            {
                return describe(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message \"" + text + "\", showing " + describe(current()));
    }

    static String describe(Displayable d)
    {
        if (d instanceof Alert)
        {
            return "alert " + d.getTitle() + ": " + ((Alert) d).getString();
        }
        // A null screen reads "nothing"; form items show their label and text, or their class name
        // when not a StringItem.
        StringBuffer b = new StringBuffer(d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle());
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
        {
            Item item = ((Form) d).get(i);
            b.append(" | ").append(item.getLabel()).append(' ');
            b.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getClass().getName());
        }
        return b.toString();
    }

    /**
     * Waits until the host's event thread has run what is queued: a screen counts as current before its showNotify
     * has rebuilt the host's command menu, and a command pressed meanwhile changes that menu from two threads.
     * False when it has not run within 10 s: the event thread has stopped.
     */
    static boolean settle() throws Exception
    {
        // The array is both the flag and the monitor. The lock is taken before callSerially, so
        // the notify cannot come before the wait.
        final boolean[] done = new boolean[1];
        synchronized (done)
        {
            Display.getDisplay(MBank.instance).callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        done[0] = true;
                        done.notify();
                    }
                }
            });
            // wait releases the lock, letting the queued runnable set the flag; after 10 s the
            // flag is still false.
            done.wait(10000);
            return done[0];
        }
    }

    /** Presses the command of the current screen whose label starts with the text. */
    static void press(String label) throws Exception
    {
        // Settle first, or the command menu read below may still be the one from before
        // showNotify.
        settle();
        Displayable d = current();
        // The host keeps a screen's commands and listener private, hence the reflection. The first
        // command whose label starts with the text wins.
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command) commands.elementAt(i);
            // The listener is called on the test thread, as the key handler would call it.
            if (c.getLabel().startsWith(label))
            {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Closes the alert on screen (as its Done key does). */
    static void dismiss() throws Exception
    {
        alertText();
        Displayable d = current();
        CommandListener l = (CommandListener) call(d, "getCommandListener");
        // An alert with no listener of its own falls back to the host's static defaultListener.
        if (l == null)
        {
            Field f = Alert.class.getDeclaredField("defaultListener");
            f.setAccessible(true);
            l = (CommandListener) f.get(null);
        }
        l.commandAction(Alert.DISMISS_COMMAND, d);
        // Waits up to 100 × 20 ms = 2 s for the alert to go; an alert still showing after that is
        // not an error here.
        for (int i = 0; i < 100 && current() == d; i++)
        {
            Thread.sleep(20);
        }
    }

    /** Selects the row of the current list that starts with the text. */
    static void select(String row) throws Exception
    {
        settle();
        Displayable d = current();
        if (!(d instanceof List))
        {
            throw new AssertionError("not a list: " + describe(d));
        }
        List list = (List) d;
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).startsWith(row))
            {
                // Select the row, then send SELECT_COMMAND, as the fire key does.
                list.setSelectedIndex(i, true);
                ((CommandListener) call(d, "getCommandListener")).commandAction(List.SELECT_COMMAND, d);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + describe(d));
    }

    /**
     * Opens a path of list rows from the root menu, each time waiting for the next screen. A form ignores the same
     * command again within 3 s (an empty form sends at once when opened), so the same path opens 3.5 s apart.
     */
    static void open(String[] rows) throws Exception
    {
        String path = Arrays.asList(rows).toString();
        Long last = (Long) opened.get(path);
        // Example: last opened at 10000 ms and now 12000 ms gives 10000 + 3500 − 12000 = 1500 ms
        // to sleep. The key is the list's text, e.g. "[Настройки, Активация]".
        long wait = last == null ? 0 : last.longValue() + 3500 - System.currentTimeMillis();
        if (wait > 0)
        {
            Thread.sleep(wait);
        }
        // Recorded before the rows are selected, so the 3.5 s counts from this start.
        opened.put(path, Long.valueOf(System.currentTimeMillis()));
        MBank.rootMenu.show();
        waitFor(MBank.rootMenu.getDisplayable());
        for (int i = 0; i < rows.length; i++)
        {
            Displayable list = current();
            select(rows[i]);
            // Up to 10 s for the next screen; a row that changes nothing fails later, not here.
            for (int j = 0; j < 200 && current() == list; j++)
            {
                Thread.sleep(50);
            }
        }
        // an alert that comes with the screen (no cards yet, before the card editor) is read and closed
        Thread.sleep(100);
        // Only FOREVER alerts wait for a key; timed alerts close by themselves.
        if (current() instanceof Alert && ((Alert) current()).getTimeout() == Alert.FOREVER)
        {
            dismiss();
        }
    }

    static Item item(String label)
    {
        // The current screen must be a Form. The first item whose label starts with the text is
        // returned; items without a label are skipped.
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label))
            {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + describe(form));
    }

    static void type(String label, String text)
    {
        ((TextField) item(label)).setString(text);
    }

    private static Object call(Object o, String name) throws Exception
    {
        // Only methods declared on Displayable itself are found.
        Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(o, new Object[0]);
    }

    private Emu()
    {
    }
}
