import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    GameCanvas canvas;
    volatile Thread thread;
    static GameMIDlet instance;
    static String[] appInfo = new String[7];
    static int launchCount;
    static short frameDelay = 30;
    char termInitial;
    public GameMIDlet() {
        this.termInitial = '\u0000';
        instance = this;
        this.canvas = new GameCanvas();
        this.thread = new Thread(this);
        this.thread.start();
    }
    public void openAdvertPage() {
        try {
            this.detectPhoneBrand();
            super.platformRequest("http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=" + GameMIDlet.appInfo[1] + "&series=" + GameMIDlet.appInfo[0]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void detectPhoneBrand() {
        GameMIDlet.appInfo[0] = super.getAppProperty("Term");
        GameMIDlet.appInfo[2] = "MA2010070200118";
        GameMIDlet.appInfo[3] = "MA2009071300009";
        GameMIDlet.appInfo[4] = "MA2009090100391";
        GameMIDlet.appInfo[5] = "MA2008122500002";
        GameMIDlet.appInfo[6] = "MA2009071300009";
        this.termInitial = GameMIDlet.appInfo[0].charAt(0);
        if (this.termInitial == 'N' || GameMIDlet.appInfo[0].endsWith("E50") || GameMIDlet.appInfo[0].endsWith("E62")) {
            GameMIDlet.appInfo[1] = "Nokia";
        }
        else if (this.termInitial == 'E' || this.termInitial == 'C' || this.termInitial == 'L' || this.termInitial == 'V') {
            GameMIDlet.appInfo[1] = "Moto";
        }
        else if (GameMIDlet.appInfo[0].endsWith("K1")) {
            GameMIDlet.appInfo[1] = "Moto";
        }
        else if (this.termInitial == 'K' || this.termInitial == 'S' || this.termInitial == 'W') {
            GameMIDlet.appInfo[1] = "Sonyericsson";
        }
        else if (this.termInitial == 'X' || this.termInitial == 'M') {
            GameMIDlet.appInfo[1] = "Panasonic";
        }
    }
    public void openDownloadPage(final int n) {
        this.detectPhoneBrand();
        try {
            switch (n) {
                case 0: {
                    super.platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + GameMIDlet.appInfo[2] + "&chargeMethod=S&feeType=F&brand=" + GameMIDlet.appInfo[1] + "&series=" + GameMIDlet.appInfo[0]);
                    break;
                }
                case 1: {
                    super.platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + GameMIDlet.appInfo[3] + "&chargeMethod=S&feeType=F&brand=" + GameMIDlet.appInfo[1] + "&series=" + GameMIDlet.appInfo[0]);
                    break;
                }
                case 2: {
                    super.platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + GameMIDlet.appInfo[4] + "&chargeMethod=S&feeType=F&brand=" + GameMIDlet.appInfo[1] + "&series=" + GameMIDlet.appInfo[0]);
                    break;
                }
                case 3: {
                    super.platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + GameMIDlet.appInfo[5] + "&chargeMethod=S&feeType=F&brand=" + GameMIDlet.appInfo[1] + "&series=" + GameMIDlet.appInfo[0]);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }
    public void pauseApp() {
    }
    public void destroyApp(final boolean b) {
        this.thread = null;
    }
    public static void exitApp() {
        GameMIDlet.instance.destroyApp(true);
        GameMIDlet.instance.notifyDestroyed();
        GameMIDlet.instance = null;
    }
    public void run() {
        // repaint loop; keeps running after any exception
        while (this.thread == Thread.currentThread()) {
            try {
                Thread.sleep(GameMIDlet.frameDelay);
                this.canvas.repaint();
            }
            catch (Exception ex) {
            }
        }
    }
}
