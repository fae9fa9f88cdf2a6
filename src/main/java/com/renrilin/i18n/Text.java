/*
 * Resolves message keys to text by checking optional override Properties first and then
 * ResourceBundles in constructor order. It fills MessageFormat arguments, picks plural forms with
 * ChoiceFormat, and formats elapsed times with labels built at construction. One shared instance
 * is set through setInstance or created lazily by getInstance. The constructor looks up the
 * duration labels right after loading bundles, so override and useNames set later do not change
 * those labels.
 */
package com.renrilin.i18n;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class Text {
	
	private static final Logger log = LoggerFactory.getLogger(Text.class);
	/**
	 * Shared instance; it is read and written only inside the synchronized static methods.
	 */
	private static Text self;
    
    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    /**
     * Wraps keys that have no text as "!key!", and as a leading character marks a literal that
     * getString returns without lookup.
     */
    public static final String QUOTE = "!";
    
    private List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    /**
     * When true, getString returns the key itself whenever a format was found.
     */
    private boolean useNames = false;
    private Properties override = null;

    /** Reusable properties (time strings). */
    public final Properties durationLabels = new Properties();

    /** The "txt" bundle: the instance getInstance() makes when none was set. */
    public Text() {
        this("txt");
    }

    /**
     * Uses the default locale and the system class loader.
     */
    public Text(String... bundleNames) {
        this(Locale.getDefault(), ClassLoader.getSystemClassLoader(), bundleNames);
    }
    
    /** Bundles will be looked for in provided order. */
    public Text(Locale locale, ClassLoader loader, String... bundleNames) {
        for (String name : bundleNames) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(name, locale, loader);
                bundles.add(bundle);
            } catch (MissingResourceException e) {
                // A missing bundle is skipped; the warning is logged only in the dev environment.
                if (SystemProperties.isDevEnv()) log.warn(e.getMessage() + ". " + loader);
            }
        }
        
        if (bundles.isEmpty()) {
            log.warn("No NLS resource bundle found. " + loader);
        }
        
        // Each label goes through getString, so a key missing from all loaded bundles gives
        // "!time.minute!", and with no bundles at all the label is the key itself.
        durationLabels.put("<1min", getString("time.lessThanMinute"));
        durationLabels.put("min", getString("time.minute"));
        durationLabels.put("hr", getString("time.hour"));
        durationLabels.put("day", getString("time.day"));
        durationLabels.put("mon", getString("time.month"));
        durationLabels.put("yr", getString("time.year"));

        durationLabels.put("mins", getString("time.minutes"));
        durationLabels.put("hrs", getString("time.hours"));
        durationLabels.put("days", getString("time.days"));
        durationLabels.put("mons", getString("time.months"));
        durationLabels.put("yrs", getString("time.years"));
    }

    public static synchronized void setInstance(Text text) {
    	self = text;
    }
    	
    // Clears the JDK ResourceBundle cache through reflection on a private field.
    public static void clearResourceBundleCache() {
        try {
            Class cls = ResourceBundle.class;
            Field cacheList = cls.getDeclaredField("cacheList");
            cacheList.setAccessible(true);
            Method method = Map.class.getDeclaredMethod("clear");
            method.invoke(cacheList.get(ResourceBundle.class));
        } catch (Exception e) {
            log.warn("Unable to clear ResourceBundle cache.", e);
        }
    }
    
    /**
     * The first call with nothing set creates the instance through LangUtils.getImpl and keeps it,
     * so later calls return the same object.
     */
    public static synchronized Text getInstance() {
    	if (self == null) {
    		self = (Text)LangUtils.getImpl(Text.class, Text.class.getName());
    	}
    	
        return self;
    }

    public void setOverride(Properties override) {
        this.override = override;
    }

    public void setUseNames(boolean useNames) {
        this.useNames = useNames;
    }

    public String getString(String key, Object... objects) {
        // A key starting with QUOTE is returned without its first character; for example, "!Save"
        // gives "Save".
        if(!LangUtils.hasValue(key)) return QUOTE + key + QUOTE;
        if(key.startsWith(QUOTE)) return key.substring(1);
        
        String format = null;
        
        // allow message to be overridden
        if(override != null && !override.isEmpty()) {
            format = override.getProperty(key);
        }

        // The first bundle with a value wins, so earlier bundle names shadow later ones.
        if (!LangUtils.hasValue(format) && !bundles.isEmpty()) {
            for (ResourceBundle bundle : bundles) {
                try {
                    format = bundle.getString(key);
                    if (LangUtils.hasValue(format)) break;
                } catch (MissingResourceException e) {
                    // try the next bundle
                }
            }

            if (!LangUtils.hasValue(format)) {
                format = QUOTE + key + QUOTE;
             }
        } else if (!LangUtils.hasValue(format)) { 
            // no bundles loaded: fall back to the key itself
            format = key;
        }

        // Without arguments the format is returned without going through MessageFormat, so braces
        // and quotes stay as written.
        if (objects.length < 1) {
            if (useNames && LangUtils.hasValue(format)) {
                return key;
            } else {
                return format;
            }
        }

        // Every single quote is made literal; for example, "don''t" becomes "don't" and then
        // "don''t", which MessageFormat prints as "don't", so quotes cannot be used to escape
        // braces.
        if (format.indexOf('\'') >= 0) {
            format = format.replaceAll("''", "'");   // reset any original double single quotes
            format = format.replaceAll("'", "''");   // double up all single quotes
        }

        String message = MessageFormat.format(format, objects);
        // With useNames the message is still formatted, but the key is returned.
        if (useNames && LangUtils.hasValue(format)) {
            return key;
        } else {
            return message;
        }
    }
    
    /**
     * Limits 0, 1 and 2 mean 0 gives ".none", 1 gives ".one" and 2 or more gives ".many"; a
     * negative count falls below the first limit and ChoiceFormat uses ".none". All three keys are
     * resolved on every call.
     */
    public String getPlural(String key, long files) {
        double[] limits = {0, 1, 2};
        String[] fileStrings = {
            getString(key + ".none"),
            getString(key + ".one"),
            getString(key + ".many")
        };
        
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        
        return messageFormat.format(new Object[] { new Long(files) });
    }
    
    /**
     * Convert elapsed time into a string.
     */
    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }
    
    /**
     * Uses the labels filled in the constructor.
     */
    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, durationLabels);
    }

    /** Exports entire resource bundle as a Map<resourceBundleKey, string> */
    public Map<String,String> export(){
        Map<String,String> export = new TreeMap<String,String>();
        for(ResourceBundle bundle : bundles){
            Enumeration<String> keys = bundle.getKeys();
            while(keys.hasMoreElements()){
                String key = keys.nextElement();
                if(!export.containsKey(key)){
                    String value = getString(key);
                    export.put(key, value);
                }
            }
        }
        return export;
    }
}
