package bank;

/**
 * Logging hooks. Callers build their message before calling, and nothing is written.
 */
public final class Log
{
    /**
     * Every hook is empty, so calls have no effect anywhere.
     */
    public static void trace()
    {
    }

    public static void debug()
    {
    }

    public static void print()
    {
    }

    public static void log()
    {
    }
}
