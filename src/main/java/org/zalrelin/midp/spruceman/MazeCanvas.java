package org.zalrelin.midp.spruceman;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MazeCanvas extends Canvas implements Runnable
{
	private static final int blackColor = 0;
	private static final int darkGreyColor = 4210752;
	private static final int greyColor = 8421504;
	private static final int whiteColor = 16777215;

	/**
	 * Offscreen-frame for drawing
	 */
	private Image frame;
	/**
	 * Width of our screen
	 */
	private int width;
	/**
	 * Height of our screen
	 */
	private int height;
	/**
	 * Graphics to the frame
	 */
	private Graphics frameGraphics;
	/**
	 * Image for the (relatively) non-changing maze
	 */
	private Image mazeImage;
	/**
	 * Graphics to the maze image
	 */
	private Graphics mazeGraphics;
	/**
	 * Small font used to display the score and message
	 */
	private Font smallFont;
	/**
	 * Large font used to display the message
	 */
	private Font largeFont;
	/**
	 * The thread that drives our animation
	 */
	private Thread thread;
	/**
	 * Number of colors the device supports
	 */
	private int numColors;
	/**
	 * Whether the device supports color
	 */
	private boolean isColor;
	/**
	 * Color of the background
	 */
	private int backgroundColor;
	/**
	 * Color of the walls
	 */
	private int wallColor;
	/**
	 * Color of PacMan
	 */
	private int pacmanColor;
	/**
	 * Color of the ghosts
	 */
	private int ghostColor;
	/**
	 * Color of the small pellets
	 */
	private int pelletColor;
	/**
	 * Color of the power-pellets (blocks)
	 */
	private int powerColor;
	/**
	 * Command to start the game
	 */
	private Command startCommand;
	/**
	 * The game board, controls game logic
	 */
	private MazeGame board;
	/**
	 * Width and height of the cells
	 */
	private int cellSize;

	public MazeCanvas(Command cmd, Display display)
	{
		startCommand = cmd;
		width = getWidth();
		height = getHeight();

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);

		isColor = display.isColor();
		numColors = display.numColors();

		if (isColor || numColors > 4)
		{
			backgroundColor = 0xff;
			wallColor = whiteColor;
			pelletColor = whiteColor;
			powerColor = 0xff0000;
			pacmanColor = 0xffff00;
			ghostColor = 0xff00ff;
		}
		else if (numColors == 4)
		{
			backgroundColor = blackColor;
			wallColor = whiteColor;
			pelletColor = whiteColor;
			powerColor = whiteColor;
			pacmanColor = whiteColor;
			ghostColor = greyColor;
		}
		else
		{
			backgroundColor = blackColor;
			wallColor = whiteColor;
			pelletColor = whiteColor;
			powerColor = whiteColor;
			pacmanColor = whiteColor;
			ghostColor = whiteColor;
		}

		addCommand(startCommand);

		/*
		 * Create the game board and draw the maze
		 */
		board = new MazeGame(this, width, height);
		cellSize = board.getCellSize();
		drawMaze();
	}

	protected void keyPressed(int keycode)
	{
		/*
		 * Change the direction the player is heading
		 */
		switch (getGameAction(keycode))
		{
		case Canvas.RIGHT:
			board.setNextDirection(1, 0);
			break;
		case Canvas.LEFT:
			board.setNextDirection(-1, 0);
			break;
		case Canvas.DOWN:
			board.setNextDirection(0, 1);
			break;
		case Canvas.UP:
			board.setNextDirection(0, -1);
			break;
		}
	}

	public void paint(Graphics g)
	{
		if (frameGraphics == null)
		{
			if (width > 0 && height > 0)
			{
				frame = Image.createImage(width, height);
				frameGraphics = frame.getGraphics();
			}
		}
		if (frameGraphics == null || frame == null)
			return;
		/*
		 * Put the maze on the frame first
		 */
		frameGraphics.drawImage(mazeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		drawScore();
		/*
		 * Now just draw the dynamic stuff (ghosts and pacman)
		 */
		board.animateMouth();
		board.update();
		drawPlayer();
		drawGhosts();
		/*
		 * Draw the frame to the screen
		 */
		g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public void drawMaze()
	{
		mazeImage = Image.createImage(width, height);
		mazeGraphics = mazeImage.getGraphics();
		int count = 0;

		// get the maze size
		int mazex = board.getBoardWidth();
		int mazey = board.getBoardHeight();
		// get the cell size
		int cellSize = board.getCellSize();
		// get the actual maze
		final int[] maze = board.getCells();

		mazeGraphics.setColor(backgroundColor);
		mazeGraphics.fillRect(0, 0, width, height); // clear the screen

		for (int y = 0; y < mazey; y += cellSize)
		{
			for (int x = 0; x < mazex; x += cellSize)
			{
				/*
				 * Draw the walls in white
				 */
				mazeGraphics.setColor(wallColor);

				/*
				 * Retrieve the line drawing settings for this cell
				 */
				// Is it west?
				if ((maze[count] & 0x1) != 0)
					mazeGraphics.drawLine(x, y, x, y + cellSize - 1);
				// Is it north?
				if ((maze[count] & 0x2) != 0)
					mazeGraphics.drawLine(x, y, x + cellSize - 1, y);
				// Is it east?
				if ((maze[count] & 0x4) != 0)
					mazeGraphics.drawLine(x + cellSize - 1, y, x + cellSize
							- 1, y + cellSize - 1);
				// Is it south?
				if ((maze[count] & 0x8) != 0)
					mazeGraphics.drawLine(x, y + cellSize - 1, x + cellSize - 1,
							y + cellSize - 1);
				// Is it a pellet?
				if ((maze[count] & 0x10) != 0)
				{
					mazeGraphics.setColor(pelletColor);
					mazeGraphics.fillRect(x + cellSize / 2, y + cellSize / 2,
							cellSize / 5, cellSize / 5);
				}
				// Is it a block?
				if ((maze[count] & 0x20) != 0)
				{
					mazeGraphics.setColor(powerColor);
					mazeGraphics.fillRect(x + cellSize / 3, y + cellSize / 3,
							cellSize / 2, cellSize / 2);
				}
				count++;
			} // for
		} // for
	}

	public void startGame()
	{
		removeCommand(startCommand);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Iterates through the maze and counts its cells; the count is not used.
	 */
	public void tallyCells()
	{
		int count = 0;
		final int mazex = board.getBoardWidth();
		final int mazey = board.getBoardHeight();
		int cellSize = board.getCellSize();
		final int[] maze = board.getCells();

		for (int y = 0; y < mazey; y += cellSize)
		{
			for (int x = 0; x < mazex; x += cellSize)
			{
				count++;
			} // for
		} // for
	}

	/**
	 * Draw the score and lives to the screen.
	 */
	public void drawScore()
	{
		int score = board.getScore();
		int lives = board.getLives();
		int mazey = board.getBoardHeight();
		frameGraphics.setFont(smallFont);
		frameGraphics.setColor(whiteColor);
		String scoreText = xorText("") + score + xorText("") + lives;
		frameGraphics.drawString(scoreText, 0, mazey,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws PacMan at the appropriate screen location.
	 */
	public void drawPlayer()
	{
		int lastDirX = board.getLastDirX();
		int lastDirY = board.getLastDirY();

		if (lastDirX == -1)
			drawFacingLeft();
		else if (lastDirX == 1)
			drawFacingRight();
		else if (lastDirY == -1)
			drawFacingUp();
		else
			drawFacingDown();
	}

	/**
	 * Draws PacMan with the open mouth pointing up
	 */
	public void drawFacingUp()
	{
		int mouthPhase = board.getMouthPhase();
		int posX = board.getPlayerLeft();
		int posY = board.getPlayerTop();
		frameGraphics.setColor(pacmanColor);
		if (mouthPhase == 1) // open mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 45, -270);
		else
			// closed mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 0, 360);
	}

	/**
	 * Draws PacMan with the open mouth pointing down
	 */
	public void drawFacingDown()
	{
		int mouthPhase = board.getMouthPhase();
		int posX = board.getPlayerLeft();
		int posY = board.getPlayerTop();
		frameGraphics.setColor(pacmanColor);
		if (mouthPhase == 1) // open mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 315, 270);
		else
			// closed mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 0, 360);
	}

	/**
	 * Draws PacMan with the open mouth pointing left
	 */
	public void drawFacingLeft()
	{
		int mouthPhase = board.getMouthPhase();
		int posX = board.getPlayerLeft();
		int posY = board.getPlayerTop();
		frameGraphics.setColor(pacmanColor);
		if (mouthPhase == 1) // open mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 135, -270);
		else
			// closed mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 0, 360);
	}

	/**
	 * Draws PacMan with the open mouth pointing right
	 */
	public void drawFacingRight()
	{
		int mouthPhase = board.getMouthPhase();
		int posX = board.getPlayerLeft();
		int posY = board.getPlayerTop();
		frameGraphics.setColor(pacmanColor);
		if (mouthPhase == 1) // open mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 45, 270);
		else
			// closed mouth
			frameGraphics.fillArc(posX, posY, cellSize - cellSize / 5,
					cellSize - cellSize / 5, 0, 360);
	}

	/**
	 * Draws the ghosts to the screen, if the PacMan is powered, draws scared
	 * ghosts
	 */
	public void drawGhosts()
	{
		boolean powered = board.isPowered();
		int[] ghostsX = board.getGhostX();
		int[] ghostsY = board.getGhostY();
		int ghostCount = board.getGhostCount();
		frameGraphics.setColor(ghostColor);
		for (int i = 0; i < ghostCount; i++)
		{
			if (!powered)
				frameGraphics.fillArc(ghostsX[i], ghostsY[i], cellSize
						- cellSize / 5, (cellSize - cellSize / 5) * 2, 0, 180);
			else
				// Scared ghost
				frameGraphics.fillArc(ghostsX[i], ghostsY[i], cellSize
						- cellSize / 5, cellSize - cellSize / 5, 0, 360);
		} // for
	}

	/**
	 * Draws a centered message on the screen.
	 * 
	 * @param str
	 *            The text of the message.
	 */
	public void drawMessage(String str)
	{
		int messageWidth;
		int messageHeight;
		int boardWidth = board.getBoardWidth();
		int boardHeight = board.getBoardHeight();

		// Determine the appropriate font based on the board size
		if (boardHeight <= 100 || boardWidth <= 100)
		{
			frameGraphics.setFont(smallFont);
			messageWidth = smallFont.stringWidth(str);
		}
		else
		{
			frameGraphics.setFont(largeFont);
			messageWidth = largeFont.stringWidth(str);
		}

		if (boardHeight <= 100 || boardWidth <= 100)
			messageHeight = smallFont.getHeight();
		else
			messageHeight = largeFont.getHeight();

		frameGraphics.setColor(backgroundColor);
		frameGraphics.fillRect((boardWidth - messageWidth) / 2 - 2,
				boardHeight / 2, messageWidth + 4, messageHeight);

		frameGraphics.setColor(whiteColor);
		frameGraphics.drawString(str, (boardWidth - messageWidth) / 2,
				boardHeight / 2, Graphics.LEFT | Graphics.TOP);
		frameGraphics.drawRect((boardWidth - messageWidth) / 2 - 2,
				boardHeight / 2, messageWidth + 4, messageHeight);
	}

	/**
	 * Erases a block from the screen. Automatically converts the cell into
	 * board coordinates.
	 * 
	 * @param p
	 *            The cell location to be converted
	 */
	public void eraseBlock(int p)
	{
		int xb, yb, x, y;
		yb = p / 10;
		xb = p - yb * 10;
		x = xb * cellSize;
		y = yb * cellSize;
		mazeGraphics.setColor(backgroundColor);
		mazeGraphics.fillRect(x + cellSize / 3, y + cellSize / 3, cellSize / 2,
				cellSize / 2);
	}

	/**
	 * Erases a pellet from the screen. Automatically converts the cell into
	 * board coordinates.
	 * 
	 * @param p
	 *            The cell location to be converted
	 */
	public void erasePellet(int p)
	{
		int xb, yb, x, y;
		yb = p / 10;
		xb = p - yb * 10;
		x = xb * cellSize;
		y = yb * cellSize;
		mazeGraphics.setColor(backgroundColor);
		mazeGraphics.fillRect(x + cellSize / 2, y + cellSize / 2, cellSize / 5,
				cellSize / 5);
	}

	public void run()
	{
		long startTime;
		long sleepyTime;

		while (true)
		{
			startTime = System.currentTimeMillis();
			try
			{
				repaint(0, 0, width, height); // need to do a repaint

				sleepyTime = 50 + startTime - System.currentTimeMillis();
				Thread.sleep(Math.max(0, sleepyTime)); // sleep for the remaining
														// time
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Decodes a string by XOR-ing each char with a repeating five-value key.
	 */
	private static String xorText(String text)
	{
		char[] chars = text.toCharArray();
		int len = chars.length;

		int i = 0;
		while (i < len)
		{
			char c = chars[i];
			int k;
			switch (i % 5)
			{
			case 0:
				k = 0x33; // Decimal 51
				break;
			case 1:
				k = 0x6c; // Decimal 108
				break;
			case 2:
				k = 0x2f; // Decimal 47
				break;
			case 3:
				k = 0x58; // Decimal 88
				break;
			default:
				k = 0x13; // Decimal 19
				break;
			}
			chars[i] = (char) (c ^ k);
			i++;
		}

		return new String(chars);
	}
}
