/*
 * Game screen: paints the board, score, level and cursor, and turns key presses into cursor moves
 * and group clears on a GameBoard. A background thread calls repaint every 100 ms for as long as
 * it is the current animationThread, and stop ends it by clearing that field. A FIRE press clears
 * the group under the cursor and adds points. It then either deals a board with more colors when
 * the level is cleared, or sets the game-over flag when no two adjacent blocks match.
 */
package BeltaLio.BeltaLioGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements CommandListener, Runnable
{
	// The MIDlet.
	private final BeltaLioMIDlet midlet;

	// Animation tick length, in milliseconds.
	private static final int MILLIS_PER_TICK = 100;

	// The display.
	private final Display display;

	// The animation thread, or null if not animating.
	private volatile Thread animationThread = null;

	// The restart command, used for starting a new game.
	private final Command cmdRestart;

	// Block, border and game over images.
	private Image[] blocks;
	private Image[] borders;
	private Image   gameover;

	// Canvas dimensions.
	private int width = 176;
	private int height = 144;

	private GameBoard gameBoard;
	private int 	level;
	private int 	score;
	private boolean blnGameOver = false;
	/**
	 * Each row is {dx, dy, width, height} relative to a block's origin. Together the strips form a
	 * 13 by 13 shape with its top-left and bottom-right corners cut off, and only that part of the
	 * image is painted.
	 */
	private int[][] clipArea = {{3,0,10,1},
								{2,1,11,1},
								{1,2,12,1},
								{0,3,13,7},
								{0,10,12,1},
								{0,11,11,1},
								{0,12,10,1}};
	/**
	 * Column and row of the cursor, kept within 0..9 and 0..11 by keyPressed.
	 */
	private int[] cursorPos;


    public GameCanvas(final BeltaLioMIDlet midlet, final Display display)
    {
        this.midlet  = midlet;
        this.display = display;

		cursorPos = new int[2];
		cursorPos[0] = cursorPos[1] = 5;
        gameBoard = new GameBoard();
		// The displayed level is level-1, so play starts at level 1 with two colors.
		level = 2;
        gameBoard.do_board(level);
        score = 0;

		// Load block images.
        blocks = new Image[8];
		for ( int i = 0; i < blocks.length; i++ )
		{
			// The index matches the cell value, so images 1 to 7 are colors 1 to 7, and image 0 is
			// drawn on the off-grid row below the board.
			blocks[i] = loadImage("/block0" + i + ".png");
		}

		// Load border images.
		borders = new Image[4];
		borders[0] = loadImage("/left.png");
		borders[1] = loadImage("/top.png");
		borders[2] = loadImage("/right.png");
		borders[3] = loadImage("/bottom.png");

		// Load gameover image.
        gameover = loadImage("/gameover.png");

        cmdRestart = new Command("Restart", Command.SCREEN, 1);
        addCommand(cmdRestart);
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    public synchronized void start()
    {
        animationThread = new Thread(this);
		animationThread.start();
    }

    public synchronized void stop()
    {
		animationThread = null;
    }

    /**
     * Executed by the animation thread.
     */
    public void run()
    {
		final Thread thisThread = Thread.currentThread();
		// Comparing against the field lets stop, or a later start, end this loop without
		// interrupting the thread.
		while (animationThread == thisThread)
		{
			repaint();
			try
			{
				Thread.sleep(MILLIS_PER_TICK);
			}
			catch (final InterruptedException e) {}
		}
    }

    /**
     * Renders the MIDlet screen.
     */
    public void paint(final Graphics g) 
	{
		final int w = getWidth();
		final int h = getHeight();

		// Clear the background.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);

		drawBlocks(g);
	}
	
	public void commandAction(final Command c, final Displayable d) 
	{
        if( c == cmdRestart )
		{
             initialize();
			 blnGameOver = false;
		}
        else
		{
 			midlet.exitRequested();
		}

		repaint();
	}

    private synchronized void drawBlocks(final Graphics gc)
    {
        // Draw bottom and left border.
        gc.drawImage(borders[3], 15, 129, Graphics.LEFT|Graphics.TOP);
        gc.drawImage(borders[0], 0, 0, Graphics.LEFT|Graphics.TOP);
		// Draw the rectangles.
		for ( int i = 0; i < 10; i++ )
		{
			// Rows are drawn bottom to top because sprites are 13 pixels tall on a 10 pixel pitch,
			// so each row overlaps the one below it. Row 12 is off the grid, so get_board returns
			// 0 there and blocks[0] is drawn along the bottom. Negative cells are skipped.
			for (int j = 12; j > -1; j-- )
			{
				if (gameBoard.get_board(i, j) > -1)
				{
					drawSprite(blocks[gameBoard.get_board(i,j)], gc, 12+i*10, 9+j*10);
				}
			}
		}
		// Draw top and right border.
        gc.drawImage(borders[1], 12, 0, Graphics.LEFT|Graphics.TOP);
        gc.drawImage(borders[2], 112, 0, Graphics.LEFT|Graphics.TOP);

		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		gc.setFont(font);
		String s = Integer.toString(score);
		String l = Integer.toString(level-1);
		gc.setColor(255, 255, 255);
		gc.drawString(s, 118, 30, Graphics.LEFT|Graphics.TOP);
		gc.drawString(l, 118, 62, Graphics.LEFT|Graphics.TOP);

		drawCursor(gc);

		if (blnGameOver )
        	gc.drawImage(gameover, 32, 32, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Paint special sprite for blocks.
	 */
	private void drawSprite(final Image img, final Graphics g, final int x, final int y)
	{
		for ( int i = 0; i < clipArea.length; i++ )
		{
			// Each pass paints the whole image, but the clip lets through only one strip.
			g.setClip(clipArea[i][0]+x, clipArea[i][1]+y, clipArea[i][2], clipArea[i][3]);
			g.drawImage(img, x, y, Graphics.LEFT|Graphics.TOP);
		}
		g.setClip(0, 0, width, height);
	}

	private void initialize()
	{
		level = 2;
        score = 0;
        gameBoard.do_board(level);
	}

	/**
	 * Draws the ordinary cursor.
	 */
	private void drawCursor(final Graphics g)
	{
		g.setColor(0, 0, 0); // Black
		// A black outline with a white one inside it keeps the cursor visible on any block color.
		g.drawRect(cursorPos[0]*10+12, cursorPos[1]*10+12, 10, 10);
		g.setColor(255, 255, 255); // White
		g.drawRect(cursorPos[0]*10+13, cursorPos[1]*10+13, 8, 8);
	}

	 /**
	  * Handle key events.
	  */
	protected void keyPressed(final int keyCode)
	{
		int pisteet;
		switch (getGameAction(keyCode))
		{
			// Every direction wraps around at the edge of the grid.
			case Canvas.UP:
				// Move cursor up.
				if (cursorPos[1] > 0)
				{
					cursorPos[1]--;
				}
				else
				{
					cursorPos[1] = 11;
				}
			break;
			case Canvas.DOWN:
				// Move cursor down.
				if (cursorPos[1] < 11)
				{
					cursorPos[1]++;
				}
				else
				{
					cursorPos[1] = 0;
				}
			break;
			case Canvas.LEFT:
				// Move cursor left.
				if (cursorPos[0] > 0)
				{
					cursorPos[0]--;
				}
				else
				{
					cursorPos[0] = 9;
				}
			break;
			case Canvas.RIGHT:
				// Move cursor right.
				if (cursorPos[0] < 9)
				{
					cursorPos[0]++;
				}
				else
				{
					cursorPos[0] = 0;
				}
			break;
			case Canvas.FIRE:
				// Delete block from board
				if (gameBoard.get_board(cursorPos[0], cursorPos[1]) > 0)
				{
					pisteet = gameBoard.clear_group(cursorPos[0], cursorPos[1]);
					// A group of n blocks scores n-1; for example, a group of 2 scores 1.
					if (pisteet > 0) score = score + pisteet - 1;
					if (gameBoard.level_cleared() == 1)
					{ 
						level = level + 1;
						// Colors grow by one per level but stop at 7, the last block image.
						gameBoard.do_board(Math.min(level, blocks.length - 1));
					}
					else
					{
						// Game over is only checked when the level was not cleared. The flag only
						// adds the overlay, and keys keep working.
						if (gameBoard.isGameOver()) 
							blnGameOver = true;
					}
				}
			break;
			default:
			break;
		}

		repaint();
	}


    private Image loadImage(final String name)
    {
	Image ret = null;
	try { ret = Image.createImage(name); }
	catch (final Exception e) {}
	return ret;
    }
}
