/*
 * Checks two cheat sequences typed during play. One sets bullets to 999 and leaves health alone,
 * the other sets health to 30, and a wrong key discards the progress so far.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CheatCodeTest extends GameHarness {

   @Test
   public void keySequencesRefillBulletsAndHealth() {
      start();
      play(0);
      place(300, 20, 1);
      between(() -> {
         game.bullets = 5;
         game.health = 3;
      });
      tap('2', '2', '2', '2', '4', '4', '4', '6', '6');
      assertEquals(999, game.bullets);
      assertEquals(3, game.health);
      tap('2', '2', '5', '5', '5', '6', '6', '6', '6', '6', '6', '3');
      assertEquals(30, game.health);

      // a wrong key starts the sequence over, and does not count as its first key
      between(() -> game.bullets = 5);
      // The closing '2' breaks the sequence; had it counted as a fresh first key, the next eight
      // taps would complete it and bullets would not stay at 5.
      tap('2', '2', '2', '2', '4', '4', '4', '6', '2');
      tap('2', '2', '2', '4', '4', '4', '6', '6');
      assertEquals(5, game.bullets);
      tap('2', '2', '2', '2', '4', '4', '4', '6', '6');
      assertEquals(999, game.bullets);
   }
}
