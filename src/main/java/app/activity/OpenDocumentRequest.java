package app.activity;

import android.net.Uri;

/** A document to pick for import */
public class OpenDocumentRequest {
	public String mimeType;
	public String title;
	public Uri initialUri;
}
