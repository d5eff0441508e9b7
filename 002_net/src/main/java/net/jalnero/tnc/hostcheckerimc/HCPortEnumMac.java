/*
 * Lists the IPv4 port numbers that netstat reports for local addresses by running the command and
 * parsing its text output. The first two lines are skipped as title and headers. Each later line
 * is read at fixed column offsets, the port is cut from the end of the local address, and numeric
 * ports are collected in a set. A command failure or a malformed line is logged and ends parsing,
 * and the ports found so far are returned.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

/**
 * Mac-specific implementation of the HCPortEnum interface. Note that this
 * implementation does not support enumerating ipv6 open ports.
 */
public class HCPortEnumMac implements HCPortEnum {
    private final String cls = "HCPortEnumMac: ";

    /**
     * @see net.jalnero.tnc.hostcheckerimc.HCPortEnum#enumPorts()
     */
    public HashSet enumPorts() {
        HashSet ports = new HashSet();
        String command = "netstat -an -f inet"; // only get ipv4 ports
        String output;
        int index, index2, value;
        int start;
        String localAddr;
        String port;
        // column offsets of the local address field in the netstat output
        int addrstart = 21;
        // Both offsets count from the start of each line and are inclusive, so the field read is
        // 23 characters wide.
        int addrend = 43;
        char portSeparator = '.'; // separates addr from port

        HCUtil.logInfo(cls + "executing command " + command);
        output = HCUtil.execCommand(command);
        if (null == output) {
            HCUtil.logError(cls + "cannot get current open ports.");
            return ports;
        }
        // first line is a title
        index = output.indexOf('\n');
        // A newline as the very last character also counts as missing headers, because no second
        // line could follow it.
        if (-1 == index || index == output.length() - 1) {
            HCUtil.logError(cls + "bad output from netstat: missing headers\n"
                    + output);
            return ports;
        }
        // second line contains headers
        index2 = output.indexOf('\n', index + 1);
        if (-1 == index2 || index2 == output.length() - 1) {
            HCUtil.logError(cls + "bad output from netstat: missing headers\n"
                    + output);
            return ports;
        }
        // From here, index always points at the newline that ends the previous line, so start
        // lands on the first character of the next one.
        index = index2;
        for (;;) {
            start = index + 1;
            index = output.indexOf('\n', start);
            if (-1 == index) {
                break;
            }
            // Stops when the line is too short to hold the whole address field, since the
            // substring below would otherwise throw.
            if (start + addrend >= output.length()) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "incomplete local address: " + output);
                break;
            }
            localAddr = output.substring(start + addrstart, start + addrend
                    + 1);
            // The last dot separates host from port. For example, a padded field "127.0.0.1.631
            // " gives port "631" after trimming.
            int portstart = localAddr.lastIndexOf(portSeparator);
            if (-1 == portstart || portstart + 1 == localAddr.length()) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "missing port in local address " + localAddr + ":\n"
                        + output);
                break;
            }
            port = localAddr.substring(portstart + 1).trim();
            if (port.equals("*")) { // wildcard; not listening
                continue;
            }
            value = 0;
            try {
                value = Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
                HCUtil.logError(cls + "bad output from netstat: "
                        + "invalid port in local address " + localAddr + ":\n"
                        + output);
                break;
            }
            // The set drops duplicates, so a port open on several local addresses is counted once.
            ports.add(new Integer(value));
        }
        HCUtil.logInfo(cls + "found " + ports.size() + " open ports");
        return ports;
    }
}
