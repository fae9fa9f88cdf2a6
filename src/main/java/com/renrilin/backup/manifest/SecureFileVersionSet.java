/*
 * Holds a set of SecureFileVersion either as flattened byte arrays or as a sorted TreeSet and
 * converts between them lazily. rebuild decodes the flattened form the first time the set is
 * needed, and every change drops the flattened form so that toBytes encodes it again.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class SecureFileVersionSet {
	private Object[] flattened;
	private TreeSet<SecureFileVersion> fileVersions;

	public SecureFileVersionSet() {

	}

	public SecureFileVersionSet(Object[] flattened) {
		this.flattened = flattened;
	}

	/**
	 * Decrypts each entry in sorted order into a new FileVersionSet.
	 */
	public FileVersionSet toFileVersionSet(ICipherPair cipher) throws CryptoException {
		FileVersionSet set = new FileVersionSet();
		List<SecureFileVersion> entries = getFileVersions();
		for (SecureFileVersion entry : entries) {
			set.add(entry.toFileVersion(cipher));
		}
		return set;
	}

	/**
	 * Setting flattened to null forces toBytes to encode the changed set afresh.
	 */
	public synchronized void add(SecureFileVersion fileVersion) {
		rebuild();
		fileVersions.add(fileVersion);
		flattened = null;
	}

	public synchronized void add(SecureFileVersionSet fileVersionSet) {
		addAll(fileVersionSet.getFileVersions());
	}

	public synchronized void addAll(Collection<SecureFileVersion> fileVersions) {
		rebuild();
		this.fileVersions.addAll(fileVersions);
		flattened = null;
	}

	public synchronized List<SecureFileVersion> getFileVersions() {
		rebuild();
		return new ArrayList<SecureFileVersion>(fileVersions);
	}
	
	public synchronized int size() {
		rebuild();
		return fileVersions.size();
	}
	
	/**
	 * For a set made with no argument and never used, fileVersions is still null and this returns
	 * an empty array.
	 */
	public synchronized Object[] toBytes() {
		if (flattened == null) {
			flattened = SecureFileVersion.toBytes(fileVersions);
		}
		return flattened;
	}

	/**
	 * Runs its conversion only once; after that, the TreeSet is the working copy and flattened
	 * serves only as a cache.
	 */
	private synchronized void rebuild() {
		if (fileVersions == null) {
			if (flattened != null) {
				fileVersions = SecureFileVersion.fromBytes(flattened);
			}
			else {
				fileVersions = new TreeSet<SecureFileVersion>();
			}
		}
	}
}
