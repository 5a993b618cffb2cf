/*
 * Holds the game's shared state as static tables and runs one mission from loading to its end.
 * loadStep reads the packed resource file in steps that depend on order (screen states 100 to
 * 106). loadLevel parses the chapter's level file into tile, area, unit and trigger tables, and
 * initLevel builds the map image, collision marks and the sprite and bomb slots for currentRegion.
 * update runs once per tick: it steps the world or finishes a region switch, ticks sprites, moves
 * shots, counts down the alarm, checks the objective bits and handles holding the 0 key to defuse
 * a bomb. Units are joined through four lanes of indexes, and the value 255 stands for "none" in
 * many slot and index results.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameData {

   /**
    * Ranges from 0 to 2 and selects the row of alarmDelays, damageTable and sightRangeSq.
    */
   static byte difficulty = 0;
   static InputStream resourceStream = null;
   /**
    * Added to the enemy range index in spawnProjectile: 0 normally, 3 while the alarm is on.
    */
   static byte alarmOffset = 0;
   static boolean alarmOn = false;
   /**
    * A single countdown used by both alarm phases: first the wait from a sighting to the alarm,
    * then the length of the alarm itself.
    */
   static int alarmTimer = 0;
   /**
    * -1 while no spotter is recorded, and then update skips the alarm countdown; killing the
    * recorded sprite resets it to -1.
    */
   static int spotter = -1;
   static short speedBonus = 0;
   static int currentRegion = 0;
   static int regionCount = 0;
   /**
    * When false, touching a flag-A area starts no region switch. Defusing a bomb whose lifeLeft is
    * not 65535 sets it true again.
    */
   static boolean exitsOpen = true;
   /**
    * Counts tiles with flag bit value 8 clear; each of them owns one 2-byte entry at the start of
    * pixelData.
    */
   static int visibleTileCount;
   /**
    * Scratch space for one tile's 1-bit pixels. The largest size the packed nibbles allow, 60 by
    * 60, needs 450 bytes.
    */
   static byte[] buffer = new byte[512];
   static byte[] pixelData = new byte[5250];
   /**
    * Indexed by tile; gives where that tile's pixels start in pixelData. Only tiles that have
    * pixels get an entry.
    */
   static short[] pixelOffsets = new short[256];
   static short spriteCount;
   /**
    * Three bytes per placed tile: tile index, then world X and world Y, each in 4-pixel units.
    */
   static byte[] spriteTable = new byte[2160];
   static boolean soundEnabled = true;
   static short tileCount;
   /**
    * Pixel sizes unpacked from each tile's size byte. In tileFlags, bit value 1 marks tiles whose
    * rectangle is marked in World, and bit value 8 marks tiles without pixels.
    */
   static byte[] tileWidths = new byte[190];
   static byte[] tileHeights = new byte[190];
   static byte[] tileFlags = new byte[190];
   static short aimX;
   static short aimY;
   /**
    * Replaced every tick in update by the sight range for the current difficulty and weapon.
    */
   static long aimDistSq;
   static long lastDistSq;
   static byte nextStep;
   /**
    * Sprite index chosen during the sprite ticks, or 255; update moves the highlight flag to it.
    */
   static short aimTarget;
   static int weapon;
   /**
    * Unit where the player arrives after a region switch. It is 255 while no switch is pending,
    * and only then does update step the world.
    */
   static short entryUnit;
   static short tickCount;
   /**
    * Rounds for each weapon, reset to 30, 48 and 20 by startGame.
    */
   static byte[] ammo = new byte[3];
   /**
    * Four bomb slots, created once by initSlots and refilled by initLevel for the current region.
    */
   static Spark[] bombs = new Spark[4];
   static short bombCount;
   /**
    * Ticks the 0 key has been held since a bomb was selected.
    */
   static short defuseTicks;
   /**
    * Bomb slot being defused, or 255 for none.
    */
   static short defusingBomb;
   /**
    * Level messages. Byte 0 holds the line count and byte 1 the banner tag plus one; each line
    * follows as a length byte and its glyph bytes.
    */
   static byte[][] messageTable = new byte[16][64];
   static short unitCount;
   /**
    * Per-unit tables filled by loadLevel. Coordinates are local to the unit's region, and the
    * region is -1 for a point that lies in no region.
    */
   static byte[] unitRegion = new byte[110];
   static short[] unitX = new short[110];
   static short[] unitY = new short[110];
   /**
    * Four lanes of linked unit indexes per unit, with 255 for an empty lane.
    */
   static short[][] unitLinks = new short[4][110];
   /**
    * Set for trigger units (codes 10 to 15), codes 7 and 8, and the exit unit. nearestUnit scores
    * by distance only these units, plus units that hold a bomb slot.
    */
   static boolean[] unitTriggered = new boolean[110];
   static short[] unitBomb = new short[110];
   static short[] unitCooldown = new short[110];
   /**
    * Message to show for the unit, or -1 for none; checkAreaTouch sets it to -1 once the message
    * has been shown.
    */
   static byte[] unitMessage = new byte[110];
   /**
    * Unit code: 1 to 3 count as terrorists, 4 as hostages, 5 is the player start, 6 the exit, 9 a
    * bomb and 10 to 15 triggers. Kills rewrite the code to 100, and rescues and defuses rewrite it
    * to 101.
    */
   static byte[] unitCode = new byte[110];
   static byte[] unitHeading = new byte[110];
   /**
    * Eight reusable sprite slots; the first activeSpriteCount of them are live for the current
    * region.
    */
   static Monster[] sprites = new Monster[8];
   static int activeSpriteCount;
   /**
    * Ticks a message stays on screen; showMessage sets it to 22 and update counts it down.
    */
   static byte messageTimer;
   static final byte INITIAL_LIVES = 6;
   static final byte[][] tileSizes = new byte[][]{{24, 24}, {16, 24}, {24, 32}, {16, 24}, {24, 32}, {16, 24}};
   /**
    * For each trigger kind: how many rows the marked rectangle moves down, and how many rows are
    * removed from its height.
    */
   static final byte[][] hitboxOffsets = new byte[][]{{0, 8}, {0, 8}, {8, 17}, {0, 8}, {10, 18}, {0, 4}};
   static short triggerCount;
   static boolean doorMessageShown = false;
   /**
    * Trigger slots, filled in unit order by loadLevel. triggerState is 0 before firing, 1 once
    * fired in the current region and 5 once fired from another region.
    */
   static byte[] triggerRegion = new byte[10];
   static short[] triggerX = new short[10];
   static short[] triggerY = new short[10];
   static byte[] triggerKind = new byte[10];
   static byte[] triggerState = new byte[10];
   static short[] triggerUnit = new short[10];
   static short[] triggerSprite = new short[10];
   static short areaCount;
   /**
    * Area rectangles in region-local coordinates, with sizes in pixels. Flag-A areas start region
    * switches; flag-B areas are skipped by areaAt and findAreaAt.
    */
   static short[] areaX = new short[33];
   static short[] areaY = new short[33];
   static byte[] areaW = new byte[33];
   static byte[] areaH = new byte[33];
   static boolean[] areaFlagA = new boolean[33];
   static boolean[] areaFlagB = new boolean[33];
   static byte[] areaRegion = new byte[33];
   static byte fadeSize;
   static byte fadeStep;
   static short fadeMode;
   /**
    * Ten shot slots. A slot is free while its projLife is 0 or less.
    */
   static short[] projectileRadius = new short[10];
   static short[] projX = new short[10];
   static short[] projY = new short[10];
   static short[] prevX = new short[10];
   static short[] prevY = new short[10];
   static short[] projLife = new short[10];
   static short[] projStartY = new short[10];
   static byte[] projDX = new byte[10];
   static byte[] projDY = new byte[10];
   static short[] projShooter = new short[10];
   static short[] projDamage = new short[10];
   static int[] projRangeSq = new int[10];
   /**
    * Holds the same bits as objectives, limited to the kinds that still have units in
    * currentRegion.
    */
   static short regionObjectives;
   static short terroristsHere;
   static short bombsHere;
   static short hostagesHere;
   static short objectives;
   static short terroristsLeft;
   static short bombsLeft;
   static short hostagesLeft;
   static short terroristTotal;
   static short bombTotal;
   static short hostageTotal;
   static short missCount;
   static short hitCount;
   /**
    * Unit with code 6 in the current region, set by initLevel.
    */
   static short exitIndex;
   static boolean gameOver;
   /**
    * Message index for each banner: 0 when all bombs are cleared, 1 when all hostages are rescued,
    * 2 when all terrorists are down and 3 at mission start. 255 means the level has no such
    * banner.
    */
   static short[] bannerIndexes = new short[4];
   static int totalTicks;
   static int nextFireTick;
   /**
    * Names the level file and picks the script groups and the unlock that follows a win.
    */
   static short chapter;
   static short lookDir;
   static byte[][] missionNames = new byte[4][32];
   /**
    * Eight unit steps that turn clockwise on screen, starting at (0, -1).
    */
   static final byte[][] directionOffsets = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
   /**
    * Slots 0 to 27 are filled in step 100, 28 to 33 in step 103, and 34 to 40 hold sprite sheets
    * 25 to 31 from step 102.
    */
   static byte[][] resources = new byte[41][];
   static byte endingType = 0;
   static byte[][] muzzleX = new byte[4][8];
   static byte[][] muzzleY = new byte[4][8];
   /**
    * Rows by difficulty. Columns 0 to 2 give the damage of enemy kinds 1 to 3, and columns 3 to 5
    * the damage of player weapons 0 to 2.
    */
   static byte[][] damageTable = new byte[3][6];
   static byte[][] fireDelays = new byte[3][6];
   /**
    * Rows by difficulty, read by weapon in update. The array reference is final, but its values
    * come from the resource file.
    */
   static final short[][] sightRangeSq = new short[3][9];
   /**
    * Read at weapon for player shots and at kind + 2 + alarmOffset for enemy shots.
    */
   static final short[] shotRangeSq = new short[9];
   static byte[][] spriteSheets = new byte[32][];
   /**
    * World corner of each of the eight regions, spaced 192 apart; findRegion treats each as a 128
    * by 128 window.
    */
   static final short[][] regionOrigins = new short[][]{{0, 0}, {192, 0}, {384, 0}, {576, 0}, {0, 192}, {192, 192}, {384, 192}, {576, 192}};
   static int soundCount;
   static byte[][] soundClips;
   static Sound player;
   /**
    * Script groups parsed in step 104: a size per group and that many 16-bit values.
    */
   public static byte[] groupSizes;
   public static short[][] groupValues;
   public static byte[] scriptData;
   /**
    * Set by loadTextSet: the group that was chosen and its page count, or -1 and 0 for an unknown
    * set.
    */
   public static byte scriptIndex;
   public static byte pageCount;
   /**
    * Ticks from a sighting to the alarm, indexed by difficulty from 0 to 2.
    */
   static final byte[] alarmDelays = new byte[]{15, 10, 7};
   /**
    * -1 until raiseAlarm sets it to 25.
    */
   static int soundDelay = -1;


   /**
    * Returns the next byte sign-extended, so 0xFF gives -1. If the read fails or hits the end of
    * the stream, the untouched buffer yields 0.
    */
   public static final int readSignedByte(InputStream stream) {
      byte[] bytes = new byte[1];

      try {
         stream.read(bytes);
      } catch (Exception e) {
      }

      return bytes[0];
   }

   /**
    * Returns the next byte as 0 to 255; 0xFF gives 255.
    */
   public static final int readUnsignedByte(InputStream stream) {
      byte[] bytes = new byte[1];

      try {
         stream.read(bytes);
      } catch (Exception e) {
      }

      int value = bytes[0];
      if(bytes[0] < 0) {
         value += 256;
      }

      return value;
   }

   public static final short readShort(InputStream stream) {
      // Reads the high byte first, because Java evaluates the left operand first. Bytes 0x01 0x2C
      // give 300, and values from 0x8000 up turn negative in the short cast.
      return (short)((readUnsignedByte(stream) << 8) + readUnsignedByte(stream));
   }

   // Loads one part of the shared resource file per call, chosen by the current screen state.
   public static final void loadStep() {
      // Every step reads onward from the one stream opened in step 100, so the steps must run in
      // order from 100 to 106, each once. Any exception ends the current step without a report.
      try {
         switch(GameCanvas.screenState) {
         case 100:
            resourceStream = (new Object()).getClass().getResourceAsStream("/R6/res/r.bin");

            for(int frame = 0; frame < 28; ++frame) {
               int length = readUnsignedByte(resourceStream);
               resources[frame] = new byte[length];
               resourceStream.read(resources[frame], 0, length);
               // A trailing byte after each resource is read and thrown away.
               readUnsignedByte(resourceStream);
            }

            for(int icon = 0; icon < 4; ++icon) {
               resourceStream.read(muzzleX[icon], 0, 8);
               resourceStream.read(muzzleY[icon], 0, 8);
            }

            for(int level = 0; level < 3; ++level) {
               resourceStream.read(damageTable[level], 0, 6);
               resourceStream.read(fireDelays[level], 0, 6);
            }

            for(int level = 0; level < 3; ++level) {
               for(int stage = 0; stage < 9; ++stage) {
                  sightRangeSq[level][stage] = readShort(resourceStream);
               }
            }

            for(int stage = 0; stage < 9; ++stage) {
               shotRangeSq[stage] = readShort(resourceStream);
            }

            resourceStream.read(GameCanvas.titleBarPixels, 0, 7);
            resourceStream.read(GameCanvas.titleBarPixels, 0, 384);
            resourceStream.read(buffer, 0, 7);

            for(int glyph = 0; glyph < 53; ++glyph) {
               resourceStream.read(GameCanvas.glyphRows[glyph], 0, 5);
            }

            GameCanvas.loadProgress = 0;
            break;
         case 101:
            resourceStream.read(GameCanvas.backgroundPixels, 0, 7);
            resourceStream.read(GameCanvas.backgroundPixels, 0, 864);
            GameCanvas.loadProgress = 5;
            break;
         case 102:
            for(int sheet = 0; sheet < 32; ++sheet) {
               // Bit value 128 of the flag byte marks a paired entry. The three 16-bit header
               // words are little-endian, and only the third, the length, is used.
               int paired = (readUnsignedByte(resourceStream) & 128) != 0 ? 1 : 0;
               int headerWord1 = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               int headerWord2 = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               int length = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               // Sheets 25 to 31 are stored as resources 34 to 40, the last slots of the 41-entry
               // table.
               if(sheet >= 25) {
                  resources[sheet + 9] = new byte[length];
                  resourceStream.read(resources[sheet + 9], 0, length);
               } else {
                  spriteSheets[sheet] = new byte[length];
                  resourceStream.read(spriteSheets[sheet], 0, length);
                  // A paired entry stores a second sheet of the same size right after the first.
                  if(paired != 0) {
                     ++sheet;
                     spriteSheets[sheet] = new byte[length];
                     resourceStream.read(spriteSheets[sheet], 0, length);
                  }
               }

               // Progress reaches 62 after the last sheet.
               GameCanvas.loadProgress = sheet * 2;
            }
            break;
         case 103:
            for(int frame = 0; frame < 6; ++frame) {
               int flagged = readUnsignedByte(resourceStream) != 0 ? 1 : 0;
               int headerWord1 = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               int headerWord2 = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               int length = readUnsignedByte(resourceStream) + (readUnsignedByte(resourceStream) << 8);
               resources[frame + 28] = new byte[length];
               resourceStream.read(resources[frame + 28], 0, length);
               GameCanvas.loadProgress = 60 + frame * 3;
            }

            GameCanvas.loadProgress = 80;
            break;
         case 104:
            {
               // Script layout: a 2-byte length, a group count, then for each group a size byte
               // and that many big-endian shorts. The bytes 01 02 00 05 00 0A give one group
               // holding 5 and 10.
               short scriptLength = readShort(resourceStream);
               scriptData = new byte[scriptLength];
               resourceStream.read(scriptData, 0, scriptLength);
               int position = 0;
               byte groupCount = scriptData[position++];
               groupSizes = new byte[groupCount];
               groupValues = new short[groupCount][];

               for(int group = 0; group < groupCount; ++group) {
                  groupSizes[group] = scriptData[position++];
                  groupValues[group] = new short[groupSizes[group]];

                  for(int value = 0; value < groupSizes[group]; ++value) {
                     groupValues[group][value] = (short)(((scriptData[position] & 255) << 8) + (scriptData[position + 1] & 255));
                     position += 2;
                  }
               }

               GameCanvas.loadProgress = 90;
               break;
            }
         case 105:
            soundCount = 12;
            soundClips = new byte[soundCount][];

            for(int clip = 0; clip < soundCount; ++clip) {
               // Clip lengths are little-endian, unlike readShort, so the bytes 0x2C 0x01 give
               // 300.
               short length = (short)((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
               soundClips[clip] = new byte[length];
               resourceStream.read(soundClips[clip], 0, length);
            }

            // The sound object is built once on clip 0; playSound later re-initialises it with
            // whichever clip it is given.
            player = new Sound(soundClips[0], 1);
            player.setSoundListener(null);

            for(int descriptor = 0; descriptor < 4; ++descriptor) {
               // Each mission name keeps its length byte at index 0, and the text follows from
               // index 1.
               missionNames[descriptor][0] = (byte)readUnsignedByte(resourceStream);
               resourceStream.read(missionNames[descriptor], 1, missionNames[descriptor][0]);
            }

            // Creates the sprite and bomb objects, which initLevel then refills for each region.
            initSlots();
            GameCanvas.loadProgress = 100;
            break;
         case 106:
            resourceStream.close();
            resourceStream = null;
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

   }

   public static final byte findRegion(int x, int y) {
      for(int region = 0; region < 8; ++region) {
         // Points in the 64-pixel gaps between windows belong to no region. For example, (200, 10)
         // gives region 1, since 192 ≤ 200 < 320, while (150, 10) gives -1.
         if(x >= regionOrigins[region][0] && x < regionOrigins[region][0] + 128 && y >= regionOrigins[region][1] && y < regionOrigins[region][1] + 128) {
            return (byte)region;
         }
      }

      return -1;
   }

   public static final void loadTextSet(int textSet) {
      // Sets 1 and 2 take the chapter's pair of groups. Chapter 1 gives group 4 for set 1, with
      // one page fewer than its size, and group 5 for set 2.
      switch(textSet) {
      case 0:
         scriptIndex = 0;
         pageCount = groupSizes[scriptIndex];
         break;
      case 1:
         scriptIndex = (byte)(2 + (chapter << 1));
         pageCount = (byte)(groupSizes[scriptIndex] - 1);
         break;
      case 2:
         scriptIndex = (byte)(3 + (chapter << 1));
         pageCount = groupSizes[scriptIndex];
         break;
      case 3:
         scriptIndex = 1;
         pageCount = groupSizes[scriptIndex];
         break;
      default:
         scriptIndex = -1;
         pageCount = 0;
         return;
      }
   }

   /**
    * Puts the alarm back into its waiting state. The countdown reloads with the difficulty's
    * delay, for example 10 ticks at difficulty 1. player must exist, so step 105 has to run first.
    */
   public static final void resetAlarm() {
      alarmOn = false;
      alarmTimer = alarmDelays[difficulty];
      alarmOffset = 0;
      spotter = -1;
      speedBonus = 0;
      // State 0 means the sound is playing.
      if(player.getState() == 0) {
         player.stop();
      }
   }

   /**
    * Turning the alarm on moves enemy range lookups three entries along shotRangeSq and sets
    * speedBonus to 2. A call while the alarm is already on changes nothing.
    */
   public static final void raiseAlarm() {
      if(alarmOn) {
         return;
      }

      alarmOn = true;
      // The alarm always lasts 40 ticks, whatever the difficulty.
      alarmTimer = 40;
      alarmOffset = 3;
      speedBonus = 2;
      // The alarm sound plays once and then turns sound off. Later sounds stay silent until
      // soundEnabled is set again.
      if(soundEnabled) {
         soundDelay = 25;
         soundEnabled = false;
         playSound(soundClips[11]);
      }
   }

   public static final void loadLevel() {
      try {
         // The level file is named by the chapter number. Its fields are read strictly in
         // sequence, so the order of reads below follows the file layout. Any exception stops
         // parsing silently.
         InputStream stream = (new Object()).getClass().getResourceAsStream("/R6/res/" + String.valueOf(chapter));
         int bytesRead = 0;
         weapon = 0;
         // Header: region count as a signed byte, objective bits, then the tile count as a
         // big-endian short.
         regionCount = readSignedByte(stream);
         objectives = (short)readUnsignedByte(stream);
         tileCount = readShort(stream);
         bytesRead += 4;

         for(int tile = 0; tile < tileCount; ++tile) {
            // Width and height are packed as two nibbles in units of 4 pixels.
            short size = (short)readUnsignedByte(stream);
            // A size byte of 0x46 gives a width of 16 and a height of 24.
            tileWidths[tile] = (byte)(size >> 4 << 2);
            tileHeights[tile] = (byte)((size & 15) << 2);
            tileFlags[tile] = (byte)readSignedByte(stream);
         }

         bytesRead += tileCount * 2;
         areaCount = (short)readUnsignedByte(stream);
         ++bytesRead;
         GameCanvas.loadProgress = 25;

         for(int area = 0; area < areaCount; ++area) {
            // Coordinates are stored in 4-pixel units and made region-local. For example, the
            // bytes 50 and 10 give world (200, 40), which lies in region 1 and becomes local (8,
            // 40).
            areaX[area] = (short)(readUnsignedByte(stream) << 2);
            areaY[area] = (short)(readUnsignedByte(stream) << 2);
            areaRegion[area] = findRegion(areaX[area], areaY[area]);
            if(areaRegion[area] >= 0) {
               areaX[area] -= regionOrigins[areaRegion[area]][0];
               areaY[area] -= regionOrigins[areaRegion[area]][1];
            }

            areaW[area] = (byte)(readUnsignedByte(stream) << 2);
            areaH[area] = (byte)(readUnsignedByte(stream) << 2);
            int areaFlags = readUnsignedByte(stream);
            areaFlagA[area] = (areaFlags & 1) != 0;
            areaFlagB[area] = (areaFlags & 2) != 0;
         }

         bytesRead += areaCount * 5;
         unitCount = (short)readUnsignedByte(stream);
         ++bytesRead;
         bombsLeft = 0;
         hostagesLeft = 0;
         terroristsLeft = 0;
         activeSpriteCount = 0;
         triggerCount = 0;
         bombCount = 0;

         for(int unit = 0; unit < unitCount; ++unit) {
            unitX[unit] = (short)(readUnsignedByte(stream) << 2);
            unitY[unit] = (short)(readUnsignedByte(stream) << 2);
            unitRegion[unit] = findRegion(unitX[unit], unitY[unit]);
            if(unitRegion[unit] >= 0) {
               unitX[unit] -= regionOrigins[unitRegion[unit]][0];
               unitY[unit] -= regionOrigins[unitRegion[unit]][1];
            }

            // Four link bytes follow the position; 255 leaves a lane empty.
            unitLinks[0][unit] = (short)readUnsignedByte(stream);
            unitLinks[1][unit] = (short)readUnsignedByte(stream);
            unitLinks[2][unit] = (short)readUnsignedByte(stream);
            unitLinks[3][unit] = (short)readUnsignedByte(stream);
            unitTriggered[unit] = false;
            // 255 means the unit has no bomb slot. initLevel sets one only for code 9.
            unitBomb[unit] = 255;
            // The low nibble times 8 gives the cooldown, and the high nibble minus 1 gives the
            // message. 0x32 gives cooldown 16 and message 2, and a high nibble of 0 gives -1,
            // meaning no message.
            short packed = (short)readUnsignedByte(stream);
            unitCooldown[unit] = (short)((packed & 15) << 3);
            unitMessage[unit] = (byte)((packed >>> 4) - 1);
            short code = (short)readUnsignedByte(stream);
            unitCode[unit] = (byte)code;
            unitHeading[unit] = (byte)readUnsignedByte(stream);
            // Totals span all regions. Code 5 places the player immediately, and trigger units are
            // counted here so that the second pass knows how many slots it fills.
            if(code == 4) {
               ++hostagesLeft;
            } else if(code >= 1 && code <= 3) {
               ++terroristsLeft;
            } else if(code == 5) {
               World.playerX = unitX[unit];
               World.playerY = unitY[unit];
               GameCanvas.centerViewport();
            } else if(code == 9) {
               ++bombsLeft;
            } else if(code >= 10 && code < 16) {
               ++triggerCount;
            }
         }

         hostageTotal = hostagesLeft;
         bombTotal = bombsLeft;
         terroristTotal = terroristsLeft;
         hitCount = 0;
         missCount = 0;
         bytesRead += unitCount * 9;
         GameCanvas.loadProgress = 35;
         int slot = 0;

         // The second pass runs once triggerCount is known and gives trigger units their slots in
         // unit order.
         for(int unit = 0; unit < unitCount; ++unit) {
            short code = unitCode[unit];
            if(code >= 10 && code < 16) {
               triggerX[slot] = unitX[unit];
               triggerY[slot] = unitY[unit];
               triggerRegion[slot] = unitRegion[unit];
               short kind = (short)(triggerKind[slot] = (byte)(code - 10));
               // Kinds 0 to 5 use tiles tileCount - 12 up to tileCount - 7; fireTrigger later
               // moves each one 6 tiles on, into the last six.
               triggerSprite[slot] = (short)(tileCount - 12 + kind);
               triggerState[slot] = 0;
               triggerUnit[slot] = (short)unit;
               unitTriggered[unit] = true;
               ++slot;
            } else if(code == 7 || code == 8) {
               unitTriggered[unit] = true;
            }
         }

         GameCanvas.loadProgress = 40;
         spriteCount = readShort(stream);
         bytesRead += 2;
         // Three bytes per placed tile, so spriteCount of 720 would fill the 2160-byte table.
         stream.read(spriteTable, 0, spriteCount * 3);
         // The stored length includes its own 2 bytes, so 2 is taken off before the pixel block is
         // read.
         int pixelBytes = readShort(stream) - 2;
         bytesRead += 2;
         visibleTileCount = 0;

         for(int tile = 0; tile < tileCount; ++tile) {
            if((tileFlags[tile] & 8) == 0) {
               ++visibleTileCount;
            }
         }

         stream.read(pixelData, 0, pixelBytes);
         int visible = 0;

         for(int tile = 0; tile < tileCount; ++tile) {
            if((tileFlags[tile] & 8) == 0) {
               // The block starts with one big-endian offset per visible tile, in tile order, and
               // the value is stored plus 1.
               pixelOffsets[tile] = (short)(((pixelData[visible * 2] & 255) << 8) + (pixelData[visible * 2 + 1] & 255) + 1);
               ++visible;
            }
         }

         for(int banner = 0; banner < 4; ++banner) {
            bannerIndexes[banner] = 255;
         }

         GameCanvas.loadProgress = 55;
         // Each message is a length byte and its bytes. Byte 1 minus 1 of a message names its
         // banner slot, and a tag of 0 or above 4 leaves the message off the banner table.
         int messageCount = readUnsignedByte(stream);

         for(int message = 0; message < messageCount; ++message) {
            int length = readUnsignedByte(stream);
            stream.read(messageTable[message], 0, length);
            short banner = (short)(messageTable[message][1] - 1);
            if(banner == 0 || banner == 1 || banner == 2 || banner == 3) {
               bannerIndexes[banner] = (short)message;
            }
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Rebuilds everything for currentRegion: alarm, shots, map image, collision and area marks,
    * region counts, and sprite and bomb slots. Returns 1 on success or 0 if an exception stops it
    * partway. loadLevel must have run first.
    */
   public static final int initLevel() {
      try {
         resetAlarm();
         defusingBomb = 255;
         exitsOpen = true;

         for(int shot = 0; shot < 10; ++shot) {
            projLife[shot] = 0;
         }

         Runtime.getRuntime().gc();
         World.clearMap();
         // The map image covers one 128 by 128 region and starts white.
         Graphics graphics = GameCanvas.mapImage.getGraphics();
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, 128, 128);

         for(int sprite = 0; sprite < spriteCount; ++sprite) {
            // Only placements whose world point falls in currentRegion are drawn and marked.
            int tile = spriteTable[sprite * 3] & 255;
            int worldX = (spriteTable[sprite * 3 + 1] & 255) << 2;
            int worldY = (spriteTable[sprite * 3 + 2] & 255) << 2;
            byte region = findRegion(worldX, worldY);
            if(region == currentRegion) {
               int localX = worldX - regionOrigins[region][0];
               int localY = worldY - regionOrigins[region][1];
               byte width = tileWidths[tile];
               byte height = tileHeights[tile];
               if((tileFlags[tile] & 1) != 0) {
                  World.markRect(localX, localY, width, height);
               }

               if((tileFlags[tile] & 8) == 0) {
                  // Pixels are 1 bit each, so a 16 by 24 tile copies 48 bytes.
                  System.arraycopy(pixelData, pixelOffsets[tile], buffer, 0, width * height >> 3);
                  // Clip the tile against the left and top edges of the map image.
                  int offset = 0;
                  int drawX;
                  int drawWidth;
                  if(localX < 0) {
                     drawX = 0;
                     drawWidth = localX + width;
                     offset = -localX;
                  } else {
                     drawX = localX;
                     drawWidth = width;
                  }

                  int drawY;
                  int drawHeight;
                  if(localY < 0) {
                     drawY = 0;
                     drawHeight = localY + height;
                     offset += -localY * width;
                  } else {
                     drawY = localY;
                     drawHeight = height;
                  }

                  // Format 1 is DirectGraphics TYPE_BYTE_1_GRAY. The offset counts pixels into the
                  // buffer: a tile at localX -4 with width 16 draws at x 0, is 12 wide and skips 4
                  // pixels of each row.
                  directGraphics.drawPixels(buffer, null, offset, width, drawX, drawY, drawWidth, drawHeight, 0, 1);
               }
            }
         }

         for(int slot = 0; slot < triggerCount; ++slot) {
            if(triggerRegion[slot] == currentRegion) {
               short tile = triggerSprite[slot];
               if((tileFlags[tile] & 1) != 0) {
                  // The trigger's rectangle uses its current tile. Kind 2, for example, starts 8
                  // rows lower and is 17 rows shorter.
                  World.markRect(triggerX[slot], triggerY[slot] + hitboxOffsets[triggerKind[slot]][0], tileWidths[tile], tileHeights[tile] - hitboxOffsets[triggerKind[slot]][1]);
               }
            }
         }

         for(int area = 0; area < areaCount; ++area) {
            if(areaRegion[area] == currentRegion) {
               World.setRect(area, areaX[area], areaY[area], areaW[area], areaH[area]);
            }
         }

         Runtime.getRuntime().gc();
         activeSpriteCount = 0;
         bombCount = 0;
         int initialIdle = 0;
         regionObjectives = objectives;
         hostagesHere = 0;
         bombsHere = 0;
         terroristsHere = 0;

         // These counts must match the slot filling below: codes 1 to 4 and 100 each take a sprite
         // slot, and code 9 takes a bomb slot.
         for(int unit = 0; unit < unitCount; ++unit) {
            if(currentRegion == unitRegion[unit]) {
               short code = unitCode[unit];
               if(code == 4) {
                  ++activeSpriteCount;
                  ++hostagesHere;
               } else if(code >= 1 && code <= 3) {
                  ++activeSpriteCount;
                  ++terroristsHere;
               } else if(code == 100) {
                  ++activeSpriteCount;
               } else if(code == 9) {
                  ++bombCount;
                  ++bombsHere;
               }
            }
         }

         // regionObjectives copies the objective bits and drops each kind with no unit left in this
         // region. The masks 7, 11 and 13 clear bits 8, 4 and 2.
         if(hostagesHere == 0) {
            regionObjectives &= 7;
         }

         if(bombsHere == 0) {
            regionObjectives &= 11;
         }

         if(terroristsHere == 0) {
            regionObjectives &= 13;
         }

         short shotIndex = 0;
         short spriteIndex = 0;

         for(int unit = 0; unit < unitCount; ++unit) {
            if(currentRegion == unitRegion[unit]) {
               short code = unitCode[unit];
               // Code 101 units have been rescued or defused and get no slot.
               if(code != 101) {
                  if(code >= 1 && code <= 4) {
                     sprites[spriteIndex].index = spriteIndex;
                     sprites[spriteIndex].posX = unitX[unit];
                     sprites[spriteIndex].posY = unitY[unit];
                     sprites[spriteIndex].region = unitRegion[unit];
                     sprites[spriteIndex].dirX = 0;
                     sprites[spriteIndex].dirY = 0;
                     sprites[spriteIndex].kind = code;
                     sprites[spriteIndex].unit = (short)unit;
                     if(code == 4) {
                        sprites[spriteIndex].hitPoints = 1;
                     } else {
                        if(code == 1) {
                           sprites[spriteIndex].isGuard = false;
                           sprites[spriteIndex].state = 3;
                        } else {
                           sprites[spriteIndex].isGuard = true;
                           sprites[spriteIndex].state = 0;
                        }

                        sprites[spriteIndex].hitPoints = 100;
                     }

                     // lastNode, currentNode and turnCount all start at the unit's own index, and
                     // the sprite begins with its data heading.
                     sprites[spriteIndex].lastNode = (short)unit;
                     sprites[spriteIndex].currentNode = (short)unit;
                     sprites[spriteIndex].turnCount = (short)unit;
                     sprites[spriteIndex].turnPhase = 0;
                     sprites[spriteIndex].distSq = 0;
                     sprites[spriteIndex].moveSteps = 1;
                     sprites[spriteIndex].idleTicks = initialIdle;
                     // area stores the index of the area rectangle under the sprite, or 255 for
                     // none.
                     sprites[spriteIndex].area = (short)findAreaAt(sprites[spriteIndex].region, sprites[spriteIndex].posX, sprites[spriteIndex].posY);
                     sprites[spriteIndex].heading = unitHeading[unit];
                     sprites[spriteIndex].startHeading = unitHeading[unit];
                     sprites[spriteIndex].flags = 0;
                     ++spriteIndex;
                  } else if(code == 100) {
                     // Code 100 keeps only its position, a hitPoints value of -1 and a turnCount
                     // of 5.
                     sprites[spriteIndex].index = spriteIndex;
                     sprites[spriteIndex].posX = unitX[unit];
                     sprites[spriteIndex].posY = unitY[unit];
                     sprites[spriteIndex].region = unitRegion[unit];
                     sprites[spriteIndex].kind = code;
                     sprites[spriteIndex].hitPoints = -1;
                     sprites[spriteIndex].flags = 0;
                     sprites[spriteIndex].turnCount = 5;
                     ++spriteIndex;
                  } else if(code == 9) {
                     // lifeLeft starts at 65535, which the defuse code checks before reopening the
                     // exits, and unitBomb links the unit to its slot.
                     bombs[shotIndex].x = unitX[unit];
                     bombs[shotIndex].y = unitY[unit];
                     bombs[shotIndex].region = unitRegion[unit];
                     bombs[shotIndex].phase = 0;
                     bombs[shotIndex].lifeLeft = 65535;
                     bombs[shotIndex].unit = (short)unit;
                     bombs[shotIndex].index = shotIndex;
                     unitBomb[unit] = shotIndex;
                     ++shotIndex;
                  } else if(code == 6) {
                     exitIndex = (short)unit;
                     unitTriggered[unit] = true;
                  }
               }
            }
         }

         for(int slot = 0; slot < bombCount; ++slot) {
            bombs[slot].showTimer = false;
         }

         GameCanvas.centerViewport();
         // Reached only when every step above ran without an exception.
         return 1;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Must run before initLevel fills the slots. A second call replaces every object.
    */
   public static final void initSlots() {
      for(int slot = 0; slot < 8; ++slot) {
         sprites[slot] = new Monster();
      }

      for(int slot = 0; slot < 4; ++slot) {
         bombs[slot] = new Spark();
      }

   }

   public static final void checkAreaTouch() {
      int area = areaAt(World.playerX, World.playerY);
      // Only flag-A areas react. The first link of the nearest unit picks the region to jump
      // to, and update performs the switch once the fade ends.
      if(area != 255 && areaFlagA[area]) {
         int unit = nearestUnit(areaX[area], areaY[area]);
         if(unit != 255) {
            int target = findLaneTarget(unit, 255);
            if(target != 255 && exitsOpen) {
               entryUnit = (short)target;
               fadeSize = 5;
               fadeStep = 5;
               fadeMode = 1;
               if(soundEnabled) {
                  playSound(soundClips[4]);
               }
            } else if(unit == exitIndex) {
               objectives &= 14;
            }

            // The unit's message is shown once and then cleared.
            if(unitMessage[unit] >= 0) {
               showMessage(unitMessage[unit], false);
               unitMessage[unit] = -1;
            }
         }
      }

   }

   public static final void checkHostageTouch() {
      for(int index = 0; index < activeSpriteCount; ++index) {
         // The player must be within 8 pixels left of the hostage and 1 to 9 pixels above it. For
         // a hostage at (40, 60), playerX must lie in 32 to 40 and playerY in 51 to 59.
         if(sprites[index].kind != 4 || World.playerX < sprites[index].posX - 8 || World.playerX > sprites[index].posX + 0 || World.playerY < sprites[index].posY - 9 || World.playerY > sprites[index].posY - 1) {
            continue;
         }

         // Kind and unit code 101 stop initLevel from recreating the hostage. The break means at
         // most one hostage is rescued per call.
         sprites[index].kind = 101;
         unitCode[sprites[index].unit] = 101;
         --hostagesLeft;
         --hostagesHere;
         if(soundEnabled) {
            playSound(soundClips[6]);
         }

         clearLanes(sprites[index].lastNode);
         if(hostagesLeft <= 0) {
            objectives &= 7;
         }

         if(hostagesHere <= 0) {
            regionObjectives &= 7;
         }

         // Message priority: the last region being cleared while objectives remain, then the
         // all-hostages banner, then the message of the hostage's node, then built-in message 5.
         if(currentRegion == regionCount - 1 && regionObjectives == 0 && objectives != 0) {
            showMessage((short)7, true);
         } else if(hostagesLeft == 0 && bannerIndexes[1] != 255) {
            showMessage(bannerIndexes[1], false);
         } else if(unitMessage[sprites[index].lastNode] >= 0) {
            showMessage(unitMessage[sprites[index].lastNode], false);
         } else {
            showMessage((short)5, true);
         }
         break;
      }
   }

   /**
    * World.areaAt gives an area index, or 63 for empty. Empty cells and flag-B areas both
    * report 255.
    */
   public static final int areaAt(int x, int y) {
      int area = World.areaAt(x, y);
      if(area != 63 && !areaFlagB[area]) {
         return area;
      }

      return 255;
   }

   public static final int findAreaAt(int region, int x, int y) {
      // Edges count as inside, and the first matching area wins. An area at (8, 40) of size 16 by
      // 8 contains (24, 48).
      for(int area = 0; area < areaCount; ++area) {
         if(region == areaRegion[area] && !areaFlagB[area] && x >= areaX[area] && x <= areaX[area] + areaW[area] && y >= areaY[area] && y <= areaY[area] + areaH[area]) {
            return area;
         }
      }

      return 255;
   }

   public static final int findLaneTarget(int unit, int exclude) {
      // Lanes are searched in order from 0 to 3. When no lane qualifies the result is exclude
      // itself, so with exclude 255 it means none.
      for(int lane = 0; lane < 4; ++lane) {
         short linked = unitLinks[lane][unit];
         if(linked != 255 && linked != exclude) {
            return linked;
         }
      }

      return exclude;
   }

   public static final void spawnProjectile(int x, int y, int size, int dx, int dy, int shooter) {
      // Uses the first free slot; when all ten are busy the shot is dropped.
      for(int shot = 0; shot < 10; ++shot) {
         if(projLife[shot] > 0) {
            continue;
         }

         // A size of 4 gives a radius of 3.
         projectileRadius[shot] = (short)((size >> 1) + 1);
         projX[shot] = (short)x;
         projY[shot] = (short)y;
         prevX[shot] = projX[shot];
         prevY[shot] = projY[shot];
         // projLife stores the launch X plus one, so a shot from x 0 too marks the slot busy, and
         // update measures the range against it.
         projLife[shot] = (short)(x + 1);
         projStartY[shot] = (short)y;
         projDX[shot] = (byte)dx;
         projDY[shot] = (byte)dy;
         projShooter[shot] = (short)shooter;
         // 255 marks a shot fired by the player.
         if(shooter == 255) {
            projRangeSq[shot] = shotRangeSq[weapon];
            projDamage[shot] = (short)damageTable[difficulty][weapon + 3];
         } else {
            // Enemy range comes from shotRangeSq at kind + 2 + alarmOffset, and player range
            // from shotRangeSq at weapon. Both index the same 9-entry table, so those sums must
            // stay below 9.
            projRangeSq[shot] = shotRangeSq[sprites[shooter].kind + 2 + alarmOffset];
            projDamage[shot] = (short)damageTable[difficulty][sprites[shooter].kind - 1];
         }
         break;
      }
   }

   public static final int hitSprite(int x, int y, boolean hostage) {
      for(int index = 0; index < activeSpriteCount; ++index) {
         if(hostage) {
            if(sprites[index].kind == 4 && x >= sprites[index].posX && x <= sprites[index].posX + 16 && y >= sprites[index].posY && y <= sprites[index].posY + 19) {
               return index;
            }
         } else if(sprites[index].kind != 4 && sprites[index].kind != 100 && sprites[index].kind != 101 && x >= sprites[index].posX + 2 && x <= sprites[index].posX + 13 && y >= sprites[index].posY + 2 && y <= sprites[index].posY + 16) {
            return index;
         }
      }

      return 255;
   }

   // Removes every link of the unit, on both ends.
   public static final void clearLanes(int unit) {
      // Links are cleared on both ends, but only the first matching back lane of each linked unit
      // is cleared.
      for(int lane = 0; lane < 4; ++lane) {
         short linked = unitLinks[lane][unit];
         if(linked != 255) {
            for(int backLane = 0; backLane < 4; ++backLane) {
               if(unitLinks[backLane][linked] == unit) {
                  unitLinks[backLane][linked] = 255;
                  break;
               }
            }

            unitLinks[lane][unit] = 255;
         }
      }

   }

   /**
    * Only the counts are zeroed; the table contents stay until the next loadLevel.
    */
   public static final void resetLevel() {
      currentRegion = 0;
      tileCount = 0;
      unitCount = 0;
      areaCount = 0;
      activeSpriteCount = 0;
      triggerCount = 0;
      bombCount = 0;
      Runtime.getRuntime().gc();
   }

   public static final void startGame() {
      try {
         // loadLevel must come before initLevel, which builds region 0 from the tables it fills.
         currentRegion = 0;
         loadLevel();
         GameCanvas.drawProgressBar(60);
         messageTimer = 0;
         tickCount = 0;
         // Reset here, then replaced every tick in update by the sight range table for difficulty
         // and weapon.
         aimDistSq = 1000L;
         fadeSize = 0;
         entryUnit = 255;
         totalTicks = 0;
         nextFireTick = 0;
         aimTarget = 255;
         defusingBomb = 255;
         initLevel();
         GameCanvas.drawProgressBar(80);
         ammo[0] = 30;
         ammo[1] = 48;
         ammo[2] = 20;
         // Shows the count of the selected weapon, which loadLevel reset to 0.
         GameCanvas.drawAmmoNumber(ammo[weapon]);
         World.stepCount = 0;
         // Enemy shots lower the player's health, and the game ends at 0.
         World.health = (byte)(World.bonusHealthUnlocked ? 125 : 100);
         World.lastDir = 2;
         World.cooldown = 0;
         GameCanvas.drawHealthNumber(World.health);
         gameOver = false;
         // Shows the start banner when the level has one.
         if(bannerIndexes[3] != 255) {
            showMessage(bannerIndexes[3], false);
         }
      } catch (Exception e) {
      }

   }

   // Shows a built-in message from the frame data (builtIn) or a level message from the message table.
   public static final void showMessage(short message, boolean builtIn) {
      // The timer is set even when nothing is drawn, for example for a built-in message outside 0
      // to 7.
      messageTimer = 22;
      if(builtIn) {
         if(message >= 0 && message <= 7) {
            // Built-in message n uses resource frame n + 6. This makes message 0 the defuse
            // countdown, 1 the bomb tally, 5 the hostage tally and 6 the terrorists left.
            short frame = (short)(message + 6);
            // Some built-in messages carry two-digit counters written as glyph indexes.
            switch(frame) {
            case 6:
               {
                  // The precedence is (32 - defuseTicks) >> 3, so defuseTicks 8 gives 3.
                  int seconds = 32 - defuseTicks >> 3;
                  resources[frame][23] = (byte)(seconds / 10 + 4);
                  int ones = seconds % 10;
                  resources[frame][24] = (byte)(ones + 4);
                  break;
               }
            case 7:
               {
                  // With bombTotal 3 and bombsLeft 1, done is 2, so bytes 20 and 21 become 4 and
                  // 6, and bytes 23 and 24 become 4 and 7.
                  int done = bombTotal - bombsLeft;
                  resources[frame][20] = (byte)(done / 10 + 4);
                  int doneOnes = done % 10;
                  resources[frame][21] = (byte)(doneOnes + 4);
                  short total = bombTotal;
                  resources[frame][23] = (byte)(total / 10 + 4);
                  int totalOnes = total % 10;
                  resources[frame][24] = (byte)(totalOnes + 4);
                  break;
               }
            case 11:
               {
                  int done = hostageTotal - hostagesLeft;
                  resources[frame][17] = (byte)(done / 10 + 4);
                  int doneOnes = done % 10;
                  resources[frame][18] = (byte)(doneOnes + 4);
                  short total = hostageTotal;
                  resources[frame][20] = (byte)(total / 10 + 4);
                  int totalOnes = total % 10;
                  resources[frame][21] = (byte)(totalOnes + 4);
                  break;
               }
            case 12:
               {
                  short left = terroristsLeft;
                  resources[frame][12] = (byte)(left / 10 + 4);
                  int ones = left % 10;
                  resources[frame][13] = (byte)(ones + 4);
                  break;
               }
            default:
               break;
            }

            int position = 1;
            for(int line = 0; line < resources[frame][0] && line < 2; ++line) {
               byte length = resources[frame][position++];
               GameCanvas.drawTextLine(resources[frame], position, length, false, line + 1);
               position += length;
            }

            if(resources[frame][0] <= 1) {
               GameCanvas.lineWidths[2] = 0;
            }
         }
      } else {
         // Level messages start at byte 2, since byte 1 holds the banner tag.
         int position = 2;
         for(int line = 0; line < messageTable[message][0] && line < 2; ++line) {
            byte length = messageTable[message][position++];
            GameCanvas.drawTextLine(messageTable[message], position, length, false, line + 1);
            position += length;
         }

         if(messageTable[message][0] <= 1) {
            GameCanvas.lineWidths[2] = 0;
         }
      }

   }

   public static final int findTriggerSlot(int unit) {
      // Linear search over the trigger slots; returns 255 when the unit has none.
      for(int slot = 0; slot < triggerCount; ++slot) {
         if(triggerUnit[slot] == unit) {
            return slot;
         }
      }

      return 255;
   }

   public static final boolean fireTrigger(int slot) {
      // A trigger fires only once: 255 or an already changed state returns false.
      if(slot != 255 && triggerState[slot] == 0) {
         // Moves to the variant 6 tiles on, and the cleared rectangle takes that tile's size.
         triggerSprite[slot] += 6;
         if(currentRegion == triggerRegion[slot]) {
            triggerState[slot] = 1;
            World.clearRect(triggerX[slot], triggerY[slot], tileWidths[triggerSprite[slot]], tileHeights[triggerSprite[slot]]);
            if(unitMessage[triggerUnit[slot]] >= 0) {
               doorMessageShown = true;
               showMessage(unitMessage[triggerUnit[slot]], false);
            }
         } else {
            // State 5 records a firing in a region whose map is not built, so no rectangle is
            // cleared now.
            triggerState[slot] = 5;
         }

         return true;
      }

      return false;
   }

   public static final int nearestUnit(int x, int y) {
      // Units with the trigger flag score by squared distance. A unit with a bomb slot scores 100
      // when it lies inside a box around the point: unitX in (x - 5, x + 15) and unitY in (y - 7,
      // y + 21). Other units are ignored.
      int bestIndex = 255;
      int bestDistance = 5000;

      for(int unit = 0; unit < unitCount; ++unit) {
         if(currentRegion == unitRegion[unit]) {
            int distance = 5000;
            if(unitTriggered[unit]) {
               distance = (unitX[unit] - x) * (unitX[unit] - x) + (unitY[unit] - y) * (unitY[unit] - y);
            } else if(unitBomb[unit] != 255 && x + 15 > unitX[unit] && x - 5 < unitX[unit] && y + 21 > unitY[unit] && y - 7 < unitY[unit]) {
               distance = 100;
            }

            if(distance < bestDistance) {
               bestDistance = distance;
               bestIndex = unit;
            }
         }
      }

      // The winner must be closer than 13 pixels: a unit 12 pixels away scores 144 and is
      // accepted, while one 13 pixels away scores 169 and is rejected. On a tie the lower index
      // wins.
      if(bestDistance < 169) {
         return bestIndex;
      }

      return 255;
   }

   public static final boolean tryAction(boolean resetDefuse) {
      boolean fired = false;
      short unit = (short)nearestUnit(World.playerX, World.playerY);
      if(unit != 255) {
         if(unitTriggered[unit]) {
            // For each linked unit only the first matching trigger slot is tried. The result is
            // true if any trigger fired.
            for(int lane = 0; lane < 4; ++lane) {
               short linked = unitLinks[lane][unit];
               if(linked != 255) {
                  for(int slot = 0; slot < triggerCount; ++slot) {
                     if(triggerUnit[slot] == linked) {
                        fired |= fireTrigger(slot);
                        break;
                     }
                  }
               }
            }
         }

         // Any nearby unit resets the defuse count when asked, whether or not a trigger fired.
         if(resetDefuse) {
            defuseTicks = 0;
         }
      }

      return fired;
   }

   /**
    * The defuse code fires a linked trigger only when this returns 1, that is, when the bomb is
    * that trigger's last link.
    */
   public static final short countLinks(short unit) {
      int count = 0;

      for(int lane = 0; lane < 4; ++lane) {
         if(unitLinks[lane][unit] != 255) {
            ++count;
         }
      }

      return (short)count;
   }

   /**
    * Runs one tick in a fixed order: a world step or region switch, then sprites, shots and the
    * alarm, then the end check, the message timer and the defuse key.
    */
   public static final void update() {
      if(entryUnit == 255) {
         World.step();
      }

      if(entryUnit != 255) {
         if(GameCanvas.fadeDone) {
            // The region switch waits for the fade so the new map is built while the screen is
            // dark. initLevel reads currentRegion, so it must be set first.
            currentRegion = unitRegion[entryUnit];
            // Bytes 7 and 12 of frame 1 are glyph indexes (digit + 4) for the region number and
            // region count. Only the last digit is kept, so region 10 shows as 0.
            resources[1][7] = (byte)((currentRegion + 1) % 10 + 4);
            resources[1][12] = (byte)(regionCount % 10 + 4);
            GameCanvas.drawTextLine(resources[1], 2, resources[1][1], false, 0);
            GameCanvas.screenGraphics.drawImage(GameCanvas.lineImages[0], 51 - (resources[1][1] << 1), 30, Graphics.TOP | Graphics.LEFT);
            World.playerX = unitX[entryUnit];
            World.playerY = unitY[entryUnit];
            GameCanvas.centerViewport();
            initLevel();
            // A negative fadeStep with mode 2 fades back in; once fadeSize returns to 0, entryUnit
            // clears and normal ticks resume.
            fadeStep = -5;
            fadeMode = 2;
            GameCanvas.fadeDone = false;
         } else if(fadeSize == 0) {
            entryUnit = 255;
         }
      } else {
         aimDistSq = sightRangeSq[difficulty][weapon];
         nextStep = 3;
         // aimTarget is reset before the sprite ticks and compared after them; when it changes,
         // flag 1 moves from the old sprite to the new one.
         short previousHover = aimTarget;
         aimTarget = 255;

         for(int index = 0; index < activeSpriteCount; ++index) {
            sprites[index].tick();
         }

         if(aimTarget != previousHover) {
            if(previousHover != 255) {
               sprites[previousHover].flags = 0;
            }

            if(aimTarget != 255) {
               sprites[aimTarget].flags = 1;
            }
         }

         for(int shot = 0; shot < 10; ++shot) {
            if(projLife[shot] > 0) {
               prevX[shot] = projX[shot];
               prevY[shot] = projY[shot];
               projX[shot] += projDX[shot];
               projY[shot] += projDY[shot];
               // The midpoint is half a step back from the new position; dx 6 puts it 3 pixels
               // ahead of the previous point.
               short midX = (short)(prevX[shot] + (projDX[shot] >> 1));
               short midY = (short)(prevY[shot] + (projDY[shot] >> 1));
               // The shot survives if the previous point and the midpoint are both unmarked, on
               // either the centre line or the line moved down by the radius.
               if(!World.isMarked(midX, midY) && !World.isMarked(prevX[shot], prevY[shot]) || !World.isMarked(midX, midY + projectileRadius[shot]) && !World.isMarked(prevX[shot], prevY[shot] + projectileRadius[shot])) {
                  short hit;
                  // Player shots try the midpoint, then the new point, then the previous point,
                  // and hit only kinds other than 4, 100 and 101.
                  if(projShooter[shot] == 255) {
                     hit = (short)hitSprite(midX, midY, false);
                     if(hit == 255) {
                        hit = (short)hitSprite(projX[shot], projY[shot], false);
                        if(hit == 255) {
                           hit = (short)hitSprite(prevX[shot], prevY[shot], false);
                        }
                     }

                     if(hit != 255) {
                        ++hitCount;
                     }
                  } else {
                     // The player box is 16 by 19 with open edges. A hit needs cooldown 0 and then
                     // sets it to 10, so later hits within 10 ticks deal no damage.
                     if(midX > World.playerX && midX < World.playerX + 16 && midY > World.playerY && midY < World.playerY + 19 && World.cooldown == 0) {
                        World.cooldown = 10;
                        World.health -= projDamage[shot];
                        projLife[shot] = 0;
                        if(soundEnabled) {
                           playSound(soundClips[10]);
                        }

                        if(World.health <= 0) {
                           gameOver = true;
                           World.health = 0;
                           endingType = 2;
                        } else {
                           GameCanvas.drawHealthNumber(World.health);
                        }
                     }

                     // Enemy shots are also tested against hostages, and killing one ends the game
                     // with endingType 1.
                     hit = (short)hitSprite(midX, midY, true);
                  }

                  if(hit != 255) {
                     // Type-4 sprites start at 1 hit point, so any damage removes them, and kinds
                     // 1 to 3 start at 100.
                     sprites[hit].hitPoints -= projDamage[shot];
                     if(sprites[hit].hitPoints <= 0) {
                        if(sprites[hit].kind == 4) {
                           clearLanes(sprites[hit].lastNode);
                           gameOver = true;
                           endingType = 1;
                        } else {
                           --terroristsLeft;
                           --terroristsHere;
                           // The "few left" message appears only for the last five terrorists,
                           // not for the final kill.
                           if(terroristsLeft > 0 && terroristsLeft <= 5) {
                              showMessage((short)6, true);
                           }

                           if(spotter == hit) {
                              spotter = -1;
                           }
                        }

                        // Kind 100 takes the sprite out of hitSprite's targets. The unit keeps
                        // code 100 and the position where it fell, so initLevel recreates it
                        // there.
                        sprites[hit].kind = 100;
                        sprites[hit].turnCount = 0;
                        sprites[hit].flags = 0;
                        unitCode[sprites[hit].unit] = 100;
                        unitX[sprites[hit].unit] = sprites[hit].posX;
                        unitY[sprites[hit].unit] = sprites[hit].posY;
                        if(soundEnabled) {
                           playSound(soundClips[9]);
                        }

                        if(terroristsLeft <= 0) {
                           objectives &= 13;
                        }

                        if(terroristsHere <= 0) {
                           regionObjectives &= 13;
                        }

                        // Message 7 goes out when the last region is clear while other objective
                        // bits remain.
                        if(currentRegion == regionCount - 1 && regionObjectives == 0 && objectives != 0) {
                           showMessage((short)7, true);
                        } else if(terroristsLeft == 0 && bannerIndexes[2] != 255) {
                           showMessage(bannerIndexes[2], false);
                        }
                     } else {
                        // A hit that does not kill sets state 4.
                        sprites[hit].state = 4;
                     }

                     // The shot ends on the first sprite it hits.
                     projLife[shot] = 0;
                  }
               } else {
                  // A blocked shot ends its slot here.
                  projLife[shot] = 0;
               }

               // projLife doubles as the launch X plus one, so this measures the distance from the
               // launch point. Example: launched at (40, 60) and now at (52, 69) gives 144 + 81 =
               // 225, so the shot lives on only while projRangeSq is at least 225.
               short distanceX = (short)(projX[shot] - projLife[shot] + 1);
               short distanceY = (short)(projY[shot] - projStartY[shot]);
               if(distanceX * distanceX + distanceY * distanceY > projRangeSq[shot]) {
                  projLife[shot] = 0;
               }
            }
         }

         // While the alarm is on, the countdown ends it. Once a spotter is recorded, it raises
         // the alarm. Running out of terrorists in the region cancels either state early.
         if(alarmOn || spotter != -1) {
            if(alarmTimer <= 0) {
               if(alarmOn) {
                  resetAlarm();
               } else {
                  raiseAlarm();
               }
            } else {
               --alarmTimer;
               if(terroristsHere == 0) {
                  resetAlarm();
               }
            }
         }
      }

      ++tickCount;
      // objectives is a bit set of open objectives: 8 for hostages, 4 for bombs, 2 for terrorists
      // and 1 for the exit. The level ends when all are cleared or gameOver is set.
      if(objectives == 0 || gameOver) {
         // The end sequence runs on the same tick the condition first holds: it switches the
         // screen state, starts fade mode 3 and records the play time in seconds.
         GameCanvas.menuEnabled = false;
         GameCanvas.screenState = 10;
         fadeStep = 2;
         fadeSize = 2;
         fadeMode = 3;
         GameCanvas.playSeconds = (System.currentTimeMillis() - GameCanvas.lastTimeMillis) / 1000L;
         if(!gameOver) {
            // A finish without gameOver counts as a win, and only then are the next chapter's
            // unlock flag and the extras unlocked.
            if(chapter <= 2) {
               // Only chapters 0 to 2 unlock a next mission.
               World.missionUnlocked[chapter + 1] = true;
            }

            // The test holds only when bits 1, 2 and 3 are set and bit 0 is clear after OR-ing in
            // the chapter bit. For example, chapter 2 (bit value 4) with World.clearedMissions 10
            // gives 14.
            if((1 << chapter | World.clearedMissions) == 14) {
               if(!World.eliteUnlocked) {
                  GameCanvas.eliteReward = true;
                  World.eliteUnlocked = true;
                  GameCanvas.healthReward = true;
                  World.bonusHealthUnlocked = true;
               } else if(!World.thirdWeaponUnlocked && difficulty == 2) {
                  GameCanvas.weaponReward = true;
                  World.thirdWeaponUnlocked = true;
               }
            }
         }

         if(soundEnabled) {
            playSound(soundClips[5]);
         }
      }

      ++totalTicks;
      // Stops at 0 rather than going negative.
      if(messageTimer != 0) {
         --messageTimer;
      }

      // The 0 key is checked once per tick. Releasing it clears the bomb being
      // defused at once.
      if(GameCanvas.lastKey == GameCanvas.KEY_NUM0) {
         // doorMessageShown is cleared on every held tick, so only a trigger message from the
         // final defuse tick suppresses built-in message 1.
         doorMessageShown = false;
         ++defuseTicks;
         // A bomb is picked only when the nearest unit owns a live bomb slot.
         if(defusingBomb == 255) {
            short unit = (short)nearestUnit(World.playerX, World.playerY);
            if(unit != 255) {
               for(int slot = 0; slot < bombCount; ++slot) {
                  if(bombs[slot].unit == unit) {
                     defusingBomb = (short)slot;
                     // defuseTicks restarts at selection, so the key must stay down for 33 more
                     // ticks before the unit is removed.
                     defuseTicks = 0;
                     if(soundEnabled) {
                        playSound(soundClips[1]);
                     }
                     break;
                  }
               }
            }
         }

         if(defusingBomb != 255) {
            if(defuseTicks > 32) {
               for(int lane = 0; lane < 4; ++lane) {
                  short linked = unitLinks[lane][bombs[defusingBomb].unit];
                  if(linked != 255) {
                     for(int slot = 0; slot < triggerCount; ++slot) {
                        // Only triggers whose last remaining link is this bomb fire.
                        if(triggerUnit[slot] == linked && countLinks(linked) == 1) {
                           fireTrigger(slot);
                           break;
                        }
                     }
                  }
               }

               if(bombs[defusingBomb].lifeLeft != 65535) {
                  exitsOpen = true;
               }

               clearLanes(bombs[defusingBomb].unit);
               // Code 101 keeps initLevel from recreating the bomb, and unit 255 stops the slot
               // from being selected again.
               unitCode[bombs[defusingBomb].unit] = 101;
               --bombsLeft;
               --bombsHere;
               if(soundEnabled) {
                  playSound(soundClips[2]);
               }

               if(bombsLeft <= 0) {
                  objectives &= 11;
               }

               if(bombsHere <= 0) {
                  regionObjectives &= 11;
               }

               // Priority: the last region being cleared, then the all-bombs banner, then the
               // unit's message, then built-in message 1 unless a trigger message was just shown.
               if(currentRegion == regionCount - 1 && regionObjectives == 0 && objectives != 0) {
                  showMessage((short)7, true);
               } else if(bombsLeft == 0 && bannerIndexes[0] != 255) {
                  showMessage(bannerIndexes[0], false);
               } else {
                  short unit = bombs[defusingBomb].unit;
                  if(unitMessage[unit] >= 0) {
                     showMessage(unitMessage[unit], false);
                  } else if(!doorMessageShown) {
                     showMessage((short)1, true);
                  }
               }

               bombs[defusingBomb].showTimer = false;
               bombs[defusingBomb].unit = 255;
               defusingBomb = 255;
            } else if((32 - defuseTicks & 7) == 0) {
               showMessage((short)0, true);
            }
         }
      } else {
         // Any other key, or no key, drops the selection; a new press must select the bomb again
         // and start from 0.
         defusingBomb = 255;
      }

   }

   /**
    * Stops a clip that is still playing, loads the new one and plays it once. Exceptions are
    * ignored, and vibration is stopped after every call.
    */
   public static void playSound(byte[] clip) {
      try {
         if(player.getState() == 0) {
            player.stop();
         }

         player.init(clip, 1);
         player.play(1);
         DeviceControl.stopVibra();
      } catch (Exception e) {
      }

      DeviceControl.stopVibra();
   }

}
