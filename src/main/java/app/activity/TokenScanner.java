/*
 * Splits text from a Reader into integer token codes, one per nextToken call, using fixed
 * state-machine tables that the static initializer builds once for every instance. Each call
 * starts from the current mode's start state and follows transitions char by char, keeping the end
 * of the last accepting state it reached. Input is held in a buffer that is compacted and grown on
 * demand. Some token types are skipped, some carry a value in intValue or numberValue, and a
 * second mode collects text into text until a closing token returns to mode 0. Callers loop until
 * -1.
 */
package app.activity;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;

public final class TokenScanner
{
    /**
     * Indexed by mode; the code only sets mode to 0 or 2, which select start states 0 and 1.
     */
    private static final int[] modeStates = {0, 0, 1, 1};
    private static final char[] charClasses;
    private static final int[] tokenTypes;
    private static final int[] stateOffsets;
    private static final int[] transitions;
    private static final String[] errorMessages;
    private static final int[] acceptFlags;

    private char[] buffer;
    /**
     * Number of valid chars in buffer; tokenStart to position bounds the last match, and scanEnd
     * marks how far the scan had read when input ran out.
     */
    private int bufferLimit;
    private int currentState;
    private boolean endOfInput;
    private Reader reader;
    private boolean readerClosed;
    private int scanEnd;
    /**
     * Set only when nextToken returns 9 (intValue) or 18 (numberValue); the value stays until the
     * next such token.
     */
    public int intValue;
    public float numberValue;
    private int position;
    private int tokenStart;
    private int mode = 0;
    private boolean started;
    
    /**
     * Cleared when mode 2 is entered and appended to by each text token in that mode, so it holds
     * the collected text once code 8 is returned.
     */
    public StringBuilder text;
    
    public TokenScanner(final Reader reader) {
        // Starts at 16384 chars and is doubled only when one token plus its lookahead fills it.
        this.buffer = new char[16384];
        this.started = true;
        this.text = new StringBuilder();
        this.reader = reader;
    }
    
    public final int nextToken() throws IOException {
        int limit = this.bufferLimit;
        char[] buffer = this.buffer;
        final char[] classes = TokenScanner.charClasses;
        final int[] transitions = TokenScanner.transitions;
        final int[] stateOffsets = TokenScanner.stateOffsets;
        final int[] acceptFlags = TokenScanner.acceptFlags;
        while (true) {
            int marked = this.position;
            int lastAccept = -1;
            this.tokenStart = marked;
            this.scanEnd = marked;
            // Every token scan starts from the start state of the current mode, so a mode change
            // affects the next token, not the current one.
            this.currentState = TokenScanner.modeStates[this.mode];
            int n = marked;
            int currentChar;
            while (true) {
                if (n >= limit) {
                    if (this.endOfInput) {
                        currentChar = -1;
                        break;
                    }
                    // Buffer exhausted: compact, grow if needed and read more input
                    this.scanEnd = n;
                    this.position = marked;
                    // Drops the chars before the token, e.g. tokenStart 10000 with bufferLimit
                    // 16384 moves 6384 chars to index 0 and shifts every index down by 10000.
                    if (this.tokenStart > 0) {
                        System.arraycopy(this.buffer, this.tokenStart, this.buffer, 0, this.bufferLimit - this.tokenStart);
                        this.bufferLimit -= this.tokenStart;
                        this.scanEnd -= this.tokenStart;
                        this.position -= this.tokenStart;
                        this.tokenStart = 0;
                    }
                    // Growth is needed only when the token itself fills the buffer, e.g. scanEnd
                    // 16384 gives a new array of 32768.
                    if (this.scanEnd >= this.buffer.length) {
                        final char[] grown = new char[this.scanEnd << 1];
                        System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
                        this.buffer = grown;
                    }
                    final int read = this.reader.read(this.buffer, this.bufferLimit, this.buffer.length - this.bufferLimit);
                    boolean exhausted;
                    if (read > 0) {
                        this.bufferLimit = read + this.bufferLimit;
                        exhausted = false;
                    } else if (read == 0) {
                        // A zero-length read is retried as a single-char read so a zero result is
                        // not taken as end of input.
                        final int single = this.reader.read();
                        if (single != -1) {
                            this.buffer[this.bufferLimit++] = (char) single;
                            exhausted = false;
                        } else {
                            exhausted = true;
                        }
                    } else {
                        exhausted = true;
                    }
                    // Locals are reloaded because compaction shifted indices and growth may have
                    // replaced the array.
                    n = this.scanEnd;
                    marked = this.position;
                    buffer = this.buffer;
                    limit = this.bufferLimit;
                    if (exhausted) {
                        currentChar = -1;
                        break;
                    }
                }
                final int next = n + 1;
                currentChar = buffer[n];
                // The row for a state starts at stateOffsets[state] and the column is the char's
                // class; -1 means no transition, which ends the scan.
                final int state = transitions[stateOffsets[this.currentState] + classes[currentChar]];
                if (state == -1) {
                    break;
                }
                this.currentState = state;
                final int flags = acceptFlags[this.currentState];
                // Bit 0x1 marks an accepting state, so position moves past this char; bit 0x8 also
                // stops scanning, so no longer match is tried.
                if ((flags & 0x1) == 0x1) {
                    lastAccept = this.currentState;
                    if ((flags & 0x8) == 0x8) {
                        marked = next;
                        break;
                    }
                    marked = next;
                }
                n = next;
            }
            // Chars read after the last accepted state are not consumed and are scanned again by
            // the next call.
            this.position = marked;
            if (lastAccept >= 0) {
                lastAccept = TokenScanner.tokenTypes[lastAccept];
            }
            switch (lastAccept) {
                case 1: {
                    // The matched text is parsed by ColumnNames.parseIntAt and stored before code
                    // 9 is returned.
                    this.intValue = ColumnNames.parseIntAt(this.currentText(), 0, -1, 0);
                    return 9;
                }
                case 2: {
                    return 7;
                }
                case 3: {
                    return 11;
                }
                case 4:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44: {
                    // Ignored input
                    continue;
                }
                case 5: {
                    return 10;
                }
                case 6: {
                    // Enters mode 2 and empties text; nothing is returned for the opening token
                    // itself.
                    this.mode = 2;
                    this.text.setLength(0);
                    continue;
                }
                case 7: {
                    this.text.append(this.currentText());
                    continue;
                }
                case 8: {
                    Log.e("", "");
                    this.mode = 0;
                    return 11;
                }
                case 9: {
                    this.mode = 0;
                    // Leaves mode 2 and returns 8, leaving the collected string in text for the
                    // caller.
                    return 8;
                }
                case 10: {
                    try {
                        this.numberValue = Float.parseFloat(this.currentText());
                    }
                    catch (NumberFormatException e) {
                        // Text that Float.parseFloat rejects still yields code 18, with
                        // numberValue 0.
                        this.numberValue = 0.0f;
                    }
                    return 18;
                }
                case 11: {
                    return 1;
                }
                case 12: {
                    return 13;
                }
                case 13: {
                    return 4;
                }
                case 14: {
                    return 5;
                }
                case 15: {
                    return 3;
                }
                case 16: {
                    return 12;
                }
                case 17: {
                    return 6;
                }
                case 18: {
                    return 2;
                }
                case 19: {
                    return 14;
                }
                case 20: {
                    return 15;
                }
                case 21: {
                    return 16;
                }
                case 22: {
                    return 17;
                }
                default: {
                    // End of input with no chars scanned is normal termination; any unmatched
                    // chars, including a partial token at the end, fall through to the Error
                    // below.
                    if (currentChar == -1 && this.tokenStart == this.scanEnd) {
                        this.endOfInput = true;
                        // The reader is closed only once; later calls still return -1 because
                        // endOfInput stays true.
                        if (!this.readerClosed) {
                            this.readerClosed = true;
                            this.endOfInput = true;
                            this.bufferLimit = this.tokenStart;
                            if (this.reader != null) {
                                this.reader.close();
                            }
                        }
                        return -1;
                    }
                    String message;
                    try {
                        message = TokenScanner.errorMessages[1];
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        message = TokenScanner.errorMessages[0];
                    }
                    throw new Error(message);
                }
            }
        }
    }
    
    public final String currentText() {
        // Copies the chars of the last match, so the returned String is unaffected by later
        // compaction.
        return new String(this.buffer, this.tokenStart, this.position - this.tokenStart);
    }
    
    static {
        // Tables are run-length encoded as (count, value) pairs
        final char[] charClasses2 = new char[65536];
        final String s = "";
        int i = 0;
        int length = 0;
        // The class table decodes a fixed 142 chars, that is 71 (count, value) pairs.
        while (length < 142) {
            int count = s.charAt(length++);
            final char c = s.charAt(length++);
            // Writes count copies of the value, and at least one when count is 0, e.g. the pair
            // (3, 5) fills three slots with 5.
            do {
                charClasses2[i++] = c;
            } while (--count > 0);
        }
        charClasses = charClasses2;

        final int[] tokenTypes2 = new int[94];
        final String s2 = "";
        int j = 0;
        int length2 = 0;
        while (length2 < s2.length()) {
            int count = s2.charAt(length2++);
            final char c2 = s2.charAt(length2++);
            do {
                tokenTypes2[j++] = c2;
            } while (--count > 0);
        }
        tokenTypes = tokenTypes2;

        // Each entry is packed from two chars (high and low 16 bits)
        final int[] stateOffsets2 = new int[94];
        final String s3 = "";
        int k = 0;
        int length3 = 0;
        while (length3 < s3.length()) {
            // For example high char 1 and low char 2 give 65538.
            final int high = s3.charAt(length3++) << 16;
            stateOffsets2[k] = s3.charAt(length3++) | high;
            k++;
        }
        stateOffsets = stateOffsets2;

        final int[] transitions2 = new int[2250];
        final String s4 = "";
        int l = 0;
        int length4 = 0;
        while (length4 < s4.length()) {
            int count = s4.charAt(length4++);
            // Stored values are one above the real target, so a stored 0 becomes -1, the
            // no-transition marker tested in nextToken.
            final int value = s4.charAt(length4++) - 1;
            do {
                transitions2[l++] = value;
            } while (--count > 0);
        }
        transitions = transitions2;

        // Index 1 is the message thrown in nextToken for unmatched input.
        errorMessages = new String[]{"", "", ""};

        final int[] acceptFlags2 = new int[94];
        final String s5 = "";
        int n = 0;
        int length5 = 0;
        while (length5 < s5.length()) {
            int count = s5.charAt(length5++);
            final char c5 = s5.charAt(length5++);
            do {
                acceptFlags2[n++] = c5;
            } while (--count > 0);
        }
        acceptFlags = acceptFlags2;
    }
}
