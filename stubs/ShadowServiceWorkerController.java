/*
 * Each call returns a new controller, but all share one static settings object. The network-block
 * setter is ignored and the client setter does nothing.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in du contrôleur de service worker du WebView de l'appareil (hôte). */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static final ServiceWorkerWebSettings SETTINGS = new ServiceWorkerWebSettings() {
		int cacheMode = -2;
		boolean contentAccess, fileAccess;
		public void setCacheMode(int mode) { cacheMode = mode; }
		public int getCacheMode() { return cacheMode; }
		public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
		public boolean getAllowContentAccess() { return contentAccess; }
		public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
		public boolean getAllowFileAccess() { return fileAccess; }
		public void setBlockNetworkLoads(boolean block) { }
		public boolean getBlockNetworkLoads() { return false; }
	};

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return SETTINGS; }
			public void setServiceWorkerClient(ServiceWorkerClient client) { }
		};
	}
}
