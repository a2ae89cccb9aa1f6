package com.example.websocketprinter

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The app as Android joins it: MainActivity, then the WebViewActivity that MainActivity starts. */
class AppHost {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()!!
    val web = Robolectric.buildActivity(
        WebViewActivity::class.java,
        generateSequence { shadowOf(main.get()).nextStartedActivity }
            .first { it.component?.className == WebViewActivity::class.java.name }
    ).setup()!!

    val webView: WebView
        get() = web.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The page's side of the WebView, where the tests run with PageShadow. */
    val page: PageShadow
        get() = Shadow.extract(webView)

    /** The object that WebViewActivity registered for the page under this name. */
    fun bridge(name: String): Any = shadowOf(webView).getJavascriptInterface(name)

    fun destroy() {
        web.destroy()
        main.destroy()
    }
}
