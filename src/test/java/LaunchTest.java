/*
 * Starts a new game for each test and walks the title menu and its screens with key presses
 * through Game. After each press it checks the screen, cursor and menu fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Launch, the title menu, help, options and quit, from the MIDlet's start.
public class LaunchTest
{
    @Test
    public void launchShowsTitleIntroThenMenu() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        // Game.start returns with the intro still running: stateTimer is under 150, the bound
        // skipIntro also uses, and the HUD is hidden.
        assertTrue("the intro runs first", c.stateTimer < 150 && c.hideHud);
        g.pressAction(Canvas.FIRE);
        g.waitFor(() -> c.stateTimer >= 150 && !c.hideHud, 2000);
        g.pressAction(Canvas.RIGHT);
        assertEquals(1, c.menuChoice);
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.LEFT);
        // From item 1, one left reaches 0 and the next wraps to 4, so the menu has five items.
        // texts[24 + 4] is the label checked.
        assertEquals("left from the first item wraps to the last", 4, c.menuChoice);
        assertEquals("Help", c.texts[24 + c.menuChoice]);
    }

    @Test
    public void helpPagesTurnScrollAndReturn() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        // Left from item 0 wraps to the last item, which opens as screen 3.
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.FIRE);
        assertEquals(3, c.screenId);
        g.pressAction(Canvas.RIGHT);
        assertEquals(1, c.menuCursor);
        g.pressAction(Canvas.DOWN);
        assertEquals("the long page scrolls", 1, c.scrollOffset);
        g.pressAction(Canvas.UP);
        assertEquals(0, c.scrollOffset);
        g.pressAction(Canvas.LEFT);
        // From page 1, one left gives page 0 and the next wraps to the last page, index 4.
        g.pressAction(Canvas.LEFT);
        assertEquals("page 5, with the version", 4, c.menuCursor);
        g.press(Game.RIGHT_SOFT);
        assertEquals(0, c.screenId);
    }

    @Test
    public void optionsShowSoundAndLanguage() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        // Three rights reach item 3, which opens as screen 2, the same screen number the pause
        // menu uses.
        for (int i = 0; i < 3; i++)
            g.pressAction(Canvas.RIGHT);
        g.pressAction(Canvas.FIRE);
        assertEquals(2, c.screenId);
        assertEquals("outside a game only the sound and language lines", 3, c.menuCursor);
        g.pressAction(Canvas.DOWN);
        assertEquals(4, c.menuCursor);
        g.press(Game.RIGHT_SOFT);
        assertEquals(0, c.screenId);
    }

    @Test
    public void quitAsksThenPlaysFarewellAndEnds() throws Exception
    {
        Game g = Game.start();
        GameCanvas c = g.canvas;
        g.skipIntro();
        // On the title the right soft key asks before quitting, as screen 13. Fire on the
        // preselected no returns to screen 0.
        g.press(Game.RIGHT_SOFT);
        assertEquals(13, c.screenId);
        assertEquals("the cursor starts on no", 1, c.menuCursor);
        g.pressAction(Canvas.FIRE);
        assertEquals(0, c.screenId);
        assertFalse(c.exiting);
        g.press(Game.RIGHT_SOFT);
        // Left moves to yes. After exiting is set, the emulator's current MIDlet must change once
        // the game has ended.
        g.pressAction(Canvas.LEFT);
        g.pressAction(Canvas.FIRE);
        g.waitFor(() -> c.exiting, 5000);
        g.waitFor(() -> MIDletBridge.getCurrentMIDlet() != BomberMan3D.getInstance(), 5000);
        assertNotSame(BomberMan3D.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
