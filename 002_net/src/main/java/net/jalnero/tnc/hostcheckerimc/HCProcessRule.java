/*
 * Checks whether a named process is running or absent, for one numbered rule in a policy's
 * properties. The process can optionally be pinned to one of several MD5 checksums of its binary.
 * The constructor reads "processN", a comma-separated "cksumN" list and "flagN". Each evaluate
 * call re-runs the HCProcessEnum scan, expands wildcards in the name against the names found, and
 * looks up the binary paths seen running. A name counts as found when it has any path and, if
 * checksums are set, one path's digest matches; the flag then decides whether found passes.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that encapsulates the enforcement logic for a process rule, including
 * setting up the rule from saved data and evaluating the rule on the host.
 * 
 * @see net.jalnero.tnc.hostcheckerimc.HCRule
 */
public class HCProcessRule extends HCRule {
    final static String cls = "HCProcessRule: ";

    /**
     * Process name, possibly holding environment variables and wildcards, which HCProcessEnum
     * expands at evaluation.
     */
    private String mName;
    private String mChecksumsString;
    /**
     * Null when cksumN is absent or blank; in that case any running path counts as a match.
     */
    private String[] mChecksums;
    /**
     * True requires the process to run and false denies it; the field stays false when processN is
     * empty.
     */
    private boolean mFlag;
    /**
     * Owned by this rule and refilled on each evaluate.
     */
    private HCProcessEnum mEnum = new HCProcessEnum();

    /**
     * Constructor initializes the rule from the saved properties, which is
     * stored in values starting with "process" followed by a number indicating
     * which process rule number.
     * 
     * @param props properties to initialize this instance from
     * @param num rule number to initialize from
     */
    public HCProcessRule(Properties props, int num) {
        super(props, num);
        if (null == props) {
            return;
        }
        mName = props.getProperty("process" + num);
        if (!HCUtil.isEmpty(mName)) {
            mChecksumsString = props.getProperty("cksum" + num);
            // The trimmed value is stored back, so a value of only spaces leaves mChecksums null.
            // For example, " ab12 , cd34 " yields two trimmed entries.
            if (mChecksumsString != null
                    && !HCUtil.isEmpty(mChecksumsString = mChecksumsString
                            .trim())) {
                StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
                mChecksums = new String[st.countTokens()];
                for (int i = 0; i < mChecksums.length; ++i) {
                    mChecksums[i] = ((String) st.nextElement()).trim();
                }
            }
            mFlag = HCUtil.getBoolInt(props.getProperty("flag" + num), "flag"
                    + num, REQUIRE_EXISTENCE);
        } else { // log error
            HCUtil.logError("No or empty process" + num + " in policy "
                    + mPolicyId);
        }
    }

    public HCProcessRule() {
    }

    /**
     * Returns the directory, with a trailing separator, of the first PATH entry holding an
     * executable file of this name, or an empty string. With PATH "/usr/bin:/bin" and the file
     * only in /bin, the result is "/bin/".
     */
    private static String getPath(String process) {
        String path = "";
        HCUtil.logInfo(cls + "searching PATH for " + process);
        String searchPath = System.getenv("PATH");
        if (!HCUtil.isEmpty(searchPath)) {
            StringTokenizer st = new StringTokenizer(searchPath,
                    File.pathSeparator);
            // Stops at the first hit, because path then becomes non-empty.
            while (st.hasMoreTokens() && 0 == path.length()) {
                File candidate = new File(st.nextToken(), process);
                if (candidate.isFile() && candidate.canExecute()) {
                    String found = candidate.getPath();
                    HCUtil.logInfo(cls + "whereis output = " + found);
                    path = found.substring(0,
                            found.lastIndexOf(File.separator) + 1);
                }
            }
        }
        if (0 != path.length()) {
            HCUtil.logInfo(cls + "path for command " + process + " = " + path);
        } else {// log error
            HCUtil.logError(cls + "whereis " + process + "failed;"
                    + " cannot get path");
        }
        return path;
    }

    private String checkChecksum(String path, String checksum) {
        String failure = null;
        if (!checksum.equalsIgnoreCase(HCProcessEnum.computeChecksum(path))) {
            failure = "Checksum does not match";
        }
        return failure;
    }

    /**
     * @see net.jalnero.tnc.hostcheckerimc.HCRule#evaluate()
     */
    public String evaluate() {
        String failure = null;
        // Re-runs ps so the maps reflect the processes running now; enumerate clears the previous
        // results first.
        mEnum.enumerate();
        // A literal name comes back as a one-element list even when it is not running. Only a
        // wildcard that matches nothing, or a name that substitutes to null, gives an empty list.
        Vector pnames = mEnum.expandProcessNames(mName);
        for (int i = 0; i < pnames.size() && null == failure; ++i) {
            String ps = (String) pnames.get(i);
            // Keys include both bare names and full pathnames, so a rule may name either.
            Vector targetProcessPaths = (Vector) mEnum.mProcessNames.get(ps);
            boolean found = false;
            if (targetProcessPaths != null) {
                for (int j = 0; j < targetProcessPaths.size() && !found; ++j) {
                    if (null != mChecksums) {
                        String path = (String) targetProcessPaths.get(j);
                        // A path without a leading separator means ps showed no directory, so the
                        // binary is located through PATH before hashing.
                        if (!path.startsWith(File.separator)) {
                            // support with/without the process directory path
                            // prefix
                            path = getPath(ps) + ps;
                        }
                        String checksum = HCProcessEnum.computeChecksum(path);
                        // An unreadable binary yields a null checksum and so never matches.
                        if (checksum != null) {
                            for (int k = 0; k < mChecksums.length && !found; ++k) {
                                if (checksum.equalsIgnoreCase(mChecksums[k])) {
                                    found = true;
                                }
                            }
                        }
                        HCUtil.logInfo(cls + "Process checksum"
                                + (found ? " matches" : " does not match")
                                + " an expected checksum");
                    } else {
                        found = true;
                    }
                }
            }
            // The first name that breaks the flag ends the loop; for a denied wildcard, any one
            // matching running process fails the rule.
            if (!mFlag) {
                HCUtil.logInfo(cls + "denied process " + (found ? " is" : " is not") + " running");
                if (found) {
                    failure = "Found restricted process";
                }
            } else {
                HCUtil.logInfo(cls + "required process " + (found ? " is" : " is not") + " running");
                if (!found) {
                    failure = "Required process not found";
                }
            }
        }
        // When the expansion is empty, a required pattern fails and a denied one passes.
        if (pnames.size() == 0) {
            if(mFlag) {
                HCUtil.logInfo(cls + "no processes matching required pattern ");
                failure = "Required process not running";
            }
            else {
                HCUtil.logInfo(cls + "no processes matching denied pattern ");
            }
        }
        // Null means the rule passed.
        return failure;
    }
}
