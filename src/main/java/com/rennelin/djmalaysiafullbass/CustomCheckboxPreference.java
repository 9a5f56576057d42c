package com.rennelin.djmalaysiafullbass;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

//====================================================================================================================
/**
 * A checkbox preference which lets word-wrap in the preference title
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

	/**
	 * Construct a preference using styles from the context theme.
	 *
	 * @param context  The context.
	**/
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	/**
	 * Construct a preference using styles from the context theme.
	 *
	 * @param context  The context.
	 * @param attrs    The attribute set to be parsed.
	**/
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Construct a preference using styles from the context theme.
	 *
	 * @param context  The context.
	 * @param attrs    The attribute set to be parsed.
	 * @param defStyle The attribute to pick styles from.
	**/
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Construct a preference using the given style attribute and style resource.
	 *
	 * @param context     The context.
	 * @param attrs       The attribute set to be parsed.
	 * @param defStyle    The attribute to pick styles from.
	 * @param defStyleRes The style resource to pick styles from.
	**/
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Bind the views in this preference when the view is created.
	 *
	 * @param holder The holder that contains the preference view.
	**/
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		// The base binding runs first, and the multi-line setting is applied again on every bind,
		// so a reused holder also keeps it.
		super.onBindViewHolder(holder);
		// android.R.id.title is the title view of the standard preference layout; a layout without
		// it leaves the title untouched.
		TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
		if (titleTextView != null) {
			// Turning off single-line mode lets a long title wrap onto several lines instead of
			// being cut off.
			titleTextView.setSingleLine(false);
		}
	}
}
//********************************************************************************************************************
