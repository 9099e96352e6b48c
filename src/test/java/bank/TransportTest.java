package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.StringParam;

public class TransportTest
{
    static void assertShows(String text) throws Exception
    {
        String d = Emu.describe(Emu.current());
        assertTrue(d, d.indexOf(text) >= 0);
    }

    /**
     * Reads the number that follows the label up to the next space, e.g. "Баланс: 1500.00 руб."
     * gives 150000. Math.round keeps 0.29 × 100 = 28.999… from becoming 28.
     */
    private static long kopecks(String label) throws Exception
    {
        String d = Emu.describe(Emu.current());
        int at = d.indexOf(label) + label.length();
        return Math.round(Double.parseDouble(d.substring(at, d.indexOf(' ', at))) * 100);
    }

    /**
     * Throws, rather than returning null, so a missing entry fails the test with the session id.
     */
    private static HistoryEntry entry(int session)
    {
        for (int i = 0; i < HistoryScreen.entries.size(); i++)
        {
            HistoryEntry e = (HistoryEntry) HistoryScreen.entries.elementAt(i);
            if (e.source.id == session)
            {
                return e;
            }
        }
        throw new AssertionError("no history entry " + session);
    }

    /** Opens an operator's form, fills it and presses Оплатить; returns the request's session id. */
    private static int payPhone(String operator, String phone, String amount) throws Exception
    {
        Emu.open(new String[] {"Платежи", "Мобильная связь", operator});
        Emu.type("Номер телефона", phone);
        Emu.type("Сумма", amount);
        Emu.press("Оплатить");
        Emu.waitFor(Strings.get("$TUserRequestCaption"));
        // The wait for the confirmation caption comes first, so _SESSION already holds the id of
        // the request just built.
        return MBank.settings.getInt("_SESSION", 0);
    }

    private static long balance() throws Exception
    {
        Emu.open(new String[] {"Баланс"});
        Emu.send("1234");
        Emu.waitFor("Баланс");
        long balance = kopecks("Баланс: ");
        Emu.press("OK");
        return balance;
    }

    /** Balance, a phone top-up over HTTP (short PIN refused first), then a payment above the balance. */
    @Test
    public void httpPaymentShowsTheBanksResultAndRefusal() throws Exception
    {
        Emu.personalize();
        long balance = balance();

        int session = payPhone("МТС", "9161112233", "100");
        assertShows("Оплатить 100.00 руб. за телефон 9161112233?");
        // A two-digit PIN is refused on the device, before anything is sent.
        Emu.type(Strings.get("$PinuName"), "12");
        Emu.press("OK");
        assertEquals(Strings.get("$PinuErr"), Emu.alertText());
        Emu.dismiss();
        Emu.send("1234");
        Emu.waitFor("Платёж выполнен");
        assertShows("Оплачено: 100.00");
        // 100 руб. is 10000 kopecks off the balance read before the payment.
        assertEquals(balance - 10000, kopecks("Остаток: "));
        assertEquals("PAY", entry(session).extras.getOperation());
        // Status 0 marks a success; the refused payment below gets 1.
        assertEquals(0, entry(session).source.status);
        Emu.press("OK");

        // another operator's form: the same form ignores the same command within 3 s
        session = payPhone("Билайн", "9031112233", "15000");
        // 15000 руб. is more than the whole balance, so the bank refuses it.
        Emu.send("1234");
        Emu.waitFor("Сообщение");
        assertShows("Недостаточно средств");
        assertEquals(1, entry(session).source.status);
        Emu.press("OK");
    }

    /** The request is built on its own thread, not on the one that pressed the button. */
    @Test
    public void requestIsBuiltOffTheKeyThread() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[0]);
        FormScreen f = (FormScreen) BaseScreen.findByKey("BAL.REQ");
        final FormValueResolver values = new FormValueResolver(f);
        // An array, so the anonymous resolver can record the thread from inside its method.
        final Thread[] first = new Thread[1];
        f.launch((TextElement) f.buttons.elementAt(0), null, new TemplateEngine()
        {
            public String resolveToken(String key, boolean marked, String fallback)
            {
                // Only the first thread that resolves a token is kept.
                if (first[0] == null)
                {
                    first[0] = Thread.currentThread();
                }
                return values.resolveToken(key, marked, fallback);
            }
        }, f.parent);
        Emu.send("1234");
        Emu.waitFor("Баланс");
        Emu.press("OK");
        // The test thread pressed the button, so the resolution must have run on another thread.
        assertTrue(first[0] != Thread.currentThread());
    }

    /** A shop payment by binary SMS (button id 10). */
    @Test
    public void smsPaymentShowsTheBanksResult() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Платежи", "Магазины и услуги", "Оплата по SMS"});
        // Gives the screen 200 ms to appear; without a saved card the card editor is shown first.
        Thread.sleep(200);
        if (Emu.current().getTitle().equals("Карта"))
        {
            // no card yet: the card editor comes first
            Emu.type("Название", "Visa");
            Emu.type("Номер карты", "4111111111111111");
            Emu.press("Сохранить");
            Emu.waitFor("Оплата по SMS");
        }
        Emu.type("Номер заказа", "5555");
        Emu.type("Сумма", "10");
        Emu.press("Оплатить");
        Emu.waitFor(Strings.get("$TUserRequestCaption"));
        assertTrue(MBank.smsListener.handler instanceof unnamed.SmsFormSender);
        int session = MBank.settings.getInt("_SESSION", 0);
        Emu.send("1234");
        Emu.waitFor("Платёж выполнен");
        assertShows("Оплачено: 10.00");
        assertEquals("PAY", entry(session).extras.getOperation());
        Emu.press("OK");
    }

    /** Баланс по SMS (id 4) goes as a text SMS; the bank's text answer shows as a message. */
    @Test
    public void plainRequestIsAnsweredByText() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Баланс по SMS"});
        Emu.waitFor(Strings.get("$TUserRequestCaption"));
        Emu.press("OK");
        String answer = Emu.alertText();
        assertTrue(answer, answer.startsWith("Баланс: "));
        Emu.dismiss();
    }

    /** The menu update comes by SMS in parts: the wait title counts them, then the menu is updated. */
    @Test
    public void longReplyArrivesInParts() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Настройки", "Обновить меню"});
        // send returns the wait screen, whose title carries the "[received/total]" count of SMS
        // parts.
        Displayable wait = Emu.send("1234");
        Emu.message(Strings.get("$TMenuRef"));
        assertTrue(wait.getTitle(), wait.getTitle().matches("\\[\\d+/\\d+\\].*"));
        Emu.press("OK");
    }

    /** Back on the send screen cancels: the bank's answer shows nothing. */
    @Test
    public void backOnTheSendScreenCancels() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Баланс"});
        Emu.waitFor(Strings.get("$TUserRequestCaption"));
        Emu.type(Strings.get("$PinuName"), "1234");
        Displayable confirmation = Emu.current();
        // Holds Emu.bank's monitor while sending and pressing Назад. After the release, the 500 ms
        // sleep checks that a late answer does not replace the confirmation.
        synchronized (Emu.bank)
        {
            Emu.press("OK");
            Emu.message(Strings.get("$TSending"));
            Emu.press("Назад");
            Emu.waitFor(confirmation);
        }
        Thread.sleep(500);
        assertSame(confirmation, Emu.current());
        Emu.press("Назад");
    }

    /** Такси's cities that cannot be fetched are reported, and the city list keeps its rows. */
    @Test
    public void urlListThatFailsIsReported() throws Exception
    {
        Emu.personalize();
        String host = MBank.settings.get("_bankHost", "");
        // Nothing listens on port 1 of the loopback address, so the city list cannot be fetched.
        // The finally block restores the host for later tests.
        MBank.settings.put("_bankHost", "127.0.0.1:1");
        try
        {
            Emu.open(new String[] {"Платежи", "Магазины и услуги"});
            Emu.select("Такси");
            assertEquals(Strings.get("$Err122"), Emu.alertText());
        }
        finally
        {
            MBank.settings.put("_bankHost", host);
        }
        FormsTest.dismiss();
        assertTrue(((ChoiceGroup) ((FormScreen) BaseScreen.findByKey("TAXI")).form.get(0)).size() > 0);
    }

    /** An icon answered by a page whose content-base address is missing is skipped; the icons queued stay. */
    @Test
    public void iconLeadingNowhereKeepsTheQueue() throws Exception
    {
        Emu.start();
        DownloadQueue queue = BaseScreen.iconQueue;
        queue.enqueue("later");
        // wait needs the monitor. Taking it before the downloader starts keeps a notify from
        // coming before the wait; after 5 s the test goes on anyway.
        synchronized (MBank.downloadLock)
        {
            new ImageDownloader("moved", null, queue);
            MBank.downloadLock.wait(5000);
        }
        // removeElement is true only if "later" is still queued after the failed icon.
        assertTrue(queue.getQueue().removeElement("later"));
    }

    /** Back from a request that could not be sent: the confirmation shows its text again and keeps the PIN field. */
    @Test
    public void unsentRequestReturnsToTheConfirmationWithItsPinField() throws Exception
    {
        Emu.personalize();
        String url = MBank.settings.get("_url", "");
        // The request text is off while the confirmation is built and on before OK, so the
        // asserted text shows only once the confirmation is rebuilt after Назад.
        MBank.settings.put("showRequestText", "false");
        // Port 1 makes the send fail, which leads to "Запрос не отправлен".
        MBank.settings.put("_url", "http://127.0.0.1:1/");
        try
        {
            Emu.open(new String[] {"Баланс"});
            Emu.waitFor(Strings.get("$TUserRequestCaption"));
            Emu.type(Strings.get("$PinuName"), "1234");
            MBank.settings.put("showRequestText", "true");
            Emu.press("OK");
            Emu.message("Запрос не отправлен");
            Emu.press("Назад");
            Emu.waitFor(Strings.get("$TUserRequestCaption"));
            assertShows("Запросить баланс? | " + Strings.get("$PinuName"));
            Emu.press("Назад");
        }
        finally
        {
            MBank.settings.put("_url", url);
        }
    }

    /** The bank's icon shows in the root list row of Баланс; Такси's cities come from the bank's list, and a list left empty still pays. */
    @Test
    public void bankIconAndUrlListLoad() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[0]);
        List root = (List) Emu.current();
        int row = 0;
        while (!root.getString(row).startsWith("Баланс"))
        {
            row++;
        }
        // Icons arrive in the background: polls up to 5 s for the row's image.
        for (int i = 0; i < 100 && root.getImage(row) == null; i++)
        {
            Thread.sleep(50);
        }
        assertNotNull(root.getImage(row));

        Emu.open(new String[] {"Платежи", "Магазины и услуги", "Такси"});
        Emu.waitFor("Такси");
        ChoiceGroup city = (ChoiceGroup) Emu.item("Город");
        // Waits up to 5 s for the five cities of the bank's list. Index 2 is its third line.
        for (int i = 0; i < 100 && city.size() < 5; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("Новосибирск", city.getString(2));
        // a list answered with no lines leaves no city to pick: the payment goes with an empty city
        FormScreen taxi = (FormScreen) BaseScreen.findByKey("TAXI");
        // Both the visible choice group and the form's own data are emptied, so no city is left to
        // send.
        city.deleteAll();
        ((ChoiceData) taxi.items[0]).items.removeAllElements();
        // Parameter 3 of the built request is the city; with no rows it is the empty string.
        assertEquals("", ((StringParam) taxi.paramStore.buildRequest(null, false).params.elementAt(3)).getValue());
        Emu.type("Сумма", "10");
        Emu.press("Оплатить");
        Emu.send("3571");
        FormsTest.form("Платёж выполнен");
        Emu.press("OK");
    }
}
