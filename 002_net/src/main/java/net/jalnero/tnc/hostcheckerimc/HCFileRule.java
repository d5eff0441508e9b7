package net.jalnero.tnc.hostcheckerimc;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class HCFileRule extends HCRule {
  
  static final String cls = "HCFileRule: ";
  static final int MILLISEC_PER_DAY = 1000*60*60*24;

  // Possible values of findFile()
  static final int FILE_FOUND              = 0;  // file exists and meets restrictions
  static final int FILE_FOUND_TOO_OLD      = 1;  // file exists but too old
  static final int FILE_FOUND_BAD_CHECKSUM = 2;  // file exists but does not match list of checksums
  static final int FILE_FOUND_BAD_VERSION  = 3;  // file exists but does not match any of specified versions
  static final int FILE_FOUND_NO_VERSION   = 4;  // file exists but can't find version info (possibly unsupported OS)
  static final int FILE_NOT_FOUND          = 5;  // can't find any file or found file does not meet restrictions
  
  String    mRulename;
  int       mRuleid;
  String    mPath;
  String    mChecksumsString;
  String[]  mChecksums;
  boolean   mFlag;
  int       mAge;
  long      mLastTooOldFileAge;
  
  public HCFileRule(Properties ruleData, int index) {
    super(ruleData, index);
    
    if (ruleData == null) {
      return;
    }
    
    mPath = ruleData.getProperty("file"+index);
    if (!HCUtil.isEmpty(mPath)) {
      mChecksumsString = ruleData.getProperty("cksum"+index);
      if (mChecksumsString != null) {
        mChecksumsString = mChecksumsString.trim();
        if (!HCUtil.isEmpty(mChecksumsString)) {
          // The value is a comma-separated list; "ab, cd" gives {"ab", "cd"}. StringTokenizer
          // skips empty entries.
          StringTokenizer st = new StringTokenizer(mChecksumsString, ",");
          int size = st.countTokens();
          mChecksums = new String[size];
          for (int i=0; i < size; i++)
            mChecksums[i] = ((String)st.nextElement()).trim();
        }
      }
      mFlag = HCUtil.getBoolInt(ruleData.getProperty("flag"+index), "flag"+index,  true);
      // -1 turns off the age check in findFile().
      mAge = HCUtil.getInt(ruleData.getProperty("age"+index), "age"+index, -1);
    }
    else {
      HCUtil.logError("No or empty file"+index+" in policy "+mPolicyId);
    }
  }
  
  /**
   * Returns an empty Vector when substitution yields null or nothing matches. A path without
   * wildcards is returned as given, even if it does not exist.
   */
  private static Vector expandFilePaths(String origPath) {
    Vector paths = new Vector();

    // substitute for any environment variables
    final String path = HCUtil.substituteEnvVars(origPath);
    if (path == null)
      return paths;
    
    // Only the directory before the last separator is listed, and the regex must match each
    // entry's whole path, so wildcards expand only in the final component.
    if (HCUtil.containsWildcards(path)) {
      // if there is wildcard we create a pattern and apply them to the maching files we find
      String regex  = HCUtil.convertWildcardsToRegex(path);
      HCUtil.logInfo(cls+"filepath converted to regex ");
      Pattern p = Pattern.compile(regex);
      int pos = path.lastIndexOf(File.separator);
      if (pos != -1) {
        File parent = new File(path.substring(0, pos));
        File[] files = parent.listFiles();
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            String currPath = files[i].getPath();
            if (p.matcher(currPath).matches()) {
              paths.add(currPath);
            }
          }
        }
        else {
          HCUtil.logError(cls+"invalid filepath ; no matching files");
        }
      } else {
        HCUtil.logError("couldn't find the file separator");
      }
    } else {
      // if there is no wild card and no match then return actual path specified
      paths.add(path);
    }
    return paths;
  }

  private boolean isFileTooOld(File file, String path, int age) {
      long currTime = System.currentTimeMillis();
      long timediff = 0;
      
      try {
        // Counts whole days since the last modification, truncated; for example, 36 hours gives 1.
        // The file is too old once the day count reaches age, so age 1 passes only files modified
        // less than a day ago.
        timediff = (currTime - file.lastModified())/MILLISEC_PER_DAY;
        if (timediff < age)
          return false;
        
        mLastTooOldFileAge = timediff;
        return true;
      } catch(SecurityException e) {
        HCUtil.logException(e);
        mLastTooOldFileAge = -1;
        return true;
      } 
  }
  
  private boolean checkChecksum(File file, String path) {
      //  Now check file checksum.
      String actualCkSum   = HCUtil.computeFileMD5(file);
      boolean matched = false;
      if (actualCkSum != null) {
        // verify actual checksum is in one of expected checksums
        for (int i=0; i < mChecksums.length && !matched; i++)
          matched = actualCkSum.equalsIgnoreCase(mChecksums[i]);
      }
      HCUtil.logInfo(cls+"file actual checksum "+(matched? "matches " : "does not match ")+"an expected checksum");
      return matched;
  }
  
  /**
   * Returns FILE_FOUND at the first expanded path that passes every check. Otherwise it returns
   * the failure of the last existing path checked, or FILE_NOT_FOUND if no path exists.
   */
  private int findFile() {
    Vector paths = expandFilePaths(mPath);
    int res = FILE_NOT_FOUND;
    
    // check each expanded path to see if it matches restrictions, stop at first match and return 0
    for (int i = 0; i < paths.size() && res != FILE_FOUND; i++) {
      // get File object for this path
      String path = (String)paths.get(i);
      File file = new File(path);
      if (file.exists()) {  
        if (mAge != -1 && isFileTooOld(file, path, mAge)) {
          res = FILE_FOUND_TOO_OLD;
          continue;
        }
        
        //  Now check file checksum.
        if (!HCUtil.isEmpty(mChecksumsString) && !checkChecksum(file,path)) {
          res = FILE_FOUND_BAD_CHECKSUM;
          continue;
        }
        
        res = FILE_FOUND;
      }
    }
    
    return res;
  }
  
  public String evaluate() {
    String err = null;
    int res = findFile();
    
    // mFlag true means the file is required and false means it must be absent. A result that
    // matches the flag passes with null.
    if ((FILE_FOUND == res && true == mFlag) ||
        (FILE_FOUND != res && false == mFlag)) {
        return null;
    }
      
    // Something went wrong so return failure.
    if (mFlag) {
      switch (res) {
        case FILE_FOUND_TOO_OLD:
          HCUtil.logInfo(cls+"Detected file with "+mLastTooOldFileAge+
            " days old which is older than expected");
          err = "Detected file with "+mLastTooOldFileAge+
            " days old which is older than expected";
          break;
        case FILE_FOUND_BAD_CHECKSUM:
          err = "checksum does not match";
          break;
        case FILE_NOT_FOUND:
          HCUtil.logInfo(cls+"required file does not exist");
          err = "Required file not found";
          break;
        case FILE_FOUND:
          break;
          
        default:
          break;
      }
    } else {
      HCUtil.logInfo(cls+"denied file exists");
      err = "Found restricted file";
    }
    
    return err;
  } 
  
  /**
   * Acts on every path expandFilePaths() yields. Failures are only logged, never thrown.
   */
  public static void deleteFile(String filepath) {
    Vector paths = expandFilePaths(filepath);

    for (int i = 0; i < paths.size(); i++) {
      String path = (String)paths.get(i);
      HCUtil.logInfo(cls+"deleting file");
      File file = new File(path);
      if (file.exists()) {
        boolean deleted = false;
        try {
          deleted = file.delete();
        }
        catch(SecurityException e) {
          HCUtil.logError(cls+"security exception trying to delete file: "+e.toString());
        }
        if (!deleted) {
          HCUtil.logError(cls+"Failed to delete the file");
        }
      } else {
        HCUtil.logInfo(cls+"Required file does not exist");
      }
    }
    
    if (paths.size() == 0)
        HCUtil.logInfo(cls+"no files matching delete path ");
  } 

}
