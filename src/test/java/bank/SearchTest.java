/*
 * Checks three ways of finding a payee by driving the running program through the Emu, FormsTest
 * and ListsTest helpers. The three ways are typing part of a name, narrowing by category then
 * region (or region then category), and typing a phone number. The phone number either opens its
 * operator's form or leaves a manual operator choice. Screens are reached by menu path through
 * Emu.open and checked through list rows that ListsTest.rows joins as "a;b;".
 */
package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public class SearchTest
{
    @Test
    public void searchFindsPayeesByPartOfTheNameKeepsTheTextAndSaysWhenNothingMatches() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Поиск"});
        FormsTest.form("Поиск");
        Emu.type("Название получателя", "магаз");
        Emu.press("Найти");
        // "магаз" matches inside "Интернет-магазин" and also the capitalised start of "Магазины и
        // услуги", so the search looks for the text anywhere in a name and ignores case.
        assertEquals("Интернет-магазин;Магазины и услуги;", ListsTest.rows(ListsTest.list("Найдено")));
        Emu.open(new String[] {"Поиск"});
        FormsTest.form("Поиск");
        // Reopening the form keeps the text typed the last time.
        assertEquals("магаз", ((TextField) Emu.item("Название получателя")).getString());
        Emu.type("Название получателя", "яяя");
        Thread.sleep(3000); // the same button again within 3 s is ignored
        Emu.press("Найти");
        assertEquals("Ничего не найдено", Emu.alertText());
        FormsTest.dismiss();
    }

    @Test
    public void locatorNarrowsByCategoryAndRegion() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Поиск по категориям", "По категории"});
        assertEquals("Мобильная связь;Магазины и услуги;", ListsTest.rows(ListsTest.list("Выбор")));
        Emu.select("Магазины и услуги");
        assertEquals("Москва;Санкт-Петербург;", ListsTest.rows(ListsTest.list("Уточните")));
        Emu.select("Санкт-Петербург");
        // Санкт-Петербург here and Москва below give different payees under the same category,
        // with Интернет-магазин in both lists.
        assertEquals("Интернет-магазин;Оплата по SMS;", ListsTest.rows(ListsTest.list("Получатели")));

        Emu.open(new String[] {"Поиск по категориям", "По региону"});
        assertEquals("Москва;Санкт-Петербург;", ListsTest.rows(ListsTest.list("Выбор")));
        Emu.select("Москва");
        assertEquals("Мобильная связь;Магазины и услуги;", ListsTest.rows(ListsTest.list("Уточните")));
        Emu.select("Магазины и услуги");
        assertEquals("Интернет-магазин;Такси;", ListsTest.rows(ListsTest.list("Получатели")));
        Emu.select("Такси");
        FormsTest.form("Такси");
    }

    @Test
    public void phoneNumberOpensItsOperatorsFormOrTheManualChoice() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Платежи", "Мобильная связь", "Оплата по номеру"});
        Form manual = FormsTest.form("Оплата по номеру");
        Emu.type("Номер телефона", "9161234567");
        FormsTest.change(Emu.item("Номер телефона"));
        // The operator lookup switches screens on its own, so this polls for up to 5 s (100 × 50
        // ms) until the manual form is no longer current.
        for (int i = 0; i < 100 && Emu.current() == manual; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("МТС*;", ListsTest.rows((ChoiceGroup) Emu.item("Оператор")));
        // Correcting the number on the found form brings back the manual choice, whose keys still work.
        Form found = (Form) Emu.current();
        Emu.type("Номер телефона", "916123456");
        FormsTest.change(Emu.item("Номер телефона"));
        Emu.waitFor(manual);
        Emu.settle();
        // A DOWN key sent straight to the display must still be handled after the form switch;
        // settle reports whether it was.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.DOWN));
        assertTrue("the host's key handling stopped", Emu.settle());
        Emu.type("Номер телефона", "9161234567");
        FormsTest.change(Emu.item("Номер телефона"));
        // The full number brings back the very Form object found the first time, not a new one.
        Emu.waitFor(found);
        Emu.press("Далее");
        FormsTest.form("МТС");
        assertEquals("9161234567", ((TextField) Emu.item("Номер телефона")).getString());

        Emu.open(new String[] {"Платежи", "Мобильная связь", "Оплата по номеру"});
        FormsTest.form("Оплата по номеру");
        Emu.type("Номер телефона", "9251234567");
        FormsTest.change(Emu.item("Номер телефона"));
        // A number that matches no operator raises this alert and leaves both operators in the
        // choice.
        assertTrue(Emu.alertText().startsWith("Оператора определить не удалось."));
        FormsTest.dismiss();
        ChoiceGroup operators = (ChoiceGroup) Emu.item("Оператор");
        assertEquals("МТС*;Билайн;", ListsTest.rows(operators));
        operators.setSelectedIndex(1, true);
        // The selection is reported as a change before Далее, which then opens the chosen
        // operator's form with the typed number.
        FormsTest.change(operators);
        Emu.press("Далее");
        FormsTest.form("Билайн");
        assertEquals("9251234567", ((TextField) Emu.item("Номер телефона")).getString());
    }
}
