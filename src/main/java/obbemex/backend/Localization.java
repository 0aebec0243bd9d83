/*
 * Caches translated strings for one language, loaded through the registry, and looks them up by
 * key, returning the key itself when there is no entry. HTML strings can get the owner's style
 * inserted after their opening tag or have their html tags stripped.
 */
package obbemex.backend;

import obbemex.util.AppHelper;

import java.util.HashMap;

public class Localization
{
    public static String defaultStyle = "<style>p" +
        "{" +
        "width : 500px;" +
        "}</style>";
    public String language = "";
    public final HashMap<String, String> strings;
    public BackendContext owner;

    public Localization(String lang, BackendContext parent)
    {
        this.strings = new HashMap<String, String>();
        owner = parent;
        loadLanguage(lang);
    }

    public void reloadCurrent()
    {
        reloadLanguage(language);
    }

    public boolean hasKey(String key)
    {
        return strings.get(key) != null;
    }

    public String translate(String key)
    {
        String lStr = strings.get(key);
        return (lStr != null) ? lStr : key;
    }

    public String translateHtml(String key)
    {
        String lStr = translate(key);
        // substring(6) drops the six-character <html> prefix so the style sits right after the
        // re-added tag.
        return (!lStr.equals("") && lStr.startsWith("<html>")) ? ("<html>" + owner.styles.getStyle() + lStr.substring(6)) : lStr;
    }

    public String translatePlain(String key)
    {
        String lStr = strings.get(key);
        return (lStr != null) ? lStr.replace("<html>", "").replace("</html>", "") : key;
    }

    public void reloadLanguage(String whichOne)
    {
        // Clearing language first stops loadLanguage from skipping a reload of the same language.
        language = "";
        loadLanguage(whichOne);
    }

    /**
     * Loads the strings of a language, falling back to English for missing translations.
     */
    public final void loadLanguage(String whichOne)
    {
        if (!whichOne.equals(language))
        {
            strings.clear();
            if (whichOne.equals("English"))
            {
                strings.putAll(AppHelper.toMap(owner.registry.queryDefaultAlternate("localization_single", new Object[]{"English"})));
            }
            else
            {
                String[][] ans = owner.registry.queryDefaultAlternate("localization_double", new Object[]{whichOne, "English"});
                for (String[] s : ans)
                {
                    // Each row holds key, English text and translation; a null translation falls
                    // back to the English text.
                    strings.put(s[0], (s[2] == null) ? s[1] : s[2]);
                }
            }
            // language is set only after the map is filled.
            language = whichOne;
        }
        else System.out.println("localization " + whichOne + " is already loaded into the cache");
    }
}
