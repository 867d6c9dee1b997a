import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Base of the game canvas: state, resources, text, sound, input, level set-up and the play rules.
// GameCanvas holds the loop, the screens and the drawing.
public abstract class GameEngine extends Canvas
{
    // ===== program, frame and input ===== //

    MIDlet midlet;
    boolean debug;
    Image bufferImage;
    Graphics buffer;
    // Bit 0 is the sound setting; 0x20000 draws the level mesh, 0x40000 the characters, 0x80000
    // the laid bombs and map objects; 0x200 makes every frame one logic step.
    int flags = 0xe0001;
    int pendingKeys;
    int pressedKeys;
    int heldKeys;
    int inputState;
    int keyRepeat;
    int idleTicks;
    int actionFlags;
    int queuedActionFlags;
    int frameCounter;
    int frameDelta;
    int gameTicks;
    int animFrame;
    boolean blinkPhase;
    Random rnd;

    // ===== states and screens ===== //

    int currentState;
    int nextState;
    int stateDelay;
    int stateTimer;
    int loadStep;
    int loadStatus;
    int menuChoice;
    int screenId;
    int menuCursor;
    int menuSet;
    int saveIndex;
    int scrollOffset;
    boolean inGame;
    boolean showMenu;
    boolean hideHud = true;
    boolean suspended;
    boolean exiting;
    boolean ignoreFire;
    boolean canStart;
    boolean skipIntro;
    boolean borderPending;
    String activeMessage;

    // ===== text ===== //

    String[] texts = new String[75];
    String[] strings = new String[500];
    String[] localeCodes = new String[0];
    String[][] menuItems = new String[0][];
    int[][] menuIcons = new int[0][];
    int languageIndex = -1;
    int languageCount;
    // face, style and size of font and of menuFont, as /font holds them
    int[] fontSettings = { Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL };
    Font font;
    Font menuFont;
    int lineHeight;
    int itemOffset;
    int bottomMargin;
    int textColor = 0xffffff;
    String softKeyLeftText;
    String softKeyRightText;

    // ===== sound ===== //

    Player audioPlayer;
    int playingSound = -1;
    int pendingSound = -1;       // the sound waiting to be played
    int lastSound = -1;          // the last sound played
    int transitionTimer;
    int soundId = -1;            // the music asked for
    boolean musicOn = true;

    // ===== 3D and sprites ===== //

    Graphics3D graphics3D;
    Background background = new Background();
    Light light;
    Camera camera;
    Transform cameraTransform = new Transform();
    Transform modelTransform = new Transform();
    Transform batchTransform = new Transform();
    float aspectRatio = 1.0F;
    float unitScale = 1.0F / 256.0F;
    int originX;
    int originY;
    int groundX;
    int groundZ;
    CompositingMode compositingMode = new CompositingMode();
    CompositingMode altCompositingMode = new CompositingMode();
    Appearance appearance = new Appearance();
    Appearance altAppearance = new Appearance();
    boolean altBlend;
    OverlayRenderer overlayRenderer;
    Image[] images = new Image[4];
    Image[] effectImages = new Image[4];
    Node[] models;
    Sprite3D[] spriteFrames;
    Image2D[] spriteImages;
    int[][] spriteTables = buildSpriteTables();
    int[][] batchItems;
    float[][] spriteOffsets;
    int batchCount;
    int batchFlag;

    // ===== camera ===== //

    int cameraX;
    int cameraY;
    int cameraZ;
    int cameraMode;
    int viewYaw;                 // of the play view, degrees
    int viewTilt = 40;           // of the play view, degrees
    int viewDistance = 1536;     // of the play view, units
    int viewIndex;
    int animOffset;
    int startX;
    int startZ;
    int dollyX;
    int dollyZ;
    int shakeTimer;
    // bomb positions of the title intro, cells from (5, 3)
    int[] starCoords = { 5, 0, 8, 1, 10, 3, 8, 5, 5, 6, 2, 5, 0, 3, 2, 1 };
    int[] clockDigits = { 1, 1 };

    // ===== level ===== //

    int levelCode;
    int pendingLevel;
    int levelColor = 0x183868;
    int[] levelColors = { 0x183868, 0x382058 };
    // from levelCode 14 the look, messages and track of a stage come from world 1's stage
    int[] levelStart = { 7, 8, 9, 10, 11, 12, 13 };
    int levelVariant;
    int wallCount;
    byte[] header = new byte[4];
    int mapWidth;
    int mapHeight;
    int[][] cells = new int[0][8];
    byte[] cellData;
    int[][] propData = new int[0][6];
    int[][] tileFrames;
    Transform[] tileTransforms;
    Transform[] wallEntities;
    int[][] trackEntries = new int[0][17];
    int[][] trackRefs = new int[0][2];
    Transform[] trackTransforms = new Transform[0];

    // ===== entities: int[35] records, [0] == -1 when free ===== //

    int[][] players;             // player == players[0]
    int[] player;
    int[][] creatures;
    int[][] bombs;               // laid bombs
    int[][] risingWalls;         // soft walls that appear later
    int[][] projectiles;
    int[][] particles;
    int[][] mapObjects;
    int[][] numberPopups;
    int[][] markers;
    int[][] spawners;

    // ===== session and progress ===== //

    int mode;                    // 0 story, 1 battle
    int lives;
    int score;
    int bestScore;
    int timeLeft;
    int invulnTimer;
    int gameFlags;
    int battleRound = 1;
    int winsNeeded = 3;
    int battleTime = 3;          // in half minutes
    int playerCount = 2;
    int extraHits;               // of the player in battle
    int comboCount;
    int comboTimer;
    boolean[] cleared = new boolean[42];
    boolean[] unlocked = new boolean[42];
    int[] saveSlots = new int[3];

    // ===== level map and world select ===== //

    // slots 0..6 are a world's stages, 7 the way out to the world select
    int[][] tileCoords = { { 168, 130 }, { 36, 90 }, { 36, 50 }, { 80, 50 }, { 124, 50 }, { 124, 90 }, { 168, 90 }, { 36, 130 } };
    int[][] links = { { 7, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 6 }, { 6, 0 } };
    // per stage, the slot reached by up, left, down, right
    int[][] neighbors = { { 6, -1, -1, -1 }, { 2, -1, 7, -1 }, { -1, -1, 1, 3 }, { -1, 2, -1, 4 }, { -1, 3, 5, -1 }, { 4, -1, -1, 6 }, { -1, 5, 0, -1 } };
    int[][] directions = { { 0, -1 }, { -1, 0 }, { 0, 1 }, { 1, 0 } };
    /**
     * Each way takes an arrow and a digit: 0x20004 is UP with '2', 0x10010 is LEFT with '4',
     * 0x80100 is DOWN with '8', and 0x40040 is RIGHT with '6'.
     */
    int[] directionKeys = { 0x20004, 0x10010, 0x80100, 0x40040 };
    int[][] worldLinks = { { -1, -1, -1, 1 }, { -1, 0, -1, 2 }, { -1, 1, -1, -1 } };

    // ===== tables of the rules ===== //

    // creature types: hit points, speed, score, action and its length, flags (4 flies over soft
    // walls, 0x80 drawn as a model, 0x800 fast)
    static final int[][] CREATURES = {
        { 1, 12, 100, 0, 0, 0 }, { 1, 16, 200, 0, 0, 0 }, { 2, 12, 400, 0, 0, 0 }, { 1, 24, 500, 0, 0, 0x800 },
        { 1, 14, 600, 3, 15, 0 }, { 2, 14, 800, 3, 60, 0 }, { 1, 16, 300, 0, 0, 4 }, { 2, 20, 700, 0, 0, 0x804 },
        { 3, 12, 1000, 0, 0, 0 }, { 2, 12, 1000, 3, 45, 0 }, { 1, 14, 500, 11, 45, 0 }, { 2, 16, 800, 11, 60, 0 },
        { 1, 18, 300, 0, 0, 0 }, { 2, 18, 600, 0, 0, 0 }, { 3, 14, 900, 0, 0, 4 }, { 2, 16, 1000, 10, 62, 0 },
        { 2, 12, 1200, 3, 60, 0 }, { 3, 12, 1500, 3, 60, 0 }, { 1, 20, 400, 0, 0, 0x800 }, { 2, 20, 800, 0, 0, 0x800 },
        { 8, 8, 10000, 3, 60, 0x80 }, { 6, 10, 10000, 3, 60, 0 }, { 6, 8, 10000, 3, 60, 0 }, { 3, 8, 2000, 3, 60, 0 },
        { 3, 8, 2000, 3, 60, 0 } };
    // frames of the boss model's animations: idle, dying, hurt, attack, the second attack
    static final int[] MODEL_FRAMES = { 16, 24, 12, 20, 16 };
    // yaw, tilt and distance of the play views that the 0x400 key steps through
    static final int[][] VIEWS = { { 0, 40, 1536 }, { 0, 60, 2048 }, { 0, 25, 1024 }, { 45, 45, 1536 } };
    // life of a particle by type
    static final int[] PARTICLE_LIFE = { 15, 20, 30, 20, 20, 15, 20, 20, 20, 20, 20, 30, 45, 20, 20, 20 };

    // ===== frame, buffer and input ===== //

    // the 208x208 off-screen image that a frame is drawn into
    public Graphics createBuffer()
    {
        bufferImage = Image.createImage(208, 208);
        return bufferImage.getGraphics();
    }

    public void paint(Graphics g)
    {
        // Nothing is drawn from the buffer until createBuffer has made it.
        if (bufferImage != null)
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // A stage message stands over the play view until the OK soft key closes it.
        if (activeMessage != null && screenId == 0 && (currentState & ~0xffff) == 65536)
        {
            String[] lines = wrapText(activeMessage, 156);
            int h = lines.length * lineHeight + 8;
            // The box is centred on row 104, the middle of the 208-pixel screen, and spans the 164
            // pixels of the 3D view from 22; width 156 leaves 4 pixels each side.
            int y = 104 - h / 2;
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(22, y, 164, h);
            g.setColor(textColor);
            // One less than the fill, so the outline lies on the box's edge.
            g.drawRect(22, y, 163, h - 1);
            for (int i = 0; i < lines.length; i++)
                drawTextAt(g, lines[i], 26, y + 4 + i * lineHeight, textColor);
        }
    }

    // shows the frame drawn in the buffer
    public void flushFrame()
    {
        repaint();
        serviceRepaints();
    }

    // key bits: digit N is 1 << N, '*' 0x400, the arrows and fire 0x10000..0x100000, the soft keys
    // 0x200000 (left) and 0x400000 (right)
    int keyBits(int keyCode)
    {
        // Digit N sets bit N, so '5' gives 0x20.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (keyCode - KEY_NUM0);
        if (keyCode == KEY_STAR)
            return 0x400;
        // -6 and -7 are taken as the left and right soft keys.
        if (keyCode == -6)
            return 0x200000;
        if (keyCode == -7)
            return 0x400000;
        // getGameAction throws IllegalArgumentException for a code that is no key; such a key
        // gives no bits.
        try
        {
            switch (getGameAction(keyCode))
            {
                case LEFT: return 0x10000;
                case UP: return 0x20000;
                case RIGHT: return 0x40000;
                case DOWN: return 0x80000;
                case FIRE: return 0x100000;
                default: break;
            }
        }
        catch (Exception e) { }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bits = keyBits(keyCode);
        // Keys arrive on the event thread while the loop thread runs, so these fields change only
        // under the canvas lock.
        synchronized (this)
        {
            pendingKeys |= bits;
            heldKeys |= bits;
            // '#' asks for the pause menu during play
            if (keyCode == KEY_POUND)
                queuedActionFlags |= 0x100;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int bits = keyBits(keyCode);
        synchronized (this)
        {
            heldKeys &= ~bits;
        }
    }

    // the keys held now
    public int readInputState()
    {
        return heldKeys;
    }

    // forgets every key, so nothing pressed before carries into what comes next
    public void resetInput()
    {
        synchronized (this)
        {
            pendingKeys = 0;
            heldKeys = 0;
            queuedActionFlags = 0;
        }
        // Only the loop writes these two, never the key callbacks, so they are cleared outside the
        // lock.
        pressedKeys = 0;
        inputState = 0;
    }

    // ===== states ===== //

    public void switchState(int state)
    {
        queueState(state, true);
    }

    // asks for a state; with fade the switch waits for the midpoint of a 20-tick fade
    public void queueState(int state, boolean fade)
    {
        nextState = state;
        // A request for the state already current switches at once.
        stateDelay = fade && state != currentState ? 20 : 0;
    }

    // the screen changed: the border is cleared and everything drawn in it is drawn again
    public void refreshMenu(boolean all)
    {
        borderPending = true;
        if (all)
            actionFlags |= 0xff;
    }

    // ===== numbers ===== //

    // 0 .. n - 1
    public int random(int n)
    {
        // Zero or less gives 0, since nextInt throws on such bounds.
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    // 4096 per turn in, 4096 = 1.0 out
    public int sinFixed(int angle)
    {
        // A quarter turn is 1024: sinFixed(1024) is 4096 and sinFixed(3072) is -4096.
        return (int)Math.floor(Math.sin(angle * Math.PI / 2048.0) * 4096.0 + 0.5);
    }

    public int cosFixed(int angle)
    {
        // The cosine is the sine a quarter turn on.
        return sinFixed(angle + 1024);
    }

    public int rgb(int r, int g, int b)
    {
        // r, g and b must be 0..255, or they spill into the next channel.
        return r << 16 | g << 8 | b;
    }

    // ===== resources ===== //

    public void initResources()
    {
        rnd = new Random(System.currentTimeMillis());
        players = newEntities(4);
        player = players[0];
        creatures = newEntities(24);
        bombs = newEntities(24);
        risingWalls = newEntities(16);
        projectiles = newEntities(16);
        particles = newEntities(64);
        mapObjects = newEntities(24);
        numberPopups = newEntities(8);
        markers = newEntities(8);
        spawners = newEntities(8);
        unlocked[1] = true;
        unlocked[8] = true;
    }

    int[][] newEntities(int count)
    {
        int[][] list = new int[count][35];
        for (int i = 0; i < count; i++)
            setupEntity(list[i]);
        return list;
    }

    // the numbered data file id: the maps of a world (700 + world) and the tracks (600 + level)
    public InputStream openStream(int id)
    {
        // Gives null where no such file is bundled.
        return getClass().getResourceAsStream("/" + id + ".bin");
    }

    public boolean hasData(int id)
    {
        InputStream in = openStream(id);
        if (in == null)
            return false;
        try
        {
            in.close();
        }
        catch (Exception e) { }
        return true;
    }

    // text id of the current language: texts 0..74, image names 200+, stage messages 400+
    public String getString(int id)
    {
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    // the lines of a UTF-8 text resource, or null where there is none
    Vector readLines(String path) throws Exception
    {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null)
            return null;
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int c = reader.read(); c != -1; c = reader.read())
        {
            if (c == '\n')
            {
                // trim also drops the '\r' of a CRLF line.
                lines.addElement(line.toString().trim());
                line.setLength(0);
            }
            else
                line.append((char)c);
        }
        // The text after the last newline is a line too, so a file ending in one gives a last
        // empty line, which applyLanguage skips.
        lines.addElement(line.toString().trim());
        reader.close();
        return lines;
    }

    // the languages /lang0.txt, /lang1.txt, ...; the first line of each is its locale code
    public int countLanguages()
    {
        Vector codes = new Vector();
        try
        {
            // Counting stops at the first missing index, so the files must be numbered without
            // gaps; an error keeps the languages found before it.
            for (Vector lines; (lines = readLines("/lang" + codes.size() + ".txt")) != null; )
                codes.addElement(lines.elementAt(0));
        }
        catch (Exception e)
        {
            System.out.println("ex reading languages: " + e);
        }
        localeCodes = new String[codes.size()];
        codes.copyInto(localeCodes);
        return localeCodes.length;
    }

    // Reads the language languageIndex. Lines are "id text" for a text, "* title" for a new help
    // page, "-N text" for a help line with icon N of set 5, or "- text" for one without an icon.
    public void applyLanguage()
    {
        try
        {
            Vector lines = readLines("/lang" + languageIndex + ".txt");
            // A fresh array, so ids from the language read before do not show through.
            strings = new String[strings.length];
            Vector pages = new Vector();
            Vector icons = new Vector();
            Vector page = null;
            Vector pageIcons = null;
            // The first line is the locale code, not text.
            for (int i = 1; i < lines.size(); i++)
            {
                String s = (String)lines.elementAt(i);
                if (s.length() == 0 || s.charAt(0) == '#')
                    continue;
                int space = s.indexOf(' ');
                String text = space < 0 ? "" : s.substring(space + 1);
                if (s.charAt(0) == '*')
                {
                    page = new Vector();
                    pageIcons = new Vector();
                    pages.addElement(page);
                    icons.addElement(pageIcons);
                    page.addElement(text);
                    pageIcons.addElement(new Integer(-1));
                }
                else if (s.charAt(0) == '-')
                {
                    // A '-' line belongs to the page opened by the last '*' line, so a page must
                    // be opened before the first help line.
                    page.addElement(text);
                    // "-3 text" gives icon 3 and "- text" gives -1; a page title has -1 too.
                    String icon = s.substring(1, space < 0 ? s.length() : space);
                    pageIcons.addElement(new Integer(icon.length() == 0 ? -1 : Integer.parseInt(icon)));
                }
                else
                    strings[Integer.parseInt(s.substring(0, space))] = text;
            }
            for (int i = 0; i < texts.length; i++)
                texts[i] = strings[i] != null ? strings[i] : "";
            menuItems = new String[pages.size()][];
            menuIcons = new int[pages.size()][];
            for (int p = 0; p < pages.size(); p++)
            {
                Vector v = (Vector)pages.elementAt(p);
                Vector w = (Vector)icons.elementAt(p);
                menuItems[p] = new String[v.size()];
                v.copyInto(menuItems[p]);
                menuIcons[p] = new int[w.size()];
                for (int k = 0; k < w.size(); k++)
                    menuIcons[p][k] = ((Integer)w.elementAt(k)).intValue();
            }
        }
        catch (Exception e)
        {
            System.out.println("ex reading language " + languageIndex + ": " + e);
        }
        refreshMenu(true);
    }

    // /font: face, style and size bytes of font and of menuFont, then the text colour
    public void loadFonts(DataInputStream in) throws Exception
    {
        // The bytes come in the order of fontSettings: face, style and size of font, then of
        // menuFont.
        for (int i = 0; i < fontSettings.length; i++)
            fontSettings[i] = in.readUnsignedByte();
        textColor = in.readInt();
        in.close();
    }

    public void loadFont()
    {
        font = Font.getFont(fontSettings[0], fontSettings[1], fontSettings[2]);
        menuFont = Font.getFont(fontSettings[3], fontSettings[4], fontSettings[5]);
        lineHeight = menuFont.getHeight();
        // An 18-pixel icon is centred on a text line: lineHeight 24 gives 3, and a font under 18
        // pixels gives a negative offset.
        itemOffset = (lineHeight - 18) / 2;
        bottomMargin = lineHeight;
    }

    // ===== images, sprites and models ===== //

    // records {atlas, cropX, cropY, cropW, cropH, 0, 0, flags} of count frames of w x h, in rows
    // of a 256-pixel atlas
    static int[] frames(int atlas, int count, int w, int h)
    {
        int[] table = new int[count * 8];
        for (int i = 0; i < count; i++)
        {
            table[i * 8 + 0] = atlas;
            // Frames fill rows of 256 / w. With w 32 there are 8 a row, so frame 10 is cropped at
            // (64, 32); a w over 256 divides by zero.
            table[i * 8 + 1] = i % (256 / w) * w;
            table[i * 8 + 2] = i / (256 / w) * h;
            table[i * 8 + 3] = w;
            table[i * 8 + 4] = h;
        }
        return table;
    }

    static int[][] buildSpriteTables()
    {
        int[][] t = new int[115][];
        t[10] = frames(7, 56, 32, 32);            // players; 11..13 take atlases 8..10
        t[11] = new int[] { 10 };
        t[12] = new int[] { 10 };
        t[13] = new int[] { 10 };
        t[22] = frames(2, 16, 32, 32);            // items
        t[23] = frames(2, 20, 32, 32);            // laid bombs: kind * 4 + fuse frame
        t[24] = frames(2, 11, 16, 16);            // digits and the multiplier sign
        t[25] = frames(3, 5, 32, 32);             // soft wall and its crumble; 26 is the track
        for (int i = 30; i < 46; i++)
            t[i] = frames(0, 6, 32, 32);          // particles; 30 is fire
        for (int i = 60; i < 68; i++)
            t[i] = frames(4, 4, 32, 32);          // projectiles
        for (int i = 70; i < 84; i++)
            t[i] = frames(i, 8, 32, 32);          // map objects
        for (int i = 90; i < 115; i++)
            t[i] = frames(i, 40, 32, 32);         // creatures
        return t;
    }

    public void initSprites()
    {
        models = new Node[14];
        spriteFrames = new Sprite3D[120];
        spriteImages = new Image2D[120];
        batchItems = new int[256][8];
        spriteOffsets = new float[256][5];
    }

    // Atlas n as a sprite. The art is missing: every atlas is the blank sheet images[0].
    public void loadImage(int atlas)
    {
        // An atlas is made once; after freeAtlas the next call makes it again.
        if (spriteFrames[atlas] == null)
            setAtlas(atlas, images[0]);
    }

    void setAtlas(int atlas, Image image)
    {
        spriteImages[atlas] = new Image2D(Image2D.RGBA, image);
        spriteFrames[atlas] = new Sprite3D(true, spriteImages[atlas], appearance);
    }

    // player graphics: entry index of the pack at path (int count, then int length + PNG each)
    public void loadPackImage(int atlas, String path, int index)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            // The count is skipped and entries are passed by their lengths. An index past the last
            // ends in an exception that leaves the atlas as it was.
            in.readInt();
            for (int i = 0; i < index; i++)
                in.skipBytes(in.readInt());
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            setAtlas(atlas, Image.createImage(png, 0, png.length));
        }
        catch (Exception e)
        {
            System.out.println("ex loading " + path + " " + index + ": " + e);
        }
    }

    public void freeAtlas(int atlas)
    {
        spriteFrames[atlas] = null;
        spriteImages[atlas] = null;
    }

    public void freeModel(int model)
    {
        models[model] = null;
    }

    // Model n. The models are missing: each is a blank placeholder group.
    public void loadModel(int model)
    {
        if (models[model] == null)
            models[model] = new Group();
    }

    // what a prop of table n draws with
    public void loadPropSprites(int table)
    {
        loadImage(table);
    }

    // the graphics of a creature type
    public void loadCreature(int type)
    {
        loadImage(90 + type);
        if (type == 20)
        {
            loadModel(0);
            loadModel(8);
        }
    }

    // frames of animation anim of model n
    public int modelFrames(int model, int anim)
    {
        return MODEL_FRAMES[anim];
    }

    // queues a sprite of a table frame at (x, y, z) moved by (dx, dy, dz), for drawSpriteBatch
    public void spawnSprite(int x, int y, int z, int dx, int dy, int dz, int table, int frame, int flag, int scaleX, int scaleY, int rotation)
    {
        // A full batch drops further sprites until flushBatch empties it.
        if (batchCount >= batchItems.length)
            return;
        int[] item = batchItems[batchCount];
        item[5] = table;
        item[6] = frame;
        item[7] = flag;
        float[] o = spriteOffsets[batchCount];
        // Map to 3D: x stays x, the map's z becomes -y, and height becomes z. A 256-unit cell is
        // 1.0, so x = originX + 512 lands at 2.0.
        o[0] = (x + dx - originX) * unitScale;
        o[1] = (-(z + dz) + originY) * unitScale;
        o[2] = (y + dy) * unitScale;
        // 4096 is a scale of 1.0.
        o[3] = scaleX / 4096.0F;
        o[4] = scaleY / 4096.0F;
        batchCount++;
    }

    public void flushBatch(int flag)
    {
        batchCount = 0;
    }

    // the camera looks at (x, y, z) from dist units, turned yaw degrees round and tilt degrees down
    public void setCameraView(int x, int y, int z, int yaw, int tilt, int dist)
    {
        // Yaw in degrees becomes 4096 a turn: 90 gives 1024.
        animOffset = yaw * 4096 / 360;
        cameraTransform.setIdentity();
        cameraTransform.postTranslate((x - originX) * unitScale, (-z + originY) * unitScale, y * unitScale);
        cameraTransform.postRotate(yaw, 0.0F, 0.0F, 1.0F);
        // Tilt 90 leaves the camera looking straight down the height axis; tilt 40 leans it 50
        // degrees from that.
        cameraTransform.postRotate(90 - tilt, 1.0F, 0.0F, 0.0F);
        // The camera backs off along its own view axis; dist 1536 puts it six cells from the
        // target.
        cameraTransform.postTranslate(0.0F, 0.0F, dist * unitScale);
        graphics3D.setCamera(camera, cameraTransform);
    }

    public void setCameraTarget(int x, int y, int z)
    {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    // the next play view
    public void cycleView()
    {
        // After the last of the four views, it wraps to the first.
        viewIndex = (viewIndex + 1) % VIEWS.length;
        viewYaw = VIEWS[viewIndex][0];
        viewTilt = VIEWS[viewIndex][1];
        viewDistance = VIEWS[viewIndex][2];
    }

    // ===== 2D drawing ===== //

    public void drawText(Graphics g, int fontId, String s, int x, int y, int color)
    {
        g.setClip(0, 0, 208, 208);
        g.setFont(font);
        // Colour 0 means textColor, so this call cannot draw black.
        g.setColor(color == 0 ? textColor : color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int textWidth(int fontId, String s)
    {
        return font.stringWidth(s);
    }

    // value with at least digits digits
    public void drawNumber(Graphics g, int x, int y, int fontId, int value, int digits)
    {
        String s = Integer.toString(value);
        // A value of 7 with 3 digits draws "007".
        while (s.length() < digits)
            s = "0" + s;
        drawText(g, fontId, s, x, y, 0);
    }

    // icon index of set (2 player heads, 3 map, 4 star, 5 HUD and help, 6 arrows): 18x18 cells of
    // images[2], a row per set
    public void drawIcon(Graphics g, int x, int y, int set, int index)
    {
        g.setClip(0, 0, 208, 208);
        // Set 2 is the top row, so icon 3 of set 4 is cut at (54, 36).
        g.drawRegion(images[2], index * 18, (set - 2) * 18, 18, 18, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // an icon centred on (x, y), scaled by scaleX and scaleY (4096 = 1.0)
    public void drawIconAt(Graphics g, int x, int y, int scaleX, int scaleY, int set, int index)
    {
        // 4096 keeps 18 pixels and 2048 gives 9; below 228 the size rounds to 0 and nothing is
        // drawn.
        int w = 18 * scaleX >> 12;
        int h = 18 * scaleY >> 12;
        if (w <= 0 || h <= 0)
            return;
        int[] src = new int[18 * 18];
        images[2].getRGB(src, 0, 18, index * 18, (set - 2) * 18, 18, 18);
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                dst[i + j * w] = src[i * 18 / w + j * 18 / h * 18];
        g.setClip(0, 0, 208, 208);
        g.drawRGB(dst, 0, w, x - w / 2, y - h / 2, w, h, true);
    }

    // a line of the help font, underlined when underline is set
    public void drawTextLine(Graphics g, String s, int x, int y, int color, boolean underline)
    {
        drawTextAt(g, s, x, y, color);
        if (underline)
            g.drawLine(x, y + lineHeight - 1, x + menuFont.stringWidth(s), y + lineHeight - 1);
    }

    public void drawTextAt(Graphics g, String s, int x, int y, int color)
    {
        g.setClip(0, 0, 208, 208);
        g.setFont(menuFont);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // s broken into lines of the help font no wider than width
    public String[] wrapText(String s, int width)
    {
        Vector lines = new Vector();
        String line = null;
        for (int i = 0; i < s.length(); )
        {
            // Words split at single spaces. A word wider than width takes a line of its own and is
            // never broken; an empty s gives no lines.
            int j = s.indexOf(' ', i);
            if (j < 0)
                j = s.length();
            String word = s.substring(i, j);
            i = j + 1;
            String longer = line == null ? word : line + " " + word;
            if (line != null && menuFont.stringWidth(longer) > width)
            {
                lines.addElement(line);
                line = word;
            }
            else
                line = longer;
        }
        if (line != null)
            lines.addElement(line);
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // clears the border round the 3D view, where the HUD and the soft key labels stand
    public void clearBorder()
    {
        buffer.setClip(0, 0, 208, 208);
        // 144 is the colour 0x000090.
        buffer.setColor(144);
        // Strips of 22 pixels at the top and bottom, then left and right between them, leave the
        // 164 x 164 view from (22, 22).
        buffer.fillRect(0, 0, 208, 22);
        buffer.fillRect(0, 186, 208, 22);
        buffer.fillRect(0, 22, 22, 164);
        buffer.fillRect(186, 22, 22, 164);
        borderPending = false;
    }

    // ===== sound ===== //

    // the sounds that loop: the title, the level map and the play music
    public boolean isLooping(int id)
    {
        return id == 0 || id == 1 || id == 17;
    }

    // queues sound id; the loop plays it when its spacing timer allows
    public void playSound(int id)
    {
        // With sound off (bit 0 clear) the request is dropped, not kept for later.
        if ((flags & 1) != 0)
            pendingSound = id;
    }

    public void playMusic(int id)
    {
        soundId = id;
        playSound(id);
    }

    // plays /id.wav now, in place of what plays; a loop already playing goes on
    public void playMusicAt(int slot, int id, boolean loop)
    {
        // Only a loop of the same id carries on; a one-shot sound always starts over.
        if (loop && id == playingSound && audioPlayer != null)
            return;
        stopSound();
        try
        {
            audioPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            // -1 loops without end.
            audioPlayer.setLoopCount(loop ? -1 : 1);
            audioPlayer.start();
            playingSound = id;
        }
        catch (Exception e)
        {
            // A sound that fails to start leaves nothing playing, and playingSound stays -1.
            audioPlayer = null;
        }
    }

    public void stopSound()
    {
        if (audioPlayer != null)
            try
            {
                audioPlayer.close();
            }
            catch (Exception e) { }
        audioPlayer = null;
        playingSound = -1;
    }

    public void pauseAudio()
    {
        stopSound();
    }

    // whether the play music starts with the next stage
    public void toggleMusic(boolean on)
    {
        musicOn = on;
        if (!on)
            stopSound();
    }

    // ===== saved data ===== //

    static long bits(boolean[] b)
    {
        // Up to 64 flags fit in the long; cleared and unlocked have 42.
        long v = 0;
        for (int i = 0; i < b.length; i++)
            if (b[i])
                v |= 1L << i;
        return v;
    }

    static void unpack(long v, boolean[] b)
    {
        for (int i = 0; i < b.length; i++)
            b[i] = (v & 1L << i) != 0;
    }

    // record id of a store, or null where there is none
    static byte[] readRecord(String name, int id)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Record ids start at 1; a store with fewer records gives null.
            byte[] data = rs.getNumRecords() >= id ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // record id of a store, made with the ones before it where missing
    static void writeRecord(String name, int id, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Empty records fill the ids below, since setRecord needs an existing id and each new
            // record takes the next one.
            while (rs.getNumRecords() < id)
                rs.addRecord(new byte[0], 0, 0);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("ex saving " + name + ": " + e);
        }
    }

    // language, sound, best score, cleared and unlocked stages
    public void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is 22 bytes: language, sound bit, best score, then the two 42-bit sets;
            // hasSaveData reads them in this order.
            out.writeByte(languageIndex);
            out.writeByte(flags & 1);
            out.writeInt(bestScore);
            out.writeLong(bits(cleared));
            out.writeLong(bits(unlocked));
            writeRecord("progress", 1, bytes.toByteArray());
        }
        catch (Exception e) { }
    }

    // reads the saved slots and progress; false at the first start
    public boolean hasSaveData()
    {
        // The slots are read even where no progress record exists.
        for (int i = 0; i < saveSlots.length; i++)
            saveSlotData(false, i);
        byte[] data = readRecord("progress", 1);
        if (data == null)
            return false;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            languageIndex = in.readByte();
            // Only the sound bit comes from the record; the other flags stay.
            flags = flags & ~1 | in.readByte();
            bestScore = in.readInt();
            unpack(in.readLong(), cleared);
            unpack(in.readLong(), unlocked);
        }
        catch (Exception e)
        {
            return false;
        }
        // readByte is signed, so a saved -1 (no language chosen) reads back as -1 and is set to 0
        // here. The test needs languageCount counted first.
        if (languageIndex < 0 || languageIndex >= languageCount)
            languageIndex = 0;
        return true;
    }

    // writes (write) or reads save slot slot, a levelCode where 0 is empty
    public void saveSlotData(boolean write, int slot)
    {
        if (write)
        {
            int v = saveSlots[slot];
            writeRecord("slots", slot + 1, new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v });
            return;
        }
        byte[] data = readRecord("slots", slot + 1);
        // & 0xff undoes the sign of each byte, so a stored 200 reads back as 200, not -56. A
        // missing or short record means an empty slot.
        saveSlots[slot] = data == null || data.length < 4 ? 0 : (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    // a saved game starts at its stage
    public void loadSlot(int slot)
    {
        mode = 0;
        levelCode = saveSlots[slot];
    }

    // On entering game over or the ending summary: the best score and its new-record flag. Their
    // keys are their own (no pause menu) until they are left.
    public void recordBestScore()
    {
        ignoreFire = true;
        borderPending = true;
        // Only a new best is saved, and 0x20 of gameFlags marks it.
        if (score > bestScore)
        {
            bestScore = score;
            gameFlags |= 0x20;
            saveProgress();
        }
        else
            gameFlags &= ~0x20;
    }

    // ===== level set-up ===== //

    // an empty level and a new battle: round 1, no wins
    public void clearLevel()
    {
        int[][][] lists = { players, creatures, bombs, risingWalls, projectiles, particles, mapObjects, numberPopups, markers, spawners };
        for (int l = 0; l < lists.length; l++)
            for (int i = 0; i < lists[l].length; i++)
                setupEntity(lists[l][i]);
        // The wins are cleared here by hand, since setupEntity leaves them.
        for (int i = 0; i < players.length; i++)
            players[i][25] = 0;
        battleRound = 1;
        mapWidth = 0;
        mapHeight = 0;
        cells = new int[0][8];
        trackEntries = new int[0][17];
        activeMessage = null;
    }

    // a free record with the starting abilities; battle wins [25] stay
    public void setupEntity(int[] e)
    {
        // [25] keeps a player's battle wins through every reset. [16] -1 means no held or carried
        // bomb, and [23] -1 means no chosen way.
        for (int i = 0; i < e.length; i++)
            if (i != 25)
                e[i] = 0;
        e[0] = -1;
        e[1] = 1;
        e[16] = -1;
        e[23] = -1;
        firstAbilities(e);
    }

    // one bomb at once, fire of range 2, speed 24
    void firstAbilities(int[] e)
    {
        e[17] = 1;
        e[18] = 2;
        e[19] = 24;
    }

    // per cell: the soft wall's sprite, its place and the place of the fire drawn there
    public void resetMap()
    {
        int n = mapWidth * mapHeight;
        tileFrames = new int[n][2];
        tileTransforms = new Transform[n];
        wallEntities = new Transform[n];
        for (int i = 0; i < n; i++)
        {
            // Cells are placed by their centres: with mapWidth 4, cell 5 is at x 384, z 384.
            int x = i % mapWidth * 256 + 128;
            int z = i / mapWidth * 256 + 128;
            tileFrames[i][0] = 25;
            tileTransforms[i] = placeAt(x, getGroundHeight(x, z) + 128, z);
            wallEntities[i] = placeAt(x, getGroundHeight(x, z) + 128, z);
        }
        // the intro sweeps over the map from its far corner
        startX = mapWidth * 256;
        startZ = mapHeight * 256;
        dollyX = mapWidth * 256 * 2 / 3;
        dollyZ = mapHeight * 256 / 3;
    }

    Transform placeAt(int x, int y, int z)
    {
        Transform t = new Transform();
        t.postTranslate((x - originX) * unitScale, (-z + originY) * unitScale, y * unitScale);
        return t;
    }

    // the first byte of a cell is its height in steps of 128 units
    public int getGroundHeight(int x, int z)
    {
        // Negative places shift to negative cells, which lie outside and give height 0.
        if (!isInside(x >> 8, z >> 8))
            return 0;
        // Each cell has four bytes. The height byte is signed, so a cell can lie below 0.
        return cellData[((x >> 8) + (z >> 8) * mapWidth) * 4] * 128;
    }

    public boolean isInside(int x, int y)
    {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    // a step of the ground from cell (x0, y0) up or down to the open neighbour (x1, y1)
    public boolean canMoveBetween(int x0, int y0, int x1, int y1)
    {
        // Only a move between different heights counts as a step.
        return isOpen(x0, y0, x1, y1) && cells[x1 + y1 * mapWidth][1] != cells[x0 + y0 * mapWidth][1];
    }

    // the ground lets a walker from cell (x0, y0) into the neighbour (x1, y1): neither solid nor a
    // pillar, and less than three steps up
    boolean isOpen(int x0, int y0, int x1, int y1)
    {
        if (!isInside(x0, y0) || !isInside(x1, y1))
            return false;
        int[] to = cells[x1 + y1 * mapWidth];
        // A rise of up to two steps passes: from height 0 into 256 is open, into 384 is not. A
        // drop of any depth is allowed.
        return to[0] != 1 && to[0] != 4 && to[1] < cells[x0 + y0 * mapWidth][1] + 384;
    }

    // a soft wall that rises on cell (x, y) arg seconds into the stage
    public void placeWall(int x, int y, int arg)
    {
        spawn(risingWalls, 0, x * 256 + 128, 0, y * 256 + 128, arg * 30);
    }

    int[] freeEntity(int[][] list)
    {
        for (int i = 0; i < list.length; i++)
            if (list[i][0] == -1)
                return list[i];
        return null;
    }

    // a new record of a type at (x, y, z) in the first free slot of list, for life ticks; null
    // where the list is full
    int[] spawn(int[][] list, int type, int x, int y, int z, int life)
    {
        // setupEntity clears a reused record, so nothing from its last use carries over.
        int[] e = freeEntity(list);
        if (e == null)
            return null;
        setupEntity(e);
        e[0] = type;
        e[2] = x;
        e[3] = y;
        e[4] = z;
        e[11] = life;
        return e;
    }

    // a creature of a type on cell (x, y); battles have none
    public void placeCreature(int x, int y, int type)
    {
        // In battle (mode 1) no creature is made.
        int[] e = mode == 1 ? null : spawn(creatures, type, x * 256 + 128, getGroundHeight(x * 256 + 128, y * 256 + 128), y * 256 + 128, 0);
        if (e == null)
            return;
        // Bit 1 is always set, plus the type's flags. The first action comes after 60 to 179
        // ticks.
        e[1] = 1 | CREATURES[type][5];
        e[8] = random(4) * 1024;
        e[14] = 60 + random(120);
        e[17] = CREATURES[type][0];
    }

    // a map object of a type over the w x h cells from (x, y), turned yaw; p is its prop record
    public void placeProp(int x, int y, int w, int h, int yaw, int type, int p)
    {
        // The centre of the footprint: x 2 and w 2 give (4 + 2) * 128 = 768, the line between
        // cells 2 and 3.
        int[] e = spawn(mapObjects, type, (x * 2 + w) * 128, getGroundHeight((x * 2 + w) * 128, (y * 2 + h) * 128), (y * 2 + h) * 128, 0);
        if (e == null)
            return;
        e[8] = yaw;
        e[13] = p;
    }

    // each track entry takes the record of the same index in table 26
    public void linkTrack()
    {
        trackRefs = new int[trackEntries.length][2];
        for (int i = 0; i < trackEntries.length; i++)
        {
            trackRefs[i][0] = 26;
            // The frame of table 26 is the entry's own field 0.
            trackRefs[i][1] = trackEntries[i][0];
        }
    }

    // places the track entries; one outside the map is left out (no transform)
    public void placeTrack()
    {
        trackTransforms = new Transform[trackEntries.length];
        for (int i = 0; i < trackEntries.length; i++)
        {
            int[] t = trackEntries[i];
            // A track entry off the map keeps a null transform, which drawing has to skip.
            if (isInside(t[2] >> 8, t[4] >> 8))
                trackTransforms[i] = placeAt(t[2], t[3], t[4]);
        }
    }

    // the stage's message (text id), if it has one, shown until OK closes it
    public void showMessage(int kind, int id)
    {
        activeMessage = getString(id);
    }

    // A stage starts with the players' first abilities; the story is played by player 0 alone. A
    // new game (from the title, or after the last life) gives three lives and no score; the level
    // map and the world select keep the progress.
    public void resetSession()
    {
        // State 196608 starts a new game, and so does any state entered with no lives left.
        if (currentState == 196608 || lives <= 0)
        {
            lives = 3;
            score = 0;
        }
        for (int i = 0; i < players.length; i++)
        {
            int[] e = players[i];
            // In the story only player 0 takes part; the others are freed.
            if (mode == 0 && i > 0)
                e[0] = -1;
            e[12] = 0;
            firstAbilities(e);
            e[20] = 0;
            e[21] = 0;
            for (int k = 27; k < 35; k++)
                e[k] = 0;
        }
        // Entering the level map or the world select saves the progress.
        if (currentState == 131072 || currentState == 262144)
            saveProgress();
        actionFlags |= 2;
    }

    // a battle player: the computer drives every one but player 0
    public void placeEntity(int[] e)
    {
        e[3] = getGroundHeight(e[2], e[4]);
        e[22] = 0;
        // [26] 0 means the keys steer; 1 means the computer does.
        e[26] = e == player ? 0 : 1;
    }

    // ===== play rules ===== //

    int cellOf(int[] e)
    {
        return (e[2] >> 8) + (e[4] >> 8) * mapWidth;
    }

    // the laid bomb resting on cell (x, y), or -1
    int bombAt(int x, int y)
    {
        for (int i = 0; i < bombs.length; i++)
        {
            int[] b = bombs[i];
            if (b[0] != -1 && b[9] == 0 && b[2] >> 8 == x && b[4] >> 8 == y)
                return i;
        }
        return -1;
    }

    // whether e may walk from cell (x0, y0) into (x1, y1): soft walls stop all but wall walkers
    // (power-up 2, flying creatures), bombs all but bomb walkers (power-up 1)
    boolean canEnter(int[] e, int x0, int y0, int x1, int y1, boolean isPlayer)
    {
        if (!isOpen(x0, y0, x1, y1))
            return false;
        if (cells[x1 + y1 * mapWidth][0] == 2 && (isPlayer ? (e[20] & 2) == 0 : (e[1] & 4) == 0))
            return false;
        return bombAt(x1, y1) == -1 || isPlayer && (e[20] & 1) != 0;
    }

    // Moves e up to speed units in direction dir (0 up, 1 left, 2 down, 3 right), first lining up
    // with the centre of its row or column; false when the way is shut.
    boolean moveEntity(int[] e, int dir, int speed, boolean isPlayer)
    {
        int[] d = directions[dir];
        e[8] = dir * 1024;
        int cx = e[2] >> 8;
        int cz = e[4] >> 8;
        int mx = cx * 256 + 128;
        int mz = cz * 256 + 128;
        // Off the centre line of its way, a walker first slides back onto that line by up to speed
        // a tick, and it does not go forward in that tick.
        if (d[0] != 0 && e[4] != mz)
            e[4] += Math.max(-speed, Math.min(speed, mz - e[4]));
        else if (d[1] != 0 && e[2] != mx)
            e[2] += Math.max(-speed, Math.min(speed, mx - e[2]));
        else
        {
            // along: how far e stands past its cell centre in the direction of travel; a step
            // ends on the centre ahead, where walkers choose their way
            int along = d[0] != 0 ? (e[2] - mx) * d[0] : (e[4] - mz) * d[1];
            // A walker short of its centre steps only as far as the centre. At speed 24, moving
            // right from x 368, the centre 384 is 16 away, so the step is 16 and the walker stops
            // on it.
            int step = along < 0 ? Math.min(speed, -along) : speed;
            // At or past the centre the next cell is checked; a shut way sets the walker back onto
            // its centre along the way of travel.
            if (along >= 0 && !canEnter(e, cx, cz, cx + d[0], cz + d[1], isPlayer))
            {
                e[2] = d[0] != 0 ? mx : e[2];
                e[4] = d[1] != 0 ? mz : e[4];
                return false;
            }
            e[2] += d[0] * step;
            e[4] += d[1] * step;
        }
        e[3] = getGroundHeight(e[2], e[4]);
        return true;
    }

    boolean atCentre(int[] e)
    {
        return (e[2] & 255) == 128 && (e[4] & 255) == 128;
    }

    // Lays e's bomb on its cell: kind from the special [21], range [18] (10 for kind 3 or
    // power-up 0x10), at most [17] at once. Returns false where none can be laid.
    boolean layBomb(int[] e)
    {
        int x = e[2] >> 8;
        int z = e[4] >> 8;
        int count = 0;
        // Every bomb whose owner [13] equals e[0] counts, held and thrown ones too. The limit is
        // per player only while players differ in [0].
        for (int i = 0; i < bombs.length; i++)
            if (bombs[i][0] != -1 && bombs[i][13] == e[0])
                count++;
        int[] b = freeEntity(bombs);
        // A bomb needs a free slot, room under the limit [17], a plain floor cell and no bomb
        // resting there.
        if (b == null || count >= e[17] || cells[x + z * mapWidth][0] != 0 || bombAt(x, z) != -1)
            return false;
        setupEntity(b);
        b[0] = e[21];
        b[2] = x * 256 + 128;
        b[4] = z * 256 + 128;
        b[3] = getGroundHeight(b[2], b[4]);
        // 90 ticks are 3 seconds at the 30 ticks a second that placeWall uses; kind 4 burns half
        // as long.
        b[11] = b[0] == 4 ? 45 : 90;
        b[13] = e[0];
        b[14] = bombRange(e);
        return true;
    }

    int bombRange(int[] e)
    {
        return e[21] == 3 || (e[20] & 0x10) != 0 ? 10 : e[18];
    }

    // Fire from cell (x, z) to range cells in each direction. Solid cells and pillars stop it; the
    // first soft wall crumbles and stops it, unless pierce; a revealed item burns and stops it. With
    // mark set, the cells are only marked there (the computer's danger map).
    void blast(int x, int z, int range, boolean pierce, boolean[] mark)
    {
        // The bomb's own cell always burns; only the arms can be stopped.
        fire(x, z, mark);
        for (int dir = 0; dir < 4; dir++)
        {
            for (int r = 1; r <= range; r++)
            {
                int fx = x + directions[dir][0] * r;
                int fz = z + directions[dir][1] * r;
                if (!isInside(fx, fz))
                    break;
                int[] cell = cells[fx + fz * mapWidth];
                // Solid cells and pillars stop the fire before they are lit or marked.
                if (cell[0] == 1 || cell[0] == 4)
                    break;
                if (mark != null)
                {
                    mark[fx + fz * mapWidth] = true;
                    // In the danger map the soft wall or item cell itself is marked, as the real
                    // fire lights it too.
                    if (cell[0] == 2 && !pierce || cell[0] == 3)
                        break;
                    continue;
                }
                if (cell[0] == 2 || cell[0] == 3)
                {
                    // The cell's [5] is started only where it is not running yet, so a second
                    // blast does not set it back.
                    if (cell[5] <= 0)
                        cell[5] = 1;
                    // The wall or item cell burns for 30 ticks as well and hurts whoever stands in
                    // it.
                    cell[4] = 30;
                    if (cell[0] == 3 || !pierce)
                        break;
                    continue;
                }
                // A floor cell burns and sets off a bomb resting there, which chains through
                // explode.
                fire(fx, fz, null);
            }
        }
    }

    // lights cell (x, z) and sets off a bomb resting there
    void fire(int x, int z, boolean[] mark)
    {
        if (mark != null)
        {
            mark[x + z * mapWidth] = true;
            return;
        }
        cells[x + z * mapWidth][4] = 30;
        int b = bombAt(x, z);
        if (b != -1)
            explode(bombs[b]);
    }

    void explode(int[] b)
    {
        int kind = b[0];
        // freed first, so a chain of bombs does not come back to it
        b[0] = -1;
        blast(b[2] >> 8, b[4] >> 8, b[14], kind == 2, null);
        spawnParticle(b[2], b[3] + 128, b[4], 0, 0, 0, 0);
        shakeTimer = Math.max(shakeTimer, 6);
    }

    // a hit on a player: an extra hit [22] takes it, hit protection [12] ignores it, otherwise the
    // player starts dying
    public void hitPlayer(int[] e)
    {
        // Free or dying players, and those still protected by [12], take nothing.
        if (e[0] == -1 || e[9] == 2 || e[12] > 0)
            return;
        if (e[22] > 0)
        {
            e[22]--;
            // After an extra hit is used, 60 ticks of protection keep one blast from taking two.
            e[12] = 60;
            return;
        }
        // A held bomb is put down first, so it is not left over a dead player.
        if (e[16] != -1)
            dropBomb(e);
        startAction(e, 2, 45);
    }

    // the bomb that e holds rests on e's cell again
    void dropBomb(int[] e)
    {
        int[] b = bombs[e[16]];
        e[16] = -1;
        b[9] = 0;
        b[1] &= ~8;
        b[2] = (e[2] >> 8) * 256 + 128;
        b[4] = (e[4] >> 8) * 256 + 128;
        b[3] = getGroundHeight(b[2], b[4]);
    }

    // the end of a player's death: in battle he is out, in the story a life is lost and the stage
    // starts again, or the game is over
    void playerDown(int[] e)
    {
        if (mode == 1)
        {
            e[0] = -1;
            return;
        }
        lives--;
        actionFlags |= 2;
        switchState(lives > 0 ? 65536 : 65552);
    }

    // item type on cell c taken by player e
    void takeItem(int[] e, int c)
    {
        int type = cells[c][3];
        // The cell of a taken item becomes plain floor.
        cells[c][0] = 0;
        cells[c][3] = -1;
        switch (type)
        {
            case 0:
                // The caps are 9 bombs, range 10 and speed 40, which takes eight speed items from
                // the first 24.
                e[17] = Math.min(e[17] + 1, 9);
                break;
            case 1:
                e[18] = Math.min(e[18] + 1, 10);
                break;
            case 2:
                e[19] = Math.min(e[19] + 2, 40);
                break;
            case 3: case 4: case 5: case 6: case 7: case 8:
                // power-ups 1, 2, 4 (lift), 8 (fire-proof), 0x10 (full fire), 0x20 (creature-proof)
                // last 20 seconds
                e[20] |= 1 << (type - 3);
                // The timer [27 + k] matches bit k: item type 5 sets bit 4 and timer [29].
                e[27 + type - 3] = 600;
                break;
            case 9: case 10: case 11: case 12:
                // specials: bombs of kind 1 (set off by their owner), 2 (through soft walls),
                // 3 (full range), 4 (short fuse)
                e[21] = type - 8;
                break;
            case 13:
                lives = Math.min(lives + 1, 9);
                break;
            case 14:
                addScore(e, 1000, 1);
                break;
            case 15:
                // the swap: this player changes places with another
                e[1] |= 0x400;
                queueState(65585, false);
                break;
            default:
                break;
        }
        spawnParticle(e[2], e[3] + 128, e[4], 0, -8, 0, 5);
        actionFlags |= 2;
    }

    void addScore(int[] e, int value, int multiplier)
    {
        score += value * multiplier;
        actionFlags |= 2;
        // popups stay packed from slot 0
        int[] p = spawn(numberPopups, value, e[2], e[3], e[4], 45);
        if (p != null)
            p[14] = multiplier;
    }

    // the direction of the held arrow keys (or 2, 4, 6, 8), or -1
    int keyDirection(int keys)
    {
        for (int k = 0; k < 4; k++)
            if ((keys & directionKeys[k]) != 0)
                return k;
        return -1;
    }

    // One player's tick: timers, lifting and throwing, the keys (player 0) or the computer's
    // choice, then fire on his cell and the item there.
    public void stepPlayer(int[] e)
    {
        if (e[0] == -1)
            return;
        if (e[12] > 0)
            e[12]--;
        for (int k = 0; k < 8; k++)
        {
            // power-up timers; a shared timer brings its power-up along
            if (e[27 + k] > 0 && k < 6)
                e[20] |= 1 << k;
            // A timer that reaches 0 clears its bit; timers [33] and [34] count down with no bit.
            if (e[27 + k] > 0 && --e[27 + k] == 0 && k < 6)
            {
                e[20] &= ~(1 << k);
                actionFlags |= 2;
            }
        }
        if (e[16] != -1)
        {
            int[] b = bombs[e[16]];
            b[2] = e[2];
            b[3] = e[3] + 256;
            b[4] = e[4];
        }
        if (e[9] == 2)
        {
            // == rather than >=, so playerDown runs once, on the last tick of the 45-tick death.
            if (++e[10] == e[11])
                playerDown(e);
            return;
        }
        // Lifting (10) and throwing (13) take the player's control until they end.
        if (e[9] == 10 || e[9] == 13)
        {
            if (++e[10] >= e[11])
                e[9] = 0;
        }
        else if (e[26] == 0)
            control(e);
        else
            think(e);
        int c = cellOf(e);
        // The fire-proof power-up 8 lets a player stand in fire.
        if (cells[c][4] > 0 && (e[20] & 8) == 0)
            hitPlayer(e);
        // An item is taken only once its [5] has run out, and never by a dying player.
        if (cells[c][0] == 3 && cells[c][5] <= 0 && e[9] != 2)
            takeItem(e, c);
    }

    // the keys: walk, fire or 5 lays a bomb (throws a held one), the left soft key lifts, throws
    // or sets off remote bombs, as its label says
    void control(int[] e)
    {
        // Keys held down walk as well as keys pressed since the last tick.
        int dir = keyDirection(inputState | pressedKeys);
        walk(e, dir);
        // 0x100020 is fire or the '5' key (1 << 5).
        if ((pressedKeys & 0x100020) != 0)
        {
            if (e[16] != -1)
                throwBomb(e);
            else
                layBomb(e);
        }
        // While a stage message stands, the left soft key only closes it.
        if ((pressedKeys & 0x200000) == 0 || activeMessage != null)
            return;
        if (e[16] != -1)
        {
            throwBomb(e);
            return;
        }
        for (int i = 0; i < bombs.length; i++)
        {
            int[] b = bombs[i];
            // A lift needs power-up 4, a resting bomb on e's own cell, and at most 256 units of
            // height between them.
            if (b[0] != -1 && b[9] == 0 && (e[20] & 4) != 0 && b[2] >> 8 == e[2] >> 8 && b[4] >> 8 == e[4] >> 8 && Math.abs(b[3] - e[3]) <= 256)
            {
                // lift it: a short lift, then it is held over the head
                startAction(e, 10, 8);
                e[16] = i;
                // 20 is the held state; bit 8 of [1] keeps a remote bomb from going off while it
                // is held.
                b[9] = 20;
                b[1] |= 8;
                return;
            }
        }
        for (int i = 0; i < bombs.length; i++)
        {
            int[] b = bombs[i];
            // Only e's own remote bombs (kind 1) that nobody holds go off.
            if (b[0] == 1 && (b[1] & 8) == 0 && b[13] == e[0])
                explode(b);
        }
    }

    void walk(int[] e, int dir)
    {
        if (dir != -1 && moveEntity(e, dir, e[19], true))
        {
            e[9] = 1;
            e[10]++;
        }
        else
        {
            // A blocked walker still turns to face the way asked.
            if (dir != -1)
                e[8] = dir * 1024;
            e[9] = 0;
        }
    }

    // the held bomb flies ahead until it finds a free cell to land on
    void throwBomb(int[] e)
    {
        int[] b = bombs[e[16]];
        // The facing [8] counts quarter turns of 1024, so 2048 throws downwards.
        int[] d = directions[(e[8] >> 10) & 3];
        e[16] = -1;
        startAction(e, 13, 9);
        // Thrown at 32 units a tick, a bomb passes a cell centre every 8 ticks, so the 24-tick
        // rule below lands it three cells on at the soonest.
        b[9] = 21;
        b[10] = 0;
        b[2] = (e[2] >> 8) * 256 + 128;
        b[4] = (e[4] >> 8) * 256 + 128;
        b[5] = d[0] * 32;
        b[7] = d[1] * 32;
    }

    // ===== the computer players ===== //

    // cells that a resting bomb's fire will reach, and cells on fire; with extraRange > 0 also the
    // fire of a bomb about to be laid on (x, z)
    boolean[] dangerMap(int x, int z, int extraRange)
    {
        boolean[] danger = new boolean[mapWidth * mapHeight];
        for (int i = 0; i < bombs.length; i++)
        {
            int[] b = bombs[i];
            // Resting (0) and thrown (21) bombs count as danger; held and carried ones do not.
            if (b[0] != -1 && (b[9] == 0 || b[9] == 21))
                blast(b[2] >> 8, b[4] >> 8, b[14], b[0] == 2, danger);
        }
        if (extraRange > 0)
            blast(x, z, extraRange, false, danger);
        for (int i = 0; i < danger.length; i++)
            danger[i] |= cells[i][4] > 0;
        return danger;
    }

    // Breadth-first search from e's cell over the cells e can enter. goal 0: the nearest cell out
    // of danger (the way may cross danger); goal 1: the nearest cell next to a soft wall, on an item
    // or near another player, on a way out of danger. Returns the first step's direction, or -1.
    int search(int[] e, boolean[] danger, int goal)
    {
        int n = mapWidth * mapHeight;
        int[] from = new int[n];
        for (int i = 0; i < n; i++)
            from[i] = -1;
        int[] queue = new int[n];
        int start = cellOf(e);
        // from[start] == start marks the start as visited and ends the walk back to the first
        // step.
        from[start] = start;
        queue[0] = start;
        for (int head = 0, tail = 1; head < tail; head++)
        {
            int c = queue[head];
            // The start cell is never a goal; a target on e's own cell is left to think.
            if (c != start && (goal == 0 ? !danger[c] : isTarget(e, c)))
            {
                while (from[c] != start)
                    c = from[c];
                for (int k = 0; k < 4; k++)
                    if (c == start + directions[k][0] + directions[k][1] * mapWidth)
                        return k;
            }
            for (int k = 0; k < 4; k++)
            {
                int x = c % mapWidth + directions[k][0];
                int z = c / mapWidth + directions[k][1];
                int next = x + z * mapWidth;
                // Goal 1 never enters a dangerous cell; goal 0 may cross danger, since it must
                // find any way out.
                if (isInside(x, z) && from[next] == -1 && canEnter(e, c % mapWidth, c / mapWidth, x, z, true) && (goal == 0 || !danger[next]))
                {
                    from[next] = c;
                    queue[tail++] = next;
                }
            }
        }
        return -1;
    }

    boolean isTarget(int[] e, int c)
    {
        // A cell with an item is a target, and so is one next to a soft wall or within 2 grid
        // steps of a living player.
        if (cells[c][0] == 3)
            return true;
        int x = c % mapWidth;
        int z = c / mapWidth;
        for (int k = 0; k < 4; k++)
            if (isInside(x + directions[k][0], z + directions[k][1]) && cells[x + directions[k][0] + (z + directions[k][1]) * mapWidth][0] == 2)
                return true;
        return opponentNear(e, x, z, 2);
    }

    boolean opponentNear(int[] e, int x, int z, int distance)
    {
        for (int i = 0; i < players.length; i++)
        {
            int[] o = players[i];
            // With e null every living player counts; distance 0 means the same cell.
            if (o != e && o[0] != -1 && o[9] != 2 && Math.abs((o[2] >> 8) - x) + Math.abs((o[4] >> 8) - z) <= distance)
                return true;
        }
        return false;
    }

    // The computer's choice at a cell centre: leave danger; lay a bomb at a soft wall or a player
    // when a way out of its fire is left; else head for the next target. Between centres it keeps
    // its way.
    void think(int[] e)
    {
        // Between centres e keeps the way stored in [23], so every choice is made on a centre.
        if (!atCentre(e))
        {
            walk(e, e[23]);
            return;
        }
        // This map leaves out a bomb that e might lay now; the check below adds it.
        boolean[] danger = dangerMap(-1, -1, 0);
        int c = cellOf(e);
        int x = e[2] >> 8;
        int z = e[4] >> 8;
        int dir = -1;
        if (danger[c])
            dir = search(e, danger, 0);
        else
        {
            // A bomb is considered at a target that holds no item, or when a player stands within
            // e's range [18]. A cell with an item is for walking onto.
            if (isTarget(e, c) && cells[c][0] != 3 || opponentNear(e, x, z, e[18]))
            {
                // The bomb is laid only if a way out of its own fire, added to the danger, exists;
                // that way is then the first step taken.
                int way = search(e, dangerMap(x, z, bombRange(e)), 0);
                // layBomb can still refuse, at the limit or where a bomb rests; then dir stays -1
                // and the target search decides.
                if (way != -1 && layBomb(e))
                    dir = way;
            }
            if (dir == -1)
                dir = search(e, danger, 1);
            // no target: a random step that stays out of danger
            int k = random(4);
            // canEnter is tested first, so the danger map is read only for a neighbour inside the
            // map. Where the random way is shut, e rests this tick.
            if (dir == -1 && canEnter(e, x, z, x + directions[k][0], z + directions[k][1], true) && !danger[c + directions[k][0] + directions[k][1] * mapWidth])
                dir = k;
        }
        e[23] = dir;
        walk(e, dir);
    }

    // ===== creatures ===== //

    // a creature that cannot be hurt or touched now: burrowed, in the air, sunk or teleporting
    boolean hidden(int[] e)
    {
        switch (e[0])
        {
            // Type 11 is hidden in ticks 30 to 45 of action 11; types 16 and 17 are hidden in
            // ticks 15 to 44 of actions 3 and 4.
            case 10: return e[9] == 11 && e[10] >= 15;
            case 11: return e[9] == 11 && e[10] >= 30 && e[10] < 46;
            case 15: return e[9] == 10;
            case 16:
            case 17: return (e[9] == 3 || e[9] == 4) && e[10] >= 15 && e[10] < 45;
            default: return false;
        }
    }

    // One creature's tick: dying, fire on its cell, its action by type, walking, and a player it
    // touches is hit.
    public void stepCreature(int[] e)
    {
        if (e[0] == -1)
            return;
        int type = e[0];
        int[] kind = CREATURES[type];
        if (e[9] == 2)
        {
            if (++e[10] >= e[11])
            {
                // The record is freed when the death ends; a boss of type 22 then defeats its
                // living side pieces.
                e[0] = -1;
                // the side pieces fall with the boss they belong to
                for (int i = 0; type == 22 && i < creatures.length; i++)
                    if ((creatures[i][0] == 23 || creatures[i][0] == 24) && creatures[i][9] != 2)
                        defeat(creatures[i]);
            }
            return;
        }
        if (e[12] > 0)
            e[12]--;
        // Fire hurts only once per 30 ticks of [12] and never a hidden creature; losing the last
        // hit point defeats it.
        if (cells[cellOf(e)][4] > 0 && e[12] == 0 && !hidden(e))
        {
            if (--e[17] <= 0)
            {
                defeat(e);
                return;
            }
            e[12] = 30;
            if (type == 20)
                startAction(e, 10, 30);
        }
        if (e[16] != -1)
        {
            // a carried bomb goes along, until its fuse runs out
            int[] b = bombs[e[16]];
            // The carried bomb is let go once it has exploded (-1) or has left the carried state
            // 22.
            if (b[0] == -1 || b[9] != 22)
                e[16] = -1;
            else
            {
                b[2] = e[2];
                b[3] = e[3] + 256;
                b[4] = e[4];
            }
        }
        // Flag 0x800 adds half again: speed 16 becomes 24.
        int speed = (e[1] & 0x800) != 0 ? kind[1] * 3 / 2 : kind[1];
        if (e[9] >= 3)
            act(e, speed);
        else
        {
            if (atCentre(e))
            {
                int x = e[2] >> 8;
                int z = e[4] >> 8;
                int dir = (e[8] >> 10) & 3;
                int ahead = bombAt(x + directions[dir][0], z + directions[dir][1]);
                if (type == 4 && e[16] == -1 && ahead != -1)
                {
                    // the carrier lifts the bomb in its way, and puts it down 75 ticks later
                    e[16] = ahead;
                    bombs[ahead][9] = 22;
                    startAction(e, 3, 15);
                }
                else if (--e[14] <= 0 && kind[3] != 0 && type != 4)
                {
                    startAction(e, kind[3], kind[4]);
                    e[14] = 90 + random(150);
                }
                else if (random(4) == 0 || !canEnter(e, x, z, x + directions[dir][0], z + directions[dir][1], false))
                    // on ahead mostly, else another way
                    e[8] = random(4) * 1024;
            }
            // An action started above takes the place of this tick's step.
            if (e[9] < 3)
            {
                e[9] = moveEntity(e, (e[8] >> 10) & 3, speed, false) ? 1 : 0;
                e[10]++;
            }
        }
        e[15] = e[8];
        if (hidden(e))
            return;
        for (int i = 0; i < players.length; i++)
        {
            int[] p = players[i];
            // A touch means within 160 units on each ground axis and 256 in height; the
            // creature-proof power-up 0x20 ignores it.
            if (p[0] != -1 && (p[20] & 0x20) == 0 && Math.abs(p[2] - e[2]) < 160 && Math.abs(p[4] - e[4]) < 160 && Math.abs(p[3] - e[3]) < 256)
                hitPlayer(p);
        }
    }

    // the tick of a creature's action: a carrier holds its bomb, a charger runs ahead, spitters and
    // bosses shoot, the teleporter moves, a sinker rises again
    void act(int[] e, int speed)
    {
        int type = e[0];
        e[10]++;
        int dir = (e[8] >> 10) & 3;
        // The charger runs at double speed from tick 15 to 15 ticks before the end; hitting a wall
        // sends it straight to those last 15 ticks.
        if (type == 5 && e[10] >= 15 && e[10] < e[11] - 15 && !moveEntity(e, dir, speed * 2, false))
            e[10] = e[11] - 15;
        // Shots leave at the action's midpoint, for example tick 30 of 60. Types 20 and up include
        // the side pieces 23 and 24.
        if ((type == 9 || type >= 20) && e[10] == e[11] / 2)
        {
            // the boss of world 0 shoots round him, the others ahead
            for (int k = 0; k < 4; k++)
                if (type == 20 || k == dir)
                    shoot(e, k, type == 20 ? 12 : 2);
        }
        if (type == 15 && e[10] == 31)
        {
            // At most 50 random cells are tried for empty floor with no player within 3 cells; if
            // none fits, the teleporter stays.
            for (int tries = 0; tries < 50; tries++)
            {
                int c = random(mapWidth * mapHeight);
                if (cells[c][0] == 0 && !opponentNear(e, c % mapWidth, c / mapWidth, 3))
                {
                    e[2] = c % mapWidth * 256 + 128;
                    e[4] = c / mapWidth * 256 + 128;
                    e[3] = getGroundHeight(e[2], e[4]);
                    break;
                }
            }
        }
        int length = type == 4 ? e[11] + 60 : e[11];
        if (e[10] < length)
            return;
        if (type == 4 && e[16] != -1)
            dropBomb(e);
        // Sinkers run the same length twice, as action 3 and then 4, before they walk again.
        if ((type == 16 || type == 17) && e[9] == 3)
        {
            e[9] = 4;
            e[10] = 0;
            return;
        }
        e[9] = 0;
        e[10] = 0;
    }

    // a projectile of type from e in direction dir
    void shoot(int[] e, int dir, int type)
    {
        int[] p = spawn(projectiles, type, e[2], e[3] + 128, e[4], 90);
        if (p == null)
            return;
        p[5] = directions[dir][0] * 16;
        p[7] = directions[dir][1] * 16;
        p[8] = dir * 1024;
    }

    // a defeated creature: it dies, and its score goes up, multiplied by the kills within a second
    void defeat(int[] e)
    {
        startAction(e, 2, e[0] == 20 ? 60 : 30);
        // comboTimer is 30 ticks, so kills less than a second apart multiply. A third such kill of
        // a 200-point type scores 600.
        comboCount = comboTimer > 0 ? comboCount + 1 : 1;
        comboTimer = 30;
        addScore(e, CREATURES[e[0]][2], comboCount);
    }

    // a projectile flies until a wall or the edge stops it, or it hits a player
    public void stepProjectile(int[] e)
    {
        if (e[0] == -1)
            return;
        e[2] += e[5];
        e[4] += e[7];
        int x = e[2] >> 8;
        int z = e[4] >> 8;
        // Items do not stop a projectile; solid cells, soft walls and pillars do. A life of 90
        // ticks at 16 units a tick ends it after 1440 units, five and a half cells.
        if (++e[10] >= e[11] || !isInside(x, z) || cells[x + z * mapWidth][0] == 1 || cells[x + z * mapWidth][0] == 2 || cells[x + z * mapWidth][0] == 4)
        {
            e[0] = -1;
            return;
        }
        for (int i = 0; i < players.length; i++)
        {
            int[] p = players[i];
            // The test is half a cell each way, with no height check; hitPlayer decides whether
            // the hit counts. The projectile is used up even on a protected player.
            if (p[0] != -1 && Math.abs(p[2] - e[2]) < 128 && Math.abs(p[4] - e[4]) < 128)
            {
                hitPlayer(p);
                e[0] = -1;
                return;
            }
        }
    }

    // ===== the world's own ticks ===== //

    // laid bombs: fuses (not of kind 1, which its owner sets off), fire on their cell, and the flight
    // of a thrown bomb
    public void updateBombs()
    {
        for (int i = 0; i < bombs.length; i++)
        {
            int[] b = bombs[i];
            if (b[0] == -1)
                continue;
            if (b[9] == 0 || b[9] == 22)
            {
                // A bomb of kind 1 never counts its fuse, because the && stops the ++. Fire on its
                // cell still sets off every resting or carried bomb.
                if (b[0] != 1 && ++b[10] >= b[11] || cells[(b[2] >> 8) + (b[4] >> 8) * mapWidth][4] > 0)
                    explode(b);
            }
            else if (b[9] == 21)
            {
                b[2] += b[5];
                b[4] += b[7];
                b[10]++;
                int x = b[2] >> 8;
                int z = b[4] >> 8;
                if (!isInside(x, z))
                {
                    b[2] -= b[5];
                    b[4] -= b[7];
                    explode(b);
                    continue;
                }
                // The hop: b[10] % 8 runs 0..7, so the height over the ground goes 128, 160, 192,
                // 224, 256, 224, 192, 160, and round again.
                b[3] = getGroundHeight(b[2], b[4]) + 256 - Math.abs(b[10] % 8 - 4) * 32;
                // it lands on the first free cell from three cells on
                if (b[10] >= 24 && atCentre(b) && cells[x + z * mapWidth][0] == 0 && bombAt(x, z) == -1)
                {
                    b[9] = 0;
                    b[10] = 0;
                    b[1] &= ~8;
                    b[3] = getGroundHeight(b[2], b[4]);
                }
            }
        }
    }

    // spawners, walls that rise, the kill counter and the end of the stage when no creature is left
    public void updateStage()
    {
        if (comboTimer > 0)
            comboTimer--;
        boolean left = false;
        for (int i = 0; i < spawners.length; i++)
        {
            int[] s = spawners[i];
            // A spawner that has given its three creatures no longer keeps the stage open.
            if (s[0] == -1 || s[14] >= 3)
                continue;
            left = true;
            // every 8 seconds a creature of its type, three in all
            if (++s[10] >= 240 && !opponentNear(null, s[2] >> 8, s[4] >> 8, 0))
            {
                s[10] = 0;
                s[14]++;
                placeCreature(s[2] >> 8, s[4] >> 8, s[0]);
                spawn(markers, 0, s[2], s[3], s[4], 45);
            }
        }
        for (int i = 0; i < risingWalls.length; i++)
        {
            int[] w = risingWalls[i];
            int c = cellOf(w);
            // Past its time, the wall waits until the cell is plain floor with no resting bomb and
            // no player on it.
            if (w[0] != -1 && ++w[10] >= w[11] && cells[c][0] == 0 && bombAt(w[2] >> 8, w[4] >> 8) == -1 && !opponentNear(null, w[2] >> 8, w[4] >> 8, 0))
            {
                cells[c][0] = 2;
                w[0] = -1;
            }
        }
        for (int i = 0; i < creatures.length; i++)
            left |= creatures[i][0] != -1 && creatures[i][9] != 2;
        // The stage ends only in the story, with no spawner left and no living creature, and never
        // while the player dies. Dying creatures do not count.
        if (!left && mode == 0 && player[9] != 2)
            switchState(65568);
    }

    // a growing mark, gone after its time
    public void stepMarker(int[] e)
    {
        if (e[0] != -1 && ++e[10] >= e[11])
            e[0] = -1;
    }

    // A map object's tick. 0 turns to face the player and wobbles in fire; 1 flashes red in fire and
    // makes the creatures faster; 3 is a switch the player steps on for 30 more seconds; 4 is a jet
    // of fire every 7 seconds; 11 carries the player round to another of its kind.
    public void stepMapObject(int[] e)
    {
        if (e[0] == -1)
            return;
        int c = cellOf(e);
        boolean burning = cells[c][4] > 0;
        boolean stepped = player[0] != -1 && player[9] != 2 && cellOf(player) == c;
        if (e[9] != 0)
            e[10]++;
        switch (e[0])
        {
            case 0:
                // Turns 16 units a tick the shorter way, where bit 0x800 of the difference means
                // over half a turn. A difference of 1000 gives +16 and 3000 gives -16; & 0xfff
                // wraps.
                e[8] = e[8] + ((angleTo(e, player) - e[8] & 0x800) == 0 ? 16 : -16) & 0xfff;
                if (burning && e[9] == 0)
                    startAction(e, 31, 30);
                break;
            case 1:
                if (gameTicks % 16 == 0)
                    e[12] ^= 2;
                if (burning && e[9] == 0)
                {
                    startAction(e, 31, 60);
                    for (int i = 0; i < creatures.length; i++)
                        creatures[i][1] |= 0x800;
                }
                break;
            case 3:
                if (stepped && e[9] == 0 && (e[1] & 0x2000) == 0)
                    startAction(e, 31, 15);
                if (e[9] == 31 && e[10] >= e[11])
                {
                    // 0x2000 lets the switch pay out once; 900 ticks are the 30 seconds.
                    e[1] |= 0x2000;
                    timeLeft += 900;
                    actionFlags |= 4;
                }
                break;
            case 4:
                // [14] counts the 210 ticks (7 seconds) between jets and is cleared when the jet's
                // action ends below.
                if (e[9] == 0 && ++e[14] >= 210)
                    startAction(e, 30, 200);
                // During ticks 37 to 160 of the 200-tick jet, the cell keeps burning for at least
                // 2 more ticks.
                if (e[9] == 30 && e[10] >= 37 && e[10] < 161)
                    cells[c][4] = Math.max(cells[c][4], 2);
                break;
            case 11:
                // once the player stands on it, until he has left it
                if (stepped && e[14] == 0 && player[12] == 0 && currentState == 65538)
                {
                    startAction(e, 31, 15);
                    queueState(65584, false);
                }
                e[14] = stepped ? 1 : 0;
                return;
            default:
                break;
        }
        if (e[9] != 0 && e[10] >= e[11])
        {
            e[9] = 0;
            e[14] = 0;
        }
    }

    void startAction(int[] e, int action, int length)
    {
        e[9] = action;
        e[10] = 0;
        e[11] = length;
    }

    // the angle (4096 a turn, 0 up) from e to o
    int angleTo(int[] e, int[] o)
    {
        double a = Math.atan2(e[2] - o[2], e[4] - o[4]);
        // An atan2 of π/2 gives 1024.
        return (int)(a * 2048.0 / Math.PI) & 0xfff;
    }

    // particles: they move and fade out
    public void updateParticles()
    {
        for (int i = 0; i < particles.length; i++)
        {
            int[] e = particles[i];
            if (e[0] == -1)
                continue;
            if (++e[10] >= e[11])
            {
                e[0] = -1;
                continue;
            }
            e[2] += e[5];
            e[3] -= e[6];
            e[4] += e[7];
        }
    }

    // a particle of type at (x, y, z) with a velocity (vy up is negative)
    public void spawnParticle(int x, int y, int z, int vx, int vy, int vz, int type)
    {
        // type must be 0..15, the length of PARTICLE_LIFE.
        int[] e = spawn(particles, type, x, y, z, PARTICLE_LIFE[type]);
        if (e == null)
            return;
        e[5] = vx;
        e[6] = vy;
        e[7] = vz;
    }

    // map object events: 32 the carrier takes the player away, 33 it sets him down
    public void triggerEvent(int kind, int[] e)
    {
        // Event 32 leaves a marker of type 0, and 33 one of type 1.
        spawn(markers, kind - 32, e[2], e[3], e[4], 45);
        if (kind == 33)
            shakeTimer = 10;
    }

    // every tick of the stage states: fire dies down, score popups rise and go, the stage message
    // closes on OK, and the play music starts
    public void updateAnimations()
    {
        for (int i = 0; i < cells.length; i++)
            if (cells[i][4] > 0)
                cells[i][4]--;
        for (int i = 0; i < numberPopups.length; i++)
        {
            int[] p = numberPopups[i];
            if (p[0] == -1 || ++p[10] < p[11])
                continue;
            // the popups stay packed from slot 0
            for (int k = i; k < numberPopups.length - 1; k++)
                numberPopups[k] = numberPopups[k + 1];
            numberPopups[numberPopups.length - 1] = p;
            p[0] = -1;
            i--;
        }
        if (activeMessage != null && (pressedKeys & 0x200000) != 0)
            activeMessage = null;
        // The play music is asked for only while lastSound is not already 17.
        if (currentState == 65538 && musicOn && lastSound != 17)
            playMusic(17);
    }

    // ===== level map, world select and the ending summary ===== //

    // the stage after stage s of a world: 1..6 in turn, then 0, its last
    int nextStage(int s)
    {
        return s == 6 ? 0 : s + 1;
    }

    // 262144: the arrows move to an open neighbour (slot 7, the way to the world select, is always
    // open), fire enters the stage; 262145: the marker moves; 262146: the link to the next stage
    // grows and opens it
    public void updateLevelMap()
    {
        // base is the world's first levelCode: levelCode 10 gives base 7 and slot 3.
        int base = levelCode - levelCode % 7;
        switch (currentState)
        {
            case 262144:
                for (int k = 0; k < 4; k++)
                {
                    int n = neighbors[levelCode % 7][k];
                    // n == 7 is tested first, so unlocked is never read for the way out.
                    if ((pressedKeys & directionKeys[k]) != 0 && n != -1 && (n == 7 || unlocked[base + n]))
                    {
                        pendingLevel = base + n;
                        queueState(262145, false);
                        return;
                    }
                }
                // 0x300020 is fire, the left soft key or '5'.
                if ((pressedKeys & 0x300020) != 0)
                {
                    toggleMusic(true);
                    switchState(65536);
                }
                break;
            case 262145:
                // The marker moves for 20 ticks.
                if (++stateTimer < 20)
                    break;
                if (pendingLevel == base + 7)
                {
                    switchState(131072);
                    break;
                }
                levelCode = pendingLevel;
                queueState(262144, false);
                break;
            case 262146:
                if (stateTimer == 0)
                    pendingLevel = base + nextStage(levelCode % 7);
                // A stage already open opens at once; a new one opens after 20 ticks of growth and
                // is then saved.
                if (unlocked[pendingLevel] || ++stateTimer >= 20)
                {
                    unlocked[pendingLevel] = true;
                    saveProgress();
                    queueState(262144, false);
                }
                break;
            default:
                break;
        }
    }

    // the ending summary: fire goes on to the world select, where the next world opens
    public void updateResults()
    {
        // Keys count only after 20 ticks, so a key held from the stage does not skip the summary.
        if (++stateTimer > 20 && (pressedKeys & 0x300020) != 0)
        {
            ignoreFire = false;
            switchState(131074);
        }
    }
}
