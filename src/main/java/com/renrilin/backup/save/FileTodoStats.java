package com.renrilin.backup.save;

import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DecimalFormat;

/**
 * Backup set statistics including the file todos currently being analyzed and sent.
 */
public final class FileTodoStats extends BackupSetStats
{
    private static final long serialVersionUID = -4439048242926051764L;
    
    private boolean selectedForBackup;
    /**
     * Absolute deadline on the Time.getNowInMillis clock; zero (set by clearResumeTime) is always
     * in the past, so it means not paused.
     */
    private long resumeTime;

    private FileTodo analyzingFileTodo;
    private FileTodo sendingFileTodo;
    
    public FileTodoStats(long sourceGuid, long targetGuid, Long backupSetId)
    {
        super(sourceGuid, targetGuid, backupSetId);
    }
    
    public boolean isSelectedForBackup()
    {
        return this.selectedForBackup;
    }
    
    public void setSelectedForBackup(boolean selectedForBackup)
    {
        this.selectedForBackup = selectedForBackup;
    }
    
    public void setResumeTime(long resumeTime)
    {
        this.resumeTime = resumeTime;
    }
    
    public void clearResumeTime()
    {
        setResumeTime(0L);
    }
    
    // paused while some resume time remains
    public boolean isPaused()
    {
        return getRemainingResumeInMillis() > 0L;
    }
    
    public long getRemainingResumeInMillis()
    {
        // Clamped at zero, so a deadline already passed reads as 0 rather than a negative value
        // and isPaused turns false.
        long remaining = resumeTime - Time.getNowInMillis();
        return (remaining > 0) ? remaining : 0L;
    }

    public FileTodo getAnalyzingFileTodo()
    {
        return analyzingFileTodo;
    }
    
    public void setAnalyzingFileTodo(FileTodo analyzingFileTodo)
    {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    public FileTodo getSendingFileTodo()
    {
        return sendingFileTodo;
    }
    
    public void setSendingFileTodo(FileTodo currentFileTodo)
    {
        this.sendingFileTodo = currentFileTodo;
    }

    @Override
    public void resetFileTodoStats()
    {
        super.resetFileTodoStats();
        clearTodos();
    }
    
    public void clearTodos()
    {
        analyzingFileTodo = null;
        sendingFileTodo = null;
    }

    public void updateScheduleFileStats(ScheduledFileQueue.ScheduledFileStats scheduledFileStats)
    {
        setNumScheduledFiles(scheduledFileStats.getNumFiles());
        setNumScheduledBytes(scheduledFileStats.getNumBytes());
        setNextScheduledTime(scheduledFileStats.getNextScheduledTime());        
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo()
    {
        long todoCompletedBytes = 0L;
        FileTodo todo = getSendingFileTodo();
        if (todo != null && !todo.isDoneSending())
        {
            todoCompletedBytes = todo.getNumSourceBytesCompleted();
        }
        else
        {
            todo = getAnalyzingFileTodo();
            if (todo != null && !todo.isDoneAnalyzing())
            {
                todoCompletedBytes = todo.getNumSourceBytesAnalyzed();
            }
        }
        
        return getNumRemainingSourceBytes() - todoCompletedBytes;
    }
    
    public double getEstimatedTimeRemaining(boolean includeTodo, double sessionCompletedRateInBytesPerSec)
    {
        long numSourceBytes =
            includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        return MathUtils.getDuration(numSourceBytes, sessionCompletedRateInBytesPerSec);
    }

    public double getCompletionRatio()
    {
        return getCompletionRatio(true);
    }
    
    public String getPercentCompleteText(boolean includeTodo)
    {
        return new DecimalFormat("0.00%").format(getCompletionRatio(includeTodo));
    }
    
    public double getCompletionRatio(boolean includeTodo)
    {
        final long top;
        final long rem = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        final long bottom = getNumBytesScanned();
        // Example: 1000 bytes scanned and 250 remaining gives top 750, passed to
        // MathUtils.getRatio(750, 1000).
        top = bottom - rem;    
        return top > bottom ? 1.0 : MathUtils.getRatio(top, bottom);
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", selectedForBackup=").append(selectedForBackup);
        b.append(", resumeTime=").append(tod(resumeTime));
        b.append("]");
        return (b.toString());
    }
}
