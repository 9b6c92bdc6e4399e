/*
 * Robolectric tests that launch MainActivity and check its Capacitor bridge WebView: the URL it
 * loads first, its page and service-worker settings, how it handles downloads, and which
 * document-start scripts it adds for which origins. start() goes through the manifest launch
 * intent. startWith() puts a CapConfig into the activity before setup and returns the origin rules
 * captured by the SupportLibReflectionUtil stub. SCRIPTS is static and is not emptied between
 * activities, so it must be cleared before any start whose scripts are compared.
 */
package be.peltanor.loko;

import static org.junit.Assert.*;
import static org.chromium.support_lib_glue.SupportLibReflectionUtil.SCRIPTS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.*;

import com.getcapacitor.CapConfig;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Lance l'activité de démarrage déclarée dans le manifeste
	static MainActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("be.peltanor.loko");
		// Fails early unless the manifest's launcher is MainActivity, so every test runs the real
		// entry point; setup() then drives the activity through create, start and resume.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void start_loadsLocalApp() {
		assertEquals("https://localhost", shadowOf(start().getBridge().getWebView()).getLastLoadedUrl());
	}

	@Test
	public void pageSettings() {
		WebSettings settings = start().getBridge().getWebView().getSettings();
		assertTrue(settings.getDomStorageEnabled() && settings.getDatabaseEnabled() && !settings.getMediaPlaybackRequiresUserGesture());
		assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
	}

	@Test
	public void download_opensUrlOutside() {
		MainActivity activity = start();
		String url = "https://example.com/a.pdf";
		var listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
		listener.onDownloadStart(url, "", "", "", 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		// Comparing with the bare flag also proves that no other flag is set on the intent.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		listener.onDownloadStart("", "", "", "", 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Aucune application pour l'ouvrir : pas de plantage
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
		// resolves the intent, so this line passes only if the listener catches that failure.
		listener.onDownloadStart(url, "", "", "", 0);
	}

	@Test
	public void serviceWorkerSettings() {
		start();
		var settings = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
		assertTrue(settings.getAllowContentAccess() && settings.getAllowFileAccess());
		assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
	}

	// Démarre avec server.allowNavigation réglé ; rend les règles des scripts ajoutés
	static Set<Set<String>> startWith(String... allowNavigation) {
		SCRIPTS.clear();
		var controller = Robolectric.buildActivity(MainActivity.class);
		// The field must be set before setup(), because setup() runs onCreate, which builds the
		// bridge from this config.
		ReflectionHelpers.setField(controller.get(), "config", new CapConfig.Builder(controller.get()).setAllowNavigation(allowNavigation).create());
		controller.setup();
		return SCRIPTS.keySet();
	}

	@Test
	public void bridgeInRemoteOrigins() {
		Set<String> local = Set.of("https://localhost"), remote = Set.of("https://example.com", "http://a.test:8080");
		assertEquals(Set.of(local, remote), startWith("example.com", "http://a.test:8080"));
		String script = SCRIPTS.get(remote);
		// The script for remote origins must carry the Capacitor runtime and point back to the
		// local server URL.
		assertTrue(script.startsWith("window.Capacitor = {") && script.contains("var nativeBridge") && script.contains("window.WEBVIEW_SERVER_URL = 'https://localhost';"));
		// Une origine invalide : chaque origine valide reçoit quand même le script
		assertEquals(Set.of(local, Set.of("https://example.com")), startWith("example.com", "https://b.test/path"));
		// Config livrée, sans origine distante : rien n'est ajouté
		SCRIPTS.clear();
		start();
		assertEquals(Set.of(local), SCRIPTS.keySet());
	}
}
