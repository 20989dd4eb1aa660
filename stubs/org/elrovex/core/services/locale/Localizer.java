// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services.locale;
public class Localizer {
  public String[] getAvailableLocales(){return null;}
  public String getDefaultLocale(){return null;}
  public String getLocale(){return null;}
  public void setLocale(String locale){}
  public String getText(String textId){return null;}
  public String getRawText(String locale, String textId){return null;}
}
