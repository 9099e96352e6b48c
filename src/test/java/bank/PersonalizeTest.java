package bank;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersonalizeTest
{
    @Test
    public void activationWithTheTestCardPersonalizes() throws Exception
    {
        // personalize fails unless the activation message shows.
        Emu.personalize();
    }

    /** After a PIN change only the new PIN opens the keys; a new activation (password reset) frees them again. */
    @Test
    public void pinChangeLocksTheKeysUnderTheNewPin() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[] {"Настройки", "Смена PIN"});
        Emu.type("Текущий PIN", "1234");
        Emu.type("Новый PIN", "7295");
        Emu.type("Новый PIN ещё раз", "7295");
        Emu.press("Сменить");
        // The PIN-change confirmation asks no PIN, hence null.
        Emu.send(null);
        assertEquals(Strings.get("$TPinuUpdate"), Emu.alertText());
        Emu.dismiss();

        Emu.open(new String[] {"Баланс"});
        Emu.type(Strings.get("$PinuName"), "1234");
        Emu.press("OK");
        // Under the old PIN the request fails, and the message names CryptoException.
        Emu.message("CryptoException");
        Emu.press("Назад"); // back on the same confirmation, the PIN typed now is the one used
        Emu.send("7295");
        Emu.waitFor("Баланс");

        Emu.open(new String[] {"Настройки", "Сброс пароля"});
        // The reset activates again, and after it the first PIN works once more.
        resetWithTheTestCard();
        Emu.open(new String[] {"Баланс"});
        Emu.send("1234");
        Emu.waitFor("Баланс");
        Emu.press("OK");
    }

    /** Log-off: the idle timer asks the password; a wrong one is refused and asked again, the right one lets in. */
    @Test
    public void logoffAsksThePassword() throws Exception
    {
        Emu.personalize();
        logOff();
        // The log-off is kept as the text "true" in the settings.
        assertEquals("true", MBank.settings.get("_logoff"));
        Emu.press("Сбросить пароль");
        Emu.waitFor("Сброс пароля");
        Emu.press("Назад");
        Emu.waitFor("Вход");
        Emu.type("Пароль", "wrong");
        // A wrong password is refused and the device stays logged off.
        Emu.press("Войти");
        Emu.send("1234");
        Emu.waitFor("Сообщение");
        TransportTest.assertShows("Неверный пароль");
        Emu.press("OK");
        Emu.waitFor("Вход");
        assertEquals("true", MBank.settings.get("_logoff"));

        Thread.sleep(3000); // the same command on a form within 3 s is ignored
        Emu.type("Пароль", "Pass1234");
        Emu.press("Войти");
        Emu.send("1234");
        Emu.waitFor(MBank.rootMenu.getDisplayable());
        // The right password returns to the root menu and clears the flag.
        assertEquals("false", MBank.settings.get("_logoff"));

        // a reset from "Вход" lets in, and the next log-off asks the password again
        logOff();
        Emu.press("Сбросить пароль");
        Emu.waitFor("Сброс пароля");
        resetWithTheTestCard();
        // After a reset, a log-off still ends on Вход.
        logOff();
    }

    private static void logOff() throws Exception
    {
        Emu.open(new String[] {"Настройки", "Завершить сеанс"});
        // Ends only when the Вход screen shows.
        Emu.send("1234");
        Emu.waitFor("Вход");
    }

    /** On the open "Сброс пароля" form: the test card's number and PIN, then the activation's message. */
    private static void resetWithTheTestCard() throws Exception
    {
        Emu.type("Номер карты", "4111111111111111");
        Emu.type("PIN-код карты", "3571");
        Emu.press("Сбросить");
        Emu.send(null);
        Emu.message(Strings.get("$TPersOk"));
        Emu.press("OK");
    }
}
