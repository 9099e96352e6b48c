/*
 * Confirmation screen for a payment request that is sent either over HTTP or by SMS. The
 * constructor shows the request message and, when the parameters hold no PIN, a PIN field. On OK,
 * a PIN of sufficient length is written into a SessionRequest's url. A connection is then built
 * from the request parameters and target template, wrapped in a Session with the neighbouring
 * screens, and started. Back cancels the session, detaches the SMS reply handler when it is the
 * next screen, and returns to the previous page. show and goBack first bring the form's items and
 * info command in line with the current settings.
 */
package bank;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.FormWrapper;
import unnamed.HttpHandler;
import unnamed.HttpTask;
import unnamed.RequestConfig;
import unnamed.SmsSender;
import unnamed.SmsTask;
import unnamed.TextSmsSender;

public final class PaymentForm
    implements Page, CommandListener
{
    /**
     * Request settings: parameter tokens read through resolveToken, the target template, and
     * whether text SMS is allowed. When it is a SessionRequest, its url also receives the PIN.
     */
    private RequestConfig config;
    
    /**
     * Both screens are handed to every Session built here; nextScreen is also compared with the
     * SMS listener's handler on Back.
     */
    private Page nextScreen;
    private Page previousScreen;
    
    /**
     * Created together with a connection and started again on each OK press.
     */
    Session request;
    
    private String message;
    private String title;
    
    /**
     * Whether infoCommand is currently on the form; showAlert keeps it in step with the
     * showInfoCommand setting.
     */
    private boolean commandAdded = false;
    
    /**
     * When true, showAlert never puts the info alert in front of the form.
     */
    boolean suppressed = false;
    
    /**
     * Built on the first OK press and reused by later presses; stays null when an HTTP request has
     * an empty URL.
     */
    public SmsTask connection;
    
    private FormWrapper form;
    
    /**
     * Set false whenever a connection is built; nothing here sets it back to true.
     */
    private boolean needsRebuild = true;
    
    private AlertHolder infoAlert;
    
    private boolean useHttp;
    
    /**
     * Taken from the _smsType parameter or from the sms template prefix; openConnection uses it to
     * choose between TextSmsSender and SmsSender.
     */
    private boolean binarySms = false;
    
    /**
     * Null when the request parameters already carry a _pinu value, in which case the user is not
     * asked for a PIN.
     */
    private TextField pinuField = null;
    /** The session url holds the PIN typed here, so a retry puts in the PIN typed then. */
    private boolean pinInUrl = false;
    
    /**
     * Minimum PIN length accepted on OK, read from settings with 4 as the default.
     */
    private int pinuMinLength = 4;
    
    public PaymentForm(String alertTitle, String title,
        String message, RequestConfig config,
        Page previousScreen, Page nextScreen, boolean useHttp)
    {
        this.config = config;
        this.useHttp = useHttp;
        
        this.previousScreen = previousScreen;
        this.nextScreen = nextScreen;
        this.title = title;
        this.message = message;
        
        infoAlert = new AlertHolder(
            alertTitle,
            this.title,
            null, AlertType.INFO);
        
        form = new FormWrapper(Strings.get("$TUserRequestCaption", "Подтверждение операции"));
        form.append(this.message);
        
        // A result that is empty or equal to the token's own name means no PIN is known, so a PIN
        // field is added below the message.
        String pinu = config.params.resolveToken("_pinu", false, "");
        
        if(!"".equals(pinu) && !("_pinu".equals(pinu)))
        {
        }
        else
        {
            // add pin field
            pinuMinLength = MBank.parseInt(Strings.get("$PinuMinLen"),4);
            // The maximum length comes from settings, with 20 as the default.
            pinuField = new TextField(Strings.get("$PinuName"),  "", MBank.parseInt(Strings.get("$PinuMaxLen"),20), Platform.pinConstraints());
            form.append(pinuField);
            
            MBank.prepareTextField(pinuField);
        }
        
        form.setCommandListener(this);
        form.addCommand(MBank.backCommand);
        form.addCommand(MBank.okCommand);
    }
    
    private void sendSms(
        String isdn, boolean sendPort, String port)
    {
        String name = "sms://" + isdn;
        if(sendPort && !(SmsTask.portsUnsupported))
        {
            name = name + ":" + port;
        }
        
        openConnection(name);
    }
    
    private void openConnection(String name)
    {
        // Text SMS is used only when the binary flag is off and the config allows text; every
        // other case gets an SmsSender.
        if(!binarySms && config.isTextSmsAllowed())
        {
            connection = new TextSmsSender(name, config);
        }
        else
        {
            if(config.isTextSmsAllowed())
            {
                connection = new SmsSender(name, config);
            }
            else
            {
                connection = new SmsSender(name, config);
            }
        }
        // The session ties the new connection to the back and next screens and to the confirmation
        // message.
        request = new Session(
            previousScreen, nextScreen, this, connection, message);
        needsRebuild = false;
    }
    
    public final void onVisibility(boolean opened){
        
    }
    
    public final void commandAction(
        Command cmd, Displayable disp)
    {
        // Every command counts as user activity.
        MBank.onUserActivity();
        
        if(cmd == MBank.okCommand)
        {
            // if no url in session, the pin entered by the user is used instead
            if(config instanceof SessionRequest)
            {
                SessionRequest sessionRequest = (SessionRequest)config;
                // Applies only when a PIN field exists. For example, an empty url, or one equal to
                // _pinu, takes the typed PIN.
                if((pinInUrl || sessionRequest.url == null || "".equals(sessionRequest.url) || "_pinu".equals(sessionRequest.url)) && pinuField != null)
                {
                    // add pin to url
                    String pinu = pinuField.getString();
                    // A short PIN shows an error alert that stays until dismissed, prepares the
                    // field again and returns without sending.
                    if(pinu.length()<pinuMinLength)
                    {
                        
                        AlertHolder alert = new AlertHolder(
                            MBank.appTitle,
                            Strings.get("$PinuErr"),
                            null, AlertType.ERROR);
                        alert.timeout = Alert.FOREVER;
                        
                        if(pinuField != null)
                        {
                            MBank.prepareTextField(pinuField);
                        }
                        MBank.showAlert(alert.getAlert(), form);
                        
                        return;
                    }
                    
                    sessionRequest.url  = pinu;
                    pinInUrl = true;
                }
            }
            
            // Only the first OK press builds a connection; later presses start the same one again.
            if(connection == null || needsRebuild)
            {
                
                if(useHttp)
                {
                    String url;
                    
                    // Without a target template, the URL comes from the _url parameter, falling
                    // back to a built-in default address.
                    if(config.target.template == null || "".equals(config.target.template))
                    {
                        url = config.params.resolveToken("_url", false, "http://ya.ru/");
                    }
                    else
                    {
                        url = config.target.render(config.params);
                    }
                    
                    // An empty URL leaves connection null, so the send step below is skipped.
                    if(!url.equals(""))
                    {
                        connection = new HttpTask(url, config,
                            new HttpHandler());
                        request = new Session(
                            previousScreen, nextScreen, this, connection, message);
                        needsRebuild = false;
                    }
                }
                else
                {
                    // Defaults apply when the parameters lack these tokens: the number, the port,
                    // port use "true" and SMS type "binary".
                    String isdn = config.params.resolveToken("_smsISDN", false, "8080");
                    String port = config.params.resolveToken("_smsPort", false, "1");
                    
                    boolean sendPort =
                        config.params.resolveToken("_smsUsePort", false, "true").equals("true");
                    
                    binarySms = config.params.resolveToken("_smsType", false, "binary").equals("binary");
                    
                    if((config.target.template != null)  && !"".equals(config.target.template))
                    {
                        String fromSession = config.target.render(config.params);
                        
                        // A rendered template chooses the transport by its prefix. substring(1)
                        // drops the first letter, so bsms:123 becomes sms:123 with binary on, and
                        // tsms:123 becomes sms:123 with binary off. An sms: value is used
                        // unchanged, and anything else falls back to the number and port
                        // parameters.
                        if(fromSession.startsWith("bsms:"))
                        {
                            binarySms = true;
                            openConnection(fromSession.substring(1));
                        }
                        else
                        {
                            if(fromSession.startsWith("tsms:"))
                            {
                                binarySms = false;
                                openConnection(fromSession.substring(1));
                            }
                            else
                            {
                                if(fromSession.startsWith("sms:"))
                                {
                                    openConnection(fromSession);
                                }
                                else
                                {
                                    sendSms(isdn, sendPort, port);
                                }
                            }
                        }
                    }
                    else
                    {
                        sendSms(isdn, sendPort, port);
                    }
                    
                }
                
                
            }
            
            // an empty HTTP url builds no task: nothing to send
            if(connection != null)
            {
                // Reassigns the task on every press so the session always runs the current
                // connection.
                request.task = connection;
                request.start();
            }
            
        }
        else
            if(cmd == MBank.backCommand)
        {
            // Cancels a running session before leaving the form.
            if(request != null)
            {
                request.cancel();
            }
            // the reply handler registered for this request stops waiting
            if(MBank.smsListener.handler == nextScreen)
            {
                MBank.smsListener.handler = null;
            }
            // A FormScreen is sent back through its goBack(boolean) variant; other pages use plain
            // goBack.
            if(previousScreen instanceof FormScreen)
            {
                ((FormScreen)previousScreen).goBack(true);
            }
            else
            {
                previousScreen.goBack();
            }
        }
        else
            if(cmd == MBank.infoCommand)
        {
            MBank.showAlert(infoAlert.getAlert(), form);
        }
        else
        {
            // Any command other than OK, Back and info returns to the previous screen.
            previousScreen.show();
        }
    }
    
    public final void show()
    {
        showAlert((Alert)null);
    }
    
    /**
     * Brings the form in line with the current settings before showing it; item 0 is the message
     * when it is shown, with the PIN field after it.
     */
    public final void showAlert(Alert alert)
    {
        // When request text is on and the form holds a single item, the form is rebuilt as the
        // message followed by the PIN field, if there is one.
        if(MBank.settings.showRequestText && form.size() == 1)
        {
            while(form.size() != 0)
            {
                form.delete(0);
            }
            form.append(message);
            if(pinuField != null)
            {
                form.append(pinuField);
            }
        }
        // With request text off and more than one item, the message at index 0 is removed, leaving
        // the PIN field.
        if(!MBank.settings.showRequestText && form.size() != 1)
        {
            form.delete(0);
        }
        
        if(MBank.settings.showInfoCommand != commandAdded)
        {
            commandAdded = MBank.settings.showInfoCommand;
            if(commandAdded)
            {
                form.addCommand(MBank.infoCommand);
            }
            else
            {
                form.removeCommand(MBank.infoCommand);
            }
        }
        
        // With no message and no PIN field there is nothing to confirm, so OK is pressed at once
        // and the form is never shown.
        if((message == null || "".equals(message)) && (pinuField == null))
        {
            commandAction(MBank.okCommand, form);
            return;
        }
        
        // The info alert comes first when that setting is on and suppressed is false; otherwise
        // the form is shown, or the given alert over it.
        if(MBank.settings.showInfoFirst && infoAlert != null && suppressed == false)
        {
            MBank.showAlert(infoAlert.getAlert(), form);
        }
        else
            if(alert == null)
        {
            MBank.setCurrent(form);
        }
        else
        {
            MBank.showAlert(alert, form);
        }
        
    }
    
    /**
     * Returning to this page runs the same settings checks as show before redisplaying it.
     */
    public final void goBack()
    {
        showAlert((Alert)null);
    }
    
    public final Displayable getDisplayable()
    {
        return form;
    }
    
}
