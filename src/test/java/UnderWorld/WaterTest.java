package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class WaterTest extends GameHarness {

   /** The colour shown on the phone's display at the centre of a map cell. */
   static int cellColour(int col, int row) throws Exception {
      Field field = Common.class.getDeclaredField("emulatorContext");
      field.setAccessible(true);
      int[] pixels = ((EmulatorContext)field.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage().getData();
      return pixels[(row * 12 + 6 - screen.cameraY) * 176 + col * 12 + 6 - screen.cameraX] & 0xFFFFFF;
   }

   @Test
   public void waterSplashesAndShowsAndTheArenaIsWhereDeathReplays() throws Exception {
      start();
      play(2);
      assertEquals(22 * 12 - 60, game.playerY);
      assertEquals(-1, game.splashSlot);

      // wading in the water, rows 20 and 21 of columns 40 to 70, splashes at its surface
      place(50 * 12 - 30, 22, 1);
      waitFor("the splash", () -> game.splashSlot != -1 && game.projectiles[game.splashSlot].originY == 19 * 12 + 4);
      frames(3);
      assertEquals(0x2080E0, cellColour(46, 20));
      assertEquals(0x2080E0, cellColour(46, 21));
      assertEquals(0, cellColour(46, 19));
      place(100 * 12, 22, 1);
      waitFor("the splash's end", () -> game.splashSlot == -1);

      // past column 487 the boss comes; a death there replays from the arena
      place(486 * 12, 22, 1);
      press(RIGHT);
      waitFor("the arena", () -> game.bossArea && game.bossSlot != -1);
      release(RIGHT);
      between(() -> game.playerY = 32 * 12 + 1);
      waitFor("the level's end", () -> game.gameState != 102);
      waitForPlay();
      assertEquals(479 * 12, game.playerX);
      assertEquals(22 * 12 - 60, game.playerY);
      assertFalse(game.bossArea);
   }
}
