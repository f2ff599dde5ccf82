/*
 * Lists the .MP4 files found under the WifiEndoscope folder of external storage, sorted with
 * VideoComparatorByDate, and lets the user play, share or delete them. The fragment and its inner
 * adapter share one list object, so every load, sort or removal edits that list in place and then
 * calls notifyDataSetChanged. A static edit flag switches taps between playing a video and marking
 * it. Marked entries are removed through a confirmation dialog, which setupDialog must build
 * before del() can show it.
 */
package com.nornerix.wifiendoscope;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornerix.wifiendoscope.bean.Constants;
import com.nornerix.wifiendoscope.bean.Video;
import com.nornerix.wifiendoscope.util.Util;
import com.nornerix.wifiendoscope.util.VideoComparatorByDate;
import com.nornerix.wifiendoscope.widget.CustomDialog;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoFragment extends BaseFragment {

	private List<Video> list = new ArrayList<Video>();
	private ListView lvFiles;
	private ImageView recycle;
	private ImageView ivDel;
	private TextView tvAll;
	private TextView tvCancel;
	private AlertDialog.Builder dialog;
	private MyAdapter filesAdapter;
	private View view;
	private View footer;
	private final String FILES_PATH = "/WifiEndoscope/";
	private CustomDialog pressFileDialog;

	private final int page_number = 12;
	/**
	 * Static, so its value is shared by every instance and outlives the fragment; MyAdapter reads
	 * it to decide whether to show selection marks.
	 */
	public static boolean editflag = false;
	/**
	 * Remembers what the last all() call did: false means the next call marks every video, true
	 * means it clears them.
	 */
	private boolean isAll = false;

	/**
	 * Builds, but does not show, the confirmation dialog for deleting marked videos; it is called
	 * from onCreateView, so del() relies on the view having been created with storage mounted.
	 */
	private void setupDialog() {
		dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.del_videos_msg);
		dialog.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Iterates over a copy because removing from list while looping over that
						// same list would throw ConcurrentModificationException.
						List<Video> tmp = new ArrayList<Video>();
						tmp.addAll(list);
						for (Video p : tmp) {
							if (p.delstate) {
								File f = new File(p.filepath);
								// An entry leaves the list only when its file was actually
								// deleted; if the delete fails, the entry stays visible and still
								// marked.
								if (f.delete()) {
									list.remove(p);
								}
							}
						}
						filesAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.btn_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Flips edit mode and swaps the toolbar: the recycle icon shows outside edit mode, and the
	 * delete, select-all and cancel controls show inside it. The refresh lets getView show or hide
	 * the marks.
	 */
	private void chMod() {
		editflag = !editflag;
		if (editflag) {
			recycle.setVisibility(View.GONE);
			ivDel.setVisibility(View.VISIBLE);
			tvAll.setVisibility(View.VISIBLE);
			tvCancel.setVisibility(View.VISIBLE);
		} else {
			recycle.setVisibility(View.VISIBLE);
			ivDel.setVisibility(View.GONE);
			tvAll.setVisibility(View.GONE);
			tvCancel.setVisibility(View.GONE);
		}
		filesAdapter.notifyDataSetChanged();
	}

	public void cancel(android.view.View v) {
		chMod();
	}

	public void del(View v) {
		dialog.show();
	}

	/**
	 * Marks or unmarks every video depending on isAll, then flips isAll; e.g. starting from false,
	 * one call marks all three of three videos and a second call unmarks them.
	 */
	public void all(View v) {
		for (Video p : list) {
			if (isAll)
				p.delstate = false;
			else
				p.delstate = true;
		}
		isAll = !isAll;
		filesAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates the fragment with the given string stored in its arguments under the key "hello".
	 */
	static VideoFragment newInstance(String num) {
		VideoFragment newFragment = new VideoFragment();

		// Supply num input as an argument.
		Bundle bundle = new Bundle();
		bundle.putString("hello", num);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("VideoFragment");
	}

	/**
	 * Reloads the whole list after any launched activity returns, whatever the request or result
	 * code. Files are collected into a temporary list, copied into list (which the adapter also
	 * holds) and sorted, so the order matches what MyAdapter did on the first load.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		list.clear();
		List<Video> tmp = new ArrayList<Video>();
		getVideos(tmp, getPath(), Constants.VIDEOTYPE);
		list.addAll(tmp);
		Collections.sort(list, new VideoComparatorByDate());
		filesAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier call is returned as is, so file loading and listener wiring
		// run only once per fragment instance.
		if (view != null) {
			return view;
		}
		view = inflater.inflate(R.layout.fragment_video, container, false);

		// determine whether the SD card is valid
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// initialize the listview
			lvFiles = (ListView) view.findViewById(R.id.listFiles1);
			recycle = (ImageView) view.findViewById(R.id.recycle);
			ivDel = (ImageView) view.findViewById(R.id.del);
			tvAll = (TextView) view.findViewById(R.id.all);
			tvCancel = (TextView) view.findViewById(R.id.cancel);
			// Fills list directly; MyAdapter's constructor then sorts it.
			getVideos(list, getPath(), Constants.VIDEOTYPE);
			setupDialog();
			footer = getActivity().getLayoutInflater().inflate(R.layout.footer,
					null);

			filesAdapter = new MyAdapter(list);
			// The footer is added before setAdapter and removed right after, so the list ends up
			// with no footer and click positions index list directly.
			lvFiles.addFooterView(footer);
			lvFiles.setAdapter(filesAdapter);
			lvFiles.removeFooterView(footer);
			lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int p, long l) {
					// In edit mode a tap toggles the mark. Otherwise it opens the player with
					// request code 1, and the return from that activity triggers the reload in
					// onActivityResult.
					Video v = list.get(p);
					if (editflag) {
						v.delstate = !v.delstate;
						filesAdapter.notifyDataSetChanged();
					} else {
						String path = list.get(p).filepath;

						Intent intent1 = new Intent(getActivity(),
								CustomVideoPlayActivity.class);
						intent1.putExtra("path", path);
						intent1.putExtra("title", list.get(p).delstate);
						startActivityForResult(intent1, 1);
					}

				}
			});
			recycle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chMod();
				}
			});
			ivDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					del(v);
				}
			});
			tvAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					all(v);
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel(v);
				}
			});

			// long press listening
			lvFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// Opens a dialog titled with the file name. Share sends a file Uri through
					// ACTION_SEND and a chooser; delete removes the file and the entry at this
					// position.
					String path = list.get(position).filepath;
					final File file = new File(path);
					String filename = file.getName();
					pressFileDialog = CustomDialog.createpressFileDialog(
							getActivity(), filename, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pressFileDialog.dismiss();
									switch (v.getId()) {
									case R.id.file_share:
										Intent intent = new Intent(
												Intent.ACTION_SEND);
										intent.setType("video/*");
										Uri video = Uri.fromFile(file);
										intent.putExtra(Intent.EXTRA_STREAM,
												video);
										startActivity(Intent.createChooser(
												intent,
												getActivity().getTitle()));
										break;
									case R.id.file_delete:
										file.delete();
										list.remove(position);
										filesAdapter.notifyDataSetChanged();
										break;

									default:
										break;
									}
								}
							});
					pressFileDialog.show();
					// The long press is consumed, so no item click follows it.
					return true;
				}
			});
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Recursively collects the files ending with the given type
	private void getVideos(List<Video> list, String path, String substring) {
		// A path that is neither a file nor a directory adds nothing, and a directory that cannot
		// be listed ends that branch.
		File file = new File(path);
		if (file.isFile()) {
			// The suffix test is case-sensitive, so with VIDEOTYPE only names ending in upper-case
			// .MP4 match. The title is "From:" plus the parent folder name, and the info is the
			// formatted modification time.
			if (file.getName().endsWith(substring)){
				list.add(new Video(path, "From:"
						+ file.getParentFile().getName(), Util.dateFormat(new Date(file.lastModified()))));
			}
		} else if (file.isDirectory()) {
			File[] paths = file.listFiles();
			if (paths == null) {
				return;
			}
			for (File p : paths) {
				// Entries named temp or audio are skipped at every depth, whether they are files
				// or folders.
				if (!p.getName().equals("temp") && !p.getName().equals("audio"))
					getVideos(list, p.getAbsolutePath(), substring);
			}
		}
	}

	/**
	 * Returns the absolute external storage path followed by /WifiEndoscope/.
	 */
	private String getPath() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + FILES_PATH;
		return path;
	}

	/**
	 * Sorts the given list in place and keeps a reference to it rather than a copy, so the
	 * fragment's later edits to list show up here after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<Video> p_list;

		public MyAdapter(List<Video> list) {
			Collections.sort(list, new VideoComparatorByDate());
			p_list = list;
		}

		public int getCount() {
			return p_list.size();

		}

		@Override
		public Object getItem(int position) {
			return p_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.item_del_video, null);
			ImageView img = (ImageView) v.findViewById(R.id.video_img);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView info = (TextView) v.findViewById(R.id.info);
			ImageView stateimg = (ImageView) v.findViewById(R.id.state);

			Video p = p_list.get(position);
			img.setImageBitmap(Util.getImgFromAviCache(p.filepath));
			title.setText(p.title);
			info.setText(p.info);
			// The state mark is only ever made visible, in edit mode with the entry marked; in
			// other cases it keeps the visibility set by the row layout.
			if (editflag) {
				if (p.delstate) {
					stateimg.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

	}

}
