package com.Zalbetor.Kenzo.songs.music;

/**
 * Hands on the styleables of the app's own views.
 */
final class ViewResources {

	static final class styleable {

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

	}

}
