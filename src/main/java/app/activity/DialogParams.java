package app.activity;

import android.net.Uri;

/** What the folder access dialog and its tree picker show and ask for */
public class DialogParams {
	/** Take a persistable grant of the picked tree */
	public boolean persistable;
	/** Go straight to the generic tree picker */
	public boolean requireSaf;
	/** Explain in a dialog before the picker opens */
	public boolean showDialog;
	/** The folder asked for (a file path or a document path), may be null */
	public String path;
	public String text, extraText, title, buttonText;
	public Uri initialUri;

	public DialogParams() {
	}

	/** Access to the folder path, explained in a dialog, its grant kept */
	public DialogParams(String path) {
		this.path = path;
		persistable = true;
		showDialog = true;
	}

	public DialogParams(boolean persistable, boolean requireSaf, Uri initialUri, String title, String text, String path, String buttonText,
			String extraText, boolean showDialog) {
		this.persistable = persistable;
		this.requireSaf = requireSaf;
		this.initialUri = initialUri;
		this.title = title;
		this.text = text;
		this.path = path;
		this.buttonText = buttonText;
		this.extraText = extraText;
		this.showDialog = showDialog;
	}
}
