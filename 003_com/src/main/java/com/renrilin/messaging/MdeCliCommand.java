/*
 * An administrative command that reports on and adjusts thread limits of the message distribution
 * engines of the peer layer and, when one exists, the super peer layer. execute looks up the first
 * argument in a fixed table and hands the whole argument array to show or setMax. show prints
 * work-executor or work-group thread counts for every engine, or asks each engine for a state
 * report that goes to the log. setMax changes one executor's or group's limit on a single named
 * layer, then reads the value back into the result. The engines are fetched again from the
 * inherited app's peer controller on every call, so nothing is cached between commands.
 */
package com.renrilin.messaging;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.mde.MessageDistributionEngine;
import com.renrilin.messaging.peer.PeerGroup;
import com.renrilin.messaging.peer.PeerLayer;
import com.lorbetec.wde.WorkDistributionEngine;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MdeCliCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(MdeCliCommand.class, "MSG::MDE:: ");

    /**
     * Each handler receives the complete argument array, with its own sub-command name still at
     * index 0, so handlers read their parameters from index 1 onward.
     */
    interface MdeCommand {

        void run(final String[] args, final CommandResult result);
    }

    public static final String PEER = "peer";

    public static final String SUPER = "super";

    /**
     * Keys are matched exactly and case-sensitively, so "Show" falls through to the usage error in
     * execute.
     */
    private final Map<String, MdeCommand> subCommands = new ImmutableMap.Builder<String, MdeCommand>()
            .put("show", this::show)
            .put("set", this::setMax)
            .build();

    public MdeCliCommand() {
    }

    /**
     * @see com.ixlatra.common.command.ACommonCommand#execute(com.ixlatra.common.command.CommandResult,
     *      java.lang.String[])
     */
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        if (args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // An unknown sub-command name gets the same usage error as an empty argument list.
        final MdeCommand mdeCommand = this.subCommands.get(args[0]);
        if (mdeCommand == null) {
            result.setError(CPErrors.Command.USAGE);
        } else {
            mdeCommand.run(args, result);
        }
    }

    /**
     * The PEER entry is always present and SUPER is added only when a super peer group exists.
     * ImmutableMap keeps insertion order, so show always lists the peer layer first. Both keys are
     * lower case, which is why setMax lowercases the user's layer name before looking it up.
     */
    private Map<String, MessageDistributionEngine> getMDEs() {
        final PeerLayer peerLayer = app.getPeerController().getPeerLayer();
        final PeerGroup peerGroup = peerLayer.getPeerGroup();
        final PeerGroup superPeerGroup = peerLayer.getSuperPeerGroup();
        final ImmutableMap.Builder<String, MessageDistributionEngine> mdeBuilder = new ImmutableMap.Builder<String, MessageDistributionEngine>()
                .put(PEER, peerGroup.getMessageDistributionEngine());
        if (superPeerGroup != null) {
            mdeBuilder.put(SUPER, superPeerGroup.getMessageDistributionEngine());
        }
        return mdeBuilder.build();
    }

    private void show(final String[] parameters, final CommandResult commandResult) {
        if (parameters.length < 2) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        // The component type is parsed only for "threads"; for any other word it stays empty,
        // which later decides whether the request is valid.
        Optional<ThreadComponentType> optionalThreadComponentType = Optional.empty();
        String whatToShow = parameters[1];
        if ("threads".equalsIgnoreCase(whatToShow)) {
            if (parameters.length < 3) {
                commandResult.setError(CPErrors.Command.USAGE);
                return;
            }
            // An unrecognised type such as "pool" yields an empty Optional here and causes a usage
            // error inside the loop rather than at this point.
            optionalThreadComponentType = getThreadComponentTypeForArgument(parameters[2]);
        }

        Map<String, MessageDistributionEngine> messageDistributionEngineMap = getMDEs();
        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, MessageDistributionEngine> mde : messageDistributionEngineMap.entrySet()) {
            final String peerName = mde.getKey().toUpperCase();
            stringBuilder.append("\n**** ").append(peerName).append(" ****");

            // Any word other than "state" is treated as a threads request. For example, "show foo"
            // reaches this branch with an empty component type and ends with a usage error.
            if ("state".equalsIgnoreCase(whatToShow)) {
                dumpState(peerName, mde.getValue());
                stringBuilder.append("\nCheck logs for output.");
            } else {
                if (!optionalThreadComponentType.isPresent()) {
                    commandResult.setError(CPErrors.Command.USAGE);
                    // Returning here leaves any text already built out of the result, so only the
                    // error is reported.
                    return;
                }

                switch (optionalThreadComponentType.get()) {
                    case WORK_EXECUTOR:
                        showWorkExecutorMaxThreads(stringBuilder, mde.getValue());
                        break;
                    case WORK_GROUP:
                        showThreadLimitForWorkGroups(stringBuilder, mde.getValue());
                        break;
                    default:
                        commandResult.setError(CPErrors.Command.USAGE);
                        break;
                }
            }
            stringBuilder.append('\n');
        }
        commandResult.setResult(stringBuilder.toString());
    }

    /**
     * The state report is written only to the log, never to the command result, which is why show
     * tells the user to check the logs. It waits at most two seconds for the report. A timeout, an
     * interruption or a failed future is caught and logged as a warning together with the header.
     */
    private void dumpState(final String peerName, final MessageDistributionEngine mde) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n***** MDE STATE FOR ").append(peerName).append(" ****");

        try {
            Future<String> report = mde.requestWdeStateReport();
            stringBuilder.append(report.get(2, TimeUnit.SECONDS));
            log.infoWithNewlines(stringBuilder.toString());
        } catch (Exception e) {
            stringBuilder.append("\nGet Report Failed: " + e);
            log.warnWithNewlines(stringBuilder.toString());
        }
    }

    /**
     * A work group whose maximum equals Integer.MAX_VALUE is printed as "Unlimited" rather than as
     * the raw number.
     */
    private void showThreadLimitForWorkGroups(StringBuilder stringBuilder, MessageDistributionEngine mde) {
        List<String> workGroupNames = mde.getWorkGroupNames();

        for (String workGroupName : workGroupNames) {
            Optional<WorkDistributionEngine.WorkGroupThreadCounts> optionalWorkerCounts = mde.getWorkGroupThreadCounts(workGroupName);
            if (optionalWorkerCounts.isPresent()) {
                WorkDistributionEngine.WorkGroupThreadCounts workerCounts = optionalWorkerCounts.get();
                stringBuilder.append("\n  Work group thread limit for ").append(workGroupName).append(": ")
                        .append(getThreadLimitAsText(workerCounts.getMax()))
                        .append(", Current in use: ").append(workerCounts.getCurrent())
                        .append(", Work Executor: ").append(workerCounts.getWorkExecutorName());
            } else {
                // This covers a name the engine listed but for which it returned no counts.
                stringBuilder.append("\n No work group found for '").append(workGroupName).append("'");
            }
        }
    }

    private void showWorkExecutorMaxThreads(StringBuilder stringBuilder, MessageDistributionEngine mde) {
        List<String> workExecutorNames = mde.getWorkExecutorNames();

        for (String workExecutorName : workExecutorNames) {
            Optional<WorkDistributionEngine.ThreadCounts> optionalThreadCounts = mde.getWorkExecutorThreadCounts(workExecutorName);
            if (optionalThreadCounts.isPresent()) {
                WorkDistributionEngine.ThreadCounts threadCounts = optionalThreadCounts.get();
                stringBuilder.append("\n  Work executor max thread pool size for ").append(workExecutorName).append(": ")
                        .append(threadCounts.getMax()).append(", Current in use: ").append(threadCounts.getCurrent());
            } else {
                stringBuilder.append("\n No work executor found for '").append(workExecutorName).append("'");
            }
        }
    }

    /**
     * Expects "set threads <layer> <group|executor> <name> <value>", which is six elements
     * counting "set"; any further elements are ignored.
     */
    private void setMax(String[] parameters, CommandResult commandResult) {
        if (parameters.length < 6) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        String whatToSet = parameters[1];
        // A wrong item is reported as a normal result message, not as a usage error.
        if (!whatToSet.equalsIgnoreCase("threads")) {
            commandResult.setResult("The item to set was not valid.  Specified item to set: '" + whatToSet + "'");
            return;
        }

        String peerLayerName = parameters[2];
        String threadComponentTypeName = parameters[3];
        Optional<ThreadComponentType> optionalThreadComponentType = getThreadComponentTypeForArgument(threadComponentTypeName);
        if (!optionalThreadComponentType.isPresent()) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }
        ThreadComponentType threadComponentType = optionalThreadComponentType.get();

        String nameOfItemToSet = parameters[4];
        String textOfValueToSet = parameters[5];

        // Lowercasing lets "PEER" or "Super" match the keys built in getMDEs, while the header
        // below still shows the name in upper case.
        MessageDistributionEngine mde = getMDEs().get(peerLayerName.toLowerCase());
        if (mde == null) {
            commandResult.setResult("No layer found for name '" + peerLayerName + "'");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n**** ").append(peerLayerName.toUpperCase()).append(" ****\n");

        try {
            // A non-numeric value makes parseInt throw NumberFormatException, a subclass of
            // IllegalArgumentException, so the catch block reports only its message, for example
            // 'For input string: "abc"'.
            Integer valueToSet = Integer.parseInt(textOfValueToSet);

            switch (threadComponentType) {
                case WORK_EXECUTOR:
                    setWorkExecutorMaxThreads(stringBuilder, mde, nameOfItemToSet, valueToSet);
                    break;
                case WORK_GROUP:
                    setThreadLimitForWorkGroup(stringBuilder, mde, nameOfItemToSet, valueToSet);
                    break;
                default:
                    commandResult.setResult("The thread component to set was not valid.  Specified item to set: '"
                            + threadComponentTypeName + "'");
                    return;
            }
        } catch (Exception e) {
            String reason;
            // IllegalArgumentException messages, including any thrown by the engine setters, are
            // shown on their own; every other exception falls back to toString so that its class
            // name appears in the reason.
            if (e instanceof IllegalArgumentException) {
                reason = e.getMessage();
            } else {
                reason = e.toString();
            }
            stringBuilder
                    .append("  Failed to set max threads on ")
                    .append(optionalThreadComponentType.map(ThreadComponentType::getDisplayName).orElse("Unknown"))
                    .append(" to '").append(textOfValueToSet).append("' for '")
                    .append(nameOfItemToSet).append("'.\n  Reason: ").append(reason);
        }
        commandResult.setResult(stringBuilder.toString());
    }

    /**
     * The limit is read back after it is set, so the message shows the value the engine actually
     * holds; if no counts come back, the text is "[Not Available]".
     */
    private void setThreadLimitForWorkGroup(StringBuilder stringBuilder, MessageDistributionEngine mde, String workGroupName, int threadLimit) {
        mde.setWorkGroupThreadLimit(workGroupName, threadLimit);
        stringBuilder.append("  Thread limit for ").append(workGroupName).append(" work group now set to ")
                .append(mde.getWorkGroupThreadCounts(workGroupName)
                        .map((tc) -> getThreadLimitAsText(tc.getMax()))
                        .orElse("[Not Available]"));
    }

    /**
     * Works like setThreadLimitForWorkGroup, but the executor maximum is printed as a plain number
     * with no "Unlimited" mapping.
     */
    private void setWorkExecutorMaxThreads(StringBuilder stringBuilder, MessageDistributionEngine mde, String workExecutorName, int maxThreads) {
        mde.setWorkExecutorMaxThreads(workExecutorName, maxThreads);
        stringBuilder.append("  Max threads for ").append(workExecutorName).append(" executor now set to ")
                .append(mde.getWorkExecutorThreadCounts(workExecutorName).map((tc) -> String.valueOf(tc.getMax())).orElse("[Not Available]"));
    }

    /**
     * Matching ignores case, so "GROUP" and "Executor" are both accepted; any other word gives an
     * empty Optional, which callers turn into a usage error.
     */
    private Optional<ThreadComponentType> getThreadComponentTypeForArgument(String componentName) {
        if (componentName.equalsIgnoreCase("group")) {
            return Optional.of(ThreadComponentType.WORK_GROUP);
        }
        if (componentName.equalsIgnoreCase("executor")) {
            return Optional.of(ThreadComponentType.WORK_EXECUTOR);
        }
        return Optional.empty();
    }

    /**
     * Integer.MAX_VALUE is the value that stands for no limit, so 2147483647 is printed as
     * "Unlimited" and 8 is printed as "8".
     */
    private String getThreadLimitAsText(int threadLimit) {
        if (threadLimit == Integer.MAX_VALUE) {
            return "Unlimited";
        }

        return String.valueOf(threadLimit);
    }

    /**
     * The display names are used only in setMax's failure message, to name which kind of component
     * could not be changed.
     */
    private enum ThreadComponentType {
        WORK_EXECUTOR("work executor"),
        WORK_GROUP("work group");
        /** The name to use when displaying the thread component. */
        private String displayName;

        ThreadComponentType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

}
