/*
 * Expands placeholder entries in a PathSet (those whose compare path starts with ":") into real
 * paths on this machine. replaceVariables removes each placeholder and resolves it through
 * replace, which tries the variables in a fixed order and stops at the first one that matches.
 * Only resolved paths that exist on disk are added back, and each keeps the selected and
 * undetermined flags of the placeholder it came from. Single variables such as :documents yield at
 * most one path from one home directory. The :all variables yield one path per home returned by
 * SystemProperties.getUserHomes(), and the folder getters choose names by OS flags read once when
 * the class loads.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class PathSetVariables {
	
	private static final Logger log =
			LoggerFactory.getLogger(PathSetVariables.class.getName());
	
    /**
     * Leading marker of every variable; each Variables constant is built by prefixing it, and
     * isPathSetVariable tests only for it.
     */
    public static final String INDICATOR = ":";

	/**
	 * Inline regex flag prepended to a variable so replaceAll matches it in any letter case,
	 * pairing with the lower-cased contains check that decides whether a variable is present.
	 */
	private static final String CI = "(?i)";

    /**
     * These OS flags are read once at class load and select the folder names returned by the
     * getters below.
     */
    private static boolean win = SystemProperties.isOs(Os.Windows);

    private static boolean winVista = SystemProperties.isOsVersion(OsVersion.WindowsVista);
	
	private static boolean mac = SystemProperties.isOs(Os.Macintosh);

    public static boolean isPathSetVariable(Path p) {
    	return p.getComparePath().startsWith(INDICATOR);
    }

	/**
	 * Replaces any PathSet variables with values for this machine
	 */
	public static void replaceVariables(PathSet pathSet) {
		String userHome = SystemProperties.getUserHome();
		replaceVariables(pathSet, userHome);
	}
	
	/**
	 * userHome feeds only the single-user variables; the :all variables always expand over
	 * SystemProperties.getUserHomes(), whatever is passed here.
	 */
	public static void replaceVariables(PathSet pathSet, String userHome) {
		if (LangUtils.hasValue(userHome)) {
			// A null or empty home is passed on unchanged, and the user-based getters then return
			// null, so those variables resolve to nothing and their placeholders are dropped.
			userHome = FileUtility.fixSeparators(userHome);
		}
		List<String> userHomes = SystemProperties.getUserHomes();
		// The TreeSet collapses expansions that compare equal, so two placeholders resolving to
		// the same folder add it once.
		Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());
    	Collection<Path> paths = pathSet.getAllPaths();
    	for (Path path : paths) {
    		String comparePath = path.getComparePath();
    		if (comparePath.startsWith(INDICATOR)) {
    			// path=:documents
    			pathSet.removeEntry(path);

    			// Forcing a trailing slash makes every expansion a directory: ":documents" becomes
    			// ":documents/", then for example "/home/u/Documents/", which is built below as a
    			// directory Path because it ends in "/".
    			if (!path.isDirectory()) {
    				comparePath += "/";
    			}
    			List<String> newPaths = replace(comparePath, userHome, userHomes);
    			// newPaths is null when no variable resolved and empty when an :all variable
    			// matched but none of its folders exist; either way the placeholder, already
    			// removed, is not replaced.
    			if (newPaths != null && newPaths.size() > 0) {
    				for (String newPath : newPaths) {
    					Path replacedPath = new Path(newPath, newPath.endsWith("/"));
		    			replacedPath.setSelected(path.isSelected());
		    			replacedPath.setUndetermined(path.isUndetermined());
		    			replacedPaths.add(replacedPath);		    			
    				}
    			}
    		}
    	}
		// The collected paths are added in the reverse of the comparator's order.
		List<Path> reversed = new ArrayList<Path>(replacedPaths);
		Collections.reverse(reversed);
		for (Path replacedPath : reversed) {
			pathSet.addPath(replacedPath);
		}
		
    	// an empty PathSet is marked as cleared
    	if (pathSet.isEmpty()) {
    		// For example, a set that held only placeholders, none of which resolved, ends up
    		// empty and is flagged as cleared.
    		pathSet.setCleared(true);
    	}
	}

    /**
     * Variables are tried in this order and the first non-null result wins, so a path is expanded
     * for one variable only. A variable that is missing from the path, has no replacement on this
     * OS, or whose result does not exist yields null and lets the next one be tried.
     */
    private static List<String> replace(String path, String userHome, List<String> userHomes) {
    	List<String> newPaths = null;
    	// Worked case on a non-Windows machine: ":main/usr/" becomes "//usr/" because the main dir
    	// is "/", and the loop collapses it to "/usr/".
    	if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
    		// collapse doubled "//" in the replaced paths
    		List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
    		for(String newPath : newPaths) {
    			newPath = newPath.replaceAll("//", "/");
    			newPathsFixed.add(newPath);
    		}
    		newPaths = newPathsFixed;
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.APPLICATIONS, getApplicationsDir())) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
    		return newPaths;
    	} else if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_USERS, userHomes)) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
    		return newPaths;
    	} else if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
    		return newPaths;
    	} 
    	// Reached only when every attempt returned null, so the result is null.
    	return newPaths;
    }
    
    /**
     * Returns a one-element list when the variable occurs, a replacement exists and the replaced
     * path exists on disk; otherwise it returns null.
     */
    private static List<String> replace(String path, String variable, String replacement) {
    	if (path.toLowerCase().contains(variable)) {
    		if (replacement != null) {
	    		// replaceAll substitutes every occurrence of the variable, not just the first.
	    		String result = path.replaceAll(CI + variable, replacement);
	    		if (exists(result)) {
	    			// only add if exists
	    			log.trace("Found PathSet variable for path=" + path + ", result=" + result);
	    			return Arrays.asList(result);  
	    		} else {
	    			log.trace("Found PathSet variable but path does not exists for " + result);
	    		}
    		} else {
    			log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
    		} 
    	}
		return null;
    }

    /**
     * Builds one candidate per replacement and keeps those that exist. It returns an empty list,
     * not null, when the variable is present but no candidate exists, and null when the variable
     * is absent or there are no replacements.
     */
    private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
    	if (path.toLowerCase().contains(variable)) {
    		if (replacements != null && replacements.size() > 0) {
    			List<String> results = new ArrayList<String>();
    			for (String replacement : replacements) {
    	    		String result = path.replaceAll(CI + variable, replacement);
    	    		if (exists(result)) {
    	    			// only add if exists
    	    			log.trace("Found PathSet variable for path=" + path + ", result=" + result);
    	    			results.add(result);  
    	    		} else {
    	    			log.trace("Found PathSet variable but path does not exists for " + result);
    	    		}
    			}
    			return results;
    		} else {
    			log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
    		}
    	}
		return null;
    }
    
    /**
     * A null or empty string counts as not existing; otherwise the filesystem is checked.
     */
    private static boolean exists(String s) {
    	// expect s to have slash characters
    	return LangUtils.hasValue(s) ? new File(s).exists() : false;
    }

    public static String getMainDir() {
    	// For example, with a Windows root of "C:" this gives "C:/", and "/" on any other OS.
    	return win ? SystemProperties.getWinOSRoot() + "/" : "/";
    }

    /**
     * Returns null on operating systems other than Windows and Macintosh, so :applications never
     * resolves there.
     */
    public static String getApplicationsDir() {
    	if (win) {
    		return SystemProperties.getWinOSRoot() + "/Program Files";
    	} else if (mac) {
    		return "/Applications";
    	}
        return null;
    }

    /**
     * Every OS branch yields userHome + "/Desktop"; only an invalid home gives null.
     */
    public static String getDesktopDir(String userHome) {
    	if (!isValidHome(userHome)) {
    		return null;
    	}

    	if (win) {
    		return userHome + "/Desktop";
    	} else if (mac) {
    		return userHome + "/Desktop";
    	}
    	// if it were possible to determine if it were gnome/kde/etc. using Desktop directly, else:
        return userHome + "/Desktop"; 
    }

    public static String getDocumentsDir(String userHome) {
    	if (!isValidHome(userHome)) {
    		return null;
    	}

    	if (win) {
    		// Windows folder names depend on the winVista flag: "/Documents" when it is set, "/My
    		// Documents" otherwise.
    		return userHome + (winVista ? "/Documents" : "/My Documents");
    	} else if (mac) {
    		return userHome + "/Documents";
    	}
    	// if it were possible to determine if it were gnome/kde/etc. using Documents directly, else:
        return userHome + "/Documents"; 
    }

    public static String getMusicDir(String userHome) {
    	if (!isValidHome(userHome)) {
    		return null;
    	}

    	if (win) {
    		// With the flag off, music sits under "My Documents"; the same layout is used for
    		// pictures and videos below.
    		return userHome + (winVista ? "/Music" : "/My Documents/My Music");
    	} else if (mac) {
    		return userHome + "/Music";
    	}
    	// if it were possible to determine if it were gnome/kde/etc. using Music directly, else:
        return userHome + "/Music"; 
    }

    public static String getPicturesDir(String userHome) {
    	if (!isValidHome(userHome)) {
    		return null;
    	}

    	if (win) {
    		return userHome + (winVista ? "/Pictures" : "/My Documents/My Pictures");
    	} else if (mac) {
    		return userHome + "/Pictures";
    	}
    	// if it were possible to determine if it were gnome/kde/etc using Pictures directly, else:
        return userHome + "/Pictures"; 
    }

    public static String getMoviesDir(String userHome) {
    	if (!isValidHome(userHome)) {
    		return null;
    	}

    	if (win) {
    		return userHome + (winVista ? "/Videos" : "/My Documents/My Videos");
    	} else if (mac) { 
    		return userHome + "/Movies";
    	}
    	// if it were possible to determine if it were gnome/kde/etc using Videos directly, else:
        return userHome + "/Videos";
    }
    
	/**
	 * A null list gives null, which replaceWithAll treats as having no replacement. Homes rejected
	 * by isValidHome are skipped, so the result can be shorter than the input.
	 */
	public static List<String> getDesktopDirs(List<String> userHomes) {
		if (userHomes == null) {
			return null;
		}

		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getDesktopDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Same shape as getDesktopDirs: null in, null out; invalid homes skipped.
	 */
	public static List<String> getDocumentsDirs(List<String> userHomes) {
		if (userHomes == null) {
			return null;
		}

		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getDocumentsDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	public static List<String> getMusicDirs(List<String> userHomes) {
		if (userHomes == null) {
			return null;
		}

		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getMusicDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	public static List<String> getPicturesDirs(List<String> userHomes) {
		if (userHomes == null) {
			return null;
		}

		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getPicturesDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Same shape as getDesktopDirs, using the per-OS movies folder name.
	 */
	public static List<String> getMoviesDirs(List<String> userHomes) {
		if (userHomes == null) {
			return null;
		}

		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getMoviesDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

    private static boolean isValidHome(String userHome) {
		return LangUtils.hasValue(userHome);
	}
    
    /**
     * Names are lower case because replace and replaceWithAll look for them in a lower-cased path.
     */
    public interface Variables {

    	String MAIN 			= INDICATOR + "main";
    	String OS		 	    = INDICATOR + "os";
    	String APPLICATIONS 	= INDICATOR + "applications";
    	
    	String USER 			= INDICATOR + "user";
    	String DESKTOP 			= INDICATOR + "desktop";
    	String DOCUMENTS 		= INDICATOR + "documents";
    	String MUSIC 			= INDICATOR + "music";
    	String PICTURES 		= INDICATOR + "pictures";
    	String MOVIES 			= INDICATOR + "movies";

    	String ALL_USERS 		= INDICATOR + "allusers";
    	String ALL_DESKTOPS 	= INDICATOR + "alldesktops";
    	String ALL_DOCUMENTS 	= INDICATOR + "alldocuments";
    	String ALL_MUSIC 		= INDICATOR + "allmusic";
    	String ALL_PICTURES 	= INDICATOR + "allpictures";
    	String ALL_MOVIES 		= INDICATOR + "allmovies";
    }

}
