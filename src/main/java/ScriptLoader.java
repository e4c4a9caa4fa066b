/*
 * Loads one rank's script package from /SPackage.dat into ScriptRunner objects and shared static
 * tables, then steps those scripts once per update call. loadScript reads a header of (rank,
 * length) pairs, skips the blocks of earlier ranks, and reads screen ids, NPC data, scripts, then
 * string, int and array tables in that fixed order. Each script's first token decides whether it
 * is the start script, one of the per-frame scripts, or neither. update honours
 * ScriptRunner.lastValue as a delay, and isFinished reports the start script's state, or true when
 * there is none.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptLoader {
    static final int MAX_SCRIPTS = 300;
    static byte[] scriptFlags = new byte[300];

    static int currentScript;

    static ScriptRunner[] scripts;
    static int startScript = -1;
    static byte[] scriptIndices;
    static boolean loaded = true;

    public static int[] extraData;

    static int activeScript = -1;

    public static void reset() {
        scriptIndices = null;
        scripts = null;
    }

    /**
     * Zeroes every entry of the 300-byte scriptFlags table.
     */
    public static void clearFlags() {
        for (int i = 0; i < scriptFlags.length; i++) {
            scriptFlags[i] = 0;
        }
    }

    public static void update() {
        // While lastValue is positive each call only decrements it, so a value of 3 skips three
        // calls before any script is updated again.
        if (ScriptRunner.lastValue > 0) {
            ScriptRunner.lastValue--;
        } else if (scriptIndices != null) {
            activeScript = -1;
            // The first per-frame script, in load order, with actionReady set runs alone this
            // call; the others wait until no script is ready.
            for (int i = 0; i < scriptIndices.length; i++) {
                if (scripts[scriptIndices[i]].actionReady) {
                    activeScript = scriptIndices[i];
                    break;
                }
            }

            if (activeScript == -1) {
                for (int i = 0; i < scriptIndices.length; i++) {
                    scripts[scriptIndices[i]].update();
                }
            } else {
                scripts[activeScript].update();
            }
        }
    }

    public static boolean isFinished() {
        if (startScript == -1) {
            return true;
        } else {
            return scripts[startScript].isFinished();
        }
    }

    /**
     * State is cleared first, so a missing file, a wrong marker or an unknown rank all return with
     * no start script and no per-frame scripts, making isFinished true and update idle.
     */
    public static void loadScript(int gameRank) throws Exception {
        loaded = true;
        scriptIndices = null;
        startScript = -1;
        ScriptRunner.resetStatics();

        InputStream is = ScriptLoader.class.getResourceAsStream("/SPackage.dat");
        if (is == null) {
            System.out.println("loadScript : 'SPackage.dat' not found !!!");
            return;
        }
        DataInputStream dis = new DataInputStream(is);
        try {

        // The file must begin with the two-byte char 'a'; returns inside the try still reach the
        // finally block that closes both streams.
        if (dis.readChar() != 'a') {
            System.out.println("loadScript : 'SPackage.dat' is not a right file !!!");
            return;
        }

        short num = dis.readShort();
        short[] gameRanks = new short[num];
        short[] lengths = new short[num];

        for (int i = 0; i < num; i++) {
            gameRanks[i] = dis.readShort();
            lengths[i] = dis.readShort();
        }

        int index = -1;
        for (int i = 0; i < gameRanks.length; i++) {
            if (gameRanks[i] == gameRank) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            System.out.println("loadScript :the file of this gameRank is not find!");
            return;
        }

        // skip the data blocks of all ranks stored before the requested one
        long skip = 0;
        for (int i = 0; i < index; i++) {
            skip += lengths[i];
        }

        // With block lengths {120, 80, 200} and the wanted rank at index 2, 200 bytes are skipped
        // to reach its block.
        dis.skip(skip);

        int len = dis.readShort();

        short[] screenAdvanceIds = new short[len];
        for (int i = 0; i < len; i++) {
            screenAdvanceIds[i] = dis.readShort();
        }

        // A row count followed by length-prefixed rows of shorts; the rows go unchanged to
        // GameWorld.loadNpcs.
        short[][] superScriptData = new short[dis.readShort()][];
        for (int i = 0; i < superScriptData.length; i++) {
            superScriptData[i] = new short[dis.readShort()];
            for (int j = 0; j < superScriptData[i].length; j++) {
                superScriptData[i][j] = dis.readShort();
            }
        }

        Vector vs = new Vector();

        short[][] lineData;
        short[] line;
        scripts = new ScriptRunner[dis.readShort()];

        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new ScriptRunner();
            // Each script is a length-prefixed token list followed by a count of lines, each line
            // itself length-prefixed; the token list needs at least one entry because its first
            // token is read below.
            int tokenCount = dis.readShort();
            scripts[i].lineTokens = new short[tokenCount];
            for (int j = 0; j < tokenCount; j++) {
                scripts[i].lineTokens[j] = dis.readShort();
            }

            lineData = new short[dis.readShort()][];

            for (int j = 0; j < lineData.length; j++) {
                line = new short[dis.readShort()];
                lineData[j] = line;
                for (int k = 0; k < line.length; k++) {
                    line[k] = dis.readShort();
                }
            }
            scripts[i].load(lineData);

            // A resolved value of 0 marks the start script, so if several scripts resolve to 0 the
            // last one wins; 1 adds the script to the per-frame list, and other values add it to
            // neither.
            switch (ScriptRunner.resolveValue(scripts[i].lineTokens[0])) {
                case 0:
                    startScript = i;
                    break;
                case 1: {
                    // Indices pass through the Vector as strings and are parsed back to bytes, so
                    // per-frame scripts must sit at index 0..127; index 130 would make
                    // Byte.parseByte throw.
                    vs.addElement("" + i);
                }
                break;
            }
        }

        if (!vs.isEmpty()) {
            scriptIndices = new byte[vs.size()];
            for (int i = 0; i < scriptIndices.length; i++) {
                scriptIndices[i] = Byte.parseByte(vs.elementAt(i).toString());
            }
        }

        // Each string is a length-prefixed run of UTF-8 bytes read in full.
        ScriptRunner.stringTable = new String[len = dis.readShort()];
        for (int i = 0; i < len; i++) {
            byte[] arr = new byte[dis.readShort()];
            dis.readFully(arr);
            ScriptRunner.stringTable[i] = new String(arr, "UTF-8");
        }

        ScriptRunner.intTable = new int[len = dis.readShort()];
        for (int i = 0; i < len; i++) {
            ScriptRunner.intTable[i] = dis.readInt();
        }

        ScriptRunner.arrayTable = new short[len = dis.readShort()][];
        for (int i = 0; i < len; i++) {
            ScriptRunner.arrayTable[i] = new short[dis.readShort()];
            for (int j = 0; j < ScriptRunner.arrayTable[i].length; j++) {
                ScriptRunner.arrayTable[i][j] = dis.readShort();
            }
        }

        GameWorld.screen.loadParams(screenAdvanceIds);
        GameWorld.loadNpcs(superScriptData);

        line = null;
        // applyLine runs on each script only after the value tables, screen parameters and NPC
        // data are all in place.
        for (int i = 0; i < scripts.length; i++) {
            scripts[i].applyLine();
        }

        } finally {
            dis.close();
            is.close();
        }
    }

    /**
     * Reads a whole resource in 2048-byte chunks and decodes it as UTF-8; any exception, including
     * a missing resource leaving stream null, is printed and null is returned.
     */
    static String readResource(String resource) {
        short N = 2048;
        InputStream stream = ScriptLoader.class.getResourceAsStream(resource);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream byteArrayDataoutPutStream = new DataOutputStream(byteArrayOutputStream);
        byte[] bytes = new byte[N];
        String content = null;
        int length = 0;
        try {
            // Reading stops when read returns 0 or -1.
            while ((length = stream.read(bytes)) > 0) {
                byteArrayDataoutPutStream.write(bytes, 0, length);
            }
            content = new String(byteArrayOutputStream.toByteArray(), "UTF-8");

            byteArrayDataoutPutStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }

        return content;
    }
}
