/*
 * Plain holder of menu entry fields plus one static Hashtable shared by every instance.
 */
package bank;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public class MenuItem {
    short id;
    String title;
    String hint;
    byte kind;
    Command command;
    static Hashtable registry;
}
