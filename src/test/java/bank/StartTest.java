package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstRunStartsWithTheLicence() throws Exception
    {
        Emu.start();
        assertTrue(Emu.firstTitle, Emu.firstTitle.indexOf("Лиценз") >= 0);
        assertTrue(MBank.rootMenu.children.size() > 0);
    }
}
