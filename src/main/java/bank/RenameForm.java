/*
 * Lets the user give a new key name to a saved history entry. On rename, the typed name is
 * rejected with an alert if another entry already uses it. Otherwise every entry whose title
 * matches the original name and whose key name matches the current one gets the new key name, and
 * the history is saved. Both rename and Back then return to the owner screen; other commands are
 * ignored.
 */
package bank;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RenameForm extends Form implements CommandListener
{
    /**
     * Static, so all rename forms share the same two Command objects, and commandAction compares
     * them by identity.
     */
    private static Command renameCommand = new Command(
        Strings.get("$TTitleRename", "Переименовать"), Command.OK, 0);
    private static Command backCommand = new Command(Strings.get("$BBack"), Command.BACK, 0);
    
    private TextField nameField;
    
    private String originalName;
    private String currentName;
    
    private FormScreen owner;
    
    public RenameForm(String aTitle, String currentName,String origName, FormScreen aOwner)
    {
        super(aTitle);
        
        owner = aOwner;
        originalName= origName;
        this.currentName = currentName;
        
        nameField = new TextField("New Name:", currentName, 50, TextField.ANY);
        
        append(nameField);
        
        addCommand(renameCommand);
        addCommand(backCommand);
        
        setCommandListener(this);
    }
    
    public final void commandAction(Command cmd, Displayable disp)
    {
        String errMes;
        Alert alert;
                
        // Maps the rename command to 0 and every other command to 1.
        switch(cmd == renameCommand?0:1)
        {
            case 0:
                for(int i = 0; i < HistoryScreen.entries.size(); i++)
                {
                    // Keeping the same name is allowed: a clash counts only when the typed name
                    // differs from currentName.
                    if (HistoryScreen.getEntry(i).keyName.equals(nameField.getString()) && !nameField.getString().equals(currentName))
                    {
                        
                        errMes = Strings.get("$TFavNameExistError", "Платеж/сервис с таким именем уже существует в \"Избранном\"");
                        
                        // The alert stays until dismissed and replaces this form, and the return
                        // skips any update.
                        alert = new Alert("Внимание!", errMes, null, AlertType.INFO);
                        alert.setTimeout(Alert.FOREVER);
                        MBank.setCurrent(alert);
                        
                        return;
                    }
                }
                // Updates every entry matching both the original title and the current key name,
                // saving after each change.
                for(int i = 0; i < HistoryScreen.entries.size(); i++)
                {
                    if(HistoryScreen.getEntry(i).title.equals(originalName) && HistoryScreen.getEntry(i).keyName.equals(currentName))
                    {
                        HistoryScreen.getEntry(i).keyName = nameField.getString();
                        HistoryScreen.saveHistory();
                    }
                }
                break;

            case 1:
                // Commands other than rename and back return without leaving the form.
                if(cmd != backCommand)
                {
                    return;
                }
                break;

        }
        MBank.setCurrent(owner.getDisplayable());
    }
    
}
