import desktop.timing.RuntimeMemory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
  public static int page, time, nextState;
  public static Image adImages[];
  public static SpriteSheet font, tips;
  public static String appValues[], texts[];

  public SplashScreen()
  {
    adImages = new Image[ 5 ];
    appValues = new String[ 5 ];
  }

  private static void openUrl( String url )
  {
    if( url != null )
    {
      try { Game.midlet.platformRequest( url ); } catch( Exception e ) {}
    }
  }

  public static void init()
  {
    font = Game.sheets[ 41 ];
    font.lineGap = 1;
    tips = Game.loadSheet( "/tips.f", 0 );

    int i, j;
    if( texts == null )
    {
      texts = Game.loadStrings( "/lang_IGA.f", 17 );
      texts[ 7 ] = Game.transformString( texts[ 7 ], 170 );
      texts[ 10 ] = Game.transformString( texts[ 10 ], 170 );
      texts[ 11 ] = Game.transformString( texts[ 11 ], 170 );
    }
    for( i = 0, j = 12; j <= 16; j++, i++ )
    {
      appValues[ i ] = Game.midlet.getAppProperty( texts[ j ] );
      if( appValues[ i ] != null )
      {
        if( appValues[ i ].compareTo( "no" ) == 0 ||
          appValues[ i ].compareTo( "" ) == 0 ) appValues[ i ] = null;
      }
    }
    texts[ 3 ] += "\n\u0001\u0001" + texts[ 4 ] + "\n\u0001\0" + texts[ 5 ];
    texts[ 7 ] = "\u0001\0" + texts[ 7 ] + "\n\u0001\u0001" + texts[ 8 ] + 
      "\n\u0001\0" + texts[ 9 ];

    try
    {
      for( j = 0; j < 4; j++ )
        adImages[ j ] = Image.createImage( "/ad" + ( j + 1 ) );

      Game.actors[ 0 ] = new Actor( Game.loadSheet( "/ui.f", 0 ), 0, 0, null );
    }
    catch( Exception e ) {}
    
    page = 0;
    Game.setState( Game.STATE_MORE );
  }

  private static void turnPage( int i )
  {
    // Page 3 is skipped when it has no link
    if( ( page += i ) == 3 && appValues[ page ] == null ) page += i;
    if( page < 0 ) page = 4; else
    if( page == 5 ) page = 0;
  }

  private static void drawHint( Graphics g, int offset )
  {
    String hint;
    if( appValues[ page ] != null && ( ( time % 30 ) >= 15 ) )
    {
      hint = page >= 3 ? texts[ 10 ] : texts[ 11 ];
      font.measureText( hint );
      int hintWidth = SpriteSheet.textWidth + 2;
      int hintHeight = font.measureHeight( hint );

      int i, j;
      if( offset != 0 ) { i = ( offset + 320 ) >> 1; j = ( hintHeight >> 1 ) + 4; } 
      else { i = 160; j = ( hintHeight >> 1 ); } 
      int ty = i - j;

      g.setClip( 0, 0, 240, 320 );
      g.setColor( 0xff0000 );
      g.fillRect( 120 - ( hintWidth >> 1 ) - 4, ty - 4, hintWidth + 8, hintHeight + 8 );
      font.drawText( g, hint, 120, ty, Graphics.HCENTER );
    }
  }

  private static void drawGradient( Graphics g, int color1, int color2 )
  {
    int r1, g1, b1, r2, g2, b2, r, gv, b, rs, gs, bs;

    // Prepare gradient colors
    r1 = ( color1 & 16711680 ) >> 16;
    g1 = ( color1 & 65280 ) >> 8;
    b1 = color1 & 255;
    r2 = ( color2 & 16711680 ) >> 16;
    g2 = ( color2 & 65280 ) >> 8;
    b2 = color2 & 255;
    rs = ( r1 - r2 ) / 16;
    gs = ( g1 - g2 ) / 16;
    bs = ( b1 - b2 ) / 16;
    r = r1;
    gv = g1;
    b = b1;

    // Draw gradient background
    int i;
    g.setClip( 0, 0, 240, 320 );
    for( i = 0; i < 16; i++, r -= rs, gv -= gs, b -= bs )
    {
      g.setColor( ( r << 16 ) | ( gv << 8 ) | b );
      g.fillRect( 0, 160 + ( ( 160 * i ) >> 4 ), 240, 21 );
      g.fillRect( 0, 160 - ( ( 160 * ( i + 1 ) ) >> 4 ), 240, 21 );
    }
  }

  public int bounce;
  public boolean bounceDown;
  public final void render( Graphics g )
  {
    int i = 0;
    switch( page )
    {
      case 3:
        drawGradient( g, 0xff6300bd, 0xff210039 );
        g.drawImage( adImages[ page ], 120, 15, Graphics.TOP | Graphics.HCENTER );
        font.drawText( g, texts[ 3 ], 120, 160, Graphics.VCENTER | Graphics.HCENTER );
        font.measureText( texts[ 3 ] );
        i = 160 + ( SpriteSheet.textHeight >> 1 ) + 4;
        break;

      case 4:
        drawGradient( g, 0xff0000ff, 0xff000000 );
        font.drawText( g, "\n\u0001\u0001" + texts[ 6 ], 120, 35, Graphics.TOP | Graphics.HCENTER );
        font.drawText( g, texts[ 7 ], 120, 152, Graphics.VCENTER | Graphics.HCENTER );
        font.measureText( texts[ 7 ] );
        i = 160 + ( SpriteSheet.textHeight >> 1 ) + 4;
        break;

      default:        
        drawGradient( g, 0xff0000ff, 0xff000000 );
        g.drawImage( adImages[ page ], 120, 240, Graphics.BOTTOM | Graphics.HCENTER );
        font.drawText( g, texts[ page ], 120, 252, Graphics.TOP | Graphics.HCENTER );
        break;
    }

    if( page != 3 ) { Game.actors[ 0 ].sheet.drawSprite( g, 11, 120, 15, 0, 0, 0 ); }
    
    // Prepare menu
    Game.menu.clear();
    if( appValues[ page ] != null ) Game.menu.show();
    
    drawHint( g, i );
    if( Game.isKeyPressed( Game.K_LEFT ) ) turnPage( -1 ); else
    if( Game.isKeyPressed( Game.K_RIGHT ) ) turnPage( 1 ); else
    if( Game.isKeyPressed( Game.K_SELECT ) ) openUrl( appValues[ page ] ); else
    {
      if( Game.isKeyPressed( Game.K_RIGHT_SOFT ) )
      {
        Game.menu.setCursor( 0 );
        nextState = Game.STATE_MENU;
        Game.keyState = 0;
      }
    }

    tips.drawAnim( g, Game.isKeyPressed( Game.K_LEFT ) ? 2 : 0,
      ( time % tips.getAnimLength( 0 ) ), 20 + bounce, 160, 0, 0, 0 );
    tips.drawAnim( g, Game.isKeyPressed( Game.K_RIGHT ) ? 3 : 1,
      ( time % tips.getAnimLength( 1 ) ), 220 - bounce, 160, 0, 0, 0 );
    bounce += bounceDown ? -1 : 1;
    if( bounce > 3 || bounce < 1 ) bounceDown = !bounceDown;

    Game.keyState = 0;
  }

  public static void release()
  {
    int i, c;
    for( i = 0, c = adImages.length; i < c; i++ ) adImages[ i ] = null; adImages = null;
    for( i = 0, c = appValues.length; i < c; i++ ) appValues[ i ] = null; appValues = null;
    for( i = 0, c = texts.length; i < c; i++ ) texts[ i ] = null; texts = null;
    font = null;
    tips = null;

    nextState = 0;    
    RuntimeMemory.collect();
  }
}
