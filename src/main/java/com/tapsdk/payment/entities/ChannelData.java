/*
 * Builds the list of payment channels from the channels array of a JSON object, one ChannelBean
 * per array element, in array order.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class ChannelData {

    public List<ChannelBean> channel;

    public ChannelData(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("channels");
        // The list is created before the null check, so a missing channels array yields an empty
        // list rather than null.
        this.channel = new ArrayList<ChannelBean>();
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            ChannelBean bean = new ChannelBean();
            // An element that is not an object still adds a bean with all fields null or false, so
            // list positions keep matching array positions.
            if (obj != null){
                bean.text = obj.optString("text");
                // 保持统一大写
                bean.type = obj.optString("type").toUpperCase();
                bean.folded = obj.optBoolean("folder");
                bean.tag = obj.optString("tag");
            }
            channel.add(bean);
        }
    }

    @Keep
    public static class ChannelBean {
        public String text;
        public String type;
        public boolean folded;
        public String tag;
    }
}
