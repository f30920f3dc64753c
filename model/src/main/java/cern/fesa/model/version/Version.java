/*
 * Parses, builds and orders three-part version numbers. The string constructor checks the whole
 * trimmed text against a pattern and records a development suffix. The integer constructor and the
 * NoCheck factories build a value without that check. Comparison, equality and hashing all use
 * only the three numbers.
 */
package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version "major.minor.tiny"; a development version carries the suffix "-DEV" (any case).
 * Whitespace around it is ignored.
 * Versions compare and are equal by their numbers alone.
 */
public class Version implements Comparable<Version> {

	private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-[dD][eE][vV])?");

	public int major;
	public int minor;
	public int tiny;
	private boolean dev;

	public Version(String version) throws FesaException {
		// A null text skips the matcher and ends in the same invalid-version exception as a
		// mismatch.
		Matcher matcher = version == null ? null : PATTERN.matcher(version.trim());
		if (matcher == null || !matcher.matches()) {
			throw new FesaException("Invalid version: " + version);
		}
		major = Integer.parseInt(matcher.group(1));
		minor = Integer.parseInt(matcher.group(2));
		tiny = Integer.parseInt(matcher.group(3));
		// Group 4 is the optional suffix, so "1.2.3-dev" sets dev while "1.2.3-beta" already fails
		// matches() above.
		dev = matcher.group(4) != null;
	}

	public Version(int major, int minor, int tiny) {
		this.major = major;
		this.minor = minor;
		// dev keeps its default of false here.
		this.tiny = tiny;
	}

	public static Version createVersionNoCheck(int major, int minor, int tiny) {
		return new Version(major, minor, tiny);
	}

	/**
	 * Reads the numbers that are there; a missing or non-numeric part counts as 0.
	 */
	public static Version createVersionNoCheck(String version) {
		int[] numbers = new int[3];
		String[] parts = version.split("\\.");
		for (int i = 0; i < parts.length && i < 3; i++) {
			// Keeps only the leading digits of each part: "2-DEV" gives 2 and "x1" gives "", which
			// counts as 0. So "1.2" becomes 1.2.0.
			String digits = parts[i].replaceAll("\\D.*", "");
			numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		return new Version(numbers[0], numbers[1], numbers[2]);
	}

	public boolean isDev() {
		return dev;
	}

	public boolean greaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	public boolean greaterThan(Version other) {
		return compareTo(other) > 0;
	}

	public boolean lowerThan(Version other) {
		return compareTo(other) < 0;
	}

	@Override
	public int compareTo(Version other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor) {
			return Integer.compare(minor, other.minor);
		}
		return Integer.compare(tiny, other.tiny);
	}

	@Override
	public boolean equals(Object other) {
		// Because dev is ignored, 1.0.0-DEV equals 1.0.0, which agrees with hashCode.
		return other instanceof Version && compareTo((Version) other) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + tiny;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + tiny + (dev ? "-DEV" : "");
	}
}
