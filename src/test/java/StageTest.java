/*
 * Tests load stages into a running Game and check what each load puts on the canvas. They cover
 * the title backdrop and its track, the clock, lives and player values once play begins, and the
 * stage message with its soft key. Every level code from 0 to 20 is checked against the layout
 * rules for cells, and one map is checked for its ground heights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Stage loading: the title backdrop, a stage's start and message, and loadLevel's rules through
// the real map files.
public class StageTest
{
    @Test
    public void titleBackdropAndStartIntoPlay() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        assertEquals("the backdrop is world 1, stage 1", 8, c.levelCode);
        // The map is 15 cells across and 13 down, and a cell's index is x + y * 15 as the loops
        // below use it.
        assertEquals(15 * 13, c.cells.length);
        assertEquals("its track, but for the entry off the map", 5, c.trackEntries.length);
        assertTrue(c.trackTransforms[0] != null && c.trackTransforms[4] == null);
        g.skipIntro();
        g.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        g.waitState(65537);
        assertEquals(8, c.levelCode);
        g.waitState(65538);
        g.ticks(5);
        // 10800 for 6:00 is 30 units a second, so after five ticks the value sits just below the
        // start.
        assertTrue("the clock runs down from 6:00", c.timeLeft < 10800 && c.timeLeft > 10000);
        assertEquals(3, c.lives);
        assertEquals(1, c.player[17]);
        assertEquals(2, c.player[18]);
        assertEquals(24, c.player[19]);
    }

    @Test
    public void stageMessageShowsUntilOk() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.startStory(9);
        assertNotNull(c.activeMessage);
        assertEquals(c.texts[65], c.softKeyLeftText);
        // The left soft key carries texts[65], and pressing it clears activeMessage.
        g.press(Game.LEFT_SOFT);
        assertNull(c.activeMessage);
    }

    @Test
    public void everyStageLoadsByTheRules() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        for (int level = 0; level < 21; level++)
        {
            final int code = level;
            g.atFrameStart(() -> g.load(code));
            int walls = 0;
            int open = 0;
            for (int i = 0; i < c.cells.length; i++)
            {
                int[] cell = c.cells[i];
                // In cell[0], 2 is a soft wall, 0 is open, and 4 or 1 may stand at a pillar spot;
                // cell[3] of -1 means no hidden item.
                walls += cell[0] == 2 ? 1 : 0;
                open += cell[0] == 0 ? 1 : 0;
                assertTrue("a hidden item sits under a soft wall, level " + code, cell[3] == -1 || cell[0] == 2);
                // i % 15 gives x and i / 15 gives y; for example, i = 16 is x 1, y 1, a spot that
                // must hold 4 or 1.
                boolean odd = (i % 15 & 1) == 1 && (i / 15 & 1) == 1;
                assertTrue("pillars stand at odd x and odd y", odd ? cell[0] == 4 || cell[0] == 1 : cell[0] != 4);
            }
            // Every seventh code has no soft walls, codes below 14 use 20% and the rest 40%; for
            // example, 100 free cells at level 3 give 100 * 20 / 100 = 20 walls, with integer
            // division rounding down.
            int share = level % 7 == 0 ? 0 : level < 14 ? 20 : 40;
            assertEquals("soft walls are " + share + "% of the open cells, level " + code, (walls + open) * share / 100, walls);
            for (int p = 0; p < 4; p++)
            {
                int[] e = c.players[p];
                assertTrue(e[0] != -1);
                // Positions carry 8 fraction bits, so e[2] >> 8 and e[4] >> 8 are the start cell;
                // the 3x3 block around it is checked, and isInside skips cells off the map.
                for (int y = (e[4] >> 8) - 1; y <= (e[4] >> 8) + 1; y++)
                    for (int x = (e[2] >> 8) - 1; x <= (e[2] >> 8) + 1; x++)
                        assertTrue("no soft wall round a start", !c.isInside(x, y) || c.cells[x + y * 15][0] != 2);
            }
        }
    }

    @Test
    public void groundHeightsComeFromTheMap() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> g.load(9));
        // Positions here are also 256 to a cell, so 14 * 256 + 128 is the middle of cell x 14, y
        // 0, whose height cells[14][1] holds.
        assertEquals("stage 1-2 has a raised corner", 128, c.getGroundHeight(14 * 256 + 128, 128));
        assertEquals(0, c.getGroundHeight(128, 12 * 256 + 128));
        assertEquals(128, c.cells[14][1]);
        // the ground steps up at its edge, and a walker can take that step
        assertTrue(c.canMoveBetween(9, 0, 10, 0));
        assertTrue(!c.canMoveBetween(8, 0, 9, 0));
        g.atFrameStart(() -> g.load(8));
        // Index 2 + 4 * 15 is cell x 2, y 4, an even spot, so a solid value of 1 here comes from
        // the map rather than the pillar rule.
        assertEquals("a solid cell of the map", 1, c.cells[2 + 4 * 15][0]);
    }
}
