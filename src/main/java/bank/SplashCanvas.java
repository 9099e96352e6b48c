/*
 * Startup splash canvas that draws a logo or logo text, a version label, a progress bar with
 * status text, and an optional scrolling ticker line. Loaders report through setProgress and
 * setProgressRatio, which repaint, and the ticker is moved through the static accessors. Once a
 * parent page is set, show, goBack and getDisplayable hand over to it, and a key press shows it.
 * The star key toggles debug mode, in which the status line carries the loader's message and
 * memory information.
 */
package bank;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas
    extends Canvas
    implements Page
{
    
    /**
     * Null while loading; once set, this canvas stands aside for the parent page.
     */
    public Page parent = null;
    Display display = null;
    
    public String buildTag = "";
    
    /**
     * Makes the layout part of paint run again on the next paint, which clears it.
     */
    public boolean needsLayout = false;
    boolean keyHandled = false;
    
    /**
     * Percent of the bar drawn white; it stays -1 until the first setProgress, which stores
     * negative values as 0.
     */
    private int progress = -1;
    private String statusText = "";
    private int paintCount = 0;
    private Font font;
    
    private String scrollText = null;
    /**
     * Ticker offset in eighths of a line height; 0 means not yet placed, and layout replaces it.
     */
    private int scrollPos = 0;
    private int lineHeight = 1;
    private int scrollWidth = 0;
    
    public boolean debugMode = false;
    
    public final void onVisibility(boolean opened){
        
    }
    
    public final void setParent(Page parent)
    {
        this.parent = parent;
    }
    
    private static Image logo = null;
    
    /**
    * Called by the system to paint the screen.
    */
    public final void paint(Graphics g)
    {
        int claimedW = getWidth();
        int claimedH = getHeight();
        // The first two paints, and any paint after needsLayout is set, switch to full screen,
        // record the screen size in MBank, draw the background and logo, and measure the font and
        // ticker. Later paints redraw only the bottom bar and the ticker.
        if (paintCount < 2 || needsLayout)
        {
            
            // MIDP-1.0 has no setFullScreenMode, so the switch is skipped there; on other profiles
            // the size is read again afterwards, since full screen can enlarge the canvas.
            if(Platform.getProperty("microedition.profiles").compareTo("MIDP-1.0") != 0)
            {
                try
                {
                    setFullScreenMode(true);
                    claimedW = getWidth();
                    claimedH = getHeight();
                }
                catch (Throwable ex)
                {
                }
            }
            
            MBank.screenWidth = claimedW;
            MBank.screenHeight = claimedH;
            
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, claimedW, claimedH);
            
            if(logo!=null)
            {
                g.drawImage(logo, claimedW / 2, claimedH /2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            g.setColor(0x000088);

            if(logo==null)
            {
                g.drawString(MBank.settings.get("_logotext", "MobileBank"), claimedW / 2 + 2, 2, Graphics.TOP | Graphics.HCENTER);
            }
            paintCount++;
            font = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
            g.setColor(0xDFDFDF);
            String version = "50.667 0911";
            
            if((buildTag != null) && !buildTag.equals(""))
            {
                version += " D" + buildTag;
            }
            
            if(!version.equals("###ver###"))
            {
                g.drawString(version, claimedW, 0, Graphics.TOP | Graphics.RIGHT);
            }
            lineHeight = font.getHeight();
            
            if(scrollPos == 0)
            {
                // Places the ticker start three line heights from the left edge. With width 240
                // and line height 16, scrollPos is 1920/16 - 24 = 96, and the first copy starts at
                // 240 - 16*96/8 = 48.
                scrollPos = (claimedW << 3) / lineHeight - 24;
            }
            if(scrollText != null)
            {
                scrollWidth = font.stringWidth(scrollText);
            }
            
            needsLayout = false;
        }
        
        int barSize;
        int clipW = getWidth();
        int clipH = getHeight();
        
        g.setColor(0xffffff);
        
        // Width of the filled part: 25 percent on a 240-pixel screen gives 60 pixels.
        barSize = (clipW * progress) / 100;
        g.fillRect(0, clipH - font.getHeight(), barSize, font.getHeight());
        
        // Draws the unfilled part of the bar, and the ticker row above it, as a vertical gradient
        // that brightens each channel by one step per percent of the row height. For example, with
        // line height 11, row 5 is the base grey plus 50 on each channel.
        for(int i = 0; i < font.getHeight(); i++)
        {
            int d = 0x505060;
            // The last row gets a fixed colour, which also keeps a line height of 1 from dividing
            // by zero in the formula below.
            if(i == lineHeight - 1)
            {
                g.setColor(d + 0x010101);
            }
            else
            {
                g.setColor(d + 0x010101*(100*i/(lineHeight - 1)));
            }
            g.drawLine(barSize, clipH - lineHeight + i, clipW, clipH - lineHeight + i);
            if(scrollText != null)
            {
                g.drawLine(0, clipH - lineHeight + i - lineHeight, clipW, clipH - lineHeight + i - lineHeight);
            }
        }
        
        g.setColor(0x000000);
        g.setFont(font);
        
        g.drawString(statusText, clipW / 2, clipH,
            Graphics.BOTTOM | Graphics.HCENTER);
        
        if(scrollText != null)
        {
            // Starts at the ticker offset and draws copies end to end until past the right edge,
            // skipping copies that lie wholly off screen.
            int curX = clipW - lineHeight * scrollPos / 8;
            
            while(curX < clipW)
            {
                if((curX >= -scrollWidth) && (curX <= clipW))
                {
                    g.drawString(scrollText, curX, clipH - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                
                curX += scrollWidth;
            }
        }
    }
    
    /**
    * Called when a key is pressed.
    */
    public final synchronized void keyPressed(int keyCode)
    {
        
        // Every key press is reported as user activity.
        MBank.onUserActivity();
        
        // With a parent set, a key press moves to the parent and marks the key as handled.
        if (parent != null)
        {
            keyHandled = true;
            parent.show();
        }
        
        // The star key also flips debug mode, which changes the text set by the next setProgress
        // call.
        if (keyCode == Canvas.KEY_STAR)
        {
            
            debugMode = !debugMode;
            
        }
        
    }
    
    SplashCanvas(Display display)
    {
        super();
        
        this.display = display;
        
        // Full screen before the first paint: a host may shift its graphics by the soft-key bar
        // around paint() and not shift it back when paint() changes the mode.
        try
        {
            setFullScreenMode(true);
        }
        catch (Throwable ex)
        {
        }
        
        try
        {
            // The image path comes from settings; if the image cannot be read, logo stays null and
            // paint shows the logo text instead.
            logo = Image.createImage(MBank.settings.get("_logoimage", "/MBank.png"));
        }
        catch(IOException e)
        {
        }
        
        new LogoTask(this, this);
    }
    
    public final void show()
    {
        goBack();
    }
    
    /**
     * Without a parent the splash itself becomes current; otherwise the parent's screen does.
     */
    public final void goBack()
    {
        if (parent == null)
        {
            display.setCurrent(this);
        }
        else
        {
            display.setCurrent(parent.getDisplayable());
        }
    }
    
    public final Displayable getDisplayable()
    {
        if (parent != null)
        {
            return parent.getDisplayable();
        }
        else
        {
            return this;
        }
    }
    
    /**
     * Negative values are stored as 0. In debug mode the status shows the message and memory
     * figures; otherwise it shows only the percentage.
     */
    public final void setProgress(int progress, String msg)
    {
        this.progress = progress;
        if (this.progress < 0)
        {
            this.progress = 0;
        }
        if (debugMode)
        {
            statusText = msg + " " + MBank.memoryInfo();
        }
        else
        {
            statusText = "  " + this.progress + "%";
        }
        repaint();
    }

    /**
     * Converts a done/total pair to a percent, so 3 of 12 gives 25, and shows the raw counts in
     * the status line.
     */
    public final void setProgressRatio(int done, int total)
    {
        this.progress = (int)(100. * (((double)done) / ((double)total)));
        
        statusText = "Загрузка графики  " + done + "/" + total;
        
        repaint();
    }
    
    // Accessors used by the scrolling ticker
    static String setScrollText(SplashCanvas canvas, String text)
    {
        canvas.scrollText = text;
        return text;
    }
    
    static String getScrollText(SplashCanvas canvas)
    {
        return canvas.scrollText;
    }
    
    static String appendScrollText(SplashCanvas canvas, Object suffix)
    {
        return canvas.scrollText = canvas.scrollText + suffix;
    }
    
    /**
     * Moves the ticker left by one eighth of a line height per call and returns the old position.
     */
    static int advanceScroll(SplashCanvas canvas)
    {
        return canvas.scrollPos++;
    }
}
