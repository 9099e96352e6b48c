package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class CardsTest
{
    /**
     * Menu paths for Emu.open, one item per level from the start screen.
     */
    static final String[] SHOP = {"Платежи", "Магазины и услуги", "Интернет-магазин"};
    static final String[] CARDS = {"Мои карты"};

    @Test
    public void cardEditorAddsEditsAndDeletesCardsAndTheFormsCardListFollows() throws Exception
    {
        Emu.personalize();
        // Deletes one card per pass until Мои карты no longer opens as a List.
        for (Emu.open(CARDS); Emu.waitFor("Мои карты") instanceof List; Emu.open(CARDS))
        {
            Emu.select("");
            FormsTest.form("Карта");
            Emu.press("Удалить");
            FormsTest.form(MBank.appTitle);
            Emu.press("OK");
            FormsTest.form("Карта");
            Thread.sleep(3000); // the same button again within 3 s is ignored
        }

        // with no card, the payment form opens the editor first and comes back after the save
        Emu.open(SHOP);
        FormsTest.form("Карта");
        Emu.type("Название", "Зарплатная");
        Emu.type("Номер карты", "4111111111111111");
        Emu.press("Сохранить");
        FormsTest.form("Интернет-магазин");
        // The form's list holds the saved card plus the Новая карта row.
        assertEquals("Зарплатная - 4111111111111111*;Новая карта;", ListsTest.rows((ChoiceGroup) Emu.item("Карта")));
        // the editor itself stays on the saved card, so Мои карты opens that card and not a new one
        for (int i = 0; i < CardStore.stores.size(); i++)
        {
            FormScreen editor = ((CardStore) CardStore.stores.elementAt(i)).owner;
            if (editor != null)
            {
                assertEquals("Зарплатная - 4111111111111111*;Новая карта;", ListsTest.rows((ChoiceGroup) editor.cardField.item));
            }
        }
        Emu.open(CARDS);
        assertEquals("Зарплатная - 4111111111111111;", ListsTest.rows(ListsTest.list("Мои карты")));

        Emu.select("Зарплатная");
        FormsTest.form("Карта");
        assertEquals("Зарплатная", ((TextField) Emu.item("Название")).getString());
        Emu.type("Название", "Основная");
        // the number is a sensitive field, shown empty; the save checks its length and Luhn digit
        Emu.press("Сохранить");
        // The number field shows empty, so saving without retyping fails the 16-19 digit check.
        assertEquals("Номер карты: 16-19 цифр", Emu.alertText());
        Emu.dismiss();
        // 16 digits with a wrong check digit: the length check passes and the Luhn check fails.
        Emu.type("Номер карты", "4111111111111112");
        // Waits out the 3 s repeat guard after the previous Сохранить.
        Thread.sleep(3000);
        Emu.press("Сохранить");
        assertEquals(Strings.get("$ErrLuhn"), Emu.alertText());
        Emu.dismiss();
        Emu.type("Номер карты", "4111111111111111");
        Thread.sleep(3000);
        Emu.press("Сохранить");
        Emu.press("Назад");
        assertEquals("Основная - 4111111111111111;", ListsTest.rows(ListsTest.list("Мои карты")));

        openShop();
        ChoiceGroup cards = (ChoiceGroup) Emu.item("Карта");
        assertEquals("Основная - 4111111111111111*;Новая карта;", ListsTest.rows(cards));
        // Row 1 is Новая карта; picking it opens the editor on an empty card.
        cards.setSelectedIndex(1, true);
        FormsTest.change(cards);
        FormsTest.form("Карта");
        assertEquals("", ((TextField) Emu.item("Номер карты")).getString());
        Emu.type("Название", "Вторая");
        Emu.type("Номер карты", "5500000000000004");
        Thread.sleep(3000);
        Emu.press("Сохранить");
        FormsTest.form("Интернет-магазин");
        assertTrue(ListsTest.rows((ChoiceGroup) Emu.item("Карта")).indexOf("Вторая - 5500000000000004") >= 0);

        // one card's editor, then another's: each shows and saves its own card
        Emu.open(new String[] {"Мои карты", "Вторая"});
        assertEquals("Вторая", ((TextField) Emu.item("Название")).getString());
        Emu.press("Назад");
        Emu.open(new String[] {"Мои карты", "Основная"});
        assertEquals("Основная", ((TextField) Emu.item("Название")).getString());
        // The sensitive number must be typed again, or the save fails the length check.
        Emu.type("Номер карты", "4111111111111111");
        Emu.press("Сохранить");
        Emu.press("Назад");
        assertEquals("Вторая - 5500000000000004;Основная - 4111111111111111;", ListsTest.rows(ListsTest.list("Мои карты")));

        Emu.open(new String[] {"Мои карты", "Вторая"});
        FormsTest.form("Карта");
        Emu.press("Удалить");
        // > 0 requires text before the question, not only its presence.
        assertTrue(Emu.describe(FormsTest.form(MBank.appTitle)).indexOf("Удалить карту?") > 0);
        Emu.press("OK");
        FormsTest.form("Карта");
        Emu.open(CARDS);
        assertEquals("Основная - 4111111111111111;", ListsTest.rows(ListsTest.list("Мои карты")));
        openShop();
        assertEquals("Основная - 4111111111111111*;Новая карта;", ListsTest.rows((ChoiceGroup) Emu.item("Карта")));

        // the card picked the last time again, then «Новая карта» in the editor's popup: a new card, the picked one kept
        Emu.open(new String[] {"Мои карты", "Основная"});
        Emu.press("Назад");
        Emu.open(new String[] {"Мои карты", "Основная"});
        ChoiceGroup popup = (ChoiceGroup) Emu.item("Карта");
        // The last popup row is Новая карта.
        popup.setSelectedIndex(popup.size() - 1, true);
        FormsTest.change(popup);
        assertEquals("", ((TextField) Emu.item("Название")).getString());
        Emu.type("Название", "Третья");
        Emu.type("Номер карты", "4012888888881881");
        Emu.press("Сохранить");
        Emu.press("Назад");
        assertEquals("Третья - 4012888888881881;Основная - 4111111111111111;", ListsTest.rows(ListsTest.list("Мои карты")));
    }

    /** Opens the shop payment form; with no card stored, the card editor it opens first adds one. */
    static void openShop() throws Exception
    {
        Emu.open(SHOP);
        // With no card stored, the editor opens in place of the form, titled Карта.
        if (FormsTest.form("").getTitle().startsWith("Карта"))
        {
            Emu.type("Название", "Основная");
            Emu.type("Номер карты", "4111111111111111");
            Emu.press("Сохранить");
        }
        FormsTest.form("Интернет-магазин");
    }
}
