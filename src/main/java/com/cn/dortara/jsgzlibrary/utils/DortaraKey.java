/*
 * Wraps an ECC library object to generate key pairs, sign data, re-protect a private key under a
 * new PIN and check a PIN by trial signing. Each public operation re-initialises the shared
 * context m_pctx and stores the user id. Init is given this instance, and SS_CB relays a buffer to
 * one of two server endpoints and writes the reply back into it. Because m_pctx and strUserID are
 * instance fields, calls on one instance should not overlap.
 */
package com.cn.dortara.jsgzlibrary.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.gm.Algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DortaraKey {

    private Algorithm obj = new Algorithm();
    private String strSS_GEN = DortaraConfig.BASE_URL+"/app/ss/pub";
    private String strSS_SIGN = DortaraConfig.BASE_URL+"/app/ss/sign";
    private String strIDA="1234567812345678";
    private String strUserID;

    long m_pctx=0;

    /**
     * Returns the public key (65 bytes) followed by the PIN-protected private key (48 bytes); any
     * failure returns an empty list, not null.
     */
    public ArrayList<byte[]> GM_S_GenKeyPair(byte[] random,String strUserID,byte[] pin){
        ArrayList<byte[]> arrBytePubPriv=new ArrayList<>();
        //初始化
        m_pctx = obj.GM_ECCInit(0, 0,this);
        if (m_pctx == 0) {
            System.out.println("ECC初始化失败！！！");
            return arrBytePubPriv;
        }
        this.strUserID=strUserID;

        //生成密钥对
        if(obj.GM_GenKeyPair(m_pctx, random)!=0){
           return arrBytePubPriv;
        }

        //获取公钥
        byte[] bytePub = new byte[65];
        // Here zero means failure, unlike GM_GenKeyPair above, where any nonzero result is
        // failure.
        if(obj.GM_ECCPubToByte(m_pctx, bytePub)==0){
            return arrBytePubPriv;
        }

        //获取私钥
        byte[] bytePriv = new byte[48];
        if(obj.GM_ECCPrivToByte(m_pctx, bytePriv, pin)==0){
            return arrBytePubPriv;
        }

        arrBytePubPriv.add(bytePub);
        arrBytePubPriv.add(bytePriv);

        return arrBytePubPriv;
    }

    /**
     * Returns the signature trimmed to its reported length, or null if any step fails.
     */
    public byte[] GM_S_Sign(byte[] bytePlain, String strUserID, byte[] bytePub, byte[] bytePriv, byte[] pin){
        //初始化
        m_pctx = obj.GM_ECCInit(0,0,this);
        if(m_pctx == 0) {
            System.out.println("ECC初始化失败！！！");
            return null;
        }
        this.strUserID=strUserID;

        //设置公钥
        if(!obj.GM_ByteToECCPub(m_pctx, bytePub)){
            return null;
        }
        //设置私钥
        if(!obj.GM_ByteToECCPriv(m_pctx,bytePriv,pin)){
            return null;
        }

        //摘要
        long dig = obj.GM_AllocDigest(0);
        if (dig <= 0)
        {
            return null;
        }

        // This buffer first receives Za, computed from strIDA and the loaded public key, then is
        // reused for the digest of Za followed by the plaintext.
        byte[] outDig = new byte[32];
        obj.GM_SetIDA(m_pctx, strIDA.getBytes());
        obj.GM_Calc_Za(m_pctx, outDig);
        obj.GM_UpdateDigest(dig, outDig);
        obj.GM_UpdateDigest(dig, bytePlain);
        // Any length other than 32 counts as failure; the digest is freed on both paths.
        if(obj.GM_FinishDigest(dig, outDig)!=32){
            obj.GM_FreeDigest(dig);
            return null;
        }

        obj.GM_FreeDigest(dig);
        //签名
        if(obj.GM_Sign(m_pctx, outDig) == 0) {
            return null;
        }

        //获取签名结果
        byte[] outSig = new byte[80];
        int sigLen = 0;
        sigLen = obj.GM_ECCSignatureToByte(m_pctx, outSig);
        System.out.println(Base64.encodeToString(outSig,Base64.NO_WRAP));
        // 签名验证
        if(!obj.GM_Verify(m_pctx, outDig)) {
            return null;
        }

        // For example, a sigLen of 72 returns the first 72 bytes of the 80-byte buffer.
        return Arrays.copyOfRange(outSig,0,sigLen);
    }

    /**
     * Relies on ValidePin leaving m_pctx initialised by GM_S_Sign; the private key is reloaded
     * with the old PIN and exported under newPin.
     */
    public byte[] GM_S_ResetKey(byte[] bytePub,byte[] bytePrivOld,byte[] pin,byte[] newPin,String strUserID){
        //验证旧密码
        if(ValidePin(bytePub,bytePrivOld,strUserID,pin)) {
            //设置私钥
            if (!obj.GM_ByteToECCPriv(m_pctx, bytePrivOld, pin)) {
                return null;
            }

            byte[] newPriv = new byte[48];

            if (obj.GM_ECCPrivToByte(m_pctx, newPriv, newPin) == 0) {
                return null;
            }
            return newPriv;
        }

        return null;
    }

    public boolean ValidePin(byte[] bytePub,byte[] bytePriv,String strUserID,byte[] pin){
        //验证
        if(GM_S_Sign("test".getBytes(),strUserID,bytePub,bytePriv,pin)!=null){
            return true;
        }

        return false;
    }

    int SS_CB(int gen, byte[] buffer, int dlen){
        if (buffer == null || dlen <= 0 || dlen > buffer.length){
            return -1;
        }
        // A gen of 0 selects the pub endpoint; any other value selects sign.
        return (gen == 0)?doCB(strSS_GEN, buffer, dlen):doCB(strSS_SIGN, buffer, dlen);
    }

    /**
     * Posts the first dlen bytes as Base64 with the stored user id and copies the decoded reply
     * over the start of the buffer. Returns the reply length, -1 for a null or empty JSON reply,
     * and -2 when the content is missing, not Base64, empty or longer than the buffer.
     */
    int doCB(String url, byte[] buffer, int dlen){
        Map<String,String> params = new HashMap<>();
        params.put("content", Base64.encodeToString(Arrays.copyOfRange(buffer,0,dlen),Base64.NO_WRAP));
        params.put("userid", strUserID);
        params.put("id", "123");
        String strRet = JsonPostClient.getInstance().postJson(url, params);
        JSONObject jsonObject = JSONObject.parseObject(strRet);
        if(jsonObject==null||jsonObject.isEmpty())
        {
            return -1;
        }
        byte[] retBuf;
        try {
            retBuf = Base64.decode(jsonObject.getString("content"),Base64.NO_WRAP);
        } catch (RuntimeException e) { // no content, or not Base64
            retBuf = null;
        }
        if(retBuf==null||retBuf.length<=0||retBuf.length>buffer.length){
            return -2;
        }
        System.arraycopy(retBuf, 0, buffer, 0, retBuf.length);
        return retBuf.length;
    }

}
