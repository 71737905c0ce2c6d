/*
 * Subclass of WifiApAdmin built only through getInstance_, which returns a new instance on every
 * call; rebind replaces the stored context and reruns init_, which does nothing.
 */
package cn.ixnorex.hhc.wifiAdapter;

import android.content.Context;

public final class WifiApAdmin_ extends WifiApAdmin {

    private Context context_;

    private WifiApAdmin_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static WifiApAdmin_ getInstance_(Context context) {
        return new WifiApAdmin_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
