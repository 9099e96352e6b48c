/*
 * Builds a MIDP Alert from the title, message, icon and type given at construction, the first time
 * getAlert is called. Every later call returns that same Alert.
 */
package bank;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class AlertHolder {
    private String title;
    private String message;
    private Image icon;
    private AlertType alertType;
    private Alert alert = null;
    /**
     * Time in milliseconds that the Alert stays on screen, 3000 by default. It is read only when
     * getAlert first builds the Alert, so setTimeout has an effect only before that call.
     */
    int timeout;

    public AlertHolder(String title, String message, Image icon, AlertType alertType) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.alertType = alertType;
        this.timeout = 3000;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final Alert getAlert() {
        if (this.alert == null) {
            this.alert = new Alert(null, null, this.icon, this.alertType);
            this.alert.setTitle(this.title);
            this.alert.setString(this.message);
            this.alert.setTimeout(this.timeout);
            this.alert.setImage(this.icon);
            // Once the Alert exists these inputs are no longer read, so they are released.
            this.title = null;
            this.message = null;
            this.icon = null;
            this.alertType = null;
        }

        return this.alert;
    }
}
