/*
 * Runs the game's full-screen canvas. It loads level data from one packed archive and a set of PNG
 * images while drawing a progress bar, then renders a tile-scrolled level with sprites and a
 * status panel, draws menus and scrolling text with a bitmap font, and drives tone sounds and
 * vibration. The first paint stores the Graphics object, and the screen drawing methods draw
 * through that stored object, so they need that first paint to have happened. processPending and
 * handleRequests turn request flags on the shared Game object into calls to updateMenu or
 * drawGameWorld. Map drawing goes through a wrap-around back buffer that redrawMapCache fills and
 * drawMapView copies; initMap must create that buffer before loadMap or any camera call, and the
 * scrolling text borrows the same image.
 */
package UnderWorld;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia FullCanvas gives the whole display to the game, with no title or command area, and
 * delivers the soft keys to keyPressed as ordinary key codes.
 */
public class GameScreen extends FullCanvas {
   boolean active = true;
   Game game;
   Graphics graphics;
   DirectGraphics directGraphics;
   long startTime;
   long lastTime;
   int frameTick;
   int frameFlag;
   /**
    * Byte lengths of the 20 entries stored back to back in /Multi.arc, in entry order.
    * readArchiveEntry sums the lengths before an entry to find where it starts, then reads exactly
    * this many bytes.
    */
   int[] resourceSizes = {
      1056, 126, 126, 36, 48, 480, 60, 171, 186, 72,
      120, 60, 1344, 256, 256, 256, 208, 208, 208, 128
   };
   /**
    * Direction of the last key press, each -1, 0 or 1 on its axis. digitKey and softKey below come
    * from the same press, and all four are cleared together on release.
    */
   int dirX;
   int dirY;
   int digitKey;
   /**
    * -1 for the left soft key, 1 for the right soft key, 2 for fire or the 5 key, and 0 otherwise.
    */
   int softKey;
   /**
    * Seven rectangles in panelImage, four ints each in the order x, y, width, height, read through
    * the getHud and setHud helpers and drawFrameFromTable. Entries 2 and 6 are rewritten each time
    * the health and bullet bars are drawn. Entry 5 is 25 pixels tall, which matches the strip
    * loadAssets leaves below the map view.
    */
   int[] hudRects = {
      136, 37, 4, 6, 60, 0, 10, 10, 0, 37, 82, 7,
      0, 4, 59, 8, 100, 0, 76, 12, 0, 12, 176, 25,
      84, 37, 31, 7
   };
   int screenWidth = this.getWidth();
   int screenHeight = this.getHeight();
   /**
    * A queued screen fill and a queued centred image, which the next processPending draws and
    * clears; they let images be loaded before any Graphics object exists.
    */
   boolean redrawPending = false;
   int fillColor;
   Image pendingImage;
   boolean firstPaint = true;
   static final int TILE_SIZE = 12;
   /**
    * Non-null only while loading; paint draws it with a bar whose width follows loadStep, which
    * counts from 0 to 8.
    */
   Image loadingImage;
   int loadStep = 0;
   Image tilesImage;
   Image seleneImage;
   Image loboImage;
   Image humanoImage;
   Image levelImage;
   Image panelImage;
   Image enemyImage;
   Image gateImage;
   Image splashImage;
   /**
    * Placeholder arrays that loadAssets and setupLevel replace with archive entries.
    */
   byte[] backArmAnchors = new byte[128];
   byte[] frontArmAnchors = new byte[128];
   byte[] spriteFrames = new byte[1344];
   byte[] enemyFrames = new byte[480];
   byte[] humanFrames = new byte[240];
   byte[] levelFrames = new byte[72];
   byte[] currentMap;
   /**
    * Two bytes per map column: a first row number and a second, larger one. On level 2,
    * redrawMapCache and drawRegionTiles put the overlay image only on rows strictly between them.
    */
   byte[] rowBounds;
   byte[] bossFrames;
   byte[] gateData;
   byte[] splashData;
   /**
    * One entry per level, indexed by game.levelIndex: mapLayers comes from archive entries 16 to
    * 18 and levelTiles from entries 13 to 15.
    */
   byte[][] mapLayers;
   byte[][] levelTiles;
   byte[] fontData;
   Image fontImage;
   Image menuImage;
   /**
    * Text lines grouped by purpose and indexed [group][line]; each line is a byte string that
    * setMenuState turns into a String.
    */
   byte[][][] textData;
   /**
    * menuTop is the y of the menu text box and menuBottom is its height, both set in
    * enterMenuScreen; the footer strip of menuImage is drawn at their sum.
    */
   int menuTop;
   int menuBottom;
   int fontCellWidth;
   int fontCellHeight;
   Image fontSheet;
   byte[] fontGlyphs;
   boolean menuActive = false;
   boolean menuDirty = false;
   /**
    * 1 for a static dialog, 2 for scrolling text, 3 for a selectable option list.
    */
   int menuMode;
   int menuSelection;
   int pendingAction;
   /**
    * Parallel arrays with one slot per menu entry: menuLines holds the entry's choice strings, and
    * menuOptions holds {alignment, action code, selected choice index}.
    */
   String[][] menuLines;
   int[][] menuOptions;
   /**
    * Scrolling-text state: scrollOffset is the pixel position inside the current line step,
    * scrollLine is the next line to draw, and scrollLinesLeft counts the blank steps still to
    * scroll after the last line.
    */
   boolean scrolling;
   int scrollOffset;
   int scrollLine;
   int scrollLinesLeft;
   int scrollBgColor;
   int scrollWidth;
   int scrollHeight;
   int scrollStep;
   Image scrollSnapshot;
   Graphics scrollGraphics;
   String[][] scrollLines;
   /**
    * Text box in pixels of the target Graphics; drawTextAligned adds its origin to every glyph and
    * aligns text within its width and height.
    */
   int boxX;
   int boxY;
   int boxWidth;
   int boxHeight;
   int fontOriginX;
   int fontOriginY;
   int charGap = 1;
   int lineGap = 1;
   /**
    * Pen position inside the text box; each drawn line moves textY down by one line height.
    */
   int textX;
   int textY;
   /**
    * Added to cameraX on every scrollCamera call; loadMap resets it to 0.
    */
   int mapShiftX;
   byte[] mapTiles;
   int mapCols;
   int mapRows;
   int camTileX;
   int camTileY;
   /**
    * Wrap-around back buffer holding the tiles around the camera. For each buffer cell, mapCache
    * keeps the code of the tile last drawn there, so redrawMapCache skips unchanged cells; -1
    * forces a redraw.
    */
   Image mapBufferImage;
   Graphics mapBufferGraphics;
   short[] mapCache;
   /**
    * Buffer size in tiles, and the buffer cell that holds the camera's top-left tile; the offsets
    * are the camera tile modulo the buffer size.
    */
   int bufferCols;
   int bufferRows;
   int bufferOffsetCol;
   int bufferOffsetRow;
   int tileSheetCols;
   /**
    * Top-left corner of the view in map pixels; viewWidth and viewHeight give the size of the map
    * area on screen.
    */
   int cameraX;
   int cameraY;
   int viewWidth;
   int viewHeight;
   Sound[] sounds;
   /**
    * Index into sounds of the sound last started, or -1 once stopSound has stopped it.
    */
   int currentSound;
   /**
    * Values currently drawn on the panel; drawGameWorld moves them one step per frame towards
    * game.bullets and game.health.
    */
   int shownBullets;
   int shownHealth;
   boolean hudDirty;
   /**
    * Current state and the state before it, as passed to setMenuState.
    */
   int menuState;
   int previousMenuState;

   /**
    * Only queues the loading image; nothing is drawn here, because paint has not yet supplied a
    * Graphics object.
    */
   public GameScreen(Game game) {
      this.game = game;
      System.gc();
      this.startLoading();
      System.gc();
   }

   public void showNotify() {
      this.game.backgrounded = false;
   }

   /**
    * showNotify clears only backgrounded, so pausedByUser stays set after the canvas is shown
    * again.
    */
   public void hideNotify() {
      this.game.backgrounded = true;
      this.game.pausedByUser = true;
   }

   public void paint(Graphics g) {
      // Only the first call stores g, and only then are the queued fill and image drawn; all later
      // drawing keeps using the stored object.
      if(this.firstPaint) {
         this.firstPaint = false;
         this.graphics = g;
         this.directGraphics = DirectUtils.getDirectGraphics(g);
         this.processPending();
      }

      // Progress bar: the 3-pixel strip at row 11 of the loading image is first filled with the
      // colour fillScreen just set. It is then redrawn from the image over only barWidth pixels,
      // which scaleValue derives from loadStep out of 8 steps against the image width.
      if(this.loadingImage != null) {
         this.fillScreen(7077888);
         int x = (this.screenWidth - this.loadingImage.getWidth()) / 2;
         int y = (this.screenHeight - this.loadingImage.getHeight()) / 2;
         this.drawImage(this.loadingImage, x, y);
         this.graphics.setClip(x, y + 11, this.loadingImage.getWidth(), 3);
         this.graphics.fillRect(x, y + 11, this.loadingImage.getWidth(), 3);
         int barWidth = this.game.scaleValue(this.loadStep, 8, this.loadingImage.getWidth());
         this.drawClipped(this.loadingImage, 0, 11, barWidth, 3, x, y + 11);
      }

   }

   /**
    * Opens the archive afresh on every call. For index 3 it skips 1056 + 126 + 126 = 1308 bytes
    * and reads 36. Exceptions are ignored, so the caller still gets an array of the listed size,
    * filled only as far as the read got.
    */
   public byte[] readArchiveEntry(int index) {
      System.gc();
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/Multi.arc"));
      byte[] data = new byte[this.resourceSizes[index]];

      try {
         // skip every entry stored before the requested one
         for(int i = 0; i < index; ++i) {
            in.skipBytes(this.resourceSizes[i]);
         }

         in.readFully(data, 0, data.length);
         in.close();
      } catch (Exception e) {
         ;
      }

      System.gc();
      return data;
   }

   /**
    * Reads a table of byte arrays: a big-endian 16-bit count, then for each entry a big-endian
    * 16-bit length followed by that many bytes, so a file starting 00 02 holds two entries. If
    * reading fails, the table is returned as far as it was built, or null if the count was never
    * read.
    */
   public byte[][] loadByteTable(String path) {
      System.gc();
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      byte[][] table = null;

      try {
         int count = in.read() << 8 | in.read();
         table = new byte[count][];

         for(int i = 0; i < table.length; ++i) {
            int length = in.read() << 8 | in.read();
            table[i] = new byte[length];
            in.readFully(table[i], 0, length);
         }

         in.close();
      } catch (Exception e) {
         ;
      }

      System.gc();
      return table;
   }

   /**
    * Keeps only the most recent key. All four input fields are cleared, set from the game action,
    * then set again from the raw key code, so a number key can give a diagonal that getGameAction
    * alone does not.
    */
   public void keyPressed(int keyCode) {
      this.dirX = 0;
      this.dirY = 0;
      this.digitKey = 0;
      this.softKey = 0;
      switch(this.getGameAction(keyCode)) {
      case UP:
         this.dirY = -1;
         break;
      case LEFT:
         this.dirX = -1;
         break;
      case RIGHT:
         this.dirX = 1;
         break;
      case DOWN:
         this.dirY = 1;
         break;
      case FIRE:
         this.softKey = 2;
         break;
      default:
         break;
      }

      switch(keyCode) {
      // Nokia FullCanvas reports the right soft key as -7 and the left one as -6.
      case -7:
         this.softKey = 1;
         break;
      case -6:
         this.softKey = -1;
         break;
      // '#' and '*' keep their character codes; '0' becomes 10, so that 0 still means no digit.
      case 35:
         this.digitKey = 35;
         break;
      case 42:
         this.digitKey = 42;
         break;
      case 48:
         this.digitKey = 10;
         break;
      // Keys 1 to 9 form a direction pad around 5: keys 1, 3, 7 and 9 give diagonals, and 5 acts
      // as fire.
      case 49:
         this.digitKey = 1;
         this.dirX = -1;
         this.dirY = -1;
         break;
      case 50:
         this.digitKey = 2;
         this.dirY = -1;
         break;
      case 51:
         this.digitKey = 3;
         this.dirX = 1;
         this.dirY = -1;
         break;
      case 52:
         this.digitKey = 4;
         this.dirX = -1;
         break;
      case 53:
         this.digitKey = 5;
         this.softKey = 2;
         break;
      case 54:
         this.digitKey = 6;
         this.dirX = 1;
         break;
      case 55:
         this.digitKey = 7;
         this.dirX = -1;
         this.dirY = 1;
         break;
      case 56:
         this.digitKey = 8;
         this.dirY = 1;
         break;
      case 57:
         this.digitKey = 9;
         this.dirX = 1;
         this.dirY = 1;
      }

   }

   /**
    * Any release clears the whole input state, even while another key is still held.
    */
   public void keyReleased(int keyCode) {
      this.dirX = 0;
      this.dirY = 0;
      this.digitKey = 0;
      this.softKey = 0;
   }

   public void drawCentered(Image image) {
      this.drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), (this.screenWidth - image.getWidth()) / 2, (this.screenHeight - image.getHeight()) / 2);
   }

   public void drawImage(Image image, int x, int y) {
      this.drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
   }

   /**
    * Draws the part of image that starts at (srcX, srcY) into the rectangle at (x, y). It clips to
    * that rectangle and places the whole image so the source corner lands on it; anchor 20 is TOP
    * | LEFT. Only rectangles that start right of or below the screen are skipped.
    */
   public void drawClipped(Image image, int srcX, int srcY, int width, int height, int x, int y) {
      if(x < this.screenWidth && y < this.screenHeight) {
         this.graphics.setClip(x, y, width, height);
         this.graphics.drawImage(image, x - srcX, y - srcY, 20);
      }
   }

   /**
    * Same placement as drawClipped but on a given Graphics with no screen check, so it also draws
    * into off-screen buffers.
    */
   public void drawImageOn(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
   }

   /**
    * The clip is the given clip rectangle narrowed to the width by height region at (offsetX,
    * offsetY) inside it. The image is placed so (srcX, srcY) appears at that region's corner.
    */
   public void drawSubRegion(Image image, int srcX, int srcY, int width, int height, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight) {
      this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      this.graphics.clipRect(offsetX + clipX, offsetY + clipY, width, height);
      this.graphics.drawImage(image, offsetX + clipX - srcX, offsetY + clipY - srcY, 20);
   }

   /**
    * A frame record is six signed bytes: x offset, y offset, width, height, source x, source y.
    * Zero width marks an empty frame, and a negative width or height mirrors that axis, giving
    * flip bits 1 and 2 for drawFlipped. Source coordinates are stored minus 128 so that a signed
    * byte covers 0 to 255; a stored -128 is column 0. Subtracting the camera turns the world
    * position into a screen position.
    */
   public void drawSpriteFrame(Image image, int x, int y, int frame, byte[] frames) {
      int pos = frame * 6;
      byte offsetX = frames[pos++];
      byte offsetY = frames[pos++];
      int width = frames[pos++];
      if(width != 0) {
         int height = frames[pos++];
         byte flip = 0;
         if(width < 0) {
            width *= -1;
            flip |= 1;
         }

         if(height < 0) {
            height *= -1;
            flip |= 2;
         }

         this.drawFlipped(image, frames[pos++] + 128, frames[pos++] + 128, width, height, x + offsetX - this.cameraX, y + offsetY - this.cameraY, flip);
      }
   }

   /**
    * Draws a frame made of parts consecutive records. The frame starts at frame × parts × 6, and
    * drawing stops at the first record with zero width.
    */
   public void drawSpriteSequence(Image image, int x, int y, int frame, byte[] frames, int parts) {
      int pos = frame * (parts * 6);

      for(int part = 0; part < parts; ++part) {
         byte offsetX = frames[pos++];
         byte offsetY = frames[pos++];
         int width = frames[pos++];
         if(width == 0) {
            return;
         }

         int height = frames[pos++];
         byte flip = 0;
         if(width < 0) {
            width *= -1;
            flip |= 1;
         }

         if(height < 0) {
            height *= -1;
            flip |= 2;
         }

         this.drawFlipped(image, frames[pos++] + 128, frames[pos++] + 128, width, height, x + offsetX - this.cameraX, y + offsetY - this.cameraY, flip);
      }

   }

   /**
    * Works like drawSpriteSequence, but the width is taken as stored and only a negative height
    * gives a flip. mirrorWidth is the width of the sprite box used to reflect each part's x offset
    * in the mirrored branch.
    */
   public void drawSpriteRow(Image image, int x, int y, int frame, byte[] frames, int mirrorWidth, int parts) {
      int pos = frame * (parts * 6);
      if(pos < frames.length) {
         for(int part = 0; part < parts; ++part) {
            byte offsetX = frames[pos++];
            byte offsetY = frames[pos++];
            byte width;
            if((width = frames[pos++]) == 0) {
               return;
            }

            int height = frames[pos++];
            int flip = 0;
            if(height < 0) {
               height *= -1;
               flip = 2;
            }

            this.drawFlipped(image, frames[pos++] + 128, frames[pos++] + 128, width, height, x + offsetX - this.cameraX, y + offsetY - this.cameraY, flip);
         }

      } else {
         // frame numbers past the table reuse its frames mirrored horizontally
         int mirroredPos = pos - frames.length;

         // With one part per frame and a 480-byte table of 80 frames, frame 85 gives pos 510 and
         // mirroredPos 30, so record 5 is drawn mirrored.
         for(int part = 0; part < parts; ++part) {
            byte offsetX = frames[mirroredPos++];
            byte offsetY = frames[mirroredPos++];
            byte width;
            if((width = frames[mirroredPos++]) == 0) {
               return;
            }

            int height = frames[mirroredPos++];
            int flip;
            if(height < 0) {
               height *= -1;
               flip = 3;
            } else {
               flip = 1;
            }

            // Each part's x offset is reflected inside mirrorWidth: with mirrorWidth 60, width 20
            // and offset 5, the part starts 35 pixels into the box. Flip 1 mirrors horizontally,
            // and 3 also applies the vertical flip from a negative height.
            this.drawFlipped(image, frames[mirroredPos++] + 128, frames[mirroredPos++] + 128, width, height, x + (mirrorWidth - width - offsetX) - this.cameraX, y + offsetY - this.cameraY, flip);
         }

      }
   }

   /**
    * Skips regions lying wholly outside the screen, then clips to the map view and to the region.
    * DirectGraphics mirrors the whole image, so a region at srcX ends up at imageWidth - srcX -
    * width. With a 100-pixel image, srcX 10 and width 20, that is 70, and the image is drawn at x
    * - 70. 8192 and 16384 are the Nokia FLIP_HORIZONTAL and FLIP_VERTICAL values; 180 is
    * ROTATE_180, which equals both flips.
    */
   public void drawFlipped(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip) {
      if(x <= this.screenWidth && x + width >= 0 && y <= this.screenHeight && y + height >= 0) {
         this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         this.graphics.clipRect(x, y, width, height);
         switch(flip) {
         case 0:
            this.graphics.drawImage(image, x - srcX, y - srcY, 20);
            break;
         case 1:
            this.directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y - srcY, 20, 8192);
            break;
         case 2:
            this.directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight() + height, 20, 16384);
            break;
         case 3:
            this.directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y + srcY - image.getHeight() + height, 20, 180);
         }

      }
   }

   /**
    * Entry index occupies hudRects[index × 4] to [index × 4 + 3]; the setters below write the same
    * slots.
    */
   public int getHudX(int index) {
      return this.hudRects[index * 4 + 0];
   }

   public int getHudY(int index) {
      return this.hudRects[index * 4 + 1];
   }

   public int getHudWidth(int index) {
      return this.hudRects[index * 4 + 2];
   }

   public int getHudHeight(int index) {
      return this.hudRects[index * 4 + 3];
   }

   public void setHudX(int index, int value) {
      this.hudRects[index * 4 + 0] = value;
   }

   public void setHudY(int index, int value) {
      this.hudRects[index * 4 + 1] = value;
   }

   public void setHudWidth(int index, int value) {
      this.hudRects[index * 4 + 2] = value;
   }

   public void setHudHeight(int index, int value) {
      this.hudRects[index * 4 + 3] = value;
   }

   /**
    * Treats the image as a strip of same-sized frames laid out to the right of the entry's
    * rectangle, so frame n moves the source x by n × width. Digit entry 0, at x 136 and 4 pixels
    * wide, shows digit 7 from x 164. inView true clips to the map view; false clips to the whole
    * screen, which the panel below the view needs.
    */
   public void drawFrameFromTable(Image image, int[] table, int entry, int frame, int x, int y, boolean inView) {
      int pos = entry << 2;
      int srcX = table[pos++];
      int srcY = table[pos++];
      int width = table[pos++];
      int height = table[pos++];
      if(x <= this.screenWidth && x + width >= 0 && y <= this.screenHeight && y + height >= 0) {
         srcX += frame * width;
         if(inView) {
            this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         } else {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         this.graphics.clipRect(x, y, width, height);
         this.graphics.drawImage(image, x - srcX, y - srcY, 20);
      }
   }

   /**
    * Returns null when the PNG cannot be read; only IOException is caught.
    */
   public Image loadImage(String path) {
      Image image = null;
      System.gc();

      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         System.out.println("Error leyendo PNG: " + path);
      }

      System.gc();
      return image;
   }

   /**
    * The loading image is also kept in loadingImage because processPending clears pendingImage
    * after drawing it once.
    */
   public void startLoading() {
      this.beginImageLoad("/Loading.png", 0);
      this.loadingImage = this.pendingImage;
      this.fillColor = 0;
      this.redrawPending = true;
   }

   /**
    * Loads the assets in a fixed order and raises loadStep from 1 to 8 after each group. repaint
    * followed by serviceRepaints makes paint run at once, so the progress bar advances while this
    * method is still busy.
    */
   public void loadAssets() {
      this.loadSounds();
      // The map view leaves 25 pixels at the bottom for the status panel, the height of panel
      // entry 5.
      this.initMap(this.screenWidth, this.screenHeight - 25);
      this.backArmAnchors = this.readArchiveEntry(1);
      this.frontArmAnchors = this.readArchiveEntry(2);
      this.spriteFrames = this.readArchiveEntry(12);
      this.enemyFrames = this.readArchiveEntry(10);
      this.humanFrames = this.readArchiveEntry(6);
      this.loadStep = 1;
      this.repaint();
      this.serviceRepaints();
      this.mapLayers = new byte[3][];
      this.mapLayers[0] = this.readArchiveEntry(16);
      this.mapLayers[1] = this.readArchiveEntry(17);
      this.mapLayers[2] = this.readArchiveEntry(18);
      this.loadStep = 2;
      this.repaint();
      this.serviceRepaints();
      this.levelTiles = new byte[3][];
      this.levelTiles[0] = this.readArchiveEntry(13);
      this.levelTiles[1] = this.readArchiveEntry(14);
      this.levelTiles[2] = this.readArchiveEntry(15);
      this.loadStep = 3;
      this.repaint();
      this.serviceRepaints();
      this.fontData = this.readArchiveEntry(5);
      this.fontImage = this.loadImage("/Font.png");
      this.menuImage = this.loadImage("/Menu.png");
      this.textData = this.game.loadTileGrid("/Textos.tex");
      this.loadStep = 4;
      this.repaint();
      this.serviceRepaints();
      System.gc();
      this.tilesImage = this.loadImage("/Tiles.png");
      this.seleneImage = this.loadImage("/Selene.png");
      this.loboImage = this.loadImage("/Lobo.png");
      this.humanoImage = this.loadImage("/Humano.png");
      this.panelImage = this.loadImage("/Panel.png");
      this.loadStep = 5;
      this.repaint();
      this.serviceRepaints();
      this.bossFrames = this.readArchiveEntry(4);
      this.enemyImage = this.loadImage("/Enemigo.png");
      this.loadStep = 6;
      this.repaint();
      this.serviceRepaints();
      this.rowBounds = this.readArchiveEntry(0);
      this.gateData = this.readArchiveEntry(3);
      this.gateImage = this.loadImage("/Compuerta.png");
      this.loadStep = 7;
      this.repaint();
      this.serviceRepaints();
      this.splashData = this.readArchiveEntry(11);
      this.splashImage = this.loadImage("/Salpicar.png");
      this.loadStep = 8;
      this.repaint();
      this.serviceRepaints();
      // Clearing loadingImage stops paint from drawing the progress bar.
      this.loadingImage = null;
   }

   /**
    * Queues a fill and an image for the next processPending instead of drawing now.
    */
   public void beginImageLoad(String path, int color) {
      this.fillColor = color;
      this.redrawPending = true;
      this.pendingImage = this.loadImage(path);
   }

   /**
    * Draws immediately through the stored Graphics and then drops the image, so it needs the first
    * paint to have happened.
    */
   public void showImage(String path, int color) {
      this.fillScreen(color);
      this.pendingImage = this.loadImage(path);
      if(this.pendingImage != null) {
         this.drawCentered(this.pendingImage);
         this.pendingImage = null;
         System.gc();
      }

   }

   public void fillScreen(int color) {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setColor(color);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * The fill goes first so the image ends up on top; then any menu or world redraw the game asked
    * for follows.
    */
   public void processPending() {
      if(this.redrawPending) {
         this.redrawPending = false;
         this.fillScreen(this.fillColor);
      }

      if(this.pendingImage != null) {
         this.drawCentered(this.pendingImage);
         this.pendingImage = null;
         System.gc();
      }

      this.handleRequests();
   }

   /**
    * Each request flag on game is cleared before it is served; when both are set, the menu is
    * redrawn before the world.
    */
   public void handleRequests() {
      if(this.game.redrawNeeded) {
         this.game.redrawNeeded = false;
         this.updateMenu();
      }

      if(this.game.worldRedrawNeeded) {
         this.game.worldRedrawNeeded = false;
         this.drawGameWorld();
      }

   }

   public void releaseMemory() {
      System.gc();
   }

   public void setupLevel() {
      // Levels 1 and 2 swap in their own frame table and image for the shared levelFrames and
      // levelImage slots.
      switch(this.game.levelIndex) {
      case 1:
         this.levelFrames = this.gateData;
         this.levelImage = this.gateImage;
         break;
      case 2:
         this.levelFrames = this.splashData;
         this.levelImage = this.splashImage;
      }

      // The panel values restart at 0, so health and bullets count up to their real values one
      // step per frame; hudDirty forces a panel redraw.
      this.currentMap = this.mapLayers[this.game.levelIndex];
      this.shownHealth = 0;
      this.shownBullets = 0;
      this.hudDirty = true;
      this.loadLevelTables();
   }

   /**
    * Selects this level's tile flags and rebuilds the whole map buffer from game.tileMap, using 16
    * tiles per row in the tile sheet.
    */
   public void loadLevelTables() {
      this.hudDirty = true;
      this.game.tileFlags = this.levelTiles[this.game.levelIndex];
      this.loadMap(this.game.tileMap, this.game.mapWidth, this.game.mapHeight, 16);
   }

   public void onPause() {
   }

   public void releaseMemoryOnExit() {
      System.gc();
   }

   public void releaseMemoryOnHide() {
      System.gc();
   }

   public void onResume() {
   }

   /**
    * Draws one game frame. The camera eases towards a point near the player, the map buffer is
    * copied, and pickups, sprites and level pieces follow; the panel is redrawn only when its
    * shown values change. The camera target leads by a fifth of the screen in the facing
    * direction, 35 pixels on a 176-pixel screen. It moves up by an eighth of the screen height in
    * player state 1, and down by the same amount in states 2 and 6.
    */
   public void drawGameWorld() {
      int centerX = this.game.playerX + 20;
      centerX += this.game.facingDir != 1?-(this.screenWidth / 5):this.screenWidth / 5;
      int centerY;
      if(this.game.playerState != 1) {
         if(this.game.playerState == 2) {
            centerY = this.game.playerY + 15;
            centerY += this.screenHeight / 8;
         } else if(this.game.playerState == 6) {
            centerY = this.game.playerY + 15;
            centerY += this.screenHeight / 8;
         } else {
            centerY = this.game.playerY + 15;
         }
      } else {
         centerY = this.game.playerY + 15;
         centerY -= this.screenHeight / 8;
      }

      this.centerOn(centerX, centerY);
      this.drawMapView(this.graphics);

      // Pickups sit on tile coordinates, so their pixel position is tile × 12; each uses panel
      // entry 1, with the frame given in its third field.
      for(int slot = 0; slot < this.game.pickupCount; ++slot) {
         this.drawFrameFromTable(this.panelImage, this.hudRects, 1, this.game.pickups[this.game.pickupSlots[slot]][2], this.game.pickups[this.game.pickupSlots[slot]][0] * 12 - this.cameraX, this.game.pickups[this.game.pickupSlots[slot]][1] * 12 - this.cameraY, true);
      }

      // Each list draws only the slots named in its free-list array, up to its count.
      this.drawSprites(this.game.enemies, this.game.enemyFreeList, this.game.enemyCount);
      this.drawSprites(this.game.chasers, this.game.chaserFreeList, this.game.chaserCount);
      this.drawSprites(this.game.projectiles, this.game.projectileFreeList, this.game.projectileCount);
      switch(this.game.levelIndex) {
      // Level 1 draws four fixed pieces at world coordinates; frame 0 shifts 48 pixels left while
      // game.switchPressed is set.
      case 1:
         this.drawSpriteFrame(this.levelImage, 3192, 636, 2, this.levelFrames);
         // The frame advances once every 16 ticks of switchTimer.
         this.drawSpriteFrame(this.levelImage, 3192, 638, 3 + (this.game.switchTimer >> 4), this.levelFrames);
         this.drawSpriteFrame(this.levelImage, 4872 - (this.game.switchPressed?48:0), 699, 0, this.levelFrames);
         this.drawSpriteFrame(this.levelImage, 4872, 699, 1, this.levelFrames);
         break;
      // Level 2 draws its overlay again over the player, over any enemy that is tracked or whose
      // point 24 pixels below its origin passes its column's first bound row, and over the boss
      // slot. Those sprites therefore appear behind the overlay.
      case 2:
         if(this.game.splashSlot != -1) {
            this.drawRegionTiles(this.game.playerX, this.game.playerY, 60, 60);
         }

         for(int i = 0; i < this.game.enemyCount; ++i) {
            Game.Patroller enemy = this.game.enemies[this.game.enemyFreeList[i]];
            if(enemy.trackSlot != -1 || enemy.originY + 24 > this.rowBounds[enemy.originX / 12 * 2] * 12) {
               this.drawRegionTiles(enemy.originX, enemy.originY, 60, 60);
            }
         }

         if(this.game.bossSlot != -1) {
            this.drawRegionTiles(this.game.projectiles[this.game.bossSlot].originX, this.game.projectiles[this.game.bossSlot].originY, 100, 80);
         }
      }

      // Panel entries 3 and 4 lie inside the map view just above the panel, so they are drawn
      // every frame after the map has covered them.
      this.drawFrameFromTable(this.panelImage, this.hudRects, 3, 0, 0, this.screenHeight - this.getHudHeight(3) - this.getHudHeight(5), false);
      this.drawFrameFromTable(this.panelImage, this.hudRects, 4, 0, this.screenWidth - this.getHudWidth(4), this.screenHeight - this.getHudHeight(4) - this.getHudHeight(5), false);
      // the displayed values step towards the real ones one unit per frame
      if(this.game.bullets != this.shownBullets) {
         this.shownBullets += this.shownBullets > this.game.bullets?-1:1;
         this.hudDirty = true;
      }

      if(this.game.health != this.shownHealth) {
         this.shownHealth += this.shownHealth > this.game.health?-1:1;
         this.hudDirty = true;
      }

      // The panel is redrawn only when hudDirty is set, which setupLevel, loadLevelTables or a
      // changed shown value causes.
      if(this.hudDirty) {
         this.hudDirty = false;
         this.drawFrameFromTable(this.panelImage, this.hudRects, 5, 0, 0, this.screenHeight - this.getHudHeight(5), false);
         // The health bar shrinks around a fixed centre at screenWidth - 100. For a half width of
         // 20, entry 2 is narrowed to source x 20 and width 41, and drawn 20 pixels further right
         // than at full health.
         int barHalf = this.game.scaleValue(this.shownHealth, 30, 40);
         this.setHudX(2, 40 - barHalf);
         this.setHudWidth(2, barHalf * 2 + 1);
         this.drawFrameFromTable(this.panelImage, this.hudRects, 2, 0, this.screenWidth - 100 - barHalf, this.screenHeight - 14, false);
         // Bullets show as three digits from panel entry 0, placed 5 pixels apart; 47 draws 0, 4
         // and 7.
         this.drawFrameFromTable(this.panelImage, this.hudRects, 0, this.shownBullets / 100 % 10, this.screenWidth - 41, this.screenHeight - 19, false);
         this.drawFrameFromTable(this.panelImage, this.hudRects, 0, this.shownBullets / 10 % 10, this.screenWidth - 36, this.screenHeight - 19, false);
         this.drawFrameFromTable(this.panelImage, this.hudRects, 0, this.shownBullets % 10, this.screenWidth - 31, this.screenHeight - 19, false);
         // Up to 10 bullet icons, 3 pixels apart. The strip is right-aligned so it always ends at
         // x 151; for example, 4 icons give width 13 starting at x 138.
         if(this.shownBullets > 0) {
            int shown = this.shownBullets;
            if(shown > 10) {
               shown = 10;
            }

            this.setHudWidth(6, shown * 3 + 1);
            this.drawFrameFromTable(this.panelImage, this.hudRects, 6, 0, 120 + (10 - shown) * 3, this.screenHeight - 11, false);
         }
      }

      // The boss bar is 2 pixels tall and centred at y 8. Its width is bossHealth out of 100,
      // scaled to a quarter of the screen, then doubled.
      if(this.game.bossArea) {
         int barWidth = this.game.scaleValue(this.game.bossHealth, 100, this.screenWidth / 4) * 2;
         this.graphics.setColor(65280);
         this.graphics.setClip(this.screenWidth / 2 - barWidth / 2, 8, barWidth, 2);
         this.graphics.fillRect(this.screenWidth / 2 - barWidth / 2, 8, barWidth, 2);
      }

   }

   /**
    * Redraws the level image over a pixel rectangle, one tile column at a time, limited to rows
    * strictly between the two row bounds of the start column. Column counts are inclusive: x 30
    * with width 60 covers columns 2 to 7, six in all. Each column is drawn from the top left of
    * levelImage, 12 pixels wide and as tall as the rows covered.
    */
   public void drawRegionTiles(int x, int y, int width, int height) {
      int endCol = (x + width) / 12;
      int endRow = (y + height) / 12;
      int col = x / 12;
      int row = y / 12;
      if(row <= this.rowBounds[col * 2]) {
         row = this.rowBounds[col * 2] + 1;
      }

      if(endRow >= this.rowBounds[col * 2 + 1]) {
         endRow = this.rowBounds[col * 2 + 1] - 1;
      }

      int cols = endCol - (col - 1);
      int rows = endRow - (row - 1);
      int screenX = col * 12 - this.cameraX;
      int screenY = row * 12 - this.cameraY;

      for(int i = 0; i < cols; ++i) {
         this.drawFlipped(this.levelImage, 0, 0, 12, rows * 12, screenX + i * 12, screenY, 0);
      }

   }

   /**
    * Draws each slot named in slots with the image and frame table of its imageGroup. Group 0 uses
    * two records per frame, group 3 uses the level table without mirroring, group 4 uses
    * bossFrames, and group 2 is skipped while the chaser is outside the view.
    */
   public void drawSprites(SpriteAnimation[] sprites, int[] slots, int count) {
      for(int i = 0; i < count; ++i) {
         int slot = slots[i];
         int frame = sprites[slot].sheetIndex + sprites[slot].currentFrame + sprites[slot].mirrorOffset;
         switch(sprites[slot].imageGroup) {
         case 0:
            this.drawSpriteRow(this.seleneImage, sprites[slot].originX, sprites[slot].originY, frame, this.spriteFrames, 60, 2);
            break;
         case 1:
            this.drawSpriteRow(this.loboImage, sprites[slot].originX, sprites[slot].originY, frame, this.enemyFrames, 60, 1);
            break;
         case 2:
            if(!((Game.Chaser)sprites[slot]).outsideView) {
               this.drawSpriteRow(this.humanoImage, sprites[slot].originX, sprites[slot].originY, frame, this.humanFrames, 60, 1);
            }
            break;
         case 3:
            this.drawSpriteFrame(this.levelImage, sprites[slot].originX, sprites[slot].originY, frame, this.levelFrames);
            break;
         case 4:
            this.drawSpriteRow(this.enemyImage, sprites[slot].originX, sprites[slot].originY, frame, this.bossFrames, 100, 1);
         }
      }

   }

   public void releaseMemoryLater() {
      System.gc();
   }

   /**
    * Sets the menu font to 14 by 14 cells with a 1-pixel character gap and no line gap;
    * setTextSpacing must follow setFont, because setFont resets both gaps to 1. The text box
    * starts at y 42, below the title strip, and leaves 25 pixels at the bottom, so on a 208-pixel
    * screen it is 141 pixels tall.
    */
   public void enterMenuScreen(int state) {
      this.setFont(this.fontImage, 0, 0, 14, 14, this.fontData);
      this.setTextSpacing(1, 0);
      this.menuTop = 42;
      this.menuBottom = this.screenHeight - 12 - 3 - 10 - this.menuTop;
      this.setMenuState(state);
   }

   public void releaseMemoryAfterLoad() {
      System.gc();
   }

   /**
    * Builds the menu entries for a state and picks how they are shown: state 0 as an option list,
    * states 1, 8 and 9 as a dialog, states 6 and 7 as scrolling text. The action code stored with
    * each entry is the one applyMenuChoice acts on.
    */
   public void setMenuState(int state) {
      this.previousMenuState = this.menuState;
      this.menuState = state;
      switch(state) {
      case 0:
         this.resetMenu();
         // The main list adds action 0, the difficulty choice and action 7, and shows action 1
         // only when a saved level exists. The in-game list always shows action 1 and offers
         // action 8 instead of 7.
         if(this.game.mainMenu) {
            if(this.game.savedLevel != 0) {
               this.addMenuTextValue(0, new String(this.textData[1][0]), 1);
            }

            this.addMenuTextValue(0, new String(this.textData[0][0]), 0);
            this.addMenuEntry(0, new String[]{new String(this.textData[12][0]), new String(this.textData[12][1]), new String(this.textData[12][2])}, 20, this.game.difficulty);
            this.addMenuEntry(0, new String[]{new String(this.textData[2][0]), new String(this.textData[2][1])}, 10, this.game.musicOn);
            this.addMenuEntry(0, new String[]{new String(this.textData[3][0]), new String(this.textData[3][1])}, 11, this.game.soundOn);
            this.addMenuTextValue(0, new String(this.textData[4][0]), 6);
            this.addMenuTextValue(0, new String(this.textData[5][0]), 7);
            this.addMenuTextValue(0, new String(this.textData[7][0]), 9);
         } else {
            this.addMenuTextValue(0, new String(this.textData[1][0]), 1);
            this.addMenuEntry(0, new String[]{new String(this.textData[2][0]), new String(this.textData[2][1])}, 10, this.game.musicOn);
            this.addMenuEntry(0, new String[]{new String(this.textData[3][0]), new String(this.textData[3][1])}, 11, this.game.soundOn);
            this.addMenuTextValue(0, new String(this.textData[4][0]), 6);
            this.addMenuTextValue(0, new String(this.textData[6][0]), 8);
            this.addMenuTextValue(0, new String(this.textData[7][0]), 9);
         }

         this.showOptionsMenu();
         // The box is narrowed to the widest entry and centred, so a left-aligned list still sits
         // in the middle of the screen.
         int marginX = (this.screenWidth - this.measureMaxWidth(this.menuLines)) / 2;
         this.setTextBox(marginX, this.menuTop, this.screenWidth - marginX * 2, this.menuBottom);
         break;
      case 1:
         this.resetMenu();
         this.addMenuText(2, new String(this.textData[9][0]));
         this.addMenuText(2, " ");
         this.addMenuText(2, new String(this.textData[9][this.game.levelIndex + 1]));
         this.addMenuText(2, " ");
         this.addWrappedText(2, new String(this.textData[13][this.game.levelIndex]), this.fontData, this.charGap, this.screenWidth);
         this.showDialog();
         this.setTextBox(0, this.menuTop, this.screenWidth, this.menuBottom);
         break;
      // The box is set before the text is added because addWrappedText wraps to boxWidth and
      // showMenuOverlay sizes the scroll buffer from the box. Its origin at 0,0 also makes
      // scrolled lines land at buffer coordinates.
      case 6:
         this.setTextBox(0, 0, this.screenWidth, this.menuBottom);
         this.resetMenu();

         for(int i = 0; i < this.textData[10].length; ++i) {
            this.addWrappedText(0, new String(this.textData[10][i]), this.fontData, this.charGap, this.boxWidth);
         }

         this.showMenuOverlay();
         break;
      case 7:
         this.setTextBox(0, 0, this.screenWidth, this.menuBottom);
         this.resetMenu();

         for(int i = 0; i < this.textData[11].length; ++i) {
            this.addWrappedText(0, new String(this.textData[11][i]), this.fontData, this.charGap, this.boxWidth);
         }

         this.showMenuOverlay();
         break;
      // States 8 and 9 end the level as lost or won, show a single line, and set game.dialogTimer
      // to 50 or 60.
      case 8:
         this.game.gameWon = false;
         this.game.finishLevel();
         this.resetMenu();
         this.addMenuText(2, new String(this.textData[8][0]));
         this.showDialog();
         this.setTextBox(0, this.menuTop, this.screenWidth, this.menuBottom);
         this.game.dialogTimer = 50;
         break;
      case 9:
         this.game.gameWon = true;
         this.game.finishLevel();
         this.resetMenu();
         this.addMenuText(2, new String(this.textData[14][0]));
         this.showDialog();
         this.setTextBox(0, this.menuTop, this.screenWidth, this.menuBottom);
         this.game.dialogTimer = 60;
      }

   }

   /**
    * In option and dialog modes, the background, title and footer are drawn on every call; in
    * scroll mode they are drawn only before the first line appears, so the text is not erased.
    * Scrolling moves one pixel per call while game.rawAction is not -1, and three pixels when it
    * is 1. Once scrolling stops, at the end of the text or on a select press, the scroll
    * references are dropped and the menu returns to state 0.
    */
   public void updateMenu() {
      if(this.menuActive) {
         if(this.menuMode != 2 || this.scrolling && this.scrollLine == 0) {
            this.fillScreen(7077888);
            this.drawClipped(this.menuImage, 0, 0, this.menuImage.getWidth(), 32, (this.screenWidth - this.menuImage.getWidth()) / 2, 10);
            this.drawClipped(this.menuImage, 0, 32, this.menuImage.getWidth(), 14, (this.screenWidth - this.menuImage.getWidth()) / 2, this.menuTop + this.menuBottom);
         }

         if(this.menuMode != 2) {
            this.drawMenuOptions(this.menuLines, this.menuOptions);
         }

         if(this.menuMode == 2) {
            if(this.game.rawAction != -1) {
               this.updateScroll();
               if(this.game.rawAction == 1) {
                  this.updateScroll();
                  this.updateScroll();
               }

               this.drawScroll(this.graphics, 0, this.menuTop);
            }

            if(!this.scrolling) {
               this.disposeScroll();
               System.gc();
               this.setMenuState(0);
            }
         }
      }

   }

   /**
    * Drops all entries and hides the menu; menuLines and menuOptions stay null until the next add,
    * which addMenuEntry treats as zero entries.
    */
   public void resetMenu() {
      this.menuActive = false;
      this.menuDirty = false;
      this.menuLines = null;
      this.menuOptions = null;
      this.menuSelection = 0;
   }

   public void clearMenuText() {
      this.resetMenu();
   }

   public void addMenuText(int align, String text) {
      this.addMenuEntry(align, new String[]{text}, 0, 0);
   }

   public void addMenuTextValue(int align, String text, int action) {
      this.addMenuEntry(align, new String[]{text}, action, 0);
   }

   /**
    * Appends one entry by copying both arrays into arrays one slot longer, so each add takes time
    * in proportion to the entries already present.
    */
   public void addMenuEntry(int align, String[] choices, int action, int selected) {
      int count = this.menuOptions != null?this.menuOptions.length:0;
      String[][] lines = new String[count + 1][];
      int[][] options = new int[count + 1][];

      int i;
      for(i = 0; i < count; ++i) {
         options[i] = this.menuOptions[i];
         lines[i] = this.menuLines[i];
      }

      lines[i] = choices;
      options[i] = new int[]{align, action, selected};
      this.menuLines = lines;
      this.menuOptions = options;
   }

   /**
    * Splits text into lines no wider than maxWidth and adds each line as its own entry; an empty
    * text adds none. Any byte below '0', such as a space, is a break point and is left out of the
    * output. When no new break was seen, end still equals start - 1, which sends the line to the
    * word-cut path. For example, if the width runs out on 'C' in 'AB CD', end is the space at
    * index 2, 'AB' is added, and the next line starts at index 3.
    */
   public void addWrappedText(int align, String text, byte[] glyphs, int gap, int maxWidth) {
      int start = 0;
      int end = 0;
      byte[] bytes = text.getBytes();

      while(end < bytes.length) {
         int pos = start;

         // advance while the line fits, remembering the last break character
         int glyph;
         for(int width = 0; width < maxWidth; width += glyphs[glyph * 6 + 2] + gap) {
            if(pos == bytes.length) {
               end = pos;
               break;
            }

            glyph = bytes[pos++] - 48;
            if(glyph < 0) {
               glyph = 10;
               end = pos - 1;
            }
         }

         // no break fits on the line: cut after the current word
         if(end - start < 1) {
            // Bytes from '0' upwards belong to the word, so pos stops at the next lower byte or at
            // the end of the text, and an over-long word still gets its own line.
            while(pos < bytes.length && bytes[pos] >= 48) {
               ++pos;
            }

            end = pos;
         }

         this.addMenuEntry(align, new String[]{text.substring(start, end)}, 0, 0);
         start = end + 1;
      }

   }

   public void showDialog() {
      this.menuActive = true;
      this.menuDirty = true;
      this.menuMode = 1;
   }

   /**
    * The scroll buffer matches the text box, with one line step equal to the font cell height.
    */
   public void showMenuOverlay() {
      this.initScrollBuffer(this.boxWidth, this.boxHeight, this.fontCellHeight, 7077888);
      this.startScroll(this.menuLines);
      this.menuActive = true;
      this.menuDirty = true;
      this.menuMode = 2;
   }

   public void showOptionsMenu() {
      this.setOptionMode(0);
   }

   public void setOptionMode(int selection) {
      this.menuSelection = selection;
      this.menuActive = true;
      this.menuDirty = true;
      this.menuMode = 3;
   }

   /**
    * Only option mode reacts to direction: -1 and 1 move the selection, stopping at the first and
    * last entry. Select moves the entry to its next choice, wrapping to the first, so a two-choice
    * entry at 1 goes back to 0. It then records the action and returns true so the caller can
    * apply it. In scroll mode, select only ends the scrolling.
    */
   public boolean handleMenuInput(int direction, boolean select) {
      if(this.menuMode == 3) {
         if(direction == -1 && this.menuSelection > 0) {
            --this.menuSelection;
            this.menuDirty = true;
         } else if(direction == 1 && this.menuSelection < this.menuOptions.length - 1) {
            ++this.menuSelection;
            this.menuDirty = true;
         }

         if(select) {
            // cycle through the entry's choices
            if(++this.menuOptions[this.menuSelection][2] == this.menuLines[this.menuSelection].length) {
               this.menuOptions[this.menuSelection][2] = 0;
            }

            this.pendingAction = this.menuOptions[this.menuSelection][1];
            this.menuDirty = true;
            return true;
         }
      }

      if(this.menuMode == 2 && select) {
         this.scrolling = false;
      }

      return false;
   }

   public int getSelectedOption() {
      return this.menuOptions[this.menuSelection][2];
   }

   /**
    * Acts on the action stored by handleMenuInput. Action 0 falls through into action 1 after
    * clearing the saved level, so both set menuPhase to 1, but only action 0 starts from level 0.
    */
   public void applyMenuChoice() {
      switch(this.pendingAction) {
      case 0:
         this.game.savedLevel = 0;
         this.game.levelIndex = 0;
      case 1:
         this.game.menuPhase = 1;
         break;
      case 6:
         this.clearMenuText();
         this.setMenuState(6);
         break;
      case 7:
         this.clearMenuText();
         this.setMenuState(7);
         break;
      case 8:
         this.setMenuState(8);
         break;
      case 9:
         this.game.exitRequested = 1;
         break;
      // Turning music on starts sound event 0, and turning it off stops the current sound; in this
      // class soundOn only gates vibration.
      case 10:
         this.game.musicOn = this.getSelectedOption();
         if(this.game.musicOn != 0) {
            this.playSoundEvent(0);
         } else {
            this.stopAllSounds();
         }
         break;
      case 11:
         this.game.soundOn = this.getSelectedOption();
         break;
      case 20:
         this.game.difficulty = this.getSelectedOption();
      }

   }

   /**
    * Each line starts at the left of the box at the current textY, which drawTextAligned then
    * moves down.
    */
   public void drawTextLine(String text, int align) {
      this.textX = 0;
      this.drawTextAligned(this.graphics, text, this.textX, this.textY, align);
   }

   /**
    * The buffer is one line step taller than the visible height, so the next line can be drawn out
    * of sight below it. scrollOffset starts at step, so the first updateScroll shifts at once and
    * draws the first line.
    */
   public void initScrollBuffer(int width, int height, int step, int color) {
      this.scrollWidth = width;
      this.scrollHeight = height;
      this.scrollStep = step;
      this.scrollOffset = step;
      this.scrollBgColor = color;
      // the scrolling text reuses the map back buffer
      this.scrollSnapshot = this.mapBufferImage;
      this.scrollGraphics = this.mapBufferGraphics;
      this.scrollGraphics.setColor(color);
      this.scrollGraphics.setClip(0, 0, width, height + step);
      this.scrollGraphics.fillRect(0, 0, width, height + step);
   }

   /**
    * Sounds come from /UnderWorld.sou in loadByteTable's format; type 1 is the Nokia Sound
    * FORMAT_TONE. Any exception ends loading and leaves the remaining slots null.
    */
   public void loadSounds() {
      try {
         byte[][] data = this.loadByteTable("/UnderWorld.sou");
         this.sounds = new Sound[data.length];

         for(int i = 0; i < this.sounds.length; ++i) {
            this.sounds[i] = new Sound(data[i], 1);
            this.sounds[i].init(data[i], 1);
         }
      } catch (Exception e) {
         ;
      }

   }

   public void setTextBox(int x, int y, int width, int height) {
      this.boxX = x;
      this.boxY = y;
      this.boxWidth = width;
      this.boxHeight = height;
      this.textX = 0;
      this.textY = 0;
   }

   /**
    * Copies the part of image that matches the text box onto the screen at the box position.
    */
   public void drawInBox(Image image) {
      this.drawClipped(image, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.boxX, this.boxY);
   }

   /**
    * Installs a font: glyph records come from glyphs, and their source positions are offset by
    * originX and originY in sheet. The pen and both gaps are reset.
    */
   public void setFont(Image sheet, int originX, int originY, int cellWidth, int cellHeight, byte[] glyphs) {
      this.fontSheet = sheet;
      this.fontOriginX = originX;
      this.fontOriginY = originY;
      this.fontCellWidth = cellWidth;
      this.fontCellHeight = cellHeight;
      this.fontGlyphs = glyphs;
      this.textX = 0;
      this.textY = 0;
      this.charGap = 1;
      this.lineGap = 1;
   }

   public void setTextSpacing(int charGap, int lineGap) {
      this.charGap = charGap;
      this.lineGap = lineGap;
   }

   /**
    * Adds glyph width plus gap for each byte, then removes the trailing gap, so widths 5, 6 and 4
    * with gap 1 give 17. Bytes below '0' count as glyph 10, and an empty array gives -charGap.
    */
   public int measureText(byte[] text) {
      int width = 0;

      for(int i = 0; i < text.length; ++i) {
         int glyph;
         if((glyph = text[i] - 48) < 0) {
            glyph = 10;
         }

         width += this.fontGlyphs[glyph * 6 + 2] + this.charGap;
      }

      return width - this.charGap;
   }

   /**
    * Measures only the first choice of each entry, which is the choice drawn when the selected
    * index is 0.
    */
   public int measureMaxWidth(String[][] lines) {
      int max = 0;

      for(int i = 0; i < lines.length; ++i) {
         int width;
         if(max < (width = this.measureText(lines[i][0].getBytes()))) {
            max = width;
         }
      }

      return max;
   }

   /**
    * x and y are offsets inside the text box. Alignment bits: 2 centres and 1 right-aligns
    * horizontally; 8 centres and 4 bottom-aligns vertically. Centring 60 pixels of text in a
    * 140-pixel box adds 40 to x. The glyph index is the byte minus '0', and each glyph's six bytes
    * are x offset, y offset, width, height and a source position stored minus 128. Afterwards
    * textX is the end of the line, and textY moves down one line height whatever y was passed.
    */
   public void drawTextAligned(Graphics g, String text, int x, int y, int align) {
      byte[] bytes = text.getBytes();
      if((align & 2) != 0) {
         x += (this.boxWidth - this.measureText(bytes)) / 2;
      } else if((align & 1) != 0) {
         x += this.boxWidth - this.measureText(bytes);
      }

      if((align & 8) != 0) {
         y += (this.boxHeight - this.fontCellHeight) / 2;
      } else if((align & 4) != 0) {
         y += this.boxHeight - this.fontCellHeight;
      }

      for(int i = 0; i < bytes.length; ++i) {
         int glyph;
         if((glyph = bytes[i] - 48) < 0) {
            // characters below '0' only advance by the width of glyph 10
            x += this.fontGlyphs[6 * 10 + 2] + this.charGap;
         } else {
            int base = glyph * 6;
            int srcX = this.fontGlyphs[base + 4] + 128 + this.fontOriginX;
            int srcY = this.fontGlyphs[base + 5] + 128 + this.fontOriginY;
            this.drawImageOn(g, this.fontSheet, srcX, srcY, this.fontGlyphs[base + 2], this.fontGlyphs[base + 3], this.boxX + x + this.fontGlyphs[base + 0], this.boxY + y + this.fontGlyphs[base + 1]);
            x += this.fontGlyphs[base + 2] + this.charGap;
         }
      }

      this.textX = x;
      this.textY += this.fontCellHeight + this.lineGap;
   }

   public void drawMenuOptions(String[][] lines, int[][] options) {
      // Centres the list vertically: a 141-pixel box with six 14-pixel lines starts at (141 - 84)
      // / 2 = 28.
      this.textY = (this.boxHeight - (this.fontCellHeight + this.lineGap) * options.length) / 2;
      // -1000 means no selected line was drawn, so no marker is needed.
      int markerX = -1000;
      int markerY = 0;

      for(int i = 0; i < lines.length; ++i) {
         if(this.menuMode == 3 && i == this.menuSelection) {
            markerX = this.textX;
            markerY = this.textY;
         }

         this.drawTextLine(lines[i][options[i][2]], options[i][0]);
      }

      if(markerX != -1000) {
         // Right-aligning at x = -boxWidth puts the end of '< ' exactly at the box's left edge,
         // beside the selected line.
         this.drawTextAligned(this.graphics, "< ", -this.boxWidth, markerY, 1);
      }

   }

   /**
    * Shows the visible window of the scroll buffer, moved up by scrollOffset pixels.
    */
   public void drawScroll(Graphics g, int x, int y) {
      if(this.scrolling) {
         g.setClip(x, y, this.scrollWidth, this.scrollHeight);
         g.drawImage(this.scrollSnapshot, x, y - this.scrollOffset, 20);
      }

   }

   /**
    * After the last line, height / step + 1 blank steps are still scrolled so that line leaves the
    * window; a 141-pixel box with 14-pixel lines gives 11.
    */
   public void startScroll(String[][] lines) {
      this.scrollLine = 0;
      this.scrollLines = lines;
      this.scrollLinesLeft = this.scrollHeight / this.scrollStep + 1;
      this.scrolling = true;
   }

   /**
    * Each call advances one pixel, and every step pixels a new line enters the hidden strip. Once
    * the lines run out, each step counts scrollLinesLeft down, and scrolling stops when it goes
    * below zero. Returns whether scrolling continues.
    */
   public boolean updateScroll() {
      if(!this.scrolling) {
         return false;
      } else {
         ++this.scrollOffset;
         if(this.scrollOffset >= this.scrollStep) {
            // shift the buffer up one line and draw the next line at the bottom
            this.scrollOffset = 0;
            this.scrollGraphics.setClip(0, 0, this.scrollWidth, this.scrollHeight + this.scrollStep);
            this.scrollGraphics.drawImage(this.scrollSnapshot, 0, -this.scrollStep, 20);
            this.scrollGraphics.setColor(this.scrollBgColor);
            this.scrollGraphics.fillRect(0, this.scrollHeight, this.scrollWidth, this.scrollStep);
            if(this.scrollLine < this.scrollLines.length) {
               this.drawTextAligned(this.scrollGraphics, this.scrollLines[this.scrollLine++][0], 0, this.scrollHeight, 2);
            } else {
               --this.scrollLinesLeft;
               if(this.scrollLinesLeft < 0) {
                  this.scrolling = false;
               }
            }
         }

         return this.scrolling;
      }
   }

   public void disposeScroll() {
      this.scrollSnapshot = null;
      this.scrollGraphics = null;
      this.scrollLines = null;
   }

   /**
    * Event 0 plays table entry 1 and event 1 plays entry 4, which playSound maps to sound indexes
    * 1 and 2.
    */
   public void playSoundEvent(int event) {
      switch(event) {
      case 0:
         this.playSound(1, 0);
         break;
      case 1:
         this.playSound(4, 1);
      }

   }

   /**
    * Maps event through a fixed table to a sound index and stops whatever is playing, so only one
    * sound plays at a time. It remembers the index for stopSound, and nothing plays while music is
    * off.
    */
   public void playSound(int event, int loops) {
      if(this.game.musicOn != 0) {
         int index = (new int[]{0, 1, 1, 1, 2, 2, 3, 4, 5})[event];
         if(this.game.musicOn != 0) {
            this.stopSound();

            try {
               this.sounds[index].play(loops);
            } catch (Exception e) {
               ;
            }

            this.currentSound = index;
         }
      }

   }

   public void stopSound() {
      if(this.currentSound != -1) {
         try {
            this.sounds[this.currentSound].stop();
         } catch (Exception e) {
            ;
         }

         this.currentSound = -1;
      }

   }

   /**
    * Vibrates only while the sound option is on; 32 is the intensity on DeviceControl's 0 to 100
    * scale, and duration is in milliseconds.
    */
   public void vibrate(int duration) {
      if(this.game.soundOn != 0) {
         try {
            DeviceControl.startVibra(32, duration);
         } catch (Exception e) {
            ;
         }
      }

   }

   public void stopAllSounds() {
      this.stopSound();
   }

   /**
    * Marks every cache cell as unknown, so the next redrawMapCache redraws the whole buffer from
    * the new tiles; nothing is drawn here.
    */
   public void setMapTiles(byte[] tiles) {
      this.mapTiles = tiles;

      for(int i = 0; i < this.mapCache.length; ++i) {
         this.mapCache[i] = -1;
      }

   }

   /**
    * Resets the tile camera and buffer offsets, invalidates the cache and redraws the whole
    * buffer; cameraX and cameraY keep their values. mapCache must already exist, so initMap has to
    * run first.
    */
   public void loadMap(byte[] tiles, int cols, int rows, int sheetCols) {
      this.mapShiftX = 0;
      this.mapTiles = tiles;
      this.mapCols = cols;
      this.mapRows = rows;
      this.tileSheetCols = sheetCols;
      this.camTileX = 0;
      this.camTileY = 0;
      this.bufferOffsetCol = 0;
      this.bufferOffsetRow = 0;

      for(int i = 0; i < this.mapCache.length; ++i) {
         this.mapCache[i] = -1;
      }

      this.redrawMapCache();
   }

   /**
    * Keeps the target inside the map, wraps it into one map width and height, then eases the
    * camera by a quarter of the distance plus one pixel. Moving from 100 towards 140 reaches 111;
    * the extra pixel makes sure it arrives, and the step never overshoots. The tile position and
    * buffer offsets are then updated, and only changed buffer cells are redrawn.
    */
   public void scrollCamera(int targetX, int targetY) {
      if(targetX < 0) {
         targetX = 0;
      } else if(targetX >= this.mapCols * 12 - this.viewWidth) {
         targetX = this.mapCols * 12 - this.viewWidth - 1;
      }

      if(targetY < 0) {
         targetY = 0;
      } else if(targetY >= this.mapRows * 12 - this.viewHeight) {
         targetY = this.mapRows * 12 - this.viewHeight;
      }

      while(targetX < 0) {
         targetX += this.mapCols * 12;
      }

      while(targetY < 0) {
         targetY += this.mapRows * 12;
      }

      while(targetX >= this.mapCols * 12) {
         targetX -= this.mapCols * 12;
      }

      while(targetY >= this.mapRows * 12) {
         targetY -= this.mapRows * 12;
      }

      // jump directly when the target is more than a screen away
      if(this.cameraX - targetX < -this.viewWidth || this.cameraX - targetX > this.viewWidth) {
         this.cameraX = targetX;
      }

      if(this.cameraY - targetY < -this.viewHeight || this.cameraY - targetY > this.viewHeight) {
         this.cameraY = targetY;
      }

      if(targetX > this.cameraX) {
         this.cameraX += (targetX - this.cameraX >> 2) + 1;
      }

      if(targetX < this.cameraX) {
         this.cameraX -= (this.cameraX - targetX >> 2) + 1;
      }

      if(targetY > this.cameraY) {
         this.cameraY += (targetY - this.cameraY >> 2) + 1;
      }

      if(targetY < this.cameraY) {
         this.cameraY -= (this.cameraY - targetY >> 2) + 1;
      }

      this.cameraX += this.mapShiftX;
      this.camTileX = this.cameraX / 12;
      this.camTileY = this.cameraY / 12;
      this.bufferOffsetCol = this.camTileX % this.bufferCols;
      this.bufferOffsetRow = this.camTileY % this.bufferRows;
      this.redrawMapCache();
   }

   public void clampCamera(int x, int y) {
      if(x < 0) {
         x = 0;
      } else if(x >= this.mapCols * 12 - this.viewWidth) {
         x = this.mapCols * 12 - this.viewWidth - 1;
      }

      if(y < 0) {
         y = 0;
      } else if(y >= this.mapRows * 12 - this.viewHeight) {
         y = this.mapRows * 12 - this.viewHeight;
      }

      this.scrollCamera(x, y);
   }

   public void centerCamera(int x, int y) {
      this.scrollCamera(x - this.viewWidth / 2, y - this.viewHeight / 2);
   }

   /**
    * Centres the view on a point; clampCamera and scrollCamera both keep the result inside the
    * map.
    */
   public void centerOn(int x, int y) {
      this.clampCamera(x - this.viewWidth / 2, y - this.viewHeight / 2);
   }

   /**
    * The buffer wraps in both directions: map tile (c, r) always sits in buffer cell (c mod
    * bufferCols, r mod bufferRows). Buffer column 0 holds a column past the camera's window. With
    * 16 buffer columns and camera column 37, buffer columns 0 to 4 get map columns 48 to 52, and
    * columns 5 to 15 get 37 to 47. Rows wrap the same way at bufferOffsetRow.
    */
   public void redrawMapCache() {
      int cell = 0;
      int mapCol = this.camTileX + (this.bufferCols - this.bufferOffsetCol);
      int mapRow = this.camTileY + (this.bufferRows - this.bufferOffsetRow);
      if(mapRow < 0) {
         mapRow += this.mapRows;
      }

      if(mapRow >= this.mapRows) {
         mapRow -= this.mapRows;
      }

      if(mapCol < 0) {
         mapCol += this.mapCols;
      }

      if(mapCol >= this.mapCols) {
         mapCol -= this.mapCols;
      }

      // the buffer wraps around, so every buffer row is filled in two spans split at the column offset
      for(int row = 0; row < this.bufferRows; ++row) {
         if(row == this.bufferOffsetRow && (mapRow -= this.bufferRows) < 0) {
            mapRow += this.mapRows;
         }

         int col = 0;
         int spanEnd = this.bufferOffsetCol;

         for(int span = 0; span < 2; ++span) {
            for(; col < spanEnd; ++col) {
               // game.tileIndex gives, for each map row and 16-column chunk, where that chunk
               // starts in mapTiles. The cache code keeps the tile id in the low byte and the low
               // byte of col XOR row in the high byte. A cell that now shows another map position
               // is therefore usually redrawn, even when the tile id is unchanged.
               short tile = (short)(this.mapTiles[this.game.tileIndex[mapRow * (this.mapCols / 16) + mapCol / 16] + (mapCol & 15)] & 255 | (mapCol ^ mapRow) << 8 & 65280);
               if(this.mapCache[cell++] != tile) {
                  this.mapCache[cell - 1] = tile;
                  short tileId = (short)(tile & 255);
                  this.mapBufferGraphics.setClip(col * 12, row * 12, 12, 12);
                  this.mapBufferGraphics.setColor((new int[]{11334, 6955, 0})[this.game.levelIndex]);
                  this.mapBufferGraphics.fillRect(col * 12, row * 12, 12, 12);
                  // The tile sheet has tileSheetCols tiles per row: with 16 columns, tile 37 comes
                  // from sheet column 5, row 2, at pixel (60, 24).
                  this.mapBufferGraphics.drawImage(this.tilesImage, col * 12 - tileId % this.tileSheetCols * 12, row * 12 - tileId / this.tileSheetCols * 12, 20);
                  // On level 2, rows strictly between the column's two bounds also get the level
                  // image. The first row below the first bound shows its top 12 pixels, and deeper
                  // rows show the 12 pixels below those.
                  if(this.game.levelIndex == 2 && mapRow > this.rowBounds[mapCol * 2] && mapRow < this.rowBounds[mapCol * 2 + 1]) {
                     int overlayOffset = mapRow - 1 == this.rowBounds[mapCol * 2]?0:12;
                     this.mapBufferGraphics.drawImage(this.levelImage, col * 12, row * 12 - overlayOffset, 20);
                  }
               }

               ++mapCol;
               if(mapCol >= this.mapCols) {
                  mapCol -= this.mapCols;
               }
            }

            if(span == 0) {
               if((mapCol -= this.bufferCols) < 0) {
                  mapCol += this.mapCols;
               }

               spanEnd = this.bufferCols;
            } else {
               ++mapRow;
               if(mapRow >= this.mapRows) {
                  mapRow -= this.mapRows;
               }
            }
         }
      }

   }

   public void drawMapToImage(Image image) {
      this.drawMapView(image.getGraphics());
   }

   /**
    * The buffer's wrap seam lands at splitX and splitY on screen, so the view is copied in four
    * clipped pieces. With offset column 5, 16 buffer columns and cameraX % 12 = 4, splitX is 11 ×
    * 12 - 4 = 128, and the left piece's image is drawn at x -64.
    */
   public void drawMapView(Graphics g) {
      int offsetX = this.cameraX % 12;
      int offsetY = this.cameraY % 12;
      int splitX = (this.bufferCols - this.bufferOffsetCol) * 12 - offsetX;
      int splitY = (this.bufferRows - this.bufferOffsetRow) * 12 - offsetY;
      int restWidth = this.viewWidth - splitX;
      int restHeight = this.viewHeight - splitY;
      int shiftX = -(this.bufferOffsetCol * 12) - offsetX;
      int shiftY = -(this.bufferOffsetRow * 12) - offsetY;
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.clipRect(0, 0, splitX, splitY);
      g.drawImage(this.mapBufferImage, shiftX, shiftY, 20);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.clipRect(splitX, 0, restWidth, splitY);
      g.drawImage(this.mapBufferImage, splitX, shiftY, 20);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.clipRect(0, splitY, splitX, restHeight);
      g.drawImage(this.mapBufferImage, shiftX, splitY, 20);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.clipRect(splitX, splitY, restWidth, restHeight);
      g.drawImage(this.mapBufferImage, splitX, splitY, 20);
   }

   /**
    * After this, loadMap and the camera methods need initMap to run again.
    */
   public void releaseMap() {
      this.mapTiles = null;
      this.mapCache = null;
      this.mapBufferGraphics = null;
      this.mapBufferImage = null;
   }

   public void releaseFont() {
      this.fontSheet = null;
      this.fontGlyphs = null;
   }

   /**
    * The buffer has one spare tile when the view size is a whole number of tiles and two
    * otherwise, so tiles cut at both edges still fit; a 176 by 183 view gets 16 by 17 tiles.
    */
   public void initMap(int width, int height) {
      this.cameraX = 0;
      this.cameraY = 0;
      this.viewWidth = width;
      this.viewHeight = height;
      this.bufferCols = width / 12 + (width % 12 == 0?1:2);
      this.bufferRows = height / 12 + (height % 12 == 0?1:2);
      this.mapCache = new short[this.bufferCols * this.bufferRows];
      this.mapBufferImage = Image.createImage(this.bufferCols * 12, this.bufferRows * 12);
      this.mapBufferGraphics = this.mapBufferImage.getGraphics();
   }
}
