/*
 * Checks the pause menu, saving and loading, sound and language through key presses on a running
 * game. The save test restarts the MIDlet in the same emulator, so the record stores written
 * before the restart are read back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The pause menu, the save slots, sound and language.
public class MenuTest
{
    @Test
    public void pauseOpensOnTheKeyAndOnReturningToTheApp() throws Exception
    {
        Game g = PlayTest.play();
        GameCanvas c = g.canvas;
        g.press(Game.RIGHT_SOFT);
        assertEquals(2, c.screenId);
        assertEquals("continue", 0, c.menuCursor);
        int time = c.timeLeft;
        // Ten game ticks pass while paused, yet timeLeft stays the same: the clock stops while the
        // loop goes on.
        g.ticks(10);
        assertEquals("play waits", time, c.timeLeft);
        g.pressAction(Canvas.FIRE);
        assertEquals(0, c.screenId);
        // hideNotify then showNotify are what the platform calls on leaving the app and coming
        // back. The pause screen, 2, must open by itself.
        c.hideNotify();
        c.showNotify();
        assertEquals(2, c.screenId);
        c.hideNotify();
        assertEquals("hidden again, the sound stays off", 0, c.flags & 1);
    }

    @Test
    public void saveThenLoadTheStageAfterARestart() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.startStory(9);
        // The right soft key pauses stage 9, and down moves to the save line.
        g.press(Game.RIGHT_SOFT);
        g.pressAction(Canvas.DOWN);
        g.pressAction(Canvas.FIRE);
        assertEquals("the save question", 5, c.screenId);
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.FIRE);
        assertEquals(4, c.screenId);
        // Fire on the first slot stores the stage code 9 there, and the game then goes back to the
        // title state.
        g.pressAction(Canvas.FIRE);
        assertEquals(9, c.saveSlots[0]);
        g.waitState(196608);
        // restart keeps the record stores, so the new canvas reads slot 0 from them.
        g = Game.restart();
        GameCanvas d = g.canvas;
        assertEquals("the slot was kept", 9, d.saveSlots[0]);
        g.skipIntro();
        // Item 1 of the title opens the load screen, 4. The empty slot 1 leaves it open, and slot
        // 0 starts stage 9 at its intro, 65537.
        g.pressAction(Canvas.RIGHT);
        g.pressAction(Canvas.FIRE);
        assertEquals(4, d.screenId);
        g.pressAction(Canvas.DOWN);
        g.pressAction(Canvas.FIRE);
        assertEquals("an empty slot does nothing", 4, d.screenId);
        g.pressAction(Canvas.UP);
        g.pressAction(Canvas.FIRE);
        g.waitState(65537);
        assertEquals(9, d.levelCode);
    }

    @Test
    public void loadScreenBacksOutToTheTitle() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        g.pressAction(Canvas.RIGHT);
        g.pressAction(Canvas.FIRE);
        assertEquals(4, c.screenId);
        g.press(Game.RIGHT_SOFT);
        assertEquals(0, c.screenId);
        // Backing out also leaves the title state, 196608, as the next state.
        assertEquals(196608, c.nextState);
    }

    @Test
    public void theLocalePicksTheLanguageAtFirstStart() throws Exception
    {
        // The locale is set before start, so it decides the language the game first uses. It is
        // cleared in finally so that later tests start without it.
        System.setProperty("microedition.locale", "de-DE");
        try
        {
            assertEquals("Spiel laden", Game.start().canvas.texts[25]);
        }
        finally
        {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void soundAndLanguageLinesSwitch() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        // Waits for sound 0 to be the last played before the menu presses.
        g.waitFor(() -> c.lastSound == 0, 2000);
        // Two lefts from item 0 wrap to 4, then reach 3, the options.
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.FIRE);
        // The second fire toggles the sound line: it clears bit 1 of flags and stops the music,
        // leaving soundId at -1.
        g.pressAction(Canvas.FIRE);
        assertEquals("sound off", 0, c.flags & 1);
        assertEquals("the music stops", -1, c.soundId);
        // lastSound is reset between frames so that the wait below can only pass on a sound played
        // after sound is switched back on.
        g.atFrameStart(() -> c.lastSound = -1);
        g.pressAction(Canvas.FIRE);
        assertEquals(1, c.flags & 1);
        g.waitFor(() -> c.lastSound == 0, 2000);
        // Down reaches the language line. Each fire moves to the next language: German, then back
        // to English.
        g.pressAction(Canvas.DOWN);
        g.pressAction(Canvas.FIRE);
        assertEquals("Spiel laden", c.texts[25]);
        assertEquals("Deutsch", c.texts[29]);
        g.pressAction(Canvas.FIRE);
        assertEquals("Load game", c.texts[25]);
    }
}
