package bank;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Runs every 50 ms on its own timer, scrolling the news text until the delay passes or a key is
 * pressed.
 */
final class LogoTask
     extends TimerTask
{
    private final SplashCanvas splash;
    private long deadline;
    private Timer timer;

    LogoTask(SplashCanvas splashCanvas, Canvas displayable)
    {
        this.splash = splashCanvas;

        int delay;
        try
        {
            // The setting is in seconds, so the default of 3 gives 3000 ms.
            delay = MBank.parseInt(MBank.settings.get("_logotimeout", "3"), 3) * 1000;
        }
        catch (NumberFormatException nfe)
        {
            delay = 3000;
        }

        // News text scrolled on the splash screen
        SplashCanvas.setScrollText(splash, MBank.settings.get("news", null));

        // Empty news counts as none. Non-empty news gets a separator appended after the text.
        if ("".equals(SplashCanvas.getScrollText(splash)))
        {
            SplashCanvas.setScrollText(splash, null);
        }
        else
        if (SplashCanvas.getScrollText(splash) != null)
        {
            SplashCanvas.appendScrollText(splash, " * ");
        }

        splash.display.setCurrent(displayable);

        // The delay is counted from after the splash is shown.
        deadline = System.currentTimeMillis() + delay;

        timer = new Timer();
        timer.scheduleAtFixedRate(this, 0, 50);
    }

    public final void run()
    {
        // A key press stops the timer without showing the next screen.
        if (splash.keyHandled) {
            cancel();
            timer.cancel();
            return;
        }

        // With no scroll text the splash closes on the first tick, as long as a parent is set.
        if (splash.parent != null &&
            (System.currentTimeMillis() >= deadline || SplashCanvas.getScrollText(splash) == null))
        {
            // Times up! Next screen. The timer is stopped too: the emulator's window host keeps
            // running a repeating task that cancels itself, which would show the next screen again
            // every 50 ms.
            cancel();
            timer.cancel();

            try
            {
                // Checked again because a key may have been handled since the check at the top.
                if (splash.keyHandled)
                {
                    return;
                }

                splash.parent.show();
            }
            catch (Exception e)
            {
                // Errors of the next screen are ignored
            }
        }
        else
        {
            SplashCanvas.advanceScroll(splash);
            if (SplashCanvas.getScrollText(splash) != null)
            {
                splash.repaint();
            }
        }
    }
} // LogoTask
