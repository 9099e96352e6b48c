/*
 * Reads one menu element from a byte stream. A varint type code decides which fields follow and
 * which subclass holds them: types 1 to 3 carry only a label, 4 an input field definition, 5 and 6
 * choices with their options, and 7 a card list. Any other code yields null. Each field is read
 * straight after the previous one, so the reads must keep the stream's exact order.
 */
package bank;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class MenuElement {
    public short type;
    public String label;
    public Item item = null;

    /**
     * For an unknown type only the type code has been consumed, so a null result leaves the stream
     * at the start of that element's body.
     */
    static MenuElement readElement(unnamed.ByteStream stream) {
        short elementType = (short) stream.readVarInt();
        MenuElement element;
        switch(elementType) {
        case 1:
        case 2:
        case 3:
            element = new MenuElement();
            element.label = stream.readString();
            break;
        case 4:
            ItemDefinition def = new ItemDefinition();
            element = def;
            def.label = stream.readString();
            def.name = stream.readString();
            def.constraints = stream.readVarInt();
            if (def.constraints == 32) {
                def.constraints = TextField.DECIMAL;
                def.hidden = true;
            }

            def.maxLength = stream.readVarInt();
            def.minLength = stream.readVarInt();
            def.caption = stream.readString();
            def.help = stream.readString();
            def.value = stream.readString();
            def.hint = stream.readString();
            def.format = stream.readString();
            byte[] opts = null;
            if (def.format != null && def.format.indexOf("$") >= 0) {
                // The text after the '$' markers holds bytes, two letters from 'a' per byte
                String encoded = def.format.substring(def.format.indexOf("$"));
                // 36 is '$', and the substring begins with '$', so this branch runs whenever a '$'
                // was found. All leading '$' characters are then stripped.
                if (encoded.indexOf(36) != -1) {
                    encoded = encoded.substring(encoded.indexOf(36) + 1);

                    while(encoded.startsWith("$")) {
                        encoded = encoded.substring(1);
                    }

                    // An odd number of letters cannot form whole bytes, so no options are read.
                    if ((encoded.length() & 1) != 0) {
                        opts = null;
                    } else {
                        opts = new byte[encoded.length() / 2];

                        for(int i = 0; i < encoded.length(); ++i) {
                            // Even positions supply the high four bits and odd positions the low
                            // four. For example, in "bc" the 'b' adds 1 << 4 = 16 and the 'c' adds
                            // 2, giving 18.
                            opts[i / 2] = (byte)(opts[i / 2] + (encoded.charAt(i) - 97 << 4 * (1 - (i & 1))));
                        }
                    }
                }

                if (opts != null) {
                    try {
                        unnamed.ByteStream optionStream = new unnamed.ByteStream(opts);
                        if (optionStream.available() > 0) {
                            // The first byte chooses the layout. Kind 1 skips two varints and kind
                            // 2 skips two strings before the default value; kind 3 holds only the
                            // default value. A failed default read in kinds 1 and 2 leaves
                            // defaultValue unset. Other failures print a trace and keep the
                            // definition as read so far.
                            byte kind = (byte) optionStream.readUnsignedByte();
                            if (kind == 1) {
                                optionStream.readVarInt();
                                optionStream.readVarInt();

                                try {
                                    def.defaultValue = optionStream.readString();
                                } catch (Exception ignored) {
                                }
                            } else if (kind == 2) {
                                optionStream.readString();
                                optionStream.readString();

                                try {
                                    def.defaultValue = optionStream.readString();
                                } catch (Exception ignored) {
                                }
                            } else if (kind == 3) {
                                def.defaultValue = optionStream.readString();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        case 5:
            ChoiceData choice = new ChoiceData();
            choice.label = stream.readString();
            int count = stream.readVarInt();

            for(int i = 0; i < count; ++i) {
                // ChoiceOption reads each option from the same stream and is given the element
                // type.
                choice.items.addElement(new ChoiceOption(stream, elementType));
            }

            element = choice;
            break;
        case 6:
            ChoiceData choiceList = new ChoiceData();
            choiceList.label = stream.readString();
            choiceList.title = stream.readString();
            choiceList.key = stream.readString();
            choiceList.visibleCount = stream.readVarInt();
            choiceList.selectedIndex = stream.readVarInt();
            int optionCount = stream.readVarInt();

            for(int i = 0; i < optionCount; ++i) {
                choiceList.items.addElement(new ChoiceOption(stream, elementType));
            }

            element = choiceList;
            break;
        case 7:
            CardList card = new CardList();
            card.label = stream.readString();
            card.settingKey = stream.readString();
            card.key = stream.readString();
            card.pattern = stream.readString();
            // A leading '#' marks the card list as shared and is removed from the stored pattern.
            if (card.pattern.startsWith("#")) {
                card.shared = true;
                card.pattern = card.pattern.substring(1);
            }

            card.addLabel = stream.readString();
            // This string is read and discarded so that emptyMessage and the fields after it are
            // read from the right position.
            stream.readString();
            card.emptyMessage = stream.readString();
            card.choiceType = stream.readVarInt();
            int rowCount = stream.readVarInt();

            for(int i = 0; i < rowCount; ++i) {
                card.extraItems.addElement(new RecordTriple(stream));
            }

            card.finish();
            element = card;
            break;
        default:
            return null;
        }

        // The type code is stored on whichever element was built, including the subclasses.
        element.type = elementType;
        return element;
    }
}
