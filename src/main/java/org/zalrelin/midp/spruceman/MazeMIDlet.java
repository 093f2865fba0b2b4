/*
 * Builds the game canvas once, with a start command, and shows it each time the host starts the
 * MIDlet. The canvas sends its commands back here, and the start command tells it to begin play.
 */
package org.zalrelin.midp.spruceman;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the maze and starts the game on the start
 * command
 */
public class MazeMIDlet extends MIDlet implements CommandListener
{
	/**
	 * Command to start the game
	 */
	private Command startCommand;
	/**
	 * The canvas that draws and runs the game
	 */
	private MazeCanvas canvas;

	protected void startApp()
	{
		// The host can call startApp again after a pause, so the canvas is built only the first
		// time and keeps its game.
		if (canvas == null)
		{
			startCommand = new Command("Start", Command.SCREEN, 1);
			canvas = new MazeCanvas(startCommand, Display.getDisplay(this));
			canvas.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == startCommand)
			canvas.startGame();
	}
}
