/*
 * Writes log records to standard output, each prefixed with a time of day and a level tag; the
 * format variants build their text with String.format, while log_l prints a bare line.
 */
package cfdp.client;

public
class Logger
{
    static final String INFO_TAG  = "INFO ";
    static final String WARN_TAG  = "WARN ";
    static final String ERROR_TAG = "ERROR";
    static final String DEBUG_TAG = "DEBUG";

    static final boolean INCLUDE_TIME_OF_DAY = true;
    static final boolean INCLUDE_TYPE = true;

    static String sprintf(String format, Object... args)
    {
        return String.format(format, args);

    } // sprintf

    /**
     * Derives the time of day from epoch milliseconds modulo one day, so it is UTC, not local
     * time; for example 3723004 ms gives 01:02:03.004.
     */
    static String makeTimestamp()
    {
        long now = System.currentTimeMillis();
        int ms = (int)(now % 1000);
        now /= 1000;
        int ss = (int)(now % 60);
        now /= 60;
        int mm = (int)(now % 60);
        now /= 60;
        int hh = (int)(now % 24);
        return sprintf("%02d:%02d:%02d.%03d", hh, mm, ss, ms);
    }

    /**
     * Both prefix flags are compile-time constants; the text is printed without an added newline,
     * so callers supply their own.
     */
    static void logRecord(String type, String text)
    {
        StringBuilder sb = new StringBuilder();
        if (INCLUDE_TIME_OF_DAY)
        {
            sb.append(makeTimestamp()).append(' ');
        }
        if (INCLUDE_TYPE)
        {
            sb.append(type).append(' ');
        }
        sb.append(text);
        System.out.print(sb.toString());
    }

    public static void log_d(String text)
        {logRecord(DEBUG_TAG, text);} // d

    public static void log_i(String text)
        {logRecord(INFO_TAG, text);} // i
    
    public static void log_w(String text)
        {logRecord(WARN_TAG, text);} // w

    public static void log_e(String text)
        {logRecord(ERROR_TAG, text);} // e

    public static void log_d(String format, Object... args)
        {logRecord(DEBUG_TAG, sprintf(format, args));}

    public static void log_i(String format, Object... args)
        {logRecord(INFO_TAG, sprintf(format, args));}

    public static void log_w(String format, Object... args)
        {logRecord(WARN_TAG, sprintf(format, args));}

    public static void log_e(String format, Object... args)
        {logRecord(ERROR_TAG, sprintf(format, args));}

    /**
     * Prints the string with a newline and no timestamp or tag.
     */
    public static void log_l(String s)
        {System.out.println(s);} // l

} // Logger
