/*
 * Attaches a reset command to the form of the screen registered as "_checkPassword" and takes over
 * that form's command handling. Reset opens the "00_personalize_re" screen under MBank.instance;
 * OK chooses a screen to return to, makes it the wrapped page's parent and passes the command on;
 * BACK shows MBank.instance. The return target lives in a static field, so the most recently
 * constructed instance decides it for all of them.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PasswordResetScreen implements Page, CommandListener {
    private static Page returnScreen;
    private BaseScreen page;
    /**
     * Command type 8 is Command.ITEM, with priority 3.
     */
    private static Command resetCommand = new Command(Strings.get("$TChPinuBut1", "Сбросить пароль"), 8, 3);
    private Form form;
    public static String value = null;

    public PasswordResetScreen() {
        page = BaseScreen.findByKey("_checkPassword");
        form = (Form) page.getDisplayable();
        form.addCommand(resetCommand);
        form.setCommandListener(this);
        PasswordResetScreen.returnScreen = null;
    }

    public PasswordResetScreen(Page returnScreen) {
        page = BaseScreen.findByKey("_checkPassword");
        form = (Form) page.getDisplayable();
        form.addCommand(resetCommand);
        form.setCommandListener(this);
        PasswordResetScreen.returnScreen = returnScreen;
    }

    public final void show() {
        this.page.show();
    }

    public final void onVisibility(boolean isVisible) {
    }

    public final void goBack() {
        this.page.show();
    }

    public final Displayable getDisplayable() {
        return form;
    }

    public final synchronized void commandAction(Command command, Displayable form) {
        if (command == resetCommand) {
            BaseScreen page = BaseScreen.findByKey("00_personalize_re");
            page.parent = MBank.instance;
            page.show();
        } else if (command.getCommandType() == 4) {
            if (PasswordResetScreen.returnScreen != null) {
                new StringBuffer().append("_return=").append(PasswordResetScreen.returnScreen).toString();
                Log.trace();
                // A null target, or a Session, PaymentForm or FormPage target, is replaced by the
                // start screen.
                if ((PasswordResetScreen.returnScreen instanceof Session) || (PasswordResetScreen.returnScreen instanceof PaymentForm) || (PasswordResetScreen.returnScreen instanceof FormPage)) {
                    MBank.currentScreen = MBank.startScreen;
                } else {
                    MBank.currentScreen = PasswordResetScreen.returnScreen;
                }
            } else {
                MBank.currentScreen = MBank.startScreen;
            }
            // The chosen screen becomes the wrapped page's parent just before that page receives
            // the OK command.
            page.parent = MBank.currentScreen;
            page.commandAction(command, form);
        } else if (command.getCommandType() == 2) {
            MBank.instance.show();
        }
    }
}
