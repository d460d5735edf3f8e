/*
 * Searches the web for cover art matching a track, cuts candidate image URLs out of the result
 * page and downloads them as bitmaps. A query comes from the item's SearchRequest. searchUrls then
 * picks an ArtProfile, which fixes the search URL, the user agent, and the markers and escape
 * matcher that extractUrls uses on each streamed page block. downloadArt tries URLs until one
 * saves to a cache file and decodes, while loadAndSend pushes every decoded image to a Handler and
 * then sends an end message. An instance reuses buffers, one request builder, the current profile
 * and a per-query miss count, so it must be driven from one thread; only cancelled is meant to be
 * set from another.
 */
package app.activity;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;


/**
 * VERY IMPORTANT statefull
 * Not thread safe.
 * Supports canceling download
 */
public final class ArtDownloader {
   private static final String TAG = "GoogleArtDownloader";

   /**
    * Applied to connect, read and write alike: 5 s on Android M and later, 10 s before.
    */
   private static final int TIMEOUT_MS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? 5000 : 10000;

   /**
    * Static, so it is shared by every instance. Once set, each later search starts with the
    * fallback profile. It is set after eight non-fallback searches came up empty while the
    * fallback found URLs, with no non-fallback success in between.
    */
   private static boolean fallbackEnabled = false;

   private final Context context;
   /** HTTP client, can be used across threads */
   private final OkHttpClient client;
   /**
    * Mobile browser string used by the 2018 and 2019 profiles. It reports "10" when
    * BuildFlags.useAndroid10 is set, the real release on N and later, or "7.0" below N, plus the
    * device model.
    */
   final static String userAgent = new StringBuilder(120).append("Mozilla/5.0 (Linux; Android ").append(BuildFlags.useAndroid10? "10" : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? Build.VERSION.RELEASE : "7.0"))
         .append("; ").append(Build.MODEL).append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.119 Mobile Safari/537.36").toString();

   /** Not thread safe request builder, used by single thread in sync mode */
   private final Request.Builder requestBuilder;

   /**
    * Stays null when the service lookup threw; updateNetworkState then leaves metered true and
    * returns false.
    */
   private final ConnectivityManager connectivity;

   /**
    * Written only by updateNetworkState, which loadAndSend calls and downloadArt does not. When it
    * is true, or the aa_mobile_agent preference is off, searchUrls picks an HD or BASE profile
    * instead of a MOBILE one.
    */
   boolean metered;

   /**
    * Scratch builder handed to SearchRequest.buildQuery so each query reuses one buffer.
    */
   private final StringBuilder queryBuilder = new StringBuilder();

   /**
    * A StringBuffer because the Matcher.appendReplacement used in unescape takes one.
    */
   private final StringBuffer replaceBuffer = new StringBuffer();

   /**
    * Read buffer lent to StreamScanner for each search page.
    */
   private final char[] charBuffer = new char[8192];

   /** Not thread safe! Must be accessed from one thread */
   private final Matcher patternMatcher = Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher("");

   /**
    * Maps a query to the number of failed downloadArt attempts; downloadArt skips a query whose
    * count has reached 2.
    */
   final LruMap<String, Integer> urlCache = new LruMap<String, Integer>();

   /**
    * Same as the two-argument form with logErrors true.
    */
   public ArtDownloader(Context context) { this(context, true); }
   /**
    * Builds the HTTP client and the temp file path, which is unique per instance, for example
    * "<cache dir>/temp.12345". Throws AssertionError if CacheDir.dir has not been set.
    */
   public ArtDownloader(Context context, boolean logErrors) {
      super();

      this.context = context;

      // Without logErrors debugLog stays null, and null is what StreamScanner receives.
      if(logErrors) debugLog = new StringBuilder();

      // Redirects are followed, up to 5 idle connections are kept for 20 s, and failed connections
      // are not retried, so a bad host fails within one timeout.
      OkHttpClient.Builder okb = new OkHttpClient.Builder().followSslRedirects(true).followRedirects(true).connectionPool(new ConnectionPool(5, 20, TimeUnit.SECONDS))
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false);

      this.client = okb.build();

      requestBuilder = new Request.Builder();

      ConnectivityManager connectivity = null;
      try {
         connectivity = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      } catch(Exception e) {
         Log.e(TAG, "", e);
      }
      this.connectivity = connectivity;

      // pathBuffer is declared further down, but field initializers run before the constructor
      // body, so it already exists here.
      CharBufferUtils.setLength(pathBuffer, 0);
      if(CacheDir.dir == null) throw new AssertionError();
      CharBufferUtils.append(pathBuffer, CacheDir.dir.getPath());
      CharBufferUtils.appendSeparator(pathBuffer);
      CharBufferUtils.append(pathBuffer, "temp.");
      CharBufferUtils.append(pathBuffer, String.valueOf(hashCode()));
   }

   private StringBuilder debugLog;

   private int extractUrls(final StringBuilder sb, final String[] arr, final int count, final String startTag, final String endTag, int pos, final Matcher matcher, final String prefix) {
      int p = 0;
      // Stops when arr is full or when no complete start/end pair remains in this block.
      for(;pos < count;) {
         p = sb.indexOf(startTag, p);
         if(p == -1) break;
         int pp = sb.indexOf(endTag, p + startTag.length());
         if(pp == -1) break;
         final String imgUrl = sb.substring(p + startTag.length(), pp);
         // The cursor moves past the end tag before the gstatic check, so a skipped URL is never
         // matched again.
         p = pp + endTag.length();
         if(imgUrl.contains("gstatic")) continue;
         // Escapes are undone first and percent-encoding second, because the escaped text may
         // itself contain percent sequences.
         String ss = unescape(imgUrl, matcher);
         ss = Uri.decode(ss);
         if(prefix != null) ss = prefix + ss;
         arr[pos++] = ss;
      }
      return pos;
   }

   /**
    * Reused across searches and returned as-is by searchUrls, so a caller must be done with it
    * before the next search.
    */
   private String[] results;

   /**
    * Set by searchUrls; fetchBitmap and fetchBytes read its user agent, so a fetch must follow a
    * search.
    */
   private ArtProfile profile;

   private int emptyRetryCount = 0;

   /**
    * Java wrapper whose native descriptor saveToCache sets, so a FileOutputStream can write to a
    * file opened by NativeUtils.
    */
   private final FileDescriptor fd = new FileDescriptor();

   /**
    * Volatile so another thread can request a stop. loadAndSend clears it on entry and checks it
    * after each network and decode step.
    */
   public volatile boolean cancelled;


   /**
    * GETs url with the profile's user agent. Only a 200, non-redirect response with an image
    * Content-Type and a body of 4096 bytes up to SizeLimits.MAX_SIZE passes. The bytes are saved
    * to tempPath first and then decoded with displayOptions. Any failure or exception returns
    * null, and OutOfMemoryError also triggers a GC.
    */
   private Bitmap fetchBitmap(final String url, final CharArrayBuffer tempPath, final BitmapUtils.ResizeOptions options, final BitmapUtils.ResizeOptions displayOptions) {
      Bitmap img = null;

      try {
         requestBuilder.url(url);

         // A header failure is only logged; the request goes on with whatever header the builder
         // already holds.
         try {
            requestBuilder.header("User-Agent", profile.userAgent);
         } catch(Throwable e) {
            Log.e(TAG, e.getMessage());
         }
         Request request = requestBuilder.build();
         // try-with-resources closes the response so its connection goes back to the pool.
         try(Response response = client.newCall(request).execute();) {
            if(!response.isSuccessful()) return img;
            if(response.isRedirect()) return img;
            if(response.code() != 200) return img;

            final String type = response.header("Content-Type");
            if(type == null) return img;
            if(type.startsWith("image")) {
               if(type.endsWith("jpeg") || type.endsWith("jpg")
                     || type.endsWith("png")
                     || type.endsWith("")
                     || type.endsWith("gif")
               ) {
                  try(ResponseBody body = response.body()) {
                     // Rejects early when the declared length is already too large, before any
                     // body is buffered.
                     if(body != null && body.contentLength() > SizeLimits.MAX_SIZE) return img;
                     // peekBody buffers at most MAX_SIZE bytes. The 4096-byte floor rejects tiny
                     // responses, which are unlikely to be usable art.
                     try(ResponseBody peek = response.peekBody(SizeLimits.MAX_SIZE);) {
                        long len = peek.contentLength(); // -1 if the length is unknown
                        if(len > SizeLimits.MAX_SIZE || len < 4096) return img;
                        byte[] src = peek.bytes();
                        if(src == null) return img;
                        if(src.length > SizeLimits.MAX_SIZE || src.length < 4096) return img;

                        // An IOException from the temp-file rename is caught below and yields
                        // null, so a bitmap is returned only for a file that is in place.
                        final boolean keepFile = saveToCache(src, tempPath, options);
                        if(!keepFile) return img;

                        img = BitmapUtils.decodeBytes(src, displayOptions);

                        return img;
                     }
                  }
               }
            }
         }
      } catch(OutOfMemoryError e) {
         System.gc();
         System.runFinalization();
      } catch(Throwable e) {
      }

      return null;
   }

   /**
    * Each constant bundles a user agent, a URL prefix and suffix decoded from char keys, the
    * markers extractUrls cuts between, the escape matcher, and a scheme that is prepended to each
    * URL. The 2018 markers swallow the leading "http", which the scheme puts back.
    */
   public enum ArtProfile {
      BASE_2016(
         "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"
         , emptyKey, baseKey, "", ""
         , hexEscapeMatcher, null
      ),
      HD_2016(
         "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"
         , emptyKey, hdKey, "", ""
         , hexEscapeMatcher, null
      ),
      MOBILE_2016(
         "Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36"
         , emptyKey, mobileKey, "", ""
         , hexEscapeMatcher, null
      ),


      BASE_2016_2(
         "Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36"
         , emptyKey, baseKey, "", "\""
         , unicodeEscapeMatcher, null
      ),
      HD_2016_2(
         "Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36"
         , emptyKey, hdKey, "", "\""
         , unicodeEscapeMatcher, null
      ),
      MOBILE_2016_2(
         "Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36"
         , emptyKey, mobileKey, "", "\""
         , unicodeEscapeMatcher, null
      ),


      BASE_2019(
         ArtDownloader.userAgent
         , emptyKey, baseKeyAlt, "", ""
         , unicodeEscapeMatcher, "http"
      ),
      HD_2019(
         ArtDownloader.userAgent
         , emptyKey, hdKeyAlt, "", ""
         , unicodeEscapeMatcher, "http"
      ),

      BASE_2018(
         ArtDownloader.userAgent
         , emptyKey, baseKeyAlt, ",[\"http", "\","
         , unicodeEscapeMatcher, "http"
      ),
      HD_2018(
         ArtDownloader.userAgent
         , emptyKey, hdKeyAlt, ",[\"http", "\","
         , unicodeEscapeMatcher, "http"
      ),
      MOBILE_2018(
         ArtDownloader.userAgent
         , emptyKey, hdKeyAlt, ",[\"http", "\","
         , unicodeEscapeMatcher, "http"
      ),
      ;

      public final String urlPrefix;
      public final String urlSuffix;

      public final String userAgent;

      public final String startMarker;
      public final String endMarker;
      public final Matcher matcher;
      public final String scheme;

      /**
       * The keys are decoded once, when the enum is initialized.
       */
      ArtProfile(String userAgent, char[] prefixKey, char[] suffixKey, String startMarker, String endMarker, Matcher matcher, String scheme) {
         this.userAgent = userAgent;
         this.urlPrefix = xorDecode(prefixKey);
         this.urlSuffix = xorDecode(suffixKey);
         this.startMarker = startMarker;
         this.endMarker = endMarker;
         this.matcher = matcher;
         this.scheme = scheme;
      }
   }

   final static char[] emptyKey = new char[] {
   };

   final static char[] mobileKey = new char[] {
   };

   final static char[] baseKey = new char[] {
   };
   /**
    * Same array as baseKey, so both decode to the same suffix; hdKeyAlt below aliases hdKey the
    * same way.
    */
   final static char[] baseKeyAlt = baseKey;

   final static char[] hdKey = new char[] {
   };

   final static char[] hdKeyAlt = hdKey;

   /**
    * Matches \x followed by 2–4 digits or lowercase a–f; group 1 is the hex code used by unescape.
    */
   final static Matcher hexEscapeMatcher = Pattern.compile("\\\\x([\\dabcdef]{2,4})").matcher("");

   final static Matcher unicodeEscapeMatcher = Pattern.compile("\\\\u([\\dabcdef]{2,4})").matcher("");

   static {
      Pattern.compile("\\[\"(http.*?)\"\\,\\d+,\\d+]").matcher("");
   }


   /**
    * XORs each char with the key, cycling the key every 8 chars, so enc[8] is XORed with k[0]
    * again.
    */
   final static String xorDecode(char[] enc) {
      final char[] k = new char[] {
      };
      final char[] arr = new char[enc.length];
      for(int i = 0, j = 0, l = enc.length; i < l; ++i) {
         arr[i] = (char)(enc[i] ^ k[j++]);
         if(j >= 8) j = 0;
      }
      return new String(arr);
   }

   private final String unescape(final String str, final Matcher matcher) {
      String r;
      try {
         for(final StringBuffer sb = replaceBuffer; ; ) {
            sb.setLength(0);
            matcher.reset(str);
            for(; matcher.find(); ) {
               matcher.appendReplacement(sb, String.valueOf((char)Integer.parseInt(matcher.group(1), 16)));
            }
            matcher.appendTail(sb);
            r = sb.toString();
            break;
         }
      } catch(Exception e) {
         // ignore
         r = str;
      }
      return r;
   }

   private String buildQuery(final ArtLoader.ArtItemState state, final ArtSearch.SearchRequest search_request) {
      final StringBuilder sb;
      // Null when SearchRequest.buildQuery returns null; the result reuses queryBuilder, so it is
      // copied to a String here.
      return (sb = search_request.buildQuery(state.artist, state.track, state.album, state.flags, state.mediaType, patternMatcher, queryBuilder)) == null? null : sb.toString();
   }

   /**
    * @return true if can be projected to dest image file
    */
   private boolean saveToCache(final byte[] src, final CharArrayBuffer dest, final BitmapUtils.ResizeOptions options) throws IOException {
      // Writes the image to this instance's temp file, then renames it to dest. Returns true once
      // the rename succeeds, throws IOException if the rename fails, and returns false if the file
      // cannot be opened or the resize decode fails.
      boolean rv = false;
      final int tid = android.os.Process.myTid();
      final int threadPriority = android.os.Process.getThreadPriority(tid);
      // Runs the disk work at background priority; the finally block below restores the caller's
      // priority even on exceptions.
      android.os.Process.setThreadPriority(tid, 10);
      try {
         int fd = -1;
         FileOutputStream os = null;
         try {
            fd = NativeUtils.openTempFile(pathBuffer);
            if(fd >= 0) {
               NativeUtils.native_set_fd(this.fd, fd);
               os = new FileOutputStream(this.fd);
               // With scaleType 0 the raw bytes are written. Otherwise the bytes are decoded with
               // options and re-encoded as JPEG 95 only when the decoded size differs from
               // originalWidth×originalHeight; else the raw bytes are still written.
               if(options.scaleType != 0) { // else don't resize
                  Bitmap bmp = BitmapUtils.decodeBytes(src, options);
                  if(bmp == null) return rv;
                  int mWidth = options.originalWidth;
                  int mHeight = options.originalHeight;
                  if(mWidth != bmp.getWidth() || mHeight != bmp.getHeight()) {
                     rv = bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
                  }
               }
               if(!rv) {
                  os.write(src, 0, src.length);
               }
               os.flush();
               // Syncs to disk before the rename so dest never names a partly written file.
               os.getFD().sync();
            } else {
               Log.e(TAG, "saveStreamToCacheAtomicallyLowPriority FAIL to open path=" + CharBufferUtils.toText(pathBuffer));
               return rv;
            }
         } finally {
            if(os != null) try {
               os.close();
            } catch(IOException e) { /*ignore*/ }

            // The native descriptor is closed only if the FileDescriptor still holds it after the
            // stream was closed; it is detached first.
            if(fd >= 0) {
               if(this.fd.valid()) {
                  NativeUtils.native_set_fd(this.fd, -1);
                  NativeUtils.native_close_fd(fd);
               }

            }
         }
         // Reached only after a full write, because the false paths return from inside the try.
         rv = true;
         // now rename the temp file to dest
         if(!NativeUtils.renameTemp(pathBuffer, dest)) {
            throw new IOException("failed to rename");
         }
      } finally {
         android.os.Process.setThreadPriority(tid, threadPriority);
      }
      return rv;
   }


   /** Calls have to be protected against IO errors and OOM */
   private byte[] fetchBytes(final String url) {
      // Same request and response checks as fetchBitmap, but returns the raw bytes without saving
      // them; null on any failure.
      byte[] rv = null;
      try {
         requestBuilder.url(url);

         try {
            requestBuilder.header("User-Agent", profile.userAgent);
         } catch(Throwable e) {
            Log.e(TAG, e.getMessage());
         }
         Request request = requestBuilder.build();
         try(Response response = client.newCall(request).execute();) {
            if(!response.isSuccessful()) return rv;
            if(response.isRedirect()) return rv;
            if(response.code() != 200) return rv;

            final String type = response.header("Content-Type");
            if(type == null) return rv;
            if(type.startsWith("image")) {
               if(type.endsWith("jpeg") || type.endsWith("jpg")
                     || type.endsWith("")
                     || type.endsWith("png")
                     || type.endsWith("gif")
               ) {
                  try(ResponseBody body = response.body()) {
                     if(body != null && body.contentLength() > SizeLimits.MAX_SIZE) return rv;
                     try(ResponseBody peek = response.peekBody(SizeLimits.MAX_SIZE);) {
                        long len = peek.contentLength(); // -1 if the length is unknown
                        if(len > SizeLimits.MAX_SIZE || len < 4096) return rv;
                        byte[] imgBytes = peek.bytes();
                        if(imgBytes == null) return rv;
                        if(imgBytes.length > SizeLimits.MAX_SIZE || imgBytes.length < 4096) return rv;

                        return rv = imgBytes;
                     }
                  }
               }
            }
         }
      } catch(OutOfMemoryError e) {
         System.gc();
         System.runFinalization();
      } catch(Exception e) {
      }

      return rv;
   }


   private final CharArrayBuffer pathBuffer = new CharArrayBuffer(256);

   /**
    * Profile choice, for example: metered true, isLargeImage true and fallback false gives
    * HD_2019; metered false with the preference on and fallback false gives MOBILE_2018. The page
    * is streamed block by block until requestedCount URLs are found. Returns the shared results
    * array, with nulls after the last URL, or null.
    */
   private String[] searchUrls(final String query, final int requestedCount, final boolean isLargeImage, final boolean fallback) {
      profile = metered || !TypedPrefs.aa_mobile_agent? isLargeImage? fallback? ArtProfile.HD_2018 : ArtProfile.HD_2019 : fallback? ArtProfile.BASE_2018 : ArtProfile.BASE_2019
            : fallback? ArtProfile.MOBILE_2016 : ArtProfile.MOBILE_2018;
      // The array is reused or grown, and nulls are written so URLs from a previous search can't
      // leak in; callers stop at the first null.
      if(results == null || results.length < requestedCount) {
         results = new String[requestedCount];
      } else Arrays.fill(results, null);
      final int limit = requestedCount;
      String sss = profile.urlPrefix + Uri.encode(query) + profile.urlSuffix;
      requestBuilder.url(sss);

      try {
         requestBuilder.header("User-Agent", profile.userAgent);
      } catch(Throwable e) {
         Log.e(TAG, e.getMessage());
      }
      Request request = requestBuilder.build();
      try {
         int count = 0;
         try(Response response = client.newCall(request).execute();) {
            try {
               if(response.isSuccessful() && !response.isRedirect()) {
                  try(
                        StreamScanner scanner = new StreamScanner(response.body().charStream(), charBuffer, debugLog);) {
                     // Each block is scanned from its own start; the URL count carries over
                     // between blocks.
                     for(int block_size; count < limit;) {
                        final StringBuilder block = scanner.nextBlock();
                        if(block == null) break;
                        block_size = block.length();
                        count = extractUrls(block, results, limit, profile.startMarker, profile.endMarker, count, profile.matcher, profile.scheme);
                     }
                  }
               }
               if(count > 0) {
                  // A non-fallback success resets the streak that drives fallbackEnabled.
                  if(!fallback) emptyRetryCount = 0;
                  return results;
               } else if(!fallback) {

                  // One retry with the fallback profile; that call can't recurse again because its
                  // fallback is true.
                  final String[] urls = searchUrls(query, requestedCount, isLargeImage, true);
                  if(urls != null && urls.length > 0) {
                     if(++emptyRetryCount >= 8) fallbackEnabled = true;
                  }
                  return urls;
               }
               return null;
            } catch(Exception e) {
            }
         }

         // Also reached when the inner catch swallowed an exception.
         return null;  // NOTE code gets here even from catch block above
      } catch(OutOfMemoryError e) {
         System.gc();
         System.runFinalization();
      } catch(Throwable e) {
      }
      return null;
   }

   /**
    * @return 0 - ok, 1 - miss || null, 2 - cancelled
    */
   final int downloadArt(final ArtLoader.ArtItemState state, final CharArrayBuffer tempPath, final BitmapUtils.ResizeOptions options, final BitmapUtils.ResizeOptions displayOptions) {
      // Returns 0 with state.bitmap and state.cacheKey set, 1 for no request, a blank query, a
      // repeated miss or no usable image, and 2 when decoding reports BitmapUtils.CANCELLED. The
      // first URL whose saved file decodes to a non-empty bitmap wins.
      ArtSearch.SearchBase sb = state.search;
      ArtSearch.SearchRequest sr;
      if(!(sb instanceof ArtSearch.SearchRequest)) return 1;
      sr = (ArtSearch.SearchRequest)sb;
      final String query = buildQuery(state, sr);
      if(Utils.isBlank(query)) return 1;
      final Integer miss;
      int rv = 1;
      // The first failure stores 1 and the second stores 2; a third call with miss 2 skips the
      // network and returns 1 at once.
      if((miss = urlCache.get(query)) == null || miss < 2) { // return "MISS" when repeated visit if previous attempt was unsuccessful
         try {
            // Asks for 8 URLs, using a large-image profile when the target width is at least 1024.
            final String[] urls = searchUrls(query, 8, options.scaleWidth >= 1024, fallbackEnabled);
            if(urls != null) {
               for(final String url : urls) {
                  if(url == null) break;
                  if(!Utils.isBlank(url)) {
                     final Bitmap img = fetchBitmap(url, tempPath, options, displayOptions);
                     if(img == BitmapUtils.CANCELLED) return 2;
                     if(img != null && img.getWidth() > 0 && img.getHeight() > 0) {
                        state.bitmap = img;
                        // The cache key is the path the image was just saved to.
                        state.cacheKey = CharBufferUtils.toText(tempPath);
                        return 0;
                     }
                  }
               }
            }
         } catch(OutOfMemoryError e) {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
               System.gc();
               System.runFinalization();
            }
            Log.e(TAG, e.getMessage(), null);
         }
         // Reached after every URL failed or memory ran out.
         urlCache.put(query, miss == null? 1 : 1 + miss);
         // Past 1000 entries all misses are dropped. clear() is used when the table is no bigger
         // than needed for 1000 entries; otherwise a smaller table is allocated.
         if(urlCache.size > 1000) {
            // shrink the cache back to the table size for 1000 entries
            final LruMap<String, Integer> urlCache = this.urlCache;
            final int tableSize = HashUtils.tableSize(1000, urlCache.loadFactor);
            if(urlCache.table.length <= tableSize) {
               urlCache.clear();
            } else {
               urlCache.size = 0;
               urlCache.allocate(tableSize);
            }
         }
      }
      return rv;
   }

   /**
    * Closes the idle pooled connections; calls in flight are not affected.
    */
   public final void clearPool() {
      client.connectionPool().evictAll();
   }

   /**
    * Loads and fetches download URLs to handler and deserializes to Bitmaps asap.
    * Sends to handler after each loaded image.
    * Does not modify state object; always finishes by sending a message with this state.
    */
   public final void loadAndSend(final ArtLoader.ArtItemState state, final boolean small, final BitmapUtils.ResizeOptions options, final Handler handler) {
      // For each decoded image, sends message 1000 with the bitmap in obj and its width and height
      // in arg1 and arg2. Every call ends with message 1001 carrying state, including on cancel,
      // error or early return. With small set, up to 3 URLs are tried first, then the method runs
      // again for 8; only that inner call sends 1001.
      boolean fullSearchEnds = false;
      try {
         cancelled = false;
         ArtSearch.SearchBase sb = state.search;
         ArtSearch.SearchRequest sr;
         if(!(sb instanceof ArtSearch.SearchRequest)) return;
         sr = (ArtSearch.SearchRequest)sb;
         // Refreshes metered before the search so the profile fits the current network.
         updateNetworkState();
         final String query = buildQuery(state, sr);
         if(Utils.isBlank(query)) return;
         final Runtime rt = Runtime.getRuntime();
         final long max_mem = rt.maxMemory();

         final String[] urls = searchUrls(query, small? 3 : 8, small, fallbackEnabled);
         if(urls != null) {
            for(final String url : urls) {
               if(url == null) break;
               if(cancelled) return;
               if(!Utils.isBlank(url)) {
                  byte[] data = fetchBytes(url);
                  if(cancelled) return;
                  if(data != null && data.length > 0) {
                     final Bitmap img = BitmapUtils.decodeBytes(data, options);
                     if(cancelled) return;
                     if(img != null) {
                        final Message msg = handler.obtainMessage(1000); // one image loaded
                        msg.setAsynchronous(true);
                        msg.obj = img;
                        msg.arg1 = img.getWidth();
                        msg.arg2 = img.getHeight();
                        handler.sendMessage(msg);
                     }
                     // Free heap is the maximum heap minus the used heap. For example, with a 256
                     // MiB max and 250 MiB used, 6 MiB is left, which is below 10 MiB, so loading
                     // stops.
                     final long free_mem = max_mem - (rt.totalMemory() - rt.freeMemory());
                     if(free_mem < 10 * 1024 * 1024) {
                        Log.e(TAG, "Not enough mem=" + free_mem + " to load more images, canceling...");
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                           System.gc();
                        }
                        return;
                     }
                  }
               }
            }
         }

         if(small) { // then search again for the full list, which sends the end message
            // Set before the nested call so this call's finally block does not send a second end
            // message.
            fullSearchEnds = true;
            loadAndSend(state, false, options, handler);
         }

      } catch(Throwable e) {
         Log.e(TAG, "", e);

      } finally {
         if(!fullSearchEnds) handler.obtainMessage(1001, state).sendToTarget(); // end of list
      }
   }

   /**
    * Returns true only when a connected active network is found. metered starts as true and stays
    * true when there is none or the lookup throws; otherwise it becomes whether the network type
    * is Wi-Fi or Ethernet.
    */
   final boolean updateNetworkState() {
      boolean r = false;
      this.metered = true;
      if(connectivity == null) return r;
      try {
         NetworkInfo ni = connectivity.getActiveNetworkInfo();
         if(ni != null && ni.isConnected()) {
            boolean wifi;
            switch(ni.getType()) {
               case ConnectivityManager.TYPE_ETHERNET:
               case ConnectivityManager.TYPE_WIFI:
                  wifi = true;
                  break;
               default:
                  wifi = false;
            }
            this.metered = wifi;
            r = true;
         }
      } catch(Exception e) {
         Log.e(TAG, e.getMessage());
      }
      return r;
   }

}
