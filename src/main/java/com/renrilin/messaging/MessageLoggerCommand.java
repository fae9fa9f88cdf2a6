/*
 * Runs the message logger's console sub-commands: execute lowercases the first argument, passes
 * the remaining arguments to one handler, and answers unknown names with a usage error. The
 * handlers change static state held by MessageLogger: its on/off switch, wildcard mode, stats-type
 * blacklist, stack trace logging, and two filters, one by message type and one by peer guid, each
 * of which can be filled, emptied, or switched between whitelist and blacklist. Each handler
 * replies with the full status report, after a success message for those that change something.
 * Wrong argument counts throw IllegalArgumentException instead of setting a usage error.
 */
package com.renrilin.messaging;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class MessageLoggerCommand extends ACommonCommand {

    /**
     * ENABLE and DISABLE are the option words for wildcard, stats and stack, while ON_CMD and
     * OFF_CMD are sub-command names with the same text, so "on" alone turns the logger on but
     * "wildcard on" turns on wildcard mode.
     */
    private static final String ENABLE             = "on";
    private static final String DISABLE            = "off";
    private static final String ADD_CMD            = "add";
    private static final String REMOVE_CMD         = "remove";
    private static final String CLEAR_CMD          = "clear";
    private static final String WHITELIST_CMD      = "whitelist";
    private static final String BLACKLIST_CMD      = "blacklist";
    private static final String ON_CMD             = "on";
    private static final String OFF_CMD            = "off";
    private static final String WILDCARD_CMD       = "wildcard";
    private static final String STACK_CMD          = "stack";
    private static final String STATUS_CMD         = "status";
    private static final String STATS_CMD          = "stats";

    /**
     * Words that pick which of the two filters add, remove, clear, whitelist and blacklist work
     * on.
     */
    private static final String TYPE_FILTER_ALIAS  = "type";
    private static final String PEER_FILTER_ALIAS  = "peer";

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if(args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // Only the sub-command name is lowercased; option words such as "on" in "stack on" are
        // compared exactly, so "stack ON" is rejected.
        final String command = args[0].toLowerCase();
        // A view over the arguments after the name, e.g. "add type A B" gives [type, A, B]; it is
        // empty when only the name was given.
        final List<String> cmdArgs = Lists.newArrayList(args).subList(1, args.length);

        switch(command) {
            case ADD_CMD:
                handleAdd(result, cmdArgs);
                break;
            case REMOVE_CMD:
                handleRemove(result, cmdArgs);
                break;
            case CLEAR_CMD:
                handleClear(result, cmdArgs);
                break;
            case WHITELIST_CMD:
                handleWhitelist(result, cmdArgs);
                break;
            case BLACKLIST_CMD:
                handleBlacklist(result, cmdArgs);
                break;
            case ON_CMD:
                handleOn(result, cmdArgs);
                break;
            case OFF_CMD:
                handleOff(result, cmdArgs);
                break;
            case WILDCARD_CMD:
                handleWildcard(result, cmdArgs);
                break;
            case STATS_CMD:
                handleStats(result, cmdArgs);
                break;
            case STACK_CMD:
                handleStack(result, cmdArgs);
                break;
            case STATUS_CMD:
                handleStatus(result, cmdArgs);
                break;
            default:
                result.setUsageError("Unknown command: " + command);
        }
    }

    /**
     * Filter names ignore case; any other name throws IllegalArgumentException, which propagates
     * out of execute just as the Preconditions failures in the handlers do.
     */
    private MessageLogger.MessageLogFilter<?> getFilterForString(String filterStr) {
        filterStr = filterStr.toLowerCase();

        if(TYPE_FILTER_ALIAS.equals(filterStr))
            return MessageLogger.getMessageTypeFilter();
        else if(PEER_FILTER_ALIAS.equals(filterStr))
            return MessageLogger.getPeerGuidFilter();
        else
            throw new IllegalArgumentException("Unknown filter - " + filterStr);
    }

    /**
     * Every argument is parsed before the filter is touched, so if parseString throws for one of
     * them, the add or remove never happens.
     */
    private <T> Collection<T> convertArgsToList(final MessageLogger.MessageLogFilter<T> filter, final Collection<String> args) {
        return args.stream()
                .map(filter::parseString)
                .collect(Collectors.toList());
    }

    /**
     * The returned collection holds every parsed argument, so its size counts the arguments given,
     * not the entries the filter newly gained.
     */
    private <T> Collection<T> convertArgsAndAdd(final MessageLogger.MessageLogFilter<T> filter, final Collection<String> args) {
        final Collection<T> items = convertArgsToList(filter, args);
        filter.addFilterItems(items);
        return items;
    }

    private <T> Collection<T> convertArgsAndRemove(final MessageLogger.MessageLogFilter<T> filter, final Collection<String> args) {
        final Collection<T> items = convertArgsToList(filter, args);
        filter.removeFilterItems(items);
        return items;
    }

    /**
     * Peer and type filters are reported active only while wildcard mode is off; each filter is
     * printed through its own toString.
     */
    private String getStatusString() {
        final StringBuilder sb = new StringBuilder("MessageLogger Status:\n\n");
        sb.append("Enabled: ").append(MessageLogger.isEnabled()).append("\n");
        sb.append("Wildcard: ").append(MessageLogger.isWildcard()).append("\n");
        sb.append("Stats Filter: ").append("(enabled=" + MessageLogger.isStatsTypeBlacklistEnabled() + "); ").append(MessageLogger.getStatsTypeBlacklist()).append("\n");
        sb.append("Peer Filter: ").append("(active=" + !MessageLogger.isWildcard() + "); ").append(MessageLogger.getPeerGuidFilter()).append("\n");
        sb.append("Type Filter: ").append("(active=" + !MessageLogger.isWildcard() + "); ").append(MessageLogger.getMessageTypeFilter()).append("\n");
        sb.append("Stacktraces: ").append(MessageLogger.isStackTraceLogging()).append("\n");

        return sb.toString();
    }

    private void setSuccessResult(final CommandResult result, final String successMsg) {
        result.setResult(successMsg + "\n\n" + getStatusString());
    }

    // COMMAND HANDLERS BELOW

    private void handleAdd(final CommandResult result, final List<String> args) {
        // Needs a filter name plus at least one item, so "add peer" alone throws
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(args.size() >= 2, "Expected at least two arguments to the 'add' command");

        final MessageLogger.MessageLogFilter<?> filter = getFilterForString(args.get(0));
        // Passing the wildcard-typed filter into the generic helper binds T to the filter's own
        // item type, so the parsed items go back into the same filter.
        final Collection<?> filterItems = convertArgsAndAdd(filter, args.subList(1, args.size()));

        // Reports the number of arguments after the filter name, e.g. "add type A A" reports 2
        // items.
        setSuccessResult(result, String.format("Added %s items to the %s filter.", filterItems.size(), args.get(0)));
    }

    private void handleRemove(final CommandResult result, final List<String> args) {
        // Same argument rule as add: a filter name and at least one item, parsed by that filter
        // before removal.
        Preconditions.checkArgument(args.size() >= 2, "Expected at least two arguments to the 'remove' command");

        final MessageLogger.MessageLogFilter<?> filter = getFilterForString(args.get(0));
        final Collection<?> filterItems = convertArgsAndRemove(filter, args.subList(1, args.size()));

        setSuccessResult(result, String.format("Removed %s items to the %s filter.", filterItems.size(), args.get(0)));
    }

    private void handleClear(final CommandResult result, final List<String> args) {
        // Exactly one argument, the filter name; extra words are rejected rather than ignored.
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'clear' command");

        final MessageLogger.MessageLogFilter<?> filter = getFilterForString(args.get(0));
        filter.clearFilter();

        setSuccessResult(result, String.format("Cleared the %s filter", args.get(0)));
    }

    private void handleWhitelist(final CommandResult result, final List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'whitelist' command");
        final MessageLogger.MessageLogFilter<?> filter = getFilterForString(args.get(0));
        filter.setToWhitelist();
        setSuccessResult(result, String.format("Set %s filter to whitelist", args.get(0)));
    }

    private void handleBlacklist(final CommandResult result, final List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'blacklist' command");
        final MessageLogger.MessageLogFilter<?> filter = getFilterForString(args.get(0));
        filter.setToBlacklist();
        setSuccessResult(result, String.format("Set %s filter to blacklist", args.get(0)));
    }

    /**
     * Takes no options; any extra arguments are ignored, unlike the option-taking handlers, which
     * check the count.
     */
    private void handleOn(final CommandResult result, final List<String> args) {
        MessageLogger.enable();
        setSuccessResult(result, "Enabled message logger");
    }

    private void handleOff(final CommandResult result, final List<String> args) {
        MessageLogger.disable();
        setSuccessResult(result, "Disabled message logger");
    }

    private void handleWildcard(final CommandResult result, final List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'wildcard' command");

        final String toggleDirection = args.get(0);

        // Only the exact words "on" and "off" are accepted; any other option sets a usage error
        // and returns before any setting changes.
        if(ENABLE.equals(toggleDirection)) {
            MessageLogger.enableWildcard();
        } else if(DISABLE.equals(toggleDirection)) {
            MessageLogger.disableWildcard();
        } else {
            result.setUsageError("Unknown option for 'wildcard' command: " + args.get(0));
            return;
        }

        // The option word is echoed into the reply, e.g. "Successfully turned off wildcard
        // logging".
        setSuccessResult(result, String.format("Successfully turned %s wildcard logging", toggleDirection));
    }

    /**
     * Switches the stats-type blacklist, whose enabled flag and contents appear on the Stats
     * Filter line of the status report.
     */
    private void handleStats(final CommandResult result, final List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'stats' command");

        final String toggleDirection = args.get(0);

        if(ENABLE.equals(toggleDirection)) {
            MessageLogger.enableStatsTypeBlacklist();
        } else if(DISABLE.equals(toggleDirection)) {
            MessageLogger.disableStatsTypeBlacklist();
        } else {
            result.setUsageError("Unknown option for 'stats' command: " + args.get(0));
            return;
        }

        setSuccessResult(result, String.format("Successfully turned %s stats logging", toggleDirection));
    }

    /**
     * Same on/off handling as wildcard and stats, applied to stack trace logging.
     */
    private void handleStack(final CommandResult result, final List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'stack' command");

        final String toggleDirection = args.get(0);

        if(ENABLE.equals(toggleDirection)) {
            MessageLogger.enableStackTraceLogging();
        } else if(DISABLE.equals(toggleDirection)) {
            MessageLogger.disableStackTraceLogging();
        } else {
            result.setUsageError("Unknown option for 'stack' command: " + args.get(0));
            return;
        }

        setSuccessResult(result, String.format("Successfully turned %s stack trace logging", toggleDirection));
    }

    /**
     * Ignores any arguments and only reports the current status, changing nothing.
     */
    private void handleStatus(final CommandResult result, final List<String> args) {
        result.setResult(getStatusString());
    }

}
