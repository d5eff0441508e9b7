package net.jalnero.tnc.hostcheckerimc;

import java.util.Properties;

/**
 * Base class for all type of rules, including the data members that store rules
 * data from the policies.
 */
public class HCRule {
    final static boolean REQUIRE_EXISTENCE = true;
    final static boolean DENY_ON_EXISTENCE = false;

    protected String mRulename = null;
    protected String mRuleid = null;
    protected String mPolicyId = null;
    protected String mParameter = null;

    public HCRule() {
    }

    /**
     * Base class constructor that extracts the rule name and id saved string
     * values in the properties object for the specified index.
     * 
     * @param props properties to initialize this instance from
     * @param num index of the rule to initialize from
     */
    public HCRule(Properties props, int num) {
        if (null == props) {
            return;
        }
        mRulename = props.getProperty("rulename" + num);
        mRuleid = props.getProperty("ruleid" + num);
        mPolicyId = props.getProperty("policy");
        mParameter = props.getProperty("parameter");
       if (HCUtil.isEmpty(mRulename) || HCUtil.isEmpty(mRuleid)) {
            HCUtil.logError("Rulename" + num + " or ruleid" + num
                    + " is missing in " + mParameter);
        }
    }

    /**
     * Evaluates the rule on the host and returns a failure reason, or null if
     * the rule passes. The base class always returns null; subclasses
     * override it.
     */
    public String evaluate() {
        return null;
    }

    /**
     * Returns the rule name.
     */
    public String getRulename() {
        return mRulename;
    }

    /**
     * Returns the rule ID.
     */
    public String getRuleid() {
        return mRuleid;
    }

    /**
     * Returns the policy ID.
     */
    public String getPolicyId() {
        return mPolicyId;
    }
}
