// Stand-in for the Jivo SDK's custom data record.
package com.jivosite.sdk.model.pojo;

public class CustomData {
    public final String title;
    public final String content;
    public final String link;
    public final String key;

    public CustomData(String title, String content, String link, String key) {
        this.title = title;
        this.content = content;
        this.link = link;
        this.key = key;
    }
}
