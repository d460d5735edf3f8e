package app.activity;

import android.net.Uri;

/** A document to create for export (title: its suggested name) */
public class CreateDocumentRequest {
	public String mimeType;
	public String title;
	public Uri initialUri;
}
