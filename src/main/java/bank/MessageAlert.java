/*
 * Shows a one-off confirmation or notice dialog whose text, commands and OK behaviour are chosen
 * by an integer type, then reacts to OK or Back. init fills a FormWrapper for the type and makes
 * it current. commandAction runs the OK action for that type: exit, return to a target and remove
 * a record, open a URL element, delete a history entry, or refresh the menu. Any Back runs the
 * target action. A notice shown without a message starts a thread that presses OK by itself after
 * five seconds. The dialog field is nulled after each command, so only the first OK reaches the
 * type switch.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.FormWrapper;

public final class MessageAlert
    implements Runnable, CommandListener
{
    
    /**
     * Set to null once any command has been handled. The OK branch of commandAction checks it, so
     * a late timer confirmation after the user already pressed OK does nothing.
     */
    private FormWrapper dialog;
    /**
     * Selects both the dialog layout in init and the OK action in commandAction, so the two
     * switches must stay in step.
     */
    private int type;
    
    /**
     * For types 0, 2, 3 and 7 this must be the MBank instance, for types 1 and 4 a FormScreen, and
     * for type 5 a HistoryScreen. For type 6 it is the message text itself.
     */
    private Object owner;
    /**
     * Where to go after OK or Back, interpreted by runAction as null, a Page, a Displayable or a
     * screen key string.
     */
    private Object target;
    /**
     * Payload for some types: the TextElement to open for type 4, and the Integer index of the
     * history entry for type 5.
     */
    private Object extra;
    /**
     * Absolute time in milliseconds at which the timer thread confirms the dialog; it stays 0 when
     * no timer is started.
     */
    private long deadline = 0;
    
    public MessageAlert(Object owner,
        Object msg, Object target, Object extra, int type)
    {
        init(owner, msg, target, extra, type);
    }
    
    public MessageAlert(Object owner, Object msg, Object target, int type)
    {
        init(owner, msg, target, null, type);
    }
    
    public MessageAlert(Object owner, int type)
    {
        init(owner, null, null, null, type);
    }
    
    public MessageAlert(Object owner, Object msg, int type)
    {
        init(owner, msg, null, null, type);
    }
    
    private void init(Object owner,
                      Object msg, Object target, Object extra, int type)
    {
        dialog = new FormWrapper("");
        
        this.type = type;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
        
        switch (type)
        {
            case 0:                                        // Exit
                dialog.setTitle(MBank.appTitle);
                dialog.append(Strings.get("$TExit?"));
                dialog.addCommand(MBank.okCommand);
                dialog.addCommand(MBank.backCommand);
                break;
            
            case 1:
                dialog.setTitle(MBank.appTitle);
                dialog.append((String)msg);
                dialog.addCommand(MBank.okCommand);
                dialog.addCommand(MBank.backCommand);
                break;
            
            // With a null or empty message, type 4 opens the URL element at once and returns
            // before a listener is set or the dialog is shown.
            case 4:
                if(msg != null && !"".equals(msg))
                {
                    dialog.setTitle(MBank.appTitle);
                    dialog.append((String)msg);
                    dialog.addCommand(MBank.okCommand);
                    dialog.addCommand(MBank.backCommand);
                }
                else
                {
                    ((FormScreen)owner).openUrl((TextElement)extra);
                    return;
                }
                break;
            
            case 2:                                        // Menu refresh failed
                dialog.setTitle(MBank.appTitle);
                if (msg != null)
                {
                    dialog.append((String)msg);
                }
                dialog.append(Strings.get("$TMenuRefFail"));
                dialog.addCommand(MBank.okCommand);
                dialog.addCommand(MBank.backCommand);
                break;
            
            case 5:                                        // Delete
                dialog.setTitle(MBank.appTitle);
                dialog.append((String)msg);
                dialog.addCommand(MBank.okCommand);
                dialog.addCommand(MBank.backCommand);
                break;
            
            // In debug mode the message is shown alone. Otherwise the localized refresh notice is
            // appended, unless the message already is that notice, so the notice never appears
            // twice.
            case 3:                                        // Menu refresh
                if(MBank.debug)
                {    
                    new StringBuffer().append("param2=").append(msg).toString();
                    Log.trace();
                    
                    showMessage(msg, null);
                }
                else
                {
                    if(Strings.get("$TMenuRef").equals(msg))
                    {
                        showMessage(msg, null);
                    }
                    else
                    {
                        showMessage(msg, "$TMenuRef");
                    }
                }
                break;
            // Uses the owner argument as the message text and offers only OK, so this dialog
            // cannot be left with Back.
            case 6:
                dialog.setTitle(MBank.appTitle);
                dialog.append((String)owner);
                dialog.addCommand(MBank.okCommand);
                break;
            case 7:                                        // Menu refresh on locale change
                showMessage(msg, "$TMenuRefByLocaleChange");
                break;
        }
        // Every type that reaches here shows the form and routes its commands to commandAction; a
        // type outside 0 to 7 shows an empty form with no commands.
        dialog.setCommandListener(this);
        
        MBank.setCurrent(dialog);    
    }
    
    /**
     * Notice layout with OK only: the message, then the localized text for msgKey when one is
     * given. The five-second auto-confirm starts only when msg is null. For example, type 7 with
     * no message shows just the locale-change notice and refreshes the menu by itself after five
     * seconds.
     */
    private void showMessage(Object msg, String msgKey)
    {
        dialog.setTitle(MBank.appTitle);
        if (msg != null)
        {
            dialog.append((String)msg);
        }
        if(msgKey != null)
        {
            dialog.append(Strings.get(msgKey));
        }
        dialog.addCommand(MBank.okCommand);
        
        if(msg == null)
        {
            int timer = 5000;
            deadline = System.currentTimeMillis() + timer;
            
            Thread timerThread = new Thread(this);
            timerThread.start();
        }
    }
    
    /**
     * Synchronized because it is called both from the UI on a key press and from the timer thread
     * in run.
     */
    public final synchronized void commandAction(Command cmd, Displayable disp)
    {
        
        if (cmd == MBank.okCommand)
        {
            // A null dialog means a command was already handled, so a repeated OK does not repeat
            // the action.
            if (dialog != null)
            {
                switch (type)
                {
                    case 0:                                    // Exit
                        ((MBank)owner).exitApp();
                        break;
                    
                    case 1:
                        // Returns to the target first, then asks the FormScreen owner to remove
                        // its record.
                        runAction(target);
                        ((FormScreen)owner).removeRecord();
                        break;
                    
                    case 2:                                    // Menu refresh failed
                    case 3:                                    // Menu refresh
                        closeDialog();
                        break;
                    case 4:
                        runAction(target);
                        ((FormScreen)owner).openUrl((TextElement)extra);
                        break;
                    case 5:
                        runAction(target);
                        ((HistoryScreen)owner).deleteEntry(((Integer)extra).intValue());
                        break;
                    case 6:
                        runAction(target);
                        break;
                    case 7:
                        closeDialog();
                        break;
                    
                    default:
                        runAction(target);
                        break;
                }
            }
        }
        
        // Back always runs the target action, whatever the type and even when dialog is already
        // null.
        if (cmd == MBank.backCommand)
        {
            switch (type)
            {
                default:
                    runAction(target);
                    break;
            }
        }
        
        dialog = null;
    }
    
    /**
     * Removes Back from the form and clears dialog, then asks the MBank owner to rebuild its menu.
     */
    private void closeDialog()
    {
        dialog.removeCommand(MBank.backCommand);
        dialog = null;
        ((MBank)owner).refreshMenu();
    }
    
    /**
     * Chooses the next screen from the runtime type of the action. Null goes to the password
     * screen when the idle timer has logged the user off, else to the main screen. A Page goes
     * back, a Displayable is made current, and a String is looked up as a screen key with the main
     * screen as fallback. Any other type changes nothing.
     */
    private void runAction(Object action)
    {
        if (action == null)
        {
            if (IdleLogoffTimer.isLoggedOff())
            {
                (MBank.currentScreen = MBank.passwordScreen).show();
            }
            else
            {
                MBank.instance.show();
            }
        }
        else
            if (action instanceof Page)
        {
            ((Page)action).goBack();
        }
        else
            if (action instanceof Displayable)
        {
            // Reads the target field, not the parameter; every caller passes target, so both are
            // the same object.
            MBank.setCurrent((Displayable)target);
        }
        else
            if (action instanceof String)
        {
            BaseScreen screen =
                BaseScreen.findByKey((String)action);
            if (screen == null)
            {
                MBank.instance.show();
            }
            else
            {
                screen.show();
            }
        }
    }
    
    /**
     * Runs on the thread started by showMessage. Throwables from the short wait are ignored, and
     * the loop ends only by the clock.
     */
    public final void run()
    {
        // wait until the deadline, then confirm the dialog automatically
        while (System.currentTimeMillis() < deadline)
        {
            try
            {
                dialog.wait(100);
            }
            catch (Throwable ex)
            {
            }
        }
        
        // Goes through the synchronized commandAction, so it has no OK effect if the user already
        // confirmed and dialog is null.
        commandAction(MBank.okCommand, null);
    }
}
