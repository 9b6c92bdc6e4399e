/*
 * Reports a fixed WebView package and the test class loader, where a device reports its installed
 * provider.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in du WebView de l'appareil (hôte) : son paquet et le chargeur de sa glue. */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

	@Implementation
	protected static PackageInfo getCurrentWebViewPackage() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.webview";
		info.versionName = "130.0";
		return info;
	}

	@Implementation
	protected static ClassLoader getWebViewClassLoader() {
		return ShadowDeviceWebView.class.getClassLoader();
	}
}
