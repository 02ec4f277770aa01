/*
 * Holds one sprite's position, per-frame motion and animation timer over a SpriteSheet. step moves
 * it by the current frame's offsets, mirrored by the flip flags. advance ticks the frame timer and
 * wraps to frame 0. draw adds the offsets of every parent to place the sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
  public int				flags;
  public int			x;
  public int			y;
  public int			dx;
  public int			dy;
  public SpriteSheet	sheet;
  public int				anim;
  public int			frame;
  public int			elapsed;
  public Actor		   parent;

  public Actor() {}
  public Actor( SpriteSheet sheet, int x, int y, Actor parent )
  {
    this.x = x;
    this.y = y;
    this.sheet = sheet;
    this.parent = parent;
  }

  /**
   * Only a different animation restarts it from frame 0 with motion and timer cleared, so setting
   * the same one each tick keeps its progress.
   */
  public final void setAnim( int e ) { if( e != anim ) { anim = e; frame = dx = dy = elapsed = 0; } }

  public final void step()
  {
    // Increment position
    int i = 5 * ( sheet.animStart[ anim ] + frame );
    // Each frame record is 5 ints starting at animStart[anim]; entries 2 and 3 are the x and y
    // offsets, negated when flag bit 1 or 2 is set.
    if( ( dx = sheet.animFrameData[ i + 2 ] ) != 0 && ( flags & 1 ) != 0 ) dx = -dx;
    if( ( dy = sheet.animFrameData[ i + 3 ] ) != 0 && ( flags & 2 ) != 0 ) dy = -dy;
    x += dx;
    y += dy;
  }

  public final boolean isAnimEnd()
  {
    if( frame != sheet.getAnimLength( anim ) - 1 ) return false;

    int e;  
    // A frame with duration 0 ends as soon as it is reached; otherwise the animation ends on the
    // last tick of its last frame, when elapsed is e - 1.
    return ( e = sheet.getAnimFrameDuration( anim, frame ) ) == 0 || elapsed == e - 1;
  }
  
  public final void draw( Graphics g )
  {
    if( sheet == null ) return;

    int x = this.x, y = this.y;
    // Positions are relative, so every ancestor's x and y are summed.
    for( Actor a = this; ( a = a.parent ) != null; )
    {
      x += a.x;
      y += a.y;
    }
    int sx = toScreenX( x );
    int sy = toScreenY( y );
    // A negative elapsed means the actor is not frame-driven; the sign of anim or frame then picks
    // a whole-animation or single-tile draw.
    if( elapsed >= 0 ) sheet.drawAnim( g, anim, frame, sx, sy, flags, 0, 0 );
    else
    if( anim >= 0 ) sheet.drawFrame( g, anim, sx, sy, flags );
    else
    if( frame >= 0 ) sheet.drawSprite( g, frame, sx, sy, flags, 0, 0 );
  }
  public final void advance()
  {
    if( sheet == null || elapsed < 0 ) return;

    // Increment animation
    int i;  
    // A duration of 0 holds the frame. With duration 3, the third advance sets elapsed to 3,
    // resets it and moves to the next frame; passing the last frame wraps to 0.
    if( ( i = sheet.getAnimFrameDuration( anim, frame ) ) != 0 && ( ++elapsed ) >= i )
    {
      elapsed = 0;
      if( ( ++frame ) >= sheet.getAnimLength( anim ) )
      {
        frame = dx = dy = 0;
      }
    }
  }

  private static int toScreenX( int x ) { return x; }
  private static int toScreenY( int y ) { return y; }
}
