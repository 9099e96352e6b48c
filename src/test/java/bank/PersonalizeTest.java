package bank;

import org.junit.Test;

public class PersonalizeTest
{
    @Test
    public void activationWithTheTestCardPersonalizes() throws Exception
    {
        Emu.personalize();
    }
}
