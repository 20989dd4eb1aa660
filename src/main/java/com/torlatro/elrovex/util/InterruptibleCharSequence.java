/*
 * Wraps a character sequence so that a reader going through it character by character stops once
 * the current thread is interrupted.
 */
package com.torlatro.elrovex.util;

public class InterruptibleCharSequence implements CharSequence
{
  protected CharSequence inner;

  public InterruptibleCharSequence(CharSequence inner) { this.inner = inner; }

  public char charAt(int index)
  {
    // charAt cannot declare checked exceptions, so the InterruptedException is wrapped in an
    // unchecked one.
    if (Thread.interrupted()) // clears flag if set
      throw new RuntimeException(new InterruptedException());
    return this.inner.charAt(index);
  }

  public int length()
  { return this.inner.length(); }

  /**
   * Slices are wrapped again so they stay interruptible.
   */
  public CharSequence subSequence(int start, int end)
  { return new InterruptibleCharSequence(this.inner.subSequence(start, end)); }

  public String toString()
  { return this.inner.toString(); }
}
