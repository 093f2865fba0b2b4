/*
 * Starts the MIDlet once under a headless MicroEmulator host, then drives the game's canvas and
 * board directly. Each test builds a fresh canvas and zeroes the ghosts' speeds. It moves the
 * player and ghosts by writing private fields through reflection, then paints frames into an
 * off-screen image to advance play. After a set number of frames it checks score, lives, cells and
 * positions. The last test checks both level layouts for walled borders, matching walls between
 * neighbours and every cell being reachable.
 */
package org.zalrelin.midp.spruceman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, run by MicroEmulator headless: the MIDlet it starts, the
 * canvas the MIDlet shows and the board that canvas builds.
 */
public class MazeTest
{
	private static MIDlet midlet;
	private MazeCanvas canvas;
	private MazeGame board;
	private Graphics screen;
	private int cs;

	@BeforeClass
	public static void startHost() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", MazeMIDlet.class.getName() });
		// Polls every 10 ms, up to 500 times, until the host reports a current MIDlet; if none
		// appears, midlet stays null.
		for (int i = 0; i < 500 && midlet == null; i++)
		{
			Thread.sleep(10);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
	}

	/**
	 * A fresh canvas on the MIDlet's display, wired as the MIDlet wires its
	 * own; its ghosts wait at home until a test moves them.
	 */
	private void newGame() throws Exception
	{
		canvas = new MazeCanvas(new Command("Start", Command.SCREEN, 1),
				Display.getDisplay(midlet));
		board = (MazeGame) get(canvas, "board");
		screen = Image.createImage(canvas.getWidth(), canvas.getHeight())
				.getGraphics();
		// Pixel size of one cell, used to turn column and row numbers into positions.
		cs = board.getCellSize();
		holdGhosts();
	}

	private void holdGhosts() throws Exception
	{
		// The tests call this again after a lost life and after a cleared level, before relying on
		// ghosts staying where they were put.
		Arrays.fill((int[]) get(board, "ghostSpeed"), 0);
	}

	/**
	 * Paints frames as the animation thread does
	 */
	private void tick(int frames)
	{
		for (int i = 0; i < frames; i++)
			canvas.paint(screen);
	}

	private void place(int column, int row) throws Exception
	{
		set(board, "playerX", column * cs);
		set(board, "playerY", row * cs);
	}

	private void press(int gameAction)
	{
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	private static Object get(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	private static void set(Object o, String name, int value) throws Exception
	{
		field(o.getClass(), name).setInt(o, value);
	}

	private static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object call(Object o, String name) throws Exception
	{
		// The method is looked up on Displayable, not on the object's own class, so o must be a
		// Displayable.
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	@Test
	public void startCommandStartsTheGame() throws Exception
	{
		MazeCanvas shown = (MazeCanvas) Display.getDisplay(midlet).getCurrent();
		Command start = (Command) get(shown, "startCommand");
		assertTrue(((Vector) call(shown, "getCommands")).contains(start));
		MazeGame game = (MazeGame) get(shown, "board");
		// the host paints the shown canvas on its own now and then; three
		// steps come only from the animation thread
		int x = (Integer) get(game, "playerX") - 3
				* (Integer) get(game, "playerSpeed");

		((CommandListener) call(shown, "getCommandListener"))
				.commandAction(start, shown);

		// Starting the game removes the start command from the canvas.
		assertFalse(((Vector) call(shown, "getCommands")).contains(start));
		// Waits up to about two seconds for the player to reach x.
		for (int i = 0; i < 200 && (Integer) get(game, "playerX") > x; i++)
			Thread.sleep(10);
		assertTrue((Integer) get(game, "playerX") <= x);
	}

	@Test
	public void keysSteerThePlayerAndWallsStopIt() throws Exception
	{
		newGame();
		// The player starts at column 5, row 6.
		int startY = 6 * cs;
		press(Canvas.UP);
		tick(2);
		assertEquals(5 * cs, get(board, "playerX"));
		int y = (Integer) get(board, "playerY");
		assertTrue(y < startY);

		press(Canvas.DOWN);
		tick(1);
		assertTrue((Integer) get(board, "playerY") > y);

		// level 1 has a wall north of column 5, row 4
		press(Canvas.UP);
		tick(20);
		y = (Integer) get(board, "playerY");
		// After 20 frames the player rests in row 4, and one more frame leaves y unchanged.
		assertEquals(4, y / cs);
		tick(1);
		assertEquals(y, get(board, "playerY"));
	}

	@Test
	public void eatingPelletsPowerAndGhosts() throws Exception
	{
		newGame();
		// level 1: a pellet at column 4, row 6; a power pellet in the
		// walled north-west corner
		place(4, 6);
		tick(1);
		assertEquals(1, board.getScore());
		// Cell 64 is column 4, row 6 (6 * 10 + 4); eating its pellet clears bit 16 and adds 1 to
		// the score.
		assertEquals(0, board.getCells()[64] & 16);
		assertFalse(board.isPowered());

		place(0, 0);
		tick(1);
		// A power pellet is worth 5: the score goes from 1 to 6 and bit 32 of cell 0 is cleared.
		assertEquals(6, board.getScore());
		assertEquals(0, board.getCells()[0] & 32);
		assertTrue(board.isPowered());

		board.getGhostX()[0] = 0;
		board.getGhostY()[0] = 0;
		tick(1);
		// Eating a ghost while powered adds 10 and sends it to column 5, row 2; lives stay at
		// their starting 2.
		assertEquals(16, board.getScore());
		assertEquals(5 * cs, board.getGhostX()[0]);
		assertEquals(2 * cs, board.getGhostY()[0]);
		assertEquals(2, board.getLives());

		// Counting the frame that ate the power pellet, power holds through 120 frames and ends on
		// the 121st.
		tick(118);
		assertTrue(board.isPowered());
		tick(1);
		assertFalse(board.isPowered());
	}

	@Test
	public void ghostsTakeLivesUntilTheGameIsOver() throws Exception
	{
		newGame();
		// Each touch by ghost 2 costs one life, returns the player to column 5, row 6 and sends
		// the ghost to column 5, row 2.
		for (int lives = 1; lives >= 0; lives--)
		{
			place(1, 6);
			board.getGhostX()[2] = cs;
			board.getGhostY()[2] = 6 * cs;
			tick(2);
			assertEquals(lives, board.getLives());
			assertEquals(5 * cs, get(board, "playerX"));
			assertEquals(6 * cs, get(board, "playerY"));
			assertEquals(5 * cs, board.getGhostX()[2]);
			assertEquals(2 * cs, board.getGhostY()[2]);
			holdGhosts();
		}
		// With no lives left, a ghost sits on the player's start; after that the player's x no
		// longer changes between frames.
		board.getGhostX()[0] = 5 * cs;
		board.getGhostY()[0] = 6 * cs;
		tick(2);
		Object x = get(board, "playerX");
		tick(2);
		assertEquals(0, board.getLives());
		assertEquals(x, get(board, "playerX"));
	}

	@Test
	public void clearingALevel() throws Exception
	{
		newGame();
		int[] cells = board.getCells();
		for (int i = 0; i < cells.length; i++)
			cells[i] &= 15;
		tick(1);
		assertEquals(50, board.getScore());
		int[] level2 = new int[cells.length];
		// The layout is held as shorts, so it is copied to ints for assertArrayEquals.
		for (int i = 0; i < level2.length; i++)
			level2[i] = board.secondLevelCells[i];
		assertArrayEquals(level2, board.getCells());

		holdGhosts();
		for (int i = 0; i < cells.length; i++)
			cells[i] &= 15;
		tick(1);
		// Clearing level 2 adds 100 more and ends the game with no lives left.
		assertEquals(150, board.getScore());
		assertEquals(0, board.getLives());
	}

	@Test
	public void bothMazesAreClosedConsistentAndConnected() throws Exception
	{
		newGame();
		for (short[] m : new short[][] { board.firstLevelCells, board.secondLevelCells })
		{
			// 90 cells in 10 columns by 9 rows, indexed row * 10 + column.
			assertEquals(90, m.length);
			for (int i = 0; i < 90; i++)
			{
				int x = i % 10;
				int y = i / 10;
				// Bit b marks a wall toward steps[b] in the search below: 1 west, 2 north, 4 east,
				// 8 south. No cell is walled on all four sides, and the west and north borders are
				// walled.
				assertTrue((m[i] & 15) != 15);
				assertTrue(x > 0 || (m[i] & 1) != 0);
				assertTrue(y > 0 || (m[i] & 2) != 0);
				// The east wall must match the right neighbour's west wall: (m & 4) / 4 gives 0 or
				// 1, like bit 1.
				assertTrue(x < 9 ? (m[i] & 4) / 4 == (m[i + 1] & 1)
						: (m[i] & 4) != 0);
				// (m & 8) / 4 gives 0 or 2, matching the lower neighbour's north bit 2.
				assertTrue(y < 8 ? (m[i] & 8) / 4 == (m[i + 10] & 2)
						: (m[i] & 8) != 0);
			}
			// from the player's start and from the ghosts' home
			for (int home : new int[] { 65, 25 })
			{
				boolean[] seen = new boolean[90];
				int[] todo = new int[90];
				todo[0] = home;
				int n = 1;
				int count = 0;
				seen[home] = true;
				// Depth-first search through open sides. The border walls keep next within 0 to
				// 89, and count reaches 90 only if every cell is reached.
				while (n > 0)
				{
					int c = todo[--n];
					count++;
					int[] steps = { -1, -10, 1, 10 };
					for (int b = 0; b < 4; b++)
					{
						int next = c + steps[b];
						if ((m[c] & (1 << b)) == 0 && !seen[next])
						{
							seen[next] = true;
							todo[n++] = next;
						}
					}
				}
				assertEquals(90, count);
			}
		}
	}
}
