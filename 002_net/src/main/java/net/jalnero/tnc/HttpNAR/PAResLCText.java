/*
 * Supplies the text of a web-proxy login prompt in eight languages, addressed by integer language
 * and text-index constants. Callers can use PA_supported_languages to loop over languages, read
 * each one's English name, native name and short alias codes, and fetch any prompt string by
 * language row and text column from a static table. Each string lookup returns the shared empty
 * string instead of throwing when the language or index is outside the known range. The counts
 * come from hard-coded numbers, so they must be kept in step with the constants, the switch cases
 * and the table shape by hand.
 */
package net.jalnero.tnc.HttpNAR;

public class PAResLCText {
	/*
	 * Supported languages - comment and/or change list with care.
	 */
	public static final int PA_LANGUAGE_EN  = 0;
	/**
	 * Each language value, starting from PA_LANGUAGE_EN at 0, is also the row index into
	 * m_PA_localized_utf8_text, so the rows must stay in this order with no gaps.
	 */
	public static final int PA_LANGUAGE_DE  = 1;
	public static final int PA_LANGUAGE_ES  = 2;
	public static final int PA_LANGUAGE_FR  = 3;
	public static final int PA_LANGUAGE_JA  = 4;
	public static final int PA_LANGUAGE_KO  = 5;
	public static final int PA_LANGUAGE_SCN = 6;
	public static final int PA_LANGUAGE_TCN = 7;

	/*
	 * Localizable text - comment and/or change list with care.
	 */
	public static final int PA_I18N_USERNAME_COLON           = 0;
	/**
	 * These values are column indexes within each table row; in every row the column at index 4
	 * holds that language's word for "OK".
	 */
	public static final int PA_I18N_PASSWORD_COLON           = 1;
	public static final int PA_I18N_JAVA_PROXY_AUTH_PROMPT   = 2;
	public static final int PA_I18N_JAVA_PROXY_AUTH_FOOTNOTE = 3;
	public static final int PA_I18N_JSAM_MSG_STATUS_GOOD	 = 4;
	public static final int PA_I18N_CANCEL = 5;

	/**
	 * Single not-found result shared by every string lookup, so callers test for an empty string
	 * rather than null.
	 */
	private static final String m_empty_string = "";

	public int PA_supported_languages() {
		// The literal 8 also appears in the bounds check in PA_get_localized_text, so adding a
		// language means changing both, plus the switches and the table.
		return 8;// number of PA_LANGUAGE_* constants
	}

	public final String PA_get_language_name(int language) {
		switch (language) {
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

	public final String PA_get_language_native_name(int language) {
		switch (language) {
		case PA_LANGUAGE_EN:
			return "English";
		case PA_LANGUAGE_DE:
			return "Deutsche";
		case PA_LANGUAGE_ES:
			return "Español";
		case PA_LANGUAGE_FR:
			return "Français";
		case PA_LANGUAGE_JA:
			return "日本語";
		case PA_LANGUAGE_KO:
			return "한국어";
		case PA_LANGUAGE_SCN:
			return "简体字";
		case PA_LANGUAGE_TCN:
			return "繁體字";
		default:
			return m_empty_string;
		}
	}

	/**
	 * Each count equals the number of inner cases in PA_get_alias for that language, so German's 3
	 * covers indexes 0 to 2; an unknown language gives 0, so a loop up to the count does nothing.
	 */
	public int PA_get_alias_count(int language) {
		switch (language) {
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
	 * When the language matches but the index has no inner case, the inner switch falls through to
	 * break and the method returns the empty string, so (PA_LANGUAGE_KO, 1) yields "".
	 */
	public final String PA_get_alias(int language, int index) {
		switch (language) {
		case PA_LANGUAGE_EN:
			switch (index) {
			case 0: return "en";
			case 1: return "eng";
			}
			break;
		case PA_LANGUAGE_DE:
			switch (index) {
			case 0: return "de";
			case 1: return "deu";
			case 2: return "ger";
			}
			break;
		case PA_LANGUAGE_ES:
			switch (index) {
			case 0: return "es";
			case 1: return "spa";
			}
			break;
		case PA_LANGUAGE_FR:
			switch (index) {
			case 0: return "fr";
			case 1: return "fra";
			}
			break;
		case PA_LANGUAGE_JA:
			switch (index) {
			case 0: return "ja";
			case 1: return "jap";
			case 2: return "jpn";
			}
			break;
		case PA_LANGUAGE_KO:
			switch (index) {
			case 0: return "ko";
			}
			break;
		case PA_LANGUAGE_SCN:
			switch (index) {
			case 0: return "zh-cn";
			case 1: return "scn";
			}
			break;
		case PA_LANGUAGE_TCN:
			switch (index) {
			case 0: return "zh";
			case 1: return "tcn";
			}
			break;
		}

		return m_empty_string;
	}
	public int PA_get_localized_text_count() {
		// Matches the six strings in each table row and the upper bound of 6 checked in
		// PA_get_localized_text.
		return 6;
	}

	public final String PA_get_localized_text(int language, int index) {
		// Both checks run before the array access, so an out-of-range pair such as language 8 or
		// index -1 returns the empty string instead of throwing ArrayIndexOutOfBoundsException.
		if (index < 0 || index >= 6)
			return m_empty_string;
		if (language < 0 || language >= 8)
			return m_empty_string;
		return m_PA_localized_utf8_text[language][index];
	}

	/*
	 * One row of translated text for each supported language.
	 * Order of text items follows constants defined above.
	 */
	private static final String m_PA_localized_utf8_text[][] = { 
			{ // English
			"Username:",
			"Password:",
			"Please enter the username and password for your web proxy.",
			"Note that these are the same credentials that you entered in order to access your web browser.",
			"OK","Cancel" },
			{ // German
			"Benutzername:",
			"Kennwort:",
			"Geben Sie den Benutzernamen und das Kennwort für den Webproxy ein.",
			"Diese Anmeldeinformationen entsprechen denen des Webbrowsers.",
			"OK","Abbrechen" },
			{ // Spanish
			"Nombre de usuario:", 
			"Contraseña:", 
			"Introduzca el nombre de usuario y la contraseña para el proxy web.",
			"Tenga en cuenta que se trata de las mismas credenciales que introdujo, con el fin de obtener acceso al explorador web.",
			"Aceptar","Cancelar" },
			{ // French
			"Nom d’utilisateur :", 
			"Mot de passe :", 
			"Veuillez entrer le nom d’utilisateur et le mot de passe pour votre Proxy Web.", 
			"Veuillez noter qu’il s’agit des mêmes données d’identification que celles entrées pour accéder au navigateur Web.",
			"OK","Annuler" },    
			{ // Japanese
			"ユーザ名:",
			"パスワード:",
			"Web プロキシのユーザ名とパスワードを入力してください。",
			"これらは、Web ブラウザにアクセスするために入力した認証情報と同じものです。",
			"OK","キャンセル" },
			{ // Korean
			"사용자 이름:", 
			"암호:", 
			"웹 프록시에 사용할 사용자 이름과 암호를 입력해 주십시오.", 
			"웹 브라우저를 액세스하기 위해 입력했던 것과 같은 인증정보입니다.",
			"확인","취소" }, 
			{ // Simplified Chinese
			"用户名：", 
			"密码：", 
			"请为您的 web 代理输入用户名和密码。",
			"请注意，这些与访问您的 web 浏览器所输入的凭据相同。", 
			"确定","取消" },
			{ // Traditional Chinese
			"使用者名稱：", 
			"密碼：", 
			"請輸入您的 Web proxy 的使用者名稱及密碼。", 
			"請注意，這些是您為了存取 Web 瀏覽器所輸入的同一證明。", 
			"確定","取消" },
	};

}
