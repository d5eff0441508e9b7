/*
 * Drives one host-check pass. A message made of lines shaped like <param name="..." value="...">
 * becomes one Properties per line, and the first line supplies the session settings. Each line
 * with a policy, object_number and supported provider adds rules or policy data to an HCPolicy
 * keyed by its policy id. run evaluates each unconditional policy, remediating and re-checking it
 * where it can, and evaluates conditional policies only after a policy that lists them fails. The
 * results are written as policy/status/error lines into mReport, which getReport returns. Checks
 * proceed only on Mac OS X, Linux or SunOS.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class HostChecker {
	private final static String cls = "HostChecker: ";

	/**
	 * These flags are static, so the system detected by the latest run is visible to all instances
	 * and other classes. Each stays false until run sees a matching os.name.
	 */
	public static boolean gIsMac = false;
	public static boolean gIsLinux = false;
	public static boolean gIsSunOS = false;

	private String mIveHost = null;
	private String mPreauthID = null;
	private String mLocale = null;
	private Random mRandGen = null;

	/**
	 * Holds policy ids in first-seen order, which fixes the evaluation order; mPolicies maps the
	 * same ids to their HCPolicy.
	 */
	private Vector mPolicyIDs = null;
	private Hashtable mPolicies = null;
	private Vector mFailedPolicies = new Vector();

	private HashSet mFilesToDelete = null;

	private int mInterval = 0;
	private int mLoginTimeout = 0;
	/**
	 * Built fresh by evaluatePoliciesAndSendUpdate and null until then, so getReport needs a
	 * completed evaluation.
	 */
	private StringBuffer mReport;

	// Pipe constants
	static final int UNKNOWN = 0;
	/**
	 * Provider codes that setupHCPolicies picks from the provider parameter; UNKNOWN is only the
	 * starting value before matching.
	 */
	static final int FILE_RULE = 1;
	static final int PROCESS_RULE = 2;
	static final int PORT_RULE = 3;
	static final int POLICYDATA = 4;

	public int getInterval() {
		return mInterval;
	}

	public byte[] getReport() {
		// The report is encoded with the platform default charset.
		return mReport.toString().getBytes();
	}

	private Vector getPolicyParameters(String text) {
		Vector result = new Vector();

		// Token sequence for < param name = "..." value = "..." >. StreamTokenizer returns quoted
		// text as ttype '"' with the content in sval, and word tokens are compared
		// case-insensitively against allowed.
		int[] pattern = { '<', StreamTokenizer.TT_WORD, StreamTokenizer.TT_WORD,
			'=', '"', StreamTokenizer.TT_WORD, '=', '"', '>' };

		String[] allowed = { "param", "name", "value" };

		BufferedReader reader = new BufferedReader(new StringReader(text));

		try {
			String line;

			while ((line = reader.readLine()) != null) {
				// i walks pattern and j walks allowed, so the three words must be param, name and
				// value in that order. Matching stops at the first token that differs.
				int i = 0, j = 0, k = 0;
				String[] tok = new String[] { null, null };
				StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(
						line));

				// match <param name="..." value="..."> token by token
				while ((i < pattern.length) && (pattern[i] == tokenizer.nextToken())
						&& ((StreamTokenizer.TT_WORD != tokenizer.ttype)
							|| (0 == tokenizer.sval.compareToIgnoreCase(allowed[j++])))) {
					// The two quoted strings, the name and then the value, land in tok[0] and
					// tok[1].
					if ('"' == tokenizer.ttype)
						tok[k++] = tokenizer.sval;
					i++;
				}

				// Only a line matching the whole pattern is used. Its value is split as "k=v;k=v"
				// and the parameter name is stored under the extra key "parameter". Lines that
				// fail to match are logged and dropped.
				if (pattern.length == i) {
					if (tok[0] != null && tok[1] != null){
		            	HCUtil.logInfo(cls + "read from pipe " + tok[0] + " = " + tok[1]);

		            	Properties properties = HCUtil.parseParameters(tok[1], ';');
		            	properties.setProperty("parameter", tok[0]);

		            	result.add(properties);
		            }

				} else
					HCUtil.logError(cls + "invalid input string " + line);
			}
		} catch (IOException ex) {
			HCUtil.logException(ex);
		}

		return result;
	}

	/** 
	 * Creates policies and their rules from the parsed parameters.
	 */
	private void setupHCPolicies(Vector allParams) {
		// Rebuilt on each call, so policies from an earlier message do not carry over.
		mPolicyIDs = new Vector();
		mPolicies = new Hashtable();

		for (int i = 0; i < allParams.size(); i++) {
			Properties params = (Properties) allParams.get(i);
			String policyID = params.getProperty("policy");

			// Policy id
			if (HCUtil.isEmpty(policyID)) {
				HCUtil.logError(cls	+ "no policy in parameter" + (i + 1));
				continue;
			}

			// Several lines may share one policy id, and their rules accumulate on the same
			// HCPolicy. The policy is registered before object_number and provider are checked, so
			// a line rejected below still leaves an entry for its id.
			HCPolicy policy = (HCPolicy) mPolicies.get(policyID);

			if (null == policy) {
				policy = new HCPolicy(this, policyID);

				mPolicyIDs.add(policyID);
				mPolicies.put(policyID, policy);
			}

			// object_number
			int objectNumber = HCUtil.getInt(params.getProperty("object_number"),
					"object_number", -1);

			// -1 means object_number was missing or not an integer, because that is the default
			// passed to getInt.
			if (objectNumber == -1) {
				HCUtil.logError(cls	+ "missing or invalid object_number in parameter"
								+ (i + 1));
				continue;
			}

			// provider
			String provider = params.getProperty("provider");

			if (HCUtil.isEmpty(provider)) {
				HCUtil.logError(cls	+ "no provider in parameter" + (i + 1));
				continue;
			}

			int providerType = UNKNOWN;

			if (provider.equalsIgnoreCase("file"))
				providerType = FILE_RULE;
			else if (provider.equalsIgnoreCase("process"))
				providerType = PROCESS_RULE;
			else if (provider.equalsIgnoreCase("port"))
				providerType = PORT_RULE;
			else if (provider.equalsIgnoreCase("policydata"))
				providerType = POLICYDATA;
			else {
				HCUtil.logError(cls + "unsupported provider " + provider
								+ " in parameter" + (i + 1));

				continue;
			}

			// Creates one rule per index: object_number=3 with provider=file adds
			// HCFileRule(params, 1), (params, 2) and (params, 3). For policydata, addPolicyData
			// receives the same params once per index. Zero or another negative count adds
			// nothing.
			for (int j = 1; j <= objectNumber; j++) {

				switch (providerType) {

				case FILE_RULE:
					policy.addRule(new HCFileRule(params, j));
					break;

				case PROCESS_RULE:				
					policy.addRule(new HCProcessRule(params, j));
					break;

				case PORT_RULE:
					policy.addRule(new HCPortRule(params, j));
					break;

				case POLICYDATA:
					policy.addPolicyData(params);
					break;

				}
			}
		}
	}

	/**
	 * Returns null for an unknown id; mPolicies exists only after setupHCPolicies has run.
	 */
	public HCPolicy getPolicy(String epName) {
		return (HCPolicy) mPolicies.get(epName);
	}

	/**
	 * Evaluates a single policy. Executes any remediation specified
	 * by the policy.
	 */
	private boolean evaluatePolicy(HCPolicy policy, StringBuffer buf) {
		String policyID = policy.getPolicyID();

		// evaluate rules
		String errorCause = policy.evaluate();

		// if rules fail, perform remediation for policy
		if (errorCause != null && policy.hasRemediation()) {
			// Remediation runs at most once per evaluation, and only the second evaluate decides
			// the reported status.
			policy.doRemediation();

			// re-evaluate rules
			errorCause = policy.evaluate();
		}

		boolean status = false;

		// append results for policy
		buf.append("\npolicy:").append(policyID);

		if (errorCause == null) {
			buf.append("\nstatus:OK" + "\n");

			HCUtil.logInfo(cls + "policy " + policyID + ": OK");

			status = true;
		} else {
			buf.append("\nstatus:NOTOK" + "\nerror:" + errorCause + "\n");

			HCUtil.logInfo(new StringBuffer()
									.append(cls).append("policy ")
									.append(policyID).append(": NOTOK; error = ")
									.append(errorCause).toString());
		}

		return status;
	}

	public void addFailedPolicyToRemediate(String policy) {
		mFailedPolicies.add(policy);
	}

	public void evaluatePoliciesAndSendUpdate() throws Exception {
		HCUtil.logInfo("-----------------------------------------------------");
		HCUtil.logInfo(cls + "evaluating HC policies");

		// initialize policy failure vector for later remediation
		mFailedPolicies = new Vector();

		mReport = new StringBuffer();

		// Walks ids in first-seen order and skips conditional policies here. A conditional policy
		// is evaluated only when a non-conditional policy listing it fails, once per such failure,
		// so it can appear more than once in the report. A listed id with no policy is logged and
		// ignored.
		for(int i = 0; i < mPolicyIDs.size(); ++i) {
			String policyID = (String)mPolicyIDs.get(i);
			HCPolicy policy = (HCPolicy)mPolicies.get(policyID);

			if (!policy.isConditional()) {
				if (false == evaluatePolicy(policy, mReport)) {
					// evaluate conditional policies associated with failed policy

					String[] conditionalPolicies = policy.getConditionalPolicies();

					if (conditionalPolicies != null) {
						for (int j = 0; j < conditionalPolicies.length; ++j) {
							String cepName = conditionalPolicies[j];
							HCPolicy cepPolicy = (HCPolicy) mPolicies.get(cepName);

							if (cepPolicy != null) {
								evaluatePolicy(cepPolicy, mReport);
							} else {
								HCUtil.logError(new StringBuffer()
										.append(cls)
										.append("conditional policy ")
										.append(cepName)
										.append(" for policy ")
										.append(policyID)
										.append(" does not exist; ignored")
										.toString());
							}
						}
					}
				}
			}
		}
	}

	public void run(String pData) throws Exception {
		mRandGen = new Random(System.currentTimeMillis());

		// Read in params contained in pipe/string
		Vector params = getPolicyParameters(pData);

		// The first parsed line carries the session settings, with interval defaulting to 60 and
		// process_timeout to 0. It is also passed to setupHCPolicies and handled there like any
		// other line. With no parsed lines, get(0) throws and the exception reaches the caller.
		Properties requiredParams = (Properties) params.get(0);

		String pipe = requiredParams.getProperty("parameter");

		mInterval = HCUtil.getInt(requiredParams.getProperty("interval"),
				"interval", 60);

		mLoginTimeout = HCUtil.getInt(requiredParams
				.getProperty("process_timeout"), "process_timeout", 0);

		String pFailURL = requiredParams.getProperty("failurl");
		String pKey = requiredParams.getProperty("hashkey");

		mPreauthID = requiredParams.getProperty("id");

		mIveHost = requiredParams.getProperty("ivehost");
		mLocale = requiredParams.getProperty("locale");

		String pUserAgent = requiredParams.getProperty("user_agent");
		String pLogLevel = requiredParams.getProperty("log_level");

		HCUtil.logInfo("=====================================================");
		HCUtil.logInfo(cls + "starting");
		HCUtil.logInfo(cls + "ivehost     = " + mIveHost);
		HCUtil.logInfo(cls + "locale      = " + mLocale);
		HCUtil.logInfo(cls + "user_agent  = " + pUserAgent);
		HCUtil.logInfo(cls + "log_level   = " + pLogLevel);
		HCUtil.logInfo(cls + "Parameter0  = " + pipe);

		// Detect operating system
		String os = System.getProperty("os.name");

		// os.name must equal one of these names, ignoring case; otherwise no checking is done.
		if (os != null) {
			gIsMac = os.equalsIgnoreCase("MAC OS X");
			gIsLinux = os.equalsIgnoreCase("Linux");
			gIsSunOS = os.equalsIgnoreCase("SunOS");
		}

		HCUtil.logInfo(cls + "running on " + os);

		// On any other system no policies are set up, mReport stays null, and the method returns
		// before logging "stopped".
		if (gIsMac || gIsLinux || gIsSunOS) {
			mFilesToDelete = new HashSet();

			// Setup for policy evaluation
			setupHCPolicies(params);

			// Evaluate policies and send update
			evaluatePoliciesAndSendUpdate();

			// delete all remaining files
			Iterator iter = mFilesToDelete.iterator();

			while (iter.hasNext()) {
				String filename = (String) iter.next();
				HCUtil.logInfo(cls + "deleting " + filename);

				File f = new File(filename);

				// Only files still present are deleted.
				if (f.exists())
					f.delete();
			}

		} else {
			HCUtil.logError(cls + "unsupported operating system " + os
							+ "; stopping...");
			return;
		}
		HCUtil.logInfo(cls + "stopped");

	}
}
