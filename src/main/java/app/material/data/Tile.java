/*
 * Empty marker for one tile; it carries no data.
 */
package app.material.data;

public final class Tile {

	public Tile() {}
}
