import com.zaldatix.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileUtil {

	/**
	 * Extracts every entry of zipFile under destDir, creating destDir if needed. Entries that
	 * would land outside destDir are logged and skipped, and each extracted path is marked for
	 * deletion when the JVM exits.
	 */
	public static void Unzip(File zipFile, File destDir) throws FileNotFoundException, ZipException, IOException {
		
		Logger.log("../../../../webserver/apps/common/FileUtil.java", 43, Logger.Info, "Unzip file ["+ zipFile.toString() +"] to directory [" + destDir.toString() + "] starting.");

		ZipFile    zf = new ZipFile(zipFile);
		BufferedInputStream   is = null;
        File  destFile = destDir;
        if (!destFile.exists())  destFile.mkdirs();
        // The root is resolved once to its canonical form so that every entry is compared with a
        // path that has ".." and symbolic links already resolved.
        String destRoot = destFile.getCanonicalPath();
        Enumeration entries = zf.entries();

        while(entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            File f = new File(entry.getName());
            File destinationFile = new File(destFile, f.getPath());
            // An entry named like "../x" resolves above the root and is skipped instead of being
            // written.
            if (!isWithin(destRoot, destinationFile)) {
                Logger.log("../../../../webserver/apps/common/FileUtil.java", 43, Logger.Info, "Unzip skipping entry [" + entry.getName() + "] outside of directory [" + destDir.toString() + "]");
                continue;
            }
            // Registered for deletion when the JVM terminates normally, so the extracted tree
            // lasts only as long as this process.
            destinationFile.deleteOnExit();
            
            // Create folder if it is a directory and go on with the next entry
            if (entry.isDirectory()) {
            	if (!destinationFile.exists()) destinationFile.mkdirs();
               continue;
            }

            // Make sure upper directory exists
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdirs();
                destinationFile.getParentFile().deleteOnExit();
            }

            // Copy file to destination dir
            is = new BufferedInputStream(zf.getInputStream(entry));
            copyFile(is, destinationFile);
            
            is.close();

        }
        
        zf.close();
		Logger.log("../../../../webserver/apps/common/FileUtil.java", 97, Logger.Info, "Unzip done!");
		

	}
	
	
	/**
	 * True for the root itself or anything beneath it. The trailing separator keeps "/tmp/ab" from
	 * counting as inside "/tmp/a".
	 */
	private static boolean isWithin(String rootPath, File file) throws IOException {
		String filePath = file.getCanonicalPath();
		if (filePath.equals(rootPath)) return true;
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return filePath.startsWith(prefix);
	}


	public static void DeleteObject(File path) {
		if (path.exists()) {
			if (path.isDirectory()) {
				Logger.log("../../../../webserver/apps/common/FileUtil.java", 119, Logger.Info, "DeleteObject (recursive directory) ["+ path.toString() +"]");
				deleteDirectory (path, path.getPath().length());
			}
			else {
				Logger.log("../../../../webserver/apps/common/FileUtil.java", 125, Logger.Info, "DeleteObject (single file) ["+ path.toString() +"]");
				path.delete();
			}
		} else {
			Logger.log("../../../../webserver/apps/common/FileUtil.java", 132, Logger.Info, "DeleteObject ["+ path.toString() +"] has nothing to delete.");
		}
	}



	/**
	 * Deletes children depth-first, then the directory itself, which only succeeds once it is
	 * empty. Children whose path is no longer than pathLen are left alone.
	 */
	private static void deleteDirectory (File path, int pathLen) {

		if (path == null || !path.isDirectory())  return;
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.getPath().length() > pathLen) {
				if (file.isDirectory()) {
					deleteDirectory (file, file.getPath().length());
				} else {
					Logger.log("../../../../webserver/apps/common/FileUtil.java", 169, Logger.Info, "deleteDirectory (single file) ["+ file.toString() +"]");
					file.delete();
				}
			}
		}
		Logger.log("../../../../webserver/apps/common/FileUtil.java", 174, Logger.Info, "deleteDirectory (empty directory) ["+ path.toString() +"]");
		path.delete();
	}



	public static long copyFile(URL fromURL, File dstFile) throws IOException {
		
		long bytesCopied = 0;
		InputStream fromStream = fromURL.openStream();
		bytesCopied = copyFile(fromStream, dstFile);
		fromStream.close();

		return bytesCopied;
	}


	public static long copyFile(InputStream fromStream, File dstFile) throws IOException {
		
		return copyFile (fromStream, dstFile, -1);
	}


	public static long copyFile(InputStream fromStream, File dstFile, int size) throws IOException {
		
		return copyFile (fromStream, dstFile, size, null);
	}




	/**
	 * A size of -1 copies to end of stream. A size of 0 returns 0 without creating dstFile. With
	 * size 5000 and full 4096-byte reads, two reads give 8192 written before the check stops the
	 * loop. The listener gets each chunk's byte count, not the running total.
	 */
	public static long copyFile(InputStream fromStream, File dstFile, int size, ChangeListener listener) throws IOException {
		
		Logger.log("../../../../webserver/apps/common/FileUtil.java", 213, Logger.Info, "copy stream to new file ["+ dstFile.toString() +"]");
		
		byte[] buffer = new byte[4096];
		int    bytes_read = 0;
		long   bytesCopied = 0;
		
		if (size == 0) return bytesCopied;


		dstFile.createNewFile();
		FileOutputStream toStream = new  FileOutputStream(dstFile);

		// A read returning 0 also ends the copy, not only end of stream (-1).
		while ((bytes_read = fromStream.read(buffer)) > 0) {
			toStream.write (buffer, 0, bytes_read);
		      	bytesCopied += bytes_read;
			if (listener != null) {
				Integer progress = new Integer (bytes_read);
				listener.stateChanged (new ChangeEvent (progress));
			}
			if ((size > -1) && (bytesCopied >= size)) break;
		}


        	toStream.close();
		
		return bytesCopied;
	}



}
