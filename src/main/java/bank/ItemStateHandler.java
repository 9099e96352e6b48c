/*
 * Adds no members to ItemStateListener; it only names the type.
 */
package bank;

import javax.microedition.lcdui.ItemStateListener;

public interface ItemStateHandler extends ItemStateListener
{
}
