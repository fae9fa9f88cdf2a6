/*
 * Runs Spotlight searches and reads item attributes through JNA proxies for Core Foundation and
 * Core Services, loaded once into a lazily built singleton. A query goes through createQuery, then
 * setSearchScope if wanted, then executeQuery, then reads of its results, and finally release.
 * With live updates the caller can poll isGatheringComplete and wrap reads in disableUpdates and
 * enableUpdates. Core Foundation strings are released by the method that made them, while query
 * handles stay with the caller until release.
 */
package com.renrilin.os.mac.spotlight;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Spotlight queries and item attributes through the Mac MDQuery and MDItem calls (CoreServices),
 * made with JNA. Every query and the strings handed to it are Core Foundation objects released
 * with CFRelease.
 */
public class Spotlight {

	private static final int kCFStringEncodingUTF8 = 0x08000100;
	private static final int kMDQuerySynchronous = 1;
	private static final int kMDQueryWantsUpdates = 4;
	/**
	 * isExcludedFromBackup reads this attribute and counts the item as excluded only when its
	 * value equals EXCLUDE_VALUE exactly.
	 */
	private static final String EXCLUDE_ATTRIBUTE = "com_apple_backup_excludeItem";
	private static final String EXCLUDE_VALUE = "com.apple.backupd";

	/**
	 * Built on the first getInstance call and then shared; if the constructor throws while loading
	 * a library, it stays null and the next call tries again.
	 */
	private static Spotlight instance;

	/**
	 * Opaque handles: the Pointer is private, so code outside Spotlight can only pass them back to
	 * its methods.
	 */
	public static class MDQueryRef {
		private final Pointer ref;

		MDQueryRef(Pointer ref) {
			this.ref = ref;
		}
	}

	public static class MDItemRef {
		private final Pointer ref;

		MDItemRef(Pointer ref) {
			this.ref = ref;
		}
	}

	private interface CoreFoundation extends Library {
		Pointer CFStringCreateWithCString(Pointer alloc, String s, int encoding);

		long CFStringGetLength(Pointer s);

		boolean CFStringGetCString(Pointer s, byte[] buffer, long size, int encoding);

		Pointer CFArrayCreate(Pointer alloc, Pointer[] values, long count, Pointer callBacks);

		void CFRelease(Pointer cf);
	}

	private interface CoreServices extends Library {
		Pointer MDQueryCreate(Pointer alloc, Pointer queryString, Pointer valueListAttrs, Pointer sortingAttrs);

		void MDQuerySetSearchScope(Pointer query, Pointer scopeDirectories, int options);

		boolean MDQueryExecute(Pointer query, long options);

		void MDQueryStop(Pointer query);

		void MDQueryDisableUpdates(Pointer query);

		void MDQueryEnableUpdates(Pointer query);

		boolean MDQueryIsGatheringComplete(Pointer query);

		long MDQueryGetResultCount(Pointer query);

		Pointer MDQueryGetResultAtIndex(Pointer query, long index);

		Pointer MDItemCreate(Pointer alloc, Pointer path);

		Pointer MDItemCopyAttribute(Pointer item, Pointer name);
	}

	private final CoreFoundation cf;
	private final CoreServices cs;
	private final Pointer arrayCallBacks;
	private final Pointer kMDItemPath;

	private Spotlight() {
		cf = Native.load("CoreFoundation", CoreFoundation.class);
		cs = Native.load("CoreServices", CoreServices.class);
		// The callbacks structure itself is what CFArrayCreate takes, so its address is kept, not
		// dereferenced; with these callbacks the array retains each element.
		arrayCallBacks = NativeLibrary.getInstance("CoreFoundation").getGlobalVariableAddress("kCFTypeArrayCallBacks");
		// kMDItemPath is a global that holds a CFString, so the pointer stored at its address is
		// read once to get the attribute name.
		kMDItemPath = NativeLibrary.getInstance("CoreServices").getGlobalVariableAddress("kMDItemPath").getPointer(0);
	}

	public static synchronized Spotlight getInstance() {
		if (instance == null) {
			instance = new Spotlight();
		}
		return instance;
	}

	/**
	 * True when a query can be created, which fails while the Spotlight index is not ready.
	 */
	public boolean isSpotlightAvailable() {
		try {
			// Any failure, including the IllegalArgumentException from createQuery or an error in
			// the native call, counts as unavailable.
			MDQueryRef q = createQuery("kMDItemPath == \"/\"");
			release(q);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public MDQueryRef createQuery(String queryString) {
		Pointer s = string(queryString);
		try {
			Pointer q = cs.MDQueryCreate(null, s, null, null);
			if (q == null) {
				throw new IllegalArgumentException("Spotlight could not create query: " + queryString);
			}
			return new MDQueryRef(q);
		} finally {
			cf.CFRelease(s);
		}
	}

	public void setSearchScope(MDQueryRef query, String[] paths) {
		Pointer[] strings = new Pointer[paths.length];
		for (int i = 0; i < paths.length; i++) {
			strings[i] = string(paths[i]);
		}
		Pointer array = cf.CFArrayCreate(null, strings, strings.length, arrayCallBacks);
		cs.MDQuerySetSearchScope(query.ref, array, 0);
		cf.CFRelease(array);
		for (Pointer s : strings) {
			cf.CFRelease(s);
		}
	}

	/**
	 * Without live updates the call returns once every result is gathered.
	 */
	public boolean executeQuery(MDQueryRef query, boolean liveUpdates) {
		// Only one flag is sent: synchronous blocks until gathering ends, while wants-updates
		// returns at once and keeps the result list changing.
		return cs.MDQueryExecute(query.ref, liveUpdates ? kMDQueryWantsUpdates : kMDQuerySynchronous);
	}

	public void stopQuery(MDQueryRef query) {
		cs.MDQueryStop(query.ref);
	}

	public void disableUpdates(MDQueryRef query) {
		cs.MDQueryDisableUpdates(query.ref);
	}

	public void enableUpdates(MDQueryRef query) {
		cs.MDQueryEnableUpdates(query.ref);
	}

	public boolean isGatheringComplete(MDQueryRef query) {
		return cs.MDQueryIsGatheringComplete(query.ref);
	}

	public int getResultCount(MDQueryRef query) {
		return (int) cs.MDQueryGetResultCount(query.ref);
	}

	/** The item belongs to the query; it is not released on its own. */
	public MDItemRef getResultAtIndex(MDQueryRef query, int index) {
		return new MDItemRef(cs.MDQueryGetResultAtIndex(query.ref, index));
	}

	public List<String> getAllFilePathsFromResults(MDQueryRef query) {
		int count = getResultCount(query);
		List<String> paths = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			// kMDItemPath is copied for each result and released after conversion; an item without
			// a path is skipped, so the list can be shorter than the count.
			Pointer path = cs.MDItemCopyAttribute(getResultAtIndex(query, i).ref, kMDItemPath);
			if (path != null) {
				paths.add(javaString(path));
				cf.CFRelease(path);
			}
		}
		return paths;
	}

	/**
	 * Whether backupd has marked the item at path as excluded from backup.
	 */
	public boolean isExcludedFromBackup(String path) {
		Pointer p = string(path);
		Pointer item = cs.MDItemCreate(null, p);
		cf.CFRelease(p);
		if (item == null) {
			return false;
		}
		Pointer name = string(EXCLUDE_ATTRIBUTE);
		Pointer value = cs.MDItemCopyAttribute(item, name);
		cf.CFRelease(name);
		// The item can be released before the value is read, because a copied attribute value is
		// owned by the caller on its own.
		cf.CFRelease(item);
		if (value == null) {
			return false;
		}
		String s = javaString(value);
		cf.CFRelease(value);
		// A failed conversion gives null, which never equals EXCLUDE_VALUE, so the result is
		// false.
		return EXCLUDE_VALUE.equals(s);
	}

	public void release(MDQueryRef query) {
		cf.CFRelease(query.ref);
	}

	private Pointer string(String s) {
		return cf.CFStringCreateWithCString(null, s, kCFStringEncodingUTF8);
	}

	private String javaString(Pointer cfString) {
		// Room for four bytes per UTF-16 unit plus the terminating NUL: a 10-unit string gets a
		// 41-byte buffer, and Native.toString stops at the first NUL.
		byte[] buffer = new byte[(int) cf.CFStringGetLength(cfString) * 4 + 1];
		if (!cf.CFStringGetCString(cfString, buffer, buffer.length, kCFStringEncodingUTF8)) {
			return null;
		}
		return Native.toString(buffer, "UTF-8");
	}
}
