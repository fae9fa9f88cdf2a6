package com.renrilin.logging;

import java.security.AccessController;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import java.security.PrivilegedAction;

/**
 * Compact single-line formatter: level initial, timestamp, message and line separator.
 */
public class SimpleFormatter extends Formatter 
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
    public SimpleFormatter(Locale locale)
    {
        // {0} is the log level starting character 
        // {1} is the timestamp
        // {2} is the message
        // {3} is the line separator (as specified by the operating system)
        timeFormatter = new MessageFormat("{0} {1,date,"+ DATE_FORMAT + "} {2}{3}", locale);

        // Read through a privileged action so it still works under a security manager. It is
        // looked up once and reused as {3} for every record.
        @SuppressWarnings("restriction")
        String lineSeparator = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("line.separator"));
        args[3] = lineSeparator;
    }


    
    /* (non-Javadoc)
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    @Override
    public synchronized String format(LogRecord record)
    {
        // The date and args fields are reused on every call, which is why format is synchronized.
        // Concurrent calls would otherwise overwrite each other's values.
        date.setTime(record.getMillis());
        // Only the first letter of the level name is kept, so FINE, FINER and FINEST all print as
        // 'F'.
        args[0] = Character.valueOf(record.getLevel().getName().charAt(0));
        args[1] = date;
        args[2] = formatMessage(record);

        StringBuffer sb = new StringBuffer(256);
        timeFormatter.format(args, sb, null);
        
        return sb.toString();
    }

}
