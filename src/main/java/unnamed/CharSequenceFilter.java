/*
 * Base class whose accepts can be overridden; defaultInstance stays null until assigned.
 */
package unnamed;

// Default filter that accepts no character sequence.
public class CharSequenceFilter {
   public static CharSequenceFilter defaultInstance;

   public boolean accepts(CharSequence sequence) {
      return false;
   }
}
