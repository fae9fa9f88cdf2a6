/*
 * Serializable holder of application timing and authorization state: resume times, license expiry,
 * the reauthorization interval and last error, and the last awake time with its sleep minutes.
 * Values are plain fields set and read through accessors. clear resets only the resume times,
 * license expiry and interval, and log prints the times that are set in readable form. firstRun is
 * transient, so it is false after deserialization.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.Serializable;

/**
 * AppState contains properties defining the persistent state of the application.
 */
public class AppState implements Serializable
{
    /**
     * Fixed so that saved instances stay readable across compatible changes to the fields.
     */
    private static final long serialVersionUID = -8035450553653691084L;

    private static final Logger log = LoggerFactory.getLogger(AppState.class.getName());

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; clear restores this value.
     */
    public static final long DEFAULT_REAUTH_INTERVAL = 86400000L; // one day

    /**
     * Times are milliseconds, with 0 meaning unset; log skips any time that is not positive.
     */
    private long resumeSystemTime = 0;

    private long resumeBackupTime = 0;

    private long licenseExpireTime = 0;

    private long reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;

    /**
     * Set only together with lastAwakeTime, through markAwakeTime.
     */
    private int sleepMinutes = 0;

    private long lastAwakeTime = 0;

    private long lastAuthorizedTime = 0;

    /**
     * Null until set; clear leaves it unchanged, and log does not print it.
     */
    private Enum reauthorizeError;

    private transient boolean firstRun = false;

    /**
     * Still part of the serialized form because it is not transient.
     */
    @Deprecated
    private long lastWarningAlertTime = 0;
    
    @Deprecated
    private long lastSevereAlertTime = 0;
    
    public AppState()
    {
    }

    /**
     * Leaves the awake time, sleep minutes, last authorized time, reauthorize error, firstRun and
     * the deprecated times unchanged.
     */
    public void clear()
    {
        resumeSystemTime = 0;
        resumeBackupTime = 0;
        licenseExpireTime = 0;;
        reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    }

    public long getLicenseExpireTime()
    {
        return licenseExpireTime;
    }

    public void setLicenseExpireTime(long licenseExpireTime)
    {
        this.licenseExpireTime = licenseExpireTime;
    }

    public long getReauthorizeInterval()
    {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval)
    {
        this.reauthorizeInterval = reauthInterval;
    }

    public long getResumeSystemTime()
    {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime)
    {
        this.resumeSystemTime = resumeSystemTime;
    }

    public long getResumeBackupTime()
    {
        return resumeBackupTime;
    }

    public void setResumeBackupTime(long resumeBackupTime)
    {
        this.resumeBackupTime = resumeBackupTime;
    }

    public long getAwakeTime()
    {
        return lastAwakeTime;
    }

    public int getSleepMinutes()
    {
        return sleepMinutes;
    }

    /**
     * Records both values at once, so getAwakeTime and getSleepMinutes always describe the same
     * awake event.
     */
    public void markAwakeTime(long time, int minutes)
    {
        this.lastAwakeTime = time;
        this.sleepMinutes = minutes;
    }

    /**
     * The interval, sleep minutes and firstRun are always printed. Any Throwable is caught so that
     * logging state never fails the caller.
     */
    public void log()
    {
        try {
            log.info("AppState.reauthorizeInterval=" + reauthorizeInterval);
            if (licenseExpireTime > 0) {
                log.info("AppState.licenseExpireTime=" + Time.getTimeString(licenseExpireTime));
            }
            if (resumeSystemTime > 0) {
                log.info("AppState.resumeSystemTime=" + Time.getTimeString(resumeSystemTime));
            }
            if (resumeBackupTime > 0) {
                log.info("AppState.resumeBackupTime=" + Time.getTimeString(resumeBackupTime));
            }
            if (lastAwakeTime > 0) {
                log.info("AppState.lastAwakeTime=" + Time.getTimeString(lastAwakeTime));
            }
            if (lastAuthorizedTime > 0) {
            	log.info("AppState.lastAuthorizedTime=" + Time.getTimeString(lastAuthorizedTime));
            }
            log.info("AppState.sleepMinutes=" + sleepMinutes);
            log.info("AppState.firstRun=" + firstRun);
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

	public void setLastAuthorizedTime(long lastAuthTime) {
		this.lastAuthorizedTime = lastAuthTime;
	}

	public long getLastAuthorizedTime() {
		return lastAuthorizedTime;
	}

	@Deprecated
	public void setLastWarningAlertTime(long lastWarningAlertTime) {
		this.lastWarningAlertTime = lastWarningAlertTime;
	}

	@Deprecated
	public long getLastWarningAlertTime() {
		return lastWarningAlertTime;
	}

	@Deprecated
	public void setLastSevereAlertTime(long lastSevereAlertTime) {
		this.lastSevereAlertTime = lastSevereAlertTime;
	}

	@Deprecated
	public long getLastSevereAlertTime() {
		return lastSevereAlertTime;
	}

	public void setReauthorizeError(Enum reauthorizeError)
	{
		this.reauthorizeError = reauthorizeError;
	}

	public Enum getReauthorizeError()
	{
		return reauthorizeError;
	}

	/**
	 * Only in-memory state; it must be set again on each run because it is not serialized.
	 */
	public void setFirstRun(boolean firstRun)
	{
        this.firstRun = firstRun;
    }

    public boolean isFirstRun()
    {
        return firstRun;
    }
}
