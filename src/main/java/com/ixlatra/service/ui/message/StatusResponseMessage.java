/*
 * Holds a status reply made of account, authority, licensing and environment values, which the UI
 * side reads through plain getters. Values arrive in one of two ways: through the full
 * constructor, or through fromObject, which copies them from another instance after the parent has
 * copied its own state. toString builds a log line that hides the password and shows optional
 * values only when they are present.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.Os;

public class StatusResponseMessage extends AbstractServiceResponseMessage implements IUIConnectCheckMessage,
                ISecureMessage {
        private static final long serialVersionUID = -2060338839892226038L;

        private User user;
        private AuthorityLocation authority;
        /**
         * A no-argument instance keeps CONSUMER as its organisation type. The full constructor
         * overwrites it with whatever is passed, including null.
         */
        private OrgType orgType = OrgType.CONSUMER;
        private boolean upgrading = false;
        private UpdateLicenseMessage licenseMessage;
        private String password;
        private String locale;
        private String websiteHost;
        private String defaultRestoreFolder;
        private Os os;
        private String macRootVolumeName;
        private Enum reauthorizeError;

        public StatusResponseMessage() {
        }

        /**
         * Parameter order differs from field order: password comes before licenseMessage, and
         * webHost fills websiteHost. Callers must follow this signature rather than the field
         * list.
         */
        public StatusResponseMessage(User user, AuthorityLocation authority, OrgType orgType, boolean upgrading,
                        String password, UpdateLicenseMessage licenseMessage, String locale, String webHost,
                        String defaultRestoreFolder, Os os, String macRootVolumeName, Enum reauthorizeError) {
                super();
                this.user = user;
                this.authority = authority;
                this.orgType = orgType;
                this.upgrading = upgrading;
                this.password = password;
                this.licenseMessage = licenseMessage;
                this.locale = locale;
                this.websiteHost = webHost;
                this.defaultRestoreFolder = defaultRestoreFolder;
                this.os = os;
                this.macRootVolumeName = macRootVolumeName;
                this.reauthorizeError = reauthorizeError;
        }

        public Os getOs() {
                return os;
        }

        public User getUser() {
                return user;
        }

        public AuthorityLocation getAuthority() {
                return authority;
        }

        public OrgType getOrgType() {
                return orgType;
        }

        public boolean isUpgrading() {
                return upgrading;
        }

        public UpdateLicenseMessage getLicenseMessage() {
                return licenseMessage;
        }

        public String getPassword() {
                return password;
        }

        public String getLocale() {
                return locale;
        }

        public String getWebsiteHost() {
                return websiteHost;
        }

        public String getDefaultRestoreFolder() {
                return defaultRestoreFolder;
        }

        public String getMacRootVolumeName() {
                return macRootVolumeName;
        }

        public Enum getReauthorizeError() {
                return reauthorizeError;
        }

        @Override
        public void fromObject(Object o) {
                // Parent state is copied first. Then each of the twelve fields is taken from o by
                // reference, so both instances share the same User, license message and other
                // objects. A non-StatusResponseMessage argument throws ClassCastException at the
                // cast.
                super.fromObject(o);

                StatusResponseMessage msg = (StatusResponseMessage) o;
                this.user = msg.user;
                this.authority = msg.authority;
                this.orgType = msg.orgType;
                this.upgrading = msg.upgrading;
                this.licenseMessage = msg.licenseMessage;
                this.password = msg.password;
                this.locale = msg.locale;
                this.websiteHost = msg.websiteHost;
                this.defaultRestoreFolder = msg.defaultRestoreFolder;
                this.os = msg.os;
                this.macRootVolumeName = msg.macRootVolumeName;
                this.reauthorizeError = msg.reauthorizeError;
        }

        @Override
        public long getRemoteId() {
                return serialVersionUID;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
                // Starts from the parent's text. User and authority are appended without labels,
                // each through its own toString.
                StringBuilder buffer = new StringBuilder(super.toString());
                buffer.append("[ ");
                buffer.append(user);
                buffer.append(", ").append(authority);
                buffer.append(", orgType=").append(orgType);
                buffer.append(", upgrading=").append(upgrading);
                // The password shows as eight asterisks when set and as "null" when absent, so the
                // log reveals only whether one exists.
                buffer.append(", password=").append(password == null ? null : "********");
                // Appends the license message's own toString, which masks its password the same
                // way.
                buffer.append(", ").append(getLicenseMessage());
                buffer.append(", locale=").append(locale);
                buffer.append(", websiteHost=").append(websiteHost);
                buffer.append(", defaultRestoreFolder=").append(defaultRestoreFolder);
                buffer.append(", os=").append(os);
                // The Mac volume name is labelled macRootDriveName in the output, and both
                // optional values are skipped when null.
                if (macRootVolumeName != null) {
                        buffer.append(", macRootDriveName=").append(macRootVolumeName);
                }
                if (reauthorizeError != null) {
                        buffer.append(", reauthorizeError=").append(reauthorizeError);
                }

                buffer.append(" ]");

                return buffer.toString();
        }

}
