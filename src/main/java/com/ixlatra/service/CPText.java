/*
 * Static facade over a single lazily created localized Text instance. Every string, plural and
 * elapsed-time lookup goes through getTextInstance, which builds the instance on first use.
 * setOrgType configures that shared instance, and clearInstance drops it so the next lookup builds
 * a new one. The supported locale list is parsed once and then cached.
 */
package com.ixlatra.service;

import com.ixlatra.common.OrgType;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is the factory for the SERVICE Text object.
 * 
 */
public class CPText {

    private static com.renrilin.i18n.Text text             = null;
    private static Locale supportedLocales[] = null;

    private CPText() {
        // don't instantiate this
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized com.renrilin.i18n.Text getTextInstance() {
        if (text == null) {
            text = new Text();
        }
        return text;
    }

    public static void setOrgType(OrgType orgType) {
        ((Text) getTextInstance()).setOrgType(orgType);
    }

    /**
     * Only the text instance is reset; the cached supportedLocales array stays as it was.
     */
    public static void clearInstance() {
        text = null;
    }

    
    public static String getString(String key, final Object... objects) {
    	return getTextInstance().getString(key, objects);
    }
    
    public static String getPlural(String name, final long files) {
        return getTextInstance().getPlural(name, files);
    }

    /**
     * Convenience method to avoid having to get the text singleton every time.
     */
    public static String getElapsedTimeString(final long ms) {
        return getTextInstance().getElapsedTimeString(ms);
    }
    
    public static String getElapsedTimeString(final long ms, boolean round) {
        return getTextInstance().getElapsedTimeString(ms, round);
    }

	public static String getAppName() {
		return getString("application.name");
	}
	
	/**
	 * Built on first call from the ".locales" string, with each listed name turned into a Locale
	 * in list order; later calls return the same array.
	 */
	public static Locale[] getSupportedLocales() {
		if (supportedLocales == null) {
			List<Locale> locales = new ArrayList<Locale>();
			String localesCommaList = getString(".locales");
			List<String> localesList = LangUtils.toList(localesCommaList);
			for (String localeName : localesList) {
				Locale l = LocaleUtil.getLocale(localeName);
				locales.add(l);
			}
			supportedLocales = locales.toArray(new Locale[0]);
		}
		return supportedLocales;
	}

    /**
     * Lowercase codes for each org type: consumer is the empty string and BUSINESS becomes
     * "business"; PRO_CLIENT is a fixed literal.
     */
    public interface OrgTypeCode {
        public String CONSUMER   = "";
        public String BUSINESS = OrgType.BUSINESS.name().toLowerCase();
        public String ENTERPRISE = OrgType.ENTERPRISE.name().toLowerCase();
        public String PRO_CLIENT = "proclient";
        }	
	
	public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    public static final String QUOTE = "!";
	
	

}
