/*
 * Builds the photos grid once per fragment instance from a recursive scan of the app media folder,
 * then runs edit mode. The recycle icon and cancel both toggle edit mode; taps flip a photo's
 * delstate mark, all marks or clears every photo, and del asks before deleting. The scan, the
 * adapter and the listeners share one list object, so removing from it and calling
 * notifyDataSetChanged is what refreshes the grid.
 */
package com.nornerix.wifiendoscope;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornerix.wifiendoscope.adapter.PhotoAdapter;
import com.nornerix.wifiendoscope.bean.Constants;
import com.nornerix.wifiendoscope.bean.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos found under the app folder on external storage as a grid, with the same edit
 * mode as VideoFragment: photos can be marked and then deleted together.
 */
public class PhotoFragment extends BaseFragment {

	private List<Photo> list = new ArrayList<Photo>();
	private GridView gvPhotos;
	private ImageView recycle;
	private ImageView ivDel;
	private TextView tvAll;
	private TextView tvCancel;
	private AlertDialog.Builder dialog;
	private PhotoAdapter photoAdapter;
	private View view;
	/**
	 * Shared by every instance of this fragment; PhotoAdapter reads it when drawing photos.
	 */
	public static boolean editflag = false;
	private boolean isAll = false;

	private void setupDialog() {
		dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.del_photos_msg);
		dialog.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Walks a copy because removing from list inside its own for-each loop
						// would throw ConcurrentModificationException. A photo whose file fails to
						// delete stays listed and marked.
						List<Photo> tmp = new ArrayList<Photo>(list);
						for (Photo p : tmp) {
							if (p.delstate && new File(p.filepath).delete()) {
								list.remove(p);
							}
						}
						photoAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.btn_no, null);
	}

	private void chMod() {
		// Marks are not cleared here, so photos marked before leaving edit mode are still marked
		// on return.
		editflag = !editflag;
		recycle.setVisibility(editflag ? View.GONE : View.VISIBLE);
		ivDel.setVisibility(editflag ? View.VISIBLE : View.GONE);
		tvAll.setVisibility(editflag ? View.VISIBLE : View.GONE);
		tvCancel.setVisibility(editflag ? View.VISIBLE : View.GONE);
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Each call either marks every photo or clears every mark.
	 */
	public void all(View v) {
		for (Photo p : list) {
			// isAll follows the presses, not the marks: after a single tapped photo, the next
			// press still marks all if the previous press cleared them.
			p.delstate = !isAll;
		}
		isAll = !isAll;
		photoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("PhotoFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeping the view means a second call reuses the grid, its listeners and the first scan's
		// list instead of scanning again.
		if (view != null) {
			return view;
		}
		view = inflater.inflate(R.layout.fragment_photo, container, false);

		// Without mounted storage the layout is returned bare: no adapter, no listeners, and the
		// view fields stay null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			gvPhotos = (GridView) view.findViewById(R.id.gridPhotos);
			recycle = (ImageView) view.findViewById(R.id.recycle);
			ivDel = (ImageView) view.findViewById(R.id.del);
			tvAll = (TextView) view.findViewById(R.id.all);
			tvCancel = (TextView) view.findViewById(R.id.cancel);
			getPhotos(list, Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Constants.MEDIAPATH);
			setupDialog();
			// The adapter sorts the list in place, newest first.
			photoAdapter = new PhotoAdapter(getActivity(), list);
			gvPhotos.setAdapter(photoAdapter);
			gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int p, long l) {
					if (editflag) {
						// p indexes list directly, which only matches the grid because the adapter
						// sorted this same list object.
						list.get(p).delstate = !list.get(p).delstate;
						photoAdapter.notifyDataSetChanged();
					}
				}
			});
			View.OnClickListener onClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == ivDel) {
						dialog.show();
					} else if (v == tvAll) {
						all(v);
					} else {
						// Both recycle and cancel reach here, so one toggle serves to enter and to
						// leave edit mode.
						chMod();
					}
				}
			};
			recycle.setOnClickListener(onClick);
			ivDel.setOnClickListener(onClick);
			tvAll.setOnClickListener(onClick);
			tvCancel.setOnClickListener(onClick);
		}

		return view;
	}

	// Recursively collects the photos, skipping folders named temp or audio.
	private void getPhotos(List<Photo> list, String path) {
		File file = new File(path);
		if (file.isFile()) {
			// endsWith is case-sensitive, so a file whose extension differs only in case from
			// Constants.PICTYPE is not listed.
			if (file.getName().endsWith(Constants.PICTYPE)) {
				list.add(new Photo(path, false));
			}
		} else if (file.isDirectory()) {
			File[] paths = file.listFiles();
			if (paths == null) {
				return;
			}
			for (File p : paths) {
				// The name check applies at every depth, so a temp or audio folder anywhere below
				// the root is skipped. The null check above covers folders listFiles cannot read.
				if (!p.getName().equals("temp") && !p.getName().equals("audio"))
					getPhotos(list, p.getAbsolutePath());
			}
		}
	}
}
