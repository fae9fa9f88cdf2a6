/*
 * Checks that a config written to XML and read into a fresh instance keeps its plain items, a null
 * item, a pattern list, a backup set keyed by id and that set's run-window days, and that the
 * written XML carries the set id as an attribute. The other tests work on the service config's
 * system excludes: the version 4 upgrade removing a Mac pattern, a pattern added after a first
 * match, and setValue keeping a new list whose patterns differ from the old one only in where the
 * commas fall.
 */
package com.renrilin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.config.ConfigUpgradeV4;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Weekday;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigXmlTransformerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A config file holding the backup settings, as the service config does. */
	public static class TestConfig extends AConfig {
		private static final long serialVersionUID = 1L;
		/**
		 * The round-trip test expects this value to survive toXml and fromXml, so it must stay
		 * reachable through this getter and setter pair.
		 */
		private long version;

		/**
		 * Every backup value checked after the round trip is read back through this field.
		 */
		@ConfigId("backup")
		public BackupConfig backup = new BackupConfig();

		public TestConfig() {
			super("test");
		}

		protected String getConfigId() {
			return "test";
		}

		public long getVersion() {
			return version;
		}

		public void setVersion(long version) {
			this.version = version;
		}

		/**
		 * The three hooks below are left empty, so reading and writing run only the base class's
		 * steps.
		 */
		public void fromXmlPost() {
		}

		public void fromXmlPostDefault() {
		}

		public void toXmlPre() {
		}
	}

	@Test
	public void savedConfigReadsBackWithItemsMapsAndCustomTransformers() throws Exception {
		TestConfig config = new TestConfig();
		config.setVersion(7);
		config.backup.numBackupWorkers.setValue(3);
		config.backup.handlerFile.setValue("handlers.xml");
		config.backup.cachePath.setValue(null);
		config.backup.systemExcludes.addPattern(".*\\.tmp");
		BackupSetConfig set = new BackupSetConfig();
		// The id 42 is the key the read side looks the set up by, and it also appears as id="42"
		// in the written file.
		set.setId(42L);
		set.name.setValue("Documents");
		// Two days, so the read side must rebuild a set of several days rather than a single
		// value.
		set.backupRunWindow.getValue().setDays(EnumSet.of(Weekday.MONDAY, Weekday.FRIDAY));
		config.backup.backupSets.add(set);

		File file = tmp.newFile("my.test.xml");
		config.toXml(file, new ConfigProperties());
		// A fresh instance, so every asserted value has to come from the file and not from the
		// values set above.
		TestConfig read = new TestConfig();
		read.fromXml(file, new ConfigProperties());

		assertEquals(7, read.getVersion());
		assertEquals(Integer.valueOf(3), read.backup.numBackupWorkers.getValue());
		assertEquals("handlers.xml", read.backup.handlerFile.getValue());
		assertNull("a null value is written as nil and read back as null", read.backup.cachePath.getValue());
		assertEquals(List.of(".*\\.tmp"), read.backup.systemExcludes.getValue().getPatternStrings());
		BackupSetConfig readSet = read.backup.backupSets.get(42L);
		assertEquals("Documents", readSet.name.getValue());
		assertEquals(EnumSet.of(Weekday.MONDAY, Weekday.FRIDAY), readSet.backupRunWindow.getValue().getDays());
		assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("<backupSet id=\"42\""));
	}

	@Test
	public void theVersion4UpgradeRemovesTheMailExcludeThatVersion3Added() {
		ServiceConfig config = new ServiceConfig();
		OsPatternList excludes = config.serviceBackup.backup.systemExcludes.getValue();
		// The pattern is added for Macintosh only, and the check below looks it up by pattern and
		// OS together.
		excludes.addPattern(".*/Library/Mail/.*/Info.plist", Os.Macintosh);
		new ConfigUpgradeV4(config).run();
		assertFalse(excludes.contains(".*/Library/Mail/.*/Info.plist", Os.Macintosh));
	}

	@Test
	public void anExcludeAddedForThisOsAfterAMatchIsMatched() {
		// Matching once before the add makes the test cover a list that has already been matched
		// against when the new pattern arrives.
		OsPatternList excludes = new ServiceConfig().serviceBackup.backup.systemExcludes.getValue();
		assertFalse(excludes.match("/home/u/a.part"));
		// Tying the pattern to the OS the test runs on is what lets match see it.
		excludes.addPattern(".*\\.part", SystemProperties.getOs());
		assertTrue(excludes.match("/home/u/a.part"));
	}

	@Test
	public void newExcludesThatRegroupTheSameCharactersAreKept() {
		PatternListConfigItem excludes = new ServiceConfig().serviceBackup.backup.systemExcludes;
		// "ab,c" and "a,bc" hold the same characters and differ only in their split, so a
		// comparison that ignored the split would treat the second setValue as no change; the
		// assertion requires the second grouping to win.
		excludes.setValue(new OsPatternList("ab,c"));
		excludes.setValue(new OsPatternList("a,bc"));
		assertEquals(List.of("a", "bc"), excludes.getValue().getPatternStrings());
	}
}
