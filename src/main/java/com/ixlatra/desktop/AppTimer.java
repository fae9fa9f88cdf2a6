/*
 * Times named stretches of work. begin stores a fresh Stopwatch under an id, and end removes it
 * and logs the elapsed time; both log at TRACE unless given a level. The map is static and shared,
 * so calling begin again for the same id restarts its timer, and end for an unknown id logs
 * nothing.
 */
package com.ixlatra.desktop;

import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AppTimer {
    private static final Logger log = Logger.getLogger(AppTimer.class.getName());

    static final Map<String, Stopwatch> timers = new HashMap<String, Stopwatch>();

    public static void begin(String id) {
        begin(id, Level.TRACE);
    }

    public static void begin(String id, Level level) {
        timers.put(id, new Stopwatch());
        if (log.isEnabledFor(level)) {
            log.log(level, "[AppTimer] Begin " + id);
        }
    }

    public static void end(String id) {
        end(id, Level.TRACE);
    }

    public static void end(String id, Level level) {
        final Stopwatch sw = timers.remove(id);
        if (sw != null && log.isEnabledFor(level)) {
            log.log(level, "[AppTimer] End " + id + " in " + Formatter.getDurationString(sw.getElapsed()));
        }
    }

}
