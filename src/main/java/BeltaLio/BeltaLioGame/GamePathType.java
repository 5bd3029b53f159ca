/*
 * A mutable cell coordinate that serves as one stack entry in GameBoard's flood fill.
 */
package BeltaLio.BeltaLioGame;

public class GamePathType 
{
  public int x = 0;
  public int y = 0;
  
  GamePathType()
  {
   x = 0;
   y = 0;
  }
}
