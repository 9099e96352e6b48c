/*
 * Handles the reply to a form request. A reply that carries a type-2 packet goes whole to the base
 * SmsHandler. Otherwise each packet is passed to handleContainer, using per-reply state inherited
 * from SmsHandler. The gathered text is then shown in an alert and given to the menu update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import bank.MBank;

/**
 * Reply handler of a form request: a personalization reply goes to SmsHandler, any other reply is
 * handled packet by packet.
 */
public class FormSender extends SmsHandler
{
    public FormSender(bank.Page backScreen, bank.Page homeScreen, bank.Page errorScreen)
    {
        super(backScreen, homeScreen, errorScreen);
    }

    public void processPersonalization(Vector packets, Envelope inPacket,
        bank.CipherHelper helper)
    {
        // One type-2 packet anywhere in the reply hands the whole reply to the base handler, and
        // nothing below runs.
        for (int i = 0; i < packets.size(); i++)
        {
            if (((Packet) packets.elementAt(i)).type == 2)
            {
                super.processPersonalization(packets, inPacket, helper);
                return;
            }
        }

        // Clears the inherited per-reply state before the packets are handled, so text or flags
        // from an earlier reply do not carry over.
        pendingText = "";
        menuDirty = false;
        errorShown = false;
        for (int i = 0; i < packets.size(); i++)
        {
            handleContainer((Packet) packets.elementAt(i));
        }

        // Shows an info alert with no timeout over the home screen, only when no error was flagged
        // and some text was gathered.
        if (!errorShown && !"".equals(pendingText))
        {
            bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
                pendingText, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MBank.showAlert(alert.getAlert(), homeScreen.getDisplayable());
        }
        // Runs whether or not the alert was shown, and the text may be empty.
        showMenuUpdate(pendingText);
    }
}
