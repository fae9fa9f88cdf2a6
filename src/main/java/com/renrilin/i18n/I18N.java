/*
 * Builds Resource maps from XML files under a source path and caches them per base name and
 * language. getResource checks the cache under a lock and otherwise calls construct. construct
 * parses the base file and then any language-specific file with XmlTool, feeding both into one
 * Resource through XmlMapUtil.buildMap. The cache map is shared by all callers of an instance and
 * is guarded by synchronizing on it.
 */
package com.renrilin.i18n;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlMapUtil;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.w3c.dom.Document;

public class I18N {
    public static final String RESOURCE = "resource";
    protected static final char DOT = '.';
    protected static final char SLASH = '/';
    protected static final String XML_EXT = ".xml";
    private static final Logger log = LoggerFactory.getLogger(I18N.class.getName());

    /**
     * When false, every getResource call re-reads the files; null results are never cached in
     * either mode.
     */
    protected boolean shouldCache = true;
    protected String sourcePath;
    /**
     * Keyed by "base_language", holding Resource values.
     */
    protected HashMap resources = new HashMap();

    public I18N(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public I18N(String sourcePath, boolean shouldCache) {
        this.sourcePath = sourcePath;
        this.shouldCache = shouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }


    public Resource getResource(String base, String language) {
        // For example, base "app.msgs" with language "es" gives "app.msgs_es", and an empty
        // language gives "app.msgs_".
        String key = base + "_" + language;
        log.trace("key=" + key);

        Resource resource = null;

        // The lock is held while construct reads files, which keeps check-then-put atomic but
        // makes other lookups wait during a load.
        synchronized (resources) {
            if(resources.containsKey(key)) {
                resource = (Resource)resources.get(key);
            } else {
                resource = construct(base, language);
                // A missing or failed resource is not cached, so the next call tries the files
                // again.
                if(resource != null) {
                    if(shouldCache) {
                        resources.put(key, resource);
                    }
                } else {
                    log.warn("Resource NOT FOUND! - base=" + base);
                }
            }
        }


        return resource;
    }

    private Resource construct(String base, String language) {
        if(sourcePath == null) {
            log.warn("*** I18N : sourcePath MISSING!");
            return null;
        }

        try{
            log.debug("base=" + base + ", language=" + language);

             // 1. load the base resource file, if it exists
            String filenamePrefix = sourcePath + SLASH + base.replace(DOT, SLASH);
            String filename = filenamePrefix + XML_EXT;
            log.debug("filename=" + filename);
            File file = new File(filename);
            // Without a base file the result is null, even if a language file exists.
            if (!file.exists()) {
                log.debug("Base resource file NOT FOUND - filename=" + filename);
                return null;
            }

            Resource resource = new Resource();
            Document document = XmlTool.parseDocument(file);
            XmlMapUtil.buildMap(resource, document.getDocumentElement());

            // 2. merge the language-specific file over the base, if present
            if (language != null && language.trim().length() > 0) {
                filename = filenamePrefix + "_" + language + XML_EXT;
                log.debug("filename=" + filename);                
                file = new File(filename);
                if (file.exists()) {
                    log.debug("found 'overriding' localization file - filename=" + filename);
                    document = XmlTool.parseDocument(file);
                    XmlMapUtil.buildMap(resource, document.getDocumentElement());
                }
            }

            return resource;
        }
        catch(Exception e){
            log.debug("exception: " + e);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Runs four lookups, and the last repeats the first key, so with shouldCache true it shows the
     * cached instance being returned.
     */
    public static void main(String[] args) {
        Layout42.configureConsoleOnly(Level.DEBUG);
        Logger log = LoggerFactory.getLogger(Resource.class.getName());

        if (args.length != 3) {
            log.debug("usage: java <class> <sourcePath> <shouldCache> <base resource name>");
            System.exit(1);
        }

        I18N i18n = new I18N(args[0], Boolean.valueOf(args[1]).booleanValue());
        String base = args[2];
        log.debug("base resource name=" + base);

        Resource res = i18n.getResource(base, "");
        log.debug("Base resource=" + res);

        res = i18n.getResource(base, "en");
        log.debug("'en' resource=" + res);

        res = i18n.getResource(base, "es");
        log.debug("'es' resource=" + res);

        log.debug("\n\n");

        res = i18n.getResource(base, "");
        log.debug("Cached Tester: Base resource=" + res);

    }



}
