/*
 * Reads tags, audio properties, waveforms and cover art for one media path at a time into the
 * shared tagAndMeta, which is reset at the start of each scan. scan sends paths accepted by
 * MediaPaths.isAtPath to a content-provider query, and opens every other path itself before
 * calling scanFile. scanFile picks the FFmpeg reader, the native handle or both, depending on
 * type1. The provider query falls back to scanFile when it gets no cursor, or a row with a blank
 * title and zero duration. The native handle, the decoder buffers and the provider-label cache
 * live across calls until close.
 */
package com.lanvobex.audioplayer.scanner;

import common.BuildFlags;
import app.activity.MediaPaths;
import common.TextCharsets;
import common.WaveUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.utils.Utils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashMap;

/** Scanner for tags and other media info. */
public final class TagReader implements AutoCloseable {

	private static final String TAG = "TagReader";

	/**
	 * Set by native_create and reset to 0 by close, so a later close or finalize skips
	 * native_release.
	 */
	private long nativeHandle;

	public final TagAndMeta tagAndMeta;
	/**
	 * Passed as the EXTRA_SIZE hint in openArtFd.
	 */
	private static final Point MAX_ART_SIZE = new Point(1024, 1024);

	/** Cache of provider authority -> provider label (human-readable app name) */
	private HashMap<String, String> providerLabels;

	/**
	 * Decodes with REPLACE, so malformed bytes become replacement chars instead of throwing.
	 */
	private CharsetDecoder decoder;
	private CharBuffer charBuffer;
	/**
	 * Shared by decodeChars and decodeCharsToSB; decodeChars may replace it with a larger buffer,
	 * and the larger one stays.
	 */
	private ByteBuffer byteBuffer;

	protected byte[] tempByteArray;

	/**
	 * -1 until the first constructor tests it under the class lock; 1 means usable, 0 means not.
	 * It stays -1 if the native test throws UnsatisfiedLinkError, and scanFile treats any value
	 * but 1 as unusable.
	 */
	private static int ashmemState = -1;

	/**
	 * scanProvider reads this row by position (0 to 15), so reordering entries breaks it.
	 */
	private static final String[] BASE_COLUMNS = new String[] {
			"title",
			"duration",
			"summary",
			"flags",

			"artist",
			"album",
			"year",
			"album_artist",
			"composer",
			"genre",
			"track",
			"track_wave",

			"sample-rate",
			"channel-count",
			"bitrate",
			"bits_per_sample",
	};

	private static final String[] columnsWithLyrics = Arrays.copyOf(BASE_COLUMNS, BASE_COLUMNS.length + 1);

	static {
		// Lyrics go at index 16, which scanProvider reads only when this array was queried.
		columnsWithLyrics[BASE_COLUMNS.length] = "lyrics";
	}

	private Context context;
	private final MediaPaths.SafResolver safResolver;

	public TagReader(Context context) {
		this(context, new MediaPaths.SafResolver());
	}

	public TagReader(Context context, MediaPaths.SafResolver safResolver) {
		tagAndMeta = new TagAndMeta();
		this.context = context;
		final Charset tagOutputCharest = TextCharsets.tagCharset();
		decoder = tagOutputCharest.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		charBuffer = CharBuffer.allocate(16 * 1024);
		byteBuffer = ByteBuffer.allocate(16 * 1024);

		synchronized (TagReader.class) {
			try {

				if (ashmemState == -1) {
					ashmemState = canUseAshmem() ? 1 : 0;
				}
			} catch (UnsatisfiedLinkError ule) {
				Log.w(TAG, "", ule);
			}
		}
		// The charset name is handed to native code so that it produces text in the same charset
		// that decoder reads.
		nativeHandle = native_create(tagOutputCharest.name());
		if (nativeHandle == 0) {
			throw new RuntimeException("Failed native_create");
		}
		this.safResolver = safResolver;
	}

	private native long native_create(String charSetName);

	private native int native_scan_file(long nativeHandle, String uri, int fd, int type1, int bits, TagAndMeta dst_tagAndMeta);
	private native int native_scan_file_ar(long nativeHandle, char[] uri, int offset, int length, int type1, int bits, TagAndMeta dst_tagAndMeta);
	private native void native_release(long nativeHandle);

	/**
	 * Returns a bitmask: 1 when provider tags were stored, 2 for audio properties, 4 for art. It
	 * returns the scanFile result on fallback, -10000 for a non-file descriptor, and 0 when no
	 * document Uri resolves or anything throws.
	 */
	private int scanProvider(String filePathOrUri, int type1, int bits) {
		int scanRes = 0;
		try {
			final int filePathOrUriEffective = bits & 0x300;

			tagAndMeta.reset();

			final Uri uri = safResolver.getDocUriForPath(context, filePathOrUri);
			if (uri != null) {
				boolean fallbackToScanFile = false;

				final boolean hasCover = (bits & 0x10) != 0;

				// Bit 0x10 selects the column set that includes lyrics at index 16.
				String[] columns = hasCover ? columnsWithLyrics : BASE_COLUMNS;
				final ContentResolver contentResolver = context.getContentResolver();

				final Cursor cursor = contentResolver.query(uri, columns, null, null, null);
				if (cursor != null) {
					try {
					if (cursor.moveToFirst()) {
						final String title = cursor.getString(0);
						final int duration = cursor.getInt(1);

						if (!Utils.isBlank(title) || duration != 0) {
							final String summary = cursor.getString(2);
							final int cursorFlags = cursor.getInt(3);
							int sc1 = 0;

							final String artist = cursor.getString(4);
							final String album = cursor.getString(5);
							final int year = cursor.getInt(6);
							final String albumArtist = cursor.getString(7);
							final String composer = cursor.getString(8);
							final String genre = cursor.getString(9);
							final int track = cursor.getInt(10);

							final byte[] trackWaveBlob = cursor.getBlob(11);
							if (trackWaveBlob != null) {
								// The blob holds floats in ByteBuffer's default big-endian order,
								// 4 bytes each, and trailing bytes are ignored; a 400-byte blob
								// gives 100 values kept as is, while 800 bytes give 200 values
								// resampled to 100.
								final float[] wave = tagAndMeta.wave = trackWaveBlob.length == 0 ? new float[0] : new float[trackWaveBlob.length / 4];
								ByteBuffer.wrap(trackWaveBlob).asFloatBuffer().get(wave);
								if (wave.length > 0 && wave.length != 100) {
									tagAndMeta.wave = WaveUtils.resample(wave, 100);

								}
							}

							// Columns 12 to 15 are read only when bit 0x20 asks for audio
							// properties.
							if ((bits & 0x20) != 0) {
								final int sampleRate = cursor.getInt(12);
								final int channelCount = cursor.getInt(13);
								final int bitrate = cursor.getInt(14);
								final int bitsPerSample = cursor.getInt(15);

								tagAndMeta.setAudioProperties(duration, bitrate, sampleRate, channelCount, bitsPerSample, false);

								// indicate we did write audio
								sc1 |= 2;
							}

							final String lyrics = hasCover ? cursor.getString(16) : null;

							tagAndMeta.setTags(
									title,
									artist,
									albumArtist,
									album,
									genre,
									summary,
									composer,
									lyrics, // lyrics
									null,
									track,
									year);

							// Provider flag bit 0 marks available art. With 0x100 only bit 4 is
							// reported. With 0x200 or 0x300 the art fd is detached into
							// tagAndMeta.albumArtFd, which then owns it, so closing the emptied pfd leaves
							// it open.
							final boolean readCover = (cursorFlags & 1) != 0;
							if (readCover) {
								switch (filePathOrUriEffective) {
									case 0x100:
										sc1 |= 4;
										break;
									case 0x200:
									case 0x300: {
										final ParcelFileDescriptor pfd = openArtFd(contentResolver, uri);
										if (pfd != null) {
											sc1 |= 4;
											tagAndMeta.albumArtFd = pfd.detachFd();
											pfd.close();
										}
										break;
									}
								}
							}

							scanRes |= sc1 | 1;
						} else {
							// The provider gave no usable tags, scan the file itself
							fallbackToScanFile = true;
						}
					}
					} finally {
						cursor.close();
					}
				} else {
					fallbackToScanFile = true;
				}

				// The provider data is discarded here because scanFile resets tagAndMeta; if the
				// Uri cannot be opened, scanRes stays 0.
				if (fallbackToScanFile) {

					final ParcelFileDescriptor pfd = MediaPaths.openUriDescriptor(context, uri, "r", null);
					if (pfd != null) {
						try {
							final int st_mode = NativeUtils.native_fd_st_mode(pfd.getFd());
							if (!OsConstants.S_ISREG(st_mode) && !OsConstants.S_ISLNK(st_mode)) {
								Log.e(TagReader.TAG, "scanProviderFile BAD non-file pfd st_mode=0" + Integer.toOctalString(st_mode) + " uri=" + uri);
								scanRes = -10000;
							} else {
								scanRes = scanFile(filePathOrUri, pfd, type1, bits);
							}
						} finally {
							pfd.close();
						}
					}
				}

				// The first call creates the map without a lookup. Authorities without a label are
				// stored as "", so PackageManager is asked once per authority.
				final String providerAuthority = uri.getAuthority();
				HashMap<String, String> providerLabels;
				if ((providerLabels = this.providerLabels) == null) {
					providerLabels = this.providerLabels = new HashMap<>();
				} else {
					tagAndMeta.provider = providerLabels.get(providerAuthority);
				}
				if (tagAndMeta.provider == null) {
					tagAndMeta.provider = ""; // cache nulls too
					try {
						final PackageManager pm = context.getPackageManager();
						final ProviderInfo providerInfo = pm.resolveContentProvider(providerAuthority, 0);
						if (providerInfo != null && providerInfo.applicationInfo != null) {
							tagAndMeta.provider = Utils.cleanLabel(providerInfo.loadLabel(pm)).toString();
						}
					} catch (Throwable t) {
						Log.e(TagReader.TAG, "uri=" + uri, t);
					}
					providerLabels.put(providerAuthority, tagAndMeta.provider);
				}

				// The caller still receives a negative result, but tagAndMeta records it as 0.
				if (scanRes >= 0) {
					tagAndMeta.scanRes = scanRes;
				} else {
					tagAndMeta.scanRes = 0; // propagate 0 only
				}
			}
			return scanRes;

		} catch (Throwable t) {
			Log.e(TagReader.TAG, "", t);
		}
		return 0;
	}

	/**
	 * The caller owns the returned descriptor. It is positioned at the asset's start offset, so a
	 * reader starting at the current position sees only the image. Returns null when no image is
	 * offered or on any error.
	 */
	@SuppressWarnings("resource")
	public static ParcelFileDescriptor openArtFd(ContentResolver contentResolver, Uri uri) {
		try {
			final Bundle opts = new Bundle();
			opts.putParcelable(ContentResolver.EXTRA_SIZE, MAX_ART_SIZE);
			final AssetFileDescriptor afd = contentResolver.openTypedAssetFileDescriptor(uri, "image/*", opts);
			if (afd != null) {
				final ParcelFileDescriptor pfd = afd.getParcelFileDescriptor();
				if (pfd != null) {
					if (afd.getStartOffset() > 0) {
						Os.lseek(pfd.getFileDescriptor(), afd.getStartOffset(), OsConstants.SEEK_SET);
					}
					return pfd;
				}
			}
		} catch (Throwable t) {
			Log.e(TagReader.TAG, "", t);
		}
		return null;
	}

	/**
	 * Uses the same class lock as the ashmem check in the constructor.
	 */
	public static void setMaxTag(int maxTag) {
		synchronized (TagReader.class) {
			native_set_max_tag(maxTag);
		}
	}
	private static native void native_set_max_tag(int maxTag);

	private int scanFile(String filePath, ParcelFileDescriptor pfd, int type1, int bits) {
		try {

			// Without confirmed ashmem, mode 0x300 is lowered to 0x200; for example, bits 0x330
			// become 0x230.
			if (ashmemState != 1 && (bits & 0x300) == 0x300) {
				bits = (bits & ~0x300) | 0x200;
			}

			tagAndMeta.reset();

			int scanRes = 0;

			// Type 17 goes wholly to FFmpeg. Type 10 splits: FFmpeg gets only 0x20 and the native
			// handle gets the rest, so bits 0x31 give FFmpeg 0x20 and native 0x11, and plain 0x20
			// skips native. Every other type goes to the native handle.
			switch(type1) {
			case 17:
				scanRes = FFMpegTagReader.native_scan_file(filePath, pfd != null ? pfd.getFd() : -1, type1, bits, tagAndMeta);
				break;

			case 10:
				if ((bits & 0x20) != 0) {
					scanRes |= FFMpegTagReader.native_scan_file(filePath, pfd != null ? pfd.getFd() : -1, type1, 0x20, tagAndMeta);
				}

				bits &= ~0x20;
				if (bits != 0) {
					scanRes |= native_scan_file(nativeHandle, filePath, pfd != null ? pfd.getFd() : -1, type1, bits, tagAndMeta);
				}
				break;

			default:
				scanRes = native_scan_file(nativeHandle, filePath, pfd != null ? pfd.getFd() : -1, type1, bits, tagAndMeta);
				break;
			}

			// A zero result leaves tagAndMeta.scanRes unchanged.
			if (scanRes != 0) {
				tagAndMeta.scanRes = scanRes;
			}
			return scanRes;
		} catch (OutOfMemoryError oome) {
			Log.e(TagReader.TAG, "", oome);
		}
		return 0;
	}

	private static native int native_get_test_ashmem_fd();

	/** Checks that a 1x1 bitmap can be decoded from a seekable test ashmem fd */
	private static boolean canUseAshmem() {
		// Fiio builds on API M or lower are rejected without testing.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && BuildFlags.isFiio) {

			Log.e(TAG, "canUseFDAshmem FAIL - fiio");
			return false;
		}

		Bitmap bitmap = null;
		int testFD = -1;
		try {
			testFD = native_get_test_ashmem_fd();
			if (testFD >= 0) {

				final int pos = 16;
				if (NativeUtils.native_fd_lseek(testFD, pos, 0) == pos) {
					if (NativeUtils.native_fd_lseek(testFD, 0, 0) == 0) {
						final FileDescriptor bitmapFD = new java.io.FileDescriptor();
						NativeUtils.native_set_fd(bitmapFD, testFD);
						bitmap = BitmapFactory.decodeFileDescriptor(bitmapFD);

						if (bitmap != null && bitmap.getWidth() == 1 && bitmap.getHeight() == 1) {
							return true;
						} else {
							Log.e(TAG, "canUseFDAshmem FAIL decoded to bad bitmap=" + bitmap);
						}
					} else {
						Log.e(TAG, "canUseFDAshmem FAIL can't seek ashmem fd 2");
					}
				} else {
					Log.e(TAG, "canUseFDAshmem FAIL can't seek ashmem fd");
				}
			} else {
				Log.e(TAG, "canUseFDAshmem FAIL can't get ashmem fd");
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (testFD >= 0) {
				NativeUtils.native_close_fd(testFD);
			}
		}
		return false;
	}

	/**
	 * Closes tagAndMeta and safResolver on every call; the native handle is released once.
	 */
	@Override public final void close() {
		tagAndMeta.close();
		if(nativeHandle != 0) {
			native_release(nativeHandle);
			nativeHandle = 0;
		}
		safResolver.close();
	}

	/**
	 * Runs close only while the native handle is live, so an explicit close earlier leaves nothing
	 * to do.
	 */
	@Override protected final void finalize() throws Throwable {
		if(nativeHandle != 0) {
			close();
		}
		super.finalize();
	}

	/**
	 * Decodes at most 16K chars; when output overflows, flush is skipped and the text is cut at
	 * what fit.
	 */
	public final String decodeChars(byte[] buf, int len) {
		if (len > byteBuffer.capacity()) {
			int allocate = len;
			// Grows to the smallest 2^i - 12 that holds len; for example, len 20000 gives 32756 (i
			// = 15).
			find: {
				int i = 4;
				for (; i < 32; i++) {
					if (len > (1 << i) - 12) {
						continue;
					}
					allocate  = (1 << i) - 12;
					break find;
				}
			}
			byteBuffer = ByteBuffer.allocate(allocate);
		}
		byteBuffer.clear();
		if (len > byteBuffer.remaining()) {
			len = byteBuffer.remaining();
		}
		byteBuffer.put(buf, 0, len);
		byteBuffer.flip();

		final CharBuffer charBuffer = this.charBuffer;
		charBuffer.clear();
		final ByteBuffer byteBuffer = this.byteBuffer;
		final CharsetDecoder decoder = this.decoder;

		decoder.reset();
		if (decoder.decode(byteBuffer, charBuffer, true) != CoderResult.OVERFLOW) {
			decoder.flush(charBuffer);
		}
		charBuffer.flip();

		// An empty decode returns "" instead of a new empty string.
		return charBuffer.length() > 0 ? charBuffer.toString() : "";
	}

	/**
	 * Never grows byteBuffer, so input is cut to its current capacity (16K, or larger after
	 * decodeChars grew it); sb is cleared first.
	 */
	public final void decodeCharsToSB(byte[] buf, int len, StringBuilder sb) {
		final ByteBuffer byteBuffer = this.byteBuffer;
		final CharBuffer charBuffer = this.charBuffer;
		byteBuffer.clear();
		final CharsetDecoder decoder = this.decoder;
		sb.setLength(0);

		decoder.reset();
		if (len > byteBuffer.remaining()) {
			len = byteBuffer.remaining();
		}
		byteBuffer.put(buf, 0, len);
		byteBuffer.flip();
		charBuffer.clear();

		if (decoder.decode(byteBuffer, charBuffer, true) != CoderResult.OVERFLOW) {
			decoder.flush(charBuffer);
		}
		charBuffer.flip();

		// Only the decoded chars, up to the buffer limit
		sb.append(charBuffer.array(), 0, charBuffer.limit());
	}

	/**
	 * Paths accepted by MediaPaths.isAtPath go through the provider query. Other paths are opened
	 * here, replacing the dst_pfd argument, and closed after scanning.
	 */
	public final int scan(String filePath, ParcelFileDescriptor dst_pfd, int type1, int bits) {
		final int scanRes;
		if (MediaPaths.isAtPath(filePath)) {
			scanRes = scanProvider(filePath, type1, bits);
		} else {
			boolean pfdWeOpen = false;
			try {
				// The incoming dst_pfd is always overwritten. If openFile returns null, scanFile
				// gets null and native code is passed fd -1 together with the path.
				dst_pfd = safResolver.openFile(context, filePath, "r", null);
				if (dst_pfd != null) {
					pfdWeOpen = true;
				}
				scanRes = scanFile(filePath, dst_pfd, type1, bits);
			} finally {
				// Only a descriptor opened here is closed; an IOException on close is logged, not
				// thrown.
				if (pfdWeOpen && dst_pfd != null) {
					try {
						dst_pfd.close();
					} catch (IOException ioe) { Log.e(TAG, "", ioe); }
				}
			}
		}
		return scanRes;
	}
}
