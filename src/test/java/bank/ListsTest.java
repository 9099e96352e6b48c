package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ListsTest
{
    @Test
    public void listsShowTheirIconsAndBackReturnsToTheParent() throws Exception
    {
        Emu.personalize();
        // An empty path stops at the root menu.
        Emu.open(new String[0]);
        List root = list("MBank");
        assertNotNull("Платежи has icon 3", root.getImage(row(root, "Платежи")));
        assertNotNull("Мои карты has icon card", root.getImage(row(root, "Мои карты")));
        assertNull(root.getImage(row(root, "Настройки")));
        Emu.select("Платежи");
        list("Платежи");
        Emu.select("Мобильная связь");
        list("Мобильная связь");
        Emu.press("Назад");
        list("Платежи");
        Emu.press("Назад");
        // Two Назад presses lead back to the very root list object.
        assertEquals(MBank.rootMenu.listView, list("MBank"));
    }

    @Test
    public void helpButtonsShowTheMessageTheInfoAndAskBeforeTheLink() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Справка"});
        FormsTest.form("Справка");
        Emu.press("Сообщение");
        assertTrue(Emu.describe(FormsTest.form("Сообщение")).indexOf("Спасибо, что вы с нами!") > 0);
        Emu.press("OK");
        list("MBank");
        Emu.open(new String[] {"Справка"});
        FormsTest.form("Справка");
        Emu.press("Инфо");
        assertEquals("MBank: мобильный банк. Поддержка: 8080.", Emu.alertText());
        FormsTest.dismiss();
        Emu.press("Сайт банка");
        assertTrue(Emu.describe(FormsTest.form(MBank.appTitle)).indexOf("Открыть сайт банка?") > 0);
        Emu.press("OK");
        FormsTest.form("Справка");
    }

    /** A link with no question in the menu opens at once: no empty question before it. */
    @Test
    public void linkWithoutAQuestionOpensAtOnce() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Справка"});
        FormsTest.form("Справка");
        TextElement link = null;
        for (int i = 0; i < BaseScreen.findByKey("HELP").buttons.size(); i++)
        {
            MenuItem b = (MenuItem) BaseScreen.findByKey("HELP").buttons.elementAt(i);
            link = b.command.getLabel().equals("Сайт банка") ? (TextElement) b : link;
        }
        // The link's question is kept and restored in finally, so later tests still see it.
        String question = link.prefix;
        link.prefix = "";
        try
        {
            Thread.sleep(3000); // the same button again within 3 s is ignored
            Emu.press("Сайт банка");
            Emu.settle();
            // Still on Справка: no question form came up.
            assertEquals("Справка", Emu.current().getTitle());
        }
        finally
        {
            link.prefix = question;
        }
    }

    @Test
    public void everyScreenOfTheMenuOpens() throws Exception
    {
        Emu.personalize();
        walk(new String[0]);
    }

    /** Opens every row of the list at the path, and the rows of the lists they open, in turn. */
    private static void walk(String[] path) throws Exception
    {
        Emu.open(path);
        List list = (List) Emu.current();
        // Row texts are read first, since each row is reopened from the root menu.
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = list.getString(i);
        }
        for (int i = 0; i < rows.length; i++)
        {
            String[] next = new String[path.length + 1];
            System.arraycopy(path, 0, next, 0, path.length);
            next[path.length] = rows[i];
            // Each row opens from the root again; open keeps the same path 3.5 s apart.
            Emu.open(next);
            Thread.sleep(200);
            Displayable shown = Emu.current();
            // Every row must lead to some other screen.
            assertTrue(java.util.Arrays.asList(next) + " opens nothing", shown != list);
            // Only error alerts fail the walk; other alerts pass.
            assertTrue(Emu.describe(shown), !(shown instanceof Alert) || ((Alert) shown).getType() != AlertType.ERROR);
            // Descends only into lists titled as their row, and at most two levels below the root.
            if (shown instanceof List && rows[i].equals(shown.getTitle()) && path.length < 2)
            {
                walk(next);
            }
            else if (shown.getTitle() != null && !(shown instanceof Alert))
            {
                // leave as the user does, so a mode the screen started (favourites browse) ends
                try
                {
                    // Screens without Назад are left as they are.
                    Emu.press("Назад");
                }
                catch (AssertionError noBack)
                {
                }
                if (rows[i].equals("Язык"))
                {
                    // leaving Язык reloads the menu with a message; closed as the user does, so its 5 s timer
                    // does not reopen Настройки during a later test
                    Emu.message(Strings.get("$TMenuRef"));
                    Emu.press("OK");
                }
            }
        }
    }

    /** Waits for a list whose title starts with the text. */
    static List list(String title) throws Exception
    {
        for (int i = 0; i < 100 && !(Emu.current() instanceof List && Emu.current().getTitle().startsWith(title)); i++)
        {
            Thread.sleep(50);
        }
        Emu.waitFor(title);
        return (List) Emu.current();
    }

    /** The first row that contains the text, or -1. */
    static int row(Choice c, String part)
    {
        for (int i = 0; i < c.size(); i++)
        {
            if (c.getString(i).indexOf(part) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /** The rows, the selected one marked with *. */
    static String rows(Choice c)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < c.size(); i++)
        {
            // Example: two rows with the first selected give "Товары*;Услуги;".
            b.append(c.getString(i)).append(c.isSelected(i) ? "*" : "").append(';');
        }
        return b.toString();
    }
}
