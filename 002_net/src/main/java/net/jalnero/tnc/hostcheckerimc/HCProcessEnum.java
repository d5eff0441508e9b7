package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains code to enumerate running processes as well as utilities to kill
 * running processes and compute their digests.
 */
public class HCProcessEnum {
    final static String cls = "HCProcessEnum: ";

    /**
     * Map from directory-qualified pathname to Vector of pids of the
     * processes running that binary.
     */
    public Hashtable mPath2Pid = new Hashtable(); // String ==> Vector of Long
    /**
     * Map from process name to Vector of directory-qualified pathnames. Used to
     * map from runtime process names entered by the user to its pathname.
     */
    public Hashtable mProcessNames = new Hashtable(); // String ==> Vector of
    // String

    // ps command flags differ on Mac OS X and Linux
    private String mPsPathCommand = "";
    private String mPsNameCommand = "";

    /**
     * Constructor that sets OS-specific ps command arguments.
     */
    public HCProcessEnum() {
        // -ww removes the column width limit so full command lines are not cut off. On Mac, -c
        // prints only the executable name, which serves as the comm name.
        if (HostChecker.gIsMac) {
            mPsPathCommand = "ps -Awwo pid,command";
            mPsNameCommand = "ps -Awwco pid,command";
        } else if (HostChecker.gIsSunOS) {
            mPsPathCommand = "ps -eo pid,comm";
            // Solaris doesn't (yet) have -c
            mPsNameCommand = "ps -eo pid,comm";
        } else { // Linux
            mPsPathCommand = "ps -Awwo pid,command";
            mPsNameCommand = "ps -Awwo pid,comm";
        }
    }

    /**
     * Builds mPath2Pid and mProcessNames from two ps runs that are joined on pid. The first run
     * gives the comm names, the second gives full command lines. Both maps are cleared first, so
     * after a failed run (return false) they are left empty rather than stale.
     */
    public boolean enumerate() {
        String line;
        int index, start;
        String output, name;
        String str;
        long cpid;

        // First, run ps -Awo pid, comm to get a map from process pid to
        // process comm name;
        // this is used later to map from pid to name obtained from ps -Awo
        // pid,command
        mPath2Pid.clear();
        mProcessNames.clear();
        Hashtable pid2comm = enumerateNames();
        if (pid2comm.size() == 0) {
            return false;
        }

        HCUtil.logInfo(cls + "executing command " + mPsPathCommand);
        output = HCUtil.execCommand(mPsPathCommand);
        if (null == output) {
            HCUtil.logError(cls + "cannot get current processes.");
            return false;
        }
        // first line contains headers
        index = output.indexOf('\n');
        for (;;) {
            start = index + 1;
            index = output.indexOf('\n', start);
            if (-1 == index) {
                break;
            }
            line = output.substring(start, index).trim();
            StringBuffer command = new StringBuffer();
            cpid = parsePidAndName(line, command, false);
            if (cpid == 0) { // bad entry; ignore
                continue;
            }
            str = command.toString();
            name = (String) pid2comm.get(new Long(cpid));
            // The process is absent from the first ps run, for example because it started between
            // the two runs, so it is skipped.
            if (null == name) {
                continue;
            }
            // assume that the name of the binary (to kill) should be part
            // of the command name/path
            String path = splitPath(str, name);
            // Example: command "/usr/sbin/sshd -D" with name "sshd" gives path "/usr/sbin/". The
            // name "sshd" and the key "/usr/sbin/sshd" both map to "/usr/sbin/sshd". When no
            // directory is found, the path is "" and the bare name is used as the key.
            addPathname2Pid(path + name, cpid);
            addName2Path(name, path + name);
            // also add the path to the mapping so that we can retrieve it
            // later when scanning the processes as well
            addName2Path(path + name, path + name);
        }
        return true;
    }

    /**
     * Kills all processes with the specified process name whose binary
     * matches any of the specified checksums.
     * 
     * @param name process name(s) to be killed; may contain wildcards
     * @param checksums if not null, then must match on of the checksums to be
     *        killed.
     */
    public void killProcess(String name, String[] checksums) {
        Vector pnames;
        String output, ps, checksum;
        Vector pathVec, pidVec;
        boolean match;

        // A literal name is returned even when nothing by that name is running, so the
        // mProcessNames lookup below decides whether anything exists. The maps are empty until
        // enumerate() has run.
        pnames = expandProcessNames(name);
        for (int i = 0; i < pnames.size(); ++i) {
            ps = (String) pnames.get(i);
            pathVec = (Vector) mProcessNames.get(ps);
            if (pathVec != null) {
                for (int j = 0; j < pathVec.size(); ++j) {
                    String path = (String) pathVec.get(j);
                    match = false;
                    // When checksums is null, every path for the name matches. Otherwise the
                    // binary's MD5 must equal one of them, compared case-insensitively because
                    // they are hex strings.
                    if (null != checksums) { // match on checksum
                        checksum = computeChecksum(path);
                        if (null != checksum) {
                            for (int k = 0; k < checksums.length && !match; ++k) {
                                if (checksum.equalsIgnoreCase(checksums[k])) {
                                    match = true;
                                }
                            }
                        }
                        HCUtil.logInfo(cls + "process to kill " + ps + "; "
                                + (match ? " " : "no ")
                                + "match on checksum = " + checksum);
                    } else { // checksum check not specified
                        match = true;
                    }
                    // now check on pid
                    pidVec = (Vector) mPath2Pid.get(path);
                    if (!match) { // no checksum match; do nothing
                        continue;
                    }
                    // run the command to kill all processes with the specified
                    // name
                    for (int k = 0; k < pidVec.size(); ++k) {
                        HCUtil.logInfo(cls + "killing process " + ps
                                + "; pid = " + pidVec.get(k));
                        output = HCUtil.execCommand("kill -9 "
                                + pidVec.get(k).toString());
                        // Any output from kill is treated as a failure message.
                        if (!HCUtil.isEmpty(output)) {
                            HCUtil.logError(cls + "kill process " + ps
                                    + "; path = " + path + "; pid = "
                                    + pidVec.get(k) + " failed: " + output);
                        }
                    }
                }
            } else {
                HCUtil.logInfo(cls + "process to kill " + ps
                        + " does not exist");
            }
        }
        // This list is empty only when a wildcard pattern matches no known name, or when the name
        // expands to null.
        if (pnames.size() == 0) {
            HCUtil
                    .logInfo(cls
                            + "no processes to kill matching pattern " + name);
        }
    }

    /**
     * If the specified name is a literal process name, adds it to the returned
     * set of expanded names; if it is a regular expression, expands it and adds
     * all matching process names to the set.
     * 
     * @param name process name(s) to expand
     * @return set of process names matching specified name(s)
     */
    public Vector expandProcessNames(String name) {
        Vector v = new Vector();
        String basename = HCUtil.substituteEnvVars(name);
        if (null == basename) {
            return v;
        }
        // Wildcards are matched against every key of mProcessNames. Those keys include both bare
        // names and full paths, so a pattern can select either kind. A bad regex is logged, and
        // whatever matched before it is returned.
        if (HCUtil.containsWildcards(basename)) {
            // expand into multiple process names
            String regex = HCUtil.convertWildcardsToRegex(basename);
            HCUtil.logInfo(cls + "process name " + basename
                    + " converted to regex " + regex);
            try {
                Pattern p = Pattern.compile(regex);
                Enumeration keys = mProcessNames.keys();
                String key;
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    Matcher m = p.matcher(key);
                    if (m.matches()) {
                        v.add(key);
                    }
                }
            } catch (Exception ex) {
                HCUtil.logException(ex);
            }
        } else { // not a regular expression
            v.add(basename);
        }
        return v;
    }

    /**
     * If the process binary exists and is readable by this process, computes
     * its MD5 checksum and returns it as a hex string; else returns null.
     * 
     * @param path fully-qualified path to process binary
     * @return MD5 digest of the process binary at the specified path
     */
    public static String computeChecksum(String path) {
        String checksum = null;
        File procpath = new File(path);
        // Returns null for a binary this process can't read. Callers then count it as no checksum
        // match.
        if (procpath.canRead()) {
            checksum = HCUtil.computeFileMD5(procpath);
        } else {
            HCUtil.logError(HCProcessEnum.cls + "cannot read process `" + path
                    + "' binary to compute checksum");
        }
        return checksum;
    }

    // Returns a mapping from pid to comm name (which is usually the binary
    // filename; however Linux limits the binary filename to 16 characters,
    // at least as far as comm name is concerned).
    private Hashtable enumerateNames() {
        String line;
        int index, start;
        Hashtable ret = new Hashtable();
        String output;
        long cpid;

        HCUtil.logInfo(cls + "executing command " + mPsNameCommand);
        output = HCUtil.execCommand(mPsNameCommand);
        if (null == output) {
            HCUtil.logError(cls + "cannot get current process names.");
            return ret;
        }
        // first line contains headers
        index = output.indexOf('\n');
        for (;;) {
            start = index + 1;
            index = output.indexOf('\n', start);
            if (-1 == index) {
                break;
            }
            line = output.substring(start, index).trim();
            StringBuffer command = new StringBuffer();
            // Keeps only the basename, in case the comm column contains a directory.
            cpid = parsePidAndName(line, command, true);
            if (cpid != 0) {
                ret.put(new Long(cpid), command.toString());
            }
        }
        return ret;
    }

    /**
     * Parses the output from ps, which has two fields - Pid and Command.
     * 
     * @param line ps output line
     * @param name receives the name of the process
     * @param basenameOnly whether to keep only the basename of the name
     * @return pid of the process
     */
    private long parsePidAndName(String line, StringBuffer name,
            boolean basenameOnly) {
        // 0 marks a rejected line, so any line whose pid parses to 0 is dropped as well.
        final long WRONG_PID = 0;
        String[] tokens;
        // The line is split into at most two parts, so a command containing spaces stays whole in
        // the second part.
        tokens = line.split("\\s+", 2);
        if (tokens.length >= 2) {
            long cpid = WRONG_PID;
            try {
                cpid = Long.parseLong(tokens[0]);
            } catch (NumberFormatException nfe) {
                HCUtil.logError(cls + "bad pid in ps command line " + line);
            }
            String cname = tokens[1];
            if (basenameOnly) { // strip everything else besides the basename
                int ind = cname.lastIndexOf(File.separator);
                if (-1 != ind) {
                    cname = cname.substring(ind + File.separator.length());
                }
            }
            name.append(cname);
            return cpid;
        }
        return WRONG_PID;
    }

    /**
     * Returns the directory prefix of cname inside command, including the trailing separator, or
     * "" when cname is not found. It first looks for the name followed by a space, meaning it has
     * arguments, and otherwise uses the last occurrence. Example: "/usr/bin/python3 /opt/run.py"
     * with "python3" gives "/usr/bin/".
     */
    private String splitPath(String command, String cname) {
        int ind = command.indexOf(File.separator + cname + " ");
        if (-1 == ind) { // no arguments after the name
            ind = command.lastIndexOf(File.separator + cname);
        }
        if (-1 == ind) {
            return "";
        }
        return command.substring(0, ind + 1);
    }

    /**
     * One entry is added per running process, so a binary run by several processes collects all
     * their pids.
     */
    private void addPathname2Pid(String pathname, long cpid) {
        Vector vec = (Vector) mPath2Pid.get(pathname);
        if (null == vec) {
            vec = new Vector();
            mPath2Pid.put(pathname, vec);
        }
        vec.add(new Long(cpid));
    }

    private void addName2Path(String name, String path) {
        Vector vec = (Vector) mProcessNames.get(name);
        if (vec == null) {
            vec = new Vector();
            mProcessNames.put(name, vec);
        }
        vec.add(path);
    }
}
