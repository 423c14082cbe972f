/*
 * Writes the resources the game reads from the root of its jar into src/main/resources: the
 * Multi.arc archive, the three levels' maps, the texts, the tones and blank placeholder images.
 * Run it by hand from the project's root, after changing what it writes: java tools/MakeResources.java
 * The build does not run it; its output is committed.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MakeResources {

   static final String OUT = "src/main/resources/";

   // Tile bytes. Their flags (same for every level) are indexed by the signed byte + 128.
   static final byte EMPTY = 0;
   static final byte GROUND = 1;
   static final byte PLATFORM = 2;
   static final byte RAIL = 3;
   static final byte GATE = -51;

   // Object kinds in the level records: pickup modes 0 to 2, or a Chaser.
   static final int CHASER = 3;

   // Level 2's water: the surface row and the floor row that bound it, and its columns.
   static final int WATER_TOP = 19;
   static final int WATER_BOTTOM = 22;
   static final int WATER_FROM = 40;
   static final int WATER_TO = 70;

   public static void main(String[] args) throws IOException {
      new java.io.File(OUT).mkdirs();
      byte[][][] maps = {level0(), level1(), level2()};
      int[] mapLimits = {11600, 11760, 8368};
      for(int level = 0; level < 3; ++level) {
         writeMap(level, maps[level], mapLimits[level]);
      }

      ByteArrayOutputStream arc = new ByteArrayOutputStream();
      int[] sizes = {1056, 126, 126, 36, 48, 480, 60, 171, 186, 72, 120, 60, 1344, 256, 256, 256, 208, 208, 208, 128};
      byte[][] entries = {
         waterBounds(), armAnchors(), armAnchors(), gateFrames(), bossFrames(), fontGlyphs(),
         repeat(new int[]{20, 3, 20, 63, 0, 0}, 10),
         level0Objects(), level1Objects(), level2Objects(),
         repeat(new int[]{8, 24, 44, 36, 0, 0}, 20),
         splashFrames(), playerFrames(), tileFlags(), tileFlags(), tileFlags(),
         new byte[208], new byte[208], new byte[208], tangents()
      };
      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].length != sizes[i]) {
            throw new IllegalStateException("entry " + i + " is " + entries[i].length + " bytes, not " + sizes[i]);
         }
         arc.write(entries[i]);
      }
      write("Multi.arc", arc.toByteArray());
      write("Textos.tex", texts());
      write("UnderWorld.sou", tones());
      images();
   }

   // ---- Levels: rows of tile bytes, stored as 16-tile chunks ----

   static void fill(byte[][] map, int col0, int col1, int row0, int row1, byte tile) {
      for(int row = row0; row <= row1; ++row) {
         for(int col = col0; col <= col1; ++col) {
            map[row][col] = tile;
         }
      }
   }

   /**
    * Drop in at (0,2), a step up at 40, a rail 7 rows over the floor, a wall at 80, a thin floor at
    * 100, pickups from 100 and Chasers from 114, the pit at 240.
    */
   static byte[][] level0() {
      byte[][] map = new byte[64][256];
      fill(map, 0, 39, 20, 63, GROUND);
      fill(map, 40, 255, 19, 63, GROUND);
      fill(map, 80, 81, 17, 18, GROUND);
      fill(map, 100, 111, 15, 15, PLATFORM);
      fill(map, 44, 78, 12, 12, RAIL);
      fill(map, 240, 243, 0, 63, EMPTY);
      return map;
   }

   /** Floor at row 58; the exit pit at 406 to 408, barred by the gate cells on row 60. */
   static byte[][] level1() {
      byte[][] map = new byte[64][416];
      fill(map, 0, 415, 58, 63, GROUND);
      fill(map, 406, 408, 58, 63, EMPTY);
      map[60][406] = GATE;
      map[60][408] = GATE;
      return map;
   }

   /** Floor at row 22 up to the boss arena, a wall at the left edge and a pool of water. */
   static byte[][] level2() {
      byte[][] map = new byte[32][528];
      fill(map, 0, 527, 22, 31, GROUND);
      fill(map, 0, 4, 0, 21, GROUND);
      return map;
   }

   /**
    * The .map holds each distinct chunk once, in order of first use; the .tab has one big-endian
    * offset per chunk, -1 where the chunk is the next one stored.
    */
   static void writeMap(int level, byte[][] map, int limit) throws IOException {
      ByteArrayOutputStream tiles = new ByteArrayOutputStream();
      ByteArrayOutputStream table = new ByteArrayOutputStream();
      Map<String, Integer> stored = new HashMap<>();
      for(byte[] row : map) {
         for(int col = 0; col < row.length; col += 16) {
            String key = new String(row, col, 16, "ISO-8859-1");
            Integer offset = stored.get(key);
            if(offset == null) {
               stored.put(key, tiles.size());
               tiles.write(row, col, 16);
               offset = -1;
            }
            table.write(offset >> 8);
            table.write(offset);
         }
      }
      if(tiles.size() > limit) {
         throw new IllegalStateException("Fase" + level + ".map is " + tiles.size() + " bytes");
      }
      write("Fase" + level + ".map", tiles.toByteArray());
      write("Fase" + level + ".tab", table.toByteArray());
   }

   static byte[] tileFlags() {
      byte[] flags = new byte[256];
      flags[GROUND + 128] = 3;
      flags[PLATFORM + 128] = 2;
      flags[RAIL + 128] = 16;
      flags[GATE + 128] = 3;
      return flags;
   }

   static byte[] waterBounds() {
      byte[] bounds = new byte[1056];
      for(int col = WATER_FROM; col <= WATER_TO; ++col) {
         bounds[col * 2] = WATER_TOP;
         bounds[col * 2 + 1] = WATER_BOTTOM;
      }
      return bounds;
   }

   // ---- Level objects: a big-endian column, then kind << 6 | row ----

   static ByteArrayOutputStream objects = new ByteArrayOutputStream();

   static void object(int col, int row, int kind) {
      objects.write(col >> 8);
      objects.write(col);
      objects.write(kind << 6 | row);
   }

   /**
    * Chasers stand on the floor row; pickups lie just above it, cycling through the modes, at least
    * three columns apart so that the player takes one at a time.
    */
   static byte[] placeObjects(int floor, int chasers, int chaserFrom, int chaserStep, int pickups, int pickupFrom, int pickupSpan) {
      objects.reset();
      for(int i = 0; i < chasers; ++i) {
         object(chaserFrom + i * chaserStep, floor, CHASER);
      }
      for(int i = 0; i < pickups; ++i) {
         object(pickupFrom + i * pickupSpan / pickups, floor - 1, i % 3);
      }
      return objects.toByteArray();
   }

   static byte[] level0Objects() {
      return placeObjects(19, 12, 114, 10, 45, 100, 138);
   }

   static byte[] level1Objects() {
      // No Chaser stands near the switch at column 266, so the player's strike there is no shot.
      return placeObjects(58, 16, 30, 13, 46, 30, 365);
   }

   static byte[] level2Objects() {
      return placeObjects(22, 6, 100, 60, 18, 90, 360);
   }

   // ---- Frame records: offsetX, offsetY, width, height, srcX - 128, srcY - 128 ----

   static byte[] repeat(int[] record, int count) {
      byte[] data = new byte[record.length * count];
      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)(i % record.length < 4 ? record[i % record.length] : record[i % record.length] - 128);
      }
      return data;
   }

   static byte[] join(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(byte[] part : parts) {
         out.write(part, 0, part.length);
      }
      return out.toByteArray();
   }

   /** The body frames; the rest of the 112 are the arms, drawn as a hand in front. */
   static boolean isBodyFrame(int frame) {
      return frame < 7 || frame >= 21 && frame < 27 || frame >= 42 && frame < 61 || frame >= 63 && frame < 68;
   }

   static byte[] playerFrames() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int frame = 0; frame < 112; ++frame) {
         byte[] part = isBodyFrame(frame) ? repeat(new int[]{16, 0, 28, 60, 0, 0}, 1) : repeat(new int[]{40, 36, 8, 6, 28, 0}, 1);
         out.write(part, 0, 6);
         out.write(new byte[6], 0, 6);
      }
      return out.toByteArray();
   }

   /** Per body frame, the arms' anchor point; all alike, so the arms keep to the body. */
   static byte[] armAnchors() {
      return repeat(new int[]{30, 26, 0, 0, 0, 0}, 21);
   }

   /** Door, lintel, switch box and three switch lights. */
   static byte[] gateFrames() {
      return join(repeat(new int[]{0, 21, 36, 12, 0, 0}, 1), repeat(new int[]{0, 17, 36, 4, 0, 12}, 1),
            repeat(new int[]{0, 0, 24, 24, 0, 16}, 1), repeat(new int[]{8, 6, 8, 8, 24, 16}, 3));
   }

   static byte[] bossFrames() {
      return repeat(new int[]{0, 20, 100, 60, 0, 0}, 8);
   }

   /** Six splash frames (and a spare), then three of the falling crawler. */
   static byte[] splashFrames() {
      return join(repeat(new int[]{0, -8, 40, 12, 12, 0}, 7), repeat(new int[]{0, 0, 16, 16, 12, 12}, 3));
   }

   /** 80 glyphs from '0', 16 to a row of 8x14 cells; glyph 10 gives the width of a gap. */
   static byte[] fontGlyphs() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int glyph = 0; glyph < 80; ++glyph) {
         out.write(repeat(new int[]{0, 1, glyph == 10 ? 4 : 7, 12, glyph % 16 * 8, glyph / 16 * 14}, 1), 0, 6);
      }
      return out.toByteArray();
   }

   /** tan of the middle of each of the 64 steps in a quarter turn, in 10-bit fixed point. */
   static byte[] tangents() {
      byte[] data = new byte[128];
      for(int i = 0; i < 64; ++i) {
         int value = (int)Math.min(32767, Math.round(Math.tan((i + 0.5) * Math.PI / 128) * 1024));
         data[i * 2] = (byte)(value >> 8);
         data[i * 2 + 1] = (byte)value;
      }
      return data;
   }

   // ---- Texts: a count of groups, each a count of strings, each a length and its bytes ----

   /**
    * Groups 10, 11 and 13 are wrapped to the screen; the others are drawn on one line each, at most
    * 22 glyphs wide.
    */
   static byte[] texts() throws IOException {
      String[][] groups = {
         {"New game"},
         {"Continue"},
         {"Music off", "Music on"},
         {"Sound off", "Sound on"},
         {"Instructions"},
         {"Credits"},
         {"Quit"},
         {"Exit"},
         {"You left the level"},
         {"Now entering", "The Outskirts", "The Sewers", "The Flooded Deep"},
         {
            "Left and right or 4 and 6 walk and climb a low step",
            "Up or 2 jumps",
            "Press twice toward where you face or press 0 to dash",
            "Down or 8 crouches",
            "Hold down to leap high",
            "Press down again while crouched to drop through a thin floor",
            "Fire or 5 strikes and more presses follow up",
            "With an enemy ahead fire shoots and each shot costs a bullet",
            "Boxes give back health or bullets",
            "The left soft key pauses",
            "Fire or the right soft key selects"
         },
         {"UnderWorld", "Made by the UnderWorld team", "Thanks for playing"},
         {"Easy", "Normal", "Hard"},
         {
            "Find the pit at the end of the road",
            "Strike the switch to open the gate",
            "The beast waits beyond the water"
         },
         {"The beast has fallen"}
      };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      short16(out, groups.length);
      for(String[] group : groups) {
         short16(out, group.length);
         for(String text : group) {
            short16(out, text.length());
            out.write(text.getBytes("ISO-8859-1"));
         }
      }
      return out.toByteArray();
   }

   static void short16(ByteArrayOutputStream out, int value) {
      out.write(value >> 8);
      out.write(value);
   }

   // ---- Tones: a count, then each as a length and a Nokia Smart Messaging ringing tone ----

   static ByteArrayOutputStream toneBytes = new ByteArrayOutputStream();
   static int bitBuffer;
   static int bitCount;

   static void bits(int value, int count) {
      for(int i = count - 1; i >= 0; --i) {
         bitBuffer = bitBuffer << 1 | value >> i & 1;
         if(++bitCount == 8) {
            toneBytes.write(bitBuffer);
            bitBuffer = 0;
            bitCount = 0;
         }
      }
   }

   /** notes: pairs of note (1 = C to 12 = B, 0 rests) and duration (2 = quarter, 3 = eighth...). */
   static byte[] tone(int tempo, int... notes) {
      toneBytes.reset();
      bits(2, 8);          // command length
      bits(0x25, 7);       // ringing tone programming
      bits(0x1D, 7);       // sound
      bits(1, 3);          // basic song
      bits(0, 4);          // no title
      bits(1, 8);          // one pattern
      bits(0, 3);          // pattern header: pattern A, no loop
      bits(0, 2);
      bits(0, 4);
      bits(2 + notes.length / 2, 8);
      bits(4, 3);          // tempo
      bits(tempo, 5);
      bits(2, 3);          // scale 2
      bits(1, 2);
      for(int i = 0; i < notes.length; i += 2) {
         bits(1, 3);
         bits(notes[i], 4);
         bits(notes[i + 1], 3);
         bits(0, 2);
      }
      if(bitCount > 0) {
         bits(0, 8 - bitCount);
      }
      bits(0, 8);          // command end
      return toneBytes.toByteArray();
   }

   static byte[] tones() {
      byte[][] slots = {
         tone(20, 10, 4),                                                      // 0 shot
         tone(14, 1, 3, 5, 3, 8, 3, 5, 3, 6, 3, 10, 3, 8, 2, 0, 3, 1, 3, 4, 3, 8, 3, 4, 3, 3, 2, 1, 2), // 1 music
         tone(18, 1, 4, 5, 4, 8, 4, 12, 2),                                    // 2 level done
         tone(12, 8, 3, 5, 3, 1, 2),                                           // 3 fall or death
         tone(22, 8, 4, 12, 4),                                                // 4 pickup
         tone(16, 5, 3)                                                        // 5 spare
      };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      short16(out, slots.length);
      for(byte[] slot : slots) {
         short16(out, slot.length);
         out.write(slot, 0, slot.length);
      }
      return out.toByteArray();
   }

   // ---- Blank placeholder images, one flat colour each ----

   static void image(String name, int width, int height, int rgb) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            image.setRGB(x, y, 0xFF000000 | rgb);
         }
      }
      if(name.equals("Tiles")) {
         // the cell of tile 0, the empty tile, is transparent
         for(int y = 0; y < 12; ++y) {
            for(int x = 0; x < 12; ++x) {
               image.setRGB(x, y, 0);
            }
         }
      }
      ImageIO.write(image, "png", new java.io.File(OUT + name + ".png"));
   }

   static void images() throws IOException {
      image("Loading", 100, 16, 0xC08040);
      image("Sony", 120, 60, 0x4060C0);
      image("Microjocs", 120, 60, 0x40C060);
      image("Portada", 176, 208, 0x602080);
      image("Font", 128, 70, 0xF0F0F0);
      image("Menu", 176, 46, 0x806020);
      image("Panel", 176, 44, 0x505050);
      image("Tiles", 192, 192, 0x8C6A3C);
      image("Selene", 36, 60, 0xE0C0A0);
      image("Lobo", 44, 36, 0x909090);
      image("Humano", 20, 63, 0x30A030);
      image("Enemigo", 100, 60, 0xA02020);
      image("Compuerta", 36, 40, 0xC0C000);
      image("Salpicar", 52, 28, 0x2080E0);
   }

   static void write(String name, byte[] data) throws IOException {
      try(OutputStream out = new FileOutputStream(OUT + name)) {
         out.write(data);
      }
   }
}
