/**
 * Adds no members; all behaviour comes from Resources.
 */
public final class GameApp extends Resources {

}
