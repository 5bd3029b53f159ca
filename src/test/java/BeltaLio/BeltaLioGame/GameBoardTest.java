/*
 * Checks GameBoard's group clearing, falling, column closing and end-of-game rules. Positions are
 * written straight into its iMatrix array through reflection, and results are read back with
 * get_board. The board is 10 columns by 12 rows, with y = 11 as the bottom row and -2 marking an
 * empty cell.
 */
package BeltaLio.BeltaLioGame;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules of GameBoard that play rests on. Rows are given from the bottom up: '.' is empty. */
public class GameBoardTest
{
	private final GameBoard board = new GameBoard();

	private int[][] matrix() throws Exception
	{
		final Field f = GameBoard.class.getDeclaredField("iMatrix");
		f.setAccessible(true);
		return (int[][]) f.get(board);
	}

	/** Empties the board, then sets its lowest rows, the last one given first. */
	private void bottom(final String... rows) throws Exception
	{
		final int[][] m = matrix();
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 12; y++)
				m[x][y] = y < 12 - rows.length || x >= rows[11 - y].length() || rows[11 - y].charAt(x) == '.'
						? -2 : rows[11 - y].charAt(x) - '0';
	}

	/** The lowest rows, as bottom() takes them; cleared boxes are '.'. */
	private String bottom(final int count)
	{
		final StringBuffer s = new StringBuffer();
		for (int y = 11; y > 11 - count; y--)
		{
			for (int x = 0; x < 10; x++)
				s.append(board.get_board(x, y) > 0 ? (char) ('0' + board.get_board(x, y)) : '.');
			s.append('|');
		}
		return s.toString();
	}

	@Test
	public void branchingGroupClearsBoxesFallAndEmptyColumnCloses() throws Exception
	{
		bottom("1111",
		       "2121",
		       "1112",
		       "1.2",
		       "3");
		// Colour 1 from (0, 11) reaches the four bottom boxes, the two 1s above them, three in the
		// next row and one above that: 10 boxes. The 2s and the 3 then fall, and empty column 1
		// closes.
		assertEquals(10, board.clear_group(0, 11));
		assertEquals("222.......|32........|..........|", bottom(3));
	}

	@Test
	public void adjacentEmptyColumnsCloseTogether() throws Exception
	{
		bottom("21123");
		// Clearing the two 1s empties columns 1 and 2 together; both close, so 2 and 3 move left
		// beside the first 2.
		assertEquals(2, board.clear_group(1, 11));
		assertEquals("223.......|", bottom(1));
	}

	@Test
	public void gameOverOnlyWhenNoNeighboursMatch() throws Exception
	{
		// Colours that alternate in both directions match nowhere. One pair of equal neighbours,
		// side by side or stacked, is enough to play on, and an empty board is over too.
		bottom("1212", "2121");
		assertTrue(board.isGameOver());
		bottom("1221");
		assertFalse(board.isGameOver());
		bottom("1212", "1");
		assertFalse(board.isGameOver());
		bottom();
		assertTrue(board.isGameOver());
	}

	@Test
	public void levelEndsWhenEveryBoxIsCleared() throws Exception
	{
		board.do_board(1);
		final int[][] m = matrix();
		for (int y = 0; y < 12; y++)
			m[0][y] = 2;
		// 108 = 120 - 12 shows that do_board(1) made every cell outside column 0 one group; the 12
		// boxes left there keep the level unfinished until cleared, and a new board resets it.
		assertEquals(108, board.clear_group(5, 5));
		assertEquals(0, board.level_cleared());
		assertEquals(12, board.clear_group(0, 0));
		assertEquals(1, board.level_cleared());
		board.do_board(3);
		assertEquals(0, board.level_cleared());
	}
}
