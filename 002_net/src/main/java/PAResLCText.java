/**
 * Localized client-side text.
 * All strings for all supported languages are kept in one
 * two-dimensional array, indexed by a language constant and
 * a string constant, so every language lives in a single class file.
 */

public class PAResLCText {
    
    public static final int PA_LANGUAGE_EN = 0;     // English
    public static final int PA_LANGUAGE_DE = 1;     // German
    public static final int PA_LANGUAGE_ES = 2;     // Spanish
    public static final int PA_LANGUAGE_FR = 3;     // French
    public static final int PA_LANGUAGE_JA = 4;     // Japanese
    public static final int PA_LANGUAGE_KO = 5;     // Korean
    public static final int PA_LANGUAGE_SCN = 6;    // Simplified Chinese
    public static final int PA_LANGUAGE_TCN = 7;    // Traditional Chinese
    
    // Indices of the localized strings within each language's sub-array.
    // To add another localized string, insert the 
    // string into each of the sub-arrays.
    public static final int PA_I18N_USERNAME_COLON = 0;
    public static final int PA_I18N_PASSWORD_COLON = 1;
    public static final int PA_I18N_JAVA_PROXY_AUTH_PROMPT = 2;
    public static final int PA_I18N_JAVA_PROXY_AUTH_FOOTNOTE = 3;
    public static final int PA_I18N_JSAM_MSG_STATUS_GOOD = 4;
    public static final int PA_I18N_CANCEL = 5;
    
    // The number of localized strings per language.
    private static final int m_PA_max_localized_strings = PA_I18N_CANCEL + 1;
    
    // The following is a dummy empty string.
    private static final String m_empty_string = "";
    
    /** 
     * Returns the number of localized native languages.
     */
    public int PA_supported_languages() {
        return 8;
    }
    
    /** 
     * Returns the language name in English.
     * @return the language name.
     * Returns an empty string if invalid argument provided.
     */
    final public String PA_get_language_name(int language) {
        
        switch( language ) {
            
            case PA_LANGUAGE_EN:
                return "English";
            case PA_LANGUAGE_DE:
                return "German";
            case PA_LANGUAGE_ES:
                return "Spanish";
            case PA_LANGUAGE_FR:
                return "French";
            case PA_LANGUAGE_JA:
                return "Japanese";
            case PA_LANGUAGE_KO:
                return "Korean";
            case PA_LANGUAGE_SCN:
                return "Simplified Chinese";
            case PA_LANGUAGE_TCN:
                return "Traditional Chinese";
            default:
                return m_empty_string;
        }
    }
    
    /** 
     * Returns the localized native name of the language.
     * @return the language name
     * Returns an empty string if invalid argument provided.
     */
    final public String PA_get_language_native_name(int language) {
       
        switch( language ) {
            
            case PA_LANGUAGE_EN:
                return "English";
            case PA_LANGUAGE_DE:
                return "Deutsche";
            case PA_LANGUAGE_ES:
                return "Español";
            case PA_LANGUAGE_FR:
                return "Français";
            case PA_LANGUAGE_JA:
                return "\u65e5\u672c\u8a9e";
            case PA_LANGUAGE_KO:
                return "\ud55c\uad6d\uc5b4";
            case PA_LANGUAGE_SCN:
                return "\u7b80\u4f53\u5b57";
            case PA_LANGUAGE_TCN:
                return "\u7e41\u9ad4\u5b57";
            default:
                return m_empty_string;
        }
    }
    
    public int PA_get_alias_count(int language) {
        
        switch( language ) {
            
            case PA_LANGUAGE_EN:
                return 2;
            case PA_LANGUAGE_DE:
                return 3;
            case PA_LANGUAGE_ES:
                return 2;
            case PA_LANGUAGE_FR:
                return 2;
            case PA_LANGUAGE_JA:
                return 3;
            case PA_LANGUAGE_KO:
                return 1;
            case PA_LANGUAGE_SCN:
                return 2;
            case PA_LANGUAGE_TCN:
                return 2;
            default:
                return 0;
        }
    }
    
    /** 
     * Returns ISO (or ad-hoc) language aliases.
     * Use with caution.
     * Intended use -- Built-in defaults when no other
     * method is available.
     */
    final public String PA_get_alias(int language, int index) {
        
        switch( language ) {
            
            case PA_LANGUAGE_EN:
                switch( index ) {
                    case 0:
                        return "en";
                    case 1:
                        return "eng";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_DE:
                switch( index ) {
                    case 0:
                        return "de";
                    case 1:
                        return "deu";
                    case 2:
                        return "ger";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_ES:
                switch( index ) {
                    case 0:
                        return "es";
                    case 1:
                        return "spa";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_FR:
                switch( index ) {
                    case 0:
                        return "fr";
                    case 1:
                        return "fra";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_JA:
                switch( index ) {
                    case 0:
                        return "ja";
                    case 1:
                        return "jap";
                    case 2:
                        return "jpn";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_KO:
                switch( index ) {
                    case 0:
                        return "ko";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_SCN:
                switch( index ) {
                    case 0:
                        return "zh-cn";
                    case 1:
                        return "scn";
                    default:
                        break;
                }
                break;
                
            case PA_LANGUAGE_TCN:
                switch( index ) {
                    case 0:
                        return "zh";
                    case 1:
                        return "tcn";
                    default:
                        break;
                }
                break;
                
            default:
                break;
        }
        
        return m_empty_string;
    }
    
    /** 
     * Returns the number of localized strings per language.
     */
    public int PA_get_localized_text_count() {
        
        return m_PA_max_localized_strings;
    }
    
    /** 
     * Returns the localized string constant.
     * Returns an empty string if invalid argument provided.
     */
    final public String PA_get_localized_text(int language, int index) {
        
        if (index < 0 || index >= m_PA_max_localized_strings) {
            return m_empty_string;
        }
        
        if (language < 0 || language >= 8) {
            return m_empty_string;
        }
        
        return m_PA_localized_utf8_text[language][index];
    }
 
    
    static private final String[][] m_PA_localized_utf8_text = {
        {
            // PA language:  English
            
            "Username:",
            "Password:",
            "Please enter the username and password for your web proxy.",
            "Note that these are the same credentials that you entered in order to access your web browser.",
            "OK",
            "Cancel"

        },
        {
            // PA language:  German
            
            "Benutzername:",
            "Kennwort:",
            "Geben Sie den Benutzernamen und das Kennwort für den Webproxy ein.",
            "Diese Anmeldeinformationen entsprechen denen des Webbrowsers.", 
            "OK",
            "Abbrechen"

        },
        {
            // PA language:  Spanish
            
            "Nombre de usuario:",
            "Contraseña:",
            "Introduzca el nombre de usuario y la contraseña para el proxy web.",
            "Tenga en cuenta que se trata de las mismas credenciales que introdujo, con el fin de obtener acceso al explorador web.",
            "Aceptar",
            "Cancelar"
                        
        },
        {
            // PA language:  French
            
            "Nom d’utilisateur :",
            "Mot de passe :",
            "Veuillez entrer le nom d’utilisateur et le mot de passe pour votre Proxy Web.",
            "Veuillez noter qu’il s’agit des mêmes données d’identification que celles entrées pour accéder au navigateur Web.",
            "OK",
            "Annuler"
        },
        {
            // PA language:  Japanese
            
            "\u30e6\u30fc\u30b6\u540d:",
            "\u30d1\u30b9\u30ef\u30fc\u30c9:",
            "Web \u30d7\u30ed\u30ad\u30b7\u306e\u30e6\u30fc\u30b6\u540d\u3068\u30d1\u30b9\u30ef\u30fc\u30c9\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
            "\u3053\u308c\u3089\u306f\u3001Web \u30d6\u30e9\u30a6\u30b6\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u305f\u3081\u306b\u5165\u529b\u3057\u305f\u8a8d\u8a3c\u60c5\u5831\u3068\u540c\u3058\u3082\u306e\u3067\u3059\u3002",
            "OK",
            "\u30ad\u30e3\u30f3\u30bb\u30eb"
        },
        {
            // PA language:  Korean
            
            "사용자 이름:",
            "암호:",
            "웹 프록시에 사용할 사용자 이름과 암호를 입력해 주십시오.",
            "웹 브라우저를 액세스하기 위해 입력했던 것과 같은 인증정보입니다.",
            "확인",
            "취소"
        },
        {
            // PA language:  Simplified_Chinese
            
            "用户名：",
            "密码：",
            "请为您的 web 代理输入用户名和密码。",
            "请注意，这些与访问您的 web 浏览器所输入的凭据相同。",
            "确定",
            "取消"
        },
        {
            // PA language:  Traditional_Chinese
            
            "使用者名稱：",
            "密碼：",
            "請輸入您的 Web proxy 的使用者名稱及密碼。",
            "請注意，這些是您為了存取 Web 瀏覽器所輸入的同一證明。",
            "確定",
            "取消"
        }
    };
    
}
