/*
 * Builds and resumes RootActivity under Robolectric with native graphics, then prints the last
 * loaded URL and headers. It draws the decor view into a bitmap and writes it to
 * target/screen.png. It asserts nothing and fails only when setup or writing throws.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in Robolectric, its host here: prints what the WebView loaded and saves the window as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.web);
		System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("Headers: " + shadowOf(webView).getLastAdditionalHttpHeaders());

		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this depends on setup() having laid
		// out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory and is made absolute so the printed path
		// can be found; the target directory must already exist.
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
	}
}
