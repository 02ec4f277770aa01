/*
 * Scrolls two byte grids of 12 columns by 13 rows downward. Each layer's offset grows by its speed
 * each update. Past 24 pixels the offset resets, rows shift down one and the top row is refilled
 * at random. grid, and gridB when dualLayer is on, must be at least 12 by 13.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingRows
{
  public static byte grid[][], gridB[][], scrollA = 0, scrollB = 0,
    speedA = 4, speedB = 2;
  public static int tileFrame = 0, tileCount = 0;
  public static boolean dualLayer = false;
  
  public static void update( int spawnRate )
  {
    // Scroll Layer A
    if( ( scrollA += speedA ) > 24 )
    {
      scrollA = 0;
      // Rows are copied from the bottom up, so each row takes the old row above before that row is
      // overwritten; row 12 falls off.
      for( int y = 12; y >= 1; y-- ) for( int x = 0; x < 12; x++ ) grid[ x ][ y ] = grid[ x ][ y - 1 ];
      spawn( spawnRate, false );
    }

    // Scroll Layer B
    if( dualLayer && ( scrollB += speedB ) > 24 )
    {
      scrollB = 0;
      for( int y = 12; y >= 1; y-- ) for( int x = 0; x < 12; x++ ) gridB[ x ][ y ] = gridB[ x ][ y - 1 ];
      spawn( spawnRate, true );
    }
  }

  public static void spawn( int spawnRate, boolean layerB )
  {
    // Clear the top row of the layer that scrolled, A or B, and spawn new objects in it
    if( !layerB ) { for( int x = 0; x < 12; x++ ) grid[ x ][ 0 ] = 0; }
    if( layerB ) { for( int x = 0; x < 12; x++ ) gridB[ x ][ 0 ] = 0; }
    {
      int x, xx;
      // Fills spawnRate distinct empty columns with a 1 or 2. spawnRate must not exceed 12, or the
      // retry loop never finds a free cell.
      for( x = xx = 0; !layerB && x < spawnRate; )
      {
        do { xx = Rng.range( 0, 12 ); }
        while( grid[ xx ][ 0 ] != 0 );

        x++;
        grid[ xx ][ 0 ] = (byte)Rng.range( 1, 3 );
      }
      if( layerB )
      {
        for( x = xx = 0; x < spawnRate; )
        {
          do { xx = Rng.range( 0, 12 ); }
          while( gridB[ xx ][ 0 ] != 0 );

          x++;
          gridB[ xx ][ 0 ] = (byte)Rng.range( 1, 3 );
        }
      }
    }
  }
  
  public static void render( Graphics g )
  {
   // Draw objects
    for( int x = 0; x < 12; x++ ) for( int y = 0; y < 13; y++ )
    {
      SpriteSheet s;
      int i;
      if( grid[ x ][ y ] == 1 ) { i = tileFrame; s = Game.sheets[ Game.sheetIndex( 2 ) ]; }
      else
      if( grid[ x ][ y ] == 2 ) { i = 0; s = Game.sheets[ Game.sheetIndex( 2 ) ]; }
      else continue;
      // Row 0 sits one tile above the screen. With scrollA at 12 it is drawn at y -12 and slides
      // in from above.
      s.drawSprite( g, i, ( x * 24 ), ( y - 1 ) * 24 + scrollA, 0, 0, 0 );
    }
    if( dualLayer ) for( int x = 0; x < 12; x++ ) for( int y = 0; y < 13; y++ )
    {
      if( gridB[ x ][ y ] == 1 || gridB[ x ][ y ] == 2 )
        Game.sheets[ Game.sheetIndex( 2 ) ].drawSprite( g, 0, x * 24, ( y - 1 ) * 24 + scrollB, 0, 0, 0 );
    }
    // tileCount must be nonzero. Type-1 cells advance one animation frame per render.
    tileFrame = ( tileFrame + 1 ) % tileCount;
  }
}
