/*
 * Command-line zipper that archives a file or a directory's filtered children to the second
 * argument, or by default to the source path plus ".zip". The Zip object serves as its own zip
 * callback: it prints each file as it starts, ignores progress and never cancels.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;

public class Zip implements IZipCallBack {
	
	public void fileStarted(File f) {
		if (f != null) {
			System.out.println("Adding: " + f.getAbsolutePath());
		}
	}
	
	public void zipUpdate(long cnsmd) {
	}
	
	public boolean isCanceled() {
		return false;
	}
	
	public Zip() {
	}
	
	/**
	 * Only names not starting with the separator get the canonical current directory prepended,
	 * e.g. "data" run from /home/u becomes "/home/u/data".
	 */
	public static String checkFullPath(String fname) throws Exception {
		
		if (!fname.startsWith(File.separator)) {
			String currDir = (new File(".")).getCanonicalPath();
			fname = currDir + File.separator + fname;
		}
		return fname;
	}
	
	/**
	 * Matching is case-insensitive and anywhere in the name, so ".svn" and "x.SVN-base" are both
	 * rejected, as is null.
	 */
	public class SVNFilter implements FileFilter {
		public boolean accept(File f) {
			if (f == null)
				return false;
			if (!f.getName().toLowerCase().contains(".svn"))
				return true;
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 1) {
			System.out.println("Usage: Zip <sourceName> [archiveName]");
			System.exit(1);
		}
		
		Zip zip = new Zip();
		FileFilter ff = zip.new SVNFilter();
		
		String fname = checkFullPath(args[0]);
		File src = new File(fname);		  
		
		File archive = new File(src.getAbsolutePath() + ".zip");		  
		if (args.length > 1) {
			String aname = checkFullPath(args[1]);
			archive = new File(aname);
		}
		
		FileUtility.deleteAll(archive);
		
		File[] files = null;
		if (!src.isDirectory()) {
			files = new File[1];
			files[0] = src;
		} else {
			files = src.listFiles(ff);
		}
		FileUtility.zip(files, archive, ff, zip);
		System.exit(0);
   }
}
