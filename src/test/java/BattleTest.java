/*
 * Plays battle mode on a running game. battle() walks the title menu into the settings screen,
 * sets the player count and starts round one. Each test then changes the canvas' fields inside
 * atFrameStart, where the loop is blocked, and waits for the states the loop reaches. Rounds here
 * end when a player is hit through hitPlayer, when both are hit in one frame, or when the clock
 * runs out. Slot 25 counts a player's stars. The computer's choices are also read directly from
 * dangerMap, search, think and bombAt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Battle mode: the settings, the computer player, the rounds and the winner screen.
public class BattleTest
{
    // a battle with the default settings (3 wins, 1:30) and a number of players, in play
    static Game battle(int players) throws Exception
    {
        // skipIntro leaves the title on its menu at item 0. Two rights reach the third item, and
        // fire opens it, expected to be screen 8.
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        g.pressAction(Canvas.RIGHT);
        g.pressAction(Canvas.RIGHT);
        g.pressAction(Canvas.FIRE);
        assertEquals(8, c.screenId);
        // battleTime counts half minutes: the default 3 gives 3 / 2 = 1 and, being odd, ":30", so
        // "1:30".
        assertEquals("1:30", c.battleTime / 2 + (c.battleTime % 2 == 0 ? ":00" : ":30"));
        assertEquals(2, c.playerCount);
        // Two downs move the cursor to the player count, which starts at 2. Each right adds one,
        // so battle(4) presses it twice.
        g.pressAction(Canvas.DOWN);
        g.pressAction(Canvas.DOWN);
        for (int i = 2; i < players; i++)
            g.pressAction(Canvas.RIGHT);
        assertEquals(players, c.playerCount);
        // The left soft key starts the battle. The first wait is for the state in which round 1 is
        // checked. The second is for 65538, the state startStory also ends in, so the caller gets
        // a round already in play.
        g.press(Game.LEFT_SOFT);
        g.waitState(65600);
        assertEquals("round 1", 1, c.battleRound);
        g.waitState(65538);
        return g;
    }

    @Test
    public void computerPlayerWalksLaysBombsAndEscapesTheirFire() throws Exception
    {
        Game g = battle(2);
        GameCanvas c = g.canvas;
        // Slot 1 is the computer's. With two players slot 2 is unused and holds -1 at index 0.
        int[] cpu = c.players[1];
        assertEquals(2, c.playerCount);
        assertEquals(1, cpu[26]);
        assertEquals(-1, c.players[2][0]);
        int x = cpu[2];
        int z = cpu[4];
        g.atFrameStart(() -> {
            c.player[20] |= 8 | 0x20;        // the human keeps out of the way: fire- and creature-proof
            // Both protection timers are set far above the few thousand ticks the waits allow, so
            // neither runs out.
            c.player[30] = c.player[32] = 100000;
        });
        int[] bomb = new int[1];
        // A human's bomb has 0 in slot 13 (see PlayTest), so a slot 13 of 1 picks the computer's.
        // i + 1 is stored so that 0 can mean none found yet.
        g.waitFor(() -> {
            for (int i = 0; i < c.bombs.length; i++)
                if (c.bombs[i][0] != -1 && c.bombs[i][13] == 1)
                    bomb[0] = i + 1;
            return bomb[0] != 0;
        }, 15000);
        assertTrue("it walked", cpu[2] != x || cpu[4] != z);
        // The bomb's slot is freed when it goes off. Three more ticks let its fire act before the
        // check that the computer is still there and not in state 2, the state a touch or the
        // clock's end leaves a player in.
        g.waitFor(() -> c.bombs[bomb[0] - 1][0] == -1, 6000);
        g.ticks(3);
        assertTrue("out of its own blast", cpu[0] != -1 && cpu[9] != 2);
    }

    @Test
    public void roundsEndByLastPlayerNoneOrTime() throws Exception
    {
        Game g = battle(2);
        GameCanvas c = g.canvas;
        // The computer is hit in a frame, which ends round 1. The two waits are the state it ends
        // in and the next one. The 35 ticks let that screen run before the star is read.
        g.atFrameStart(() -> c.hitPlayer(c.players[1]));
        g.waitState(65601);
        g.waitState(65604);
        g.ticks(35);
        assertEquals("a star for the winner", 1, c.player[25]);
        assertEquals(0, c.players[1][25]);
        g.pressAction(Canvas.FIRE);
        g.waitState(65600);
        assertEquals(2, c.battleRound);
        g.waitState(65538);
        // Both players are hit in the same frame, so no one is left, and the round ends in 65602
        // instead of 65601.
        g.atFrameStart(() -> {
            c.hitPlayer(c.player);
            c.hitPlayer(c.players[1]);
        });
        g.waitState(65602);
        g.waitState(65538);
        assertEquals(3, c.battleRound);
        // With one unit left, the clock ends round 3 by itself, giving 65603.
        g.atFrameStart(() -> c.timeLeft = 1);
        g.waitState(65603);
    }

    @Test
    public void enoughWinsMakeTheChampionThenTheTitle() throws Exception
    {
        Game g = battle(2);
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            // The computer is set one star short of the default 3 wins. The human is hit in the
            // same frame, so the computer takes this round and its third star.
            c.players[1][25] = 2;
            c.hitPlayer(c.player);
        });
        g.waitState(65604);
        g.ticks(35);
        g.pressAction(Canvas.FIRE);
        // Because 3 stars are reached, fire on the winner's screen leads to 327680 rather than to
        // round 2. One more fire goes to 196608, the title state Game.current waits for.
        g.waitState(327680);
        assertEquals(3, c.players[1][25]);
        g.pressAction(Canvas.FIRE);
        g.waitState(196608);
    }

    @Test
    public void withTheHumanOutTheLeftSoftKeyDoublesTheSpeed() throws Exception
    {
        Game g = battle(3);
        GameCanvas c = g.canvas;
        // With three players, slot 2 is in use and holds 2 at index 0 instead of -1.
        assertEquals(2, c.players[2][0]);
        g.atFrameStart(() -> c.hitPlayer(c.player));
        // Once the human's slot is freed (-1 at index 0), the left soft key reads texts[68].
        // Pressing it sets bit 0x10 of gameFlags and switches the label to texts[67].
        g.waitFor(() -> c.player[0] == -1, 3000);
        assertEquals(c.texts[68], c.softKeyLeftText);
        g.press(Game.LEFT_SOFT);
        assertEquals(0x10, c.gameFlags & 0x10);
        assertEquals(c.texts[67], c.softKeyLeftText);
    }

    @Test
    public void theSwapItemExchangesTwoPlayers() throws Exception
    {
        Game g = battle(4);
        GameCanvas c = g.canvas;
        int[] at = new int[2];
        g.atFrameStart(() -> {
            // the two others are busy lifting, so the one idle player is the partner at any draw
            c.startAction(c.players[2], 10, 100000);
            c.startAction(c.players[3], 10, 100000);
            // Because rnd always returns n - 1, any random pick takes the last choice, so the
            // partner cannot vary from run to run.
            c.rnd = new Random()
            {
                public int nextInt(int n)
                {
                    return n - 1;
                }
            };
            // The two x positions are taken before the swap. Item type 15 is put in the human's
            // own cell and taken at once.
            at[0] = c.player[2];
            at[1] = c.players[1][2];
            c.cells[c.cellOf(c.player)][3] = 15;
            c.takeItem(c.player, c.cellOf(c.player));
        });
        g.waitState(65585);
        g.waitState(65538);
        // After the swap state and the return to play, the x positions must be exchanged within
        // 64, a quarter of a 256-unit cell.
        assertEquals(at[1], c.player[2], 64);
        assertEquals(at[0], c.players[1][2], 64);
    }

    @Test
    public void computerFleesFireAndLaysBombsOnlyWithAWayOut() throws Exception
    {
        Game g = battle(2);
        GameCanvas c = g.canvas;
        int[] cpu = c.players[1];
        int[] choice = new int[3];
        g.atFrameStart(() -> {
            PlayTest.empty(c, 14, 12);
            c.player[2] = 14 * 256 + 128;    // the human far off
            cpu[2] = 4 * 256 + 128;
            cpu[4] = 128;
            // a bomb beside it: the way out is down or away along the row
            c.player[2] = 2 * 256 + 128;
            c.player[4] = 128;
            // layBomb puts the bomb at the human's cell, (2, 0), two cells left of the computer at
            // (4, 0). The human is then moved back to (14, 12) so it stays out of the choice.
            c.layBomb(c.player);
            c.player[2] = 14 * 256 + 128;
            c.player[4] = 12 * 256 + 128;
            // search returns a direction, which is checked below against 3 and 2, the assertion's
            // right or down.
            boolean[] danger = c.dangerMap(-1, -1, 0);
            choice[0] = c.search(cpu, danger, 0);
            // a dead end of soft walls: no way out of its own fire, so no bomb
            for (int i = 0; i < c.bombs.length; i++)
                c.bombs[i][0] = -1;
            PlayTest.empty(c, 14, 12);
            c.player[2] = 14 * 256 + 128;
            // Soft walls at (1, 0) and (0, 1) close in the corner cell (0, 0), where the computer
            // stands.
            c.cells[PlayTest.cell(1, 0)][0] = 2;
            c.cells[PlayTest.cell(0, 1)][0] = 2;
            cpu[2] = 128;
            cpu[4] = 128;
            c.think(cpu);
            choice[1] = c.bombAt(0, 0);
            // the same soft wall with the row open: it lays a bomb and heads away
            c.cells[PlayTest.cell(0, 1)][0] = 0;
            c.think(cpu);
            choice[2] = c.bombAt(0, 0);
        });
        assertTrue("away from the bomb's fire: right or down", choice[0] == 3 || choice[0] == 2);
        assertEquals("no bomb in a dead end", -1, choice[1]);
        assertNotEquals("a bomb where a way out is left", -1, choice[2]);
        // cpu[23] must hold 2, the assertion's down, toward the cell just opened at (0, 1).
        assertEquals("and it leaves by the open way", 2, cpu[23]);
    }
}
