package com.torlatro.elrovex.external;

import org.elrovex.core.model.SelectChoice;

/**
 * Represents a choice from a choice list, retrieved from external data.
 * 
 */
public class ExternalSelectChoice extends SelectChoice {
  /**
   * Stays null until setImage is called.
   */
  private String image;
  private boolean choiceFound; // whether the actual choice was found or not

  /**
   * Choices built with this constructor are always marked as found.
   */
  public ExternalSelectChoice(String name, String value) {
    super(name, value, false);
    choiceFound = true;
  }

  /**
   * Pass false to mark a value that has no matching choice in the external data.
   */
  public ExternalSelectChoice(String name, String value, boolean choiceFound) {
    super(name, value, false);
    this.choiceFound = choiceFound;
  }

  public String getImage() {
    return image;
  }

  public boolean isChoiceFound() {
    return choiceFound;
  }

  public void setImage(String image) {
    this.image = image;
  }
}
