/*
 * Runs a mobile game as a canvas with its own thread, and holds the shared static state that the
 * rest of the game reads and writes. The constructor builds the key map from a properties
 * resource. run() loads the pack directory, math tables, saved progress, text and sprites while
 * drawing a progress bar, then loops forever: it checks cheat codes, dispatches on the integer
 * state, repaints, and advances a clamped game clock. Resources come from plain jar entries or,
 * failing that, from one cached pack file, and text is drawn glyph by glyph through a sprite font.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCore extends BaseCanvas
        implements CommandListener, Runnable
{

   /**
    * Splash images shown in turn during state 6 and indexed by splashIndex; the splash loop stops
    * when the index reaches 3, so this array and splashColors must both have three entries.
    */
   final String splashImageNames[] = {"splash1.png", "splash2.png", "logo.png"};
   /**
    * Background fill colour painted behind each splash image, at the same index as
    * splashImageNames.
    */
   final int splashColors[] = {0xffffff, 0xffffff, 0x000000};

   /**
    * Particle sequence names and per-type vertical acceleration
    */
   private static final String[] particleSequences = {"sparkles", "sparkles", "coin", "dust"};
   /**
    * Despite the name, updateParticles adds this per-type value, scaled by frame time, to a
    * particle's falling speed, so type 0 moves at a constant speed and type 1 speeds up fastest.
    */
   private static final int[] soundCosts = {0, 650, 200, 200};

   /**
    * Only running decides whether run() adds frame time to gameTime, so clearing it freezes the
    * game clock while frames keep being drawn.
    */
   public static final void setRunning(boolean status)
   {
      running = status;
   }
   /**
    * Tries the pack first and, when the name is not in the pack directory, falls back to the jar
    * resource "/name"; any exception from the jar load gives null instead of an error.
    */
   static protected Image loadImage(String name)
   {
      int mResult[] = new int[2];

      byte mLoadFromPack[] = loadFromPack(name, mResult);

      if (mLoadFromPack != null)
      {
         // The pack array holds many files, so only the slice at offset mResult[0] with length
         // mResult[1] is decoded.
         return Image.createImage(mLoadFromPack, mResult[0], mResult[1]);
      }
      else
      {
         try
         {
            return Image.createImage("/" + name);
         }
         catch (Exception exception)
         {
            return null;
         }
      }
   }
   /**
    * Prefix of the pack files; run() sets it only after the directory has been read, and loadPack
    * builds paths as "/" + prefix + packId + ".pak".
    */
   private static String loadedPackName = null;
   /**
    * Id of the pack currently held in packData, or -1 when none is cached, which makes the next
    * pack lookup load the file again.
    */
   private static int loadedPackIndex = -1;
   private static byte[] packData = null;
   private static int packCount = 0;
   private static String[] packNames = null;
   private static short[] packSizes = null;
   private static int[] packOffsets = null;
   private static byte[] packIds = null;

   /**
    * Looks the name up in the directory, loads its pack if another one is cached, and returns the
    * whole pack array with the entry's offset in result[0] and its size in result[1]; it returns
    * null and leaves result untouched when the name is unknown.
    */
   private static byte[] loadFromPack(String name, int[] result)
   {
      int found = findPackIndex(name);
      if (found >= 0)
      {
         int packId = packIds[found];
         if (loadedPackIndex != packId)
         {
            loadPack(packId);
         }
         result[0] = packOffsets[found];
         result[1] = packSizes[found];
         return packData;
      }
      return null;
   }

   public final void commandAction(Command command, Displayable displayable)
   {
      if (command == null
         || command == null && false)
      {
         keyPressedFlags[1] = true;
      }
      if (command == null
         || command == null && false)
      {
         keyPressedFlags[2] = true;
      }
   }

   /**
    * Game time is the sum of clamped frame deltas, counted only while running is set, truncated to
    * int milliseconds.
    */
   protected static final int getGameTime()
   {
      return (int) gameTime;
   }
   /**
    * Text-table indices drawn by drawMessages at the bottom of the screen, left and right; -1
    * means nothing is drawn on that side.
    */
   public static int topMessage = -1;
   public static int bottomMessage = -1;

   /**
    * Messages
    */
   static void setMessages(int top, int bottom)
   {
      topMessage = top;
      bottomMessage = bottom;
   }
   /**
    * Wall-clock time at the end of the previous frame; 0 until the first frame ends, so the first
    * frame keeps the start value of maxFrameDelta.
    */
   protected static long lastFrameTime = 0L;
   /**
    * Holds the last frame's duration in ms, capped at 200 by run(); the large start value is
    * always cut to 200 on the first frame.
    */
   protected static long maxFrameDelta = 10000000L;
   protected static boolean running = true;
   /**
    * Percentage, from 0 to 100, that drawLoadingScreen turns into the width of the progress bar.
    */
   protected static int loadProgress = 0;
   protected static String version = "0.0.0";
   protected static long startTime = System.currentTimeMillis();
   protected static long gameTime = 0L;
   protected static Thread gameThread;
   protected static IncaQ midlet = null;

   /**
    * Milliseconds since this class was initialised, since startTime is set in a static
    * initialiser.
    */
   protected static final int elapsedMillis()
   {
      return (int) (System.currentTimeMillis() - startTime);
   }

   static public Image image;

   /**
    * Creates the game thread once; later calls do nothing while gameThread is still set, so run()
    * never runs twice at the same time.
    */
   final void startThread()
   {
      if (gameThread == null)
      {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }
   /**
    * Index of the splash image being shown; -1 makes the splash state advance to image 0 on its
    * first frame.
    */
   static int splashIndex = -1;

   /**
    * Drops the cached pack so its memory can be collected; the next pack lookup reloads the file
    * from the jar.
    */
   static public void clearPackCache()
   {
      loadedPackIndex = -1;
      packData = null;
      System.gc();
   }

   /**
    * Main Loop
    */
   int keyBufferIndex = 0;
   /**
    * Game time at which the current splash image appeared; state 6 moves on after 2000 ms of game
    * time, or earlier on any key.
    */
   int lastMessageTime = -1;
   /**
    * Ring of the last five key codes written by keyPressed; keyBufferIndex points at the oldest
    * entry, where a cheat code has to begin.
    */
   int[] keyBuffer;
   /**
    * Frames counted over the last ten-second window, so the debug overlay divides by ten to show
    * frames per second.
    */
   int fps = 0;
   int fpsTimer = 0;
   int fpsFrames = 0;
   int frameCount = 0;

   /**
    * Set by startGame and cleared by endGame and state 4; while set, showNotify does not restart
    * the game clock.
    */
   public static boolean inGame = false;

   public final void run()
   {
      // Reads the pack directory only once; loadedPackName is set to "p" only after the whole
      // directory has been parsed.
      if (!"p".equals(loadedPackName))
      {
         String directoryName = "/" + "p" + ".dir";

         try
         {
            DataInputStream directory = new DataInputStream("p".getClass().getResourceAsStream(directoryName));
            byte tempBuffer[] = new byte[4];
            int seekedData = 0;
            directory.read(tempBuffer);
            // The directory starts with a little-endian 32-bit body length, and the buffer is
            // reallocated to exactly that many bytes; e.g. header bytes 0x40,0x01,0,0 give a body
            // of 320 bytes.
            tempBuffer = new byte[((tempBuffer[0]) & 0xff)
               | ((tempBuffer[1]) & 0xff) << 8
               | ((tempBuffer[2]) & 0xff) << 16
               | ((tempBuffer[3]) & 0xff) << 24];
            directory.readFully(tempBuffer);
            directory.close();
            // The body holds the entry count, then one name offset per entry, one size per entry,
            // one skipped byte per entry, padding, and one pair of pack id and offset per entry;
            // every number is a little-endian 32-bit value.
            packCount = (tempBuffer[seekedData++] & 0xff) | (tempBuffer[seekedData++] & 0xff) << 8 | (tempBuffer[seekedData++] & 0xff) << 16 | (tempBuffer[seekedData++] & 0xff) << 24;
            packNames = new String[packCount];
            packSizes = new short[packCount];
            packOffsets = new int[packCount];
            packIds = new byte[packCount];
            for (int loops = 0; loops < packCount; ++loops)
            {
               // Name offsets are positions inside the directory body, and each name runs up to
               // its terminating zero byte.
               int nameStart = (tempBuffer[seekedData++] & 0xff) | ((tempBuffer[seekedData++] & 0xff) << 8) | ((tempBuffer[seekedData++] & 0xff) << 16) | ((tempBuffer[seekedData++] & 0xff) << 24);

               int nameEnd = nameStart;
               int nameLength = 0;

               // Names are zero-terminated
               while (tempBuffer[nameEnd] != 0)
               {
                  nameEnd++;
                  nameLength++;
               }

               packNames[loops] = new String(tempBuffer, nameStart, nameLength, "US-ASCII");

            }
            for (int loops = 0; loops < packCount; ++loops)
            {
               // Sizes are stored in a short, so each entry is read with that short's value as its
               // length.
               packSizes[loops] = (short) ((tempBuffer[seekedData++] & 0xff) | ((tempBuffer[seekedData++] & 0xff) << 8) | ((tempBuffer[seekedData++] & 0xff) << 16) | ((tempBuffer[seekedData++] & 0xff) << 24));
            }
            // Skip one byte per entry, then pad to a multiple of four
            for (int loops = 0; loops < packCount; ++loops)
            {
               seekedData++;
            }
            // Rounds the count of skipped bytes up to a multiple of four; with 5 entries (5+3)&~3
            // is 8, so 3 more bytes are skipped before the pairs.
            int padding = (packCount + 3 & ~3) - packCount;
            seekedData += padding;

            for (int loops = 0; loops < packCount; ++loops)
            {
               // Each entry's pack id names the file "p<id>.pak" it lives in, and its offset
               // locates it inside that file's data.
               packIds[loops] = (byte) ((tempBuffer[seekedData++] & 0xff) | ((tempBuffer[seekedData++] & 0xff) << 8) | ((tempBuffer[seekedData++] & 0xff) << 16) | ((tempBuffer[seekedData++] & 0xff) << 24));
               packOffsets[loops] = (tempBuffer[seekedData++] & 0xff) | ((tempBuffer[seekedData++] & 0xff) << 8) | ((tempBuffer[seekedData++] & 0xff) << 16) | ((tempBuffer[seekedData++] & 0xff) << 24);
            }
            loadedPackName = "p";
         }
         catch (Throwable exception)
         {
            // Any failure while reading the directory is ignored; if packCount stayed 0, resources
            // then come only from plain jar entries.
            ;
         }
         // Forces the first pack lookup to load its pack file, since no pack data matches the new
         // directory yet.
         loadedPackIndex = -1;
      }
      setRunning(true);
      // readStringProperty is called with upperCase false, so a missing property gives null and
      // the version keeps its start value.
      final String versionProperty = GameCore.readStringProperty("MIDlet-Version", false);
      if (versionProperty != null)
      {
         version = versionProperty.trim();
      }
      GameCore.readBooleanProperty("UNITYDEPLOYED", false);
      GameCore.readBooleanProperty("SOUNDPRESENT", false);
      GameCore.readBooleanProperty("SOUNDDEFAULT", false);
      // A "N" or "n" property turns cheats off; any other or missing value keeps them on.
      cheatsEnabled = GameCore.readBooleanProperty("CheatsOn", true);
      screenWidth = getWidth();
      screenHeight = getHeight();
      final String forcedWidth = GameCore.readStringProperty("FORCEDSCREENWIDTH", false);
      if (forcedWidth != null)
      {
         // A property overrides the canvas width so that all layout maths uses the forced value.
         screenWidth = Integer.parseInt(forcedWidth.trim());
      }
      // The first splash is loaded before the pack-driven loading screen is drawn, so state 7 has
      // an image to centre.
      splashImage = loadImage(splashImageNames[0]);
      setState(7);
      // repaintNow paints at once with the given progress; here the bar starts empty.
      repaintNow(0);
      final String forcedHeight = GameCore.readStringProperty("FORCEDSCREENHEIGHT", false);
      if (forcedHeight != null)
      {
         screenHeight = Integer.parseInt(forcedHeight.trim());
      }
      try
      {
         // The file holds a short count and that many unsigned bytes for sinTable, then a short
         // count and that many signed bytes for divTable; if the file fails, the tables stay null.
         final DataInputStream openDataInputStream = openResource("mathtables.dat");
         short count = openDataInputStream.readShort();
         sinTable = new short[count];
         for (int i = 0; i < count; i++)
         {
            // Masking with 0xFF keeps the sine values in 0..255, where 256 stands for 1.0 as sin()
            // returns for angles from 88 to 90 degrees.
            sinTable[i] = (short) (0x00FF & openDataInputStream.readByte());
         }
         count = openDataInputStream.readShort();
         divTable = new byte[count];
         for (int i = 0; i < count; i++)
         {
            divTable[i] = openDataInputStream.readByte();
         }
         openDataInputStream.close();
      }
      catch (Throwable exception)
      {
         ;
      }

      // Load Record Store
      boolean loadGame = false;
      try
      {
         if (saveStore == null)
         {
            // Opening with create set to false throws when no store exists; the catch then clears
            // loadGame, and saveGame writes a fresh record later.
            saveStore = RecordStore.openRecordStore("GAMEDATA", false);
         }
         if (saveStore != null)
         {
            int index = 0;
            // The field order read here must match saveGame's write order exactly; adding or
            // moving a field in one place without the other shifts every later value.
            byte[] record = saveStore.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            coins = in.readInt();
            unlockedMax = in.readInt();
            worldIndex = in.readInt();

            // Reads one boolean for every entry of unlockedFlags, so the array length is part of
            // the save format.
            while (index < unlockedFlags.length)
            {
               unlockedFlags[index] = in.readBoolean();
               ++index;
            }

            bonusCoins = in.readInt();
            maxLives = in.readInt();
            totalScore = in.readInt();

            index = 0;
            // Each level's pair of levelStats and levelStatsAlt is read together, matching the
            // order saveGame writes them in.
            while (index < levelStats.length)
            {
               levelStats[index] = in.readInt();
               levelStatsAlt[index] = in.readInt();

               ++index;
            }

            statA = in.readInt();
            statB = in.readInt();
            statC = in.readInt();
            statD = in.readInt();
            playCount = in.readInt();
            hintsUsed = in.readInt();
            hasSave = in.readBoolean();

            in.close();
            // The store is closed and the reference cleared so that saveGame, which opens it
            // again, starts from a null store.
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
            loadGame = true;
         }
      }
      catch (Exception exception)
      {
         loadGame = false;
      }
      repaintNow(20);
      repaintNow(40);
      // Loaded before the fonts because the loading screens of states 3 and 4 draw text 18 from
      // this table.
      loadTextTable(language);
      SpriteSet fontSprite = new SpriteSet();
      fontSprite.setImage(0, loadImage("menufont0.png"));
      fontSprite.setImage(1, loadImage("menufont1.png"));
      fontSprite.setImage(2, loadImage("menufont2.png"));
      fontSprite.readTiles(openResource("menufont.dat"));
      // Shifts the font sprite by the adjustment of tile 0 so that glyphs are drawn from their
      // top-left corner.
      fontSprite.shift(fontSprite.adjustX(0, 0, false), fontSprite.adjustY(0, 0));
      fontSprite.setOffsetsEnabled(false);
      menuFont = fontSprite;
      repaintNow(60);
      font = menuFont;
      // Position in this string is the tile index of that character in the font; drawChar and
      // measureTextWidth look characters up here, and characters not present draw nothing and take
      // no width.
      glyphSet = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00b0ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7_";
      fontSpacing = 1;
      // Every text line is as tall as glyph tile 0; drawWrappedText and messageY both use this
      // value.
      lineHeight = font.getTileHeight(0);
      scene = new GameCanvas();
      repaintNow(80);
      GameCanvas.loadResources();
      GameCanvas.loadSounds(new String[] {"title"});
      repaintNow(100);

      // Writes the default values when nothing could be loaded, so the store exists and holds
      // valid data for the next start.
      if (!loadGame)
      {
         saveGame();
      }


      // Leaving state 7 starts the splash sequence; splashIndex is still -1, so the first splash
      // image is picked on the next frame.
      setState(6);
      cursorSprite = new SpriteSet();
      Image cursorImage = loadImage("cursor.png");
      cursorSprite.setImage(0, cursorImage);
      cursorSprite.readTiles(openResource("cursor.dat"));
      int centerX = cursorSprite.getWidth() / 2;
      int centerY = cursorSprite.getHeight() / 2;
      cursorSprite.shift(centerX, centerY);
      pieceSprite = new SpriteSet();
      pieceSprite.load("pieces_ani.dat", "pieces0.png", "pieces1.png", "pieces2.png", "pieces.dat");
      // Centres the piece sprite on tile 0 so that a piece's position is its middle.
      centerX = pieceSprite.adjustX(0, 0, false) + pieceSprite.getTileWidth(0) / 2;
      centerY = pieceSprite.adjustY(0, 0) + pieceSprite.getTileHeight(0) / 2;
      pieceSprite.shift(centerX, centerY);
      pieceAnim = new Animation(pieceSprite);
      effectsSprite = new SpriteSet();
      effectsSprite.load("effects_ani.dat", "effects0.png", "effects1.png", "effects2.png", "effects.dat");
      effectAnim = new Animation(effectsSprite);
      effectAnim.playSequence("coin");
      effectsSprite.shift(effectsSprite.getWidth() / 2, effectsSprite.getHeight() / 2);

      // Pre-allocates all 14 particle animations on the effects sprite and marks every slot free
      // with type -1, so spawnParticle never allocates during play.
      for (int slot = 0; slot < 14; ++slot)
      {
         particles[slot] = new Animation(effectsSprite);
         particleTypes[slot] = -1;
      }

      // Message line sits one line height plus 2 pixels above the bottom edge, so lineHeight must
      // already be set from the font.
      messageY = screenHeight - lineHeight - 2;
      while (true)
      {
         System.currentTimeMillis();
         // Sound is restarted only once the canvas is shown again after hideNotify paused it
         // during play.
         if (resumeNeeded && isShown())
         {
            GameCanvas.playSound(0, 1, true);
            isPaused = false;
            resumeNeeded = false;
         }

         // Cheat codes: '#' followed by four digits in the key ring buffer
         int codeStart = keyBufferIndex;
         // Key codes of '#' and the digits equal their character codes, so key 35 followed by keys
         // 48..57 forms a code; e.g. pressing #,2,0,0,5 from index 0 wraps the index back to 0 and
         // yields 2005.
         checkCode:
         if (keyBuffer[codeStart] == '#')
         {
            int code = 0;
            int position = codeStart;
            for (int digitIndex = 1; digitIndex < 5; ++digitIndex)
            {
               // Wraps the read position round the five-entry ring; with codeStart 3, digit 2 is
               // read at index 0 and digit 4 at index 2.
               if (position + digitIndex == 5)
               {
                  position -= 5;
               }

               int digit = keyBuffer[position + digitIndex] - 48;
               if (digit < 0 || digit > 9)
               {
                  // Clearing the '#' stops the same keys from being checked again on later frames.
                  keyBuffer[codeStart] = 0;
                  break checkCode;
               }
               code = code * 10 + digit;
            }

            if (code == 2005)
            {
               debugOverlay = !debugOverlay;
            }

            if (cheatsEnabled)
            {
               if (code == 3674)
               {
                  totalScore += 10000;
               }

               if (menu != null)
               {
                  if (code == 7668)
                  {
                     menu.score += 1000;
                  }

                  if (code == 4278)
                  {
                     maxLives = 999;
                     unlockedMax = 999;
                  }
               }

               // Sets coins and world to fixed values and unlocks every flag.
               if (code == 6736)
               {
                  bonusCoins = 49;
                  coins = 5;
                  worldIndex = 10;

                  for (int flag = 0; flag < unlockedFlags.length; ++flag)
                  {
                     unlockedFlags[flag] = true;
                  }
               }

               if (menu != null)
               {
                  // Passes every cheat code to the menu while one exists.
                  menu.applyCheat(code);
               }
            }

            keyBuffer[codeStart] = 0;
         }

         // State 1 hands input to the scene; state 0 runs the menu, or starts a game with mode 3
         // when hideNotify asked to go back to the menu.
         if (state == 1)
         {
            scene.handleInput();
         }
         else if (state == 0)
         {
            if (backToMenu)
            {
               GameCanvas.stopSound();
               startGame(3);
            }
            else
            {
               menu.handleInput();
               menu.update();
            }
         }
         else if (state == 5)
         {
            GameCanvas.stopSound();
            // State 5 stops sound and destroys the midlet.
            midlet.destroyApp(true);
         }
         else if (state == 6)
         {
            boolean anyKey = false;

            for (int key = 0; key < keyPressedFlags.length; ++key)
            {
               if (keyPressedFlags[key])
               {
                  keyPressedFlags[key] = false;
                  anyKey = true;
               }
            }

            // Advances the splash on any key, on the first frame (index -1), or after 2000 ms of
            // game time on the current image.
            if (anyKey || splashIndex == -1 || lastMessageTime != -1 && (int) gameTime - lastMessageTime > 2000)
            {
               ++splashIndex;
               if (splashIndex != 3)
               {
                  splashImage = loadImage(splashImageNames[splashIndex]);
                  lastMessageTime = (int) gameTime;
               }
               else
               {
                  splashImage = null;
                  System.gc();
                  setState(1);
                  // After the third splash the splash image is freed and the scene is started with
                  // command 11.
                  scene.handleCommand(11);
               }
            }
         }

         // State 2 moves to state 3 at once and trims the text table to its first 87 strings to
         // free memory.
         if (state == 2)
         {
            menu.stage = 0;
            setState(3);
            int keptCount;
            // Keep only the first 87 strings of the text table
            if (true)
            {
               keptCount = 87;
               // Strings are stored back to back, so the offset of string 87 is the byte count of
               // strings 0..86.
               short keptBytes = textOffsets[87];
               byte[] keptData = new byte[keptBytes];
               System.arraycopy(textData, 0, keptData, 0, keptBytes);
               short[] keptOffsets = new short[87];
               System.arraycopy(textOffsets, 0, keptOffsets, 0, 87);
               short[] keptLengths = new short[87];
               System.arraycopy(textLengths, 0, keptLengths, 0, 87);
               textData = keptData;
               textOffsets = keptOffsets;
               textLengths = keptLengths;
            }
            else
            {
               textData = null;
               keptCount = 0;
               textOffsets = null;
               textLengths = null;
            }

            textCount = keptCount;
            System.gc();
         }

         // State 3 releases the scene, then steps the menu's loading until advanceStage reports
         // done; if backToMenu was set, it starts a game in mode 4 and flags a restart.
         if (state == 3)
         {
            if (scene != null)
            {
               scene.release();
               scene = null;
               System.gc();
            }

            if (!backToMenu)
            {
               if (menu.advanceStage())
               {
                  setState(0);
               }
            }
            else
            {
               startGame(4);
               restartRequested = true;
            }
         }

         // State 4 waits for BubbleShooterScreen.clearCache to report success, then builds a new
         // scene, runs the pending level command and reloads the full text table that state 2
         // trimmed.
         if (state == 4)
         {
            inGame = false;
            boolean cleared = BubbleShooterScreen.releaseResources();
            menu = null;
            if (cleared)
            {
               setState(1);
               scene = new GameCanvas();
               GameCanvas.loadResources();
               scene.handleCommand(pendingLevel);
               loadTextTable(language);
            }
         }

         // Clears a key only after a full frame has seen it, so a key pressed and released within
         // one frame is still handled once.
         for (int key = 0; key < keyPressedFlags.length; ++key)
         {
            if (keyReleasedFlags[key])
            {
               keyPressedFlags[key] = keyReleasedFlags[key] = false;
               keyRepeatFlags[key] = false;
            }
         }

         repaint();
         serviceRepaints();
         ++frameCount;
         // Every ten seconds of game time, fps becomes the number of frames drawn in that window;
         // e.g. 457 frames display as 45.7.
         if ((int) gameTime - fpsTimer > 10000)
         {
            fpsTimer = (int) gameTime;
            fps = frameCount - fpsFrames;
            fpsFrames = frameCount;
         }

         if (lastFrameTime != 0L)
         {
            // The field holds the measured length of the last frame in ms and is then capped.
            maxFrameDelta = System.currentTimeMillis() - lastFrameTime;
         }

         // Capping at 200 ms keeps one long stall, such as a pause or load, from moving timers and
         // particles by a large step.
         if (maxFrameDelta > 200)
         {
            maxFrameDelta = 200;
         }

         if (running)
         {
            // gameTime advances only while running, so splash timing and game time stop while the
            // canvas is hidden or a game is being set up.
            gameTime += maxFrameDelta;
         }

         lastFrameTime = System.currentTimeMillis();
      }
   }
   static String language = "EN";
   static private boolean debugOverlay = false;

   /**
    * Load Resources
    */
   static private void loadPack(int index)
   {
      try
      {
         packData = null;
         System.gc();
         // Each pack file starts with a 4-byte little-endian length and then that many data bytes;
         // e.g. index 2 reads "/p2.pak".
         String path = "/" + loadedPackName + index + ".pak";
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         byte header[] = new byte[4];
         stream.read(header);
         packData = new byte[readInt(header, 0)];
         stream.readFully(packData);
         stream.close();
         // Recorded only after a full read; on failure packData stays null and the index is
         // unchanged.
         loadedPackIndex = index;
      }
      catch (Throwable exception)
      {
         ;
      }
   }
   /**
    * Sets the progress value and forces an immediate paint so the loading bar updates while run()
    * is still busy loading.
    */
   private final void repaintNow(final int percentage)
   {
      loadProgress = percentage;
      repaint();
      serviceRepaints();
   }

   /**
    * On hiding, stops sound and pauses once; in state 1 the loop restarts sound when shown again,
    * and in states 0 and 3 the loop goes back to a game start through backToMenu.
    */
   protected final void hideNotify()
   {
      if (!isPaused)
      {
         GameCanvas.stopSound();
         isPaused = true;
         if (state == 1)
         {
            resumeNeeded = true;
         }
      }
      if (state == 0
         || state == 3)
      {
         backToMenu = true;
      }
      setRunning(false);
   }
   /**
    * keyMap holds pairs of key code and action; a match for action 1 or 2, or for an action that
    * fits the state (8 and above in the menu, below 8 elsewhere), ends the search, while other
    * matches can be replaced by later pairs for the same key. Unmapped keys give action 0.
    */
   private static final byte mapKey(int key)
   {
      byte retValue = 0;

      for (int i = 0; i < keyMap.length; i += 2)
      {
         if (key == keyMap[i])
         {
            retValue = keyMap[i + 1];
            if (retValue == 1
               || retValue == 2
               || (state == 0
               && retValue >= 8
               || state != 0
               && retValue < 8))
            {
               break;
            }
         }
      }
      return retValue;
   }

   protected final void keyRepeated(int key)
   {
      byte action = mapKey(key);
      // The action is used directly as an index, so every action value in keys.properties must be
      // smaller than the number of key lines.
      keyRepeatFlags[action] = true;
   }

   protected final void keyPressed(int key)
   {
      // Stores the raw key code in the ring before mapping it, so cheat digits are seen even when
      // the key has no action.
      keyBuffer[keyBufferIndex] = key;
      // One write of the wrapped index: run() reads it on another thread and must never see 5.
      keyBufferIndex = (keyBufferIndex + 1) % 5;
      byte action = mapKey(key);
      keyDownTime[action] = System.currentTimeMillis();
      keyPressedFlags[action] = true;
   }
   /**
    * Returns a value in 0..value-1, and 0 for value 1 or less; e.g. value 5 takes a remainder in
    * -4..4 and its absolute value gives 0..4.
    */
   public static final int randomInt(int value)
   {
      return value <= 1 ? 0 : Math.abs(random.nextInt() % value);
   }
   /**
    * Type of particle in each of the 14 slots, used as an index into particleSequences and
    * soundCosts; -1 marks a free slot.
    */
   public static int[] particleTypes = new int[14];
   private static Animation[] particles = new Animation[14];
   /**
    * Falling speed of each particle in pixels per second, increased each frame by its type's
    * acceleration.
    */
   private static int[] particleTimers = new int[14];

   public static void updateParticles()
   {
      // Uses the last frame's capped duration so that movement scales with real time.
      int elapsed = (int) maxFrameDelta;

      for (int i = 0; i < 14; ++i)
      {
         if (particleTypes[i] != -1)
         {
            Animation particle = particles[i];
            particle.advance(false);

            int x = particle.getX();
            // Moves the particle down by its speed times the frame time; e.g. speed 650 with a 50
            // ms frame moves it 32 pixels.
            int y = particle.getY() + particleTimers[i] * elapsed / 1000;

            // For type 1 at 50 ms frames the speed grows by 650*50/1000 = 32 each frame.
            particleTimers[i] += soundCosts[particleTypes[i]] * elapsed / 1000;

            particle.setPosition(x, y);

            boolean outOfBounds = !(x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight);

            // A slot is freed when its animation sequence has ended or the particle has left the
            // screen.
            if (particles[i].currentSequence() == null || outOfBounds)
            {
               particleTypes[i] = -1;
            }
         }
      }
   }

   /**
    * Uses the first free slot, resets its speed to 0, positions it and starts the animation named
    * for the type; returns false and drops the particle when all 14 slots are busy.
    */
   public static boolean spawnParticle(int type, int x, int y)
   {
      int slot = 0;
      while (true)
      {
         if (slot >= 14)
         {
            slot = -1;
            break;
         }
         if (particleTypes[slot] == -1)
         {
            break;
         }
         slot++;
      }
      if (slot != -1)
      {
         particleTypes[slot] = type;
         particleTimers[slot] = 0;
         particles[slot].setPosition(x, y);
         particles[slot].playSequence(particleSequences[type]);
         return true;
      }
      return false;
   }

   /**
    * Returns how long the action's key has been down, clamped to at least 10 ms and at most one
    * frame's duration, or 0 when it has no pressed or repeat flag; this lets per-frame movement
    * scale with the hold time.
    */
   static int keyHeldTime(int key)
   {
      if (hasKeyEvent(key))
      {
         int heldTime = (int) (System.currentTimeMillis() - keyDownTime[key]);

         if (heldTime > (int) maxFrameDelta)
         {
            heldTime = (int) maxFrameDelta;
         }
         if (heldTime < 10)
         {
            heldTime = 10;
         }
         return heldTime;
      }
      return 0;
   }

   /**
    * Key Events
    */
   protected final void showNotify()
   {
      // The clock restarts only outside a game; inside a game it stays stopped until the game code
      // restarts it.
      if (!inGame)
      {
         setRunning(true);
      }
      clearKeys();
   }

   /**
    * Returns the sine scaled so that 256 means 1.0, using a quarter-wave table; e.g. -200 becomes
    * 200 and then 20 with the sign flipped back to positive, giving sinTable[20].
    */
   public static final int sin(int degrees)
   {
      boolean isNegative = false;

      if (degrees < 0)
      {
         isNegative = true;
         degrees = -degrees;
      }

      // Exactly 360 is left alone; the next step turns it into 180 with a flipped sign and then 0.
      if (degrees > 360)
      {
         degrees %= 360;
      }

      if (degrees > 180)
      {
         degrees -= 180;
         isNegative = !isNegative;
      }

      // Mirrors 91..180 into 0..89, since sine is symmetric about 90 degrees.
      if (degrees > 90)
      {
         degrees = 180 - degrees;
      }

      int result = 256;

      // Angles from 88 to 90 give exactly 256, so the table only needs entries for 0..87.
      if (degrees < 88)
      {
         result = sinTable[degrees];
      }

      if (isNegative)
      {
         result = -result;
      }

      return result;
   }

   public static final int cos(int degrees)
   {
      return sin(degrees + 90);
   }

   /**
    * Only marks the release; run() clears the action's pressed and repeat flags at the end of the
    * frame.
    */
   protected final void keyReleased(int key)
   {
      byte action = mapKey(key);
      keyReleasedFlags[action] = true;

   }

   /**
    * Returns the smaller of the two values.
    */
   public static int min(int value, int limit)
   {
      if (value > limit)
      {
         return limit;
      }
      return value;
   }

   /**
    * Glyph order of digitSprite used by drawSmallText; the position of a character is its tile
    * index.
    */
   static final char glyphChars[] =
   {
      '0', '1', '2',
      '3', '4', '5',
      '6', '7', '8',
      '9', ',', ':',
      'O', 'H', 'T'
   };

   /**
    * Sums the advance of each character, then removes the spacing after the last glyph.
    */
   public static int measureWidth(final String text)
   {
      int width = 0;
      for (int i = 0; i < text.length(); i++)
      {
         width += drawChar(null, text.charAt(i), 0, 0);
      }
      return width - fontSpacing;
   }

   /**
    * Unlike measureWidth it keeps the spacing after the last glyph and skips the no-break space; a
    * space adds the width of tile 0 without spacing.
    */
   static protected final int measureTextWidth(final String text)
   {
      int width = 0;
      int i = text.length();

      while (i-- > 0)
      {
         final char character = text.charAt(i);

         if (character != ' ')
         {
            final int c1 = glyphSet.indexOf(character);

            if (c1 != -1)
            {
               width += font.getTileWidth(c1) + fontSpacing;
            }
         }
         else
         {
            width += font.getTileWidth(0);
         }
      }
      return width;
   }

   /**
    * Returns the pixel advance of one character and draws it only when g is not null, so measuring
    * and drawing share the same widths; spaces advance by the width of tile 0 and unknown
    * characters by 0.
    */
   protected static final int drawChar(Graphics g, final char unicode, int x, int y)
   {
      if (unicode
         == ' '
         || unicode
         == '\u00a0')
      {
         return font.getTileWidth(0);
      }

      int idx = glyphSet.indexOf(unicode);

      if (idx == -1)
      {
         return 0;
      }

      int w = font.getTileWidth(idx) + fontSpacing;
      if (g != null)
      {
         font.paint(g, idx, x, y, false);
      }
      return w;
   }

   /**
    * Reads a midlet attribute; with upperCase set, the value is converted to upper case.
    */
   private static String readStringProperty(String name, boolean upperCase)
   {
      String value = midlet.getAppProperty(name);
      if (upperCase)
      {
         return value.toUpperCase();
      }
      return value;
   }

   /**
    * "Y" or "y" gives true, "N" or "n" gives false, and anything else, including a missing
    * property, gives defaultValue.
    */
   private static boolean readBooleanProperty(String name, boolean defaultValue)
   {
      String value = midlet.getAppProperty(name);
      if (value != null)
      {
         String trimmed = value.trim();
         if (trimmed.equals("Y") || trimmed.equals("y"))
         {
            defaultValue = true;
         }
         if (trimmed.equals("N") || trimmed.equals("n"))
         {
            return false;
         }
      }
      return defaultValue;
   }

   /**
    * Reads a little-endian 32-bit integer
    */
   private static int readInt(byte[] data, int offset)
   {
      // Each signed byte is raised by 256 when negative so it counts as 0..255; e.g. 0xFF,0,0,0
      // gives 255 rather than -1.
      int b0 = data[offset];
      int b1 = data[offset + 1];
      int b2 = data[offset + 2];
      int b3 = data[offset + 3];
      if (b0 < 0)
      {
         b0 += 256;
      }
      if (b1 < 0)
      {
         b1 += 256;
      }
      if (b2 < 0)
      {
         b2 += 256;
      }
      if (b3 < 0)
      {
         b3 += 256;
      }
      return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
   }

   /**
    * Linear search of the pack directory; returns -1 when packCount is 0 or the name is absent.
    */
   private static int findPackIndex(String dataname)
   {
      for (int i = 0; i < packCount; i++)
      {
         if (dataname.equals(packNames[i]))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Frees every particle slot.
    */
   static void resetEffects()
   {
      for (int i = 0; i < 14; ++i)
      {
         particleTypes[i] = -1;
      }
   }

   /**
    * Moves and draws the particles behind a menu screen.
    */
   static void paintBackground(Graphics g)
   {
      updateParticles();
      drawParticles(g);
   }

   public static void drawParticles(Graphics g)
   {
      for (int i = 0; i < 14; ++i)
      {
         if (particleTypes[i] != -1)
         {
            particles[i].paint(g);
         }
      }
   }

   /**
    * Key Input
    */
   private static boolean hasKeyEvent(final int action)
   {
      return (keyPressedFlags[action])
         || (keyRepeatFlags[action]);
   }

   static boolean isKeyActive(int action)
   {
      return hasKeyEvent(action);
   }

   /**
    * Returns whether a fresh press was pending and clears both pressed and repeat flags, so each
    * press is acted on once.
    */
   static boolean consumeKey(int action)
   {
      boolean pressed = keyPressedFlags[action];

      keyPressedFlags[action] = false;
      keyRepeatFlags[action] = false;

      return pressed;
   }

   /**
    * Time of the last press of each action, used by keyHeldTime.
    */
   static long[] keyDownTime;
   static boolean[] keyPressedFlags;
   static boolean[] keyRepeatFlags;
   static boolean[] keyReleasedFlags;
   /**
    * Flat pairs of key code and action read from keys.properties; all per-action arrays have half
    * its length.
    */
   private static byte[] keyMap;

   /**
    * Game Management
    */
   static void startGame(int mode)
   {
      setRunning(false);
      inGame = true;
      backToMenu = false;
      scene = new GameCanvas();
      setState(1);
      scene.handleCommand(mode);
   }

   /**
    * Restarts the clock, switches state, then releases and drops the scene so it can be collected.
    */
   static void endGame(int mode)
   {
      setRunning(true);

      setState(mode);

      if (scene != null)
      {
         scene.release();
      }

      scene = null;

      System.gc();

      inGame
         = false;
   }

   /**
    * Entering state 0 shows text 6 on the left and the menu's hint on the right, so menu must not
    * be null then; every other state clears both messages.
    */
   public static void setState(int newState)
   {
      int top = -1;
      int bottom = -1;

      if (newState == 0)
      {
         top = 6;
         bottom = menu.getHintKey();

      }
      state = newState;
      setMessages(top, bottom);
   }

   /**
    * Returns true when every unlock flag equals value, e.g. to test for all locked or all
    * unlocked.
    */
   static boolean allFlagsEqual(boolean value)
   {
      for (int i = 0; i < unlockedFlags.length; ++i)
      {
         if (unlockedFlags[i] != value)
         {
            return false;
         }
      }
      return true;

   }

   /**
    * Resets lives to 5 and clears play count, score and level stats; with flag set it also clears
    * the best time and bonus coins.
    */
   public static void resetStats(boolean flag)
   {
      if (flag)
      {
         bestTime = 0;
         bonusCoins = 0;
      }
      maxLives = 5;
      playCount = 0;
      totalScore = 0;

      for (int i = 0; i < levelStats.length; i++)
      {
         levelStats[i] = 0;
         levelStatsAlt[i] = 0;
      }
   }

   public static void clearKeys()
   {
      for (int i = 0; i < keyPressedFlags.length; i++)
      {
         keyPressedFlags[i] = false;
         keyRepeatFlags[i] = false;
      }
   }

   /**
    * Game Helpers
    */
   public static void resetLevelFlags()
   {
      unlockedMax = 5;
      worldIndex = 1;
      level = 1;
      for (int i = 0; i < unlockedFlags.length; i++)
      {
         unlockedFlags[i] = false;
      }

      hasSave = false;
      hintsUsed = 0;
   }

   private static RecordStore saveStore = null;

   static void drawMessages(Graphics g)
   {
      if (topMessage != -1)
      {
         String text = getText(topMessage);

         int x = 2;
         if (false)
         {
            x = screenWidth - measureTextWidth(text) - 2;
         }
         // Top message is always drawn at the left, 2 pixels from the edge.
         drawText(g, text, x, messageY);
      }

      if (bottomMessage != -1)
      {
         int x = 2;
         String text = getText(bottomMessage);
         if (true)
         {
            // Bottom message is aligned to the right edge with a 2-pixel margin.
            x = screenWidth - measureTextWidth(text) - 2;
         }
         drawText(g, text, x, messageY);
      }
   }

   /**
    * Sets progress without repainting; the next frame draws the new bar width.
    */
   static void setLoadProgress(int value)
   {
      loadProgress = value;
      System.gc();
   }
   /**
    * Normalises the vector in place to a length of about 256 and returns its approximate length;
    * the longer axis becomes ±256 and the shorter is scaled to match, then both are divided by a
    * factor from divTable. E.g. (300,100) gives vec (256,85), j = 85*85>>8 = 28, index 28.
    */
   public static final int scaleVector(int vec[])
   {
      int absX = Math.abs(vec[0]);
      int absY = Math.abs(vec[1]);

      if (absX == 0 && absY == 0)
      {
         return 0;
      }

      int longSide;
      int shortSide;
      int i;
      int j;

      if (absX > absY)
      {
         shortSide = vec[1];
         longSide = vec[0];
         vec[1] = shortSide * 256 / absX;
         vec[0] = longSide >= 0 ? 256 : -256;
         i = 1;
         j = vec[1];
         longSide = absX;
      }
      else
      {
         shortSide = vec[0];
         longSide = vec[1];
         vec[0] = shortSide * 256 / absY;
         vec[1] = longSide < 0 ? -256 : 256;
         i = 0;
         j = vec[0];
         longSide = absY;
      }

      // Squares the short axis in 1/256 units and adds 256, giving a value in 256..512 that picks
      // one of 257 divTable entries.
      j = (j * vec[i]) >> 8;
      j += 256;

      if (j < 256)
      {
         j = 256;
      }
      else if (j > 512)
      {
         j = 512;
      }

      // Get Factor
      int factor = 256 + (divTable[j - 256]);

      // Divides both axes by factor/256, so the vector keeps its direction.
      vec[0] = 256 * vec[0] / factor;
      vec[1] = 256 * vec[1] / factor;
      // Scales the absolute long side by the same factor to give the returned length.
      return factor * longSide / 256;
   }
   public static int screenHeight;

   /**
    * With HCENTER the given x is ignored and the text is centred on the screen; with RIGHT, x is
    * its right edge. Returns the left edge actually used.
    */
   protected static final int drawTextAligned(final Graphics g, final String text, int x, final int y, final int alignment)
   {
      if ((alignment & Graphics.HCENTER) != 0)
      {
         x = (screenWidth - measureTextWidth(text)) / 2;
      }
      if ((alignment & Graphics.RIGHT) != 0)
      {
         x -= measureTextWidth(text);
      }
      drawText(g, text, x, y);
      return x;
   }

   protected static final void drawText(final Graphics g, final String text, int x, final int y)
   {
      // Keeps the font from resetting the clip after each glyph during the string; drawing ends by
      // restoring that behaviour and resetting the clip to the full screen once.
      font.setResetClip(false);

      for (int i = 0; i < text.length(); i++)
      {
         x += drawChar(g, text.charAt(i), x, y);
      }
      font.setResetClip(true);

      if (g != null)
      {
         BaseCanvas.setClip(g, 0, 0, screenWidth, screenHeight);
      }
   }

   static int wrappedLineCount;

   /**
    * Draws text wrapped to wrappingPixelWidth minus 2*x, splitting at the last space, at '\n' or
    * mid-word. It skips the first lineOffset lines, only measures lines past yLimit (counting them
    * in wrappedLineCount), and returns the y below the last line.
    */
   protected static final int drawWrappedText(Graphics g, final String text, int x,
                                              int y, final int extraSpacing, final int wrappingPixelWidth, final boolean hcenter,
                                              int lineOffset, final int yLimit)
   {

      int line_start = 0;
      int line_end = 0;
      int line_width = 0;
      boolean exceeds = false;

      int space_i = 0;
      int space_width = 0;

      final int actualPixelWidth = wrappingPixelWidth - x * 2;
      int pos = 0;
      wrappedLineCount = 0;
      final Graphics target = g;
      font.setResetClip(false);
      while (pos < text.length())
      {
         char c = text.charAt(pos);

         // Widths are measured only until the line reaches the limit; the character that pushes it
         // over is handled on the next pass.
         if (line_width < actualPixelWidth)
         {
            if (c == ' ')
            {
               space_i = pos + 1;
               space_width = line_width;
               line_width += drawChar(null, c, 0, 0);
            }
            else if (c == '\n')
            {
               line_end = pos + 1;
               exceeds = true;
            }
            else
            {
               line_width += drawChar(null, c, 0, 0);
            }
         }
         else
         {
            if (space_width != 0)
            {
               // Break after the last space and continue from there
               line_end = space_i;
               pos = space_i - 1;
               exceeds = true;
               // Width up to the break minus one space width is kept for centring before the reset
               // below.
               line_width = space_width - font.getTileWidth(0);
            }
            else
            {
               // No space on this line: break before the current character
               line_end = pos;
               // Stepping back one makes the loop's ++pos revisit the same character as the first
               // one of the next line.
               pos--;
               exceeds = true;
            }
         }

         // The last character always ends a line so that the remaining text is drawn.
         if (pos == (text.length() - 1))
         {
            line_end = pos + 1;
            exceeds = true;
         }

         if (exceeds == true)
         {
            if (lineOffset <= 0)
            {
               // Once a line would pass yLimit, g is cleared for this and every later line, so
               // they are measured but not drawn; a yLimit of 0 turns the check off.
               if (yLimit != 0 && y + lineHeight > yLimit)
               {
                  g = null;
                  wrappedLineCount++;
               }
               int left;
               if (hcenter)
               {
                  left = (actualPixelWidth - line_width) / 2;
               }
               else
               {
                  left = 0;
               }
               // Drops a trailing space from the drawn line.
               final int endExclusive =
                  line_end != 0
                  ? (text.charAt(line_end - 1)
                  == ' '
                  ? line_end - 1
                  : line_end)
                  : line_end;

               for (int i = line_start; i < endExclusive; i++)
               {
                  left += drawChar(g, text.charAt(i), left + x, y);
               }

               y += lineHeight + extraSpacing;
            }
            else
            {
               lineOffset--;
            }

            // Reset
            line_start = line_end;
            line_width = space_width = 0;
            exceeds = false;
         }
         ++pos;
      }

      font.setResetClip(true);

      if (target != null)
      {
         BaseCanvas.setClip(target, 0, 0, screenWidth, screenHeight);
      }

      // Removes the spacing added after the last line.
      return y - extraSpacing;
   }
   static int lineHeight = 0;

   /**
    * Writes all progress as one record in the order that run() reads it: record 1 is added when
    * the store is empty and overwritten afterwards. Any error is ignored, and the store is always
    * closed and cleared.
    */
   static protected final void saveGame()
   {
      try
      {
         if (saveStore == null)
         {
            saveStore = RecordStore.openRecordStore("GAMEDATA", true);
         }
         if (saveStore != null)
         {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(arrayOut);

            out.writeInt(coins);
            out.writeInt(unlockedMax);
            out.writeInt(worldIndex);

            for (int i = 0; i < unlockedFlags.length; i++)
            {
               out.writeBoolean(unlockedFlags[i]);
            }

            out.writeInt(bonusCoins);
            out.writeInt(maxLives);
            out.writeInt(totalScore);

            for (int i = 0; i < levelStats.length; ++i)
            {
               out.writeInt(levelStats[i]);

               out.writeInt(levelStatsAlt[i]);

            }

            out.writeInt(statA);
            out.writeInt(statB);
            out.writeInt(statC);
            out.writeInt(statD);
            out.writeInt(playCount);
            out.writeInt(hintsUsed);
            out.writeBoolean(hasSave);

            out.flush();

            byte[] recordData = arrayOut.toByteArray();
            out.close();

            if (saveStore.getNumRecords() == 0)
            {
               saveStore.addRecord(recordData, 0, recordData.length);
            }
            else
            {
               saveStore.setRecord(1, recordData, 0, recordData.length);

            }

         }
         saveStore.closeRecordStore();
      }
      catch (Throwable exception)
      {
         ;
      }
      saveStore = null;
      System.gc();
   }

   /**
    * Y of the message line, set in run() from the screen height and line height.
    */
   static int messageY;

   /**
    * Draws or only measures text with digitSprite, whose tiles follow glyphChars; unknown
    * characters use tile 0, glyphs advance by their width plus 1, and spaces by half of tile 0's
    * width. g must not be null because the clip is reset even when draw is false.
    */
   static int drawSmallText(Graphics g, String text, int x, int y, boolean draw)
   {
      int drawX = x;

      for (int i = 0; i < text.length(); i++)
      {
         char ch = text.charAt(i);
         int charWidth;

         if (ch != ' ')
         {
            int j;

            for (j = 0; j < glyphChars.length && ch != glyphChars[j]; ++j)
            {
            }

            if (j == glyphChars.length)
            {
               j = 0;
            }

            if (draw)
            {
               digitSprite.paint(g, j, drawX, y, false);
            }

            charWidth = digitSprite.getTileWidth(j) + 1;
         }
         else
         {
            charWidth = digitSprite.getTileWidth(0) / 2;
         }

         drawX += charWidth;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      return drawX - x;
   }

   /**
    * Looks for the jar resource "/name" first and then in the pack directory; returns null when it
    * is found in neither.
    */
   public static DataInputStream openResource(String dataname)
   {
      DataInputStream mResult = null;

      InputStream mGetResourceAsStream = dataname.getClass().getResourceAsStream("/" + dataname);

      if (mGetResourceAsStream == null)
      {
         boolean loadFromPack = packCount > 0;
         if (loadFromPack)
         {
            int mFindIndex = findPackIndex(dataname);
            if (mFindIndex >= 0)
            {
               int packId = packIds[mFindIndex];
               if (loadedPackIndex != packId)
               {
                  loadPack(packId);
               }
               int packOffset = packOffsets[mFindIndex];
               int packSize = packSizes[mFindIndex];

               // The stream covers only this entry's slice and keeps its own reference to the
               // array, so a later pack load does not change data already opened.
               ByteArrayInputStream bis =
                  new ByteArrayInputStream(packData, packOffset, packSize);
               mResult = new DataInputStream(bis);
            }
         }
      }
      else
      {
         mResult = new DataInputStream(mGetResourceAsStream);
      }

      return mResult;
   }

   static int level = 1;
   static int lives = 1;

   private static int textCount;
   static private byte[] textData = null;
   private static short[] textOffsets = null;
   private static short[] textLengths = null;

   /**
    * Returns a new array with the resource's bytes, or null when it cannot be found or read. Pack
    * entries are copied out of the pack; jar entries are read byte by byte until EOFException to
    * count them, then the resource is opened again and read into an array of that size.
    */
   public static byte[] readResourceBytes(String dataname)
   {
      byte mResult[] = null;
      InputStream mGetResourceAsStream = dataname.getClass().getResourceAsStream("/" + dataname);

      if (mGetResourceAsStream == null)
      {
         int mResultIndex[] = new int[2];
         byte mLoadFromPack[] = loadFromPack(dataname, mResultIndex);

         if (mLoadFromPack == null)
         {
            return null;
         }
         else
         {
            try
            {
               mResult = new byte[mResultIndex[1]];
               System.arraycopy(mLoadFromPack, mResultIndex[0], mResult, 0, mResultIndex[1]);

            }
            catch (Throwable exception)
            {
               ;
            }
         }
      }
      else
      {
         try
         {
            int totalBytes = 0;
            DataInputStream inputStream = new DataInputStream(mGetResourceAsStream);
            try
            {
               while (true)
               {
                  inputStream.readByte();
                  totalBytes++;

               }
            }
            catch (EOFException e)
            {
               mResult = new byte[totalBytes];
               inputStream.close();
               inputStream = openResource(dataname);
               inputStream.readFully(mResult, 0, totalBytes);
               inputStream.close();

            }
         }
         catch (Throwable exception)
         {
            ;
         }
      }

      return mResult;
   }
   /**
    * Text
    */
   private static byte[] loadTextTable(String lang)
   {
      short accumulated = 0;
      int chunkSize = 0x1000;
      byte tempBuffer[] = null;

      try
      {
         DataInputStream arrayinStream = openResource(lang + ".bin");
         tempBuffer = new byte[0x1000];

         textCount = arrayinStream.readShort();

         textOffsets = new short[textCount];

         textLengths = new short[textCount];

         int length = 0;
         for (int idx = 0; idx < textCount; idx++)
         {
            length = arrayinStream.readShort();

            int amountOfData = length + accumulated;

            byte[] tempData;

            // When the next string would fill the buffer, it grows by 0x800 bytes and the used
            // part is copied; e.g. 4000 bytes used plus a 200-byte string reaches 4096, so the
            // buffer becomes 6144 bytes.
            if (amountOfData >= chunkSize)
            {
               chunkSize += 0x800;
               tempData = new byte[chunkSize];

               System.arraycopy(tempBuffer, 0, tempData, 0, accumulated);

            }
            else
            {
               tempData = tempBuffer;
            }
            tempBuffer = tempData;
            textOffsets[idx] = accumulated;

            textLengths[idx] = (short) length;

            for (int i = 0; i < length; i++)
            {
               accumulated++;
               tempBuffer[(accumulated - 1)] = (byte) (arrayinStream.readByte());
            }

         }
         arrayinStream.close();
      }
      catch (Throwable exception)
      {
         ;
      }
      // Copies only the used bytes, so textData is exactly as long as all strings together; after
      // a read error it holds the strings read so far.
      textData = new byte[accumulated];
      System.arraycopy(tempBuffer, 0, textData, 0, accumulated);

      return textData;
   }

   static public SpriteSet menuFont;
   static public short[] sinTable;
   private static byte[] divTable;

   /**
    * Negative indices are first mapped through GameCanvas.mapTextIndex, where -999 gives null; any
    * decoding or index error gives an empty string.
    */
   public static final String getText(int i)
   {
      if (i
         < 0)
      {
         i = GameCanvas.mapTextIndex(i);
         if (i == -999)
         {
            int textMode = GameCanvas.textMode;
            return null;
         }
      }

      try
      {
         String result = new String(textData, textOffsets[i], textLengths[i], "UTF-8");

         // Text 105 is preceded by the upper-cased midlet name and vendor and the version, one per
         // line.
         if (i == 105)
         {
            String a1;
            String a2;
            String a3;

            a1 = GameCore.readStringProperty("MIDlet-Name", true);

            a2 = GameCore.readStringProperty("MIDlet-Vendor", true);

            a3 = version;

            result = a1 + "\n" + a2 + "\n" + a3 + "\n" + result;
         }

         // Text 63 gets text 66 appended after a blank line when a menu exists and its mode is not
         // 1.
         if (i == 63 && menu != null && menu.mode != 1)
         {
            String a1;

            a1 = new String(textData, textOffsets[66], textLengths[66], "UTF-8");
            return result + "\n\n" + a1;
         }

         return result;
      }
      catch (Exception exception)
      {
         return "";
      }
   }

   public static boolean restartRequested = false;
   public static boolean isPaused = false;
   public static boolean resumeNeeded = false;
   public static boolean cheatsEnabled = true;
   static boolean inputLocked = false;
   public static int pendingLevel;
   public static Random random = new Random();
   public static BubbleShooterScreen menu;
   static int timedLevel = 0;
   static int bonusCoins = 0;
   public static boolean backToMenu = false;
   static int maxLives = 5;
   static int arcadeStage = 0;
   static int coins = 0;
   static int unlockedMax = 5;
   static int worldIndex = 1;
   /**
    * Ten unlock flags; the array length fixes how many booleans the save record holds.
    */
   static boolean[] unlockedFlags = new boolean[10];
   static int totalScore = 0;
   static int bestTime = 0;
   /**
    * Per-level stats, saved in pairs with levelStatsAlt, so both arrays must keep the same length.
    */
   public static int[] levelStats = {0, 0, 0};
   public static int[] levelStatsAlt = {0, 0, 0};

   /**
    * Constructor
    */
   protected GameCore(Display display, IncaQ midlet)
   {

      super();
      // Keys are read before the canvas is shown because the per-action arrays are sized from the
      // key map.
      String altSplashNames[] = {"splash1.png", "splash2.png", "splash3.png"};
      int altSplashColors[] = {0xffffff, 0xffffff, 0x000000};
      lastMessageTime = -1;
      // Five entries hold '#' and four digits for the cheat-code check in run().
      keyBuffer = new int[5];
      keyBufferIndex = 0;
      GameCore.midlet = midlet;
      int lineCount = -1;
      String keyLines[] = null;
      int keyIndex = 0;
      StringBuffer tempBuffer = new StringBuffer();
      try
      {
         // First line holds the number of key lines that follow
         DataInputStream stream = openResource("keys.properties");
         // Reads lines until lineCount of them follow the count line; LF ends a line, CR is
         // dropped and other bytes are taken as single-byte characters.
         while (keyIndex != lineCount)
         {
            boolean isNewLine = false;
            tempBuffer.setLength(0);
            while (!isNewLine)
            {
               byte readValue = stream.readByte();
               switch (readValue)
               {
                  case 10:
                     isNewLine = true;
                     break;
                  case 13:
                     break;
                  default:
                     tempBuffer.append((char) ((readValue) & 0xff));
                     break;
               }
            }
            if (lineCount == -1)
            {
               // The first line is the number of key lines, and keyLines is sized from it.
               lineCount = Integer.parseInt(tempBuffer.toString().trim());
               keyLines = new String[lineCount];
            }
            else
            {
               keyLines[keyIndex] = tempBuffer.toString();

               keyIndex++;
            }
         }
         stream.close();
         System.gc();
      }
      catch (Throwable t)
      {
      }
      // Sized for every line even though empty lines are skipped, so unused pairs stay at the end.
      keyMap = new byte[keyLines.length * 2];
      int keyMapIndex = 0;
      for (int i = 0; i < keyLines.length; i++)
      {
         if (keyLines[i].length() > 0)
         {
            // Each line has the form keycode=action, and both sides must fit in a signed byte.
            int x = keyLines[i].indexOf('=');
            String keyCodeString = keyLines[i].substring(0, x).trim();
            String actionString = keyLines[i].substring(x + 1).trim();
            keyMap[keyMapIndex] = Byte.parseByte(keyCodeString);
            keyMap[keyMapIndex + 1] = Byte.parseByte(actionString);
            keyMapIndex += 2;
            if (false)
            {
               byte action = keyMap[keyMapIndex - 1];
               switch (action)
               {
                  case 1:
                     keyMap[keyMapIndex - 1] = 2;
                     break;
                  case 2:
                     keyMap[keyMapIndex - 1] = 1;
               }
            }
         }
      }
      System.gc();
      // One slot per key line, so an action value equal to or above the line count would go past
      // these arrays.
      keyDownTime = new long[keyMap.length / 2];
      keyPressedFlags = new boolean[keyMap.length / 2];
      keyReleasedFlags = new boolean[keyMap.length / 2];
      keyRepeatFlags = new boolean[keyMap.length / 2];
      // Shows this canvas right away; loading happens later in run().
      display.setCurrent(this);
   }
   static int fontSpacing = 0;
   static int arcadeRound;
   static int resultMoves;
   static int resultShots;
   static int resultPopStreak;
   static int resultTime;
   static boolean resultWon;
   static int resultScore;
   static int hintsUsed;

   static String glyphSet = null;
   static SpriteSet font = null;
   public static int screenWidth;
   public static int state = 6;

   static Image splashImage = null;
   static Animation pieceAnim;

   /**
    * Fills the background, centres the splash image, optionally draws text 18 above the bar, then
    * draws a black bar and a gold fill whose width follows loadProgress. E.g. 240x320 gives a bar
    * at (24,288) of 192x12 and a fill starting at (26,291), 6 pixels high and up to 187 wide.
    */
   private static void drawLoadingScreen(Graphics g, int bgColor, boolean showLoadingText)
   {
      final int barWidth = (screenWidth << 3) / 10;
      int barHeight = (screenHeight << 2) / 100;

      // Heights are made even so the progress fill, which is also even, sits centred inside the
      // bar.
      if ((barHeight & 1) != 0)
      {
         barHeight--;
      }

      final int barX = screenWidth / 10;
      int barY = (screenHeight * 9) / 10;

      final int progressWidth = (78 * screenWidth) / 100;
      int progressHeight = (screenHeight * 2) / 100;

      if ((progressHeight & 1) != 0)
      {
         progressHeight--;
      }

      final int progressX = (screenWidth - progressWidth) / 2;
      final int progressY = barY + barHeight / 2 - progressHeight / 2;

      g.setColor(bgColor);
      g.fillRect(0, 0, screenWidth, screenHeight);

      if (splashImage != null)
      {
         g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

      if (showLoadingText)
      {
         drawTextAligned(g, getText(18), screenWidth >> 1, barY - (lineHeight * 3 >> 1), Graphics.HCENTER);
      }

      g.setColor(0x000000);
      g.fillRect(barX, barY, barWidth, barHeight);

      g.setColor(0xBB9900);
      g.fillRect(progressX, progressY, loadProgress * progressWidth / 100, progressHeight);
   }

   static public SpriteSet cursorSprite;
   static public SpriteSet effectsSprite;
   static SpriteSet pieceSprite = null;
   static Animation effectAnim;

   /**
    * Paints according to state: 7 is the white loading screen, 0 the menu, 1 the scene, 6 the
    * splash on its colour, and 3 and 4 the purple loading screen with text; the fps overlay goes
    * on top when enabled.
    */
   public final void paint(final Graphics g)
   {
      if (state == 7)
      {
         drawLoadingScreen(g, 0xFFFFFF, false);
      }
      if (state == 0)
      {
         menu.paint(g);
      }
      if (state == 1)
      {
         scene.paintPanel(g);
      }
      // Nothing is drawn for the splash until run() has moved splashIndex from -1 to 0, nor once it
      // has reached 3 and run() is about to leave state 6.
      if (state == 6 && splashIndex >= 0 && splashIndex < 3)
      {
         g.setColor(splashColors[splashIndex]);
         g.fillRect(0, 0, screenWidth, screenHeight);

         if (splashImage != null)
         {
            g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }

      }
      if (state == 3 || state == 4)
      {
         drawLoadingScreen(g, 0x441144, true);
      }

      if (debugOverlay)
      {
         g.setColor(0xFFFFFF);
         String text = Integer.toString(fps);

         // Frames per ten seconds shown as frames per second with one decimal
         if (fps >= 10)
         {
            text = text.substring(0, text.length() - 1)
               + '.'
               + text.substring(text.length()
               - 1, text.length());
         }
         else
         {
            // Below 10 frames per window the value is shown as a fraction, e.g. 7 becomes "0.7".
            text = "0." + text;
         }
         g.drawString(text, 0, screenHeight * 4 / 5, Graphics.LEFT | Graphics.BOTTOM);
      }
   }

   static int playCount;
   static public GameCanvas scene;

   public static SpriteSet digitSprite;
   static int statA;
   static int statB;
   static int statC;
   static int statD = 1;
   static boolean hasSave = false;

}
