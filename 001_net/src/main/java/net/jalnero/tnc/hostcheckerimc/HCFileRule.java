package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * File check HC rule class.
 */
public class HCFileRule extends HCRule {
    final static String cls = "HCFileRule: ";

    /**
     * 86,400,000 fits in an int, and dividing a long by it gives whole days with the remainder cut
     * off, so 2.9 days of milliseconds counts as 2.
     */
    final static int MILLISEC_PER_DAY = 3600 * 24 * 1000;
    final static int FILE_FOUND = 0;
    final static int FILE_FOUND_TOO_OLD = 1;
    final static int FILE_FOUND_BAD_CHECKSUM = 2;
    final static int FILE_FOUND_BAD_VERSION = 3;
    final static int FILE_FOUND_NO_VERSION = 4;
    final static int FILE_NOT_FOUND = 5;

	String mRulename;
    int mRuleid;
    // file path; may contain environment variables and wildcards
    String mPath;
    String mChecksumsString; // from policy file (comma separate)
    String [] mChecksums;    // collection of checksums
    boolean mFlag;
    int mAge;
    long mLastTooOldFileAge;  // age in days

    /**
     * HCFileRule class constructor.
     * @param props policy properties.
     * @param ruleNum rule number.
     */
    public HCFileRule(Properties props, int ruleNum) {
        super(props, ruleNum);

        // With no properties the rule keeps its defaults: null path, no checksums, flag false and
        // age 0.
        if (null == props)
            return;

        // get name of file to exist or not exist
        mPath = props.getProperty("file" + ruleNum);

        if (!HCUtil.isEmpty(mPath)) {
            // get file checksums
            mChecksumsString = props.getProperty("cksum" + ruleNum);
            // mChecksums stays null when cksum is absent or blank; findFile tests mChecksumsString
            // before checkChecksum reads mChecksums.
            if (null != mChecksumsString) {
                mChecksumsString = mChecksumsString.trim();
                if (!HCUtil.isEmpty(mChecksumsString)) {
                    // Empty items are dropped, so "a,,b" gives two entries; a value of only commas
                    // gives an empty array that never matches.
                    StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
                    int size = st.countTokens();
                    mChecksums = new String[size];
                    for (int i = 0; i < size; i++) {
                        mChecksums[i] = ((String)st.nextElement()).trim();
                    }
                }
            }

            // get flag
            mFlag = HCUtil.getBoolInt(props.getProperty("flag" + ruleNum), "flag" + ruleNum, true) ? true : false;

            // get is file allowed to be older than specified # of days: -1 = don't care
            mAge = HCUtil.getInt(props.getProperty("age" + ruleNum), "age" + ruleNum, -1);
        } else
            HCUtil.logError("No or empty file" + ruleNum + " in policy " + mPolicyId);
    }

    // Perform Mac and Linux file name wildcard expansion.
    private static Vector expandFilePaths(String filePath) {
        Vector expandedFilePaths = new Vector();

        // Variables are substituted before the wildcard test, so wildcards that come out of a
        // variable's value are expanded too.
        filePath = HCUtil.substituteEnvVars(filePath);

        // environment variable substitution may fail;
        // guard against NullPointerException
        if (filePath == null)
            return expandedFilePaths;

        // Only the last path component is expanded. The regex is matched against each listed
        // file's full path, which starts with the same directory prefix.
        if (HCUtil.containsWildcards(filePath)) {
            String regex = HCUtil.convertWildcardsToRegex(filePath);
            HCUtil.logInfo(cls + "filepath " + filePath + " converted to regex " + regex);
            Pattern filePathPattern = Pattern.compile(regex);
            // A wildcard path with no separator has no directory to list and gives an empty
            // result.
            int lastSepIdx = filePath.lastIndexOf(File.separator);
            if (lastSepIdx != -1) {
                File dir = new File(filePath.substring(0, lastSepIdx));
                // listFiles returns null when the directory does not exist, is not a directory or
                // cannot be read.
                File [] files = dir.listFiles();
                if (files != null) {
                    for (int i=0; i<files.length; i++) {
                        String name = files[i].getPath();
                        if (filePathPattern.matcher(name).matches())
                            expandedFilePaths.add(name);
                    }
                } else
                    HCUtil.logError(cls + "invalid filepath " + filePath + "; no matching files");
            }
        } else {
            // A path without wildcards is returned even when no such file exists; callers check
            // existence themselves.
            expandedFilePaths.add(filePath);
        }
        return expandedFilePaths;
    }

    // Return true if file is too old; otherwise, return false.
    private boolean isFileTooOld(File file, String filePath, int age) {
        long timeNow = System.currentTimeMillis();
        long fileAge = 0;
        try {
            // File.lastModified returns 0 on an I/O error, which gives a huge age, so such a file
            // counts as too old.
            fileAge = (timeNow - file.lastModified()) / MILLISEC_PER_DAY;
            HCUtil.logInfo(cls + "file " + filePath + "; expected age = " + age +
                           "; actual age = " + fileAge);
            // The age limit is exclusive: with age 7, a file 7 days and 1 hour old fails. With age
            // 0, every file fails unless its time stamp is in the future.
            if (fileAge >= age) {
                mLastTooOldFileAge = fileAge;
                return true;
            } else
                return false;

        } catch (SecurityException e) {
            HCUtil.logException(e);
            // -1 marks an age that could not be read; evaluate shows it as the age in its reason
            // text.
            mLastTooOldFileAge = -1;
            return true;
        }
    }

    // Return true if checksum matches; otherwise, return false.
    private boolean checkChecksum(File file, String filePath) {
        boolean match = false;
        // A null checksum never matches, so an unreadable file reports a bad checksum.
        String checksum = HCUtil.computeFileMD5(file);
        if (checksum != null) {
            for (int i=0; i<mChecksums.length && !match; i++) {
                match = checksum.equalsIgnoreCase(mChecksums[i]);
            }
        }
        HCUtil.logInfo(cls + "file " + filePath + "; actual checksum = " + checksum + (match?" matches":" does not match") + " an expected checksum in " + mChecksumsString);
        return match;
    }

    // Return a HC constant integer value indicating the success
    // or the kind of failure for this file rule.
    private int findFile() {
        // Only FILE_FOUND ends the loop. A later existing file replaces an earlier failure status,
        // and a missing file leaves the last status as it was.
        int status = FILE_NOT_FOUND;
        Vector fileNames = expandFilePaths(mPath);
        for (int i=0; i<fileNames.size() && status != FILE_FOUND; ++i) {
            String filePath = (String)fileNames.get(i);
            File file = new File(filePath);
            if (file.exists()) {
                // Age is checked before checksum, so a file that is too old is never hashed.
                if (mAge != -1 && isFileTooOld(file, filePath, mAge)) {
                    // file too old
                    status = FILE_FOUND_TOO_OLD;
                }
                else if (!HCUtil.isEmpty(mChecksumsString) && !checkChecksum(file, filePath)) {
                    status = FILE_FOUND_BAD_CHECKSUM;
                }
                else {
                    status = FILE_FOUND;
                }
            }
        }
        return status;
    }

    /**
     * Evaluate required file or denied file rule.
     * @return null if rule is compliant, otherwise return the reason that
     * the rule is not satisfied.
     */
    public String evaluate() {
        String reason = null;
        int fileRuleState = findFile();
        // For a denied file, a file that exists but is too old or has a bad checksum counts as
        // absent and satisfies the rule.
        if ((FILE_FOUND == fileRuleState && true == mFlag) || (FILE_FOUND != fileRuleState && false == mFlag)) {
            ;   // rule is satisfied
        } else {
            if (mFlag) {
                switch (fileRuleState) {
                case (FILE_FOUND_TOO_OLD):
                    HCUtil.logInfo(cls + mPath + " is " + mLastTooOldFileAge + " days old, expect: less than " + mAge + " days");
                    // The reason names the policy path as written, not the expanded file that
                    // failed.
                    reason = mPath + " is " + mLastTooOldFileAge + " days old, expect: less than " + mAge + " days";
                    break;
                case (FILE_FOUND_BAD_CHECKSUM):
                    reason = mPath + " checksum does not match";
                    break;
                default:
                    HCUtil.logInfo(cls + "required file " + mPath + " does not exist");
                    reason = mPath + " not found";
                }
            } else {
                HCUtil.logInfo(cls + "denied file " + mPath + " exists");
                reason = mPath + " found";
            }
        }
        return reason;
    }

    /**
     * Delete file specified by argument.
     * @param filePath path name of file to be deleted
     */
    public static void deleteFile(String filePath) {
        Vector fileNames = expandFilePaths(filePath);
        for (int i=0; i<fileNames.size(); i++) {
            // filePath is reused for each expanded name, so the log further down shows the
            // argument only when nothing matched.
            filePath = (String)fileNames.get(i);
            HCUtil.logInfo(cls + "deleting file " + filePath);
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleted = false;
                try {
                    // A SecurityException leaves deleted false, so both error messages are logged.
                    deleted = file.delete();
                } catch (SecurityException e) {
                    HCUtil.logError(cls + "security exception trying to delete file" + filePath + ": " + e.toString());
                }
                if (!deleted)
                    HCUtil.logError(cls + "file " + filePath + " was not deleted");
            } else
                HCUtil.logInfo(cls + "file  " + filePath + " does not exist");
        }
        if (fileNames.size() == 0)
            HCUtil.logInfo(cls + "no files matching delete path " + filePath);
    }

}
