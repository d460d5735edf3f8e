package app.activity;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its own visualizer presets, and how a preset's file name reads.
 */
public final class PresetFiles
{
	private static final String EXTENSION = ".milk";

	/** The presets folder in the app's files, made on first use. */
	public static File getDir(Context context)
	{
		final File dir = new File(context.getFilesDir(), "milk_presets");
		dir.mkdirs();
		return dir;
	}

	/**
	 * "sub/Author - Name.milk" gives out[0] = "Name", out[1] = "Author". A name without " - " has an empty author.
	 */
	public static void parseNameAndAuthor(String fragment, String[] out)
	{
		String name = fragment.substring(fragment.lastIndexOf('/') + 1);
		if(name.regionMatches(true, name.length() - EXTENSION.length(), EXTENSION, 0, EXTENSION.length()))
		{
			name = name.substring(0, name.length() - EXTENSION.length());
		}
		final int sep = name.indexOf(" - ");
		if(sep > 0)
		{
			out[0] = name.substring(sep + 3).trim();
			out[1] = name.substring(0, sep).trim();
		}
		else
		{
			out[0] = name.trim();
			out[1] = "";
		}
	}
}
