/*
 * Names the keys under which the program's settings are looked up in the JVM system properties,
 * plus a few long defaults each paired with the key declared just before it. SystemProperties
 * reads these keys through its getRequired and getOptional methods, which delegate to a
 * PropertiesUtil built from System.getProperties(); for example, getMaxQueryInClauseSize looks up
 * QUERY_MAX_IN_CLAUSE_SIZE and getUserName looks up USER_NAME. Every interface field is implicitly
 * public, static and final, and each one here has a constant initializer, so the compiler copies
 * its value into every class that uses it. A changed key or default therefore takes effect only in
 * classes recompiled after the change.
 */
package com.renrilin.utils;

public interface SystemProperty {
	public static final String BIND_ADDRESS = "c42.bind.address";

	// Email properties
	public static final String EMAIL_HOST_NAME = "c42.system.email.host";
	public static final String EMAIL_USER_NAME = "c42.system.email.username";
	public static final String EMAIL_PASSWORD = "c42.system.email.password";
	public static final String EMAIL_SSL = "c42.system.email.ssl";
	public static final String EMAIL_DISCONNECT_DELAY = "c42.system.email.disconnectDelay";
	/**
	 * A default does nothing by itself; it applies only where a caller passes it as the fallback,
	 * for example as the second argument of SystemProperties.getOptionalLong(name, defaultValue),
	 * which returns it when the key is unset.
	 */
	public static final long EMAIL_DISCONNECT_DELAY_DEFAULT = 120000;

	/** The time to try sending a failed email to a user. */
	public static final String EMAIL_DLQ_DELAY = "c42.system.email.dlq.delay";
	/**
	 * Like every default here, this is a long, so it fits the long getters without a cast.
	 */
	public static final long EMAIL_DLQ_DELAY_DEFAULT = 60000L;
	/** The time to try sending a failed email to an operator. */
	public static final String EMAIL_DLQ_RETRY = "c42.system.email.dlq.retry";
	public static final long EMAIL_DLQ_RETRY_DEFAULT = 900000L;
	/** The time until we stop trying to send an email. */
	public static final String EMAIL_DLQ_EXPIRE = "c42.system.email.dlq.expire";
	public static final long EMAIL_DLQ_EXPIRE_DEFAULT = 259200000L;

	public static final String ERROR_EMAIL_SENDER = "c42.system.error.email.sender";
	public static final String ERROR_EMAIL_RECIPIENT = "c42.system.error.email.recipient";
	public static final String ERROR_EMAIL_ENABLED = "c42.system.error.email.enabled";
	public static final String ERROR_EMAIL_DELAY = "c42.system.error.email.delay";

	/** If exists, global switch for disabling all emails being sent. */
	public static final String EMAIL_DISABLED = "c42.system.email.disabled";
	/** If exists, global switch for disabling all emails being sent to users. */
	public static final String EMAIL_TO_USERS_DISABLED = "c42.system.email.disableSendingToUsers";

	// Misc properties
	public static final String BUILD_ENV = "c42.system.build.env";
	/**
	 * SystemProperties.init(PropertiesUtil) compares the value of BUILD_ENV with
	 * SystemPropertyValues, ignoring case, and compares this key's value only with
	 * BUILD_ENV_JUNIT. If a key is unset, all the flags it drives are false. The flags change only
	 * when init runs, so setting either key later through SystemProperties.setProperty leaves them
	 * unchanged until init() is called again.
	 */
	public static final String TEST_ENV = "c42.system.test.env";
	public static final String HOST = "c42.system.host";
	public static final String FARM_JNDI_HOSTS = "c42.system.farm.jndi.hosts";
	public static final String DEFAULT_ENCRYPTION_KEY = "c42.encryption.key";
	public static final String SERVER_PORT_PREFIX = "c42.port.prefix";
	public static final String SSL_ENABLED = "c42.system.ssl.enabled";
	public static final String SSL_HOST = "c42.system.ssl.host";
	public static final String NOW = "c42.system.now";
	public static final String TIME_OFFSET_IN_MS = "c42.system.time.offset";
	public static final String BATCH_JOB_STATUS_ROOT_DIR = "c42.batchjob.status.dir";
	/**
	 * This key has no c42 prefix because it is the standard JVM property holding the user account
	 * name, which SystemProperties.getUserName returns.
	 */
	public static final String USER_NAME = "user.name";
	public static final String UPGRADE_DIR = "c42.upgrade.path";
	public static final String UPGRADE_KEEP = "c42.upgrade.numOldUpgradesToKeep";
	public static final String COMMON_DATA_FOLDER = "c42.app.commonDataFolder";
	/**
	 * The key has no prefix and is all upper case, and lookups are by exact key, so a caller must
	 * use this exact spelling.
	 */
	public static final String COMPUTER_NAME = "COMPUTERNAME";
	public static final String C42_LIBRARY_PATH = "c42.library.path";
	public static final String SEED_SECURE_RANDOM = "c42.seed.random";

	public static final String REST_SOURCE = "c42.rest.groovy.source";
	public static final String REST_AUTH = "c42.rest.authenticator";
	public static final String REST_MAPPING = "c42.rest.mapping";
	public static final String REST_URL_MAPPER = "c42.rest.urlmapper";
	public static final String NOTIFY_MAPPING = "c42.merchantnotification.mapping";

	public static final String MLK_KEYSTORE_PATH = "c42.masterlicense.keystore.path";
	public static final String MLK_KEYSTORE_PASS = "c42.masterlicense.keystore.pass";
	public static final String MLK_KEYSTORE_ALIAS = "c42.masterlicense.keystore.alias";

	public static final String SCHEDULING_INTERVAL = "c42.scheduler.interval";
	public static final String SCHEDULING_STAGGERED_START = "c42.scheduler.staggerstart";

	public static final String SCHEDULING_STARTUP_DELAY = "c42.scheduler.startup.delay";
	public static final String ACTIVEMQ_DATA_STORE = "c42.activemq.data.store.name";

	public static final String HTTP_PORT = "c42.http.port";
	public static final String HTTP_MAX_THREADS = "c42.http.max.threads";
	public static final String HTTP_MIN_THREADS = "c42.http.min.threads";
	public static final String HTTP_CONNECTION_TIMEOUT = "c42.http.connection.timeout";

	public static final String HTTP_SSL_PORT = "c42.https.port";
	/**
	 * This key and the DAILY and HOURLY keys below use a b42 prefix rather than c42, so a search
	 * by prefix has to cover both.
	 */
	public static final String HTTP_EXTERNAL_SSL_PORT = "b42.app.https.port";
	public static final String HTTP_SSL_BIND_ADDRESS = "c42.https.bind.address";
	public static final String HTTP_SSL_EXCLUDE_CIPHERS = "c42.https.exclude.ciphers";

	public static final String DAILY_ENABLED = "b42.app.daily.services.enabled";
	public static final String DAILY_DEFAULT_RUNTIME = "b42.app.daily.services.defaultRuntime";
	public static final String DAILY_USAGEUPDATER_ENABLED = "b42.app.daily.services.usageUpdater.enabled";
	public static final String DAILY_CONNECTIONALERTER_ENABLED = "b42.app.daily.services.connectionAlerter.enabled";
	public static final String DAILY_DISKVACUUMER_ENABLED = "b42.app.daily.services.vacuumer.enabled";
	public static final String DAILY_DATABASEDUMP_ENABLED = "b42.app.daily.services.db.dump.enabled";
	public static final String DAILY_STORAGE_NODE_ENABLED = "b42.app.daily.services.storageNodeSyncService.enabled";
	public static final String DAILY_PROVIDER_SYNC_ENABLED = "b42.app.daily.services.providerSyncService.enabled";
	public static final String DAILY_ARCHIVERECORD_ENABLED = "b42.app.daily.services.archive-records.enabled";
	public static final String DAILY_BACKUPREPORTER_ENABLED = "b42.app.daily.services.backupReporter.enabled";
	public static final String DAILY_DAILYDEACTIVATOR_ENABLED = "b42.app.daily.services.deactivater.enabled";
	public static final String DAILY_UNUSEDSUBSCRIPTION_ENABLED = "b42.app.daily.services.unusedSubscriptionsAlerter.enabled";
	public static final String HOURLY_ENABLED = "b42.app.hourly.services.enabled";
	public static final String HOURLY_DISKSPACE_ENABLED = "b42.app.hourly.services.diskSpaceAlerter.enabled";
	public static final String HOURLY_LICENSE_ENABLED = "b42.app.hourly.services.licenseAlerter.enabled";

	public static final String APP_LOG_ENABLED = "c42.applog.enabled";
	public static final String APP_LOG_FREQ = "c42.applog.freq";

	/**
	 * NEVER QUERY WITHOUT A LIMIT. The system level query limit to prevent
	 * users querying the system and overwhelming the app servers.
	 */
	public static final String QUERY_LIMIT = "c42.query.limit";
	/**
	 * SystemProperties.getMaxQueryInClauseSize trims and parses this value as an int, falling back
	 * to 250 when it is unset; " 500 " gives 500, and a non-numeric value throws a
	 * RuntimeException.
	 */
	public static final String QUERY_MAX_IN_CLAUSE_SIZE = "c42.query.maxInClauseSize";
	public static final String REALTIME_ALL_ENABLED = "c42.realtime.all.enabled";
	public static final String DB_IMPORT_IGNORE_VERSION = "c42.dbImport.ignoreVersion";

	public static final String SYSTEMALERT_EMAIL_ENABLED = "c42.systemAlert.email.enabled";

	// Auth
	public static final String AUTH_SCHEME = "c42.auth.scheme";
	public static final String RADIUS_RETRY = "c42.auth.radius.retry";
	public static final String RADIUS_TIMEOUT = "c42.auth.radius.timeout";
	public static final String LOGIN_ATTEMPT_MONITOR_ENABLED = "c42.loginAttemptMonitor.enabled";
	public static final String LOGIN_ATTEMPT_MONITOR_LOCKOUT_TIME = "c42.loginAttemptMonitor.lockoutTimeInMinutes";
	public static final String LOGIN_ATTEMPT_MONITOR_MAX_RETRIES = "c42.loginAttemptMonitor.maxRetries";
}
