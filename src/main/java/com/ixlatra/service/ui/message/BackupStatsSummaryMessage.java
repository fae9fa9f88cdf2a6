/*
 * Turns a BackupStatsSummary into sixteen tokens and rebuilds a fresh summary from those tokens on
 * receipt. The constructor that takes a summary lays the values out in a fixed order and keeps
 * that summary. fromBytes reads the tokens back in the same order, so the two lists must always
 * change together. A message built from a raw string or by the default constructor holds no
 * summary until fromBytes runs.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class BackupStatsSummaryMessage extends TokenMessage implements ITrayMessage, IServiceMessage {

    private static final long serialVersionUID = 2981667630809415775L;

    private BackupStatsSummary stats;

    public BackupStatsSummaryMessage() {

    }

    public BackupStatsSummaryMessage(final String value) {
        super(value);
    }

    public BackupStatsSummaryMessage(final BackupStatsSummary bs) {
        // This order is the token format that fromBytes relies on. The status goes out as its enum
        // ordinal, so reordering the BackupStatus constants changes what a received index means.
        super(new Object[] {
                                  new Integer(bs.getActivities()),
                                  new Integer(bs.getSendingNumRemainingFilesToBackup()),
                                  new Integer(bs.getNumFilesBackedUp()),
                                  new Long(bs.getResumeSystemTime()),
                                  new Integer(bs.getBackupStatus().ordinal()),
                                  new Long(bs.getReceivingComputer()),
                                  new Long(bs.getSendingComputer()),
                                  new Long(bs.getRestoringFromComputer()),
                                  new Long(bs.getSendingSendRateInBytesPerSec()),
                                  new Long(bs.getSendingNumRemainingBytesToSend()),
                                  new Long(bs.getSendingTotalNumBytes()),
                                  new Integer(bs.getSendingTotalNumFiles()),
                                  new Long(bs.getLastBackupTime()),
                                  new Long(bs.getNextScheduledTime()),
                                  new Boolean(bs.isSystemBusy()),
                                  new Boolean(bs.isBatteryBlocked())
        });
        this.stats = bs;
    }

    public BackupStatsSummary getStats() {
        return this.stats;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            // Without tokens the summary field is left as it was, so getStats can still return
            // null.
            return;
        }

        this.stats = new BackupStatsSummary();
        this.stats.addActivities(getInt(tokens));
        this.stats.setSendingNumRemainingFilesToBackup(getInt(tokens));
        this.stats.setNumFilesBackedUp(getInt(tokens));
        this.stats.setResumeSystemTime(getLong(tokens));
        final int statusIndex = getInt(tokens);
        // The ordinal is mapped back through values(), so a sent ordinal of 2 becomes values()[2].
        // An index at or past the number of constants throws ArrayIndexOutOfBoundsException.
        this.stats.setBackupStatus(CPRule.BackupStatus.values()[statusIndex]);
        this.stats.setReceivingComputer(getLong(tokens));
        this.stats.setSendingComputer(getLong(tokens));
        this.stats.setRestoringFromComputer(getLong(tokens));
        this.stats.setSendingSendRateInBytesPerSec(getLong(tokens));
        this.stats.setSendingNumRemainingBytesToSend(getLong(tokens));
        this.stats.setSendingTotalNumBytes(getLong(tokens));
        this.stats.setSendingTotalNumFiles(getInt(tokens));
        this.stats.setLastBackupTime(getLong(tokens));
        this.stats.setNextScheduledTime(getLong(tokens));
        this.stats.setSystemBusy(getBoolean(tokens));
        this.stats.setBatteryBlocked(getBoolean(tokens));
    }

    @Override
    public long getRemoteId() {
        return 2981667630809415775L;
    }
}
