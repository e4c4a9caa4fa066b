/*
 * Loads a numbered scene file from the classpath and keeps its sprites, focus sprite and active
 * list in static fields, then ticks those sprites each frame. loadScene resets state and reads
 * every section of the file in a fixed order. It fills the sprite array and the shared string, int
 * and table arrays on StringUtil, then hands configuration and tables to MainGame. updateSprites
 * and isFocusFinished only read what loadScene built, and clearScene drops it. readTextResource
 * separately reads a whole resource as UTF-8 text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class SceneLoader
{
    static final int bufferSize = 300;
    /**
     * Flag buffer whose 300 entries match bufferSize; clearFlags zeroes it.
     */
    static byte bufferFlags[] = new byte[300];
    static int currentSprite;
    static StringUtil sprites[];
    /**
     * Index into sprites of the sprite typed 0, or -1 when the scene has none.
     */
    static int focusIndex = -1;
    /**
     * Indices into sprites of the sprites typed 1, in file order; null when there are none.
     */
    static byte activeList[];
    static boolean ready = true;
    public static int counters[];
    /**
     * Sprite that got exclusive updating on the last updateSprites call, or -1 when all
     * active-list sprites were updated.
     */
    static int currentIndex = -1;
    static short tables[][];

    public SceneLoader()
    {
    }

    public static void clearScene()
    {
        activeList = null;
        sprites = null;
    }

    public static void clearFlags()
    {
        for(int i = 0; i < bufferFlags.length; i++)
            bufferFlags[i] = 0;

    }

    public static void updateSprites()
    {
        // A pending delay swallows whole calls, one tick per call, and nothing is updated
        // meanwhile.
        if(StringUtil.delayTicks > 0)
        {
            StringUtil.delayTicks--;
            return;
        }
        currentIndex = -1;
        if(activeList == null)
            return;
        // The first active sprite in list order wins; e.g. with activeList {2,5,7} and only sprite
        // 5 active, sprite 5 alone is updated.
        for(int i = 0; i < activeList.length; i++)
        {
            if(!sprites[activeList[i]].active)
                continue;
            currentIndex = activeList[i];
            break;
        }

        if(currentIndex == -1)
        {
            for(int j = 0; j < activeList.length; j++)
                sprites[activeList[j]].update();

        } else
        {
            sprites[currentIndex].update();
        }
    }

    public static boolean isFocusFinished()
    {
        if(focusIndex == -1)
            return true;
        // A focus sprite is required to exist whenever focusIndex is not -1.
        return sprites[focusIndex].isFinished();
    }

    public static void loadScene(int sceneId) throws Exception
    {
        ready = true;
        activeList = null;
        focusIndex = -1;
        StringUtil.reset();
        // Scene N is read from /scene/N.s; all values are big-endian, each section being a short
        // count followed by its items.
        InputStream inputstream = "".getClass().getResourceAsStream((new StringBuffer()).append("/scene/").append(sceneId).append(".s").toString());
        if(inputstream == null)
        {
            System.out.println("loadScript : 'SPackage.dat' not found !!!");
            return;
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
        // Section order: viewport config shorts, tables, sprites, strings, ints, then short
        // tables; any change must match the file layout exactly.
        int i = 0;
        short word0 = datainputstream.readShort();
        short aword0[] = new short[word0];
        for(int j = 0; j < word0; j++)
            aword0[j] = datainputstream.readShort();

        // Each table, and likewise each sprite frame and short table, is stored as a short length
        // followed by that many shorts.
        short word1 = datainputstream.readShort();
        tables = new short[word1][];
        for(int k = 0; k < tables.length; k++)
        {
            short word2 = datainputstream.readShort();
            tables[k] = new short[word2];
            for(int l = 0; l < tables[k].length; l++)
                tables[k][l] = datainputstream.readShort();

        }

        Vector vector = new Vector();
        short word3 = datainputstream.readShort();
        sprites = new StringUtil[word3];
        // Each sprite record holds a params array whose first entry gives the sprite type, then
        // its frames.
        for(int i1 = 0; i1 < word3; i1++)
        {
            sprites[i1] = new StringUtil();
            short word4 = datainputstream.readShort();
            sprites[i1].params = new short[word4];
            for(int k1 = 0; k1 < word4; k1++)
                sprites[i1].params[k1] = datainputstream.readShort();

            short frameCount = datainputstream.readShort();
            short aword1[][] = new short[frameCount][];
            for(int l1 = 0; l1 < frameCount; l1++)
            {
                short frameLength = datainputstream.readShort();
                aword1[l1] = new short[frameLength];
                for(int j2 = 0; j2 < frameLength; j2++)
                    aword1[l1][j2] = datainputstream.readShort();

            }

            sprites[i1].setFrames(aword1);
            // type 0 marks the focus sprite, type 1 adds the sprite to the active list
            switch(StringUtil.typeOf(sprites[i1].params[0]))
            {
            case 0:
                // If several sprites are typed 0, the last one read becomes the focus.
                focusIndex = i1;
                break;

            case 1:
                vector.addElement((new StringBuffer()).append("").append(i1).toString());
                break;
            }
        }

        // With no type 1 sprites activeList stays null, and updateSprites then updates nothing.
        if(!vector.isEmpty())
        {
            activeList = new byte[vector.size()];
            for(int j1 = 0; j1 < activeList.length; j1++)
                activeList[j1] = Byte.parseByte(vector.elementAt(j1).toString());

        }
        short word5 = datainputstream.readShort();
        StringUtil.strings = new String[word5];
        for(int i2 = 0; i2 < word5; i2++)
        {
            byte abyte0[] = new byte[datainputstream.readShort()];
            // A single read may return fewer bytes than requested; readFully guarantees the
            // whole string is read.
            datainputstream.readFully(abyte0);
            StringUtil.strings[i2] = new String(abyte0, "UTF-8");
        }

        // The count variable is reused for the int and short-table sections.
        word5 = datainputstream.readShort();
        StringUtil.ints = new int[word5];
        for(int j2 = 0; j2 < word5; j2++)
            StringUtil.ints[j2] = datainputstream.readInt();

        word5 = datainputstream.readShort();
        StringUtil.shortTables = new short[word5][];
        for(int k2 = 0; k2 < word5; k2++)
        {
            short word6 = datainputstream.readShort();
            StringUtil.shortTables[k2] = new short[word6];
            for(int l3 = 0; l3 < word6; l3++)
                StringUtil.shortTables[k2][l3] = datainputstream.readShort();

        }

        MainGame.viewport.loadConfig(aword0);
        MainGame.loadNpcs(tables);
        // Tables are dropped once MainGame has received them.
        tables = null;
        // finishLoad runs only after every section is read, so each sprite sees the completed
        // string, int and table arrays.
        for(int l2 = 0; l2 < sprites.length; l2++)
            sprites[l2].finishLoad();

        }
        finally
        {
            // Streams are closed even when a read fails partway, but the fields already filled
            // stay filled.
            datainputstream.close();
            inputstream.close();
        }
    }

    /**
     * Reads the resource at path s fully in 2048-byte chunks and decodes it as UTF-8; on any
     * exception, including a missing resource, the trace is printed and null is returned.
     */
    static String readTextResource(String s)
    {
        InputStream inputstream = "".getClass().getResourceAsStream(s);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        s = null;
        byte abyte0[] = new byte[2048];
        try
        {
            int i;
            while((i = inputstream.read(abyte0)) > 0) 
                dataoutputstream.write(abyte0, 0, i);
            s = new String(bytearrayoutputstream.toByteArray(), "UTF-8");
            inputstream.close();
            dataoutputstream.close();
            bytearrayoutputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception exception1)
            {
            }
        }
        return s;
    }
}
