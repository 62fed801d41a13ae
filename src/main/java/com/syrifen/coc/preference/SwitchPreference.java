package com.syrifen.coc.preference;

import android.content.Context;

/**
 * An on/off setting stored as a boolean under its key.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

	public SwitchPreference(Context context) {
		super(context);
	}
}
