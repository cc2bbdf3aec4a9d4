// Stand-in for play-services-ads (an ad service, not rebuilt): a plain view where the banner
// would be. It loads nothing; it only notes what the app asked of it, for tests to read.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdView extends View {

    public final List<String> calls = new ArrayList<>();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        calls.add("loadAd");
    }

    public void resume() {
        calls.add("resume");
    }

    public void pause() {
        calls.add("pause");
    }

    public void destroy() {
        calls.add("destroy");
    }
}
