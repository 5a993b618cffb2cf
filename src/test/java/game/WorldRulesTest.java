/*
 * Checks World's cell grid on one phone that stays on the title, where no level writes to the
 * grid. Each test starts from clearMap and calls World's static methods through reflection. The
 * cases show 4-pixel cells, 32 across: markRect at (20, 20) lands in cell (5, 5), and x 200 is
 * clamped to the cell at 124. Each cell keeps a collision mark apart from an area value, and the
 * area reads 63 where nothing has set it and off the grid.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** World's collision grid, line of sight and directions, on the title screen where no level runs. */
public class WorldRulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        phone.waitState(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.close();
    }

    @Before
    public void clear() throws Exception {
        // Clearing removes every mark and area value a previous test set, so the area reads 63
        // again.
        phone.call("World", "clearMap");
    }

    boolean is(String method, Object... args) throws Exception {
        return (Boolean) phone.call("World", method, args);
    }

    int value(int x, int y) throws Exception {
        return (Integer) phone.call("World", "areaAt", x, y);
    }

    @Test
    public void collisionCountsOnlyCellsTheBoxMostlyCovers() throws Exception {
        phone.call("World", "markRect", 20, 20, 4, 4);        // cell (5, 5)
        // From x 21 the 12-pixel box covers three of cell 5's four columns, enough to count it.
        assertTrue(is("isBlocked", 21, 20, 12, 4));
        assertFalse(is("isBlocked", 22, 20, 12, 4));          // covers 2 pixels of cell 5
        assertFalse(is("isBlocked", 22, 22, 2, 2));           // too small to test any cell
        assertTrue(is("isBlocked", -8, 0, 4, 4));             // off the grid
        assertTrue(is("isPlayerBlocked", -3, 40));                 // off the map
        // At this height, x 115 is the player's last free position, and 116 is blocked.
        assertTrue(is("isPlayerBlocked", 116, 40));
        assertFalse(is("isPlayerBlocked", 115, 40));
        assertTrue(is("isPlayerBlocked", 16, 12));                 // box 18..29 x 18..30 holds cell (5, 5)
    }

    @Test
    public void markClearAndSetKeepCollisionAndAreaApart() throws Exception {
        assertEquals(63, value(0, 0));
        phone.call("World", "setRect", 5, 0, 0, 8, 8);        // x + w is included: cells 0 to 2
        assertEquals(5, value(8, 8));
        assertEquals(63, value(12, 0));
        phone.call("World", "markRect", 0, 0, 8, 8);          // cells 0 and 1
        assertTrue(is("isMarked", 4, 4));
        assertFalse(is("isMarked", 8, 0));
        assertEquals(5, value(4, 4));
        // Clearing cell 0 removes only its mark; its area value 5 stays.
        phone.call("World", "clearRect", 0, 0, 4, 4);
        assertFalse(is("isMarked", 0, 0));
        assertTrue(is("isMarked", 4, 4));
        assertEquals(5, value(0, 0));
        phone.call("World", "setRect", 63, 0, 0, 8, 8);       // out of range: ignored
        assertEquals(5, value(0, 0));
        assertEquals(63, value(-4, 0));
        assertTrue(is("isMarked", 0, 200));
        phone.call("World", "markRect", 200, -20, 4, 4);      // wholly off: the nearest edge cell
        assertTrue(is("isMarked", 124, 0));
    }

    @Test
    public void lineOfSightStopsAtMarkedCellsAfterTheStart() throws Exception {
        phone.call("World", "markRect", 40, 40, 4, 4);        // cell (10, 10)
        assertFalse(is("hasLineOfSight", 0, 40, 80, 40));
        // The diagonal from (0, 0) also crosses cell (10, 10).
        assertFalse(is("hasLineOfSight", 0, 0, 80, 80));
        assertFalse(is("hasLineOfSight", 0, 40, 40, 40));     // the end cell counts
        assertTrue(is("hasLineOfSight", 40, 40, 80, 40));     // the start cell does not
        // One row lower, at y 44, or on a column that stops at y 36 above the cell, the view is
        // clear.
        assertTrue(is("hasLineOfSight", 0, 44, 80, 44));
        assertTrue(is("hasLineOfSight", 40, 0, 40, 36));
    }

    @Test
    public void directionToSnapsNearStraightVectorsAndKeepsTheOldOneForZero() throws Exception {
        // Direction indices run clockwise from 0 for up. (10, 3) snaps to 2, right, and stores 110
        // in lastDistSq, while (10, 4) already gives 3, down-right.
        assertEquals(2, phone.call("World", "directionTo", 0, 10, 3, true));
        assertEquals(110, phone.num("GameData", "lastDistSq"));
        assertEquals(3, phone.call("World", "directionTo", 0, 10, 4, true));
        // (-1, -1) gives 7, up-left, and (1, -9) snaps to 0. A zero vector keeps the old direction
        // 5, and (-6, 6) gives 5, down-left.
        assertEquals(7, phone.call("World", "directionTo", 0, -1, -1, false));
        assertEquals(0, phone.call("World", "directionTo", 4, 1, -9, true));
        assertEquals(5, phone.call("World", "directionTo", 5, 0, 0, true));
        assertEquals(5, phone.call("World", "directionTo", 0, -6, 6, true));
    }

    @Test
    public void blockedDiagonalStepTriesItsVerticalThenItsHorizontalPart() throws Exception {
        phone.call("World", "markRect", 60, 0, 4, 128);       // a wall right of the player
        phone.moveTo(46, 40);
        phone.set("World", "dirIndex", (byte) 3);
        // Direction 3, down-right, runs into the wall, so the step takes only its vertical part, 2
        // pixels down.
        phone.call("World", "step");
        assertEquals(46, phone.num("World", "playerX"));
        assertEquals(42, phone.num("World", "playerY"));
        phone.call("World", "markRect", 0, 64, 128, 4);       // and a floor below it
        phone.moveTo(46, 46);
        // With the floor also blocking downward movement, the step falls back to its horizontal
        // part, 2 pixels right.
        phone.call("World", "step");
        assertEquals(48, phone.num("World", "playerX"));
        assertEquals(46, phone.num("World", "playerY"));
        phone.set("World", "dirIndex", (byte) -1);
        // With no direction, -1, the step leaves stepCount at 0.
        phone.call("World", "step");
        assertEquals(0, phone.num("World", "stepCount"));
    }
}
