/*
 * Holds one record of login settings: the shown user and nickname, an active account with its Psd
 * and type, a main account with its Psd, and a third-party account with its Psd and type. Every
 * String field starts as "" except the two type fields, which start as "PHONE", so an object from
 * the no-argument or id constructor returns no null from its getters until a setter stores one.
 * The full constructor copies each argument as given, nulls included, replacing those defaults.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

public class Config {

    /**
     * Null until set; the id-only constructor lets a caller make a record for a key while every
     * other field keeps its default.
     */
    private Long id;
    private String showUser ="";//显示的用户
    private String userNickName ="";//用户昵称
    private String activeUser ="";//默认登录的账户
    private String activeUserPsd ="";//默认登录的密码
    /**
     * Defaults to "PHONE", as thirdPartyUsertype does, rather than to "" like the other strings.
     */
    private String activeUsertype ="PHONE";//默认账户类型
    private String mainUser ="";//默认登录的主账户
    private String mainUserPsd ="";//默认登录主的密码
    private String thirdPartyUser ="";//默认登录的第三方账户,例如QQ微信
    private String thirdPartyUserPsd ="";//默认登录的第三方密码,例如QQ微信
    private String thirdPartyUsertype ="PHONE";//默认登录第三方账户类型


    public Config() {
    }
    public Config(Long id) {
        this.id = id;
    }
    /**
     * Arguments are assigned in declaration order, id first and thirdPartyUsertype last; passing
     * null for any of them makes the matching getter return null.
     */
    public Config(Long id,String showUser,String userNickName,String activeUser,String activeUserPsd,String activeUsertype,
                  String mainUser,String mainUserPsd,String thirdPartyUser,String thirdPartyUserPsd,String thirdPartyUsertype) {
        this.id = id;
        this.showUser = showUser;
        this.userNickName = userNickName;
        this.activeUser = activeUser;
        this.activeUserPsd = activeUserPsd;
        this.activeUsertype = activeUsertype;
        this.mainUser = mainUser;
        this.mainUserPsd = mainUserPsd;
        this.thirdPartyUser = thirdPartyUser;
        this.thirdPartyUserPsd = thirdPartyUserPsd;
        this.thirdPartyUsertype = thirdPartyUsertype;
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getShowUser() {
        return this.showUser;
    }
    public void setShowUser(String showUser) {
        this.showUser = showUser;
    }
    public String getUserNickName() {
        return this.userNickName;
    }
    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }
    public String getActiveUser() {
        return this.activeUser;
    }
    public void setActiveUser(String activeUser) {
        this.activeUser = activeUser;
    }
    public String getActiveUserPsd() {
        return this.activeUserPsd;
    }
    public void setActiveUserPsd(String activeUserPsd) {
        this.activeUserPsd = activeUserPsd;
    }
    public String getActiveUsertype() {
        return this.activeUsertype;
    }
    public void setActiveUsertype(String activeUsertype) {
        this.activeUsertype = activeUsertype;
    }
    public String getMainUser() {
        return this.mainUser;
    }
    public void setMainUser(String mainUser) {
        this.mainUser = mainUser;
    }
    public String getMainUserPsd() {
        return this.mainUserPsd;
    }
    public void setMainUserPsd(String mainUserPsd) {
        this.mainUserPsd = mainUserPsd;
    }
    public String getThirdPartyUser() {
        return this.thirdPartyUser;
    }
    public void setThirdPartyUser(String thirdPartyUser) {
        this.thirdPartyUser = thirdPartyUser;
    }
    public String getThirdPartyUserPsd() {
        return this.thirdPartyUserPsd;
    }
    public void setThirdPartyUserPsd(String thirdPartyUserPsd) {
        this.thirdPartyUserPsd = thirdPartyUserPsd;
    }
    public String getThirdPartyUsertype() {
        return this.thirdPartyUsertype;
    }
    public void setThirdPartyUsertype(String thirdPartyUsertype) {
        this.thirdPartyUsertype = thirdPartyUsertype;
    }

}
