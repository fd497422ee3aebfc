/*
 * Full-screen camera capture that writes one JPEG to the path passed in the "path" extra and
 * returns RESULT_OK when the user keeps it. The surface callbacks drive the camera: surfaceCreated
 * opens it on a worker thread, which sizes and rotates the preview and starts it, and
 * surfaceDestroyed releases it. openRequest is a generation counter shared by openCamera and
 * releaseCamera, so an open that finishes after a release or a newer open drops its camera.
 * Failures while opening or capturing, and the camera's error callback, release the camera and
 * post message 1, which reopens it after one second. After a shot the buttons switch from shutter
 * to delete and save; delete removes the file and restarts the preview.
 */
package com.evletix.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evletix.chat.R;
import com.evletix.chat.activity2.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends BaseActivity implements SurfaceHolder.Callback, OnClickListener {
	static final String TAG = "TakePhotoActivity";
	private String picturePath;
	private SurfaceView surfaceView;
	private Camera camera;
	private RelativeLayout saveLayout, deleteLayout, photoLayout,
			changeLayout;
	private LinearLayout backLayout;
	private SurfaceHolder surfaceHolder;
	private boolean previewing = false;
	private int cameraId = 0;
	/**
	 * Generation counter: each open takes a new value and each release bumps it, so a worker
	 * holding an older value knows its camera is unwanted.
	 */
	private int openRequest;
	private int previewWidth, previewHeight;
	/**
	 * Preview rotation in degrees (0, 90, 180 or 270), reused when rotating the captured bitmap.
	 */
	int displayRotation;
	/**
	 * Message 1 is the delayed reopen posted after camera errors.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				openCamera();
			}
		}
	};

	private void openCamera() {
		// Taken on the calling thread before the worker starts, so a release that happens in
		// between is detected.
		final int request = ++openRequest;
		// 在子线程中打开摄像头并开始预览
		new Thread(new Runnable() {
			public void run() {
				try {
					// A camera already held is reused; only a fresh open checks the generation.
					if (camera == null) {
						Camera opened = Camera.open(cameraId);
						// Released, or opened again, while this open ran: the camera is no longer
						// wanted.
						synchronized (TakePhotoActivity.this) {
							if (request != openRequest) {
								opened.release();
								return;
							}
							camera = opened;
						}
					}

					if (camera != null) {
						Camera.Parameters params = camera.getParameters();
						List<Size> pictureSizeList = params
								.getSupportedPictureSizes();
						for (Size size : pictureSizeList) {
							Log.i(TAG,
									"pictureSizeList size.width=" + size.width
											+ "  size.height=" + size.height);
						}
						List<Size> previewSizeList = params
								.getSupportedPreviewSizes();
						Log.i(TAG, "supportedPreviewSizes:"
								+ previewSizeList.size());

						final DisplayMetrics metrics = getResources()
								.getDisplayMetrics();
						final int deviceHeight = metrics.heightPixels;
						final int deviceWidth = metrics.widthPixels;
						// Screen width and height are passed in; chooseOptimalSize first looks for
						// a size equal to them swapped.
						Size previewSize = chooseOptimalSize(deviceWidth,
								deviceHeight, previewSizeList);

						Log.i(TAG, "Preview width = " + previewSize.width
								+ ",Preview height = " + previewSize.height);
						previewWidth = previewSize.width;
						previewHeight = previewSize.height;

						// 根据屏幕方向和摄像头安装方向计算预览旋转角度
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, info);
						int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay().getRotation();
						Log.i(TAG, "setCameraDisplayOrientation, rotation = " + rotation);
						int degrees;
						switch (rotation) {
						case Surface.ROTATION_90:
							degrees = 90;
							break;
						case Surface.ROTATION_180:
							degrees = 180;
							break;
						case Surface.ROTATION_270:
							degrees = 270;
							break;
						default:
							degrees = 0;
							break;
						}
						Log.i(TAG, "setCameraDisplayOrientation, degrees = " + degrees);
						Log.i(TAG, "setCameraDisplayOrientation, info.facing = " + info.facing);
						Log.i(TAG, "setCameraDisplayOrientation, info.orientation = " + info.orientation);
						final int orientation;
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// The front camera's offset is negated for mirroring. Example: sensor
							// 270 with display 90 gives (360 - 360 % 360) % 360 = 0; a back camera
							// at 90 with display 0 gives (90 - 0 + 360) % 360 = 90.
							orientation = (360 - (info.orientation + degrees) % 360) % 360;
						} else {
							orientation = (info.orientation - degrees + 360) % 360;
						}
						Log.i(TAG, "setCameraDisplayOrientation, result = " + orientation);
						displayRotation = orientation;
						camera.setDisplayOrientation(orientation);
						// The picture size is set to the chosen preview size, so captures match
						// the preview dimensions.
						params.setPictureSize(previewSize.width,
								previewSize.height);
						params.setPreviewSize(previewWidth, previewHeight);
						params.setPictureFormat(ImageFormat.JPEG);

						// Parameters are applied after attaching the surface and before
						// startPreview. previewing becomes true only once the preview runs, and it
						// gates the shutter in onClick.
						camera.setPreviewDisplay(surfaceHolder);
						camera.setParameters(params);
						camera.setErrorCallback(errorCallback);

						camera.startPreview();
						previewing = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the camera is dropped and a reopen is scheduled one second
					// later. This repeats until an open succeeds or the activity is destroyed,
					// since onDestroy clears pending messages.
					if (camera != null) {
						camera.release();
						camera = null;
					}
					previewing = false;

					// 出错后延时重试
					handler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		}).start();

	}

	/**
	 * Shares the activity lock with the generation check in openCamera, so a worker either sees
	 * the bumped counter or publishes its camera before this runs. The bump happens even when no
	 * camera is held, so an open still in flight gives up.
	 */
	private synchronized void releaseCamera() {
		openRequest++;
		if (camera != null) {
			camera.stopPreview();
			if (camera != null) {
				camera.release();
			}
			camera = null;
			previewing = false;
			Log.i(TAG, "releaseCamera()");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.activity_take_photo);

		Intent intent = getIntent();
		if (intent != null) {
			picturePath = intent.getStringExtra("path");
		}

		// 初始化控件
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		backLayout = (LinearLayout) this.findViewById(R.id.rl_back);
		photoLayout = (RelativeLayout) this.findViewById(R.id.rl_photo);
		deleteLayout = (RelativeLayout) this.findViewById(R.id.rl_delete);
		saveLayout = (RelativeLayout) this.findViewById(R.id.rl_save);
		changeLayout = (RelativeLayout) this.findViewById(R.id.rl_change);

		deleteLayout.setOnClickListener(TakePhotoActivity.this);
		photoLayout.setOnClickListener(TakePhotoActivity.this);
		backLayout.setOnClickListener(TakePhotoActivity.this);
		saveLayout.setOnClickListener(TakePhotoActivity.this);
		changeLayout.setOnClickListener(TakePhotoActivity.this);
		// With more than one camera the switch button shows and cameraId flips from 0 to 1, so the
		// first open uses camera 1.
		if (Camera.getNumberOfCameras() > 1) {
			changeLayout.setVisibility(View.VISIBLE);
			cameraId = 1 - cameraId;
		} else {
			changeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Drops any pending reopen so no open starts after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart()");
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed()");
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_photo: // 拍照
			String path = Environment.getExternalStorageDirectory().getPath();
			Log.d(TAG, "root path is " + path);

			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getAvailableBlocks();
			// Free megabytes minus a 10 MB margin. Example: 2,560 free blocks of 4,096 bytes give
			// 10 MB, so rom_space is 0 and the shot is refused.
			long rom_space = (blockCount * blockSize / 1024 / 1024) - 10;
			Log.d(TAG, "rom_space = " + rom_space);
			if ((int) rom_space <= 0) {
				Toast.makeText(TakePhotoActivity.this,
						getString(R.string.no_space), Toast.LENGTH_SHORT).show();
				return;
			}
			// Capture runs only while previewing. The flag is cleared right away, so a second tap
			// cannot start another capture before the callback runs.
			if (previewing) {
				if (camera != null) {
					try {
						camera.takePicture(null, null, pictureCallback);
						previewing = false;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
						// 如果此时断开了，要重新连接
						releaseCamera();
						handler.sendEmptyMessageDelayed(1, 1000);
					}
				}
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_delete: // 删除

			// Deletes the captured file and restarts the preview so the shutter can be used again.
			File file = new File(picturePath);
			file.delete();

			if (camera != null) {
				camera.stopPreview();
				camera.startPreview();
			}
			previewing = true;
			deleteLayout.setVisibility(View.GONE);
			saveLayout.setVisibility(View.GONE);
			photoLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_save:// 保存
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.rl_change:
			// Release, flip between ids 0 and 1, and reopen; the counter bump in releaseCamera
			// makes any open still in flight discard its camera.
			releaseCamera();
			cameraId = 1 - cameraId;
			openCamera();
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	/**
	 * Size changes are ignored; the preview size is fixed when the camera opens.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed()");
		releaseCamera();
	}

	/**
	 * Runs on camera errors: drops the camera and schedules a reopen one second later.
	 */
	private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {

		@Override
		public void onError(int error, Camera camera) {
			Log.e(TAG, "Camera.ErrorCallback error =" + error);
			// 如果此时断开了，要重新连接
			releaseCamera();

			handler.sendEmptyMessageDelayed(1, 1000);
		}
	};

	private PictureCallback pictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			BufferedOutputStream bos = null;
			Bitmap bm = null;
			// Records whether compress succeeded; it decides whether the save button appears.
			boolean written = false;

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four, halving the decoded bitmap's
				// memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// 得到图片
				bm = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
				Log.i(TAG, "bitmap width=" + bm.getWidth() + " ,bitmap height="
						+ bm.getHeight());
				// Front camera (id 1): the bitmap is rotated and mirrored horizontally. For the
				// one channel named in the literal below the angle is displayRotation; for any
				// other channel it is displayRotation + 180, so 90 becomes 270.
				if (cameraId == 1) {
					String channelName = UserManager.getInstance().channelName;
					if (channelName != null && channelName.equals("FA21")) {
						int displayRotation_front = displayRotation;
						if (displayRotation_front != 0 && bm != null) {
							final Matrix matrix = new Matrix();
							matrix.setRotate(displayRotation_front,
									bm.getWidth() / 2, bm.getHeight() / 2);
							matrix.postScale(-1, 1);
							final Bitmap bitmap1 = Bitmap.createBitmap(bm, 0,
									0, bm.getWidth(), bm.getHeight(), matrix,
									true);
							// createBitmap can return its source; the original is recycled only
							// when a new bitmap was made.
							if (bitmap1 != bm) {
								bm.recycle();
							}
							bm = bitmap1;
						}
					} else {
						// With displayRotation between 0 and 270 the sum is 180 to 450 and never
						// 0, so this branch always transforms.
						int displayRotation_front = displayRotation + 180;
						if (displayRotation_front != 0 && bm != null) {
							final Matrix matrix = new Matrix();
							matrix.setRotate(displayRotation_front,
									bm.getWidth() / 2, bm.getHeight() / 2);
							matrix.postScale(-1, 1);
							final Bitmap bitmap1 = Bitmap.createBitmap(bm, 0,
									0, bm.getWidth(), bm.getHeight(), matrix,
									true);
							if (bitmap1 != bm) {
								bm.recycle();
							}
							bm = bitmap1;
						}
					}
				} else {
					// Back camera: rotation only, with no mirroring, and only for a nonzero angle.
					if (displayRotation != 0 && bm != null) {
						final Matrix matrix = new Matrix();
						matrix.setRotate(displayRotation, bm.getWidth() / 2,
								bm.getHeight() / 2);
						final Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0,
								bm.getWidth(), bm.getHeight(), matrix, true);
						if (bitmap != bm) {
							bm.recycle();
						}
						bm = bitmap;
					}
				}
				// 是否存在sd卡
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Log.i(TAG, "Environment.getExternalStorageDirectory()="
							+ Environment.getExternalStorageDirectory());
					// 获取输出的文件
					File jpgFile = new File(picturePath);

					// The file at picturePath is created if missing; the stream then overwrites it
					// with a quality-100 JPEG.
					if (!jpgFile.exists()) {
						jpgFile.createNewFile();
					}
					bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
					written = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				} else {
					// SD卡不存在
					Toast.makeText(TakePhotoActivity.this,
							getString(R.string.no_sd), Toast.LENGTH_SHORT)
							.show();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, ex.toString());
			} finally {
				// The buttons switch to delete, and to save if the photo was written, when the stream
				// closed or was never opened. If close failed, the screen stays on the shutter.
				boolean streamClosed = true;
				if (bos != null) {
					try {
						bos.flush();
						bos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
						Log.e(TAG, ex.toString());
						streamClosed = false;
					}
				}
				// 关闭文件失败时不再更新界面
				if (streamClosed) {
					// The bitmap is recycled here, after compress, whether the write succeeded or
					// not.
					if (bm != null) {
						bm.recycle();
					}
					photoLayout.setVisibility(View.GONE);
					deleteLayout.setVisibility(View.VISIBLE);
					// Delete always shows so the user can retake; save shows only when compress
					// returned true.
					saveLayout.setVisibility(written ? View.VISIBLE : View.GONE);
				}
			}
		}
	};

	/**
	 * Prefers a size exactly equal to width and height swapped. Otherwise it keeps the size whose
	 * width/height ratio is nearest height/width. Example: for 320 x 480 with choices 640x480 and
	 * 320x240 there is no exact match and expectRatio is 1.5. Both choices have a ratio of 1.333,
	 * and because the comparison is strict a later tie never replaces the earlier one, so 640x480
	 * is kept. An empty list gives null.
	 */
	protected static Size chooseOptimalSize(final int width, final int height, final List<Size> choices) {
		for (final Size size : choices) {
			if (size.width == height && size.height == width) {
				return size;
			}
		}

		final float expectRatio = (float) height / width;

		// No exact match: keep the size whose aspect ratio is closest to
		// expectRatio.
		float nearestRatioGap = Float.MAX_VALUE;
		Size optimalSize = null;
		for (final Size size : choices) {
			final float ratio = (float) size.width / size.height;
			Log.i(TAG, "width=" + size.width + ", height=" + size.height);
			if (Math.abs(expectRatio - ratio) < nearestRatioGap) {
				nearestRatioGap = Math.abs(expectRatio - ratio);
				optimalSize = size;
			}
		}
		return optimalSize;
	}

}
