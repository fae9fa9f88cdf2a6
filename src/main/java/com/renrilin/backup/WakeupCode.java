/*
 * Each constant names one event that can wake the backup selector, from restore and validation
 * work to config and model changes; the constants hold no data.
 */
package com.renrilin.backup;

/**
 * Why the backup selector was woken up.
 */
public enum WakeupCode {
	QueueRestore, ValidationNeededMaintenance, SetUp, SetLicense, StartBackupManager, StopBackupManager, EnableBackup,
	DisableBackup, Disconnect, ValidationDone, BackupReady, BackupNotReady, UsingForBackup, NotUsingForBackup, BackupStopped,
	RestoreStopped, ArchiveMaintenance, CacheMaintenance, OutOfSpace, ValidateTargets, FileCheckDone, BackupRunWindowChanged,
	ScanStarted, ScanStopped, PauseBackup, ServiceCommand, ModelChanged
}
