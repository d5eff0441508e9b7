/*
 * Holds one host-check policy: its rules, an optional infix rule expression and remediation
 * actions parsed from policy properties. addPolicyData converts the expression to post-fix once.
 * evaluate then walks the post-fix tokens with a stack and runs rules lazily, so AND stops after a
 * failure and OR stops after a success. A rule result is null on pass and an error string on
 * failure, and the policy result follows the same rule. Without addPolicyData there is no
 * expression, and evaluate runs every rule in order. doRemediation kills the listed processes,
 * deletes the listed files and reports the policy to the HostChecker for custom instructions.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class HCPolicy {
    private final String cls = "HCPolicy: ";

    /**
     * Pairs a process name with the checksums from one KILL entry; mChecksums is null when the
     * entry lists only a name, and both are passed unchanged to HCProcessEnum.killProcess.
     */
    private class ProcessToKill {
        String    mName;
        String[]  mChecksums;
        
        public ProcessToKill(String name, String[] checksums) {
            mName      = name;
            mChecksums = checksums;
        }
        
        String getName()       { return mName; }
        String[] getChecksums(){ return mChecksums; }
    }

    HostChecker   mHostChecker = null;    // pointer back so can pass information on needed remediation
    String        mPolicyID    = null;
    /**
     * Rules in the order added; with no expression evaluate runs them in this order, and rule ids
     * in an expression resolve to the first rule with that id.
     */
    Vector        mRules       = null;
    boolean       mIsConditional= false;
    
    // possible action values
    String        mExpression  = null;
    /**
     * Post-fix tokens built from mExpression; null means no expression was given, so evaluate runs
     * the rules one by one and stops at the first failure.
     */
    String[]      mPostFixExpression = null;
    String        mPostFixExprString = null;
    ProcessToKill[] mProcessesToKill = null;
    String[]      mFilesToDelete = null;
    /**
     * Set only for a policy that is not itself conditional, which works because addPolicyData
     * reads the conditional flag before parsing remediation.
     */
    String[]      mConditionalPolicies = null;
    boolean       mCallRemediate = false;
    boolean       mDoCustomInstr = false;
    
    /**
     * A RULEID operand holds a rule id that has not run yet, and a RESULT operand holds a rule
     * outcome: null for pass or an error string.
     */
    static final int OPERAND_RULEID = 0;
    static final int OPERAND_RESULT = 1;
    
    public HCPolicy(HostChecker hc, String id) {
        mHostChecker = hc;
        mPolicyID    = id;
        mRules       = new Vector();
    }
    
    public void addRule(HCRule r) {
        mRules.add(r);
    }
    
    public String getPolicyID() { return mPolicyID; }
    
    /**
     * The conditional flag must be read before parseRemediationActions runs, since that method
     * rejects POLICIES for conditional policies; a null argument leaves every field as it was.
     */
    public void addPolicyData(Properties policyData) {
        if (policyData == null) {
            return;
        }
        
        // parse out expression
        mExpression = policyData.getProperty("expressionIDs");
        if (!HCUtil.isEmpty(mExpression)) {
          convertExpressionToPostFix();
        }

        // check if conditional
        mIsConditional = HCUtil.getBoolInt(policyData.getProperty("conditional"), "conditional",  false);
        
        // parse out remediation actions
        String remedData = policyData.getProperty("remediate");
        if (!HCUtil.isEmpty(remedData))
          parseRemediationActions(remedData);
    }
    
    /**
     * Each KILL entry is separated by '^' and then split on commas, so "proc,c1,c2" gives name
     * "proc" with two checksums and a bare "proc" gives null checksums; DELETE and POLICIES are
     * '^'-separated lists.
     */
    public void parseRemediationActions(String remediationData) {
        Properties props = HCUtil.parseParameters(remediationData, '|');
        String kills   = props.getProperty("KILL");
        String deletes = props.getProperty("DELETE");
        String policies= props.getProperty("POLICIES");
        String remed   = props.getProperty("REMEDFUNC");
        String instr   = props.getProperty("CUSTINSTR");

        if (!HCUtil.isEmpty(kills)) {
          String[] pKills = parseList(kills, "^");
          mProcessesToKill = new ProcessToKill[pKills.length];
          
          for (int i = 0; i < pKills.length; i++) {
            StringTokenizer st = new StringTokenizer(pKills[i], ",");
            // The first comma token is the process name, so the checksum count is one less than
            // the token count.
            int nchksums  = st.countTokens() - 1;
            String pname = st.nextToken();
            String[] cksums = null;
            if (nchksums > 0) {
                cksums = new String[nchksums];
                for (int j = 0; j < nchksums; j++) {
                    cksums[j] = st.nextToken().trim();
                }
            }
            mProcessesToKill[i] = new ProcessToKill(pname, cksums);
          }
        }

        if (!HCUtil.isEmpty(deletes)) {
          mFilesToDelete  = parseList(deletes, "^");
        }

        if (!HCUtil.isEmpty(policies)) {
          if (!mIsConditional) 
            mConditionalPolicies = parseList(policies, "^");
          else
            HCUtil.logError(cls+"conditional policy "+mPolicyID+" cannot itself have remediate POLICIES; ignored");
        }

        // Any REMEDFUNC value other than "0" is only logged; mCallRemediate is not set by this
        // method.
        if (!HCUtil.isEmpty(remed) && !remed.trim().equals("0")) {
          HCUtil.logError(cls+"REMEDFUNC="+remed+" not supported on this platform");
        }

        if (!HCUtil.isEmpty(instr)) {
          // Only a value that trims to "1" turns custom instructions on; any other value turns
          // them off.
          mDoCustomInstr = instr.trim().equals("1");
        }
    }
    
    /**
     * StringTokenizer treats a run of adjacent delimiters as one, so "a^^b" yields just "a" and
     * "b", and each entry is trimmed.
     */
    private String[] parseList(String list, String delim) { 
        StringTokenizer st = new StringTokenizer(list, delim);
        int size = st.countTokens();
        String[] values = new String[size]; 
        for (int i = 0; i < size; i++) { 
            values[i] = (st.nextToken()).trim();
        }
        return values;
    }
    
    /**
     * Returns the first rule whose id equals ruleId, or null when none matches.
     */
    private HCRule getRule(String ruleId) {
        HCRule r = null;

        for (int i = 0; i < mRules.size() && r == null; i++) {
            HCRule hcr = (HCRule)mRules.get(i);
            if (ruleId.equals(hcr.getRuleid())) {
                r = hcr;
            }
        }
        
        return r;
    }

    // A higher number means higher precedence
    // #, AND, OR, or ), (, + - For OPERAND
    // Examples of what this means as compared to "#":
    //   compare("name") <= "#"  // false as 4 > 1
    //   compare("#") <= "#"     // true as 1 <= 1
    private int getStackPriority(String operator) {
        int   result       = 0;
        
        if (operator != null) {
          if (operator.equals("#")) 
            result = 1;
          else if (operator.equalsIgnoreCase("AND"))
            result = 3;
          else if (operator.equalsIgnoreCase("OR"))
            result = 3;
          else if (operator.equals("(")) 
            result = 2;
          else if (operator.equals(")"))  
            result = 4;
          else 
            result = 4; //name
        }
        
        return result;
    }
    
    // A higher number means higher precedence
    // #, AND, OR, or ), (, + - For OPERAND
    // Examples of what this means as compared to "#":
    //   compare("name") <= "#"  // false as 4 > 1
    //   compare("#") <= "#"     // true as 1 <= 1
    private int getInputPriority(String operator) {
        int   result       = 0;
        
        if (operator != null) {
          if (operator.equals("#")) 
            result = 1;
          else if (operator.equalsIgnoreCase("AND"))
            result = 3;
          else if (operator.equalsIgnoreCase("OR"))
            result = 3;
          else if (operator.equals(")")) 
            result = 2;
          else if (operator.equals("("))  
            result = 4;
          else 
            result = 4; //name
        }
        
        return result;
    }
    
    // Use stack based algorithm to convert expression which is a full binary tree into a post-fix expression
    private void convertExpressionToPostFix() {
    
        // Tokens are split on spaces, so parentheses must stand apart: "(1 AND 2)" yields the
        // operand names "(1" and "2)". Tracing "1 AND ( 2 OR 3 )" gives 1 2 3 OR AND, and because
        // AND and OR share a priority, "1 AND 2 OR 3" groups left to right as 1 2 AND 3 OR.
        Vector v = new Vector();
        
        try {
            Stack terms = new Stack();
            // "#" marks the stack bottom with the lowest priority, so popping stops there, and it
            // is never output.
            terms.push("#");
            StringTokenizer st = new StringTokenizer(mExpression, " ");
            while (st.hasMoreTokens()) {
                
                // check priority of current term being read (OPTR)
                int priority = 0;
                String OPTR = st.nextToken();
                priority = getInputPriority(OPTR);
                
                // compare priority of current term with priority of last term in stack (OPTRstack)
                int priorityTerm = 0;
                String OPTRstack = (String)terms.peek();
                priorityTerm = getStackPriority(OPTRstack);
                
                // if priority of current term equal or less than previous term on stack 
                // output terms on stack until stack empty or read a term with lesser priority
                do { 
                    // An incoming token that outranks the stack top is pushed without popping
                    // anything.
                    if (priority > priorityTerm) {
                        break;
                    }
                    String token = (String)terms.pop();
                    if (!token.equals(")") && 
                        !token.equals("(") &&
                        !token.equals("#")) {
                        v.add(token);
                    }
                    // a closing bracket pops only up to its opening bracket
                    if (token.equals("(") && OPTR.equals(")"))
                        break;
                    // The loop goes on while the incoming token does not outrank the new top; the
                    // "#" sentinel ends it for any token other than "#" itself.
                    priorityTerm = getStackPriority((String)terms.peek());
                    
                } while ((priority <= priorityTerm));
    
                // push current term on stack
                terms.push(OPTR);
            }
    
            // output everything remaining on stack
            while (!terms.empty()) {
                String token = (String)terms.pop();
                if (!token.equals(")") && 
                    !token.equals("(") &&
                    !token.equals("#")) {
                    v.add(token);
                }
            }
        }
        catch (EmptyStackException e) {
            // After underflow the tokens output so far are still stored below, leaving a partial
            // post-fix expression.
            HCUtil.logError(cls+"Stack underflow during parsing of expression "+mExpression);
        }
  
        // Put into mpostFixExpression
        mPostFixExpression = new String[v.size()];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            mPostFixExpression[i] = (String)v.get(i);
            sb.append(mPostFixExpression[i]).append(" ");
        }
        mPostFixExprString = sb.toString();
        HCUtil.logInfo(cls+"converted expression "+mExpression+" into post-fix expression "+mPostFixExprString);
    }
    
    private class Operand {
        public int    mType;
        public String mValue;
        
        public Operand(int type, String value) {
            mType  = type;
            mValue = value;
        }
    }
    
    /**
     * A rule's evaluate returns null when it passes and an error message when it fails; the result
     * is logged and returned unchanged.
     */
    private String evalRule(HCRule rule) {
        String ruleName = rule.getRuleid()+" "+rule.getRulename();
        HCUtil.logInfo(cls+"evaluating rule "+ruleName);
        String res = rule.evaluate();
        HCUtil.logInfo(cls+"result of rule "+ruleName+": "+(res == null ? "OK" : "NOTOK; error = "+res));
        return res;
    }
    
    /**
     * A RULEID operand runs its first matching rule and becomes a RESULT; an id with no rule
     * becomes a RESULT carrying an error message, so it counts as a failure. A RESULT operand is
     * returned as it is, so an outcome already on the stack is not run again.
     */
    private Operand evalOperand(Operand operand)  {
        Operand result = null;
        
        if (operand.mType == OPERAND_RULEID) {
            // check if can find rule; if not return error
            String ruleid = operand.mValue;
            HCRule rule = null;
            for (int j = 0; j < mRules.size(); j++) {
                HCRule r = (HCRule)mRules.get(j);
                if (ruleid.equals(r.getRuleid())) {
                    rule = r;
                    break;
                }
            }
            if (rule != null)
                return new Operand(OPERAND_RESULT, evalRule(rule));
            else {
                String err = "rule id "+ruleid+" not found in policy "+mPolicyID;
                HCUtil.logError(cls+err);
                return new Operand(OPERAND_RESULT, err);
            }
        } else { 
            // already evaluated
            result = operand;
        }
        return result;
    }
    
    /**
     * Used only for the skip log message; returns null when no rule has the id.
     */
    private String getRulename(String ruleid) {
        HCRule rule = null;
        for (int j = 0; j < mRules.size(); j++) {
            HCRule r = (HCRule)mRules.get(j);
            if (ruleid.equals(r.getRuleid())) {
                rule = r;
                break;
            }
        }
       
        return (rule != null ? rule.getRulename() : null);
    }
    
    /**
     * Returns null when the policy passes, otherwise an error message.
     */
    public String evaluate() {
        
        String result = null;
        Stack operands = null;
        
        // Check if have any rules; if not error
        if (mRules.size() == 0) {
        	// With no rules, the message names the platform taken from HostChecker's flags.
        	result = "no rules in policy "+mPolicyID+" for "+
        	         (HostChecker.gIsMac ? "Mac" : (HostChecker.gIsLinux ? "Linux" : (HostChecker.gIsSunOS ? "Solaris" : "unknown platform")));
        	HCUtil.logInfo(cls+result);
        	return result;
        } 
        
        // If only one rule then just run that and return result
        if (mPostFixExpression != null && mPostFixExpression.length == 1)  {
            String operandString = mPostFixExpression[0];
            if (operandString.equalsIgnoreCase("AND") || operandString.equalsIgnoreCase("OR")) {
                result = "rule expression with AND or OR and no rules";
                HCUtil.logInfo(cls+result);
            } else {
                Operand operand = evalOperand(new Operand(OPERAND_RULEID, operandString));
                result = operand.mValue;
                return result;
            }
        } 
        // if multiple rules and expression run those rules
        else if (mPostFixExpression != null) {
            HCUtil.logInfo(cls+"evaluating policy "+mPolicyID+" expression "+mExpression);

            // evaluate post-fix expression
            operands = new Stack();
            try {
              for (int i = 0; i < mPostFixExpression.length; i++) {
                String operandString = mPostFixExpression[i];
                if (operandString.equalsIgnoreCase("AND") || 
                    operandString.equalsIgnoreCase("OR")) {
                  // The right operand is popped without running it and the left one is evaluated
                  // first. AND with a failing left keeps the left error, OR with a passing left
                  // keeps the pass, and otherwise the right outcome becomes the result. In "1 2
                  // AND 3 OR", if rule 1 fails, rule 2 is skipped, rule 3 runs, and its outcome is
                  // the policy result.
                  Operand operand2 = (Operand) operands.pop();
                  Operand operand1 = evalOperand((Operand) operands.pop());
                  
                  //mRule result is false then AND always false or for OR we want to return success result1
                  if ((operandString.equalsIgnoreCase("AND") && operand1.mValue != null) ||
                      (operandString.equalsIgnoreCase("OR") && operand1.mValue == null)) {
                    String ruleid = operand2.mValue;
                    String rulename = (operand2.mType == OPERAND_RULEID ? getRulename(ruleid) : null);
                    HCUtil.logInfo(cls+"skipping rule "+ruleid+" "+rulename);
                    operands.push(operand1);
                  } else {
                      //Common code for all OR cases and AND when mRule1.mValue = 0
                      operands.push(evalOperand(operand2));
                  }
                } else {
                  operands.push(new Operand(OPERAND_RULEID, operandString));
                }
              }
              
              // A well-formed expression leaves exactly one operand on the stack.
              Operand res = (Operand) operands.pop();
              if (operands.empty()) {
                if (res.mType == OPERAND_RULEID) {
                  result = "evaluation result an unevaluated rule with id "+res.mValue;
                  HCUtil.logError(cls+result);
                } else {
                  return res.mValue;
                }
              } else {
                // Leftover operands mean the expression had too few operators; their values are
                // appended to the message.
                result = "evaluation stack not empty at end of evaluation; remaining operands:";
                while (!operands.empty()) {
                  res = (Operand) operands.pop();
                  result += res.mValue;
                }
                HCUtil.logError(cls + result);
              } // else operands.empty()
            } catch (EmptyStackException e) {
                result = "stack underflow during execution of post-fix expression "+mPostFixExprString;
                HCUtil.logError(cls+result);
            }
        } else {
            HCUtil.logInfo(cls+"evaluating policy "+mPolicyID+" no expression");
            // if multiple rules and no expression then check first failure
            for (int i = 0; i < mRules.size() && result == null; i++) {
                HCRule r = (HCRule)mRules.get(i);
                result = evalRule(r);
            }
        }
        
        return result;
    }
    
    /**
     * Conditional POLICIES are not counted here; callers read them through getConditionalPolicies.
     */
    public boolean hasRemediation() {
        return  (mProcessesToKill != null ||
                 mFilesToDelete  != null ||
                 mCallRemediate  ||
                 mDoCustomInstr);
    }

    /**
     * Actions run in order: kills, then deletes, then the custom-instruction report, and none of
     * them depends on how an earlier one turned out.
     */
    public void doRemediation() {        
        
        // if need to kill any processes enumerate processes
        if (mProcessesToKill != null) {
            // Processes are enumerated once before any kill, and every killProcess call uses that
            // one HCProcessEnum instance.
            HCProcessEnum pe = new HCProcessEnum();
            pe.enumerate();
                        
            for (int i = 0; i < mProcessesToKill.length; i++) {
                ProcessToKill pk = mProcessesToKill[i];
                pe.killProcess(pk.getName(), pk.getChecksums());
            }            
        }
        
        // if need to delete any files, delete them
        if (mFilesToDelete != null) {
            for (int i = 0; i < mFilesToDelete.length; i++) {
                // deleteFile expands environment variables and wildcards, so one entry can delete
                // several files.
                HCFileRule.deleteFile(mFilesToDelete[i]);
            }
        }
        
        if (mCallRemediate) {
            HCUtil.logError("HCPolicy: remediate() call not supported on this platform");
        }
        if (mDoCustomInstr) {
          // if need to do custom instructions pass up policy id to host checker
          mHostChecker.addFailedPolicyToRemediate(mPolicyID);
        }
    }
    
    public boolean isConditional() { return mIsConditional; }
    public String[] getConditionalPolicies() { return mConditionalPolicies; }
   
}
