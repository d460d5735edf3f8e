/*
 * Static helpers for an Android data layer that parse numbers from strings, URI paths and query
 * strings, find rows by id in a Cursor, run single-value SQLite queries, and build WHERE
 * fragments. Most methods report failure with a fallback value (0, -1, null or false) instead of
 * throwing, so a caller cannot tell a stored zero from a parse failure. The URI path methods share
 * getNumericSegment and parseLongAt, which accept an optional minus and digits up to the next
 * slash. The query-parameter readers each walk the encoded query pair by pair in the same way. The
 * cursor finders leave the cursor on a matching row and, after a miss, try to move it back to
 * where they found it.
 */
package app.activity;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.net.Uri.Builder;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ColumnNames {

    public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    public static final Pattern EQUALS_PATTERN = Pattern.compile("=");
    /**
     * Matches a run of whitespace, colons, hyphens or underscores; appendLikeClausesFull splits
     * search text on it, so "foo-bar baz" becomes the words foo, bar and baz.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\s\\:\\-_]+", 0);

    /**
     * Checks the row the cursor is already on, then the hinted row idPosition, for an id in column
     * idIndex, and returns the matching position or -1. It reads no other rows, so it is a cheap
     * first attempt before any scan.
     */
    public static int findPositionOfLong(Cursor cursor, int idIndex, long id, int idPosition) {
        int iteration = -1;
        if (cursor.getColumnCount() <= idIndex) {
            return iteration;
        } else {
            iteration = cursor.getPosition();
            // A position of -1 (before the first row) has no row to read, so the current-row check
            // is skipped.
            if (iteration >= 0) {
                try {
                    if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && cursor.getLong(idIndex) == id) {
                        return iteration;
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e("DataUtils", "", e);
                }
            }

            // -1 is the "no hint" value; without a hint no further row is tried and the cursor is
            // not moved.
            if (idPosition == -1) {
                return -1;
            } else {
                try {
                    if (cursor.moveToPosition(idPosition) && cursor.getLong(idIndex) == id) {
                        return idPosition;
                    }

                    // Puts the cursor back at the caller's position after probing a hinted row
                    // that did not match; when the hint matched, the cursor is left on it.
                    cursor.moveToPosition(iteration);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e("DataUtils", "", e);
                }

                return -1;
            }
        }
    }

    /**
     * Parses the text after the last slash as a long, or the whole string when there is no slash.
     * It returns 0 when the string ends with a slash or the segment is not an optional minus
     * followed by digits, so "items/42" gives 42 and "items/4a" gives 0.
     */
    public static long getLastSegmentId(String url) {
        int len = url.length();
        int slashIndex = url.lastIndexOf('/');
        return slashIndex == len - 1 ? 0L : parseLongAt(url, slashIndex + 1);
    }

    /**
     * Copies the URI with its query removed; the path and fragment are kept.
     */
    public static Builder buildUponWithoutQuery(Uri uri) {
        Builder builder = uri.buildUpon();
        builder.encodedQuery((String) null);
        return builder;
    }

    /**
     * Escapes the characters that are special in SQLite GLOB patterns by wrapping each in
     * brackets. "[" is replaced first so the brackets added for "*" and "?" are not wrapped again;
     * "a*b?" becomes "a[*]b[?]".
     */
    public static String escapeGlobPattern(String pattern) {
        return pattern.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
    }

    /**
     * Returns a builder for the parent of the URI with query and fragment dropped. When the last
     * segment is numeric it is moved into the fragment instead, so "/notes/12" becomes
     * "/notes#12". Otherwise the last segment is cut, so "/a/b/" gives "/a". Returns null when no
     * parent remains, as for "/a" or "a".
     */
    public static Builder removeLastPathSegment(Uri uri) {
        String path = uri.getEncodedPath();
        Builder builder = uri.buildUpon();
        builder.clearQuery();
        builder.encodedFragment((String) null);
        if (setFragmentFromLastSegment(path, builder)) {
            return builder;
        } else {
            int lastSlash = path.lastIndexOf('/');
            // A lastSlash of 0 means the only slash leads the path, so cutting there would leave
            // nothing.
            if (lastSlash <= 0) {
                return null;
            } else {
                // A trailing slash is not a segment boundary to cut at, so the search moves on to
                // the slash before it.
                if (lastSlash == path.length() - 1) {
                    lastSlash = path.lastIndexOf(47, lastSlash - 1);
                }

                if (lastSlash <= 0) {
                    return null;
                } else {
                    String newPath = path.substring(0, lastSlash);
                    builder.encodedPath(newPath);
                    return builder;
                }
            }
        }
    }

    /**
     * Returns the text after the first dot, or the whole value when there is none; "a.b.c" gives
     * "b.c" and "a." gives "".
     */
    public static final String removePrefixThroughDot(String value) {
        int dotIndex = value.indexOf(46);
        return dotIndex < 0 ? value : (dotIndex + 1 > value.length() ? value : value.substring(dotIndex + 1));
    }

    public static final String removePrefixThroughDotWrapper(String value) {
        return removePrefixThroughDot(value);
    }

    private static final double pow10(int p) {
        return Math.pow(10.0D, (double) p);
    }

    /**
     * Parses without reporting where parsing stopped; len follows the rules of parseDoubleWithEnd.
     */
    public static double parseDouble(String str, int start, int len, double defaultValue) {
        return parseDoubleWithEnd(str, start, len, defaultValue, (int[]) null);
    }

    /**
     * Parses a decimal number from str at start without throwing, returning defaultValue for null,
     * empty or digitless input. A len of 0 or more limits the range to start+len when that fits in
     * str, and the whole range must then be consumed. A negative len reads to the end of str and
     * stops quietly at the first character that does not fit. The accepted form is an optional
     * sign, digits with an optional fraction and an optional exponent, or a case-insensitive
     * "nan", "infinity" or "inf". For numeric input, endOut[0] receives the index just after the
     * last consumed character.
     */
    public static double parseDoubleWithEnd(String str, int start, int len, double defaultValue, int[] endOut) {
        if (str == null) {
            return defaultValue;
        } else {
            int end = str.length();
            if (len >= 0 && start + len <= end) {
                end = start + len;
            }

            // length counts the characters still to read and is decremented together with start or
            // pos, so a count above zero at the end means unread text remains.
            int length = end - start;
            if (length == 0) {
                return defaultValue;
            } else {
                boolean positive;
                // A leading '+' or '-' is consumed and only remembered; the sign is applied at the
                // very end, which is how "-inf" becomes negative infinity.
                if (str.charAt(start) == 43) {
                    ++start;
                    --length;
                    positive = true;
                } else if (str.charAt(start) == 45) {
                    ++start;
                    --length;
                    positive = false;
                } else {
                    positive = true;
                }

                double result;
                // A case-insensitive "nan" at the start; any characters after it are not examined.
                if (length >= 3 && (str.charAt(start) == 110 || str.charAt(start) == 78) && (str.charAt(start + 1) == 97 || str.charAt(start + 1) == 65) && (str.charAt(start + 2) == 110 || str.charAt(start + 2) == 78)) {
                    result = Double.NaN;
                } else if (length >= 8 && (str.charAt(start) == 105 || str.charAt(start) == 73) && (str.charAt(start + 1) == 110 || str.charAt(start + 1) == 78) && (str.charAt(start + 2) == 102 || str.charAt(start + 2) == 70) && (str.charAt(start + 3) == 105 || str.charAt(start + 3) == 73) && (str.charAt(start + 4) == 110 || str.charAt(start + 4) == 78) && (str.charAt(start + 5) == 105 || str.charAt(start + 5) == 73) && (str.charAt(start + 6) == 116 || str.charAt(start + 6) == 84) && (str.charAt(start + 7) == 121 || str.charAt(start + 7) == 89)) {
                    result = Double.POSITIVE_INFINITY;
                } else if (length >= 3 && (str.charAt(start) == 105 || str.charAt(start) == 73) && (str.charAt(start + 1) == 110 || str.charAt(start + 1) == 78) && (str.charAt(start + 2) == 102 || str.charAt(start + 2) == 70)) {
                    result = Double.POSITIVE_INFINITY;
                } else {
                    // Whole digits accumulate in a double, so values beyond the long range do not
                    // overflow, though long inputs can lose precision.
                    boolean noDigits = true;
                    double whole = 0.0D;

                    int pos = start;
                    int digit;
                    for (; length > 0; --length) {
                        digit = str.charAt(pos);
                        if (digit < 48 || digit > 57) {
                            break;
                        }

                        whole = whole * 10.0D + (double) (digit - 48);
                        ++pos;
                    }

                    // Integer digits alone make the input a number, so "5." still parses as 5 even
                    // though no fraction digits follow the dot.
                    if (pos - start > 0) {
                        noDigits = false;
                    }

                    // After the dot, start is reused as the fraction cursor. Fraction digits are
                    // gathered as a whole number and scaled once: "12.25" gives 12 + 25 × 10^-2 =
                    // 12.25.
                    if (length > 0 && str.charAt(pos) == 46) {
                        ++pos;
                        --length;
                        double fraction = 0.0D;
                        start = pos;

                        for (; length > 0; --length) {
                            digit = str.charAt(start);
                            if (digit < 48 || digit > 57) {
                                break;
                            }

                            fraction = fraction * 10.0D + (double) (digit - 48);
                            ++start;
                        }

                        int fractionDigits = start - pos;
                        if (fractionDigits > 0) {
                            whole += fraction * pow10(-fractionDigits);
                            noDigits = false;
                        }
                    } else {
                        // Without a dot, start moves to pos so the exponent check and endOut both
                        // see the position after the integer digits.
                        start = pos;
                    }

                    // Input such as ".", "-" or "e5" has no digits in either part and yields
                    // defaultValue.
                    if (noDigits) {
                        return defaultValue;
                    } else {
                        // An 'e' or 'E' starts an exponent with an optional sign, so "1.5e3" gives
                        // 1500; a bare trailing 'e' leaves the value unchanged.
                        if (length > 0 && (str.charAt(start) == 101 || str.charAt(start) == 69)) {
                            ++start;
                            --length;
                            if (length > 0) {
                                boolean exponentPositive = true;
                                int exponent = 0;
                                char c = str.charAt(start);
                                if (c == 43) {
                                    ++start;
                                    --length;
                                } else if (c == 45) {
                                    exponentPositive = false;
                                    ++start;
                                    --length;
                                }

                                while (length > 0 && (c = str.charAt(start)) >= 48 && c <= 57) {
                                    exponent = exponent * 10 + (c - 48);
                                    --length;
                                    ++start;
                                }

                                if (!exponentPositive) {
                                    exponent = -exponent;
                                }

                                // Very small exponents are applied in two steps to avoid underflow of the power.
                                if (exponent > -300) {
                                    result = whole * pow10(exponent);
                                } else {
                                    // Example: an exponent of -320 becomes -20, so the value is
                                    // multiplied by 10^-20 and then by 1e-300.
                                    exponent += 300;
                                    result = whole * pow10(exponent);
                                    result *= 1.0E-300D;
                                }
                                whole = result;
                            }
                        }

                        // Only an explicit length demands that every character in the range was
                        // used; "12px" with len 4 yields defaultValue, while with len -1 it yields
                        // 12.
                        if (len >= 0 && length > 0) {
                            return defaultValue;
                        }

                        result = whole;
                    }
                }

                if (endOut != null && endOut.length > 0) {
                    endOut[0] = start;
                }

                if (!positive) {
                    result = -result;
                }

                return result;
            }
        }
    }

    /**
     * Parses with 0 as the default and narrows the double result, so a parse failure and a real
     * zero both give 0.
     */
    public static float parseFloat(String str, int start, int len) {
        return (float) parseDouble(str, start, len, 0.0D);
    }

    /**
     * Looks up id without a range pass; with these arguments findPositionWithScan falls back to
     * walking every row.
     */
    public static int findPosition(Cursor cursor, int idIndex, long id, int idPosition) {
        return findPositionWithScan(cursor, idIndex, id, idPosition, -1, -1, false);
    }

    /**
     * Finds the row whose column idIndex equals id in up to three stages. First the current row
     * and the idPosition hint are tried via findPositionOfLong. Next come rows from rangeStart
     * onward until the position passes rangeEnd. Last, only when fullScan is false, every row from
     * the first is read. A match leaves the cursor on that row and returns its position; otherwise
     * the cursor is moved back and -1 is returned.
     */
    public static int findPositionWithScan(Cursor cursor, int idIndex, long id, int idPosition, int rangeStart, int rangeEnd, boolean fullScan) {
        if (cursor.getColumnCount() <= idIndex) {
            return -1;
        } else {
            int pos = findPositionOfLong(cursor, idIndex, id, idPosition);
            if (pos != -1) {
                return pos;
            } else {
                // Saved so a failed search can put the cursor back where the caller had it.
                pos = cursor.getPosition();

                int position;
                try {
                    // The range pass runs only when rangeStart is set and rangeEnd is not below
                    // it, and it also stops at the end of the cursor.
                    if (rangeStart != -1 && rangeEnd >= rangeStart && cursor.moveToPosition(rangeStart)) {
                        do {
                            position = cursor.getPosition();
                            if (cursor.getLong(idIndex) == id) {
                                return position;
                            }

                            if (position > rangeEnd) {
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                    // An error during a pass is logged and the search goes on to the next stage.
                    Log.e("DataUtils", "", e);
                }

                if (!fullScan) {
                    try {
                        // Position -1 places the cursor before the first row, so the first
                        // moveToNext reads row 0.
                        cursor.moveToPosition(-1);

                        while (cursor.moveToNext()) {
                            if (cursor.getLong(idIndex) == id) {
                                position = cursor.getPosition();
                                return position;
                            }
                        }
                    } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                        Log.e("DataUtils", "", e);
                    }
                }

                cursor.moveToPosition(pos);
                return -1;
            }
        }
    }

    /**
     * Finds the row whose first two columns equal id1 and id2, checking the current row before
     * scanning from the start. A match leaves the cursor on it; on a miss the cursor returns to
     * its prior position and -1 is returned.
     */
    public static int findPositionOfLongPair(Cursor cursor, long id1, long id2) {
        if (cursor.getColumnCount() <= 0) {
            return -1;
        } else {
            int iteration = cursor.getPosition();
            // The bounds test keeps the read off the before-first and after-last positions, where
            // getLong would throw.
            if (iteration >= 0 && iteration < cursor.getCount() && cursor.getLong(0) == id1 && cursor.getLong(1) == id2) {
                return cursor.getPosition();
            } else {
                cursor.moveToPosition(-1);

                int index;
                do {
                    if (!cursor.moveToNext()) {
                        cursor.moveToPosition(iteration);
                        return -1;
                    }
                } while (cursor.getLong(0) != id1 || cursor.getLong(1) != id2);

                index = cursor.getPosition();
                return index;
            }
        }
    }

    /**
     * Returns the value of query parameter param parsed as an int. It gives -1 when the URI or
     * query is missing, the name is absent or has no '=', or the value is not wholly an integer.
     * Only the first pair whose name matches exactly is used, and the value is read in its encoded
     * form. Example: "?page=3&page=4" with "page" gives 3, while "?page=3x" gives -1.
     */
    public static int findQueryParamIndex(Uri uri, String param) {
        if (uri == null) {
            return -1;
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return -1;
            } else {
                int length = query.length();
                if (length == 0) {
                    return -1;
                } else {
                    int start = 0;

                    while (true) {
                        // Each pass covers one name=value pair, ending at the next '&' or at the
                        // end of the query.
                        int ampIndex = query.indexOf(38, start);
                        int endIndex = ampIndex != -1 ? ampIndex : length;

                        int eqIndex = query.indexOf(61, start);
                        // An '=' beyond endIndex belongs to a later pair, so a pair without '=' is
                        // treated as a bare name ending at endIndex.
                        if (eqIndex > endIndex || eqIndex == -1) {
                            eqIndex = endIndex;
                        }

                        // Both the length and the characters must match, so "page" does not match
                        // "pages" or "pag".
                        if (eqIndex - start == param.length() && query.regionMatches(start, param, 0, param.length())) {
                            // The name is present with no value, as in "?page&x=1".
                            if (eqIndex == endIndex) {
                                return -1;
                            }

                            int valueStart = eqIndex + 1;
                            return parseIntAt(query, valueStart, endIndex - valueStart, -1);
                        }

                        if (ampIndex == -1) {
                            return -1;
                        }

                        start = ampIndex + 1;
                    }
                }
            }
        }
    }

    /**
     * Parses a base-10 int and returns 0 for null, empty or malformed text. Malformed text,
     * including values out of int range, is logged as a warning.
     */
    public static int parseIntSafe(String str) {
        try {
            return str != null && str.length() != 0 ? Integer.parseInt(str, 10) : 0;
        } catch (NumberFormatException e) {
            Log.w("DataUtils", "value=" + str, e);
            return 0;
        }
    }

    /**
     * Returns the index of the first non-whitespace character at or after start, or str.length()
     * when only whitespace remains; a negative start is treated as 0.
     */
    public static int skipWhitespace(String str, int start) {
        if (start < 0) {
            start = 0;
        }

        int end = str.length();

        while (start < end && Character.isWhitespace(str.charAt(start))) {
            ++start;
        }

        return start;
    }

    /**
     * Same parse as parseIntAtWithEnd without reporting where parsing stopped.
     */
    public static int parseIntAt(String str, int start, int len, int defaultValue) {
        return parseIntAtWithEnd(str, start, len, defaultValue, (int[]) null);
    }

    /**
     * Parses a base-10 int from str at start without throwing. It returns defaultValue for null
     * input, a start outside the string, a sign with no digits, a misplaced non-digit, or
     * overflow. A len of 0 or more limits the range to start+len when that fits, and every
     * character in it must then be a digit. A negative len reads to the end of str and stops at
     * the first non-digit after at least one digit. endOut[0], when supplied, receives the index
     * after the last digit.
     */
    public static int parseIntAtWithEnd(String str, int start, int len, int defaultValue, int[] endOut) {
        if (str == null) {
            return defaultValue;
        } else {
            int end = str.length();
            if (start >= 0 && start < end) {
                if (len >= 0 && start + len <= end) {
                    end = start + len;
                }

                boolean negative = false;
                // limit is the most negative accumulated value allowed: -2147483647 for a positive
                // result, widened to Integer.MIN_VALUE when the input starts with '-'.
                int limit = -2147483647;
                if (start < end) {
                    char firstChar = str.charAt(start);
                    if (firstChar < 48) {
                        if (firstChar == 45) {
                            limit = -2147483647 - 1;
                            negative = true;
                        } else {
                            if (firstChar != 43) {
                                return defaultValue;
                            }

                            negative = false;
                        }

                        if (end == start + 1) {
                            return defaultValue;
                        }

                        ++start;
                    }

                    // multmin is the smallest accumulated value that can still be multiplied by 10
                    // without passing limit.
                    int multmin = limit / 10;

                    // Digits are accumulated as a negative value so that the minimum value fits.
                    int result;
                    int digit;
                    int pos = start;
                    for (result = 0; pos < end; result -= digit) {
                        digit = Character.digit(str.charAt(pos), 10);
                        if (digit < 0) {
                            if (len < 0 && pos > start) {
                                break;
                            }

                            return defaultValue;
                        }

                        // Rejects a step whose result*10 - digit would pass limit. For
                        // "2147483648" the last step needs -2147483648, which is below the
                        // positive limit, so defaultValue is returned; "-2147483648" fits.
                        if (result < multmin || result * 10 < limit + digit) {
                            return defaultValue;
                        }

                        result *= 10;
                        ++pos;
                    }

                    if (endOut != null && endOut.length > 0) {
                        endOut[0] = pos;
                    }

                    // The value was built as a negative number, so it is negated for positive
                    // input.
                    return negative ? result : -result;
                } else {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Parses path segment number index (0 is the first segment after any leading slash) as a long.
     * It returns 0 for an empty path, a missing segment or a non-numeric one; "/notes/12/items"
     * with index 1 gives 12.
     */
    public static long getPathSegmentLong(int index, Uri uri) {
        String path = uri.getEncodedPath();
        if (path != null && path.length() != 0) {
            int pos = 0;
            if (path.charAt(0) == '/') {
                pos = pos + 1;
            }

            for (int i = 0; i < index; ++i) {
                pos = path.indexOf(47, pos + 1);
                if (pos == -1) {
                    return 0L;
                }

                ++pos;
            }

            return parseLongAt(path, pos);
        } else {
            return 0L;
        }
    }

    /**
     * Runs a query that yields a single number and returns the first column of its first row, or 0
     * when no row comes back. Other failures reach the caller. The statement is closed on every
     * path, and an error while closing after an earlier failure is attached to that failure as
     * suppressed.
     */
    private static long queryForLong(SQLiteDatabase db, String query) {
        long result;
        try {
            SQLiteStatement statement = db.compileStatement(query);
            Throwable error = null;

            try {
                result = statement.simpleQueryForLong();
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (statement != null) {
                    if (error != null) {
                        try {
                            statement.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLiteDoneException e) {
            // The query returned no rows.
            result = 0L;
        }

        return result;
    }

    /**
     * Parses the last path segment as a long while ignoring one trailing slash, so "/notes/12" and
     * "/notes/12/" both give 12. It returns 0 when the path is empty, has no slash, or the segment
     * is not an optional minus followed by digits.
     */
    public static final long getLastPathSegmentLong(Uri uri) {
        String path = uri.getEncodedPath();
        if (path != null && path.length() != 0) {
            int lastSlash = path.lastIndexOf(47);
            if (lastSlash == path.length() - 1) {
                lastSlash = path.lastIndexOf(47, lastSlash - 1);
            }

            return lastSlash == -1 ? 0L : parseLongAt(path, lastSlash + 1);
        } else {
            return 0L;
        }
    }

    /**
     * Reads query parameter param as a long using the same pair scan as findQueryParamIndex. It
     * returns 0 when the URI, query, name or value is missing, or when the value is not wholly an
     * integer or overflows.
     */
    public static long getQueryParamLong(Uri uri, String param) {
        if (uri == null) {
            return 0L;
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return 0L;
            } else {
                int length = query.length();
                if (length == 0) {
                    return 0L;
                } else {
                    int start = 0;

                    while (true) {
                        int ampIndex = query.indexOf(38, start);
                        int endIndex = ampIndex != -1 ? ampIndex : length;

                        int eqIndex = query.indexOf(61, start);
                        if (eqIndex > endIndex || eqIndex == -1) {
                            eqIndex = endIndex;
                        }

                        if (eqIndex - start == param.length() && query.regionMatches(start, param, 0, param.length())) {
                            if (eqIndex == endIndex) {
                                return 0L;
                            }

                            int valueIndex = eqIndex + 1;
                            return parseLongRange(query, valueIndex, endIndex - valueIndex);
                        }

                        if (ampIndex == -1) {
                            return 0L;
                        }

                        start = ampIndex + 1;
                    }
                }
            }
        }
    }

    /**
     * Long counterpart of parseIntSafe: 0 for null, empty or malformed text, with malformed text
     * logged.
     */
    public static long parseLongSafe(String str) {
        try {
            return str != null && str.length() != 0 ? Long.parseLong(str, 10) : 0L;
        } catch (NumberFormatException e) {
            Log.w("DataUtils", "value=" + str, e);
            return 0L;
        }
    }

    /**
     * Parses a long from startIndex up to the next slash or the end of str. It returns 0 unless
     * that span is an optional leading minus followed only by digits, so "12/x" gives 12 and
     * "1a/2" gives 0.
     */
    private static long parseLongAt(String str, int startIndex) {
        int length = str.length();
        if (startIndex >= length) {
            return 0L;
        } else {
            int pos = startIndex;
            if (str.charAt(startIndex) == '-') {
                pos = startIndex + 1;
                if (pos >= length) {
                    return 0L;
                }
            }

            while (pos < length) {
                char c = str.charAt(pos);
                if (c == '/') {
                    break;
                }

                if (c < '0' || c > '9') {
                    return 0L;
                }

                ++pos;
            }

            // The digit check above means parseLongRange sees only a minus and digits here, so
            // overflow is its only remaining way to return 0.
            return startIndex == pos ? 0L : parseLongRange(str, startIndex, pos - startIndex);
        }
    }

    /**
     * Parses a base-10 long with the same negative-accumulation scheme and len rules as
     * parseIntAtWithEnd, but returns 0 where that method returns the caller's default.
     */
    private static long parseLongRange(String str, int start, int len) {
        if (str == null) {
            return 0L;
        } else {
            int end = str.length();
            if (start >= 0 && start < end) {
                if (len >= 0 && start + len <= end) {
                    end = start + len;
                }

                boolean negative = false;
                long limit = -9223372036854775807L;
                if (start < end) {
                    char firstChar = str.charAt(start);
                    if (firstChar < '0') {
                        if (firstChar == '-') {
                            limit = Long.MIN_VALUE;
                            negative = true;
                        } else if (firstChar != '+') {
                            return 0L;
                        }

                        if (end == start + 1) {
                            return 0L;
                        }

                        ++start;
                    }

                    long multmin = limit / 10L;

                    // Digits are accumulated as a negative value so that the minimum value fits.
                    long result;
                    int digit;
                    int pos = start;
                    for (result = 0L; pos < end; result -= (long) digit) {
                        digit = Character.digit(str.charAt(pos), 10);
                        if (digit < 0) {
                            if (len < 0 && pos > start) {
                                break;
                            }

                            return 0L;
                        }

                        if (result < multmin) {
                            return 0L;
                        }

                        result *= 10L;
                        // Checked after multiplying so that result*10 - digit stays at or above
                        // limit; "9223372036854775808" therefore gives 0, while
                        // "-9223372036854775808" fits.
                        if (result < limit + (long) digit) {
                            return 0L;
                        }

                        ++pos;
                    }

                    return negative ? result : -result;
                } else {
                    return 0L;
                }
            } else {
                return 0L;
            }
        }
    }

    /**
     * Runs queryForLong and turns any throwable, errors included, into a log entry under tag and a
     * result of 0.
     */
    public static long queryLongSafely(String tag, SQLiteDatabase db, String query) {
        try {
            return queryForLong(db, query);
        } catch (Throwable e) {
            Log.e(tag, "", e);
            return 0L;
        }
    }

    /**
     * Copies the URI without its fragment, then moves the last path segment into the fragment when
     * it is numeric, keeping the query; "/notes/12?x=1" becomes "/notes?x=1#12".
     */
    public static Builder buildUponWithoutFragment(Uri uri) {
        Builder builder = uri.buildUpon().encodedFragment((String) null);
        String path = uri.getEncodedPath();
        if (path != null) {
            setFragmentFromLastSegment(path, builder);
        }

        return builder;
    }

    /**
     * Cuts the path just before the last occurrence of pathSegment and also drops the one
     * character before it, so "/a/b/c" with "c" gives "/a/b". pathSegment is matched as plain
     * text, not as a whole segment. Query and fragment are dropped. With fragmentOnly, a numeric
     * final segment of the shortened path moves to the fragment. Returns null when pathSegment is
     * absent or starts the path.
     */
    public static Builder trimPathAfter(Uri uri, String pathSegment, boolean fragmentOnly) {
        String path = uri.getEncodedPath();
        int endIndex = path.lastIndexOf(pathSegment);
        if (endIndex != -1 && endIndex != 0) {
            String newPath = path.substring(0, endIndex - 1);
            Builder builder = uri.buildUpon();
            builder.encodedFragment((String) null);
            builder.encodedQuery((String) null);
            if (fragmentOnly && setFragmentFromLastSegment(newPath, builder)) {
                return builder;
            } else {
                builder.encodedPath(newPath);
                return builder;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a new Uri whose numeric last segment is moved into the fragment, replacing any
     * fragment, so "/notes/12/" gives "/notes#12". The URI is returned unchanged when it has no
     * path or the last segment is not numeric.
     */
    public static Uri moveLastSegmentToFragment(Uri uri) {
        String path = uri.getEncodedPath();
        if (path == null) {
            return uri;
        } else {
            int pathLength = path.length();
            int lastSlash = path.lastIndexOf(47);
            if (lastSlash == pathLength - 1 && lastSlash > 0) {
                lastSlash = path.lastIndexOf(47, lastSlash - 1);
            }

            String fragment = getNumericSegment(path, lastSlash + 1);
            if (fragment == null) {
                return uri;
            } else {
                Builder builder = uri.buildUpon().encodedFragment((String) null);
                if (lastSlash >= 0) {
                    String newPath = path.substring(0, lastSlash);
                    builder.encodedPath(newPath);
                } else {
                    // With no slash, the whole path was the number, so the path is cleared
                    // entirely.
                    builder.encodedPath((String) null);
                }

                builder.encodedFragment(fragment);
                uri = builder.build();
                return uri;
            }
        }
    }

    /**
     * Passes the encoded path, so the returned segment is not decoded.
     */
    public static String getPathSegment(int index, Uri uri) {
        return getPathSegment(index, uri.getEncodedPath());
    }

    /**
     * Returns segment number index of path (0 is the first after any leading slash), so "/a/bc/d"
     * with index 1 gives "bc". It returns null for a null path, a negative index or too few
     * segments. An empty path has only segment 0, which is the empty string.
     */
    public static String getPathSegment(int index, String path) {
        if (path != null && index >= 0) {
            if (path.length() == 0) {
                return index == 0 ? "" : null;
            } else {
                int pos = 0;
                if (path.charAt(0) == '/') {
                    ++pos;
                }

                for (int i = 0; i < index; ++i) {
                    pos = path.indexOf('/', pos + 1);
                    if (pos == -1) {
                        return null;
                    }

                    ++pos;
                }

                int endIndex = path.indexOf('/', pos + 1);
                return path.substring(pos, endIndex == -1 ? path.length() : endIndex);
            }
        } else {
            return null;
        }
    }

    /**
     * String counterpart of queryForLong: returns the single value, or null when no row comes
     * back, and closes the statement on every path.
     */
    private static String queryForString(SQLiteDatabase db, String query) {
        String result;
        try {
            SQLiteStatement statement = db.compileStatement(query);
            Throwable error = null;

            try {
                result = statement.simpleQueryForString();
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (statement != null) {
                    if (error != null) {
                        try {
                            statement.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLiteDoneException e) {
            // The query returned no rows.
            result = null;
        }

        return result;
    }

    /**
     * Same as queryForString, but first binds args, all as strings, to the statement's
     * placeholders.
     */
    public static String queryForStringWithArgs(SQLiteDatabase db, String query, String[] args) {
        String result;
        try {
            SQLiteStatement statement = db.compileStatement(query);
            Throwable error = null;

            try {
                statement.bindAllArgsAsStrings(args);
                result = statement.simpleQueryForString();
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (statement != null) {
                    if (error != null) {
                        try {
                            statement.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        } catch (SQLiteDoneException e) {
            // The query returned no rows.
            result = null;
        }

        return result;
    }

    /**
     * Returns the text after the last slash of the encoded path, or null when there is no slash or
     * the path ends with one; unlike getLastPathSegmentLong, a trailing slash is not skipped.
     */
    public static String getLastPathSegment(Uri uri) {
        String path = uri.getEncodedPath();
        int len = path.length();
        int lastSlash = path.lastIndexOf('/');
        return lastSlash == -1 ? null : (lastSlash == len - 1 ? null : path.substring(lastSlash + 1));
    }

    /**
     * Returns the raw, still-encoded value of the first query pair named param, so "?q=a%20b"
     * gives "a%20b". It returns "" when the name appears without '=', and null when the URI, query
     * or name is missing.
     */
    public static String getQueryParameter(Uri uri, String param) {
        if (uri == null) {
            return null;
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return null;
            } else {
                int length = query.length();
                if (length == 0) {
                    return null;
                } else {
                    int start = 0;

                    while (true) {
                        int ampIndex = query.indexOf(38, start);
                        int endIndex = ampIndex != -1 ? ampIndex : length;

                        int eqIndex = query.indexOf(61, start);
                        if (eqIndex > endIndex || eqIndex == -1) {
                            eqIndex = endIndex;
                        }

                        if (eqIndex - start == param.length() && query.regionMatches(start, param, 0, param.length())) {
                            return eqIndex == endIndex ? "" : query.substring(eqIndex + 1, endIndex);
                        }

                        if (ampIndex == -1) {
                            return null;
                        }

                        start = ampIndex + 1;
                    }
                }
            }
        }
    }

    /**
     * Escapes backslash, '%' and '_' for a LIKE pattern used with ESCAPE '\'. The backslash is
     * replaced first so the backslashes added for the other two are not doubled; "50%_off" becomes
     * "50\%\_off".
     */
    public static String escapeLikePattern(String pattern) {
        return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Returns the substring from startIndex to the next slash or the end when it is an optional
     * minus followed by digits, and null otherwise. The fragment-moving methods use it to decide
     * whether a last segment counts as an id.
     */
    private static String getNumericSegment(String path, int startIndex) {
        int length = path.length();
        if (startIndex >= length) {
            return null;
        } else {
            int pos = startIndex;
            if (path.charAt(startIndex) == '-') {
                pos = startIndex + 1;
                if (pos >= length) {
                    return null;
                }
            }

            while (pos < length) {
                char c = path.charAt(pos);
                if (c == '/') {
                    break;
                }

                if (c < '0' || c > '9') {
                    return null;
                }

                ++pos;
            }

            return startIndex == pos ? null : path.substring(startIndex, pos);
        }
    }

    /**
     * Wraps queryForString, logging any throwable under tag and returning null, so a failure and a
     * missing row look the same.
     */
    public static String queryForStringSafely(String tag, SQLiteDatabase db, String sql) {
        try {
            return queryForString(db, sql);
        } catch (Throwable e) {
            Log.e(tag, "", e);
            return null;
        }
    }

    /**
     * Same wrapping as queryForStringSafely, for the version with bound arguments.
     */
    public static String queryForStringSafelyWithArgs(String tag, SQLiteDatabase db, String query, String[] args) {
        try {
            return queryForStringWithArgs(db, query, args);
        } catch (Throwable e) {
            Log.e(tag, "", e);
            return null;
        }
    }

    /**
     * Builds "key='value'" with the value quoted and escaped as an SQL string literal, then ANDs
     * on a non-empty where in parentheses. The parentheses keep an OR inside where from applying
     * to the whole condition. key is inserted as given. Example: key "name", value "O'Hara" and
     * where "age>3" give name='O''Hara' AND (age>3).
     */
    public static String buildWhereEquals(String where, String key, String value) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(key);
        buffer.append('=');
        DatabaseUtils.appendEscapedSQLString(buffer, value);
        if (where != null && where.length() > 0) {
            buffer.append(" AND (");
            buffer.append(where);
            buffer.append(')');
        }

        return buffer.toString();
    }

    /**
     * Joins the strings in order; a null element appears as the text "null", as
     * StringBuilder.append does.
     */
    public static final String concatStrings(String... strings) {
        StringBuilder ab = new StringBuilder(256);

        for (String string : strings) {
            ab.append(string);
        }

        return ab.toString();
    }

    public static void execSql(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    /**
     * Runs sql and, instead of throwing, logs any throwable under tag with the statement text as
     * the message.
     */
    public static void execSqlSafely(String tag, SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Throwable e) {
            Log.e(tag, sql, e);
        }

    }

    /**
     * Reads param as a flag. It is false when absent, without '=' or empty, and false when the
     * value starts with '0' or with lowercase "false". Any other value is true, so "?sync=1" and
     * "?sync=no" are true and "?sync=0" is false.
     */
    public static boolean getQueryParameterBoolean(Uri uri, String param) {
        if (uri == null) {
            return false;
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return false;
            } else {
                int length = query.length();
                if (length == 0) {
                    return false;
                } else {
                    int start = 0;

                    while (true) {
                        int ampIndex = query.indexOf(38, start);
                        int endIndex = ampIndex != -1 ? ampIndex : length;

                        int eqIndex = query.indexOf(61, start);
                        if (eqIndex > endIndex || eqIndex == -1) {
                            eqIndex = endIndex;
                        }

                        if (eqIndex - start == param.length() && query.regionMatches(start, param, 0, param.length())) {
                            if (eqIndex == endIndex) {
                                return false;
                            }

                            int valueIndex;
                            if ((valueIndex = eqIndex + 1) < endIndex && query.charAt(valueIndex) != '0' && !query.regionMatches(valueIndex, "false", 0, 5)) {
                                return true;
                            }

                            return false;
                        }

                        if (ampIndex == -1) {
                            return false;
                        }

                        start = ampIndex + 1;
                    }
                }
            }
        }
    }

    /**
     * Uses the word-splitting, match-anywhere form.
     */
    public static boolean appendLikeClauses(CharSequence matchText, String[] columns, StringBuilder where, ArrayList<String> selectionArgs) {
        return appendLikeClausesFull(matchText, columns, where, selectionArgs, true, true);
    }

    /**
     * For each search word, appends a condition on the concatenated columns to where and adds one
     * argument to selectionArgs; the conditions are joined by AND, so every word must appear.
     * Words come from SEPARATOR_PATTERN, or the whole text when splitByNonWordChars is false.
     * includeAll gives %word%; otherwise word% matches a prefix. No joiner goes before the first
     * condition, so the caller adds its own " AND " when where already holds text. Example:
     * columns {"title","body"} and "red car" give two "title||body LIKE ? ESCAPE '\'" conditions
     * with "%red%" and "%car%".
     */
    public static boolean appendLikeClausesFull(CharSequence matchText, String[] columns, StringBuilder where, ArrayList<String> selectionArgs, boolean splitByNonWordChars, boolean includeAll) {
        if (columns != null && matchText != null && matchText.length() != 0 && where != null && selectionArgs != null) {
            int oldSize = where.length();
            String match = matchText.toString();
            String[] matchWords = splitByNonWordChars ? SEPARATOR_PATTERN.split(match) : new String[]{match};
            int howManyClauses = 0;

            int i;
            String clause;
            for (String word : matchWords) {
                // Splitting can yield an empty first word for text that starts with a separator,
                // such as " red"; empty words add neither an argument nor a condition.
                if (word != null && word.length() != 0) {
                    // Same escaping as escapeLikePattern, which matches the ESCAPE '\' clause
                    // built below.
                    clause = word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    if (includeAll) {
                        selectionArgs.add("%" + clause + "%");
                    } else {
                        selectionArgs.add(clause + "%");
                    }

                    ++howManyClauses;
                }
            }

            StringBuilder oneClause = new StringBuilder();

            // Columns are joined with SQL concatenation, so one pattern searches them all at once
            // and a match may also span the join between two adjacent columns.
            for (i = 0; i < columns.length; ++i) {
                oneClause.append(columns[i]);
                if (i < columns.length - 1) {
                    oneClause.append("||");
                } else {
                    oneClause.append(" LIKE ? ESCAPE '\\'");
                }
            }

            for (i = 0; i < howManyClauses; ++i) {
                if (i != 0) {
                    where.append(" AND ");
                }

                where.append(oneClause);
            }

            // Compares lengths because nothing is appended when every word was empty, as for the
            // text "--".
            return where.length() > oldSize;
        } else {
            return false;
        }
    }

    /**
     * Handles a last segment, ignoring one trailing slash, that is an optional minus plus digits.
     * The builder's path becomes everything before that segment's slash, its fragment becomes the
     * number, and true is returned. Otherwise the builder is left untouched and false is returned.
     * Example: "/notes/12" sets the path "/notes" and the fragment "12".
     */
    private static boolean setFragmentFromLastSegment(String path, Builder builder) {
        if (path == null) {
            return false;
        } else {
            int pathLength = path.length();
            int lastSlash = path.lastIndexOf(47);
            if (lastSlash == pathLength - 1 && lastSlash > 0) {
                lastSlash = path.lastIndexOf(47, lastSlash - 1);
            }

            String lastPart = getNumericSegment(path, lastSlash + 1);
            if (lastPart == null) {
                return false;
            } else {
                if (lastSlash >= 0) {
                    String newPath = path.substring(0, lastSlash);
                    builder.encodedPath(newPath);
                } else {
                    builder.encodedPath((String) null);
                }

                builder.encodedFragment(lastPart);
                return true;
            }
        }
    }

    /**
     * Covers the whole array.
     */
    public static boolean appendInClause(StringBuilder where, String column, long[] values) {
        return appendInClauseRange(where, column, values, 0, values.length);
    }

    /**
     * Appends "column IN(v1,v2,...)" for values[offset] through values[offset+count-1], clipped to
     * the array end, skipping zero values after the first. Nothing is appended and false is
     * returned when the range is empty or its first value is 0. Example: {5,0,7} with offset 0 and
     * count 3 gives "col IN(5,7)".
     */
    public static boolean appendInClauseRange(StringBuilder where, String column, long[] values, int offset, int count) {
        int max = offset + count - 1;
        if (max > values.length - 1) {
            max = values.length - 1;
        }

        if (max >= offset && offset < values.length && values[offset] != 0L) {
            where.append(column);
            where.append(" IN(");
            where.append(values[offset]);

            for (int i = offset + 1; i <= max; ++i) {
                if (values[i] != 0L) {
                    where.append(',').append(values[i]);
                }
            }

            where.append(')');
            return true;
        } else {
            return false;
        }
    }
}
