/*
 * Drives the whole game as a player would, one job per test, each on a freshly launched emulated
 * phone. Keys go through the emulator's display, a few fields are set directly to reach a case
 * quickly, and results are read back by reflection. Progress is checked through screen states and
 * through the state sequence the phone's recorder logs. The states include 2 for the title, 20 for
 * the menu, 3 for the mission menu, 17 for the text viewer, 71 for the mission card and 6 for
 * play. Phone's helpers toMissionMenu, playMission and choose chain these states in the order the
 * game accepts keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** One test a job, each on a new phone, driven through keys as a player drives the game. */
public class GameJobsTest {

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void startLoadsChecksStorageAndShowsIntroThenTitle() throws Exception {
        phone.waitState(2);
        // The load states pass within the first frames, before the recorder may start: each
        // one is seen by what it read.
        List<Integer> seen = phone.seen();
        // Only the tail is compared: the four load steps 11, 31, 32 and 33 must come, in that
        // order, right before the title.
        assertEquals(Arrays.asList(11, 31, 32, 33, 2), seen.subList(seen.size() - 5, seen.size()));
        // Progress 100 shows every load step ran; each read below checks the output of one step.
        assertEquals(100, phone.num("GameCanvas", "loadProgress"));
        assertEquals(8, phone.at("GameData", "resources", 0, 1));                // 100: texts
        assertEquals(-2, phone.at("GameCanvas", "backgroundPixels", 4));         // 101
        assertEquals(80, ((byte[]) phone.at2("GameData", "resources", 40)).length); // 102
        assertEquals(384, ((byte[]) phone.at2("GameData", "resources", 33)).length); // 103
        assertEquals(3, phone.at("GameData", "groupSizes", 0));                  // 104
        assertEquals(11, phone.at("GameData", "soundClips", 11, 0));             // 105
        assertEquals(10, phone.at("GameData", "missionNames", 2, 0));
        assertTrue(phone.flag("GameCanvas", "introDone"));
        assertNull(phone.get("GameData", "resourceStream"));                   // 106: closed
    }

    @Test
    public void optionsMenuTogglesSoundCyclesDifficultyAndExitSaves() throws Exception {
        phone.waitState(2);
        phone.key(Phone.MENU);
        // The menu's first entry leads to the mission menu, so one DOWN reaches the difficulty
        // entry, where each MENU press cycles the level.
        phone.waitState(20);
        phone.key(Phone.DOWN);
        phone.key(Phone.MENU);                 // Nivel: recluta -> veterano
        assertEquals(1, phone.num("GameData", "difficulty"));
        phone.key(Phone.MENU);                 // élite is locked: back to recluta
        assertEquals(0, phone.num("GameData", "difficulty"));
        assertEquals(11, phone.at("GameCanvas", "menuItems", 0, 1));
        phone.key(Phone.DOWN);
        phone.key(Phone.MENU);                 // Sonido Si -> No
        assertFalse(phone.flag("GameData", "soundEnabled"));
        assertEquals(3, phone.at("GameCanvas", "menuItems", 1, 3));
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.UP);               // wraps past Iniciar to Volver, then Salida
        }
        assertEquals(5, phone.num("GameCanvas", "menuCursor"));
        phone.key(Phone.MENU);
        // Choosing Salida stops the game loop, and byte 2 of the save buffer then holds 0, after
        // sound was switched off.
        assertFalse(phone.flag("GameCanvas", "running"));
        assertEquals(0, phone.at("World", "saveBuffer", 2));
    }

    @Test
    public void textViewersScrollHelpPagesAndShowAbout() throws Exception {
        phone.waitState(2);
        // choose(3) opens the menu and moves three entries down before confirming.
        phone.choose(3);                       // Ayuda
        phone.waitState(17);
        assertEquals(0, phone.num("GameData", "scriptIndex"));
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(2, phone.num("GameCanvas", "listIndex"));
        phone.key(Phone.UP);
        assertEquals(1, phone.num("GameCanvas", "listIndex"));
        // Each DOWN turns one page. The second DOWN from page 2 leaves the viewer for the title,
        // so help has pages 0 to 2.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);                 // past the last page
        phone.waitState(2);
        phone.choose(4);                       // Sobre
        phone.waitState(17);
        // About uses text script 1, where help used 0, and one MENU press closes it.
        assertEquals(1, phone.num("GameData", "scriptIndex"));
        phone.key(Phone.MENU);
        phone.waitState(2);
    }

    @Test
    public void missionMenuSkipsLockedMissionAndLoadsBriefingCardAndPlay() throws Exception {
        phone.toMissionMenu();
        phone.key(Phone.DOWN);                 // mission 2 is locked
        assertEquals(1, phone.num("GameCanvas", "selectedSlot"));
        phone.key(Phone.FIRE);
        phone.waitState(17);
        // FIRE loads the selected mission: chapter 1, with its briefing as text script 4, opened
        // on page 0.
        assertEquals(1, phone.num("GameData", "chapter"));
        assertEquals(4, phone.num("GameData", "scriptIndex"));
        assertEquals(0, phone.num("GameCanvas", "listIndex"));
        phone.key(Phone.DOWN);
        assertEquals(1, phone.num("GameCanvas", "listIndex"));
        // DOWN on the briefing's last page goes on to the mission card, state 71, and FIRE there
        // starts play.
        phone.key(Phone.DOWN);
        phone.waitState(71);
        phone.frames(10);
        phone.key(Phone.FIRE);
        phone.waitState(6);
        String seen = phone.seen().toString();
        // The recorded path must hold the mission menu, the load steps 121 to 126 and 16, and end
        // with the card and play.
        assertTrue(seen, seen.contains("3, 121, 122, 123, 124, 125, 126, 16"));
        assertTrue(seen, seen.endsWith("70, 71, 6]"));
        // objectives starts at 15, four set bits. Other tests see the hostage clear 8, the bomb 4
        // and the exit 1, leaving 7, 11 and 14.
        assertEquals(15, phone.num("GameData", "objectives"));
        assertEquals(4, phone.num("GameData", "activeSpriteCount"));
        assertEquals(1, phone.num("GameData", "triggerCount"));
        assertEquals(100, phone.num("World", "health"));
        assertEquals(30, phone.at("GameData", "ammo", 0));
    }

    @Test
    public void movementFollowsKeysStopsOrSlidesAtWallsAndMovesTheView() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        phone.moveTo(20, 96);
        // Holding key 6 sets direction 2; releasing it sets -1, meaning no direction.
        phone.press(54);                       // 6: right
        assertEquals(2, phone.num("World", "dirIndex"));
        phone.frames(6);
        phone.release(54);
        assertEquals(-1, phone.num("World", "dirIndex"));
        int x = phone.num("World", "playerX");
        // Starting from x 20, the player's x stays a multiple of 4 and passes 40 within six
        // frames, and the view's left edge trails it by 40 pixels.
        assertTrue("moved to " + x, x > 40 && x % 4 == 0);
        assertEquals(x - 40, phone.num("GameCanvas", "viewX"));
        phone.moveTo(52, 80);                  // against the wall at x 64
        // Pushing right into the wall keeps x at 52 and moves the player down instead.
        phone.hold(54, 3);
        assertEquals(52, phone.num("World", "playerX"));
        assertTrue(phone.num("World", "playerY") > 80);   // slid down
        phone.moveTo(12, 101);                 // on the bottom wall
        // On the bottom wall, pushing down moves the player right and leaves the last direction at
        // 3, down-right.
        phone.hold(56, 3);                     // 8: down
        assertEquals(101, phone.num("World", "playerY"));
        assertTrue(phone.num("World", "playerX") > 12);   // slid right
        assertEquals(3, phone.num("World", "lastDir"));
    }

    @Test
    public void aimedShotsKillATerroristUseAmmoAndWeaponsCycle() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        // The player stands at the patrol's x at y 40 with the view centred, so shots fired facing
        // up, direction 0, travel toward the patrol.
        int x = phone.member("GameData", "sprites", 0, "posX");
        phone.moveTo(x, 40);
        phone.call("GameCanvas", "centerViewport");
        phone.set("World", "lastDir", (short) 0);
        phone.frames(2);
        // Up to six shots are fired, each facing up, until the patrol's kind changes from 1; kind
        // 100 marks it killed.
        for (int shot = 0; shot < 6 && phone.member("GameData", "sprites", 0, "kind") == 1; shot++) {
            phone.set("World", "lastDir", (short) 0);
            phone.key(Phone.FIRE);
            phone.frames(6);
        }
        assertEquals(100, phone.member("GameData", "sprites", 0, "kind"));
        // missCount equals the shots spent here, so weapon 0's ammo is 30 minus it. Two hits were
        // needed, and 3 terrorists remain.
        int fired = phone.num("GameData", "missCount");
        assertEquals(30 - fired, phone.at("GameData", "ammo", 0));
        assertEquals(2, phone.num("GameData", "hitCount"));
        assertEquals(3, phone.num("GameData", "terroristsLeft"));
        // A target whose aim point is the firing point itself: the player 4 px below sprite 1.
        phone.moveTo(phone.member("GameData", "sprites", 1, "posX"), phone.member("GameData", "sprites", 1, "posY") + 4);
        phone.call("GameCanvas", "centerViewport");
        phone.set("World", "lastDir", (short) 0);
        phone.frames(2);
        phone.key(Phone.FIRE);
        phone.frames(2);
        // Firing from that point still counts one more in missCount.
        assertEquals(fired + 1, phone.num("GameData", "missCount"));
        phone.key(Phone.WEAPON);
        // WEAPON moves to weapon 1, then past the locked third weapon back to 0; once that weapon
        // is unlocked, two presses reach 2.
        assertEquals(1, phone.num("GameData", "weapon"));
        phone.key(Phone.WEAPON);               // the third weapon is locked
        assertEquals(0, phone.num("GameData", "weapon"));
        phone.set("World", "thirdWeaponUnlocked", true);
        phone.key(Phone.WEAPON);
        phone.key(Phone.WEAPON);
        assertEquals(2, phone.num("GameData", "weapon"));
    }

    @Test
    public void aTerroristThatSeesThePlayerFiresRaisesTheAlarmAndKills() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        phone.moveTo(20, 34);                  // just below the patrol's start, in its sight
        phone.call("GameCanvas", "centerViewport");
        // Frames run until the patrol's shots lower health, for at most 15 seconds.
        long deadline = System.currentTimeMillis() + 15000L;
        while (phone.num("World", "health") == 100 && System.currentTimeMillis() < deadline) {
            phone.frames(1);
        }
        assertTrue(phone.flag("GameData", "alarmOn"));
        assertTrue(phone.num("World", "health") < 100);
        // With health at 1, the next hit ends play in state 10 with ending type 2, and the game
        // then goes on to state 25.
        phone.set("World", "health", (byte) 1);
        phone.waitState(10);
        assertTrue(phone.flag("GameData", "gameOver"));
        assertEquals(2, phone.num("GameData", "endingType"));
        phone.waitState(25);
    }

    @Test
    public void hostageIsRescuedByTouchOrKilledByItsGuard() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        phone.moveTo(100, 87);
        // One frame pressing down from (100, 87) reaches the hostage. None is left, objectives
        // drops from 15 to 7, and its sprite kind becomes 101.
        phone.hold(56, 1);
        assertEquals(0, phone.num("GameData", "hostagesLeft"));
        assertEquals(7, phone.num("GameData", "objectives"));
        assertEquals(101, phone.member("GameData", "sprites", 3, "kind"));

        phone.choose(1);                       // Volver a iniciar
        phone.playMission();
        // Standing before the hostage's guard, with no key pressed, ends play with ending type 1.
        phone.moveTo(96, 80);                  // in front of the hostage's guard
        phone.call("GameCanvas", "centerViewport");
        phone.waitState(10);
        assertEquals(1, phone.num("GameData", "endingType"));
        phone.waitState(25);
    }

    @Test
    public void bombIsDefusedByHoldingZeroOrGoesOffOnceArmed() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        phone.moveTo(84, 40);
        // Holding key 0 for 20 frames is not yet enough, and one bomb is still left. After 40
        // frames the bomb is defused, objectives drops to 11 and unit 8's code becomes 101.
        phone.press(Phone.DEFUSE);
        phone.frames(20);
        assertEquals(0, phone.num("GameData", "defusingBomb"));
        assertEquals(1, phone.num("GameData", "bombsLeft"));
        phone.frames(20);
        phone.release(Phone.DEFUSE);
        assertEquals(0, phone.num("GameData", "bombsLeft"));
        assertEquals(11, phone.num("GameData", "objectives"));
        assertEquals(101, phone.at("GameData", "unitCode", 8));

        phone.choose(1);
        phone.playMission();
        phone.moveTo(96, 30);                  // in the bomb guard's sight: it arms the bomb
        phone.call("GameCanvas", "centerViewport");
        // Three frames in the guard's sight arm the bomb: its lifeLeft is at most 150 and the
        // exits stay shut.
        phone.frames(3);
        assertFalse(phone.flag("GameData", "exitsOpen"));
        assertTrue(phone.member("GameData", "bombs", 0, "lifeLeft") <= 150);
        // Once the player has walked away, the armed bomb ends play with ending type 0.
        phone.moveTo(12, 96);
        phone.waitState(10);
        assertEquals(0, phone.num("GameData", "endingType"));
        phone.waitState(25);
    }

    @Test
    public void switchOpensItsDoor() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        assertEquals(1, phone.at("World", "blockMap", 12, 16) & 1);
        phone.moveTo(36, 96);
        // FIRE beside the switch fires its trigger instead of a shot, so ammo stays at 30 and the
        // door cell opens.
        phone.key(Phone.FIRE);
        assertEquals(0, phone.at("World", "blockMap", 12, 16) & 1);
        assertEquals(1, phone.at("GameData", "triggerState", 0));
        assertEquals(30, phone.at("GameData", "ammo", 0));
        phone.moveTo(48, 44);
        // With the door open, eight frames to the right take the player past x 72.
        phone.hold(54, 8);
        assertTrue(phone.num("World", "playerX") > 72);
    }

    @Test
    public void leadingAreaChangesRegionAfterTheFadeAndExitClearsItsBit() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        phone.moveTo(104, 12);
        phone.call("GameCanvas", "centerViewport");
        // One frame of UP at (104, 12) sets entryUnit but keeps region 0 until 16 frames pass.
        // Region 1 then places the player at (24, 40), and after 16 more frames entryUnit is back
        // to 255.
        phone.hold(Phone.UP, 1);
        assertNotEquals(255, phone.num("GameData", "entryUnit"));
        assertEquals(0, phone.num("GameData", "currentRegion"));
        phone.frames(16);
        assertEquals(1, phone.num("GameData", "currentRegion"));
        assertEquals(24, phone.num("World", "playerX"));
        assertEquals(40, phone.num("World", "playerY"));
        phone.frames(16);
        assertEquals(255, phone.num("GameData", "entryUnit"));
        phone.moveTo(100, 92);
        // Stepping down onto the exit at (100, 92) clears value 1, so objectives goes from 15 to
        // 14.
        phone.hold(56, 1);
        assertEquals(14, phone.num("GameData", "objectives"));
    }

    @Test
    public void inGameMenuResumesShowsObjectivesRestartsAndLeaves() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        // Reanudar sets menu page 1 and play resumes in state 6.
        phone.choose(0);                       // Reanudar
        assertEquals(1, phone.num("GameCanvas", "menuPage"));
        phone.waitState(6);
        phone.choose(2);                       // Objetivos
        phone.waitState(17);
        // The objectives viewer opens on page 2, and DOWN returns to play.
        assertEquals(2, phone.num("GameCanvas", "listIndex"));
        phone.key(Phone.DOWN);
        phone.waitState(6);
        phone.moveTo(40, 80);
        phone.choose(1);                       // Volver a iniciar
        phone.waitState(17);
        // Restarting reloads the mission into its briefing and puts the player back at x 12.
        assertEquals(12, phone.num("World", "playerX"));
        phone.key(Phone.MENU);
        phone.waitState(71);
        phone.frames(10);
        phone.key(Phone.FIRE);
        phone.waitState(6);
        phone.choose(4);                       // Menú principal
        phone.waitState(2);
    }

    @Test
    public void missionSuccessAndFailureWalkTheirScreensWithRewards() throws Exception {
        phone.toMissionMenu();
        phone.playMission();
        // 12 sets the bits of missions 2 and 3, values 4 and 8. Zeroing objectives wins mission 1
        // and reaches state 13 with its unlocks.
        phone.set("World", "clearedMissions", (byte) 12);   // missions 2 and 3 cleared before
        phone.set("GameData", "objectives", (short) 0);
        phone.waitState(13);
        assertTrue(phone.flag("World", "bonusHealthUnlocked"));
        assertTrue(phone.flag("World", "eliteUnlocked"));
        assertTrue(phone.at("World", "missionUnlocked", 2) == 1);
        phone.key(Phone.MENU);
        phone.waitState(19);
        phone.key(Phone.MENU);
        phone.waitState(17);
        assertEquals(5, phone.num("GameData", "scriptIndex"));
        phone.key(Phone.MENU);
        phone.waitState(81);
        // Mission 1 adds value 2, giving 14, so all three missions are cleared and the set resets
        // to 0.
        assertEquals(0, phone.num("World", "clearedMissions"));   // all three cleared: the set starts anew
        phone.key(Phone.MENU);
        phone.waitState(51);
        assertFalse(phone.flag("GameCanvas", "healthReward"));
        phone.key(Phone.MENU);
        phone.frames(2);
        phone.waitState(51);
        assertFalse(phone.flag("GameCanvas", "eliteReward"));
        phone.key(Phone.MENU);
        phone.waitState(3);
        String seen = phone.seen().toString();
        assertTrue(seen, seen.contains("6, 10, 13, 19, 16, 17, 80, 81, 50, 51, 50, 51, 50, 14, 3"));

        phone.key(Phone.DOWN);                 // mission 2 is open now
        assertEquals(2, phone.num("GameCanvas", "selectedSlot"));
        phone.playMission();
        // Ending type 1 with gameOver fails mission 2. The path goes through state 25 to the
        // debrief screens, without the reward states 80 and 50.
        phone.set("GameData", "endingType", (byte) 1);
        phone.set("GameData", "gameOver", true);
        phone.waitState(25);
        phone.key(Phone.MENU);
        phone.waitState(13);
        phone.key(Phone.MENU);
        phone.waitState(19);
        phone.key(Phone.MENU);
        phone.waitState(3);
        seen = phone.seen().toString();
        assertTrue(seen, seen.endsWith("6, 10, 25, 13, 19, 14, 3]"));
    }

    @Test
    public void progressIsSavedAndLoadedBack() throws Exception {
        phone.waitState(2);
        // persist(true) saves these values. They are then changed, and persist(false) loads the
        // saved ones back over them.
        phone.put("World", "missionUnlocked", 2, true);
        phone.set("World", "clearedMissions", (byte) 2);
        phone.set("World", "bonusHealthUnlocked", true);
        phone.set("GameData", "soundEnabled", false);
        phone.call("World", "persist", true);
        phone.put("World", "missionUnlocked", 2, false);
        phone.set("World", "clearedMissions", (byte) 0);
        phone.set("GameData", "soundEnabled", true);
        phone.call("World", "persist", false);
        assertEquals(1, phone.at("World", "missionUnlocked", 2));
        assertEquals(2, phone.num("World", "clearedMissions"));
        assertFalse(phone.flag("GameData", "soundEnabled"));
        assertFalse(phone.flag("World", "bonusHealthUnlocked"));   // needs mission 3 open
        assertEquals(3, phone.at("GameCanvas", "menuItems", 0, 2));
    }

    @Test
    public void pauseAppStopsFramesAndStartAppResumes() throws Exception {
        phone.waitState(2);
        // While the app is paused, frameCounter stays the same for half a second; after startApp,
        // frames run again on the title.
        MIDletBridge.getMIDletAccess().pauseApp();
        int frame = phone.num("GameCanvas", "frameCounter");
        Thread.sleep(500);
        assertEquals(frame, phone.num("GameCanvas", "frameCounter"));
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(3);
        assertEquals(2, phone.state());
    }

    @Test
    public void storageErrorScreenRetriesOnAKey() throws Exception {
        phone.waitState(2);
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager stores = emulator.getRecordStoreManager();
        // The proxy makes every openRecordStore call fail and passes all other calls to the real
        // manager.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RecordStoreManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("openRecordStore")) {
                            throw new RecordStoreException("full");
                        }
                        return method.invoke(stores, args);
                    }
                }));
        // Setting state 106 reruns the storage step, which leads to error screen 200. With the
        // real manager back, FIRE retries through state 11 to the title.
        phone.set("GameCanvas", "screenState", 106);
        phone.waitState(200);
        phone.frames(2);
        emulator.setRecordStoreManager(stores);
        phone.key(Phone.FIRE);
        phone.waitState(2);
        String seen = phone.seen().toString();
        assertTrue(seen, seen.endsWith("200, 11, 2]"));
    }
}
