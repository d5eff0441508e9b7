package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

public class HCPortEnumLinux implements HCPortEnum {
    private final String cls = "HCPortEnumLinux: ";

    /*
     Example output
    Active Internet connections (servers and established)
    Proto Recv-Q Send-Q Local Address           Foreign Address         State
    tcp        0      0 0.0.0.0:8903            0.0.0.0:*               LISTEN
    tcp        0      0 0.0.0.0:8009            0.0.0.0:*               LISTEN
    tcp        0      0 0.0.0.0:139             0.0.0.0:*               LISTEN
    tcp        0      0 0.0.0.0:53              0.0.0.0:*               LISTEN
    tcp        0      0 0.0.0.0:22              0.0.0.0:*               LISTEN
    tcp        0      0 127.0.0.1:25            0.0.0.0:*               LISTEN
    tcp        0      0 127.0.0.1:8905          0.0.0.0:*               LISTEN
    tcp        0      0 127.0.0.1:19385         0.0.0.0:*               LISTEN
    tcp     2591      0 10.252.9.21:139         10.252.12.31:64111      ESTABLISHED
    tcp        0      1 10.252.9.21:22          10.250.152.178:54732    CLOSING
    tcp      607      0 10.252.9.21:139         10.252.12.33:18424      ESTABLISHED
    tcp 85687323      2 10.252.9.21:22          10.254.6.73:52286       ESTABLISHED
    tcp        1      0 10.252.9.21:22          10.250.152.178:54729    CLOSE_WAIT
    tcp        0      0 10.252.9.21:22          10.250.152.178:54728    ESTABLISHED
    udp        0      0 0.0.0.0:67              0.0.0.0:*                           
    .
    .
    .
    udp        0      0 10.252.9.21:137         0.0.0.0:*                           
    udp        0      0 0.0.0.0:137             0.0.0.0:*                           
    udp        0      0 10.252.9.21:138         0.0.0.0:*                           
    udp        0      0 0.0.0.0:138             0.0.0.0:*                           
    raw        0      0 0.0.0.0:1               0.0.0.0:*               7         
    raw        0      0 0.0.0.0:1               0.0.0.0:*               7       
    */

    public HashSet enumPorts() {
        // Returned empty when netstat fails or its output has no headers.
        HashSet ports = new HashSet();
        
        // start and end column of the "Local Address" field within a line
        int addrstart = 20;
        int addrend   = 43;

        final char colon = ':';
        final char newline = '\n'; 

        // if command fails, assume output undefined
        String cmd = "netstat -an --inet";
        
        HCUtil.logInfo(cls+"executing command "+cmd);
        String cmdOutput = HCUtil.execCommand(cmd);
        if (cmdOutput == null) {
            HCUtil.logError(cls+"cannot get current open ports.");
            return ports;
        }

        // Parse out output headers, if no headers error
        
        // search through cmd output using firstLineEnd, lineEnd, and lineStart
        int firstLineEnd = cmdOutput.indexOf(newline);
        // The first two lines are headers, and each must be followed by more text.
        if (firstLineEnd == -1 || firstLineEnd == cmdOutput.length()-1) {
            HCUtil.logError(cls+"bad output from netstat: missing headers\n"+cmdOutput);
            return ports;
        }
        int lineEnd = cmdOutput.indexOf(newline, firstLineEnd+1);
        if (lineEnd == -1 || lineEnd == cmdOutput.length()-1) {
            HCUtil.logError(cls+"bad output from netstat: missing headers\n"+cmdOutput);
            return ports;
        }
        
        int lineStart = lineEnd+1;
        // Only newline-terminated lines are parsed, so a final line without a newline is ignored.
        while ((lineEnd = cmdOutput.indexOf(newline, lineStart)) != -1) {
            // parse out port from "Local Address" field
            // from magic addrstart/addrend parse out port from string which good at point of output above  
            String localAddr = null;
            // This check compares against the whole output, not the current line. It stops when
            // the output ends before the address slice.
            if (lineStart + addrend >= cmdOutput.length()) {
                HCUtil.logError(cls+"bad output from netstat: incomplete local address: "+cmdOutput);
                break;
            } else {
                localAddr = cmdOutput.substring(lineStart+addrstart, lineStart+addrend+1);
            }
          
            // The port follows the last colon. A "*" port carries no number and the line is
            // skipped.
            int iport = localAddr.lastIndexOf(colon);
            if (iport == -1 || iport+1 == localAddr.length()) {
                HCUtil.logError(cls+"bad output from netstat: missing port in local address "+localAddr+":\n"+cmdOutput);
                // Any malformed line ends parsing. Ports collected before it are still returned.
                break;
            }
          
            String portstring = localAddr.substring(iport+1).trim();
            if (portstring.equals("*")) {
                lineStart = lineEnd+1;
                continue;
            }
            
            int portnumber = 0;
            try {
              portnumber = Integer.parseInt(portstring);
            } catch(NumberFormatException e) {
                HCUtil.logError(cls+"bad output from netstat: invalid port in local address "+localAddr+":\n"+cmdOutput);
                break;
            }
            
            // The set holds Integer values, so a port listed on several addresses or protocols
            // appears once.
            ports.add(new Integer(portnumber));
            lineStart = lineEnd+1;
        } // parse lines in netstat output
            
        HCUtil.logInfo(cls+"found "+ports.size()+" open ports");
        return ports;
    }
}
