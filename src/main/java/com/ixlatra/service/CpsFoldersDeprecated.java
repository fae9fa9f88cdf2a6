/*
 * Works out where the config xml, model, login key and copier files sat under the old folder
 * layout, and moves each one to the path CpsFolders gives for it. moveConfigFiles builds an
 * instance from the old xml file and the service config. It then hands each old and new path pair
 * to moveConfigFile, which renames the file and logs the outcome. All four old paths share one
 * folder, the one getConfPath derives from the stored xml file.
 */
package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;

import java.io.File;

/** 
 * Old locations of the config files, used to move those files to the locations
 * given by {@link CpsFolders}.
 */
public class CpsFoldersDeprecated {
    /** The config id, used as the base name of the config files. */
    private final String name;

    /**
     * After construction this holds the given file's folder joined with the name of the config's
     * own xml file, so it is never null afterwards.
     */
    private File configXmlFile;

    /**
     * Constructor.
     * @param configXmlFile the old config xml file, its parent is the config folder
     * @param conf the service config
     */
    private CpsFoldersDeprecated(File configXmlFile, ServiceConfig conf) {
        this.name = conf.getConfigId();

        final String filename = conf.getConfigXmlFile().getName();

        this.configXmlFile = configXmlFile;
        // getConfPath reads the field just assigned, so the order matters; a null argument gives
        // the folder "conf/" and so the file "conf/" plus the configured xml file name.
        final String confPath = getConfPath();

        final File myConfigFile = new File(confPath + filename);

        this.configXmlFile = myConfigFile;
    }

    /**
     * Returns the stored file's parent, or "conf" when the field is null, always ending in "/" so
     * a file name can be appended directly; a file "/opt/svc/conf/x.xml" yields "/opt/svc/conf/".
     */
    public String getConfPath() {
        String path = null;
        if ( configXmlFile != null ) {
            path = configXmlFile.getParent();
        } else {
            path = "conf";
        }
        if ( !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public String getConfFile() {
        return configXmlFile.getPath();
    }

    public String getModelFile() {
        return getConfPath() + this.name + ".model";
    }

    public String getLoginKeyFile() {
        return getConfPath() + this.name + ".login";
    }

    public String getFileCopierFile() {
        return getConfPath() + this.name + ".copier";
    }

    public static void moveConfigFiles(File configXmlFile, ServiceConfig conf) {
        final CpsFoldersDeprecated oldFolders = new CpsFoldersDeprecated(configXmlFile, conf);
        final File confFile = new File(oldFolders.getConfFile());

        // The old xml file marks the old layout: if it is absent, none of the four files is moved,
        // even ones that exist.
        if (!confFile.exists()) {
            SystemOut.info(CpsFoldersDeprecated.class, "moveConfigFiles",
                    "CpsFoldersMigrate is not necessary. " + confFile.getAbsolutePath() + " file does not exists.");
            return;
        }

        moveConfigFile(oldFolders.getConfFile(), CpsFolders.getConfFile());
        moveConfigFile(oldFolders.getLoginKeyFile(), CpsFolders.getLoginKeyFile());
        moveConfigFile(oldFolders.getModelFile(), CpsFolders.getModelFile());
        moveConfigFile(oldFolders.getFileCopierFile(), CpsFolders.getFileCopierFile());
    }

    private static void moveConfigFile(String oldFileStr, String newFileStr) {
        final File oldFile = new File(oldFileStr).getAbsoluteFile();
        final File newFile = new File(newFileStr).getAbsoluteFile();

        // Comparing absolute forms also catches a relative and an absolute path that name the same
        // file, so a file already in place is left untouched.
        if (oldFile.equals(newFile)) {
            return;
        }

        // Anything thrown is caught and logged, so one failed move never stops the remaining moves
        // in moveConfigFiles.
        try {
            FileUtility.ensurePath(newFile);
            // renameTo reports failure by returning false rather than throwing, for example when
            // the old file does not exist, so a missing login key, model or copier file ends up as
            // a warning.
            final boolean success = oldFile.renameTo(newFile);
            if (success) {
                SystemOut.info(CpsFoldersDeprecated.class, "moveConfigFile",
                        "CpsFoldersMigrate: MOVED " + oldFile + " TO " + newFile);
            } else {
                SystemOut.warning(CpsFoldersDeprecated.class, "moveConfigFile",
                        "CpsFoldersMigrate: Unable to move " + oldFile + " TO " + newFile);
            }
        } catch (Throwable e) {
            SystemOut.warning(CpsFoldersDeprecated.class, "moveConfigFile",
                    "CpsFoldersMigrate: Unable to move " + oldFile + " TO " + newFile, e);
        }
    }

}
