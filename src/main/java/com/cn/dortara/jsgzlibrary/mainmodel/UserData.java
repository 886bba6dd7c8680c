package com.cn.dortara.jsgzlibrary.mainmodel;

// The signed-in user as UserStore keeps it (stored as JSON): keys are hex strings, the PIN hash is
// kept encrypted by PinEncryptor only while fingerprint unlock (openpin) is on.
public class UserData {
    private String bizno;
    private String idcard;
    private String phone;
    private String token;
    private String pubkey;
    private String prikey;
    private String serverpubkey;
    private String serverprikey;
    private boolean openpin;
    private String pinpassword;

    public String getBizno() {
        return bizno;
    }

    public void setBizno(String bizno) {
        this.bizno = bizno;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPubkey() {
        return pubkey;
    }

    public void setPubkey(String pubkey) {
        this.pubkey = pubkey;
    }

    public String getPrikey() {
        return prikey;
    }

    public void setPrikey(String prikey) {
        this.prikey = prikey;
    }

    public String getServerpubkey() {
        return serverpubkey;
    }

    public void setServerpubkey(String serverpubkey) {
        this.serverpubkey = serverpubkey;
    }

    public String getServerprikey() {
        return serverprikey;
    }

    public void setServerprikey(String serverprikey) {
        this.serverprikey = serverprikey;
    }

    public boolean getOpenpin() {
        return openpin;
    }

    public void setOpenpin(boolean openpin) {
        this.openpin = openpin;
    }

    public String getPinpassword() {
        return pinpassword;
    }

    public void setPinpassword(String pinpassword) {
        this.pinpassword = pinpassword;
    }
}
