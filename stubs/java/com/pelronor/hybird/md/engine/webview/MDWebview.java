/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.webkit.WebView;

public class MDWebview extends WebView {
    public MDWebview(Context context) {
        super(context);
    }
}
