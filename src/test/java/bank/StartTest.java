/*
 * Walks a first start from the licence screen through activation and the offer to the root menu,
 * then checks the exit question asked from the root.
 */
package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    /** First run: licence, terms, activation; the offer ends the first run; Back on the root asks to exit. */
    @Test
    public void licenceChainOfferAndExitQuestion() throws Exception
    {
        Emu.start();
        assertTrue(Emu.firstTitle, Emu.firstTitle.indexOf("Лиценз") >= 0);
        // After the first title is checked, the licence screen is shown again by its key, so the
        // chain runs from its start.
        BaseScreen.findByKey("_license").show();
        Emu.waitFor("Лиценз");
        Emu.press("Принимаю");
        Emu.waitFor("Условия");
        Emu.press("Принимаю");
        Emu.waitFor("Активация");

        Emu.open(new String[] {"Настройки", "Оферта"});
        Emu.waitFor("Оферта");
        Emu.press("Принимаю");
        Emu.waitFor(MBank.rootMenu.getDisplayable());
        assertEquals("no", MBank.settings.get("_firstRun"));
        assertSame(MBank.rootMenu, MBank.startScreen);

        Emu.press("Выход");
        // The exit question's text is looked up in Strings by its key rather than given as a
        // literal.
        Emu.message(Strings.get("$TExit?"));
        Emu.press("Назад");
        Emu.waitFor(MBank.rootMenu.getDisplayable());
    }
}
