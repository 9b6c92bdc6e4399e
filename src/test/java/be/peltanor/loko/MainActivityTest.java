package be.peltanor.loko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Lance l'activité de démarrage déclarée dans le manifeste
	static MainActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("be.peltanor.loko");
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
		assertTrue(settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
		assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
		assertFalse(settings.getMediaPlaybackRequiresUserGesture());
	}

	@Test
	public void download_opensUrlOutside() {
		MainActivity activity = start();
		DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
		listener.onDownloadStart("https://example.com/a.pdf", "", "", "", 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/a.pdf", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		listener.onDownloadStart("", "", "", "", 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Aucune application pour l'ouvrir : pas de plantage
		shadowOf(activity.getApplication()).checkActivities(true);
		listener.onDownloadStart("https://example.com/a.pdf", "", "", "", 0);
	}

	@Test
	public void serviceWorkerSettings() {
		start();
		ServiceWorkerWebSettings settings = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
		assertTrue(settings.getAllowContentAccess() && settings.getAllowFileAccess());
		assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
	}
}
