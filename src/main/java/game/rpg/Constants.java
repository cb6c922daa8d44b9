package game.rpg;

public final class Constants {

	/**
	 * The side a face id is drawn on: -1 left, 1 right.
	 */
	public static final byte faceSides[] = {
			-1, 1, -1, 1, -1
	};

	static int storyRows[][];

	static int optionRows[][];

	static byte intsPerOption = 5;

	static int emptyOptionRows[][] = {
		new int[0]
	};

	static int chapterZeroRows[][] = {

			{
					0, 0, 0, 0, 0
			}
	};

}
