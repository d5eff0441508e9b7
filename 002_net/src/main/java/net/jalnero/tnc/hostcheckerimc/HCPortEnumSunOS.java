/*
 * Collects the IPv4 TCP and UDP port numbers reported by netstat into one set, running the command
 * once per protocol. Each run goes through processNetstatCommand, which skips four header lines
 * and takes the port from the end of the first whitespace-separated token of each later line. If
 * the TCP run fails outright, the UDP run is skipped and the ports gathered so far are returned.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

/**
 * Solaris-specific implementation of the HCPortEnum interface. Note that this
 * implementation does not support enumerating ipv6 open ports.
 */
public class HCPortEnumSunOS implements HCPortEnum {
    private final String cls = "HCPortEnumSunOS: ";

    /**
     * @see net.jalnero.tnc.hostcheckerimc.HCPortEnum#enumPorts()
     */
    public HashSet enumPorts() {
        HashSet ports = new HashSet();
        String command;
        char separator = '.'; // separates addr from port

        command = "netstat -an -f af:inet -P tcp";
        // Both calls fill the same set, so a port open for both TCP and UDP is counted once.
        if (!processNetstatCommand(command, separator, ports)) {
            return ports;
        }
        command = "netstat -an -f af:inet -P udp";
        if (!processNetstatCommand(command, separator, ports)) {
            return ports;
        }
        HCUtil.logInfo(cls + "found " + ports.size() + " open ports");
        return ports;
    }

    /**
     * Returns false only when the command gives no output or has fewer than four header lines. A
     * malformed data line is logged and stops parsing but still returns true, and the ports
     * already added are kept.
     */
    private boolean processNetstatCommand(String command, char separator,
            HashSet ports) {
        String output;
        int index, value;
        int start;

        HCUtil.logInfo(cls + "executing command " + command);
        output = HCUtil.execCommand(command);
        if (null == output) {
            HCUtil.logError(cls + "cannot get current open ports.");
            return false;
        }
        // skip first four lines
        index = -1;
        // Each pass moves index to the next newline, so after four passes it points at the end of
        // the last header line.
        for (int i = 0; i < 4; ++i) {
            index = output.indexOf('\n', index + 1);
            if (-1 == index || index == output.length() - 1) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "missing headers\n" + output);
                return false;
            }
        }
        for (;;) {
            start = index + 1;
            index = output.indexOf('\n', start);
            if (-1 == index) {
                break;
            }
            // Leading spaces are trimmed so that the first token is the local address. For
            // example, "10.0.0.5.22" yields port 22.
            String line = output.substring(start, index).trim();
            String[] tokens = line.split("\\s+");
            if (0 == tokens.length) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "missing local address " + output);
                break;
            }
            int portstart = tokens[0].lastIndexOf(separator);
            if (-1 == portstart || portstart + 1 == tokens[0].length()) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "missing port in local address " + tokens[0] + ":\n"
                        + output);
                break;
            }
            String port = tokens[0].substring(portstart + 1).trim();
            if (port.equals("*")) { // wildcard; not binded
                continue;
            }
            value = 0;
            try {
                value = Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "invalid port in local address " + tokens[0] + ":\n"
                        + output);
                break;
            }
            ports.add(new Integer(value));
        }
        return true;
    }
}
