package com.zaldatix;

import java.io.IOException;
import java.security.GeneralSecurityException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Builds the NTLM tokens for a proxy that asks for NTLM authentication:
 * the negotiate message while the proxy has sent no challenge yet, else
 * the answer to its challenge. The messages themselves come from jcifs.
 */
class NtlmAuthenticator
{
    String buildResponse(String nonce, String user, String password, String host, String domain)
        throws GeneralSecurityException
    {
        if (nonce == null) {
            return Base64.encode(new Type1Message(Type1Message.getDefaultFlags(), domain, host).toByteArray());
        }
        try {
            Type2Message challenge = new Type2Message(Base64.decode(nonce.trim()));
            Type3Message answer = new Type3Message(challenge, password, domain == null ? "" : domain,
                user, host, Type3Message.getDefaultFlags(challenge));
            return Base64.encode(answer.toByteArray());
        }
        catch (IOException e) {
            throw new ZaldatixSecurityException("Invalid NTLM challenge: " + nonce, e);
        }
    }
}
