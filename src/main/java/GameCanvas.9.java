/*
 * Runs the game's screen layer. A numeric screenState picks the current scene, and key releases
 * reach the world only in scene 7. Per-frame helpers finish a scene change, slide menus in and
 * out, scroll text and build framed panels and backgrounds through SpriteDrawer. Sprites queued
 * during a frame are sorted by key, drawn in one pass, and then the queue is emptied. Settings and
 * save metadata live in a record store named "sg_dmz"; each storage helper reopens the store
 * itself, so they are called one at a time. frameCount is shared by several scene routines as a
 * step counter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
{
    /**
     * Read once when the class loads; the layout code adds half of it to centre text vertically on
     * a row.
     */
    public static int fontHeight = smallFont.getHeight();

    protected static final byte BUTTON_SIZE = 14; // 方向键大小
    protected static final byte HALF_ROW = 25; // 半行高
    protected static final byte BIG_STEP = 50; // 大幅步长

    /**
     * Current scene id, starting at -2. showNotify treats any positive value as a live scene,
     * keyReleased forwards keys only in scene 7, and drawMenu holds its slide while the value is
     * 64.
     */
    static byte screenState = -2;

    // 帧计数
    static int frameCount = 0;
    /**
     * scrollText paces itself with this counter: it advances one character only when the counter
     * is a multiple of the delay.
     */
    public static int tickCount = 0;

    /**
     * Shared world instance; the methods below use it without a null check, so it must be set
     * before any of them run.
     */
    static GameWorld game;
    /**
     * Stopped whenever the canvas goes to the background and resumed on return only in scenes 70
     * and 98.
     */
    MusicPlayer helper = new MusicPlayer();

    /**
     * This and the three held flags below are all cleared on every key release.
     */
    static boolean keyHandled;
    boolean rightHeld;
    boolean fireHeld;
    public static boolean keyHeld = false;
    /**
     * Placement passed to game.setPlacement on the frame that follows a scene change.
     */
    int scrollX;
    int scrollY;

    // 菜单滑入滑出
    public static byte slideStep = 0;
    /**
     * Labels drawn by drawMenu; a null array makes drawMenu return without drawing or advancing
     * the slide.
     */
    public static String[] menu;
    /**
     * Set true when a menu starts sliding and cleared by drawMenu once the slide completes.
     */
    public static boolean isInAction;

    /**
     * Number of sprites in the most recent draw pass, saved before the queue is emptied.
     */
    static int drawCount;

    // 转入暂停询问前的界面
    byte previousState;

    /**
     * Holds the scroll position that scrollText returns, so drawScrollingText resumes from the
     * same character on the next frame.
     */
    int dataTableSize;

    /**
     * Each row is a source rectangle {x, y, w, h}. drawPanel uses row 0 for corners, row 1 for
     * vertical edges and row 2 for horizontal edges, and takes the tile size from row 0's width
     * and height.
     */
    static byte[][] frameRects =
            {
                    {0, 0, 16, 16},
                    {16, 0, 16, 16},
                    {32, 0, 16, 16}
            };

    /**
     * drawSettings picks between two arrangements of its arrow panels: value 0, or anything else.
     */
    static int bagMode;

    /**
     * Copies the array reference once, at class initialisation; if GameWorld.optionIds is later
     * pointed at a new array, this field still refers to the old one.
     */
    static byte[] optionIds = GameWorld.optionIds;
    /**
     * Index of the selected option; drawSettings shows it in yellow and passes it to the progress
     * bar.
     */
    int dataIndex;
    /**
     * First option shown; drawSettings shows at most two rows from here.
     */
    int scrollOffset;
    /**
     * drawSettings reads only row 0, so that row must be filled before settings are drawn.
     */
    static char[][] charTable = new char[ 2 ][];

    /**
     * Handle from the most recent openRecords; each storage method reopens it rather than keeping
     * it open.
     */
    static RecordStore recordStore;

    /** 存档时间（月、日、时、分） */
    static byte[][] imageBuffers
            = new byte[ saveSlotCount ][ 4 ];

    /**
     * Per save slot, the party id array recorded by recordTime, kept by reference rather than
     * copied.
     */
    static byte[][] itemIds2
            = new byte[ saveSlotCount ][];

    /**
     * Per save slot, party member levels copied at save time, parallel to itemIds2.
     */
    static byte[][] itemFlags
            = new byte[ saveSlotCount ][];

    /** 日期 */
    Calendar calendar;

    /**
     * Stored as the first byte of record 3; loadSettings raises any value below 2 to 2.
     */
    static byte menuCount = 2;

    public void keyReleased( int keyCode )
    {
        keyHandled = false;
        rightHeld = false;
        fireHeld = false;
        keyHeld = false;
        // Other scenes ignore releases beyond clearing the flags above.
        switch ( screenState )
        {
            case 7:
                game.doNpcAction( keyCode );
                break;
            default:
                break;
        }
    }

    // 正在返回主界面动画
    private void drawReturningScreen( int x, int y )
    {
        // Panel is 180x30 at (x+70, y+108); the label is drawn at (x+160, y+123), with its anchor
        // argument positioning it in the panel.
        final int offsetX = 90;
        final int offsetY = 108;

        drawPanel( ( short ) 218, frameRects,
                x + offsetX - 20, y + offsetY, 180, 30,
                0xE5D56F, 1, false );
        SpriteDrawer.drawLabel( ( byte ) 4, "正在返回主界面", x + offsetX + 70, y + offsetY
                + 15, 33, 0, 2 );
        // With frameCount starting at 0, the sprite banks are released (an empty keep list) on the
        // second call, and scene 2 begins on the eleventh call, when the count passes 10.
        if ( frameCount == 1 )
        {
            SpriteDrawer.releaseBanksExcept( new int[]{} );
        }

        frameCount++;
        if ( frameCount > 10 )
        {
            setScene( ( byte ) 2 );
        }
    }

    /**
     * Starts a slide without changing scene; outside scene 64 drawMenu plays all 15 steps without
     * pausing and then clears isInAction.
     */
    public static void setMenuItems( String[] mItems )
    {
        slideStep = 0;
        menu = mItems;
        isInAction = true;
    }

    /**
     * Scene 64 makes drawMenu stop at slide step 4 and keep the menu on screen.
     */
    public static void openMenu( String[] subMenu )
    {
        slideStep = 0;
        menu = subMenu;
        GameCanvas.setScene( ( byte ) 64 );
    }

    void updateGame()
    {
        // Marks the controlled character's input as held every frame while this scene runs.
        game.npcs[ game.currentNpcIndex ].inputHeld = true;

        // Once frameCount is non-negative and stepWipe reports the transition finished, control
        // passes to scene 7.
        if ( frameCount >= 0 && stepWipe() )
        {
            setScene( ( byte ) 7 );
            if ( game.screen.state != 23 )
            {
                if ( game.screen.state == 35 )
                {
                }
            }
        }

        // 换完场景需要修正一些数据
        if ( frameCount == 1 )
        {
            // Runs once, on the second call after frameCount is reset, so the world places and
            // commits characters at scrollX/scrollY before the camera is aimed.
            game.setPlacement( scrollX, scrollY, 0, true );
            game.commitNpcPlacement();

            // Aims the camera at the controlled character offset by +8 x and -8 y, clamped by the
            // screen so it stays inside the map bounds.
            Camera.cameraX = game.screen.clampX( game.npcs[ game.currentNpcIndex ].pixelX + 8 );
            Camera.cameraY = game.screen.clampY( game.npcs[ game.currentNpcIndex ].pixelY - 8 );
        }

        frameCount++;
    }

    public void drawMenu()
    {
        if ( menu == null )
        {
            return;
        }
        final int len = menu.length;

        // Ten pixels plus 20 per item, e.g. 3 items give 70, centred on cameraY+120 so the top is
        // at cameraY+85.
        final int bgHeight = 10 + 20 * len;

        // X offset for each slide step: the menu enters from the right (+160, +80, +40), rests at
        // 0 for steps 3 to 11, then leaves left, reaching -320; steps beyond 15 use the last
        // entry.
        final int[] slideSequence = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        // 背景
        drawScrollBar(
                Camera.cameraX + slideSequence[ Math.min( slideStep, 15 ) ],
                Camera.cameraY + 120 - bgHeight / 2, bgHeight, 9999 );

        // 标签 颜色设定为白色
        for ( int i = 0; i < len; i++ )
        {
            // Items are 20 px apart, the first 18 px below the background top, and sliding keeps
            // the same x offset as the background.
            SpriteDrawer.drawLabel(
                    ( byte ) 4,
                    menu[ i ],
                    Camera.cameraX + 160
                            + slideSequence[ Math.min( slideStep, 15 ) ],
                    Camera.cameraY + 120 - bgHeight / 2 + 18 + i * 20,
                    33, 0, 0xFFFFFF,
                    9999
            );
        }

        // 菜单界面停在第 4 步，直到被关闭
        if ( screenState == 64 )
        {
            // In scene 64 the step climbs to 4 and stays there; any step already above 4 keeps
            // advancing.
            if ( slideStep < 4 || slideStep > 4 )
            {
                slideStep++;
            }
        } else
        {
            slideStep++;
        }

        // The slide ends at 15: the step resets and the menu flag clears. If scene 64 is still
        // active, control returns to scene 22 when the world is loading, otherwise to scene 7.
        if ( slideStep >= 15 )
        {
            slideStep = 0;
            isInAction = false;

            if ( screenState == 64 )
            {
                setScene( game.loading ? ( byte ) 22 : ( byte ) 7 );
            }
        }
    }

    private void drawSprites( Graphics g )
    {
        // The queue must be ordered before drawing so that lower sort keys are painted first and
        // end up underneath.
        sortSprites();
        drawCount = SpriteDrawer.queueCount;

        for ( int i = 0; i < SpriteDrawer.queueCount; i++ )
        {
            SpriteDrawer.drawQueued( g, SpriteDrawer.queueOrder[ i ] );
        }

        // Emptying the queue means every sprite has to be queued again each frame.
        SpriteDrawer.queueCount = 0;
    }

    // 按排序键插入排序绘制队列
    private void sortSprites()
    {
        // Insertion sort of queueOrder by sortKeys. It uses a strict less-than, so sprites with
        // equal keys keep the order they were queued in. For example, keys {5,2,7} with order
        // [0,1,2] become [1,0,2].
        int swap, i = 1;
        for ( ; i < SpriteDrawer.queueCount; i++ )
        {
            if ( SpriteDrawer.sortKeys[ SpriteDrawer.queueOrder[ i ] ] < SpriteDrawer.sortKeys[ swap = SpriteDrawer.queueOrder[ i - 1 ] ] )
            {
                swap = SpriteDrawer.queueOrder[ i ];
                int j = i - 1;
                do
                {
                    // Shifts larger-keyed entries right until the saved entry's slot is found or
                    // the front is reached.
                    SpriteDrawer.queueOrder[ j + 1 ] = SpriteDrawer.queueOrder[ j ];
                } while ( --j >= 0
                        && SpriteDrawer.sortKeys[ swap ] < SpriteDrawer.sortKeys[ SpriteDrawer.queueOrder[ j ] ] );
                SpriteDrawer.queueOrder[ j + 1 ] = swap;
            }
        }
    }

    /** 回到前台 */
    public void showNotify()
    {
        // On return from the background, any positive scene other than 9, 70 and 98 is remembered
        // in previousState and replaced with scene 9.
        if ( screenState > 0 &&
                screenState != 9 &&
                screenState != 70 &&
                screenState != 98 )
        {
            previousState = screenState;
            screenState = 9;
        }

        if ( screenState == 70 || screenState == 98 )
        {
            // Music resumes only in scenes 70 and 98; other scenes leave it stopped.
            helper.resume();
        }
        repaint();
    }

    /** 进入后台 */
    public void hideNotify()
    {
        // Music is always stopped here whatever the scene, so showNotify decides whether it plays
        // again.
        helper.stop();
        repaint();
    }

    void drawScrollingText( int firstX, int y, int length, int delay,
                            final String text )
    {
        // Storing the returned position is what advances the scroll; without it every frame would
        // redraw the same window.
        dataTableSize = scrollText( firstX, y, length, delay, text,
                dataTableSize );
    }

    /** 滚动显示文本 */
    static int scrollText( int firstX, int y, int length, int delay,
                           final String text, int index )
    {
        // Characters are placed on a fixed 18 px grid, regardless of their real glyph width.
        int letterWidth = 18;

        final int len = text.length();

        // 滚动完成，从头开始
        if ( index >= len + length )
        {
            index = 0;
        }

        char[] table = new char[ len ];

        table = text.toCharArray();

        // Draws the window of up to `length` characters ending just before index. Character i goes
        // to slot i - index + length. Example: text "ABCDE", length 3, index 4 draws characters
        // 1..3 in slots 0..2. The restart at len + length lets the tail scroll fully out of the
        // window.
        for ( int i = index - length; i < index; i++ )
        {
            if (i < 0 || i >= len)
                continue;
            SpriteDrawer.drawLabel( ( byte ) 4,
                    new String( new char[]{table[ i ]} ),
                    firstX + ( i - index + length ) * letterWidth, y
                            + fontHeight / 2, 36, 0xffffff, 0x254e
            );
        }

        // 每 delay 帧前进一个字
        if ( tickCount % delay == 0 )
        {
            index++;
            if ( index >= len + length )
            {
                index = 0;
            }
        }

        return index;
    }

    public void drawPanel( short font, byte[][] frame, int x, int y, int panelW,
                           int panelH, int color, int anchor, boolean enable )
    {
        final int UIColor = 0xA2D39C;

        // Interior is filled 3 px inside the border so the frame tiles overlap its edge.
        SpriteDrawer.fillRect( ( byte ) 1, x + 3, y + 3,
                panelW - 6, panelH - 6, true, 20, 0xA2D39C, anchor );

        // Edge counts are the panel size in tiles minus the two corners, plus one when a partial
        // tile remains. Example: a 180x30 panel with 16 px tiles gives 11-2+1 = 10 top and bottom
        // tiles, and 1-2+1 = 0 side tiles, so the two corner rows touch.
        byte visualWidths = ( byte ) ( panelW / frame[ 0 ][ 2 ] - 2 );
        byte visualHeights = ( byte ) ( panelH / frame[ 0 ][ 3 ] - 2 );

        if ( panelW % frame[ 0 ][ 2 ] != 0 )
        {
            visualWidths++;
        }
        if ( panelH % frame[ 0 ][ 3 ] != 0 )
        {
            visualHeights++;
        }
        int i;
        for ( i = 0; i < visualWidths; i++ )
        {
            SpriteDrawer.drawFrame( font, x + frame[ 0 ][ 2 ]
                    + i * frame[ 0 ][ 2 ], y, frame[ 2 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.drawFrame( font, x + frame[ 0 ][ 2 ]
                            + i * frame[ 0 ][ 2 ], y + panelH - frame[ 0 ][ 3 ],
                    frame[ 2 ], 20, ( byte ) 2, anchor );
        }
        for ( i = 0; i < visualHeights; i++ )
        {
            SpriteDrawer.drawFrame( font, x, y + frame[ 0 ][ 3 ]
                    + i * frame[ 0 ][ 3 ], frame[ 1 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y
                    + frame[ 0 ][ 3 ] + i * frame[ 0 ][ 3 ], frame[ 1 ],
                    20, ( byte ) 1, anchor );
        }
        // Corners are drawn last, so they cover the ends of the edge tiles. Transform 0..3 gives
        // the four orientations of the same corner image.
        SpriteDrawer.drawFrame( font, x, y, frame[ 0 ], 20,
                ( byte ) 0, anchor );
        SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y, frame[ 0 ],
                20, ( byte ) 1, anchor );
        SpriteDrawer.drawFrame( font, x, y + panelH - frame[ 0 ][ 3 ], frame[ 0 ],
                20, ( byte ) 2, anchor );
        SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y + panelH
                - frame[ 0 ][ 3 ], frame[ 0 ], 20, ( byte ) 3,
                anchor );
    }

    /** 菜单背景：上下各一条 4 像素高的边，中间按 HALF_ROW 高度拼接
     * @param bg_x       背景左边
     * @param bg_topY    背景上边
     * @param bg_height  背景高度
     * @param anchor     绘制层次
     * */
    public void drawScrollBar( int bg_x, int bg_topY,
                               int bg_height, int anchor )
    {
        // Example: height 70 gives 2 middle strips of 25 and a remainder of 20. That draws a 4 px
        // top, strips at +4 and +29, and a 20 px flipped bottom at +54, 74 px in all.
        final int sbHH = 4;

        final int unitCount = bg_height / HALF_ROW;
        final int margin = bg_height % HALF_ROW;

        // 背景高于HALF_ROW时才画中间部分
        if ( bg_height > HALF_ROW )
        {
            // 画顶
            SpriteDrawer.drawImageAnchored( 38, bg_x, bg_topY, 0,
                    0, 320, sbHH, 20, ( byte ) 0, anchor );

            // 画中
            for ( int i = 0; i < unitCount; i++ )
            {
                SpriteDrawer.drawImageAnchored( 38, bg_x, bg_topY + sbHH
                                + i * HALF_ROW, 0, sbHH, 320, HALF_ROW,
                        20, ( byte ) 0, anchor
                );
            }

            // 画底
            if ( margin < sbHH )
            {
                // 余数不足边高时按边高画
                SpriteDrawer.drawImageAnchored( 38, bg_x, bg_topY + sbHH
                                + unitCount * HALF_ROW, 0, 0, 320, sbHH,
                        20, ( byte ) 2, anchor
                );
            } else
            {
                SpriteDrawer.drawImageAnchored( 38, bg_x, bg_topY + sbHH
                                + unitCount * HALF_ROW, 0, 0, 320, margin,
                        20, ( byte ) 2, anchor
                );
            }
        } else
        {
            // Short backgrounds draw image 38 whole, then add a flipped 4 px bottom edge 29 px
            // below the top.
            SpriteDrawer.drawImage( 38, bg_x, bg_topY,
                    20, ( byte ) 0, anchor );
            SpriteDrawer.drawImageAnchored( 38, bg_x, bg_topY
                            + HALF_ROW + sbHH, 0, 0, 320, sbHH,
                    20, ( byte ) 2, anchor
            );
        }
    }

    /** 面板 （静态版本） */
    public static void drawPanelStatic( short font, byte[][] frame, int x, int y,
                                        int panelW, int panelH, int color, int anchor, boolean enable )
    {
        // Same layout as drawPanel but with its own fill colour, and it can be called without a
        // canvas instance.
        final int UIColor = 0x4046;

        SpriteDrawer.fillRect( ( byte ) 1, x + 3, y + 3,
                panelW - 6, panelH - 6, true, 20, UIColor, anchor );


        byte visualWidth = ( byte ) ( panelW / frame[ 0 ][ 2 ] - 2 );
        byte visualHeight = ( byte ) ( panelH / frame[ 0 ][ 3 ] - 2 );

        if ( panelW % frame[ 0 ][ 2 ] != 0 )
        {
            visualWidth++;
        }
        if ( panelH % frame[ 0 ][ 3 ] != 0 )
        {
            visualHeight++;
        }


        for ( int i = 0; i < visualWidth; i++ )
        {
            SpriteDrawer.drawFrame( font, x + frame[ 0 ][ 2 ]
                    + i * frame[ 0 ][ 2 ], y, frame[ 2 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.drawFrame( font, x + frame[ 0 ][ 2 ]
                            + i * frame[ 0 ][ 2 ], y + panelH - frame[ 0 ][ 3 ],
                    frame[ 2 ], 20, ( byte ) 2, anchor );
        }

        for ( int i = 0; i < visualHeight; i++ )
        {
            SpriteDrawer.drawFrame( font, x, y + frame[ 0 ][ 3 ]
                    + i * frame[ 0 ][ 3 ], frame[ 1 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y
                    + frame[ 0 ][ 3 ] + i * frame[ 0 ][ 3 ], frame[ 1 ],
                    20, ( byte ) 1, anchor );
        }

        SpriteDrawer.drawFrame( font, x, y, frame[ 0 ], 20,
                ( byte ) 0, anchor );
        SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y, frame[ 0 ],
                20, ( byte ) 1, anchor );
        SpriteDrawer.drawFrame( font, x, y + panelH - frame[ 0 ][ 3 ], frame[ 0 ],
                20, ( byte ) 2, anchor );
        SpriteDrawer.drawFrame( font, x + panelW - frame[ 0 ][ 2 ], y + panelH
                - frame[ 0 ][ 3 ], frame[ 0 ], 20, ( byte ) 3,
                anchor );

    }

    void drawSettings( int x, int y )
    {
        final int panelX = 72;
        final int panelY = 16;

        // Drawing order gives layers: banner, then the panel image at level 6, then labels and
        // panels at levels 10 to 20 on top.
        game.drawBanner( 0, 0 );

        SpriteDrawer.drawImage( 210, x + panelX, y + panelY,
                20, ( byte ) 0, 6 );

        int fontCount = 10;

        if ( optionIds != null )
        {
            // Rows are 21 px apart and only the two options from scrollOffset are shown; the range
            // also stops at the array end.
            for ( int i = scrollOffset;
                  i < Math.min( scrollOffset + 2, optionIds.length ); i++ )
            {
                // 填充内容，选中项为黄色
                SpriteDrawer.drawLabel( ( byte ) 4,
                        GameData.menuText[ optionIds[ i ] ][ 0 ], x + panelX + 66,
                        y + panelY + 45 + 21
                                * ( i - scrollOffset ) - fontHeight / 2,
                        20,
                        0,
                        i == dataIndex ? 0xffcc01 : 0xFFFFFF,
                        fontCount + 10
                );
            }

            // Position runs from 0 up to the last option index, so the bar reaches its end on the
            // final option.
            drawProgressBar( x + panelX + 160, y + panelY + 50,
                    20, 120, dataIndex, optionIds.length - 1,
                    0x274E, 0x799CFF, fontCount + 5 );
        }

        // 设置项
        if ( optionIds != null )
        {
            final int setTypeLen = 6;

            // Six characters per row, 25 px apart, with rows fontHeight apart; e.g. character 7
            // sits in column 1 of row 1.
            for ( int i = 0; i < charTable[ 0 ].length; i++ )
            {
                SpriteDrawer.drawLabel( ( byte ) 4, charTable[ 0 ][ i ]
                                + "",
                        x + panelX + 10 + i % setTypeLen * 25, y + panelY + 80
                                + fontHeight * ( i / setTypeLen ),
                        20, 0, fontCount + 10 );
            }
        }


        // The two modes swap the horizontal places of the small and large arrow panels and their
        // image pieces.
        if ( GameCanvas.bagMode == 0 )
        {
            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 44, y + panelY
                            + 22 - 15, 40, 24, 0xE5D56F,
                    fontCount, false
            );
            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 48, y + panelY + 25 - 15,
                    9, 0, 15, 17, 20, ( byte ) 0, fontCount
            );
            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 48 + 17, y + panelY + 25
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount );

            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 8, y + panelY
                            + 16 - 15, 50, 30, 0xE5D56F,
                    fontCount, false
            );

            // 左小箭头
            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 16, y + panelY + 23 - 15,
                    0, 0, 9, 17, 20, ( byte ) 0, fontCount
            );

            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 16 + 17, y + panelY + 23
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount
            );
        } else
        {
            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 12, y + panelY
                            + 22 - 15, 40, 24, 0xE5D56F,
                    fontCount, false
            );
            // 左小箭头
            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 16, y + panelY + 25 - 15, 0, 0, 9,
                    17, 20, ( byte ) 0, fontCount
            );
            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 16 + 17, y + panelY + 25 - 15, 24, 0, 17,
                    17, 20, ( byte ) 0, fontCount
            );

            drawPanel( ( short ) 218, frameRects,
                    x + panelX + 40, y + panelY
                            + 16 - 15, 50, 30, 0xE5D56F, fontCount,
                    false
            );

            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 48, y + panelY + 23 - 15,
                    9, 0, 15, 17, 20, ( byte ) 0, fontCount
            );

            SpriteDrawer.drawImageAnchored( 213, x + panelX
                            + 48 + 17, y + panelY + 23
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount
            );
        }

        // 翻页指示
        drawPageArrows( 0, 1, true );


    }

    public void deleteRecords()
    {
        try
        {
            // MIDP refuses to delete a store that is still open, so it must be closed first;
            // failures are only printed.
            recordStore.deleteRecordStore( "sg_dmz" );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private static void openRecords()
    {
        try
        {
            // Creates the store when it does not exist; on failure, recordStore keeps whatever
            // handle it held before.
            recordStore = RecordStore.openRecordStore( "sg_dmz", true );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    private static void closeRecords()
    {
        try
        {
            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /** 初始化存档记录（仅在记录为空时） */
    public void initRecords()
    {
        // Any existing record counts as already set up. Otherwise records 1 and 2 get a 4-byte
        // placeholder and record 3 gets the raw sentCount bytes, because MIDP numbers new records
        // from 1.
        openRecords();
        try
        {
            if ( recordStore.getNumRecords() >= 1 )
                return;

            byte[] filer = {0, 0, 0, 0};

            recordStore.addRecord( filer, 0, filer.length );
            recordStore.addRecord( filer, 0, filer.length );
            recordStore.addRecord( PayPoint.sentCount, 0, PayPoint.sentCount.length );

            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
        }
    }

    public void loadSettings()
    {
        openRecords();

        try
        {
            // Record 3 layout: one byte for menuCount, then exactly sentCount.length bytes copied
            // into PayPoint.sentCount.
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream( recordStore.getRecord( 3 ) )
            );

            menuCount = stream.readByte();
            if ( menuCount < 2 )
            {
                menuCount = 2;
            }

            stream.read( PayPoint.sentCount );

            stream.close();
        } catch ( InvalidRecordIDException e )
        {
            try
            {
                // When record 3 is missing, the current sentCount is appended; it takes the next
                // free record ID.
                recordStore.addRecord( PayPoint.sentCount, 0, PayPoint.sentCount.length );
            } catch ( RecordStoreException e1 )
            {
                System.out.println( "readSmsDB addRecord error!" );
            }
        } catch ( Exception e )
        {
        } finally
        {
            // Runs on every path, so the store is closed whether reading succeeded, failed or
            // created a record.
            closeRecords();
        }
    }

    public static void saveSettings()
    {
        openRecords();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            // Writes the same layout loadSettings reads: the menuCount byte followed by the
            // sentCount bytes.
            dos.writeByte( menuCount );

            dos.write( PayPoint.sentCount );

            byte[] data = baos.toByteArray();

            // Overwrites record 3 in full; a missing record falls through to the append below.
            recordStore.setRecord( 3, data, 0, data.length );

            baos.close();
            dos.close();
        } catch ( InvalidRecordIDException e )
        {
            try
            {
                recordStore.addRecord( PayPoint.sentCount, 0, PayPoint.sentCount.length );
            } catch ( RecordStoreException e1 )
            {
                System.out.println( "writeSmsDB addRecord error!" );
            }
        } catch ( Exception e )
        {
        } finally
        {
            closeRecords();
        }
    }

    /** 
     * 记录当前时间与队伍数据
     * @param slot
     */
    void recordTime( int slot )
    {
        // Calendar months count from 0, so one is added to store them as 1 to 12; every field fits
        // in a byte. calendar must be set before this is called.
        imageBuffers[ slot ][ 0 ] = ( byte ) ( calendar.get( Calendar.MONTH ) + 1 );
        imageBuffers[ slot ][ 1 ] = ( byte ) calendar.get( Calendar.DATE );
        imageBuffers[ slot ][ 2 ] = ( byte ) calendar.get( Calendar.HOUR_OF_DAY );
        imageBuffers[ slot ][ 3 ] = ( byte ) calendar.get( Calendar.MINUTE );

        // Stores a reference, so later changes inside GameWorld.partyIds show up in this slot. The
        // levels below are copied values.
        itemIds2[ slot ] = GameWorld.partyIds;
        itemFlags[slot] = new byte[GameWorld.partyIds.length];
        for ( int i = 0; i < GameWorld.partyIds.length; i++ )
        {
            itemFlags[ slot ][ i ] 
                    = game.players[ GameWorld.partyIds[ i ] ].level;
        }
    }

}
