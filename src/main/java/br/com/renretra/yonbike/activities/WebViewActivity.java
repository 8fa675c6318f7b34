/*
 * Opens one of a fixed set of pages, chosen by a WebViewUrl value passed under URL_PATH_KEY, in a
 * full-screen WebView with zoom, wide viewport and JavaScript on. A title of 0 hides the action
 * bar instead of setting a title. The theme follows the signed-in user's Yon type, falling back to
 * the type from the intent.
 */
package br.com.renretra.yonbike.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonType;

public class WebViewActivity extends UnsignedBaseActivity {
    public static final String URL_PATH_KEY = "url_path";

    @Override
    public YonType getYonType() {
        Yon yon = getYon();
        return yon != null ? yon.type : super.getYonType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewUrl url = (WebViewUrl) getIntent().getSerializableExtra(URL_PATH_KEY);
        if (url.title == 0)
            getSupportActionBar().hide();
        else
            getSupportActionBar().setTitle(url.title);

        WebView wv = new WebView(this);
        // A plain WebViewClient keeps clicked links inside this WebView rather than handing them
        // to a browser.
        wv.setWebViewClient(new WebViewClient());
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        wv.loadUrl(url.path);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);

        wv.getSettings().setJavaScriptEnabled(true);

        setContentView(wv);

    }

    /**
     * Each value pairs a page address with a title string resource; 0 means no title.
     */
    public enum WebViewUrl {
        LearnMore("http://www.company.example", R.string.activity_web_view_learn_more),
        FrequentAsks("http://www.company.example/yon/faq", R.string.fragment_support_label),
        Jera("http://agency.example", 0);

        WebViewUrl(String path, int title) {
            this.path = path;
            this.title = title;
        }

        public String path;
        public int title;
    }
}
