/*
 * Keeps a static vector of HistoryEntry objects and shows it as a list, one row for each entry
 * whose operation key appears in the keyLookup table read by loadFrom, up to a configured limit.
 * loadHistory reads record 1 of the shared record store, where a 16-byte key is stored in front of
 * a body XORed with it, and on a failed read it can move entries over from the "allHistory" store.
 * saveHistory writes the whole vector back under a new random key. addEntry puts new entries at
 * the top, behind a "FAV.ADD" entry if one is first, or refreshes the entries of an existing
 * session. refreshList stores each entry's row number in its index, and findEntry maps a selected
 * row back to its entry. The constructor must open the store before loadHistory or saveHistory
 * run.
 */
package bank;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BlockFactory;
import unnamed.ByteEncoder;
import unnamed.ByteStream;
import unnamed.DataWriter;
import unnamed.FormException;
import unnamed.FormWrapper;
import unnamed.MenuList;
import unnamed.Payload;
import unnamed.SessionId;
import unnamed.StringParam;

public final class HistoryScreen extends ListScreen
{
    public static int pendingCount = 0;

    /**
     * Массив зарегистрированных операций
     */
    public static Vector entries = null;

    /**
     * Если история пуста, показывается этот текст.
     */
    private String headerText = null;

    /**
     * Быстрая проверка ключа операции в списке истории
     */
    private Hashtable keyLookup;

    /**
     * Если нет ни одной операции, показываем ее
     */
    private FormWrapper emptyView = null;

    /**
     * Name of the record store that the first constructor call opens, creating it if needed;
     * record 1 holds the whole serialized history.
     */
    private static String storeName = "history";
    /**
     * Хранилище операций из истории
     */
    public static RecordStore store = null;

    /**
     * Картинка "с ошибкой".
     */
    private String errorIcon;

    /**
     * Картинка "все ок".
     */
    private String okIcon;


    /**
     * The store is static, so it is opened only while it is still null and later screens reuse it;
     * if opening fails, the error is logged and store stays null.
     */
    public HistoryScreen(Page parent)
    {
        super(parent);

        MBank.settings.get("showDateInHistory", "true").equals("true");
        Strings.get("_parentCategoryFromEnterAlert", "true").equals("true");

        // Icon keys for rows that are not folders: refreshList picks errorIcon when the entry's
        // session status is above 0 and okIcon otherwise, and uses the entry's category when the
        // chosen key is null.
        errorIcon = MBank.settings.get("_history_error_icon", null);
        okIcon = MBank.settings.get("_history_ok_icon", null);

        if (store == null)
        {
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
            }
            catch (RecordStoreException e)
            {
                Log.trace();
                return;
            }
        }
    }

    /**
     * keyLookup is dropped here, so loadFrom must fill it again before the next refreshList, which
     * calls containsKey on it.
     */
    public final void release()
    {
        super.release();
        keyLookup = null;
        emptyView = null;
    }


    /**
     * The MenuList and its commands are made only once; later calls only refill the rows through
     * refreshList.
     */
    public final void buildList()
    {
        if (super.listView == null)
        {
            super.listView = new MenuList(((BaseScreen) this).listName, List.IMPLICIT);
            super.addCommandsTo(super.listView);
        }
        refreshList();
    }


    /**
     * Заполняет список записями истории, ключи операций которых есть в
     * keyLookup. Выбор прекращается, когда набрано максимальное количество
     * записей; остальные получают индекс -1.
     */
    private void refreshList()
    {
        ((List) super.listView).deleteAll();

        Image icon = null;
        String operation = "";
        int idx = 0;
        // The limit comes from getLimit(""), so from the "_count" setting, or 50 when that setting
        // is missing or not a number.
        int max = getLimit("");

        // !! Выбираем все операции из истории, и если они находятся в списке найденых, выводим на экран
        HistoryEntry his;
        for (int i = 0; i < entries.size(); i++)
        {
            his = getEntry(i);

            // Operation keys of the entry
            String operationKey;
            try
            {
                // getOperation can throw (for example when the payload is empty), and an empty key
                // is then used, which only matches if "" is in keyLookup.
                operationKey = his.itemList.getOperation();
            }
            catch (Exception e)
            {
                operationKey = "";
            }

            String extrasKey;
            try
            {
                extrasKey = his.extras.getOperation();
            }
            catch (Exception e)
            {
                extrasKey = "";
            }
            // An entry is shown when either of its keys is listed and fewer than max rows have
            // been added. For example, with max 50 the 51st matching entry gets -1 as well, so
            // findEntry never maps a row to a hidden entry.
            if ((!keyLookup.containsKey(extrasKey) && !keyLookup.containsKey(operationKey)) || idx >= max)
            {
                his.index = -1;

                continue;
            }

            // Extracting image for the history
            icon = null;
            operation = "";

            try
            {
                operation = his.itemList.getOperation();
            }
            catch (Exception e)
            {
            }

            // "#" marks a folder entry. Its icon comes from its stored category or, failing that,
            // from the iconKey of the menu list found through beforeLastDot of the title, and then
            // through beforeFirstDot.
            if (operation.equals("#"))
            {
                String category = his.category;
                if (category == null || "".equals(category))
                {
                    BaseScreen position;

                    // When the category is "" and neither lookup finds a list, the category stays
                    // "" and is passed to getIcon as it is.
                    if ((position =
                                BaseScreen.findList(BaseScreen.beforeLastDot(his.title),
                                                    MBank.rootMenu.children)) != null)
                    {
                        category = position.iconKey;
                    }
                    if (category == null &&
                            (position =
                                 BaseScreen.findList(BaseScreen.beforeFirstDot(his.
                            title), MBank.rootMenu.children)) != null)
                    {
                        category = position.iconKey;
                    }
                }

                // getIcon can be called up to three times here: again after an IOException, and
                // once more if the icon is still null.
                try
                {
                    icon = BaseScreen.getIcon(category);
                }
                catch (IOException e)
                {
                    try
                    {
                        icon = BaseScreen.getIcon(category);
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // Last attempt
                if (icon == null)
                {
                    try
                    {
                        icon = BaseScreen.getIcon(category);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Appending it to the list
                ((List) super.listView).append(his.keyName, icon);
                idx++;
            }

            else
            {
                // Appending it to the list
                String category = his.source.status > 0 ? errorIcon : okIcon;
                //Если нет ниодной иконки для операций, то будет браться иконка категории
                if (category == null)
                {
                    category = his.category;
                }

                try
                {
                    icon = BaseScreen.getIcon(category);
                }
                catch (IOException ex1)
                {

                }

                // The setting is read again for every row, and when it is "true" the row text is
                // the timestamp, a space and the key name.
                if (MBank.settings.get("showDateInHistory", "true").equals("true"))
                {
                    ((List) super.listView).append(his.timestamp + " " + his.keyName,
                                            icon);
                }
                else
                {
                    ((List) super.listView).append(his.keyName, icon);
                }

                idx++;
            }
            // Storing index
            his.index = idx - 1;
        }
    }

    /**
     * Получаем запись по индексу
     */
    public static HistoryEntry getEntry(int idx)
    {
        // entries must already be loaded; Vector.elementAt throws ArrayIndexOutOfBoundsException
        // for an index outside 0..size-1.
        return (HistoryEntry) entries.
                elementAt(idx);
    }

    /**
     * Возвращает отображаемый объект
     */
    public final Displayable buildDisplayable()
    {
        buildList();

        // An empty list is replaced by a form showing headerText. The form is built once and
        // reused, and the back command and listener are set on it each time.
        if (super.listView == null || ((List) super.listView).size() == 0)
        {

            if (emptyView == null)
            {
                emptyView = new FormWrapper(((BaseScreen) this).listName);
                ((Form) emptyView).append(headerText);
            }
            ((Displayable) emptyView).addCommand(MBank.backCommand);
            ((Displayable) emptyView).setCommandListener(this);

            return (Displayable) emptyView;
        }
        else
        {
            return (Displayable) super.listView;
        }
    }

    /**
     * Reads, after the superclass fields, the empty-history text, then a varint count and that
     * many operation keys. The Integer value only marks that a key is present, and a repeated key
     * is stored once.
     */
    final void loadFrom(ByteStream buf)
    {
        super.loadFrom(buf);
        Log.trace();

        headerText = buf.readString();

        // Operation keys shown in the history
        int count = buf.readVarInt();
        int idx;
        keyLookup = new Hashtable();
        for (idx = 0; idx < count; idx++)
        {
            keyLookup.put(buf.readString(), new Integer(1));
        }
    }

    /**
     * Обработка команд; команда 6 запрашивает подтверждение удаления записи
     */
    public final void onCommand(MenuItem command, int objNum)
    {
        switch (command.id)
        {
            // Command 6 asks before deleting the selected row; objNum -1 (no row selected) goes
            // back to the parent screen instead.
            case 6:
                if (objNum == -1)
                {
                    ((BaseScreen) this).parent.goBack();
                    return;
                }

                // Seek historyElement
                HistoryEntry he = findEntry(objNum);
                if (he == null)
                {
                    return;
                }

                // The FAV.ADD entry on top is never deleted
                if (!(objNum == 0 && "FAV.ADD".equals(he.title)))
                {
                    String name = he.keyName.equals("") ? BaseScreen.
                            findByKey(he.title).listName : he.keyName;
                    new MessageAlert(this,
                                     (he.itemList.getOperation().equals("#") ? Strings.get(
                            "$TFavDel") :
                                      Strings.get("$TResDel"))
                                     + "\"" + name + "\"?",
                                     super.listView, new Integer(objNum),
                                     5);
                }
                break;

            default:
                super.onCommand(command, objNum);
        }
    }

    /**
     * Открыть операцию с подстановкой всех сохраненных значений
     *
     * @param idx int
     */
    protected final void openEntry(int idx)
    {
        // Seek historyElement
        HistoryEntry he = findEntry(idx);

        // Extracting operation code
        Payload details = he.extras;
        if (details.params.size() == 0)
        {
            details = he.itemList;
        }

        String op;
        // For a folder payload the operation key is its second parameter; for example the payload
        // ["#", "FAV.ADD"] opens "FAV.ADD".
        if ((op = details.getOperation()).equals("#"))
        {
            op = ((StringParam) details.params.
                         elementAt(1)).getValue();
        }

        // The target form is cleared and rebuilt before the saved parameters are put in. The row
        // number is passed on, and this screen is set as both parents so the form comes back here
        // when it closes.
        if (BaseScreen.registry != null && BaseScreen.registry.containsKey(op))
        {
            FormScreen oper = (FormScreen) BaseScreen.findByKey(op);

            oper.clearItems();
            oper.createForm();

            // Filling form fields
            oper.setParams(details.params);
            oper.setRecordIndex(idx);

            // Returning from form fill back here, not to form fill screen
            oper.setParents(this, this);
        }
        else
        {
            // Operation not found: show a message
            AlertHolder d = new AlertHolder(MBank.appTitle, Strings.get("$TidNotFound", "Платеж не найден."), null,
                                      AlertType.INFO);
            // Alert.FOREVER keeps the "not found" message up until the user dismisses it.
            d.timeout = Alert.FOREVER;
            MBank.showAlert(d.getAlert(), this.getDisplayable());
        }
    }

    /**
     * Информационный диалог: заголовок берется из метки команды, текст - из текста экрана
     */
    public final void onAlert(MenuItem c, int i)
    {
        // Shows an information alert whose title is the command's label and whose text is this
        // screen's text, until dismissed.
        AlertHolder d = new AlertHolder(c.command.
                                    getLabel(),
                                    ((BaseScreen) this).text, null,
                                    AlertType.INFO);
        d.timeout = Alert.FOREVER;
        MBank.showAlert(d.getAlert(), this.getDisplayable());
    }

    /**
     * Ищем запись в истории по индексу в списке на экране
     */
    public static HistoryEntry findEntry(int idx)
    {
        // Scans in vector order and returns the first entry whose index equals idx, or null.
        // Because hidden entries hold -1, callers pass a row number of 0 or more; onCommand
        // handles -1 before calling.
        HistoryEntry he = null;

        for (int i = 0; i < entries.size(); i++)
        {
            if (getEntry(i).index == idx)
            {
                he = getEntry(i);
                break;
            }
        }
        return he;
    }
    /**
     * entries is replaced first and the legacy store is read before the current record. A
     * successful read returns at once, so seeding and migration run only after reading record 1
     * throws a RecordStoreException or FormException.
     */
    public static void loadHistory()
    {
        Log.trace();
        entries = new Vector();

        Vector oldHistory = readLegacyHistory();



        try
        {
            // The record is a 16-byte key followed by the body, and body byte i is XORed with
            // key[i % 16]; for example, body byte 17 uses key[1].
            byte[] history = store.getRecord(1); // Записи в истории

            // The first 16 bytes are the XOR key for the rest
            byte[] body = new byte[history.length - 16];
            byte[] key = new byte[16];
            System.arraycopy(history, 0, key, 0, 16);
            System.arraycopy(history, 16, body, 0, body.length);
            for (int i = 0; i < body.length; i++)
            {
                byte b = body[i];
                b ^= key[i % key.length];
                body[i] = b;
            }
            // Поток для чтения байтов
            ByteStream bais = new ByteStream(body);
            // Each entry is a varint-counted run of title, timestamp, key name, category, item
            // payload, extras payload and session block, in the same order saveHistory writes
            // them.
            int i = bais.readVarInt();

            // Читает все записи и сохраняет в entries
            for (int j = 0; j < i; j++)
            {

                String title = bais.readString();
                String timeStamp = bais.readString();
                String keyName = bais.readString();
                String category = bais.readString();

                Payload itemList = (Payload) BlockFactory.parse(bais);

                Payload extras = (Payload) BlockFactory.parse(bais);

                SessionId source = (SessionId) BlockFactory.parse(bais);



                HistoryEntry he = new HistoryEntry(itemList, extras, source, title);
                he.timestamp = timeStamp;
                he.keyName = keyName;
                he.category = category;

                // Adding to history
                entries.addElement(he);
            }
            MBank.updateFreeSpace(store.getSizeAvailable());
            return;
        }
        catch (RecordStoreException ex)
        {
            Log.trace();
        }
        catch (FormException ex)
        {
            Log.trace();
        }

        // Entries read before a parse failure stay in the vector; the FAV.ADD folder entry is
        // seeded and saved only when none were read.
        if (entries.size() == 0)
        {
            try
            {
                Vector data = new Vector();
                data.addElement(new StringParam("#"));
                data.addElement(new StringParam("FAV.ADD"));
                HistoryScreen.addEntry(new Payload(data), null, new SessionId(0), "FAV.ADD",
                                       ((BaseScreen) BaseScreen.findByKey(
                        "FAV.ADD")).title);
                // Saving history
                HistoryScreen.saveHistory();
            }
            catch (Exception e)
            {
                Log.trace();
            }
        }

        // Legacy folder payloads become folder entries titled by their second parameter and named
        // by their third. Other payloads become extras of an operation entry named after the
        // registered screen. Session 0 always takes the insert path of addEntry, and the history
        // is saved after each conversion.
        if (oldHistory.size() > 0)
        {
            // Converting history to the new format on the go
            for (int i = 0; i < oldHistory.size(); i++)
            {
                Payload his = (Payload) oldHistory.
                                  elementAt(i);

                try
                {
                    if (his.getOperation().equals(
                            "#"))
                    {
                        // Appending new folder
                        HistoryScreen.addEntry(his, null, new SessionId(0),
                                               ((StringParam)
                                                his.params.elementAt(1)
                                                ).getValue(),
                                               ((StringParam)
                                                his.params.elementAt(2)
                                                ).getValue());
                    }
                    else
                    {
                        // Appending new operation
                        HistoryScreen.addEntry(null, his, new SessionId(0),
                                               his.getOperation(),
                                               ((BaseScreen) BaseScreen.findByKey(
                                        his.getOperation())).listName);
                    }
                    // Saving history
                    HistoryScreen.saveHistory();
                }
                catch (Exception e)
                {
                    Log.trace();
                }
            }

            // Deleting old items
            try
            {
                // The legacy store is emptied and then deleted; any failure here is only printed.
                RecordStore rs = RecordStore.openRecordStore("allHistory", true);
                rs.deleteRecord(1);
                rs.closeRecordStore();

                RecordStore.deleteRecordStore("allHistory");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Читаем recordStore со старой историей (используется только в
     * случае, если текущую историю прочитать не удалось).
     */
    private static Vector readLegacyHistory()
    {
        // Uses the same 16-byte key layout as loadHistory, but each record is one parsed block.
        // The store is opened without creation, so when it is absent the exception is logged and
        // an empty vector is returned.
        Vector v = new Vector();
        byte[] history;
        try
        {
            RecordStore allHistoryRS = RecordStore.openRecordStore("allHistory", false);
            history = allHistoryRS.getRecord(1); // Записи в истории

            byte[] body = new byte[history.length - 16];
            byte[] key = new byte[16];
            System.arraycopy(history, 0, key, 0, 16);
            System.arraycopy(history, 16, body, 0, body.length);
            for (int i = 0; i < body.length; i++)
            {
                byte b = body[i];
                b ^= key[i % key.length];
                body[i] = b;
            }

            ByteStream bais = new ByteStream(body);
            // Поток для чтения байтов
            int i = bais.readVarInt();
            for (int j = 0; j < i; j++)
            {
                v.addElement(BlockFactory.parse(bais));
            }

            MBank.updateFreeSpace(allHistoryRS.getSizeAvailable());
            allHistoryRS.closeRecordStore();

        }
        catch (RecordStoreException ex)
        {
            Log.trace();
        }
        catch (FormException ex)
        {
            Log.trace();
        }
        return v; // Can be empty
    }


    /**
     * Сохранить все записи истории
     */
    public static void saveHistory()
    {
        try
        {
            DataWriter baos = new DataWriter();

            // A null vector is saved as a count of 0, which loadHistory reads back as an empty
            // history.
            if (entries == null)
            {
                baos.writeVarInt(0);
            }
            else
            {

                int k = entries.size(); // Количество записей.

                baos.writeVarInt(k);

                // Сохраняет все записи.
                for (int i = 0; i < k; i++)
                {
                    baos.writeString(getEntry(i).title);
                    baos.writeString(getEntry(i).timestamp);
                    baos.writeString(getEntry(i).keyName);
                    baos.writeString(getEntry(i).category);

                    getEntry(i).itemList.writeTo(baos);
                    getEntry(i).extras.writeTo(baos);
                    getEntry(i).source.writeTo(baos);

                }
            }
            byte[] data = baos.toByteArray();



            // A random 16-byte XOR key is stored in front of the data
            byte[] key = ByteEncoder.randomBytes(16);
            byte[] record = new byte[data.length + 16];

            System.arraycopy(key, 0, record, 0, 16);


            for (int i = 0; i < data.length; i++)
            {
                byte b = data[i];
                b ^= key[i % key.length];
                data[i] = b;
            }
            System.arraycopy(data, 0, record, 16, data.length);
            MBank.writeRecord(HistoryScreen.store, record);

            // A RecordStoreException leaves the stored history unchanged with nothing logged,
            // while a FormException from serialization is logged.
            MBank.updateFreeSpace(HistoryScreen.store.getSizeAvailable());
        }
        catch (RecordStoreException e)
        {
        }
        catch (FormException ex)
        {
            Log.trace();
        }
    }

    /**
     * Удалить запись по индексу
     */
    public final void deleteEntry(int idx)
    {
        // The entry is removed, the screen goes back when the list had at most one row, the
        // history is saved, and then the rows and their indexes are rebuilt.
        try
        {
            HistoryEntry he = findEntry(idx);
            entries.removeElement(he);

            if (((List) super.listView).size() <= 1)
            {
                ((BaseScreen) this).parent.goBack();
            }

            // Saving now
            saveHistory();
        }
        catch (Exception e)
        {
            Log.trace();
        }

        // And redrawing the list
        refreshList();
    }


    /**
     * Reads the setting named histId + "_count" as a base-10 number and uses 50 on any exception;
     * with histId "" the key is "_count".
     */
    private static int getLimit(String histId)
    {
        int max;
        try
        {
            max = MBank.parseInt(MBank.settings.get(histId + "_count", "50"), 10);
        }
        catch (Exception e)
        {
            max = 50;
        }
        return max;
    }



    /**
     * A null source takes its session id from the "_SESSION" setting.
     */
    public static synchronized void addEntry(Payload itemList, Payload extras,
                                              SessionId source,
                                              String title, String keyName)
    {
        if (source == null)
        {
            source = new SessionId(MBank.settings.getInt("_SESSION", 0));
        }

        // Extras for an existing session: update every matching entry
        if (extras != null && source.id > 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                HistoryEntry existingEntry;
                if ((existingEntry = getEntry(i)).source.id !=
                    source.id)
                {
                    continue;
                }

                // Found! Fill the extras!
                String operation = null;
                try
                {
                    operation = extras.getOperation();
                }
                catch (Exception e)
                {
                    operation = "";
                }
                if ("AUTHQ".equals(operation))
                {
                    try
                    {
                        extras.params.setElementAt(new StringParam("AUTHQI"), 0);
                        source.status = 1;
                    }
                    catch (FormException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                existingEntry.extras = extras;
                existingEntry.source = source;

                // And we should update it's timestamp
                existingEntry.updateTimestamp();
            }
            return;
        }


        // An entry for this non-zero session already exists: just refresh it
        for (int i = 0; i < entries.size(); i++)
        {
            HistoryEntry existingEntry;
            if ((existingEntry = getEntry(i)).source.id ==
                source.id && existingEntry.source.id != 0)
            {
                existingEntry.updateTimestamp();
                return;
            }
        }


        // Preparing to add the entry
        HistoryEntry newEntry = new HistoryEntry(itemList, extras, source,
                title);
        newEntry.updateTimestamp();

        // When the entry gets no key name from its payload, the keyName argument is used instead.
        if ("".equals(newEntry.keyName) || newEntry.keyName == null)
        {
            Log.trace();

            // Buggy history item. Giving it a name
            newEntry.keyName = keyName;
        }

        // Looking up the icon key of the operation
        BaseScreen ti;
        // The category is the registered screen's iconKey, falling back to the lists found from
        // the screen's name as in refreshList; an unregistered title leaves it unset.
        if ((ti = BaseScreen.findByKey(newEntry.title)) != null)
        {
            String category = ti.iconKey;

            if (category == null)
            {
                BaseScreen position;

                if ((position = BaseScreen.findList(BaseScreen.beforeLastDot(ti.name), MBank.rootMenu.children)) != null)
                {
                    category = position.iconKey;
                }
                if (category == null && (position = BaseScreen.findList(BaseScreen.beforeFirstDot(ti.name), MBank.rootMenu.children)) != null)
                {
                    category = position.iconKey;
                }
            }


            //Saving
            newEntry.category = category;
        }
        else
        {
            Log.trace();
        }


        int max = getLimit("");


        // Adding as the FIRST element
        // Count less than max? Just add to the top of the list
        int count;
        // Below the limit, the new entry goes to position 0, or to position 1 when FAV.ADD is
        // first. For example, with 3 entries and FAV.ADD at 0, it becomes entry 1 and the size
        // becomes 4.
        if ((count = entries.size()) <
            max)
        {
            if (count > 0)
            {
                if ("FAV.ADD".equals(getEntry(0).title))
                {
                    // Insert as the SECOND element
                    entries.insertElementAt(newEntry, 1);
                }
                else
                {
                    entries.insertElementAt(newEntry, 0);
                }
            }
            else
            {
                entries.insertElementAt(newEntry, 0);
            }
            return;
        }

        // Limit reached
        if (entries.size() > 0)
        {
            // At the limit, the last entry is dropped before inserting, so the size stays at max;
            // with FAV.ADD first and more than one entry, the new entry goes in at position 1.
            if (entries.size() <= 1 ||
                !"FAV.ADD".equals(getEntry(0).title))
            {
                // Simple addition
                // Remove old LAST item!
                entries.removeElementAt(entries.size() - 1);
                entries.insertElementAt(newEntry, 0);
            }
            else
            {
                // Safe FAV.ADD mode
                // Remove old LAST item!
                entries.removeElementAt(entries.size() - 1);
                // Insert as the SECOND element
                entries.insertElementAt(newEntry, 1);
            }
        }
    }

    /**
     * Полный сброс истории с настройкой ее до начального значения
     */
    public static void resetHistory()
    {
        // The empty history is saved before seeding, so the stored record is cleared even if
        // adding the FAV.ADD entry fails.
        entries = new Vector();
        saveHistory();

        try
        {
            Vector data = new Vector();
            data.addElement(new StringParam("#"));
            data.addElement(new StringParam("FAV.ADD"));
            HistoryScreen.addEntry(new Payload(data), null, new SessionId(0), "FAV.ADD",
                                   ((BaseScreen) BaseScreen.findByKey(
                    "FAV.ADD")).title);
            // Saving history
            HistoryScreen.saveHistory();
        }
        catch (Exception e)
        {
            Log.trace();
        }
    }

    /**
     * Only the first entry of the session is removed, and nothing is saved here.
     */
    public static void removeBySession(int sid)
    {
        HistoryEntry he = null;
        for (int i = 0; i < entries.size(); i++)
        {
            he = getEntry(i);
            if (he.source.id == sid)
            {
                entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Finds the first entry whose key name equals n, so n must not be null; it is removed and
     * saved, then added again through addEntry without extras. When no entry matches, nothing is
     * added, and the re-added entry is not saved here.
     */
    public static synchronized void replaceEntry(Payload p, Payload e,
                                                  SessionId s, String t, String n)
    {
        // Looking for an entry with the same name
        for (int i = 0; i < entries.size(); i++)
        {
            HistoryEntry he = getEntry(i);
            if (n.equals(he.keyName))
            {
                // Delete this record!
                entries.removeElement(he);
                saveHistory();

                // And add it anew
                addEntry(p, null, s, t, n);
                return;
            }
        }
    }
}
