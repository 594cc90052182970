/*
 * Inflates one payment-channel row and fills it from a ChannelData.ChannelBean: the name, an
 * optional tag badge, an icon chosen by channel type, and visibility from the folded flag. The
 * stored type is later read back through getChannel when a row is tapped.
 */
package com.tapsdk.payment.ui.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.payment.R;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.ChannelData;

public class AppPayChannelItemView extends FrameLayout {

    /**
     * Holds the type of the last bean applied. It stays null until updateViewFromChannelData gets
     * a non-null bean.
     */
    private String channel;

    public AppPayChannelItemView(Context context) {
        super(context);
        // attachToRoot is true, so the row's views become children of this FrameLayout and the
        // later findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.view_app_pay_channel, this, true);
    }

    public String getChannel() {
        return channel;
    }

    public void updateViewFromChannelData(ChannelData.ChannelBean value) {
        if (value == null) {
            return;
        }
        this.channel = value.type;
        ((TextView) findViewById(R.id.channelName)).setText(value.text);
        TextView textView = findViewById(R.id.channelTag);
        // A null or empty tag hides the badge with GONE, so it takes no space in the row.
        if (TextUtils.isEmpty(value.tag)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value.tag);
        }
        // Any other type leaves the icon as it already was.
        if (PayChannel.WECHAT_PAY.equals(channel)) {
            ((ImageView) findViewById(R.id.channelIcon)).setImageResource(R.drawable.tappayment_app_pay_channel_wechat);
        } else if (PayChannel.ALIPAY.equals(channel)) {
            ((ImageView) findViewById(R.id.channelIcon)).setImageResource(R.drawable.tappayment_app_pay_channel_alipay);
        } else if (PayChannel.WECHAT_NATIVE_PAY.equals(channel)) {
            ((ImageView) findViewById(R.id.channelIcon)).setImageResource(R.drawable.tappayment_app_pay_channel_wechat_qr);
        }
        // Folded rows stay hidden until the dialog's show-more action sets every row VISIBLE.
        setVisibility(value.folded ? GONE : VISIBLE);
    }
}
