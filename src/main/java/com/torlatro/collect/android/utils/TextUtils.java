/*
 * Turns a string with simple markup tags into styled, clickable text for an activity.
 * processCustomTags runs a fixed chain of passes: italics, bold, the three settings-link tags,
 * then one pass per caller-supplied link handler. Each pass calls processTag with a SpanReplacer
 * that builds that tag's span. processTag strips the tags and leaves the span over the inner text,
 * and each pass carries earlier spans along, so the effects stack.
 */
package com.torlatro.collect.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.application.Collect;

public class TextUtils {

  /**
   * Passing null here makes the varargs array itself null, which is why the three-argument
   * overload checks for null before looping.
   */
  public static CharSequence processCustomTags(String sequence, Activity activity) {
    return processCustomTags(sequence, activity, null);
  }

  public static CharSequence processCustomTags(String sequence, Activity activity, final LinkClickHandler... linkClickHandler) {
    CharSequence textWithSpans = new SpannableString(sequence);
    textWithSpans = processItalics(textWithSpans, activity);
    textWithSpans = processBold(textWithSpans, activity);
    textWithSpans = processCollectAdminSettings(textWithSpans, activity);
    textWithSpans = processDefaultAppSettings(textWithSpans, activity);
    textWithSpans = processApplicationSettings(textWithSpans, activity);

    if (linkClickHandler != null) {
      for (LinkClickHandler handler : linkClickHandler) {
        textWithSpans = processCustomLink(textWithSpans, activity, handler);
      }
    }

    return textWithSpans;
  }

  private static CharSequence processItalics(CharSequence textWithSpans, Activity activity) {
    return processTag(textWithSpans, "<I>", "</I>", activity, new ItalicsSpanReplacer());
  }

  private static CharSequence processBold(CharSequence textWithSpans, Activity activity) {
    return processTag(textWithSpans, "<B>", "</B>", activity, new BoldSpanReplacer());
  }

  private static CharSequence processCollectAdminSettings(CharSequence textWithSpans, Activity activity) {
    return processTag(textWithSpans, "<CAS>", "</CAS>", activity, new CollectAdminSettingsSpanReplacer());
  }

  private static CharSequence processDefaultAppSettings(CharSequence textWithSpans, Activity activity) {
    return processTag(textWithSpans, "<AS>", "</AS>", activity, new DefaultAppSettingsSpanReplacer());
  }

  private static CharSequence processApplicationSettings(CharSequence textWithSpans, Activity activity) {
    return processTag(textWithSpans, "<APS>", "</APS>", activity, new ApplicationSettingsSpanReplacer());
  }

  private static CharSequence processCustomLink(CharSequence textWithSpans, Activity activity, final LinkClickHandler linkClickHandler) {
    // The name is inserted verbatim, so a handler named LINK matches <LINK>...</LINK> in any
    // letter case.
    final String tagName = linkClickHandler.getTagName();
    return processTag(
      textWithSpans,
      String.format("<%s>", tagName),
      String.format("</%s>", tagName),
      activity,
      new SpanReplacer() {
        @Override
        public Object createSpan(Activity activity) {
          return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
              linkClickHandler.onLinkClicked();
            }
          };
        }
      }
    );
  }

  /**
   * The tags are joined into a regular expression without quoting. The lazy group pairs each start
   * tag with the nearest following end tag, so two bold runs on one line get separate spans. Since
   * '.' does not match line breaks without DOTALL, a pair split across lines stays plain text.
   */
  private static CharSequence processTag(CharSequence textWithSpans, String startTag, String endTag, Activity activity, SpanReplacer replacer) {
    Pattern startEndPattern = Pattern.compile(startTag + "(.*?)" + endTag, Pattern.CASE_INSENSITIVE);

    // Copying into a SpannableStringBuilder keeps the spans added by earlier passes.
    SpannableStringBuilder sb = new SpannableStringBuilder(textWithSpans);

    // loop searching through the whole sequence each time we alter it
    while (true) {
      // The search restarts from the beginning because each deletion shifts later indices. Each
      // round removes one pair, so the loop ends once no complete pair remains.
      Matcher matcher = startEndPattern.matcher(sb.toString());

      if (!matcher.find()) {
        break;
      }

      int start = matcher.start();
      int end = matcher.end();

      // The span first covers the whole match, tags included, and shrinks as the tags are deleted.
      // For "a<B>bc</B>", start is 1 and end is 10. Deleting 6..10 gives "a<B>bc", deleting 1..4
      // gives "abc", and the span ends over "bc" at 1..3.
      sb.setSpan(replacer.createSpan(activity), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

      // remove closing tag first so the index for the opening tag stays the same
      sb.delete(end - endTag.length(), end);
      sb.delete(start, start + startTag.length());
    }
    return sb;
  }

  interface SpanReplacer {
    Object createSpan(Activity activity);
  }

  private static class ItalicsSpanReplacer implements SpanReplacer {
    @Override
    public Object createSpan(Activity activity) {
      return new StyleSpan(Typeface.ITALIC);
    }
  }

  private static class BoldSpanReplacer implements SpanReplacer {
    @Override
    public Object createSpan(Activity activity) {
      return new StyleSpan(Typeface.BOLD);
    }
  }

  private static class CollectAdminSettingsSpanReplacer implements SpanReplacer {
    @Override
    public Object createSpan(final Activity activity) {
      return new ClickableSpan() {
        @Override
        public void onClick(View view) {
          Collect.getDefaultPhoneAppManagerInstance().dismissSwitchDefaultPhoneAppForcingDialog();

          MainMenuActivity.tryToOpenAdminSettings(activity);
        }
      };
    }
  }

  private static class DefaultAppSettingsSpanReplacer implements SpanReplacer {
    @Override
    public Object createSpan(final Activity activity) {
      return new ClickableSpan() {
        @Override
        public void onClick(View view) {
          // The dismiss call happens even on releases below M, where no settings screen is started
          // afterwards.
          Collect.getDefaultPhoneAppManagerInstance().dismissSwitchDefaultPhoneAppForcingDialog();

          Intent intent = null;
          // Android N and later open the default apps screen, while M up to N opens the general
          // applications list.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            activity.startActivity(intent);

          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            activity.startActivity(intent);
          }
        }
      };
    }
  }

  private static class ApplicationSettingsSpanReplacer implements SpanReplacer {
    @Override
    public Object createSpan(final Activity activity) {
      return new ClickableSpan() {
        @Override
        public void onClick(View view) {
          Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          // A package-scheme URI built from this app's own package name selects its details
          // screen.
          i.setData(Uri.fromParts("package", activity.getPackageName(), null));
          activity.startActivity(i);
        }
      };
    }
  }
}
