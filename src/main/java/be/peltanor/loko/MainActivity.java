/*
 * Sets up the app's main Capacitor activity and tunes its WebView for storage, geolocation,
 * caching, autoplay and service workers. It also sends downloads to an external app instead of
 * saving them in the WebView. When AndroidX WebKit supports document-start scripts, it builds the
 * Capacitor and Cordova JavaScript from the bridge and registers it for every allowed navigation
 * origin except the app's own local URL. That gives remote pages window.Capacitor before their own
 * scripts run.
 */
package be.peltanor.loko;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSExport;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bridge is only read after super.onCreate, and both checks stop a missing bridge or
		// WebView from causing a null dereference.
		if (bridge != null && bridge.getWebView() != null) {
			WebView webView = bridge.getWebView();
			injectCapacitorBridgeForAllowedOrigins(webView);
			// Configurer le WebView (stockage, géolocalisation, cache, médias)
			WebSettings webSettings = webView.getSettings();
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// Lets audio and video start without a tap on the page.
			webSettings.setMediaPlaybackRequiresUserGesture(false);

			// Gérer les téléchargements en les ouvrant dans une application externe
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// A null or empty download URL is dropped silently, with no intent and no
					// toast.
					if (url == null || url.isEmpty()) return;
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The activity context is used, but the flag still forces the viewer into
						// its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						// Any failure to start the intent, such as no app handling the URL's
						// scheme, shows this message instead of crashing.
						Toast.makeText(MainActivity.this, "Impossible d'ouvrir ce lien", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		// Android 7.0+ (API 24+) : autoriser le Service Worker et ajuster les paramètres
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Any exception from the service worker controller is swallowed, so the activity still
			// starts without these settings.
			try {
				ServiceWorkerWebSettings swSettings = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
				swSettings.setAllowContentAccess(true);
				swSettings.setAllowFileAccess(true);
				swSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			} catch (Exception ignored) {
				// Ignorer si non supporté
			}
		}

	}

	/**
	 * Injecte le bridge Capacitor (Cordova + plugins) pour toutes les origines autorisées,
	 * à l'exception de l'URL locale de l'application.
	 */
	private void injectCapacitorBridgeForAllowedOrigins(WebView webView) {
		if (bridge == null) return;
		try {
			// Vérifier que Document Start Script est supporté (AndroidX WebKit)
			Class<?> webViewFeatureClass = Class.forName("androidx.webkit.WebViewFeature");
			// Reflection avoids a compile-time link to androidx.webkit; if the class is absent,
			// the outer catch ends injection quietly.
			Method isSupportedMethod = webViewFeatureClass.getMethod("isFeatureSupported", String.class);
			Boolean supported = (Boolean) isSupportedMethod.invoke(null, "DOCUMENT_START_SCRIPT");
			// A null or false answer means no script is registered at all.
			if (supported == null || !supported) return;

			// Récupérer toutes les origines de allowNavigation
			Set<String> allRules = bridge.getAllowedOriginRules();
			if (allRules == null || allRules.isEmpty()) return;

			// Exclure l'URL locale de l'app
			String localUrl = bridge.getLocalUrl();
			Set<String> remoteOrigins = new HashSet<>();
			for (String rule : allRules) {
				if (rule == null || rule.isEmpty()) continue;
				if (localUrl != null && rule.equals(localUrl)) continue;
				remoteOrigins.add(rule);
			}
			if (remoteOrigins.isEmpty()) return;

			// Script qui expose window.Capacitor (Cordova + plugins) au document
			String script = buildCapacitorInjectorScript();
			if (script == null || script.isEmpty()) return;

			// Ajouter le script pour les origines autorisées (toutes d'un coup si l'API le supporte)
			Class<?> webViewCompatClass = Class.forName("androidx.webkit.WebViewCompat");
			Method addScriptMethod = webViewCompatClass.getMethod(
				"addDocumentStartJavaScript",
				WebView.class,
				String.class,
				Set.class
			);
			try {
				// All origins are registered in one call first.
				addScriptMethod.invoke(null, webView, script, remoteOrigins);
			} catch (InvocationTargetException e) {
				// En cas d'échec, passer une origine à la fois
				for (String originRule : remoteOrigins) {
					try {
						// If that call fails, each origin is retried alone, so rules that work
						// still get the script.
						addScriptMethod.invoke(null, webView, script, Collections.singleton(originRule));
					} catch (Exception ignored) {
						// continuer pour les autres origines
					}
				}
			}
		} catch (Exception ignored) {
			// Ignorer si l'API n'est pas disponible
		}
	}

	/**
	 * Construit le script JavaScript injecté dans les pages chargées depuis les URLs externes.
	 * S'exécute AVANT le chargement du document pour que window.Capacitor soit disponible au premier run JS.
	 */
	private String buildCapacitorInjectorScript() {
		try {
			Collection<PluginHandle> pluginHandles = Collections.emptyList();
			try {
				// The plugin map is read from Bridge's private "plugins" field; if it is missing
				// or not a Map, the empty list is kept and the other scripts are still built.
				Field pluginsField = Bridge.class.getDeclaredField("plugins");
				pluginsField.setAccessible(true);
				Object raw = pluginsField.get(bridge);
				if (raw instanceof Map) {
					pluginHandles = ((Map<?, PluginHandle>) raw).values();
				}
			} catch (Exception ignored) {
				// Sans plugins, on injecte quand même global JS et bridge
			}

			String globalJS = JSExport.getGlobalJS(this, bridge.getConfig().isLoggingEnabled(), bridge.isDevMode());
			// The local URL is pasted unescaped between single quotes.
			String localUrlJS = "window.WEBVIEW_SERVER_URL = '" + bridge.getLocalUrl() + "';";
			String bridgeJS = JSExport.getBridgeJS(this);
			String pluginJS = JSExport.getPluginJS(pluginHandles);
			String cordovaJS = JSExport.getCordovaJS(this);
			String cordovaPluginsFileJS = JSExport.getCordovaPluginsFileJS(this);
			String cordovaPluginsJS = JSExport.getCordovaPluginJS(this);

			// The seven pieces are joined in this fixed order with blank lines between them.
			return globalJS + "\n\n" + localUrlJS + "\n\n" + bridgeJS + "\n\n" + pluginJS + "\n\n" +
				cordovaJS + "\n\n" + cordovaPluginsFileJS + "\n\n" + cordovaPluginsJS;
		} catch (Exception e) {
			// Returning null makes the caller skip registration.
			return null;
		}
	}
}
