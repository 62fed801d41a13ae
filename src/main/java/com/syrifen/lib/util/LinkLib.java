package com.syrifen.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class LinkLib {
	private enum LinkType {
		Web,
		App
	}
	private static final String APP_PREFIX = "market://";
	private static final String WEB_PREFIX = "http://play.google.com/store/";

	/**
	 * Intent 실행 시 market으로 바로 연결 시키는 method
	 */

	/**
	 * app 에 상세화면으로 연결
	 */
	public static Intent linkDetailsFromApp(Context context, String packageName) {
		// A null or empty name falls back to this app's own package.
		if(TextUtils.isEmpty(packageName)) {
			packageName = context.getPackageName();
		}
		String detailsUri = "details?id=" + packageName;
		return goToView(context, LinkType.App, detailsUri);
	}

	/**
	 * App 에서 검색 화면으로 연결
	 * @param category 앱 카테고리
	 */
	public static Intent linkSearchFromApp(Context context, String query, String category) {
		// The category rides inside the query, so "maps" with "tools" gives
		// "search?q=maps&c=tools".
		if(!TextUtils.isEmpty(category)) {
			query = query.concat("&c=" + category);
		}
		String searchUri = "search?q=" + query;
		return goToView(context, LinkType.App, searchUri);
	}

	/**
	 * App에서 퍼블리셔에 따른 검색으로 연결
	 */
	public static Intent linkSearchFromAppWithPublisher(Context context, String publisher) {
		String searchUri = "search?q=pub:" + publisher;
		return goToView(context, LinkType.App, searchUri);
	}

	/**
	 * Intent 실행 시 Web 화면으로 연결 시키는 method
	 */

	/**
	 * Web 에서 상세화면으로 연결
	 */
	public static Intent linkDetailsFromWeb(Context context, String packageName) {
		// Only web details add "apps/", giving ".../store/apps/details?id=...", while web search
		// stays at ".../store/search?q=...".
		String detailsUri = "apps/details?id=" + packageName;
		return goToView(context, LinkType.Web, detailsUri);
	}

	/**
	 * Web 에서 검색 화면으로 연결
	 */
	public static Intent linkSearchFromWeb(Context context, String query, String category) {
		if(!TextUtils.isEmpty(category)) {
			query = query.concat("&c=" + category);
		}
		String searchUri = "search?q=" + query;
		return goToView(context, LinkType.Web, searchUri);
	}

	/**
	 * Web에서 퍼블리셔에 따른 검색으로 연결
	 */
	public static Intent linkSearchFromWebWithPublisher(Context context, String publisher) {
		String searchUri = "search?q=pub:" + publisher;
		return goToView(context, LinkType.Web, searchUri);
	}

	private static Intent goToView(Context context, LinkType type, String uri) {
		final String URI = (type == LinkType.App) ? APP_PREFIX + uri : WEB_PREFIX + uri;
		Intent intent = new Intent(Intent.ACTION_VIEW)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.setData(Uri.parse(URI));
		context.startActivity(intent);
		return intent;
	}
}
