/*
 * Writes log output with a size limit and one backup file. SimpleLoggerOut counts the bytes it
 * writes; when the count reaches maxBytes it closes its stream and takes a new one from rotate.
 * rotate deletes the previous file, renames the current file to it and opens a new current file.
 * The constructor either appends to the existing current file or rotates first.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class SMLogger {
  private File currentFile;
  private File previousFile;
  private SimpleLoggerOut currentOut;
  /**
   * Compared with ==, so a value of zero or less never triggers rotation.
   */
  private long maxBytes;

  public SMLogger(File currentFile , File previousFile,
					 long maxBytes, boolean append)
	 throws FileNotFoundException {
	 this.currentFile = currentFile;
	 this.previousFile = previousFile;
	 this.maxBytes = maxBytes;

	 if(append) {
		currentOut =
		  new SimpleLoggerOut(new FileOutputStream(currentFile, true), this);
	 } else {
		currentOut =
		  new SimpleLoggerOut(rotate(), this);
	 }
  }

  public OutputStream rotate() throws FileNotFoundException{

	 if(previousFile.exists()) {
		previousFile.delete();
	 }

	 if(currentFile.exists()) {
		currentFile.renameTo(previousFile);
	 }

	 // appends when the rename failed, so the current log is not truncated
	 return new FileOutputStream(currentFile, currentFile.exists());
  }

  public OutputStream getOut(){
	 return currentOut;
  }

  public long getMaxBytes() {
	 return maxBytes;
  }

  private class SimpleLoggerOut extends OutputStream {
	 private OutputStream out = null;
	 private SMLogger logger;
	 private long byteCount = 0;
	 private long maxBytes;

	 public SimpleLoggerOut(OutputStream out, SMLogger logger) {
		this.logger = logger;
		maxBytes = logger.getMaxBytes();
		setOut(out);
	 }

	 public void setOut(OutputStream out){
		this.out = out;
	 }

	 public synchronized void write(int b) throws IOException {
		try {
		  out.write(b);
		  // With maxBytes 3, the third byte is written and then rotation happens, so the fourth
		  // byte starts the new file. Bytes already in a file opened for appending are not
		  // counted.
		  if(++byteCount == maxBytes){
			 synchronized(SMLogger.class) {
				out.close();
				setOut(logger.rotate());
				byteCount = 0;
			 }
		  }
		} catch(IOException e) {
		  // IOException is printed and rethrown, while any other exception is printed and
		  // swallowed.
		  debugOut.println(e);
		  throw e;
		} catch(Exception e) {
		  debugOut.println(e);
		}

	 }

	 public void close() throws IOException {
		out.close();
	 }

  }

  public static PrintStream debugOut = System.out;

}
