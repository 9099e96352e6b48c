/*
 * Builds, refreshes, validates and submits one data-driven form screen of the menu tree. loadFrom
 * reads the element list from a ByteStream. rebuildItems turns each MenuElement into an LCDUI
 * item, taking defaults from settings and, in hash mode, from saved values that paramStore
 * resolves by position from index 3. saveAndValidate refreshes an already built form in place and
 * redirects when a card list cannot be used. commandAction validates the fields, saves them,
 * records history and then follows the pressed button: a link, a nested form, a list search or
 * locator, a card-record save or a message. The updating and handlingCommand flags keep these
 * paths from re-entering each other, and formType 3 marks a card editor whose id, name and
 * priority fields mirror the selected stored record.
 */
package bank;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ByteEncoder;
import unnamed.ByteStream;
import unnamed.FormException;
import unnamed.FormWrapper;
import unnamed.Payload;
import unnamed.RangeLookup;
import unnamed.SessionId;
import unnamed.StringParam;

/**
 * Extends BaseScreen, whose buttons, parent, name, text and formType fields drive most decisions
 * here. As its own ItemStateListener it reacts to edits: decimal trimming, card-list changes and
 * phone-based operator lookup.
 */
public final class FormScreen extends BaseScreen implements ItemStateHandler, Runnable, ItemStateListener  {

    //==================== FIELDS ====================
    private static String locatorCategory = null;
    /**
     * The locator fields are static, so the category and region picked in one PAYS.LOCATOR command
     * are still known when the next one runs on any FormScreen; an empty input clears all four.
     */
    private static String locatorRegion = null;
    private static String locatorInput = null;
    private static String locatorOther = null;
    private CardStore formRecord = null;
    /**
     * Set while a command is being handled, so rebuildItems keeps the text the user typed and does
     * not clear sensitive fields; rebuildItems and validateFields set it back to false.
     */
    private boolean skipClear = false;
    public FormWrapper form;
    /**
     * Copy of MBank.settings.hideOptional taken at the last rebuild; saveAndValidate compares it
     * with the current setting and does a full rebuild when they differ.
     */
    private boolean hideOptional;
    /**
     * Read from the stream for card editors; startChain shows it in a confirmation alert when the
     * card list is empty.
     */
    private String confirmText;
    /**
     * Resolves template tokens and positional saved values. It is created lazily by createForm,
     * getOwnDisplayable or showPresented, and switched into hash mode when a history or favourite
     * entry is replayed.
     */
    public FormValueResolver paramStore;
    /**
     * Text definitions marked hidden; itemStateChanged cuts their text to two decimals and
     * validateFields limits the length of their integer part.
     */
    private Vector numericFields = new Vector();
    /**
     * Set when any button has id 10 or 11; needsPersonalization and shouldRedirect read it, and
     * updateCommands resets it.
     */
    private boolean needsPersonalize = false;
    /**
     * First text field found empty during the last rebuild or refresh; show and showPresented move
     * the focus to it.
     */
    private Item firstEmptyItem = null;
    /**
     * True when a card editor has a field whose value key is id or name. Such an editor fills its
     * fields from the selected card, and saveAndValidate skips its empty-list checks.
     */
    private boolean hasIdField = false;
    /**
     * Card-editor text fields bound in rebuildItems by their value key; fillCardFields and
     * resetFields write to them.
     */
    private TextField nameField = null;
    private TextField idField = null;
    private TextField id2Field = null;
    private TextField priorityField = null;
    /**
     * The card editor's last single-choice group and its data; fillCardFields selects the option
     * whose text equals the record name.
     */
    private ChoiceGroup selectedGroup = null;
    private ChoiceData selectedChoice = null;
    /**
     * The card list of a card editor, set in rebuildItems and saveAndValidate. Card-editor paths
     * such as saveCardRecord and refreshFieldsIfNeeded read it directly, so a formType 3 form
     * needs a card list element.
     */
    CardList cardField = null;
    /**
     * Default text for the priority field: the text read from the priority definition, or the card
     * count capped at 9 from updatePriority.
     */
    private String priorityValue = "1";
    /**
     * Elements in stream order; their positions fix the positional parameter indexes that
     * rebuildItems and buildHistoryText use.
     */
    public MenuElement[] items;
    /**
     * True while the form is the add step of a chain started by startChain. saveAndValidate
     * selects the last card and clears the fields once, then resets it, so callers set it again
     * afterwards.
     */
    private boolean inChain = false;
    /**
     * Targets of goBack when a chained save completes: nextScreen normally, nextHandler when the
     * list holds only the add entry and the extras.
     */
    private BaseScreen nextScreen = null;
    private Page nextHandler = null;
    /**
     * Guard shared by saveAndValidate and refreshGuarded. rebuildItems calls buildDisplayable,
     * which calls getOwnDisplayable and saveAndValidate; the guard makes that inner call return
     * false at once instead of rebuilding again.
     */
    private boolean updating = false;
    /**
     * Stops a second commandAction from running while one is still in progress; cleared in its
     * finally block.
     */
    private boolean handlingCommand = false;
    /**
     * Static flag, true while commandAction prepares a nested form reached through a form: link;
     * read through isLoadingNested and cleared in commandAction's finally block.
     */
    private static boolean loadingNested;
    /**
     * History row the form was opened from; getSelectedEntry and the rename path look the entry up
     * by it.
     */
    private int recordIndex;
    /**
     * True after rebuildItems has filled the form; createForm and clearItems reset it so the next
     * refresh rebuilds.
     */
    private boolean formBuilt;
    /**
     * Together with lastCommand, used to drop the same command when it is repeated within 3000 ms.
     */
    private long lastCommandTime;
    private Command lastCommand;
    /**
     * Weights for the _checkINN10 check: the first nine digits are multiplied by them, and the
     * tenth digit must equal the sum mod 11 mod 10.
     */
    private static final int[] checksumWeights10 = {2, 4, 10, 3, 5, 9, 4, 6, 8};
    /**
     * Weights for the two check digits of a 12-digit value: the 12a set covers digits 1 to 10 and
     * must give digit 11, the 12b set covers digits 1 to 11 and must give digit 12.
     */
    private static final int[] checksumWeights12a = {7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
    private static final int[] checksumWeights12b = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
    /**
     * Element validateFields was checking when it stopped; clearPinFields may move it, and
     * showAlert focuses its item after an error.
     */
    private MenuElement currentItem;
    /**
     * Session set by setParamsWithSession; getSelectedEntry matches history entries against this
     * exact object.
     */
    private SessionId sessionId;
    /**
     * Created on first use, when a 10-character phone is entered on an operator form, and then
     * shared by all instances.
     */
    private static RangeLookup operatorDetector;
    /**
     * Set when a choice group on an operator form changes; a link submission on _ranges needs it
     * and clears it.
     */
    private boolean operatorSelected;
    /**
     * Shared commands built once in the static block; updateCommands appends renameCommand to the
     * buttons and leaves it on the form only in hash mode.
     */
    private static MenuItem renameCommand;
    private static MenuItem okCommand;
    protected static boolean listLoading;

    static {
        // Both commands have id 1, so a press reaches the case 1 branch of commandAction, which
        // tells the rename press apart by comparing the Command object.
        renameCommand = new MenuItem();
        renameCommand.command = new Command("Переименовать", Command.OK, 0);
        renameCommand.id = 1;
        okCommand = new MenuItem();
        okCommand.command = new Command("Ок", Command.OK, 0);
        okCommand.id = 1;
        listLoading = false;
    }


    //==================== FUNCTIONS ====================
    FormScreen(Page parent) {
        super(parent);
        new Vector();
        // Starts unbuilt with no remembered command, so the first press is never dropped as a
        // repeat.
        formBuilt = false;
        lastCommandTime = 0;
        lastCommand = null;
        currentItem = null;
        new Object();
    }

    /**
     * Drops the references to the form, elements, card record and chain targets after the base
     * release. A later createForm walks items, so loadFrom has to fill it again first.
     */
    public final void release() {
        super.release();
        form = null;
        items = null;
        formRecord = null;
        nextScreen = null;
        nextHandler = null;
    }

    /**
     * Loads the form screen from stream
     */
    final void loadFrom(ByteStream stream) {
        // The base screen data and its commands are read first, because the element count follows
        // them in the stream.
        MBank.prepareLoad();
        super.loadFrom(stream);
        super.readCommands(stream);
        for(int i = 0; i < super.buttons.size(); i++) {
            super.buttons.elementAt(i);
        }
        needsPersonalize = false;
        CardStore store = null;
        // The element count is a variable-length integer; each element is read by
        // MenuElement.readElement in order, so stream order becomes items order.
        short count = (short) stream.readVarInt();
        Vector itemsVec = new Vector();
        for(int i = 0; i < count; i++) {
            MenuElement element = MenuElement.readElement(stream);
            itemsVec.addElement(element);
            // For card editors, remembers the store of the last card list and notes whether any
            // text field's value key is id or name; both keys set hasIdField.
            if (super.formType == 3) {
                if (element.type == 7) {
                    CardList cardList = (CardList)element;
                    store = cardList.store;
                } else if (element.type == 4) {
                    ItemDefinition itemDef = (ItemDefinition)element;
                    if (itemDef.value.equals("id")) hasIdField = true;
                    if (itemDef.value.equals("name")) hasIdField = true;
                }
            }
        }
        items = new MenuElement[itemsVec.size()];
        for(int i = 0; i < itemsVec.size(); i++)
            items[i] = (MenuElement)itemsVec.elementAt(i);
        String orderValue = "";
        // Card editors carry two extra strings after the elements: the confirmation text and the
        // value given to the store title when hasIdField is set.
        if (super.formType == 3) {
            String st = stream.readString();
            confirmText = st;
            orderValue = stream.readString();
        }
        if (store != null) {
            if (hasIdField) {
                store.title = orderValue;
            }
            // The first card editor with an id or name field to load becomes the store's owner;
            // later ones leave an owner already set.
            if (hasIdField && store.owner == null) {
                store.owner = this;
            }
        }
        // A non-empty help text becomes a pending info alert, which show and onVisibility display
        // before the form when settings.showPending is true.
        if (super.helpText != null && !super.helpText.equals("")) {
            super.pending = new AlertHolder(super.title, super.helpText, null, AlertType.INFO);
            // A modal alert that waits for the user to dismiss it.
            super.pending.timeout = Alert.FOREVER;
        }
    }

    /**
     * Creates an empty FormWrapper titled with the screen text, prefixed by the add-to-favourites
     * caption in favourites mode, attaches the commands and this listener, and detaches every
     * element from any earlier LCDUI item so rebuildItems creates new ones.
     */
    public final void createForm() {
        formBuilt = false;
        form = new FormWrapper((ListScreen.favoritesMode ? Strings.get("$TAddFavCaption") : "") + super.text);
        super.addCommandsTo(form);
        updateCommands();
        // Reset again after updateCommands, which can call getOwnDisplayable and so build the form.
        formBuilt = false;
        form.setItemStateListener(this);
        if (paramStore == null)
            paramStore = new FormValueResolver(this);
        for (int i = 0; i < items.length; i++)
            items[i].item = null;
    }

    /**
     * Returns the form, building it on first use or refreshing it through saveAndValidate; while
     * updating is set that refresh returns at once, which is how rebuildItems can call it.
     */
    public final Displayable getOwnDisplayable() {
        if (paramStore == null)
            paramStore = new FormValueResolver(this);
        if (form == null) createForm();
        else {
            saveAndValidate(false);
        }
        return form;
    }

    /**
     * Falls back to the parent's displayable when the form has no items or when personalization is
     * required but missing, as long as a parent exists.
     */
    public final Displayable buildDisplayable() {
        Displayable vis = getOwnDisplayable();
        if (form.size() == 0 && super.parent != null) return super.parent.getDisplayable();
        if (shouldRedirect() && super.parent != null) return super.parent.getDisplayable();
        else return vis;
    }

    /**
     * The personalization check runs first; when it redirects, the parents are not set and this
     * form is not shown.
     */
    public final void setParents(Page first, Page last) {
        if (!needsPersonalization())
            super.setParents(first, last);
    }

    /**
     * Forgets every LCDUI item without touching the form itself, so the next saveAndValidate takes
     * the full rebuild path.
     */
    final void clearItems() {
        if (items == null) return;
        for (int i = 0; i < items.length; i++) {
            MenuElement mi = items[i];
            if (mi != null) mi.item = null;
        }
        formBuilt = false;
    }

    /**
     * Derives a month or year default for a choice whose settings key carries a date rule. In a
     * key such as "xxMM<M+1>", the two characters before '<' pick the part and "M+n" or "M-n"
     * moves the current month; a key ending in _yy or _MM gives the current year or month.
     * Anything else, or any parsing failure, returns the fallback.
     */
    private static String expandDate(String text, String fallback) {
        try {
            int startIndex;
            if ((startIndex = text.indexOf("<")) > 0) {
                String key = text.substring(startIndex - 2, startIndex);
                // The last character is dropped as the closing '>', the rules are split on ';',
                // and the first rule starting with 'M' decides the result.
                String inside = text.substring(startIndex + 1, text.length() - 1);
                String[] rules = MBank.split(inside, ";");
                for (int i = 0; i < rules.length; i++) {
                    String rule = rules[i];
                    if (key.equals("MM") && rule.charAt(0) == 'M') {
                        String tail = rule.substring(2);
                        int sign = 0;
                        // A second character other than '+' or '-' leaves sign at 0, so the month
                        // stays unchanged.
                        if (rule.charAt(1) == '+') sign = 1;
                        else if (rule.charAt(1) == '-') sign = -1;
                        else rule.charAt(1);
                        int delta = sign * Integer.parseInt(tail);
                        int month = MBank.calendar.get(Calendar.MONTH) + delta;
                        // One wrap is applied, so deltas up to 12 either way give a valid month.
                        // Example: MONTH 11 with M+1 gives 12, wrapped to 0 and returned as "01".
                        if (month > 11) month -= 12;
                        if (month < 0) month += 12;
                        String monthText = Integer.toString(month + 1);
                        if (monthText.length() < 2) monthText = "0" + monthText;
                        return monthText;
                    }
                    if (key.equals("yy") && rule.charAt(0) == 'M') {
                        String tail = rule.substring(2);
                        int sign = 0;
                        if (rule.charAt(1) == '+') sign = 1;
                        else if (rule.charAt(1) == '-') sign = -1;
                        else rule.charAt(1);
                        int delta = sign * Integer.parseInt(tail);
                        int month = MBank.calendar.get(Calendar.MONTH) + delta;
                        int year = MBank.calendar.get(Calendar.YEAR) - 2000;
                        // The year follows the month wrap: crossing December raises the two-digit
                        // year by one, going back past January lowers it.
                        if (month > 11) year++;
                        if (month < 0) year--;
                        String yearText = Integer.toString(year);
                        return yearText;
                    }
                }
                return fallback;
            }
            // A key ending _yy gives the year minus 2000, not padded to two digits, unlike the
            // month.
            if (text.endsWith("_yy")) {
                int year = MBank.calendar.get(Calendar.YEAR) - 2000;
                String yearText = Integer.toString(year);
                return yearText;
            }
            if (!text.endsWith("_MM")) return fallback;
            else {
                int month = MBank.calendar.get(Calendar.MONTH);
                String monthText = Integer.toString(month + 1);
                if (monthText.length() < 2) monthText = "0" + monthText;
                return monthText;

            }
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Full rebuild without the updating guard that refreshGuarded adds.
     */
    private void refresh() {
        rebuildItems();
    }

    /**
     * Recreates every LCDUI item from items and appends them to the form in order. Saved values
     * are read by position: paramIndex starts at 3, each text field, single choice and card list
     * uses one index, a multiple choice one per option, icons and static text none. Ends by
     * marking the form built, clearing skipClear and syncing the card-editor fields.
     */
    public final void rebuildItems() {
        // Makes sure the form exists before its items are deleted and appended.
        buildDisplayable();
        hideOptional = MBank.settings.hideOptional;
        // Removes all current items so the elements are not appended a second time.
        if (formBuilt || MBank.alwaysRebuild || form.size() > 0) {
            while (form.size() > 0) form.delete(0);

        }
        int paramIndex = 3;
        for(int i = 0; i < items.length; i++) {
            MenuElement element = items[i];

            // Type 1 elements, and type 2 when optional elements are hidden, go to the static-text
            // branch at the end; the other types are matched below, and a visible type 2 adds
            // nothing.
            if (element.type != 1 && (element.type != 2 || !hideOptional)) {
                if (element.type == 4) {
                    ItemDefinition itemDef = (ItemDefinition)element;

                    // A non-empty help key makes the value last saved under that key in settings
                    // the default text.
                    if (!itemDef.help.equals("")) {
                        itemDef.name = MBank.settings.get(itemDef.help, itemDef.name);
                    }

                    // In hash mode the positional saved value overrides that default; the index
                    // advances whether or not a saved value exists.
                    itemDef.name = getParamOr(paramIndex++, itemDef.name);
                    // The _ranges operator form has its field defaults set to empty.
                    if (super.name.equals("_ranges")) itemDef.name = "";
                    // While a command keeps typed values, a rebuilt form's new field gets the old field's text.
                    String text = skipClear && formBuilt && itemDef.item != null ? ((TextField)itemDef.item).getString() : itemDef.name;

                    int maxLength = itemDef.maxLength;

                    // Device quirks: numeric fields of 10 or more characters, or every numeric
                    // field under phoneNumericQuirk, are switched to PHONENUMBER input; the change
                    // is stored in the definition and stays for later rebuilds.
                    if (((MBank.numericQuirk || MBank.longNumericQuirk) && maxLength >= 10 && (itemDef.constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) || (MBank.phoneNumericQuirk && (itemDef.constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC)) {
                        itemDef.constraints = TextField.PHONENUMBER;
                    }

                    // With numericQuirk a phone field gets one more character of capacity.
                    if (MBank.numericQuirk && itemDef.constraints == TextField.PHONENUMBER) {
                        ++maxLength;
                    }

                    try {
                        // Hidden definitions are collected for the decimal trimming in
                        // itemStateChanged.
                        if (itemDef.hidden) {
                            numericFields.addElement(itemDef);
                        }
                        itemDef.item = new TextField(itemDef.label, text, maxLength, itemDef.constraints);
                    } catch (Throwable t) {
                        if ((itemDef.constraints & TextField.CONSTRAINT_MASK) == TextField.DECIMAL) {
                            itemDef.constraints = TextField.NUMERIC;
                        }
                        itemDef.item = new TextField(itemDef.label, text, maxLength, itemDef.constraints & TextField.CONSTRAINT_MASK & TextField.PASSWORD);
                    }

                    // Input-mode hints are optional; a device that rejects one keeps its default
                    // mode.
                    if (!itemDef.hint.equals("")) {
                        try {
                            ((TextField)itemDef.item).setInitialInputMode(itemDef.hint);
                        } catch (Throwable t) {
                        }
                    }

                    // Card-editor fields are bound by value key: priority gets its default, id and
                    // id2 are remembered, and card, name and item all become the name field, with
                    // the key renamed to name so saveCardRecord finds it under that token.
                    if (super.formType == 3) {
                        if (itemDef.value.equals("priority")) {
                            priorityField = (TextField)element.item;
                            priorityValue = ((ItemDefinition)element).name;
                            // An empty priority field recomputes priorityValue from the card
                            // count; resetFields later writes it into the field.
                            if (priorityField.getString().equals("")) updatePriority();
                        } else if (!itemDef.value.equals("card") && !itemDef.value.equals("name") && !itemDef.value.equals("item")) {
                            if (itemDef.value.equals("id")) {
                                idField = (TextField)element.item;
                            } else if (itemDef.value.equals("id2")) {
                                id2Field = (TextField)element.item;
                            }
                        } else {
                            nameField = (TextField)element.item;
                            itemDef.value = "name";
                        }
                    }

                    form.append(element.item);

                    if (firstEmptyItem == null && ((TextField)element.item).getString().equals("")) {
                        firstEmptyItem = itemDef.item;
                    }

                    // Password-like fields are emptied on each rebuild unless a command is keeping
                    // the typed values.
                    if (shouldClear(itemDef) && !skipClear) {
                        ((TextField)itemDef.item).setString("");
                    }

                } else if (element.type == 3) {
                    Image img = null;
                    try {
                        // A type 3 element is an icon looked up by its label; a missing icon or a
                        // load failure leaves it out of the form.
                        img = BaseScreen.getIcon(element.label);

                        if (img != null) {
                            form.append(img);
                            // The appended item is read back from the form because
                            // Form.append(Image) wraps the image in a new ImageItem.
                            element.item = form.get(form.size() - 1);
                        }
                    } catch (Exception e) {
                    }
                } else if (element.type == 5) {
                    // The cache of loaded selection tables is replaced for every multiple choice,
                    // so tables are read again from settings on each rebuild.
                    MBank.choiceTables = new Hashtable();
                    ChoiceData choiceData = (ChoiceData)element;
                    // Each option is a separate checkbox.
                    ChoiceGroup choiceGroup = new ChoiceGroup(choiceData.label, Choice.MULTIPLE);
                    element.item = choiceGroup;
                    for(int k = 0; k < choiceData.items.size(); k++) {
                        ChoiceOption choiceOption = (ChoiceOption)choiceData.items.elementAt(k);
                        choiceGroup.append(choiceOption.text, null);

                        String selText;
                        // Each option's initial state comes from its own value, a settings key, or
                        // a "hashtable;name;key" entry: the setting under name is a ';'-separated
                        // key list, and the option is checked when its key is in it. Example: a
                        // saved "AL.01;AL.02;" checks the options keyed AL.01 and AL.02.
                        if (choiceOption.settingKey.equals("")) {
                            selText = choiceOption.value;
                        } else if (choiceOption.settingKey.startsWith("hashtable;")) {
                            choiceOption.settingKey.startsWith("hashtable;_selectedRegionsMicro;AL.01");
                            String[] ht = MBank.split(choiceOption.settingKey, ";");
                            String keyName = ht[1];
                            String itemKey = ht[2];
                            Hashtable htItem = (Hashtable)MBank.choiceTables.get(keyName);
                            if (htItem != null) {
                                selText = (String)htItem.get(itemKey);
                                if (selText == null) selText = "";
                            } else {
                                // First use of a table loads it from settings; empty pieces, such
                                // as the one after a trailing ';', are skipped.
                                String hash = MBank.settings.get(keyName, "");
                                String[] savedKeys = MBank.split(hash, ";");
                                ("hash=" + hash).toString();
                                Log.log();
                                if (savedKeys.length > 0) {
                                    Hashtable itemTable = new Hashtable();
                                    for(int l = 0; l < savedKeys.length; l++)
                                        if (savedKeys[l] != null && !savedKeys[l].equals("")) itemTable.put(savedKeys[l], "true");
                                    MBank.choiceTables.put(keyName, itemTable);
                                }
                                htItem = (Hashtable)MBank.choiceTables.get(keyName);
                                if (htItem != null) {
                                    selText = (String)htItem.get(itemKey);
                                    if (selText == null) selText = "";
                                } else {
                                    ("error! Cant save to " + keyName).toString();
                                    Log.log();
                                    // When no table could be built, the option starts unchecked.
                                    selText = "";
                                }
                            }
                        } else {
                            selText = MBank.settings.get(choiceOption.settingKey, choiceOption.value);
                        }

                        // The saved positional value wins over the computed state, and only the
                        // exact text true checks the option.
                        boolean selected = getParamOr(paramIndex++, selText).equals("true");
                        choiceGroup.setSelectedIndex(k, selected);
                    }

                    form.append(element.item);
                } else if (element.type == 6) {
                    ChoiceData choiceData = (ChoiceData)element;
                    ChoiceGroup listField;
                    try {
                        // visibleCount is used as the choice type; if the device rejects it, the
                        // group falls back to the EXCLUSIVE type.
                        listField = new ChoiceGroup(choiceData.label, choiceData.visibleCount);
                    } catch (Exception e) {
                        listField = new ChoiceGroup(choiceData.label, Choice.EXCLUSIVE);
                    }

                    element.item = listField;

                    // Stays 0 when no option value matches, so the first option is selected.
                    int selectedIndex = 0;
                    // The definition's own selected option gives the default value, replaced by
                    // the setting stored under the title when the title is non-empty.
                    ChoiceOption defaultOption = (ChoiceOption)choiceData.items.elementAt(choiceData.selectedIndex);
                    String defaultValue = defaultOption.value;

                    if (!choiceData.title.equals("")) {
                        defaultValue = MBank.settings.get(choiceData.title, defaultOption.value);
                    }

                    // An http or https title also starts a UrlTextLoader for this form and choice.
                    if (choiceData.title.startsWith("http:") || choiceData.title.startsWith("https:")) {
                        new UrlTextLoader(this, choiceData.title, choiceData, form);
                    }

                    // The saved positional value comes next, and date rules in the title may
                    // replace it; expandDate returns its fallback for titles without such rules,
                    // so the earlier value survives then.
                    String selectedValue = getParamOr(paramIndex++, defaultValue);
                    if (!choiceData.title.equals("")) {
                        selectedValue = expandDate(choiceData.title, selectedValue);
                    }

                    // A "hashtable:" title replaces the options with one per entry of the named
                    // table in MBank.choiceTables, built from the entry's value and key; the icon
                    // comes from the FormScreen registered under the key, or "0".
                    if (choiceData.title.startsWith("hashtable:")) {
                        String tableName = choiceData.title.substring("hashtable:".length());
                        Hashtable table = (Hashtable)MBank.choiceTables.get(tableName);
                        if (table != null) {
                            try {
                                int itemCount = choiceData.items.size();

                                // listField is still empty and gets the options below, so only the
                                // option list is emptied here.
                                for(int l = 0; l < itemCount; l++) {
                                    choiceData.items.removeElementAt(0);
                                }

                                // Hashtable enumeration order is not defined, so the option order
                                // may differ from the order the entries were put in.
                                Enumeration keys = table.keys();

                                while(keys.hasMoreElements()) {
                                    String key = (String)keys.nextElement();
                                    String value = (String)table.get(key);
                                    ChoiceOption option = new ChoiceOption(value, key);

                                    try {
                                        option.iconKey = ((FormScreen)BaseScreen.findByKey(key)).iconKey;
                                    } catch (Exception e) {
                                    }

                                    if (option.iconKey == null) {
                                        option.iconKey = "0";
                                    }

                                    choiceData.items.addElement(option);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ("hashtable " + tableName + " is null!!!").toString();
                            Log.log();
                        }
                    } else if (choiceData.title.startsWith("list:")) {
                        try {
                            int itemCount = choiceData.items.size();

                            for(int l = 0; l < itemCount; l++) {
                                choiceData.items.removeElementAt(0);
                            }

                            String listName = choiceData.title.substring("list:".length());
                            ListScreen list = (ListScreen)BaseScreen.findList(listName, MBank.rootMenu.children);

                            if (list != null) {
                                for(int l = 0; l < list.children.size(); l++) {
                                    String itemTitle = ((BaseScreen)list.children.elementAt(l)).name;
                                    String itemText = ((BaseScreen)list.children.elementAt(l)).title;
                                    String itemKey = ((BaseScreen)list.children.elementAt(l)).iconKey;
                                    ChoiceOption option = new ChoiceOption(itemText, itemTitle);
                                    option.iconKey = itemKey;
                                    choiceData.items.addElement(option);
                                }
                            } else {
                                (listName + " not found!").toString();
                                Log.log();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for(int l = 0; l < choiceData.items.size(); l++) {
                        ChoiceOption option = (ChoiceOption)choiceData.items.elementAt(l);
                        listField.append(option.text, null);

                        // The last option whose value equals the chosen value wins.
                        if (selectedValue.equals(option.value)) {
                            selectedIndex = l;
                        }
                    }

                    try {
                        // A POPUP visibleCount is passed on as the popup flag of selectIndex.
                        CardList.selectIndex(listField, selectedIndex, true, choiceData.visibleCount == Choice.POPUP);
                    } catch (Exception e) {
                    }

                    // A card editor remembers its last single choice for fillCardFields.
                    if (super.formType == 3) {
                        selectedGroup = (ChoiceGroup)element.item;
                        selectedChoice = choiceData;
                    }

                    // Operator forms select the first option, overriding any saved value.
                    if (super.name.equals("_ranges") || super.name.equals("_ranges2")) {
                        listField.setSelectedIndex(0, true);
                    }

                    form.append(element.item);
                } else if (element.type == 7) {
                    CardList currentCard = (CardList)element;
                    // A shared card list reuses the current MenuScreen's choice group and is not
                    // appended to this form.
                    if (currentCard.shared) {
                        element.item = MenuScreen.current.choices;
                    } else {
                        if (element.item != null) {
                            currentCard.isDirty();
                        }

                        "CARDS.LIST".equals(super.name);

                        element.item = currentCard.buildChoice();

                        try {
                            // The saved selection is a card index; with no parameter it is the
                            // store's own. An unparsable or out-of-range value is logged and the
                            // default selection stays.
                            String indexStr = this.paramStore.resolveToken("" + paramIndex, false, "" + currentCard.store.getItemIndex());
                            int index = Integer.parseInt(indexStr);
                            ((ChoiceGroup)element.item).setSelectedIndex(index, true);
                        } catch (Exception e) {
                            Log.log();
                        }

                        form.append(element.item);
                        if (super.formType == 3) {
                            cardField = (CardList)element;
                        }
                    }

                    // Card lists use up a positional index whether or not they are shared.
                    ++paramIndex;
                }
            } else {
                String sourceValue;
                // Static text: a label containing '{' (char code 123) is expanded through
                // paramStore, and saveAndValidate expands it again on each refresh. A leading '*'
                // makes the rest the item's label instead of its text.
                if ((sourceValue = element.label).indexOf(123) >= 0) {
                    String line;
                    if ((line = paramStore.expandTemplate(sourceValue, true)).startsWith("*")) {
                        element.item = new StringItem(line.substring(1), null);
                    } else {
                        element.item = new StringItem(null, line);
                    }
                    form.append(element.item);
                    element.item = form.get(form.size() - 1);
                } else {
                    if (sourceValue.startsWith("*")) {
                        element.item = new StringItem(sourceValue.substring(1), null);
                    } else {
                        element.item = new StringItem(null, sourceValue);
                    }
                    form.append(element.item);
                }
            }
        }

        // Marks the form built only after every item is appended; the in-place path of
        // saveAndValidate depends on this flag.
        formBuilt = true;
        skipClear = false;
        // Card editors then show the selected card's data, or empty fields when the add entry is
        // selected.
        refreshFieldsIfNeeded();
    }

    /**
     * Fields cleared on rebuild, with password and CL-format fields counted as sensitive.
     */
    private boolean shouldClear(ItemDefinition item) {
        return isSensitive(item, false);
    }

    /**
     * A field is sensitive if it has the PASSWORD constraint or a value key starting with pin or
     * _challenge; keys starting with password and formats containing CL count only when
     * keepPasswords is false. Example: a plain text field keyed password1 is cleared by
     * rebuildItems but kept by the showPresented(true) refresh that onVisibility runs.
     */
    private static boolean isSensitive(ItemDefinition item, boolean keepPasswords) {
        if ((item.constraints & TextField.PASSWORD) == 0 && !item.value.startsWith("pin") && !item.value.startsWith("_challenge") && (!item.value.startsWith("password") || keepPasswords) && (item.format.indexOf("CL") < 0 || keepPasswords)) return false;

        return true;
    }

    /**
     * Outside hash mode saved positions are ignored and the default is returned unchanged.
     */
    private String getParamOr(int index, String or) {
        if (!FormValueResolver.isHashMode(paramStore)) return or;
        else return paramStore.resolveToken("" + index, false, or);
    }

    /**
     * Lists what was typed for a history entry's form as "label value" lines, skipping sensitive
     * fields, by resolving the entry's saved values with the same positional indexes rebuildItems
     * uses. A failing choice or card line is logged and left out. Returns an empty string when
     * nothing was listed, otherwise a translated header followed by the lines.
     */
    private synchronized String buildHistoryText(HistoryEntry history) {
        String result = "";

        FormScreen target = (FormScreen)BaseScreen.findByKey(history.title);
        FormValueResolver resolver = new FormValueResolver(this);
        FormValueResolver.setHashMode(resolver, true);
        resolver.values = history.itemList.params;
        int index = 3;

        for(int i = 0; i < target.items.length; i++) {
            MenuElement element = target.items[i];
            if (element.type != 1 && (element.type != 2 || !hideOptional)) {
                if (element.type == 4) {
                    ItemDefinition itemDef = (ItemDefinition)element;

                    if (!isSensitive(itemDef, false)) {
                        result = result + itemDef.label + " " + resolver.resolveToken("" + index, false, "") + "\n";
                    }

                    ++index;
                } else if (element.type == 3) {
                    ;
                } else if (element.type == 5) {
                    // One saved value per option, as rebuildItems reads them.
                    index += ((ChoiceData)element).items.size();
                } else if (element.type == 6) {
                    ChoiceData choiceData = (ChoiceData)element;

                    try {
                        // The saved value is parsed as an option index, with "0" as the default;
                        // an unparsable or out-of-range value is logged and the line is skipped.
                        String value = resolver.resolveToken("" + index, false, "0");
                        int itemIndex = Integer.parseInt(value);
                        result = result + choiceData.label + " " + ((ChoiceOption)choiceData.items.elementAt(itemIndex)).text + "\n";
                    } catch (Exception e) {
                        Log.log();
                    }

                    ++index;
                } else if (element.type == 7) {
                    CardList cardList = (CardList)element;

                    try {
                        // Card choices are built on demand, so the card line can be listed for a
                        // form that was never shown.
                        if (element.item == null || cardList.isDirty()) {
                            element.item = cardList.buildChoice();
                        }

                        String indexStr = resolver.resolveToken("" + index, false, "0");
                        int idx = Integer.parseInt(indexStr);
                        result = result + cardList.label + " " + cardList.choice.getString(idx) + "\n";
                    } catch (Exception e) {
                        Log.log();
                    }

                    ++index;
                }
            }
        }

        if (result.equals("")) return "";
        else
            return Strings.get("$HistoryTypedParams", "Введённые параметры:") + "\n" + result;
    }

    /**
     * The priority default is the number of entries in the card choice, capped at 9; without a
     * built card list, or on any error, it is "1". Example: 12 entries give "9".
     */
    private void updatePriority() {
        try {
            if (cardField != null && cardField.item != null) {
                int count = cardField.choice.size();
                if (count > 9) count = 9;
                priorityValue = "" + count;
            } else {
                priorityValue = "1";
            }
        } catch (Throwable t) {
            priorityValue = "1";
        }

    }

    /**
     * Writes the typed values back to settings and the choice tables; only formType 1 forms save
     * anything. Text fields go under their help key, multiple choices per option, single choices
     * under their title, and card lists as the store's selected index plus the value under their
     * settingKey.
     */
    private void saveFields() {
        Log.log();

        if (super.formType == 1) {
            for(int i = 0; i < items.length; i++) {
                MenuElement element = items[i];
                if (element.type != 1 && element.type != 2) {
                    if (element.type == 4) {
                        TextField textField = (TextField)element.item;
                        ItemDefinition itemDef = (ItemDefinition)element;
                        // Every text value is also passed to MBank.noteInput.
                        MBank.noteInput(textField.getString());
                        if (itemDef.help != null && !itemDef.help.equals("")) MBank.settings.put(itemDef.help, textField.getString());
                    } else if (element.type != 3) {
                        if (element.type == 5) {
                            ChoiceData choiceData = (ChoiceData)element;
                            ChoiceGroup choiceGroup = (ChoiceGroup)element.item;

                            for(int k = 0; k < choiceData.items.size(); k++) {
                                ChoiceOption option = (ChoiceOption)choiceData.items.elementAt(k);
                                // Options keyed "hashtable;name;key" go to
                                // MBank.changedChoiceTables as true or false, which saveChoices
                                // later joins into the saved key list; other keys are written to
                                // settings directly.
                                if (option.settingKey != null && !option.settingKey.equals("")) if (option.settingKey.startsWith("hashtable;")) {
                                    String[] htParts = MBank.split(option.settingKey, ";");
                                    String hashName = htParts[1];
                                    String hashKey = htParts[2];
                                    Hashtable hashTable = (Hashtable)MBank.changedChoiceTables.get(hashName);
                                    if (hashTable != null) {
                                        hashTable.put(hashKey, choiceGroup.isSelected(k) ? "true" : "false");
                                    } else {
                                        hashTable = new Hashtable();
                                        hashTable.put(hashKey, choiceGroup.isSelected(k) ? "true" : "false");
                                        MBank.changedChoiceTables.put(hashName, hashTable);
                                    }
                                } else {
                                    MBank.settings.put(option.settingKey, choiceGroup.isSelected(k) ? "true" : "false");
                                }
                            }
                        } else if (element.type == 6 && CardList.selectedIndexOf((ChoiceGroup)element.item) != -1) {
                            // A single choice left without options has no selection and saves nothing.
                            ChoiceData choiceData = (ChoiceData)element;
                            ChoiceGroup choiceGroup = (ChoiceGroup)element.item;

                            int selectedIdx = CardList.selectedIndexOf(choiceGroup);
                            ChoiceOption selectedOption = (ChoiceOption)choiceData.items.elementAt(selectedIdx);
                            // A "hashtable;name;keyTemplate" title keeps only one entry: the table
                            // is cleared and the expanded key set to true, so a single choice
                            // yields exactly one saved key.
                            if (choiceData.title != null && !choiceData.title.equals("")) if (choiceData.title.startsWith("hashtable;")) {
                                String[] htParts = MBank.split(choiceData.title, ";");
                                String hashName = htParts[1];
                                String hashKey = paramStore.expandTemplate(htParts[2], false);
                                Hashtable hashTable = (Hashtable)MBank.changedChoiceTables.get(hashName);
                                if (hashTable != null) {
                                    hashTable.clear();
                                    hashTable.put(hashKey, "true");
                                } else {
                                    hashTable = new Hashtable();
                                    hashTable.put(hashKey, "true");
                                    MBank.changedChoiceTables.put(hashName, hashTable);
                                }
                            } else {
                                MBank.settings.put(choiceData.title, selectedOption.value);
                            }
                        } else if (element.type == 7) {
                            // A shared card list has no store of its own to update.
                            CardList cardList = (CardList)element;
                            if (!cardList.shared) {
                                CardStore store = cardList.store;
                                store.setItemIndex(CardList.selectedIndexOf((ChoiceGroup)cardList.item));
                                if (cardList.settingKey != null && !cardList.settingKey.equals("")) MBank.settings.put(cardList.settingKey, cardList.selectedValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For card editors, stores each card list's selection in its store and, when a record is
     * selected, the list's value under its settingKey.
     */
    private void saveCardValues() {
        if (super.formType == 3) {
            for(int i = 0; i < items.length; i++) {
                MenuElement element = items[i];
                if (element.type == 7) {
                    CardList cardList = (CardList)element;
                    CardStore store = cardList.store;
                    store.setItemIndex(CardList.selectedIndexOf((ChoiceGroup)cardList.item));
                    if (cardList.settingKey != null && cardField.selectedRecord() != null) MBank.settings.put(cardList.settingKey, cardList.selectedValue());
                }
            }
        }
    }

    /**
     * Handles a button press: trims decimals, drops a repeat of the same command within 3000 ms
     * and presses arriving during another, classifies the button to decide how far to validate,
     * validates and saves, then acts by button id. Ids 4, 10 and 11 follow links, nested forms or
     * list commands; 1 and 5 handle rename, licence screens and card saves; 2, 6 and 13 show
     * messages; 0 and 7 go on to the common tail that saves the settings and goes back.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        // Runs before validation, so PZ2 amounts are checked in their two-decimal form.
        trimDecimals();
        // The same Command within 3 s is dropped; a different command starts a new window.
        if (System.currentTimeMillis() - lastCommandTime < 3000L && lastCommand == command) {
            Log.log();
            return;
        }

        synchronized(MBank.instance) {
            lastCommandTime = System.currentTimeMillis();
            lastCommand = command;
        }
        skipClear = false;

        try {
            if (handlingCommand) return;

            handlingCommand = true;
            MBank.onUserActivity();
            AlertHolder alertHolder = null;
            // validateAll makes validateFields check every field; otherwise only the _pinu field
            // is checked.
            boolean validateAll = false;
            boolean isCombo = false;
            MenuItem menuItem = null;

            // The loop stops at the first button whose Command is the one pressed; if none
            // matches, menuItem is left at the last button checked, whose command differs, so the
            // id switch below and the tail are skipped.
            for(int i = 0; i < super.buttons.size(); i++) {
                menuItem = (MenuItem)super.buttons.elementAt(i);
                if (menuItem.command != command) {
                    continue;
                }
                switch(menuItem.id) {
                    case 4:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // On the operator forms this test names, a link submission is refused
                        // until a choice has changed, and each submission needs a new choice.
                        if (super.name.equals("_ranges") || super.name.equals("ranges2")) {
                            if (!operatorSelected) {
                                Alert alert = new Alert(MBank.appTitle, Strings.get("$TErrorOperatorNotSelected", "Выберите оператора из списка."), null, AlertType.ERROR);
                                alert.setTimeout(-2);
                                MBank.showAlert(alert);
                                return;
                            }

                            operatorSelected = false;
                        }
                        TextElement link = (TextElement)menuItem;
                        // A link whose style contains '{' validates every field; a plain link
                        // checks only _pinu.
                        validateAll = link.style.join().indexOf(123) >= 0;
                        break;
                    case 5:
                        isCombo = true;
                        validateAll = true;
                        break;
                    case 7:
                        validateAll = true;
                        break;
                    default:
                        break;
                }

                break;
            }

            // On a formType 1 form the combo button (id 5) opens the favourite dialog with the
            // typed text instead of submitting.
            if (super.formType == 1 && isCombo) {
                if (this instanceof FormScreen) {
                    FavoriteAddForm dialog = new FavoriteAddForm(menuItem, getText(), this, paramStore);
                    dialog.show();
                }

                return;
            }

            // From here rebuilds keep the typed text, so an error alert does not wipe the fields,
            // until validateFields resets the flag.
            skipClear = true;

            String validationError;
            // A validation result "form:key" opens that form instead of showing an error; an
            // unknown key is logged and then shown as error text.
            if ((validationError = validateFields(validateAll)) != null && validationError.startsWith("form:")) {
                String formKey = validationError.substring("form:".length());
                FormScreen targetForm = (FormScreen)findByKey(formKey);
                if (targetForm != null) {
                    targetForm.createForm();
                    targetForm.setParents(this, this);
                    return;
                }

                ("Error in Menu, form:" + validationError).toString();
                Log.log();
            }

            // Any other error becomes an alert that the id branches show; with no error the values
            // are saved at once.
            if (validationError != null && !validationError.equals("")) {
                alertHolder = new AlertHolder(MBank.appTitle, validationError, null, AlertType.ERROR);
                alertHolder.setTimeout(-2);
            } else {
                saveFields();
            }

            if (menuItem.command == command) {
                checkAlert:
                {
                    switch(menuItem.id) {
                        // Id 0 skips the pending-alert check and goes straight to the common tail,
                        // so a validation error does not stop it.
                        case 0:
                            break checkAlert;
                        case 1:
                        case 5:
                            // In hash mode the shared rename command opens RenameForm with the
                            // history entry's key name.
                            if (paramStore != null && FormValueResolver.isHashMode(paramStore) && command == renameCommand.command) {
                                String oldName = HistoryScreen.findEntry(recordIndex).keyName;
                                RenameForm renameForm = new RenameForm(Strings.get("$TTitleRename", "Переименовать"), oldName, super.name, this);
                                MBank.setCurrent(renameForm);
                                return;
                            }

                            // Licence flow: _license opens _license_1 if it is registered,
                            // otherwise personalization; _oferta marks the first run done and
                            // shows the root menu; _license_1 leads to personalization. The
                            // personalization and _license_1 screens get the intro screen as
                            // parent.
                            if ("_license".equals(super.name)) {
                                FormScreen oferta = (FormScreen)BaseScreen.findByKey("_license_1");
                                if (oferta != null) {
                                    oferta.parent = MBank.introScreen;
                                    oferta.createForm();
                                    oferta.commitForm();
                                    oferta.show();
                                    return;
                                }

                                BaseScreen personalization = BaseScreen.findByKey("00_personalize");
                                personalization.parent = MBank.introScreen;
                                personalization.show();
                                return;
                            }

                            if ("_oferta".equals(super.name)) {
                                MBank.settings.put("_firstRun", "no");
                                MBank.startScreen = MBank.rootMenu;
                                MBank.startScreen.show();
                                return;
                            }

                            if ("_license_1".equals(super.name)) {
                                BaseScreen personalization = BaseScreen.findByKey("00_personalize");
                                personalization.parent = MBank.introScreen;
                                personalization.show();
                                return;
                            }

                            if (alertHolder != null) {
                                showAlert(alertHolder);
                                return;
                            }

                            // Card editor save: the record is written, the list reloaded, and the
                            // form refreshed. In a chain inChain is lifted before commitForm
                            // because saveAndValidate would otherwise move the selection to the
                            // last item and clear the fields; the chain's next screen resumes.
                            if (super.formType == 3) {
                                this.saveCardRecord();
                                this.cardField.reload();
                                if (this.inChain) {
                                    this.inChain = false;
                                    this.commitForm();
                                    this.saveCardValues();
                                    this.nextScreen.goBack();
                                } else {
                                    this.commitForm();
                                    this.saveCardValues();
                                    MBank.focusItem(this.form.get(0));
                                }

                                this.updateCommands();
                                // A kind other than 0 breaks out of the switch and continues to
                                // the common tail, which saves the settings and goes back; kind 0
                                // stays on the editor.
                                if (menuItem.kind != 0) {
                                    break;
                                }
                            }

                            return;
                        // Id 2 shows the button's hint in an info alert titled with the button
                        // label.
                        case 2: {
                            AlertHolder pending;
                            (pending = new AlertHolder(menuItem.command.getLabel(), menuItem.hint, null, AlertType.INFO)).setTimeout(-2);
                            this.showAlert(pending);
                            return;
                        }
                        case 4:
                        case 10:
                        case 11: {
                            // Links stop on a validation error and show it with the failing field
                            // focused.
                            if (alertHolder != null) {
                                showAlert(alertHolder);
                                return;
                            }

                            TextElement favLink = (TextElement)menuItem;
                            // A form the favourites dialog opened (the name clash) keeps its own commands.
                            if (ListScreen.favoritesMode && !(super.parent instanceof FavoriteAddForm)) {
                                FavoriteAddForm dialog = new FavoriteAddForm(menuItem, getText(), this, paramStore);
                                dialog.show();
                                return;
                            }

                            // A list: template or prefix names a list to open or to use for a cmd:
                            // prefix. The name is tried as a dotted path, then as a single name,
                            // then as a registry key made of its first segment; ROOT means the
                            // root menu.
                            if (favLink.template != null && favLink.template.startsWith("list:") || favLink.prefix != null && favLink.prefix.startsWith("list:")) {
                                String listName;
                                if (favLink.prefix.startsWith("list:")) {
                                    listName = favLink.prefix.substring("list:".length());
                                } else {
                                    listName = favLink.template.substring("list:".length());
                                }

                                ListScreen favoritesList;
                                String[] names = MBank.split(listName, ".");
                                if ("ROOT".equals(listName)) {
                                    favoritesList = MBank.rootMenu;
                                } else if ((favoritesList = findListByPath(names, MBank.rootMenu.children)) == null) {
                                    favoritesList = findListByPath(new String[]{listName}, MBank.rootMenu.children);
                                }

                                BaseScreen registered;
                                if (favoritesList == null && (registered = (BaseScreen)BaseScreen.registry.get(names[0])) instanceof ListScreen) {
                                    favoritesList = (ListScreen)registered;
                                }

                                if (favLink.prefix != null && favLink.prefix.startsWith("cmd:")) {
                                    String commandName = favLink.prefix.substring("cmd:".length());
                                    // cmd:ARC.ADDFAV adds this form to the list's favourites.
                                    if (commandName.equals("ARC.ADDFAV")) {
                                        favoritesList.addFavorite(this, true);
                                        return;
                                    }

                                    // Search: the text comes from the first resolved item of the
                                    // submit button's style, and the lists named in the
                                    // ';'-separated _search_in string, _MAIN by default, are
                                    // searched recursively by title.
                                    if (commandName.endsWith("PAYS.SEARCH")) {
                                        String searchString;
                                        if ((searchString = super.submitButton.style.getResolved(0, paramStore, false)) != null) searchString = searchString.trim();

                                        if (searchString != null && !"".equals(searchString)) {
                                            String searchIn = Strings.get("_search_in", "_MAIN;");
                                            String[] listNames = MBank.split(searchIn, ";");
                                            Vector results = new Vector();

                                            int j;
                                            for(j = 0; j < listNames.length; j++) {
                                                ListScreen searchList = (ListScreen)BaseScreen.findList(listNames[j], MBank.rootMenu.children);
                                                if (searchList != null) {
                                                    Vector found = this.findMatching(searchList.children, searchString);

                                                    for(int m = 0; m < found.size(); ++m) {
                                                        results.addElement(found.elementAt(m));
                                                    }
                                                }
                                            }

                                            for(j = 0; j < results.size(); j++) {
                                                BaseScreen provider = (BaseScreen)results.elementAt(j);
                                                // Names are compared by reference. After a removal
                                                // the next element moves into index j, so j is
                                                // taken again.
                                                if (provider.name == super.name) {
                                                    results.removeElementAt(j);
                                                    j--;
                                                    continue;
                                                }

                                                // On first sight a provider's icon key is copied
                                                // into nullIconName, replacing the "_iconNull"
                                                // marker; each search then starts from that original
                                                // and, when it is null, borrows the icon of the list
                                                // named by the part before the last dot, then before
                                                // the first dot.
                                                if (provider.nullIconName == "_iconNull") {
                                                    provider.nullIconName = provider.iconKey;
                                                }

                                                provider.iconKey = provider.nullIconName;
                                                if (provider.iconKey == null) {
                                                    BaseScreen parentList = BaseScreen.findList(BaseScreen.beforeLastDot(provider.name), MBank.rootMenu.children);
                                                    if (parentList != null) {
                                                        provider.iconKey = parentList.iconKey;
                                                    }

                                                    BaseScreen firstList;
                                                    if (provider.iconKey == null && (firstList = BaseScreen.findList(BaseScreen.beforeFirstDot(provider.name), MBank.rootMenu.children)) != null) {
                                                        provider.iconKey = firstList.iconKey;
                                                    }
                                                }
                                            }

                                            if (results.size() == 0) {
                                                Alert foundAlert = new Alert(MBank.appTitle, Strings.get("$TFavSearchNotFound"), null, AlertType.INFO);
                                                foundAlert.setTimeout(-2);
                                                MBank.showAlert(foundAlert);
                                                return;
                                            }

                                            // The target list is reused to show the results: its
                                            // view is dropped so buildList makes a new one, this
                                            // form becomes its parent and showingSearch is set.
                                            favoritesList.listView = null;
                                            favoritesList.children = results;
                                            favoritesList.parent = this;
                                            favoritesList.showingSearch = true;
                                            favoritesList.buildList();
                                            favoritesList.show();
                                        } else {
                                            Alert foundAlert = new Alert(MBank.appTitle, Strings.get("$TFavSearchNullName"), null, AlertType.INFO);
                                            foundAlert.setTimeout(-2);
                                            MBank.showAlert(foundAlert);
                                        }

                                        return;
                                    }

                                    // Locator: style items 0 and 1 give the typed text and its
                                    // kind, cat for category and anything else for region. When
                                    // the other dimension is already chosen, forms under the
                                    // chosen category whose paramSuffix contains the region are
                                    // listed; otherwise the next step list is shown.
                                    if (commandName.endsWith("PAYS.LOCATOR")) {
                                        Vector availableScreens = new Vector();
                                        new Vector();
                                        String inputText = super.submitButton.style.getResolved(0, paramStore, false);
                                        String inputKind = super.submitButton.style.getResolved(1, paramStore, false);
                                        if (!inputText.trim().equals("")) {
                                            locatorInput = inputText;
                                        } else {
                                            // An empty input resets the whole locator, so the next
                                            // list is a step1 list.
                                            locatorCategory = null;
                                            locatorRegion = null;
                                            locatorInput = null;
                                            locatorOther = null;
                                        }

                                        if (inputKind.equals("cat")) {
                                            locatorCategory = locatorInput;
                                            locatorOther = locatorRegion;
                                        } else {
                                            locatorRegion = locatorInput;
                                            locatorOther = locatorCategory;
                                        }

                                        // With both dimensions chosen, the one just set is cleared
                                        // again so the next pick of this kind starts fresh; an
                                        // empty result shows a notice instead of the list.
                                        if (locatorOther != null && !locatorOther.trim().equals("")) {
                                            Vector found = this.findOperators(this.findSubgroup(MBank.rootMenu.children, locatorCategory), locatorRegion);
                                            String emptyText;
                                            if (inputKind.equals("cat")) {
                                                locatorCategory = null;
                                                emptyText = "Для данного региона нет получателей платежей";
                                            } else {
                                                locatorRegion = null;
                                                emptyText = "Для выбранной категории нет получателей платежей";
                                            }

                                            if (found.isEmpty()) {
                                                Alert alert = new Alert("Внимание!", emptyText, null, AlertType.INFO);
                                                alert.setTimeout(-2);
                                                MBank.showAlert(alert);
                                                return;
                                            }

                                            favoritesList.listView = null;
                                            favoritesList.children = found;
                                            favoritesList.parent = super.parent;
                                            favoritesList.buildList();
                                            favoritesList.show();
                                            return;
                                        }

                                        // Choosing a category leads to the region step list and
                                        // the other way round; step1 when nothing is chosen, step2
                                        // once one dimension is set.
                                        String levelPrefix;
                                        if (inputKind.equals("cat")) {
                                            levelPrefix = "_locator_reg";
                                        } else {
                                            levelPrefix = "_locator_cat";
                                        }

                                        String currentLevel;
                                        if (locatorCategory == null && locatorRegion == null) {
                                            currentLevel = levelPrefix + "_step1";
                                        } else {
                                            currentLevel = levelPrefix + "_step2";
                                        }

                                        Enumeration keys = BaseScreen.registry.keys();

                                        while(keys.hasMoreElements()) {
                                            String screenKey;
                                            if ((screenKey = (String)keys.nextElement()).equals(currentLevel)) {
                                                ListScreen currentScreen = (ListScreen)BaseScreen.registry.get(screenKey);
                                                // Only children whose name occurs in the saved
                                                // _locator_sett_cat or _locator_sett_reg string are
                                                // offered; the test is a substring match.
                                                String settingCat = MBank.settings.getString("_locator_sett_cat");
                                                String settingReg = MBank.settings.getString("_locator_sett_reg");

                                                for(int j = 0; j < currentScreen.children.size(); j++) {
                                                    BaseScreen current = (BaseScreen)currentScreen.children.elementAt(j);
                                                    String childName = current.name;
                                                    if (settingCat.indexOf(childName) != -1) {
                                                        availableScreens.addElement(current);
                                                    }

                                                    if (settingReg.indexOf(childName) != -1) {
                                                        availableScreens.addElement(current);
                                                    }
                                                }
                                            }
                                        }

                                        favoritesList.listView = null;
                                        favoritesList.children = availableScreens;
                                        favoritesList.buildList();
                                        favoritesList.parent = super.parent;
                                        favoritesList.show();
                                    }

                                    return;
                                }

                                // A list: link without a cmd: prefix opens the list with this form
                                // as both parents.
                                favoritesList.setParents(this, this);
                                return;
                            }

                            // cmd: templates run form-local actions: SAVEFAV, ARC.ADDFAV,
                            // ARC.REPLAY and GOTOFORMSETPHONE; any other action does nothing.
                            if (favLink.template != null && favLink.template.startsWith("cmd:")) {
                                String action = favLink.template.substring("cmd:".length());
                                if (action.equals("SAVEFAV")) {
                                    // SAVEFAV only acts when this form was opened by the favourite
                                    // dialog.
                                    if (super.parent instanceof FavoriteAddForm) {
                                        ((FavoriteAddForm)super.parent).saveFavorite();
                                    }

                                    return;
                                }

                                // ARC.ADDFAV loads the selected history entry's values into its
                                // form in hash mode, sets the new name from the form text and
                                // shows the favourite dialog; a form without a resolver is rebuilt
                                // first, which creates one.
                                if (action.equals("ARC.ADDFAV")) {
                                    HistoryEntry selectedHistory;
                                    FormScreen selectedForm;
                                    if ((selectedForm = (FormScreen)findByKey((selectedHistory = getSelectedEntry()).title)) == null) {
                                        AlertHolder notFound = new AlertHolder(MBank.appTitle, Strings.get("$TidNotFound", "Платеж не найден."), null, AlertType.INFO);
                                        notFound.setTimeout(-2);
                                        MBank.showAlert(notFound.getAlert(), getDisplayable());
                                        return;
                                    }

                                    if (selectedForm.paramStore == null) {
                                        selectedForm.clearItems();
                                        selectedForm.refresh();
                                    }

                                    FormValueResolver.setHashMode(selectedForm.paramStore, true);
                                    selectedForm.paramStore.values = selectedHistory.itemList.params;
                                    selectedForm.paramStore.handleEvent("_newname", selectedForm.text);
                                    selectedForm.name = selectedHistory.title;
                                    FavoriteAddForm dialog = new FavoriteAddForm(selectedForm, this);
                                    dialog.onVisibility(true);
                                }

                                // Replaying a history entry builds and shows the form from the
                                // saved values. The values are dropped afterwards, so the next
                                // rebuild starts from the form's defaults.
                                if (action.equals("ARC.REPLAY")) {
                                    Log.log();
                                    HistoryEntry selectedHistory;
                                    FormScreen selectedForm;
                                    if ((selectedForm = (FormScreen)findByKey((selectedHistory = getSelectedEntry()).title)) == null) {
                                        AlertHolder notFound = new AlertHolder(MBank.appTitle, Strings.get("$TidNotFound", "Платеж не найден."), null, AlertType.INFO);
                                        notFound.setTimeout(-2);
                                        MBank.showAlert(notFound.getAlert(), getDisplayable());
                                        return;
                                    }

                                    selectedForm.paramStore = new FormValueResolver(selectedForm);
                                    selectedForm.paramStore.values = selectedHistory.itemList.params;
                                    FormValueResolver.setHashMode(selectedForm.paramStore, true);
                                    // Dropping the form makes the next buildDisplayable call
                                    // createForm, so the replayed values fill new items.
                                    selectedForm.form = null;
                                    selectedForm.refreshGuarded();
                                    selectedForm.name = selectedHistory.title;
                                    selectedForm.show();
                                    selectedForm.flushParams();
                                }

                                // Opens another form and puts the phone number into its field
                                // whose minLength and maxLength are both 10.
                                if (action.equals("GOTOFORMSETPHONE")) {
                                    Log.log();
                                    // Style item 0 is the target form key and item 1 the phone
                                    // number, both expanded through this form's resolver.
                                    String formKey = this.paramStore.expandTemplate(favLink.style.items[0], false);
                                    String phone = this.paramStore.expandTemplate(favLink.style.items[1], false);
                                    BaseScreen formScreen;
                                    if ((formScreen = findByKey(formKey)) != null && formScreen instanceof FormScreen) {
                                        ((FormScreen)formScreen).rebuildItems();

                                        for(int j = 0; j < ((FormScreen)formScreen).items.length; j++) {
                                            ItemDefinition item;
                                            if (((FormScreen)formScreen).items[j] instanceof ItemDefinition
                                                    && (item = (ItemDefinition)((FormScreen)formScreen).items[j]).minLength == item.maxLength && item.minLength == 10) {
                                                ((TextField)item.item).setString(phone);
                                            }
                                        }

                                        formScreen.setParents(this, this);
                                        return;
                                    }

                                    if (formScreen != null) {
                                        formScreen.setParents(this, this);
                                    }
                                }

                                return;
                            }

                            String expandedUrl;
                            if ((expandedUrl = this.expandSwitches(favLink.template)) != null && expandedUrl.startsWith("form:") || favLink.prefix != null && favLink.prefix.startsWith("form:")
                                    || expandedUrl != null && expandedUrl.startsWith("sms://form:") || favLink.prefix != null && favLink.prefix.startsWith("sms://form:")) {
                                ("bs._url=" + expandedUrl + " bs._userRequest=" + favLink.prefix).toString();
                                Log.log();
                                Page nextParent = null;
                                String url = "";
                                // A resolver without values gets the raw style items, so templates
                                // resolve against the link's own parameters.
                                if (this.paramStore != null && this.paramStore.values == null) {
                                    this.paramStore = new FormValueResolver(this);
                                    Vector copy = new Vector();

                                    for(int j = 0; j < favLink.style.size(); j++) {
                                        String raw = favLink.style.items[j];
                                        copy.addElement(new StringParam(raw));
                                    }

                                    this.paramStore.values = copy;
                                }

                                String formKey;
                                if (expandedUrl != null && (expandedUrl.startsWith("sms://form:") || expandedUrl.startsWith("form:"))) {
                                    if (expandedUrl.startsWith("sms://form:")) {
                                        url = expandedUrl.substring("sms://form:".length());
                                    }

                                    if (expandedUrl.startsWith("form:")) {
                                        url = expandedUrl.substring("form:".length());
                                    }

                                    // form:BACK goes to backScreen, else to the parent, else to
                                    // the start screen.
                                    if (url.equals("BACK")) {
                                        if (super.backScreen != null) {
                                            super.backScreen.onVisibility(true);
                                            return;
                                        }

                                        if (super.parent != null) {
                                            super.parent.show();
                                            return;
                                        }

                                        MBank.startScreen.show();
                                        return;
                                    }

                                    // "backtoform:key;rest" names the screen that becomes the next
                                    // form's parent (11 is the length of "backtoform:") and
                                    // continues with rest as the form key.
                                    if (url.startsWith("backtoform:")) {
                                        String nextKey = url.substring(11, url.indexOf(";"));
                                        nextParent = BaseScreen.findByKey(nextKey);
                                        url = url.substring(url.indexOf(";") + 1, url.length());
                                    }

                                    String expanded = this.expandSwitches(url);
                                    formKey = this.paramStore.expandTemplate(expanded, false);
                                } else {
                                    // The prefix without its first five characters, the length of
                                    // "form:", is the form key.
                                    formKey = favLink.prefix.substring(5);
                                }

                                if (nextParent == null) {
                                    nextParent = super.parent;
                                }

                                FormScreen nextForm;
                                if ((nextForm = (FormScreen)findByKey(formKey)) != null) {
                                    // loadingNested stays true while the nested form is created
                                    // and given its parameters.
                                    loadingNested = true;
                                    nextForm.createForm();
                                    Vector parameters;
                                    (parameters = new Vector()).addElement(new StringParam(favLink.suffix));

                                    for(int j = 0; j < favLink.style.size(); j++) {
                                        String raw = this.expandSwitches(favLink.style.items[j]);
                                        String resolved = this.paramStore.expandTemplate(raw, false);
                                        parameters.addElement(new StringParam(resolved));
                                    }

                                    nextForm.setParams(parameters);

                                    // Buttons of the nested form with an empty prefix take this
                                    // link's expanded prefix unless it refers to 00_personalize;
                                    // lastError is set from the button's prefix the first time.
                                    for(int k = 0; k < nextForm.buttons.size(); k++) {
                                        TextElement button;
                                        if (nextForm.buttons.elementAt(k) instanceof TextElement
                                                && ((button = (TextElement)nextForm.buttons.elementAt(k)) != null && button.prefix.equals("")
                                                || "".equals(nextForm.lastError))) {
                                            if (nextForm.lastError == null) {
                                                nextForm.lastError = new String(button.prefix);
                                            }

                                            if (favLink.prefix.indexOf("00_personalize") == -1) {
                                                button.prefix = this.paramStore.expandTemplate(this.expandSwitches(favLink.prefix), true);
                                            }
                                        }
                                    }

                                    loadingNested = false;

                                    // The history entry uses the next session number without
                                    // storing it, so the common tail's removeBySession(session +
                                    // 1) can drop it later.
                                    Vector historyParams = new Vector();

                                    for(int m = 0; m < favLink.style.size(); m++) {
                                        String value = favLink.style.getResolved(m, this.paramStore, false);
                                        historyParams.addElement(new StringParam(value));
                                    }

                                    FormValueResolver historyStore = new FormValueResolver(this);
                                    historyStore.values = historyParams;
                                    Payload newPayload = buildHistoryPayload(historyStore, super.name);
                                    HistoryScreen.addEntry(newPayload, null, new SessionId(MBank.settings.getInt("_SESSION", 0) + 1), super.name, super.text);
                                    HistoryScreen.saveHistory();
                                    nextForm.setParents(nextParent, this);
                                }

                                return;
                            }

                            // Full-validation links write the settings before the request.
                            if (validateAll) {
                                MBank.settings.save();
                            }

                            try {
                                Vector historyParams = new Vector();

                                for(int step = 0; step < favLink.style.size(); step++) {
                                    historyParams.addElement(new StringParam(favLink.style.getResolved(step, this.paramStore, false)));
                                    historyParams.lastElement();
                                    Log.log();
                                }

                                FormValueResolver historyStore = new FormValueResolver(this);
                                historyStore.values = historyParams;
                                Payload payload = buildHistoryPayload(historyStore, super.name);
                                // Every other submission takes a new session number, saved as
                                // _SESSION; AUTHQ and AUTHQ-1 reuse the current one.
                                if (!"AUTHQ-1".equals(super.name) && !"AUTHQ".equals(super.name)) {
                                    int session = MBank.settings.getInt("_SESSION", 0) + 1;
                                    MBank.settings.putInt("_SESSION", session);
                                    HistoryScreen.addEntry(payload, null, new SessionId(session), super.name, super.text);
                                } else {
                                    HistoryScreen.addEntry(payload, null, new SessionId(MBank.settings.getInt("_SESSION", 0)), super.name, super.text);
                                }

                                HistoryScreen.saveHistory();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // launch runs even when building the history entry failed, because
                            // that failure is only printed.
                            launch(favLink, null, this.paramStore, super.parent);
                            return;
                        }
                        // Id 6 shows the expanded prefix in a MessageAlert over this form.
                        case 6: {
                            String messageText = paramStore.expandTemplate(((TextElement)menuItem).prefix, true);
                            new MessageAlert(this, messageText, this.form, 1);
                            return;
                        }
                        case 7:
                            break;
                        // Id 13 shows the expanded prefix over the form, or over the parent's
                        // screen when the form is empty.
                        case 13: {
                            TextElement hyper = (TextElement)menuItem;
                            String url = paramStore.expandTemplate(((TextElement)menuItem).prefix, true);
                            Displayable target;
                            if (this.form.size() == 0) {
                                target = super.parent.getDisplayable();
                            } else {
                                target = this.form;
                            }

                            new MessageAlert(this, url, target, hyper, 4);
                            return;
                        }
                        // Unknown ids do nothing.
                        default:
                            return;
                    }

                    // Reached by id 7 and by card saves with a non-zero kind; a validation error
                    // stops here.
                    if (alertHolder != null) {
                        showAlert(alertHolder);
                        return;
                    }
                }

                // The category and region settings forms must keep at least one entry selected;
                // otherwise an alert is shown and the settings are not written to storage.
                if (super.name.equals("SETT.MENUSETT.categories") || super.name.equals("SETT.MENUSETT.regions")) {
                    saveFields();
                    boolean ok = saveChoices();
                    if (!ok) {
                        String titleStr = "";
                        if (super.name.equals("SETT.MENUSETT.categories")) {
                            titleStr = "Должна быть выбрана хотя бы одна категория платежей";
                        } else if (super.name.equals("SETT.MENUSETT.regions")) {
                            titleStr = "Должен быть выбран хотя бы один регион";
                        }

                        Alert alert = new Alert("Внимание!", titleStr, null, AlertType.INFO);
                        alert.setTimeout(-2);
                        MBank.showAlert(alert);
                        return;
                    }
                }

                // Drops the tentative history entry recorded under the next session number, such
                // as the one the form: path adds.
                HistoryScreen.removeBySession(MBank.settings.getInt("_SESSION", 0) + 1);
                if (super.formType == 3 && cardField.selectedRecord() != null) {
                    this.saveCardValues();
                }

                MBank.settings.save();
                // A chained add returns to nextHandler when the list still holds only the add
                // entry and extras, else to nextScreen.
                if (this.inChain) {
                    if (cardField.choice.size() <= 1 + cardField.extraItems.size()) {
                        this.nextHandler.goBack();
                        return;
                    }

                    this.nextScreen.goBack();
                    return;
                }

                // LANGCHANGE shows a MessageAlert instead of going back.
                if (super.name.equals("LANGCHANGE")) {
                    new MessageAlert(MBank.instance, 3);
                    return;
                }

                // A form without a parent returns to the root menu.
                if (super.parent == null) {
                    super.parent = MBank.rootMenu;
                }

                super.parent.goBack();
            }
        } catch (FormException e) {
            // A FormException from the resolver is printed; the finally block clears the command
            // and nested-form flags on every exit.
            e.printStackTrace();
        } finally {
            handlingCommand = false;
            loadingNested = false;
        }
    }

    /**
     * Full rebuild that does nothing while updating is set, and holds the flag itself so the
     * nested saveAndValidate from buildDisplayable returns at once.
     */
    private void refreshGuarded() {
        if (updating) return;
        updating = true;

        try {
            rebuildItems();
        } finally {
            updating = false;
        }

    }

    /**
     * Saves each changed choice table as a ';'-separated list of the keys set to true. Example:
     * {a=true, b=false} saves "a;". Returns false at the first table with no true key, after
     * earlier tables were saved and before later ones; an exception is logged and treated as
     * success.
     */
    private boolean saveChoices() {
        try {
            Enumeration e = MBank.changedChoiceTables.keys();
            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                Hashtable hashTable = (Hashtable)MBank.changedChoiceTables.get(key);
                Enumeration keys = hashTable.keys();

                String selected = "";
                while (keys.hasMoreElements()) {
                    String entry = (String)keys.nextElement();
                    if ("true".equals((String)hashTable.get(entry))) {
                        selected = selected + entry + ";";
                    }
                }

                if (selected.trim().equals("")) {
                    return false;
                }

                MBank.settings.put(key, selected);
                ("save in " + key + " res=" + selected).toString();
                Log.log();
            }
        } catch (Exception e) {
            Log.log();
            return true;
        }

        return true;
    }

    /**
     * Lower-cases with an explicit table for the 33 capital Cyrillic letters before
     * String.toLowerCase, so Cyrillic input is lowered whatever the platform's toLowerCase maps.
     */
    private static String toLowerCyrillic(String s) {
        int i;
        char from[] = new char[]{
                'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И',
                'Й', 'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т',
                'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь',
                'Э', 'Ю', 'Я'
        };
        char to[] = new char[]{
                'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и',
                'й', 'к', 'л', 'м', 'н', 'о', 'п', 'р', 'с', 'т',
                'у', 'ф', 'х', 'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь',
                'э', 'ю', 'я'
        };
        for (i = 0; i < from.length; i++)
            s = s.replace(from[i], to[i]);
        return s.toLowerCase();
    }

    /**
     * Mirror of toLowerCyrillic: the same two tables used in reverse, then toUpperCase.
     */
    private static String toUpperCyrillic(String s) {
        int i;
        char from[] = new char[]{
                'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И',
                'Й', 'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т',
                'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь',
                'Э', 'Ю', 'Я'
        };
        char to[] = new char[]{
                'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и',
                'й', 'к', 'л', 'м', 'н', 'о', 'п', 'р', 'с', 'т',
                'у', 'ф', 'х', 'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь',
                'э', 'ю', 'я'
        };
        for (i = 0; i < from.length; i++)
            s = s.replace(to[i], from[i]);
        return s.toUpperCase();
    }

    /**
     * Recursive case-insensitive title search. Inside a list, matching descendants are added
     * before the list itself when its own title matches, so results come depth first.
     */
    private Vector findMatching(Vector vector, String searchString) {
        Vector result = new Vector();
        for(int i = 0; i < vector.size(); i++) {
            BaseScreen current = (BaseScreen)vector.elementAt(i);
            if (current instanceof ListScreen) {
                Vector subsearch = this.findMatching(((ListScreen)current).children, searchString);

                for(int m = 0; m < subsearch.size(); m++) {
                    result.addElement(subsearch.elementAt(m));
                }

                String needle = toLowerCyrillic(searchString.toLowerCase());
                String target = toLowerCyrillic(current.title.toLowerCase());
                if (target.indexOf(needle) != -1) {
                    result.addElement(current);
                }
            } else {
                String needle = toLowerCyrillic(searchString.toLowerCase());
                String target = toLowerCyrillic(current.title.toLowerCase());
                if (target.indexOf(needle) != -1) {
                    result.addElement(current);
                }
            }
        }

        return result;
    }

    /**
     * Recursive search of screens by paramSuffix instead of title; lists are descended into but
     * never returned themselves.
     */
    private Vector findOperators(Vector vector, String searchString) {
        Vector result = new Vector();
        for(int i = 0; i < vector.size(); i++) {
            BaseScreen current = (BaseScreen)vector.elementAt(i);
            if (current instanceof ListScreen) {
                Vector subsearch = this.findOperators(((ListScreen)current).children, searchString);

                for(int j = 0; j < subsearch.size(); j++) {
                    result.addElement(subsearch.elementAt(j));
                }
            } else if (current instanceof FormScreen) {
                String needle = toLowerCyrillic(searchString.toLowerCase());
                String target = toLowerCyrillic(current.paramSuffix.toLowerCase());
                if (target.indexOf(needle) != -1) {
                    result.addElement(current);
                }
            } else {
                String needle = toLowerCyrillic(searchString.toLowerCase());
                String target = toLowerCyrillic(current.paramSuffix.toLowerCase());
                if (target.indexOf(needle) != -1) {
                    result.addElement(current);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first search for the first list whose title equals the text exactly; returns that
     * list's children, or an empty Vector when none matches.
     */
    private Vector findSubgroup(Vector vector, String searchString) {
        Vector result = new Vector();
        for(int i = 0; i < vector.size(); i++) {
            BaseScreen current = (BaseScreen)vector.elementAt(i);
            if (current instanceof ListScreen) {
                ListScreen group = (ListScreen)current;
                if (group.title.compareTo(searchString) == 0) {
                    return group.children;
                }

                result = this.findSubgroup(group.children, searchString);
                if (result.size() != 0) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Opens the link's resolved URL with platformRequest. Under MIDP a true result means the
     * application must exit before the request can proceed, so it exits; URLs that end like
     * application downloads also make it exit. ConnectionNotFoundException is printed.
     */
    public final void openUrl(TextElement link) {
        try {
            String url = link.style.joinResolved(paramStore, false);
            if (MBank.instance.platformRequest(url)) {
                MBank.instance.exitApp();
                return;
            }
            if (url.endsWith(".jad") || url.endsWith(".jar") || url.endsWith("load.html") || url.endsWith("load.php") || url.endsWith("load.cgi") || url.endsWith("load/")) {
                MBank.instance.exitApp();
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the selected card's record by walking the store's enumeration to the same position
     * as the choice selection, so the enumeration order must match the list order. The form is
     * then refreshed with inChain kept across the refresh, and an empty list resets every card
     * settingKey to "000".
     */
    final void removeRecord() {
        if (super.formType == 3) {

            try {
                RecordEnumeration enumerator = cardField.store.enumerate();
                int index = 0;
                int selected = CardList.selectedIndexOf(cardField.choice);

                if (enumerator.numRecords() > 0) {

                    while(enumerator.hasNextElement()) {
                        try {
                            int recordId = enumerator.nextRecordId();
                            if (index++ == selected) {
                                cardField.store.touch();
                                cardField.store.getStore().deleteRecord(recordId);
                                break;
                            }
                        } catch (RecordStoreException ex) {
                        }
                    }
                }

                enumerator.numRecords();
            } catch (RecordStoreNotOpenException ex) {
            }
        }

        if (inChain) {
            saveAndValidate(false);
            inChain = true;
        } else {
            saveAndValidate(false);
        }

        if (cardField.isEmpty()) {
            if (super.formType == 3) {
                for(int i = 0; i < items.length; ++i) {
                    MenuElement menuElement;
                    CardList cardList;
                    if ((menuElement = items[i]).type == 7 && (cardList = (CardList)menuElement).settingKey != null) {
                        MBank.settings.put(cardList.settingKey, "000");
                    }
                }
            }
        }
    }

    /**
     * Shows a validation alert over this form and focuses the item validateFields stopped on,
     * which clearPinFields may have moved to a PIN field.
     */
    private void showAlert(AlertHolder alert) {
        if (MBank.alwaysRebuild) {
            saveAndValidate(false);
        }

        MBank.showAlert(alert.getAlert(), getDisplayable());

        if (this.currentItem.item != null) {
            MBank.focusItem(this.currentItem.item);
        }

    }

    /**
     * Weighted digit sum mod 11 mod 10 over as many positions as the shorter array has. Example:
     * digits 1 to 9 with checksumWeights10 give 2+8+30+12+25+54+28+48+72 = 279; 279 mod 11 = 4,
     * and 4 mod 10 = 4.
     */
    private static int ctrlSum(int[] digits, int[] weights) {
        int i = 0;
        int n = Math.min(digits.length, weights.length);

        for (int j = 0; j < n; ++j)
            i += digits[j] * weights[j];

        return i % 11 % 10;
    }

    /**
     * Checks the length, then the trailing check digits for 10 or 12 digits. With the worked
     * example above, "1234567894" passes the 10-digit test and "1234567890" fails it.
     */
    private boolean validateChecksum(String value, int requiredLength) {
        if (value.length() != requiredLength) {
            return false;
        }
        int[] digits = new int[value.length()];

        char chars[] = value.toCharArray();

        for (int i = 0; i < digits.length; i++) {
            digits[i] = chars[i] - 48;
        }

        if (requiredLength == 10) {
            int cs = ctrlSum(digits, checksumWeights10);
            if (cs != digits[9]) {
                return false;
            }
        }

        if (requiredLength == 12) {
            int cs1 = ctrlSum(digits, checksumWeights12a);
            int cs2 = ctrlSum(digits, checksumWeights12b);
            if (cs1 != digits[10] || cs2 != digits[11]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the fields pass, otherwise an error text, or a "form:key" caption. With
     * terminal false only the _pinu field is checked. Each text field runs its checks in order,
     * integer-part length, minimum length, range rule, mask, check digits, format flags,
     * confirmation and simple-password rules, and the first failure returns; several failures
     * clear PIN, expiry or CVV fields through clearPinFields.
     */
    private String validateFields(boolean terminal) {
        for(int i = 0; i < this.items.length; i++) {
            MenuElement element = this.items[i];
            this.currentItem = element;
            boolean mayCheck = true;
            ItemDefinition item;
            // On SETT.SETINTPWD the internal-password fields are checked only when the
            // NeedCheckPinu token resolves to true.
            if ("SETT.SETINTPWD".equals(super.name) && element.type == 4 && (((item = (ItemDefinition)element).help.startsWith("_internal_password") || item.value.startsWith("_internal_password")))) {
                mayCheck = "true".equals(paramStore.resolveToken("NeedCheckPinu", false, "false"));
            }

            if (mayCheck && element.type == 4) {
                TextField textField = (TextField)element.item;
                ItemDefinition def = (ItemDefinition)element;
                if (terminal || def.value.equals("_pinu")) {
                    String value = textField.getString();
                    if (def.hidden) {
                        int dotIndex;
                        if ((dotIndex = value.indexOf('.')) == -1) {
                            dotIndex = value.length();
                        }
                        // For hidden (amount) fields, the part before the dot may have at most
                        // maxLength − 3 digits: maxLength 10 allows 7, and the default message
                        // shows "9999999".
                        if (value.substring(0, dotIndex).length() > def.maxLength - 3) {
                            if (def.caption.equals("")) {
                                String mask = "";

                                for(int j = 0; j < def.maxLength - 3; j++) {
                                    mask = mask + "9";
                                }

                                mask = mask + Strings.get("$ErrInSumm1");
                                return Strings.get("$ErrInSumm") + mask;
                            }

                            return def.caption;
                        }
                    }

                    // On operator forms an empty field is allowed; otherwise values shorter than
                    // minLength are rejected.
                    if (!super.name.equals("_ranges") && !super.name.equals("_ranges2") || value.length() != 0) {
                        if (value.length() < def.minLength) {
                            if (def.caption.equals("")) {
                                this.clearPinFields();
                                return Strings.get("$ErrInSml1") + def.label + "'" + value + Strings.get("$ErrInSml2") + def.minLength + Strings.get("$ErrInSml3");
                            }

                            this.clearPinFields();
                            return def.caption;
                        }
                    } else {
                        Log.log();
                    }

                    // The format up to any '{' holds the flags tested below: A, 0, P, P0K, *, .,
                    // Z, H, CL and CV.
                    String type = def.format;
                    if (type.indexOf("{") >= 0) {
                        type = type.substring(0, type.indexOf("{"));
                    }

                    int min = 0;
                    int max = 0;
                    byte[] toBytes;
                    // Optional range rule encoded after '$' in the format
                    if (type.indexOf("$") >= 0 && (toBytes = hexToBytes(type.substring(type.indexOf("$")))) != null) {
                        try {
                            ByteStream stream;
                            if ((stream = new ByteStream(toBytes)).available() > 0) {

                                // Rule type 1 carries numeric bounds as varints, type 2 bound
                                // strings that may be {switch;...} expressions. The value is
                                // parsed with ',' and '*' read as the decimal point. Example:
                                // bounds 10 to 500 reject 5,5 and 600 but accept 250*00. Any parse
                                // failure skips the rule.
                                int rangeType = stream.readByte();
                                double amount;
                                if (rangeType == 1) {
                                    min = stream.readVarInt();
                                    max = stream.readVarInt();
                                    if ((amount = Double.parseDouble(value.replace(',', '.').replace('*', '.'))) < (double)min || amount > (double)max) {
                                        return def.caption;
                                    }
                                } else if (rangeType == 2) {
                                    String minText = stream.readString();
                                    String maxText = stream.readString();
                                    min = Integer.parseInt(this.resolveSwitch(minText));
                                    max = Integer.parseInt(this.resolveSwitch(maxText));
                                    if ((amount = Double.parseDouble(value.replace(',', '.').replace('*', '.'))) < (double)min || amount > (double)max) {
                                        return this.expandSwitches(def.caption);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // defaultValue serves as a mask here; see matchesMask.
                    if (def.defaultValue != null) {
                        ("check mask " + def.defaultValue).toString();
                        Log.log();
                        if (!matchesMask(value, def.defaultValue)) {
                            return Strings.get("$ErrMASK", "Error for mask " + def.defaultValue);
                        }
                    }

                    if (def.value.endsWith("_checkINN10") && !this.validateChecksum(value, 10)) {
                        return Strings.get("$ErrINN10", def.caption);
                    }

                    if (def.value.endsWith("_checkINN12") && !this.validateChecksum(value, 12)) {
                        return Strings.get("$ErrINN12", def.caption);
                    }

                    if (type.indexOf("CL") >= 0 && !ByteEncoder.checkLuhn(value)) {
                        return Strings.get("$ErrLuhn", def.caption);
                    }

                    if (type.indexOf("CV") >= 0 && !ByteEncoder.checkVerhoeff(value)) {
                        return Strings.get("$ErrVerheff", def.caption);
                    }

                    // The Cyrillic ММГГ format takes a two-digit month then a two-digit year;
                    // month 1 to 12 and year 07 to 38 pass, so 1306 fails on the month. An
                    // _expdate key also rejects a month earlier than the current one.
                    if (type.indexOf("ММГГ") >= 0) {
                        try {
                            int month = MBank.parseInt(value.substring(0, 2), 1);
                            int year = MBank.parseInt(value.substring(2, 4), 1);
                            if (month < 1 || month > 12 || year < 7 || year > 38) {
                                this.clearPinFields();
                                return def.caption;
                            }
                            if (def.value.indexOf("_expdate") >= 0) {
                                int currentYear = MBank.calendar.get(Calendar.YEAR);
                                int currentMonth = MBank.calendar.get(Calendar.MONTH) + 1;
                                if (year + 2000 < currentYear || currentYear == year + 2000 && month < currentMonth) {
                                    this.clearPinFields();
                                    return Strings.get("$ErrExpDate", "Срок действия карты истёк.");
                                }
                            }
                        } catch (NumberFormatException e) {
                            return def.caption;
                        }
                    }

                    boolean enLettersOnly = type.indexOf("A") >= 0;
                    boolean numbersOnly = type.indexOf("0") >= 0;
                    // P forbids a minus sign; P0K also pads a one-character value with a leading
                    // zero and writes it back into the field.
                    if (type.indexOf("P") >= 0 && value.indexOf("-") >= 0) {
                        return def.caption + Strings.get("$ErrMinus");
                    }

                    if (type.indexOf("P0K") >= 0) {
                        if (value != null && value.length() < 2) {
                            value = "0" + value;
                        }

                        textField.setString(value);
                    }

                    // The '*' format allows only digits and one separator ('*', '.' or ','), not
                    // first, and either last or followed by exactly two digits. Example: 12.50
                    // passes (separator at 2 of 5), 12. passes, 12.5 fails.
                    if (type.indexOf("*") >= 0) {
                        int separators = 0;
                        int separatorPos = 0;
                        int digits = 0;

                        for(int j = 0; j < value.length(); j++) {
                            if (value.charAt(j) >= '0' && value.charAt(j) <= '9') {
                                ++digits;
                            }

                            if (value.charAt(j) == '*') {
                                ++separators;
                                separatorPos = j;
                            }

                            if (value.charAt(j) == '.') {
                                ++separators;
                                separatorPos = j;
                            }

                            if (value.charAt(j) == ',') {
                                ++separators;
                                separatorPos = j;
                            }
                        }

                        if (separators + digits != value.length()) {
                            return def.caption;
                        }

                        if (separators > 1) {
                            return def.caption;
                        }

                        if (separators != 0) {
                            if (separatorPos == 0) {
                                return def.caption;
                            }

                            if (separatorPos != value.length() - 1 && separatorPos != value.length() - 1 - 2) {
                                return def.caption;
                            }
                        }
                    }

                    // The '.' format requires a separator to be present.
                    if (type.indexOf(".") >= 0 && value.indexOf('.') < 0 && value.indexOf(',') < 0 && value.indexOf('*') < 0) {
                        return def.caption;
                    }

                    // Z rejects a zero amount written in any of the listed forms.
                    if (type.indexOf("Z") >= 0 && (value.equals("0") || value.equals("00") || value.equals("000") || value.equals("0.") || value.equals("0.0") || value.equals("0.00") || value.equals("0*") || value.equals("0*0") || value.equals("0*00"))) {
                        return def.caption;
                    }

                    // A and 0 together allow Latin letters and digits; the error names the
                    // character, its code and its 1-based position.
                    if (enLettersOnly || numbersOnly) {
                        try {
                            for(int j = 0; j < value.length(); ++j) {
                                char c = value.charAt(j);
                                if (enLettersOnly && c >= 'a' && c <= 'z' || enLettersOnly && c >= 'A' && c <= 'Z' || numbersOnly && c >= '0' && c <= '9') {
                                    continue;
                                }

                                return def.caption + Strings.get("$ErrInCh1") + c + Strings.get("$ErrInCh2") + (int) c + Strings.get("$ErrInCh3") + (j + 1) + ".";
                            }
                        } catch (Exception e) {
                            return def.caption;
                        }
                    }

                    // H allows hexadecimal digits in either case.
                    if (type.indexOf("H") >= 0) {
                        try {
                            for(int j = 0; j < value.length(); ++j) {
                                char c;
                                if (!((c = value.charAt(j)) >= 'A' && c <= 'F') && (c < 'a' || c > 'f') && (c < '0' || c > '9')) {
                                    return def.caption + Strings.get("$ErrInCh1") + c + Strings.get("$ErrInCh2") + (int) c + Strings.get("$ErrInCh3") + (j + 1) + ".";
                                }
                            }
                        } catch (Exception e) {
                            return def.caption;
                        }
                    }

                    // A key ending _confirm must equal the value of the field keyed without that
                    // suffix; a mismatch clears the PIN fields and turns skipClear off so the next
                    // rebuild empties them.
                    if (def.value.endsWith("_confirm") && !value.equals(this.getParamValue(def.value.substring(0, def.value.length() - "_confirm".length()), false))) {
                        this.skipClear = false;
                        this.clearPinFields();
                        return Strings.get("$ErrConfirm");
                    }

                    // On 00_ forms for _pinu and on 01_ forms for _newpinu, simple passwords are
                    // refused.
                    if (super.name.startsWith("00_") && def.value.equals("_pinu") || super.name.startsWith("01_") && def.value.equals("_newpinu")) {
                        // Counts differences between neighbouring characters to reject sequential passwords
                        int[] difTable = new int[258];
                        String password = value;
                        int length = value.length();
                        // Two fixed prefixes are refused outright.
                        if (password.startsWith(".adg") || password.startsWith(".ади")) {
                            this.skipClear = false;
                            this.clearPinFields();
                            return Strings.get("$ErrSimplePassword");
                        }

                        for(int j = 0; j < length - 1; ++j) {
                            // Each neighbouring pair adds to the bucket of its difference, on
                            // 7-bit codes, offset by 127. When every pair has the same difference
                            // between −19 and +21 (buckets 108 to 148) the value is a run, e.g.
                            // "1234" fills bucket 126 three times, and it is refused. A
                            // one-character value has no pairs, so bucket 108 holds 0, equal to
                            // length − 1, and it is refused too.
                            difTable[(password.charAt(j) & 0x7f) - (password.charAt(j + 1) & 0x7f) + 127]++;
                        }

                        for(int j = 108; j <= 148; ++j) {
                            if (difTable[j] == length - 1) {
                                this.skipClear = false;
                                this.clearPinFields();
                                return Strings.get("$ErrSimplePassword");
                            }
                        }

                        // When _passMustHaveBigLettersAndNum is true, the password needs both
                        // lower- and upper-case letters, Cyrillic included, and at least one
                        // digit.
                        if (Strings.get("_passMustHaveBigLettersAndNum", "false").equals("true")) {
                            String candidate = value;
                            if (toUpperCyrillic(value).equals(candidate) || toLowerCyrillic(candidate).equals(candidate) || candidate.indexOf("0") == -1
                                    && candidate.indexOf("1") == -1 && candidate.indexOf("2") == -1 && candidate.indexOf("3") == -1
                                    && candidate.indexOf("4") == -1 && candidate.indexOf("5") == -1 && candidate.indexOf("6") == -1
                                    && candidate.indexOf("7") == -1 && candidate.indexOf("8") == -1 && candidate.indexOf("9") == -1) {
                                this.skipClear = false;
                                this.clearPinFields();
                                return Strings.get("$ErrSimplePasswordMustHaveBig");
                            }
                        }
                    }
                }
            }
        }

        // Success ends the keep-text mode, so the next rebuild clears sensitive fields again.
        this.skipClear = false;
        return null;
    }

    /**
     * Walks mask and value together: d needs a digit, a a letter, A a letter or digit, x a letter
     * or one of '!' to '/', X any of those; the value is lower-cased first, so letters match in
     * either case. Other mask characters are skipped in the mask only, so "1234" matches "dd-dd"
     * but "12-34" fails at '-'. Returns true once either string runs out.
     */
    private static boolean matchesMask(String value, String mask) {
        String v = value.toLowerCase();
        int si = 0;
        int di = 0;

        while (si < mask.length() && di < v.length()) {
            char tc = mask.charAt(si);
            char vc = v.charAt(di);
            if (tc == 'd') {
                if (!(vc >= '0' && vc <= '9')) {
                    return false;
                }

                si++;
                di++;
            } else if (tc == 'a') {
                if (!(vc >= 'a' && vc <= 'z')) {
                    return false;
                }

                si++;
                di++;
            } else if (tc == 'A') {
                if (!(vc >= 'a' && vc <= 'z' || vc >= '0' && vc <= '9')) {
                    return false;
                }

                si++;
                di++;
            } else if (tc == 'x') {
                if (!(vc >= 'a' && vc <= 'z' || vc >= '!' && vc <= '/')) {
                    return false;
                }

                si++;
                di++;
            } else if (tc == 'X') {
                if (!(vc >= 'a' && vc <= 'z' || vc >= '0' && vc <= '9' || vc >= '!' && vc <= '/')) {
                    return false;
                }

                si++;
                di++;
            } else {
                ++si;
            }
        }

        return true;
    }

    /**
     * Clears PIN fields after a failed check, depending on which field failed. On 00_ forms a
     * failing _pinu clears it and its confirmation; a non-empty failing confirmation clears both
     * and moves currentItem to _pinu. On 01_ forms the failing field and the later ones in old,
     * new and confirmation order are cleared; elsewhere only _pinu is. A failing expiry or cvv2
     * field is emptied, and a missing field is caught and logged.
     */
    private void clearPinFields() {
        MenuElement olditem = this.currentItem;
        if (olditem instanceof ItemDefinition) {
            ItemDefinition current = (ItemDefinition)olditem;
            ItemDefinition pinu = null;
            ItemDefinition pinuConfirm = null;
            ItemDefinition newpinu = null;
            ItemDefinition newpinuConfirm = null;

            try {
                int i;
                for(i = 0; i < this.items.length; ++i) {
                    if (this.items[i] instanceof ItemDefinition && ((ItemDefinition)this.items[i]).value.equals("_pinu")) {
                        pinu = (ItemDefinition)this.items[i];
                    }

                    if (this.items[i] instanceof ItemDefinition && ((ItemDefinition)this.items[i]).value.equals("_pinu_confirm")) {
                        pinuConfirm = (ItemDefinition)this.items[i];
                    }

                    if (this.items[i] instanceof ItemDefinition && ((ItemDefinition)this.items[i]).value.equals("_newpinu")) {
                        newpinu = (ItemDefinition)this.items[i];
                    }

                    if (this.items[i] instanceof ItemDefinition && ((ItemDefinition)this.items[i]).value.equals("_newpinu_confirm")) {
                        newpinuConfirm = (ItemDefinition)this.items[i];
                    }
                }

                if (super.name.startsWith("00_")) {
                    if (current == pinu) {
                        ((TextField)pinu.item).setString("");
                        ((TextField)pinuConfirm.item).setString("");
                    }

                    if (current == pinuConfirm) {
                        if (((TextField)pinuConfirm.item).getString().equals("")) {
                            Log.log();
                        } else {
                            ((TextField)pinu.item).setString("");
                            ((TextField)pinuConfirm.item).setString("");
                            this.currentItem = pinu;
                        }
                    }
                } else if (super.name.startsWith("01_")) {
                    if (current == pinu) {
                        ((TextField)pinu.item).setString("");
                        ((TextField)newpinu.item).setString("");
                        ((TextField)newpinuConfirm.item).setString("");
                    }

                    if (current == newpinu) {
                        ((TextField)newpinu.item).setString("");
                        ((TextField)newpinuConfirm.item).setString("");
                    }

                    if (current == newpinuConfirm) {
                        if (((TextField)newpinuConfirm.item).getString().equals("")) {
                            Log.log();
                        } else {
                            ((TextField)newpinu.item).setString("");
                            ((TextField)newpinuConfirm.item).setString("");
                            this.currentItem = newpinu;
                        }
                    }
                } else if (pinu != null) {
                    ((TextField)pinu.item).setString("");
                }

                if (((ItemDefinition)this.currentItem).value.indexOf("_expdate") != -1) {
                    ((TextField)this.currentItem.item).setString("");
                }

                if (((ItemDefinition)this.currentItem).value.equals("cvv2")) {
                    ((TextField)this.currentItem.item).setString("");
                }
            } catch (Exception ex) {
                Log.log();
            }
        }
    }

    /**
     * Decodes the text after the first '$', further '$' skipped, two letters per byte: each letter
     * gives a nibble as its offset from 'a', high nibble first. Example: "$bc" gives 1·16 + 2 =
     * 18. No '$' or an odd length returns null.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex.indexOf('$') == -1) return null;
        hex = hex.substring(hex.indexOf('$') + 1);
        while(hex.startsWith("$")) hex = hex.substring(1);
        if ((hex.length() & 1) != 0) return null;

        byte[] result = new byte[hex.length() / 2];

        // Each character encodes a nibble as an offset from 'a'
        for(int i = 0; i < hex.length(); i++) {
            result[i / 2] += (byte)(hex.charAt(i) - 'a') << 4 * (1 - (i & 1));
        }

        return result;
    }

    /**
     * Resolves a named token, with null as the fallback when it has no value.
     */
    private String getParamValue(String key, boolean bool) {
        return paramStore.resolveToken(key, bool, null);
    }

    public final void flushParams() {
        if (paramStore != null) paramStore.clear();
    }

    public final void setParams(Vector vector) {
        if (paramStore != null) paramStore.setValues(vector);
    }

    /**
     * Favourite payloads pass true to buildRequest and history payloads false; a FormException
     * gives null in each case.
     */
    public final Payload buildFavoritePayload(String key) {
        try {
            return paramStore.buildRequest(key, true);
        } catch (FormException e) {
            return null;
        }
    }

    public static Payload buildFavoritePayload(FormValueResolver store, String key) {
        try {
            return store.buildRequest(key, true);
        } catch (FormException e) {
            return null;
        }
    }

    private static Payload buildHistoryPayload(FormValueResolver store, String key) {
        try {
            return store.buildRequest(key, false);
        } catch (FormException e) {
            return null;
        }
    }

    /**
     * Stores the session that getSelectedEntry matches against, along with the new values.
     */
    public final void setParamsWithSession(Vector params, SessionId sessionId, Payload payload) {
        if (paramStore != null) paramStore.setValues(params);
        this.sessionId = sessionId;
    }

    /**
     * An empty form with a submit button is skipped and the parent goes back instead. Otherwise
     * the form is shown unless personalization redirects; a true flag keeps password-like fields
     * during the refresh.
     */
    public final void goBack(boolean bool) {
        if (this.form.size() == 0 && this.submitButton != null) {
            super.parent.goBack();
            return;
        }
        if (!needsPersonalization()) showPresented(bool);
    }

    /**
     * Builds or refreshes the form and shows it, or shows the parent's screen when the form is
     * empty or needs personalization, then focuses the first empty field. When the flag is true,
     * password-like fields keep their text during the refresh.
     */
    private void showPresented(boolean flag) {
        if (paramStore == null)
            paramStore = new FormValueResolver(this);
        if (form == null) {
            createForm();
        } else {
            saveAndValidate(flag);
        }
        Displayable displayable = form;
        Displayable ds = form.size() == 0 && super.parent != null
                ? super.parent.getDisplayable() : shouldRedirect() && super.parent != null
                ? super.parent.getDisplayable() : displayable;

        MBank.setCurrent(ds);
        if (firstEmptyItem != null) MBank.focusItem(firstEmptyItem);


        // Recorded as the current screen even when the parent's displayable was shown.
        MBank.currentScreen = this;
    }

    public final void setRecordIndex(int index) {
        recordIndex = index;
    }

    /**
     * Looks the entry up by recordIndex when the form was opened from the history list; otherwise
     * takes the first entry whose source is this form's SessionId. Returns null when neither finds
     * one.
     */
    private HistoryEntry getSelectedEntry() {
        HistoryEntry entry = null;
        int index;
        if (super.parent instanceof HistoryScreen) {
            // The row it was opened from: the list is rebuilt, and its selection reset, while the form is open.
            entry = HistoryScreen.findEntry(recordIndex);
        }

        if (entry == null && this.sessionId != null) {
            index = 0;

            // The source is compared by reference, so only the object passed to
            // setParamsWithSession matches.
            while(index < HistoryScreen.entries.size() && (entry = HistoryScreen.getEntry(index)).source != this.sessionId) {
                entry = null;
                ++index;
            }
        }

        return entry;
    }

    /**
     * Builds a StoredRecord from the name, id, optional id2 and priority tokens, priority parsed
     * with MBank.parseInt(..., 1), then adds it when the add entry is selected or overwrites the
     * record at the selected position; an extra entry is left alone. Store errors end the save
     * without a message.
     */
    private void saveCardRecord() {
        String id = this.getParamValue("id", true);
        StoredRecord record;
        if (this.id2Field == null) {
            record = new StoredRecord(this.getParamValue("name", true), id, MBank.parseInt(this.getParamValue("priority", true), 1), this.cardField.store);
        } else {
            record = new StoredRecord(this.getParamValue("name", true), id, this.getParamValue("id2", true), MBank.parseInt(this.getParamValue("priority", true), 1), this.cardField.store);
        }

        if (this.cardField.isAddSelected()) {
            try {
                this.cardField.store.touch();
                this.cardField.store.addRecord(record);
                return;
            } catch (RecordStoreException ex) {
                return;
            } catch (FormException ex) {
                return;
            }
        }

        if (!this.cardField.isExtraSelected()) {
            try {
                RecordEnumeration enumerator = this.cardField.store.enumerate();
                int index = 0;
                int selected = CardList.selectedIndexOf(this.cardField.choice);

                if (enumerator.numRecords() > 0) {

                    while(enumerator.hasNextElement()) {
                        try {
                            int recordId = enumerator.nextRecordId();
                            if (index++ == selected) {
                                // An empty id keeps the stored record's text.
                                if (id == null || id.equals("")) {
                                    record.text = this.cardField.store.records[selected].text;
                                }

                                byte[] rec;
                                try {
                                    rec = record.toBytes();
                                } catch (FormException ex) {
                                    return;
                                }

                                // The record is written in place and the cached records entry
                                // replaced, so the list shows it without reloading.
                                this.cardField.store.touch();
                                this.cardField.store.getStore().setRecord(recordId, rec, 0, rec.length);
                                this.cardField.store.records[selected] = record;
                                break;
                            }
                        } catch (RecordStoreException ex) {
                        }
                    }
                }

                enumerator.numRecords();
            } catch (RecordStoreNotOpenException ex) {
            }
        }

    }

    /**
     * A pending help alert is shown first when enabled; otherwise the form is shown with
     * password-like fields kept.
     */
    public final void onVisibility(boolean bool) {
        if (!this.needsPersonalization()) {
            if (super.pending != null && MBank.settings.showPending) {
                this.showAlertAndRefresh(super.pending.getAlert());
                return;
            }
            this.showPresented(true);
        }

    }

    /**
     * Unlike onVisibility it refreshes with password-like fields cleared and updates the commands;
     * an empty form with a submit button is submitted at once through showAlertOnMenu.
     */
    public final void show() {
        if (!needsPersonalization()) {
            if (super.pending != null && MBank.settings.showPending) {
                showAlertAndRefresh(super.pending.getAlert());
                return;
            }
            if (saveAndValidate(false)) {
                if (form.size() == 0 && submitButton != null) {
                    showAlertOnMenu(null);
                    return;
                }
                updateCommands();
                showScreen();
                if (firstEmptyItem != null) MBank.focusItem(firstEmptyItem);
            }
        }
    }

    /**
     * Refresh with password-like fields cleared; card saves run it after the record is written.
     */
    private boolean commitForm() {
        return this.saveAndValidate(false);
    }

    /**
     * Refreshes the built form in place or rebuilds it, then checks the card lists. Returns false
     * when a refresh was already running or the user was sent elsewhere (empty-list alert,
     * redirect form or card editor), true otherwise.
     */
    private boolean saveAndValidate(boolean keepPasswords) {
        if (updating) {
            return false;
        }
        updating = true;
        try {
            firstEmptyItem = null;
            // The in-place refresh runs only when the form is built and neither a changed
            // hideOptional nor alwaysRebuild asks for a full rebuild.
            if (formBuilt && hideOptional == MBank.settings.hideOptional && !MBank.alwaysRebuild) {
                for (int i = 0; i < items.length; i++) {
                    MenuElement element;
                    // A multiple choice triggers a full rebuild; the updating flag makes the
                    // nested buildDisplayable call inside it return early.
                    if ((element = items[i]).type == 5) {
                        rebuildItems();
                    }
                    CardList cardList;
                    // A card editor works on its own list, whoever opened it.
                    if (element.type == 7 && super.formType == 3) {
                        cardField = (CardList)element;
                    }
                    // A dirty card list has its choice rebuilt and swapped into the same form
                    // position, and a card editor refills its fields.
                    if (element.type == 7 && (cardList = (CardList)element).isDirty()) {
                        for (int j = 0; j < form.size(); j++) {
                            if (form.get(j) == cardList.item) {
                                "CARDS.LIST".equals(super.name);
                                element.item = cardList.buildChoice();
                                form.set(j, cardList.item);
                            }
                        }
                        cardList.clearDirty();
                        if (super.formType == 3) {
                            fillCardFields();
                        }
                    }
                    String label;
                    // Template text items are expanded again so they show current values.
                    if (element.type == 1 && (label = element.label).indexOf("{") >= 0) {
                        for (int j = 0; j < form.size(); j++) {
                            if (form.get(j) == element.item) {
                                String line;
                                if ((line = paramStore.expandTemplate(label, true)).startsWith("*")) {
                                    element.item = new StringItem(line.substring(1), null);
                                } else {
                                    element.item = new StringItem(null, line);
                                }
                                form.set(j, element.item);
                            }
                        }
                    }
                    if (element.type == 4) {
                        ItemDefinition itemDef = (ItemDefinition)element;
                        // keepPasswords decides whether password and CL fields survive the
                        // refresh; PIN and PASSWORD-constraint fields are cleared either way.
                        if (isSensitive(itemDef, keepPasswords)) {
                            ((TextField)itemDef.item).setString("");
                        }
                        if (firstEmptyItem == null && ((TextField)itemDef.item).getString().equals("")) {
                            firstEmptyItem = itemDef.item;
                        }
                    }
                }
            } else {
                rebuildItems();
            }
            // The card checks skip a card editor with id or name fields, which edits its records
            // directly.
            if (super.formType != 3 || !hasIdField) {
                for (int i = 0; i < items.length; i++) {
                    MenuElement element;
                    if ((element = items[i]).type == 7) {
                        CardList cardList;
                        if ((cardList = (CardList)element).shared) {
                            cardList.choice = MenuScreen.current.choices;
                        }
                        // A list with only extra items and no add entry cannot be used: its
                        // emptyMessage is shown, or a "form:key" message opens that form.
                        if (cardList.choice.size() == cardList.extraItems.size() && (cardList.addLabel == null || cardList.addLabel.equals(""))) {
                            AlertHolder emptyAlert = new AlertHolder(super.text, cardList.emptyMessage, null, AlertType.ERROR);
                            emptyAlert.timeout = -2;
                            if (cardList.emptyMessage != null && cardList.emptyMessage.startsWith("form:")) {
                                String formKey = cardList.emptyMessage.substring(5);
                                FormScreen targetForm;
                                if ((targetForm = (FormScreen)BaseScreen.findByKey(formKey)) != null) {
                                    targetForm.setParents(this, this);
                                    return false;
                                }
                                ("Error in Menu, form:" + cardList.emptyMessage).toString();
                                Log.log();
                                return false;
                            }
                            if (super.parent == null) {
                                MBank.showAlert(emptyAlert.getAlert(), form);
                                return false;
                            }
                            MBank.showAlert(emptyAlert.getAlert(), super.parent.getDisplayable());
                            return false;
                        }
                        // A list with only the add entry and extras selects the first entry and
                        // opens the card editor instead of this form.
                        if (cardList.choice.size() == (cardList.addLabel != null && !cardList.addLabel.equals("") ? 1 : 0) + cardList.extraItems.size()) {
                            CardList.selectIndex(cardList.choice, 0, true, cardList.choiceType == Choice.POPUP);
                            cardList.openEditor(this, super.parent);
                            return false;
                        }
                    }
                }
            }
            ChoiceGroup cardChoice;
            // A chained add selects the last entry and clears the fields once; inChain is then
            // reset.
            if (inChain && (cardChoice = (ChoiceGroup)cardField.item) != null) {
                CardList.selectIndex(cardChoice, cardChoice.size() - 1, true, cardField.choiceType == Choice.POPUP);
                resetFields();
            }
            inChain = false;
        } finally {
            updating = false;
        }
        return true;
    }

    public final void goBack() {
        goBack(false);
    }

    /**
     * Returns true and sends the user to personalization when a button has id 10 or 11,
     * Personalization is not enabled and the form is not exempt (00_, _ranges, FOUNDPAYS, FOUND).
     * An empty $TErrNeedPersonalize text shows the 00_personalize screen at once; otherwise a
     * MessageAlert shows the text first.
     */
    private boolean needsPersonalization() {
        for(int i = 0; i < super.buttons.size(); i++) {
            MenuItem button;
            if ((button = (MenuItem)super.buttons.elementAt(i)).id == 11) {
                needsPersonalize = true;
            }

            if (button.id == 10) {
                needsPersonalize = true;
            }
        }

        if (!Personalization.isEnabled() && needsPersonalize && !super.name.startsWith("00_") && !super.name.startsWith("_ranges") && !super.name.equals("FOUNDPAYS") && !super.name.equals("FOUND")) {
            if ("".equals(Strings.get("$TErrNeedPersonalize"))) {
                BaseScreen personalization;
                (personalization = BaseScreen.findByKey("00_personalize")).parent = super.parent;
                personalization.show();
            } else {
                new MessageAlert(Strings.get("$TErrNeedPersonalize"), this, "00_personalize", 6);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as needsPersonalization without showing anything, used to pick the displayable.
     */
    private boolean shouldRedirect() {
        boolean result = false;

        for(int i = 0; i < super.buttons.size(); i++) {
            MenuItem button;
            if ((button = (MenuItem)super.buttons.elementAt(i)).id == 11) {
                needsPersonalize = true;
            }

            if (button.id == 10) {
                needsPersonalize = true;
            }
        }

        if (!Personalization.isEnabled() && needsPersonalize && !super.name.startsWith("00_") && !super.name.startsWith("_ranges") && !super.name.equals("FOUNDPAYS") && !super.name.equals("FOUND")) {
            result = true;
        }

        return result;
    }

    /**
     * Public alert entry: the personalization and empty-form checks come first.
     */
    public final void showAlert(Alert alert) {
        if (this.needsPersonalization()) {
            return;
        }

        if (this.form.size() == 0 && super.submitButton != null) {
            super.parent.goBack();
            return;
        }

        this.showAlertAndRefresh(alert);
    }

    /**
     * Refreshes first. An empty form with a submit button passes the alert to showAlertOnMenu and
     * then shows the screen; otherwise the alert is shown over the form with focus on the first
     * empty field.
     */
    private void showAlertAndRefresh(Alert alert) {
        if (this.saveAndValidate(false)) {
            if (this.form.size() == 0 && super.submitButton != null) {
                this.showAlertOnMenu(alert);
            } else {
                super.showAlert(alert);
                if (this.firstEmptyItem != null) {
                    MBank.focusItem(this.firstEmptyItem);
                }
                return;
            }
        } else {
            // saveAndValidate has sent the user to the card editor, a form or an alert instead.
            return;
        }

        showScreen();
    }

    /**
     * Returns the extra item selected in a card list, whose index counts after the stored records.
     * Example: with 3 records and selection 4, extraItems element 1 is returned. Null when no list
     * has an extra selected.
     */
    public final RecordTriple getRedirect() {
        for(int i = 0; i < this.items.length; ++i) {
            MenuElement element;
            if ((element = this.items[i]).type == 7) {
                CardList cardList = (CardList)element;
                int selected = CardList.selectedIndexOf(cardList.choice);
                int length = cardList.store.records.length;
                if (cardList.isExtraSelected()) {
                    return (RecordTriple)cardList.extraItems.elementAt(selected - length);
                }
            }
        }

        return null;
    }

    /**
     * Submits the form without showing it: an id 4 submit button is launched with the alert, any
     * other runs commandAction as if pressed.
     */
    private void showAlertOnMenu(Alert alert) {
        if (super.submitButton.id == 4) {
            launch(super.submitButton, alert, this.paramStore, super.parent);
        } else {
            this.commandAction(super.submitButton.command, this.form);
        }
    }

    /**
     * Empties the card editor's fields and puts the priority default back; idField has to be bound
     * by rebuildItems first.
     */
    private void resetFields() {
        if (nameField != null) {
            nameField.setString("");
        }

        idField.setString("");
        if (id2Field != null) {
            id2Field.setString("");
        }

        updatePriority();
        if (priorityField != null) {
            priorityField.setString(priorityValue);
        }
    }

    /**
     * Card editors with id or name fields only: the add entry clears the fields, a stored card
     * fills them, an extra entry leaves them.
     */
    private void refreshFieldsIfNeeded() {
        if (!hasIdField) return;
        if (super.formType != 3) return;
        if (cardField.isAddSelected()) {
            resetFields();
        } else if (!cardField.isExtraSelected()) {
            fillCardFields();
        }
    }

    /**
     * Copies the selected record into the editor: the single choice selects the last option whose
     * text equals the record name, or the first when none does; name and id get the name and text,
     * id2 the note or "0", priority the amount. Errors are swallowed.
     */
    private void fillCardFields() {
        try {
            if (!hasIdField) return;
            if (cardField.isAddSelected()) return;
            if (cardField.isExtraSelected()) return;
            StoredRecord record;
            if ((record = cardField.selectedRecord()) != null) {
                if (selectedGroup != null) {
                    String name = record.name;
                    int idx = 0;
                    for(int j = 0; j < selectedChoice.items.size(); ++j) {
                        if (name.equals(((ChoiceOption)selectedChoice.items.elementAt(j)).text)) {
                            idx = j;
                        }
                    }

                    try {
                        CardList.selectIndex(selectedGroup, idx, true, true);
                    } catch (Exception e) {
                    }
                }

                if (nameField != null) {
                    nameField.setString(record.name);
                }

                if (idField != null) {
                    idField.setString(record.text);
                }

                if (id2Field != null) {
                    if (record.note != null) {
                        id2Field.setString(record.note);
                    } else {
                        id2Field.setString("0");
                    }
                }

                if (priorityField != null) {
                    priorityField.setString("" + record.amount);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Ordinary forms trim hidden fields to two decimals and react to card-list changes; operator
     * forms detect the operator from a 10-character phone and open the matching operator form.
     */
    public final void itemStateChanged(Item item) {
        if (!super.name.equals("_ranges") && !super.name.equals("_ranges2")) {
            MBank.onUserActivity();

            for(int i = 0; i < numericFields.size(); i++) {
                if (item == ((ItemDefinition)numericFields.elementAt(i)).item) {
                    TextField field = (TextField)item;
                    String value = field.getString();
                    int pos = value.lastIndexOf('.');
                    int length = value.length();
                    // Example: 12.345 has its dot at 2 of 6, more than two decimals, and becomes
                    // 12.34.
                    if (pos != -1 && length - pos > 3) {
                        field.setString(value.substring(0, pos + 3));
                    }
                }
            }

            if (super.formType == 3) {
                if (cardField != null && item == cardField.item) {
                    // With id fields the editor refills from the selection; without them, choosing
                    // the add entry resets the selection to 0 and opens the card editor.
                    if (hasIdField) {
                        refreshFieldsIfNeeded();
                    } else if (cardField.isAddSelected()) {
                        CardList.selectIndex(cardField.choice, 0, true, cardField.choiceType == Choice.POPUP);
                        cardField.openEditor(this, super.parent);
                    }
                }
            } else {
                for(int i = 0; i < items.length; i++) {
                    MenuElement element = items[i];
                    if (element.item == item && element.type == 7) {
                        CardList cardList;
                        if ((cardList = (CardList)element).shared) {
                            return;
                        }

                        if (cardList.isAddSelected()) {
                            CardList.selectIndex(cardList.choice, 0, true, cardList.choiceType == Choice.POPUP);
                            cardList.openEditor(this, super.parent);
                        }
                    }
                }
            }
        } else {
            // On operator forms a choice change counts as choosing an operator.
            if (item instanceof ChoiceGroup) {
                operatorSelected = true;
                return;
            }

            if (item instanceof TextField) {
                TextField phoneField = (TextField)item;
                String value = phoneField.getString();
                if (value.length() == 10) {
                    if (operatorDetector == null) {
                        operatorDetector = new RangeLookup();
                    }

                    // A region id may carry a '[' suffix, which is cut off before the registry
                    // lookup.
                    String regionId = operatorDetector.lookup(value);
                    if (regionId != null) {
                        ("Operator found! " + regionId).toString();
                        Log.log();
                        int bracketIndex;
                        if ((bracketIndex = regionId.indexOf('[')) != -1) {
                            regionId = regionId.substring(0, bracketIndex);
                        }

                        Hashtable operators = new Hashtable();
                        BaseScreen operatorScreen;
                        if ((operatorScreen = BaseScreen.findByKey(regionId)) == null) {
                            Alert alert = new Alert(MBank.appTitle, Strings.get("$TErrorOperatorNotFoundInMenu", "Оператор не найден в меню, добавьте регион"), null, AlertType.ERROR);
                            alert.setTimeout(-2);
                            MBank.showAlert(alert);
                            return;
                        }

                        operators.put(regionId, operatorScreen.title);
                        if (MBank.choiceTables == null) {
                            MBank.choiceTables = new Hashtable();
                        }

                        // The found operator becomes the only entry of the _operators table;
                        // rebuildItems reads hashtable: titles from MBank.choiceTables, so
                        // _ranges2 rebuilds with it available.
                        MBank.choiceTables.put("_operators", operators);
                        FormScreen operatorForm = (FormScreen)BaseScreen.findByKey("_ranges2");
                        operatorForm.rebuildItems();

                        for(int i = 0; i < operatorForm.items.length; i++) {
                            ItemDefinition definition;
                            // The phone field is the one whose minLength and maxLength are both
                            // 10.
                            if (operatorForm.items[i] instanceof ItemDefinition && (definition = (ItemDefinition)operatorForm.items[i]).minLength == definition.maxLength && definition.minLength == 10) {
                                ((TextField)definition.item).setString(value);
                                operatorForm.setParents(super.parent, this);
                                return;
                            }
                        }

                        operatorForm.setParents(super.parent, this);
                        return;
                    }

                    // No operator found: _ranges opens with the phone filled in, then an alert
                    // asks for a manual choice.
                    FormScreen regionForm = (FormScreen)BaseScreen.findByKey("_ranges");
                    regionForm.rebuildItems();

                    for(int i = 0; i < regionForm.items.length; i++) {
                        ItemDefinition definition;
                        if (regionForm.items[i] instanceof ItemDefinition && (definition = (ItemDefinition)regionForm.items[i]).minLength == definition.maxLength && definition.minLength == 10) {
                            ((TextField)definition.item).setString(value);
                            Alert alert = new Alert(MBank.appTitle, Strings.get("$TErrorOperatorNotInRanges", "Оператора определить не удалось. Пожалуйста, выберите оператора из списка вручную"), null, AlertType.ERROR);
                            alert.setTimeout(-2);
                            operatorSelected = false;
                            regionForm.setParents(super.parent, this);
                            // Shown after the form, which would otherwise replace it at once.
                            MBank.showAlert(alert);
                            return;
                        }
                    }

                    regionForm.setParents(super.parent, this);
                } else if (super.name.equals("_ranges2")) {
                    FormScreen regionForm = (FormScreen)BaseScreen.findByKey("_ranges");
                    regionForm.rebuildItems();

                    for(int i = 0; i < regionForm.items.length; i++) {
                        ItemDefinition definition;
                        if (regionForm.items[i] instanceof ItemDefinition && (definition = (ItemDefinition)regionForm.items[i]).minLength == definition.maxLength && definition.minLength == 10) {
                            ((TextField)definition.item).setString(value);
                            regionForm.setParents(super.parent, this);
                            return;
                        }
                    }

                    regionForm.setParents(super.parent, this);
                }
            }
        }

    }

    /**
     * For non-empty fields whose format starts with PZ2, rewrites the amount with exactly two
     * decimals: digits past the second are cut, ',' and '*' become '.', missing decimals are
     * padded. Examples: 12.345 gives 12.34, 5,3 gives 5.30, 7 gives 7.00. An exception is logged
     * and the remaining fields are left as they are.
     */
    private void trimDecimals() {
        try {
            for(int i = 0; i < items.length; i++) {
                MenuElement element = items[i];
                if (element.type == 4) {
                    ItemDefinition definition = (ItemDefinition)element;

                    String value;
                    if (definition.format.startsWith("PZ2") && !((value = ((TextField)element.item).getString())).equals("")) {
                        TextField textField = (TextField)element.item;

                        String buffer = value;
                        int decimals = 2;
                        int dotIndex = value.indexOf('.');
                        String FILLER = "00";

                        while(dotIndex != -1) {
                            // Appending the filler before the substring lets a short tail be cut
                            // without running past the end: 7. becomes 7.00.
                            buffer = buffer.substring(0, dotIndex) + (buffer + FILLER).substring(dotIndex, dotIndex + decimals + 1);
                            dotIndex = buffer.indexOf('.', dotIndex + 1);
                        }

                        dotIndex = buffer.indexOf(',');

                        while(dotIndex != -1) {
                            buffer = buffer.substring(0, dotIndex) + "." + (buffer + FILLER).substring(dotIndex + 1, dotIndex + decimals + 1);
                            dotIndex = buffer.indexOf(',', dotIndex + 1);
                        }

                        dotIndex = buffer.indexOf('*');

                        while(dotIndex != -1) {
                            buffer = buffer.substring(0, dotIndex) + "." + (buffer + FILLER).substring(dotIndex + 1, dotIndex + decimals + 1);
                            dotIndex = buffer.indexOf('*', dotIndex + 1);
                        }

                        if (buffer.indexOf(".") == -1) {
                            buffer = buffer + ".00";
                        } else {
                            int dot = buffer.indexOf(".");
                            if (buffer.length() - dot == 1) {
                                buffer = buffer + "00";
                            }

                            if (buffer.length() - dot == 2) {
                                buffer = buffer + "0";
                            }
                        }

                        textField.setString(buffer);
                    }
                }
            }
        } catch (Exception ex) {
            Log.log();
        }

    }

    /**
     * Starts the add step of a chain: stores the screens to return to and refreshes, which selects
     * the last entry and resets inChain, then shows the form when cards exist or a confirmation
     * alert with confirmText when the list is empty.
     */
    public final void startChain(BaseScreen next, Page handler) {
        inChain = true;
        nextScreen = next;
        nextHandler = handler;
        saveAndValidate(false);
        if (!needsPersonalization()) {
            inChain = true;
            if (cardField != null && !cardField.isEmpty()) {
                show();
            } else {
                AlertHolder confirmAlert = new AlertHolder(super.text, confirmText, null, AlertType.CONFIRMATION);
                confirmAlert.timeout = Alert.FOREVER;
                showAlertAndRefresh(confirmAlert.getAlert());
            }
            // Showing the form ran saveAndValidate, which cleared inChain again.
            inChain = true;
        }
    }

    /**
     * Rebuilds the commands: appends the shared rename command to the buttons; removes
     * add-to-favourites when _addToFavWhenSessionOk is on and the selected history entry has a
     * status above 0 or no parameters; keeps rename only in hash mode; shows the save command
     * according to favoritesEnabled and the _rename_fav_in_fav and _save_fav_in_fav strings. It
     * can build the form through getOwnDisplayable.
     */
    public final void updateCommands() {
        super.updateCommands();
        MenuItem saveItem = null;
        MenuItem addFavItem = null;
        super.buttons.addElement(renameCommand);

        int idx;
        for(idx = 0; idx < super.buttons.size(); idx++) {
            MenuItem mi;
            TextElement link;
            if ((mi = (MenuItem)super.buttons.elementAt(idx)).id == 5) {
                saveItem = mi;
            }

            if (mi.id == 11 && (link = (TextElement)mi).template != null && link.template.equals("cmd:ARC.ADDFAV")) {
                addFavItem = link;
            }

            if (mi.id == 10 && (link = (TextElement)mi).template != null && link.template.equals("cmd:ARC.ADDFAV")) {
                addFavItem = link;
            }
        }

        Displayable displayable;
        if (addFavItem != null && (displayable = getOwnDisplayable()) != null && super.parent != null) {
            HistoryEntry entry = this.getSelectedEntry();
            boolean shouldAdd = MBank.settings.get("_addToFavWhenSessionOk", "true").equals("true");
            SessionId entrySession;
            if (entry != null && shouldAdd && ((entrySession = entry.source).status > 0 || entry.itemList.params.size() == 0)) {
                displayable.removeCommand(addFavItem.command);
            }
        }

        if (paramStore != null && !FormValueResolver.isHashMode(paramStore)) {
            (displayable = getOwnDisplayable()).removeCommand(renameCommand.command);
        }

        if (saveItem != null && (displayable = getOwnDisplayable()) != null) {
            if (MBank.settings.favoritesEnabled && paramStore != null) {
                if (!FormValueResolver.isHashMode(paramStore)) {
                    if (saveItem != null) {
                        displayable.addCommand(saveItem.command);
                    }
                } else if (saveItem != null) {
                    System.out.println("Зашли");
                    if (Strings.get("_rename_fav_in_fav", "true").equals("true")) {
                        displayable.addCommand(renameCommand.command);
                        System.out.println("Добавляем кнопку " + renameCommand.command);
                    } else if (Strings.get("_save_fav_in_fav", "true").equals("true")) {
                        displayable.addCommand(saveItem.command);
                    } else displayable.removeCommand(saveItem.command);
                }
            } else if (saveItem != null) {
                displayable.removeCommand(saveItem.command);
            }
        }

        // Ends with needsPersonalize cleared; the personalization checks set it again from the
        // buttons.
        needsPersonalize = false;
    }

    /**
     * Replaces each {switch;...} block with resolveSwitch's result, repeating until none is left
     * or the last block ended at the end of the text. A brace inside the block marks one nesting
     * level, so one inner {token} is stepped over when finding the closing brace.
     */
    private String expandSwitches(String input) {
        if (input == null) {
            return null;
        } else {
            String result;
            result = new String(input);

            int beginIndex;
            int endIndex;
            do {
                beginIndex = result.indexOf("{switch;");
                boolean open = false;
                boolean nested = false;
                endIndex = beginIndex;
                if (beginIndex > -1) {
                    for(int j = beginIndex; j < result.length(); ++j) {
                        char current;
                        if ((current = result.charAt(j)) == '{') {
                            if (open) {
                                nested = true;
                            } else {
                                open = true;
                            }
                        }

                        if (current == '}') {
                            if (!nested) {
                                ++endIndex;
                                break;
                            }

                            nested = false;
                        }

                        ++endIndex;
                    }

                    String replaced = this.resolveSwitch(result.substring(beginIndex, endIndex));
                    result = result.substring(0, beginIndex) + replaced + result.substring(endIndex);
                }
            } while(beginIndex != -1 && endIndex < result.length());

            return result;
        }
    }

    /**
     * Resolves "{switch;token;k1=v1;...;default=v}": the token is expanded, the first key equal to
     * it gives its expanded value, default applies otherwise, and "-1" is returned when nothing
     * matches or the text is not a switch. Example: with {op} expanding to 2,
     * {switch;{op};1=A;2=B;default=C} gives B.
     */
    private String resolveSwitch(String input) {
        String replaced;
        replaced = "-1";
        if (input.startsWith("{switch;")) {
            input = input.substring(1, input.length() - 1);
            String[] parts = MBank.split(input, ";");
            String pattern = this.paramStore.expandTemplate(parts[1], false);

            for(int i = 2; i < parts.length; ++i) {
                String[] inner;
                if ((inner = MBank.split(parts[i], "="))[0].equals(pattern)) {
                    replaced = this.paramStore.expandTemplate(inner[1], false);
                    break;
                }

                if ("default".equals(inner[0])) {
                    replaced = this.paramStore.expandTemplate(inner[1], false);
                }
            }

            return replaced;
        } else {
            return replaced;
        }
    }

    /**
     * Lays the value out along the mask: mask placeholders (d, a, A, x, X) take the next
     * character of the value, any other mask character is copied as is.
     */
    static String applyMask(FormScreen screen, String value, String mask) {
        String result = "";
        int valueLength = value.length();
        int maskLength = mask.length();
        int maskPos = 0;
        int valuePos = 0;

        // Stops when either string runs out, so trailing literals are not added: mask dd-dd with
        // 1234 gives 12-34, and with 12 gives 12.
        while(maskPos < maskLength && valuePos < valueLength) {
            char maskChar = mask.charAt(maskPos);
            char valueChar = value.charAt(valuePos);
            if (maskChar != 'd' && maskChar != 'a' && maskChar != 'A' && maskChar != 'x' && maskChar != 'X') {
                result = result + maskChar;
                ++maskPos;
            } else {
                result = result + valueChar;
                ++maskPos;
                ++valuePos;
            }
        }

        return result;
    }

    /**
     * Static accessors that let other classes reach the private history and sensitivity helpers.
     */
    static HistoryEntry getSelectedEntry(FormScreen self) {
        return self.getSelectedEntry();
    }

    static String getHistoryText(FormScreen self, HistoryEntry entry) {
        return self.buildHistoryText(entry);
    }

    /**
     * Uses keepPasswords false, the same rule rebuildItems clears fields by.
     */
    static boolean isSensitiveField(FormScreen self, ItemDefinition definition) {
        return isSensitive(definition, false);
    }

    static boolean isLoadingNested() {
        return loadingNested;
    }

}
