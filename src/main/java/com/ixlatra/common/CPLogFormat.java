package com.ixlatra.common;

import com.renrilin.logging.Layout42;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout42 for LorbeTec debug logging.
 * 
 */
public class CPLogFormat extends Layout42 {

    /**
     * Compiled on first use in each thread. It matches the lowercase app base name with case
     * ignored.
     */
    private final ThreadLocal<Pattern> pattern = new ThreadLocal<Pattern>() {
        @Override
        protected Pattern initialValue() {
            return Pattern.compile("(?i)" + CPConstant.C42_APP_BASE_NAME_LOWER);
        }
    };
    
    private final String appBaseName;
    private final boolean replaceBaseName;
    
    public CPLogFormat(String appBaseName) {
        super();
        this.appBaseName = appBaseName;
        // Replacement is on only when the name does not start with "LorbeTec". A null name throws
        // NullPointerException here.
        this.replaceBaseName = !this.appBaseName.startsWith("LorbeTec");
    }

    /**
     * The appBaseName functionality is mainly for the test harnesses which create many
     * CP instances with different appBaseNames. We want the client logs to have the
     * appBaseName (or test classname really). So we look for the c42 appName in the log
     * lines and replace it with the appBaseName if it's been given a non default value.
     */
    @Override
    public String format(LoggingEvent event) {
        String line = super.format(event);
        if (replaceBaseName) {
            Matcher matcher = pattern.get().matcher(line);
            // Lines with no match come back unchanged. replaceAll rewrites every match, with
            // appBaseName taken literally ('$' and '\' included).
            if (matcher.find()) {
                return matcher.replaceAll(Matcher.quoteReplacement(appBaseName));
            }
        }
        return line;
    }

}
