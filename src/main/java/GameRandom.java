import java.util.Random;

/**
 * The random numbers of the game.
 */
public class GameRandom extends Random {
}
