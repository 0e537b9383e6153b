/**
 * Declares a final GameState subtype that adds no fields or methods, so it inherits all behaviour
 * unchanged.
 */
public final class Placeholder extends GameState {
}
