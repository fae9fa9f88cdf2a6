/*
 * Looks up localized strings, preferring variants for the organization type set through setOrgType
 * and falling back to the plain key.
 */
package com.ixlatra.service;

import com.ixlatra.common.OrgType;

public class Text extends com.renrilin.i18n.Text {

    private OrgType orgType;

    public Text() {
        super("custom/txt", "txt");
    }

    @Override
    public String getString(String key, Object... objects) {
        // For BUSINESS and key "k", the lookup tries "k." plus the business code, then
        // "k.proclient", then "k". ENTERPRISE works the same way with its own code. Other
        // non-consumer types start at "k.proclient", while a null or CONSUMER type goes straight
        // to "k". A result that both starts and ends with "!" counts as not found.
        if (orgType != null && orgType != OrgType.CONSUMER) {
            if (orgType == OrgType.BUSINESS) {
                String str = super.getString(key + "." + CPText.OrgTypeCode.BUSINESS, objects);
                if (!str.startsWith("!") || !str.endsWith("!")) {
                    return str;
                }
            } else if (orgType == OrgType.ENTERPRISE) {
                String str = super.getString(key + "." + CPText.OrgTypeCode.ENTERPRISE, objects);
                if (!str.startsWith("!") || !str.endsWith("!")) {
                    return str;
                }
            }
            String str = super.getString(key + "." + "proclient", objects);
            if (!str.startsWith("!") || !str.endsWith("!")) {
                return str;
            }
        }
        return super.getString(key, objects);
    }

    public void setOrgType(OrgType orgType) {
        this.orgType = orgType;
    }
}
