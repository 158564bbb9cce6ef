/*
 * Drives Help the way a user reaches it from Sounds' menu, under Robolectric. It checks that the
 * main page loads and that a search shows and hides the next and previous items. It also checks
 * that the back, forward and top items reach the WebView, and that a store link in the page opens
 * another app only when one can take it.
 */
package eu.draveto.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 9: Help from Sounds' menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test public void helpLoadsSearchesNavigatesAndHandsOnStoreLinks() throws Exception {
		// The intent started by Sounds' help item builds Help, so the real menu path is followed;
		// Sounds is then torn down, and its onDestroy stops the engine.
		ActivityController<Sounds> controller = Robolectric.buildActivity(Sounds.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.sounds_item_help);
		Help help = Robolectric.buildActivity(Help.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		controller.pause().stop().destroy();
		WebView web = help.findViewById(R.id.help_webview);
		assertEquals("file:///android_asset/Help/Main.html", shadowOf(web).getLastLoadedUrl());

		Menu menu = SoundsTest.menu(help);
		assertFalse(menu.findItem(R.id.help_item_next).isVisible());
		SearchView search = (SearchView) menu.findItem(R.id.help_item_search).getActionView();
		// Submitting a query and then preparing the menu again makes the next and previous items
		// visible.
		search.setQuery("range", true);
		help.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.help_item_next).isVisible() && menu.findItem(R.id.help_item_prev).isVisible());
		search.setQuery("", false);
		// Clearing the text and pressing the system close button ends the search, so next is
		// hidden again.
		search.findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick();
		help.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.help_item_next).isVisible());

		// following the page's link
		web.loadUrl("file:///android_asset/Help/Settings.html");
		// Two history entries are pushed so back and forward have somewhere to go; each item must
		// call the WebView exactly once.
		shadowOf(web).pushEntryToHistory("file:///android_asset/Help/Main.html");
		shadowOf(web).pushEntryToHistory("file:///android_asset/Help/Settings.html");
		shadowOf(help).clickMenuItem(R.id.help_item_back);
		shadowOf(help).clickMenuItem(R.id.help_item_forward);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		// The top item loads the main page again.
		shadowOf(help).clickMenuItem(R.id.help_item_top);
		assertEquals("file:///android_asset/Help/Main.html", shadowOf(web).getLastLoadedUrl());

		// the page's store link leaves through another app, or is dropped when none takes it
		String page;
		try (InputStream in = help.getAssets().open("Help/Main.html")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The link is taken from the shipped page, so the check follows whatever the asset holds.
		Matcher link = Pattern.compile("href=\"(market:[^\"]+)\"").matcher(page);
		assertTrue(link.find());
		String url = link.group(1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// With nothing to resolve the intent, the client still consumes the URL but starts no
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		assertNull(shadowOf(help).getNextStartedActivity());
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		// Once an activity resolves the view intent, the same link starts it with the URL as its
		// data.
		shadowOf(help.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		assertEquals(url, shadowOf(help).getNextStartedActivity().getDataString());
	}
}
