/*
 * A list screen whose rows come from a CardList built over sourceText, with one command for each
 * child screen. Choosing a child command with a row selected records that row in the card model
 * and opens the child with this screen as parent. When the list has no rows, a form showing
 * headerText is shown instead. Rows are rebuilt only when the card store's revision differs from
 * the one last seen.
 */
package bank;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen extends ListScreen {
    private String headerText;
    private unnamed.FormWrapper form;
    /**
     * Created by the first refreshItems call and kept after that.
     */
    CardList model = null;
    private String sourceText = "";
    ChoiceGroup choices = null;
    private Command[] commands = null;
    /**
     * This starts at a value that differs from the store revision, so the first refreshItems always
     * fills the list.
     */
    private int lastVersion = -12;
    /**
     * The screen that last opened a child; a child with form type 3 takes its card model from
     * here.
     */
    static MenuScreen current = null;

    MenuScreen(Page page) {
        super(page);
    }

    public final void release() {
        super.release();
        this.form = null;
    }

    /**
     * headerText and sourceText follow the base fields in the stream, in that order.
     */
    final void loadFrom(unnamed.ByteStream access) {
        super.loadFrom(access);
        this.headerText = access.readString();
        this.sourceText = access.readString();
    }

    public final void buildList() {
        if (super.listView != null) {
            return;
        }

        super.listView = new unnamed.MenuList(this.listName, List.IMPLICIT);
        this.refreshItems();

        if (super.children != null) {
            this.commands = new Command[super.children.size()];

            for (int i = 0; i < super.children.size(); ++i) {
               BaseScreen child;
                if ((child = (BaseScreen) super.children.elementAt(i)) != null) {
                    // The first child gets an OK command and the rest ITEM commands. The priority equals the
                    // child index, and commands[i] pairs with children[i].
                    this.commands[i] = new Command(child.title, i == 0 ? Command.OK : Command.ITEM, i);
                    super.listView.addCommand(this.commands[i]);
                }
            }
        }

        // This second refresh rebuilds the rows only if the store revision changed after the first
        // one.
        this.refreshItems();
    }

    public final Displayable buildDisplayable() {
        this.buildList();
        // An empty list falls back to a form that is created once and holds headerText.
        if (super.listView != null && super.listView.size() != 0) {
            return super.listView;
        }

        if (this.form == null) {
            this.form = new unnamed.FormWrapper(this.listName);
            this.form.append(this.headerText);
        }

        // Commands are added to the form on every call, not only when the form is first created.
        this.addCommandsTo(this.form);
        return this.form;
    }

    public final void goBack() {
        if (super.listView == null) {
            this.buildList();
        }

        // Refreshing here brings in any store revision change made since the last refresh.
        this.refreshItems();
        super.goBack();
    }

    private void refreshItems() {
        if (this.model == null) {
            this.model = new CardList();
            this.model.pattern = this.sourceText;
            this.model.finish();
        }

        if (this.model == null) {
            super.listView.deleteAll();
        } else if (this.lastVersion != this.model.store.getRevision()) {
            super.listView.deleteAll();
            CardList cl = this.model;
            this.choices = cl.buildChoice();

            for (int i = 0; i < this.choices.size(); ++i) {
                super.listView.append(this.choices.getString(i), this.choices.getImage(i));
            }

            this.lastVersion = this.model.store.getRevision();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        MBank.onUserActivity();
        int selected = super.listView.getSelectedIndex();
        if (command == MBank.backCommand) {
            this.parent.goBack();
            return;
        }

        // The implicit list's select action stands for the first child's command. Otherwise
        // buttons are matched by identity before the child commands, and a matching button handles
        // the command and ends the call.
        if (command == List.SELECT_COMMAND && this.commands != null && this.commands.length > 0) {
            command = this.commands[0];
        } else {
            for (int i = 0; i < this.buttons.size(); ++i) {
                MenuItem item;
                if ((item = (MenuItem)this.buttons.elementAt(i)).command == command) {
                    super.onCommand(item, selected);
                    return;
                }
            }
        }

        if (super.children != null && this.commands != null) {
            for (int i = 0; i < super.children.size(); ++i) {
               BaseScreen child;
                if ((child = (BaseScreen) super.children.elementAt(i)) != null && this.commands[i] == command) {
                    // With no row selected, such as on an empty list where the index is -1, a
                    // child command does nothing.
                    if (super.listView.getSelectedIndex() >= 0) {
                        this.choices.setSelectedIndex(super.listView.getSelectedIndex(), true);
                        // The row is written into choices and saved in the model before the child
                        // opens, so a form-type-3 child, which receives this model, sees the
                        // chosen row.
                        this.model.saveSelection();
                        current = this;
                        if ((child = (BaseScreen) super.children.elementAt(i)).formType == 3) {
                            ((FormScreen)child).cardField = current.model;
                        }

                        child.setParents(this, this);
                    }
                }
            }
        }
    }

    public final void onCommand(MenuItem item, int index) {
        super.onCommand(item, index);
    }
}
