/*
 * Copies translated property files from a Crowdin export zip into each configured project's output
 * directory. The program reads a config properties file given as the first argument, then asks on
 * standard input for the zip path. It unzips the zip into a fresh temporary directory and, for
 * each name in the "projects" list, walks the locale folders there. processProject picks the
 * folders to use and processLocale copies one folder's input file over the matching
 * txt_<locale>.properties. Both rely on the static defaults map, which main fills before any
 * processing starts.
 */
package com.renrilin.i18n;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class CrowdinLangDistribution {
    /**
     * Maps a locale folder name, after '-' becomes '_', to the suffix used in output file names;
     * for example "en" maps to "", which gives the output name "txt_.properties".
     */
    private static final Map<String, String> defaults = new HashMap<String, String>();

    /**
     * Config keys: "projects" is read once at top level, while "input" and "output" are read per
     * project as "<project>.input" and "<project>.output".
     */
    private interface Conf {
        String PROJECTS = "projects";
        String INPUT    = "input";
        String OUTPUT   = "output";
    }

    public static void main(String[] args) throws IOException {
        // crowdin locale folder names mapped to bundle locales
        defaults.put("en", "");
        defaults.put("es_MX", "es");
        defaults.put("pt_PT", "pt");
        defaults.put("sv_SE", "sv");
        defaults.put("zh_CN", "zh");

        // Checks that the config path was given and exists before anything is loaded or the user
        // is prompted.
        if(args.length < 1 || !LangUtils.hasValue(args[0]) || !(new File(args[0]).exists())){
            System.out.println("Usage: crowdin crowdin.properties");
            return;
        }
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(args[0], true);

        System.out.println("Enter path to crowdin zip file:");
        InputStreamReader converter = new InputStreamReader(System.in);
        BufferedReader in = new BufferedReader(converter);
        String zipFilename = in.readLine();
        File zipFile = new File(zipFilename);
        if(!zipFile.exists()){
            System.out.println("inputZipFile is missing, " + zipFile.getAbsolutePath());
            return;
        }

        File tempDir = createTempDir();
        try {
            FileUtility.unzip(zipFile, tempDir);

            // Every listed project is processed against the same unzipped tree, so one zip can
            // feed several projects.
            String value = props.getRequired(Conf.PROJECTS);
            List<String> projects = LangUtils.toList(value);
            for(String project : projects){
                processProject(project, tempDir, props);
            }
        } finally {
            // The temp directory is removed once processing ends, even on failure, and a failed delete
            // just prints a warning.
            boolean deleteAll = FileUtility.deleteAll(tempDir);
            if(!deleteAll){
                System.out.println("WARN: Unable to delete tempDir - " + tempDir);
            }
        }
    }

    private static void processProject(String project, final File tempDir, PropertiesUtil props) throws IOException {
        System.out.println("*** " + project + " ***");

        // Stays null when the output directory has no txt.properties; the ".locales" value in that
        // file limits which locale folders are processed.
        List<String> tempLocales = null;
        File destDir = new File(props.getRequired(project + "." + Conf.OUTPUT));
        File[] files = destDir.listFiles(new FilenameFilter() {
            public boolean accept(File file, String filename) {
                return "txt.properties".equals(filename);
            }
        });
        if(files.length > 0){
            PropertiesUtil txtProps = new PropertiesUtil(new Properties());
            txtProps.load(files[0]);
            String value = txtProps.getOptional(".locales");
            tempLocales = LangUtils.toList(value);
        }
        // A final copy is needed so the anonymous FileFilter below can capture the list.
        final List<String> locales = tempLocales;
        File[] localeDirs = tempDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if(file.isDirectory() == false){
                    return false;
                }
                String filename = file.getName().replace('-', '_');
                if(defaults.containsKey(filename)){
                    filename = defaults.get(filename);
                }

                // A null or empty list accepts every locale folder; for example, folder "pt-PT"
                // becomes "pt_PT", then "pt", and is kept only if the list contains "pt".
                return locales == null || locales.isEmpty() || locales.contains(filename);
            }
        });
        for(File dir : localeDirs){
            processLocale(dir, project, props);
        }
    }
    
    private static void processLocale(File dir, String project, PropertiesUtil props) throws IOException {
        // Uses the same normalisation as the filter in processProject, so the two must stay in
        // step or the selected folders and output names drift apart.
        String locale = dir.getName().replace('-', '_');

        if(defaults.containsKey(locale)){
            locale = defaults.get(locale);
        }

        // The input path is resolved inside the locale folder, and the output path inside the
        // project's shared output directory.
        File input = new File(dir, props.getRequired(project + "." + Conf.INPUT));
        File destDir = new File(props.getRequired(project + "." + Conf.OUTPUT));
        File output = new File(destDir, "txt_" + locale + ".properties");
        // Only existing output files are overwritten; a locale with no txt_<locale>.properties yet
        // is skipped with a warning and nothing is created.
        if(output.exists() == false){
            System.out.println("    WARNING: " + output + " DOESN'T EXIST!");
            return;
        }
        FileUtility.copyFile(input, output);
        System.out.println("    " + output);
    }

    /**
     * Creates a directory with a random UUID name under java.io.tmpdir; it retries only when the
     * name already exists, up to 9 attempts, and a failed mkdirs throws at once.
     */
    public static File createTempDir() throws IOException {
        File sysTempDir = new File(System.getProperty("java.io.tmpdir"));

        int maxAttempts = 9;
        int attemptCount = 0;

        File newTempDir;
        while (true) {
            attemptCount++;
            if (attemptCount > maxAttempts) {
                throw new IOException("The highly improbable has occurred! Failed to " +
                    "create a unique temporary directory after " +
                    maxAttempts + " attempts.");
            }

            String dirName = UUID.randomUUID().toString();
            newTempDir = new File(sysTempDir, dirName);

            if (newTempDir.exists()) {
                continue;
            } else {
                if (newTempDir.mkdirs()) {
                    break;
                } else {
                    throw new IOException("Failed to create temp dir named " + newTempDir.getAbsolutePath());
                }
            }
        }

        return newTempDir;
    }

}
