// Stand-in for the maker's logging library, which is not to be had: only the members the program
// calls, handing on to logback. fine is debug and finer is trace; info and above show by default,
// from the libraries too, and setLevel sets the level for every logger.
package com.renranor.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class LogContext
{
    private static final Logger LOG = (Logger) LoggerFactory.getLogger("com.renranor");

    private static final Logger ROOT = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

    static
    {
        ROOT.setLevel(Level.INFO);
    }

    public static void setLevel(Level level)
    {
        ROOT.setLevel(level);
    }

    public static void info(String format, Object... args)
    {
        if (LOG.isInfoEnabled())
        { LOG.info(String.format(format, args)); }
    }

    public static void fine(String format, Object... args)
    {
        if (LOG.isDebugEnabled())
        { LOG.debug(String.format(format, args)); }
    }

    public static void finer(String format, Object... args)
    {
        if (LOG.isTraceEnabled())
        { LOG.trace(String.format(format, args)); }
    }

    public static void warning(String format, Object... args)
    {
        LOG.warn(String.format(format, args));
    }

    public static void warning(Throwable t, String format, Object... args)
    {
        LOG.warn(String.format(format, args), t);
    }

    public static void severe(String format, Object... args)
    {
        LOG.error(String.format(format, args));
    }

    public static void severe(Throwable t, String format, Object... args)
    {
        LOG.error(String.format(format, args), t);
    }
}
