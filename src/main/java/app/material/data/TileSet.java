/*
 * Holds the tiles added under a page's tileset element, in document order.
 */
package app.material.data;

import java.util.ArrayList;
import java.util.List;

public final class TileSet {
	public final List<Tile> tiles = new ArrayList<>();
}
