/*
 * Stores the favourite paths as one newline-joined string under a single SharedPreferences key.
 * save loads the whole list, appends a path that is not yet in it and writes the whole list back;
 * load splits the string again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The favourite pictures' paths, kept in the app's SharedPreferences across restarts, in the order
 * they were added and without repeats.
 */
public class FavoritePaths {
	private static final String PREFS = "favorites";
	private static final String KEY_PATHS = "paths";

	public static void save(Context context, String path) {
		ArrayList<String> paths = load(context);
		if (!paths.contains(path)) {
			paths.add(path);
			// commit writes synchronously, so a load right after save sees the new path.
			preferences(context).edit().putString(KEY_PATHS, TextUtils.join("\n", paths)).commit();
		}
	}

	/** An empty list when none are stored. */
	public static ArrayList<String> load(Context context) {
		String stored = preferences(context).getString(KEY_PATHS, "");
		ArrayList<String> paths = new ArrayList<String>();
		// Without this check, an empty stored value would come back as a list holding one empty
		// path.
		if (stored.length() > 0) {
			paths.addAll(Arrays.asList(stored.split("\n")));
		}
		return paths;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
