/*
 * Keeps the player's progress in fields and persists it as record 1 of the record store
 * "MET_NURT_RMS1". save() writes every field into a shared buffer through the write helpers and
 * then replaces the store; load() reads the record back through the read helpers in the same field
 * order, so the two lists must change together. Integers take four little-endian bytes, strings a
 * length-prefixed UTF-8 run and booleans one byte. The constructor sets starting values and then
 * loads; when no record exists, defaults are written so the next launch finds one.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

public final class SaveData
{
    int emblem;
    int groupType;
    int region;
    int townsShown;
    int maxHp;
    int gold;
    int experience;
    int money;
    int difficulty;
    int wins;
    int attack;
    int level;
    int step;
    int chapter;
    int storyRow;
    int defense;
    int scene;
    int attackedTown;
    boolean available[];
    String playerName;
    byte units[][];
    byte towns[][];
    boolean recruited[];
    boolean hasSave;
    /**
     * Open only during a store call; closeStore() and the success paths set it back to null.
     */
    private RecordStore store;
    /**
     * Serialized form of the fields: the 4096-byte array from the constructor, or the loaded
     * record once openSave() succeeds.
     */
    private byte buffer[];
    /**
     * Next byte index for both reading and writing; load and save each start it at 0.
     */
    private int cursor;
    boolean inStory;
    boolean gameStarted;
    boolean soundOn;
    int months;

    public SaveData(Game game)
    {
        scene = 0;
        soundOn = true;
        inStory = true;
        playerName = "\u59C6\u65AF\u7EB3\u91CC";
        emblem = 0;
        groupType = 0;
        region = 0;
        townsShown = 2;
        maxHp = 0x61;
        gold = 0xc8;
        experience = 0;
        money = 2000;
        difficulty = 1;
        wins = 0;
        hasSave = false;
        step = 1;
        available = new boolean[6];
        recruited = new boolean[6];
        months = 0x9a08;
        towns = (new byte[][]
        {
            {
                0, 50, 100, 3, 1
            }, {
            1, 50, 100, 3, 2
        }, {
            2, 50, 100, 3, 3
        }, {
            3, 50, 100, 3, 4
        }, {
            4, 50, 100, 3, 5
        }, {
            5, 50, 100, 3, 6
        }, {
            6, 50, 100, 3, 7
        }
        });
        units = (new byte[][]
        {
            {
                0, 0, 0x37, 10, 0x46, 20, 10, 5, 5
            }, {
            1, 2, 0x23, 10, 0x46, 15, 10, 5, 5
        }, {
            2, 0, 45, 10, 0x4d, 15, 10, 5, 5
        }, {
            3, 2, 30, 10, 25, 10, 10, 5, 5
        }, {
            4, 1, 40, 10, 23, 13, 10, 5, 5
        }
        });
        // Allocated before load() because, on a missing record, openSave() saves straight into
        // this buffer.
        buffer = new byte[0x1000];
        try
        {
            load();
        }
        catch(Exception exception)
        {
            // An exception from load(), such as reading past the record's end, lands here; the
            // store is deleted and fields keep whatever load() assigned before the failure.
            deleteSave();
        }
    }

    private static void deleteSave()
    {
        try
        {
            RecordStore.deleteRecordStore("MET_NURT_RMS1");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
    }

    /**
     * Closes the store that a failed read or write left open, so that the next save can delete it.
     */
    private void closeStore()
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        store = null;
    }

    private boolean readBoolean()
    {
        // Only byte 1 counts as true; any other value reads as false.
        if(readByte() == 1)
            return true;
        else
            return false;
    }

    private byte readByte()
    {
        return buffer[cursor++];
    }

    public final void load()
    {
        // When the record is missing, openSave() has already written defaults, so there is nothing
        // to read.
        if(!openSave())
            return;
        soundOn = readBoolean();
        hasSave = readBoolean();
        gameStarted = readBoolean();
        inStory = readBoolean();
        scene = readInt();
        playerName = readString();
        emblem = readInt();
        groupType = readInt();
        region = readInt();
        level = readInt();
        experience = readInt();
        maxHp = readInt();
        gold = readInt();
        attack = readInt();
        defense = readInt();
        money = readInt();
        months = readInt();
        step = readInt();
        chapter = readInt();
        storyRow = readInt();
        // Both arrays are six long from the constructor, so each loop reads exactly six bytes,
        // matching save().
        for(int i = 0; i < available.length; i++)
            available[i] = readBoolean();

        for(int i = 0; i < recruited.length; i++)
            recruited[i] = readBoolean();

        townsShown = readInt();
        for(int i = 0; i < towns.length; i++)
        {
            // Every towns row has five bytes, so row 0's length serves as the width for all rows,
            // as in save().
            for(int j = 0; j < towns[0].length; j++)
                towns[i][j] = readByte();

        }

        difficulty = readInt();
        // Reads five rows of nine bytes, 45 in all, into the arrays the fields currently hold.
        for(int i = 0; i < units.length; i++)
        {
            for(int j = 0; j < units[i].length; j++)
                units[i][j] = readByte();

        }

    }

    // Little-endian 32-bit integer.
    private int readInt()
    {
        // Masks are needed because a byte sign-extends: 0xC8 becomes 0xFFFFFFC8 before the mask
        // keeps 0xC8. Java evaluates the four reads left to right, so the first byte is the low
        // one; bytes C8 00 00 00 give 200.
        return 0x000000ff & readByte() | 0xff00 & readByte() << 8 | 0xff0000 & readByte() << 16 | 0xff000000 & readByte() << 24;
    }

    private boolean openSave()
    {
        try
        {
            // Opening with false throws when the store is absent, so a first launch goes to the
            // catch below.
            store = RecordStore.openRecordStore("MET_NURT_RMS1", false);
            // getRecord returns a new array, so from here buffer has the record's own length.
            buffer = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            cursor = 0;
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            closeStore();
        }
        // Writes defaults so the next launch finds a record. soundOn and hasSave keep their
        // current values, since reset does not touch them.
        resetToDefaults();
        save();
        // save() left cursor at the end of the data; reset it so a later read starts at byte 0.
        cursor = 0;
        return false;
    }

    private String readString()
    {
        // The stored int gives the byte count of the UTF-8 data that follows; a count of 0 yields
        // an empty string.
        byte bytes[] = new byte[readInt()];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = readByte();

        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Restores new-game values, which differ from the constructor's in several fields, such as
     * money (500 against 2000), scene and the unit rows; towns and units get fresh arrays rather
     * than edits in place.
     */
    public final void resetToDefaults()
    {
        gameStarted = false;
        inStory = true;
        scene = 1;
        playerName = "\u59C6\u65AF\u7EB3\u91CC";
        emblem = 0;
        groupType = 0;
        region = 0;
        level = 1;
        experience = 0;
        // maxHp and gold both start at the level 1 value.
        maxHp = gold = GraphicsUtil.hpForLevel(level);
        attack = GraphicsUtil.attackForLevel(level);
        defense = GraphicsUtil.defenseForLevel(level);
        money = 500;
        months = 0x9a08;
        step = 1;
        chapter = 1;
        storyRow = 1;
        // Slots 0 to 4 start available and slot 5 does not; the bounds 5 and 6 match the six-entry
        // arrays from the constructor.
        for(int i = 0; i < 5; i++)
            available[i] = true;

        available[5] = false;
        for(int i = 0; i < 6; i++)
            recruited[i] = false;

        townsShown = 2;
        towns = (new byte[][]
        {
            {
                0, 50, 100, 3, 1
            }, {
            1, 50, 100, 3, 2
        }, {
            2, 50, 100, 3, 3
        }, {
            3, 50, 100, 3, 4
        }, {
            4, 50, 100, 3, 5
        }, {
            5, 50, 100, 3, 6
        }, {
            6, 50, 100, 3, 7
        }
        });
        difficulty = 1;
        units = (new byte[][]
        {
            {
                0, 0, 0x37, 10, 0x14, 0x16, 10, 2, 5
            }, {
            1, 2, 0x23, 10, 0x1a, 10, 10, 2, 5
        }, {
            2, 0, 45, 10, 0x16, 20, 10, 2, 5
        }, {
            3, 2, 30, 10, 0x1c, 12, 10, 2, 5
        }, {
            4, 1, 40, 10, 24, 15, 10, 2, 5
        }
        });
    }

    private void writeBoolean(boolean value)
    {
        // Writes 1 for true, the one byte readBoolean() reads as true.
        writeByte((byte)(value ? 1 : 0));
    }

    private void writeByte(byte value)
    {
        // All written bytes must fit in buffer; a write past its end throws
        // ArrayIndexOutOfBoundsException.
        buffer[cursor] = value;
        cursor++;
    }

    public final void save()
    {
        cursor = 0;
        writeBoolean(soundOn);
        writeBoolean(hasSave);
        writeBoolean(gameStarted);
        writeBoolean(inStory);
        writeInt(scene);
        writeString(playerName);
        writeInt(emblem);
        writeInt(groupType);
        writeInt(region);
        writeInt(level);
        writeInt(experience);
        writeInt(maxHp);
        writeInt(gold);
        writeInt(attack);
        writeInt(defense);
        writeInt(money);
        writeInt(months);
        writeInt(step);
        writeInt(chapter);
        writeInt(storyRow);
        for(int i = 0; i < available.length; i++)
            writeBoolean(available[i]);

        for(int i = 0; i < recruited.length; i++)
            writeBoolean(recruited[i]);

        writeInt(townsShown);
        for(int i = 0; i < towns.length; i++)
        {
            for(int j = 0; j < towns[0].length; j++)
                writeByte(towns[i][j]);

        }

        writeInt(difficulty);
        for(int i = 0; i < units.length; i++)
        {
            for(int j = 0; j < units[i].length; j++)
                writeByte(units[i][j]);

        }

        // commitSave stores all of buffer, not just the bytes up to cursor; load() ignores
        // whatever lies after the last field.
        commitSave();
    }

    private void writeInt(int i)
    {
        // Example: 2000 is 0x7D0, written as D0 07 00 00.
        writeByte((byte)(i & 0xff));
        writeByte((byte)((i & 0xff00) >> 8));
        writeByte((byte)((i & 0xff0000) >> 16));
        // The shift sign-extends when the top byte is 0x80 or more, but the byte cast keeps only
        // the low 8 bits, so the result is still that top byte.
        writeByte((byte)((i & 0xff000000) >> 24));
    }

    private void commitSave()
    {
        try
        {
            // Deleting first makes the recreated store empty, so addRecord gives the new record ID
            // 1, the ID openSave() reads; a failed delete, as when no store exists yet, is only
            // logged.
            RecordStore.deleteRecordStore("MET_NURT_RMS1");
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("DELETE2: ").append(exception).toString());
        }
        try
        {
            store = RecordStore.openRecordStore("MET_NURT_RMS1", true);
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
            store = null;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("SAVE: ").append(exception).toString());
            // Closes whatever opened before the failure and resets store to null.
            closeStore();
        }
    }

    private void writeString(String s)
    {
        byte bytes[] = null;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch(Exception exception)
        {
        }
        // Length prefix first, then the bytes, the layout readString() expects.
        writeInt(bytes.length);
        for(int i = 0; i < bytes.length; i++)
            writeByte(bytes[i]);

    }
}
