/*
 * Keeps the app's user settings in one private SharedPreferences file, reached through a lazily
 * created shared instance. Each setter writes through a single editor kept for the object's
 * lifetime and calls apply, so the in-memory value changes at once while the disk write happens in
 * the background. Each getter reads its own key and returns a default when nothing is stored.
 */
package com.dravatro.kingscanner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravatro.kingscanner.ScannerApplication;

public class AppPreferences {

	private static AppPreferences instance;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Needs ScannerApplication.getInstance() to supply a Context, so the first getInstance call
	 * must come after the application object exists.
	 */
	private AppPreferences() {
		context = ScannerApplication.getInstance();
		prefs = context.getSharedPreferences("kingscanner_pref",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	public void setImageQuality(int quality) {
		editor.putInt("pref_image_quality", quality);
		editor.apply();
	}

	public int getImageQuality() {
		return prefs.getInt("pref_image_quality", 50);
	}

	public void setSizeAsProcessSpeed(int size) {
		editor.putInt("pref_size_as_process_speed", size);
		editor.apply();
	}

	public int getSizeAsProcessSpeed() {
		return prefs.getInt("pref_size_as_process_speed", 2560);
	}

	public void setPdfPageSize(int pageSize) {
		editor.putInt("pref_pdf_page_size", pageSize);
		editor.apply();
	}

	public boolean isViewByGridMode() {
		return prefs.getBoolean("pref_view_by_grid_mode", true);
	}

	public void setViewByGridMode(boolean viewMode) {
		editor.putBoolean("pref_view_by_grid_mode", viewMode);
		editor.apply();
	}

	public int getPdfPageSize() {
		return prefs.getInt("pref_pdf_page_size", 1);
	}

	public String getPremiumUserSubscribeId() {
		// Null when no subscription id was stored; shouldShowInterstitialAd treats null and empty
		// alike as not premium.
		return prefs.getString("pref_premium_user_subscribe_id", null);
	}

	public void setPremiumUserSubscribeId(String id) {
		editor.putString("pref_premium_user_subscribe_id", id);
		editor.apply();
	}

	public boolean isGoogleApiConnected() {
		return prefs.getBoolean("pref_google_api_connected", false);
	}

	public boolean isPremiumUserSubscribeAutoRenewEnabled() {
		return prefs.getBoolean("pref_premium_user_subscribe_auto_renew_enabled", false);
	}

	public void setPremiumUserSubscribeAutoRenewEnabled(boolean enabled) {
		editor.putBoolean("pref_premium_user_subscribe_auto_renew_enabled", enabled);
		editor.apply();
	}

	public String getNewAppPackage() {
		return prefs.getString("pref_new_app_package", null);
	}

	public void setNewAppPackage(String pkg) {
		editor.putString("pref_new_app_package", pkg);
		editor.apply();
	}

	public boolean isBoxApiConnected() {
		return prefs.getBoolean("pref_box_api_connected", false);
	}

	public void setBoxApiConnected(boolean connected) {
		editor.putBoolean("pref_box_api_connected", connected);
		editor.apply();
	}

	public String getBoxFolderId() {
		return prefs.getString("pref_box_folder_id", null);
	}

	public void setBoxFolderId(String id) {
		editor.putString("pref_box_folder_id", id);
		editor.apply();
	}

	/**
	 * Base URL for Box's API and uploads; null keeps the client's own. Runs and tests point it at
	 * a local server.
	 */
	public String getBoxApiUrl() {
		return prefs.getString("pref_box_api_url", null);
	}

	public void setBoxApiUrl(String url) {
		editor.putString("pref_box_api_url", url);
		editor.apply();
	}

	/**
	 * True only when the count has reached five and no premium id is stored. For example, after
	 * five increments with no id it returns true, while a stored id keeps it false at any count.
	 */
	public boolean shouldShowInterstitialAd() {
		return prefs.getInt("pref_ads_interstial_count", 0) >= 5 && TextUtils.isEmpty(getPremiumUserSubscribeId());
	}

	public void incrementInterstitialAdCount() {
		// Reads and rewrites the count in two steps. The key spelling must stay as is, since
		// renaming it would drop counts already stored.
		int count = prefs.getInt("pref_ads_interstial_count", 0);
		editor.putInt("pref_ads_interstial_count", count + 1);
		editor.apply();
	}

	/**
	 * Brings the count back to zero, so five more increments are needed before
	 * shouldShowInterstitialAd is true again.
	 */
	public void resetInterstitialAdCount() {
		editor.putInt("pref_ads_interstial_count", 0);
		editor.apply();
	}

	public void setSortBy(String sortBy) {
		editor.putString("pref_sort_by", sortBy);
		editor.apply();
	}

	public String getSortBy() {
		return prefs.getString("pref_sort_by", "date_modified DESC");
	}

	public void setLastModeEffect(int mode) {
		editor.putInt("pref_last_mode_effect", mode);
		editor.apply();
	}

	/**
	 * The caller supplies the fallback, so an unset mode returns whatever default the caller
	 * passes.
	 */
	public int getLastModeEffect(int defaultMode) {
		return prefs.getInt("pref_last_mode_effect", defaultMode);
	}
}
