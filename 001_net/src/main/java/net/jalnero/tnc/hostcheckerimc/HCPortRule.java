package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Port check HC rule class.
 */
public class HCPortRule extends HCRule {
    final private String cls = "HCPortRule: ";
    private int [] mPortsLow = null;
    private int [] mPortsHigh = null;
    private boolean mFlag = true;
    private HCPortEnum mPortEnumInterface = null;

    // maintain one instance of platform-specific port enumeration class.

    /**
     * HCPortRule class constructor.
     * @param props policy properties.
     * @param ruleNum rule number.
     */
    public HCPortRule(Properties props, int ruleNum) {
        super(props, ruleNum);

        // With no properties mPortsLow stays null and evaluate returns "no port list" before it
        // uses the missing enumerator.
        if (null == props)
            return;

        // select port enumerator class instance depending on the platform
        if (HostChecker.gIsMac) {
            mPortEnumInterface = new HCPortEnumMac();
        } else if (HostChecker.gIsSunOS) {
            mPortEnumInterface = new HCPortEnumSunOS();
        } else {
            mPortEnumInterface = new HCPortEnumLinux();
        }

        // get list of port numbers and ranges
        String portRanges = props.getProperty("port" + ruleNum);

        // An absent or empty list leaves mPortsLow null, which evaluate reports as "no port list".
        if (null == portRanges || 0 >= portRanges.length()) {
            HCUtil.logError("No or empty port" + ruleNum + " in policy " + mPolicyId);
            return;
        }

        // Empty items are dropped, so "80,,443" gives two entries.
        StringTokenizer st = new StringTokenizer(portRanges, ",");

        // get number of time need to loop
        int size = st.countTokens();

        // build arrays of port numbers
        mPortsLow = new int[size];
        mPortsHigh = new int[size];
        boolean parseError = false;

        // populate array of port numbers
        for (int i = 0; i < size && st.hasMoreTokens() && !parseError; i++) {
            String portRangeStr = st.nextToken();
            int portRangeLow = 0;
            int portRangeHigh = 0;
            // A leading '-', as in "-5", leaves an empty low part, which throws
            // NumberFormatException, so negative ports are rejected.
            int rangeSepIdx = portRangeStr.indexOf('-');

            try {
                if (rangeSepIdx != -1) {
                    // contains a port range
                    if (rangeSepIdx < portRangeStr.length()-1) {
                        // valid high port number specified
                        portRangeLow = Integer.parseInt(portRangeStr.substring(0, rangeSepIdx).trim());
                        portRangeHigh = Integer.parseInt(portRangeStr.substring(rangeSepIdx+1).trim());

                        if (portRangeLow <= portRangeHigh) {
                            mPortsLow[i] = portRangeLow;
                            mPortsHigh[i] = portRangeHigh;
                        } else {
                            HCUtil.logError(cls + "low port not <= high port in range " + portRangeStr + " in port list " + portRanges);
                            parseError = true;
                            // Zeroing here makes the store below record a skipped entry instead of
                            // the reversed range.
                            portRangeLow = portRangeHigh = 0;
                        }
                    } else {
                        HCUtil.logError(cls + "missing high port in range " + portRangeStr + " in port list " + portRanges);
                        parseError = true;
                    }
                } else {
                    // single port number
                    portRangeLow = portRangeHigh = Integer.parseInt(portRangeStr.trim());
                }
            } catch (NumberFormatException e) {
                HCUtil.logError(cls + "invalid port number(s) in range " + portRangeStr + " in port list " + portRanges);
                parseError = true;
            }

            // After a parse failure one bound may already be set, e.g. "80-x" stores 80 and 0; the
            // zero bound alone is enough to skip it.
            mPortsLow[i] = portRangeLow;
            mPortsHigh[i] = portRangeHigh;
        }

        // get flag
        mFlag = HCUtil.getBoolInt(props.getProperty("flag" + ruleNum), "flag" + ruleNum, true) ? true : false;
    }

    /**
     * Evaluate required port or denied port rule.
     * @return null if rule is compliant, otherwise return the reason that
     * the rule is not satisfied.
     */
    public String evaluate() {
        String errorReason = null;
        if (null == mPortsLow)
            return "no port list";
        HashSet openPorts = mPortEnumInterface.enumPorts();

        for (int i = 0; i < mPortsLow.length && null == errorReason; i++) {
            // A literal port 0, as in "0-10", is skipped the same way as a parse failure.
            int portLow = mPortsLow[i];
            int portHigh = mPortsHigh[i];

            // skip entries that failed to parse
            if (portLow == 0 || portHigh == 0)
                continue;

            String errorExtra = portLow == portHigh ? ("" + portLow) : (portLow + "-" + portHigh);

            // Every port in the range is checked, stopping at the first one that breaks the rule:
            // a required range needs all ports open, a denied range needs none.
            for (int j = portLow; j <= portHigh && null == errorReason; j++) {
                // This matches only if the enumerator's set holds Integer values.
                boolean isOpen = openPorts.contains(new Integer(j));

                if (!mFlag && isOpen) {
                    HCUtil.logInfo(cls + "denied port " + j + " is open");
                    errorReason = "port " + j + " is open";
                } else if (mFlag && !isOpen) {
                    HCUtil.logInfo(cls + "required port " + j + " is not open");
                    errorReason = "port " + j + " not open";
                }
            }

            // Success is logged only when the whole entry passes.
            if (null == errorReason && !mFlag)
                HCUtil.logInfo(cls + "denied port(s) " + errorExtra + " not open");
            else if (null == errorReason && mFlag)
                HCUtil.logInfo(cls + "required port(s) " + errorExtra + " open");
        }

        return errorReason;
    }
}
