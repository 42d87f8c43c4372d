package com.belberex.hp.core;

import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.core.file.FileUtils;

/**
 * 服务器地址配置：HTTP 接口（.../plugins/ams/）和 XMPP 服务器的主机、端口、域名都从这里取。
 * The values are read from system properties on each call, so a run or a test points the app at
 * its own servers: hp.server.host (default 127.0.0.1), hp.http.port (8080), hp.xmpp.port (5222),
 * hp.xmpp.domain (xmpp.example).
 */
public class ApiConfig {

    private static final ApiConfig instance = new ApiConfig();

    public static ApiConfig getInstance() {
        return instance;
    }

    public String getServerHost() {
        return System.getProperty("hp.server.host", "127.0.0.1");
    }

    public String getBaseUrl() {
        return "http://" + getServerHost() + ":" + System.getProperty("hp.http.port", "8080") + "/plugins/ams/";
    }

    public String getUserIconUrl() {
        return getBaseUrl() + "image?method=getImage&type=userIcon&imageFileName="
                + AnalyticsManager.getInstance().getUserIconName() + ConnectionState.getInstance().getTokenParam();
    }

    public String getDeviceIconUrl(String deviceId) {
        return getBaseUrl() + "image?method=getImage&type=deviceIcon&imageFileName="
                + FileUtils.getDeviceIconName(deviceId) + ConnectionState.getInstance().getTokenParam();
    }

    /** 微信开放接口（sns/...）的地址：hp.wechat.url，默认是本机 HTTP 服务（hp.server.host, hp.http.port）的根路径。 */
    public String getWeChatApiUrl() {
        return System.getProperty("hp.wechat.url", "http://" + getServerHost() + ":" + System.getProperty("hp.http.port", "8080") + "/");
    }

    public String getXmppHost() {
        return getServerHost();
    }

    public int getXmppPort() {
        return Integer.parseInt(System.getProperty("hp.xmpp.port", "5222"));
    }

    public String getXmppDomain() {
        return System.getProperty("hp.xmpp.domain", "xmpp.example");
    }
}
