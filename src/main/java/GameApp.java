/**
 * Adds no members; all behaviour comes from GameState.
 */
public final class GameApp extends GameState {

}
