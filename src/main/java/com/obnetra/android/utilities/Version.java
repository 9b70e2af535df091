package com.obnetra.android.utilities;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.util.Vector;

/**
 * Version class embodies the version string. The version string consists of 2, 3, or 4
 * components separated by dots. The string consists of digits.
 * <pre>
 * major.minor
 * major.minor.build
 * major.minor.build.revision
 * </pre>
 */
public class Version {

    /**
     * This is used when the platform resource is not an integer.
     */
    private static final int DEFAULT_PLATFORM = 9;

    /**
     * The tag that can be used for logging purposes - logger tag.
     */
	private static final String TAG = "QikVersion";
	
	private int major;
	private int minor;
	private int build;
	private int revision;
	
	public Version(int major, int minor, int build, int revision) {
		super();
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}
	
    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }

    public int getRevision() {
        return revision;
    }

	/**
	 * Parses the given version string and creates the corresponding 
	 * <code>Version</code> object. 
	 * @param version the version string to be parsed.
	 * @return the <code>Version</code> object corresponding to the given
	 * version string.
	 * @throws NumberFormatException if the version string is not correct.
	 */
	public static Version parseVersion(String version) throws NumberFormatException {
		int major = 0;
		int minor = 0;
		int build = 0;
		int revision = 0;
		if (version == null) {
			throw new NullPointerException();
		}
		Vector components = new Vector();
		StringBuffer component = new StringBuffer();
		for (int i = 0; i < version.length(); i++) {
			char c = version.charAt(i);
			// Every dot splits, so "1..2" gives an empty component and parseInt throws. Components
			// after the fourth are ignored.
			if (c != '.') {
				component.append(c);
			}
			else {
				components.addElement(component.toString());
				component.setLength(0);
			}
		}
		components.addElement(component.toString());
		
		if (components.size() >= 1) {
			major = Integer.parseInt((String)components.elementAt(0));
		}
		if (components.size() >= 2) {
			minor = Integer.parseInt((String)components.elementAt(1));
		}
		if (components.size() >= 3) {
			build = Integer.parseInt((String)components.elementAt(2));
		}
		if (components.size() >= 4) {
			revision = Integer.parseInt((String)components.elementAt(3));
		}
		
		return new Version(major, minor, build, revision);
	}
	
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof Version) {
			Version v = (Version)o;
			if (v.major == major && v.minor == minor && v.build == build && v.revision == revision) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the hash code.
	 */
	public int hashCode() {
		// Java precedence makes this major << (minor+24) << (build+16) << (revision+8), and shift
		// distances are taken mod 32. Equal versions still hash equally.
		return major << minor + 24 << build + 16 << revision + 8;
	}

	/**
	 * Returns the dotted version string; the revision is omitted when it is zero.
	 */
	public String toString() {
		// The build is always printed, so parse("1.2") prints as "1.2.0".
		return Integer.toString(major) + '.' 
		     + Integer.toString(minor) + '.'
		     + Integer.toString(build)
		     + (revision == 0 ? "" : "." + Integer.toString(revision));
	}
	
	/**
	 * Checks if this version is older than the version given as an argument.
	 * This implementation will return false when argument is null.
	 */
	public boolean isOlder(Version version) {
		// Compares major, then minor, then build, then revision. A component that is missing
		// counts as 0.
		return (version != null
		        && (version.major > major
		            || (version.major == major
		                && (version.minor > minor
		                    || (version.minor == minor
		                        && (version.build > build
		                            || (version.build == build
		                                && version.revision > revision)))))));
	}
	

    /** Return the platform number for the current version. */
    public static int getPlatform() {
        String versionString = QikApp.context().getString(R.string.qik_platform);
        QLog.v(TAG, "Platform string is: " + versionString);

        int result = DEFAULT_PLATFORM;
        try {
          result = Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
          QLog.w(TAG, "can't parse version");
        }

        QLog.v(TAG, "Platform is: " + result);

        return result;
    }

    /** Returns the platform number as a string. */
    public static String getPlatformString() {
        return Integer.toString(getPlatform());
    }
}
