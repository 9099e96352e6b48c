package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FormsTest
{
    @Test
    public void formsShowTheirItemsAndRefuseBadValuesWithTheirMessages() throws Exception
    {
        Emu.personalize();
        CardsTest.openShop();
        assertTrue(Emu.item("Номер заказа") instanceof TextField);
        assertEquals("Чек на e-mail*;Срочный платёж;", ListsTest.rows((ChoiceGroup) Emu.item("Дополнительно")));
        assertEquals("Товары*;Услуги;", ListsTest.rows((ChoiceGroup) Emu.item("Назначение")));
        assertTrue(ListsTest.rows((ChoiceGroup) Emu.item("Карта")).endsWith("Новая карта;"));
        Emu.type("Номер заказа", "12");
        Emu.type("Сумма", "10");
        assertEquals("Номер заказа: от 4 цифр", refusal("Оплатить"));
        // The rebuild has to keep the value that was typed.
        assertEquals("12", ((TextField) Emu.item("Номер заказа")).getString()); // kept through the rebuild its checkboxes cause

        Emu.open(new String[] {"Платежи", "Магазины и услуги", "Налоги"});
        form("Налоги");
        Emu.type("ИНН", "1234567890");
        // With an invalid ИНН, the ИНН message comes first.
        Emu.type("Срок", "0130");
        Emu.type("Сумма", "10");
        assertEquals("Неверный ИНН (10 цифр)", refusal("Оплатить"));
        Emu.type("ИНН", "7707083893");
        Emu.type("Срок", "0120");
        Thread.sleep(3000); // the same button again within 3 s is ignored
        // With a valid ИНН, the term is refused next.
        assertEquals("Срок действия карты истёк.", refusal("Оплатить"));

        Emu.open(new String[] {"Настройки", "Сброс пароля"});
        form("Сброс пароля");
        Emu.type("Номер карты", "4111111111111112");
        Emu.type("PIN", "3571");
        // Differs from the test card only in the last digit.
        assertEquals("Неверный номер карты", refusal("Сбросить"));
    }

    @Test
    public void pinChangeRefusesASimplePinAndAMismatchedConfirmation() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Настройки", "Смена PIN"});
        form("Смена PIN");
        Emu.type("Текущий", "3571");
        Emu.type("Новый PIN", "1234");
        Emu.type("Новый PIN ещё", "1234");
        // A simple PIN is refused even when both entries match.
        assertEquals("Слишком простой пароль", refusal("Сменить"));
        Emu.type("Текущий", "3571");
        Emu.type("Новый PIN", "7392");
        Emu.type("Новый PIN ещё", "7393");
        // Сменить was pressed less than 3 s ago.
        Thread.sleep(3000);
        assertEquals("Значения не совпадают", refusal("Сменить"));
        // A mismatch clears the confirmation field.
        assertEquals("", ((TextField) Emu.item("Новый PIN ещё")).getString());
    }

    /** Presses the button and returns the text of the alert that refuses it; the form is back after. */
    private static String refusal(String button) throws Exception
    {
        // The alert must appear within 10 s, or alertText fails.
        Emu.press(button);
        String text = Emu.alertText();
        dismiss();
        return text;
    }

    /** Closes the alert and waits until the screen it covered is back. */
    static void dismiss() throws Exception
    {
        Emu.dismiss();
        // Up to 5 s for the covered screen to come back.
        for (int i = 0; i < 100 && Emu.current() instanceof Alert; i++)
        {
            Thread.sleep(50);
        }
    }

    /** Waits for a form (no alert over it) whose title starts with the text. */
    static Form form(String title) throws Exception
    {
        // Waits up to 5 s for a Form whose title starts with the text. waitFor then fails with a
        // description if the title does not match.
        for (int i = 0; i < 100 && !(Emu.current() instanceof Form && Emu.current().getTitle().startsWith(title)); i++)
        {
            Thread.sleep(50);
        }
        Emu.waitFor(title);
        return (Form) Emu.current();
    }

    /** The emulator's report of a changed item (a key press on it) to the form's listener. */
    static void change(Item item) throws Exception
    {
        // The host keeps this private; calling it gives the form's listener the same report a key
        // press on the item would.
        Method m = Form.class.getDeclaredMethod("fireItemStateListener", new Class[] {Item.class});
        m.setAccessible(true);
        m.invoke(Emu.current(), new Object[] {item});
    }
}
