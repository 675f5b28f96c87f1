/** The tests run in the graphics mode of the start (AppHost), where BitmapFactory reads files for real, in one sandbox that shares the stand-in servers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.co.minefen.happilyPhotoViewer;

import org.robolectric.annotation.GraphicsMode;
