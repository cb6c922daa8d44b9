/*
 * Runs record and text rules in one emulator session started once for the whole class. A full
 * SaveData is saved and read back field by field, a record too short to read is dropped, and
 * GraphicsUtil.wrapText breaks lines. SaveData is built on the shared game, and a new one loads
 * whatever the record store holds.
 */
package game.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record and text rules, run inside one MicroEmulator session. */
public class SaveRulesTest {

    /**
     * Shared by every test, started in startEmulator and stopped once after the class.
     */
    static Game game;

    @BeforeClass
    public static void startEmulator() {
        game = Emulator.start();
    }

    @AfterClass
    public static void stopEmulator() throws InterruptedException {
        Emulator.stop();
    }

    @Test
    public void theRecordReadsBackEveryField() {
        // The values cover each width: maxHp 70000 beyond a short, gold -5 negative, money 123456,
        // and a non-ASCII name for the string encoding.
        SaveData data = new SaveData(game);
        data.soundOn = false;
        data.hasSave = true;
        data.gameStarted = true;
        data.inStory = false;
        data.scene = 3;
        data.playerName = "狼牙团";
        data.emblem = 2;
        data.groupType = 1;
        data.region = 0;
        data.level = 4;
        data.experience = 6;
        data.maxHp = 70000;
        data.gold = -5;
        data.attack = 11;
        data.defense = 12;
        data.money = 123456;
        data.months = 40;
        data.step = 7;
        data.chapter = 5;
        data.storyRow = 9;
        data.available[5] = true;
        data.recruited[2] = true;
        data.townsShown = 4;
        data.towns[3][4] = 1;
        data.difficulty = 2;
        data.units[4][7] = 33;
        data.save();

        // A second SaveData loads from the store, so each field below comes from the record and
        // not from data.
        SaveData read = new SaveData(game);
        assertFalse(read.soundOn);
        assertTrue(read.hasSave && read.gameStarted);
        assertFalse(read.inStory);
        assertEquals("狼牙团", read.playerName);
        // Both arrays list the same seventeen fields in the same order, so a mismatch points to
        // its field.
        int[] expected = {3, 2, 1, 0, 4, 6, 70000, -5, 11, 12, 123456, 40, 7, 5, 9, 4, 2};
        int[] actual = {read.scene, read.emblem, read.groupType, read.region, read.level, read.experience, read.maxHp,
                read.gold, read.attack, read.defense, read.money, read.months, read.step, read.chapter, read.storyRow,
                read.townsShown, read.difficulty};
        assertArrayEquals(expected, actual);
        assertTrue(read.available[5] && read.recruited[2]);
        assertFalse(read.recruited[1]);
        for (int i = 0; i < data.towns.length; i++) {
            assertArrayEquals(data.towns[i], read.towns[i]);
        }
        for (int i = 0; i < data.units.length; i++) {
            assertArrayEquals(data.units[i], read.units[i]);
        }
    }

    @Test
    public void aShortRecordDeletesTheStoreAndLeavesDefaults() throws Exception {
        // Replaces the store with a single three-byte record, too short to hold a save.
        RecordStore.deleteRecordStore("MET_NURT_RMS1");
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS1", true);
        store.addRecord(new byte[] {1, 0, 1}, 0, 3);
        store.closeRecordStore();

        SaveData read = new SaveData(game);
        // The defaults show through: the default name and 2000 money.
        assertEquals("姆斯纳里", read.playerName);
        assertEquals(2000, read.money);
        try {
            // Opening without create must fail, proving the loader deleted the short store.
            RecordStore.openRecordStore("MET_NURT_RMS1", false);
            throw new AssertionError("the store should be gone");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    @Test
    public void textWrapsAtBreakCharactersWithinTheWidth() {
        // The width just fits "aaa bbb". Expected: the first break keeps its space ("aaa "), the
        // newline gives an empty line before "d", and text within the width stays one line.
        int width = GameData.font.stringWidth("aaa bbb");
        Vector lines = GraphicsUtil.wrapText("aaa bbb ccc\nd", GameData.font, width, " ");
        assertEquals(4, lines.size());
        assertEquals("aaa ", lines.elementAt(0));
        assertEquals("bbb ccc", lines.elementAt(1));
        assertEquals("", lines.elementAt(2));
        assertEquals("d", lines.elementAt(3));
        assertEquals(1, GraphicsUtil.wrapText("aaa", GameData.font, width, " ").size());
    }
}
