/*
 * Drives the game through MicroEmulator's headless host. Each test starts the MIDlet and acts as
 * the player through commands and key presses. It then checks the screen the MIDlet paints and the
 * fields of the MIDlet and its canvas. Every action is followed by settle(), which waits on the
 * host's event queue, so the checks see its effects. Fields are read and set by name through
 * reflection, and board() returns the canvas's own array, so writing into it sets up a position
 * before a key press.
 */
package BeltaLio.BeltaLioGame;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.*;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What a player does with the game, through the real MIDlet in MicroEmulator's Headless mode.
 * The host loads the MIDlet with a class loader of its own, so its fields are read by name.
 */
public class BeltaLioMIDletTest
{
	private MIDlet midlet;
	private DisplayAccess display;

	@Before
	public void startMIDlet() throws Exception
	{
		// The host runs the MIDlet class named last, loaded from the built classes; settle() then
		// lets the first screen appear before any test looks at it.
		Headless.main(new String[] {"--appclasspath", "target/classes", "BeltaLio.BeltaLioGame.BeltaLioMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		settle();
	}

	@After
	public void destroyMIDlet() throws Exception
	{
		// The exit test has already destroyed the MIDlet and left it with no context, so
		// destroying it again is skipped then.
		if (MIDletBridge.getMIDletContext(midlet) != null)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	/** Waits until the host's event queue has handled all that came before. */
	private void settle() throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the countdown only after the events already queued, so a passing await
		// means they have all been handled; after five seconds the test fails instead.
		display.getDisplay().callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static Object get(final Object o, final String name) throws Exception
	{
		// getDeclaredField finds only fields declared by the object's own runtime class, not
		// inherited ones.
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private Object canvas(final String name) throws Exception
	{
		return get(get(midlet, "canvas"), name);
	}

	private int[][] board() throws Exception
	{
		return (int[][]) get(canvas("gameBoard"), "iMatrix");
	}

	/** The command that the current screen shows with this label. */
	private Command find(final String label) throws Exception
	{
		// getCommands is not public on Displayable, so it is called through reflection; its Vector
		// holds the commands added to the current screen.
		final Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (final Object c : (Vector<?>) m.invoke(display.getCurrent()))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		// Failing here is also how tests such as startShowsMainForm assert that a command is
		// present.
		throw new AssertionError("no command " + label + " on " + display.getCurrent().getTitle());
	}

	private void command(final String label) throws Exception
	{
		display.commandAction(find(label), display.getCurrent());
		settle();
	}

	private void press(final int gameAction, final int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			display.keyPressed(((Canvas) display.getCurrent()).getKeyCode(gameAction));
		settle();
	}

	/** The current screen, painted. */
	private Image screen() throws Exception
	{
		// Every pixel the tests sample lies inside this 176 by 176 area.
		final Image screen = Image.createImage(176, 176);
		display.paint(screen.getGraphics());
		return screen;
	}

	private static int colour(final Image img, final int x, final int y)
	{
		final int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB, so the mask drops alpha and colours compare as plain RGB, e.g.
		// 0xff123456 becomes 0x123456.
		return rgb[0] & 0xffffff;
	}

	/** Counts the boxes, each of a colour up to max. */
	private int boxes(final int max) throws Exception
	{
		int n = 0;
		for (final int[] column : board())
			for (final int v : column)
			{
				assertTrue(v <= max);
				// Only positive values count as boxes, so a full 10 by 12 board gives 120.
				n += v > 0 ? 1 : 0;
			}
		return n;
	}

	/** The canvas's animation thread, when it still runs after a few ticks. */
	private Thread animation() throws Exception
	{
		final Thread t = (Thread) canvas("animationThread");
		// The pause lets the thread run a few ticks, so one that dies early fails the check.
		Thread.sleep(300);
		assertTrue(t.isAlive());
		return t;
	}

	private static void assertEnds(final Thread t) throws Exception
	{
		// Waits at most two seconds for the thread to finish.
		t.join(2000);
		assertFalse(t.isAlive());
	}

	private void fill(final int value) throws Exception
	{
		for (final int[] column : board())
			Arrays.fill(column, value);
	}

	@Test
	public void startShowsMainForm() throws Exception
	{
		final Form form = (Form) display.getCurrent();
		assertEquals("BeltaLio", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().contains("BeltaLio v1.4.0"));
		find("Help");
		find("Play");
		animation();
	}

	@Test
	public void helpShowsRulesAndPlay() throws Exception
	{
		command("Help");
		final Form form = (Form) display.getCurrent();
		assertEquals("Help", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("The object is to clear all the boxes"));
		command("Play");
		assertSame(get(midlet, "canvas"), display.getCurrent());
	}

	@Test
	public void playShowsTwoColourBoardCursorAndBorders() throws Exception
	{
		command("Play");
		assertSame(get(midlet, "canvas"), display.getCurrent());
		assertEquals(0, canvas("score"));
		assertEquals(2, canvas("level")); // shown as level 1
		assertEquals(120, boxes(2));
		final Image[] blocks = (Image[]) canvas("blocks");
		final int[][] board = board();
		final Image screen = screen();
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 12; y++)
				assertEquals(colour(blocks[board[x][y]], 6, 6), colour(screen, 12 + x * 10 + 5, 12 + y * 10 + 5));
		// Pixel (63, 63) lies in cell (5, 5), where the cursor starts, and is painted white.
		assertEquals(0xffffff, colour(screen, 5 * 10 + 13, 5 * 10 + 13)); // the cursor
		final Image[] borders = (Image[]) canvas("borders");
		// (5, 5) lies in the margin before the first cell, and (150, 100) lies right of the last
		// column, which ends at 112.
		assertEquals(colour(borders[0], 0, 0), colour(screen, 5, 5));
		assertEquals(colour(borders[2], 0, 0), colour(screen, 150, 100));
		find("Restart");
	}

	@Test
	public void cursorMovesOneBoxAndWraps() throws Exception
	{
		command("Play");
		final int[] cursor = (int[]) canvas("cursorPos");
		// The cursor starts at (5, 5): left once gives 4, five more pass -1 and wrap to 9, and
		// right from 9 wraps to 0.
		press(Canvas.LEFT, 1);
		assertEquals(4, cursor[0]);
		press(Canvas.LEFT, 5);
		assertEquals(9, cursor[0]);
		press(Canvas.RIGHT, 1);
		assertEquals(0, cursor[0]);
		// Up six from row 5 passes -1 and wraps to 11; down from 11 wraps to 0.
		press(Canvas.UP, 6);
		assertEquals(11, cursor[1]);
		press(Canvas.DOWN, 1);
		assertEquals(0, cursor[1]);
	}

	@Test
	public void fireClearsGroupButNotLoneBox() throws Exception
	{
		command("Play");
		final int[][] board = board();
		// A checkerboard of colours 1 and 2 has no matching neighbours, so only the pair of 3s at
		// (5, 5) and (5, 6) under the cursor forms a group.
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 12; y++)
				board[x][y] = (x + y) % 2 + 1;
		board[5][5] = board[5][6] = 3;
		press(Canvas.FIRE, 1);
		// Clearing n boxes scores n - 1: two boxes give 1 here, and 120 give 119 in the next test.
		assertEquals(1, canvas("score"));
		assertEquals(118, boxes(3));
		// The box fallen under the cursor has no same-coloured neighbour.
		press(Canvas.FIRE, 1);
		// Column 5 dropped by two, so (5, 5) now holds the colour-1 box from (5, 3) among 2s, and
		// score and count stay put.
		assertEquals(1, canvas("score"));
		assertEquals(118, boxes(3));
	}

	@Test
	public void clearingLastBoxGivesNextLevel() throws Exception
	{
		command("Play");
		fill(1);
		// One colour everywhere makes the whole board one group, so a single fire clears all 120
		// boxes and a fresh board with colours up to 3 is dealt.
		press(Canvas.FIRE, 1);
		assertEquals(119, canvas("score"));
		assertEquals(3, canvas("level"));
		assertEquals(120, boxes(3));
		assertTrue(Arrays.deepToString(board()).contains("3"));
		// Past level 6, no more colours than there are box images.
		final Object canvas = get(midlet, "canvas");
		final Field level = canvas.getClass().getDeclaredField("level");
		level.setAccessible(true);
		level.setInt(canvas, 7);
		fill(1);
		press(Canvas.FIRE, 1);
		assertEquals(8, canvas("level"));
		assertEquals(120, boxes(7));
		// Painting the board dealt at level 8 must not throw.
		screen();
	}

	@Test
	public void gameOverPictureShowsUntilRestart() throws Exception
	{
		command("Play");
		// An empty board with a lone box at (4, 5) and a pair at the cursor: clearing the pair
		// leaves one box that matches nothing, so the game ends without the level being cleared.
		fill(-2);
		board()[4][5] = 2;
		board()[5][5] = board()[5][6] = 1;
		press(Canvas.FIRE, 1);
		final int gameover = colour((Image) canvas("gameover"), 0, 0);
		// While the game is over, pixel (88, 72) shows the colour of the game-over picture's first
		// pixel.
		assertEquals(gameover, colour(screen(), 88, 72));
		command("Restart");
		assertEquals(0, canvas("score"));
		assertEquals(2, canvas("level"));
		assertEquals(120, boxes(2));
		assertNotEquals(gameover, colour(screen(), 88, 72));
	}

	@Test
	public void pauseEndsAnimationAndResumeStartsIt() throws Exception
	{
		// The main form's animation thread is taken before Play; pauseApp must end it, and
		// startApp must return to the main form with a new thread.
		final Thread first = animation();
		command("Play");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEnds(first);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		settle();
		assertEquals("BeltaLio", display.getCurrent().getTitle());
		assertNotSame(first, animation());
	}

	@Test
	public void exitOnCanvasOrMainFormDestroysMIDlet() throws Exception
	{
		command("Play");
		// The first pass exits from the canvas, and its startMIDlet shows the main form, where the
		// second pass exits; the last startMIDlet leaves a MIDlet for destroyMIDlet.
		for (int i = 0; i < 2; i++)
		{
			final Thread animation = animation();
			display.commandAction(find("Exit"), display.getCurrent()); // no event queue after it
			assertNull(MIDletBridge.getMIDletContext(midlet));
			assertEnds(animation);
			startMIDlet(); // then from the main form
		}
	}
}
