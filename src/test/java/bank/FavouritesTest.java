/*
 * Drives the favourites and history screens end to end through Emu, which presses commands by
 * label, fills fields by label and waits for screens by title. Each test first activates the
 * device once per JVM with Emu.personalize, then adds, opens, renames, replays or deletes entries.
 * Favourites and history live in the one running program, so the first and last tests delete the
 * favourites they add before ending. Pauses of about 3 s let a repeated command on a form take
 * effect.
 */
package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FavouritesTest
{
    @Test
    public void favouriteIsAddedOpenedRenamedAndDeleted() throws Exception
    {
        Emu.personalize();
        CardsTest.openShop();
        Emu.type("Номер заказа", "515151");
        Emu.type("Сумма", "25");
        Emu.press("В избранное");
        FormsTest.form("Избранное");
        // An empty name is refused with an alert; dismissing it returns to the same name form,
        // where the real name is typed next.
        Emu.type("Название", "");
        Emu.press("OK");
        assertEquals("Введите название", Emu.alertText());
        FormsTest.dismiss();
        Emu.type("Название", "Заказ 515151");
        Emu.press("OK");
        // The message form titled MBank.appTitle confirms the save and OK leaves it; row gives -1
        // when the name is absent, so the check needs an index of at least 1.
        FormsTest.form(MBank.appTitle);
        Emu.press("OK");
        assertTrue(ListsTest.row(ListsTest.list("Избранное"), "Заказ 515151") > 0);

        CardsTest.openShop();
        Thread.sleep(3000); // the same button again within 3 s is ignored
        Emu.press("В избранное");
        FormsTest.form("Избранное");
        // Differs from the saved name only in case, yet the test expects the Имя занято form, so
        // the clash check ignores case.
        Emu.type("Название", "заказ 515151");
        Emu.press("OK");
        FormsTest.form("Имя занято");
        // Назад leaves the clash form without saving and goes back to the name form.
        Emu.press("Назад");
        FormsTest.form("Избранное");

        // Opening the favourite refills the shop form; the amount typed as 25 comes back formatted
        // as 25.00.
        Emu.open(new String[] {"Избранное", "Заказ 515151"});
        FormsTest.form("Интернет-магазин");
        assertEquals("515151", ((TextField) Emu.item("Номер заказа")).getString());
        assertEquals("25.00", ((TextField) Emu.item("Сумма")).getString());
        Emu.press("Переименовать");
        FormsTest.form("Переименовать");
        ((TextField) ((RenameForm) Emu.current()).get(0)).setString("Заказ 2");
        Emu.press("Переименовать");
        FormsTest.form("Интернет-магазин");

        Emu.open(new String[] {"Избранное"});
        List favourites = ListsTest.list("Избранное");
        // After the rename the old name is no longer listed.
        assertEquals(-1, ListsTest.row(favourites, "Заказ 515151"));
        favourites.setSelectedIndex(ListsTest.row(favourites, "Заказ 2"), true);
        Emu.press("Удалить");
        // Удалить first asks for confirmation, quoting the name in the question.
        assertTrue(Emu.describe(FormsTest.form(MBank.appTitle)).indexOf("\"Заказ 2\"?") > 0);
        Emu.press("OK");
        assertEquals(-1, ListsTest.row(ListsTest.list("Избранное"), "Заказ 2"));
    }

    @Test
    public void historyEntryOpensWithItsValuesAndReplays() throws Exception
    {
        Emu.personalize();
        CardsTest.openShop();
        Emu.type("Номер заказа", "434343");
        Emu.type("Сумма", "12.34");
        ((ChoiceGroup) Emu.item("Назначение")).setSelectedIndex(1, true);
        Emu.press("Оплатить");
        FormsTest.form("Подтверждение");
        Emu.type("PIN", "3571");
        Emu.press("OK");
        FormsTest.form("Платёж выполнен");
        // a newer entry above it: the entry opened is the one replayed
        Emu.open(new String[] {"Платежи", "Мобильная связь", "МТС"});
        Emu.type("Номер телефона", "9161112233");
        Emu.type("Сумма", "10");
        Emu.press("Оплатить");
        Emu.send("3571");
        FormsTest.form("Платёж выполнен");

        Emu.open(new String[] {"История"});
        List history = ListsTest.list("История");
        history.setSelectedIndex(ListsTest.row(history, "Интернет-магазин"), true);
        Emu.press("Открыть");
        // Opening the entry shows its summary with the amount paid, not the payment form itself.
        assertTrue(Emu.describe(FormsTest.form("Платёж")).indexOf("Оплачено: 12.34 руб.") > 0);
        Emu.press("Повторить");
        FormsTest.form("Интернет-магазин");
        assertEquals("434343", ((TextField) Emu.item("Номер заказа")).getString());
        assertEquals("12.34", ((TextField) Emu.item("Сумма")).getString());
        assertEquals("Товары;Услуги*;", ListsTest.rows((ChoiceGroup) Emu.item("Назначение")));
        // the history text reads the card after one saved value per checkbox
        FormScreen shop = (FormScreen) BaseScreen.findByKey("SHOP.NET");
        for (int i = 0; i < HistoryScreen.entries.size(); i++)
        {
            HistoryEntry paid = (HistoryEntry) HistoryScreen.entries.elementAt(i);
            // Entries with other titles pass at once; only SHOP.NET entries must have a card line
            // in their text.
            assertTrue(!"SHOP.NET".equals(paid.title) || FormScreen.getHistoryText(shop, paid).indexOf("\nКарта ") > 0);
        }
        Thread.sleep(3000);
        Emu.press("Оплатить");
        assertTrue(Emu.describe(FormsTest.form("Подтверждение")).indexOf("12.34 руб. по заказу 434343") > 0);
        // Назад leaves the confirmation, so the replay sends no second payment.
        Emu.press("Назад");
    }

    /** A name clash while adding from Избранное: Назад returns to the name, Заменить replaces the favourite. */
    @Test
    public void nameClashDuringTheBrowseReplacesTheFavourite() throws Exception
    {
        Emu.personalize();
        // Both passes save under one name: the first stores 30, and the second clashes and
        // replaces it with 70, as checked after the loop.
        String[] amounts = {"30", "70"};
        for (int i = 0; i < amounts.length; i++)
        {
            Emu.open(new String[] {"Избранное", "Добавить в избранное", "Мобильная связь", "МТС"});
            Emu.type("Номер телефона", "9167770000");
            Emu.type("Сумма", amounts[i]);
            Emu.press("Оплатить");
            FormsTest.form("Избранное");
            Emu.type("Название", "МТС дом");
            Emu.press("OK");
            // Only the second pass hits the clash, because the first finds the name free and goes
            // straight to the saved message.
            if (i > 0)
            {
                FormsTest.form("Имя занято");
                Emu.press("Назад");
                FormsTest.form("Избранное");
                Thread.sleep(3000); // the same button again within 3 s is ignored
                Emu.press("OK");
                FormsTest.form("Имя занято");
                // Заменить overwrites the favourite already under this name instead of returning
                // to the name form.
                Emu.press("Заменить");
            }
            FormsTest.form(MBank.appTitle);
            Emu.press("OK");
        }
        Emu.open(new String[] {"Избранное", "МТС дом"});
        assertEquals("70.00", ((TextField) Emu.item("Сумма")).getString());
        Emu.open(new String[] {"Избранное"});
        List favourites = ListsTest.list("Избранное");
        favourites.setSelectedIndex(ListsTest.row(favourites, "МТС дом"), true);
        Emu.press("Удалить");
        FormsTest.form(MBank.appTitle);
        Emu.press("OK");
        // The name is gone once more, so the first pass of the loop again finds it free.
        assertEquals(-1, ListsTest.row(ListsTest.list("Избранное"), "МТС дом"));
    }
}
