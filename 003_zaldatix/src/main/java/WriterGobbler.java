/*
 * A Writer that builds a string only from its String-based write methods. Int and char-array
 * writes are dropped, and GetString returns the initial text followed by all appended text.
 */
import java.io.Writer;

class WriterGobbler extends Writer {
        private String mBuffer;
        private final SecureLauncherApplet applet;

	public WriterGobbler (final SecureLauncherApplet applet, String initialText) {
                this.applet = applet;
		mBuffer = initialText;
	}

	public void write (int c) {
	}

	public void write (String str, int offset, int length) {
		// An offset or length out of range throws StringIndexOutOfBoundsException.
		mBuffer = mBuffer + str.substring(offset, offset+length);
	}

	public void write (String str) {
		mBuffer = mBuffer + str;
	}

	public void write (char[] cbuf, int off, int len) {
	}

	public void write (char[] cbuf) {
	}

	// No-op
	public void close () {
	}

	// No-op
	public void flush () {
	}

	public String GetString () {
		return mBuffer;
	}
}
