package bank;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class LogoTask
     extends TimerTask
{
    private final SplashCanvas splash;
    private long deadline;

    LogoTask(SplashCanvas splashCanvas, Canvas displayable)
    {
        this.splash = splashCanvas;

        int delay;
        try
        {
            delay = MBank.parseInt(MBank.config.getString("_logotimeout", "3"), 3) * 1000;
        }
        catch (NumberFormatException nfe)
        {
            delay = 3000;
        }

        // News text scrolled on the splash screen
        splash.setScrollText(MBank.config.getString("news", null));

        if ("".equals(splash.getScrollText()))
        {
            splash.setScrollText(null);
        }
        else
        if (splash.getScrollText() != null)
        {
            splash.appendScrollText(" * ");
        }

        splash.display.setCurrent(displayable);

        deadline = System.currentTimeMillis() + delay;

        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(this, 0, 50);
    }

    public final void run()
    {
        if (splash.keyHandled) {
            cancel();
            return;
        }

        if (splash.parent != null &&
            (System.currentTimeMillis() >= deadline || splash.getScrollText() == null))
        {
            // Times up! Next screen
            cancel();

            try
            {
                if (splash.keyHandled)
                {
                    return;
                }

                splash.parent.show();
            }
            catch (Exception npe)
            {
                // Errors of the next screen are ignored
            }
        }
        else
        {
            splash.nextScrollPos();
            if (splash.getScrollText() != null)
            {
                splash.repaint();
            }
        }
    }
} // LogoTask
