/*
 * Shows the device call log as a list that loads 25 calls at a time as the user scrolls, and polls
 * once a minute for newer calls while the fragment is resumed. Each load runs in an AsyncTask
 * whose worker waits for an asynchronous call-log callback, then turns the raw rows into CallItem
 * objects with number ratings. The update subclass inserts newer calls at the top, while page
 * tasks append at the bottom. The shared fields mHistoryEndDate, mCallHistoryEnd and the two task
 * references decide whether a new load may start. Ratings for rows on screen load when scrolling
 * stops and after each list change, and rating or settings events redraw the list.
 */
package com.lormelin.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lormelin.LormelinApplication;
import com.lormelin.R;
import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.item.CallItem;

import cz.jalnenia.calllog.CallLogCallback;
import cz.jalnenia.calllog.CallLogManager;

import jalnenia.util.FileLogger;
import jalnenia.util.net.UtilNet;
import jalnenia.util.view.adapter.AdapterList;
import jalnenia.util.view.adapter.ExtendableAdapterList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CallHistoryFragment extends Fragment {

	/**
	 * Page size for each history query; also added to the adapter's loading count while a page
	 * task runs.
	 */
	public static final int				CALL_LOG_COUNT_PER_LOAD		= 25;
	/**
	 * Polling period for the refresh timer: 60,000 ms.
	 */
	public static final long			CALL_LOG_UPDATE_INTERVAL	= TimeUnit.MINUTES.toMillis(1);

	/**
	 * updateCallHistory treats item 0 as the newest listed call.
	 */
	private final ExtendableAdapterList	mAdapter					= new CallHistoryAdapter(1);

	/**
	 * Running counter passed to getNumberRating for every CallItem built; it keeps counting across
	 * pages and refreshes.
	 */
	private Integer						position					= 0;

	/**
	 * Non-null while a page is in flight, which blocks loadCallHistory and raises getLoadingCount.
	 */
	private CallHistoryTask				mCallHistoryTask			= null;
	/**
	 * Non-null while a refresh runs, which makes updateCallHistory return at once.
	 */
	private CallHistoryUpdateTask		mCallHistoryUpdateTask		= null;
	/**
	 * Non-null means polling is scheduled; onResume checks it so a second resume does not start a
	 * second timer.
	 */
	private TimerTask					mUpdateTimerTask			= null;
	private Timer						mUpdateTimer				= null;

	/**
	 * Time anchor passed as "from" to every page query, so page offsets stay stable while new
	 * calls arrive; a refresh moves it forward.
	 */
	private long						mHistoryEndDate				= System.currentTimeMillis();
	/**
	 * Set by an empty page or a permission error; while true, loadCallHistory starts nothing until
	 * reloadHistory clears it.
	 */
	private boolean						mCallHistoryEnd				= false;

	private ListView					mList						= null;
	/**
	 * Progress row added as a list footer while a task runs and removed when it succeeds or fails.
	 */
	private View						mListFooterProgress			= null;

	private final UserManager.RatingSettingsListener mRatingSettingsListener	= new UserManager.RatingSettingsListener() {

		@Override
		public void onRatingSettingsChanged(boolean enabled) {
			mAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Ratings load only when the list comes to rest, not on every scroll frame.
	 */
	private final AbsListView.OnScrollListener		mListUpdateScrollListener	= new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				FileLogger.log(getContext(), "<RATING>: " + getClass().getSimpleName() + ": Updating list (scroll) ...");
				updateVisibleCalls();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	};

	/**
	 * Every rating state change redraws the rows, so each row can show loading, result or error.
	 */
	private final NumberRating.ApiListener mCallRatingApiListener	= new NumberRating.ApiListener() {

		@Override
		public void onStart(NumberRating rating) {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onCancel(NumberRating rating) {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFinish(NumberRating rating, JSONObject data) {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onError(NumberRating rating, Exception error) {
			mAdapter.notifyDataSetChanged();
		}

	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both listeners are set here and cleared in onDestroy.
		UserManager.getInstance(getContext()).setRatingSettingsListener(mRatingSettingsListener);
		RatingManager.getInstance(getContext()).setListener(mCallRatingApiListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mUpdateTimerTask != null) {
			return;
		}

		mUpdateTimerTask = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the refresh is posted to the main
				// thread, where it reads the adapter and starts an AsyncTask.
				Handler handler = new Handler(getContext().getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						updateCallHistory();
					}

				});
			}

		};

		mUpdateTimer = new Timer();
		// A zero delay means each resume refreshes at once, then every minute.
		mUpdateTimer.schedule(mUpdateTimerTask, 0, CALL_LOG_UPDATE_INTERVAL);
	}

	@Override
	public void onPause() {
		if (mUpdateTimerTask != null) {
			mUpdateTimerTask.cancel();
			mUpdateTimerTask = null;
			// ends the timer's thread; onResume makes a new one
			mUpdateTimer.cancel();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Context context = getContext();

		// cancel(true) makes isCancelled() true, so a worker still waiting for call-log data
		// returns null instead of spinning on.
		if (mCallHistoryTask != null) {
			try {
				mCallHistoryTask.cancel(true);
			} catch (Exception e) {
				Log.w(getClass().getSimpleName(), "Failed to cancel call history load task: " + e);
			}
			mCallHistoryTask = null;
		}

		if (mCallHistoryUpdateTask != null) {
			try {
				mCallHistoryUpdateTask.cancel(true);
			} catch (Exception e) {
				Log.w(getClass().getSimpleName(), "Failed to cancel call history update task: " + e);
			}
			mCallHistoryUpdateTask = null;
		}

		UserManager.getInstance(context).setRatingSettingsListener(null);
		RatingManager.getInstance(context).setListener(null);

		super.onDestroy();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The inflated layout root is the ListView itself.
		mList = (ListView) view;
		mList.setOnScrollListener(mListUpdateScrollListener);
		// Wrapping the adapter in a HeaderViewListAdapter up front lets the tasks add and remove
		// the progress footer after the adapter is set.
		mList.setAdapter(new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(),
				new ArrayList<ListView.FixedViewInfo>(), mAdapter));

		mListFooterProgress = getLayoutInflater(savedInstanceState).inflate(R.layout.list_footer_progress, mList,
				false);

		// First page: 25 calls at offset 0 from the anchor.
		loadCallHistory(CALL_LOG_COUNT_PER_LOAD, 0);
	}

	/**
	 * Starts at most one page task at a time, and none after the end of history. On Honeycomb and
	 * later the thread pool is used, because a waiting worker would otherwise hold the serial
	 * executor that execute() uses for the refresh task.
	 */
	protected void loadCallHistory(int count, int offset) {
		if (mCallHistoryTask == null && !mCallHistoryEnd) {
			Log.d(getClass().getSimpleName(), "Call history: starting task to obtain history");
			mCallHistoryTask = new CallHistoryTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mCallHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mHistoryEndDate, (long) count,
						(long) offset);
			} else {
				mCallHistoryTask.execute(mHistoryEndDate, (long) count, (long) offset);
			}
		}
	}

	/**
	 * Queries from one millisecond after the newest listed call. For example, if item 0 is dated
	 * 1000, the refresh starts at 1001. If the list is empty, the anchor is used instead.
	 */
	protected void updateCallHistory() {
		if (mCallHistoryUpdateTask != null) {
			return;
		}

		long endDate = mHistoryEndDate;
		if (!mAdapter.isEmpty()) {
			endDate = ((CallItem) mAdapter.getItem(0)).getDate();
		}

		// Only calls newer than the newest listed one
		long startDate = endDate + 1;

		Log.d(getClass().getSimpleName(), "Call history: starting task to update history");
		mCallHistoryUpdateTask = new CallHistoryUpdateTask();
		mCallHistoryUpdateTask.execute(startDate, (long) 0, (long) 0);
	}

	/**
	 * Restarts paging from the current time with an empty list and no end mark, dropping any page
	 * task still running.
	 */
	public void reloadHistory() {
		mHistoryEndDate = System.currentTimeMillis();
		mCallHistoryEnd = false;
		if (mCallHistoryTask != null) {
			mCallHistoryTask.cancel(true);
			mCallHistoryTask = null;
		}
		mAdapter.setItemArray();
	}

	/**
	 * Walks the on-screen positions. For each rating it loads the device contact once, then starts
	 * a network load if the rating is not yet loaded and either the device is online or no earlier
	 * error exists. A rating that failed while offline therefore waits until the device is
	 * connected again.
	 */
	protected void updateVisibleCalls() {
		if (mList == null) {
			return;
		}

		UserInfo userInfo = UserManager.getInstance(getContext()).getUserInfo();

		int firstVisible = mList.getFirstVisiblePosition();
		int lastVisible = mList.getLastVisiblePosition();
		for (int index = firstVisible; index <= lastVisible; index++) {
			AdapterList.Item item = mAdapter.getItem(index);
			// Null and non-call entries, such as positions beyond the adapter's items, are
			// skipped.
			if (item != null && item instanceof CallItem) {
				CallItem call = (CallItem) item;
				NumberRating rating = call.getRating();
				if (rating != null) {
					if (!rating.isDeviceContactLoaded()) {
						rating.loadDeviceContact(getContext());
					}
					if (!rating.isLoaded() && (UtilNet.isConnected(getContext()) || rating.getLoadError() == null)) {
						// The log entry is written only for a new load, but load() is called
						// either way.
						if (!rating.isLoading()) {
							FileLogger.log(getContext(),
									"<RATING>: " + getClass().getSimpleName() + ": Loading " + rating);
						}
						rating.load(userInfo);
					}
				}
			}
		}

		// Redraws rows so newly started loads and contact data appear.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds the running page task to the loading count and requests the next page when the base
	 * adapter asks for more.
	 */
	private class CallHistoryAdapter extends ExtendableAdapterList {

		public CallHistoryAdapter() {
			super();
		}

		public CallHistoryAdapter(int countPerCell) {
			super(countPerCell);
		}

		public CallHistoryAdapter(int countPerCell, AdapterList.Item... args) {
			super(countPerCell, args);
		}

		public CallHistoryAdapter(AdapterList.Item... args) {
			super(args);
		}

		public CallHistoryAdapter(Collection<AdapterList.Item> items) {
			super(items);
		}

		public CallHistoryAdapter(Collection<AdapterList.Item> items, int countPerCell) {
			super(items, countPerCell);
		}

		@Override
		public int getLoadingCount() {
			// For example, with the base count at 0 and a page task running, this reports 25.
			return super.getLoadingCount() + (mCallHistoryTask != null ? CALL_LOG_COUNT_PER_LOAD : 0);
		}

		@Override
		protected void onMoreNeeded(int minLeft, int maxLeft) {
			super.onMoreNeeded(minLeft, maxLeft);
			// A new page is requested only when nothing is loading. The offset is the number of
			// rows already listed, for example 25 after the first page.
			if (getLoadingCount() == 0) {
				loadCallHistory(CALL_LOG_COUNT_PER_LOAD, getCount());
			}
		}

	}

	/**
	 * Fetches calls newer than the top row in forward order and inserts them at the top, leaving
	 * the page state untouched.
	 */
	protected class CallHistoryUpdateTask extends CallHistoryTask {

		protected CallHistoryUpdateTask() {
			super();
		}

		@Override
		protected void getCallHistory(long from, int count, int offset) {
			getCallHistory(from, count, offset, false);
		}

		@Override
		protected void clearRunningTask() {
			// Always clears the refresh slot, so the next timer tick can start another refresh.
			mCallHistoryUpdateTask = null;
		}

		@Override
		protected void updateList(List<CallItem> list) {
			// Prepends the new calls and, unlike the base class, never sets mCallHistoryEnd. The
			// next page's offset counts them, so its query is anchored at the newest of them.
			mAdapter.addItemArray(0, list);
			if (!list.isEmpty()) {
				mHistoryEndDate = list.get(0).getDate();
			}
			FileLogger.log(getContext(), "<RATING>: " + getClass().getSimpleName() + ": Updating list (auto refresh) ...");
			updateVisibleCalls();
		}

	}

	/**
	 * Arguments are from, count and offset. The result is the converted CallItem list for that
	 * slice of the log.
	 */
	protected class CallHistoryTask extends AsyncTask<Long, Long, List<CallItem>> {

		// written by the call log callback, read by the waiting worker thread
		private volatile List<Map<String, String>>	mCallDataList	= null;

		/**
		 * On success, the stored list ends the worker's wait. On error, cancelling stops the wait,
		 * so onPostExecute never runs and onError reports instead.
		 */
		private final CallLogCallback		mCallback		= new CallLogCallback() {

			@Override
			public void onSuccess(List<Map<String, String>> callDataList) {
				mCallDataList = callDataList;
				Log.d(CallHistoryFragment.this.getClass().getSimpleName(), "" + mCallDataList);
			}

			@Override
			public void onError(Exception error) {
				CallHistoryTask.this.cancel(true);
				CallHistoryTask.this.onError(error);
			}

		};

		/**
		 * Page loads ask for reverse order; the refresh subclass passes false.
		 */
		protected void getCallHistory(long from, int count, int offset) {
			getCallHistory(from, count, offset, true);
		}

		protected void getCallHistory(long from, int count, int offset, boolean inReverseOrder) {
			CallLogManager manager = CallLogManager.from(getContext());
			if (manager != null) {
				// Only these four columns are requested, and doInBackground reads each of them
				// back.
				String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE };
				manager.getCallLogData(mCallback, from, inReverseOrder, count, offset, false, projection);
			} else {
				// A missing manager goes down the same error path as a failed query.
				mCallback.onError(new IllegalStateException("No context available"));
			}
		}

		@Override
		protected List<CallItem> doInBackground(Long... args) {
			if (args == null || args.length == 0) {
				return null;
			}
			// Runs getCallHistory through onProgressUpdate on the main thread, then spins here
			// until the callback stores mCallDataList or its error cancels the task, logging at
			// most once per second while it waits.
			publishProgress(args);
			// Wait until the call log callback delivers the data
			long start = SystemClock.elapsedRealtime();
			while (mCallDataList == null) {
				if (isCancelled()) {
					return null;
				}
				// Logs at most about once per second. For example, a five-second wait gives about
				// five log lines.
				if (SystemClock.elapsedRealtime() - start > 1000) {
					start = SystemClock.elapsedRealtime();
					Log.d(CallHistoryFragment.this.getClass().getSimpleName(), "Waiting for calllog permission ...");
				}
			}
			Log.d(CallHistoryFragment.this.getClass().getSimpleName(), "Obtained raw call history data list in task");

			RatingManager ratingManager = RatingManager.getInstance(getContext());
			List<CallItem> callItemList = new ArrayList<>();
			// Each row becomes a CallItem: the number is normalised by fixNumberPrefix before its
			// rating is fetched, DATE and DURATION are parsed as longs, and TYPE is compared with
			// OUTGOING_TYPE to mark outgoing calls.
			for (Map<String, String> map : mCallDataList) {
				CallItem callItem = new CallItem(ratingManager
						.getNumberRating(LormelinApplication.fixNumberPrefix(getContext(), map.get(CallLog.Calls.NUMBER)), position),
						Long.parseLong(map.get(CallLog.Calls.DATE)), Long.parseLong(map.get(CallLog.Calls.DURATION)),
						Integer.parseInt(map.get(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE);
				// Ratings flagged for refresh are reloaded on the main thread, like the other
				// rating loads in this fragment.
				final Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callItem.getRating() != null && callItem.getRating().getNeedRefresh()) {
							callItem.getRating()
									.load(UserManager.getInstance(getContext()).getUserInfo());
						}
					}
				});

				callItemList.add(callItem);
				position++;
			}

			return callItemList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mList != null) {
				Log.d(CallHistoryFragment.this.getClass().getSimpleName(), "Showing call history list progress");
				// Both page and refresh tasks show the same footer.
				mList.addFooterView(mListFooterProgress);
			}
		}

		@Override
		protected void onProgressUpdate(Long... args) {
			super.onProgressUpdate(args);

			long from = System.currentTimeMillis();
			int count = 0;
			int offset = 0;

			if (args.length > 0) {
				from = args[0];
				if (args.length > 1) {
					count = args[1].intValue();
					if (args.length > 2) {
						offset = args[2].intValue();
					}
				}
			}

			Log.d(CallHistoryFragment.this.getClass().getSimpleName(), "Started obtaining raw call history data");
			getCallHistory(from, count, offset);
		}

		@Override
		protected void onPostExecute(List<CallItem> callList) {
			super.onPostExecute(callList);
			// Runs only when the task was not cancelled.
			onSuccess(callList);
		}

		/**
		 * The task reference is cleared last, so loadCallHistory stays blocked until the new rows
		 * are in the adapter.
		 */
		protected void onSuccess(List<CallItem> callList) {
			if (mList != null) {
				mList.removeFooterView(mListFooterProgress);
			}
			updateList(callList);
			clearRunningTask();
		}

		/**
		 * Chooses the message by exception type: internal error for NullPointerException,
		 * permission error for SecurityException, and the raw exception text otherwise.
		 */
		protected void onError(Exception error) {
			if (mList != null) {
				mList.removeFooterView(mListFooterProgress);
			}
			Log.e(CallHistoryFragment.this.getClass().getSimpleName(), "Failed to get call history data: " + error);

			try {
				if (error instanceof NullPointerException) {
					Toast.makeText(getContext(), getString(R.string.call_history_error) + ": "
							+ getString(R.string.internal_error), Toast.LENGTH_LONG).show();
				} else if (error instanceof SecurityException) {
					Toast.makeText(getContext(), getString(R.string.call_history_error) + ": "
							+ getString(R.string.permission_error), Toast.LENGTH_LONG).show();
					// After a permission error, history restarts from now with an empty list. No load
					// starts before a refresh, as each would ask for the permission again at once.
					mHistoryEndDate = System.currentTimeMillis();
					mCallHistoryEnd = true;
					mAdapter.setItemArray();
				} else {
					Toast.makeText(getContext(), getString(R.string.call_history_error) + ": " + error,
							Toast.LENGTH_LONG).show();
				}
			} catch (Throwable t) {
				Log.w(CallHistoryFragment.this.getClass().getSimpleName(), "Failed to display error message: " + t);
			}

			// The slot is cleared on failure too, so a later load or refresh can start.
			clearRunningTask();
		}

		protected void clearRunningTask() {
			// A task that reloadHistory replaced leaves its successor in place.
			if (mCallHistoryTask == this) {
				mCallHistoryTask = null;
			}
		}

		/**
		 * An empty page marks the end of history and leaves the list as it is.
		 */
		protected void updateList(List<CallItem> list) {
			mCallHistoryEnd = list.isEmpty();
			if (mCallHistoryEnd) {
				return;
			}
			mAdapter.addItemArray(list);
			if (mList != null) {
				// Posting to the list defers the rating scan until the list has handled the new
				// rows.
				mList.post(new Runnable() {

					@Override
					public void run() {
						updateVisibleCalls();
					}

				});
			}
		}
	}
}
