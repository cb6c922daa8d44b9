/*
 * Holds static battle tables: one 10x10 tile map and one table of three enemies, each placed in
 * all seven slots of maps and enemyStats, so every index from 0 to 6 gets the same map and
 * enemies.
 */
package game.rpg;

/**
 * Battle maps and enemies, indexed by the strip type the story last set (Game.buildStrips: 0, 1, 2
 * or 6). A map is [row][col] of tile values 1..7, which index map_0..map_6. An enemy row is
 * {unused, hp, attack, defense, unused, move points, start col, start row}.
 */
public final class BattleData
{
    static final int field[][] =
    {
        { 1, 1, 1, 2, 2, 1, 1, 1, 1, 1 },
        { 1, 1, 1, 1, 2, 1, 1, 1, 6, 1 },
        { 1, 1, 1, 1, 1, 1, 1, 1, 6, 1 },
        { 1, 6, 1, 1, 1, 1, 1, 1, 1, 1 },
        { 1, 6, 1, 1, 3, 3, 1, 1, 1, 1 },
        { 1, 1, 1, 1, 3, 3, 1, 2, 1, 1 },
        { 1, 1, 1, 1, 1, 1, 1, 2, 1, 1 },
        { 1, 1, 2, 1, 1, 1, 1, 1, 1, 1 },
        { 1, 1, 2, 1, 1, 1, 1, 1, 1, 1 },
        { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }
    };

    /**
     * The three enemies have identical stats and differ only in start position: columns 3, 5 and 4
     * on rows 1, 1 and 2.
     */
    static final int enemies[][] =
    {
        { 0, 10, 12, 4, 0, 4, 3, 1 },
        { 0, 10, 12, 4, 0, 4, 5, 1 },
        { 0, 10, 12, 4, 0, 4, 4, 2 }
    };

    static final int maps[][][] = { field, field, field, field, field, field, field };

    static final int enemyStats[][][] = { enemies, enemies, enemies, enemies, enemies, enemies, enemies };
}
