/*
 * Contract for a screen that can be shown, returned to and asked for its Displayable.
 */
package bank;

import javax.microedition.lcdui.Displayable;

public interface Page
{
	public abstract void show();
	public abstract void onVisibility(boolean value);
	public abstract void goBack();
	public abstract Displayable getDisplayable();
}
