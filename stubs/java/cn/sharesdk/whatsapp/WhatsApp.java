// Stand-in for Mob ShareSDK 2.x (cn.sharesdk.whatsapp.WhatsApp): the WhatsApp share platform.
package cn.sharesdk.whatsapp;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WhatsApp extends Platform {

    public static final String NAME = "WhatsApp";

    public WhatsApp(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
