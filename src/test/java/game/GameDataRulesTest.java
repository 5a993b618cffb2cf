/*
 * Checks GameData's rules by calling its static methods through reflection on one emulated phone
 * that stays on mission 1's card for the whole class. Each test first restarts the game data, then
 * either calls one rule directly or advances the game with explicit update calls. It then reads
 * the resulting arrays and counters back through Phone. Results pass through Phone.number, so
 * booleans compare as 1 or 0, and bytes or shorts compare as ints.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameData's rules on mission 1's units, with the mission card shown so that no tick runs but the
 * ones a test calls. Units of mission 1, by index: 0 start, 1 patrol, 2-4 its waypoints, 5 switch,
 * 6 door, 7 bomb guard, 8 bomb, 9 hostage guard, 10 hostage; sprites 0 patrol, 3 hostage.
 */
public class GameDataRulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        phone.toMissionMenu();
        // FIRE loads the mission menu's first mission. MENU then skips its briefing, state 17, and
        // the class waits for the card, state 71, before any test runs.
        phone.key(Phone.FIRE);
        phone.waitState(17);
        phone.key(Phone.MENU);
        phone.waitState(71);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.close();
    }

    @Before
    public void reload() throws Exception {
        phone.call("GameData", "startGame");
    }

    int call(String method, Object... args) throws Exception {
        return Phone.number(phone.call("GameData", method, args));
    }

    void ticks(int count) throws Exception {
        // Each call is one game tick, so a test can count exactly how many ticks a projectile
        // lives.
        for (int i = 0; i < count; i++) {
            phone.call("GameData", "update");
        }
    }

    @Test
    public void findRegionPlacesPointsInTheirSquareOrNone() throws Exception {
        // Region 0's square ends at pixel 127. The points (128, 0) and (150, 300) lie in no square
        // of this mission, so they give -1.
        assertEquals(0, call("findRegion", 127, 127));
        assertEquals(1, call("findRegion", 200, 50));
        assertEquals(4, call("findRegion", 0, 192));
        assertEquals(-1, call("findRegion", 128, 0));
        assertEquals(-1, call("findRegion", 150, 300));
    }

    @Test
    public void nearestUnitFindsTriggersWithin13PixelsAndBombsByTheirBox() throws Exception {
        // On this row, x 48 is the farthest point that still finds the switch, unit 5; one pixel
        // further gives 255, the no-unit answer. The bomb, unit 8, is found by its box at x 84 but
        // not at 81.
        assertEquals(5, call("nearestUnit", 48, 100));
        assertEquals(255, call("nearestUnit", 49, 100));
        assertEquals(8, call("nearestUnit", 84, 40));
        assertEquals(255, call("nearestUnit", 81, 40));
        assertEquals(255, call("nearestUnit", 8, 96));        // a trigger of region 1
    }

    @Test
    public void lanesGiveTheFirstOtherLinkAndClearOnBothEnds() throws Exception {
        // The patrol's first link is waypoint 2, and passing 2 as the link to skip yields the next
        // one, 4. Unit 0 has no other link, so its second argument comes back as given, 255 or 7.
        assertEquals(2, call("findLaneTarget", 1, 255));
        assertEquals(4, call("findLaneTarget", 1, 2));
        assertEquals(255, call("findLaneTarget", 0, 255));
        assertEquals(7, call("findLaneTarget", 0, 7));
        // Clearing unit 9 empties the first link slot of both 9 and 10, the lane's two ends, and
        // leaves the patrol's link to 2 alone.
        phone.call("GameData", "clearLanes", 9);
        assertEquals(255, phone.at("GameData", "unitLinks", 0, 9));
        assertEquals(255, phone.at("GameData", "unitLinks", 0, 10));
        assertEquals(2, phone.at("GameData", "unitLinks", 0, 1));
    }

    @Test
    public void fireTriggerOpensOnceAndWaitsForTheRegionOfItsDoor() throws Exception {
        // Bit 0 of blockMap cell (12, 16) is the door's blocking bit, set while the door is shut.
        assertEquals(1, phone.at("World", "blockMap", 12, 16) & 1);
        assertEquals(1, call("fireTrigger", 0));
        assertEquals(0, call("fireTrigger", 0));
        assertEquals(0, call("fireTrigger", 255));
        assertEquals(1, phone.at("GameData", "triggerState", 0));
        assertEquals(10, phone.at("GameData", "triggerSprite", 0));
        assertEquals(0, phone.at("World", "blockMap", 12, 16) & 1);

        phone.call("GameData", "startGame");
        // In region 1, away from the door's region, the trigger still fires but goes to state 5,
        // and the door cell stays blocked. Running initLevel back in region 0 then opens the door.
        phone.set("GameData", "currentRegion", 1);
        assertEquals(1, call("fireTrigger", 0));
        assertEquals(5, phone.at("GameData", "triggerState", 0));
        assertEquals(1, phone.at("World", "blockMap", 12, 16) & 1);
        phone.set("GameData", "currentRegion", 0);
        phone.call("GameData", "initLevel");
        assertEquals(0, phone.at("World", "blockMap", 12, 16) & 1);
    }

    @Test
    public void hitSpriteTakesHostagesWholeAndOthersInsetByTwo() throws Exception {
        // With false, only sprites other than the hostage count: the patrol answers from x 18 to
        // 29, but not at 17 or 30.
        assertEquals(0, call("hitSprite", 18, 18, false));
        assertEquals(0, call("hitSprite", 29, 32, false));
        assertEquals(255, call("hitSprite", 17, 18, false));
        assertEquals(255, call("hitSprite", 30, 32, false));
        // With true, only the hostage counts, over its whole box: (120, 119) hits and x 121
        // misses, while the patrol's point (18, 18) now gives 255.
        assertEquals(3, call("hitSprite", 104, 100, true));
        assertEquals(3, call("hitSprite", 120, 119, true));
        assertEquals(255, call("hitSprite", 121, 119, true));
        assertEquals(255, call("hitSprite", 106, 102, false));
        assertEquals(255, call("hitSprite", 18, 18, true));
    }

    @Test
    public void shotsFlyTheirRangeHitTheFirstSpriteAndHurtThePlayerOncePerCooldown() throws Exception {
        phone.call("GameData", "spawnProjectile", 50, 110, 0, 0, -10, 255);   // 70 pixels
        // Seven ticks of 10 pixels cover the 70-pixel range and the shot still lives; the eighth
        // tick ends it.
        ticks(7);
        assertTrue(phone.at("GameData", "projLife", 0) > 0);
        ticks(1);
        assertEquals(0, phone.at("GameData", "projLife", 0));

        // A shot with owner 255 rising from (24, 60) reaches the patrol within three ticks. The
        // shot is spent, one hit is counted, and the patrol drops to 50 hit points and state 4.
        phone.call("GameData", "spawnProjectile", 24, 60, 0, 0, -10, 255);
        ticks(3);
        assertEquals(0, phone.at("GameData", "projLife", 0));
        assertEquals(1, phone.num("GameData", "hitCount"));
        assertEquals(50, phone.member("GameData", "sprites", 0, "hitPoints"));
        assertEquals(4, phone.member("GameData", "sprites", 0, "state"));

        // Owner 0's downward shot strikes the player, leaving 92 health and a cooldown of 10, so
        // the second identical shot does no harm.
        phone.call("GameData", "spawnProjectile", 20, 80, 0, 0, 10, 0);      // the patrol's shot
        ticks(3);
        assertEquals(92, phone.num("World", "health"));
        assertEquals(10, phone.num("World", "cooldown"));
        phone.call("GameData", "spawnProjectile", 20, 80, 0, 0, 10, 0);
        ticks(3);
        assertEquals(92, phone.num("World", "health"));
        assertFalse(phone.flag("GameData", "gameOver"));
    }
}
