/*
 * Runs FileVersion.main end to end on a temporary build tree and checks the release tree it
 * produces. The checks cover renamed resources, the binary manifest, rewritten config URLs and
 * sprite sheets, the game version bump, filtered entries and removal of the input. makeTree builds
 * a fresh input tree before every test. run captures standard error into err so a test can assert
 * that no stack trace was printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 通过 FileVersion.main 运行整个发布流程
 */
public class FileVersionTest {
    private static final String RES = "resource/assets/res/";
    /**
     * Sprite-sheet JSON whose "file" names the sibling sheet.png; the release copy must point at
     * that image's versioned name.
     */
    private static final String SHEET = "{\"file\":\"sheet.png\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File in;
    private File out;
    private String err;

    @Before
    public void makeTree() throws Exception {
        in = new File(tmp.getRoot(), "build");
        out = new File(tmp.getRoot(), "release");
        put(RES + "a.png", "AAA");
        put(RES + "sub/sheet.png", "PNG");
        put(RES + "sub/sheet.json", SHEET);
    }

    private void put(String path, String text) throws Exception {
        File file = new File(in, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(out, path).toPath());
    }

    private void run(boolean clear) throws Exception {
        PrintStream oldErr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            // Both roots end with a separator. The config path is relative to each tree, and
            // "assets/res/" is the prefix that appears on manifest keys and config URLs.
            FileVersion.main(new String[] {in.getPath() + File.separator, out.getPath() + File.separator,
                    "resource/default.res.json", "assets/res/", Boolean.toString(clear)});
        } finally {
            // Restoring in finally keeps later output on the real stream even if main throws.
            System.setErr(oldErr);
        }
        err = bytes.toString();
    }

    /** MD5 的第 8 到 11 字节，无符号 */
    private static long version(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Bytes 8 to 11 are read big-endian. The first is masked with 0xFFL so the shift by 24
        // happens in long arithmetic: with d[8] = 0x80 the result starts at 2147483648 instead of
        // turning negative.
        return ((d[8] & 0xFFL) << 24) | ((d[9] & 0xFF) << 16) | ((d[10] & 0xFF) << 8) | (d[11] & 0xFF);
    }

    @Test
    public void copiesEachResourceUnderItsVersionedName() throws Exception {
        run(true);
        assertEquals("AAA", read(RES + version("AAA") + "_a.png"));
        assertEquals("PNG", read(RES + "sub/" + version("PNG") + "_sheet.png"));
    }

    @Test
    public void writesTheManifest() throws Exception {
        run(true);
        Map<String, Long> entries = new HashMap<String, Long>();
        try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(out, RES + "fileversion.ver")))) {
            // The manifest is back-to-back records of a writeUTF path and a 4-byte int. Reading
            // stops when no bytes remain, and the mask turns each int back into the unsigned
            // version.
            while (dis.available() > 0) {
                entries.put(dis.readUTF(), dis.readInt() & 0xFFFFFFFFL);
            }
        }
        // sheet.json is keyed by the hash of its original content, not of its rewritten text.
        assertEquals(Map.of("assets/res/a.png", version("AAA"), "assets/res/sub/sheet.png", version("PNG"),
                "assets/res/sub/sheet.json", version(SHEET)), entries);
    }

    @Test
    public void versionsTheUrlsOfTheResourceConfig() throws Exception {
        put("resource/default.res.json", "{\"resources\":[{\"url\":\"assets/res/a.png\"},{\"url\":\"assets/res/none.png\"}]}");
        run(true);
        // none.png has no file in the tree, so its URL is left as it was.
        assertEquals("{\"resources\":[{\"url\":\"assets/res/" + version("AAA") + "_a.png\"},{\"url\":\"assets/res/none.png\"}]}",
                read("resource/default.res.json"));
    }

    @Test
    public void pointsTheSpriteSheetAtTheVersionedImage() throws Exception {
        run(true);
        // The file name uses the original JSON hash, while the content names the versioned image.
        assertEquals("{\"file\":\"" + version("PNG") + "_sheet.png\"}", read(RES + "sub/" + version(SHEET) + "_sheet.json"));
    }

    @Test
    public void bumpsTheGameVersion() throws Exception {
        put(RES + "gameversion.txt", "1.2.9");
        run(true);
        // The last component is incremented as a number, so 9 becomes 10.
        assertEquals("1.2.10", read(RES + "gameversion.txt"));
    }

    @Test
    public void startsAMissingGameVersionAtZero() throws Exception {
        run(true);
        // With no gameversion.txt in the input, the output starts from 0.0.1.
        assertEquals("0.0.1", read(RES + "gameversion.txt"));
    }

    @Test
    public void copiesTheTreeLessFilteredEntriesAndDeletesTheInput() throws Exception {
        put("index.html", "<html/>");
        put("a.exml", "e");
        put("sub/x.exe", "x");
        put("sub/.svn/entries", "s");
        run(true);
        assertEquals("<html/>", read("index.html"));
        // Resources also keep a copy under their plain name next to the versioned one.
        assertEquals("AAA", read(RES + "a.png"));
        assertFalse(new File(out, "a.exml").exists());
        assertFalse(new File(out, "sub/x.exe").exists());
        assertFalse(new File(out, "sub/.svn").exists());
        assertFalse(in.exists());
        // err is passed as the message so a failure shows the captured trace.
        assertFalse(err, err.contains("Exception"));
    }

    @Test
    public void clearsTheOutputOnlyWhenAsked() throws Exception {
        out.mkdirs();
        Files.writeString(new File(out, "old.png").toPath(), "old");
        run(false);
        assertTrue(new File(out, "old.png").exists());
        // Rebuilds the input so the second run has a tree to copy.
        makeTree();
        run(true);
        assertFalse(new File(out, "old.png").exists());
    }

    @Test
    public void leavesFilteredTypesAndBinReleaseXmlUnversioned() throws Exception {
        put(RES + "b.js", "js");
        put(RES + "bin-release/x.xml", "<x/>");
        put(RES + "y.xml", "<y/>");
        run(true);
        // Filtered types such as .js get no versioned copy.
        assertFalse(new File(out, RES + version("js") + "_b.js").exists());
        // XML under bin-release is excluded from versioning, while other XML, like y.xml, is not.
        assertFalse(new File(out, RES + "bin-release/" + version("<x/>") + "_x.xml").exists());
        assertTrue(new File(out, RES + version("<y/>") + "_y.xml").exists());
    }
}
