/*
 * Stand-in for hwdroid.widget.ActionBar.ActionBarView (hwdroid UI kit): an action bar row. The app
 * uses only its listener type OnRightWidgetItemClick, for clicks on the view at the bar's right.
 */
package hwdroid.widget.ActionBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ActionBarView extends LinearLayout {

	/** Told when the widget at the right of the action bar is clicked. */
	public interface OnRightWidgetItemClick {
		void onRightWidgetItemClick();
	}

	public ActionBarView(Context context) {
		super(context);
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
