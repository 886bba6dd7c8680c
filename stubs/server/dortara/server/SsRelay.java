// Stand-in for the server's co-signing key service (/app/ss/pub, /app/ss/sign): holds the server share d2.
package dortara.server;

import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request body: JSON {content: Base64, userid, id}. Reply: {code: 0, msg, content: Base64} or
 * {code: nonzero, msg} on error. pub: P1(65) -> P = d2^-1*P1 - G (65). sign: e(32) || Q1(65) ||
 * P(65) -> r || s2 || s3 with R = k3*Q1 + k2*G, r = e + x(R), s2 = d2*k3, s3 = d2*(r + k2) mod n.
 */
public class SsRelay {

    /** Private half of the fixed SM2 key com.gm.Algorithm.Enc encrypts to (hex). */
    public static final String ENC_PRIV = "82edc73241759a7701baa304d7f83229736326cc3cee0f9ce949ac833e9821e0";

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = X9.getN();
    private static final SecureRandom RND = new SecureRandom();
    // userid + ":" + hex(P) -> d2
    private static final Map<String, BigInteger> SHARES = new ConcurrentHashMap<>();

    public static String handle(String path, Map<String, String> headers, String body) {
        JSONObject ret = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(body);
            String user = req.getString("userid");
            byte[] in = Base64.getDecoder().decode(req.getString("content"));
            byte[] out;
            if (path.endsWith("/app/ss/pub") && in.length == 65) {
                out = pub(user, in);
            } else if (path.endsWith("/app/ss/sign") && in.length == 162) {
                out = sign(user, in);
            } else {
                out = null;
            }
            if (out == null) {
                ret.put("code", 400);
                ret.put("msg", "bad request");
            } else {
                ret.put("code", 0);
                ret.put("msg", "success");
                ret.put("content", Base64.getEncoder().encodeToString(out));
            }
        } catch (Exception e) {
            ret.put("code", 500);
            ret.put("msg", String.valueOf(e.getMessage()));
        }
        return ret.toJSONString();
    }

    private static BigInteger rand() {
        BigInteger k;
        do {
            k = BigIntegers.createRandomBigInteger(256, RND);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    private static byte[] pub(String user, byte[] p1Bytes) {
        ECPoint p1 = X9.getCurve().decodePoint(p1Bytes);
        while (true) {
            BigInteger d2 = rand();
            ECPoint p = p1.multiply(d2.modInverse(N)).subtract(X9.getG()).normalize();
            if (p.isInfinity()) continue;
            byte[] enc = p.getEncoded(false);
            SHARES.put(user + ":" + Hex.toHexString(enc), d2);
            return enc;
        }
    }

    private static byte[] sign(String user, byte[] in) {
        BigInteger d2 = SHARES.get(user + ":" + Hex.toHexString(Arrays.copyOfRange(in, 97, 162)));
        if (d2 == null) return null;
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(in, 0, 32));
        ECPoint q1 = X9.getCurve().decodePoint(Arrays.copyOfRange(in, 32, 97));
        while (true) {
            BigInteger k2 = rand(), k3 = rand();
            ECPoint rp = q1.multiply(k3).add(X9.getG().multiply(k2)).normalize();
            if (rp.isInfinity()) continue;
            BigInteger r = e.add(rp.getAffineXCoord().toBigInteger()).mod(N);
            if (r.signum() == 0) continue;
            byte[] out = new byte[96];
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, out, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, d2.multiply(k3).mod(N)), 0, out, 32, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, d2.multiply(r.add(k2)).mod(N)), 0, out, 64, 32);
            return out;
        }
    }
}
