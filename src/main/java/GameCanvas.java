/*
 * Runs a 3D bomb-laying game on a 208-pixel square screen. The constructor prepares sprite tables,
 * fonts and the language; run() builds the M3G scene and then loops forever, turning wall-clock
 * time into ticks of 1/30 s, latching key input under the object lock, applying pending state
 * changes, and then either drawing an open menu screen or stepping updateLogic once per tick
 * before renderFrame. Game states are int codes whose upper 16 bits pick a group (loading, game,
 * selection, title, level map, winner, results) and whose lower bits pick a sub-state, so
 * updateLogic and renderFrame switch on the group while updateGame switches on the full code.
 * Entities are int arrays in fixed slots, with -1 in element 0 marking an unused slot, positions
 * in units of 256 per map cell and angles in which 4096 is a full turn. 3D drawing queues sprites
 * through spawnSprite and renders them in drawSpriteBatch; the target is then released and 2D
 * text, HUD and soft key labels are drawn over the same buffer.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameEngine implements Runnable
{
    /**
     * Only builds state; the 3D scene is created later in setupScene, which run() calls on the
     * game thread. The order matters: sprite table aliases are expanded before anything can draw
     * from them, and the fonts and language count are loaded before applyLanguage picks the texts.
     */
    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);                  // clear save slots
        for (int i = 0; i < saveSlots.length; i++) { saveSlots[i] = 0; }
        // A sprite table holds records of 8 ints, with the atlas index in field 0 and the crop
        // rectangle in fields 1..4. An entry of one or two ints is an alias: it is replaced by a
        // full copy of table s[0] whose atlas indices are shifted, so several sprite sets can
        // share one layout.
        for (int i = 0; i < spriteTables.length; i++)
        { int[] s;                                // resolve table aliases
            // Empty table slots and tables that are already full (more than two ints) are left as
            // they are.
            if ((s = spriteTables[i]) == null) continue;
            if (s.length > 2) continue;
            // With two ints the second one is the shift; with one int the shift is the distance
            // between the two table indices. For example, an entry {10} at index 12 copies table
            // 10 with every atlas index raised by 2.
            int off = s.length >= 2 ? s[1] : i - s[0];
            // The source is read as it stands at this point, so an alias that points at another
            // alias only works if that alias sits at a lower index and has already been expanded.
            int[] src = spriteTables[s[0]];
            int[] copy = new int[src.length];
            spriteTables[i] = copy;
            for (int k = 0; k < src.length; k++) copy[k] = src[k];
            // Only field 0 of each 8-int record moves; the crop fields stay shared, so the shifted
            // atlas must lay out its frames in the same places.
            for (int k = 0; k < src.length; k += 8) copy[k + 0] += off;}
        // Starts in the loading group (code 0), where updateLoading runs its steps one frame at a
        // time.
        switchState(0);
        initResources();
        try   {
            // A missing or broken font resource is only printed; loadFont still runs next, so the
            // game carries on without the atlas.
            InputStream in = this.getClass().getResourceAsStream("/font");
            loadFonts(new DataInputStream(in));}   // font atlas
        catch (Exception e)  { System.out.println("ex loading fonts image:" + e); }
        loadFont();
        // languageCount bounds both the locale search below and the language cycling in the pause
        // menu.
        languageCount = countLanguages();
        // A negative languageIndex means no language is set yet. A stored choice skips the locale
        // search.
        if (languageIndex < 0)                    // auto-detect locale
        {   if (debug) System.out.println("You need choose a language");
            // The platform locale is compared by prefix against each localeCodes entry in order,
            // and the first match wins; a null locale or no match falls back to index 0. For
            // example, "en-US" matches an entry "en".
            String loc = System.getProperty("microedition.locale");
            if (loc == null)
                languageIndex = 0;
            else                                   // match locale prefix
            {   for (languageIndex = 0; languageIndex < languageCount &&
                !loc.startsWith(localeCodes[languageIndex]); languageIndex++);
                if (languageIndex >= languageCount) languageIndex = 0;}}
        // Loads the texts for the chosen index; drawSoftKeys and the menus read the texts array
        // that this fills.
        applyLanguage();
    }

    // init 3D scene: buffer, camera, light, compositing, overlay renderer
    public final void setupScene()
    {
        // The buffer is the Graphics that every later frame draws into, both through the 3D target
        // and through the 2D overlays.
        buffer = createBuffer();
        graphics3D = Graphics3D.getInstance();
        // The background is the clear color that bindRenderTarget applies to the viewport each
        // frame.
        background.setColor(144);
        // A single ambient light at 0.9 intensity, so model shading does not depend on direction.
        light = new Light();
        light.setColor(16777215);
        light.setIntensity(0.9F);
        light.setMode(Light.AMBIENT);
        camera = new Camera();                   // perspective camera
        cameraTransform.setIdentity();
        // A 40 degree field of view with near and far planes at 1 and 500 M3G units; aspectRatio
        // has to be set before this runs.
        camera.setPerspective(40.0F, aspectRatio, 1.0F, 500.0F);
        camera.setTranslation(0.0F, 0.0F, 10.0F);
        // cameraTransform starts as the identity here, and bindRenderTarget sets the same camera
        // and transform again every frame, so later changes to cameraTransform take effect on the
        // next bind.
        graphics3D.setCamera(camera, cameraTransform);
        graphics3D.resetLights();
        graphics3D.addLight(light, null);
        // This viewport matches the 164x164 clip at (22,22) that bindRenderTarget sets, leaving a
        // 22-pixel border for the HUD icons and soft key text.
        graphics3D.setViewport(22, 22, 164, 164);
        // initSprites runs after the camera exists and before the compositing modes are set up
        // below.
        initSprites();
        // The shared appearance starts with plain alpha blending. drawSpriteBatch, drawSpriteAt
        // and drawTrack switch this same compositingMode object between ALPHA and ALPHA_ADD and
        // track which one is active in altBlend.
        compositingMode.setBlending(CompositingMode.ALPHA);
        // In M3G, fragments with alpha below the threshold are dropped, so with 1.0 only fully
        // opaque texels are drawn and write depth.
        compositingMode.setAlphaThreshold(1.0F);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setDepthTestEnable(true);
        appearance.setCompositingMode(compositingMode);
        // altAppearance always uses additive blending; renderSprite builds its sprites with it.
        altCompositingMode.setBlending(CompositingMode.ALPHA_ADD);
        altCompositingMode.setAlphaThreshold(1.0F);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setDepthTestEnable(true);
        altAppearance.setCompositingMode(altCompositingMode);
        // drawFade and drawTint both draw through this renderer, which shares the camera and its
        // transform with the scene.
        overlayRenderer = new OverlayRenderer(graphics3D, camera, cameraTransform);
        overlayRenderer.init();
    }

    // main loop: timing, input, state transitions, update, render
    public final void run()
    {
        int i = 0;                               // previous input state
        long l2 = 0L;                            // previous time
        long l3 = 0L;                            // current time
        // setupScene runs here so the M3G objects are created on the game loop thread, before the
        // first frame.
        setupScene();
        for (;;)
        {
            try
            {
                // Spins until at least one tick has passed, so every frame below runs with
                // frameDelta between 1 and 5.
                do
                {
                    // An explicit GC is requested on every 21st pass of this inner loop.
                    frameCounter++;
                    if (frameCounter > 20) {      // gc every 20 ticks
                        System.gc();
                        frameCounter = 0;}
                    l2 = l3;                     // ticks of 1/30 s, clamped delta
                    // Milliseconds times 3/100 gives 30 ticks per second. For example, 1000 ms
                    // gives 30 ticks.
                    l3 = (System.currentTimeMillis() * 3L) / 100L;
                    // A stall is capped at 5 ticks: a 400 ms gap is 12 ticks, but only 5 updates
                    // run, so the game slows down instead of jumping ahead. A backwards clock
                    // gives 0 and keeps the spin going.
                    frameDelta = Math.max(Math.min((int)(l3 - l2), 5), 0);
                }
                while (frameDelta < 1);
                // With flag bit 0x200 set, every frame runs exactly one update whatever the
                // elapsed time.
                if ((flags & 0x200) != 0) frameDelta = 1;
                // Copies and clears the queued keys and action flags in one locked step, so
                // pressedKeys holds the keys gathered since the previous frame and is not changed
                // while the frame runs.
                synchronized (this)
                {
                    pressedKeys = pendingKeys;
                    actionFlags |= queuedActionFlags;
                    pendingKeys = 0;
                    queuedActionFlags = 0;
                }
                // idleTicks counts how long the read input state has stayed the same; any change
                // resets it to 0.
                inputState = readInputState();
                if (i == inputState)
                {
                    idleTicks += frameDelta;
                }
                else
                    idleTicks = 0;
                i = inputState;
                // blinkPhase flips when gameTicks crosses an even number. For example, going from
                // 3 to 5 compares 2 with 4 and flips. Even a 5-tick step flips it only once.
                if ((gameTicks & ~1) != (gameTicks + frameDelta & ~1))
                    blinkPhase = !blinkPhase;
                // animFrame steps through 0..2 whenever ticks*3/8 changes, which is about once
                // every 2.7 ticks. For example, going from 2 to 3 turns 0 into 1.
                if (gameTicks * 3 / 8 != (gameTicks + frameDelta) * 3 / 8)
                    animFrame = (animFrame + 1) % 3;
                // transitionTimer spaces music changes: a queued track waits until the timer
                // reaches 0, then the timer is set to 5 ticks after it starts.
                transitionTimer = Math.max(transitionTimer - frameDelta, 0);
                if (pendingSound != -1 && transitionTimer == 0)
                {
                    playMusicAt(1, pendingSound, isLooping(pendingSound));
                    lastSound = pendingSound;
                    pendingSound = -1;
                    transitionTimer = 5;}
                // nextState takes effect only when no fade is running (stateDelay 0) or at the
                // fade's midpoint (stateDelay 10), where renderFrame's fade alpha is 255 and the
                // screen is fully covered.
                if (nextState != currentState && (stateDelay == 10 || stateDelay == 0))
                {   // dispatch state transition
                    // Looping music tied to the state being left stops before the switch; the new
                    // state's sound plays in the second switch below.
                    if (isLooping(lastSound)) stopSound();
                    int k = currentState;
                    currentState = nextState;
                    stateTimer = 0;
                    loadStep = 0;
                    menuChoice = 0;
                    // The low eight action bits ask drawHud and the menus for a full redraw on the
                    // first frame of the new state.
                    actionFlags |= 0xff;
                    // The best score is updated on entering 65552 and the results state 393216.
                    if (currentState == 65552 || currentState == 393216)
                        recordBestScore();
                    // The first switch loads data for the state being entered, and the second
                    // switch plays its sound or resets the session. Both see currentState already
                    // updated, with stateTimer, loadStep and menuChoice already at 0.
                    switch (currentState)
                    {
                        case 65536:
                            loadLevel();
                            break;
                        case 131072:
                        case 131074:
                            // Rounds levelCode down to the first stage of its world. For example,
                            // 17 becomes 17 - 3 + 1 = 15.
                            levelCode = levelCode - levelCode % 7 + 1;
                            // The level is loaded again only when arriving from outside the
                            // selection group, so moving between the world selection sub-states
                            // keeps the loaded map.
                            if ((k & ~0xffff) != 131072)
                                loadLevel();
                            break;
                        case 196608:
                            // The argument is true when coming from the loading group, where the
                            // intro fly-in then plays from stateTimer 0.
                            loadTitleBackdrop((k & ~0xffff) == 0);
                            break;
                        case 262144:
                            // The level map needs the level loaded only when it is entered from
                            // world selection or the title. Coming back from a stage keeps the map
                            // already loaded.
                            if ((k & ~0xffff) == 131072 || (k & ~0xffff) == 196608)
                                loadLevel();
                            break;
                        case 327680:
                            refreshEntities();
                            break;
                        default:
                            break;
                    }
                    switch (currentState)
                    {
                        case 65537:
                            resetSession();
                            playSound(10);
                            break;
                        case 65552:
                            playSound(12);
                            break;
                        case 65568:
                            playSound(11);
                            break;
                        case 65569:
                            // Snaps the player to the centre of its cell on both axes: (x >> 8) *
                            // 256 + 128. For example, 700 becomes 2 * 256 + 128 = 640.
                            player[2] = (player[2] >> 8) * 256 + 128;
                            player[4] = (player[4] >> 8) * 256 + 128;
                            playSound(9);
                            break;
                        case 65600:
                            playSound(10);
                            break;
                        case 65601:
                            playSound(11);
                            break;
                        case 65602:
                            playSound(12);
                            break;
                        case 65603:
                            playSound(12);
                            break;
                        case 131072:
                        case 262144:
                            resetSession();
                            playSound(1);
                            break;
                        case 196608:
                            if (!hideHud) playSound(0);
                            break;
                        case 327680:
                            playSound(9);
                            break;
                        case 393216:
                            playSound(9);
                            break;
                        default:
                            break;
                    }
                }
                // The finally block calls flushFrame even when an update or draw throws, so the
                // buffer still reaches the screen before the outer catch prints the error.
                try
                {
                    // updateScreen returns true while a menu screen is open. The game is then
                    // frozen: no updateLogic runs, but gameTicks still advances for blinking,
                    // masked to stay non-negative.
                    if (!updateScreen(buffer))
                    {
                        // One updateLogic per tick of the frame. updateLogic or updateLoading can
                        // set frameDelta to 0, which ends this loop early after the current tick.
                        while (frameDelta > 0)
                        {
                            updateLogic();
                            frameDelta--;
                        }
                        // Drawing happens once per frame, after all ticks, so only the last tick's
                        // state is shown.
                        renderFrame(buffer);
                    }
                    else
                        gameTicks = gameTicks + frameDelta & 0x7fffffff;
                    // Soft key labels are drawn after both the game and menu paths, on top of
                    // whatever they drew.
                    drawSoftKeys();
                }
                finally
                {
                    flushFrame();
                }
            }
            catch (Exception e)     {  e.printStackTrace();  }
            // The 15 ms sleep gives other threads time between frames; the tick math above makes
            // up for it.
            try   {   Thread.sleep(15L);  }
            catch (Exception exception1)   { }
        }
    }

    // per-state update tick dispatch
    public final void updateLogic() throws Exception
    {
        // While a fade is running, no state logic runs, and each tick forces a full HUD redraw and
        // counts the fade down by one.
        if (stateDelay != 0)
        {
            actionFlags |= 0xff;
            stateDelay--;
            // Setting frameDelta to 0 at the fade's midpoint makes run stop its tick loop after
            // this tick, so the transition check at the top of run sees stateDelay exactly 10 on
            // the next frame.
            if (stateDelay == 10) frameDelta = 0;
        }
        else
            switch (currentState & ~0xffff)
            {
                case 0:
                    updateLoading();
                    break;
                case 65536:
                    updateGame();
                    break;
                case 131072:
                    updateSelection();
                    break;
                case 196608:
                    updateTitle();
                    break;
                case 262144:
                    updateLevelMap();
                    break;
                case 327680:
                    updateWinner();
                    break;
                case 393216:
                    updateResults();
                    break;
                default:
                    break;
            }
        // Keys are consumed by the first tick, so a frame that runs several ticks does not act on
        // one press more than once.
        pressedKeys = 0;
        // Masked to 31 bits so the counter stays non-negative when it wraps, which keeps the
        // divisions and bit tests on it stable.
        gameTicks = gameTicks + 1 & 0x7fffffff;
        // With gameFlags bit 0x10 in the playing state, updateGame runs a second time in the same
        // tick, doubling the game speed.
        if (currentState == 65538 && nextState == 65538 && (gameFlags & 0x10) != 0)
            updateGame();
        if (shakeTimer > 0) shakeTimer--;
    }

    // render dispatch: 3D scene for the state group, then its 2D overlay
    public final void renderFrame(Graphics g) throws Exception
    {
        // The loading group never binds the 3D target; it only draws the 2D progress dots.
        if ((currentState & ~0xffff) == 0)
        { drawLoadingBar(g); return; }
        // Binds the buffer, clears the viewport and sets the camera before any 3D group draws.
        bindRenderTarget();
        switch (currentState & ~0xffff)
        {
            case 65536:
                drawGameScene();
                break;
            case 196608:
                drawIntro();
                break;
            case 131072:
            case 262144:
                drawScene();
                break;
            case 327680:
                drawWinnerScene();
                break;
            default:
                break;
        }
        // Fade alpha peaks at the midpoint: stateDelay 10 gives 255, and stateDelay 15 gives 255 -
        // 5 * 255 / 10 = 128.
        if (stateDelay != 0)
            drawFade(graphics3D, 255 - Math.abs(stateDelay - 10) * 255 / 10);
        // The target must be released before the 2D Graphics calls below draw on the same buffer.
        // A failed release is ignored.
        try   {
            graphics3D.releaseTarget();}
        catch (Exception exception)  { }
        // A pending border clear runs before the overlay, so the overlay and HUD are drawn on a
        // clean border.
        if (borderPending) clearBorder();
        // The 2D overlay switch covers more groups than the 3D switch: the results group 393216
        // draws only its summary, over the cleared viewport.
        switch (currentState & ~0xffff)
        {
            case 0:
                drawLoadingBar(g);
                break;
            case 65536:
                drawGameOverlay(g);
                break;
            case 196608:
                drawMenu(g);
                break;
            case 131072:
            case 262144:
                drawLevelMap(g);
                break;
            case 327680:
                drawWinner(g);
                break;
            case 393216:
                drawSummary(g);
                break;
            default:
                break;
        }
        // Redraw requests last for one rendered frame only; the states and menus set them again
        // when they need another redraw.
        actionFlags = 0;
    }

    // soft key labels for the current screen and state
    public final void drawSoftKeys()
    {
        // s is the left label and s1 the right label. Each is worked out below from the open
        // message, the menu screen and the game state, and later assignments take precedence over
        // earlier ones.
        String s = null;
        String s1 = null;
        // While a message is open, or on screens 11, 12 and 7, there is no right label. Any other
        // open screen shows texts[62], and with no screen and no fade the title and the playing
        // state get their own labels.
        if (activeMessage != null)
            s1 = null;
        else if (screenId == 11 || screenId == 12 || screenId == 7)
            s1 = null;
        else if (screenId != 0)
            s1 = texts[62];
        else if (stateDelay == 0 && (currentState & ~0xffff) != 0)
        {
            if ((currentState & ~0xffff) == 196608)
                s1 = texts[64];
            else if (currentState == 65538)
                s1 = texts[63];
        }
        else
            s1 = null;
        if (activeMessage != null)
            s = texts[65];
        else if (screenId == 8)
            s = texts[65];
        // Screen 8 ends with texts[66] on the left. Screens 1, 4, 5, 6, 10, 11 and 12 fall to the
        // final else and get texts[65].
        if (screenId == 8)
            s = texts[66];
        else if (screenId != 1 && screenId != 6 && screenId != 11 && screenId != 12 && screenId != 4 && screenId != 5 && screenId != 10)
        {
            if (screenId != 0)
                s = null;
            else if (stateDelay != 0)
                s = null;
            else if (currentState != 196608 && currentState != 65569 && (currentState != 65604 || stateTimer < 30) && (currentState != 65552 || stateTimer < 90) && currentState != 327680 && currentState != 393216 && currentState != 131072 && currentState != 262144)
            {
                // During the stage and battle intros (65537, 65600), both labels stay empty until
                // tick 90.
                if ((currentState != 65537 && currentState != 65600) || stateTimer >= 90)
                {
                    if (currentState == 65538)
                    {
                        // A slot value of -1 means the player is out. In battle mode it then shows
                        // the fast-forward toggle label, which depends on gameFlags bit 0x10.
                        if (player[0] == -1)
                        {
                            if (mode == 1 && nextState == 65538)
                                s = (gameFlags & 0x10) != 0 ? texts[67] : texts[68];
                            else
                                s = null;
                        }
                        else if (player[9] == 0 || player[9] == 1 || player[9] == 10)
                        {
                            // player[16] == -1 means nothing is held. Otherwise texts[60] is
                            // shown, except in state 10.
                            if (player[16] == -1 || player[9] == 10)
                            {
                                // Chooses a contextual action label for the player: flag2 for its
                                // own bomb in action 20, flag for a bomb on the same cell within
                                // one height step while power-up bit 4 is held, and flag1 for its
                                // own kind-1 bomb that is not in flight.
                                boolean flag = false;
                                boolean flag1 = false;
                                boolean flag2 = false;
                                for (int i = 0; i < bombs.length; i++)
                                {
                                    int ai[];
                                    // Free bomb slots hold -1 in element 0 and are skipped.
                                    if ((ai = bombs[i])[0] == -1) continue;
                                    if ((player[20] & 4) != 0 && (ai[1] & 1) != 0 && ai[2] >> 8 == player[2] >> 8 && ai[4] >> 8 == player[4] >> 8 && Math.abs(ai[3] - player[3]) <= 256)
                                    flag = true;
                                    if (ai[0] == 1 && (ai[1] & 1) != 0 && (ai[1] & 8) == 0 && ai[13] == player[0])
                                    flag1 = true;
                                    if (ai[9] == 20 && ai[13] == player[0]) flag2 = true;
                                }

                                // Only one label is shown, with flag2 first, then flag (not in
                                // state 10), then flag1.
                                if (flag2)
                                    s = texts[61];
                                else if (flag && player[9] != 10)
                                    s = texts[59];
                                else if (flag1) s = texts[58];
                            }
                            else
                                s = texts[60];
                        }
                        else
                            s = null;
                    }
                }
                else
                {
                    s = null;
                    s1 = null;
                }
            }
            else
                s = texts[65];
        }
        else
            s = texts[65];
        // These per-screen and per-state overrides run last, so they win over everything above
        // except the hideHud and 65604 checks that follow.
        if (screenId == 2)
        {
            s = texts[70];
            if (inGame)
                s1 = null;
            else
                s1 = texts[62];
        }
        if (screenId == 13)
        {
            s = texts[70];
            s1 = null;
        }
        if (screenId == 4)
        {
            s = texts[65];
            s1 = texts[62];
        }
        if (screenId == 10)
        {
            s = texts[65];
            s1 = null;
        }
        if (screenId == 5)
        {
            s = texts[70];
            s1 = null;
        }
        if (currentState == 131072)
        {
            s = texts[70];
            s1 = null;
        }
        if (currentState == 65552)
        {
            s = texts[17];
            s1 = texts[18];
        }
        // hideHud clears both labels, but the 65604 check below can still set the left one again.
        if (hideHud)
        {
            s = null;
            s1 = null;
        }
        if (currentState == 65604)
            s = texts[65];
        // The labels are cached by reference; a changed label has the border cleared and redrawn
        // on the next frame, so no old label stays under it.
        if (softKeyLeftText != s)
        {   softKeyLeftText = s;
            refreshMenu(true); }
        if (softKeyRightText != s1)
        {   softKeyRightText = s1;
            refreshMenu(true); }
        if (softKeyLeftText != null)
            drawText(buffer, 0, softKeyLeftText, 0, 195, 0);
        if (softKeyRightText != null)
            drawText(buffer, 0, softKeyRightText, 208 - textWidth(0, softKeyRightText) - 1, 195, 0);
    }

    // loading sequence: save check, images, level data, then title
    public final void updateLoading() throws Exception
    {
        // A frameDelta of 0 makes run end its tick loop after this call, so each loading step gets
        // its own frame and the progress dots are redrawn between steps.
        frameDelta = 0;
        // Steps 0, 3 and 4 only pass a frame. The real work is the save check at step 1, the reset
        // at step 2, the optional reset at step 6 and the resource loading at step 7.
        if (loadStep == 0)
        {
            loadStep++;
            return;
        }
        if (loadStep == 1)
        {
            if (!hasSaveData())
                loadStep++;
            else
            {
                // When save data exists, step 2 is skipped; it resets the best score and input.
                loadStep += 2;
                applyLanguage();
            }
            return;
        }
        if (loadStep == 2)
        {
            bestScore = 0;
            resetInput();
            loadStep++;
            return;
        }
        if (loadStep == 3)
        {
            loadStep++;
            return;
        }
        if (loadStep == 4)
        {
            loadStep++;
            return;
        }
        if (loadStep == 5)
        {
            // A loadStatus of -1 or -2 skips step 6 and its input reset.
            if (loadStatus == -1 || loadStatus == -2)
                loadStep += 2;
            else
                loadStep++;
            return;
        }
        if (loadStep == 6)
        {
            // Step 6 marks loadStatus as -1 and restarts stateTimer, which step 7 uses as its
            // sub-step counter.
            loadStatus = -1;
            resetInput();
            stateTimer = 0;
            loadStep++;
            return;
        }
        if (loadStep == 7)
        {
            // Step 7 counts frames in stateTimer: 0 and 3 only wait, 1 reads the packed PNGs, 2
            // loads images 0..6 and the bomber pack, and any value from 4 on asks to switch to the
            // title. That request is repeated every tick until the switch takes effect and resets
            // the timer.
            if (stateTimer != 0)
                if (stateTimer == 1)
                {
                    DataInputStream datainputstream;
                    (datainputstream = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"))).readShort();
                    for (int i = 0; i < images.length; i++)
                    {
                        // A GC before each image keeps the previous buffer from adding to peak
                        // memory while the next one is decoded.
                        System.gc();
                        byte png[] = new byte[datainputstream.readShort()];
                        try
                        {
                            // A failed image is reported and its slot left as it was. The stream
                            // has already been advanced by readFully, so the following images stay
                            // aligned.
                            datainputstream.readFully(png);
                            images[i] = Image.createImage(png, 0, png.length);
                        }
                        catch (Exception exception)
                        {
                            // The error message names the image with string 200 + i.
                            System.out.println("ex loading image: " + getString(200 + i));
                        }
                    }
                    datainputstream.close();
                }
                else if (stateTimer == 2)
                {
                    // Images 0..6 come from loadImage; slot 7 comes from the bomber pack, entry 0.
                    for (int j = 0; j < 7; j++) loadImage(j);
                    loadPackImage(7, "/bomber.dat", 0);
                }
                else if (stateTimer != 3)
                {
                    // After loading, music is turned on and the title is entered, with a full menu
                    // redraw and the camera in mode 0 for the intro fly-in.
                    toggleMusic(true);
                    switchState(196608);
                    refreshMenu(true);
                    cameraMode = 0;
                }
            stateTimer++;
        }
    }

    // loading progress dots
    public final void drawLoadingBar(Graphics g)
    {
        // At stateTimer 5 the row length below would divide by zero, so nothing is drawn.
        if (stateTimer == 5) return;
        // Dots appear only during steps 6 and 7. Rows get longer as stateTimer grows: at 0 the
        // limit is 208/5 - 12 = 29, giving dots at x 12, 18 and 24; at 4 it is 208 - 12 = 196.
        if (loadStep == 6 || loadStep == 7)
        {
            // Three rows of 2x2 dots, 5 pixels apart, from y 169.
            for (int i = 0; i < 3; i++)
                for (int j = 12; j < 208 / (5 - stateTimer) - 12; j += 6)
                {
                    g.setColor(rgb(255, 128, 64));
                    g.fillRect(j, 169 + i * 5, 2, 2);
                }
        }
    }

    // title background: random level, camera over its center
    public final void loadTitleBackdrop(boolean fromLoading) throws Exception
    {
        // Clears the current map before loading the backdrop level.
        clearLevel();
        // The backdrop is always the first stage of a world, world * 7 + 1.
        levelCode = (random(1) + 1) * 7 + 1;
        refreshMenu(true);
        // A failure in loadLevel is ignored, so the title still shows; cells may then be left as
        // clearLevel left them.
        try
        {
            loadLevel();
        }
        catch (Exception e) { }
        // Positions are 256 units per cell, so mapWidth * 128 is the horizontal centre of the map,
        // which drawIntro orbits once its fly-in is over.
        cameraX = mapWidth * 128;
        cameraY = 1024;
        cameraZ = mapHeight * 128;
        // When not coming from loading, stateTimer starts at 150, which skips the fly-in and the
        // press-to-continue phase and shows the menu at once.
        if (!fromLoading) stateTimer = 150;
        menuChoice = 0;
        // Back from a battle, the cursor starts on menu item 2.
        if (mode == 1) menuChoice = 2;
    }

    // title screen: intro skip and main menu navigation
    public final void updateTitle() throws Exception
    {
        // A direct start skips the menu: the stage comes from the two clock digits, and a value
        // below 10 or from 17 up becomes 11. After subtracting 3 this gives levels 7..13. For
        // example, digits 1 and 4 give 14 - 3 = 11.
        if (canStart && skipIntro)
        {
            mode = 0;
            int i;
            if ((i = clockDigits[0] * 10 + clockDigits[1]) < 10 || i >= 17)
                i = 11;
            i -= 3;
            levelCode = i;
            switchState(65536);
            openScreen(0);
            showMenu = false;
            inGame = true;
            cycleView();
            cycleView();
            refreshMenu(true);
        }
        stateTimer++;
        // Key bit 0x400000 opens screen 13, the quit question, at any point of the title.
        if ((pressedKeys & 0x400000) != 0)
        {
            openScreen(13);
            return;
        }
        // Before tick 150, a confirm key skips straight to the menu, plays the title sound and
        // saves progress.
        if (stateTimer < 150)
        {
            if ((pressedKeys & 0x300020) != 0)
            {
                stateTimer = 150;
                playSound(0);
                hideHud = false;
                saveProgress();
            }
            return;
        }
        // Reaching tick 150 on its own also shows the HUD and plays the title sound, once.
        if (stateTimer == 150)
        {
            hideHud = false;
            playSound(0);
        }
        if ((pressedKeys & 0x50050) != 0)
        {
            // Wraps the cursor over five items, adding 5 first so that 0 minus 1 gives 4 instead
            // of a negative value. The action bit set here makes drawMenu enlarge the matching
            // arrow for one frame.
            menuChoice = (menuChoice + 5 + ((pressedKeys & 0x10010) != 0 ? -1 : 1)) % 5;
            actionFlags |= (pressedKeys & 0x10010) != 0 ? 4096 : 8192;
        }
        if ((pressedKeys & 0x300020) != 0)
            switch (menuChoice)
            {
                // Item 0 starts a story game, item 1 opens the slot list for loading, item 2 opens
                // the battle settings in mode 1, item 3 the pause-style options menu, and item 4
                // the help pages from their first line.
                case 0:
                    mode = 0;
                    toggleMusic(true);
                    resetSession();
                    switchState(65536);
                    return;
                case 1:
                    mode = 0;
                    openScreen(10);
                    return;
                case 2:
                    mode = 1;
                    openScreen(8);
                    return;
                case 3:
                    openScreen(2);
                    showMenu = true;
                    return;
                case 4:
                    openScreen(3);
                    scrollOffset = 0;
                    break;
                default:
                    break;
            }
    }

    // intro 3D: camera fly-in over the star sprites, then the level view
    public final void drawIntro()
    {
        // When suspended, nothing is drawn; the bound target keeps the clear color.
        if (suspended) return;
        inGame = false;
        if (stateTimer < 120)
        {
            cameraMode = 0;
            // Before tick 120 the camera flies in toward the origin: at tick 0 the last two
            // arguments are 90 and 7680, at tick 60 they are 45 and 4480, and they keep shrinking
            // up to tick 119.
            setCameraView(0, 512, 0, 0, 90 - stateTimer * 90 / 120, 7680 - stateTimer * 6400 / 120);
        }
        else
        {
            // The first frame of the orbit phase only switches camera mode and places the camera,
            // then returns; drawing resumes on the next frame.
            if (cameraMode != 1)
            {
                cameraMode = 1;
                setCameraView(cameraX, cameraY, cameraZ, gameTicks / 2, 40, 4096);
                return;
            }
            setCameraView(cameraX, cameraY, cameraZ, gameTicks / 2, 40, 4096);
        }
        if (stateTimer < 120)
        {
            // starCoords holds (column, row) pairs around cell offset (5, 3). Each star bursts in
            // turn: i1 = (t - l - 45) / 2 truncates toward zero, so star l shows its idle frame
            // until t = l + 43, then six burst frames from t = l + 44 to l + 55, and nothing after
            // that.
            for (int l = 0; l < starCoords.length; l += 2)
            {
                int i1 = (stateTimer - l - 45) / 2;
                int j1 = (starCoords[l + 0] - 5) * 256;
                int k1 = (starCoords[l + 1] - 3) * 256;
                if (i1 < 0)
                    spawnSprite(j1, 0, k1, 0, 0, -128, 23, gameTicks * 4 / 30 & 3, 0, 4096, 4096, 0);
                else if (i1 < 6)
                    spawnSprite(j1, 0, k1, 0, 0, -128, 30, i1, 1, 12288, 12288, 0);
            }
        }
        // From tick 121 the scene shows the real level: bombs, level mesh, track and tiles.
        if (stateTimer > 120)
            drawBombs(graphics3D);
        if (stateTimer > 120)
        {
            if (models[13] != null)
                renderModel(graphics3D, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
            drawTrack();
            drawMapTiles();
        }
        // Every sprite queued above by spawnSprite is rendered in this single batch.
        drawSpriteBatch(graphics3D);
        // Multiplying by 0x01010101 repeats the 0..255 value in every byte of the packed color.
        // The value peaks at 255 at tick 120 and falls to 0 at 90 and 150; at tick 105 it is 255 -
        // 127 = 128.
        if (stateTimer >= 90 && stateTimer < 150)
            drawTint(graphics3D, 16843009 * (255 - Math.abs(120 - stateTimer) * 255 / 30));
    }

    // title menu: selected item with arrows, best score and completion percentage
    private void drawMenu(Graphics g)
    {
        if (suspended) return;
        // The clip is reset to the full screen, because bindRenderTarget left it at the 3D
        // viewport.
        g.setClip(0, 0, 208, 208);
        if (stateTimer >= 120)
            g.drawImage(images[1], 49, 22, 0);
        // Menu text shows only after tick 150 and while no options overlay is open.
        if (stateTimer >= 150 && !showMenu)
        {
            // The chosen item's label, centred, from texts 24..28.
            int i = (208 - textWidth(0, texts[24 + menuChoice])) / 2;
            drawText(g, 0, texts[24 + menuChoice], i, 88, 0);
            // Each arrow is drawn at scale 4608 instead of 4096 for the frame after a move, then
            // the bits are cleared so the next frame draws it at normal size.
            int j = (actionFlags & 0x1000) != 0 ? 4608 : 4096;
            drawIconAt(g, 26, 89, j, j, 6, 1);
            int k = (actionFlags & 0x2000) != 0 ? 4608 : 4096;
            drawIconAt(g, 164, 89, k, k, 6, 3);
            actionFlags &= ~0x3000;
            drawText(g, 0, texts[21], 22, 130, 0);
            drawNumber(g, 138, 130, 0, bestScore, 6);
            // Completion counts cleared stages 7..13 as a whole percentage. For example, 3 cleared
            // gives 300 / 7 = 42%.
            int a = 0;
            for (int j1 = 7; j1 < 14; j1++)
                a += cleared[j1] ? 1 : 0;
            drawText(g, 0, texts[19], 22, 144, 0);
            String s = a * 100 / 7 + "%";
            drawText(g, 0, s, 186 - textWidth(0, s), 144, 0);
        }
    }

    // world selection: move between unlocked worlds
    public final void updateSelection()
    {
        // 131072 is the world choice, 131073 the 20-tick move to another world, 131074 the unlock
        // of the next world, and 131075 the 20-tick lead-in to the chosen world.
        switch (currentState)
        {
            case 131072:
                for (int i = 0; i < 4; i++)
                {
                    // World number is levelCode / 7. Each of the four direction keys follows
                    // worldLinks, where -1 means there is no link in that direction.
                    int world = levelCode / 7;
                    if ((pressedKeys & directionKeys[i]) != 0 && worldLinks[world][i] != -1)
                    {
                        pendingLevel = worldLinks[world][i] * 7 + 1;
                        // Only unlocked worlds can be entered; pendingLevel is set either way, but
                        // the move state starts only when the target is unlocked.
                        if (unlocked[pendingLevel])
                            switchState(131073);
                    }
                }
                if ((pressedKeys & 0x700020) != 0)
                {
                    switchState(131075);
                    return;
                }
                break;
            case 131073:
                stateTimer++;
                if (stateTimer == 20)
                {
                    // levelCode changes only at the end of the move, so the move animation still
                    // sees the old world.
                    levelCode = pendingLevel;
                    switchState(131072);
                    return;
                }
                break;
            case 131074:
            {
                // Marks the world's first stage unlocked, then unlocks the world 7 stages on for
                // world 1, or 14 for any other. For example, levelCode 0 gives first 1 and next
                // 15.
                int first = levelCode - levelCode % 7 + 1;
                unlocked[first] = true;
                int next = first + (levelCode / 7 == 1 ? 7 : 14);
                // Once the next world is unlocked, the following tick returns to world selection.
                if (unlocked[next])
                {
                    switchState(131072);
                    return;
                }
                stateTimer++;
                if (stateTimer == 20)
                {
                    // At tick 20 the next world is unlocked and the one after it is locked; the
                    // switch happens on the following tick through the check above.
                    unlocked[next] = true;
                    unlocked[next + 7] = false;
                    return;
                }
                break;
            }
            case 131075:
                stateTimer++;
                if (stateTimer == 20)
                {
                    // Enters the world at its first stage. If stages 2 and 3 of that world are
                    // both locked, the level map is skipped and the game starts at once.
                    levelCode = levelCode - levelCode % 7 + 1;
                    pendingLevel = levelCode;
                    if (!unlocked[levelCode + 1] && !unlocked[levelCode + 2])
                    {
                        switchState(65536);
                        return;
                    }
                    switchState(262144);
                }
                break;
            default:
                break;
        }
    }

    // level map 3D background
    public final void drawScene()
    {
        // cells is null until a level is first loaded, and then the 3D background is left empty.
        if (cells != null)
        {
            cameraMode = 1;
            cameraX = mapWidth * 128;
            cameraY = 0;
            cameraZ = mapHeight * 128;
            // The camera orbits the map centre at half the tick rate.
            setCameraView(cameraX, cameraY, cameraZ, gameTicks / 2, 55, 6144);
            if (models[13] != null)
                renderModel(graphics3D, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
            drawMapTiles();
            drawTrack();
            for (int i = 0; i < mapObjects.length; i++)
                drawMapObject(graphics3D, mapObjects[i]);
            for (int i = 0; i < markers.length; i++)
                drawMarker(graphics3D, markers[i]);
            drawSpriteBatch(graphics3D);
            // A fixed fade of 64 dims the scene so the 2D map and text drawn over it stand out.
            drawFade(graphics3D, 64);
        }
    }

    // world map: dotted links between unlocked stages, marker, level label
    public final void drawLevelMap(Graphics g)
    {
        // links holds pairs of stage indices within a world, drawn as dotted lines between their
        // tileCoords. A pair is skipped unless both ends are unlocked or one end is index 7.
        for (int i = 0; i < links.length; i++)
        {
            int[] ai = links[i];
            int j = 20;
            int baseLevel = levelCode - levelCode % 7;
            // During the unlock state 262146, the link between a newly reached stage and an
            // unlocked one grows with stateTimer; j counts how many twentieths of it are drawn.
            if (currentState == 262146 && (pendingLevel == baseLevel + ai[1] && !unlocked[baseLevel + ai[1]] && unlocked[baseLevel + ai[0]] || pendingLevel == baseLevel + ai[0] && !unlocked[baseLevel + ai[0]] && unlocked[baseLevel + ai[1]]))
                j = stateTimer;
            else if (ai[0] != 7 && ai[1] != 7 && (!unlocked[baseLevel + ai[0]] || !unlocked[baseLevel + ai[1]]))
                continue;
            int ai1[] = tileCoords[ai[0]];
            int ai2[] = tileCoords[ai[1]];
            int k = ai2[0] - ai1[0];
            int l = ai2[1] - ai1[1];
            // Dot count is the line length / 8. For example, from (20,30) to (60,60) the length is
            // 50, giving 6 parts; the loop then draws the inner points 1..5 when j is 20.
            int i1 = (int)Math.sqrt(k * k + l * l) / 8;
            for (int j1 = 1; j1 < j * i1 / 20; j1++)
            {
                // Linear interpolation between the two ends with integer weights (i1 - j1) and j1.
                int k1 = (ai1[0] * (i1 - j1) + ai2[0] * j1) / i1;
                int l1 = (ai1[1] * (i1 - j1) + ai2[1] * j1) / i1;
                drawIcon(g, k1, l1, 3, 0);
            }
        }

        for (int i = 0; i < 7; i++)
        {
            // Icon frame 2 marks a cleared stage and frame 1 an uncleared one.
            int j2 = cleared[levelCode - levelCode % 7 + i] ? 2 : 1;
            drawIcon(g, tileCoords[i][0], tileCoords[i][1], 3, j2);
        }

        int ai3[] = tileCoords[levelCode % 7];
        // j is the phase for the marker's bob and squash; gameTicks * 256 advances it every tick.
        int j = gameTicks * 256;
        int l2 = ai3[0];
        int i3 = ai3[1];
        // While moving (262145), the marker goes in a straight line from the current stage to
        // pendingLevel over 20 ticks. At tick 10 it is halfway.
        if (currentState == 262145)
        {
            int ai4[] = tileCoords[pendingLevel - (levelCode - levelCode % 7)];
            int l3 = stateTimer;
            int j4 = 20 - l3;
            l2 = (l2 * j4 + ai4[0] * l3) / 20;
            i3 = (i3 * j4 + ai4[1] * l3) / 20;
        }
        // Direction arrows blink with gameTicks bit 8: drawn for 8 ticks, hidden for 8.
        if (currentState == 262144 && (gameTicks & 8) == 0)
        {
            for (int k3 = 0; k3 < 4; k3++)
            {
                int i4 = levelCode % 7;
                // An arrow is drawn only toward a neighbour that exists and is unlocked; index 7
                // is always allowed.
                if (neighbors[i4][k3] == -1 || (neighbors[i4][k3] != 7 && !unlocked[levelCode - i4 + neighbors[i4][k3]]))
                    continue;
                int j3;
                // Arrows pointing up or down move 9 pixels left or right, toward the side of the
                // neighbour's column.
                if (directions[k3][0] != 0)
                    j3 = 0;
                else if (tileCoords[i4][0] < tileCoords[neighbors[i4][k3]][0])
                    j3 = 9;
                else
                    j3 = -9;
                drawIconAt(g, l2 + directions[k3][0] * 18 + j3, i3 + directions[k3][1] * 18, 4096, 4096, 6, k3);
            }
        }
        // Vertical offset is (sin * 8) >> 12, so the marker bobs by up to 8 pixels while its
        // horizontal and vertical scales change in opposite directions.
        drawIconAt(g, l2, i3 - 12 + (sinFixed(j) * 8 >> 12), 4096 + sinFixed(j) / 4, 4096 - sinFixed(j) / 4, 2, 0);
        // Stage index 0 shows the world label with texts[10] above it; other stages show
        // "world-stage".
        if (levelCode % 7 == 0)
        {
            String s = texts[9] + " " + levelCode / 7;
            drawText(g, 0, s, (208 - textWidth(0, s)) / 2, 169, 0);
            int j5 = textWidth(0, texts[10]);
            drawText(g, 0, texts[10], (208 - j5) / 2, 143, 0);
        }
        else
        {
            String s1 = texts[9] + " " + levelCode / 7 + "-" + levelCode % 7;
            drawText(g, 0, s1, (208 - textWidth(0, s1)) / 2, 169, 0);
        }
        // Bit 2 makes drawHud clear the border and redraw the whole HUD every frame on this
        // screen.
        actionFlags = 2;
        drawHud(g);
    }

    // reset entities and players for the next battle round
    public final void refreshEntities()
    {
        // Between battle rounds, players, bombs, projectiles and particles are reset, but
        // creatures, map objects and the terrain heights are kept.
        for (int i = 0; i < players.length; i++)
            setupEntity(players[i]);
        for (int i = 0; i < bombs.length; i++)
            setupEntity(bombs[i]);
        for (int i = 0; i < projectiles.length; i++)
            setupEntity(projectiles[i]);
        for (int i = 0; i < particles.length; i++)
            setupEntity(particles[i]);
        // Soft walls (2) and revealed items (3) become open floor (0), so each new round starts on
        // bare ground.
        for (int i = 0; i < cells.length; i++)
        {
            int ai[];
            if ((ai = cells[i])[0] == 3 || ai[0] == 2)
                ai[0] = 0;
        }
        for (int i = 0; i < playerCount; i++)
        {
            int ai1[];
            // Players that reached the win count (winsNeeded) are respawned at the map centre,
            // with their timers at 27..34 cleared.
            if ((ai1 = players[i])[25] >= winsNeeded)
            {
                ai1[0] = i;
                ai1[2] = mapWidth * 128;
                ai1[4] = mapHeight * 128;
                ai1[3] = getGroundHeight(ai1[2], ai1[4]);
                ai1[9] = 5;
                ai1[16] = -1;
                ai1[23] = -1;
                for (int j = 27; j < 35; j++)
                    ai1[j] = 0;
            }
        }
    }

    // winner screen update: particles until fire returns to the title
    public final void updateWinner()
    {
        // stateTimer drives the winner camera orbit in drawWinnerScene.
        stateTimer++;
        for (int i = 0; i < players.length; i++)
        {
            int ai1[];
            // Element 10 is each present player's animation counter.
            if ((ai1 = players[i])[0] != -1)
                ai1[10]++;
        }

        // One particle per tick, spawned high above a random spot spread over twice the map's
        // size, with a random drift and a downward speed of 16 to 31.
        spawnParticle(random(mapWidth * 256 * 2) - mapWidth * 128, 1280, random(mapHeight * 256 * 2) - mapHeight * 128, random(32) - 16, -16 - random(16), random(32) - 16, 12);
        updateParticles();
        // Confirm returns to the title with no game and no menu open.
        if ((pressedKeys & 0x300020) != 0)
        {
            switchState(196608);
            inGame = false;
            showMenu = false;
        }
    }

    // winner screen 3D
    public final void drawWinnerScene()
    {
        cameraMode = 1;
        cameraX = mapWidth * 128;
        cameraY = 256;
        cameraZ = mapHeight * 128;
        // The camera orbits the map centre at half the state tick rate.
        setCameraView(cameraX, cameraY, cameraZ, stateTimer / 2, 30, 256);
        if (models[13] != null)
            renderModel(graphics3D, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
        drawTrack();
        drawMapTiles();
        // Players are queued as sprites, then particles, and everything is rendered in one batch.
        for (int i = 0; i < players.length; i++)
            drawPlayer(graphics3D, i, players[i]);
        drawParticles(graphics3D);
        drawSpriteBatch(graphics3D);
    }

    // winner screen text
    public final void drawWinner(Graphics g)
    {
        // Heading centred on row 26; each winner gets a portrait and texts[16] on row 147.
        drawText(g, 0, texts[12], (208 - textWidth(0, texts[12])) / 2, 26, 0);
        int i = (208 - textWidth(0, texts[16])) / 2;
        for (int j = 0; j < playerCount; j++)
        {
            int ai1[];
            if ((ai1 = players[j])[25] >= winsNeeded)
            {
                drawIcon(g, i - 2, 147, 2, j);
                drawText(g, 0, texts[16], i + 18, 149, 0);
            }
        }
    }

    // ending summary: score and completion percentage
    public final void drawSummary(Graphics g)
    {
        // The summary fills the whole screen with a solid color; nothing from the 3D pass shows
        // through.
        g.setColor(24, 72, 138);
        g.fillRect(0, 0, 208, 208);
        drawText(g, 0, texts[53], (208 - textWidth(0, texts[53])) / 2, 78, 0);
        // Only the heading is drawn on the first frame of the state; score and completion appear
        // from the next.
        if (stateTimer == 0)
            return;
        if ((gameFlags & 0x20) != 0)
            drawText(g, 0, texts[23], (208 - textWidth(0, texts[23])) / 2, 91, 0);
        drawText(g, 0, texts[8], 22, 130, 0);
        drawNumber(g, 138, 130, 0, score, 6);
        // Completion is worked out as in the title menu: cleared stages 7..13 as a percentage.
        int j = 0;
        for (int l = 7; l < 14; l++)
            j += cleared[l] ? 1 : 0;
        drawText(g, 0, texts[19], 22, 144, 0);
        String s1 = j * 100 / 7 + "%";
        drawText(g, 0, s1, 186 - textWidth(0, s1), 144, 0);
    }

    // load the current level: map cells, props, players, soft walls, track sprites
    public final void loadLevel() throws Exception
    {
        // Resets the batch flag that drawSpriteBatch passes to flushBatch.
        batchFlag = 0;
        // Atlases 8..119 and models 0..13 are freed before any level data is read, so the old
        // level's graphics never share memory with the new ones.
        for (int i = 8; i < 120; i++)
            freeAtlas(i);
        for (int i = 0; i < 14; i++)
            freeModel(i);
        System.gc();
        int level = levelCode;
        // Levels from 14 on borrow the layout settings of the stage levelStart gives for their
        // stage index. level drives color, messages and track data, while levelCode still picks
        // the map file below.
        if (levelCode >= 14)
            level = levelStart[levelCode % 7];
        // Battle mode loads a sprite pack for each extra player, with a GC and a short sleep
        // between loads.
        if (mode == 1)
            for (int i = 1; i < playerCount; i++)
            {
                loadPackImage(7 + i, "/bomber.dat", i);
                System.gc();
                try
                {
                    Thread.sleep(25L);
                }
                catch (Exception e) { }
            }

        for (int i = 0; i < players.length; i++)
            setupEntity(players[i]);
        for (int i = 0; i < creatures.length; i++)
            setupEntity(creatures[i]);
        for (int i = 0; i < bombs.length; i++)
            setupEntity(bombs[i]);
        for (int i = 0; i < risingWalls.length; i++)
            setupEntity(risingWalls[i]);
        for (int i = 0; i < projectiles.length; i++)
            setupEntity(projectiles[i]);
        for (int i = 0; i < particles.length; i++)
            setupEntity(particles[i]);
        for (int i = 0; i < mapObjects.length; i++)
            setupEntity(mapObjects[i]);
        for (int i = 0; i < numberPopups.length; i++)
            setupEntity(numberPopups[i]);
        for (int i = 0; i < markers.length; i++)
            setupEntity(markers[i]);
        for (int i = 0; i < spawners.length; i++)
            setupEntity(spawners[i]);

        // The local player starts in cell (0,0) until a spawn record moves it.
        player[0] = 0;
        player[2] = 128;
        player[4] = 128;
        invulnTimer = 0;
        gameFlags = 0;
        levelColor = levelColors[level / 7];
        levelVariant = level / 7 * 3;
        // battleTime counts half-minutes, and 30 ticks per second gives battleTime * 900 ticks.
        // For example, 3 gives 2700 ticks, shown as 1:30. A story stage always gets 10800 ticks,
        // or 6 minutes.
        if (mode == 1)
            timeLeft = battleTime * 30 * 30;
        else
            timeLeft = 10800;
        DataInputStream datainputstream;
        (datainputstream = new DataInputStream(openStream(700 + levelCode / 7))).skipBytes(levelCode % 7 * 4);
        datainputstream.skipBytes(datainputstream.readInt() - levelCode % 7 * 4 - 4);
        for (int i = 0; i < header.length; i++)
            header[i] = datainputstream.readByte();
        // A short and three ints are read and dropped, leaving the reader at the map size.
        datainputstream.readShort();
        datainputstream.readInt();
        datainputstream.readInt();
        datainputstream.readInt();
        mapWidth = datainputstream.readInt();
        mapHeight = datainputstream.readInt();
        // Four bytes per cell; resetMap uses these bytes, and the loop below also reads them.
        cellData = new byte[mapWidth * mapHeight * 4];
        datainputstream.readFully(cellData);
        resetMap();
        // Each cell is 8 ints: [0] kind, [1] ground height, [2] item animation counter, [3] hidden
        // item (-1 for none), [4] fire counter, [5] crumble counter.
        cells = new int[mapWidth * mapHeight][8];
        for (int y = 0; y < mapHeight; y++)
        {
            for (int x = 0; x < mapWidth; x++)
            {
                int ai[];
                (ai = cells[x + y * mapWidth])[1] = getGroundHeight(x * 256 + 128, y * 256 + 128);
                ai[3] = -1;
                // A first byte of -1 marks a solid cell: it becomes kind 1 and its four data bytes
                // are zeroed.
                if (cellData[(x + y * mapWidth) * 4] == -1)
                {
                    ai[0] = 1;
                    for (int k = 0; k < 4; k++)
                        cellData[(x + y * mapWidth) * 4 + k] = 0;
                }
                else if ((x & 1) == 1 && (y & 1) == 1)
                    ai[0] = 4;
                else if (levelCode % 7 != 0)
                    ai[0] = 2;
                else
                    ai[0] = 0;
            }
        }

        // Each prop record is 8 bytes: x, y, width, height, a 16-bit type/argument, one more byte,
        // and a skipped pad byte. The high byte of element 4 selects the record kind and the low
        // byte is its argument.
        propData = new int[datainputstream.readInt()][6];
        for (int p = 0; p < propData.length; p++)
        {
            int ai1[];
            (ai1 = propData[p])[0] = datainputstream.readByte();
            ai1[1] = datainputstream.readByte();
            ai1[2] = datainputstream.readByte();
            ai1[3] = datainputstream.readByte();
            ai1[4] = datainputstream.readUnsignedShort();
            ai1[5] = datainputstream.readByte();
            datainputstream.readByte();
            int x = ai1[0];
            int y = ai1[1];
            int arg = ai1[4] & 0xff;
            switch (ai1[4] & 0xff00)
            {
                // Kind 256 places player slot arg at the cell centre on the ground.
                case 256:
                    // In mode 1, spawn points for players beyond playerCount are ignored.
                    if (mode == 1 && arg >= playerCount)
                        break;
                    {
                        int ai9[];
                        (ai9 = players[arg])[0] = arg;
                        ai9[2] = x * 256 + 128;
                        ai9[4] = y * 256 + 128;
                        ai9[3] = getGroundHeight(ai9[2], ai9[4]);
                    }
                    break;
                case 512:
                    // Kind 512 places a wall and clears the cell's soft wall.
                    placeWall(x, y, arg);
                    cells[x + y * mapWidth][0] = 0;
                    break;
                case 768:
                    placeCreature(x, y, arg);
                    loadCreature(arg);
                    cells[x + y * mapWidth][0] = 0;
                    break;
                // Kind 1024 places creature 20 + arg; creature 22 also places creatures 23 and 24,
                // 6 cells to each side and 2 rows down.
                case 1024:
                    placeCreature(x, y, 20 + arg);
                    loadCreature(20 + arg);
                    if (20 + arg == 22)
                    {
                        placeCreature(x - 6, y + 2, 23);
                        placeCreature(x + 6, y + 2, 24);
                    }
                    break;
                case 1536:
                    // Kind 1536 hides item arg under this exact soft wall. Element 4 is then
                    // zeroed, so the random placement pass further down skips this record.
                    if (isInside(x, y) && cells[x + y * mapWidth][0] == 2)
                    {
                        cells[x + y * mapWidth][3] = arg;
                        ai1[4] = 0;
                    }
                    break;
                case 1792:
                    // Kind 1792 places a prop of kind arg >> 2, turned by (-arg & 3) quarter turns
                    // of 1024. For example, arg 9 gives rotation 3072 and kind 2. Prop kinds 10,
                    // 11 and 13 also load models 5, 6 and 7.
                    placeProp(x, y, ai1[2], ai1[3], (-arg & 3) * 1024, arg >> 2, p);
                    loadPropSprites(70 + (arg >> 2));
                    switch (arg >> 2)
                    {
                        case 10:
                            loadModel(5);
                            break;
                        case 11:
                            loadModel(6);
                            break;
                        case 13:
                            loadModel(7);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2048:
                    // Kind 2048 makes a solid rectangle, width element 2 and height element 3,
                    // starting at (x,y).
                    for (int j7 = ai1[1]; j7 < ai1[1] + ai1[3]; j7++)
                    {
                        for (int f = ai1[0]; f < ai1[0] + ai1[2]; f++)
                            cells[f + j7 * mapWidth][0] = 1;
                    }
                    break;
                case 2304:
                {
                    int b = 0;
                    // Kind 2304 takes the first free spawner slot, with type arg / 4 and a
                    // quarter-turn rotation from arg's low bits. If no slot is free, the record is
                    // ignored.
                    while (b < spawners.length)
                    {
                        int ai3[];
                        if ((ai3 = spawners[b])[0] != -1) { b++; continue; }
                        ai3[0] = arg / 4;
                        ai3[8] = (-arg & 3) * 1024;
                        ai3[2] = x * 256 + 128;
                        ai3[4] = y * 256 + 128;
                        ai3[3] = getGroundHeight(ai3[2], ai3[4]);
                        loadModel(9 + ai3[0]);
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        datainputstream.close();
        for (int i = 0; i < players.length; i++)
        {
            int ai2[];
            if ((ai2 = players[i])[0] == -1)
                continue;
            // Each present player starts holding nothing, with counters 24 and 26 and timers
            // 27..34 cleared.
            ai2[16] = -1;
            ai2[23] = -1;
            ai2[24] = 0;
            ai2[26] = 0;
            for (int j = 27; j < 35; j++)
                ai2[j] = 0;
            // In battle mode each player faces 2048 and is placed through placeEntity; only the
            // local player gets the extraHits setting.
            if (mode == 1)
            {
                ai2[8] = 2048;
                placeEntity(ai2);
                if (ai2 == player)
                    ai2[22] = extraHits;
                // Shuffles start positions by swapping with a random player at the same or a later
                // index, in the manner of a Fisher-Yates shuffle. Slots with -1 are left out.
                int i7 = random(playerCount - i) + i;
                int ai8[];
                if ((ai8 = players[i7]) != ai2 && ai8[0] != -1)
                {
                    int k7 = ai8[2];
                    int l6 = ai8[3];
                    int j5 = ai8[4];
                    ai8[2] = ai2[2];
                    ai8[3] = ai2[3];
                    ai8[4] = ai2[4];
                    ai2[2] = k7;
                    ai2[3] = l6;
                    ai2[4] = j5;
                }
            }
            // clear soft walls around the start position
            for (int j8 = (ai2[4] >> 8) - 1; j8 <= (ai2[4] >> 8) + 1; j8++)
            {
                // The 3x3 block around each start cell is cleared of soft walls, so no player
                // starts boxed in.
                for (int l9 = (ai2[2] >> 8) - 1; l9 <= (ai2[2] >> 8) + 1; l9++)
                    if (isInside(l9, j8) && cells[l9 + j8 * mapWidth][0] == 2)
                        cells[l9 + j8 * mapWidth][0] = 0;
            }
        }

        // keep paths open where the ground steps up or down
        for (int l4 = 0; l4 < mapHeight; l4++)
        {
            for (int l5 = 0; l5 < mapWidth; l5++)
            {
                int ai4[];
                // Only open cells (0) and soft walls (2) are checked; solid cells and pillars are
                // skipped.
                if ((ai4 = cells[l5 + l4 * mapWidth])[0] != 0 && ai4[0] != 2)
                    continue;
                for (int j11 = 0; j11 < 4; j11++)
                {
                    int ai10[] = directions[j11];
                    int i10 = l5 + ai10[0];
                    int j7 = l4 + ai10[1];
                    if (isInside(i10, j7))
                    {
                        int ai11[] = cells[i10 + j7 * mapWidth];
                        // A neighbour counts as a path when canMoveBetween allows it and it is
                        // less than 384 units (1.5 cells) above this cell; a soft wall there is
                        // removed.
                        if (canMoveBetween(l5, l4, i10, j7) && ai11[1] < ai4[1] + 384)
                        {
                            if (ai11[0] == 2)
                                ai11[0] = 0;
                            // Where this cell is at least 384 units above the neighbour, it is a
                            // drop. The cell beyond the neighbour is also cleared, and a side cell
                            // is cleared too: it is moved one step further if it lands on an
                            // odd/odd cell, or mirrored to the other side when the first choice is
                            // neither open nor a soft wall.
                            if (ai4[1] >= ai11[1] + 384)
                            {
                                int j5 = i10 + ai10[0];
                                int k2 = j7 + ai10[1];
                                if (isInside(j5, k2) && cells[j5 + k2 * mapWidth][0] == 2)
                                    cells[j5 + k2 * mapWidth][0] = 0;
                                j5 = i10 + ai10[1];
                                k2 = j7 + ai10[0];
                                if ((j5 & 1) == 1 && (k2 & 1) == 1)
                                {
                                    j5 += ai10[0];
                                    k2 += ai10[1];
                                }
                                if (!isInside(j5, k2) || cells[j5 + k2 * mapWidth][0] != 0)
                                {
                                    if (!isInside(j5, k2) || cells[j5 + k2 * mapWidth][0] != 2)
                                    {
                                        j5 -= ai10[1] * 2;
                                        k2 -= ai10[0] * 2;
                                    }
                                    if (isInside(j5, k2) && cells[j5 + k2 * mapWidth][0] == 2)
                                        cells[j5 + k2 * mapWidth][0] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // hide items under random soft walls
        for (int i6 = 0; i6 < propData.length; i6++)
        {
            int ai5[];
            // Item records still of kind 1536 (those not placed in their own cell above) each try
            // up to 100 random cells for a soft wall with no item. If all tries fail, the item is
            // dropped.
            if (((ai5 = propData[i6])[4] & 0xff00) != 1536)
                continue;
            for (int l8 = 0; l8 < 100; l8++)
            {
                int j9 = random(mapWidth);
                int j10 = random(mapHeight);
                int ai14[];
                if ((ai14 = cells[j9 + j10 * mapWidth])[0] == 2 && ai14[3] == -1)
                {
                    ai14[3] = ai5[4] & 0xff;
                    break;
                }
            }
        }

        // wallCount ends up holding the number of soft walls left after thinning. Stage index 0
        // has none and keeps 0.
        wallCount = 0;
        if (levelCode % 7 != 0)
        {
            int empty = 0;
            for (int j6 = 0; j6 < mapWidth * mapHeight; j6++)
            {
                if (cells[j6][0] == 2)
                    wallCount++;
                if (cells[j6][0] == 0)
                    empty++;
            }

            // Thins soft walls down to 20% of the floor and wall cells, or 40% from levelCode 14.
            // For example, 60 walls and 40 open cells give 60 - 20 = 40 walls to remove, leaving
            // 20. A negative count removes none.
            int k9 = wallCount - (empty + wallCount) * (levelCode < 14 ? 20 : 40) / 100;
            for (int k11 = 0; k11 < k9; k11++)
            {
                for (int l2 = 0; l2 < 100; l2++)
                {
                    int k10 = random(mapWidth);
                    int k12 = random(mapHeight);
                    int ai15[];
                    // Only walls hiding no item are removed, with up to 100 random tries per wall,
                    // so some may remain.
                    if ((ai15 = cells[k10 + k12 * mapWidth])[0] == 2 && ai15[3] == -1)
                    {
                        ai15[0] = 0;
                        wallCount--;
                        break;
                    }
                }
            }
        }
        // Shows message 13 with string 400 + level.
        showMessage(13, 400 + level);
        if (hasData(600 + level))
        {
            // Track sprites come from image 20 + world - 1, so the track file is used only for
            // levels in world 1 or later. For example, level 9 uses image 20.
            loadImage(20 + level / 7 - 1);
            DataInputStream datainputstream1;
            int count = (datainputstream1 = new DataInputStream(openStream(600 + level))).readInt();
            // Each track entry fills one 8-int record of sprite table 26, so drawTrack can crop
            // with the same code as other sprites. The record holds the atlas, six shorts from the
            // file and a flags field of 0; the entry's world position goes into trackEntries
            // elements 2..4.
            trackEntries = new int[count][17];
            int ai6[] = new int[count * 8];
            spriteTables[26] = ai6;
            for (int i7 = 0; i7 < count; i7++)
            {
                ai6[i7 * 8 + 0] = 20 + level / 7 - 1;
                ai6[i7 * 8 + 1] = datainputstream1.readShort();
                ai6[i7 * 8 + 2] = datainputstream1.readShort();
                ai6[i7 * 8 + 3] = datainputstream1.readShort();
                ai6[i7 * 8 + 4] = datainputstream1.readShort();
                ai6[i7 * 8 + 5] = datainputstream1.readShort();
                ai6[i7 * 8 + 6] = datainputstream1.readShort();
                ai6[i7 * 8 + 7] = 0;
                int ai12[];
                (ai12 = trackEntries[i7])[0] = i7;
                ai12[2] = datainputstream1.readShort();
                ai12[3] = datainputstream1.readShort();
                ai12[4] = datainputstream1.readShort();
            }

            // linkTrack and placeTrack run after every entry has been read, and the stream is
            // closed afterwards.
            linkTrack();
            placeTrack();
            datainputstream1.close();
        }
        else
        {
            // With no track file, an empty array keeps drawTrack's loop valid.
            trackEntries = new int[0][17];
        }
        // The camera starts 768 units (3 cells) above the player.
        cameraX = player[2];
        cameraY = player[3] + 768;
        cameraZ = player[4];
        setCameraTarget(player[2], player[3], player[4]);
        System.gc();
    }

    // ===== 3D Scene Rendering ===== //

    // visible laid bombs
    public final void drawBombs(Graphics3D g3d)
    {
        // Only bombs with state bit 1 are drawn. They animate through four frames from ai[0] * 4,
        // at 4 frames per 30 ticks of stateTimer; bit 8 holds frame 0.
        for (int i = 0; i < bombs.length; i++)
        {
            int ai[];
            if ((ai = bombs[i])[0] != -1 && (ai[1] & 1) != 0)
            {
                int k = stateTimer * 4 / 30 & 3;
                if ((ai[1] & 8) != 0)
                    k = 0;
                spawnSprite(ai[2], ai[3] + 128, ai[4], 0, 0, 0, 23, ai[0] * 4 + k, 0, 4096, 4096, 0);
            }
        }
    }

    // render a model at a world position; model 13 is the level mesh, others are culled by distance
    public final void renderModel(Graphics3D g3d, int x, int y, int z, int yaw, int tilt, int roll, int scaleX, int scaleY, int scaleZ, int model, int anim, int frame)
    {
        // Models other than 13 are skipped when more than 2048 units (8 cells) from the camera on
        // either axis.
        if (model != 13 && (Math.abs(x - cameraX) > 2048 || Math.abs(z - cameraZ) > 2048))
            return;
        // Model 13 is the level mesh: it is laid flat by a 90 degree turn about X and placed
        // relative to groundX and groundZ, with no other transform.
        if (model == 13)
        {
            modelTransform.setIdentity();
            modelTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            modelTransform.postTranslate(x - groundX, y, z - groundZ);
            g3d.render(models[model], modelTransform);
            return;
        }
        // Other models are drawn only when at least one of yaw, tilt or roll is non-zero.
        if (yaw != 0 || tilt != 0 || roll != 0)
        {
            Transform transform = new Transform();
            // Maps game space to M3G space: x relative to originX, the game's z negated into M3G Y
            // relative to originY, and height plus 32 into M3G Z, all multiplied by unitScale. The
            // 90 degree turn about X that follows stands the model upright.
            transform.postTranslate((x - originX) * unitScale, (-z + originY) * unitScale, (y + 32) * unitScale);
            transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            if (model == 0)
                transform.postScale(0.4F, 0.47F, 0.4F);
            if (model == 8) transform.postScale(0.9F, 0.9F, 0.9F);
            // Yaw and roll are in 4096-per-turn units and are turned into degrees (1024 gives 90);
            // tilt is passed as degrees as it is.
            if (yaw != 0)
                transform.postRotate(yaw / 4096.0F * 360.0F, 0.0F, 1.0F, 0.0F);
            if (tilt != 0)
                transform.postRotate(tilt, 0.0F, 1.0F, 0.0F);
            if (roll != 0)
                transform.postRotate(roll / 4096.0F * 360.0F, 1.0F, 0.0F, 0.0F);
            g3d.render(models[model], transform);
        }
    }

    /**
     * Full-screen fade of strength alpha (0..255), drawn through the overlay renderer, which
     * shares the scene camera.
     */
    public final void drawFade(Graphics3D g3d, int alpha)
    {
        overlayRenderer.draw(alpha, false);
    }

    /**
     * Full-screen tint given as a packed ARGB value.
     */
    public final void drawTint(Graphics3D g3d, int argb)
    {
        overlayRenderer.draw(argb, true);
    }

    // render queued sprites, grouped by atlas and flag
    public final void drawSpriteBatch(Graphics3D g3d)
    {
        // af starts as the identity matrix, in M3G's row-major order. Only the translation (3, 7,
        // 11) and the diagonal scale (0, 5, 10) are overwritten for each sprite.
        batchTransform.setIdentity();
        float af[] = new float[16];
        batchTransform.get(af);
        int k;
        // Each batch item's elements 5, 6 and 7 are the sprite table, frame and flag;
        // spriteOffsets holds its translation and scale at the same index. Runs of items with the
        // same atlas and flag form one group from l up to k.
        for (int l = 0; l < batchCount; l = k)
        {
            int ai[] = batchItems[l];
            int ai1[] = spriteTables[ai[5]];
            int k1 = ai[6] * 8;
            for (k = l; k < batchCount; k++)
            {
                int ai2[] = batchItems[k];
                int ai4[] = spriteTables[ai2[5]];
                int i3 = ai2[6] * 8;
                if (ai1[k1 + 0] != ai4[i3 + 0] || ai[7] != ai2[7])
                    break;
            }

            for (int i2 = l; i2 < k; i2++)
            {
                int ai3[] = batchItems[i2];
                int ai5[] = spriteTables[ai3[5]];
                int j3 = ai3[6] * 8;
                af[3] = spriteOffsets[i2][0];
                af[7] = spriteOffsets[i2][1];
                af[11] = spriteOffsets[i2][2];
                // Particle tables 30..45 use additive blending and a fixed scale of 1.8.
                // Everything else uses alpha blending and its own scale from elements 3 and 4. The
                // shared compositing mode is switched only when the blend changes, which altBlend
                // tracks.
                if (ai3[5] >= 30 && ai3[5] <= 45)
                {
                    if (!altBlend)
                    {
                        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
                        appearance.setCompositingMode(compositingMode);
                        altBlend = true;
                    }
                    af[0] = 1.8F;
                    af[5] = 1.8F;
                    af[10] = 1.8F;
                }
                else
                {
                    if (altBlend)
                    {
                        compositingMode.setBlending(CompositingMode.ALPHA);
                        appearance.setCompositingMode(compositingMode);
                        altBlend = false;
                    }
                    af[0] = spriteOffsets[i2][3];
                    af[5] = spriteOffsets[i2][4];
                    af[10] = spriteOffsets[i2][3];
                }
                int l3 = ai5[j3 + 1];
                int k3 = ai5[j3 + 2];
                int j2 = ai5[j3 + 3];
                int j4 = ai5[j3 + 4];
                // Bit 1 of a record's field 7 mirrors the sprite by negating the crop width: a
                // width of 16 becomes -15.
                if ((ai5[j3 + 7] & 1) != 0)
                    j2 = -j2 + 1;
                batchTransform.set(af);
                // The crop is set on the shared Sprite3D for that atlas just before each render,
                // so the Sprite3D for an atlas only holds the crop of its latest render.
                if (spriteFrames[ai1[k1 + 0]] != null)
                {
                    spriteFrames[ai1[k1 + 0]].setCrop(l3, k3, j2, j4);
                    g3d.render(spriteFrames[ai1[k1 + 0]], batchTransform);
                }
                else
                    System.out.println("Sprite is null");
            }
        }

        // flushBatch receives the batch flag that loadLevel reset to 0.
        flushBatch(batchFlag);
    }

    /**
     * Draws one frame of a sprite table with a transform the caller provides, bypassing the batch.
     * Table 30 uses additive blending and every other table alpha blending, and altBlend is kept
     * in step.
     */
    public final void drawSpriteAt(Graphics3D g3d, Transform transform, int table, int frame)
    {
        int ai[] = spriteTables[table];
        int i1 = frame * 8;
        int j1 = ai[i1 + 1];
        int k1 = ai[i1 + 2];
        int l1 = ai[i1 + 3];
        int i2 = ai[i1 + 4];
        if (table == 30)
        { if (!altBlend)
            { compositingMode.setBlending(CompositingMode.ALPHA_ADD); appearance.setCompositingMode(compositingMode);
              altBlend = true; }}
        else if (altBlend)
            { compositingMode.setBlending(CompositingMode.ALPHA); appearance.setCompositingMode(compositingMode);
              altBlend = false; }
        if (spriteFrames[ai[i1 + 0]] != null)
        {
            spriteFrames[ai[i1 + 0]].setCrop(j1, k1, l1, i2);
            g3d.render(spriteFrames[ai[i1 + 0]], transform);
            return;
        }
        System.out.println("Sprite for block is null");
    }

    // HUD: scores, bomb/fire/speed counters, power-up icons, timer
    public final void drawHud(Graphics g)
    {
        // Action bit 2 asks for a full HUD redraw after clearing the border; bits 2 and 4 redraw
        // the timer.
        if ((actionFlags & 2) != 0)
        {
            clearBorder();
            // Battle mode shows each player's portrait and win count 36 pixels apart; story mode
            // shows the score label, the score and the lives count.
            if (mode == 1)
            {
                for (int k = 0; k < playerCount; k++)
                {
                    int j1 = k * 18 * 2;
                    drawIcon(g, j1, 0, 2, k);
                    drawNumber(g, j1 + 18 + 5, 0, 0, players[k][25], 1);
                }
            }
            else
            {
                int l = (208 + textWidth(0, texts[8])) / 2;
                drawText(g, 0, texts[8], l - 54, 0, 0);
                drawNumber(g, l, 0, 0, score, 6);
                drawIcon(g, 0, 2, 2, 0);
                drawNumber(g, 23, 2, 0, lives, 1);
            }
            drawIcon(g, 0, 45, 5, 0);
            // The three counters are shown as single digits: player[17] % 10, player[18] - 1, and
            // (player[19] - 24) / 2 + 1. For example, 28 in element 19 shows 3.
            drawNumber(g, 5, 65, 0, player[17] % 10, 1);
            drawIcon(g, 0, 89, 5, 1);
            drawNumber(g, 5, 109, 0, (player[18] - 1) % 10, 1);
            drawIcon(g, 0, 133, 5, 2);
            drawNumber(g, 5, 153, 0, ((player[19] - 24) / 2 + 1) % 10, 1);
            // Each of the six bits of player[20] shows a power-up icon down the right border, 18
            // pixels apart.
            if ((player[20] & 1) != 0)
                drawIcon(g, 190, 41, 5, 8);
            if ((player[20] & 2) != 0)
                drawIcon(g, 190, 59, 5, 9);
            if ((player[20] & 4) != 0)
                drawIcon(g, 190, 77, 5, 10);
            if ((player[20] & 8) != 0)
                drawIcon(g, 190, 95, 5, 11);
            if ((player[20] & 0x10) != 0)
                drawIcon(g, 190, 113, 5, 12);
            if ((player[20] & 0x20) != 0)
                drawIcon(g, 190, 131, 5, 13);
            int j2 = -1;
            // player[21] values 1..4 show icons 16..19; any other value shows none.
            switch (player[21])
            {
                case 1:
                    j2 = 16;
                    break;
                case 2:
                    j2 = 17;
                    break;
                case 3:
                    j2 = 18;
                    break;
                case 4:
                    j2 = 19;
                    break;
                default:
                    break;
            }
            if (j2 != -1)
                drawIcon(g, 190, 149, 5, j2);
        }
        if ((actionFlags & 6) != 0)
        {
            int k1 = textWidth(0, texts[7]);
            int i = (208 - k1) / 2;
            g.setColor(144);
            // The timer field is cleared before it is redrawn, because drawText does not clear
            // behind its text.
            g.fillRect(i, 186, 36, 18);
            drawText(g, 0, texts[7], i - 5, 186, 0);
            // Rounds the remaining ticks up to whole seconds, then splits them into minutes and
            // two-digit seconds. For example, 2701 ticks gives 91 s, shown as 1:31.
            int k = (timeLeft + 30 - 1) / 30;
            int x = i + k1;
            drawText(g, 0, Integer.toString(k / 60), x, 186, 0);
            x += 8;
            drawText(g, 0, ":", x, 186, 0);
            x += 8;
            drawNumber(g, x, 186, 0, k % 60, 2);
        }
    }

    // player sprite: facing, walk/death/action frames and blink state
    public final void drawPlayer(Graphics3D g3d, int i, int ai[])
    {
        // Players that are absent or have visible bit 1 clear are not drawn.
        if (ai[0] == -1 || (ai[1] & 1) == 0)
            return;
        // Splits the facing angle into four quadrants, adding 512 so each quadrant is centred on
        // its direction. For example, facing 1000 with animOffset 0 gives 1512 * 4 >> 12 = 1.
        int k = (ai[8] + animOffset + 512) * 4 >> 12 & 3;
        int i1;
        // Walking (1) cycles four steps at 9 per 30 ticks, four frames apart. States 2 and 5
        // alternate two fixed frames, and states 13 and 30 step through their sets by the fraction
        // ai[10] / ai[11] of their duration.
        switch (ai[9])
        {
            case 1:
                i1 = 0 + k + (ai[10] * 9 / 30 & 3) * 4;
                break;
            case 2:
                i1 = 52 + (ai[10] * 6 / 30 & 1);
                break;
            case 5:
                i1 = 54 + (ai[10] * 4 / 30 & 1);
                break;
            case 10:
                i1 = 28 + k;
                break;
            case 13:
                i1 = 36 + k + ai[10] * 3 / ai[11] * 4;
                break;
            case 30:
                i1 = 16 + k + ai[10] * 2 / ai[11] * 4;
                break;
            default:
                i1 = 0 + k;
                break;
        }
        // Frames below 16 move to the carrying set (+24) while the player holds a bomb.
        if (ai[16] != -1 && i1 < 16)
            i1 += 24;
        int j1 = 0;
        // On blink frames, j1 is 1 while ai[12] is set or ai[24] is above 30, and 2 while any of
        // the timers 27..34 is running; the timers win.
        if (blinkPhase)
        {
            if (ai[12] != 0 || ai[24] > 30)
                j1 = 1;
            for (int l1 = 27; l1 < 35; l1++)
                if (ai[l1] > 0)
                    j1 = 2;
        }
        int l = 0;
        // State 12 moves the sprite up and down by up to 32 units, flipping with blinkPhase and
        // shrinking as ai[10] nears ai[11].
        if (ai[9] == 12)
            l = 0 - (blinkPhase ? 32 : -32) * (ai[11] - ai[10]) / ai[11];
        // Each player slot uses its own sprite table, 10 + ai[0], raised 128 units above its
        // ground height.
        spawnSprite(ai[2], ai[3] + 128, ai[4], 0, l, 0, 10 + ai[0], i1, j1, 4096, 4096, 0);
    }

    // fire on map cells
    public final void drawCellFires(Graphics3D g3d)
    {
        for (int i = 0; i < mapHeight; i++)
        {
            for (int j = 0; j < mapWidth; j++)
            {
                int k;
                // Element 4 of a cell is its fire counter; 0 means no fire.
                if ((k = cells[j + i * mapWidth][4]) == 0)
                    continue;
                // The fire frame counts down as the counter grows: 1 gives frame 5, 11 gives 5 - 2
                // = 3, and 31 or more gives frame 1.
                drawSpriteAt(g3d, wallEntities[j + i * mapWidth], 30, 5 - Math.min((k - 1) * 6 / 30, 4));
            }
        }
    }

    // creature: model-based types or animated sprites
    public final void drawCreature(Graphics3D g3d, int i, int ai[])
    {
        if (ai[0] == -1 || (ai[1] & 1) == 0)
            return;
        // Blinking applies only on blinkPhase frames while ai[12] is non-zero.
        int blink = ai[12] != 0 && blinkPhase ? 1 : 0;
        // Bit 0x80 marks a model-based creature. Only type 20 is drawn this way, with its
        // animation and frame chosen by state from modelFrames; other model types draw nothing.
        if ((ai[1] & 0x80) != 0)
        {
            int j1 = ai[2];
            int k1 = ai[3];
            int l1 = ai[4];
            int i2 = ai[15] + 2048;
            switch (ai[0])
            {
                case 20:
                {
                    int anim;
                    int frame;
                    switch (ai[9])
                    {
                        case 2:
                            anim = 1;
                            frame = ai[10] * 2 * modelFrames(0, 1) / ai[11];
                            break;
                        case 3:
                        case 40:
                            anim = 3;
                            frame = (ai[10] - 7) * 3 * modelFrames(0, 3) / ai[11];
                            break;
                        case 10:
                            anim = 2;
                            frame = ai[10] * modelFrames(0, 2) / ai[11];
                            break;
                        case 41:
                            anim = 4;
                            frame = ai[10] * 2 * modelFrames(0, 4) / ai[11];
                            break;
                        default:
                            anim = 0;
                            frame = (gameTicks & 0x1f) * modelFrames(0, 0) / 32;
                            break;
                    }
                    renderModel(g3d, j1, k1, l1, i2, 0, 0, 4096, 4096, 4096, 0, anim, frame);
                    if (ai[0] == 23 && ai[9] == 64 && ai[10] < 30 && (ai[10] < 15 || blinkPhase))
                    {
                        int size = Math.max(768 - 1536 * ai[10] / 30, 256);
                        renderSprite(g3d, player[2], getGroundHeight(player[2], player[4]) + 128, player[4], size, size * 3 / 4, 0, 3, gameTicks / 2 & 0x1f, 16, sinFixed(2048 * ai[10] / 30));
                        return;
                    }
                    break;
                }
                default:
                    return;
            }
            return;
        }
        // Sprite creatures use the same four-quadrant facing as players. State 2 plays frames
        // 16..19, and walking cycles four steps, faster with bit 0x800 (10 instead of 5 per 30
        // ticks).
        int l = (ai[8] + animOffset + 512) * 4 >> 12 & 3;
        int j;
        if (ai[9] == 2)
            j = 16 + Math.min(ai[10] * 8 / ai[11], 3);
        else if ((ai[1] & 0x800) != 0)
            j = l + (ai[10] * 10 / 30 & 3) * 4;
        else
            j = l + (ai[10] * 5 / 30 & 3) * 4;
        switch (ai[0])
        {
            case 4:
                // Type 4 also draws the bomb it holds, offset in front of it.
                if (ai[16] != -1 && bombs[ai[16]][0] != -1)
                {
                    int ai2[] = bombs[ai[16]];
                    spawnSprite(ai2[2], ai2[3], ai2[4], 0, -64, -160, 23, ai2[0] * 4, 0, 4096, 4096, 0);
                }
                if (ai[9] == 3 && ai[10] > ai[11])
                    j = l + 20 + Math.min(Math.min(ai[11] + 60 - ai[10], ai[10] - ai[11]) / 4, 3) * 4;
                break;
            case 5:
                if (ai[9] == 3 && ai[10] >= 15 && ai[10] < ai[11] - 15)
                {
                    j = l + 20 + ai[10] % 4 * 4;
                    random(16);
                    random(16);
                }
                break;
            case 9:
                if (ai[9] == 3)
                {
                    if (ai[10] < 15)
                        j = l + 20 + Math.min(ai[10] / 6, 1) * 4;
                    else if (ai[10] < ai[11] + 15)
                        j = l + 20 + 8;
                    else
                        j = l + 20 + 12;
                }
                break;
            case 10:
                if (ai[9] == 11)
                {
                    if (ai[10] < 30)
                        j = l + 20 + Math.min(ai[10] * 6 / 30, 2) * 4;
                    else
                        j = l + 20 + 12;
                }
                break;
            case 11:
                if (ai[9] == 11 && ai[10] >= 30 && ai[10] < 46)
                    j = l + 20 + (ai[10] - 30) / 4 * 4;
                break;
            case 15:
                if (ai[9] == 10)
                {
                    if (ai[10] >= 23 && ai[10] < 39)
                        j = l + 4;
                    else if (ai[10] >= 15 && ai[10] < 47)
                        j = l + 0;
                    else
                        j = l + 12;
                }
                break;
            case 16:
            case 17:
                if (ai[9] == 3 || ai[9] == 4)
                {
                    if (ai[10] >= 15 && ai[10] < 45)
                    {
                        if (ai[9] == 3)
                            j = 20 + (ai[10] - 15) * 4 / 30;
                        else
                            j = 20 + (3 - (ai[10] - 15) * 4 / 30);
                    }
                    else
                        j = l;
                }
                if (ai[9] == 11 && ai[10] >= 18)
                    j = l + 24 + Math.min((ai[10] - 30 + 12) / 4, 3) * 4;
                break;
            default:
                break;
        }
        // Creature sprites use table 90 + type, lifted 256 units higher while bit 4 is set.
        spawnSprite(ai[2], ai[3] + 128 + ((ai[1] & 4) != 0 ? 256 : 0), ai[4], 0, 0, 0, 90 + ai[0], j, blink, 4096, 4096, 0);
    }

    public final void drawProjectile(Graphics3D g3d, int ai[])
    {
        if (ai[0] == -1 || (ai[1] & 1) == 0)
            return;
        // Type 12 is a model that grows to full size over 15 ticks (at tick 5 the scale is 1365).
        // It spins 128 units per tick except in the 30 ticks from ai[11], and has a roll of 256
        // before ai[11].
        if (ai[0] == 12)
        {
            int k = Math.min(4096, 4096 * ai[10] / 15);
            renderModel(g3d, ai[2], ai[3], ai[4], ai[8] + (ai[10] >= ai[11] && ai[10] < ai[11] + 30 ? 0 : ai[10] * 128), 0, ai[10] < ai[11] ? 256 : 0, k, k, k, 8, 0, 0);
            return;
        }
        // Type 13 has nothing to draw.
        if (ai[0] == 13)
            return;
        int j = 60 + ai[0];
        int k;
        // By default a projectile loops through its table's frames at 12 per 30 ticks. A missing
        // or empty table leaves frame 0.
        if ((k = spriteTables[j] != null ? spriteTables[j].length : 0) != 0)
            k = ai[10] * 12 / 30 % (k / 8);
        int spriteFlags = 0;
        int l = 3072;
        switch (ai[0])
        {
            // Types 2 and 6 pick their frame from facing (2 or 4 directions) and type 4 cycles
            // three frames. Type 7 is mirrored, grows to scale 8192 over its life and steps
            // through a fraction of its frames.
            case 2: k = ai[8] * 2 >> 12; break;
            case 4: k = ai[10] / 2 % 3; break;
            case 6: k = ai[8] * 4 >> 12; break;
            case 7: spriteFlags = 1; l = 8192 * ai[10] / ai[11]; k = k / 8 * ai[10] / ai[11]; break;
            default: break;
        }
        spawnSprite(ai[2], ai[3], ai[4], 0, 0, 0, j, k, spriteFlags, l, l, 0);
    }

    // particle sprites with per-type scale, offset and rotation
    public final void drawParticles(Graphics3D g3d)
    {
        for (int j = 0; j < particles.length; j++)
        {
            int ai1[];
            // Free particle slots hold -1 and are skipped.
            if ((ai1 = particles[j])[0] == -1)
                continue;
            int j1;
            int k1;
            // Multi-frame particle tables are played once over the lifetime (ai[10] / ai[11]).
            if ((j1 = spriteTables[30 + ai1[0]].length) > 8)
                k1 = j1 / 8 * ai1[10] / ai1[11];
            else
                k1 = 0;
            // The default scale is 4096 (1.0), no rotation, and a vertical offset of 0. Types 0, 7
            // and 9 draw double size and types 5 and 12 half size. Type 2 shrinks from 1.0 to 0.5
            // over its life (4096 * (2T - t) / 2T gives 2048 at t = T).
            int l1 = 4096;
            int i2 = 0;
            int j2 = 0;
            int k2 = -256;
            switch (ai1[0])
            {
                case 0:  l1 = 8192; break;
                case 2:  l1 = 4096 * (ai1[11] * 2 - ai1[10]) / (ai1[11] * 2); i2 = ai1[10] * 1024 / ai1[11]; break;
                case 5:  l1 = 2048; break;
                case 6:  l1 = 3072 * ai1[10] / ai1[11]; j2 = -128; break;
                case 7:  l1 = 8192; break;
                case 9:  l1 = 8192; break;
                case 11: l1 = 4096 * (ai1[11] * 2 - ai1[10]) / (ai1[11] * 4); k2 = 0; break;
                case 12: l1 = 2048; i2 = ai1[10] * 4096 / ai1[11]; break;
                // Type 15 particles are not drawn.
                case 15: continue;
                default: break;
            }
            spawnSprite(ai1[2], ai1[3], ai1[4], 0, j2 + 128, k2 + 256, 30 + ai1[0], k1, 1, l1, l1, i2);
        }
    }

    // floating score digits, with an optional multiplier suffix
    public final void drawNumberPopups(Graphics3D g3d)
    {
        for (int j = 0; j < numberPopups.length; j++)
        {
            int ai1[];
            // The scan stops at the first free slot, so popups later in the array are drawn only
            // while every slot before them is in use.
            if ((ai1 = numberPopups[j])[0] == -1) return;
            int value = ai1[0];
            int i1 = ai1[14];
            int j1 = 0;
            // Counts decimal digits; a value of 0 has none and draws nothing.
            for (int k = value; k > 0; k /= 10) j1++;
            int ai2[] = new int[i1 > 1 ? j1 + 2 : j1];
            // A multiplier above 1 adds glyph 10 and the multiplier's last digit after the number.
            if (i1 > 1)
            {
                ai2[j1 + 0] = 10;
                ai2[j1 + 1] = i1 % 10;
            }
            for (int k = value; k > 0; k /= 10)
            {
                j1--;
                ai2[j1] = k % 10;
            }

            for (int l1 = 0; l1 < ai2.length; l1++)
            {
                int k1;
                // Each glyph starts 3 ticks after the previous one, so the number appears from
                // left to right.
                if ((k1 = ai1[10] - l1 * 3) < 0)
                    continue;
                int l = 768;
                // For the first 10 ticks a glyph follows a parabola that peaks at tick 7: tick 0
                // gives 768 - 512 * 49 / 45 = 211, and tick 7 gives 768.
                if (k1 < 10)
                    l = 768 - 512 * (k1 - 7) * (k1 - 7) / 45;
                // Glyphs are spaced 112 units apart around the centre, and their height shrinks to
                // nothing over the last 10 ticks of the popup's life.
                spawnSprite(ai1[2], ai1[3] + l, ai1[4], (l1 * 2 - ai2.length) * 112 / 2, 0, -256, 24, ai2[l1], 0, 4096, Math.min(ai1[11] - ai1[10], 10) * 4096 / 10, 0);
            }
        }
    }

    // map object: frame, flip and scale by type; some types use models
    public final void drawMapObject(Graphics3D g3d, int[] entity)
    {
        if (entity[0] == -1)
        {
            return;
        }
        // entity[13] is the index of the prop record that created this object, giving its cell and
        // size.
        int[] prop = propData[entity[13]];
        int flipX = 0;
        int frame = 0;
        int scaleX = 4096;
        int scaleY = 4096;
        switch (entity[0])
        {
            case 0:
                // Type 0 chooses one of 8 facing frames. In state 31 it wobbles, with a swing that
                // dies down over ai[11] ticks.
                frame = (entity[8] + animOffset + 256) * 8 >> 12 & 7;
                if (entity[9] == 31)
                {
                    int swayPhase = entity[10] * 8192 / entity[11];
                    int swayAmt = (entity[11] - entity[10]) * 2048 / entity[11];
                    scaleX = 4096 - (sinFixed(swayPhase) * swayAmt >> 12);
                    scaleY = 4096 - (cosFixed(swayPhase) * swayAmt >> 12);
                }
                break;
            case 1:
                // Type 1 mirrors with bit 2 of element 12. In state 31 it animates over 6 frames
                // and pulses a tint whose value (0..128) sits in bits 16..23 of the packed color.
                flipX = (entity[12] & 2) != 0 ? 1 : 0;
                if (entity[9] == 31)
                {
                    frame = entity[10] * 6 / 30 % 6;
                    drawTint(g3d, ((sinFixed(entity[10] * 4096 / 30) * 64 >> 12) + 64) * 65536);
                }
                break;
            case 2:
                return;
            case 3:
                if (entity[9] == 31)
                {
                    frame = 1;
                    break;
                }
                if ((entity[1] & 0x2000) != 0)
                {
                    frame = 2;
                }
                break;
            case 4:
                if (entity[9] == 30 && entity[10] >= 37 && entity[10] < 161)
                {
                    frame = 1;
                }
                break;
            case 11:
                // Type 11 is model 6, placed 15/16 of half a cell behind its pivot along its
                // facing. In state 31 it turns one full turn over ai[11] ticks.
                renderModel(g3d, entity[2] + (-sinFixed(entity[8]) * 128 * 15 / 16 >> 12), entity[3], entity[4] + (-cosFixed(entity[8]) * 128 * 15 / 16 >> 12) + 8, entity[8] + 2048 + (entity[9] == 31 && entity[11] != 0 ? entity[10] * 4096 / entity[11] : 0), 0, 0, 4096, 4096, 4096, 6, 0, 0);
                return;
            case 13:
                // Type 13 is model 7, centred on its rectangle and scaled by the prop's width and
                // height in cells.
                renderModel(g3d, (prop[0] * 2 + prop[2]) * 128, entity[3], (prop[1] * 2 + prop[3]) * 128, 0, 0, 0, 4096 * prop[2], 6144, 4096 * prop[3], 7, 0, 0);
                return;
            default:
                break;
        }
        // All other map objects use sprite table 70 + type, raised 128 units.
        spawnSprite(entity[2], entity[3] + 128, entity[4], 0, 0, -64, 70 + entity[0], frame, flipX != 0 ? 1 : 0, scaleX, scaleY, 0);
    }

    // single 32x32 sprite from the effect atlas, mirrored on odd ticks
    public final void renderSprite(Graphics3D g3d, int x, int y, int z, int width, int height, int depth, int sprite, int tick, int frames, int alpha)
    {
        // Each call builds its own Sprite3D and Transform from effect image 1 with the additive
        // appearance, placed at the world position with the same mapping as renderModel. Only
        // position, sprite and tick change the result.
        Sprite3D sprite3d = new Sprite3D(true, spriteImages[1], altAppearance);
        Transform transform = new Transform();
        float af[] = new float[16];
        transform.get(af);
        float fx = (x - originX) * unitScale;
        float fy = (-z + originY) * unitScale;
        float fz = (y + 128) * unitScale;
        af[3] = fx;
        af[7] = fy;
        af[11] = fz;
        transform.set(af);
        // The crop is column sprite - 3 of 32x32 cells, mirrored on odd ticks by a negative width.
        int flip = tick % 2;
        int cropX = (sprite - 3) * 32;
        int cropW;
        if (flip == 0)
            cropW = 32;
        else
            cropW = -32;
        sprite3d.setCrop(cropX, 0, cropW, 32);
        g3d.render(sprite3d, transform);
    }

    /**
     * Markers with a non-zero element 10 show effect column ai[0], alternating its mirroring every
     * 5 ticks.
     */
    public final void drawMarker(Graphics3D g3d, int ai[])
    {
        if (ai[0] != -1 && ai[10] != 0)
        {
            int size = Math.min(ai[10], 30) * 128 / 30;
            renderSprite(g3d, ai[2], ai[3], ai[4], size, size, 512, 3 + ai[0], gameTicks / 5 & 0x1f, 8, 4096);
        }
    }

    // after a cleared stage: world select, ending summary or level map
    public final void advanceLevel()
    {
        // After stage index 0 of a world: levelCode 0 goes to the next world's unlock, and any
        // other world goes to the results state. Other stages go to the level map's unlock
        // animation.
        if (levelCode % 7 == 0)
        {
            if (levelCode < 7)       {
                switchState(131074);
                return;}
            switchState(393216);
            return;
        }
        switchState(262146);
    }

    // in-game update for all 0x10000 states
    public final void updateGame() throws Exception
    {
        // inGame stays false except in the states below that set it, which the pause menu and
        // drawIntro read.
        inGame = false;
        switch (currentState)
        {
            case 65536:
                // 65536 only forwards to the intro: 65600 in battle mode, 65537 otherwise.
                switchState(mode == 1 ? 65600 : 65537);
                inGame = true;
                break;
            case 65537:
            case 65600:
                // A suspended start (from the battle settings) costs one tick, which only clears
                // the flag.
                if (suspended)
                {
                    suspended = false;
                    return;
                }
                // Confirm before tick 90 skips to tick 90, the start of the follow camera; play
                // begins at tick 120.
                if (stateTimer < 90 && (pressedKeys & 0x300020) != 0)
                    stateTimer = 90;
                if (stateTimer == 120)
                    switchState(65538);
                break;
            case 65538:
                inGame = true;
                if (mode == 1 && player[0] == -1 && (pressedKeys & 0x200000) != 0)
                    gameFlags ^= 0x10;
                if (timeLeft > 0)
                {
                    // The clock runs only while at least two players (battle) or one (story) are
                    // present and not in state 2.
                    int j = 0;
                    for (int l2 = 0; l2 < players.length; l2++)
                    {
                        int ai[];
                        if ((ai = players[l2])[0] != -1 && ai[9] != 2)
                            j++;
                    }
                    if (j >= (mode == 1 ? 2 : 1))
                    {
                        timeLeft--;
                        // Action bit 4 redraws the HUD timer once a second.
                        if (timeLeft % 30 == 0)
                            actionFlags |= 4;
                    }
                }
                // When time runs out, a battle ends as a draw (65603); in story mode the player is
                // hit with element 22 set to 0 first.
                if (timeLeft == 0)
                {
                    if (mode == 1)
                        switchState(65603);
                    else
                    {
                        player[22] = 0;
                        hitPlayer(player);
                    }
                }
                if (invulnTimer > 0)
                    invulnTimer--;
                // Order within a tick: map objects, players, shared power-up timers, creatures,
                // projectiles, bombs, stage logic, markers. Cell timers, particles, animations and
                // the camera follow after the switch.
                for (int i = 0; i < mapObjects.length; i++)
                    stepMapObject(mapObjects[i]);
                for (int j = 0; j < players.length; j++)
                    stepPlayer(players[j]);
                // overlapping players share their power-up timers
                for (int i3 = 0; i3 < players.length; i3++)
                {
                    int ai1[];
                    if ((ai1 = players[i3])[0] == -1)
                        continue;
                    for (int i1 = i3 + 1; i1 < players.length; i1++)
                    {
                        int ai2[];
                        // Two players count as overlapping when within 128 units (half a cell) on
                        // all three axes. Both then keep the larger value of each timer 27..34.
                        if ((ai2 = players[i1])[0] != -1 && ai1[2] <= ai2[2] + 128 && ai1[2] >= ai2[2] - 128 && ai1[3] <= ai2[3] + 128 && ai1[3] >= ai2[3] - 128 && ai1[4] <= ai2[4] + 128 && ai1[4] >= ai2[4] - 128)
                        {
                            for (int k = 27; k < 35; k++)
                            {
                                ai1[k] = ai1[k] > ai2[k] ? ai1[k] : ai2[k];
                                ai2[k] = ai1[k];
                            }
                        }
                    }
                }
                for (int k = 0; k < creatures.length; k++)
                    stepCreature(creatures[k]);
                for (int j1 = 0; j1 < projectiles.length; j1++)
                    stepProjectile(projectiles[j1]);
                updateBombs();
                updateStage();
                for (int k1 = 0; k1 < markers.length; k1++)
                    stepMarker(markers[k1]);
                // A battle ends once at most one player is present and none is in state 2 or 10.
                // No players gives 65602 and one gives 65601.
                if (mode == 1)
                {
                    int l = 0;
                    int i2 = 0;
                    for (int j2 = 0; j2 < players.length; j2++)
                    {
                        int ai3[];
                        if ((ai3 = players[j2])[0] != -1)
                        {
                            l++;
                            i2 |= ai3[9] != 2 && ai3[9] != 10 ? 0 : 1;
                        }
                    }
                    if (l <= 1 && i2 == 0)
                        switchState(l == 0 ? 65602 : 65601);
                }
                break;
            case 65552:
                // Game over waits 90 ticks. Confirm goes back to the level map with music off, and
                // key bit 0x400000 goes to the title.
                if (stateTimer >= 90)
                {
                    if ((pressedKeys & 0x300020) != 0)
                    {
                        toggleMusic(false);
                        switchState(262144);
                        ignoreFire = false;
                    }
                    if ((pressedKeys & 0x400000) != 0)
                    {
                        switchState(196608);
                        showMenu = false;
                        inGame = false;
                        ignoreFire = false;
                        openScreen(0);
                    }
                }
                break;
            case 65568:
                // During the stage clear only dying creatures (state 2) keep moving.
                for (int i = 0; i < creatures.length; i++)
                {
                    int ai[];
                    if ((ai = creatures[i])[0] != -1 && ai[9] == 2)
                        stepCreature(ai);
                }
                if (stateTimer == 120)
                {
                    // A stage is marked cleared only the first time. When that completes all
                    // stages 7..13, the ending state 65569 is queued instead of advancing.
                    if (!cleared[levelCode])
                    {
                        cleared[levelCode] = true;
                        resetInput();
                        boolean flag = true;
                        for (int l1 = 7; l1 < 14; l1++)
                            flag &= cleared[l1];
                        if (flag)
                        {
                            queueState(65569, true);
                            break;
                        }
                        advanceLevel();
                        break;
                    }
                    advanceLevel();
                }
                break;
            case 65569:
                // The ending holds the player in pose 5 with celebration particles within 3072
                // units of the camera; confirm moves on through advanceLevel.
                player[9] = 5;
                player[10] = stateTimer;
                spawnParticle(cameraX + random(6144) - 3072, 1024, cameraZ + random(6144) - 3072, random(32) - 16, -16 - random(16), random(32) - 16, 12);
                updateParticles();
                if ((pressedKeys & 0x300020) != 0)
                    advanceLevel();
                break;
            case 65584:
                // player carried around by a rotating object
                if (stateTimer <= 15)
                {
                    for (int i = 0; i < mapObjects.length; i++)
                    {
                        int ai[];
                        if ((ai = mapObjects[i])[0] == 11 && ai[9] == 31)
                        {
                            ai[10] = stateTimer;
                            ai[11] = 15;
                            int angle = ai[8] + 2048 + 4096 * ai[10] / ai[11];
                            player[2] = ai[2] + (-sinFixed(ai[8]) * 128 + -sinFixed(angle) * 128 >> 12);
                            player[4] = ai[4] + (-cosFixed(ai[8]) * 128 + -cosFixed(angle) * 128 >> 12);
                            player[3] = ai[3];
                            player[8] = angle & 0xfff;
                            player[9] = 0;
                            // At tick 7, halfway, player bits 1 and 2 are cleared; they are set
                            // again at tick 7 of the second half.
                            if (ai[10] == 7)
                                player[1] &= ~3;
                            if (stateTimer == 1)
                                triggerEvent(32, ai);
                        }
                    }
                }
                // At tick 15 one other type-11 object is picked at random and made the active one,
                // with its counter at 0, while the old active object returns to state 0. With 3
                // candidates and pick 1, the second candidate found is chosen.
                if (stateTimer == 15)
                {
                    int count = 0;
                    for (int i = 0; i < mapObjects.length; i++)
                    {
                        int ai[];
                        if ((ai = mapObjects[i])[0] == 11 && ai[9] != 31)
                            count++;
                    }
                    if (count != 0)
                    {
                        int pick = random(count);
                        for (int i = 0; i < mapObjects.length; i++)
                        {
                            int ai[];
                            if ((ai = mapObjects[i])[0] == 11)
                            {
                                if (ai[9] == 31)
                                    ai[9] = 0;
                                else
                                {
                                    int n = pick;
                                    pick = n - 1;
                                    if (n == 0)
                                    {
                                        ai[9] = 31;
                                        ai[10] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                // For ticks 15..30 the player rides the new active object the same way, which ends
                // its own state 31 when its counter reaches 15.
                if (stateTimer >= 15 && stateTimer <= 30)
                {
                    for (int i = 0; i < mapObjects.length; i++)
                    {
                        int ai[];
                        if ((ai = mapObjects[i])[0] == 11 && ai[9] == 31)
                        {
                            ai[10] = stateTimer - 15;
                            ai[11] = 15;
                            if (ai[10] == ai[11])
                                ai[9] = 0;
                            int angle = ai[8] + 2048 + 4096 * ai[10] / ai[11];
                            player[2] = ai[2] + (-sinFixed(ai[8]) * 128 + -sinFixed(angle) * 128 >> 12);
                            player[4] = ai[4] + (-cosFixed(ai[8]) * 128 + -cosFixed(angle) * 128 >> 12);
                            player[3] = ai[3];
                            player[8] = angle & 0xfff;
                            player[9] = 0;
                            if (ai[10] == 7)
                                player[1] |= 3;
                            if (stateTimer == 30)
                                triggerEvent(33, ai);
                        }
                    }
                }
                if (stateTimer == 30)
                {
                    // On release the player gets at least 90 ticks of ai[12], which drawPlayer
                    // shows as blinking.
                    player[12] = Math.max(player[12], 90);
                    switchState(65538);
                }
                break;
            case 65585:
                // swap positions of two players
                if (stateTimer == 1)
                {
                    int[] first = null;
                    int[] second = null;
                    int count = 0;
                    for (int i = 0; i < players.length; i++)
                    {
                        int ai[];
                        if ((ai = players[i])[0] != -1)
                        {
                            if ((ai[1] & 0x400) != 0 && first == null)
                                first = ai;
                            else if (ai[9] == 0 || ai[9] == 1)
                                count++;
                            ai[1] &= ~0x400;
                        }
                    }
                    int pick = random(count) + 1;
                    for (int i = 0; i < players.length; i++)
                    {
                        int ai[];
                        if ((ai = players[i])[0] != -1 && ai != first && (ai[9] == 0 || ai[9] == 1) && --pick == 0)
                            second = ai;
                    }
                    if (first != null && second != null)
                    {
                        first[1] |= 0x400;
                        second[1] |= 0x400;
                        // Each player of the pair gets 1/16 of the distance as a per-tick step in
                        // opposite directions. For example, a gap of 1000 gives 62 per tick, and
                        // 16 ticks cover 992 of it.
                        first[5] = (second[2] - first[2]) / 16;
                        first[6] = (second[3] - first[3]) / 16;
                        first[7] = (second[4] - first[4]) / 16;
                        second[5] = -first[5];
                        second[6] = -first[6];
                        second[7] = -first[7];
                    }
                    else
                        switchState(65538);
                }
                // Ticks 7..22 apply the 16 steps; at tick 30 the marks are cleared and play
                // resumes.
                if (stateTimer >= 7 && stateTimer < 23)
                {
                    for (int i = 0; i < players.length; i++)
                    {
                        int ai[];
                        if ((ai = players[i])[0] != -1 && (ai[1] & 0x400) != 0)
                        {
                            ai[2] += ai[5];
                            ai[3] += ai[6];
                            ai[4] += ai[7];
                        }
                    }
                }
                if (stateTimer == 30)
                {
                    for (int i = 0; i < players.length; i++)
                    {
                        int ai[];
                        if ((ai = players[i])[0] != -1)
                            ai[1] &= ~0x400;
                    }
                    switchState(65538);
                }
                break;
            case 65601:
                for (int i4 = 0; i4 < players.length; i4++)
                {
                    int ai4[];
                    if ((ai4 = players[i4])[0] != -1)
                    {
                        // All remaining players hold pose 5 for 120 ticks before the round count
                        // goes up and the scoreboard opens.
                        ai4[9] = 5;
                        ai4[10] = stateTimer;
                    }
                }
                if (stateTimer == 120)
                {
                    battleRound++;
                    switchState(65604);
                }
                break;
            case 65602:
            case 65603:
                // After a draw or a time-out, the round count goes up and a new round is queued
                // from the start.
                if (stateTimer == 120)
                {
                    battleRound++;
                    queueState(65536, true);
                }
                break;
            case 65604:
                // At tick 30 every player still present gets one win, the HUD is fully redrawn and
                // track 17 plays.
                if (stateTimer == 30)
                {
                    for (int i5 = 0; i5 < players.length; i5++)
                    {
                        int ai5[];
                        if ((ai5 = players[i5])[0] != -1)
                            ai5[25]++;
                    }
                    actionFlags |= 0xff;
                    playMusic(17);
                }
                // After tick 30, confirm opens the winner screen if anyone reached winsNeeded, or
                // queues the next round.
                if (stateTimer >= 30 && (pressedKeys & 0x300020) != 0)
                {
                    boolean flag1 = false;
                    for (int j5 = 0; j5 < players.length; j5++)
                    {
                        int ai6[];
                        if ((ai6 = players[j5])[25] >= winsNeeded)
                            flag1 = true;
                    }
                    if (flag1)
                    {
                        switchState(327680);
                        break;
                    }
                    queueState(65536, true);
                }
                break;
            default:
                break;
        }
        // Cell timers run in every game state. A crumbling soft wall (element 5 counting from 1)
        // turns into its hidden item (3) or open floor after 30 ticks, and a revealed item with
        // its own timer disappears the same way.
        for (int j4 = 0; j4 < mapWidth * mapHeight; j4++)
        {
            int ai9[];
            switch ((ai9 = cells[j4])[0])
            {
                case 2:
                    if (ai9[5] > 0 && ++ai9[5] >= 30)
                    {
                        ai9[0] = ai9[3] != -1 ? 3 : 0;
                        ai9[5] = 0;
                    }
                    break;
                case 3:
                    ai9[2]++;
                    if (ai9[5] > 0 && ++ai9[5] >= 30)
                    {
                        ai9[0] = 0;
                        ai9[5] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        updateParticles();
        updateAnimations();
        // Key bit 0x400 cycles the camera view.
        if ((pressedKeys & 0x400) != 0)
            cycleView();
        // The camera follows the local player, or the average position of the players still
        // present when it is out.
        if (player[0] != -1)
            setCameraTarget(player[2], player[3], player[4]);
        else
        {
            int j = 0;
            int i6 = 0;
            int k6 = 0;
            int j7 = 0;
            for (int k7 = 0; k7 < players.length; k7++)
            {
                int ai10[];
                if ((ai10 = players[k7])[0] != -1)
                {
                    j += ai10[2];
                    i6 += ai10[3];
                    k6 += ai10[4];
                    j7++;
                }
            }
            if (j7 != 0)
                setCameraTarget(j / j7, i6 / j7, k6 / j7);
        }
        // While shakeTimer runs, the camera moves by up to 32 units on each axis every tick.
        if (shakeTimer != 0)
        {
            cameraX += random(64) - 32;
            cameraY += random(64) - 32;
            cameraZ += random(64) - 32;
        }
        // stateTimer is incremented last, so the checks above see 0 on a state's first tick.
        stateTimer++;
    }

    // in-game 3D: camera placement per state, then all scene layers and fades
    public final void drawGameScene()
    {
        // The camera view defaults to the player's settings; the ending and the intros override
        // it.
        int i = viewYaw;
        int j = viewTilt;
        int k = viewDistance;
        if (currentState != 65537 && currentState != 65600 && currentState != 65536)
        {
            if (currentState == 65569)
            {
                i = 0;
                j = 28;
                k = 1024;
                cameraX = player[2];
                cameraY = player[3] + 256;
                cameraZ = player[4];
            }
        }
        else if (stateTimer < 45)
        {
            cameraMode = 3;
            cameraX = startX - dollyX / 30 * stateTimer;
            cameraY = 256;
            cameraZ = startZ - dollyZ / 30 * stateTimer;
            i = 0;
            j = 30;
            k = 2304;
        }
        else if (stateTimer < 90)
        {
            cameraMode = 3;
            int t = stateTimer - 45;
            cameraX = 0 + dollyX / 30 * t;
            cameraY = 256;
            cameraZ = startZ - dollyZ / 30 * t;
            i = 0;
            j = 30;
            k = 2304;
        }
        else
        {
            cameraX = player[2];
            cameraY = player[3];
            cameraZ = player[4];
            setCameraTarget(player[2], player[3], player[4]);
            // The camera closes in from twice viewDistance to viewDistance over 20 ticks after
            // tick 90.
            k = viewDistance * Math.max(60 - (stateTimer - 90) * 3 / 2, 30) / 30;
        }
        // inGame is set before the suspended check, so a suspended start still counts as in a
        // game.
        inGame = true;
        if (suspended) return;
        setCameraView(cameraX, cameraY, cameraZ, i, j, k);
        // Bits 0x20000, 0x80000 and 0x40000 of flags switch on the level mesh, bombs with map
        // objects, and actors respectively.
        if ((flags & 0x20000) != 0 && models[13] != null)
            renderModel(graphics3D, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
        if ((flags & 0x80000) != 0)
        {
            drawBombs(graphics3D);
            for (int l = 0; l < mapObjects.length; l++)
                drawMapObject(graphics3D, mapObjects[l]);
        }
        if ((flags & 0x40000) != 0)
        {
            for (int l = 0; l < players.length; l++)
                drawPlayer(graphics3D, l, players[l]);
            for (int l = 0; l < creatures.length; l++)
                drawCreature(graphics3D, l, creatures[l]);
            for (int l = 0; l < projectiles.length; l++)
                drawProjectile(graphics3D, projectiles[l]);
        }
        // Every layer below queues sprites; drawTrack and drawMapTiles render directly, and the
        // batch then draws all queued sprites.
        drawCellFires(graphics3D);
        drawParticles(graphics3D);
        drawNumberPopups(graphics3D);
        for (int l = 0; l < markers.length; l++)
            drawMarker(graphics3D, markers[l]);
        drawTrack();
        drawMapTiles();
        drawSpriteBatch(graphics3D);
        if (currentState != 65552 && currentState != 65604)
        {
            // The intros cover each camera cut with a flash that peaks at ticks 45 and 90. For
            // example, tick 40 gives 255 - 127 = 128.
            if (currentState == 65537 || currentState == 65600)
            {
                if (stateTimer > 35 && stateTimer < 55)
                {
                    int l1 = 255 - Math.abs(stateTimer - 45) * 255 / 10;
                    drawFade(graphics3D, l1);
                }
                if (stateTimer > 80 && stateTimer < 100)
                {
                    int i2 = 255 - Math.abs(stateTimer - 90) * 255 / 10;
                    drawFade(graphics3D, i2);
                }
            }
            return;
        }
        // Game over (65552) and the scoreboard (65604) dim the scene to 64 over 10 ticks.
        int l2 = Math.min(stateTimer, 10) * 64 / 10;
        drawFade(graphics3D, l2);
    }

    // in-game 2D texts per state, then the HUD
    private void drawGameOverlay(Graphics g)
    {
        // Reset to the full screen, since the 3D pass clipped to the viewport.
        g.setClip(0, 0, 208, 208);
        switch (currentState)
        {
            case 65537:
                if (levelCode % 7 == 0)
                {
                    String s = texts[9] + " " + levelCode / 7 + "-" + texts[10];
                    drawText(g, 0, s, (208 - textWidth(0, s)) / 2, 97, 0);
                } else
                {
                    String s1 = texts[9] + " " + levelCode / 7 + "-" + levelCode % 7;
                    drawText(g, 0, s1, (208 - textWidth(0, s1)) / 2, 97, 0);
                }
                drawText(g, 0, texts[4], (208 - textWidth(0, texts[4])) / 2, 111, 0);
                break;
            case 65552:
                // The game-over heading slides up 60 pixels between ticks 67 and 77; at tick 72 it
                // is at row 74. The scores appear from tick 75, 12 pixels higher when gameFlags
                // bit 0x20 is set.
                drawText(g, 0, texts[14], (208 - textWidth(0, texts[14])) / 2, 104 - Math.min(Math.max(stateTimer - 67, 0), 10) * 60 / 10, 0);
                if (stateTimer >= 75)
                {
                    int j1 = 104 + ((gameFlags & 0x20) != 0 ? -12 : 0);
                    drawText(g, 0, texts[8], 22, j1, 0);
                    drawNumber(g, 138, j1, 0, score, 6);
                    j1 += 14;
                    drawText(g, 0, texts[21], 22, j1, 0);
                    drawText(g, 0, texts[8], 22 + textWidth(0, texts[21]) + 2, j1, 0);
                    drawNumber(g, 138, j1, 0, bestScore, 6);
                    j1 += 35;
                    if ((gameFlags & 0x20) != 0)
                    {
                        drawText(g, 0, texts[23], (208 - textWidth(0, texts[23])) / 2, j1, 0);
                    }
                }
                break;
            case 65568:
                drawText(g, 0, texts[11], (208 - textWidth(0, texts[11])) / 2, 104, 0);
                break;
            case 65569:
                drawText(g, 0, texts[22], 104, 78, 0);
                break;
            case 65600:
                // The round number shows for the first 60 ticks, and texts[6] from tick 70.
                if (stateTimer < 60)
                {
                    drawText(g, 0, texts[5], (208 - textWidth(0, texts[5])) / 2, 104, 0);
                    int k = battleRound;
                    for (int j = 0; j == 0 || k != 0; j++, k /= 10)
                        drawText(g, 0, Integer.toString(k % 10), (208 - textWidth(0, texts[5])) / 2 + textWidth(0, texts[5]) + 4, 104, 0);
                }
                if (stateTimer >= 70)
                    drawText(g, 0, texts[6], (208 - textWidth(0, texts[6])) / 2, 104, 0);
                break;
            case 65602:
                drawText(g, 0, texts[13], (208 - textWidth(0, texts[13])) / 2, 104, 0);
                break;
            case 65603:
                drawText(g, 0, texts[3], (208 - textWidth(0, texts[3])) / 2, 104, 0);
                break;
            case 65604:
            {
                // The scoreboard panel is one 18-pixel column per win plus the portrait, and one
                // row per player. For example, 3 wins and 4 players give a 72x72 panel at (68,68).
                int l = (winsNeeded + 1) * 18;
                int i1 = playerCount * 18;
                int j1 = (208 - l) / 2;
                int l1 = (208 - i1) / 2;
                drawPanel(g, j1 - 2, l1 - 2, l + 4, i1 + 4);
                for (int i2 = 0; i2 < playerCount; i2++)
                {
                    int ai1[] = players[i2];
                    drawIcon(g, j1, l1 + i2 * 18, 2, i2);
                    for (int j3 = 0; j3 < ai1[25]; j3++)
                        drawIcon(g, j1 + (j3 + 1) * 18, l1 + i2 * 18 + 2, 4, 0);
                }

                // Each player still present gets texts[15] next to its portrait on row 156.
                int j2 = (208 - textWidth(0, texts[15]) - 18) / 2;
                for (int k2 = 0; k2 < playerCount; k2++)
                {
                    int ai2[];
                    if ((ai2 = players[k2])[0] != -1)
                    {
                        drawIcon(g, j2, 156, 2, k2);
                        drawText(g, 0, texts[15], j2 + 18, 158, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        drawHud(g);
    }

    // grey striped panel behind menus
    public final void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        // Draws every other row, giving a striped panel that lets the scene show through.
        g.setColor(rgb(160, 160, 160));
        for (int j1 = 0; j1 < h; j1 += 2)
            g.drawLine(x, y + j1, x + w, y + j1);
    }

    // two-choice dialog with message lines
    public final void drawOptionMenu(Graphics g, String as[])
    {
        // Reads the cursor keys as well as drawing: the cursor stays within the two choices
        // without wrapping, and screens 5 and 13 act on menuCursor after calling it.
        int ai[] = { 30, 31 };
        if ((pressedKeys & 0x10010) != 0 && menuCursor != 0)
            menuCursor--;
        if ((pressedKeys & 0x40040) != 0 && menuCursor != ai.length - 1)
            menuCursor++;
        int j1 = 104;
        // The panel fits the message lines plus one row of choices.
        drawPanel(g, 0, 90, 208, (as.length + 2) * 14 + 4);
        for (int l = 0; l < as.length; l++)
        {
            drawText(g, 0, as[l], (208 - textWidth(0, as[l])) / 2, j1, textColor);
            j1 += 14;
        }

        for (int l1 = 0; l1 < ai.length; l1++)
        {
            // Choices are centred in the left and right quarters, x 52 and 156.
            int j2 = 208 * (l1 * 2 + 1) / 4 - font.stringWidth(texts[ai[l1]]) / 2;
            drawText(g, 0, texts[ai[l1]], j2, j1, 0);
            if (menuCursor == l1)
                g.drawRegion(images[3], 80, 0, 10, 10, 0, j2 - 9 - 2, j1 + 3, 0);
        }
    }

    // switch to another screen, setting the initial cursor
    public final void openScreen(int i) {
        // Each screen opens with the cursor on its first item by default. Screen 1 puts it on the
        // item for the screen being left (2..5 give 0..3), and screens 4, 5, 10 and 13 start on
        // the second item.
        menuCursor = 0;
        if (i == 1)
        {
            switch (screenId)
            {
                case 2:
                    menuCursor = 0; break;
                case 3:
                    menuCursor = 1; break;
                case 4:
                    menuCursor = 2; break;
                case 5:
                    menuCursor = 3; break;
                default:
                    break;
            }
        } else if (i == 4 || i == 5 || i == 10 || i == 13)
        {
            menuCursor = 1;
        }
        screenId = i;
        // Changing screens always asks for the border and labels to be redrawn.
        refreshMenu(true);
    }

    // menu screens on top of the game; returns false when no screen is open
    public final boolean updateScreen(Graphics g) throws Exception
    {
        // With no screen open, false lets run step the game. The pause menu opens on key bit
        // 0x400000 outside loading and the title when no fade runs, or on action bit 0x100 during
        // a game.
        if (screenId == 0)
        {
            if (ignoreFire)
                return false;
            if ((pressedKeys & 0x400000) != 0 && stateDelay == 0 && (currentState & ~0xffff) != 0 && (currentState & ~0xffff) != 196608
                    || (actionFlags & 0x100) != 0 && (currentState & ~0xffff) == 65536)
            {
                openScreen(2);
                renderFrame(g);
                return true;
            }
            return false;
        }
        // Every open screen draws over the current frame, and the HUD is flagged for a full
        // redraw.
        renderFrame(g);
        actionFlags |= 0xff;
        if (screenId != 1)
        {
            if (screenId == 2)        // pause menu
            {   showMenu = true;
                // Pause menu rows: labels are text indices, options the action codes, and
                // alwaysShown marks rows shown outside a game. In a game the cursor moves over
                // rows 0..3; outside it moves over 3..4 and starts on 3.
                int[] labels = { 71, 49, 48, 32, 33 };
                int[] options = { 1, 2, 4, 8, 16 };
                int[] alwaysShown = { 0, 0, 0, 1, 1 };
                int k;
                int l;
                if (!inGame)            // only sound and language outside a game
                {   k = 3;
                    l = 4;
                    if (menuCursor == 0)
                        menuCursor = 3; }
                else
                {   l = 3;
                    k = 0; }
                // Up and down keys wrap the cursor within k..l.
                if ((pressedKeys & 0xa0104) != 0)
                {   refreshMenu(true);
                    if ((pressedKeys & 0x20004) != 0)
                        menuCursor--;
                    else
                        menuCursor++;
                    if (menuCursor < k)
                        menuCursor = l;
                    if (menuCursor > l)
                        menuCursor = k;}
                if ((pressedKeys & 0x300020) != 0)
                    switch (options[menuCursor])
                    {
                        // Option 1 resumes, 2 asks about saving, 4 opens help at its first line, 8
                        // toggles sound bit 1 of flags, and 16 cycles to the next language.
                        case 1:
                            openScreen(0);
                            showMenu = false;
                            break;
                        case 2:
                            menuSet = 0;
                            openScreen(5);
                            break;
                        case 4:
                            openScreen(3);
                            scrollOffset = 0;
                            return true;
                        case 8:
                            flags ^= 1;
                            // Turning sound off clears soundId and plays track 47 through
                            // playMusicAt with looping off; turning it on restarts the game or
                            // title music.
                            if ((flags & 1) == 0)
                            {   soundId = -1;
                                playMusicAt(0, 47, false); }
                            else if (inGame)
                                playMusic(17);
                            else
                                playSound(0);
                            resetInput();
                            break;
                        case 16:
                            languageIndex++;
                            if (languageIndex >= languageCount)
                                languageIndex = 0;
                            applyLanguage();
                            resetInput();
                            refreshMenu(true);
                            break;
                        default:
                            break;
                    }
                // The panel is centred for the rows in range. For example, four rows give a
                // 60-pixel panel at y = (208 - 56) / 2 = 76.
                int l2 = (208 - 14 * (l - k + 1)) / 2;
                drawPanel(g, 0, l2, 208, 14 * (l - k + 1) + 4);
                int j3 = l2;
                for (int i4 = 0; i4 < l + 1; i4++)
                { if (inGame || alwaysShown[i4] != 0) {
                    drawText(g, 0, texts[labels[i4]], 26, j3, 0);
                    if (i4 == menuCursor)
                        g.drawRegion(images[3], 80, 0, 10, 10, 0, 17, j3 + 3, 0);
                    String s1 = " ";
                    // Row 3 shows the sound state and row 4 the current language name.
                    if (i4 == 3)
                        if ((flags & 1) != 0)
                            s1 = texts[35];
                        else
                            s1 = texts[36];
                    if (i4 == 4)
                        s1 = texts[29];
                    drawText(g, 0, s1, 186 - textWidth(0, s1) - 2, j3, 0);
                    j3 += 14; }}
                if ((pressedKeys & 0x400000) != 0)
                {   openScreen(0);
                    showMenu = false; }
            }
            else if (screenId == 3)            // help pages
            {            g.setColor(levelColor);
                         g.fillRect(0, 0, 208, 208);
                         g.drawImage(images[1], 49, 22, 0);
                // Left and right turn the help page with wrap-around, and a new page starts
                // scrolled to the top.
                if ((pressedKeys & 0x150070) != 0)
                {
                    menuCursor = (menuCursor + ((pressedKeys & 0x10010) != 0 ? -1 : 1) + menuItems.length) % menuItems.length;
                    scrollOffset = 0;
                }
                drawTextLine(g, menuItems[menuCursor][0], (208 - menuFont.stringWidth(menuItems[menuCursor][0])) / 2, 82, textColor, true);
                int j1 = 0;
                int i1 = 82 + lineHeight;
                // Element 0 of a page is its title and the rest are paragraphs, wrapped at 172
                // pixels. Only the 4 lines from scrollOffset are drawn, and an icon is shown next
                // to a paragraph's first line when that line is visible.
                for (int l4 = 1; l4 < menuItems[menuCursor].length; l4++)
                {
                    String as[] = wrapText(menuItems[menuCursor][l4], 172);
                    if (menuCursor < menuIcons.length && menuIcons[menuCursor].length > l4 && menuIcons[menuCursor][l4] != -1 && j1 >= scrollOffset && j1 < scrollOffset + 4)
                        drawIcon(g, 0, i1 + itemOffset, 5, menuIcons[menuCursor][l4]);
                    for (int i5 = 0; i5 < as.length; i5++)
                    {
                        if (j1 >= scrollOffset && j1 < scrollOffset + 4)
                        {
                            drawTextAt(g, as[i5], 19, i1, textColor);
                            i1 += lineHeight;
                        }
                        j1++;
                    }
                }

                if (menuCursor == 4)
                    drawTextAt(g, texts[54] + " " + midlet.getAppProperty("MIDlet-Version"), 19, i1, textColor);
                // Scrolling works only when the page has more than 4 lines, and is clamped to
                // 0..lines - 4.
                if ((pressedKeys & 0xa0104) != 0 && j1 > 4)
                    if ((pressedKeys & 0x20004) != 0)
                    {
                        scrollOffset--;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                    }
                    else
                    {
                        scrollOffset++;
                        if (scrollOffset >= j1 - 4)
                            scrollOffset = j1 - 4;
                    }
                int j5 = 208 - bottomMargin;
                // The page counter gets a leading space for page numbers 1..9.
                drawTextAt(g, (menuCursor < 9 ? " " : "") + (menuCursor + 1) + "/" + menuItems.length, 0, j5, textColor);
                int j6;
                if ((j6 = (lineHeight - 18) / 2) < 0)
                    j6 = 0;
                // Arrows show which keys apply: up only when scrolled, down only when more lines
                // are below. A pressed key moves its arrow 2 pixels.
                drawIcon(g, 64 - ((pressedKeys & 0x10010) != 0 ? 2 : 0), 190 - j6 + 4 - 1, 6, 1);
                if (scrollOffset > 0)
                    drawIcon(g, 84, 190 - j6 - ((pressedKeys & 0x20004) != 0 ? 2 : 0) + 4 - 1, 6, 0);
                if (j1 - 1 >= 4 && scrollOffset != j1 - 4)
                    drawIcon(g, 104, 190 - j6 + ((pressedKeys & 0x80100) != 0 ? 2 : 0) + 4 - 1, 6, 2);
                drawIcon(g, 124 + ((pressedKeys & 0x140060) != 0 ? 2 : 0), 190 - j6 + 4 - 1, 6, 3);
                if ((pressedKeys & 0x400000) != 0)
                    openScreen(0);
            }
            else if (screenId == 4)        // save slots: save (menuSet 0) or load
            {   inGame = false;
                g.setColor(levelColor);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(images[1], 49, 22, 0);
                String s;
                // menuSet 0 saves, and any other value loads.
                if (menuSet == 0)
                { s = texts[73]; }
                else
                { s = texts[74]; }
                drawText(g, 0, s, (208 - textWidth(0, s)) / 2, 91, 0);
                for (int l2 = 0; l2 < saveSlots.length; l2++)
                { String s3;
                    // A slot value of 0 is empty; otherwise it stores a levelCode, shown as
                    // world-stage.
                    if (saveSlots[l2] == 0)
                        s3 = texts[72];
                    else
                        s3 = texts[9] + " " + saveSlots[l2] / 7 + "-" + saveSlots[l2] % 7;
                    drawText(g, 0, s3, (208 - textWidth(0, s3)) / 2, 91 + (l2 + 2) * 14, 0);
                    if (saveIndex == l2)
                        g.drawRegion(images[3], 80, 0, 10, 10, 0, (208 - textWidth(0, s3)) / 2 - 9 - 2, 91 + (l2 + 2) * 14 + 3, 0);
                }

                int k3 = saveSlots.length - 1;
                // The slot cursor wraps over every slot.
                if ((pressedKeys & 0xa0104) != 0)
                {
                    if ((pressedKeys & 0x20004) != 0)
                        saveIndex--;
                    else
                        saveIndex++;
                    if (saveIndex < 0)
                        saveIndex = k3;
                    if (saveIndex > k3)
                        saveIndex = 0;
                }
                if ((pressedKeys & 0x700020) != 0)
                {
                    // Key bit 0x400000 goes back: to the save question when saving, or to the
                    // title when loading.
                    if ((pressedKeys & 0x400000) != 0)
                    {
                        if (menuSet == 0)
                        { openScreen(5);
                          saveIndex = 0; }
                        else
                        { switchState(196608);
                          openScreen(0);
                          showMenu = false;
                          inGame = false;
                          saveIndex = 0; }
                    } else
                    {
                        if (menuSet == 0)
                        { saveSlots[saveIndex] = levelCode;
                          saveSlotData(true, saveIndex);
                          switchState(196608);
                          openScreen(0);
                          resetInput();
                          showMenu = false;
                          inGame = false;
                          saveIndex = 0;
                          return true; }
                        // Empty slots cannot be loaded; the screen stays open.
                        if (saveSlots[saveIndex] == 0)
                        { return true; }
                        toggleMusic(true);
                        loadSlot(saveIndex);
                        resetSession();
                        switchState(65536);
                        saveSlotData(true, saveIndex);
                        openScreen(0);
                        saveIndex = 0;
                    }
                }
            }
            else if (screenId == 5)        // save game question
            {
                // Battle mode never saves: it returns straight to the title.
                if (mode == 1)
                {
                    switchState(196608);
                    openScreen(0);
                    showMenu = false;
                    inGame = false;
                    return true;
                }
                g.setColor(levelColor);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(images[1], 49, 22, 0);
                String s4[] = { texts[51], texts[52] };
                drawOptionMenu(g, s4);
                if ((pressedKeys & 0x700020) != 0)
                {
                    // Only the first choice, confirmed without key bit 0x400000, goes on to the
                    // slot list; anything else returns to the title.
                    if ((pressedKeys & 0x400000) == 0 && menuCursor == 0)
                        openScreen(4);
                    else
                    { switchState(196608);
                      showMenu = false;
                      inGame = false;
                      openScreen(0);
                    }
                }
            }
            else if (screenId == 10)        // open the save slots for loading
            { openScreen(4);
              menuSet = 1;
            }
            else if (screenId == 8)        // battle settings
            {
                g.setColor(levelColor);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(images[1], 49, 22, 0);
                int[] labels = { 37, 38, 39, 40 };
                // Up and down wrap the cursor over the four settings; left and right change the
                // setting it is on.
                if ((pressedKeys & 0xa0104) != 0)
                    menuCursor = (menuCursor + ((pressedKeys & 0x20004) != 0 ? -1 : 1) + labels.length) % labels.length;
                if ((pressedKeys & 0x50050) != 0)
                {
                    int j4 = (pressedKeys & 0x10010) != 0 ? -1 : 1;
                    switch (menuCursor)
                    {
                        case 0:
                            // Wraps within 1..5. For example, 5 plus 1 gives (5 + 1 + 4) % 5 + 1 =
                            // 1.
                            winsNeeded = (winsNeeded + j4 + 5 - 1) % 5 + 1;
                            break;
                        case 1:
                            // Wraps within 1..19 half-minutes.
                            battleTime = (battleTime + j4 + 19 - 1) % 19 + 1;
                            break;
                        case 2:
                            // Wraps within 2..4.
                            playerCount = (playerCount + j4 + 3 - 2) % 3 + 2;
                            break;
                        case 3:
                            // Wraps within 0..9.
                            extraHits = (extraHits + j4 + 10) % 10;
                            break;
                        default:
                            break;
                    }
                }
                for (int l4 = 0; l4 < labels.length; l4++)
                {
                    int k5 = 104 + l4 * 14;
                    drawText(g, 0, texts[labels[l4]], 26, k5, 0);
                    if (l4 == menuCursor)
                        g.drawRegion(images[3], 80, 0, 10, 10, 0, 15, k5 + 3, 0);
                    String s5 = "";
                    switch (l4)
                    {
                        case 0: s5 = Integer.toString(winsNeeded);
                                break;
                        // Half-minute units are shown as minutes with ":00" or ":30". For example,
                        // 3 shows "1:30".
                        case 1: s5 = battleTime / 2 + (battleTime % 2 == 0 ? ":00" : ":30");
                                break;
                        case 2: s5 = Integer.toString(playerCount);
                                break;
                        case 3: s5 = Integer.toString(extraHits);
                                break;
                        default:
                                break;
                    }
                    int k2 = 186 - textWidth(0, s5);
                    drawText(g, 0, s5, k2, k5, 0);
                    if (l4 == 3)
                        g.drawRegion(images[3], 90, 0, 10, 10, 0, k2 - 9 - 2, k5 + 3, 0);
                }

                // Starting a battle sets suspended, so updateGame spends its first intro tick
                // clearing the flag while the camera has already been placed at the dolly start.
                if ((pressedKeys & 0x300020) != 0)
                {
                    toggleMusic(true);
                    switchState(65536);
                    openScreen(0);
                    suspended = true;
                    cameraMode = 3;
                    cameraX = startX - dollyX / 30 * stateTimer;
                    cameraY = 256;
                    cameraZ = startZ - dollyZ / 30 * stateTimer;
                    setCameraView(cameraX, cameraY, cameraZ, 0, 30, 2304);
                    return true;
                }
                if ((pressedKeys & 0x400000) != 0)
                    openScreen(0);
            }
            else if (screenId == 12)
            {
                // On screen 12, confirm quits the application.
                if ((pressedKeys & 0x300020) != 0)
                    BomberMan3D.getInstance().quit();
            }
            else if (screenId == 13)        // quit question
            { String[] options = { texts[45], texts[46] };
              g.setColor(levelColor);
              g.fillRect(0, 0, 208, 208);
              g.drawImage(images[1], 49, 22, 0);
                drawOptionMenu(g, options);
                // Answering yes (first choice, without the back key) leaves through state 458752
                // and the farewell animation, which quits at its end.
                if ((pressedKeys & 0x700020) != 0)
                    if ((pressedKeys & 0x400000) == 0 && menuCursor == 0)
                    { stateTimer = 0;
                      openScreen(0);
                      switchState(458752);
                      playFarewell(g);
                      exiting = true; }
                    else
                        openScreen(0);
            }
            else if (screenId == 14 && (pressedKeys & 0x500020) != 0)
                openScreen(0);
        }
        // true means a screen was handled this frame, so run skips the game update.
        return true;
    }

    // app resumed: open the pause menu during a game
    public final void showNotify()
    {
        // Resuming during a game opens the pause menu, and keys held before the pause are dropped.
        if (inGame)
            openScreen(2);
        pendingKeys = 0;
        keyRepeat = 0;
    }

    // app paused
    public final void hideNotify()
    {
        // When not quitting, pausing the app turns off sound bit 1 and resets input, ignoring any
        // error.
        if (!exiting)
        {
            if ((flags & 1) != 0)
                flags ^= 1;
            try
            {
                resetInput();
            }
            catch (Exception e) { }
        }
        pauseAudio();
    }

    // load a count-prefixed list of images from a resource
    public final void loadImages(Image[] list, String path, boolean isFinish)
    {
        // The existing images are released and collected first, so old and new images are not held
        // at the same time.
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
                list[i] = null;

            System.gc();
        }
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(this.getClass().getResourceAsStream(path));
            // The resource is an int count followed by, for each image, an int byte length and the
            // PNG bytes. A failed image is printed and the next one is read.
            int j = datainputstream.readInt();
            for (int k = 0; k < j; k++)
                try
                {
                    byte png[] = new byte[datainputstream.readInt()];
                    datainputstream.readFully(png);
                    list[k] = Image.createImage(png, 0, png.length);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        // Closing is attempted in its own try, so a close that fails, or a stream that was never
        // opened, is ignored.
        try
        {
            datainputstream.close();
            return;
        }
        catch (Exception exception2)
        {
            return;
        }
    }

    /**
     * Fills effectImages from the resource "/e.bin"; playFarewell calls it before drawing.
     */
    public final void loadEffectImages()
    {
        loadImages(effectImages, "/e.bin", false);
    }

    // vertical gradient in equal bands
    public final void drawGradient(Graphics g, int x, int y, int w, int h, int r0, int g0, int b0, int r1, int g1, int b1, int bands)
    {
        // The height is split into bands of equal size, and any remainder is added to the first
        // band. For example, h 70 with 23 bands gives bands of 3 and a first band of 4.
        int bandH = h / bands;
        int rest = h - bandH * bands;
        for (int i4 = 0; i4 < bands; i4++)
        {
            // Each channel moves linearly from the start value toward the end value but never
            // reaches it: band i uses c0 + (c1 - c0) * i / bands. For example, red from 255 toward
            // 150 at band 22 of 23 gives 155. Negative values are clamped to 0.
            int r;
            if ((r = r0 + (r1 - r0) * i4 / bands) < 0)
                r = 0;
            int gr;
            if ((gr = g0 + (g1 - g0) * i4 / bands) < 0)
                gr = 0;
            int b;
            if ((b = b0 + (b1 - b0) * i4 / bands) < 0)
                b = 0;
            g.setColor(r, gr, b);
            if (i4 == 0)
                g.fillRect(x, y + i4 * bandH, w, bandH + rest);
            else
                g.fillRect(x, y + i4 * bandH + rest, w, bandH);
        }
    }

    // short farewell animation before quitting
    public final void playFarewell(Graphics g)
    {
        // Blocks the game thread: with stateTimer reset to 0 by the caller, it draws 9 frames 140
        // ms apart before quitting.
        loadEffectImages();
        playSound(9);
        stateTimer++;
        while (stateTimer < 10)
        {
            stateTimer++;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 208, 208);
            drawGradient(g, 0, getHeight() * 2 / 3, 208, 70, 255, 255, 255, 150, 150, 180, getHeight() / 3);
            // The frame index cycles the overlay images 1, 2, 3, 2, each with its own offset pair
            // from ai1, drawn under the base image at (78,45).
            int ai[] = { 0, 1, 2, 1 };
            int ai1[] = { -14, 11, -19, 19, -25, 34, -19, 19 };
            g.drawImage(effectImages[1 + ai[stateTimer % ai.length]], 78 + ai1[2 * (stateTimer % ai.length)], 45 + ai1[2 * (stateTimer % ai.length) + 1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(effectImages[0], 78, 45, Graphics.TOP | Graphics.LEFT);
            try
            {   Thread.sleep(140L); }
            catch (Exception e) { }
            // Each frame is pushed to the screen here, since run's loop is not running meanwhile.
            flushFrame();
        }
        stopSound();
        System.gc();
        BomberMan3D.getInstance().quit();
    }

    // bind 3D context to the buffer and clear the viewport
    public final void bindRenderTarget()
    {
        // The clip matches the 3D viewport, so the 22-pixel border drawn by the 2D passes is left
        // alone.
        buffer.setClip(22, 22, 164, 164);
        // Binds with depth buffering on and no extra hints, then clears to the background color.
        graphics3D.bindTarget(buffer, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }

    // track sprites near the camera
    public final void drawTrack()
    {
        // Track sprites are always drawn with plain alpha blending.
        if (altBlend)
        {
            compositingMode.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(compositingMode);
            altBlend = false;
        }
        for (int i = 0; i < trackEntries.length; i++)
        {
            int[] entry = trackEntries[i];
            // Entries outside a square of ±1792 units (7 cells) around the camera, or without a
            // prepared transform, are skipped.
            if (trackTransforms[i] != null && entry[2] >= cameraX - 1792 && entry[2] <= cameraX + 1792 && entry[4] >= cameraZ - 1792 && entry[4] <= cameraZ + 1792)
            {
                // trackRefs gives the sprite table and frame for each entry; the crop is then set
                // and the entry drawn with its own transform.
                int ai1[] = spriteTables[trackRefs[i][0]];
                int i2 = trackRefs[i][1] * 8;
                int l1 = ai1[i2 + 1];
                int i2_ = ai1[i2 + 2];
                int j2 = ai1[i2 + 3];
                int k2 = ai1[i2 + 4];
                if (spriteFrames[ai1[i2 + 0]] != null)
                {
                    spriteFrames[ai1[i2 + 0]].setCrop(l1, i2_, j2, k2);
                    graphics3D.render(spriteFrames[ai1[i2 + 0]], trackTransforms[i]);
                }
            }
        }
    }

    // soft walls and revealed items near the camera
    public final void drawMapTiles()
    {
        // The visible window is the camera position ±1792 units, shifted down to cell indices and
        // clamped to the map. For example, cameraX 3200 gives columns 5 up to 19.
        int firstRow = Math.max(0, cameraZ - 1792 >> 8);
        int endRow = Math.min(mapHeight, cameraZ + 1792 >> 8);
        int firstColumn = Math.max(0, cameraX - 1792 >> 8);
        int endColumn = Math.min(mapWidth, cameraX + 1792 >> 8);
        for (int i3 = firstRow; i3 < endRow; i3++)
        {
            for (int j3 = firstColumn; j3 < endColumn; j3++)
            {
                int ai2[];
                if ((ai2 = cells[j3 + i3 * mapWidth])[0] == 2)
                {
                    // A crumbling wall shows frame 1 + t * 4 / 30: t 8 gives 2, and from t 15 on
                    // the frame is 3 and the wall is no longer drawn.
                    if (ai2[5] > 0)
                    {
                        int crumble = 1 + ai2[5] * 4 / 30;
                        tileFrames[j3 + i3 * mapWidth][1] = crumble;
                        if (crumble >= 3) continue;
                    }
                    // tileFrames holds each cell's sprite table and frame; the wall is drawn with
                    // its prepared transform.
                    int ai22[] = spriteTables[tileFrames[j3 + i3 * mapWidth][0]];
                    int l2 = tileFrames[j3 + i3 * mapWidth][1] * 8;
                    int kl3 = ai22[l2 + 1];
                    int kl3_ = ai22[l2 + 2];
                    int l3 = ai22[l2 + 3];
                    int l3_ = ai22[l2 + 4];
                    if (spriteFrames[ai22[l2 + 0]] != null) {
                        spriteFrames[ai22[l2 + 0]].setCrop(kl3, kl3_, l3, l3_);
                        graphics3D.render(spriteFrames[ai22[l2 + 0]], tileTransforms[j3 + i3 * mapWidth]); }
                }
                else if (ai2[0] == 3 && ai2[5] <= 0)
                {
                    int y = ai2[1];
                    int frame = ai2[3];
                    if (ai2[2] < 15)
                        y += 64 * sinFixed(ai2[2] * 1024 / 15) >> 12;
                    else
                        y += 64;
                    spawnSprite(j3 * 256 + 128, y + 128 + 128, i3 * 256 + 128, 0, 0, -64, 22, frame, 0, 0, 0, 0);
                }
            }
        }
    }
}
