/*
 * Holds a 10 by 12 grid of block colors and applies the clearing rules: clear_group flood-fills
 * the same-colored region around a cell, blanks it, lets the blocks above fall and closes up empty
 * columns. Cells hold 1 and up for colors, -1 for a cell just cleared and -2 for an empty cell.
 * The scratch fields x, y, sx and sy are shared by the private helpers, which run one after
 * another. haetut adds up cleared cells for level_cleared.
 */
package BeltaLio.BeltaLioGame;

import java.util.Random;

public class GameBoard 
{
	private Random random;
	private int w, h;
	private int[][] iMatrix, iHelpMatrix;
	private GamePathType[] polku;
	private int x = 0;
	private int y = 0;
	private int sx = 0;
	private int sy = 0;
	private int paikka = 0;
	private int haettava = 0;
	private int haetut;


	GameBoard() 
	{
		w = 10;
		h = 12;
		haetut = 0;
		iMatrix = new int[w][h];
		iHelpMatrix = new int[w][h];
		polku = new GamePathType[w * h + 1];
		random = new Random();
		for (int a = 0; a < (w * h); a++)
			polku[a] = new GamePathType();
	}

	public int level_cleared() 
	{
        int result = 0;
		// Reaching 120 cleared cells means every cell of the grid has been removed.
		if (haetut >= (w * h))
			result = 1;
        return result;
	}

	public int get_board(int x, int y) 
	{
		// Off-grid coordinates read as 0, which is neither a color nor an empty marker.
		if (x > -1 && x < w && y > -1 && y < h)
			return iMatrix[x][y];
		else
            return 0;
	}

	public void do_board(int level)
	{
		haetut = 0;
		for (int a = 0; a < w; a++)
			for (int b = 0; b < h; b++) 
            {
				// The >>> 1 drops the sign bit, so the remainder is 0..level-1; for level 2 each
				// cell becomes color 1 or 2.
				iMatrix[a][b] = ((random.nextInt() >>> 1) % level) + 1;
			}
	}

	public boolean isGameOver() {
		boolean isOver = true;
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) 
            {
				// Empty and just-cleared cells are negative, and the > 0 tests keep two adjacent
				// holes from counting as a move.
				if ((y < h - 1) && (iMatrix[x][y] == iMatrix[x][y + 1])
						&& (iMatrix[x][y] > 0)
						&& (iMatrix[x][y + 1] > 0))
                {
					isOver = false;
                }
				if ((x < w - 1) && (iMatrix[x][y] == iMatrix[x + 1][y])
						&& (iMatrix[x][y] > 0)
						&& (iMatrix[x + 1][y] > 0))
                {
					isOver = false;
                }
			}
        return isOver;
	}

	public int clear_group(int x, int y) 
	{
		int pisteet = 0;
		// n is the region size for a group of two or more, and 0 for a lone block, because the
		// start cell is only counted when a neighbor's search walks back into it.
		int n = hae_samat(x, y);
		tyhjaa_matriisi();
		if (n > 1) 
        {
			// The points are the number of removed cells, which equals n.
			pisteet = korjaa_matriisi();
			haetut = haetut + n;
		}
		return pisteet;
	}

	private int hae_suunta(int x, int y, int haettava)
	{
		// Neighbors are tried in the fixed order up, right, down, left. The first unvisited cell
		// of the wanted color sets the step in sx and sy.
		if ((y > 0) && (iHelpMatrix[x][y - 1] == -1)
				&& (iMatrix[x][y - 1] == haettava)) 
        {
			sx = 0;
			sy = -1;
			return 1;

		} else if ((x < w - 1) && (iHelpMatrix[x + 1][y] == -1)
				&& (iMatrix[x + 1][y] == haettava)) 
        {
			sx = 1;
			sy = 0;
			return 1;

		} else if ((y < h - 1) && (iHelpMatrix[x][y + 1] == -1)
				&& (iMatrix[x][y + 1] == haettava)) 
        {
			sx = 0;
			sy = 1;
			return 1;

		} else if ((x > 0) && (iHelpMatrix[x - 1][y] == -1)
				&& (iMatrix[x - 1][y] == haettava)) 
        {
			sx = -1;
			sy = 0;
			return 1;

		} else 
        {
			sx = 0;
			sy = 0;
			return 0;
		}
	}

	private int hae_samat(int x, int y) 
	{

		int laskur;

		laskur = 0;
		this.y = 0;
		while (this.y < h)
        {
			this.x = 0;
			while (this.x < w)
            {
				// -1 marks every cell unvisited, the start cell included, so a neighbor later
				// finds and counts it.
				iHelpMatrix[this.x][this.y] = -1;
				this.x++;
			}
			this.y = this.y + 1;
		}
		polku[0].x = x;
		polku[0].y = y;
		haettava = iMatrix[x][y];
		paikka = 0;
		while (true) 
        {
			this.x = polku[paikka].x;
			this.y = polku[paikka].y;
			// Depth-first walk: push and mark a matching neighbor, otherwise backtrack, and stop
			// when the start entry has no moves left. Example: for same-colored cells A and B
			// starting at A, the walk pushes B, then A again, and returns 2.
			if (hae_suunta(this.x, this.y, haettava) == 1) 
            {
				paikka = paikka + 1;
				polku[paikka].x =  this.x + sx;
				polku[paikka].y =  this.y + sy;
				iHelpMatrix[this.x + sx][this.y + sy] = 1;
				laskur = laskur + 1;
			} else 
            {
				if (paikka == 0)
					return laskur;
				paikka = paikka - 1;

			}
		}
	}

	private int tyhjaa_matriisi() 
	{
		y = 0;
		while (y < h) 
        {
			x = 0;
			while (x < w)
            {
				// Only cells marked by the last fill become -1; for a lone block nothing is marked
				// and the board stays the same.
				if (iHelpMatrix[x][y] == 1)
					iMatrix[x][y] = -1;
				x = x + 1;
			}
			y = y + 1;
		}
		return 0;
	}

	private int korjaa_matriisi() 
	{
		int laskur = 0, ok = 0, tulos = 0;
		boolean korj;
		int korjaukset;

		korjaukset = 0;
		korj = true;

		x = 0;
		while (x < w) 
        {
			y = 0;
			while (y < h)
            {
				// Scanning top to bottom, each cleared cell is removed by shifting the cells above
				// it down one and putting an empty -2 on top. Because of this, rows already passed
				// never hold -1.
				if (iMatrix[x][y] == -1) 
                {
					laskur = y;
					while (laskur > 0) 
                    {
						iMatrix[x][laskur] = iMatrix[x][laskur - 1];
						laskur = laskur - 1;
					}
					iMatrix[x][0] = -2;
					tulos = tulos + 1;
				}
				y = y + 1;
			}
			x = x + 1;
		}
		while (korj) 
        {
			x = 0;
			while (x < w) 
            {
				ok = 0;
				y = 0;
				while (y < h)
                {
					// ok becomes 1 as soon as the column has any cell that is not empty.
					if (iMatrix[x][y] != -2)
						ok = 1;
					y = y + 1;
				}
				if (ok == 0)
                {
					korjaukset++;
					// Shifts every column right of x one place left and refills the last column
					// with empties. The moved column is not rechecked until the next pass.
					for (int laskur2 = x; laskur2 < w - 1; laskur2++)
                    {
						y = 0;
						while (y < h)
                        {
                            iMatrix[laskur2][y] = iMatrix[laskur2 + 1][y];
							y = y + 1;
						}
					}
					y = 0;
					while (y < h)
                    {
						iMatrix[w - 1][y] = -2;
						y = y + 1;
					}
				}
				x = x + 1;
			}
			// ok is left over from the last column, w-1. Once that column is empty, every pass
			// ends with ok 0, so the loop ends when korjaukset reaches 100.
			if (korjaukset < 100 && ok == 0) 
            {
			} else 
            {
				korj = false;
			}
		}
		return tulos;
	}
}
