/*
 * Tests story play on a running game. play() starts stage 8 and removes its creatures, and empty()
 * turns the map into open floor with pillars. Most tests then set up a board inside atFrameStart,
 * where the loop is blocked, and call canvas methods such as layBomb, explode, takeItem or
 * stepCreature directly. After that they read cell, player and creature slots. Positions are in
 * 256 units a cell with 128 at the centre, and cells are numbered x + y * 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Story play: bombs, blasts, walls, items, creatures, the clock, lives, stage clear and game over.
public class PlayTest
{
    // stage 1-1 in play, its creatures gone but for a spawner that waits, so the stage goes on
    static Game play() throws Exception
    {
        Game g = Game.start();
        g.startStory(8);
        GameCanvas c = g.canvas;
        // Every creature slot is freed. Spawner 0 is marked in use with its slot 10 far negative,
        // and the active message is cleared.
        g.atFrameStart(() -> {
            for (int i = 0; i < c.creatures.length; i++)
                c.creatures[i][0] = -1;
            c.spawners[0][0] = 0;
            c.spawners[0][10] = -1000000;
            c.activeMessage = null;
        });
        return g;
    }

    // cell (x, y) of an empty map: pillars only
    static int[] empty(GameCanvas c, int x, int y)
    {
        for (int i = 0; i < c.cells.length; i++)
        {
            // A cell gets type 4, a pillar, only where both the column i % 15 and the row i / 15
            // are odd. For example, i = 16 is (1, 1), a pillar, and i = 17 is (2, 1), floor. Slot
            // 3 of -1 leaves no item, and clearing slots 4 and 5 removes any fire or crumbling
            // left over.
            c.cells[i][0] = (i % 15 & 1) == 1 && (i / 15 & 1) == 1 ? 4 : 0;
            c.cells[i][3] = -1;
            c.cells[i][4] = 0;
            c.cells[i][5] = 0;
        }
        // The player is put on the centre of cell (x, y): x = 2 gives 2 * 256 + 128 = 640.
        c.player[2] = x * 256 + 128;
        c.player[4] = y * 256 + 128;
        return c.player;
    }

    static int cell(int x, int y)
    {
        // Cells are stored row by row, 15 to a row: (13, 12) is 13 + 12 * 15 = 193.
        return x + y * 15;
    }

    @Test
    public void layBombAndSeeSoftWallsBreak() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            // A soft wall, type 2, is placed two cells right of the player at (0, 0).
            empty(c, 0, 0);
            c.cells[cell(2, 0)][0] = 2;
            c.player[20] |= 8;           // fire-proof, so the test need not run away
            c.player[30] = 600;
        });
        g.pressAction(Canvas.FIRE);
        // Fire lays the bomb under the player, and slot 13 is 0 for a bomb the human lays.
        assertEquals(0, c.bombs[c.bombAt(0, 0)][13]);
        // The wall first starts crumbling (slot 5 above 0) and then turns to floor. By then the
        // bomb's slot is gone.
        g.waitFor(() -> c.cells[cell(2, 0)][5] > 0, 5000);
        g.waitFor(() -> c.cells[cell(2, 0)][0] == 0, 3000);
        assertEquals(-1, c.bombAt(0, 0));
    }

    @Test
    public void takeAnItemAndItsCounterRises() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            empty(c, 0, 0);
            // An item cell, type 3, holds item 0, which adds one to slot 17 (see
            // itemsGiveWhatTheHudShows). The right key is held until slot 17 reaches 2, showing
            // that the player walked in and took it.
            c.cells[cell(1, 0)][0] = 3;
            c.cells[cell(1, 0)][3] = 0;
        });
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        g.waitFor(() -> c.player[17] == 2, 3000);
        c.keyReleased(c.getKeyCode(Canvas.RIGHT));
        assertEquals(0, c.cells[cell(1, 0)][0]);
        // each queued sprite is drawn at its own scale: an item, then a shrinking score digit;
        // fire starts at 1.8 even when additive blending is left from the fire on the ground
        float[][] m = new float[2][16];
        g.atFrameStart(() -> {
            // Drawing needs a bound target, here an off-screen 208 by 208 image. It is released
            // again before the lock is let go.
            c.graphics3D.bindTarget(Image.createImage(208, 208).getGraphics(), true, 0);
            // Scale arguments are in units of 4096, so the digit's 2048 is 0.5. That value is read
            // from element 5 of the batch transform, the y scale, which holds the last sprite
            // drawn.
            c.spawnSprite(384, 0, 128, 0, 0, 0, 22, 0, 0, 4096, 4096, 0);
            c.spawnSprite(384, 0, 128, 0, 0, 0, 24, 1, 0, 4096, 2048, 0);
            c.drawSpriteBatch(c.graphics3D);
            c.batchTransform.get(m[0]);
            c.altBlend = true;
            c.spawnSprite(384, 0, 128, 0, 0, 0, 30, 1, 1, 4096, 4096, 0);
            c.drawSpriteBatch(c.graphics3D);
            c.batchTransform.get(m[1]);
            c.graphics3D.releaseTarget();
        });
        assertEquals(0.5F, m[0][5], 0.001F);
        assertEquals(1.8F, m[1][0], 0.001F);
    }

    @Test
    public void defeatTheLastCreatureAndClearTheStage() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            // The spawner is turned off (-1), so the creature at (6, 6) is the last one, and slot
            // 21 of 0 means plain bombs.
            empty(c, 0, 0);
            c.spawners[0][0] = -1;
            c.placeCreature(6, 6, 0);
            c.player[21] = 0;
            c.player[2] = 6 * 256 + 128;
            c.player[4] = 6 * 256 + 128;
            // The bomb is laid on the creature's cell by moving the player there. The player then
            // goes back to (0, 0), which shares neither row nor column with (6, 6).
            c.layBomb(c.player);
            c.player[2] = 128;
            c.player[4] = 128;
            c.bombs[c.bombAt(6, 6)][10] = 88;
        });
        // 65568 is reached once the last creature is gone, and the score must be exactly the 100 a
        // type 0 creature gives.
        g.waitState(65568);
        assertEquals("a creature of type 0 scores 100", 100, c.score);
        assertEquals("Stage clear!", c.texts[11]);
    }

    @Test
    public void theClockRunsOutAndALifeIsLost() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        // With 2 units left, the clock runs out within frames. The player goes to state 2, lives
        // drop from 3 to 2, and the stage intro, 65537, starts with the clock reset.
        g.atFrameStart(() -> c.timeLeft = 2);
        g.waitFor(() -> c.player[9] == 2, 2000);
        g.waitFor(() -> c.lives == 2, 5000);
        g.waitState(65537);
        assertEquals("the stage starts again", 10800, c.timeLeft);
    }

    @Test
    public void theLastLifeEndsTheGameThenContinue() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            c.lives = 1;
            c.score = 500;
            c.hitPlayer(c.player);
        });
        // Losing the last life leads to 65552. Fire is pressed only once stateTimer reaches 90.
        g.waitState(65552);
        assertEquals(0, c.lives);
        g.waitFor(() -> c.stateTimer >= 90, 5000);
        g.pressAction(Canvas.FIRE);
        // ignoreFire must be false after continuing, so that the next fire opens the pause menu.
        g.waitState(262144);
        assertFalse("the pause menu opens again", c.ignoreFire);
        assertEquals("continuing gives three lives", 3, c.lives);
        assertEquals(0, c.score);
    }

    @Test
    public void gameOverRightSoftKeyQuitsToTheTitle() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            c.lives = 1;
            c.hitPlayer(c.player);
        });
        g.waitState(65552);
        g.waitFor(() -> c.stateTimer >= 90, 5000);
        // On the game-over screen the right soft key leaves screen 0 unchanged and leads to the
        // title state.
        g.press(Game.RIGHT_SOFT);
        assertEquals("no pause menu here", 0, c.screenId);
        g.waitState(196608);
    }

    @Test
    public void blastReachesItsRangeAndStopsAtWalls() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            // The player starts at (0, 12), outside the blast's row and column.
            empty(c, 0, 12);
            c.cells[cell(8, 2)][0] = 2;      // right: the first soft wall crumbles and stops it
            c.cells[cell(9, 2)][0] = 2;
            c.cells[cell(4, 2)][0] = 1;      // left: a solid cell stops it
            // The bomb at (6, 2) has range 3. Row 2 and column 6 are both even, so no pillar lies
            // along either.
            c.player[2] = 6 * 256 + 128;
            c.player[4] = 2 * 256 + 128;
            c.player[18] = 3;
            c.layBomb(c.player);
            // The player is moved back to row 12, and explode is then called directly, so the test
            // does not wait for the bomb to go off.
            c.player[4] = 12 * 256 + 128;
            c.explode(c.bombs[c.bombAt(6, 2)]);
        });
        assertTrue(c.cells[cell(7, 2)][4] > 0);
        assertTrue(c.cells[cell(8, 2)][5] > 0);
        assertEquals("only the first soft wall", 0, c.cells[cell(9, 2)][5]);
        assertTrue(c.cells[cell(5, 2)][4] > 0);
        assertEquals(0, c.cells[cell(3, 2)][4]);
        // Down, the fire covers (6, 3) to (6, 5), three cells, and (6, 6) is beyond range. Up, it
        // stops only at the map edge, row 0.
        assertTrue("range 3 down", c.cells[cell(6, 5)][4] > 0);
        assertEquals(0, c.cells[cell(6, 6)][4]);
        assertTrue("up to the edge", c.cells[cell(6, 0)][4] > 0);
        g.atFrameStart(() -> {
            empty(c, 0, 12);
            // From (5, 4) upward, (5, 3) has an odd column and an odd row, so it is a pillar and
            // (5, 2) gets no fire.
            c.player[2] = 5 * 256 + 128;
            c.player[4] = 4 * 256 + 128;
            c.layBomb(c.player);
            c.player[4] = 12 * 256 + 128;
            c.explode(c.bombs[c.bombAt(5, 4)]);
        });
        assertEquals("a pillar stops it", 0, c.cells[cell(5, 2)][4]);
        assertTrue(c.cells[cell(5, 4)][4] > 0);
    }

    @Test
    public void blastSetsOffBombsBurnsItemsAndPiercingGoesOn() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            empty(c, 0, 12);
            // Raising slot 17 to 3 lets the player lay both bombs.
            c.player[17] = 3;
            c.player[2] = 2 * 256 + 128;
            c.player[4] = 128;
            c.layBomb(c.player);
            c.player[2] = 4 * 256 + 128;
            // The second bomb, at (4, 0), lies in the first bomb's fire, so exploding the first
            // sets it off. Its own fire then reaches the item at (6, 0), two cells further on.
            c.layBomb(c.player);
            c.cells[cell(6, 0)][0] = 3;      // a revealed item in the second bomb's fire
            c.cells[cell(6, 0)][3] = 1;
            c.player[4] = 12 * 256 + 128;
            c.explode(c.bombs[c.bombAt(2, 0)]);
        });
        assertEquals("the second bomb went off with the first", -1, c.bombAt(4, 0));
        assertTrue(c.cells[cell(5, 0)][4] > 0);
        assertTrue("the item burns", c.cells[cell(6, 0)][5] > 0);
        g.atFrameStart(() -> {
            empty(c, 0, 12);
            c.cells[cell(1, 0)][0] = 2;
            c.cells[cell(2, 0)][0] = 2;
            c.player[21] = 2;                // piercing bombs
            c.player[2] = 128;
            c.player[4] = 128;
            // Two soft walls lie in a row from (0, 0). A plain blast stops at the first one, as
            // the previous test shows.
            c.layBomb(c.player);
            c.player[4] = 12 * 256 + 128;
            c.explode(c.bombs[c.bombAt(0, 0)]);
        });
        assertTrue(c.cells[cell(1, 0)][5] > 0);
        assertTrue("a piercing blast breaks the wall behind too", c.cells[cell(2, 0)][5] > 0);
    }

    @Test
    public void itemsGiveWhatTheHudShows() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        int[] before = new int[35];
        int[][] gains = new int[16][];
        g.atFrameStart(() -> {
            // Slots 0 to 34 of the player are saved and restored before each item, so every gain
            // is measured from the same start and the player ends with those slots as before.
            System.arraycopy(c.player, 0, before, 0, 35);
            for (int type = 0; type < 15; type++)
            {
                System.arraycopy(before, 0, c.player, 0, 35);
                // Each item type is put in cell 0 and taken there. gains holds the rise of slots
                // 17 to 19, the raw values of slots 20 and 21, and the rise of lives and score.
                c.cells[0][3] = type;
                int lives = c.lives;
                int score = c.score;
                c.takeItem(c.player, 0);
                gains[type] = new int[] { c.player[17] - before[17], c.player[18] - before[18], c.player[19] - before[19], c.player[20], c.player[21], c.lives - lives, c.score - score };
            }
            System.arraycopy(before, 0, c.player, 0, 35);
        });
        assertEquals(1, gains[0][0]);
        assertEquals(1, gains[1][1]);
        assertEquals(2, gains[2][2]);
        // Types 3 to 8 each set one bit of slot 20: type 5 gives 1 << 2 = 4. Types 9 to 12 set
        // slot 21 to 1 through 4.
        for (int type = 3; type < 9; type++)
            assertEquals("power-up " + type, 1 << (type - 3), gains[type][3]);
        for (int type = 9; type < 13; type++)
            assertEquals("special " + type, type - 8, gains[type][4]);
        assertEquals(1, gains[13][5]);
        assertEquals(1000, gains[14][6]);
    }

    @Test
    public void powerUpsRunOutAndLiftThrowAndRemoteBombsWork() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            empty(c, 0, 0);
            c.player[20] = 4 | 8;
            c.player[29] = 600;              // lift
            c.player[30] = 2;                // fire-proof, running out
            c.player[8] = 3072;              // facing right
            c.layBomb(c.player);
        });
        // Slot 30's 2 runs out within frames, clearing fire-proof bit 8. The left soft key then
        // reads texts[59], and one press picks the bomb up: slot 16 is no longer -1 once state 10
        // is over.
        g.waitFor(() -> (c.player[20] & 8) == 0, 1000);
        assertEquals(c.texts[59], c.softKeyLeftText);
        g.press(Game.LEFT_SOFT);
        g.waitFor(() -> c.player[16] != -1 && c.player[9] != 10, 1000);
        assertEquals(c.texts[60], c.softKeyLeftText);
        // Pressed again, with texts[60] showing, the key throws the bomb the way the player faces,
        // three cells to (3, 0).
        g.press(Game.LEFT_SOFT);
        g.waitFor(() -> c.bombAt(3, 0) != -1, 2000);
        assertEquals("thrown three cells ahead", -1, c.bombAt(0, 0));
        g.atFrameStart(() -> {
            for (int i = 0; i < c.bombs.length; i++)
                c.bombs[i][0] = -1;
            empty(c, 0, 0);
            c.player[21] = 1;                // remote bombs
            c.player[2] = 4 * 256 + 128;
            c.layBomb(c.player);
            c.bombs[c.bombAt(4, 0)][10] = 1000;
            c.player[2] = 128;
        });
        // Three ticks later the remote bomb still lies at (4, 0). The left soft key reads
        // texts[58], and one press sets the bomb off.
        g.ticks(3);
        assertTrue("a remote bomb waits for its owner", c.bombAt(4, 0) != -1);
        assertEquals(c.texts[58], c.softKeyLeftText);
        g.press(Game.LEFT_SOFT);
        assertEquals(-1, c.bombAt(4, 0));
    }

    @Test
    public void creaturesHurtByTouchAndDieInFire() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            empty(c, 0, 0);
            // A type 2 creature is placed on the player's own cell, (0, 0).
            c.placeCreature(0, 0, 2);
            c.player[20] = 0x20;             // creature-proof
            c.player[32] = 600;
            // stepCreature is called by hand, so the touch is checked at once, and the
            // creature-proof bit keeps slot 9 at 0.
            c.stepCreature(c.creatures[0]);
        });
        assertEquals(0, c.player[9]);
        g.atFrameStart(() -> {
            c.player[20] = 0;
            c.player[32] = 0;
            // With the protection removed, the creature is put on the exact centre the player
            // stands on, 128, 128.
            c.creatures[0][2] = 128;
            c.creatures[0][4] = 128;
            c.stepCreature(c.creatures[0]);
        });
        assertEquals("a touch kills", 2, c.player[9]);
        g.atFrameStart(() -> {
            c.cells[0][4] = 30;
            c.stepCreature(c.creatures[0]);
        });
        assertEquals("two hits for type 2: the first only blinks", 1, c.creatures[0][17]);
        assertNotEquals(2, c.creatures[0][9]);
        g.atFrameStart(() -> {
            // Slot 12 is cleared before the next step so that the second fire hit counts. That hit
            // sets state 2 and adds 400 to the score.
            c.creatures[0][12] = 0;
            c.stepCreature(c.creatures[0]);
        });
        assertEquals(2, c.creatures[0][9]);
        assertEquals(400, c.score);
    }

    // the map object of a type on the stage loaded
    static int[] object(GameCanvas c, int type)
    {
        // Returns the first map object whose slot 0 equals type, and fails when the loaded stage
        // has none.
        for (int i = 0; i < c.mapObjects.length; i++)
            if (c.mapObjects[i][0] == type)
                return c.mapObjects[i];
        throw new AssertionError("no map object " + type);
    }

    @Test
    public void theCarrierTakesThePlayerToAnother() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.startStory(10);
        // Walking right from the start of stage 10 reaches state 65584, where the key is released.
        // Once play resumes, the player must be at cell 193 with slot 12 above 0.
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        g.waitState(65584);
        c.keyReleased(c.getKeyCode(Canvas.RIGHT));
        g.waitState(65538);
        assertEquals("set down on the other carrier", cell(13, 12), c.cellOf(c.player));
        assertTrue(c.player[12] > 0);
    }

    @Test
    public void mapObjectsActByType() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        // Everything runs in one atFrameStart, so the loop stays blocked while stages are loaded
        // and objects are stepped by hand. An assertion failing inside still fails the test,
        // because atFrameStart passes it on.
        g.atFrameStart(() -> {
            g.load(9);
            int[] jet = object(c, 4);
            // The stage 9 jet is stepped twice, with slots 14 and 10 set before each step, and its
            // cell is then checked for fire.
            jet[14] = 209;
            c.stepMapObject(jet);
            jet[10] = 40;
            c.stepMapObject(jet);
            assertTrue("the jet burns its cell", c.cells[c.cellOf(jet)][4] > 0);
            int[] alarm = object(c, 1);
            // Fire under the alarm sets its slot 9 to 31 and sets bit 0x800 on the first creature.
            c.cells[c.cellOf(alarm)][4] = 30;
            c.stepMapObject(alarm);
            assertEquals(31, alarm[9]);
            assertTrue("the creatures hurry", (c.creatures[0][1] & 0x800) != 0);
            g.load(8);
            int[] watcher = object(c, 0);
            int facing = watcher[8];
            // On stage 8 the watcher in fire also goes to 31, and its facing changes by 16.
            c.cells[c.cellOf(watcher)][4] = 30;
            c.stepMapObject(watcher);
            assertEquals("it wobbles in fire", 31, watcher[9]);
            assertEquals("and turns to the player", 16, Math.abs(watcher[8] - facing));
            int[] button = object(c, 3);
            // The player stands on the button with 100 units left. Two steps, with slot 10 set to
            // 15 between them, set bit 0x2000 and raise the clock to 1000.
            c.player[2] = button[2];
            c.player[4] = button[4];
            c.timeLeft = 100;
            c.stepMapObject(button);
            button[10] = 15;
            c.stepMapObject(button);
            assertTrue((button[1] & 0x2000) != 0);
            assertEquals("30 seconds more", 1000, c.timeLeft);
        });
    }

    @Test
    public void spawnersBringCreaturesShotsHitAndSidePiecesFallWithTheBoss() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        g.atFrameStart(() -> {
            // On stage 11 the first spawner's slot 10 is set to 239, and a single updateStage must
            // add exactly one creature.
            g.load(11);
            int[] s = c.spawners[0];
            int before = 0;
            for (int i = 0; i < c.creatures.length; i++)
                before += c.creatures[i][0] != -1 ? 1 : 0;
            s[10] = 239;
            c.updateStage();
            int after = 0;
            for (int i = 0; i < c.creatures.length; i++)
                after += c.creatures[i][0] != -1 ? 1 : 0;
            assertEquals("a creature came", before + 1, after);
            empty(c, 0, 0);
            for (int i = 0; i < c.creatures.length; i++)
                c.creatures[i][0] = -1;
            // A type 9 creature stands at (0, 4), four cells below the player at (0, 0) in the
            // same column. Projectiles are then stepped by hand, at most 60 rounds, until the
            // player is hit.
            c.placeCreature(0, 4, 9);
            c.creatures[0][8] = 0;               // the spitter faces up, at the player
            c.startAction(c.creatures[0], 3, 45);
            c.creatures[0][10] = 21;
            c.act(c.creatures[0], 12);
            for (int t = 0; t < 60 && c.player[9] != 2; t++)
                for (int i = 0; i < c.projectiles.length; i++)
                    c.stepProjectile(c.projectiles[i]);
            assertEquals("its shot hit", 2, c.player[9]);
            // On stage 14 each type 22 creature is defeated, and then every creature is stepped 31
            // times. Each one left must be gone or in state 2.
            g.load(14);
            for (int i = 0; i < c.creatures.length; i++)
                if (c.creatures[i][0] == 22)
                    c.defeat(c.creatures[i]);
            for (int t = 0; t < 31; t++)
                for (int i = 0; i < c.creatures.length; i++)
                    c.stepCreature(c.creatures[i]);
            for (int i = 0; i < c.creatures.length; i++)
                assertTrue("no boss piece stands", c.creatures[i][0] == -1 || c.creatures[i][9] == 2);
        });
    }

    @Test
    public void starKeyCyclesTheView() throws Exception
    {
        Game g = play();
        GameCanvas c = g.canvas;
        // The star key must change the tilt, the distance or both.
        int tilt = c.viewTilt;
        int distance = c.viewDistance;
        g.press(Canvas.KEY_STAR);
        assertFalse(tilt == c.viewTilt && distance == c.viewDistance);
    }
}
