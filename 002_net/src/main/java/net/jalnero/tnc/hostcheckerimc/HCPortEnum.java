package net.jalnero.tnc.hostcheckerimc;

import java.util.HashSet;

public interface HCPortEnum {
    // Return set of open ports.  Return empty set if failed or no open ports.
    public HashSet enumPorts();
}
