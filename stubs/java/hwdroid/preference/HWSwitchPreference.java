/*
 * Stand-in for hwdroid.preference.HWSwitchPreference (hwdroid UI kit): an on/off switch
 * preference, usable in preference XML; here the platform SwitchPreference.
 */
package hwdroid.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

@SuppressWarnings("deprecation")
public class HWSwitchPreference extends SwitchPreference {

	public HWSwitchPreference(Context context) {
		super(context);
	}

	public HWSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HWSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
