/*
 * Supplies the app-specific values the YGApplication base class asks for: the name, tag and
 * numeric ID are read from string resources, and every other hook returns null or 0.
 */
package com.telsatia.zombieslivewallpaper.app;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.zombieslivewallpaper.R;

public class ZombiesLiveWallpaperApplication extends YGApplication {


	@Override
	public Class<?> getGameActivityClass() {
		return null;
	}

	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public String getAppTag() {
		return getResources().getString(R.string.app_tag);
	}

	@Override
	public int getAppId() {
		// Integer.parseInt throws NumberFormatException if the app_id string is not a plain
		// decimal integer (for example "12a"), so that resource must hold digits only.
		return Integer.parseInt(getResources().getString(R.string.app_id));
	}

	@Override
	public String getAdMobId() {
		return null;
	}

	@Override
	public int getDefaultFeedsResId() {
		return 0;
	}

	@Override
	public int getDefaultLeaderboardResId() {
		return 0;
	}

	@Override
	public int getDefaultAppConfigResId() {
		return 0;
	}

	@Override
	public String getCBAppId() {
		return null;
	}

	@Override
	public String getCBAppSignature() {
		return null;
	}

	@Override
	public int getNumLeaderboardType() {
		return 0;
	}

	@Override
	public int getDefaultLeaderboardType() {
		return 0;
	}

	@Override
	public int[][] getLeaderboardTypeMetaData() {
		return null;
	}

}
