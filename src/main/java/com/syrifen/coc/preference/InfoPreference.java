package com.syrifen.coc.preference;

import android.content.Context;
import android.preference.Preference;

/**
 * A row that only shows information.
 */
public class InfoPreference extends Preference {

	public InfoPreference(Context context) {
		super(context);
		setSelectable(false);
	}
}
