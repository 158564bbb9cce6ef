/*
 * An activity showing the bundled HTML help in a WebView, with back and forward, return to the top
 * page, and in-page search from the action bar. searchActive records whether a search has been
 * submitted. Changing it calls invalidateOptionsMenu, so that onPrepareOptionsMenu shows or hides
 * the next/previous group. HelpWebClient also invalidates the menu after each page load, which
 * updates the page title shown as the subtitle. It hands http: and market: links to other apps.
 */
package eu.draveto.sounds;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

public class Help extends Activity {
	WebView webView;
	boolean searchActive;
	
	public Help(){
		searchActive = false;
	}
	
	@Override
	public void onBackPressed(){
		// The back key first walks the WebView history and only leaves the activity when there is
		// no earlier page.
		if (webView.canGoBack()){
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}//end onBackPressed
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The mask limits the change to FLAG_FULLSCREEN, which is set or cleared according to
		// Prefs.fullScreen.
		this.getWindow().setFlags(
			(Prefs.fullScreen ? (WindowManager.LayoutParams.FLAG_FULLSCREEN) : 0),
			(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		);
		
		this.setContentView(R.layout.layout_help);
		
		webView = (WebView) this.findViewById(R.id.help_webview);
		webView.loadUrl("file:///android_asset/Help/Main.html");
		webView.setWebViewClient(new HelpWebClient());
		webView.getSettings().setBuiltInZoomControls(true);
		
		final ActionBar bar = this.getActionBar();
		
		bar.setTitle(Prefs.isTablet ? "Sound Spectrum Pro Help" : "Help");
		bar.setDisplayShowTitleEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
	}//end onCreate
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.getMenuInflater().inflate(R.menu.menu_help, menu);
		Prefs.updateMenuActions(menu);
		
		final SearchView searchView = (SearchView) menu.findItem(R.id.help_item_search).getActionView();
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextChange(String query){
				// Typing does nothing; searching starts only on submit.
				return false;
			}//end onQueryTextChange
			
			@Override
			public boolean onQueryTextSubmit(String query){
				// findAllAsync exists from Jelly Bean on; older versions use the blocking findAll,
				// whose match count is unused.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					webView.findAllAsync(query);
				}
				else {
					//deprecated, blocking
					@SuppressWarnings("deprecation")
					int unused = webView.findAll(query);
				}
				
				// Moves forward to the first match so it is highlighted right away.
				webView.findNext(true);
				searchActive = true;
				// Rebuilds the menu so the next/previous group becomes visible.
				Help.this.invalidateOptionsMenu();
				
				return false;
			}//end onQueryTextSubmit
		});//end setOnQueryTextListener
		
		searchView.setOnCloseListener(new SearchView.OnCloseListener(){
			@Override
			public boolean onClose(){
				searchActive = false;
				Help.this.invalidateOptionsMenu();
				// Returning false keeps the SearchView's default close behaviour after the group
				// is hidden.
				return false;
			}//end onClose
		});//end setOnCloseListener
		
		return true;
	}//end onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		final int itemId = item.getItemId();
		
		// The up button closes help outright instead of stepping back through pages.
		if (itemId == android.R.id.home){
			this.finish();
			return true;
		}//end if
		
		else if (itemId == R.id.help_item_back){
			webView.goBack();
			return true;
		}
		else if (itemId == R.id.help_item_forward){
			webView.goForward();
			return true;
		}
		else if (itemId == R.id.help_item_top){
			webView.loadUrl("file:///android_asset/Help/Main.html");
			return true;
		}
		else if (itemId == R.id.help_item_prev){
			webView.findNext(false);
			return true;
		}
		else if (itemId == R.id.help_item_next){
			webView.findNext(true);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		
	}//end onOptionsItemSelected
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		
		//Show the current page title as subtitle
		if (webView != null){
			final ActionBar bar = this.getActionBar();
			if (bar != null){
				bar.setSubtitle(webView.getTitle());
			}
		}
		
		// The next/previous group is visible only while a search is active.
		menu.setGroupVisible(R.id.help_group_next, searchActive);
		
		return true;
	}//end onPrepareOptionsMenu
	
	class HelpWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			// The page title is known only after loading, so the subtitle is refreshed here.
			Help.this.invalidateOptionsMenu();
		}//end onPageFinished
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			//External links are opened by other apps
			if (url.startsWith("http:") || url.startsWith("market:")){
				
				if (url.startsWith("market:") && Prefs.fromAmazon){
					//Redirect store links to the Amazon appstore
					url = url.replaceFirst(".+=", "amzn://apps/android?p=");
				}//end if
				
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// If no app can handle the intent, the link is ignored, and true is still returned
				// so the WebView does not load it.
				if (Help.this.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
					Help.this.startActivity(intent);
				}
				
				return true;
			}
			else {
				return false;
			}
		}//end shouldOverrideUrlLoading
	}//end HelpWebClient
	
}//end class
