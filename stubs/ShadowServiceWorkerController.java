package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Stand-in du contrôleur de service worker du WebView de l'appareil (hôte), absent sous Robolectric. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static ServiceWorkerController instance;

	@Implementation
	protected static ServiceWorkerController getInstance() {
		if (instance == null) instance = new ServiceWorkerController() {
			final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
				int cacheMode = -2;
				boolean contentAccess, fileAccess, blockNetworkLoads;

				public void setCacheMode(int mode) { cacheMode = mode; }
				public int getCacheMode() { return cacheMode; }
				public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
				public boolean getAllowContentAccess() { return contentAccess; }
				public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
				public boolean getAllowFileAccess() { return fileAccess; }
				public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
				public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
			};

			public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
			public void setServiceWorkerClient(ServiceWorkerClient client) { }
		};
		return instance;
	}

	@Resetter
	public static void reset() {
		instance = null;
	}
}
