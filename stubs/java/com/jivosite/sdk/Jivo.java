// Stand-in for the Jivo chat SDK (com.jivosite.sdk): the chat service cannot be had here; it keeps the widget and client data it is given.
package com.jivosite.sdk;

import android.content.Context;

import com.jivosite.sdk.model.pojo.CustomData;
import com.jivosite.sdk.support.builders.ClientInfo;

import java.util.ArrayList;
import java.util.List;

public final class Jivo {
    static String widgetId;
    static ClientInfo clientInfo;
    static List<CustomData> customData = new ArrayList<>();

    private Jivo() {
    }

    public static void init(Context context, String widgetId, String host) {
        Jivo.widgetId = widgetId;
    }

    public static void setClientInfo(ClientInfo info) {
        clientInfo = info;
    }

    public static void setCustomData(List<CustomData> data) {
        customData = new ArrayList<>(data);
    }
}
