/*
 * Shows or changes the time kept by the Time utility, based on command arguments. execute handles
 * the words show, reset and now itself and passes anything else to TimeValue. TimeValue parses
 * either an absolute date, optionally with a time, or a signed offset with a unit. A non-zero
 * offset wins, then a parsed date; otherwise the command is reported as not understood. main only
 * holds assert checks, which run only when assertions are enabled.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.Time;

import java.util.Date;
import java.util.regex.Pattern;

public class TimeCommand extends ACommonCommand {
    private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length == 0) {
            result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }

        String first = args[0];

        if (first.equalsIgnoreCase("show")) {
            result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }

        // Both words call resetNow and return without setting any result text.
        if (first.equalsIgnoreCase("reset") || first.equalsIgnoreCase("now")) {
            Time.resetNow();
            return;
        }

        TimeValue v = new TimeValue(args);
        // A zero offset such as "0 days" counts as unset, so it falls through to the date check
        // and then to the not-understood message.
        if (v.millis != 0) {
            Time.setOffset(v.millis);
            result.setResult("Time offset set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }
        if (v.date != null) {
            Time.setNow(v.date);
            result.setResult("Absolute time set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }

        result.setResult("Command not understood \nTime: " + Time.getCurrentTimeString(dateTimeFormat));
        return;
    }

    public static void main(String[] args) throws Exception {
        assert new TimeValue("2222-22-22").date != null;
        assert new TimeValue("2222-22-22", "22:22").date != null;
        assert new TimeValue("-1", "hour").millis == -1 * 60 * 60 * 1000L;
        assert new TimeValue("+1", "min").millis == 1 * 60 * 1000L;
        assert new TimeValue("7", "days").millis == 7 * 86400000L;
    }

    static class TimeValue {
        private static final String dateFormat = "yyyy/MM/dd";
        private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

        private static final Pattern datePattern = Pattern.compile("\\d{4}[/-]\\d{2}[/-]\\d{2}");

        /**
         * The unit word must follow the number after whitespace and match one of the listed forms
         * in full. The constructor then maps it to milliseconds by prefix.
         */
        private static final Pattern offsetPattern = Pattern.compile("^([+-]?\\d+)\\s+(i?year|years|month|months|"
                + "week|weeks|day|days|hour|hours|hr|min|minute|minutes)");

        String format = dateFormat;

        long millis = 0;

        Date date = null;

        TimeValue(String... args) throws Exception {
            // Both dash and slash separators are accepted; dashes become slashes to fit the single
            // parse format. A second argument is appended as the time, with the format switched to
            // include HH:mm.
            if (datePattern.matcher(args[0]).matches()) {
                String newTime = args[0].replaceAll("-", "/");
                if (args.length > 1) {
                    newTime += " " + args[1];
                    format = dateTimeFormat;
                }
                date = Time.parseDateFromString(format, newTime);
            } else if (args.length > 1) {
                String offset = args[0] + " " + args[1];
                if (offsetPattern.matcher(offset).matches()) {
                    // Only a plus sign is stripped before parsing, so a leading minus survives and
                    // gives a negative offset.
                    int num = Integer.valueOf(args[0].replace("+", ""));
                    String scale = args[1].toLowerCase();
                    if (scale.startsWith("year")) {
                        // Years and months use fixed lengths of 365 and 30 days. The 1000L literal
                        // makes the product long, so "+2 weeks" gives 7*24*60*60*1000*2 =
                        // 1,209,600,000 ms without int overflow.
                        millis = 365 * 24 * 60 * 60 * 1000L * num;
                    } else if (scale.startsWith("mo")) {
                        millis = 30 * 24 * 60 * 60 * 1000L * num;
                    } else if (scale.startsWith("w")) {
                        millis = 7 * 24 * 60 * 60 * 1000L * num;
                    } else if (scale.startsWith("day")) {
                        millis = 24 * 60 * 60 * 1000L * num;
                    } else if (scale.startsWith("h")) {
                        millis = 60 * 60 * 1000L * num;
                    } else if (scale.startsWith("min")) {
                        millis = 60 * 1000L * num;
                    }
                }
            }
        }

    }

}
