/*
 * Runs the game's single Canvas as a scene machine: each paint helper draws one scene and, once
 * its frame counter or animation finishes, calls setScene to pick the next one. The static fields
 * are shared by all helpers. frameCount and wipeStep drive the timed splash, loading and wipe
 * sequences. The scroll fields and the parsed character arrays feed the dialogue box. Dialogue
 * text goes through initScreen, which parses it with parseText, and is then revealed one character
 * per call by drawScrollText. The About and Help pages reuse frameCount as the current page index,
 * which wraps around.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布 — J2ME Canvas 子类。
 * 管理屏幕状态机和渲染。
 */
public final class GameCanvas extends Canvas {

    // ---- 常量 ----
    public static int FONT_H = GameCanvas.smallFont.getHeight();
    protected static final byte BUTTON_SIZE = 14;
    protected static final byte HALF_ROW = 25;
    protected static final byte BIG_STEP = 50;

    // ---- 游戏实例 ----
    static int frameCount;
    /**
     * Global tick used only for blinking: the page arrows swap between two colours on every third
     * tick.
     */
    public static int tickCount;
    static GameWorld game;
    MusicPlayer helper = new MusicPlayer();
    /**
     * The literal text "null" marks a dialogue with no title, so the title and bar-width logic
     * below are skipped for it.
     */
    static String title;
    static String[] charStrings;
    static char[] charBuffer;
    static int scrollTop;
    static int scrollEnd;
    static int scrollSaved;
    static int drawCount2;
    /**
     * Set by initScreen to the title's length; drawTopBar gives 3- and 4-character titles their
     * own bar widths.
     */
    static int mode;
    static int headAlign;
    static boolean pauseFlag;
    /**
     * Grid cell size shared by the splash grid and the column wipe; with 15 the screen splits into
     * 17 rows and 22 columns.
     */
    static byte cellSize = 15;
    static byte wipeStep;
    int[] choices;
    private int maxCursor;
    int itemsPerPage;

    // ---- 精灵帧 ----
    static byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};

    // ---- 绘图 ----

    static void drawTopBar(int x, int y, int z) {
        // Draws two strips of sprite 38 above y, then sprite 39 as two 24-pixel-high pieces. Their
        // widths depend on mode, so a title of 3 or 4 characters gets a plate that fits it.
        SpriteDrawer.drawSprite(38, x, y - 46, 0, 0, 320, 13, 20, (byte)0, z);
        SpriteDrawer.drawSprite(38, x, y - 33, 20, (byte)2, z);
        if (mode == 4) {
            SpriteDrawer.drawSprite(39, x, y - 68, 20, (byte)0, z);
            SpriteDrawer.drawSprite(39, x + 48, y - 68, 0, 0, 30, 24, 20, (byte)1, z);
        } else if (mode == 3) {
            SpriteDrawer.drawSprite(39, x, y - 68, 20, (byte)0, z);
            SpriteDrawer.drawSprite(39, x + 48, y - 68, 0, 0, 12, 24, 20, (byte)1, z);
        } else {
            SpriteDrawer.drawSprite(39, x, y - 68, 0, 0, 24, 24, 20, (byte)0, z);
            SpriteDrawer.drawSprite(39, x + 24, y - 68, 0, 0, 24, 24, 20, (byte)1, z);
        }
    }

    // ---- 文本工具 ----

    public static int colorForCode(char c) {
        // Turns a colour code from parsed text into an RGB value; any code other than 'A', 'B' or
        // 'C' falls back to the default colour.
        switch (c) {
            case 'A': return 16777215;
            case 'B': return 11638526;
            case 'C': return 16447605;
            default:  return 7208956;
        }
    }

    public static void parseText(String s) {
        int len = s.length();
        int count = len;
        // Each "#x" pair writes no character, so it takes two off the output length; for "ab#Bcd"
        // the count is 6 - 2 = 4.
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '#') { count -= 2; }
        }
        charStrings = new String[count];
        charBuffer = new char[count];
        int idx = 0;
        // Text starts in code 'A' until the first '#' switches it; in "ab#Bcd" the letters a and b
        // get 'A', and c and d get 'B'.
        char code = 'A';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '#') {
                // Skips past the code character so it is stored as the active colour code rather
                // than printed.
                i++;
                code = s.charAt(i);
            } else {
                // Each visible character becomes its own one-character String, so drawScrollText
                // can draw and colour glyphs one at a time.
                charStrings[idx] = c + "";
                charBuffer[idx] = code;
                idx++;
            }
        }
    }

    /**
     * Same parsing as parseText, but writes into a caller-supplied pair: out[0] receives the
     * characters and out[1] their colour codes; both slots are replaced with new arrays.
     */
    public static void parseTextInto(String s, char[][] out) {
        int len = s.length();
        int count = len;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '#') { count -= 2; }
        }
        out[0] = new char[count];
        out[1] = new char[count];
        int idx = 0;
        char code = 'A';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '#') {
                i++;
                code = s.charAt(i);
            } else {
                out[0][idx] = c;
                out[1][idx] = code;
                idx++;
            }
        }
    }

    public static void initScreen(int face, int align, String title_, String text, boolean intro) {
        // A face value of 0 means no portrait; any other value picks the sprite named "head" plus
        // that number.
        drawCount2 = face;
        headAlign = align;
        // Resetting both ends to 0 starts the reveal from an empty page.
        scrollTop = 0;
        scrollEnd = 0;
        title = title_;
        if (!title.equals("null")) {
            title = title_;
            mode = title_.length();
        }
        scrollSaved = scrollTop;
        parseText(text);
        // The intro flag picks which of two scenes displays the dialogue.
        setScene(intro ? (byte)24 : (byte)10);
    }

    /**
     * Draws the dialogue box and reveals text typewriter-style. A page holds 36 characters in two
     * rows of 18, and each call shows one more character until the page or the text ends.
     */
    public static void drawScrollText(int x, int y, int prio) {
        int len = charStrings.length;

        // pauseFlag is an advance request, used once per set. If all text is shown, the dialogue
        // closes. If the page is still revealing, it completes at once. If the page is full, the
        // next page starts at scrollEnd. With 50 characters: the first page fills 0..36, the next
        // request moves scrollTop to 36, and after 50 is reached a further request calls goBack.
        if (pauseFlag) {
            pauseFlag = false;
            if (scrollEnd >= len) {
                goBack();
                return;
            }
            if (scrollEnd < scrollTop + 36) {
                scrollEnd = Math.min(scrollTop + 36, len);
            } else {
                scrollTop = scrollEnd;
            }
        }

        drawTopBar(x, y + 240, 9998);

        int baseX = x + 6;
        // Puts the text baseline inside the bar drawn 240 pixels below y, offset by half a font
        // height.
        int baseY = y + 240 - 34 + FONT_H / 2;

        if (!title.equals("null")) {
            SpriteDrawer.drawString((byte)4, title, baseX, baseY - 23, 36, 3091200, 16777104, 9999);
        }

        if (drawCount2 != 0) {
            short spriteId = GameWorld.findNameIndex("head" + drawCount2);
            if (!Camera.hidden) {
                // headAlign 0 puts the portrait at the left edge. Any other value right-aligns it
                // to x 318 by subtracting the image width. The flip argument differs between align
                // 1 and the rest.
                SpriteDrawer.drawSprite(spriteId,
                        x + (headAlign == 0 ? 0 : 318 - SpriteDrawer.getImage(spriteId).getWidth()),
                        y + 240 - 45, 36,
                        headAlign == 1 ? (byte)0 : (byte)1, 9990);
            }
        }

        int start = scrollTop;
        int col = 0;
        // Each pass draws one row of up to 18 characters, spaced FONT_H apart, with rows 20 pixels
        // apart. Only characters before scrollEnd are drawn, so the revealed part grows each call.
        do {
            int end = Math.min(start + 18, scrollEnd);
            for (int i = start; i < end; i++) {
                SpriteDrawer.drawString((byte)4, charStrings[i],
                        baseX + (i - start) * FONT_H,
                        baseY + 20 * col,
                        36, colorForCode(charBuffer[i]), 9999);
            }
            start = end;
            col++;
        } while (start < scrollEnd);

        // Advances the reveal by one character per call, stopping at the page limit or the text
        // end, whichever comes first.
        if (scrollEnd < Math.min(scrollTop + 36, len)) {
            scrollEnd++;
        }
    }

    public static void goBack() {
        setScene((byte)7);
    }

    // ---- 场景: 开场 ----

    private void paintSplash(Graphics g) {
        // For frames 0 to 8, a square is drawn at the centre of every cell with a side of
        // 2*frameCount. At frame 8 the side is 16, which covers each 15-pixel cell and fills the
        // screen.
        if (frameCount <= 8) {
            for (int row = 0; row < 240 / cellSize + 1; row++) {
                for (int col = 0; col < 320 / cellSize + 1; col++) {
                    SpriteDrawer.fillRect((byte)1,
                            Camera.cameraX + col * cellSize + cellSize / 2 - frameCount,
                            Camera.cameraY + row * cellSize + cellSize / 2 - frameCount,
                            frameCount * 2, frameCount * 2, true, 20, 0, 9999);
                }
            }
        } else {
            SpriteDrawer.fillRect((byte)1, Camera.cameraX, Camera.cameraY, 320, 240, true, 20, 0, 9999);
            // After the fill, the next scene depends on world state: in game, a loading state
            // split into boss mode, all heroes dead or otherwise, and a default.
            if (GameWorld.inGame) {
                helper.play(0, -1);
                setScene((byte)18);
            } else if (GameWorld.loading) {
                if (BattleScreen.bossMode) {
                    GameWorld.syncPlayerStats();
                    setScene((byte)42);
                } else if (game.state.allHeroesDead()) {
                    helper.play(0, -1);
                    setScene((byte)8);
                } else {
                    setScene((byte)42);
                }
            } else {
                setScene((byte)1);
            }
        }
        // Counts up every paint, so the grid phase ends on its own after frame 8.
        frameCount++;
    }

    // ---- 场景: 加载页面 ----

    private void updateLoading() {
        // Frame 1 starts a flash. From frame 6 the banner and waiting text are drawn with the
        // camera reset to the origin. Frame 7 also renders the battle and leaves the scene, so the
        // text shows for two frames.
        if (frameCount == 1) {
            GameWorld.startFlash(2, 16777215);
        }
        if (frameCount == 4) {
        }
        if (frameCount >= 6) {
            Camera.setPosition(0, 0);
            game.drawBanner(0, 9000);
            SpriteDrawer.drawString((byte)4, "请稍候", Camera.cameraX + 160, Camera.cameraY + 240 - 30, 33, 16777215, 9000);
            if (frameCount == 7) {
                game.renderBattle();
                setScene((byte)41);
            }
        }
        frameCount++;
    }

    // ---- 背景绘制 ----

    public void drawBackdrop(int style) {
        // Draws one of eleven fixed patterns of borders, filled rectangles or circle shapes, all
        // relative to the camera; any other style draws nothing.
        switch (style) {
            case 0:
                drawRect(Camera.cameraX, Camera.cameraY + 88, Camera.cameraX + 200, Camera.cameraY + 320);
                drawRect(Camera.cameraX + 106, Camera.cameraY, Camera.cameraX + 240, Camera.cameraY + 146);
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.cameraX + 43 + i, Camera.cameraY, Camera.cameraX + 156 + i, Camera.cameraY + 320);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.cameraX + 163 + i, Camera.cameraY, Camera.cameraX + 240 + i, Camera.cameraY + 212);
                }
                break;
            case 1:
                for (int i = 0; i < 2; i++) {
                    drawRect(Camera.cameraX + 143 + i, Camera.cameraY, Camera.cameraX + 11 + i, Camera.cameraY + 320);
                }
                for (int i = 0; i < 2; i++) {
                    drawRect(Camera.cameraX + 192 + i, Camera.cameraY, Camera.cameraX + 68 + i, Camera.cameraY + 320);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.cameraX + 162 + i, Camera.cameraY, Camera.cameraX + i - 5, Camera.cameraY + 281 + 7);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.cameraX + 186 + i, Camera.cameraY, Camera.cameraX + i - 5, Camera.cameraY + 310 + 7);
                }
                break;
            case 2:
                for (int i = 0; i < 50; i++) {
                    drawRect(Camera.cameraX + 180 + i, Camera.cameraY, Camera.cameraX + i - 50, Camera.cameraY + 199);
                }
                for (int i = 0; i < 45; i++) {
                    drawRect(Camera.cameraX, Camera.cameraY + 254 + i, Camera.cameraX + 240, Camera.cameraY + 50 + i);
                }
                break;
            case 3:
                drawCircle(Camera.cameraX, Camera.cameraY + 195, 550, 45, 45, true);
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 60, 700, 225, 15, true);
                drawCircle(Camera.cameraX + 89, Camera.cameraY + 320, 700, 45, 15, true);
                break;
            case 4:
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 225, 700, 90, 135, true);
                break;
            case 5:
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 225, 700, 90, 135, true);
                break;
            case 6:
                drawCircle(Camera.cameraX + 102, Camera.cameraY, 700, 245, 33, true);
                drawCircle(Camera.cameraX + 146, Camera.cameraY + 320, 700, 65, 33, true);
                break;
            case 7:
                SpriteDrawer.fillRect((byte)1, Camera.cameraX + 35, Camera.cameraY, 162, 320, true, 20, 0, 9999);
                break;
            case 8:
                drawCircle(Camera.cameraX, Camera.cameraY, 800, 288, 20, true);
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 308, 800, 108, 20, true);
                break;
            case 9:
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 238, 800, 127, 20, true);
                drawCircle(Camera.cameraX, Camera.cameraY + 81, 800, 307, 20, true);
                break;
            case 10:
                drawCircle(Camera.cameraX + 240, Camera.cameraY + 207, 800, 145, 15, true);
                drawCircle(Camera.cameraX, Camera.cameraY + 118, 800, 325, 15, true);
                break;
        }
    }

    // ---- 背景绘制助手 ----

    public void drawCircle(int cx, int cy, int dist, int angle, int radius, boolean dark) {
        // Centres a dist-by-dist box on (cx, cy) before passing it with the angle and radius to
        // fillCircle.
        SpriteDrawer.fillCircle((byte)2, cx - dist / 2, cy - dist / 2,
                dist, dist, angle, radius, dark, 20, 0, 9999);
    }

    public void drawRect(int x1, int y1, int x2, int y2) {
        SpriteDrawer.drawBorder((byte)3, x1, y1, x2, y2, 20, 0, 9999);
    }

    // ---- 场景切换 ----

    private void enterGame() {
        // Ends loading and centres the camera on the current NPC. The NPC's pixel position is
        // offset by (+8, -8) and converted through the screen camera before the scene's music
        // starts.
        GameWorld.resetPlayers();
        GameWorld.loading = false;
        Camera c = GameWorld.screen;
        Camera.cameraX = c.toScreenX(GameWorld.npcs[GameWorld.currentNpcIndex].pixelX + 8);
        Camera.cameraY = c.toScreenY(GameWorld.npcs[GameWorld.currentNpcIndex].pixelY - 8);
        helper.play(GameWorld.screen.trackId, -1);
        for (int i = 0; i < GameWorld.players.length; i++) {
            // Gives every player an animation time of at least 1, so none starts the scene at zero
            // or below.
            if (GameWorld.players[i].animTime <= 0) {
                GameWorld.players[i].animTime = 1;
            }
        }
        setScene((byte)14);
    }

    private void transitionOut() {
        // Waits for the wipe to finish and then switches scene and phase once; earlier frames only
        // advance the wipe.
        if (stepWipe()) {
            wipeStep = 0;
            setScene((byte)22);
            game.state.setPhase((byte)0);
        }
    }

    // ---- 擦除动画 ----

    static boolean stepWipe() {
        // Splits the screen into 22 columns and runs while wipeStep is at most 22 + 15/3 = 27, so
        // the last column has time to close.
        byte cols = (byte)(320 / cellSize + 1);
        int col = 3;
        if (wipeStep <= cols + cellSize / col) {
            for (int i = 0; i < cols; i++) {
                // Column i starts closing once wipeStep reaches i. Its width is 12 minus 3 per
                // step, and it slides right by 3 per step. Column 0 is 12, 9, 6 and 3 pixels wide
                // at steps 0 to 3 and is gone from step 4. Columns not yet reached still cover
                // their full cell.
                if (wipeStep >= i) {
                    SpriteDrawer.fillRect((byte)1,
                            Camera.cameraX + col * (wipeStep - i) + i * cellSize,
                            Camera.cameraY,
                            Math.max(0, 12 - (wipeStep - i) * col),
                            240, true, 20, 0, 9999);
                } else {
                    SpriteDrawer.fillRect((byte)1,
                            Camera.cameraX + i * cellSize,
                            Camera.cameraY, cellSize, 240, true, 20, 0, 9999);
                }
            }
            wipeStep++;
            return false;
        } else {
            // Past the last step, the counter is reset and dialogs are closed before reporting
            // completion, so the next wipe starts from step 0.
            wipeStep = 0;
            GameWorld.dialogOpen = false;
            return true;
        }
    }

    /**
     * Shares stepWipe's counter with transitionOut, so only one wipe should be running at a time.
     */
    private void paintWipe(Graphics g) {
        if (stepWipe()) {
            setScene((byte)16);
            game.scriptStep = 0;
        }
    }

    // ---- 页面绘制 ----

    private void drawAbout(int x, int y) {
        SpriteDrawer.fillRect((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);

        itemsPerPage = 8;
        // Page count is ceil(entries / 8); 17 entries give (17 - 1) / 8 + 1 = 3 pages.
        maxCursor = (developerInfo.length - 1) / itemsPerPage + 1;

        // Wraps frameCount, used here as the page index, past either end: -1 becomes (-1 + 3) % 3
        // = 2 and 3 becomes 0. Only a one-page overshoot is corrected.
        if (frameCount >= maxCursor || frameCount < 0) {
            frameCount = (frameCount + maxCursor) % maxCursor;
        }

        int start = frameCount * itemsPerPage;
        SpriteDrawer.drawString((byte)4, "关于", x + 160, y + 10 + 16, 33, 0, 1);

        // Stops at the entry count, so the last page may be partly filled.
        for (int i = 0; i < itemsPerPage && start + i < developerInfo.length; i++) {
            SpriteDrawer.drawString((byte)4, developerInfo[start + i],
                    x + 28, Camera.cameraY + 60 + 22 + i * 19, 36, 0, 1);
        }

        // Hides "<<" on the first page and ">>" on the last; both blink between two colours on
        // every third tick.
        if (frameCount != 0) {
            SpriteDrawer.drawString((byte)4, "<<",
                    Camera.cameraX + 160 - 4, Camera.cameraY + 240 - 4, 40,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxCursor - 1) {
            SpriteDrawer.drawString((byte)4, ">>",
                    Camera.cameraX + 160 + 4, Camera.cameraY + 240 - 4, 36,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }

        drawPageArrows(-1, 1, false);
    }

    // ---- 页面箭头 ----

    public void drawPageArrows(int idxL, int idxR, boolean alt) {
        // Each index picks one of two 12-pixel-wide arrow frames, and -1 skips that side. Both
        // rows of arrowPos hold the same coordinates, so alt gives the same placement.
        byte[][] arrowFrames = {{0, 0, 12, 13}, {0, 12, 12, 13}};
        int[][] arrowPos = {{1, 237, 307, 237}, {1, 237, 307, 237}};
        if (idxL != -1) {
            SpriteDrawer.drawSprite(217,
                    Camera.cameraX + arrowPos[alt ? 1 : 0][0],
                    Camera.cameraY + arrowPos[alt ? 1 : 0][1],
                    arrowFrames[idxL], 36, (byte)0, 9999);
        }
        if (idxR != -1) {
            SpriteDrawer.drawSprite(217,
                    Camera.cameraX + arrowPos[alt ? 1 : 0][2],
                    Camera.cameraY + arrowPos[alt ? 1 : 0][3],
                    arrowFrames[idxR], 36, (byte)0, 9999);
        }
    }

    // ---- 帮助页面 ----

    private void drawHelp(int x, int y) {
        SpriteDrawer.fillRect((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);

        itemsPerPage = 6;
        // Six lines per page, with the same page count and wrapping rule as the About page.
        maxCursor = (helpTexts.length - 1) / itemsPerPage + 1;

        if (frameCount >= maxCursor || frameCount < 0) {
            frameCount = (frameCount + maxCursor) % maxCursor;
        }
        int start = frameCount * itemsPerPage;
        SpriteDrawer.drawString((byte)4, "帮助", x + 160, y + 10 + 16, 33, 0, 1);
        for (int i = 0; i < itemsPerPage && start + i < helpTexts.length; i++) {
            // choices holds a 0–2 colour index for every help line, addressed by absolute line
            // number, so it needs at least as many entries as there are help lines.
            int[] colors = {0, 11796538, 5242943};
            SpriteDrawer.drawString((byte)4, helpTexts[start + i],
                    x + 160, Camera.cameraY + 60 + 22 + i * 19, 33,
                    colors[choices[i + frameCount * itemsPerPage]], 1);
        }

        if (frameCount != 0) {
            SpriteDrawer.drawString((byte)4, "<<",
                    Camera.cameraX + 160 - 4, Camera.cameraY + 240 - 2, 40,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxCursor - 1) {
            SpriteDrawer.drawString((byte)4, ">>",
                    Camera.cameraX + 160 + 4, Camera.cameraY + 240 - 2, 36,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawPageArrows(-1, 1, false);
    }

    // ---- 声音设置页面 ----

    private void drawSoundSettings(int x, int y) {
        SpriteDrawer.fillRect((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);
        SpriteDrawer.drawString((byte)4, "声音设置", x + 160, y + 10 + 16, 33, 0, 1);
        SpriteDrawer.drawString((byte)4, "音量", x + 160 - 40, y + 4 + 120, 33, 0, 1);
        // Shows MusicPlayer.volume as a percentage, with scroll arrows 35 pixels to each side of
        // the value.
        SpriteDrawer.drawString((byte)4, "" + MusicPlayer.volume + "%", x + 160 + 30, y + 4 + 120, 33, 0, 1);
        drawScrollArrow(x + 160 + 30 - 35, y + 4 + 120, 3, 1);
        drawScrollArrow(x + 160 + 30 + 35, y + 4 + 120, 1, 1);
        drawPageArrows(-1, 1, false);
    }
}
