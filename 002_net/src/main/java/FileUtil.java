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

public class FileUtil
{
  /**
   * unzips the given zip file to the specified directory
   * @param zipFile file name
   * @param dest directory name
   * @throws IOException
   */
  public static void Unzip(File zipFile, File dest) throws FileNotFoundException, ZipException, IOException
  {
    Logger.log("../../common/FileUtil.java", 43, Logger.Info, "Unzip file ["+zipFile.toString()+"] to directory ["+dest.toString()+"] starting.");

    ZipFile zip = new ZipFile(zipFile);
    ZipEntry entry = null;
    File extractFile = null;

    File outdir = dest;
    if(!outdir.exists())
    {
      outdir.mkdirs();
    }

    String outdirPath = outdir.getCanonicalPath();
    if(!outdirPath.endsWith(File.separator))
      outdirPath += File.separator;

    try
    {
      for(Enumeration entries = zip.entries(); entries.hasMoreElements();)
      {
        entry = (ZipEntry)entries.nextElement();
        File entryFile = new File(entry.getName());
        extractFile = new File(outdir, entryFile.getPath());
        // skip entries that would land outside the destination directory
        if(!extractFile.getCanonicalPath().startsWith(outdirPath))
          continue;
        extractFile.deleteOnExit();

        if(entry.isDirectory())
        {
          if(!extractFile.exists())
            extractFile.mkdirs();
        }
        else
        {
          if(!extractFile.getParentFile().exists())
          {
            extractFile.getParentFile().mkdirs();
            extractFile.getParentFile().deleteOnExit();
          }
          BufferedInputStream bufferedInputStream = new BufferedInputStream(zip.getInputStream(entry));
          copyFile(bufferedInputStream, extractFile);
          bufferedInputStream.close();
        }
      }
    }
    finally
    {
      zip.close();
    }
    Logger.log("../../common/FileUtil.java", 97, Logger.Info, "Unzip done!");
  }

  /**
   * deletes the given file
   * @param path of a file or a directory, directories are deleted recursively
   */
  public static void DeleteObject (File path) {
    if (path.exists()) {
      if (path.isDirectory()) {
        Logger.log("../../common/FileUtil.java", 119, Logger.Info, "DeleteObject (recursive directory) ["+path.toString()+"]");
        deleteDirectory(path, path.getPath().length());
      } else {
        Logger.log("../../common/FileUtil.java", 125, Logger.Info, "DeleteObject (single file) ["+path.toString()+"]");
        path.delete();
      }
    } else {
      Logger.log("../../common/FileUtil.java", 132, Logger.Info, "DeleteObject ["+path.toString()+"] has nothing to delete.");
    }
  }

  /**
   * Logic for the recurive directory delete.
   * Entries whose path is longer than the given length are deleted,
   * subdirectories recursively, then the directory itself.
   * @param dir
   * @param length
   */
  private static void deleteDirectory (File dir, int length) {
    if (null != dir && dir.isDirectory()) {
      File files[] = dir.listFiles();
      for (int i=0; i<files.length;i++) {
        File file = files[i];
        if (file.getPath().length()>length) {
          if (file.isDirectory()) {
            deleteDirectory(file,file.getPath().length());
          } else {
            Logger.log("../../common/FileUtil.java", 167, Logger.Info, "deleteDirectory (single file) ["+file.toString()+"]");
            file.delete();
          }
        }
      }
      Logger.log("../../common/FileUtil.java", 172, Logger.Info, "deleteDirectory (empty directory) ["+dir.toString()+"]");
      dir.delete();
    }
  }


  /**
   * uh, copies the URL's content to a file
   * @param inputURL
   * @param outputFile
   * @return number of bytes copied
   * @throws IOException
   */
  public static long copyFile(URL inputURL, File outputFile) throws IOException
  {
    long numBytes = 0;
    InputStream inputStream;
    inputStream = inputURL.openStream();
    try
    {
      numBytes = copyFile(inputStream, outputFile);
    }
    finally
    {
      inputStream.close();
    }
    return numBytes;
  }

  /**
   * uh, copies the stream to a file
   * @param inputStream
   * @param outputFile
   * @return number of bytes copied
   * @throws IOException
   */
  public static long copyFile(InputStream inputStream, File outputFile) throws IOException
  {
  return copyFile(inputStream, outputFile, -1);
  }

  /**
   * uh, copies the stream to a file
   * @param inputStream
   * @param outputFile
   * @param limit
   * @return number of bytes copied
   * @throws IOException
   */
  public static long copyFile(InputStream inputStream, File outputFile, int limit) throws IOException
  {
    return copyFile(inputStream, outputFile, limit, null);
  }

  /**
   * uh, copies the stream to a file
   * @param inputStream
   * @param outputFile
   * @param limit 
   * @param cl 
   * @return number of bytes copied
   * @throws IOException
   */
  public static long copyFile(InputStream inputStream, File outputFile, int limit, ChangeListener cl) throws IOException
  {
    Logger.log("../../common/FileUtil.java", 211, Logger.Info, "copy stream to new file ["+outputFile.toString()+"]");

    byte byteBuffer[] = new byte[4096];
    int numBytesRead = 0;
    long totalNumBytesCopied = 0;
    
    if (limit == 0)
      return totalNumBytesCopied;

    outputFile.createNewFile(); //we're going to overwrite or create a file in any case
    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
    try
    {
      while((numBytesRead = inputStream.read(byteBuffer)) > 0)
      {
        fileOutputStream.write(byteBuffer, 0, numBytesRead);
        totalNumBytesCopied += numBytesRead;
        if (cl != null) {
          Integer progress = new Integer( numBytesRead );
          cl.stateChanged( new ChangeEvent(progress));
        }
        if (limit > -1 && totalNumBytesCopied >= limit)
          break;
      }
    }
    finally
    {
      fileOutputStream.close();
    }
    return totalNumBytesCopied;
  }
}
