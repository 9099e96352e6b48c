/*
 * Shows a form that asks for a name, then stores the source form's parameters under that name as a
 * favorite history entry. The name is checked against existing favorites first. On success the
 * entry is added, history is saved, and a confirmation alert leads to the FAV list when that list
 * exists. The two constructors differ in where the source form comes from and which OK command
 * they attach, and commandAction picks its path by that command.
 */
package bank;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.SessionId;

public final class FavoriteAddForm implements Page, CommandListener {
    private BaseScreen parent;
    private TemplateEngine templates;
    private unnamed.FormWrapper form;
    private TextField nameField = null;
    /**
     * A Command separate from MBank.okCommand, so commandAction can tell by identity that the form
     * came from the second constructor.
     */
    private static Command saveCommand;
    private FormScreen sourceMenu;
    private String favoriteName;

    /**
     * The OK path later casts parent to FormScreen, so parent must be one. item and menuName are
     * not used.
     */
    public FavoriteAddForm(MenuItem item, String menuName, BaseScreen parent, TemplateEngine templates) {
        this.parent = parent;
        this.templates = templates;
        this.form = new unnamed.FormWrapper(Strings.get("$FavAddCap"));
        this.form.append(Strings.get("$TFavAdd"));
        // Pre-filled with the parent's list name; at most 50 characters, with no input constraint.
        this.form.append(this.nameField = new TextField(Strings.get("$TFavAdd1"), parent.listName, 50, 0));
        this.form.setCommandListener(this);
        this.form.addCommand(MBank.okCommand);
        this.form.addCommand(MBank.backCommand);
    }

    /**
     * sourceMenu's paramStore serves as the template engine, and the save path reads the name and
     * parameters from sourceMenu instead of parent.
     */
    public FavoriteAddForm(FormScreen sourceMenu, BaseScreen parent) {
        this.sourceMenu = sourceMenu;
        this.parent = parent;
        this.templates = this.sourceMenu.paramStore;
        this.form = new unnamed.FormWrapper(Strings.get("$FavAddCap"));
        this.form.append(Strings.get("$TFavAdd"));
        this.form.append(this.nameField = new TextField(Strings.get("$TFavAdd1"), this.sourceMenu.listName, 50, 0));
        this.form.setCommandListener(this);
        this.form.addCommand(saveCommand);
        this.form.addCommand(MBank.backCommand);
    }

    // Upper-cases Cyrillic letters explicitly before toUpperCase, so names compare case-insensitively
    private static String normalizeName(String text) {
        char[] upper = new char[]{'\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415', '\u0416', '\u0417', '\u0418', '\u0419',
                '\u041a', '\u041b', '\u041c', '\u041d', '\u041e', '\u041f', '\u0420', '\u0421', '\u0422', '\u0423',
                '\u0424', '\u0425', '\u0426', '\u0427', '\u0428', '\u0429', '\u042a', '\u042b', '\u042c', '\u042d',
                '\u042e', '\u042f'};
        char[] lower = new char[]{'\u0430', '\u0431', '\u0432', '\u0433', '\u0434', '\u0435', '\u0436', '\u0437', '\u0438',
                '\u0439', '\u043a', '\u043b', '\u043c', '\u043d', '\u043e', '\u043f', '\u0440', '\u0441', '\u0442',
                '\u0443', '\u0444', '\u0445', '\u0446', '\u0447', '\u0448', '\u0449', '\u044a', '\u044b', '\u044c',
                '\u044d', '\u044e', '\u044f'};

        // Each letter in lower is replaced by the letter at the same index in upper. Both arrays
        // hold 32 entries, and they must stay equal in length because the loop runs over
        // upper.length.
        String normalized = text;
        for (int i = 0; i < upper.length; i++) {
            normalized = normalized.replace(lower[i], upper[i]);
        }
        normalized = normalized.toUpperCase();
        return normalized;
    }

    public final void commandAction(Command command, Displayable displayable) {
        MBank.onUserActivity();

        if (command == MBank.okCommand) {
            // The name is trimmed for the check, for _newname and for the entry stored.
            this.favoriteName = this.nameField.getString().trim();
            // An empty or taken name has already shown its own message, so the handler stops
            // without saving anything.
            if (this.isNameTaken(this.favoriteName)) return;

            this.templates.handleEvent("_newname", this.favoriteName);
            // This path needs parent to be a FormScreen; otherwise the cast throws a
            // ClassCastException.
            FormScreen sourceForm = (FormScreen) this.parent;
            unnamed.Payload payloadList = sourceForm.buildFavoritePayload(this.favoriteName);
            HistoryScreen.addEntry(payloadList, null, new SessionId(0), this.parent.name, this.favoriteName);
            HistoryScreen.saveHistory();
            ListScreen.navigating = false;
            // If a list with path FAV exists under the root menu, the confirmation alert leads
            // there; otherwise it leads to the original parent.
            ListScreen favParent = MBank.rootMenu.findListByPath(new String[]{"FAV"}, MBank.rootMenu.children);
            if (favParent != null) {
                this.parent = favParent;
            }
            new MessageAlert(this.templates.expandTemplate(Strings.get("$TFavAddOk"), true), null, this.parent, 3 * 2);
        } else if (command == MBank.backCommand) {
            // While list navigation is active, back first climbs one level, so goBack runs on the
            // parent's parent.
            if (ListScreen.navigating) {
                this.parent = (BaseScreen) this.parent.parent;
            }

            this.parent.goBack();
        } else if (command == saveCommand) {
            this.favoriteName = this.nameField.getString().trim();
            if (this.isNameTaken(this.favoriteName)) return;

            this.templates.handleEvent("_newname", this.favoriteName);
            FormScreen sourceMenuLocal = this.sourceMenu;
            // Unlike the OK path, the payload comes from the static builder over sourceMenu's
            // parameters, and the entry is filed under sourceMenu's name.
            unnamed.Payload payloadList = FormScreen.buildFavoritePayload(sourceMenuLocal.paramStore, this.favoriteName);
            HistoryScreen.addEntry(payloadList, null, new SessionId(0), sourceMenuLocal.name, this.favoriteName);
            HistoryScreen.saveHistory();
            ListScreen.navigating = false;
            ListScreen favParent = MBank.rootMenu.findListByPath(new String[]{"FAV"}, MBank.rootMenu.children);
            if (favParent != null) {
                this.parent = favParent;
            }
            new MessageAlert(this.templates.expandTemplate(Strings.get("$TFavAddOk"), true), null, this.parent, 3 * 2);
        } else {
            // Any other command clears the navigation flag and shows the parent again.
            if (ListScreen.navigating) {
                ListScreen.navigating = false;
            }
            this.parent.show();
        }
    }

    /**
     * Shows a message and returns true when the name may not be used. That happens for an empty
     * name, or for a name that, after normalizeName, equals the key name of a history entry whose
     * operation is "#". An entry whose operation lookup throws is treated as having operation "",
     * so it never counts as a clash.
     */
    private boolean isNameTaken(String favoriteName) {
        if (favoriteName.equals("")) {
            Alert alert = new Alert(MBank.appTitle, Strings.get("$TFavNullName"), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MBank.setCurrent(alert);
            return true;
        }
        String operation = "";
        HistoryEntry historyEntry = null;

        for (int i = 0; i < HistoryScreen.entries.size(); i++) {
            historyEntry = HistoryScreen.getEntry(i);
            try {
                operation = historyEntry.itemList.getOperation();
            } catch (Exception ignore) {
                operation = "";
            }

            // For example, "Home" clashes with an entry keyed "HOME" whose operation is "#".
            if (!normalizeName(favoriteName).equals(normalizeName(historyEntry.keyName)) || !operation.equals("#")) {
                continue;
            }
            // If the text starts with "form:", the rest (by default FAVNAMEEXIST) is taken as a
            // form key. That form is shown instead of an alert, with this form as its parents. If
            // no such form exists, the full text is shown in an alert.
            String exists = Strings.get("$TFavNameExist", "form:FAVNAMEEXIST");
            if (exists != null && exists.startsWith("form:")) {
                String formKey = exists.substring(5);
                FormScreen tempForm = (FormScreen) BaseScreen.findByKey(formKey);
                if (tempForm != null) {
                    tempForm.createForm();
                    tempForm.setParents(this, this);
                    return true;
                }
                new StringBuffer().append("Error in Menu, form:").append(exists).toString();
                Log.trace();
            }

            Alert alert = new Alert(MBank.appTitle, exists, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MBank.setCurrent(alert);
            return true;
        }
        return false;
    }

    public final void show() {
        MBank.setCurrent(this.form);
    }

    public final void goBack() {
        MBank.setCurrent(this.form);
    }

    public final Displayable getDisplayable() {
        return this.form;
    }

    public final void onVisibility(boolean visible) {
        MBank.setCurrent(this.form);
    }

    /**
     * Uses favoriteName as set by the last OK or save command, and is null if neither ran. It
     * skips the name check and replaces the history entry instead of adding one. The source form
     * is sourceMenu when set, otherwise parent cast to FormScreen; if neither is set, it logs and
     * returns.
     */
    public final void saveFavorite() {
        new StringBuffer().append("save fav as ").append(this.favoriteName).toString();
        Log.trace();
        this.templates.handleEvent("_newname", this.favoriteName);

        FormScreen target = null;
        if (this.sourceMenu != null) {
            target = this.sourceMenu;
        } else if (this.parent != null) {
            target = (FormScreen) this.parent;
        }

        if (target == null) {
            Log.trace();
            return;
        }

        unnamed.Payload payloadList = FormScreen.buildFavoritePayload(target.paramStore, this.favoriteName);
        HistoryScreen.replaceEntry(payloadList, null, new SessionId(0), target.name, this.favoriteName);
        HistoryScreen.saveHistory();

        ListScreen.navigating = false;

        ListScreen favParent = MBank.rootMenu.findListByPath(new String[]{"FAV"}, MBank.rootMenu.children);
        if (favParent != null) {
            this.parent = favParent;
        }
        new MessageAlert(this.templates.expandTemplate(Strings.get("$TFavAddOk"), true), null, this.parent, 3 * 2);
    }

    static {
        saveCommand = new Command(Strings.get("$BOk"), Command.OK, 1);
    }
}
