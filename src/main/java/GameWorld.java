/*
 * Runs the game on a full-screen canvas with its own thread. Each tick polls the keys, advances
 * the current state (menus, battle, mission text or stage-clear prompt), then repaints and sleeps
 * so that a tick lasts about `tempo` ms. startStage reads a stage resource in a fixed order into
 * Level, the scripts, the actors, the keyframe scenes and the triggers. Actors live in a 128-slot
 * array indexed by their id, stats[1], and refreshUnits rebuilds the ally, enemy and unit id lists
 * from that array. The static fields are shared with the actor and UI classes, and two record
 * stores keep the difficulty and the game progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: its loop, the stage and its actors, and the saved records.
 * States: 2 the menus run, 4 the battle runs, 5 a menu over the battle, 6 the mission text, 7 the stage-clear prompt.
 */
public final class GameWorld extends Canvas implements Runnable {
    /**
     * Target length of a tick in milliseconds; run sleeps whatever the tick left over, but never
     * less than 1 ms.
     */
    public static int tempo = 70;
    public static int frameCount;
    public static int elapsed;
    private static byte state;
    /**
     * Keys as they stood at the last step, so keyReleased can tell whether a tick has already seen
     * a key.
     */
    private int polled;
    /**
     * Keys released before any tick saw them; step takes them off lastKey and clears this mask.
     */
    private int released;
    /**
     * Starts at -1, so the first playSound with any other id sounds.
     */
    private static short sound = -1;

    public static int difficulty;
    public static int progress;
    public static int score;
    public static int currentStage;
    public static int selectedIndex;

    public static Animation[] animations;
    /**
     * Indexed by class id, so sized 72 to reach id 71, the shot and effect class whose animation
     * the projectiles and the death debris use.
     */
    public static final short[] animIds = new short[72];
    public static final int[] classFlags = new int[72];
    private static Image tiles;

    /**
     * Slot index equals the actor's id; slot 0 is never handed out by freeId.
     */
    public static Actor[] actors = new Actor[128];
    /**
     * Each id's stage row, kept so cloneActor can rebuild an actor as it was loaded.
     */
    private static short[][] rows = new short[128][];
    /**
     * Marks ids taken off the side lists while the actor stays in actors.
     */
    private static boolean[] removed = new boolean[128];
    public static PlayerUnit player;
    public static Actor[] players = new Actor[1];
    /**
     * Only the first allyCount entries are valid; the same holds for enemyIds and unitIds. These
     * arrays are as long as actors, so they cannot overflow.
     */
    public static int[] allyIds = new int[128];
    public static int allyCount;
    public static int[] enemyIds = new int[128];
    public static int enemyCount;
    public static int[] unitIds = new int[128];
    public static int unitCount;

    public static int cameraX;
    public static int cameraY;
    /**
     * Offset that leads the camera; followPlayer eases it back toward 0 by up to 4 px per tick.
     */
    public static int crossX;
    public static int crossY;
    private static short[] stageBounds;
    /**
     * Current limits of the play field: onAreaEntered narrows them and onEnemyDefeated restores
     * them from stageBounds.
     */
    public static short[] worldBounds;
    public static short[] mapSize;
    /**
     * The visible rectangle in map pixels: x1, y1, x2, y2.
     */
    public static short[] playArea = new short[4];
    public static String missionText;

    /**
     * Rows of flattened triples; createActor queues each triple as a point of an actor's path.
     */
    private static short[][] scripts;
    private static short[][] triggers;
    private static String[] sceneTexts;
    public static Actor activeTrigger;
    public static short[] triggerData;
    public static int triggerIndex;
    /**
     * Indexed by scene set, then track, then the raw bytes of that track.
     */
    public static byte[][][] keyframes;
    public static int keyframeSet;
    public static int keyTime;
    public static int keyTick;
    /**
     * Set while a scene plays; it stops runBattle from reading the menu keys.
     */
    public static boolean lockInput;

    static {
        // class id: 0-2 the player's kinds, 10 building, 11 pick-up, 12 infantry, 15-18 tanks, 20-21 bosses, 30 rules, 31 zone, 70 shot
        animIds[1] = 1;
        animIds[2] = 2;
        animIds[71] = 9;
        classFlags[0] = classFlags[1] = classFlags[2] = 32;
        classFlags[10] = 1 | 32;
        classFlags[12] = 2 | 8;
        classFlags[15] = classFlags[16] = classFlags[17] = classFlags[18] = 32;
        classFlags[20] = classFlags[21] = 32;
        // hp, max hp, speed, -, -, -, -, shot, reload ticks, damage, -, -, -, lock range x, -, lock range y and aim,
        // reach x, -, reach y, turret turn ticks, body turn ticks, no turret, -, -, top speed, explosion
        PlayerUnit.statTable = new short[][] {
                {200, 200, 0, 0, 0, 0, 1, 1, 10, 15, 0, 0, 0, 150, 0, 120, 60, 0, 48, 1, 1, 0, 0, 0, 4, 0},
                {250, 250, 0, 0, 0, 0, 1, 2, 8, 30, 0, 0, 0, 150, 0, 120, 60, 0, 48, 1, 1, 1, 0, 0, 5, 0},
                {300, 300, 0, 0, 0, 0, 1, 3, 14, 40, 0, 0, 0, 170, 0, 140, 60, 0, 48, 2, 2, 0, 0, 0, 3, 1}
        };
    }

    /**
     * The config record is loaded first and the animations before the UI. The thread starts last,
     * so the first step already sees state 2. If loading the animations fails, the error is
     * printed and construction goes on.
     */
    public GameWorld() {
        setFullScreenMode(true);
        loadRecord("RMS_CONFIG", 1);
        try {
            loadAnimations();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameUI.loadImages(0);
        GameUI.pushState(0);
        state = 2;
        new Thread(this).start();
    }

    /**
     * Only the sprite images marked as used are loaded; markUsed sets one bit per sprite id across
     * two longs, which covers ids 0-127. Unused sprites stay null in the array given to Animation.
     */
    private static void loadAnimations() throws Exception {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/anim.bin"));
        animations = new Animation[in.readShort()];
        long[] used = new long[2];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = Animation.read(in);
            animations[i].markUsed(used);
        }
        in.close();
        // each sprite's frames: x, y, w, h
        in = new DataInputStream("".getClass().getResourceAsStream("/bin/sprites.bin"));
        short[][] frames = readTable(in);
        in.close();
        Sprite[] sprites = new Sprite[frames.length];
        for (int i = 0; i < sprites.length; i++) {
            // i / 64 picks the long and i % 64 the bit; for example, sprite 70 is bit 6 of
            // used[1].
            if ((used[i / 64] & 1L << (i % 64)) != 0) {
                sprites[i] = new Sprite(Image.createImage("/bin/sprite" + i + ".png"), frames[i]);
            }
        }
        Animation.setSprites(sprites);
        tiles = Image.createImage("/bin/tiles.png");
    }

    public final void run() {
        // The loop ends once CMIDlet.instance is null. For example, with tempo 70, a tick that
        // took 50 ms sleeps 20 ms, and one that took 90 ms sleeps 1 ms.
        while (CMIDlet.instance != null) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            long rest = tempo - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Negative key codes are folded to positive before masking, and masks are ORed in, so
        // several keys can be held at once.
        KeyState.lastKey |= KeyState.keyCodeToMask(keyCode < 0 ? -keyCode : keyCode);
    }

    // a key let go before any tick saw it is cleared after the next one, so that a short tap is still seen
    protected final synchronized void keyReleased(int keyCode) {
        int mask = KeyState.keyCodeToMask(keyCode < 0 ? -keyCode : keyCode);
        // If the last tick already saw this key, it is cleared now; otherwise clearing waits for
        // the next step.
        if ((polled & mask) != 0) {
            KeyState.lastKey &= ~mask;
        } else {
            released |= mask;
        }
    }

    // one tick of the game
    final synchronized void step() {
        // Order matters: the keys are polled, snapshotted into polled, and only then are the
        // deferred releases taken off. An exception in a tick is printed and the loop keeps
        // running.
        KeyState.pollKeys();
        polled = KeyState.lastKey;
        KeyState.lastKey &= ~released;
        released = 0;
        frameCount++;
        try {
            switch (state) {
                case 2:
                case 5:
                    GameUI.tickCurrent();
                    break;
                case 4:
                    runBattle();
                    break;
                case 6:
                    // Any key change closes the mission text and resumes the battle.
                    if (KeyState.hasKeyChange()) {
                        state = 4;
                    }
                    break;
                case 7:
                    if (KeyState.hasKeyChange()) {
                        // The stage-clear prompt ends the battle on a key change, then lets the UI
                        // take over.
                        endBattle();
                        GameUI.tickCurrent();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final synchronized void paint(Graphics g) {
        // The drawing is clipped to the 176x220 screen. The battle lies under the overlays in
        // states 4-7; the UI stack is drawn in every state except 4 and 6.
        g.setClip(0, 0, 176, 220);
        if (state >= 4) {
            drawBattle(g);
        }
        if (state == 6) {
            GameUI.drawMission(g, missionText);
        } else if (state == 4 && triggerData != null) {
            GameUI.drawMission(g, sceneTexts[triggerData[1]]);
        }
        if (state != 4 && state != 6) {
            GameUI.drawStack(g);
        }
    }

    public static final void setState(byte newState) {
        state = newState;
    }

    public static final void exitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    // ---- the stage

    public static final void startStage(int stage) {
        // Each stage starts with fresh actor, row and removal arrays. The stage stream is read in
        // sequence, so the order is fixed: the map, the bounds table (its first row), the mission
        // text, the scripts, the actor rows, the keyframe sets each followed by its text, and then
        // the triggers.
        GameUI.loadImages(1);
        actors = new Actor[128];
        rows = new short[128][];
        removed = new boolean[128];
        short[] hero = null;
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/stage" + stage + ".bin"));
            Level.load(in);
            stageBounds = readTable(in)[0];
            missionText = in.readUTF();
            scripts = readTable(in);
            short[][] actorRows = readTable(in);
            for (int i = 0; i < actorRows.length; i++) {
                // Rows with class id 2 or less belong to the player and are kept aside; if there
                // are several, the last one is used.
                if (actorRows[i][0] <= 2) {
                    hero = actorRows[i];
                } else {
                    createActor(actorRows[i]);
                }
            }
            keyframes = new byte[in.readShort()][][];
            sceneTexts = new String[keyframes.length];
            for (int i = 0; i < keyframes.length; i++) {
                keyframes[i] = new byte[in.readShort()][];
                for (int j = 0; j < keyframes[i].length; j++) {
                    keyframes[i][j] = new byte[in.readShort()];
                    in.readFully(keyframes[i][j]);
                }
                sceneTexts[i] = in.readUTF();
            }
            triggers = readTable(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A copy, so that narrowing worldBounds leaves stageBounds intact.
        worldBounds = copy(stageBounds);
        mapSize = new short[] {0, 0, (short) Level.mapWidth, (short) Level.mapHeight};
        // The player's animation comes from the chosen kind; for example, selectedIndex 1 gives
        // animIds[1] = 1.
        hero[6] = animIds[selectedIndex];
        player = new PlayerUnit();
        players[0] = player;
        actors[hero[1]] = player;
        player.bindData(hero);
        currentStage = stage;
        elapsed = 0;
        frameCount = 0;
        crossX = crossY = 0;
        triggerData = null;
        activeTrigger = null;
        lockInput = false;
        PlayerUnit.abilityActive = false;
        // The camera is set before entering state 4, so the first paint already has a valid view.
        followPlayer();
        state = 4;
    }

    // a count, then rows of shorts each led by its length
    private static short[][] readTable(DataInputStream in) throws IOException {
        // For example, the shorts 2, 1, 5, 2, 7, 8 give {{5}, {7, 8}}.
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static short[] copy(short[] row) {
        short[] copy = new short[row.length];
        System.arraycopy(row, 0, copy, 0, row.length);
        return copy;
    }

    // makes the actor its class id names and joins it to the stage
    private static Actor createActor(short[] row) {
        // The row is stored under its id for later clones.
        rows[row[1]] = row;
        Actor actor;
        // Class ids not listed, such as 15-18, become a Monster.
        switch (row[0]) {
            case 10:
            case 11:
                actor = new Enemy();
                break;
            case 12:
                actor = new BattleActor();
                break;
            case 20:
            case 21:
                actor = new EnemyActor();
                break;
            case 30:
                actor = new TimedSpawner();
                break;
            case 31:
                actor = new ZoneTrigger();
                break;
            default:
                actor = new Monster();
                break;
        }
        // row[5] is a script index, and -1 means no script. Each triple becomes its own short[3]
        // at the end of the actor's queue.
        if (row[5] > -1) {
            for (int i = 0; i < scripts[row[5]].length; i += 3) {
                actor.queue.addElement(new short[] {scripts[row[5]][i], scripts[row[5]][i + 1], scripts[row[5]][i + 2]});
            }
        }
        if (actor instanceof Monster) {
            ((Monster) actor).bindData(row);
        } else {
            // Other kinds join with a copy, so joinStage leaves the row kept in rows for
            // cloneActor untouched.
            actor.joinStage(copy(row));
        }
        return actor;
    }

    public static final void endBattle() {
        // The actors array is cleared before refreshUnits, so the side lists come out empty.
        actors = new Actor[128];
        player = null;
        players[0] = null;
        triggerData = null;
        activeTrigger = null;
        lockInput = false;
        refreshUnits();
        state = 2;
    }

    private static void runBattle() {
        // The menu keys are ignored while a scene holds the input.
        if (!lockInput) {
            if (KeyState.checkKey(131072)) {
                GameUI.pushState(7);
                state = 5;
                return;
            }
            if (KeyState.checkKey(65536)) {
                GameUI.scrollOffset = 0;
                UiFonts.scrollDelay = 0;
                state = 6;
                return;
            }
            if (KeyState.checkKey(32768)) {
                // All three panels follow panel 0: opened together or closed together.
                GameUI.panel0Open = GameUI.panel1Open = GameUI.panel3Open = !GameUI.panel0Open;
            }
        }
        elapsed++;
        // Animations advance for every actor, scenes included; a negative animation (stats[6]) or
        // sequence (stats[7]) skips the actor.
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a.stats[6] >= 0 && a.stats[7] >= 0) {
                animations[a.stats[6]].advance(a.stats[7], a.offset);
            }
        }
        // While a scene plays, it replaces the actors' own updates.
        if (triggerData != null) {
            playScene();
            followPlayer();
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // hidden, unseen and no longer targetable: gone for good
            if (a != null && (a.hasFlag(16) || a.hasFlag(8) || !a.hasFlag(1024))) {
                a.dispatchState();
            }
        }
        followPlayer();
        // Outcome 1 shows the stage-clear prompt; -1 drops back to the menus.
        if (TimedSpawner.outcome == 1) {
            GameUI.pushState(0xD);
            state = 7;
        } else if (TimedSpawner.outcome == -1) {
            GameUI.loadImages(0);
            endBattle();
            GameUI.pushState(0);
        }
    }

    // the view centres on the player; crossX/crossY lead it after a jump and ease back
    private static void followPlayer() {
        // The lead eases back by at most 4 px per tick: 10 becomes 6, then 2, then 0.
        crossX -= Math.max(-4, Math.min(4, crossX));
        crossY -= Math.max(-4, Math.min(4, crossY));
        // Centres on the player (half the width is 88) and clamps to the map; a player at x 50
        // gives 50 - 88 = -38, which clamps to 0.
        cameraX = Math.max(0, Math.min(player.stats[8] - crossX - 88, Level.mapWidth - 176));
        cameraY = Math.max(0, Math.min(player.stats[9] - crossY - 110, Level.mapHeight - 220));
        playArea[0] = (short) cameraX;
        playArea[1] = (short) cameraY;
        playArea[2] = (short) (cameraX + 176);
        playArea[3] = (short) (cameraY + 220);
    }

    private static void drawBattle(Graphics g) {
        int w = Level.tileWidth;
        int h = Level.tileHeight;
        // Only the cells that overlap the view are drawn.
        for (int row = cameraY / h; row < Level.rows && row * h < cameraY + 220; row++) {
            for (int col = cameraX / w; col < Level.cols && col * w < cameraX + 176; col++) {
                g.setClip(col * w - cameraX, row * h - cameraY, w, h);
                // The tile image is one horizontal strip. It is shifted left by the cell's value
                // times the tile width, so the cell's clip shows strip entry v. With w 16, col 5,
                // v 3 and cameraX 0, the image starts at x 32 and the clip at 80, which shows
                // image x 48-63, entry 3.
                g.drawImage(tiles, (col - Level.layers[0][row * Level.cols + col]) * w - cameraX, row * h - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The full-screen clip comes back after the per-tile clips.
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < actors.length; i++) {
            // Only actors with flag 16 are drawn, at screen coordinates.
            if (actors[i] != null && actors[i].hasFlag(16)) {
                actors[i].paint(g, actors[i].stats[8] - cameraX, actors[i].stats[9] - cameraY);
            }
        }
        g.setClip(0, 0, 176, 220);
        GameUI.updatePanels(g, 0);
    }

    // ---- actors and the side lists

    public static final void registerActor(Actor a) {
        actors[a.stats[1]] = a;
        // A reused id must not stay marked as removed.
        removed[a.stats[1]] = false;
        refreshUnits();
    }

    // out of the battle: no longer a unit of either side
    public static final void removeActor(Actor a) {
        removed[a.stats[1]] = true;
        refreshUnits();
    }

    // rebuilds the lists: our side (flags 32/64), the enemy (128/256), and both
    public static final void refreshUnits() {
        // Projectiles never enter the lists. An actor that is both ally and enemy goes into both
        // side lists but only once into unitIds.
        allyCount = enemyCount = unitCount = 0;
        for (int id = 0; id < actors.length; id++) {
            Actor a = actors[id];
            if (a == null || removed[id] || a instanceof Projectile) {
                continue;
            }
            if (a.isAlly()) {
                allyIds[allyCount++] = id;
            }
            if (a.isEnemy()) {
                enemyIds[enemyCount++] = id;
            }
            if (a.isAlly() || a.isEnemy()) {
                unitIds[unitCount++] = id;
            }
        }
    }

    public static final Actor getActor(int id) {
        return actors[id];
    }

    public static final int freeId() {
        // The search starts at 1, so id 0 is never given out; -1 means all slots are taken.
        for (int id = 1; id < actors.length; id++) {
            if (actors[id] == null) {
                return id;
            }
        }
        return -1;
    }

    // a new actor made from the template's stage row
    public static final Actor cloneActor(Actor template) {
        int id = freeId();
        if (id < 0) {
            return null;
        }
        // The clone starts from the template's row as loaded, not from its current state, and
        // takes only a new id.
        short[] row = copy(rows[template.stats[1]]);
        row[1] = (short) id;
        return createActor(row);
    }

    // ---- rules and deaths

    // op: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=
    public static final boolean checkCondition(int value, int op, int ref) {
        // Any op above 4 is treated as >=.
        switch (op) {
            case 0:
                return value == ref;
            case 1:
                return value != ref;
            case 2:
                return value < ref;
            case 3:
                return value <= ref;
            case 4:
                return value > ref;
            default:
                return value >= ref;
        }
    }

    // scores a fallen enemy and throws its debris
    public static final void onActorDeath(Actor a) {
        if (a.isEnemy()) {
            // An enemy's worth is its values[1].
            score += a.values[1];
        }
        a.attachments = new Effect[4];
        a.attachData = new int[4][];
        for (int i = 0; i < 4; i++) {
            // countdown, speed, change of speed, x, y, angle
            a.attachData[i] = new int[] {3, 6 + Rand.nextInt(6), -1, a.stats[8], a.stats[9], i * 64 + Rand.nextInt(64)};
            a.attachments[i] = new Effect(animIds[71], (short) 91, 0, 0, 0, 0, false, -1, 100);
        }
    }

    // a building's worth when it falls
    public static final void addReward(int count, int points) {
        progress += count;
        score += points;
    }

    // the boss's area holds the player until the boss is defeated
    public static final void onAreaEntered(short[] rect, int margin) {
        // Grows the boss area by the margin on every side; {100, 100, 300, 200} with a margin of
        // 20 gives {80, 80, 320, 220}.
        worldBounds = new short[] {(short) (rect[0] - margin), (short) (rect[1] - margin), (short) (rect[2] + margin), (short) (rect[3] + margin)};
    }

    public static final void onEnemyDefeated() {
        worldBounds = copy(stageBounds);
    }

    public static final void triggerFeedback(int kind, int duration) {
        // Vibrates for the duration in milliseconds.
        Display.getDisplay(CMIDlet.instance).vibrate(duration);
    }

    // the tone sounds when the player's sound changes, not on every tick
    public static final void playSound(short id) {
        if (id != sound) {
            sound = id;
            try {
                // The id is used as the MIDI note, played for 100 ms at volume 60; if the tone
                // cannot play, the sound is skipped.
                Manager.playTone(id, 100, 60);
            } catch (Exception e) {
            }
        }
    }

    // ---- scripts and scenes

    public static final short[] findTrigger(int id) {
        // Returns the first trigger row whose id matches, or null if none does.
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i][0] == id) {
                return triggers[i];
            }
        }
        return null;
    }

    // an actor in play walks its script's points one by one; arrived once the last is reached
    public static final void resolveActor(Actor a) {
        // Actors not in play (without flag 16) or with flag 512 neither take a new point nor count
        // as arrived.
        if (!a.hasFlag(16) || a.hasFlag(512)) {
            return;
        }
        if (a.queue.isEmpty()) {
            a.arrived = true;
            return;
        }
        short[] point = (short[]) a.queue.elementAt(0);
        a.queue.removeElementAt(0);
        a.setTarget(point[0], point[1], point[2], true);
    }

    // triggerData: the zone's id, its keyframe set, then the actor playing each track of the set
    private static void playScene() {
        // A triggerIndex of -1 means the scene has not started yet: input is locked and each
        // listed actor gets its track number and starts from key 0.
        if (triggerIndex == -1) {
            keyframeSet = triggerData[1];
            keyTick = 0;
            lockInput = true;
            GameUI.scrollOffset = 0;
            for (int i = 2; i < triggerData.length; i++) {
                actors[triggerData[i]].trackIndex = i - 2;
                actors[triggerData[i]].keyIndex = 0;
            }
            triggerIndex = 0;
        }
        // keyTime moves once every 3 ticks: ticks 0-2 give 0, and tick 3 gives 1.
        keyTime = keyTick / 3;
        boolean playing = false;
        for (int i = 2; i < triggerData.length; i++) {
            if (actors[triggerData[i]].trackIndex >= 0) {
                actors[triggerData[i]].followKeyframes();
                playing = true;
            }
        }
        keyTick++;
        // The scene ends once no listed actor has a track index of 0 or more, and input is then
        // released.
        if (!playing) {
            triggerData = null;
            lockInput = false;
        }
    }

    public static final short readShort(byte hi, byte lo) {
        // The low byte is masked so its sign bit cannot spill; hi 0x01 with lo 0xF0 gives 0x01F0,
        // which is 496.
        return (short) (hi << 8 | lo & 0xff);
    }

    // ---- drawing helpers

    public static final void drawBackground(Graphics g, int color) {
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    public static final void drawSoftKeys(Graphics g, String left, String right) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.drawString(left, 2, 218, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // draws the effect sequence's frame for this tick; true on its last frame
    public static final boolean drawFrame(Graphics g, byte set, int sequence, int x, int y) {
        Animation anim = animations[animIds[71]];
        // The frame follows the global tick; with length 6 and frameCount 20 it is frame 2, and
        // the result is true at frame 5.
        int frame = frameCount % anim.getSequenceLength(sequence);
        anim.drawPieces(g, sequence, frame, x, y, false);
        return frame == anim.getSequenceLength(sequence) - 1;
    }

    // ---- records

    public static final void saveRecord(String name, int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The config holds one byte. The game record holds the unlock arrays, the score, the
            // progress, the charges and the selection, in the same order loadRecord reads them, so
            // the two methods must change together.
            if (name.equals("RMS_CONFIG")) {
                out.writeByte(difficulty);
            } else {
                for (int i = 0; i < GameUI.stageUnlocked.length; i++) {
                    out.write(GameUI.stageUnlocked[i]);
                }
                out.writeInt(score);
                out.writeInt(progress);
                out.writeInt(PlayerUnit.abilityCharges);
                out.writeByte(selectedIndex);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1; with fewer records than id, a new record is added, so an
            // empty store with id 1 gets its first record.
            if (store.getNumRecords() < id) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadRecord(String name, int id) {
        byte[] data;
        try {
            // The store is opened without creating it, so a missing store throws and the current
            // values stay as they are.
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(id);
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing saved yet
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (name.equals("RMS_CONFIG")) {
                difficulty = in.readByte();
            } else {
                for (int i = 0; i < GameUI.stageUnlocked.length; i++) {
                    in.readFully(GameUI.stageUnlocked[i]);
                }
                score = in.readInt();
                progress = in.readInt();
                PlayerUnit.abilityCharges = in.readInt();
                selectedIndex = in.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // there was none
        }
    }

    // [0]: a saved game exists
    public static final boolean[] getSaveFlags() {
        // The array is null when there are no stores, so the loop guards against it.
        String[] names = RecordStore.listRecordStores();
        boolean[] flags = new boolean[1];
        for (int i = 0; names != null && i < names.length; i++) {
            flags[0] |= names[i].equals("RMS_GAME");
        }
        return flags;
    }

    public static final void resetGame() {
        // Every unlock entry is set to -1 before stage 0 is unlocked again.
        for (int i = 0; i < GameUI.stageUnlocked.length; i++) {
            for (int j = 0; j < GameUI.stageUnlocked[i].length; j++) {
                GameUI.stageUnlocked[i][j] = -1;
            }
        }
        GameUI.unlockStage(0);
        score = 0;
        selectedIndex = 0;
    }
}
