package com.renrilin.licensedfeature;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Maps each licensed feature to the name the license server uses for it and to a display name.
 * Declaration order matters only to fromLicenseServerName, which scans in this order and returns
 * the first match.
 */
public enum LicensedFeature {

    /* ===== These entitlements are checked for either customer or license server features ===== */

    /**
     * Local backup feature a.k.a. backupdefinition.advanced
     */
    BACKUP("Backup", "Backup"),

    /**
     * Unlimited users in an org a.k.a. device.max.overquota reserved for on prem strategies.
     */
    UNRESTRICTED_SEATS("UnrestrictedSeats", "Unrestricted Seats"),

    MAX_DEVICE_COUNT_PER_USER("MaxDeviceCountPerUser", "Maximum Device Count Per User"),

    /**
     * Ability to have backupdefinition.adv subscription.
     */
    CLOUD_STORAGE("CloudStorage", "Cloud Storage"),

    /**
     * Ability to have backup device destinations
     */
    CLOUD_DESTINATION("CloudDestination", "Cloud Destination"),

    /**
     * Determines the minimum allowed time between backups a.k.a. archive.min.interval
     */
    BACKUP_FREQUENCY("BackupFrequency", "Minimum Backup Frequency Allowed In Minutes"),

    /**
     * Determines the maximum time file versions will be kept
     */
    FILE_VERSION_RETENTION("FileVersionRetention", "File Version Retention"),

    /**
     * Determines the maximum time deleted files will be kept
     */
    DELETED_FILE_RETENTION("DeletedFileRetention", "Deleted File Retention"),

    /**
     * Ability to encrypt vault with an advanced archive key a.k.a orgs whitelist.advanced
     */
    ADVANCED_ARCHIVE_KEY("AdvancedArchiveKey", "Advanced Archive Key"),

    /**
     * Ability to see and acknowledge alerts and events.
     */
    ADVANCED_INTELLIGENCE_FEED("AdvancedIntelligenceFeed", "Advanced Intelligence Feed"),

    /**
     * Ability to deploy agent a.k.a. device.remote.activation and settings.org.download
     */
    AGENT_DEPLOYMENT("AgentDeployment", "Agent Deployment"),

    /**
     * Ability to modify API entitlements for a client.
     */
    API_CLIENTS("ApiClients", "API Clients"),

    /**
     * Ability to access audit logs through tableau a.k.a. logging.audit.advanced
     */
    AUDIT_LOG("AuditLog", "Audit Log"),

    /**
     * Ability to sync users through API.
     */
    AUTOMATED_USER_PROVISIONING("AutomatedUserProvisioning", "Automated User Provisioning"),

    /**
     * Ability to configure legal holds and restore strategies on on-prem. a.k.a. legalhold
     */
    COMPLIANCE_CONTROLS("ComplianceControls", "Compliance Controls"),

    /**
     * Ability to set delayed upgrades to label of your choice defined in the on-prem server.
     */
    DELAYED_AGENT_UPGRADES("DelayedAgentUpgrades", "Delayed Agent Upgrades"),

    /**
     * Ability to access tableau dashboards enhanced view
     */
    ENHANCED_DASHBOARDS("EnhancedDashboards", "View enhanced tableau dashboards"),

    /**
     * Ability to configure LDAP and scripted syncs.
     * Being phased out to just be for syncing
     */
    @Deprecated(forRemoval = false)
    LDAP_SCRIPTING("LDAPScriptingSyncing", "Directory Synchronization features"),

    /**
     * Allows admin to have legal hold toggle.
     */
    LEGAL_HOLD("LegalHold", "Legal Hold"),

    /**
     * Ability to create organizations.
     */
    ORG_CREATE("OrgCreate", "Create Additional Organizations"),

    /**
     * Ability to programmatically retrieve device & organization details, backup schedules, and backup summary data.
     * Pairs with developer portal a.k.a. integration.apiv2 and integrations.adv.
     */
    REST_API("RESTAPI", "REST API"),

    /**
     * Ability to use reports.
     */
    REPORTING("Reporting", "Additional Reporting"),

    /**
     * allows an on prem to use their own vault environment
     */
    SELF_HOSTED_VAULT("SelfHostedVault", "Self Hosted Vault"),

    /**
     * With integrations for Okta, OneLogin, and PingFederate. (Google, Slack, and
     * Azure AD sso are ungated). Lives under Integrations a.k.a.
     * singlesignon.generic.
     */
    SSO("SSO", "Single sign-on"),

    /**
     * Ability to enable full shell and service principal impersonation (backdoors).
     */
    SUPPORT_ACCESS_CONTROL("SupportAccessControl", "Support Access Control"),

    /**
     * Ability for users to co-brand and customize their orgs.
     */
    UI_CUSTOMIZATIONS("UICustomizations", "Co-branding and Customization"),

    /**
     * Ability to create accounts.
     */
    USER_CREATE("UserCreate", "Create Additional Users"),

    /**
     * Ability to back up and restore USMT content.
     */
    USMT_INTEGRATION("MicrosoftUSMTIntegration", "Microsoft USMT Integration"),

    /**
     * Allocated maximum size of web restore in mb
     */
    WEB_RESTORE("WebRestore", "Allocation is maximum size of web restore in MB"),

    /* ===== These entitlements are not checked and/or no longer used in the license server but it may still be referenced in the client's java code ===== */

    @Deprecated
    ALL_FILE_METADATA_COLLECTION("AllFileMetadataCollection", "All File Metadata Collection"),

    /**
     * Removing any of these constants makes fromLicenseServerName return null for its license
     * server name. Code that still refers to the constant would also stop compiling.
     */
    @Deprecated
    FORENSIC_SEARCH("ForensicSearch", "Forensic Search"),

    @Deprecated
    CONNECTOR_ADVANCED_EXFILTRATION_DETECTION("ConnectorAdvancedExfiltrationDetection", "Connector Advanced Exfiltration Detection"),

    @Deprecated
    CONNECTOR_ENDPOINT("ConnectorEndpoint", "Connector Endpoint"),

    @Deprecated
    SECURITY_APP_LENSES("SecurityAppLenses", "Security App Lenses"),

    @Deprecated
    PERPETUAL_SUPPORT("PerpetualSupport", "Perpetual Support"),

    /* ===== Integrations ===== */

    /**
     * Ability to configure our Splunk Add-On and have our logs on Splunk.
     */
    SPLUNK_INTEGRATION("SplunkIntegration", "Splunk Integration"),

    /* ===== Initial Default Configuration ===== */

    ESSENTIAL_CONFIG("EssentialConfig", "Essential Initial Default Configuration"),

    PROFESSIONAL_CONFIG("ProfessionalConfig", "Professional Initial Default Configuration"),

    ENTERPRISE_CONFIG("EnterpriseConfig", "Enterprise Initial Default Configuration"),

    /* ==== Will contact the admin whenever support touches their org ==== */

    SUPPORT_USER_NOTIFICATION("SupportUserNotification",  "Support User Notification");

    private static final Logger log = LoggerFactory.getLogger(LicensedFeature.class);

    private final String licenseServerFeatureName;

    private final String displayName;

    /**
     * Both strings are stored as given and never change afterwards.
     */
    private LicensedFeature(String licenseServerFeatureName, String displayName) {
        this.licenseServerFeatureName = licenseServerFeatureName;
        this.displayName = displayName;
    }

    /**
     * The name of the feature this server uses to perform the licensing feature lookup
     */
    public String getLicenseServerFeatureName() {
        // This is the only value fromLicenseServerName compares against. Renaming it breaks the
        // lookup for the old name.
        return this.licenseServerFeatureName;
    }

    /**
     * Used only for display. Lookups never read it.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * The match is exact and case-sensitive, so "backup" does not find BACKUP. A null or unknown
     * name logs a warning and returns null, so callers must check for null. If two constants
     * shared a name, the one declared first would always win.
     */
    public static LicensedFeature fromLicenseServerName(final String licenseServerFeatureName) {
        for (LicensedFeature licensedFeature : LicensedFeature.values()) {
            if (licensedFeature.getLicenseServerFeatureName().equals(licenseServerFeatureName)) {
                return licensedFeature;
            }
        }
        // A warning is logged on every failed lookup, so repeated bad names repeat the warning.
        log.warn("No feature exists with given name; " + licenseServerFeatureName);
        return null;
    }
}
