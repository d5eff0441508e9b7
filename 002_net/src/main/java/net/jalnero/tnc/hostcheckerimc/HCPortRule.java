/*
 * Checks that listed ports are open or closed on the host, for one numbered rule in a policy's
 * properties. The constructor picks a port enumerator from the HostChecker OS flags. It parses the
 * "portN" list into parallel low/high arrays and reads "flagN". evaluate asks the enumerator for
 * the set of open ports and tests every port of every range against it. Ranges stored as zeros are
 * skipped, and the first port that breaks the rule ends the check with a reason string.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class that encapsulates the enforcement logic for a port rule, including
 * setting up the rule from the saved data and evaluating the rule on the host.
 * 
 * @see net.jalnero.tnc.hostcheckerimc.HCRule
 */
public class HCPortRule extends HCRule {
    private final String cls = "HCPortRule: ";

    /**
     * Parallel to mPortsHigh: entry i holds the inclusive bounds of the i-th comma-separated
     * range. It stays null until a non-empty list is parsed, and evaluate reports that case as a
     * failure.
     */
    private int[] mPortsLow = null;
    private int[] mPortsHigh = null;
    /**
     * True means every listed port must be open; false means none may be open.
     */
    private boolean mFlag = true;
    private HCPortEnum mPortEnumInterface = null;

    /**
     * Constructor initializes the rule from the saved data, which is in
     * properties values starting with "port" followed by a number
     * indicating which port rule.
     * 
     * @param props properties object to initialize this instance from
     * @param num rule number to initialize
     */
    public HCPortRule(Properties props, int num) {
        super(props, num);
        if (null == props) {
            return;
        }
        // Exactly one enumerator is chosen; any host that is neither Mac nor SunOS gets the Linux
        // one.
        if (HostChecker.gIsMac) {
            mPortEnumInterface = new HCPortEnumMac();
        } else if (HostChecker.gIsSunOS) {
            mPortEnumInterface = new HCPortEnumSunOS();
        } else {
            mPortEnumInterface = new HCPortEnumLinux();
        }
        String ports = props.getProperty("port" + num);
        if (null == ports || 0 == ports.length()) {
            HCUtil.logError("No or empty port" + num + " in policy "
                    + mPolicyId);
            return;
        }
        // Once set, error stops the loop, so ranges after the first bad one keep their zero
        // defaults and evaluate ignores them.
        boolean error = false;
        StringTokenizer st = new StringTokenizer(ports, ",");
        // Both arrays are sized by token count; for example, "22-25, 80" gives two slots.
        int size = st.countTokens();
        mPortsLow = new int[size];
        mPortsHigh = new int[size];
        for (int i = 0; i < size && st.hasMoreTokens() && !error; ++i) {
            String portstr = st.nextToken();
            int low = 0, high = 0;
            // A hyphen splits a range: "22-25" gives low 22 and high 25. "80" has no hyphen and
            // gives 80 for both. "-5" fails because its empty low part cannot be parsed.
            int index = portstr.indexOf('-');
            try {
                if (-1 != index) {
                    // A trailing hyphen, as in "8-", sits at the last index, so no high bound
                    // follows it.
                    if (index < portstr.length() - 1) {
                        low = Integer.parseInt(portstr.substring(0, index)
                                .trim());
                        high = Integer.parseInt(portstr.substring(index + 1)
                                .trim());
                        // A reversed range such as "30-20" is rejected rather than swapped.
                        if (low <= high) {
                            mPortsLow[i] = low;
                            mPortsHigh[i] = high;
                        } else {
                            error = true;
                            HCUtil.logError(cls
                                    + "low port not <= high port in range "
                                    + portstr + " in port list");
                            low = high = 0;
                        }
                    } else { // hyphen at the end of the portstr
                        error = true;
                        HCUtil.logError(cls + "missing high port in range "
                                + portstr + " in port list");
                        low = high = 0;
                    }
                } else { // no hyphen == single port in the range
                    low = high = Integer.parseInt(portstr.trim());
                }
            } catch (NumberFormatException nfe) {
                error = true;
                HCUtil.logError(cls
                        + "invalid port number(s) in range " + portstr
                        + " in port list");
                low = high = 0;
            }
            // Stores the parsed bounds, or the zeros that every error path sets.
            mPortsLow[i] = low;
            mPortsHigh[i] = high;
        }
        // Read even when parsing failed, so the rule keeps its required/denied polarity.
        mFlag = HCUtil.getBoolInt(props.getProperty("flag" + num), "flag"
                + num, REQUIRE_EXISTENCE);
    }

    /**
     * @see net.jalnero.tnc.hostcheckerimc.HCRule#evaluate()
     */
    public String evaluate() {
        String errorReason = null;
        // A missing or empty list fails the rule outright instead of passing with nothing to
        // check.
        if (null == mPortsLow) {
            return "No or empty port list";
        }
        // The open-port set is fetched once per evaluation and queried with boxed Integer keys.
        HashSet openPorts = mPortEnumInterface.enumPorts();
        for (int i = 0; i < mPortsLow.length && null == errorReason; ++i) {
            String range;
            int portLow = mPortsLow[i];
            int portHigh = mPortsHigh[i];
            // Zero bounds mark ranges that failed to parse, so they are skipped; a port 0 written
            // in the policy is skipped the same way.
            if (0 == portLow || 0 == portHigh) {
                continue;
            }
            if (portLow != portHigh) {
                range = portLow + "-" + portHigh;
            } else {
                range = "" + portLow;
            }
            // Every port in the inclusive range is tested. For a required "22-25" with 24 closed,
            // the check fails at 24 and the outer loop stops too.
            for (int p = portLow; p <= portHigh && errorReason == null; ++p) {
                boolean isOpen = openPorts.contains(new Integer(p));
                if (!mFlag && isOpen) {
                    HCUtil.logInfo(cls + "denied port is open");
                    errorReason = "Denied port is open";
                } else if (mFlag && !isOpen) {
                    HCUtil.logInfo(cls + "required port is not open");
                    errorReason = "Required port is not open";
                }
            }
            if (null == errorReason && !mFlag) {
                HCUtil.logInfo(cls + "denied port(s) not open");
            } else if (null == errorReason && mFlag) {
                HCUtil.logInfo(cls + "required port(s) open");
            }
        }
        // Null means every parsed range satisfied the flag.
        return errorReason;
    }

}
