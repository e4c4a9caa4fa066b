/**
 * A sprite that lives on a tile grid and walks between tiles in pixel steps. Callers only queue a
 * state and a direction: key input, patrol logic, moveTo, waitFor and queueAction all go through
 * setNextState and setNextDir. updateMove applies the queued values only while the pixel position
 * rests on the tile anchor, so a step is never changed halfway. tryMove reserves the next tile
 * first, so during a step tileX and tileY are ahead of pixelX and pixelY. updateBehavior runs
 * scripted moves and waits, then calls updateMove once per tick, and draw queues frames taken from
 * GameData. A scripted action ends with finish, which runs the ScriptRunner callback stored by
 * bindListener, so bindListener must be called before any scripted action or effect completes.
 */
public class GridSprite {
    GameWorld world;
    /**
     * speed is a divisor: stepPixels = Camera.tileWidth / speed. stepFrames is the number of ticks
     * between pixel steps and between animation advances. frameTick counts those ticks.
     */
    int stepFrames, frameTick, speed, baseSpeed, stepPixels;
    public static final byte NULL_VALUE = 0;
    public static final byte KEY_RIGHT = -4;
    /**
     * dir is the committed movement direction and curDir the committed facing; queuedDir and
     * nextDir hold their pending values until the next tile anchor. accumX and accumY end each
     * updateMove equal to the pixel position.
     */
    int pixelX, pixelY, dir, queuedDir, accumX, curDir, nextDir, accumY, scratch;
    short cellWidth = 16, cellHeight = 16;
    int dx = 0, dy = 0;
    byte animState, nextState, frameIndex;
    int animFrame;
    int[][] frameTable;
    int[] buffer, altBuffer;
    byte controlMode;
    int targetIndex = -1;
    byte animLength;
    short spriteImage;
    boolean mirrored;
    int kind;
    String name;
    int typeIndex, extra;
    boolean visible = true, showShadow, enabled = true;
    byte offsetX, offsetY;
    /**
     * Ticks left before animFrame advances; it is reloaded from the COL_HOLD column only after it
     * runs out.
     */
    byte hold = 0;
    byte flipMode;
    short[][] waypoints;
    /**
     * The two states are negative so they cannot clash with animation indexes 0 to 15, which are
     * also used directly as states in updateMove's default branch.
     */
    public static final byte STATE_IDLE = -1;
    public static final byte STATE_MOVE = -2;
    public static final byte ANIM_0 = 0;
    public static final byte ANIM_1 = 1;
    public static final byte ANIM_2 = 2;
    public static final byte ANIM_3 = 3;
    public static final byte ANIM_4 = 4;
    public static final byte ANIM_5 = 5;
    public static final byte ANIM_6 = 6;
    public static final byte ANIM_7 = 7;
    public static final byte ANIM_8 = 8;
    public static final byte ANIM_9 = 9;
    public static final byte ANIM_10 = 10;
    public static final byte ANIM_11 = 11;
    public static final byte ANIM_12 = 12;
    public static final byte ANIM_13 = 13;
    public static final byte ANIM_14 = 14;
    public static final byte ANIM_15 = 15;
    /**
     * Column indexes into one frame row of GameData.zoneTiles[typeIndex][animation][frame].
     */
    public static final byte COL_FRAME = 0;
    public static final byte COL_FLIP = 1;
    public static final byte COL_HOLD = 2;
    public static final byte COL_OFFSET_X = 3;
    public static final byte COL_OFFSET_X_FLIP = 4;
    public static final byte COL_OFFSET_Y = 5;
    public static final byte COL_SPARE = 6;
    /**
     * Directions run clockwise, so (dir + 2) % 4 gives the opposite direction, as used by waitFor.
     */
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    /**
     * Each name's index equals its DIR constant, which is how parseDirection maps a name to a
     * direction.
     */
    public static final String[] DIR_NAMES = {
        "up",
        "right",
        "down",
        "left"
    };
    short flags;
    /**
     * -1 means no effect is playing; drawEffect does nothing in that case.
     */
    int effect = -1;
    int effectFrame;
    /**
     * Because this is 1, the tile anchor sits one pixel above pixelY: syncTile stores tileY =
     * pixelY - 1, and atTile and getFootY add the 1 back.
     */
    final static int unitStep = 1;
    boolean moveToTarget;
    int targetX, targetY;
    /**
     * Tile the sprite is at or is stepping into, stored in pixel units.
     */
    int tileX, tileY;
    boolean atTile;
    /**
     * Indexed by speed level. With a tile width of 16, level 0 gives 16 / 16 = 1 pixel per step
     * and level 4 gives a whole tile per step.
     */
    static byte[] speedSteps = {16, 8, 4, 2, 1};
    /**
     * Indexed by delay level; it gives the ticks between pixel steps, so level 0 moves once every
     * 5 ticks.
     */
    static byte[] frameDelays = {5, 4, 3, 2, 1};
    byte waitCounter;
    /**
     * Number of idle animation cycles updatePatrol waits before it picks a new random state.
     */
    static byte idleReset = 3;
    byte waypointIndex;
    boolean inputHeld;
    int waitTicks;
    boolean waiting;
    boolean pendingAction, moved;
    ScriptRunner owner;
    short callbackId;

    /**
     * Known direction names map to their DIR index; any other text is evaluated as a script
     * integer expression.
     */
    public static int parseDirection(String text) {
        for (int i = 0; i < DIR_NAMES.length; i++) {
            if (text.equals(DIR_NAMES[i]))
                return i;
        }
        return ScriptRunner.parseIntExpr(text);
    }

    public GridSprite(GameWorld world, int kind) {
        // The cast keeps only the low byte, so a kind above 127 is stored as a negative value.
        this.kind = (byte) kind;
        this.world = world;
    }

    /**
     * ss holds script references in a fixed order: name, shadow, visibility, wander flag, mirror,
     * the sprite data array reference, speed level and delay level. The shadow is drawn when its
     * value is 0, and the wander flag picks controlMode 0 (wander) or -1 (no automatic control).
     */
    public void applyParams(short[] ss) {
        name = ScriptRunner.resolveString(ss[0]);
        showShadow = ScriptRunner.resolveValue(ss[1]) == 0;
        visible = ScriptRunner.evalCondition(ss[2]);
        controlMode = (byte) (ScriptRunner.evalCondition(ss[3]) ? 0 : -1);
        mirrored = ScriptRunner.evalCondition(ss[4]);
        mirrored = false;
        flags = ss[5];
        // The speed and delay values are used as array indexes, so they must be levels 0 to 4.
        baseSpeed = speed = speedSteps[ScriptRunner.resolveValue(ss[6])];
        stepFrames = frameDelays[ScriptRunner.resolveValue(ss[7])];
        initSprite();
    }

    /**
     * Resets the animation and reads the sprite data array: element 0 is the type code, 1 is x, 2
     * is y, 4 is a y adjustment and 5 is the direction.
     */
    public void initSprite() {
        animState = STATE_IDLE;
        nextState = animState;
        animFrame = GameWorld.randomUpTo(1);
        animLength = 8;
        hold = 0;
        frameTick = 0;
        waypointIndex = 0;
        waypoints = null;
        short ss[] = ScriptRunner.resolveArray(flags);
        byte kindCode = (byte) ss[0];
        // If the type code is unknown, the method stops here and the position and direction are
        // not set.
        typeIndex = GameWorld.indexOfByte((short) kindCode, GameData.indexMap);
        if (typeIndex == -1)
        {
            System.out.println("not find the Sprtie`s type!!   :: " + kindCode);
            return;
        }
        // The image is looked up by the name "s" followed by the type code.
        spriteImage = GameWorld.findNameIndex("s" + kindCode);
        if (spriteImage == -1)
            System.out.println("not find the Sprite`s imageIndex!!");
        pixelX = ss[1];
        // The stored y is shifted by the adjustment and 16 pixels: for example y 64 with
        // adjustment 16 gives pixelY 64.
        pixelY = (ss[2] - ss[4]) + 16;
        dir = queuedDir = ss[5];
        nextDir = curDir = dir;
        // Lines the tile up with the pixel position, so the sprite starts at rest and the next
        // updateMove sees atTile.
        syncTile();
    }

    /**
     * Restarts the effect at its first frame; setting -1 stops it.
     */
    public void setEffect(int e) {
        effect = e;
        effectFrame = 0;
    }

    /**
     * Effects 0 to 7 play once: each uses four 21-pixel-wide cells of its own image, shown in the
     * order given by a. Effects 8 to 10 loop with a one-pixel bob. j is the image index to draw.
     */
    public void drawEffect(int i1, int i2, int i3) {
        if(effect == -1) return;
        int j = -1;
        byte rect[][] = null, a[] = null;

        switch (effect) {
            case 0:
                rect = new byte[][] {
                    {
                        0, 0, 21, 19
                    },
                    {
                        21, 0, 21, 19
                    },
                    {
                        42, 0, 21, 19
                    },
                    {
                        63, 0, 21, 19
                    }
                };
                // Maps effectFrame to a cell, so each of the four cells is shown for two calls and
                // the effect lasts eight calls.
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 124;
                break;
            case 1:
                rect = new byte[][] {
                    {
                        0, 0, 21, 19
                    },
                    {
                        21, 0, 21, 19
                    },
                    {
                        42, 0, 21, 19
                    },
                    {
                        63, 0, 21, 19
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 125;
                break;
            case 2:
                rect = new byte[][] {
                    {
                        0, 0, 21, 19
                    },
                    {
                        21, 0, 21, 19
                    },
                    {
                        42, 0, 21, 19
                    },
                    {
                        63, 0, 21, 19
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 126;
                break;
            case 3:
                rect = new byte[][] {
                    {
                        0, 0, 21, 23
                    },
                    {
                        21, 0, 21, 23
                    },
                    {
                        42, 0, 21, 23
                    },
                    {
                        63, 0, 21, 23
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 127;
                break;
            case 4:
                rect = new byte[][] {
                    {
                        0, 0, 21, 21
                    },
                    {
                        21, 0, 21, 21
                    },
                    {
                        42, 0, 21, 21
                    },
                    {
                        63, 0, 21, 21
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 128;
                break;
            case 5:
                rect = new byte[][] {
                    {
                        0, 0, 21, 25
                    },
                    {
                        21, 0, 21, 25
                    },
                    {
                        42, 0, 21, 25
                    },
                    {
                        63, 0, 21, 25
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 129;
                break;
            case 6:
                rect = new byte[][] {
                    {
                        0, 0, 21, 19
                    },
                    {
                        21, 0, 21, 19
                    },
                    {
                        42, 0, 21, 19
                    },
                    {
                        63, 0, 21, 19
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 130;
                break;
            case 7:
                rect = new byte[][] {
                    {
                        0, 0, 21, 23
                    },
                    {
                        21, 0, 21, 23
                    },
                    {
                        42, 0, 21, 23
                    },
                    {
                        63, 0, 21, 23
                    }
                };
                a = new byte[] {
                    0, 0, 1, 1, 2, 2, 3, 3
                };
                j = 131;
                break;
            case 8: // fall through
            case 9:
                j = 212;
                break;
            case 10:
                j = 145;
                break;

        }
        if (effect < 8) {
            SpriteDrawer.queueImageRegion(j, i1, i2, rect[a[effectFrame]], 36, (byte) 0, 9999);
            // After the eighth entry the effect clears itself and runs the script callback, so any
            // script waiting on it continues.
            if (++effectFrame >= a.length) {
                effectFrame = 0;
                effect = -1;
                finish();
            }
        } else if (effect == 8) {
            // frameCount % 8 / 4 alternates between 0 and 1 every four frames, which makes the
            // bob. Type 29 is drawn 14 pixels lower. Effect 8 draws the top 22x17 region of the
            // image and effect 9 draws the region below it.
            SpriteDrawer.queueImageRegion(j, i1, i2 + (typeIndex == 29 ? 14 : 0) + GameCanvas.frameCount % 8 / 4, 0, 0, 22, 17, 36, (byte) 0, 9000);
        } else if (effect == 9) {
            SpriteDrawer.queueImageRegion(j, i1, i2 + (typeIndex == 29 ? 14 : 0) + GameCanvas.frameCount % 8 / 4, 0, 17, 22, 23, 36, (byte) 0, 9000);
        } else if (effect == 10) {
            SpriteDrawer.queueImage(j, i1 + 2, i2 + GameCanvas.frameCount % 8 / 4, 36, (byte) 0, 9000);
        }
    }

    /**
     * Sets the tile from the current pixel position; the result is the inverse of the check in
     * atTile and getFootY.
     */
    public void syncTile() {
        tileX = pixelX;
        tileY = pixelY - ((unitStep == 1) ? 1 : (unitStep / 2));
    }

    /**
     * Reads one column of the current frame. If the type has no table, the result is 0. If the
     * requested animation is missing, animation 0 is used, with the frame wrapped modulo its
     * length.
     */
    private byte lookupFrameData(byte j, byte byte1) {
        if (GameData.zoneTiles[typeIndex] == null)
            return 0;
        if (GameData.zoneTiles[typeIndex][j] == null)
            return GameData.zoneTiles[typeIndex][0][this.animFrame % GameData.zoneTiles[typeIndex][0].length][byte1];
        else
            return GameData.zoneTiles[typeIndex][j][this.animFrame][byte1];
    }

    /**
     * Mirroring flips the flip bit with XOR and reads the mirrored x offset column. Both offsets
     * are negated before they are stored for draw.
     */
    private void loadFrameData(byte animIndex, boolean mirror) {
        this.frameIndex = this.lookupFrameData(animIndex, COL_FRAME);
        this.flipMode = (byte) (mirror ? (int) (this.lookupFrameData(animIndex, COL_FLIP) ^ 1)
                : this.lookupFrameData(animIndex, COL_FLIP));
        this.offsetX = (byte) (this.lookupFrameData(animIndex, mirror ? COL_OFFSET_X_FLIP : COL_OFFSET_X) * -1);
        this.offsetY = (byte) (this.lookupFrameData(animIndex, COL_OFFSET_Y) * -1);
        // Keeping a hold that is still running stops the per-tick reload from restarting a frame's
        // hold countdown.
        if (this.hold <= 0)
            this.hold = this.lookupFrameData(animIndex, COL_HOLD);
    }

    public void updateMove() {
        scratch = 0;
        accumX = 0;
        accumY = 0;
        // The sprite is at rest when the pixel position equals the reserved tile plus the anchor
        // offset. Queued state, direction and speed are applied only at that point.
        atTile = pixelX == tileX && pixelY == tileY + ((unitStep == 1) ? 1 : (unitStep / 2));
        if (atTile) {
            // Once inputHeld is set during a walk, the walk stops at the next tile, unless a
            // scripted move or wait is running.
            if (animState == STATE_MOVE && inputHeld && !moveToTarget
                    && !this.waiting) {
                setNextState(STATE_IDLE);
                inputHeld = false;
                animFrame = 0;
            }
            // A new state always starts at frame 0 with a fresh hold.
            if (animState != nextState) {
                hold = 0;
                animFrame = 0;
                animState = nextState;
            }
            dir = queuedDir;
            curDir = nextDir;
            speed = baseSpeed;
        }
        // For example, a tile width of 16 and speed 4 give 4 pixels per step.
        stepPixels = Camera.tileWidth / speed;
        switch (animState) {
            case STATE_MOVE:
                // The right-facing walk reuses the left animation with mirroring.
                switch (curDir) {
                    case DIR_UP:
                        this.loadFrameData(ANIM_4, false);
                        break;
                    case DIR_RIGHT:
                        this.loadFrameData(ANIM_5, true);
                        break;
                    case DIR_DOWN:
                        this.loadFrameData(ANIM_3, false);
                        break;
                    case DIR_LEFT:
                        this.loadFrameData(ANIM_5, false);
                        break;
                }
                // Movement follows the committed dir, not the facing, which lets waitFor walk
                // backwards while still facing forward.
                dx = dir == DIR_RIGHT ? 1 : dir == DIR_LEFT ? -1 : 0;
                dy = dir == DIR_DOWN ? 1 : dir == DIR_UP ? -1 : 0;
                // The next tile is reserved only at the anchor. waitTicks therefore counts tiles
                // walked, not ticks.
                if (atTile) {
                    tryMove(dx * Camera.tileWidth, dy * Camera.tileWidth);
                    if (waitTicks > 0)
                        waitTicks--;
                }
                // Pixels move once every stepFrames ticks, and only if the tile was reserved. For
                // example, with speed 4 and stepFrames 2 the sprite moves 4 pixels every 2 ticks,
                // which crosses a 16-pixel tile in 8 ticks.
                if (moved && frameTick == 0) {
                    pixelX += dx * stepPixels;
                    pixelY += dy * stepPixels;
                }
                if (++frameTick >= stepFrames) {
                    frameTick = 0;
                    hold--;
                    if (hold <= 0)
                        animFrame++;
                    // The walk cycle wraps after animLength frames, which initSprite sets to 8.
                    if (animFrame == this.animLength) {
                        animFrame = 0;
                        hold = 0;
                    }
                }
                break;
            case STATE_IDLE:
                switch (curDir) {
                    case DIR_UP:
                        this.loadFrameData(ANIM_1, false);
                        break;
                    case DIR_RIGHT:
                        this.loadFrameData(ANIM_2, true);
                        break;
                    case DIR_DOWN:
                        this.loadFrameData(ANIM_0, false);
                        break;
                    case DIR_LEFT:
                        this.loadFrameData(ANIM_2, false);
                        break;
                }
                // Idle clears inputHeld on every tick, so a stop request only matters during a
                // walk.
                inputHeld = false;
                hold--;
                if (hold <= 0)
                    animFrame++;
                // The idle cycle wraps at the frame count of the type's animation 0.
                if (animFrame == (GameData.zoneTiles[typeIndex] == null ? 0 : GameData.zoneTiles[typeIndex][0].length)) {
                    animFrame = 0;
                    hold = 0;
                }
                break;
            default:
                // Any other state is an animation index played directly, mirrored when the sprite
                // faces right.
                this.loadFrameData(animState, curDir == DIR_RIGHT);
                // vertical bounce for type 6 during animation 8
                if (typeIndex == 6 && animState == 8) {
                    // The offsets add up to zero, so one full 8-frame pass leaves the sprite where
                    // it started. Shifting tileY and pixelY together keeps the at-rest relation
                    // between them. animFrame must stay below 8 here.
                    int array[] = { -6, -5, -3, -2, 2, 3, 5, 6 };
                    tileY += array[animFrame];
                    pixelY += array[animFrame];
                }
                // The frame count falls back to animation 0 when this animation has no data,
                // matching lookupFrameData.
                if (++animFrame >= (GameData.zoneTiles[typeIndex] == null ? 0
                        : GameData.zoneTiles[typeIndex][animState] == null ? GameData.zoneTiles[typeIndex][0].length
                                : GameData.zoneTiles[typeIndex][animState].length)) {
                    switch (animState) {
                        // For type 6, animation 8 snaps back to the tile anchor and queues idle;
                        // for other types it loops.
                        case 0x08:
                            if (typeIndex == 6) {
                                pixelX = tileX;
                                pixelY = tileY + ((unitStep == 1) ? 1 : (unitStep / 2));
                                setNextState(STATE_IDLE);
                            }
                            animFrame = 0;
                            break;
                        // Animation 10 stays on its last frame instead of looping.
                        case 0x0a:
                            animFrame = (GameData.zoneTiles[typeIndex] == null
                                    ? 0
                                    : GameData.zoneTiles[typeIndex][animState] == null
                                            ? (GameData.zoneTiles[typeIndex][0].length)
                                            : (GameData.zoneTiles[typeIndex][animState].length))
                                    - 1;
                            break;
                        default:
                            animFrame = 0;
                            break;
                    }
                    // An action started by queueAction reports completion once, at the end of its
                    // first full pass.
                    if (pendingAction) {
                        finish();
                        pendingAction = false;
                    }
                }
                break;
        }
        // Both accumulators were zeroed at the start, so they end up equal to the position.
        accumX += pixelX;
        accumY += pixelY;
    }

    /**
     * Tests only walkability and NPC occupancy of the neighbouring tile; tryMove also checks
     * placements and markers.
     */
    public boolean canEnterTile(int i, int j) {
        return GameWorld.screen.canWalkTo(tileX + i, tileY + j) && world.findNpcAt(tileX + i, tileY + j) == -1;
    }

    /**
     * A wait ends once the counted tiles are used up and the sprite is back on an anchor. A
     * scripted move steers along x first, then y. Both cases finish by calling the script
     * callback.
     */
    public void updateBehavior() {
        if (waiting) {
            if (waitTicks == 0 && pixelX == tileX && pixelY == tileY + ((unitStep == 1) ? 1 : (unitStep / 2))) {
                setNextState(STATE_IDLE);
                waiting = false;
                // Sets the movement direction back to the facing, undoing a turnBack reversal from
                // waitFor.
                queuedDir = curDir;
                finish();
            }
        } else if (moveToTarget) {
            // The move ends only when the position equals the target exactly, so the target must
            // be reachable in whole steps.
            if (pixelX < targetX)
                setNextDir(DIR_RIGHT);
            else if (pixelX > targetX)
                setNextDir(DIR_LEFT);
            else if (pixelY < targetY)
                setNextDir(DIR_DOWN);
            else if (pixelY > targetY)
                setNextDir(DIR_UP);
            else {
                setNextState(STATE_IDLE);
                moveToTarget = false;
                finish();
            }
        }
        updateMove();
    }

    /**
     * Every image is queued with pixelY + 30 as its depth key, so sprites lower on screen are
     * drawn later. Types without frame layers draw their whole image, and the others draw the
     * current frameIndex.
     */
    public void draw() {
        if (!visible || spriteImage == -1)
            return;
        if (this.showShadow) {
            // The shadow is a 16x8 area centred under the sprite.
            world.drawEffectAt(this.pixelX + 0 + 8, pixelY - 4 - 4, 16, 8,
                    0, pixelY + 30);
        }
        if (GameData.tileLayersA[typeIndex] == null) {
            if (typeIndex == 37 || typeIndex == 41) {
                // The 9-entry table makes a vertical bob of 1 to 5 pixels that follows frameCount.
                byte iArray[] = { 1, 2, 3, 4, 5, 4, 3, 2, 1 };
                SpriteDrawer.queueImage(spriteImage,
                        this.pixelX + (16 - SpriteDrawer.getImage(spriteImage).getWidth()) / 2 + 0,
                        pixelY - 4 + iArray[GameCanvas.frameCount % 9], 36, (byte) 0, pixelY + 30);
            } else if (typeIndex == 40) {
                SpriteDrawer.queueImage(spriteImage,
                        this.pixelX + (8 - SpriteDrawer.getImage(spriteImage).getWidth()) + 0, pixelY - 4, 36, (byte) 0,
                        pixelY + 30);
                // Type 40 is drawn twice, the second copy mirrored and placed 13 pixels to the
                // right.
                SpriteDrawer.queueImage(spriteImage,
                        this.pixelX + (8 - SpriteDrawer.getImage(spriteImage).getWidth()) + 13 + 0, pixelY - 4, 36,
                        (byte) 1, pixelY + 30);
            } else {
                SpriteDrawer.queueImage(spriteImage,
                        this.pixelX + (16 - SpriteDrawer.getImage(spriteImage).getWidth()) / 2 + 0, pixelY - 4, 36,
                        (byte) 0, pixelY + 30);
            }
        } else {
            if (GameData.tileLayersB[typeIndex] == null) {
                // With only layer A, frameIndex selects one rectangle of the image; with layer B
                // as well, drawFrame builds the frame from both tables.
                SpriteDrawer.queueImageRegion(spriteImage, this.pixelX + 0 + offsetX + 8, pixelY - 4 + offsetY - 4, GameData.tileLayersA[typeIndex][frameIndex], 36,
                        flipMode == 0 ? (byte) 0 : (byte) 1, pixelY + 30);
            } else {
                SpriteDrawer.drawFrame(spriteImage, GameData.tileLayersB[typeIndex], GameData.tileLayersA[typeIndex],
                        this.pixelX + 0 + offsetX + 8, pixelY - 4 + offsetY - 4, frameIndex, flipMode != 0, pixelY + 30);

                // 箭頭圖標
                if (typeIndex == 0 && GameWorld.autoFight && ScriptLoader.loaded && !ScriptRunner.movePending) {
                    // The arrow is drawn above the position of npcs[0], one depth step in front of
                    // this sprite.
                    drawArrow(world.npcs[0].pixelX, world.npcs[0].pixelY - 8, pixelY + 31);
                }

            }
        }
        // Type 36 gets an overlay from image 144 that switches between two regions every two
        // frames.
        if (typeIndex == 36) {
            byte rect[][] = { { 0, 0, 118, 15 }, { 0, 16, 118, 13 }
            };
            SpriteDrawer.queueImageRegion(144, this.pixelX + (16 - SpriteDrawer.getImage(spriteImage).getWidth()) / 2 + 0 + 4,
                    pixelY - 4 + 5, rect[GameCanvas.frameCount / 2 % 2], 36, (byte) 0, pixelY + 30);
        }
        // Effects are drawn 4 pixels left of and 50 pixels above the sprite, in front of the
        // sprite itself.
        this.drawEffect(this.pixelX - 4, pixelY - 50, pixelY + 30);
    }

    /**
     * Image 0x85 is drawn 12 pixels left of x, cycling through five frames of the shared tables.
     */
    void drawArrow(int x, int y, int anchorY) {
        SpriteDrawer.drawFrame((short)0x85, x-12, y, GameData.publicTableC, GameData.publicTableD[GameCanvas.frameCount % 5], false, anchorY);
    }

    /**
     * A level at or past the end of the table is ignored. speed is reloaded from baseSpeed only at
     * a tile anchor, so the change shows from the next tile.
     */
    public void setSpeedLevel(int i) {
        if (i >= speedSteps.length)
            return;
        baseSpeed = speedSteps[i];
    }

    /**
     * stepFrames is read on every tick, so this takes effect at once.
     */
    public void setDelayLevel(int i) {
        if (i >= frameDelays.length)
            return;
        stepFrames = frameDelays[i];
    }

    /**
     * Chooses a random direction and state from weighted tables: 7 of the 9 direction entries are
     * down, and 9 of the 10 state entries are idle.
     */
    void resetToIdle() {
        byte dirs[] = { DIR_UP, DIR_DOWN, DIR_DOWN, DIR_DOWN, DIR_DOWN, DIR_DOWN, DIR_DOWN, DIR_DOWN, DIR_UP };
        byte states[] = { STATE_IDLE, STATE_IDLE, STATE_IDLE, STATE_IDLE, STATE_IDLE, STATE_IDLE, STATE_IDLE,
                STATE_IDLE, STATE_IDLE, STATE_MOVE };
        setNextDir(dirs[GameWorld.randomUpTo(dirs.length - 1)]);
        setNextState(states[GameWorld.randomUpTo(states.length - 1)]);
    }

    /**
     * Mode 0 wanders at random and mode 1 follows waypoints in a loop; -1 turns automatic control
     * off.
     */
    void updatePatrol() {
        if (controlMode == -1)
            return;
        switch (controlMode) {
            case 0:
                // Decisions are made only at the start of an animation cycle, so each choice lasts
                // at least one full cycle.
                if (animFrame == 0)
                    switch (animState) {
                        case STATE_MOVE:
                            if (waitCounter > 0) {
                                waitCounter--;
                                setNextState(STATE_MOVE);
                            } else {
                                setNextState(STATE_IDLE);
                                waitCounter = idleReset;
                            }
                            break;
                        case STATE_IDLE:
                            if (waitCounter > 0)
                                waitCounter--;
                            else {
                                resetToIdle();
                                // A chosen walk lasts one more cycle; a chosen idle waits
                                // idleReset cycles.
                                waitCounter = nextState == STATE_MOVE ? 1 : idleReset;
                            }
                            break;
                    }
                break;
            case 1:
                // Waypoint mode needs waypoints to be assigned, and initSprite clears them.
                targetX = waypoints[waypointIndex][0];
                targetY = waypoints[waypointIndex][1];
                if (pixelX < targetX)
                    setNextDir(DIR_RIGHT);
                else if (pixelX > targetX)
                    setNextDir(DIR_LEFT);
                else if (pixelY < targetY)
                    setNextDir(DIR_DOWN);
                else if (pixelY > targetY)
                    setNextDir(DIR_UP);
                else {
                    setNextState(STATE_IDLE);
                    // On reaching a waypoint the index moves on cyclically, and the queued idle
                    // gives a short stop before walking resumes.
                    waypointIndex = (byte) ((waypointIndex + 1) % waypoints.length);
                }
                if (animState != STATE_MOVE)
                    setNextState(STATE_MOVE);
                break;
        }
    }

    /**
     * Input is ignored while a scripted move, action or wait is running, and before the scripts
     * have loaded. Each direction has two key codes. A direction key queues a walk and clears
     * inputHeld.
     */
    public void onKeyPressed(int i) {
        if (moveToTarget || pendingAction || waiting)
            return;
        if(!ScriptLoader.loaded) return;
        switch (i) {
            case -1:
            case 116:
                setNextState(STATE_MOVE);
                setNextDir(DIR_UP);
                clearInput();
                break;
            case -3:
            case 102:
                setNextState(STATE_MOVE);
                setNextDir(DIR_LEFT);
                clearInput();
                break;
            case -2:
            case 98:
                setNextState(STATE_MOVE);
                setNextDir(DIR_DOWN);
                clearInput();
                break;
            case KEY_RIGHT:
            case 104:
                setNextState(STATE_MOVE);
                setNextDir(DIR_RIGHT);
                clearInput();
                break;
            // The auto-fight toggle is skipped when PayPoint.hasSent(4) is true, but the level
            // table is printed in both cases.
            case 109: // M
            	 if(!PayPoint.hasSent(4)){
                 	GameWorld.autoFight = !GameWorld.autoFight;
                  }
            	world.printLevelTable();
                break;
            default:
                break;
        }
    }

    /**
     * Resetting animFrame while idle means the idle cycle starts over.
     */
    public void clearInput() {
        inputHeld = false;
        if (animState == STATE_IDLE)
            animFrame = 0;
    }

    public void setInputHeld() {
        if(!ScriptLoader.loaded) return;
        inputHeld = true;
    }

    /**
     * The state is only queued; updateMove applies it at the next tile anchor.
     */
    public void setNextState(int state) {
        nextState = (byte) state;
    }

    public void setNextDir(int dir) {
        queuedDir = dir;
        nextDir = dir;
    }

    /**
     * 0xfe cast to a byte is -2, which is STATE_MOVE. updateBehavior steers toward the target from
     * the next tick on.
     */
    public void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        setNextState(0xfe);
        moveToTarget = true;
    }

    /**
     * turnBack reverses only the movement direction, so the sprite walks backwards while keeping
     * its facing. delay counts tiles, because waitTicks is decremented once per tile step.
     */
    public void waitFor(boolean turnBack, int delay) {
        if (turnBack)
            queuedDir = (dir + 2) % 4;
        waitTicks = delay;
        setNextState(STATE_MOVE);
        waiting = true;
    }

    /**
     * action is an animation index that plays as a state; finish runs after its last frame.
     */
    public void queueAction(int action) {
        pendingAction = true;
        setNextState(action);
    }

    /**
     * Setting every direction field and syncing the tile makes the sprite rest at the new spot
     * straight away.
     */
    public void placeAt(int x, int y, int direction) {
        visible = true;
        pixelX = x;
        pixelY = y;
        dir = direction;
        nextDir = dir;
        queuedDir = dir;
        curDir = dir;
        syncTile();
    }

    public void hide() {
        visible = false;
    }

    /**
     * i and j are pixel offsets of one tile. The target tile must be walkable and free of NPCs,
     * placements and markers. moved records the result, and updateMove uses it to decide whether
     * pixels advance.
     */
    public void tryMove(int i, int j) {
        Camera mapLayer = GameWorld.screen;
        int nextX = tileX + i;
        int nextY = tileY + j;
        if (mapLayer.canWalkTo(nextX, nextY) && world.findNpcAt(nextX, nextY) == -1
                && mapLayer.placementAt(nextX, nextY) == -1 && mapLayer.findMarkerAt(nextX, nextY) == -1) {
            tileX += i;
            tileY += j;
            moved = true;
        } else
            moved = false;
    }

    /**
     * Stores the script and reference that finish will run.
     */
    public void bindListener(ScriptRunner sr, short index) {
        owner = sr;
        callbackId = index;
    }

    /**
     * The callback runs once, and the owner is then cleared.
     */
    public void finish() {
        owner.executeStringRef(callbackId);
        owner = null;
    }

    public int getTileX() {
        return tileX;
    }

    /**
     * Returns the anchor y, which matches pixelY whenever the sprite is at rest.
     */
    public int getFootY() {
        return tileY + ((unitStep == 1) ? 1 : (unitStep / 2));
    }
}
