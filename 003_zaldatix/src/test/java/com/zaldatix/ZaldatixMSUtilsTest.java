package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ms.lang.RegKey;

/** IE's proxy settings as ZaldatixMSUtils gives them to an applet: the proxy switched off, the rest read through. */
class ZaldatixMSUtilsTest
{
    static final String SETTINGS = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    @TempDir
    Path registry;

    @Test
    void proxySettingsOverridden() throws Exception
    {
        Path key = registry.resolve("1/" + SETTINGS.replace('\\', '/'));
        Files.createDirectories(key);
        Files.writeString(key.resolveSibling("Internet Settings.properties"),
            "ProxyEnable=1\nProxyServer=proxy.example:3128\nAutoConfigURL=http://wpad/wpad.dat\n");
        Files.writeString(key.resolve("Connections.properties"), "DefaultConnectionSettings=46 00 00 00 05 00 00 00 0f 00\n");
        System.setProperty("com.ms.lang.RegKey", registry.toString());
        Logger.setConfigurationLevel(0);

        RegKey settings = (RegKey) ZaldatixMSUtils.new_RegKey(1, SETTINGS, 0);
        assertEquals(0, ZaldatixMSUtils.getIntValue(settings, "ProxyEnable"));
        assertNull(ZaldatixMSUtils.getStringValue(settings, "AutoConfigURL"));
        assertEquals("proxy.example:3128", ZaldatixMSUtils.getStringValue(settings, "ProxyServer"));
        assertEquals("<local>", ZaldatixMSUtils.getStringValue(settings, "ProxyOverride", "<local>"));
        ZaldatixMSUtils.invoke_RegKey_close(settings);
        RegKey connections = (RegKey) ZaldatixMSUtils.new_RegKey(1, SETTINGS + "\\Connections", 0);
        // bits 1-3 (proxy, auto-config script, auto-detect) cleared, "direct" kept
        assertEquals(1, ZaldatixMSUtils.getBinaryValue(connections, "DefaultConnectionSettings")[8]);
    }
}
