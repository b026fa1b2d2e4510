/*
 * Checks the game's bundled data. Each of the 15 levels must load with the player near the left
 * edge and its goal present. Every pak id and file the code opens must exist. The three pak
 * readers must agree on an entry that lies far into its file. The last test writes its own far.pak
 * into the test classes directory so that it can be read as a resource.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The shipped paks, images, sounds and the fifteen levels. */
public class ResourcesTest {

    @Test
    public void everyLevelLoadsAsTheCanvasLoadsItWithItsGoalAndEveryUnitTypeIsMet() throws Exception {
        GameCanvas game = Host.toMenu(-7);
        LevelScreen level = (LevelScreen) Host.get(game, "levelScreen");
        // met gathers one bit per unit type seen across all levels; 0x3FFFF means each of types 0
        // to 17 appears at least once.
        int met = 0;
        for (int n = 1; n <= 15; n++) {
            game.selectedLevel = (byte) n;
            // Levels are loaded straight from pakPath2 without being played, with selectedLevel
            // set first to match.
            level.loadLevel(game.uiAssets.pakPath2, n, false);
            byte[] types = (byte[]) Host.get(level, "unitType");
            short[] x = (short[]) Host.get(level, "posX");
            int player = (Integer) Host.get(level, "playerIndex");
            assertEquals(0, types[player]);
            assertTrue(x[player] < 40);
            boolean goal = false;
            for (int i = 0; i < (Short) Host.get(level, "layer2Count"); i++) {
                met |= 1 << types[i];
                // Levels 5, 10 and 15 need a boss of type 14 + n / 5, that is 15, 16 and 17; every
                // other level needs a chest, type 4.
                goal |= n % 5 == 0 ? types[i] == 14 + n / 5 : types[i] == 4;
            }
            assertTrue("level " + n + " has its chest or boss", goal);
            short[] wallTop = ((short[][]) Host.get(level, "yCoords"))[3];
            for (short top : wallTop) {
                // Every wall top in layer 3, plus 20, must fit within 240 pixels.
                assertTrue(top + 20 <= 240);
            }
        }
        assertEquals(0x3FFFF, met);
    }

    @Test
    public void everyPakIdAndFileTheCodeReadsIsThere() {
        UiUtil paks = UiUtil.getInstance();
        // Ids 1 to 42 of pak 1, and the listed ids of pak 3, must each build a sprite with a
        // nonzero cell width.
        for (int id = 1; id <= 42; id++) {
            assertTrue(new Sprite(paks, paks.pak1Path, id).cellWidth > 0);
        }
        for (int id : new int[] {6, 7, 8, 9, 10, 12, 13, 14, 15, 16}) {
            assertTrue(new Sprite(paks, paks.pak3Path, id).cellWidth > 0);
        }
        String[] files = {"/main.png", "/word.png", "/pass.png", "/logo/last.png", "/logo/soundAsk.png",
            "/logo/gameLogo.png", "/logo/bg.png", "/logo/logo51.png", "/logo/logo52.png", "/main.mid",
            "/1.mid", "/2.mid", "/3.mid", "/boss.mid", "/logo/sound1.mp3"};
        for (String file : files) {
            assertNotNull(file, getClass().getResourceAsStream(file));
        }
        for (int i = 0; i < 6; i++) {
            assertNotNull(UiUtil.loadImage("/logo/logo" + i + ".png"));
        }
    }

    private static void writeIntLE(ByteArrayOutputStream out, int value) {
        // Writes the four bytes of value lowest first, the byte order the pak header uses.
        for (int shift = 0; shift < 32; shift += 8) {
            out.write(value >> shift);
        }
    }

    /** A pak beside the test classes: id 1 empty, id 2 a 9000-byte filler, id 3 data past it. */
    private static byte[] writeFarPak() throws Exception {
        int[] lengths = {0, 9000, 3000};
        byte[] far = new byte[3000];
        for (int i = 0; i < far.length; i++) {
            far[i] = (byte) (i % 251);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        writeIntLE(pak, 3);
        // The header is a 4-byte count followed by 12 bytes per entry: 8, 8, id, 0, then a 4-byte
        // offset and a 4-byte length. The data therefore starts at 40. Entry 1 is offset 40,
        // length 0; entry 2 is offset 40, length 9000; entry 3 is offset 9040, length 3000.
        int offset = 4 + 3 * 12;
        for (int id = 1; id <= 3; id++) {
            pak.write(new byte[] {8, 8, (byte) id, 0});
            writeIntLE(pak, offset);
            writeIntLE(pak, lengths[id - 1]);
            offset += lengths[id - 1];
        }
        pak.write(new byte[9000]);
        pak.write(far);
        File classes = new File(ResourcesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream out = new FileOutputStream(new File(classes, "far.pak"))) {
            pak.writeTo(out);
        }
        // A reader is expected to return the entry's first two header bytes, 8 and 8, followed by
        // its 3000 data bytes.
        byte[] expected = new byte[2 + far.length];
        expected[0] = 8;
        expected[1] = 8;
        System.arraycopy(far, 0, expected, 2, far.length);
        return expected;
    }

    @Test
    public void everyPakReaderReadsAnEntryPastTheFirstBufferWholeAndAnEmptyEntryDrawsNothing() throws Exception {
        Host.start();
        byte[] expected = writeFarPak();
        // Entry 3 begins 9040 bytes in, so each reader must keep reading past its first buffer to
        // return it whole.
        assertArrayEquals(expected, UiUtil.getInstance().loadPakData("/far.pak", 3));
        assertArrayEquals(expected, UiResources.getInstance().readPakEntry("/far.pak", 3));
        assertArrayEquals(expected, UiAssets.getInstance().loadPakEntry("/far.pak", 3));

        // Entry 1 is empty, and drawing it with either Sprite or TiledImage must return without
        // throwing.
        Graphics g = Image.createImage(8, 8).getGraphics();
        new Sprite(UiUtil.getInstance(), "/far.pak", 1).drawCell(g, 0, 0, 0, false);
        new TiledImage(UiResources.getInstance(), "/far.pak", 1).drawTile(g, 0, 0, 0, false);
    }
}
