/*
 * Runs one training session for the hero at townScreen.pendingIndex. The outcome is rolled once in
 * the constructor and stored in game.transitionType, with 1 for success and 0 for failure. Each
 * nextState() call draws a frame and returns 1 until the session is done: 64 animation frames,
 * then a 16-frame scroll of the outcome picture, then the stat change and result text, and finally
 * two confirm presses. The first press opens the result panel and the second returns 11. update()
 * drops the loaded images, so nothing should be drawn after it.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class TrainScene implements Scene {

	int index;

	Image arrowImage;

	Image bgImage;

	boolean finished;

	int costs[];

	byte frame;

	byte frameSequence[][];

	/**
	 * Image count per training type; it equals the highest index in that type's frameSequence row
	 * plus one.
	 */
	byte imageCounts[] = { 2, 3, 4 };

	byte maxFrame;

	Image loseImage;

	/**
	 * Four draw points per type; type 2 also draws its extra images at type 0's points, shifted 15
	 * px left.
	 */
	int positions[][][] = {
			{
					{
							80, 66
					},
					{
							94, 74
					},
					{
							50, 66
					},
					{
							94, 96
					}
			},
			{
					{
							80, 66
					},
					{
							94, 74
					},
					{
							50, 66
					},
					{
							94, 96
					}
			},
			{
					{
							112, 34
					},
					{
							126, 41
					},
					{
							83, 34
					},
					{
							126, 64
					}
			}
	};

	Image educateImages[];

	int scrollY;

	Image opImage;

	Game game;

	Random random;

	/**
	 * Result panel x, y, width and height; the height fits four text lines plus 8 px.
	 */
	public static final int layout[] = {
			0, (GameData.screenHeight >> 1) - 36, 176, GameData.fontHeight * 4 + 8
	};

	String resultLines[];

	boolean showingResult;

	Image strangeImages[];

	byte type;

	public TrainScene(Game canvas, byte trainingType) {
		frameSequence = (new byte[][] { {
			0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1
		}, {
				0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2
		}, {
				0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3,
				3, 3, 3
		}
		});
		maxFrame = 64;
		random = new Random();
		costs = (new int[] {
				80, 80, 80
		});
		resultLines = null;
		game = canvas;
		type = trainingType;
		index = game.townScreen.pendingIndex;
		try {
			educateImages = new Image[imageCounts[type]];
			for (int i = 0; i < educateImages.length; i++)
				educateImages[i] = Image.createImage((new StringBuffer())
						.append("/res/educate_").append(type).append("_")
						.append(i).append(".png").toString());

			bgImage = Image.createImage("/res/educate_bg.png");
			opImage = Image.createImage((new StringBuffer()).append(
					"/res/educate_op_").append(type).append(".png").toString());
			loseImage = Image.createImage("/res/educate_lose.png");
			if (type == 2) {
				arrowImage = Image.createImage("/res/educate_arrow.png");
				strangeImages = new Image[2];
				for (int j = 0; j < 2; j++)
					strangeImages[j] = Image.createImage((new StringBuffer())
							.append("/res/educate_stran_").append(j).append(
									".png").toString());

			}
		} catch (Exception exception) {
			Exception error = exception;
			error.printStackTrace();
		}
		scrollY = GameData.screenHeight >> 1;
		finished = false;
		// The absolute remainder lies in 0..99, so a cost of 80 succeeds on 80 of 100 values: a
		// roll of -37 gives 37 and succeeds, while 85 fails.
		if (Math.abs(random.nextInt() % 100) < costs[type])
			game.transitionType = 1;
		else
			game.transitionType = 0;
	}

	public final void update() {
		for (int i = 0; i < educateImages.length; i++)
			educateImages[i] = null;

		educateImages = null;
		bgImage = null;
		opImage = null;
		loseImage = null;
	}

	private byte checkFinished() {
		byte result = 1;
		// The key checks run only once finished is set, because && stops at false.
		if (finished
				&& (game.consumeKey(4096, true) || game.consumeKey(32, true) || game
						.consumeKey(0x20000, true))) {
			if (showingResult)
				return 11;
			showingResult = true;
		}
		return result;
	}

	private void drawResult() {
		if (showingResult) {
			game.drawWoodPanel(game.graphics, layout[0], layout[1], layout[2],
					layout[3], 15777792);
			game.graphics.setColor(0xffffff);
			// Lines are centred in the panel: with fontHeight 12 the panel is 56 px high, so three
			// lines start (56 - 36) / 2 = 10 px below its top.
			for (int i = 0; i < resultLines.length; i++)
				game.graphics.drawString(resultLines[i],
						GameData.screenWidth >> 1, layout[1]
								+ (layout[3] - resultLines.length * GameData.fontHeight)
								/ 2 + i * GameData.fontHeight, 17);

		} else {
			if (!finished)
				return;
			game.graphics.setColor(0xffffff);
			game.graphics.drawString("\u8BAD\u7EC3\u7ED3\u675F",
					GameData.screenWidth >> 1, GameData.screenHeight - 56
							+ (56 - GameData.fontHeight) / 2, 17);
		}
		// Reached only once finished is set or while the panel shows, so the soft-key text appears
		// only at the end.
		game.setTexts("\u786E\u5B9A", "");
	}

	private void drawTraining() {
		game.graphics.drawImage(bgImage, GameData.screenWidth >> 1, 32, 17);
		game.drawDialogFrame();
		game.drawInfoFrame();
		if (frame < maxFrame) {
			game.graphics.setColor(0xffffff);
			game.graphics.drawString("\u8BAD\u7EC3\u4E2D........",
					GameData.screenWidth >> 1, GameData.screenHeight - 56
							+ (56 - GameData.fontHeight) / 2, 17);
			switch (type) {
			case 0:
				game.graphics.drawString("\u56AF......\u54C8......",
						GameData.screenWidth >> 1, GameData.paddings[0], 17);
				break;

			case 1:
				game.graphics.drawString("\u54C8......\u56AF......",
						GameData.screenWidth >> 1, GameData.paddings[0], 17);
				break;

			case 2:
				game.graphics.drawString("\u56AF......\u56AF......",
						GameData.screenWidth >> 1, GameData.paddings[0], 17);
				break;
			}
			// frame is raised before use, so the animation shows frames 1 to 64 and the last frame
			// drawn equals maxFrame.
			frame++;
			for (int i = 0; i < positions[type].length; i++)
				game.graphics
						.drawImage(
								educateImages[frameSequence[type][frame
										% frameSequence[type].length]],
								positions[type][i][0],
								positions[type][i][1] + 32 + 3, 33);

			if (type == 2)
				for (int j = 0; j < positions[type].length; j++) {
					game.graphics.drawImage(strangeImages[0],
							positions[0][j][0] - 15, positions[0][j][1] + 32
									+ 3, 33);
					// The arrow appears only on image 3 of the sequence, which only type 2's row
					// contains.
					if (frameSequence[type][frame % frameSequence[type].length] == 3)
						game.graphics.drawImage(arrowImage, positions[0][j][0],
								positions[0][j][1] - 15, 17);
				}

		} else {
			if (game.transitionType == 1) {
				for (int i = 0; i < positions[type].length; i++)
					if (type == 0 || type == 1) {
						game.graphics.drawImage(educateImages[0], positions[type][i][0],
								positions[type][i][1] + 32 + 3, 33);
					} else {
						game.graphics.drawImage(educateImages[0], positions[type][i][0],
								positions[type][i][1] + 32 + 3, 33);
						game.graphics.drawImage(strangeImages[1], positions[0][i][0] - 15,
								positions[0][i][1] + 32 + 3, 33);
					}

				game.graphics.drawImage(opImage, GameData.screenWidth >> 1, scrollY, 3);
			}else {
				for (int i = 0; i < positions[type].length; i++)
					if (type == 0 || type == 1) {
						game.graphics.drawImage(loseImage, positions[type][i][0],
								positions[type][i][1] + 32, 33);
					} else {
						game.graphics.drawImage(educateImages[0], positions[type][i][0],
								positions[type][i][1] + 32 + 3, 33);
						game.graphics.drawImage(strangeImages[0], positions[0][i][0] - 15,
								positions[0][i][1] + 32 + 3, 33);
					}

			}
			// scrollY falls 1 px per frame from screenHeight / 2 to 16 px above it; only then are
			// the results built, and finished is set on the following frame.
			if (scrollY > (GameData.screenHeight >> 1) - 16) {
				scrollY--;
			} else if (resultLines == null) {
				if (game.transitionType == 1) {
					// The trained stat is column 4 + type of the hero's row, so types 0 to 2 raise
					// columns 4 to 6 by 2, matching statNames.
					game.playerData.units[index][4 + type] += 2;
					resultLines = new String[3];
					resultLines[0] = "\u8BAD\u7EC3\u6210\u529F";
					resultLines[1] = (new StringBuffer())
							.append(GameData.heroNames[index]).append("\u7684")
							.append(GameData.statNames[4 + type]).toString();
					resultLines[2] = "\u4E0A\u5347\u4E862\u70B9";
				} else if (game.transitionType == 0) {
					resultLines = new String[4];
					resultLines[0] = "\u8BAD\u7EC3\u5931\u8D25";
					resultLines[1] = (new StringBuffer())
							.append(GameData.heroNames[index]).append(
									"\u589E\u52A0\u4E86\u4E00\u4E9B")
							.toString();
					resultLines[2] = "\u8BAD\u7EC3\u7ECF\u9A8C";
					resultLines[3] = "\u4E0B\u6B21\u4F1A\u66F4\u52AA\u529B";
				}
			} else {
				finished = true;
			}
		}
		drawResult();
	}

	public final byte nextState() {
		drawTraining();
		return checkFinished();
	}
}
