package app.activity;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose dialog subclasses build in onCreateDialog().
 */
public abstract class BaseDialogFragment extends DialogFragment {
	public abstract Dialog onCreateDialog();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return onCreateDialog();
	}
}
