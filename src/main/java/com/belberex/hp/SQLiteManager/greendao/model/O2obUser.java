/*
 * Holds one user's profile and login data as strings, plus a first-login flag, with plain getters
 * and setters. String fields start as "" rather than null, and the nickname getter substitutes a
 * fixed default for an empty nickname. The ten-argument constructor covers the older fields, while
 * loginedFirst, userPass and deviceToken are reached only through their setters.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

public class O2obUser {

	private Long id;
	/**
	 * The "" defaults hold only for the no-arg and id-only constructors; the ten-argument
	 * constructor copies its arguments as given, so a null passed there stays null.
	 */
	private String username = "";
	private String password = "";
	private String nickname = "";  //昵称
	private String usericon = "";  //照片
	private String usertype = "";  //用户类型
	private String authUsertype = "";  // 验证类型
	private String telephone = "";  // 电话号码
	private String userDescription = "";  // 介绍消息
	private String userBindInfo = "";  // 用户绑定信息
	/**
	 * Appended columns (LOGINED_FIRST, USER_PASS, DEVICE_TOKEN): no constructor takes them, the DAO
	 * reads them back through the setters.
	 */
	private boolean loginedFirst = false;  // 是否首次登录
	private String userPass = "";  // 服务器返回的userPass
	private String deviceToken = "";  // 推送注册id
	
	public O2obUser() {
    }

    public O2obUser(Long id) {
        this.id = id;
    }

    /**
     * loginedFirst, userPass and deviceToken are not parameters and keep false and "" after this
     * runs.
     */
    public O2obUser(Long id, String username, String password, String nickname, String usericon, String usertype, String authUsertype, String telephone,
    		String userDescription, String userBindInfo) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.usericon = usericon;
        this.usertype = usertype;
        this.authUsertype = authUsertype;
        this.telephone = telephone;
        this.userDescription = userDescription;
        this.userBindInfo = userBindInfo;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getNickname() {
    	// An empty nickname is replaced by a fixed default and written back, so reading changes
    	// the field and a later setNickname("") is undone on the next read. A null nickname fails
    	// this check and comes back as null.
    	if ("".equals(nickname)) nickname = "孤独的狗主人";
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public String getUsericon() {
        return usericon;
    }

    public void setUsericon(String usericon) {
        this.usericon = usericon;
    }
    
    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
    
    public String getAuthUsertype() {
        return authUsertype;
    }

    public void setAuthUsertype(String authUsertype) {
        this.authUsertype = authUsertype;
    }
    
    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
    
    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }
    
    public String getUserBindInfo() {
        return userBindInfo;
    }

    public void setUserBindInfo(String userBindInfo) {
        this.userBindInfo = userBindInfo;
    }

    /**
     * Primitive boolean, so this never returns null and gives false when the flag was never set.
     */
    public boolean getLoginedFirst() {
        return loginedFirst;
    }

    public void setLoginedFirst(boolean loginedFirst) {
        this.loginedFirst = loginedFirst;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
