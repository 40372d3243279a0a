/*
 * Handles navigation drawer selections: the chosen menu item id is handed to GenericController to
 * navigate, and then the drawer is closed from its start edge.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.utils.GenericController;

import android.app.Activity;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

public class DrawerItemClickListener implements NavigationView.OnNavigationItemSelectedListener {
	private DrawerLayout drawerLayout;
	private InterstitialAd interstitial;
	private SessionApplication sessionApp;
	private GenericController generic;
	private Activity classActivity;

	public DrawerItemClickListener(DrawerLayout mDrawerLayout, SessionApplication sessionApp, InterstitialAd interstitial, Activity activity) {
		this.drawerLayout = mDrawerLayout;
		this.sessionApp = sessionApp;
		this.interstitial = interstitial;
		this.sessionApp = sessionApp;
		// The controller receives the session and the activity once, and every later navigation
		// goes through it.
		this.generic = new GenericController(this.sessionApp, activity);
	}

	public void setInterstitial(InterstitialAd interstitial){
		// Lets the owner swap in a newly loaded ad after construction.
		this.interstitial = interstitial;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem){
		dinamicNavigation(menuItem.getItemId());
		// Returning true marks the item as selected in the NavigationView.
		return true;
	}

	/**
	 * Public, so a screen can navigate by menu id directly without a MenuItem; the drawer still
	 * closes afterwards.
	 */
	public void dinamicNavigation(int position){
		generic.navigateByMenuDrawer(position);
		drawerLayout.closeDrawer(Gravity.START);
	}
}
