/*
 * Walks one or more starting directories, picks out computer directories whose names are at least
 * fifteen digits, and for each one opens its manifest through ManifestManager and runs
 * file-manifest and block-manifest diagnostics, tallying outcomes in a Stats per starting
 * directory. Settings come from system properties read once in the constructor. An optional
 * database connection is opened at the start of execute and closed in its finally block; it
 * supplies each computer's private key for restore checks and a creation date for logging. main
 * parses the directory list, log level and optional guid file, then builds the runner and calls
 * execute.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BlockManifestDiagnostics;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifestDiagnostics;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class ManifestDiagnosticRunner {
  private final boolean isBackupTarget;
  /**
   * Cap on computers diagnosed across all starting directories in one execute call; excluded guids
   * do not count toward it.
   */
  private final int numToCheck;
  private final boolean diagnoseBMF;
  private final boolean dumpToCSV;
  private final boolean verifyChecksums;
  private final boolean trackSequences;
  private final boolean verifyRestore;
  private final boolean verifyDuplicateVersions;
  private final String excludeGuidFile;
  /**
   * Null unless the throttleRate property is set; handed unchanged to both the file and block
   * diagnostics.
   */
  private ThrottlerManager.ThrottlerInstance throttlerInstance;

  /**
   * Created only when analyzeDuplicates is true, and then handed to the block diagnostics of every
   * computer in the run, so one cache object serves all computers.
   */
  private BlockManifestDiagnostics.DuplicateBlockCache duplicateBlockCache;


  /**
   * Upper bound on DriverManager.getConnection attempts in openConnection(String, String, String).
   */
  private static final int MAX_CONNECTION_ATTEMPTS = 3;
  private static final String SQL_SELECT_PRIVATE_KEY =
      "select private_key from t_data_encryption_key d join t_computer c on (c.user_id = d.user_id) where c.guid = ?";
  private static final String SQL_SELECT_FCU_DATE =
      "select fcu.creation_date from t_friend_computer_usage fcu where fcu.source_computer_guid = ? and fcu.target_computer_guid = 42 ";
  /**
   * Stays null when any of dbUser, dbPassword or dbUrl is missing; each lookup checks for that and
   * yields null, so the run goes on without restore tools or creation dates.
   */
  private Connection connection;
  /**
   * One instance reused by every RestoreTool that getRestoreTool builds.
   */
  private BlockRestoreTool blockRestoreTool;

  private static final Logger log = LoggerFactory.getLogger(ManifestDiagnosticRunner.class.getName());

  public ManifestDiagnosticRunner() throws IOException {
    this.blockRestoreTool = new BlockRestoreTool();

    // optional settings
    this.numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
    this.diagnoseBMF = SystemProperties.getOptionalBoolean("diagnoseBMF", true);
    this.dumpToCSV = SystemProperties.getOptionalBoolean("dumpToCSV", false);
    this.verifyChecksums = SystemProperties.getOptionalBoolean("verifyChecksums", false);
    this.trackSequences = SystemProperties.getOptionalBoolean("trackSequences", false);
    this.verifyRestore = SystemProperties.getOptionalBoolean("verifyRestore", false);
    this.verifyDuplicateVersions = SystemProperties.getOptionalBoolean("verifyDuplicateVersions", false);
    this.isBackupTarget = SystemProperties.getOptionalBoolean("isBackupTarget", false);

    // The run duration is throttleRate * 10, so 100 gives 1000, the full period passed to
    // ThrottlerManager, and 25 gives 250 of each 1000.
    Integer throttleRate = SystemProperties.getOptionalInt("throttleRate");
    if(throttleRate != null) {
      // A value outside 1-100 fails construction, so execute is never reached.
      if(throttleRate < 1 || throttleRate > 100)
        throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + throttleRate);
      ThrottlerManager t = new ThrottlerManager(1000L);
      t.setRunDuration(throttleRate * 10);
      throttlerInstance = t.getInstance();
    }

    boolean analyzeDuplicates = SystemProperties.getOptionalBoolean("analyzeDuplicates", false);
    if(analyzeDuplicates) {
      log.info("Analyzed duplicates is ON");
      this.duplicateBlockCache = new BlockManifestDiagnostics.DuplicateBlockCache();
    }

    // Only the path is kept here; the file is read at the start of execute.
    this.excludeGuidFile = SystemProperties.getOptional("excludeGuidFile");
  }


  /**
   * Executes the manifest diagnosis in the given directories
   *
   * @param dirs the directories to include
   * @param guidFile optional file containing the guid folders to check (must be in the directory list)
   * @throws Exception if a problem occurs
   */
  public void execute(final String[] dirs, final File guidFile) throws Exception {
    log.info("STARTING MANIFEST DIAGNOSTICS for dirs=" + Arrays.toString(dirs));

    try {
      openConnection();

      // Stays null when no exclude file is configured, which skips the exclusion check entirely.
      ArrayList<Long> excludeGuids = null;
      if(this.excludeGuidFile != null) {
        excludeGuids = getGuidsFromFile(new File(this.excludeGuidFile));
      }

      Stopwatch overallSt = new Stopwatch();
      long totalNumComputers = 0;
      for(String dir : dirs) {
        try {
          File startingDir = new File(dir);
          Stopwatch st = new Stopwatch();
          log.info("STARTING DIRECTORY " + startingDir);
          if(startingDir.isDirectory()) {
            // Logs the runner's settings through toString before each directory is processed.
            log.info(toString());
            File[] computerDirs = getComputerDirs(startingDir, guidFile);
            int num = computerDirs.length;
            log.info("#computerDirs=" + num);
            if(num == 0)
              log.warn("**** NO COMPUTERS FOUND **** in " + startingDir);

            // A fresh Stats per starting directory; only totalNumComputers carries across
            // directories.
            Stats stats = new Stats();
            // Example: with numToCheck=5 and two directories of 3 and 4 computers, all 3 of the
            // first and 2 of the second are diagnosed.
            for(int i = 0; i < computerDirs.length && totalNumComputers < numToCheck; i++) {
              File computerDir = computerDirs[i];
              log.info((i + 1) + "/" + num + "; computerDir=" + computerDir);
              // optionally exclude certain devices
              if(excludeGuids != null) {
                Long guid = Long.valueOf(computerDir.getName());
                // excludeGuids is a list, so contains is a linear scan comparing Long values.
                if(excludeGuids.contains(guid)) {
                  log.info("Excluding guid=" + guid);
                  continue;
                }
              }
              try {
                // Counted before diagnosis, so a computer that throws or returns early still uses
                // up one of numToCheck.
                stats.numComputers++;
                totalNumComputers++;
                diagnoseManifest(stats, computerDir);
                // The loop condition also checks the limit, so once it is reached no further
                // computer is diagnosed in this or any later directory, even after one that
                // throws.
                if(totalNumComputers >= numToCheck) {
                  log.info("Reached limit to check. numToCheck=" + numToCheck);
                  break;
                }
                log.info("totalNumComputers=" + totalNumComputers + ", " + SystemProperties.getMemoryDetails());
              } catch(Throwable e) {
                log.warn("Exception checking computerDir=" + computerDir + ", " + e, e);
                stats.numExceptions++;
              }
            }
            log.info("DONE with DIRECTORY " + startingDir + ", time(ms)=" + st.stop() + ", stats=" + stats);
          } else {
            log.warn("Starting point dir is not a directory! " + startingDir);
          }
        } catch(Exception e) {
          DebugException d = new DebugException("Exception processing dir " + dir + ", " + e, e);
          log.warn(d.getMessage(), d);
        }
      }
      log.info("DONE with MANIFEST DIAGNOSTICS time(ms)=" + overallSt.stop() + ", totalNumComputers="
          + totalNumComputers);
    } finally {
      // Runs even when execute throws, so the database connection is always closed.
      closeConnection();
    }
  }

  /**
   * Chooses the computer directories to diagnose: the starting directory itself when its name is a
   * guid, else the guid-file entries that exist under it, else every guid-named child directory.
   * Guid-file entries keep their file order, and invalid ones are logged and dropped.
   */
  private File[] getComputerDirs(File startingDir, File guidFile) {

    // if the startingDir is itself a GUID folder, just process it.
    // this function allows us to process one GUID folder.
    if(isValidGuidDir(startingDir)) {
      log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir);
      return new File[] {startingDir};
    }

    ArrayList<File> files = new ArrayList<File>();

    // 1. if it has a guid file, use it!
    if(guidFile != null) {
      ArrayList<Long> guids = getGuidsFromFile(guidFile);
      for(Long guid : guids) {
        File computerDir = new File(startingDir + "/" + guid);
        if(computerDir.exists() && computerDir.isDirectory() && isValidGuidDir(computerDir)) {
          files.add(computerDir);
        } else {
          log.warn("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
        }
      }
    } else {

      // 2. otherwise, just process all the computer directories
      File[] children = startingDir.listFiles();
      for(File child : children) {
        if(!child.isDirectory()) { // ignore files
          continue;
        }

        if(!isValidGuidDir(child)) {
          log.trace("This is not a computer backup repository root: " + child.getAbsolutePath());
          continue;
        }

        files.add(child);
      }
    }

    return files.toArray(new File[files.size()]);
  }

  /**
   * Reads one guid per line, trimming whitespace. The catch sits outside the loop, so a line that
   * is not a number, a blank one included, ends reading and the guids parsed before it are
   * returned; a file that cannot be opened gives an empty list.
   */
  private ArrayList<Long> getGuidsFromFile(File file) {
    ArrayList<Long> guids = new ArrayList<Long>();
    try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String guid;
      while((guid = reader.readLine()) != null) {
        guid = guid.trim();
        guids.add(Long.valueOf(guid));
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    return guids;
  }

  /**
   * Pattern.matches needs the whole name to match, so only names made entirely of fifteen or more
   * digits pass; "123456789012345x" is rejected.
   */
  private static boolean isValidGuidDir(File dir) {
    return (Pattern.matches("\\d{15,}", dir.getName()));
  }

  /**
   * Diagnoses the file and block manifests of one computer directory
   * 
   * @param stats the stats to update
   * @param computerDir the root computer directory
   */
  private void diagnoseManifest(Stats stats, File computerDir) throws Throwable {
    long guid = Long.valueOf(computerDir.getName()).longValue();
    // Used only in the log line below; null when there is no connection or no matching row.
    Date fcuCreationDate = getFCUCreationDate(guid);

    log.info("== START: " + computerDir + ", fcuCreationDate=" + fcuCreationDate);

    ManifestManager mgr = null;
    try {
      // have an fmf?
      String fmfPath = computerDir.getAbsolutePath() + "/" + "cpfmf";
      // Without a cpfmf file the computer counts in numComputers but not in numDiagnosed.
      if(new File(fmfPath).exists() == false) { // does not have a cpfmf file!
        // have no manifest yet
        log.info("FMF NOT FOUND " + computerDir);
        return;
      }

      mgr = ManifestManager.getInstance(new ManifestConfiguration(computerDir.getAbsolutePath(),
          guid, 42L, false, false, 4242538496L));

      // check out the manifest
      Manifest manifest = mgr.openManifest();
      if(manifest == null) {
        log.info("Failed to open the Manifest...skipping");
        return;
      }

      try {
        // ** FILE MANIFEST STUFF **

        FileManifest fmf = manifest.getFileManifest();
        // An unlocked file manifest is counted in numFailedToLock and skipped; the inner finally
        // still closes the manifest.
        if(!fmf.isLocked()) {
          log.debug(guid + ": Skipping FMF that failed to lock " + fmf);
          stats.numFailedToLock++;
          return;
        }

        stats.numDiagnosed++;

        RestoreTool restoreTool = null;
        // A restore tool is looked up only for these two checks. It is null without a connection
        // or key, which disables the duplicate-version check and passes null to the block
        // diagnostics.
        if(verifyDuplicateVersions || verifyRestore) {
          restoreTool = getRestoreTool(guid);
          log.debug(guid + ": restoreTool=" + restoreTool);
        }

        // Dump duplicates file versions in this manifest
        if(verifyDuplicateVersions && restoreTool != null) {
          FileManifestDiagnostics diagnostics = new FileManifestDiagnostics(guid, manifest);
          diagnostics.setThrottlerInstance(throttlerInstance);
          diagnostics.setVerifyDuplicateVersions(verifyDuplicateVersions);
          diagnostics.setRestoreTool(restoreTool);
          diagnostics.diagnose();

          stats.numFilesChecked += diagnostics.getNumEntries();
          long numFailedToRestore = diagnostics.getNumDuplicatesVersionsFailedToRestore();
          // numWithInvalidVersions counts computers and numFilesWithConfirmedDuplicateVersion
          // counts versions, so 3 failed restores add 1 and 3.
          if(numFailedToRestore > 0) {
            stats.numWithInvalidVersions++;
            stats.numFilesWithConfirmedDuplicateVersion += numFailedToRestore;
          }
        }

        // ** BLOCK MANIFEST STUFF **

        if(diagnoseBMF) {
          IBlockArchive bmf = manifest.getBlockArchive();
          BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, bmf);
          diagnostics.setDumpToCSV(dumpToCSV);
          diagnostics.setVerifyChecksums(verifyChecksums);
          diagnostics.setTrackSequences(trackSequences);
          diagnostics.setRestoreTool(restoreTool);
          diagnostics.setThrottlerInstance(throttlerInstance);

          // the shared duplicate block cache is only used when not running as a backup target
          if(duplicateBlockCache != null && !isBackupTarget) {
            diagnostics.setDuplicateBlockCache(duplicateBlockCache);
          }

          diagnostics.diagnose();

          if(diagnostics.getNumInvalid() > 0)
            stats.numWithInvalidBlocks++;
          if(diagnostics.getNumFailedRestore() > 0)
            stats.numWithFailedRestoreBlocks++;

          BlockManifestDiagnostics.Summary s = diagnostics.getSequenceSummary();
          // Any out-of-order block flags the computer, but a single upward skip does not; it takes
          // at least two.
          if(s.numOutOfOrder > 0 || s.numSkipsUp > 1)
            stats.numWithSequenceProblems++;
          if(s.numBlocksLost > 0)
            stats.numWithBlocksLost++;
        }
      } finally {
        // Closing the manifest here comes before the outer finally closes the files and releases
        // the manager.
        mgr.closeManifest(manifest);
        mgr.closeFilesIfUnused();
      }
    } finally {
      // mgr is still null when the cpfmf check returned early, so only a manager that was obtained
      // is closed and released.
      if(mgr != null) {
        mgr.closeFiles();
        mgr.release();
      }
      // Logs the running totals for the current starting directory, not just this computer.
      log.info("" + stats);
      log.info("== DONE: " + computerDir + "======================================================");
    }
  }

  /**
   * Builds a RestoreTool with the guid as log prefix, the shared BlockRestoreTool and the key's
   * backup ciphers; returns null when there is no connection or no usable key.
   */
  private RestoreTool getRestoreTool(long guid) {
    RestoreTool tool = null;
    if(connection != null) {
      DataKey privateKey = findPrivateKeyByGuid(connection, guid);
      if(privateKey != null) {
        tool = new RestoreTool(guid + ": ", this.blockRestoreTool, privateKey.getBackupCiphers());
      }
    }
    return tool;
  }


  /**
   * Returns a DataKey for the first row whose private_key has a value, skipping empty ones; SQL
   * errors are printed and yield null.
   */
  private static DataKey findPrivateKeyByGuid(Connection c, long guid) {
    try {
      PreparedStatement ps = c.prepareStatement(SQL_SELECT_PRIVATE_KEY);
      try {
        ps.setLong(1, guid);
        ps.execute();
        ResultSet rs = ps.getResultSet();
        try {
          while(rs.next()) {
            String privateKey = rs.getString(1);
            if(LangUtils.hasValue(privateKey)) {
              return new DataKey(privateKey);
            }
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
    } catch(SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Date getFCUCreationDate(long guid) {
    Date date = null;
    if(connection != null) {
      date = findFCUCreationDateByGuid(connection, guid);
    }
    return date;
  }

  /**
   * Uses only the first row and converts the SQL date to a java.util.Date by its millisecond
   * value; SQL errors are printed and yield null.
   */
  private static Date findFCUCreationDateByGuid(Connection c, long guid) {
    try {
      PreparedStatement ps = c.prepareStatement(SQL_SELECT_FCU_DATE);
      try {
        ps.setLong(1, guid);
        ps.execute();
        ResultSet rs = ps.getResultSet();
        try {
          if(rs.next()) {
            java.sql.Date creationDate = rs.getDate(1);
            return new Date(creationDate.getTime());
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
    } catch(SQLException e) {
      e.printStackTrace();
    }
    return null;
  }


  private void openConnection() throws Exception {
    String dbUser = SystemProperties.getOptional("dbUser");
    String dbPassword = SystemProperties.getOptional("dbPassword");
    String dbUrl = SystemProperties.getOptional("dbUrl");
    // All three properties are needed; if any is missing no connection is made and connection
    // stays null.
    if(dbUser == null || dbPassword == null || dbUrl == null)
      return;
    log.info("Configuring environment ...");
    log.info("  registering an appropriate driver");
    // Registers the PostgreSQL JDBC driver with DriverManager before any connection attempt.
    Driver driver = (Driver)(org.postgresql.Driver.class).newInstance();
    DriverManager.registerDriver(driver);
    log.info("  retrieving connection specifications");
    log.info("  JDBC URL: " + dbUrl);
    log.info("  opening a connection");
    connection = openConnection(dbUser, dbPassword, dbUrl);
    // Auto-commit is turned off; the connection serves only the two select queries in this class.
    connection.setAutoCommit(false);
  }

  /**
   * Makes up to MAX_CONNECTION_ATTEMPTS tries and stops at the first success, which clears any
   * earlier failure. After three failures the last exception is thrown.
   */
  private Connection openConnection(final String user, final String password, final String url) throws Exception {
    Connection conn = null;
    int retries = 0;
    Exception failedConnectionException = null;
    while(conn == null && retries < MAX_CONNECTION_ATTEMPTS) {
      try {
        try {
          conn = DriverManager.getConnection(url, user, password);
          failedConnectionException = null;
          retries++;
        } catch(Exception e) {
          failedConnectionException = e;
          log.warn("  connection denied. cause: " + e.getMessage());
          retries++;
        }
      } catch(Throwable e) {
        retries++;
        throw e;
      }
    }
    if(failedConnectionException != null) {
      throw failedConnectionException;
    }
    return conn;
  }

  /**
   * Called from the finally block in execute; close errors are printed, not rethrown.
   */
  private void closeConnection() {
    if(connection != null) {
      try {
        connection.close();
      } catch(SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Counters for one starting directory, filled by execute and diagnoseManifest and read only
   * through toString.
   */
  public static class Stats {
    private long numComputers;
    private long numDiagnosed;
    private long numFailedToLock;
    private long numFilesChecked;
    private long numWithInvalidVersions;
    private long numFilesWithConfirmedDuplicateVersion;
    private long numWithMissingBMF;
    private long numWithInvalidBlocks;
    private long numWithFailedRestoreBlocks;
    private long numWithSequenceProblems;
    private long numWithBlocksLost;
    private long numExceptions;

    public String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("Stats[");
      buffer.append("numComputers = ").append(this.numComputers);
      buffer.append(", numDiagnosed = ").append(this.numDiagnosed);
      buffer.append(", numFailedToLock = ").append(this.numFailedToLock);
      buffer.append(", numFilesChecked = ").append(this.numFilesChecked);
      buffer.append(", numWithInvalidVersions = ").append(this.numWithInvalidVersions);
      buffer.append(", numFilesWithConfirmedDuplicateVersion = ").append(this.numFilesWithConfirmedDuplicateVersion);
      buffer.append(", numWithMissingBMF = ").append(this.numWithMissingBMF);
      buffer.append(", numWithInvalidBlocks = ").append(this.numWithInvalidBlocks);
      buffer.append(", numWithFailedRestoreBlocks = ").append(this.numWithFailedRestoreBlocks);
      buffer.append(", numWithSequenceProblems = ").append(this.numWithSequenceProblems);
      buffer.append(", numWithBlocksLost = ").append(this.numWithBlocksLost);
      buffer.append(", numExceptions = ").append(this.numExceptions);
      buffer.append("]");

      return buffer.toString();
    }

  }


  /**
   * With fewer than two arguments, main prints usage and exits with status 0.
   */
  public static void main(String[] args) {
    if(args.length < 2) {
      System.out.println("Usage: java " + ManifestDiagnosticRunner.class.getName()
          + " <startingDirs(csv)> <logLevel> [<guidFile>]");
      System.out.println("Where: ");
      System.out
          .println("- startingDirs => starting dirs that includes multiple guid folders or a specific guid folder ");
      System.out.println("- logLevel => the Java logging level (OFF,SEVERE,WARNING,INFO,FINE,FINER,FINEST)");
      System.out.println("- guidFile => optional file contain a list of guids to run (must exist in the startingDir)");
      System.out.println("Optional system properties: ");
      System.out.println("- isBackupTarget => 'true' to run against source side block manifests");
      System.out.println("- numToCheck => the number to check in this run");
      System.out.println("- dumpToCSV => 'true' to dump the blocks to a comma-separated file");
      System.out.println("- verifyChecksums => 'true' to verify the MD5 checksums (destination-side only)");
      System.out.println("- trackSequences => 'true' to track block sequences (and gaps)");
      System.out.println("- verifyRestore => 'true' to verify the restored MD5 checksums (destination-side only)");
      System.out.println("- verifyDuplicateVersions => 'true' to verify the duplicates in the file histories");
      System.out.println("- throttleRate => the throttler rate between 1 and 100 (100% means run the entire cycle)");
      System.out.println("- analyzeDuplicates => 'true' to analyze for duplicate blocks across archives");
      System.out.println("- bmd.initialCapacity => the initial capacity of the block hash map");
      System.out.println("- bmd.loadFactor => the load factor of the block hash map");
      System.out.println("- dbUser => the db user");
      System.out.println("- dbPassword => the db pass");
      System.out.println("- dbUrl => the db jdbc url");
      System.out.println("- excludeGuidFile => optional file contain a list of guids to exclude");
      System.exit(0);
    }

    // Directories are comma separated. Level.toLevel maps the level name and falls back to DEBUG
    // for names log4j does not know.
    String[] dirs = args[0].split(",");
    Level lvl = Level.toLevel(args[1]);
    Layout42.configureConsoleOnly(lvl);

    File guidFile = null;
    // An empty third argument is treated as no guid file.
    if(args.length > 2) {
      String name = args[2];
      if(LangUtils.hasValue(name)) {
        guidFile = new File(name);
      }
    }

    // Exceptions from construction, such as an invalid throttleRate, or from execute are printed,
    // and main then returns normally.
    try {
      ManifestDiagnosticRunner mdr = new ManifestDiagnosticRunner();
      mdr.execute(dirs, guidFile);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Logged at the start of each starting directory to record the settings of the run.
   */
  public String toString() {
    return "ManifestDiagnosticRunner [connection=" + connection + ", dumpToCSV=" + dumpToCSV + ", duplicateBlockCache="
        + duplicateBlockCache + ", isBackupTarget=" + isBackupTarget + ", numToCheck=" + numToCheck
        + ", throttlerInstance=" + throttlerInstance + ", verifyChecksums=" + verifyChecksums + ", trackSequences="
        + trackSequences + ", verifyDuplicateVersions=" + verifyDuplicateVersions + ", verifyRestore=" + verifyRestore
        + "]";
  }

}
