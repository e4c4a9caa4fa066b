/*
 * Stand-in for the game's SMS billing module, which is not rebuilt here. It has only the members the game calls and
 * answers "unpaid" every time: no entry of sentCount is ever marked bought (0 would mean bought), hasSent says every
 * point is still locked, and nothing is sent. Its pay screen (state 70) says that payment is not available and goes
 * back, on any key, to the screen it came from.
 */
import javax.microedition.lcdui.Graphics;

public class PayPoint
{
    /** One byte per pay point, 0 = bought. Record 3 of the "sg_dmz" store holds it byte for byte, so its length is fixed. */
    static byte[] sentCount = {1, 1, 1, 1, 1, 1, 1, 1};

    /** Yuan spent on repeatable purchases; nothing is ever spent through the stand-in. */
    static int bonusPoints;

    /** The screen to return to from the pay screen. */
    private byte returnState;

    /** True while the pay point of this code can still be bought, i.e. it is not yet activated. */
    static boolean hasSent(int code)
    {
        return sentCount[indexOfType(code)] != 0;
    }

    /** The sentCount index of a pay code: the codes are the indexes. */
    static int indexOfType(int code)
    {
        return code;
    }

    /** Opens the pay screen for one pay point. */
    void loadPayItem(int index)
    {
        returnState = GameCanvas.screenState;
        GameCanvas.setScene((byte) 70);
    }

    void paint(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        SpriteDrawer.drawText(g, "此处无法付费", 160, 110, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        SpriteDrawer.drawText(g, "按任意键返回", 160, 140, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
    }

    void onKey(int keyCode)
    {
        GameCanvas.setScene(returnState);
    }
}
