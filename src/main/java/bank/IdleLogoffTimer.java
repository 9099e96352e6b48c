/*
 * A loop that runs once per second and, while the user is not logged off, calls checkLogoff. That
 * check either resets the idle counters or, when _logoff is "true" and a _midletId is set, marks
 * the user logged off and shows a password reset screen. All state is static.
 */
package bank;

public final class IdleLogoffTimer implements Runnable {
    private static long tickCount = 0L;
    private static long lastResetTime = 0L;
    private static long wallClockTick = 0L;
    private static boolean loggedOff = false;

    public final void run() {
        Log.trace();

        while(true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            if (!loggedOff) {
                ++tickCount;
            } else {
                tickCount = 0L;
                lastResetTime = System.currentTimeMillis();
            }

            Thread.yield();
            // While logged off, the counters have just been reset, so both tests are false and no
            // check runs. Otherwise tickCount is at least 1 at this point.
            if (tickCount > 0L || (System.currentTimeMillis() - lastResetTime) / 1000L > 0L) {
                Log.trace();
                checkLogoff();
            }
        }
    }

    public static void checkLogoff() {
        if (!"true".equals(MBank.settings.get("_logoff"))) {
            resetIdle();
        } else if ("".equals(MBank.settings.get("_midletId", ""))) {
            resetIdle();
        } else {
            // The flag means the password screen is created only once, until clearLoggedOff runs.
            if (!loggedOff) {
                loggedOff = true;
                MBank.currentScreen = MBank.passwordScreen = new PasswordResetScreen(MBank.instance);
                MBank.passwordScreen.show();
            }

        }
    }

    public static boolean isLoggedOff() {
        return loggedOff;
    }

    private static void resetIdle() {
        tickCount = 0L;
        lastResetTime = System.currentTimeMillis();
    }

    public static void clearLoggedOff() {
        loggedOff = false;
    }

    /**
     * The argument is ignored; the call sets the flag and returns true.
     */
    static boolean markLoggedOff(boolean flag) {
        loggedOff = true;
        return true;
    }
}
