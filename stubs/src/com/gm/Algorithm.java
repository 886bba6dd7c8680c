// Stand-in for the native SM2/SM3 library: two-party (client/server co-signing) SM2 over BouncyCastle.
package com.gm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Key scheme: the client holds d1, the server (relayed through the callback's SS_CB) holds d2; the
 * full key d = (d1*d2)^-1 - 1 exists nowhere, public key P = d*G. The exported private key is
 * salt(16) || (d1 XOR PBKDF2-HMAC-SM3(pin, salt)), so a wrong PIN yields a wrong d1 and the
 * signature check fails. Signatures are plain SM2 (DER r,s over SM3(Za || msg)).
 */
public class Algorithm {

    static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOM = new ECDomainParameters(X9);
    static final BigInteger N = X9.getN();
    // Public half of the fixed SM2 key used by Enc (private half: dortara.server.SsRelay.ENC_PRIV).
    static final String ENC_PUB = "04a49a0a418f924741f13088f0cfa054d952affc074fdffb6eb2d4b4633aff336e"
            + "dc4d8baa68cf6a8a70efd82cdc7072990d1cdb7edfb4dcb1b19108a2348d9ffc";

    private static class Ctx {
        Object cb;
        ECPoint pub;
        BigInteger d1, r, s;
        byte[] ida = "1234567812345678".getBytes();
    }

    private final Map<Long, Object> handles = new HashMap<>();
    private long next = 1;
    private final SecureRandom rnd = new SecureRandom();

    private long put(Object o) {
        long h = next++;
        handles.put(h, o);
        return h;
    }

    private Ctx ctx(long h) {
        Object o = handles.get(h);
        return (o instanceof Ctx) ? (Ctx) o : null;
    }

    private BigInteger randScalar() {
        BigInteger k;
        do {
            k = BigIntegers.createRandomBigInteger(256, rnd);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    /** cb receives the relay calls: int SS_CB(int gen, byte[] buf, int len). */
    public long GM_ECCInit(int curve, int flags, Object cb) {
        Ctx c = new Ctx();
        c.cb = cb;
        return put(c);
    }

    /** Returns the reply length written into buf, or a negative value. */
    private int relay(Ctx c, int gen, byte[] buf, int len) {
        try {
            Method m = c.cb.getClass().getDeclaredMethod("SS_CB", int.class, byte[].class, int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(c.cb, gen, buf, len);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 0 on success. The server turns P1 = d1^-1*G into P = d2^-1*P1 - G. */
    public int GM_GenKeyPair(long h, byte[] random) {
        Ctx c = ctx(h);
        if (c == null || c.cb == null) return -1;
        if (random != null) rnd.setSeed(random);
        BigInteger d1 = randScalar();
        byte[] buf = new byte[128];
        byte[] p1 = DOM.getG().multiply(d1.modInverse(N)).normalize().getEncoded(false);
        System.arraycopy(p1, 0, buf, 0, 65);
        if (relay(c, 0, buf, 65) != 65) return -2;
        try {
            c.pub = DOM.getCurve().decodePoint(Arrays.copyOf(buf, 65)).normalize();
        } catch (Exception e) {
            return -3;
        }
        if (c.pub.isInfinity()) return -3;
        c.d1 = d1;
        return 0;
    }

    public int GM_ECCPubToByte(long h, byte[] out) {
        Ctx c = ctx(h);
        if (c == null || c.pub == null || out.length < 65) return 0;
        System.arraycopy(c.pub.getEncoded(false), 0, out, 0, 65);
        return 65;
    }

    public boolean GM_ByteToECCPub(long h, byte[] pub) {
        Ctx c = ctx(h);
        if (c == null || pub == null || pub.length != 65) return false;
        try {
            c.pub = DOM.getCurve().decodePoint(pub).normalize();
        } catch (Exception e) {
            return false;
        }
        return !c.pub.isInfinity();
    }

    private static byte[] pad(byte[] pin, byte[] salt) {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SM3Digest());
        g.init(pin, salt, 10000);
        return ((KeyParameter) g.generateDerivedParameters(256)).getKey();
    }

    public int GM_ECCPrivToByte(long h, byte[] out, byte[] pin) {
        Ctx c = ctx(h);
        if (c == null || c.d1 == null || pin == null || out.length < 48) return 0;
        byte[] salt = new byte[16];
        rnd.nextBytes(salt);
        byte[] k = pad(pin, salt), d = BigIntegers.asUnsignedByteArray(32, c.d1);
        System.arraycopy(salt, 0, out, 0, 16);
        for (int i = 0; i < 32; i++) out[16 + i] = (byte) (d[i] ^ k[i]);
        return 48;
    }

    public boolean GM_ByteToECCPriv(long h, byte[] priv, byte[] pin) {
        Ctx c = ctx(h);
        if (c == null || priv == null || priv.length != 48 || pin == null) return false;
        byte[] k = pad(pin, Arrays.copyOf(priv, 16)), d = new byte[32];
        for (int i = 0; i < 32; i++) d[i] = (byte) (priv[16 + i] ^ k[i]);
        BigInteger d1 = new BigInteger(1, d);
        if (d1.signum() == 0 || d1.compareTo(N) >= 0) return false;
        c.d1 = d1;
        return true;
    }

    public long GM_AllocDigest(int type) {
        return put(new SM3Digest());
    }

    public void GM_UpdateDigest(long dig, byte[] data) {
        SM3Digest d = (SM3Digest) handles.get(dig);
        d.update(data, 0, data.length);
    }

    public int GM_FinishDigest(long dig, byte[] out) {
        Object d = handles.get(dig);
        if (!(d instanceof SM3Digest) || out.length < 32) return 0;
        return ((SM3Digest) d).doFinal(out, 0);
    }

    public void GM_FreeDigest(long dig) {
        handles.remove(dig);
    }

    public void GM_SetIDA(long h, byte[] ida) {
        Ctx c = ctx(h);
        if (c != null && ida != null) c.ida = ida.clone();
    }

    /** Za = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    public int GM_Calc_Za(long h, byte[] out) {
        Ctx c = ctx(h);
        if (c == null || c.pub == null) return 0;
        SM3Digest d = new SM3Digest();
        int bits = c.ida.length * 8;
        d.update((byte) (bits >> 8));
        d.update((byte) bits);
        d.update(c.ida, 0, c.ida.length);
        for (BigInteger v : new BigInteger[]{DOM.getCurve().getA().toBigInteger(), DOM.getCurve().getB().toBigInteger(),
                DOM.getG().getAffineXCoord().toBigInteger(), DOM.getG().getAffineYCoord().toBigInteger(),
                c.pub.getAffineXCoord().toBigInteger(), c.pub.getAffineYCoord().toBigInteger()}) {
            d.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        return d.doFinal(out, 0);
    }

    /**
     * Nonzero on success. Sends e(32) || Q1=k1*G(65) || P(65) to the server, which answers
     * r || s2 || s3 (32 bytes each); then s = d1*k1*s2 + d1*s3 - r mod n.
     */
    public int GM_Sign(long h, byte[] e) {
        Ctx c = ctx(h);
        if (c == null || c.cb == null || c.pub == null || c.d1 == null || e == null || e.length != 32) return 0;
        BigInteger k1 = randScalar();
        byte[] buf = new byte[192];
        System.arraycopy(e, 0, buf, 0, 32);
        System.arraycopy(DOM.getG().multiply(k1).normalize().getEncoded(false), 0, buf, 32, 65);
        System.arraycopy(c.pub.getEncoded(false), 0, buf, 97, 65);
        if (relay(c, 1, buf, 162) != 96) return 0;
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(buf, 0, 32));
        BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(buf, 32, 64));
        BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(buf, 64, 96));
        BigInteger s = c.d1.multiply(k1).multiply(s2).add(c.d1.multiply(s3)).subtract(r).mod(N);
        if (r.signum() == 0 || r.compareTo(N) >= 0 || s.signum() == 0 || s.add(r).equals(N)) return 0;
        c.r = r;
        c.s = s;
        return 1;
    }

    /** DER SEQUENCE { r, s }; returns its length. */
    public int GM_ECCSignatureToByte(long h, byte[] out) {
        Ctx c = ctx(h);
        if (c == null || c.r == null) return 0;
        try {
            byte[] der = StandardDSAEncoding.INSTANCE.encode(N, c.r, c.s);
            if (der.length > out.length) return 0;
            System.arraycopy(der, 0, out, 0, der.length);
            return der.length;
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean GM_Verify(long h, byte[] e) {
        Ctx c = ctx(h);
        if (c == null || c.r == null || c.pub == null || e == null) return false;
        BigInteger t = c.r.add(c.s).mod(N);
        if (t.signum() == 0) return false;
        ECPoint x = DOM.getG().multiply(c.s).add(c.pub.multiply(t)).normalize();
        return !x.isInfinity() && new BigInteger(1, e).add(x.getAffineXCoord().toBigInteger()).mod(N).equals(c.r);
    }

    /** SM2 encryption (C1C3C2, C1 uncompressed) of data under the fixed ENC_PUB key. */
    public byte[] Enc(byte[] data) throws Exception {
        SM2Engine eng = new SM2Engine(SM2Engine.Mode.C1C3C2);
        ECPublicKeyParameters pk = new ECPublicKeyParameters(DOM.getCurve().decodePoint(Hex.decode(ENC_PUB)), DOM);
        eng.init(true, new ParametersWithRandom(pk, rnd));
        return eng.processBlock(data, 0, data.length);
    }
}
