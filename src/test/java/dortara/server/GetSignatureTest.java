/*
 * Checks that a sign made by the library's getSignature for a query string passes the server's
 * check. That check rebuilds the string from the other params sorted by key.
 */
package dortara.server;

import static org.junit.Assert.assertTrue;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** getSignature gives a host's own requests the "sign" that the server checks. */
public class GetSignatureTest {

    @Test
    public void theServerAcceptsTheSignOfTheSortedParams() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "13800000000");
        params.put("bizNo", "B1");
        // The keys must appear in sorted order, bizNo before mobile, since the server rebuilds the
        // string that way before comparing.
        params.put("sign", DortaraNotaryApi.getInstance().getSignature("bizNo=B1&mobile=13800000000"));
        assertTrue(NotaryServer.signOk(params));
    }
}
