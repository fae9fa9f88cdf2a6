/*
 * Builds a plain-text report on the running JVM for one command call. execute reads an optional
 * parameter filter from the arguments, then joins three sections in a fixed order: system
 * metadata, memory usage and JVM identity. It stores the joined text in the CommandResult. Every
 * section reads live values from three platform MXBeans held in static fields and shared by all
 * instances. The JVM section lists startup arguments only when a filter was given.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.google.common.base.Joiner;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Command that returns information related to the JVM itself, including memory
 * usage and general system information.
 */
public class SystemInfoCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(SystemInfoCommand.class);

    /**
     * Fetched once per class load and reused by every call; each getter on them returns current
     * values at the time the report is built.
     */
    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Allow using "-p <jvm-parameter>" to search for a particular jvm option
        String jvmSearchParameter = null;
        // Only the exact two-argument form is recognised, and matches() needs the whole first
        // token to be -p or --jvm-parameter. Any other shape leaves the filter null, so no
        // parameter line is printed.
        if (args.length == 2 && args[0].matches("(-p|--jvm-parameter)")) {
            jvmSearchParameter = args[1];
        }

        String metaInfo = buildSystemMetaInfo();
        String memoryInfo = buildMemoryUsage();
        String jvmInfo = buildJVMInfo(jvmSearchParameter);

        result.setResult(metaInfo + memoryInfo + jvmInfo);
    }

    /**
     * Collect general info about the system and basic health of the JVM.
     */
    public String buildSystemMetaInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append("General System Information:\n");
        sb.append("---------------------------\n");
        sb.append("Platform: ").append(osBean.getName()).append("\n");
        sb.append("Arch: ").append(osBean.getArch()).append("\n");
        sb.append("# CPUs: ").append(osBean.getAvailableProcessors()).append("\n");
        // getSystemLoadAverage returns a negative value where the platform cannot supply a load
        // average, and it is printed as is.
        sb.append("Load: ").append(osBean.getSystemLoadAverage()).append("\n");
        sb.append("Working Directory: ").append(System.getProperty("user.dir")).append("\n");

        sb.append("\n");

        return sb.toString();
    }

    /*
     * Collect a summary of this process's heap, non-heap and native memory usage.
     */
    public String buildMemoryUsage() {
        StringBuilder sb = new StringBuilder();

        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage otherUsage = memoryBean.getNonHeapMemoryUsage();

        long init = heapUsage.getInit();
        long max = heapUsage.getMax();
        long used = heapUsage.getUsed();
        long commit = heapUsage.getCommitted();
        // Computed in float before formatting with two decimals; for example, 256 MiB used of a
        // 1024 MiB max gives 256/1024*100 = 25.00.
        float percentageMaxHeap = (float) used / (float) max * 100.0f;

        sb.append("Heap Memory:\n");
        sb.append("------------\n");
        sb.append(String.format("init/max: %s/%s\n", Formatter.getFileSizeString(init), Formatter.getFileSizeString(max)));
        sb.append(String.format("used: %s (%.2f %% of max)\n", Formatter.getFileSizeString(used), percentageMaxHeap));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(commit)));

        init = otherUsage.getInit();
        max = otherUsage.getMax();
        used = otherUsage.getUsed();
        commit = otherUsage.getCommitted();
        float percentageMaxOther = (float) used / (float) max * 100.0f;
        // The non-heap max is often -1 (undefined), which would give a negative percentage. So
        // when max is negative, both the max and the percentage text are replaced by fixed
        // wording.
        String maxOther = max < 0 ? "undefined" : Formatter.getFileSizeString(max);
        String percentOther = max < 0 ? "max undefined" : String.format("%.2f %% of max", percentageMaxOther);

        sb.append("\nNon-Heap Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("init/max: %s/%s\n", Formatter.getFileSizeString(init), maxOther));
        sb.append(String.format("used: %s (%s)\n", Formatter.getFileSizeString(used), percentOther));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(commit)));

        // Any exception from the reflective lookup or call returns early with an error line. The
        // Native Memory section is therefore written only after a successful lookup.
        long maxDirectMemory = -1;
        try {
            Class<?> sunVM = Class.forName("sun.misc.VM");
            Method directMemMethod = sunVM.getMethod("maxDirectMemory");
            // maxDirectMemory is static, so the receiver is null; the returned Long is unboxed
            // into the local.
            maxDirectMemory = (Long) directMemMethod.invoke(null, (Object[]) null);
        } catch (Exception e) {
            // The reflective lookup may fail on some JVMs; report it and skip the native section.
            log.warn("Failed to find maxDirectMemory");
            sb.append("\n!! Error finding native memory info !!\n");
            return sb.toString();
        }

        sb.append("\nNative Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("max: %s\n", Formatter.getFileSizeString(maxDirectMemory)));

        sb.append("\n");

        return sb.toString();
    }

    /*
     * Collect some basic information about the running JVM.
     */
    private String buildJVMInfo(String jvmSearchParam) {
        StringBuilder sb = new StringBuilder();

        sb.append("JVM Information:\n");
        sb.append("----------------\n");
        sb.append(String.format("JVM: %s %s %s\n", runtimeBean.getVmName(), runtimeBean.getVmVendor(), runtimeBean.getVmVersion()));

        // The parameter line is written only when execute recognised a -p/--jvm-parameter
        // argument.
        if (jvmSearchParam != null) {
            sb.append("JVM parameters: ");

            // Blank parameter that contains nothing will be the same as "*"
            List<String> params = runtimeBean.getInputArguments().stream()
                    .filter(param -> StringUtils.containsIgnoreCase(param, jvmSearchParam))
                    .collect(Collectors.toList());
            if (params.isEmpty()) {
                sb.append("No Match");
            } else {
                // Matching is case-insensitive on the raw argument strings. For example, the
                // filter "xm" against -Xms512m and -Xmx2g yields "-Xms512m, -Xmx2g".
                sb.append(Joiner.on(", ").join(params));
            }
        }

        return sb.toString();
    }

}
