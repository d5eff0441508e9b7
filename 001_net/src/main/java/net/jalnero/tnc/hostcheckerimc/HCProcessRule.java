package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Process check HC rule class.
 */
public class HCProcessRule extends HCRule {
    final static String cls = "HCProcessRule: ";

    private String mName;
    private String mChecksumsString; // from policy file (comma separate)
    private String [] mChecksums;    // collection of checksums
    private boolean mFlag;
    private HCProcessEnum mEnum;

    /**
     * HCProcessRule class constructor.
     * @param props policy properties.
     * @param ruleNum rule number.
     */
    public HCProcessRule(Properties props, int ruleNum) {
        super(props, ruleNum);
        // The enumerator is created before the null check, so every instance has one.
        mEnum = new HCProcessEnum();

        // sanity check
        if (null == props)
            return;

        // get name of process that must be running
        mName = props.getProperty("process" + ruleNum);

        if (!HCUtil.isEmpty(mName)) {
            // get process check sums
            mChecksumsString = props.getProperty("cksum" + ruleNum);
            if (null != mChecksumsString) {
                mChecksumsString = mChecksumsString.trim();
                if (!HCUtil.isEmpty(mChecksumsString)) {
                    StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
                    int size = st.countTokens();
                    mChecksums = new String[size];
                    // A value of only commas gives an empty non-null array, so no running process
                    // can satisfy the checksum test.
                    for (int i = 0; i < size; i++)
                        mChecksums[i] = ((String)st.nextElement()).trim();
                }
            }

            // get flag
            mFlag = HCUtil.getBoolInt(props.getProperty("flag" + ruleNum), "flag" + ruleNum, true)? true : false;
        } else
            HCUtil.logError("No or empty process" + ruleNum + " in policy " + mPolicyId);
    }
    
    /**
     * Default HCProcessRule class constructor.
     */
    public HCProcessRule() {
        // mName stays null and mFlag false, so this instance acts as a denied-process rule.
        super();
        mEnum = new HCProcessEnum();
    }

    // Return the full path of an executable found in the PATH directories,
    // or null if there is none.
    private static String findInSearchPath(String command) {
        String searchPath = System.getenv("PATH");
        if (HCUtil.isEmpty(command) || null == searchPath)
            return null;
        // Empty PATH entries are dropped; directories are tried in order and the first executable
        // regular file wins.
        StringTokenizer st = new StringTokenizer(searchPath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            File candidate = new File(st.nextToken(), command);
            if (candidate.isFile() && candidate.canExecute())
                return candidate.getPath();
        }
        return null;
    }

    // Return the directory of a command.
    private static String getPath(String command) {
        // An empty result makes the caller fall back to the bare command name.
        String path = "";
        HCUtil.logInfo(cls + "searching PATH for " + command);
        String result = findInSearchPath(command);
        if (!HCUtil.isEmpty(result)) {
            HCUtil.logInfo(cls + "whereis output = " + result);
            // The trailing separator is kept, e.g. "/usr/bin/ls" gives "/usr/bin/", so callers can
            // append a name directly.
            path = result.substring(0, result.lastIndexOf(File.separator)+1);
            HCUtil.logInfo(cls + "path for command " + command + " = " + path);
        } else
            HCUtil.logError(cls + "whereis " + command + "failed; cannot get path");
        return path;
    }

    // Return error reason if checksum does not match; otherwise, return null.
    private String checkChecksum(String processName, String policyChecksum) {
        String reason = null;
        String processChecksum = HCProcessEnum.computeChecksum(processName);
        HCUtil.logInfo(cls + "process `" + processName + "'; expected checksum = " + policyChecksum +
                       "; actual checksum = " + processChecksum);
        // A null computed checksum never equals the policy value, so it counts as a mismatch;
        // policyChecksum must not be null.
        if (!policyChecksum.equalsIgnoreCase(processChecksum)) {
            reason = processName + " checksum not match";
        }
        return reason;
    }

    /**
     * Evaluate required process or denied process rule.
     * @return null if rule is compliant, otherwise return the reason that
     * the rule is not satisfied.
     */
    public String evaluate() {
        boolean foundProcessThatSatisfiesRule = false;
        String errorReason = null;
        Vector targetProcessPaths;
        // The process list is taken again on every evaluation, so results follow the current
        // process table.
        mEnum.enumerate();
        Vector expandedProcessNames = mEnum.expandProcessNames(mName);
        // Each expanded name is judged separately: a required rule needs every name satisfied, a
        // denied rule fails on the first name that is running.
        for (int i=0; i<expandedProcessNames.size() && null == errorReason; i++) {
            String expandedProcessName = (String)expandedProcessNames.get(i);
            if ((targetProcessPaths = (Vector)mEnum.mProcessNames.get(expandedProcessName)) != null) {
                // Reset for each name so a match on an earlier name does not carry over.
                foundProcessThatSatisfiesRule = false;
                // One running path with a matching checksum is enough for the name.
                for (int j=0; j<targetProcessPaths.size() && !foundProcessThatSatisfiesRule; j++) {
                    if (mChecksums != null) {
                        String expandedProcessPath = (String)targetProcessPaths.get(j);
                        // relative path: look up the command's directory
                        if (!expandedProcessPath.startsWith(File.separator))
                            expandedProcessPath = getPath(expandedProcessName) + expandedProcessName;
                        String processChecksum = HCProcessEnum.computeChecksum(expandedProcessPath);
                        // A checksum that cannot be computed counts as no match for that path.
                        if (processChecksum != null) {
                            for (int k=0; k<mChecksums.length && !foundProcessThatSatisfiesRule; k++) {
                                foundProcessThatSatisfiesRule = processChecksum.equalsIgnoreCase(mChecksums[k]);
                            }
                        }
                        HCUtil.logInfo(cls + "process `" + expandedProcessPath + "'; actual checksum = " + processChecksum +
                                       (foundProcessThatSatisfiesRule ? " matches" : " does not match") +
                                       " an expected checksum in " + mChecksumsString);
                    } else {
                        // no checksums specified in policy; any running process
                        // with this name satisfies the rule
                        foundProcessThatSatisfiesRule = true;
                    }
                }
            } else {
                foundProcessThatSatisfiesRule = false; // process name was not found in the process map
            }
            if (!mFlag) {
                HCUtil.logInfo(cls + "denied process " + expandedProcessName + (foundProcessThatSatisfiesRule ? " is" : " is not") + " running");
                if (foundProcessThatSatisfiesRule) {
                    errorReason = expandedProcessName + " running";
                }
            } else {
                HCUtil.logInfo(cls + "required process " + expandedProcessName + (foundProcessThatSatisfiesRule ? " is" : " is not") + " running");
                if (!foundProcessThatSatisfiesRule) {
                    errorReason = expandedProcessName + " not running";
                }
            }
        }

        // When nothing matches the pattern, a required rule fails and a denied rule passes.
        if (expandedProcessNames.size() == 0) {
            if (mFlag) {
                HCUtil.logInfo(cls + "no processes matching required pattern " + mName);
                errorReason = mName + " not running";
            } else {
                HCUtil.logInfo(cls + "no processes matching denied pattern " + mName);
            }
         }

        return errorReason;
    }
}
