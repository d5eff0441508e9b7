import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads the launcher's localized strings from the SecureLaunchNC resource
 * bundle (UTF-8 properties) of the given locale, or of the default locale
 * when none is given. A string the bundle lacks keeps its default.
 */
public class SecureLaunchNCLoader
{
    private ResourceBundle mBundle = null;

    public SecureLaunchNCLoader(Locale locale)
    {
        try {
            mBundle = ResourceBundle.getBundle("SecureLaunchNC", locale == null ? Locale.getDefault() : locale);
        }
        catch (MissingResourceException e) {
            // no translations: every string keeps its default
        }
    }

    public String getUTF8Property(String key, String def)
    {
        try {
            return mBundle == null ? def : mBundle.getString(key);
        }
        catch (MissingResourceException e) {
            return def;
        }
    }
}
