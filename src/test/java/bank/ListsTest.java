package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ListsTest
{
    @Test
    public void listsShowIconsAndBackReturns() throws Exception
    {
        Emu.personalize();
        Emu.open(new String[0]);
        List root = list();
        for (int i = 0; i < root.size(); i++) System.out.println("ROW " + root.getString(i) + " " + root.getImage(i));
        Emu.select("Платежи");
        Emu.waitFor("Платежи");
        List main = list();
        for (int i = 0; i < main.size(); i++) System.out.println("ROW " + main.getString(i) + " " + main.getImage(i));
        Emu.select("Мобильная связь");
        Emu.waitFor("Мобильная связь");
        Emu.press("Назад");
        Emu.waitFor("Платежи");
        Emu.press("Назад");
        Emu.waitFor("MBank");
    }

    static List list() throws Exception
    {
        for (int i = 0; i < 100 && !(Emu.current() instanceof List); i++) Thread.sleep(50);
        return (List) Emu.current();
    }
}
