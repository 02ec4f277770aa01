/*
 * range gives a pseudo-random int in [min, max) from one shared, time-seeded Random.
 */
import java.util.Random;

public final class Rng
{
  public static Random random = new Random( System.currentTimeMillis() );
  public static int range( int min, int max ) { return ( min + Math.abs( random.nextInt() ) % ( max - min ) ); }
}
