package app.activity;

import com.lanvobex.dsp.data.Band;

/**
 * A row of the equalizer band list: shows one band and sends the user's edits of it.
 */
public interface BandHost {
	int getColor();

	int getBandIndex();

	void setBandIndex(int bandIndex);

	/**
	 * @param pos the band's position in the list of total bands
	 * @param jump true to show the values without animation
	 * @param selectedBandId the id the row's action button sends
	 */
	void bindBand(int bandIndex, Band band, int pos, int total, boolean jump, int selectedBandId);

	void updateBand(Band band, boolean animate);
}
