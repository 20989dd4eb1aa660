package com.torlatro.elrovex.functionhandlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.expr.XPathFuncExpr;

public class RandomizedFunctionHandler<T> implements IFunctionHandler {
  public static final String HANDLER_NAME = "randomized";

  private final TreeElement treeElement;
  private final List<T> choices;

  public RandomizedFunctionHandler(TreeElement treeElement, List<T> choices) {
    this.treeElement = treeElement;
    this.choices = choices;
  }

  @Override
  public List<Class[]> getPrototypes() {
    return Collections.emptyList();
  }

  /**
   * Implements the `randomized([seed], [excludeTop, excludeBottom])` XPath function, which returns a shuffled copy of
   * the choice list.
   *
   * - `excludeTop` choices at the start and `excludeBottom` choices at the end of the list keep their positions.
   * - If a seed argument is given, it is used for the shuffle; when it yields no usable seed, the current time is used.
   * - Without a seed argument, the seed stored in the element's `rand_seed` attribute is reused; if there is none, a
   * new seed is created from the current time and stored there.
   * - More than 3 arguments, or negative exclude counts, result in a runtime error.
   */
  @Override
  public List<T> eval(Object[] args, EvaluationContext evaluationContext) {
    // A null argument array counts as zero arguments.
    int argCount = args == null ? 0 : args.length;

    Integer excludeTopN = 0;
    Integer excludeBottomN = 0;

    if (argCount > 3) {
      throw new RuntimeException("Randomized() function can have up to 3 arguments. Actual count: " + argCount);
    }

    // whether the first argument is an explicit seed
    boolean hasSeedArg;

    if (argCount == 0) {
      // Call-site: randomized()
      hasSeedArg = false;
    } else if (argCount == 1) {
      // Call-site: randomized(seed)
      hasSeedArg = true;
    } else if (argCount != 2) {
      // Call-site: randomized(seed, excludeTop, excludeBottom)
      hasSeedArg = true;
      // Unusable bounds, whether non-numeric, fractional or outside int range, become 0 instead of
      // failing.
      excludeTopN = extractBound(args[1]);
      excludeBottomN = extractBound(args[2]);
    } else {
      // Call-site: randomized(excludeTop, excludeBottom)
      hasSeedArg = false;
      excludeTopN = extractBound(args[0]);
      excludeBottomN = extractBound(args[1]);
    }

    if (excludeTopN < 0) {
      throw new RuntimeException("Exclude Top cannot be negative. Actual value: " + excludeTopN);
    } else if (excludeBottomN < 0) {
      throw new RuntimeException("Exclude Bottom cannot be negative. Actual value: " + excludeBottomN);
    }

    // This effectively resolves the seed.
    Long seed;
    if (hasSeedArg) {
      // We have an explicit seed arg.
      seed = extractSeed(args[0]);
      if (seed == null) {
        // The argument gave no usable seed; fall back to the current time.
        seed = System.currentTimeMillis();
      }
    } else {
      // We have no explicit seed arg.

      String seedInputArgAsString = treeElement.getAttributeValue(null, "rand_seed");
      // Reusing the stored seed makes repeated evaluations of the same element give the same
      // order. A non-numeric stored value throws NumberFormatException.
      if (StringUtils.isNotBlank(seedInputArgAsString)) {
        // We have earlier randomization.
        seed = Long.parseLong(seedInputArgAsString);
      } else {
        // We need a new seed for this randomization.
        seed = System.currentTimeMillis();
        // Stored so that later evaluations without a seed reproduce this order.
        treeElement.setAttribute(null, "rand_seed", String.valueOf(seed));
      }
    }

    // At this point the seed (per logic above) =
    // [the timestamp],
    // [the explicit seed arg] or,
    // [the tree element seed]

    final Random rand = new Random(seed);

    List<T> sublist;
    int startIndex = excludeTopN;
    // endIndex is the inclusive last index to shuffle. With 6 choices, excludeTop 1 and
    // excludeBottom 2, positions 1 to 3 are shuffled. When the exclusions cover the whole list,
    // endIndex is at or below startIndex and the order is kept.
    int endIndex = choices.size() - excludeBottomN - 1;
    // Shuffles a copy, so the handler's own list is never reordered.
    sublist = new ArrayList<T>(getChoices());

    fisherYatesShuffle(sublist, startIndex, endIndex, rand);
    return sublist;
  }

  /**
   * Represents the efficient in-place Fisher-Yates shuffle algorithm (aka Knuth Shuffle), randomly shuffling the given
   * subrange of the list. This means that given a list `[a,b,c]`, startIndex 0, and endIndex of 2, this method may
   * modify that list by reordering its contents so that it reads `[b,c,a]` (or anything else). Note that the entire
   * list is intact, only the subrange is reordered.
   */
  static <T> void fisherYatesShuffle(List<T> choices, int startIndex, int endIndex, Random rand) {
    // Each step swaps position i with a position drawn uniformly from startIndex to i. Positions
    // outside the range are never touched. The same seed always gives the same order.
    for (int i = endIndex; i > startIndex; i--) {
      int r = rand.nextInt(i - startIndex + 1) + startIndex;
      T tmp = choices.get(r);
      choices.set(r, choices.get(i));
      choices.set(i, tmp);
    }
  }

  /**
   * Converts the given value into a seed for a random number generator. Integral numbers are used as they are; any
   * other value is hashed by its string representation.
   * 
   * @param value Any number, boolean, date, string, etc., or null.
   * @return The seed, or null if the value is null, blank, or cannot be converted.
   */
  static Long extractSeed(Object value) {
    Long seed = null;

    if (value == null) return null;

    // First we try to convert it to a number.
    try {
      Double asNumber = XPathFuncExpr.toNumeric(value);
      // A value such as 3.0 becomes seed 3. Fractions, NaN and infinities fall through to hashing
      // the value's string form.
      if (asNumber.isNaN() || asNumber.isInfinite() || asNumber.doubleValue() % 1 != 0) {
        // The number doesn't qualify as an integer, so we cannot use it.
        throw new XPathTypeMismatchException();
      } else {
        seed = asNumber.longValue();
      }
    } catch (XPathTypeMismatchException e) {
      // It was not an integer. We hash its string representation instead.

      try {
        String text = XPathFuncExpr.toString(value);
        // Blank text leaves the seed null, so the caller falls back to the current time.
        if (!StringUtils.isBlank(text)) {
          seed = hashValue(text);
        }
      } catch (XPathTypeMismatchException unused) {
        // Not convertible to a string either; no seed.
      }
    }

    return seed;
  }

  /**
   * Returns 0, meaning exclude nothing, for null, non-numeric, fractional or out-of-int-range
   * input.
   */
  static int extractBound(Object integerForm) {
    // No value given.
    if (integerForm == null) return 0;

    try {
      Double asNumeric = XPathFuncExpr.toNumeric(integerForm);

      if (asNumeric.isInfinite() || asNumeric.isNaN() || (asNumeric % 1 != 0)
          || (asNumeric > Integer.MAX_VALUE) || (asNumeric < Integer.MIN_VALUE)) {
        return 0;
      } else {
        return asNumeric.intValue();
      }

    } catch (XPathTypeMismatchException unused) {
      // The user has input something else. We'll treat it as 0.
    }

    return 0;
  }

  /**
   * Returns a hash value for the given string, if non-null string is given (otherwise returns 0). It uses the same
   * polynomial as Java's `String.hashCode`, computed with 64-bit arithmetic.
   * 
   * @param s Any string value for which a hash is wanted.
   * @return The hash value for the string, or 0 in case the given string is null.
   */
  static long hashValue(String s) {
    // Overflow wraps silently. Short strings match String.hashCode; for example, "ab" gives
    // 97*31+98 = 3105.
    long computed = 0;
    if (s != null) {
      int len = s.length();
      for (int i = 0; i < len; i++) {
        computed = computed * 31 + s.charAt(i);
      }
    }
    return computed;
  }

  public List<T> getChoices() {
    return choices;
  }

  @Override
  public String getName() {
    return HANDLER_NAME;
  }

  @Override
  public boolean rawArgs() {
    return true;
  }

  @Override
  public boolean realTime() {
    return false;
  }
}
