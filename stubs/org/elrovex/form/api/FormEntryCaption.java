// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.elrovex.core.model.*;
import org.elrovex.core.services.locale.Localizer;

import com.torlatro.elrovex.listener.Link;
import com.torlatro.elrovex.listener.LinksCollector;

/**
 * The texts of a body element at a position: its label in the current language (or inline), its
 * other text forms (image, audio, ...), with outputs filled in for that position. Filling them
 * records the fields put into the text in the links collector, and failed outputs' messages.
 */
public class FormEntryCaption {
  protected final FormDef form;
  protected final FormIndex index;
  protected final IFormElement element;
  private LinksCollector links = new Links();
  protected final Set<String> errors = new LinkedHashSet<>();

  public FormEntryCaption(FormDef form, FormIndex index) {
    this.form = form;
    this.index = index;
    element = form.getChild(index);
  }

  public FormIndex getIndex(){return index;}
  public FormDef getForm(){return form;}
  public IFormElement getFormElement(){return element;}
  public String getLongText(){return text(element.getTextID(), element.getLabelInnerText(), null);}
  public String getAudioText(){return getSpecialFormQuestionText("audio");}
  public String getImageText(){return getSpecialFormQuestionText("image");}
  public String getSpecialFormQuestionText(String textForm){return text(element.getTextID(), null, textForm);}

  public String getAppearanceHint() {
    return element instanceof QuestionDef ? ((QuestionDef) element).getAppearanceAttr() : ((GroupDef) element).getAppearanceAttr();
  }

  /** The repeat instance (0-based) for a repeat, else -1. */
  public int getMultiplicity() {
    return element instanceof GroupDef && ((GroupDef) element).getRepeat() ? index.getLastRepeatInstance() : -1;
  }

  public LinksCollector getLinksCollector(){return links;}
  public void resetLinksCollector(){links = new Links();}

  /** The translation textId (in the given form; null: the plain text) or else the inline text, filled in. */
  protected String text(String textId, String inline, String textForm) {
    Localizer localizer = form.getLocalizer();
    String text = textId == null || localizer == null ? null
        : textForm == null ? localizer.getText(textId) : localizer.getRawText(localizer.getLocale(), textId + ";" + textForm);
    text = text == null && textForm == null ? inline : text;
    return text == null ? null : form.fillTemplate(text, index.getReference(), links, errors);
  }

  private static class Links implements LinksCollector {
    private final List<Link> list = new ArrayList<>();
    public void addLink(Link link){list.add(link);}
    public List<Link> getAllLinks(){return list;}
    public boolean hasLinks(){return !list.isEmpty();}
  }
}
