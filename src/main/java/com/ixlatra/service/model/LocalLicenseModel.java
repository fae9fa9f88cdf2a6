/*
 * Builds development license models, each holding a license tree and new data, secure and login
 * keys, and stores them as encrypted serialized files that load reads back. main writes either
 * every DevLicense variant or only the one named by the "license" property into the "dir"
 * directory. The String constructor runs the no-argument constructor first, so the keys exist
 * before the license is chosen. On load, expiry dates are moved so each keeps its original
 * distance from the moment of loading.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.service.CPService;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

public class LocalLicenseModel implements Serializable {

	/**
	 * Appended to every license name generated here, including the free base license.
	 */
	private static final String EXAMPLE = " (example)";

	/**
	 * Names the String constructor recognizes; each is also the base name of the file save writes.
	 */
	public interface DevLicense {

		String TRIAL = "trial";
		String FREE = "free";
		String PLUS = "plus";
		String NO_SETS = "nosets";
		String LEGACY = "legacy";
	}
	
	private static final Logger log = LoggerFactory.getLogger(LocalLicenseModel.class.getName());

	private static final long serialVersionUID = 1013565608429587345L;
	/**
	 * save and load both use this key, so a file can only be read back with the key it was written
	 * with.
	 */
	private static final byte[] CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER".getBytes();
	private static final String email = "null@vendor.example";

	private static final String password = "PASSWORD_PLACEHOLDER";

	/**
	 * Variant name given to the constructor, kept even when it matches no DevLicense value.
	 */
	private String licenseName;

	private CPLicense license;

	private byte[] dataKey;
	private byte[] secureDataKey;
	private byte[] loginKey;
	private SecurityKeyType securityKeyType;

	/**
	 * Set at construction and serialized with the object; load measures expiry durations from it.
	 */
	private Date creationDate = Time.getNow();

	/**
	 * With no "license" property, one file is written for each of the five DevLicense names;
	 * otherwise only the named variant is written.
	 */
	public static void main(String args[]) {

		Properties props = AppUtil.getCommandLineProperties(args);

		if (!props.containsKey("license")) {
			final String[] licenseNames = new String[] { DevLicense.FREE, DevLicense.TRIAL, DevLicense.PLUS,
					DevLicense.NO_SETS, DevLicense.LEGACY };
			for (String name : licenseNames) {
				final LocalLicenseModel model = new LocalLicenseModel(name);
				model.save(props.getProperty("dir"));
			}
		} else {
			final LocalLicenseModel model = new LocalLicenseModel(props.getProperty("license"));
			model.save(props.getProperty("dir"));
		}
	}

	/**
	 * Encrypts the whole serialized object, so the keys, license and creationDate all go to disk.
	 * Example: dir "out" and name "trial" give "out/trial.license". Any failure is rethrown as
	 * DebugRuntimeException carrying the file name.
	 */
	private void save(String dir) {
		final String filename = dir + "/" + licenseName + ".license";
		try {
			FileUtility.writeBytes(filename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
			System.out.println("License generated, file=" + filename);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to persist DevOnlyLicenseModel, " + e.getMessage(), e, new Object[] { filename });
		}
	}

	/**
	 * Any failure, such as an unreadable file, a wrong key or a bad cast, is logged as a warning
	 * and yields null rather than an exception.
	 */
	public static LocalLicenseModel load(String filename) {
		//
		// See if there is a license data file we should load for development purposes...
		//
		try {
			// Deterministically read and unfreeze what was a serialized instance of us.
			final byte[] bytes = FileUtility.readBytes(filename);
			final LocalLicenseModel ll = (LocalLicenseModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
			// Shift the expire dates so they keep the same distance from now as they had from the
			// time the license file was created (mostly useful with trial).
			adjustExpireDates(ll.creationDate.getTime(), ll.getLicense());
			return ll;
		} catch (Throwable e) {
			log.warn("" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Example: created at T with expiry T+30 days and loaded ten days later, duration is 30 days,
	 * so the new expiry is now+30 days. Null and non-ExpireLicense nodes are skipped, and
	 * CPLicense children are visited even when the parent has no expiry date.
	 */
	private static void adjustExpireDates(long creationTime, ILicense lic) {
		if (lic == null || !(lic instanceof ExpireLicense)) {
			return;
		}
		ExpireLicense expLic = (ExpireLicense) lic;
		if (expLic.getExpireDate() != null) {
			long duration = expLic.getExpireDate() - creationTime;
			expLic.setExpireDate(Time.getNowInMillis() + duration);
		}

		if (lic instanceof CPLicense) {
			CPLicense cpLic = (CPLicense) lic;
			for (ILicense child : cpLic.getLicenses()) {
				adjustExpireDates(creationTime, child);
			}
		}
	}

	///
	// Generate dev/test values for all parts
	//
	public LocalLicenseModel() {
		// The secure key is derived from this data key with a fixed passphrase; the login key is a
		// separate DataKey.
		final DataKey dataKey = new DataKey();
		this.dataKey = dataKey.array();
		final SecureDataKey secureDataKey = SecureDataKey.create(dataKey, "testtest");
		this.secureDataKey = secureDataKey.array();
		this.loginKey = new DataKey().array();
		this.securityKeyType = SecurityKeyType.AccountPassword;
	}

	/**
	 * An empty or unknown name leaves license null, so isValid returns false. Trial adds 30 days
	 * (2,592,000,000 ms) to creationDate; plus adds 365 days (31,536,000,000 ms).
	 */
	public LocalLicenseModel(String license) {
		this();
		this.licenseName = license;

		if (LangUtils.hasValue(license)) {
			if (license.equals(DevLicense.TRIAL)) {
				long expire = creationDate.getTime() + 1000L * 3600 * 24 * 30;
				this.license = createPlusLicense("LorbeTec+ Free Trial" + EXAMPLE, CPLicense.Type.TRIAL, true, expire);
			} else if (license.equals(DevLicense.FREE)) {
				this.license = createFree();
			} else if (license.equals(DevLicense.PLUS)) {
				long expire = creationDate.getTime() + 1000L * 3600 * 24 * 365;
				this.license = createPlusLicense("LorbeTec+" + EXAMPLE, CPLicense.Type.PLUS, true, expire);
			} else if (license.equals(DevLicense.NO_SETS)) {
				// NO_SETS and LEGACY differ only in whether the SETS permission is added; neither
				// has an expiry date.
				this.license = createPlusLicense("LorbeTec+ Perpetual" + EXAMPLE, CPLicense.Type.PLUS, false, null);
			} else if (license.equals(DevLicense.LEGACY)) {
				this.license = createPlusLicense("LorbeTec+ Perpetual" + EXAMPLE, CPLicense.Type.PLUS, true, null);
			} else {
				System.err.println("Unknown license=" + license);
			}
		}
	}

	public ILicense getLicense() {
		return license;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Each call wraps the stored bytes in a new key object.
	 */
	public SecureDataKey getSecureDataKey() {
		return new SecureDataKey(secureDataKey);
	}

	public SecurityKeyType getSecurityKeyType() {
		return securityKeyType;
	}

	public DataKey getDataKey() {
		return new DataKey(dataKey);
	}

	public DataKey getLoginKey() {
		return new DataKey(loginKey);
	}

	/**
	 * email is a constant, so the result depends on license and the two checked keys;
	 * secureDataKey is not checked.
	 */
	public boolean isValid() {
		return (LangUtils.hasValue(email)) && license != null && dataKey != null && loginKey != null;
	}

	/**
	 * Grants seven permissions, plus SETS when sets is true. A null expire sets no expiry date,
	 * which adjustExpireDates then leaves alone.
	 */
	private CPLicense createPlusLicense(String name, CPLicense.Type refId, boolean sets, Long expire) {
		CPLicense lic = new CPLicense(C42PermissionBackup.Backup.BACKUP, C42PermissionBackup.Backup.RESTORE,
		C42PermissionBackup.Backup.HOSTED, C42PermissionPro.CPD.ADFREE, C42PermissionBackup.Backup.REALTIME,
		C42PermissionBackup.Backup.HIGH_ENCRYPTION, C42PermissionBackup.Backup.ADVANCED_SETTINGS);
		if (sets) {
			lic.addPermissions(C42PermissionBackup.Backup.SETS);
		}
		lic.setBaseLicense(createFree());
		lic.setKey("1111111111111111");
		lic.setName(name);
		lic.setType(refId);
		lic.setExpireDate(expire);
		return lic;
	}

	/**
	 * Grants only backup and restore and sets no expiry date.
	 */
	public static CPLicense createFree() {
		CPLicense lic = new CPLicense(C42PermissionBackup.Backup.BACKUP, C42PermissionBackup.Backup.RESTORE);
		lic.setName(CPService.getAppBaseName() + " Free" + EXAMPLE);
		lic.setType(CPLicense.Type.FREE);
		lic.setKey("0000000000000000");
		return lic;
	}

}
