/*
 * Holds the first camera only while the activity is resumed: it is opened in onResume and released
 * in onPause. Each preview frame goes to one zxing reader, and the first frame that decodes ends
 * the activity. surfaceCreated attaches the preview to the surface when a camera is open. The
 * preview callback is removed before finishing, so later frames cannot give a second result.
 */
package dk.zalnonia.rdp.barcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import dk.zalnonia.rdp.R;

/**
 * The camera scanner. Preview frames are decoded with zxing; a hit finishes with result code 0
 * and the text as a Barcode under "Barcode". The Type button finishes with 27, which makes the
 * caller open Fast typing.
 */
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	/**
	 * One reader serves every frame; the finally block below resets it after each attempt, whether
	 * the decode succeeds or fails.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
		findViewById(R.id.type_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(27);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws a RuntimeException when the camera cannot be opened. Both that
			// case and a null result end in the toast, and the activity stays open.
			camera = Camera.open(0);
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "No camera", Toast.LENGTH_LONG).show();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			// After release the camera can be opened again, and null tells surfaceCreated and a
			// repeated onPause that no camera is held.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop covers the whole preview frame, and false means the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// No code was found in this frame, so the method returns and waits for the next one.
			return;
		} finally {
			reader.reset();
		}
		// The camera keeps sending frames until onPause, so this stops them before the result is
		// set.
		cam.setPreviewCallback(null);
		Intent data_out = new Intent();
		data_out.putExtra("Barcode", new Barcode(result.getText()));
		// 0 is the success code the caller reads
		setResult(0, data_out);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If the camera failed to open, there is no preview to attach.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Toast.makeText(this, "No camera preview", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
