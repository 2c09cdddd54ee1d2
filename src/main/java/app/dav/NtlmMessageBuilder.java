package app.dav;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

// The base64 NTLM messages of the Authorization header
public class NtlmMessageBuilder {

    public String generateType1Msg(String domain, String workstation) {
        Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    // The answer to the server's base64 Type 2 challenge; a null domain is sent empty
    public String generateType3Msg(String username, String password, String domain, String workstation,
                                   String challenge) throws IOException {
        Type2Message type2 = new Type2Message(Base64.decode(challenge));
        Type3Message type3 = new Type3Message(type2, password, domain == null ? "" : domain, username, workstation,
                Type3Message.getDefaultFlags(type2));
        return Base64.encode(type3.toByteArray());
    }
}
