/*
 * Checks the scrolling text speeds. The fifth main-menu entry opens the instructions, and the
 * scroll must advance about two lines in 29 frames, at least five with down held, and none with up
 * held; fire goes back to the menu. The sixth entry opens the credits, which must end by
 * themselves and leave scrollLines null.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ScrollingTextTest extends GameHarness {

   @Test
   public void instructionsAndCreditsScrollBackToTheMenu() {
      start();
      toMainMenu(0);
      tap(DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(6, screen.menuState);
      assertEquals("Left and right or 4 and", screen.scrollLines[0][0]);

      // one pixel a frame, a new line every font cell
      int line = screen.scrollLine;
      frames(29);
      // Two or three lines are accepted because the starting scrollOffset may already sit partway
      // into a cell.
      assertTrue(screen.scrollLine - line == 2 || screen.scrollLine - line == 3, "two lines in 29 frames");
      // down speeds it threefold
      press(DOWN);
      line = screen.scrollLine;
      frames(28);
      assertTrue(screen.scrollLine - line >= 5, "five lines in 28 frames");
      // up holds it
      press(UP);
      line = screen.scrollLine;
      int offset = screen.scrollOffset;
      frames(20);
      assertEquals(line, screen.scrollLine);
      assertEquals(offset, screen.scrollOffset);
      release(UP);
      // select cuts it short
      tap(FIRE);
      waitFor("the main menu", () -> screen.menuState == 0 && screen.menuMode == 3);

      // the credits run to their end by themselves
      tap(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(7, screen.menuState);
      assertEquals("UnderWorld", screen.scrollLines[0][0]);
      // Down only speeds the credits up; the return to the menu comes from reaching their end, not
      // from any key.
      press(DOWN);
      waitFor("the main menu", () -> screen.menuState == 0 && screen.menuMode == 3);
      assertNull(screen.scrollLines);
   }
}
