/*
 * Writes diagnostic snapshots to the log: the first argument picks one section, and with no
 * argument or "all" every section that checks the all flag runs in turn. Output goes to the class
 * logger, the thread and memory helpers, or the peer and backup objects that app returns, and
 * nothing is put into the CommandResult. The peer and backup sections rely on the inherited app
 * field and are skipped when it is null. The manifest and netstat sections run only when named,
 * and manifest also needs three further arguments.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.BackupEntity;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;

import org.apache.log4j.Level;

public class DumpCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class.getName());

    /**
     * Argument names, matched case-insensitively against args[0] in execute.
     */
    public interface DumpParams {
        String ALL = "all";
        String APP = "app";
        String ENV = "env";
        String BACKUP = "backup";
        String MANIFEST = "manifest";
        String MEMORY = "memory";
        String NETSTAT = "netstat";
        String IFCONFIG = "ifconfig";
        String PEER = "peer";
        String THREADS = "threads";
        String VSS = "vss";
        String DISK = "disk";
        String FILES = "files";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Defaults to all so a bare dump writes every section; only the manifest branch reads
        // arguments beyond args[0].
        String param = DumpParams.ALL;
        if (args.length > 0) {
            param = args[0];
        }
        // Computed once so each section test is one comparison; because of equalsIgnoreCase, "ALL"
        // or "All" also count.
        boolean all = DumpParams.ALL.equalsIgnoreCase(param);

        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            log.info("-------------- THREADS --------------");
            ThreadUtils.logThreadsAndStackTraces();
            log.info("-------------- END THREADS --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
            StringBuilder sb = new StringBuilder();
            // Builds one line per fixed volume with its root dir and its free and total space;
            // with no volumes the header is logged with an empty body.
            Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
            for (final Volume v : fixedRootFiles) {
                final DiskSpace ds = DiskSpace.getDiskSpace(v.getRootDir());
                sb.append("   " + v.getRootDir()).append(" ").append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free, ")
                        .append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total").append("\n");

            }
            log.info("== DISKS ==\n" + sb); //$NON-NLS-1$
        }
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            String ifconfig = Network.ifconfig();
            log.info("== IFCONFIG ==\n" + ifconfig); //$NON-NLS-1$
        }
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
        if (param.equalsIgnoreCase(DumpParams.PEER) || all) {
            // app is inherited from ACommonCommand; when it is null this section logs nothing at
            // all, not even its header.
            if (app != null) {
                log.info("-------------- PEER --------------"); //$NON-NLS-1$
                app.getPeer().log();
                log.info("-------------- END PEER --------------"); //$NON-NLS-1$
            }
        }
        if (param.equalsIgnoreCase(DumpParams.BACKUP) || all) {
            if (app != null) {
                log.info("-------------- BACKUP --------------"); //$NON-NLS-1$
                app.getBackup().log();
                log.info("-------------- END BACKUP --------------"); //$NON-NLS-1$
            }
        }
        // Not part of all: it needs the exact name and at least four args, e.g. "manifest true 12
        // 34" gives target=true, sourceGuid=12, targetGuid=34. With fewer arguments the section
        // does nothing, and a non-numeric guid throws NumberFormatException out of execute.
        if (param.equalsIgnoreCase(DumpParams.MANIFEST) && args.length >= 4) {
            boolean target = Boolean.parseBoolean(args[1]);
            long sourceGuid = Long.parseLong(args[2]);
            long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            boolean decryptFiles = false;
            // Optional fifth and sixth arguments; missing ones stay false, and
            // Boolean.parseBoolean turns any text other than "true", in any case, into false.
            if (args.length > 4) {
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            if (args.length > 5) {
                decryptFiles = Boolean.parseBoolean(args[5]);
            }

            // A null result is only logged with the three parsed values, so the caller still sees
            // no error.
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
            } else {
                log.info("BackupEntity NOT FOUND running dump." + DumpParams.MANIFEST + "Details service command! target=" + target
                        + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }
        // Reached only when named; the process id is fetched on every platform but shown in the
        // header only on Windows.
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            String netstat = Network.netstat();
            long pid = ProcessUtil.getProcessID();
            boolean win = SystemProperties.isOs(Os.Windows);
            log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat); //$NON-NLS-1$
        }
    }
}
