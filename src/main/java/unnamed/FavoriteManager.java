/*
 * Caches the favourite paths loaded through FavoritePaths in memory. shouldUncheck answers from
 * that cache, so it reflects a save only after update() has been called.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * Tells the pagers whether a picture is among the stored favourites. update() reads the stored
 * list again after a save.
 */
public class FavoriteManager {
	private final Context context;
	private ArrayList<String> favorites;

	public FavoriteManager(Context context) {
		this.context = context;
		update();
	}

	public void update() {
		favorites = FavoritePaths.load(context);
	}

	/** True for a path that is not a favourite. */
	public boolean shouldUncheck(String path) {
		return !favorites.contains(path);
	}
}
