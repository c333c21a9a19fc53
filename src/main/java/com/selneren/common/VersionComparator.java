package com.selneren.common;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.regex.Pattern;

/**
 * VersionComparator is used to compare version numbers based on the strategy currently 
 * defined. At its core it needs to do some validations on the inflowing versions (like 2,4,1 for 2.4.1), so 
 * that we can arrive at the definitions of newer and older.
 */
public class VersionComparator {

    private static Log log = Logging.getLog(VersionComparator.class);
    /**
     * Accepts only digits and dots.
     */
    private static Pattern numericRegex = Pattern.compile("[0-9.]*");

    /** Compares two versions using only their first two numbers, after checking that they contain only digits
     * separated by a dot.
     * @param versionString1 The first version to compare.
     * @param versionString2 The second version to compare.
     * @return A positive value if versionString1 is newer than versionString2; 0 if they are the same; and a negative value if 
     * versionString1 is older than versionString2*/
    public static int compareVersionUptoTwoNumbers(String versionString1, String versionString2) {
        // Example: "2.4.9" vs "2.4.1" become "2.4" vs "2.4" and compare equal. "3" vs "3.0.5"
        // become "3" vs "3.0", which are also equal.
        String truncatedversionString1 = truncate(checkVersionString(versionString1));
        String truncatedversionString2 = truncate(checkVersionString(versionString2));
        return compare(truncatedversionString1, truncatedversionString2);
    }

    /** Compare two version strings.
     * @param versionString1 The first version to compare.
     * @param versionString2 The second version to compare.
     * @return A positive value if versionString1 is newer than versionString2; 0 if they are the same; and a negative value if 
     * versionString1 is older than versionString2*/
    public static int compare(String versionString1, String versionString2) {

        // Tokens are compared as integers, so "1.10" is newer than "1.9" and "1.02" equals "1.2".
        // A token beyond int range throws NumberFormatException.
        String[] version1 = checkVersionString(versionString1).split("\\.");
        String[] version2 = checkVersionString(versionString2).split("\\.");

        int result = 0;
        // Versions with the same number of tokens are compared token by token
        if (version1.length == version2.length) {
            for (int strIndex = 0; strIndex < version1.length; strIndex++) {
                result = compareToken(version1[strIndex], version2[strIndex]);
                if (result != 0) {
                    // The first token that differs is enough to consider the entire version unequal.
                    break;
                }
            }
        } else {
            result = compareUnequalVersions(version1, version2);
        }
        return result;
    }
    
    private static String checkVersionString(String versionString) {
        String version;
        // A null or empty input counts as "0", so it equals "0.0" and is older than any nonzero
        // version.
        if (versionString != null && !versionString.equals("")) {
            // Remove any "-SNAPSHOT" suffix from development releases
            version = versionString.replace("-SNAPSHOT", "");
            //Checking that the version passed in doesn't contain characters
            if (isValid(version)) {
                return version;
            } else {
                // Only the exact "-SNAPSHOT" text is removed. Any other suffix, such as "-RC1",
                // fails the check and throws.
                log.debug("The string passed into Version Comparator"
                        + "should contains only digits separated by '.' " + version);

                throw new IllegalArgumentException("The string passed into Version Comparator"
                        + "should contains only digits separated by '.' " + version);
            }

        } else {
            version = "0";
        }
        return version;
    }
    
    private static String truncate(String version) {
        String truncatedVersion;
        String[] token = version.split("\\.");
        // A single token is kept whole. Otherwise only the first two tokens remain, so "2.4.1"
        // becomes "2.4".
        if (token.length == 1) {
            truncatedVersion = version;
        } else {
            truncatedVersion = token[0] + "." + token[1];
        }
        return truncatedVersion;
    }

    private static boolean isValid(String versionString) {
        boolean isVersionValid = false;
        if (numericRegex.matcher(versionString).matches()) {
            isVersionValid = true;
        }
        return isVersionValid;
    }

    private static int compareUnequalVersions(String[] version1, String[] version2) {
        String[] compareString1 = version1;
        String[] compareString2 = version2;
        boolean flip = false;
        // Puts the longer version first. flip records the swap so the sign of the result still
        // compares version1 against version2.
        if (version1.length < version2.length) {
            compareString1 = version2;
            compareString2 = version1;
            flip = true;
        }
        // If the longer version only adds zeroes we consider them identical.
        for (int version2Index = 0; version2Index < compareString2.length; version2Index++) {
            int result = compareToken(compareString1[version2Index], compareString2[version2Index]);
            if (result != 0) {
                if (flip) {
                    if (result == 1) {
                        return -1;
                    }
                    if (result == -1) {
                        return 1;
                    }
                }
                return result;
            }
        }

        for (int version1Index = compareString2.length; version1Index < compareString1.length; ++version1Index) {
            final boolean nonZeroVersion = Integer.valueOf(compareString1[version1Index]) > 0;
            if (nonZeroVersion) {
                if (flip) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }

    private static int compareToken(String nextToken, String nextToken2) {
        int compareTokenValues = Integer.valueOf(nextToken).compareTo(Integer.valueOf(nextToken2));
        return compareTokenValues;
    }
}
