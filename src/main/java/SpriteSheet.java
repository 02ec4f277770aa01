/*
 * Parses a packed little-endian sprite resource into frame sizes, parts, sprites, animations,
 * palettes and indexed pixel data, then draws it through a chain of calls. drawAnim picks a sprite
 * and offsets, drawSprite loops over its parts, drawPart positions and mirrors one frame, and
 * drawFrame draws a cached or freshly decoded image. Frames are decoded into the shared static
 * pixelBuffer using palettes[currentPalette], so currentPalette is shared state that buildImages
 * and drawText switch and then restore. The parts of sprite 0 also serve as a bitmap font for
 * measureText, drawText and drawMultiline, which pass data to each other through the static range
 * and text-size fields. load must run before any other call, and unload drops the arrays it set.
 */
import desktop.timing.RuntimeMemory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Key handed to TexturePack.module with each image that buildImages builds.
     */
    public String textureKey;
    /**
     * Scratch output of decodeFrame, shared by every instance. A decoded frame's width times
     * height must fit in it, so the game and the editor give it a larger buffer before any sheet
     * is read; the next decode overwrites its contents.
     */
    public static int[] pixelBuffer = new int[64 * 64];
    
    /**
     * Two unsigned bytes per frame, width then height, so frame i is at index i << 1. Frame 0's
     * height doubles as the text line height.
     */
    public byte[] frameSize;
    
    /**
     * Per sprite: the number of parts, and (in partStart) the index of its first 4-byte record in
     * partData.
     */
    public byte[] partCounts;
    public short[] partStart;
    /**
     * Four bytes per sprite. The text code reads bytes 0 and 2 as left and right edges, so an
     * extra glyph advances by right minus left.
     */
    public byte[] extraGlyphMetrics;
    
    /**
     * Four bytes per part: frame index, signed x offset, signed y offset, and flip flags in the
     * low nibble. Bytes 1 and 2 of the first record also serve as the text letter spacing and the
     * vertical text shift.
     */
    public byte[] partData;
    
    /**
     * Per animation: the frame count, and (in animStart) the index of its first 5-byte record in
     * animFrameData.
     */
    public byte[] animCounts;
    public short[] animStart;
    /**
     * Five bytes per animation frame: sprite index, the frame's duration in ticks, signed x and y
     * offsets, and flip flags in the low nibble.
     */
    public byte[] animFrameData;
    
    public int[][] paletteCache;
  
    /**
     * Up to 16 palettes of ARGB colors, each expanded from the packed source format when load
     * runs.
     */
    public int[][] palettes;
    public int paletteCount;
    public int currentPalette;
    /**
     * Set by load when any palette color is not fully opaque. drawFrame uses it when it decodes an
     * uncached frame.
     */
    public boolean hasAlpha;
    
    /**
     * Selects which decodeFrame case turns pixelData into palette indices.
     */
    public short pixelFormat;
    public byte[] pixelData;
    /**
     * Start of each frame's bytes in pixelData. Each is stored in a short and read back unsigned
     * with & 0xffff.
     */
    public short[] pixelOffsets;
    
    /**
     * Extra pixels added between text lines, on top of frame 0's height.
     */
    public int lineGap = 0;
    /**
     * Cached images indexed [palette][frame], filled by buildImages and looked up by drawFrame.
     */
    public Image[][] images;
    
    /**
     * Reads the sections in a fixed order, each led by a 16-bit little-endian count: frames,
     * parts, sprites, animation frames and animations. Palettes and pixel data are read only when
     * there is at least one frame. Any exception, such as reading past the end of b, is printed
     * and swallowed, and the fields already set stay as they are.
     */
    public final void load( byte[] b, int p )
    {
        try
        {
            RuntimeMemory.collect();
            // Skips a 6-byte header that this method does not interpret.
            p += 6;
                            
            short nf;
            // Each count is built low byte first, so bytes 0x34, 0x12 give 0x1234. A zero count
            // leaves the matching array null.
            if( ( nf = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) ) > 0 )
            {
                frameSize = new byte[ nf << 1 ];
                System.arraycopy( b, p, frameSize, 0, frameSize.length );
                p += frameSize.length;
            }
            
            short np;
            if( ( np = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) ) > 0 )
            {
                partData = new byte[ np << 2 ];
                System.arraycopy( b, p, partData, 0, partData.length );
                p += partData.length;
            }
            
            short ns;
            // Each sprite record is 4 bytes: the part count, one skipped byte, and a 16-bit start
            // index into the parts.
            if( ( ns = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) ) > 0 )
            {
                partCounts = new byte[ ns ];
                partStart = new short[ ns ];
                
                for( int i = 0; i < ns; ++i )
                {
                    partCounts[ i ] = b[ p++ ];
                    p++;
                    partStart[ i ] = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) );
                }
                
                // The extra metrics come after all the sprite records, as a separate block of four
                // bytes per sprite.
                int m = ns << 2;
                extraGlyphMetrics = new byte[ m ];
                for( int i = 0; i < m; ++i )
                    extraGlyphMetrics[ i ] = b[ p++ ];
            }
            
            short na;
            

            if( ( na = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) ) > 0 )
            {
                animFrameData = new byte[ na * 5 ];

                System.arraycopy( b, p, animFrameData, 0, animFrameData.length );
                p += animFrameData.length;
            }
            
            short nan;
            if( ( nan = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) ) > 0 )
            {
                animCounts = new byte[ nan ];
                animStart = new short[ nan ];

                for( int i = 0; i < nan; ++i )
                {
                    animCounts[ i ] = b[ p++ ];
                    p++;
                    animStart[ i ] = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) );
                }
            }
            
            // With no frames there is nothing to draw, so palettes and pixel data are not read.
            if( nf <= 0 )
            {
                RuntimeMemory.collect();
                return;
            }
            
            short pf = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) );
            // The palette count and the number of colors per palette are single unsigned bytes, so
            // each is at most 255.
            paletteCount = b[ p++ ] & 0xff;
            int npc = b[ p++ ] & 0xff;

            // The array always has 16 slots whatever paletteCount is. Slots past paletteCount stay
            // null, and decodeFrame returns null for a null slot.
            palettes = new int[ 16 ][];
            for( int j = 0; j < paletteCount; ++j )
            {
                palettes[ j ] = new int[ npc ];
                
                // A format not listed below leaves the palette filled with zero, which is fully
                // transparent black.
                switch( pf )
                {
                    // 32-bit ARGB, stored low byte first.
                    case ( short ) 0x8888:
                        for( int i = 0; i < npc; ++i )
                        {
                            int c;
                            if( ( ( c = ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) + ( ( b[ p++ ] & 0xff ) << 16 ) + ( ( b[ p++ ] & 0xff ) << 24 ) ) & 0xff000000 ) != 0xff000000 )
                                hasAlpha = true;
                            palettes[ j ][ i ] = c;
                        }
                        break;
                    // 16-bit ARGB with 4 bits per channel. Each nibble is doubled into a byte, so
                    // 0xF84C becomes 0xFF8844CC.
                    case ( short ) 0x4444:
                        for( int i = 0; i < npc; ++i )
                        {
                            int c;
                            if( ( ( c = ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) ) & 0xf000 ) != 0xf000 )
                                hasAlpha = true;
                            palettes[ j ][ i ] = ( ( ( c ) & 0xf000 ) << 16 ) | ( ( ( c ) & 0xf000 ) << 12 ) | ( ( ( c ) & 0x0f00 ) << 12 ) | ( ( ( c ) & 0x0f00 ) << 8 ) | ( ( ( c ) & 0x00f0 ) << 8 ) | ( ( ( c ) & 0x00f0 ) << 4 ) | ( ( ( c ) & 0x000f ) << 4 ) | ( ( ( c ) & 0x000f ) ) ;
                        }
                        break;
                    // The top bit is an on/off alpha and the rest is 5-5-5 RGB shifted up to 8
                    // bits per channel. So 0xFFFF becomes 0xFFF8F8F8, and any color with the top
                    // bit clear becomes transparent.
                    case ( short ) 0x5515:
                        for( int i = 0; i < npc; ++i )
                        {
                            int a, c = ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 );
                            if( ( c & 0x8000 ) == 0x8000 )
                                a = 0xff000000;
                            else
                            {
                                a = 0;
                                hasAlpha = true;
                            }
                            palettes[ j ][ i ] = a + ( ( c & 0x7c00 ) << 9 ) + ( ( c & 0x03e0 ) << 6 ) + ( ( c & 0x001f ) << 3 );
                        }
                        break;
                    // 5-6-5 RGB, always opaque except the single value 0xF81F, which becomes
                    // transparent. 0xFFFF becomes 0xFFF8FCF8.
                    case ( short ) 0x6505:
                        for( int i = 0; i < npc; ++i )
                        {
                            int a, c = ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 );
                            if( c == 0xF81F )
                            {
                               a = 0;
                               hasAlpha = true;
                            }
                            else
                                a = 0xff000000;
                            palettes[ j ][ i ] = a + ( ( c & 0xf800 ) << 8 ) + ( ( c & 0x07e0 ) << 5 ) + ( ( c & 0x001f ) << 3 );
                        }
                        break;
                }
            }
            
            pixelFormat = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) );
            
            if( nf > 0 )
            {
                // lets load raw data of frames.

                pixelOffsets = new short[ nf ];
                int offset = 0;
                // The first pass walks the length-prefixed frame chunks with a separate cursor,
                // only to work out offsets and the total size so that pixelData is allocated once.
                // The second pass reads the same chunks again with p and copies them. Example:
                // chunk lengths 10 and 6 give offsets 0 and 10 and a 16-byte pixelData.
                int aux = p;
                
                for( int i = 0; i < nf; ++i )
                {
                    short ns2 = ( short )( ( b[ aux++ ] & 0xff ) + ( ( b[ aux++ ] & 0xff ) << 8 ) );
                    pixelOffsets[ i ] = ( short )offset;
                    aux += ns2;
                    offset += ns2;
                }
                
                pixelData = new byte[ offset ];
                
                for( int i = 0; i < nf; ++i )
                {
                    short ns2 = ( short )( ( b[ p++ ] & 0xff ) + ( ( b[ p++ ] & 0xff ) << 8 ) );
                    System.arraycopy( b, p, pixelData, pixelOffsets[ i ] & 0xffff, ns2 );
                    p += ns2;
                }
            }
            
            RuntimeMemory.collect();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds images for frames fs through fe of palette pi, where an fe of -1 means the last
     * frame. When m is zero or more, the images of palette m are shared instead of decoded, so
     * palette m must already be built for that range. images is sized by paletteCount when first
     * allocated, so pi and m must be below the count at that time.
     */
    public final void buildImages( int pi, int fs, int fe, int m )
    {
        if( frameSize == null ) return;
        if( fe == -1 )
            fe = ( frameSize.length >> 1 ) - 1;
        if( images == null )
        {
            images = new Image[ paletteCount ][];
        }

        if( images[ pi ] == null )
            images[ pi ] = new Image[ frameSize.length >> 1 ];
        
        if( m >= 0 )
        {
            for( int i = fs; i <= fe; ++i )
            {
                images[ pi ][ i ] = images[ m ][ i ];
            }
        }
        else
        {
            // decodeFrame reads palettes[currentPalette], so the palette is switched to pi for the
            // loop and restored afterwards.
            int temp = currentPalette;
            currentPalette = pi; 
            int[] pixels;
            int w, h; // initialize outside the loop
            RuntimeMemory.collect();
            for( int i = fs; i <= fe; ++i )
            {
                int p = i << 1;
                w = frameSize[p] & 0xff;
                h = frameSize[p + 1] & 0xff;

                // Frames with zero width or height keep a null image.
                if( w <= 0 || h <= 0 )
                    continue;

                if( ( pixels = decodeFrame( i ) ) != null )
                {
                    // Unlike the palette-wide field, alpha here is decided per frame from the
                    // decoded pixels, so a frame that uses only opaque colors gets an opaque
                    // image.
                    boolean hasAlpha = false;
                    for( int j = 0, s = w * h; j < s; ++j )
                    {
                        if( ( pixels[ j ] & 0xff000000 ) != 0xff000000 )
                        {
                            hasAlpha = true;
                            break;
                        }
                    }
                    // The next iteration's decode reuses the same buffer, so pixels holds only
                    // this frame's colors during this call.
                    images[ pi ][ i ] = TexturePack.module(textureKey,frameSize,pi,i,pixels,w, h, Image.createRGBImage( pixels, w, h, hasAlpha ));
                }
            }
            RuntimeMemory.collect();
            currentPalette = temp;
        }  
        RuntimeMemory.collect();
    }
    
    /**
     * Drops the cached images of palette p and lowers paletteCount by one, while the colors in
     * palettes stay. When nothing was loaded or that row was never built, it returns early and the
     * count is unchanged.
     */
    public final void removePalette( int p )
    {
        if( frameSize == null )
            return;

        if( images == null || images[ p ] == null)
            return;
        
        for(int j = 0;j < images[ p ].length;j++)
        {
            images[ p ][ j ] = null;
           
        }
        images[ p ] = null;
        paletteCount--;
    }
    
    /**
     * Reports the stored pixel bytes against the size the frames would take at two bytes per
     * pixel, where a 10 by 8 frame counts 160. It reads pixelData and frameSize directly, so load
     * must have read frames first.
     */
    @Override
    public final String toString() {
        int total2 = 0;

        int data = 0;
       int total;
        data+=pixelData.length;
        for( int i = 0; i < frameSize.length / 2; ++i )
        {
            total = 2 * ( ( frameSize[ 2 * i ] & 0x000000ff ) * ( frameSize[ 2 * i + 1 ] & 0x000000ff ) );
            total2 += total;
        }

        return "raw/full: " + data + "/" + total2;
    }

    /**
     * Returns the duration of frame i of animation a, byte 1 of its record, unsigned. drawAnim
     * takes its sprite from byte 0 instead.
     */
    public final int getAnimFrameDuration( int a, int i )
    {
        return animFrameData[ ( ( animStart[ a ] + i ) * 5 ) + 1 ] & 0xff;
    }

    public final int getAnimLength( int a )
    {
        return animCounts[ a ] & 0xff;
    }

    public final int getPartCount( int s )
    {
        return partCounts[ s ] & 0xff;
    }

    /**
     * Counts lines as the number of newlines plus one, a trailing newline included. It returns
     * frame 0's height for each line plus lineGap between lines, so "ab\ncd" with height 10 and
     * gap 2 gives 2 + 20 = 22.
     */
    public final int measureHeight( String s )
    {
        int h = 1, e, p = 0, len = s.length();
        e = s.indexOf( '\n' );
        while( e != -1 )
        {
            ++h;
            // Stops searching once the newline is the last character, since nothing can follow it.
            p = e < len-1? s.indexOf( '\n', e + 1 ): -1;
            e = p;
        }

        return ( lineGap * ( h - 1 ) ) + ( ( frameSize[ 1 ] & 0xff ) * h );
    }

    /**
     * Draws frame f of animation a, with its sprite placed at x - fpx, y - fpy. Each beginSprite
     * call is paired with endSprite in a finally block, and these brackets nest as drawAnim calls
     * drawSprite, drawPart and drawFrame.
     */
    public final void drawAnim( Graphics g, int a, int f, int x, int y, int t, int fpx, int fpy )
    {
        boolean isScreen = g.beginSprite( this, x, y );
  
        try
        {
            int p = ( animStart[ a ] + f ) * 5;
            int s = animFrameData[ p ] & 0xff;

            // Bit 0x20 of t applies the frame's own offsets to the pivot. They are added on axes
            // flipped by bits 0x1 and 0x2 and subtracted otherwise, so the offset mirrors along
            // with the flip.
            if( ( t & 0x20 ) != 0 )
            {
                fpx = ( t & 0x1 ) != 0 ? fpx + animFrameData[ p + 2 ] : fpx - animFrameData[ p + 2 ];
                fpy = ( t & 0x2 ) != 0 ? fpy + animFrameData[ p + 3 ] : fpy - animFrameData[ p + 3 ];
            }
            // The frame's flip nibble is XORed into t, so a frame flip on a flipped animation
            // cancels out.
            drawSprite( g, s, x - fpx, y - fpy, t ^ ( ( animFrameData[ p + 4 ] & 0xf ) ), fpx, fpy );
         }
        finally
        {
            
            g.endSprite( isScreen );
            
        }
    }

    public final void drawSprite( Graphics g, int s, int x, int y, int t, int fx, int fy )
    {
        boolean isScreen = g.beginSprite( this, x, y );
        try
        {
            for( int n = getPartCount( s ), i = 0; i < n; ++i )
            {
                drawPart( g, s, i, x, y, t );
            }
        }
        finally
        {
            g.endSprite( isScreen );
        }
    }

    /**
     * Positions part p of sprite s and draws its frame. Under horizontal flip (bit 0x1) the offset
     * is subtracted and the frame width is taken off as well, mirroring the part around x. Offset
     * 5 and width 10 cover x+5..x+15 unflipped and x-15..x-5 flipped. Bit 0x2 does the same
     * vertically using the height.
     */
    public final void drawPart( Graphics g, int s, int p, int x, int y, int t )
    {
        int s4 = ( partStart[ s ] + p ) << 2;
        
        int f = ( partData[ s4 + 3 ] & 0xff );
        int fi = ( partData[ s4 ] & 0xff );
        
        x = ( ( ( t & 0x1 )!=0 ) ? ( ( x - partData[ s4 + 1 ] ) ) :  ( x + partData[ s4 + 1 ] ) ); 
        y = ( ( ( t & 0x2 )!=0 ) ? ( ( y - partData[ s4 + 2 ] ) ) :  ( y + partData[ s4 + 2 ] ) );
        
        if((t & 0x1) != 0)x -= ((frameSize[(fi<<1)] ) & 0xff);
        if((t & 0x2) != 0)y -= ((frameSize[(fi<<1) + 1] ) & 0xff);

        // The part's flip nibble is XORed with the caller's flags.
        drawFrame( g, fi, x, y, t ^ ( f & 0xf ) );
    }

    /**
     * Draws frame f with its top-left at (x, y), mirrored by bits 0x1 and 0x2 of t. For a
     * zero-sized frame it returns early, and endSprite still runs.
     */
    public final void drawFrame( Graphics g, int f, int x, int y, int t )
    {
        boolean isScreen = g.beginSprite( this, x, y );
        try{
        Image im = null;
        int w = frameSize[ f << 1 ] & 0xff, h = frameSize[ ( f << 1 ) + 1 ] & 0xff;
       
        if( w <= 0 || h <= 0 )
            return;
        
        // The cached image for the current palette is used when present. Otherwise the frame is
        // decoded into a new image on every call, using the palette-wide hasAlpha, and nothing is
        // cached.
        if( images != null )
        {
            if(images[ currentPalette ] != null)
                im = images[ currentPalette ][ f ];
        }
        
        if( im == null )
        {
            int[] pixels;
            if( ( pixels = decodeFrame( f ) ) != null )
                im = Image.createRGBImage( pixels, w, h, hasAlpha );
            else 
                return;
        }
        
        int imw = im.getWidth();
        int imh = im.getHeight();

        // The two flip bits map onto the MIDP sprite transforms: none is 0, vertical only is 1
        // (mirror plus half turn), horizontal only is 2 (mirror), and both is 3 (half turn).
        // Anchor 0 places the image by its top-left corner.
        if( ( t & 0x1 ) != 0 )
            if( ( t & 0x2 ) != 0 )  g.drawRegion( im, 0,0, imw, imh, 3, x, y, 0);
            else  g.drawRegion( im, 0,0, imw, imh,  2, x, y, 0);
        else                   
            if( ( t & 0x2 ) != 0 )  g.drawRegion( im, 0,0, imw, imh,  1, x, y, 0);
            else   g.drawRegion( im, 0,0, imw,imh, 0, x, y, 0);
        }
        finally{
           
            g.endSprite( isScreen );
          
        }
    }
    
    /**
     * Expands frame f's index bytes, row by row, into ARGB colors of palettes[currentPalette]
     * inside the shared pixelBuffer, and returns that buffer. It returns null when pixel data or
     * the current palette is missing. For a pixelFormat not listed below it returns the buffer
     * unchanged.
     */
    private int[] decodeFrame( int f )
    {
        if( pixelData == null || pixelOffsets == null )
            return null;
        
        f <<= 1;
        int w = frameSize[ f ] & 0xff, h = frameSize[ f + 1 ] & 0xff, alen, i = 0, j = 0;
        int n;
        
        int[] alp = SpriteSheet.pixelBuffer;
        int[] p;
        
        if( ( p = palettes[ currentPalette ] ) == null )
        {
            return null;
        }
        
        byte[] data = pixelData;
        // f was doubled above to index frameSize, so it is halved again to index pixelOffsets.
        int dataOffset = pixelOffsets[ f >> 1 ] & 0xffff;
        
        alen = w * h;
        
        switch( pixelFormat )
        {
            // Two 4-bit indices per byte, high nibble first.
            case 0x1600:
                while( i < alen )
                {
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 4 ) & 0xf ];
                    alp[ i++ ] = p[ data[ dataOffset ] & 0xf ];
                    dataOffset++;
                }
                break;
                
            // Four 2-bit indices per byte, highest bits first.
            case 0x0400:
                while( i < alen )
                {
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 6 ) & 0x3 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 4 ) & 0x3 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 2 ) & 0x3 ];
                    alp[ i++ ] = p[ data[ dataOffset ] & 0x3 ];
                    dataOffset++;
                }
                break;
                
            // Eight 1-bit indices per byte, highest bit first.
            case 0x0200:
                while( i < alen )
                {
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 7 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 6 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 5 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 4 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 3 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 2 ) & 0x1 ];
                    alp[ i++ ] = p[ ( data[ dataOffset ] >> 1 ) & 0x1 ];
                    alp[ i++ ] = p[ data[ dataOffset ] & 0x1 ];
                    dataOffset++;
                }
                break;
                
            // Run-length coding: a control byte above 0x7f starts a literal run, and a smaller one
            // repeats the next index that many times. Example: 0x83 a b c gives a b c, and 0x05 d
            // gives five pixels of d.
            case 0x56f2:
                while( i < alen )
                {
                    if( ( n = data[ dataOffset++ ] & 0xff ) > 0x7f )
                    {
                        // copy next n bytes from source
                        n -= 0x80;
                        while( n-- > 0 )
                            alp[ i++ ] = p[ data[ dataOffset++ ] & 0xff ];
                    }
                    else
                    {
                        // repeat next byte n times
                        j = p[ data[ dataOffset++ ] & 0xff ];
                        while( n-- > 0 )
                             alp[ i++ ] = j;
                    }
                }
                break;
                
            // A byte above 0x7f repeats the following index (byte - 0x80) times, and a smaller
            // byte is itself a palette index for one pixel. So only the first 128 colors can
            // appear as single pixels. Example: 0x84 7 gives four pixels of color 7, and 0x03
            // gives one pixel of color 3.
            case 0x27f1:
                while( i < alen )
                {
                    if( ( n = data[ dataOffset++ ] & 0xff ) > 0x7f )
                    {
                        j = p[ data[ dataOffset++ ] & 0xff ];
                        n -= 0x80;
                        while( n-- > 0 )
                             alp[ i++ ] = j;
                    }
                    else
                    {
                        alp[ i++ ] = p[ n ];
                    }
                }
                break;
                
            // One index byte per pixel.
            case 0x5602:
                while( i < alen )
                    alp[ i++ ] = p[ data[ dataOffset++ ] & 0xff ];
                break;
        }

        return alp;
    }
    
    /**
     * Results of measureText, shared by all instances and read by drawText.
     */
    public static int textWidth;
    public static int textHeight;

    /**
     * Sets textWidth and textHeight for characters rangeStart up to rangeEnd of s, or for the
     * whole string when either is negative. A line's width is the sum of the glyph advances, each
     * plus the letter spacing. The spacing after the last glyph is taken off once at the end, so
     * glyphs 6 and 7 wide with spacing 1 give 6 + 1 + 7 + 1 - 1 = 14.
     */
    public final void measureText( String s )
    {
        int ch, lineWidth = 0, xw;
        char c;
        
        textWidth = 0;
        textHeight = frameSize[ 1 ] & 0xff;
        
        int i = rangeStart >= 0 ? rangeStart : 0, max = rangeEnd >= 0 ? rangeEnd : s.length();
        
        while( i < max )
        {
            if( ( ch = s.charAt( i ) ) > ' ' || ch == 0x02 )
            {
                // 0x02 is followed by a raw glyph index; indices past the parts of sprite 0 use the extra metrics
                c = ch > ' ' ? ( char )( charToGlyph[ ch ] & 0xff ) : s.charAt( ++i );
                // A part glyph advances by its frame's width less the part's x offset. An extra
                // glyph advances by its right metric minus its left metric.
                if( c >= getPartCount( 0 ) )
                {
                    xw = c - getPartCount( 0 );
                    lineWidth += ( (extraGlyphMetrics[(xw << 2) + 2] & 0xff) - (extraGlyphMetrics[xw << 2] & 0xff) );
                }
                else
                    lineWidth += ( ( frameSize[ ( ( partData[ c << 2 ] & 0xff ) << 1 ) ] & 0xff ) - partData[ ( c << 2 ) + 1 ] );
                // partData[1], the x offset of the very first part record, is the letter spacing
                // for every glyph and for spaces.
                lineWidth += partData[ 1 ];
            }
            else if( ch == ' ' )
                lineWidth += ( frameSize[ 0 ] & 0xff ) + partData[ 1 ];
            else if( ch == '\n' )
            {
               // A newline closes the line: the widest line so far is kept, and the height grows
               // by one line plus lineGap.
               if( lineWidth > textWidth )
                   textWidth = lineWidth;

                lineWidth = 0;
                textHeight += ( lineGap + ( frameSize[ 1 ] & 0xff ) );
            }
            else if( ch == 0x01 )
                i++;
            
            // Together with the increment before it, this steps over the argument character that
            // follows a 0x01 or 0x02 code.
            ++i;
        }
        
        if( lineWidth > textWidth )
            textWidth = lineWidth;
        
        // Only a non-empty width has spacing after its last glyph, so an empty range stays at 0.
        if( textWidth > 0  )
            textWidth -= partData[ 1 ];
    }

    /**
     * Draws the range of s at (x, y) using MIDP anchor bits in a: RIGHT, HCENTER, BOTTOM and
     * VCENTER, with any other bits giving left and top. measureText runs only when one of those
     * four needs the size, and it measures the same range that the loop draws.
     */
    public final void drawText( Graphics g, String s, int x, int y, int a )
    {
        // y is moved up by the first part record's y offset. fspace is the same letter spacing
        // that measureText uses.
        int x2 = x, y2 = y - partData[ 2 ], fspace = partData[ 1 ], ch, i, max;
        char c;

        if( ( a & ( Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
        {
            measureText( s );
            
            if( ( a & Graphics.RIGHT ) != 0 )
                x2 -= SpriteSheet.textWidth;
            else if( ( a & Graphics.HCENTER ) != 0 )
                x2 -= ( SpriteSheet.textWidth >> 1 );
                
            if( ( a & Graphics.BOTTOM ) != 0 )
                y2 -= SpriteSheet.textHeight;
            else if( ( a & Graphics.VCENTER ) != 0 )
                y2 -= ( SpriteSheet.textHeight >> 1 );
        }

        x = x2;
        
        // Code 0x01 followed by a character switches the palette for the glyphs after it, and the
        // caller's palette is restored when the loop ends.
        int temp = currentPalette;

        i = rangeStart >= 0 ? rangeStart : 0;
        max = rangeEnd >= 0 ? rangeEnd : s.length();

        while( i < max )
        {
            if( ( ch = s.charAt( i ) ) > ' ' || ch == 0x02 )
            {
                // 0x02 is followed by a raw glyph index; indices past the parts of sprite 0 are whole sprites
                c = ch > ' ' ? ( char )( charToGlyph[ ch ] & 0xff ) : s.charAt( ++i );
                // Extra glyphs are drawn as whole sprites and advance by their metric width plus
                // spacing, matching measureText.
                if( c >= getPartCount( 0 ) )
                {
                    ch = c - getPartCount( 0 );
                    drawSprite( g, ch, x2, y2, 0, 0, 0 );
                    x2 += ( (extraGlyphMetrics[(ch << 2) + 2] & 0xff) - (extraGlyphMetrics[ch << 2] & 0xff) + fspace);
                }
                else
                {
                    drawPart( g, 0, c, x2, y2, 0 );
                    x2 += ( ( ( frameSize[ ( ( partData[ c << 2 ] & 0xff ) << 1 ) ] & 0xff ) - partData[ ( c << 2 ) + 1 ] ) + fspace );
                }
            }
            else if( ch == ' ' )
            {
                x2 += ( ( frameSize[ 0 ] & 0xff ) + fspace );
            }
            else if( ch == '\n' )
            {
                // A newline goes back to the aligned left edge rather than to the x passed in.
                x2 = x;
                y2 += lineGap + ( frameSize[ 1 ] & 0xff );
            }
            else if( ch == 1)
            {
                i++;
                currentPalette = s.charAt( i );
            }
            
            ++i;
        }
        
        currentPalette = temp;
    }

    
    
    /**
     * Maps a character code to a glyph index, read as an unsigned byte. Only codes above the space
     * use it, so its length must exceed every such code that is drawn.
     */
    public static byte[] charToGlyph;
    /**
     * When non-negative, these limit measureText and drawText to the characters from rangeStart up
     * to rangeEnd. drawMultiline sets them for each line and then resets both to -1.
     */
    public static int rangeStart = -1;
    public static int rangeEnd = -1;
    
    
    /**
     * Splits s at newlines and draws each line with drawText through the range fields, so
     * horizontal anchors apply line by line. Vertical anchors first move the whole block: with 3
     * lines, a line pitch of 12 and a bottom anchor, y moves up by 24 so the last line sits at y.
     */
    public final void drawMultiline( Graphics g, String s, int x, int y, int a )
    {
        int l = s.length();
        
        // Holds at most 100 line ends, so s may contain at most 99 newlines.
        int[] ends = new int[ 100 ];
        int h = 0;
            
        for( int i = 0; i < l; ++i )                
            if( s.charAt( i ) == '\n' )
                ends[ h++ ] = i;

        ends[ h++ ] = l;

        // Line pitch: frame 0's height plus lineGap.
        int fh =  lineGap + ( frameSize[ 1 ] & 0xff );

        if( ( a & Graphics.BOTTOM ) != 0 )
            y -= ( ( h - 1 ) * fh );
        else if( ( a & Graphics.VCENTER ) != 0 )
            y -= ( ( ( h - 1 ) * fh ) >> 1 );
            
        for( int i = 0; i < h; ++i )
        {
            rangeStart = i > 0 ? ends[ i - 1 ] + 1 : 0;
            rangeEnd = ends[ i ];
            drawText( g, s, x, y + ( i * fh ), a );
        }
        
        rangeStart = rangeEnd = -1;
    }
    
    
    
    /**
     * Clears every loaded array so it can be reclaimed, and drops cached images only when
     * disposeImages is true. paletteCount, currentPalette and pixelFormat keep their values, and
     * the static buffer and text fields are left as they are.
     */
    public final void unload( boolean disposeImages ){

        frameSize = null;

        partCounts = null;
        partStart = null;
        extraGlyphMetrics = null;

        partData = null;

        animCounts = null;
        animStart = null;
        animFrameData = null;
        if( ( paletteCache != null ))
        for( int i = 0; i < paletteCache.length; ++i )
            paletteCache[ i ] = null;
             paletteCache = null;
        
        if( palettes != null )
             for( int i = 0; i < palettes.length; ++i )
            palettes[ i ] = null;
        palettes = null;

        pixelData = null;
        pixelOffsets = null;

        if( disposeImages && images != null)
        {     
            for(int j = 0;j < images.length;j++)
            {
                if(images[ j ]!= null)
                for(int i = 0;i < images[ j ].length;i++)
                        images[ j ][ i ] = null;
            }
            images = null;
        }
    }
}
