/*
 * Tests drive a running Game through story progress and check the canvas fields that record it:
 * cleared, unlocked, levelCode, nextState and bestScore. The helper clear() starts a stage,
 * empties it of foes and waits for the stage to end. Each test then waits on canvas states,
 * presses keys and asserts what changed. Edits to canvas fields are made through atFrameStart, and
 * Game.restart() shows which values outlast a new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Story progression: the level map, the ending summary, the world select and the progress kept.
public class ProgressTest
{
    // the stage of levelCode in play, with its creatures defeated at once
    static Game clear(int levelCode) throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.startStory(levelCode);
        // Marking slot 0 of each creature and spawner with -1 leaves none active, so the stage
        // should end with the score of 700 that later tests read back as the best score.
        g.atFrameStart(() -> {
            c.score = 700;
            for (int i = 0; i < c.creatures.length; i++)
                c.creatures[i][0] = -1;
            for (int i = 0; i < c.spawners.length; i++)
                c.spawners[i][0] = -1;
        });
        g.waitState(65568);
        // Setting stateTimer to 119 shortens the wait in that state; callers wait for whichever
        // state follows it.
        g.atFrameStart(() -> c.stateTimer = 119);
        return g;
    }

    @Test
    public void clearedStageOpensTheNextOnTheLevelMap() throws Exception
    {
        // Code 8 is stage 1 and code 9 is stage 2, as the messages below read them.
        Game g = clear(8);
        GameCanvas c = g.canvas;
        g.waitState(262146);
        assertTrue(c.cleared[8]);
        // pendingLevel reaching 9 shows that the next stage was picked before the map came up.
        g.waitFor(() -> c.pendingLevel == 9, 1000);
        g.waitState(262144);
        assertTrue("the link has grown", c.unlocked[9]);
        // nextState is read right after the key press and before the switch, so it holds the
        // target that DOWN chose.
        g.pressAction(Canvas.DOWN);
        assertEquals("stage 1's way down leads to slot 7, always open", 262145, c.nextState);
        g.waitState(262145);
        // Queuing the map state again brings the test back to the map for the UP move.
        g.atFrameStart(() -> c.queueState(262144, false));
        g.pressAction(Canvas.UP);
        g.waitState(262144);
        assertEquals("the marker moved to stage 2", 9, c.levelCode);
        g.pressAction(Canvas.FIRE);
        g.waitState(65537);
        assertEquals(9, c.levelCode);
    }

    @Test
    public void lastStageEndsTheWorldThenAnotherWorldIsEntered() throws Exception
    {
        // Code 7 ends its world, so the summary state comes next instead of the map.
        Game g = clear(7);
        GameCanvas c = g.canvas;
        g.waitState(393216);
        assertEquals("the summary shows the best score", 700, c.bestScore);
        // Bit 0x20 of gameFlags marks the 700 as a new record, since no best score was stored
        // before.
        assertTrue("a new record", (c.gameFlags & 0x20) != 0);
        g.ticks(25);
        g.pressAction(Canvas.FIRE);
        g.waitState(131072);
        assertTrue("the next world opened", c.unlocked[15]);
        assertEquals(8, c.levelCode);
        g.pressAction(Canvas.RIGHT);
        g.waitState(131072);
        assertEquals(15, c.levelCode);
        g.pressAction(Canvas.FIRE);
        g.waitState(65537);
        assertEquals("world 2's first stage, entered without the map", 15, c.levelCode);
    }

    @Test
    public void restartKeepsBestScoreAndCompletion() throws Exception
    {
        Game g = clear(8);
        GameCanvas c = g.canvas;
        g.waitState(262144);
        g.atFrameStart(() -> {
            c.queueState(65552, false);
        });
        g.waitState(65552);
        // restart() yields a new Game, so the asserts below pass only if best score and progress
        // were kept across it.
        g = Game.restart();
        assertEquals(700, g.canvas.bestScore);
        assertTrue(g.canvas.cleared[8]);
        assertTrue(g.canvas.unlocked[9]);
    }

    @Test
    public void onlyOpenStagesAndWorldsCanBeReached() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        // Stage 9 is set open and current while 10 stays locked, so only the moves below are
        // tested.
        g.atFrameStart(() -> {
            c.levelCode = 9;
            c.unlocked[9] = true;
            c.switchState(262144);
        });
        g.waitState(262144);
        g.pressAction(Canvas.RIGHT);
        // An unchanged nextState after RIGHT means the move to the locked stage was refused.
        assertEquals("stage 3 is locked", 262144, c.nextState);
        g.pressAction(Canvas.DOWN);
        g.waitState(262144);
        assertEquals(8, c.levelCode);
        g.atFrameStart(() -> c.switchState(131072));
        g.waitState(131072);
        g.pressAction(Canvas.RIGHT);
        assertEquals("world 2 is locked", 131072, c.nextState);
        g.pressAction(Canvas.LEFT);
        g.waitState(131072);
        assertEquals("world 0 is open from the start", 1, c.levelCode);
        g.atFrameStart(() -> {
            // Advancing from code 0 should open world 2 at code 15 and leave code 22 locked.
            c.levelCode = 0;
            c.advanceLevel();
        });
        g.waitState(131072);
        assertTrue("world 0 done opens world 2", c.unlocked[15]);
        assertFalse(c.unlocked[22]);
    }
}
