package tw.com.ralvobex.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** The FAQ category spinner. Its first selection still fires, since the FAQ list loads from it. */
public class NoDefaultSpinner extends Spinner {
	public NoDefaultSpinner(Context context) {
		super(context);
	}

	/**
	 * Layout inflation uses this constructor; the other two keep Spinner's full set for code and
	 * styles.
	 */
	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
