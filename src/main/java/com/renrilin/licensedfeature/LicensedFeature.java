package com.renrilin.licensedfeature;

/**
 * LicensedFeature constants.  LicensedFeature are binary flags for the features that may or may not be enabled for this 
 * server by the license server.
 */
public enum LicensedFeature {
    
    //plan based
    
    /**
     * LicensedFeature for being able to backup.
     */
    BACKUP(        
        "Backup", 
        "Backup"
    ),
    
    /**
     * LicensedFeature for Advanced Retention (now generically called as File Version Retention).
     */
    FILE_VERSION_RETENTION(
        "FileVersionRetention",
        "File Version Retention"
    ),
    
    /**
     * LicensedFeature for Cloud Storage.
     */
    CLOUD_STORAGE(
        "CloudStorage",
        "Cloud Storage"
    ),
    
    /**
     * LicensedFeature for LDAP scripting and syncing.
     */
    LDAP_SCRIPTING(
        "LDAPScriptingSyncing",
        "Directory Synchronization Features"
    ),
    
    /**
     * LicensedFeature for the REST API
     */
    REST_API(
        "RESTAPI",
        "REST API"
    ),
    
    /**
     * LicensedFeature for Microsoft USMT Integration.
     */
    USMT_INTEGRATION(
        "MicrosoftUSMTIntegration",
        "Microsoft USMT Integration"
    ),
    
    /**
     * LicensedFeature for Splunk Integration.
     */
    SPLUNK_INTEGRATION(
        "SplunkIntegration",
        "Splunk Integration"
    ),
    
    /**
     * LicensedFeature for UI Customizations.
     */
    UI_CUSTOMIZATIONS(
        "UICustomizations",
        "Co-branding and Customization"
    ),
    
    /**
     * LicensedFeature for file compliance.
     */
    COMPLIANCE_CONTROLS(
        "ComplianceControls",
        "Compliance Controls"
    ),
    
    /**
     * LicensedFeature for Legal Hold.
     */
    LEGAL_HOLD(
        "LegalHold",
        "Legal Hold"
    ),
    
    /**
     * LicensedFeature for Full Text File Search.
     */
    FULL_TEXT_FILE_SEARCH(
        "FullTextFileSearch",
        "Full-text File Search"
    ),
    
    /**
     * LicensedFeature for CEC/ServiceAgent - Endpoint Monitoring.
     */
    ADVANCED_ENDPOINT_MONITORING(
        "AdvancedEndpointMonitoring",
        "Advanced Endpoint Monitoring"
    ),
    
    /**
     * LicensedFeature for CEC/ServiceAgent - Enterprise Cluster Support.
     */
    ENTERPRISE_CLUSTER_SUPPORT(
        "EnterpriseClusterSupport",
        "Enterprise Cluster Support"
    ),
    
    /**
     * LicensedFeature for CEC L360 Agent to CEC Cold Storage.
     */
    CLOUD_DESTINATION(
        "CloudDestination",
        "Cloud Destination"
    ),
    
    /**
     * LicensedFeature for Access Lock.
     */
    ACCESS_LOCK(
        "AccessLock",
        "Access Lock"
    ),
    
    /**
     * LicensedFeature for Forensic Search.
     */
    FORENSIC_SEARCH(
        "ForensicSearch",
        "Forensic Search"
    ),
    
    SECURITY_APP_LENSES(
        "SecurityAppLenses",
        "Security App Lenses"
    ),
    
    CASES_APP(
        "CasesApp",
        "Cases App"
    ),
    
    // toggle-based
    
    /**
     * LicensedFeature for L360 Agent.
     */
    CONNECTOR_ENDPOINT(
        "ConnectorEndpoint",
        "Connector Endpoint"
    ),
    
    /**
     * LicensedFeature for Advanced Exfiltration Detection.
     */
    CONNECTOR_ADVANCED_EXFILTRATION_DETECTION(
        "ConnectorAdvancedExfiltrationDetection",
        "Connector Advanced Exfiltration Detection"
    ),
    
    /**
     * LicensedFeature for the OneDrive connector.
     */
    CONNECTOR_ONEDRIVE(
        "ConnectorOneDrive",
        "Connector OneDrive"
    ),
    
    /**
     * LicensedFeature for the Google Drive connector.
     */
    CONNECTOR_GOOGLE_DRIVE(
        "ConnectorGoogleDrive",
        "Connector Google Drive"
    ),
    
    /**
     * LicensedFeature for the Box connector.
     */
    CONNECTOR_BOX(
        "ConnectorBox",
        "Connector Box"
    ),
    
    /**
     * LicensedFeature for the Slack connector.
     */
    CONNECTOR_SLACK(
        "ConnectorSlack",
        "Connector Slack"
    ),
    
    DEVICE_FILE_METADATA_COLLECTION(
        "DeviceFileMetadataCollection",
        "Device File Metadata Collection"
    ),

    ALL_FILE_METADATA_COLLECTION(
        "AllFileMetadataCollection",
        "All File Metadata Collection"
    ),

    AAT_ADMIN_CONSOLE(
        "ArtemisAdminConsole",
        "Artemis Admin Console"
    ),
    
    ENDPOINT_HEALTH_DASHBOARD(
        "EndpointHealthDashboard",
        "Endpoint Health Dashboard"
    ),
    
    DEVICE_EXFILTRATED_FILE_COLLECTION(
        "DeviceExfiltrationFileCollection",
        "Device Exfiltration File Collection"
    ),

    EMAIL_CONNECTOR_OFFICE365(
        "EmailConnectorOffice365",
        "Email Connector Office 365"
    ),

    EMAIL_CONNECTOR_PROOFPOINT(
        "EmailConnectorProofpoint",
        "Email Connector Proofpoint"
    ),

    EMAIL_CONNECTOR_GMAIL(
        "EmailConnectorGmail",
        "Email Connector Gmail"
    ),

    SECURITY_ALERTING(
        "SecurityAlerting",
        "Security Alerting"
    ),

    // special

    /**
     * LicensedFeature for Perpetual Support
     */
    PERPETUAL_SUPPORT(
        "PerpetualSupport",
        "Perpetual Support"
    ),
    
    /**
     * LicensedFeature for displaying Incydr UI
     */
    INCYDR_LOGO(
        "IncydrLogo",
        "Incydr Logo"
    ),
    
    /**
     * LicensedFeature for displaying the LorbeTec logo
     */
    LORBETEC_LOGO(
        "LorbeTecLogo",
        "LorbeTec Logo"
    )
    
    ;

    /**
     * This is the key the license server sends, matched by fromLicenseServerName. It does not
     * always follow the constant name (e.g. AAT_ADMIN_CONSOLE is "ArtemisAdminConsole"), so server
     * names must go through that method, not valueOf. The protobuf path in
     * LicensedFeatureAllowanceAdapter uses name() instead. Renaming a constant breaks that path,
     * and changing this string breaks license-server lookup. Each value must stay unique, because
     * lookup returns the first match in declaration order.
     */
    private final String licenseServerFeatureName;
    private final String displayName;

    private LicensedFeature(final String licenseServerFeatureName, final String displayName) {
        this.licenseServerFeatureName = licenseServerFeatureName;
        this.displayName = displayName;
    }

    /**
     * returns the LicensedFeature string used by the License Server
     * @return the string
     */
    public String getLicenseServerFeatureName() {
        return licenseServerFeatureName;
    }

    /**
     * returns a common human-readable display name of the LicensedFeature
     * @return the string
     */
    public String getDisplayName() {
        // Only for people to read; no lookup uses it.
        return displayName;
    }

    /**
     * Convert from the string typically returned by the License server to the 
     * corresponding LicensedFeature enum.
     * @param licenseServerFeatureName the string
     * @return the corresponding LicensedFeature
     * @throws IllegalArgumentException if the string doesn't match any LicensedFeature
     */
    public static LicensedFeature fromLicenseServerName(final String licenseServerFeatureName) {
        // Linear scan with an exact, case-sensitive match. A null argument matches nothing and
        // ends in the exception below.
        for(final LicensedFeature licensedFeature: values()) {
            if(licensedFeature.getLicenseServerFeatureName().equals(licenseServerFeatureName)) {
                return licensedFeature;
            }
        }
        // Unknown names throw here. LicensedFeatureAllowanceAdapter.fromProto instead returns
        // empty for names it cannot resolve.
        throw new IllegalArgumentException("No feature exists with given name; "+licenseServerFeatureName);
    }

}
