// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services.locale;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form's translations (itext): per language, texts by id; a text form other than the plain one
 * is stored as "id;form" (e.g. "q1;image"). The current language starts as the default one.
 */
public class Localizer {
  private final Map<String, Map<String, String>> texts = new LinkedHashMap<>();
  private String defaultLocale;
  private String locale;

  public void addText(String locale, String textId, String text) {
    if (!texts.containsKey(locale)) {
      texts.put(locale, new HashMap<>());
      if (this.locale == null) {
        this.locale = locale;
      }
    }
    texts.get(locale).put(textId, text);
  }

  public void setDefaultLocale(String locale) {
    defaultLocale = locale;
    this.locale = locale;
  }

  public String[] getAvailableLocales(){return texts.keySet().toArray(new String[0]);}
  public String getDefaultLocale(){return defaultLocale;}
  public String getLocale(){return locale;}
  public void setLocale(String locale){this.locale = locale;}

  /** The text (or else its long form) in the current language, else in the default one; null if neither has it. */
  public String getText(String textId) {
    String text = find(locale, textId);
    return text != null ? text : find(defaultLocale, textId);
  }

  private String find(String locale, String textId) {
    String text = getRawText(locale, textId);
    return text != null ? text : getRawText(locale, textId + ";long");
  }

  public String getRawText(String locale, String textId) {
    Map<String, String> map = texts.get(locale);
    return map == null ? null : map.get(textId);
  }
}
