/*
 * Resolves template tokens against a live form screen and builds the request parameter list from
 * that form's items. resolveToken tries, in a fixed order, a numeric index into values, the
 * format, jsontable and substring wrappers (which recurse on an inner token), history sub-keys,
 * fixed underscore keys, a match against each form item by type, and finally the shared default
 * resolver. buildRequest walks the same items in form order and adds one or more StringParam per
 * item after a marker, form name and caller id header. setValues and clear install and drop the
 * parameter list used by numeric tokens and by the early resend path of buildRequest, and set the
 * flag that isHashMode reports.
 */
package bank;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import unnamed.ByteEncoder;
import unnamed.KeyValueBlock;
import unnamed.Payload;
import unnamed.SmsHandler;
import unnamed.StringParam;

public final class FormValueResolver extends TemplateEngine {
    /**
     * Parameter list read by numeric tokens and by the resend path of buildRequest; null until
     * setValues and again after clear.
     */
    public Vector values;
    /**
     * True only when the first value passed to setValues was exactly "#".
     */
    private boolean hashMode;
    private final FormScreen form;

    public FormValueResolver(FormScreen formScreen) {
        this.form = formScreen;
        this.values = null;
        this.hashMode = false;
    }

    /**
     * Only "_newname" is acted on; it renames the form caption, which resolveToken reads back
     * under the same key.
     */
    public final void handleEvent(String key, String value) {
        if (key.equals("_newname")) {
            this.form.caption = value;
        }
    }

    /**
     * Returns on the first step that applies, so a numeric token in range never reaches the form
     * items and an unmatched one ends at the default resolver. isDelete chooses between alternate
     * outputs in the format prefix, the F flag, single choices and card lists.
     */
    public final String resolveToken(String token, boolean isDelete, String defaultValue) {
        MenuElement menuElement;
        ItemDefinition item;
        TextField textField;
        String remaining;
        int delimiterIdx;
        int valueLength;
        HistoryEntry entry;
        String subToken;

        // A null token yields the default unchanged.
        if (token == null) {
            return defaultValue;
        }

        // Try parsing as a numeric parameter index
        if (this.values != null) {
            try {
                int paramIndex = MBank.parseInt(token, -1);
                // Only an index that passes this range check returns here; any other parse result
                // falls through to the prefix handling below.
                if (paramIndex <= this.values.size() && paramIndex >= 0) {
                    try {
                        return ((StringParam) this.values.elementAt(paramIndex)).getValue();
                    } catch (Exception ex) {
                        return "";
                    }
                }
            } catch (NumberFormatException e) {
                // Not a number, continue processing
            }
        }

        // Handle "format;" prefix syntax
        if (isDelete && token.startsWith("format;")) {
            String[] parts = MBank.split(token, ";");
            String formatSpec = parts[2];
            String valueToken = parts[1].substring(1, parts[1].length() - 1);
            String resolvedValue = resolveToken(valueToken, true, defaultValue);
            return FormScreen.applyMask(this.form, resolvedValue, formatSpec);
        }

        // Handle "jsontable;" prefix syntax
        if (token.startsWith("jsontable;")) {
            // Layout is jsontable;<wrapped token>: the inner token's value is parsed into rows,
            // and each row becomes one line of label, space and value.
            String[] parts = MBank.split(token, ";");
            String expr = parts[1].substring(1, parts[1].length() - 1);
            String jsonStr = resolveToken(expr, isDelete, defaultValue);
            Vector tableRows = MBank.parseTable(jsonStr);
            String result = "";
            for (int i = 0; i < tableRows.size(); i++) {
                StringTriple tableRow = (StringTriple) tableRows.elementAt(i);
                // Rows coded "date" hold epoch milliseconds and are shown through Date.toString.
                if ("date".equals(tableRow.code)) {
                    Date date = new Date(Long.parseLong(tableRow.value));
                    result = new StringBuffer().append(result).append(tableRow.label).append(" ").append(date.toString()).append("\n").toString();
                } else {
                    result = new StringBuffer().append(result).append(tableRow.label).append(" ").append(tableRow.value).append("\n").toString();
                }
            }
            return result;
        }

        // Handle "substring;" prefix syntax
        if (token.startsWith("substring;")) {
            // Layout is substring;<wrapped token>;<start>;<end>, with the end exclusive as in
            // String.substring, so "substring;[x];0;3" yields the first three characters of x's
            // value; bounds outside that value throw.
            String[] parts = MBank.split(token, ";");
            String topic = parts[1].substring(1, parts[1].length() - 1);
            String value = resolveToken(topic, isDelete, defaultValue).substring(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            System.out.println(value);
            return value;
        }

        // Parse key:sub-property format
        remaining = "";
        // Only the first colon splits: "history:time" gives token "history" and sub-key "time",
        // while "a:b:c" gives "a" and "b:c".
        if (token.indexOf(":") != -1) {
            remaining = token.substring(token.indexOf(":") + 1);
            token = token.substring(0, token.indexOf(":"));
        }

        // Handle "history:" prefix
        if (token.equals("history")) {
            // With no selected history entry the bare word "history" is returned.
            if ((entry = FormScreen.getSelectedEntry(this.form)) == null) {
                return token;
            }
            if (remaining.equals("id")) {
                return entry.title;
            }
            if (remaining.equals("sendparams")) {
                return FormScreen.getHistoryText(this.form, entry);
            }
            if (remaining.equals("time")) {
                return entry.timestamp;
            }
            if (remaining.equals("name")) {
                // An empty key name falls back to the title of the screen registered under the
                // entry's title.
                if (entry.keyName.equals("")) {
                    BaseScreen baseScreen = BaseScreen.findByKey(entry.title);
                    return baseScreen.title;
                }
                return entry.keyName;
            }
            if (remaining.equals("result")) {
                // A positive status reports the operation as not completed; zero or below reports
                // it as completed.
                return entry.source.status > 0 ? "не выполнена" : "выполнена";
            }
            if (remaining.startsWith("error")) {
                // The text after "error" is itself a token, resolved with an empty default; an
                // empty result gives an empty string, otherwise it gets an error label in front.
                subToken = remaining.substring("error".length());
                String errorText = resolveToken(subToken, false, "");
                if (errorText.equals("")) {
                    return "";
                }
                return new StringBuffer().append("Ошибка: ").append(errorText).toString();
            }
        }

        // Standard known keys
        if (token.equals("_newname")) {
            return this.form.caption;
        }
        if (token.equals("_name")) {
            return this.form.title;
        }
        if (token.equals("_caption")) {
            return this.form.listName;
        }
        if (token.equals("_help")) {
            return this.form.helpText;
        }
        if (token.equals("_date")) {
            return SmsHandler.getDateTimeString();
        }

        // Search through all form items for a matching field
        for (int itemIdx = 0; itemIdx < this.form.items.length; itemIdx++) {
            menuElement = this.form.items[itemIdx];

            // Type 4 items are text fields, matched by either their value string or their help
            // string.
            if (menuElement.type == 4) {
                // Text field
                textField = (TextField) menuElement.item;
                item = (ItemDefinition) menuElement;

                if (!item.value.equals(token) && !item.help.equals(token)) {
                    continue;
                }

                String fieldValue2 = textField.getString();

                if (!item.format.equals("")) {
                    // R moves the first two characters to the end, so "123456" becomes "345612"; a
                    // value shorter than two characters throws here.
                    if (item.format.indexOf("R") >= 0) {
                        fieldValue2 = new StringBuffer().append(fieldValue2).append(fieldValue2.substring(0, 2)).toString();
                        fieldValue2 = fieldValue2.substring(2);
                    }

                    // F, skipped when isDelete is set, turns a decimal amount into whole
                    // hundredths without a dot: "12" and "12." become "1200", "12.5" becomes
                    // "1250", while "12.345" only loses its dot and gives "12345".
                    if (item.format.indexOf("F") >= 0 && !isDelete) {
                        delimiterIdx = fieldValue2.indexOf('.');
                        valueLength = fieldValue2.length();

                        if (delimiterIdx == -1) {
                            fieldValue2 = new StringBuffer().append(fieldValue2).append("00").toString();
                        } else if (delimiterIdx == valueLength - 1) {
                            fieldValue2 = new StringBuffer().append(fieldValue2.substring(0, delimiterIdx)).append("00").toString();
                        } else if (delimiterIdx == valueLength - 2) {
                            fieldValue2 = new StringBuffer().append(fieldValue2.substring(0, delimiterIdx)).append(fieldValue2.substring(delimiterIdx + 1)).append("0").toString();
                        } else {
                            fieldValue2 = new StringBuffer().append(fieldValue2.substring(0, delimiterIdx)).append(fieldValue2.substring(delimiterIdx + 1)).toString();
                        }

                        // Left-pads with zeros to maxLength - 1 characters. With maxLength 7,
                        // "1250" becomes "001250".
                        while (fieldValue2.length() < item.maxLength - 1) {
                            fieldValue2 = new StringBuffer().append("0").append(fieldValue2).toString();
                        }
                    }

                    // Flags 2 and 3 normalise the separator and decimal digits through
                    // formatNumber; when both are present both run, 2 first.
                    if (item.format.indexOf("2") >= 0) {
                        fieldValue2 = formatNumber(fieldValue2, 2);
                    }
                    if (item.format.indexOf("3") >= 0) {
                        fieldValue2 = formatNumber(fieldValue2, 3);
                    }
                }

                String currentResult = fieldValue2;

                // A sub-key selects part of the formatted value; without one the whole value is
                // returned.
                if (remaining.length() != 0) {
                    String remCopy = remaining;
                    String resultCopy = currentResult;
                    // The dot is searched in the formatted value, so rub and kop split "12.50"
                    // into "12" and "50"; with no dot both return the value unchanged.
                    int dotPos = fieldValue2.indexOf('.');

                    if (dotPos != -1) {
                        if (remCopy.equals("rub")) {
                            resultCopy = resultCopy.substring(0, dotPos);
                        } else if (remCopy.equals("kop")) {
                            resultCopy = resultCopy.substring(dotPos + 1, resultCopy.length());
                        }
                    }

                    // "s" plus hex encodes a range as start in the high byte and end in the low
                    // byte. "s0204" is 0x0204, so substring(2, 4). A sub-key starting with 's'
                    // that is not hex after it, such as "ss", is left to the slices below.
                    if (remCopy.charAt(0) == 's') {
                        try {
                            int rangeVal = Integer.parseInt(remCopy.substring(1), 16);
                            int endIdx = rangeVal & 0xFF;
                            int startIdx = rangeVal >> 8;
                            resultCopy = resultCopy.substring(startIdx, endIdx);
                        } catch (NumberFormatException nfe) {
                        }
                    }

                    // These fixed slices read a compact timestamp laid out as year, month, day,
                    // hour, minute and second digits; YYYY takes characters 0 to 4 and ss
                    // characters 12 to 14, and a shorter value throws.
                    if (remCopy.equals("YYYY")) {
                        resultCopy = resultCopy.substring(0, 4);
                    }
                    if (remCopy.equals("YY")) {
                        resultCopy = resultCopy.substring(2, 4);
                    }
                    if (remCopy.equals("MM")) {
                        resultCopy = resultCopy.substring(4, 6);
                    }
                    if (remCopy.equals("DD")) {
                        resultCopy = resultCopy.substring(6, 8);
                    }
                    if (remCopy.equals("hh")) {
                        resultCopy = resultCopy.substring(8, 10);
                    }
                    if (remCopy.equals("mm")) {
                        resultCopy = resultCopy.substring(10, 12);
                    }
                    if (remCopy.equals("ss")) {
                        resultCopy = resultCopy.substring(12, 14);
                    }

                    currentResult = resultCopy;
                }

                return currentResult;

            } else if (menuElement.type == 5) {
                // ChoiceGroup (multiple selections)
                ChoiceData choiceItem = (ChoiceData) menuElement;
                ChoiceGroup choiceGroup = (ChoiceGroup) menuElement.item;

                // Each option is matched by its setting key or its text and reports whether it is
                // checked as "true" or "false"; with no matching option the scan moves on.
                for (int optIdx = 0; optIdx < choiceItem.items.size(); optIdx++) {
                    ChoiceOption choiceOption = (ChoiceOption) choiceItem.items.elementAt(optIdx);
                    if (choiceOption.settingKey.equals(token) || choiceOption.text.equals(token)) {
                        return choiceGroup.isSelected(optIdx) ? "true" : "false";
                    }
                }

            } else if (menuElement.type == 6) {
                // ChoiceGroup (single selection)
                ChoiceData singleChoiceItem = (ChoiceData) menuElement;
                ChoiceGroup singleChoiceGroup = (ChoiceGroup) menuElement.item;

                int selIdx = CardList.selectedIndexOf(singleChoiceGroup);
                // With nothing selected the first option is used and a trace is logged.
                if (selIdx == -1) {
                    selIdx = 0;
                    Log.trace();
                }

                if (singleChoiceItem.key.equals(token)) {
                    // A group left without options has no first option either; its value is empty.
                    if (selIdx >= singleChoiceItem.items.size()) {
                        return "";
                    }
                    ChoiceOption selectedOpt = (ChoiceOption) singleChoiceItem.items.elementAt(selIdx);
                    // Without isDelete the option's value is returned; with it, keys ending in
                    // "_yy" still use value and all other keys use altValue.
                    return isDelete ? ((singleChoiceItem.key.endsWith("_yy")) ? selectedOpt.value : selectedOpt.altValue)
                            : selectedOpt.value;
                }

            } else if (menuElement.type == 7) {
                // CardList
                CardList cardList = (CardList) menuElement;
                // Card lists match on their key; a null record lets the scan continue to later
                // items.
                if (cardList.key.equals(token)) {
                    StoredRecord storedRecord;
                    // A shared list reads the record from the current menu model instead of this
                    // list.
                    if (cardList.shared) {
                        storedRecord = MenuScreen.current.model.selectedRecord();
                    } else {
                        storedRecord = cardList.selectedRecord();
                    }

                    if (storedRecord != null) {
                        // object, id0, id1 and id2 are answered directly; any other sub-key is
                        // looked up in the key/value block held in the record's note.
                        if (remaining.equals("object")) {
                            return cardList.currentLabel();
                        }
                        if (remaining.equals("id0")) {
                            return storedRecord.name;
                        }
                        if (remaining.equals("id1")) {
                            return storedRecord.text;
                        }
                        if (remaining.equals("id2")) {
                            return storedRecord.note;
                        }

                        KeyValueBlock kvBlock = null;
                        try {
                            // The note's first five characters are skipped and the rest decoded; a
                            // note too short or not decodable leaves the block null.
                            byte[] decoded = ByteEncoder.decode(storedRecord.note.substring(5));
                            kvBlock = new KeyValueBlock(decoded);
                        } catch (Exception ex) {
                            Log.trace();
                        }

                        if (kvBlock != null) {
                            String kvValue = kvBlock.get(remaining);
                            new StringBuffer().append(remaining).append(":").append(kvValue).toString();
                            Log.trace();
                            if (kvValue != null) {
                                return kvValue;
                            }
                        }

                        // When the block is missing or lacks the sub-key, isDelete picks the
                        // record's formatted entry at the list's selected index, otherwise the
                        // list's selected value.
                        return isDelete
                                ? storedRecord.formatAt(CardList.selectedIndexOf(cardList.choice))
                                : cardList.selectedValue();
                    }
                }
            }
        }

        // Special handling for "_pinu" key
        if ("_pinu".equals(token) && this.form.name.startsWith("00_")) {
            return "zeropin";
        } else if ("_pinu".equals(token)) {
            return defaultValue;
        }

        // Fall back to the default resolver
        return MBank.defaultResolver.get(token, defaultValue);
    }

    /**
     * Builds the parameter list in a fixed order: marker, form name, caller id, then the values of
     * each form item in item order. A list set through setValues whose first value is "##"
     * replaces all of this.
     */
    public final Payload buildRequest(String callerId, boolean isDelete) {
        Vector params = new Vector();

        try {
            // A set list starting with "##" is resent with its first entry replaced by "#" and the
            // rest copied as-is; a null list or a bad first entry throws into the catch and the
            // request is built from the form instead.
            if (((StringParam) this.values.elementAt(0)).getValue().equals("##")) {
                params.addElement(new StringParam("#"));
                for (int i = 1; i < this.values.size(); i++) {
                    params.addElement(this.values.elementAt(i));
                }
                return new Payload(params);
            }
        } catch (Exception e) {
            Log.trace();
        }

        // The marker is "#" when isDelete is set and "##" otherwise.
        if (isDelete) {
            params.addElement(new StringParam("#"));
        } else {
            params.addElement(new StringParam("##"));
        }

        params.addElement(new StringParam(this.form.name));

        // A null or empty caller id is replaced by the form title.
        if (callerId == null) {
            callerId = this.form.title;
        }
        if (callerId.equals("")) {
            callerId = this.form.title;
        }
        params.addElement(new StringParam(callerId));

        for (int i = 0; i < this.form.items.length; i++) {
            MenuElement element = this.form.items[i];

            if (element.type == 4) {
                // Text field
                TextField textField = (TextField) element.item;
                ItemDefinition def = (ItemDefinition) element;

                // Password-constrained or sensitive fields are sent as empty strings, so their
                // contents are not included in the list.
                if ((textField.getConstraints() & TextField.PASSWORD) != 0 || FormScreen.isSensitiveField(this.form, def)) {
                    params.addElement(new StringParam(""));
                } else {
                    try {
                        // A help string such as "mask_??-??_" reshapes the input: text up to the
                        // first underscore is ignored, each ? copies the field character at the
                        // current position, any other character is inserted literally and also
                        // advances the position, and the second underscore stops; field "12345"
                        // gives "12-45".
                        if (def.help != null && def.help.startsWith("mask_")) {
                            new StringBuffer().append("find mask!").append(def.help).toString();
                            Log.trace();
                            String maskedValue = "";
                            int currentPos = 0;
                            int helpLen = def.help.length();
                            boolean insideMask = false;

                            for (int charIdx = 0; charIdx < helpLen; charIdx++) {
                                if (insideMask && def.help.charAt(charIdx) == '?') {
                                    maskedValue = new StringBuffer().append(maskedValue).append(textField.getString().charAt(currentPos)).toString();
                                    currentPos++;
                                } else if (insideMask && def.help.charAt(charIdx) != '_') {
                                    maskedValue = new StringBuffer().append(maskedValue).append(def.help.charAt(charIdx)).toString();
                                    currentPos++;
                                }
                                if (def.help.charAt(charIdx) == '_') {
                                    if (insideMask) {
                                        break;
                                    }
                                    insideMask = true;
                                }
                            }
                            params.addElement(new StringParam(maskedValue));
                        } else {
                            params.addElement(new StringParam(textField.getString()));
                        }
                    } catch (Exception ex) {
                        // A field shorter than its mask throws while the mask is read and is sent
                        // as an empty string.
                        params.addElement(new StringParam(""));
                        new StringBuffer().append("cant apply mask in input!").append(ex.toString()).toString();
                        Log.trace();
                    }
                }

            } else if (element.type == 5) {
                // ChoiceGroup (multiple selections)
                ChoiceData choiceItem = (ChoiceData) element;
                ChoiceGroup choiceGroup = (ChoiceGroup) element.item;

                // Every option adds its own "true" or "false" entry, so the number of entries
                // follows the option count.
                for (int optIdx = 0; optIdx < choiceItem.items.size(); optIdx++) {
                    choiceItem.items.elementAt(optIdx);
                    if (choiceGroup.isSelected(optIdx)) {
                        params.addElement(new StringParam("true"));
                    } else {
                        params.addElement(new StringParam("false"));
                    }
                }

            } else if (element.type == 6) {
                // ChoiceGroup (single selection)
                ChoiceData singleChoiceItem = (ChoiceData) element;
                ChoiceGroup singleChoiceGroup = (ChoiceGroup) element.item;
                int selItemIndex = CardList.selectedIndexOf(singleChoiceGroup);
                // No selection (-1), as in a group left without options, sends an empty value.
                params.addElement(new StringParam(selItemIndex == -1 ? ""
                        : ((ChoiceOption) singleChoiceItem.items.elementAt(selItemIndex)).value));

            } else if (element.type == 7) {
                // CardList
                ChoiceGroup cardListGroup = (ChoiceGroup) element.item;
                // Card lists send the selected index as a decimal string, which is -1 when nothing
                // is selected.
                params.addElement(new StringParam(new StringBuffer().append("").append(cardListGroup.getSelectedIndex()).toString()));
            }
        }

        return new Payload(params);
    }

    /**
     * Rewrites a dot, comma or asterisk separator as a dot followed by exactly decimalPlaces
     * digits, padding with zeros or cutting extras: with 2, "12,5" becomes "12.50" and "12.345"
     * becomes "12.34"; with 3, "1.2" becomes "1.200". A value with no separator gets ".00"
     * whichever precision was asked.
     */
    private static String formatNumber(String input, int decimalPlaces) {
        int dotIdx = input.indexOf('.');
        String padding = (decimalPlaces == 2) ? "00" : "000";

        while (dotIdx != -1) {
            String padded = new StringBuffer().append(input).append(padding).toString();
            input = new StringBuffer()
                    .append(input.substring(0, dotIdx))
                    .append(padded.substring(dotIdx, dotIdx + decimalPlaces + 1))
                    .toString();
            dotIdx = input.indexOf('.', dotIdx + 1);
        }

        int commaIdx = input.indexOf(',');
        while (commaIdx != -1) {
            String padded = new StringBuffer().append(input).append(padding).toString();
            input = new StringBuffer()
                    .append(input.substring(0, commaIdx))
                    .append('.')
                    .append(padded.substring(commaIdx + 1, commaIdx + decimalPlaces + 1))
                    .toString();
            commaIdx = input.indexOf(',', commaIdx + 1);
        }

        int asteriskIdx = input.indexOf('*');
        while (asteriskIdx != -1) {
            String padded = new StringBuffer().append(input).append(padding).toString();
            input = new StringBuffer()
                    .append(input.substring(0, asteriskIdx))
                    .append('.')
                    .append(padded.substring(asteriskIdx + 1, asteriskIdx + decimalPlaces + 1))
                    .toString();
            asteriskIdx = input.indexOf('*', asteriskIdx + 1);
        }

        if (input.indexOf(".") == -1) {
            input = new StringBuffer().append(input).append(".00").toString();
        } else {
            int dot = input.indexOf(".");
            if (input.length() - dot == 1) {
                input = new StringBuffer().append(input).append("00").toString();
            }
            if (input.length() - dot == 2) {
                input = new StringBuffer().append(input).append("0").toString();
            }
        }

        return input;
    }

    public final void setValues(Vector vector) {
        this.values = vector;
        // The vector must hold at least one StringParam; the flag is set only when its first value
        // is exactly "#".
        this.hashMode = ((StringParam) vector.elementAt(0)).getValue().equals("#");
    }

    public final void clear() {
        // Dropping the list turns off numeric tokens and the "##" resend path of buildRequest.
        this.values = null;
        this.hashMode = false;
    }

    static boolean isHashMode(FormValueResolver resolver) {
        return resolver.hashMode;
    }

    static boolean setHashMode(FormValueResolver resolver, boolean value) {
        resolver.hashMode = true;
        return true;
    }
}
