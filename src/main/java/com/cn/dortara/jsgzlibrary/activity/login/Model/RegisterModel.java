package com.cn.dortara.jsgzlibrary.activity.login.Model;

import java.io.Serializable;

// What the registration pages hand each other in the "registerModel" extra. cardType "1" is the
// ID card, "2" a passport; scenetype 0 is REGISTER, 1 is ACTIVE; takepicType picks the upload set.
public class RegisterModel implements Serializable {
    private String sid;
    private int scenetype;
    private String cardType;
    private int takepicType;
    private String nametext;
    private String idNotext;
    private String phonetext;
    private String idcardFrontpath;
    private String idcardBackpath;
    private String userHeadpath;
    private String userHeadWithCardpath;
    private String userHuZhaopath;
    private String videoZhenpath;
    private String frontimgpath;
    private String backimgpath;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getScenetype() {
        return scenetype;
    }

    public void setScenetype(int scenetype) {
        this.scenetype = scenetype;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getTakepicType() {
        return takepicType;
    }

    public void setTakepicType(int takepicType) {
        this.takepicType = takepicType;
    }

    public String getNametext() {
        return nametext;
    }

    public void setNametext(String nametext) {
        this.nametext = nametext;
    }

    public String getIdNotext() {
        return idNotext;
    }

    public void setIdNotext(String idNotext) {
        this.idNotext = idNotext;
    }

    public String getPhonetext() {
        return phonetext;
    }

    public void setPhonetext(String phonetext) {
        this.phonetext = phonetext;
    }

    public String getIdcardFrontpath() {
        return idcardFrontpath;
    }

    public void setIdcardFrontpath(String idcardFrontpath) {
        this.idcardFrontpath = idcardFrontpath;
    }

    public String getIdcardBackpath() {
        return idcardBackpath;
    }

    public void setIdcardBackpath(String idcardBackpath) {
        this.idcardBackpath = idcardBackpath;
    }

    public String getUserHeadpath() {
        return userHeadpath;
    }

    public void setUserHeadpath(String userHeadpath) {
        this.userHeadpath = userHeadpath;
    }

    public String getUserHeadWithCardpath() {
        return userHeadWithCardpath;
    }

    public void setUserHeadWithCardpath(String userHeadWithCardpath) {
        this.userHeadWithCardpath = userHeadWithCardpath;
    }

    public String getUserHuZhaopath() {
        return userHuZhaopath;
    }

    public void setUserHuZhaopath(String userHuZhaopath) {
        this.userHuZhaopath = userHuZhaopath;
    }

    public String getVideoZhenpath() {
        return videoZhenpath;
    }

    public void setVideoZhenpath(String videoZhenpath) {
        this.videoZhenpath = videoZhenpath;
    }

    public void setFrontimgpath(String frontimgpath) {
        this.frontimgpath = frontimgpath;
    }

    public void setBackimgpath(String backimgpath) {
        this.backimgpath = backimgpath;
    }
}
