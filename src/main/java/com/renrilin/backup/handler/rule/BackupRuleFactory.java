/*
 * Keeps a table from rule id to rule class and the filename patterns that select that class, and
 * hands out a new rule instance on each lookup. `initialize` rebuilds the table in a fixed order.
 * `getRuleByFilename` walks that order and returns the first class whose patterns match, so the
 * no-compression patterns are tried before the default catch-all. All public methods lock on the
 * class because they share the static table. A lookup before `initialize` finds the table empty
 * and throws.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.LinkedHashMap;

public class BackupRuleFactory {
	/**
	 * Insertion order matters here: `getRuleByFilename` scans the values in the order rules were
	 * registered.
	 */
	private static final LinkedHashMap<Short, Entry> TYPE_BY_ID = new LinkedHashMap<Short, Entry>();

	public static synchronized void initialize() {
		initialize(null);
	}

	public static synchronized void initialize(IPatternList noCompressionPatterns) {
		TYPE_BY_ID.clear();
		// A null argument becomes a fresh `PatternList`, so the no-compression rule is always
		// registered and keeps its place ahead of the default.
		registerRule(NoCompressionBackupRule.class, (noCompressionPatterns != null) ? noCompressionPatterns : new PatternList());

		// As a regex, "(?s).*" matches any string, newlines included, so the default rule claims
		// every name that no earlier entry matched.
		registerRule(DefaultBackupRule.class, new PatternList("(?s).*"));
		registerRule(SymlinkBackupRule.class);

		// The deprecated 128 rules get empty pattern lists, so they exist only so `getRuleById`
		// can resolve ids 0 to 3.
		registerRule(Default128BackupRule.class);
		registerRule(CompressFirst128BackupRule.class);
		registerRule(NoCompression128BackupRule.class);
		registerRule(Symlink128BackupRule.class);
	}

	private static void registerRule(Class<? extends IBackupRule> classType) {
		registerRule(classType, new PatternList());
	}

	private static void registerRule(Class<? extends IBackupRule> classType, IPatternList patternList) {
		// The id is read by building an instance, so each registered class needs a public
		// no-argument constructor.
		Short ruleId = getRuleId(classType);
		if (ruleId < 0) throw new RuntimeException("Invalid ruleId=" + ruleId);

		Entry entry = TYPE_BY_ID.get(ruleId);
		// Registering the same class again keeps the first entry and its patterns; the same id on
		// a different class throws.
		if (entry == null) {
			entry = new Entry(classType, patternList);
			TYPE_BY_ID.put(ruleId, entry);
		} else {
			String name = classType.getName();
			if (!name.equals(entry.classType.getName())) {
				throw new RuntimeException("Duplicate ruleId for different class names!! - ruleId=" + ruleId + ", name=" + name + ", entry.classType=" + entry.classType);
			}
		}
	}

	private static Short getRuleId(Class<? extends IBackupRule> classType)  {
		try {
			IBackupRule rule = classType.newInstance();
			return new Short(rule.getRuleId());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized IBackupRule getRuleByFileTodo(FileTodo fileTodo) {
		BackupFile backupFile = fileTodo.getBackupFile();
		String sourcePath = backupFile.getSourcePath();
		IBackupRule rule;
		// Only files and resource files are chosen by name; symlinks and any other entry get a new
		// instance directly, without the table.
		if (backupFile.isFile() || backupFile.isResourceFile()) {
			rule = getRuleByFilename(sourcePath);
		} else if (backupFile.isSymlink()) {
			rule = new SymlinkBackupRule();
		} else {
			rule = new DefaultBackupRule();
		}
		return rule;
	}

	public static synchronized IBackupRule getRuleByFilename(String filename)  {
		try {
			for (Object o : TYPE_BY_ID.values()) {
				Entry entry = (Entry) o;
				// The name is lowercased before matching, so patterns must be written in lower
				// case to match.
				if (entry.patternList.match(filename.toLowerCase())) {
					return entry.classType.newInstance();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Exception getting backup rule - filename=" + filename, e);
		}
		// Reached only when no entry matched, for example before `initialize` has filled the
		// table.
		throw new RuntimeException("No valid backup rules!! - filename=" + filename);
	}

	public static synchronized IBackupRule getRuleById(short ruleId)  {
		try {
			Entry entry = TYPE_BY_ID.get(new Short(ruleId));
			// Thrown inside the try, so the caller sees it wrapped once more by the catch below.
			if (entry == null) throw new RuntimeException("Backup Rule DOES NOT exist! - ruleId=" + ruleId);
			return entry.classType.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Exception getting backup rule - ruleId=" + ruleId, e);
		}
	}


	private static class Entry {
		private final Class<? extends IBackupRule> classType;
		private final IPatternList patternList;

		public Entry(Class<? extends IBackupRule> type, IPatternList patternList) {
			classType = type;
			this.patternList = patternList;
		}
	}
}
