package com.renrilin.logging;

import java.security.AccessController;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import java.security.PrivilegedAction;

/**
 * log4j counterpart of SimpleFormatter with the same pattern: level initial, "hh:mma" 12-hour time
 * with AM/PM marker, message, line separator.
 */
public class SimpleLayout extends Layout
{
   
    /**
     * Date format
     */
    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";
    
    /**
     * To format the date timestamp
     */
    private final Date date = new Date();
    
    /**
     * Used to format the final output.
     */
    private final MessageFormat timeFormatter;

    /**
     * Used to pass the arguments into the formatter.
     */
    private final Object[] args = new Object[4];
    
    /**
     * Constructor
     */
    public SimpleLayout()
    {
        // Uses the JVM default locale for the date text.
        this(Locale.getDefault());
    }
    
    /**
     * Constructor
     * 
     * @param locale The locale used for formatting.
     */
    public SimpleLayout(Locale locale)
    {
        // {0} is the log level starting character 
        // {1} is the timestamp
        // {2} is the message
        // {3} is the line separator (as specified by the operating system)
        timeFormatter = new MessageFormat("{0} {1,date,"+ DATE_FORMAT + "} {2}{3}", locale);

        // Privileged lookup so it works under a security manager; fetched once and stored as {3}.
        @SuppressWarnings("restriction")
        String lineSeparator = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("line.separator"));
        args[3] = lineSeparator;
    }


    
    /* (non-Javadoc)
     * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
    public synchronized String format(LoggingEvent record)
    {
        // Shared date and args fields require this method to stay synchronized.
        date.setTime(record.getTimeStamp());
        // The standard log4j levels have distinct initials: E, W, I, D, T, F.
        args[0] = Character.valueOf(record.getLevel().toString().charAt(0));
        args[1] = date;
        // Only the rendered message is formatted; the event's throwable is not written here.
        args[2] = record.getRenderedMessage();

        StringBuffer sb = new StringBuffer(256);
        timeFormatter.format(args, sb, null);
        
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.Layout#activateOptions()
     */
    @Override
    public void activateOptions()
    {
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.Layout#ignoresThrowable()
     */
    @Override
    public boolean ignoresThrowable()
    {
        // Returning true tells log4j writer appenders to write the event's throwable after
        // this layout's output.
        return true;
    }

}
