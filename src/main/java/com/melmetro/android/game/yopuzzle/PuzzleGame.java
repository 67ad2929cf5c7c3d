/*
 * Holds the state of one game run and turns it into level layouts, scores and a save file. init
 * starts a run at level 1; startLevel then either reuses a layout read by load or calls one of
 * three generators chosen by game number, which set rows, cols, shape, style, distortion, rotation
 * and sometimes levelTime from the level's position in the run. computeScoreFactor derives base
 * score, a second score term and a time limit from those same fields, so scoring reads whatever
 * layout is currently set. save and load write and read the run as encoded JSON in a file under
 * the app's internal files directory.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import com.melmetro.android.game.yopuzzle.util.Md5Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 游戏设置信息
 *
 */
public class PuzzleGame {
	private Context context;
	public AlbumInfo album;

	/**
	 * Only stored and restored through save and load here.
	 */
	public int background;

	public int game;
	
	// 2 means customized settings are used
	public int gameMode;
	
	/**
	 * PuzzleActions.isCustomMode treats the value 2 as custom.
	 */
	public int kind;

	/**
	 * Set to 1 by init and restored from CurrentLevel by load, defaulting to 1.
	 */
	public int currentLevel;

	public int totalScore;

	public int totalTime;

	// the time allowed to solve current level, 0 if no limit
	public int levelTime;

	/**
	 * Milliseconds since the epoch, refreshed on each save and read back by load.
	 */
	public long timeStamp;

	/**
	 * Score of the latest addScore call; totalScore already includes it.
	 */
	public int lastScore;

	// customized puzzle settings
	public CustomSettings customSettings;

	/**
	 * Null until the first save or a load; once set, every later save overwrites this same file.
	 */
	public String filePath;
	
	/**
	 * Set by load once PuzzleData was read; startLevel clears it after using that layout once.
	 */
	public boolean piecesLoaded;

	// number of levels, used to scale the difficulty of a level
	public int levelCount;

	/**
	 * Random-cut levels and loaded layouts use 32 in mode 1 and 24 otherwise; the other generators
	 * leave it unchanged.
	 */
	public int tileSize;

	public int shape;

	public int rotation;

	public int style;

	// number of horizontal and vertical pieces
	public int rows;

	public int cols;

	public int distortion;

	/**
	 * cut and pieces are filled only by load from PuzzleData; the generators never touch them.
	 */
	public int cut;

	public JSONArray pieces;

	private Random random;

	/**
	 * Order in which initLevelWithLimit steps through shapes.
	 */
	private static final int[] SHAPE_SEQUENCE = {0, 1, 2, 3, 5, 7, 10, 15, 17, 20, 21, 30};

	public PuzzleGame(Context aContext) {
		context = aContext;
		random = new Random();
	}

	/**
	 * filePath is left as it was, so a PuzzleGame reused for a new run after a save or load keeps
	 * writing to the earlier file.
	 */
	public void init(int game1, int gameMode1, int kind1, AlbumInfo album1, CustomSettings customSetting1) {
		album = album1;
		customSettings = customSetting1;
		gameMode = gameMode1;
		game = game1;
		kind = kind1;
		totalScore = 0;
		totalTime = 0;
		currentLevel = 1;
	}

	/**
	 * Fills levelInfo only when it has at least three slots: [0] base score, [1] a second score
	 * term, [2] maximum seconds. E.g. game 2 on 4x4 gives factor 2.0, then [0] = (8/2)*16*2.0 - 8
	 * = 120, [1] = (int)(16*π*2.0*(16/9 = 1)) = 100, [2] = (int)(16*π²*2.0) + 8 = 315 + 8 = 323.
	 * Both divisions are integer, so grids under 9 pieces get [1] = 0. Game numbers outside 1 to 8
	 * keep factor 1.0 before the bonuses; a null or short array returns just 1.0.
	 */
	private float computeScoreFactor(int levelInfo[]) {
		float scoreFactor = 1.f;

		int length = levelInfo == null ? 0 : levelInfo.length;
		if (length >= 3) {
			switch (game) {
			case 1:
				scoreFactor *= 1.2f;
				break;
			case 2:
				scoreFactor *= 2.0f;
				break;
			case 3:
				scoreFactor *= 1.0f;
				break;
			case 4:
				scoreFactor *= 1.15f;
				break;
			case 5:
				scoreFactor *= 1.5f;
				break;
			case 6:
				scoreFactor *= 1.3f;
				break;
			case 7:
				scoreFactor *= 1.2f;
				break;
			case 8:
				scoreFactor *= 1.7f;
				break;
			}

			if (distortion > 2) {
				scoreFactor += 0.15f;
			}

			if (rotation == 1) {
				scoreFactor += 0.315f;
			}

			int nPiece = rows * cols;

			// base score
			levelInfo[0] = (int) ((rows + cols) / 2 * nPiece * scoreFactor - (rows + cols));
			levelInfo[1] = (int) (nPiece * Math.PI * scoreFactor * (nPiece / 9));

			// max secondes
			levelInfo[2] = (int) (nPiece * Math.PI * Math.PI * scoreFactor) + (rows + cols);
		}

		return scoreFactor;
	}

	/**
	 * Returns the entry after shape in SHAPE_SEQUENCE and wraps 30 back to 0. A value not in the
	 * table also yields 0.
	 */
	private int nextShape(int shape) {
		int j, i = -1;
		for (j = 0; j < SHAPE_SEQUENCE.length; j++) {
			if (SHAPE_SEQUENCE[j] == shape) {
				i = j;
				break;
			}
		}

		i++;
		if (i >= SHAPE_SEQUENCE.length) {
			i = 0;
		}
		i = SHAPE_SEQUENCE[i];
		return i;
	}

	/**
	 * Falls back to defaultValue when jObject is null or the key is missing or not an int,
	 * printing the stack trace in the latter case.
	 */
	private int getIntOr(JSONObject jObject, String key, int defaultValue) {
		int ret = defaultValue;
		if (jObject != null) {
			try {
				ret = jObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * mode receives gameMode from generateLevel. Mode 2 needs customSettings to be set. Modes
	 * other than 0 to 2 leave rows and cols as they were.
	 */
	private void initLevelByRatio(int mode, int index, int count) {

		rotation = 0;
		shape = 0;
		style = 2;
		distortion = 0;

		// E.g. index 7 of 20 is 35 percent and gives 5x5 in mode 0. A count of 0 makes this
		// infinite (NaN at index 0), so every <= test fails and the last branch is taken.
		float percent = (float) index / count * 100.f;
		switch (mode) {
		case 0:
			if (percent <= 5) {
				rows = 3;
				cols = 3;
			} else if (percent <= 10) {
				rows = 3;
				cols = 4;
			} else if (percent <= 20) {
				rows = 4;
				cols = 4;
			} else if (percent <= 30) {
				rows = 4;
				cols = 5;
			} else if (percent <= 40) {
				rows = 5;
				cols = 5;
			} else if (percent <= 50) {
				rows = 5;
				cols = 6;
			} else if (percent <= 60) {
				rows = 6;
				cols = 6;
			} else if (percent <= 70) {
				rows = 6;
				cols = 7;
			} else if (percent <= 80) {
				rows = 7;
				cols = 7;
			} else if (percent <= 90) {
				rows = 7;
				cols = 8;
			} else {
				rows = 8;
				cols = 8;
			}

			// rows and cols must already be set, as the time limit is derived from them; shape,
			// distortion and rotation are 0 here, so only the game's multiplier applies.
			int levelInfo[] = new int[3];
			computeScoreFactor(levelInfo);
			levelTime = levelInfo[2];
			break;
		case 1:
			levelTime = 0;
			if (percent <= 30) {
				rows = 3;
				cols = 3;
			} else if (percent <= 50) {
				rows = 3;
				cols = 4;
			} else if (percent <= 70) {
				rows = 4;
				cols = 4;
			} else if (percent <= 90) {
				rows = 4;
				cols = 5;
			} else {
				rows = 5;
				cols = 5;
			}

			// The first levels override the percentage table: levels below 3 are 2x2, levels 3 and
			// 4 are 2x3.
			if (index < 3) {
				rows = 2;
				cols = 2;
			} else if (index < 5) {
				rows = 2;
				cols = 3;
			}

			break;
		case 2:
			levelTime = 0;
			style = customSettings.style;
			rows = customSettings.rows;
			cols = customSettings.cols;

			break;
		default:
			break;
		}
		
	}

	/**
	 * Any game number outside 1 to 8 leaves the previous layout and levelTime untouched.
	 */
	private void generateLevel(int game, int gameMode, int levelIndex, int levelCount) {

		switch (game) {
		case 1:
		case 6:
			initLevelWithRandomCut(gameMode, levelIndex, levelCount);
			break;
		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
			initLevelByRatio(gameMode, levelIndex, levelCount);
			break;
		case 5:
			initLevelWithLimit(gameMode, levelIndex, levelCount);
			break;
		default:
			break;
		}
	}

	/**
	 * A layout read by load() is used once as is. Clearing the flag makes the next call generate
	 * from currentLevel and levelCount.
	 */
	public void startLevel() {
		if (piecesLoaded) {
			// These match the tile sizes initLevelWithRandomCut picks for mode 1 and for the other
			// modes.
			tileSize = gameMode == 1 ? 32 : 24;
			piecesLoaded = false;
		} else {
			generateLevel(game, gameMode, currentLevel, levelCount);
		}
	}

	/**
	 * Reads the current layout fields, so it must run before the next level is generated. E.g.
	 * game 2 on 4x4 (120, 100, 323, f = 2.0) with 100 seconds and 10 wrong cells:
	 * (int)(223*2.0*0.315*0.5) = 70, plus 120, plus (int)((100 - 10/2.0)*0.5) = 47, giving 237.
	 */
	private int computeScore(int seconds, int cellsIncorrect) {

		int[] scores = new int[3];
		float f = computeScoreFactor(scores);

		int score = scores[0];
		int adjusted = (int) ((scores[2] - seconds) * f * 0.315f * 0.5f)
				+ (scores[0] + (int) ((scores[1] - cellsIncorrect / f) * 0.5f));
		// The base score [0] acts as a floor here, so long times or many wrong cells cannot push
		// this part below it.
		if (adjusted >= score) {
			score = adjusted;
		}

		// Remaining seconds are added, e.g. limit 323 at 100 seconds adds 223; running over the
		// limit subtracts, so the result can drop below the base or turn negative.
		if (levelTime > 0) {
			score += levelTime - seconds;
		}

		return score;
	}

	private void initLevelWithLimit(int mode, int index, int count) {

		float percent = (float) index / count * 100.f;
		// Shape advances through SHAPE_SEQUENCE on every call, whatever the mode, so each result
		// depends on the previous level's shape.
		shape = nextShape(shape);
		distortion = 0;
		style = 2;
		rotation = 0;

		switch (mode) {
		case 0:
			// At level 1 this forces shape 0, whatever nextShape returned.
			if (percent <= 5) {
				rows = 3;
				cols = 3;
				if (index == 1)
					shape = 0; // 给一个简单的起始图
			} else if (percent <= 10) {
				rows = 3;
				cols = 4;
			} else if (percent <= 20) {
				rows = 4;
				cols = 4;
			} else if (percent <= 40) {
				rows = 4;
				cols = 5;
			} else if (percent <= 65) {
				rows = 5;
				cols = 5;
			} else if (percent <= 90) {
				rows = 5;
				cols = 6;
			} else {
				rows = 6;
				cols = 6;
			}

			// Computed after rows and cols so the time limit matches the grid.
			int levelInfo[] = new int[3];
			computeScoreFactor(levelInfo);
			levelTime = levelInfo[2];

			break;
		case 1:
			levelTime = 0;
			if (percent <= 70) {
				rows = 3;
				cols = 3;
			} else if (percent <= 90) {
				rows = 3;
				cols = 4;
			} else {
				rows = 4;
				cols = 4;
			}

			if (index < 3) {
				rows = 2;
				cols = 2;
			} else if (index < 5) {
				rows = 2;
				cols = 3;
			}
			break;
		case 2:
			levelTime = 0;
			style = customSettings.style;
			rows = customSettings.rows;
			cols = customSettings.cols;
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike the other generators, it sets tileSize and takes shape from the level index.
	 */
	private void initLevelWithRandomCut(int mode, int index, int count) {
		float percent = (float) index / count * 100.f;

		rotation = 0;
		style = 2;
		tileSize = 24;

		switch (mode) {
		case 0:
			if (percent <= 5) {
				rows = 3;
				cols = 3;
			} else if (percent <= 10) {
				rows = 3;
				cols = 4;
			} else if (percent <= 20) {
				rows = 4;
				cols = 4;
			} else if (percent <= 30) {
				rows = 4;
				cols = 5;
			} else if (percent <= 40) {
				rows = 5;
				cols = 5;
			} else if (percent <= 50) {
				rows = 5;
				cols = 6;
			} else if (percent <= 60) {
				rows = 6;
				cols = 6;
			} else if (percent <= 70) {
				rows = 6;
				cols = 7;
			} else if (percent <= 80) {
				rows = 7;
				cols = 7;
			} else if (percent <= 90) {
				rows = 7;
				cols = 8;
			} else {
				rows = 8;
				cols = 8;
				rotation = 1;

			}
			// Up to level 40 the shape equals the index with distortion 1; above that the shape
			// wraps modulo 40 and distortion grows by one from its value on the previous call,
			// e.g. 41 after 40 gives shape 1, distortion 2. Once distortion reaches 8, rotation is
			// switched on and shape and distortion are drawn at random, so results above 40 depend
			// on earlier calls.
			shape = index;
			if (shape > 40) {
				shape = index % 40;
				distortion++;
				if (distortion >= 8) {
					rotation = 1;
					distortion = random.nextInt(8);
					shape = random.nextInt(40);
				}
			} else {
				distortion = 1;
			}

			int levelInfo[] = new int[3];
			computeScoreFactor(levelInfo);
			
			levelTime = levelInfo[2];
			break;
		case 1:
			if (percent <= 30) {
				rows = 3;
				cols = 3;
			} else if (percent <= 50) {
				rows = 3;
				cols = 4;
			} else if (percent <= 70) {
				rows = 4;
				cols = 4;
			} else if (percent <= 90) {
				rows = 4;
				cols = 5;
			} else {
				rows = 5;
				cols = 5;
			}

			if (index < 3) {
				rows = 2;
				cols = 2;
			} else if (index < 5) {
				rows = 2;
				cols = 3;
			}

			// Mode 1 levels always start with distortion, levelTime and rotation at 0 and tileSize
			// 32.
			distortion = 0;
			levelTime = 0;
			rotation = 0;
			tileSize = 32;
			shape = index;

			if (shape > 40) {
				shape = index % 40;
				distortion++;
				if (distortion > 8) {
					distortion = random.nextInt(8);
					shape = random.nextInt(40);
				}
			}
			break;
		case 2:
			levelTime = 0;

			// A negative custom shape means a random shape from 0 to 39, drawn anew for each
			// level.
			shape = customSettings.shape;
			if (customSettings.shape < 0) {
				shape = random.nextInt(40);
			}

			rotation = customSettings.rotation;
			style = customSettings.style;
			rows = customSettings.rows;
			cols = customSettings.cols;
			distortion = customSettings.distortion;

			break;
		default:
			break;
		}
	}

	/**
	 * Increments first so the generators see the new index; if piecesLoaded is still set from
	 * load, the loaded layout is used instead.
	 */
	public void nextLevel() {
		currentLevel++;
		startLevel();
	}

	/**
	 * Call before nextLevel, since computeScore reads the finished level's layout and levelTime.
	 */
	public void addScore(int seconds, int cellsIncorrect) {
		lastScore = computeScore(seconds, cellsIncorrect);
		totalScore += lastScore;
		totalTime += seconds;
	}

	/**
	 * Returns false when the file is missing, empty or AlbumUrls.decode yields null. filePath is
	 * taken over as soon as the file exists, so a later save writes back to it even if parsing
	 * fails.
	 */
	public boolean load(String filePath1) {

		boolean ret = false;
		File file = new File(filePath1);
		if (file.exists()) {

			filePath = filePath1;

			JSONObject root = null;
			new AlbumUrls(context);
			try {
				RandomAccessFile f = new RandomAccessFile(file, "r");
				byte[] bytes = new byte[(int)f.length()];
				f.readFully(bytes);
				f.close();

				String textContent = new String(bytes);
				if (textContent.length() == 0) {
					return false;
				}
				String jString = AlbumUrls.decode(textContent);
				if(jString == null) {
					return false;
				}
				root = new JSONObject(jString);
				// root is already set when this throws, so a file without TimeStamp still loads
				// and keeps the old timeStamp.
				timeStamp = root.getLong("TimeStamp");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// One try covers both sections, so a missing key stops the rest: without PuzzleData
			// the album is read but piecesLoaded stays unchanged, and without id the album has
			// only its source type.
			try {
				if (root != null) {
					JSONObject jObject = root.getJSONObject("AlbumInfo");
					album = new AlbumInfo();
					album.sourceType = getIntOr(jObject, "source", 0);
					album.id = jObject.getString("id");
					album.title = jObject.getString("title");
					album.levelCount = getIntOr(jObject, "files", 0);

					jObject = root.getJSONObject("PuzzleData");
					if (jObject != null) {
						shape = jObject.getInt("Shape");
						style = jObject.getInt("Style");
						rows = jObject.getInt("Rows");
						cols = jObject.getInt("Cols");
						distortion = jObject.getInt("Distortion");
						rotation = jObject.getInt("Rotation");
						cut = jObject.getInt("Cut");
						pieces = jObject.getJSONArray("Pieces");
						
						piecesLoaded = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A parsed root makes load return true even if the sections above failed; absent keys
			// take the defaults below.
			if (root != null) {
				totalScore = getIntOr(root, "TotalScore", 0);
				totalTime = getIntOr(root, "TotalTime", 0);
				game = getIntOr(root, "Game", 0);
				gameMode = getIntOr(root, "GameMode", 0);
				currentLevel = getIntOr(root, "CurrentLevel", 1);
				levelTime = getIntOr(root, "LevelTime", 0);
				background = getIntOr(root, "Background", 0);

				// A gameMode 2 file without CustomSettings keeps the previous customSettings
				// object.
				if (gameMode == 2) {

					try {
						JSONObject jObject = root.getJSONObject("CustomSettings");
						customSettings = new CustomSettings();
						customSettings.shape = getIntOr(jObject, "shape", 0);
						customSettings.rows = getIntOr(jObject, "rows", 0);
						customSettings.cols = getIntOr(jObject, "cols", 0);
						customSettings.rotation = getIntOr(jObject, "rotation", 0);
						customSettings.style = getIntOr(jObject, "style", 0);
						customSettings.distortion = getIntOr(jObject, "distortion", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns 0 on success, -1 when building or writing the file throws. album must be set, and
	 * customSettings too when gameMode is 2.
	 */
	public int save(JSONObject piecesObject) {
		
		int ret = 0;
		if (filePath == null) {
			// The key includes Math.random(), so two runs of the same album get different names;
			// Md5Util.md5 of it plus .yo becomes the file name.
			String fileKey = String.format("game_%d_%d_%d_%s_%f.yo", game, gameMode, album.sourceType, album.id, Math.random());
			filePath = Md5Util.md5(fileKey);
			filePath += ".yo";
			filePath = context.getFilesDir().getAbsolutePath() + File.separator
					+ filePath;
		}

		JSONObject root = new JSONObject();
		new AlbumUrls(context);
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("source", album.sourceType);
			jObject.put("id", album.id);
			jObject.put("title", album.title);
			jObject.put("files", album.levelCount);

			root.put("AlbumInfo", jObject);
			
			root.put("Background", background);
			
			root.put("TotalScore", totalScore);
			root.put("TotalTime", totalTime);
			root.put("Game", game);
			root.put("GameMode", gameMode);
			root.put("CurrentLevel", currentLevel);
			root.put("LevelTime", levelTime);
					
			if (gameMode == 2) {
				jObject = new JSONObject();
				jObject.put("shape", customSettings.shape);
				jObject.put("rows", customSettings.rows);
				jObject.put("cols", customSettings.cols);
				jObject.put("rotation", customSettings.rotation);
				jObject.put("style", customSettings.style);
				jObject.put("distortion", customSettings.distortion);
				root.put("CustomSettings", jObject);
			}

			timeStamp = System.currentTimeMillis();
			root.put("TimeStamp", timeStamp);

			// Without pieces the file has no PuzzleData, so a later load leaves piecesLoaded unset
			// and the level is generated again.
			if(piecesObject != null) {
				root.put("PuzzleData", piecesObject);
			}
			// load reads this back with AlbumUrls.decode, so the two must stay in step.
			String fileContent = AlbumUrls.encode(root.toString());
			FileOutputStream f = new FileOutputStream(filePath);
			if (f != null) {
				f.write(fileContent.getBytes());
				f.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}

	public String getThumbnailPattern() {
		return filePath + "*.png";
	}
	
	/**
	 * java.io.File does not expand the asterisk, so the first delete targets a file literally
	 * named path*.png; the result reflects only the deletion of path itself.
	 */
	public boolean deleteFiles(String path) {
		boolean ret = false;
		if(path!=null) {
			File file = new File(path + "*.png");
			file.delete();
			
			file = new File(path);
			ret = file.delete();
		}
		return ret;
	}
	
	/**
	 * False when no file path was ever set.
	 */
	public boolean delete() {
		return deleteFiles(filePath);
	}
}
