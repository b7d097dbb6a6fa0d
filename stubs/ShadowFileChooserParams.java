// Stand-in for the WebView renderer under Robolectric: the framework's parseResult asks the
// renderer (WebViewFactory), which Robolectric lacks. This hands back what the pick gave.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** For RESULT_OK the result's data Uri as a one-element array, else null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri picked = data == null ? null : data.getData();
        return resultCode == Activity.RESULT_OK && picked != null ? new Uri[] {picked} : null;
    }
}
