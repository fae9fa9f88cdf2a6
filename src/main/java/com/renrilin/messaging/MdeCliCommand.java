/*
 * Administers the message distribution engines of the peer layer from a command line: execute
 * picks a sub-command, "show" or "set", by its first argument and hands it the whole argument
 * array, so each sub-command reads its options from index 1 onward. Both sub-commands get their
 * engines from getMDEs, which maps "peer" to the peer group's engine, and "super" to the super
 * peer group's engine when that group exists. "show" either has each engine's state report written
 * to the log or lists the thread counts of work groups or work executors. "set" changes one thread
 * limit on one engine and reads it back for the reply.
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
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MdeCliCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(MdeCliCommand.class);

    public static final String PEER = "peer";
    public static final String SUPER = "super";

    /**
     * The thread component a show or set targets; the display name only appears in the failure
     * message built by setMax.
     */
    private enum ThreadComponentType {
        WORK_EXECUTOR("work executor"),
        WORK_GROUP("work group");

        private String    displayName;

        private ThreadComponentType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    interface MdeCommand {
        public void run(String[] parameters, CommandResult commandResult);
    }

    /**
     * Keys are matched exactly, so "Show" or "SET" gives a usage error; each handler receives the
     * full args, with its own name still at index 0.
     */
    private final Map<String, MdeCommand> subCommands = new ImmutableMap.Builder<String, MdeCommand>()
            .put("show", this::show)
            .put("set", this::setMax)
            .build();

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if(args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        final MdeCommand command = subCommands.get(args[0]);

        if (command == null) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        command.run(args, result);
    }


    /**
     * Built fresh on every call; the map keeps insertion order, so "peer" is always listed before
     * "super". Keys are lowercase, which is why setMax lowercases the layer name before its
     * lookup.
     */
    private Map<String, MessageDistributionEngine> getMDEs() {
        final PeerLayer peerLayer = app.getPeerController().getPeerLayer();
        final PeerGroup peerGroup = peerLayer.getPeerGroup();
        final PeerGroup superPeerGroup = peerLayer.getSuperPeerGroup();

        ImmutableMap.Builder<String, MessageDistributionEngine> mdeBuilder =
                new ImmutableMap.Builder<String, MessageDistributionEngine>()
                        .put(PEER, peerGroup.getMessageDistributionEngine());
        // Without a super peer group only the "peer" entry exists, and a set aimed at "super" then
        // reports that no layer was found.
        if (superPeerGroup != null) {
            mdeBuilder.put(SUPER, superPeerGroup.getMessageDistributionEngine());
        }

        return mdeBuilder.build();
    }


    /**
     * Accepts "show state" or "show threads group|executor", with each word compared ignoring
     * case.
     */
    private void show(String[] parameters, CommandResult commandResult) {
        if (parameters.length < 2) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        // Stays empty for "state", and also for any value other than "threads", which the loop
        // below turns into a usage error.
        Optional<ThreadComponentType> optionalThreadComponentType = Optional.empty();
        final String whatToShow = parameters[1];
        if ("threads".equalsIgnoreCase(whatToShow)) {
            if (parameters.length < 3) {
                commandResult.setError(CPErrors.Command.USAGE);
                return;
            }
            optionalThreadComponentType = getThreadComponentTypeForArgument(parameters[2]);
        }

        final Map<String, MessageDistributionEngine> messageDistributionEngineMap = getMDEs();

        StringBuilder stringBuilder = new StringBuilder();
        // One block per engine, each under its own upper-cased layer heading, e.g. "**** PEER
        // ****" and then "**** SUPER ****".
        for (Map.Entry<String, MessageDistributionEngine> mde : messageDistributionEngineMap.entrySet()) {
            final String peerName = mde.getKey().toUpperCase();
            stringBuilder.append("\n**** ").append(peerName).append(" ****");

            if ("state".equalsIgnoreCase(whatToShow)) {
                // The report goes to the log, not to the reply, and each call may block up to two
                // seconds, so two engines can hold the command for about four.
                dumpState(peerName, mde.getValue());
                stringBuilder.append("\nCheck logs for output.");
            } else {
                // Reached for an unknown show word or an unknown thread component; returning here
                // sets the usage error and no result text.
                if (!optionalThreadComponentType.isPresent()) {
                    commandResult.setError(CPErrors.Command.USAGE);
                    return;
                }

                switch (optionalThreadComponentType.get()) {
                    case WORK_GROUP:
                        showThreadLimitForWorkGroups(stringBuilder, mde.getValue());
                        break;
                    case WORK_EXECUTOR:
                        showWorkExecutorMaxThreads(stringBuilder, mde.getValue());
                        break;
                    default:
                        commandResult.setError(CPErrors.Command.USAGE);
                }

            }
            stringBuilder.append('\n');
        }

        commandResult.setResult(stringBuilder.toString());
    }


    /**
     * Attempt to dump the state report of the MDE. Note that it waits for the report via a Future.
     */
    private void dumpState(String peerName, MessageDistributionEngine mde) {
        // The heading is built before the request so that both the report and any failure message
        // are logged under the engine's name.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n***** MDE STATE FOR ").append(peerName).append(" ****");
        try {
            final Future<String> report = mde.requestMdeStateReport();
            // Waits at most two seconds; a timeout, an interruption or a failure inside the report
            // lands in the catch and is logged as a warning with the exception text.
            stringBuilder.append(report.get(2, TimeUnit.SECONDS));
            log.infoWithNewlines(stringBuilder.toString());
        } catch (Exception e) {
            stringBuilder.append("\nGet Report Failed: " + e);
            log.warnWithNewlines(stringBuilder.toString());
        }
    }


    /**
     * Writes one line per work group name the engine lists; a name whose counts come back empty
     * gets a not-found line instead, so each listed name still appears.
     */
    private void showThreadLimitForWorkGroups(StringBuilder stringBuilder, MessageDistributionEngine mde) {
        final List<String> workGroupNames = mde.getWorkGroupNames();
        for (String workGroupName : workGroupNames) {
            final Optional<MessageDistributionEngine.WorkGroupThreadCounts> optionalWorkerCounts =
                    mde.getWorkGroupThreadCounts(workGroupName);
            if (optionalWorkerCounts.isPresent()) {
                final MessageDistributionEngine.WorkGroupThreadCounts workerCounts = optionalWorkerCounts.get();
                stringBuilder.append("\n  Work group thread limit for ")
                        .append(workGroupName)
                        .append(": ")
                        .append(getThreadLimitAsText(workerCounts.getMax()))
                        .append(", Current in use: ")
                        .append(workerCounts.getCurrent())
                        .append(", Work Executor: ")
                        .append(workerCounts.getWorkExecutorName());
            } else {
                stringBuilder.append("\n No work group found for '").append(workGroupName).append("'");
            }
        }
    }


    /**
     * Same layout as the work group listing, but the maximum pool size is printed as a raw number,
     * with no "Unlimited" wording.
     */
    private void showWorkExecutorMaxThreads(StringBuilder stringBuilder, MessageDistributionEngine mde) {
        final List<String> workExecutorNames = mde.getWorkExecutorNames();
        for (String workExecutorName : workExecutorNames) {
            final Optional<MessageDistributionEngine.ThreadCounts> optionalThreadCounts =
                    mde.getWorkExecutorThreadCounts(workExecutorName);
            if (optionalThreadCounts.isPresent()) {
                final MessageDistributionEngine.ThreadCounts threadCounts = optionalThreadCounts.get();
                stringBuilder.append("\n  Work executor max thread pool size for ")
                        .append(workExecutorName)
                        .append(": ")
                        .append(threadCounts.getMax())
                        .append(", Current in use: ")
                        .append(threadCounts.getCurrent());
            } else {
                stringBuilder.append("\n No work executor found for '").append(workExecutorName).append("'");
            }
        }
    }


    /**
     * Expects "set threads <layer> <group|executor> <name> <value>", e.g. "set threads super group
     * g1 8" sets the limit of work group g1 on the super layer's engine to 8.
     */
    private void setMax(String[] parameters, CommandResult commandResult) {
        if (parameters.length < 6) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        final String whatToSet = parameters[1];
        // A wrong item word is answered as a plain result rather than as a usage error.
        if (!whatToSet.equalsIgnoreCase("threads")) {
            commandResult.setResult("The item to set was not valid.  Specified item to set: '" + whatToSet + "'");
            return;
        }

        final String peerLayerName = parameters[2];
        final String threadComponentTypeName = parameters[3];
        final Optional<ThreadComponentType> optionalThreadComponentType =
                getThreadComponentTypeForArgument(threadComponentTypeName);
        if (!optionalThreadComponentType.isPresent()) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        final ThreadComponentType threadComponentType = optionalThreadComponentType.get();
        final String nameOfItemToSet = parameters[4];
        final String textOfValueToSet = parameters[5];

        // Layer names are matched ignoring case, so "SUPER" and "super" both find the super
        // engine.
        final MessageDistributionEngine mde = getMDEs().get(peerLayerName.toLowerCase());
        if (mde == null) {
            commandResult.setResult("No layer found for name '" + peerLayerName + "'");
            return;
        }

        final StringBuilder stringBuilder = new StringBuilder();
        // The heading is added before parsing so that a failure message below still appears under
        // the layer name.
        stringBuilder.append("\n**** ").append(peerLayerName.toUpperCase()).append(" ****\n");
        try {
            // A non-numeric value such as "abc" throws NumberFormatException, a kind of
            // IllegalArgumentException, so the catch shows only its message as the reason.
            Integer valueToSet = Integer.parseInt(textOfValueToSet);
            switch (threadComponentType) {
                case WORK_GROUP:
                    setThreadLimitForWorkGroup(stringBuilder, mde, nameOfItemToSet, valueToSet);
                    break;
                case WORK_EXECUTOR:
                    setWorkExecutorMaxThreads(stringBuilder, mde, nameOfItemToSet, valueToSet);
                    break;
                default:
                    commandResult.setResult(
                            "The thread component to set was not valid.  Specified item to set: '"
                                    + threadComponentTypeName + "'");
                    return;
            }
        } catch (Exception e) {
            final String reason;
            // IllegalArgumentException messages are shown alone; any other exception is shown with
            // its class name as well, through toString.
            if (e instanceof IllegalArgumentException) {
                reason = e.getMessage();
            } else {
                reason = e.toString();
            }
            stringBuilder.append("  Failed to set max threads on ")
                    .append(optionalThreadComponentType.map(ThreadComponentType::getDisplayName).orElse("Unknown"))
                    .append(" to '")
                    .append(textOfValueToSet)
                    .append("' for '")
                    .append(nameOfItemToSet)
                    .append("'.\n  Reason: ")
                    .append(reason);
        }

        commandResult.setResult(stringBuilder.toString());
    }


    /**
     * Reads the limit back after setting it, so the reply shows what the engine now holds; setting
     * 2147483647 (Integer.MAX_VALUE) reads back as "Unlimited".
     */
    private void setThreadLimitForWorkGroup(
            StringBuilder stringBuilder,
            MessageDistributionEngine mde,
            String workGroupName,
            int threadLimit) {
        mde.setWorkGroupThreadLimit(workGroupName, threadLimit);
        stringBuilder.append("  Thread limit for ")
                .append(workGroupName)
                .append(" work group now set to ")
                .append(mde.getWorkGroupThreadCounts(workGroupName)
                        .map(tc -> getThreadLimitAsText(tc.getMax()))
                        .orElse("[Not Available]"));
    }


    /**
     * Reads the value back after setting it; if the executor's counts cannot be found afterwards,
     * the reply says "[Not Available]".
     */
    private void setWorkExecutorMaxThreads(
            StringBuilder stringBuilder,
            MessageDistributionEngine mde,
            String workExecutorName,
            int maxThreads) {
        mde.setWorkExecutorMaxThreads(workExecutorName, maxThreads);
        stringBuilder.append("  Max threads for ")
                .append(workExecutorName)
                .append(" executor now set to ")
                .append(mde.getWorkExecutorThreadCounts(workExecutorName)
                        .map(tc -> String.valueOf(tc.getMax()))
                        .orElse("[Not Available]"));
    }


    /**
     * Maps "group" and "executor", ignoring case, to a component; anything else gives an empty
     * Optional, which both callers turn into a usage error.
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
     * Used for work group limits only; Integer.MAX_VALUE prints as "Unlimited", and any other
     * value, e.g. 16, prints as the number itself.
     */
    private String getThreadLimitAsText(int threadLimit) {
        if (threadLimit == Integer.MAX_VALUE) {
            return "Unlimited";
        } else {
            return String.valueOf(threadLimit);
        }
    }
}
