package game.rpg;

public final class Constants {

	/**
	 * Signs alternate, starting and ending with -1.
	 */
	public static final byte directions[] = {
			-1, 1, -1, 1, -1
	};

	static int expTable[][];

	static int statTable[][];

	static byte maxLevel = 5;

	static int levelRows[][] = {
		new int[0]
	};

	static int zeroStats[][] = {

			{
					0, 0, 0, 0, 0
			}
	};

}
