/*
 * A Component with no members of its own; RenderWindow implements it.
 */
package app.window;

public interface CursorComponent extends Component {
}
